/*
 * Checks how MyApplication.buildServerUrl picks the base address for a command from the default
 * shared preferences, which each test writes with commit() before calling it. Covers the default
 * server, the switch made when ip_address_server is "TUR", and a stored ServerUrl.
 */
package gr.quaribex.app.utaxi;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MyApplication.buildServerUrl: which server a command goes to. */
@RunWith(RobolectricTestRunner.class)
public class ServerUrlTest {

    /**
     * The application's default preferences, the same ones buildServerUrl is expected to read.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void defaultServer() {
        assertEquals("https://server2.example/api/smartAPI/Login", MyApplication.buildServerUrl("Login"));
    }

    @Test
    public void turkishAddressSwitchesToTheTurkishServerAndStaysThere() {
        prefs.edit().putString("ip_address_server", "TUR").commit();
        assertEquals("https://tr.server.example/api/smartAPI/Login", MyApplication.buildServerUrl("Login"));
        // Changing back to GR still gives the TUR host, with URL_SERVER_ID now stored as 3, so the
        // switch is kept.
        prefs.edit().putString("ip_address_server", "GR").commit();
        assertEquals("https://tr.server.example/api/smartAPI/MyIncome", MyApplication.buildServerUrl("MyIncome"));
        assertEquals(3, prefs.getInt("URL_SERVER_ID", 0));
    }

    @Test
    public void storedServerUrlGetsTheCommandOnlyWithTheApiPath() {
        // With URL_SERVER_ID 2 and Insika_2 false the stored ServerUrl is used; the command is
        // appended to a URL ending in /api/smartAPI/, while a URL without that path is returned as
        // it is.
        prefs.edit().putBoolean("Insika_2", false).putInt("URL_SERVER_ID", 2)
                .putString("ServerUrl", "http://fleet.example/api/smartAPI/").commit();
        assertEquals("http://fleet.example/api/smartAPI/Login", MyApplication.buildServerUrl("Login"));
        prefs.edit().putString("ServerUrl", "http://fleet.example/gateway").commit();
        assertEquals("http://fleet.example/gateway", MyApplication.buildServerUrl("Login"));
    }
}
