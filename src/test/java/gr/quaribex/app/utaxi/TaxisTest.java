/*
 * Each test starts the app with the overview tips already marked shown, signs in, opens drawer row
 * 4 and reads the screen's texts. Several change the server's in-memory data first or in between,
 * to see the screen follow it. The host is closed after each test.
 */
package gr.quaribex.app.utaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The taxis screen (drawer row 4): hired, free and closed tabs from TaxiStatusDetailed. */
@RunWith(RobolectricTestRunner.class)
public class TaxisTest {

    private AppHost host;

    /** Starts the app as a person who has seen the overview's tips, so no tips dialog covers the screen. */
    static AppHost start() throws Exception {
        // commit writes synchronously, so the flag is stored before AppHost starts the app. It
        // uses the preferences file and "shown_" prefix AnalyticsTracker reads, so shouldShow
        // answers false for that screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("analytics_tracker", 0).edit()
                .putBoolean("shown_demo-main-fragment", true).commit();
        return new AppHost();
    }

    @After
    public void close() {
        if (host != null) host.close();
    }

    @Test
    public void eachTabListsTheServersTaxisInItsStateWithTheirTotals() throws Exception {
        host = start().signIn().drawer(4);
        List<String> hired = host.texts();
        // The first tab shown is the hired one: T101 and T104, without the free T102 or the closed
        // T103.
        assertTrue(hired.toString(), hired.contains("Hired taxis: 2") && hired.contains("T101") && hired.contains("T104"));
        assertFalse(hired.contains("T102") || hired.contains("T103"));

        List<String> free = host.tapText("For hire").texts();
        assertTrue(free.toString(), free.contains("Taxis for hire: 1") && free.contains("T102") && !free.contains("T101"));

        // Off opens the closed tab and tapping T103 expands its row. The subList from "State" to
        // "2 EUR" pins the detail rows and their order while ignoring other texts; if either text
        // is missing, indexOf gives -1 and subList throws.
        List<String> closed = host.tapText("Off").tapText("T103").texts();
        // T103's last shift: fare 5300 cents, 22500 m, 20400 m occupied, 2 trips, 200 cents supplements.
        assertEquals(List.of("State", "Closed", "Driver", "D3", "Taximeter", "T103", "Last GPS", "Show on map",
                "Total fare", "53 EUR", "Total km", "22.5", "Occupied km", "20.4", "Trips", "2", "Supplements", "2 EUR"),
                closed.subList(closed.indexOf("State"), closed.indexOf("2 EUR") + 1));
    }

    @Test
    public void aRefreshThatCannotReachTheServerKeepsTheTabsListAndStopsTheWheel() throws Exception {
        host = start().signIn().drawer(4).tapText("For hire");
        // Stopped after the tab has loaded, so only the following refresh fails to connect.
        host.server.stop();
        List<String> free = host.menu("action_menuRefresh").texts();
        assertTrue(free.toString(), free.contains("Taxis for hire: 1") && free.contains("T102"));
        // After the failed refresh the old list stays and the progress bar is hidden, not left
        // spinning.
        assertEquals(View.GONE, host.view("progressBar1").getVisibility());
    }

    @Test
    public void amountsFollowTheAccountsDecimalsAndMyCarsCapsTheLists() throws Exception {
        host = start();
        // Changed before signIn, because the server copies decimals and myCars from the account
        // into its Login answer.
        host.server.account().put("decimals", 1).put("myCars", 2);
        List<String> texts = host.signIn().drawer(4).tapText("T101").texts();
        // Only the first two cars (T101, T102) are the account's: T104 is left out.
        assertTrue(texts.toString(), texts.contains("Hired taxis: 1") && !texts.contains("T104"));
        // T103's 5300 shows as 53 EUR at the default decimals, so 550 EUR here is a stored 5500
        // read with one decimal; km are unaffected.
        assertTrue(texts.toString(), texts.contains("550 EUR") && texts.contains("25.9"));
    }

    @Test
    public void sortAndSearchFilterTheTab() throws Exception {
        host = start().signIn().drawer(4).menu("action_sort_by_name");
        assertTrue(host.texts().toString(), host.texts().contains("ABC-1001") && host.texts().contains("ABC-1004"));
        List<String> byName = host.search("1004").texts();
        assertTrue(byName.toString(), byName.contains("ABC-1004") && !byName.contains("ABC-1001"));

        List<String> byId = host.menu("action_sort_by_id").search("T101").texts();
        assertTrue(byId.toString(), byId.contains("T101") && !byId.contains("T104"));
    }

    @Test
    public void refreshShowsTheServersNewStates() throws Exception {
        host = start().signIn().drawer(4);
        // The server builds the taxi list from its in-memory taxis on each request, so the refresh
        // sees T102 hired: 2 + 1 = 3.
        host.server.taxi("T102").put("status", "HIRED");
        List<String> texts = host.menu("action_menuRefresh").texts();
        assertTrue(texts.toString(), texts.contains("Hired taxis: 3") && texts.contains("T102"));
    }

    @Test
    public void rowLinksOpenTheMapTheDriverAndTheShifts() throws Exception {
        host = start().signIn().drawer(4).tapText("T101").tapText("Show on map");
        assertTrue(host.texts().toString(), host.texts().contains("Fleet map"));

        host.back().tap("toolbarDriverIDValue");
        assertTrue(host.texts().toString(), host.texts().contains("Drivers") && host.texts().contains("Nikos"));

        host.back().tapText("Taxi shifts");
        assertTrue(host.texts().toString(), host.texts().contains("Taxi shifts") && host.texts().contains("Shifts 2"));
    }

    @Test
    public void aDriversCarOpensItsTabWithTheTaxiExpanded() throws Exception {
        // Drawer row 5 lists drivers; D2's car link opens the For hire tab with T102 already
        // expanded, showing its fare.
        host = start().signIn().drawer(5).tapText("D2").tapText("T102");
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains("Taxis for hire: 1") && texts.contains("Free") && texts.contains("51 EUR"));
    }
}
