/*
 * Walks from the taxis list (drawer row 4) or the drivers list (row 5) to a shift list, a shift's
 * details, its trips pager and single trip or break pages, after TaxisTest.start() has set up the
 * host. Expected texts are derived from the shift and trip JSON held by host.server: start()
 * formats a shift's startDate as the list shows it and trip() reads back what an edit stored.
 * Failure cases stop host.server before the request and check the screen stays on MainActivity
 * with its data.
 */
package gr.quaribex.app.utaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Shifts of a taxi or a driver, their details, the trips of a shift and the two edits. */
@RunWith(RobolectricTestRunner.class)
public class ShiftsTripsTest {

    private AppHost host;

    @After
    public void close() {
        if (host != null) host.close();
    }

    /** A shift's start as the shift list shows it: yyyyMMddHHmmss reformatted. */
    private String start(long shiftID) throws Exception {
        // Parses the 14-digit yyyyMMddHHmmss string and formats it to minutes, dropping the
        // seconds; both steps use the default zone, so no shift creeps in.
        String date = host.server.shift(shiftID).getString("startDate");
        return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new SimpleDateFormat("yyyyMMddHHmmss").parse(date));
    }

    /** The taxis screen, T101's shifts, its first shift (5001) and that shift's trips. */
    private AppHost tripsOfT101() throws Exception {
        // Kept in the field so close() releases it even if a later tap fails.
        host = TaxisTest.start();
        host.signIn().drawer(4).tapText("T101").tapText("Taxi shifts");
        // Returns the host so callers can chain further taps onto the trips pager.
        return host.tapText(start(5001)).tap("imageView_shift_details");
    }

    private JSONObject trip(long shiftID, int i) throws Exception {
        // i is the trip's index in the shift's "trips" array, where edits sent by the app are
        // stored.
        return host.server.shift(shiftID).getJSONArray("trips").getJSONObject(i);
    }

    @Test
    @Config(qualifiers = "h900dp")
    public void aTaxisShiftsListAndShiftDetails() throws Exception {
        host = TaxisTest.start().signIn().drawer(4).tapText("T101").tapText("Taxi shifts");
        List<String> list = host.texts();
        // The list header counts the taxi's two shifts, 5001 and 5004.
        assertTrue(list.toString(), list.contains("Shifts 2") && list.contains(start(5001)) && list.contains(start(5004)));

        // Taking the block from "Total fare" to "14.8" compares the details alone, whatever texts
        // surround them.
        List<String> details = host.tapText(start(5001)).texts();
        // Shift 5001: fare 4250 cents, supplements 200, 17200 m, 2100 m between shifts, 14800 m hired.
        assertEquals(List.of("Total fare", "42.5 EUR", "Total supplements", "2 EUR", "Total trips", "2", "Total km", "17.2",
                "Free km between shifts", "2.1", "Hired km", "14.8"),
                details.subList(details.indexOf("Total fare"), details.indexOf("14.8") + 1));
    }

    @Test
    public void aDriversShiftsOpenTheTripsOfTheShiftsTaxi() throws Exception {
        // The leading space in " Driver shifts" matches the label as the screen shows it.
        host = TaxisTest.start().signIn().drawer(5).tapText("D2").tapText(" Driver shifts");
        assertTrue(host.texts().toString(), host.texts().contains("Driver shifts") && host.texts().contains(start(5006)));
        // The trips are asked for with the shift's taxi (T102), not with the driver's id.
        List<String> trips = host.tapText(start(5002)).tap("imageView_shift_details").texts();
        // Three events and an empty trip are what shift 5002 holds on its taxi.
        assertTrue(trips.toString(), trips.contains("Events 3") && trips.contains("Empty trip"));
    }

    @Test
    public void shiftListSearchesReversesAndShowsShiftsWithoutEnd() throws Exception {
        host = TaxisTest.start();
        // endDate is emptied before sign-in, so the list is loaded with an open shift, which must
        // still be listed.
        host.server.shift(5004).put("endDate", "");
        host.signIn().drawer(4).tapText("T101").tapText("Taxi shifts");
        assertTrue(host.texts().toString(), host.texts().contains(start(5004)));

        // Characters 5 to 10 of the yyyy/MM/dd HH:mm text are its MM/dd part, which matches 5004
        // and not 5001.
        List<String> found = host.search(start(5004).substring(5, 10)).texts();
        assertTrue(found.toString(), found.contains(start(5004)) && !found.contains(start(5001)));

        // The search is cleared first so both shifts are listed before menu item 7777 is clicked
        // and their order compared.
        host.search("");
        shadowOf(host.activity()).clickMenuItem(7777);
        host.settle();
        List<String> reversed = host.texts();
        assertTrue(reversed.toString(), reversed.indexOf(start(5004)) < reversed.indexOf(start(5001)));
    }

    @Test
    public void aShiftsTripsListAndATripsPage() throws Exception {
        List<String> pager = tripsOfT101().texts();
        // Header: driver, serial, special km, then distance, wait time and initial fee costs.
        assertEquals(List.of("D1", "S-0001", "0", "34.5 EUR", "1 EUR", "7 EUR"), pager.subList(0, 6));
        // The pager lists each event by its type, and "Events 3" counts them.
        assertTrue(pager.toString(), pager.containsAll(List.of("Events 3", "Trip", "Break", "Trip flat fare")));

        // A break's page shows its event number and its comment.
        List<String> page = host.tapText("Break").texts();
        assertTrue(page.toString(), page.contains("Event 2") && page.contains("Coffee"));
    }

    /** The route map itself is TripRouteTest's; here its load fails without an answer (no connection). */
    @Test
    public void aTripsRouteFailingToLoadLeavesThePage() throws Exception {
        tripsOfT101();
        // Stopped after the pager has loaded, so only the route request made from the trip page
        // fails.
        host.server.stop();
        List<String> texts = host.tapText("Type").texts();
        assertEquals(MainActivity.class, host.activity().getClass());
        assertTrue(texts.toString(), texts.contains("Trip ID"));
    }

    @Test
    public void aFlatTripsPaymentEditIsStoredAndShown() throws Exception {
        tripsOfT101().tapText("Trip flat fare").tapText("Flat fare amount");
        // 30.5 is stored as 3050, the amount in cents: 30.5 × 100.
        host.type("editTextamountInput", "30.5").type("editTextcommentInput", "Night rate").tap("btn_upload");
        assertEquals("3050", trip(5001, 2).getString("payedFareAmount"));
        assertEquals("Night rate", trip(5001, 2).getString("payedFareComments"));

        // Reopening the trips list and the trip must show the edited amount and comment.
        List<String> page = host.tap("imageView_shift_details").tapText("Trip flat fare").texts();
        assertTrue(page.toString(), page.contains("30.5 EUR") && page.contains("Night rate"));
    }

    @Test
    public void aFlatTripsEditThatCannotBeSentLeavesTheTripsShown() throws Exception {
        tripsOfT101().tapText("Trip flat fare").tapText("Flat fare amount");
        // The send fails; the page must keep showing its earlier 24 EUR amount.
        host.server.stop();
        host.type("editTextamountInput", "30.5").tap("btn_upload");
        assertEquals(MainActivity.class, host.activity().getClass());
        assertTrue(host.texts().toString(), host.texts().contains("Flat fare amount") && host.texts().contains("24 EUR"));
    }

    @Test
    public void aBreaksCommentEditIsStoredAndShown() throws Exception {
        tripsOfT101().tapText("Break").tapText("Coffee");
        host.type("editTextcommentInput", "Lunch").tap("btn_upload");
        // Index 1 of the trips array is the break.
        assertEquals("Lunch", trip(5001, 1).getString("breakComment"));

        // The trip list's long press on the approved break edits it too.
        host.tap("imageView_shift_details").longPressText("Break").tapText("Edit break");
        assertEquals(EditBreakActivity.class, host.activity().getClass());
        // The edit screen opens with the comment stored by the first edit.
        assertTrue(host.texts().toString(), host.texts().contains("Lunch"));
    }
}
