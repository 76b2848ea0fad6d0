/*
 * Signs in through AppHost and checks the overview: income and best-driver figures against the
 * "stat" object of MyApplication's stored stats response, the three chart WebViews and their
 * JavaScript bridge, and the refresh paths. Each chart page is read from the app's assets and
 * every Android.name( call in it must match a ChartBridge method marked @JavascriptInterface.
 * Refresh is detected by object identity, since a new fetch replaces the stored "stat" object even
 * when its content is equal.
 */
package gr.quaribex.app.utaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OverviewTest {

    private AppHost host;

    @After
    public void close() {
        if (host != null) host.close();
    }

    @Test
    public void signInShowsTheFleetIncomesAndBestDriversAndARowOpensItsScreen() throws Exception {
        host = new AppHost().signIn();
        JSONObject stat = MyApplication.getStatsResponse().getJSONObject("stat");
        List<String> texts = host.texts();
        // Today's trips of the stand-in: 1850 + 2400 cents (decimals 2) over 7400 + 9800 m.
        String today = String.join("|", texts);
        // 1850 + 2400 = 4250 cents, divided by 100 for 2 decimals gives 42.5; 7400 + 9800 = 17200
        // m gives 17.2 km.
        assertTrue(today, today.contains("Total income|42.5 EUR|Trips: |2|KM: |17.2"));
        assertTrue(today, today.contains("Best driver of the month|" + stat.getString("bestDriverMonthName")));
        // The fleet chart page reads the stand-in's taxi states through its bridge.
        WebView fleet = (WebView) host.view("web");
        assertEquals("file:///android_asset/chart_fleet_status.html", shadowOf(fleet).getLastLoadedUrl());
        // The object registered under the name "Android" is what the page calls; getNum1 to
        // getNum3 must give hired, forHire and closed in that order.
        FleetFragment.ChartBridge bridge = (FleetFragment.ChartBridge) shadowOf(fleet).getJavascriptInterface("Android");
        assertEquals(List.of(stat.getInt("hired"), stat.getInt("forHire"), stat.getInt("closed")),
                List.of(bridge.getNum1(), bridge.getNum2(), bridge.getNum3()));

        // Tapping the best driver row must open that driver's screen with the name and id from the
        // same stats.
        host.tapText("Best driver of the month");
        String shown = String.join("|", host.texts());
        assertTrue(shown, shown.contains("Driver name|" + stat.getString("bestDriverMonthName")
                + "|Driver ID|" + stat.getString("bestDriverMonthId")));
    }

    @Test
    public void eachChartPageCallsOnlyWhatTheBridgeOffers() throws Exception {
        host = new AppHost().signIn();
        // Captures the method name from each call such as Android.getNum1( in the page source.
        Pattern call = Pattern.compile("Android\\.(\\w+)\\(");
        for (String id : new String[] {"web", "web_2", "web_3"}) {
            String url = shadowOf((WebView) host.view(id)).getLastLoadedUrl();
            String page;
            try (InputStream in = host.activity().getAssets().open(url.substring("file:///android_asset/".length()))) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher m = call.matcher(page);
            // Each page must make at least one bridge call; the do-while then checks that one and
            // every later match.
            assertTrue(url, m.find());
            do {
                // getMethod is asked for a method without parameters, so an absent name throws
                // NoSuchMethodException and fails the test as an assertion would.
                assertTrue(url + " calls " + m.group(1), FleetFragment.ChartBridge.class.getMethod(m.group(1))
                        .isAnnotationPresent(JavascriptInterface.class));
            } while (m.find());
        }
    }

    @Test
    public void refreshFetchesOnTheMenuAndEveryFiveMinutesAndWithoutStoredStatsShowsTheAnswer() throws Exception {
        host = new AppHost().signIn();
        JSONObject signedIn = MyApplication.getStatsResponse().getJSONObject("stat");
        host.menu("action_menuRefresh");
        JSONObject refreshed = MyApplication.getStatsResponse().getJSONObject("stat");
        // Not the same object but equal content: the menu fetched the stats again instead of
        // reusing the stored answer.
        assertNotSame(signedIn, refreshed);
        assertEquals(signedIn.toString(), refreshed.toString());
        // Advancing the main looper by five minutes fires the timed refresh, and settle() lets its
        // answer arrive before the identity check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        host.settle();
        assertNotSame(refreshed, MyApplication.getStatsResponse().getJSONObject("stat"));

        MyApplication.statsResponse = null; // as after the process was restarted
        host.menu("action_menuRefresh");
        // With no stored stats the menu refresh shows the server's answer as a toast.
        assertEquals("MyInfoUpdate-Session expired, please sign in again", ShadowToast.getTextOfLatestToast());
    }
}
