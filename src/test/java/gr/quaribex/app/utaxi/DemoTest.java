/*
 * Starts the app from the demo button without signing in. It checks that the main screen opens
 * with income totals and that a refreshdata file was written. After backing out twice, it expects
 * the demo_account preference to read false; the default of true passed to getBoolean makes the
 * check fail if the key was never written.
 */
package gr.quaribex.app.utaxi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The demo start: the demo account's answers are saved to files, and leaving turns demo mode off. */
@RunWith(RobolectricTestRunner.class)
public class DemoTest {

    @Test
    public void demoAccountSavesItsAnswersAndLeavingEndsDemoMode() throws Exception {
        AppHost host = new AppHost();
        try {
            host.tap("buttonDemo");
            assertTrue(host.activity() instanceof MainActivity);
            assertTrue(host.texts().toString(), host.texts().contains("Total income"));
            assertTrue(MyApplication.fileExists(host.activity(), "refreshdata"));
            host.waitSecond();
            host.back();
            host.back();
            assertFalse(PreferenceManager.getDefaultSharedPreferences(host.activity()).getBoolean("demo_account", true));
        } finally {
            host.close();
        }
    }
}
