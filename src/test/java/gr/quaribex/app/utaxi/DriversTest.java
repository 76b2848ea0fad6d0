/*
 * Drives the drivers screen, reached from drawer row 5 after a sign-in: the list, a driver's
 * unfolded details, sorting by name and searching, the monitoring, shifts and last-car buttons,
 * and the edit form, both refused and saved. Each test keeps its host in the field so the @After
 * hook closes it even when an assertion fails. The static signIn helper is package-visible, so
 * other tests can start from the same closed-tips state.
 */
package gr.quaribex.app.utaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The drivers screen (drawer row 5): MyDrivers list, details, search, sort, edit and the row buttons. */
@RunWith(RobolectricTestRunner.class)
public class DriversTest {

    private AppHost host;

    @After
    public void close() {
        if (host != null) host.close();
    }

    /**
     * Stores the host in the field before returning it, so close() can release it even if a later
     * call in the chain throws.
     */
    private AppHost signedIn() throws Exception {
        return host = signIn();
    }

    /** Signs in and lets the overview's first-run tips come and go, as a person closes them. */
    static AppHost signIn() throws Exception {
        AppHost host = new AppHost().signIn();
        // Advancing the main looper clock by one second lets delayed posts, such as the tips
        // dialog, run. settle then drains what is left before the dialog check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.settle();
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) host.back();
        return host;
    }

    private String shown() {
        return String.join("|", host.texts());
    }

    @Test
    public void listShowsTheDriversTheirDetailsAndFindsThemByName() throws Exception {
        host = signedIn().drawer(5);
        // Before any sorting the list runs by ID, D1 to D3, each with its working state.
        assertTrue(shown(), shown().contains("Driver|D1|State|Working|Driver|D2|State|Not working|Driver|D3|State|Not working"));
        host.tapText("D2");
        assertTrue(shown(), shown().contains(" Driver |D2| First name |Eleni| Last name |Georgiou| Username |eleni"
                + "| Last car |T102| Date used |2026/01/01 00:00:00| Mobile |+30 6900000002"
                + "| E-mail |eleni@fleet.example| Address |20 Harbour Street| Edit| Monitoring| Driver shifts"));

        host.menu("action_sort_by_name");
        assertTrue(shown(), shown().contains("Driver name:|Nikos Pappas|State|Working|Driver name:|Eleni Georgiou"));
        // Typing into the search view's text field filters the list. The lowercase query still
        // finds Kostas Ioannou, and drivers whose names do not match drop out.
        host.tapText("Search").type("search_src_text", "kostas");
        assertTrue(shown(), shown().contains("Driver name:|Kostas Ioannou|State|Not working"));
        assertFalse(shown(), shown().contains("Eleni Georgiou"));
    }

    @Test
    public void rowButtonsOpenTheDriversMonitoringShiftsAndCar() throws Exception {
        // Tapping D2 unfolds its row, and its monitoring button opens with the All day period.
        signedIn().drawer(5).tapText("D2").tap("monitor_layoutDriver");
        assertTrue(shown(), shown().contains("Driver|D2|Period|All day"));
        // Cancel closes the monitoring form and back returns to the list. The shifts tap then
        // relies on D2's row still being unfolded.
        host.tap("buttonCancel").back().tap("shifts_layoutDriver");
        assertTrue(shown(), shown().contains("Driver ID|D2|Start date|"));
        // Tapping D2 again folds it, D1 unfolds, and its last-car value T101 opens the taxi screen
        // on that taxi.
        host.back().tapText("D2").tapText("D1").tapText("T101");
        assertTrue(shown(), shown().contains("Taximeter|T101|Driver|D1|State|Hired"));
    }

    @Test
    public void aRefusedEditIsToldAndTheScreenCloses() throws Exception {
        signedIn().drawer(5).tapText("D1").tap("edit_layoutDriver").type("editTextfirstnameInput", "Nikolaos");
        // Marks the stored statistics answer's session as expired before the upload. The test then
        // expects to be back on MainActivity with the session-expired toast.
        MyApplication.getStatsResponse().put("session", "expired");
        host.tap("btn_upload");
        assertEquals(MainActivity.class, host.activity().getClass());
        assertEquals("Session expired, please sign in again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEditedDriverIsSavedAndShownAfterReturn() throws Exception {
        host = signedIn().drawer(5).tapText("D1").tap("edit_layoutDriver");
        // The form opens with 2 decimals, so reading 3 later proves the change was saved.
        assertEquals("2", ((TextView) host.view("editTextDecimalsInput")).getText().toString());
        host.type("editTextfirstnameInput", "Nikolaos").type("editTextDecimalsInput", "3").tap("btn_upload").tapText("D1");
        assertTrue(shown(), shown().contains(" First name |Nikolaos| Last name |Pappas|"));
        // The list came again from the server: the next form shows the saved decimals too.
        host.tap("edit_layoutDriver");
        assertEquals("3", ((TextView) host.view("editTextDecimalsInput")).getText().toString());
        // Changes made and then cancelled are not kept: after a refresh from the menu, the last
        // name is still Pappas.
        host.type("editTextlastnameInput", "Other").tap("btn_cancel").menu("action_menuRefresh").tapText("D1");
        assertTrue(shown(), shown().contains(" First name |Nikolaos| Last name |Pappas|"));
    }
}
