/*
 * Opens the fleet map from drawer row 2 with GPS and network location enabled, and checks it
 * against the backend's data.json. The checks cover one marker per taxi with a valid fix, centring
 * on the taxi chosen in the spinner, the fix time shifted by the account's UTC offset, the info
 * window and driver details leading on, and an error answer after another login. MapHand reaches
 * the GoogleMap behind the map fragment and exposes its markers and info windows. The default time
 * zone is saved in a field and restored after each test, because one test switches it to UTC.
 */
package gr.quaribex.app.utaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.widget.TextView;
import backend.BackendServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapHand;
import com.google.android.gms.maps.model.Marker;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The fleet map (drawer row 2): TaxiStatusBrief markers, the taxi spinner, the info window. */
@RunWith(RobolectricTestRunner.class)
public class FleetMapTest {

    private AppHost host;
    /**
     * Captured when the test instance is built, before any test changes the zone, so close() can
     * put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void close() {
        if (host != null) host.close();
        TimeZone.setDefault(zone);
    }

    /** Signs in and lets the overview's first-run tips come and go, as a person closes them. */
    static AppHost signedIn() throws Exception {
        AppHost host = new AppHost().signIn().waitSecond();
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) host.back();
        return host;
    }

    /** The stand-in's own data file. */
    static JSONObject data() throws Exception {
        // Reads the JSON resource stored next to the BackendServer class as UTF-8;
        // try-with-resources closes the stream. A missing resource leaves in null and fails with a
        // NullPointerException.
        try (InputStream in = BackendServer.class.getResourceAsStream("data.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private GoogleMap openMap() throws Exception {
        host = signedIn();
        LocationManager location = (LocationManager) host.activity().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true); // location is on
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The map screen is found by its FRAGMENT_MAP tag, and the GoogleMap through the child
        // fragment whose id is map.
        host.drawer(2).allow();
        FragmentShowMap screen = (FragmentShowMap) ((MainActivity) host.activity()).getSupportFragmentManager()
                .findFragmentByTag("FRAGMENT_MAP");
        return MapHand.of(screen.getChildFragmentManager().findFragmentById(R.id.map));
    }

    private static Marker marker(GoogleMap map, String taxiId) {
        for (Marker marker : MapHand.markers(map)) {
            // Titles read Taximeter:, then the ID, then a newline. Matching with the newline keeps
            // a search for T10 from matching T101, and markers without a title are skipped.
            if (marker.getTitle() != null && marker.getTitle().startsWith("Taximeter:" + taxiId + "\n")) return marker;
        }
        // An AssertionError reports a missing taxi as a test failure, not as an error.
        throw new AssertionError("No marker of " + taxiId);
    }

    @Test
    public void mapHoldsOneMarkerPerTaxiWithAValidFix() throws Exception {
        GoogleMap map = openMap();
        JSONArray taxis = data().getJSONArray("taxis");
        List<String> expected = new ArrayList<>(), shown = new ArrayList<>();
        for (int i = 0; i < taxis.length(); i++) {
            JSONObject taxi = taxis.getJSONObject(i);
            if (taxi.getBoolean("validFix")) { // T104 has no valid fix: no marker
                // Rebuilds the first line of the snippet by keeping the first letter and
                // lowercasing the rest, so a status HIRED becomes Status:Hired.
                expected.add(taxi.getString("taxiID") + " " + taxi.getDouble("lat") + "," + taxi.getDouble("lon")
                        + " Status:" + taxi.getString("status").charAt(0) + taxi.getString("status").substring(1).toLowerCase());
            }
        }
        for (Marker m : MapHand.markers(map)) {
            // Each shown line is the ID after the Taximeter: prefix, the marker position and the
            // snippet's first line. Equal lists also require the markers to come in data.json's
            // order.
            shown.add(m.getTitle().split("\n")[0].substring("Taximeter:".length()) + " " + m.getPosition().latitude + ","
                    + m.getPosition().longitude + " " + m.getSnippet().split("\n")[0]);
        }
        assertEquals(expected, shown);
        // the first load zooms to fit them all
        assertTrue(map.getCameraPosition().zoom > 10);
    }

    @Test
    public void chosenTaxiShowsItsFixTimeShiftedByTheAccountsUtcOffset() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // no daylight saving: the shift is utc alone
        GoogleMap map = openMap();
        // Spinner item 1 is expected to be T102. Choosing it moves the camera onto its marker and
        // opens its info window.
        host.select("spin", 1);
        Marker t102 = marker(map, "T102");
        assertEquals(t102.getPosition(), map.getCameraPosition().target);
        assertTrue(t102.isInfoWindowShown());
        // The snippet's second line is Updated: followed by the raw fix time as yyyyMMddHHmmss.
        String fix = t102.getSnippet().split("\n")[1].substring("Updated:".length());
        // The expected time adds the account's utc hours; a utc of 2 adds 7200000 ms. The result
        // is then formatted with the app's date-time pattern, which the info window must show.
        long shifted = new SimpleDateFormat("yyyyMMddHHmmss").parse(fix).getTime()
                + data().getJSONObject("account").getInt("utc") * 3600000L;
        TextView date = MapHand.infoWindow(map, t102).findViewById(R.id.tv_Date);
        assertEquals("Updated:" + new SimpleDateFormat(FormatUtils.dateTimeSecondsPattern()).format(shifted), date.getText().toString());
    }

    @Test
    public void infoWindowOpensTheTaxisScreenOnThatTaxisState() throws Exception {
        GoogleMap map = openMap();
        host.select("spin", 1);
        // a tap on another marker drops the selection; its dialog is closed, T102's window stays
        MapHand.tapMarker(map, marker(map, "T101"));
        // settle runs pending work, then back closes the dialog that the T101 tap opened.
        host.settle().back();
        MapHand.tapInfoWindow(map, marker(map, "T102"));
        String shown = String.join("|", host.settle().texts());
        // The taxis screen must show the chosen T102 and not the other taxi that was tapped.
        assertTrue(shown, shown.contains("T102"));
        assertFalse(shown, shown.contains("T101"));
    }

    @Test
    public void aMarkersDriverDetailsChooseItsTaxiAndOpenItsWindow() throws Exception {
        GoogleMap map = openMap();
        MapHand.tapMarker(map, marker(map, "T102"));
        // Tapping the marker's Driver details shows the driver with Taxi ID: T102, and T102's info
        // window must be open afterwards.
        List<String> texts = host.settle().tapText("Driver details").texts();
        assertTrue(texts.toString(), texts.contains("Taxi ID: T102"));
        assertTrue(marker(map, "T102").isInfoWindowShown());
    }

    @Test
    public void anErrorAnswerKeepsTheLastListAndEndsTheFetch() throws Exception {
        host = signedIn();
        // another sign-in elsewhere: the app's session is no longer valid, every answer is an error
        HttpURLConnection login = (HttpURLConnection) new URL(host.server.url() + "Login").openConnection();
        login.setDoOutput(true);
        try (OutputStream out = login.getOutputStream()) {
            // The body is a Login command for the same account, posted straight to the backend.
            // Only a 200 answer confirms that the second session started.
            out.write("{\"cmd\":\"Login\",\"username\":\"owner\",\"password\":\"secret\"}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, login.getResponseCode());
        host.drawer(2).allow();
        FragmentShowMap screen = (FragmentShowMap) ((MainActivity) host.activity()).getSupportFragmentManager()
                .findFragmentByTag("FRAGMENT_MAP");
        GoogleMap map = MapHand.of(screen.getChildFragmentManager().findFragmentById(R.id.map));
        assertEquals(3, MapHand.markers(map).size()); // the list fetched at sign-in
        // A null action view on the refresh item means the busy view shown during the fetch was
        // removed, so the failed fetch has ended.
        assertNull(shadowOf(host.activity()).getOptionsMenu().findItem(R.id.action_menuRefresh).getActionView());
    }
}
