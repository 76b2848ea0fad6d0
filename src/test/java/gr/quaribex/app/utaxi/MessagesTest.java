/*
 * Drives the messages screens through an AppHost that FleetMapTest.signedIn() has signed in and
 * then handed a notification intent, so every test starts on the message list. Each test reads the
 * screen as the host's texts joined with "|" and matches substrings of that string. Map markers
 * are read through MapHand from the map_2 fragment. The default time zone is forced to UTC before
 * the host opens and restored after it closes, so expected times built from the account's utc
 * offset match the shown ones.
 */
package gr.quaribex.app.utaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapHand;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Messages: the list (navigateTo 77 from a notification), a conversation, a reply, a new message or call. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesTest {

    private AppHost host;
    private long started;
    /**
     * Captured when the test instance is built, before open() changes the default, so close() can
     * put the JVM-wide zone back for the test classes that run later.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void open() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // no daylight saving: times move by utc alone
        // Taken before the host is created, so it is no later than the moment the list formats its
        // times.
        started = System.currentTimeMillis();
        host = FleetMapTest.signedIn().newIntent("NOTIFICATION", true);
    }

    @After
    public void close() {
        // The host stays null if signing in threw inside open(), hence the check before closing.
        if (host != null) host.close();
        TimeZone.setDefault(zone);
    }

    /**
     * Joining with "|" lets one substring check match a run of adjacent texts, such as a sender
     * followed by its message type.
     */
    private String shown() {
        return String.join("|", host.texts());
    }

    private GoogleMap map() {
        // The fragment is looked up in the current activity, so call this again after moving to
        // another screen rather than keeping an old map.
        return MapHand.of(((androidx.appcompat.app.AppCompatActivity) host.activity()).getSupportFragmentManager()
                .findFragmentById(R.id.map_2));
    }

    @Test
    public void notificationOpensTheListWithShiftedTimesAndUnreadMarked() throws Exception {
        // message 1 was written 90 minutes before the stand-in started; shown in the account's zone (utc +2)
        long written = started - 90 * 60000L + FleetMapTest.data().getJSONObject("account").getInt("utc") * 3600000L;
        // Worked example: with utc 2 the written time is started minus 90 minutes plus 2 hours,
        // that is 30 minutes after started; the row string requires that time to be followed
        // directly by the sender and PERSONAL.
        String shown = shown(), row = "|Nikos Pappas|PERSONAL|";
        SimpleDateFormat minutes = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        // Two minutes are accepted because the clock can cross a minute boundary between taking
        // started and the list formatting its time; both format calls use the UTC default set in
        // open().
        assertTrue(shown, shown.startsWith(minutes.format(written) + row) || shown.startsWith(minutes.format(written + 60000) + row));
        assertTrue(shown, shown.contains("|Eleni Georgiou|CALL|PENDING|Messages|"));
        assertFalse(shown, shown.contains("NO CALL"));
        int green = host.activity().getColor(R.color.green_dark);
        // The first row's sender is drawn in green_dark while its message is unread.
        assertEquals(green, ((TextView) host.view("SenderValue")).getCurrentTextColor()); // unread
        // Opening the conversation marks it read, and the list must be fetched again on return for
        // the color to change.
        host.tapText("Nikos Pappas").back(); // read now: the list is read again on return
        assertFalse(green == ((TextView) host.view("SenderValue")).getCurrentTextColor());
    }

    @Test
    public void replyIsSentAndTheConversationReadAgain() throws Exception {
        host.tapText("Nikos Pappas");
        assertTrue(shown(), shown().contains("Nikos Pappas said\n|Can I start an hour later tomorrow?"));
        // The reply can only appear as "Me said" if the conversation is fetched again after the
        // send.
        host.menu("action_menuEditMessage").type("editText1", "Yes, start at nine").tap("buttonReply");
        assertTrue(shown(), shown().contains("Me said\n|Yes, start at nine"));
        host.back();
        assertTrue(shown(), shown().contains("Messages"));
    }

    @Test
    public void callConversationShowsAddressStateAndDestination() throws Exception {
        host.tapText("Eleni Georgiou");
        String shown = shown();
        // A call conversation opens with its address and state ahead of the messages.
        assertTrue(shown, shown.startsWith("Athens International Airport|PENDING|"));
        assertTrue(shown, shown.contains("Me said\n|Pick up at arrivals, gate 3"));
        // Only the last marker added is checked; it must be the destination at the call's
        // coordinates.
        List<Marker> markers = MapHand.markers(map());
        assertEquals(new LatLng(37.9364, 23.9445), markers.get(markers.size() - 1).getPosition());
        assertEquals("Destination", markers.get(markers.size() - 1).getTitle());
    }

    @Test
    public void newPersonalMessageAppearsInTheList() throws Exception {
        // Recipient position 2 in the spinner; after sending, the list must hold a new PERSONAL
        // row for that person.
        host.menu("action_menuNewMessage").select("spinner1", 2).type("editText2", "Please call the office").tap("buttonSend");
        String shown = shown();
        assertTrue(shown, shown.contains("|Kostas Ioannou|PERSONAL|"));
        host.tapText("Kostas Ioannou");
        assertTrue(shown(), shown().contains("Me said\n|Please call the office"));
    }

    @Test
    public void aNewMessageThatCannotBeSentStaysWithItsText() throws Exception {
        host.menu("action_menuNewMessage").select("spinner1", 2).type("editText2", "Please call the office");
        // Stopping the server after typing makes only the send fail; the screen must stay on
        // MessageNewActivity with the text kept and the progress bar hidden again.
        host.server.stop();
        host.tap("buttonSend");
        assertEquals(MessageNewActivity.class, host.activity().getClass());
        assertEquals("Please call the office", ((TextView) host.view("editText2")).getText().toString());
        assertEquals(android.view.View.GONE, host.view("progressBar1").getVisibility());
    }

    @Test
    public void newCallCarriesTheTappedDestinationToItsConversation() throws Exception {
        // Recipient position 3 with message type position 1 makes a call, whose screen shows a map
        // of taxis on which the destination is tapped.
        host.menu("action_menuNewMessage").select("spinner1", 3).select("spinnerMsgType", 1);
        GoogleMap map = map();
        List<String> taxis = new ArrayList<>();
        // A marker title can hold several lines; only the first, the taxi's name, is compared.
        for (Marker m : MapHand.markers(map)) taxis.add(m.getTitle().split("\n")[0]);
        assertEquals(List.of("Taximeter:T101", "Taximeter:T102", "Taximeter:T103"), taxis); // TaxiStatusBrief
        // settle() lets the work started by the map tap finish before the message is typed and
        // sent.
        MapHand.tapMap(map, new LatLng(37.9755, 23.7348));
        host.settle().type("editText2", "Pick up at the square").tap("buttonSend").tapText("Sofia Dimitriou");
        String shown = shown();
        assertTrue(shown, shown.startsWith("PENDING|") && shown.contains("Me said\n|Pick up at the square"));
        // map() is asked again because the conversation is a new screen; its last marker must lie
        // at the point tapped before.
        List<Marker> markers = MapHand.markers(map());
        assertEquals(new LatLng(37.9755, 23.7348), markers.get(markers.size() - 1).getPosition());
    }
}
