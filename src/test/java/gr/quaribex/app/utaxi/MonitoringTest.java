/*
 * Tests driver monitoring opened from drawer row 6 after DriversTest.signIn(), choosing a from-to
 * range ten days long and checking the summary table, one day's detail and the return to the
 * summary. Expected dates come from daysAgo, which formats local calendar dates in the screen's
 * yyyy/MM/dd form. The second test recreates the activity while the date picker is open and checks
 * the picked date still reaches the from field.
 */
package gr.quaribex.app.utaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Driver monitoring (drawer row 6): the settings dialog and the DriverMonitoring tables. */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {

    private AppHost host;

    @After
    public void close() {
        if (host != null) host.close();
    }

    private String shown() {
        return String.join("|", host.texts());
    }

    /**
     * Subtracts whole calendar days in the default zone, so daysAgo(0) is today and daysAgo(10)
     * the date ten days back.
     */
    private static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        return new SimpleDateFormat("yyyy/MM/dd").format(c.getTime());
    }

    @Test
    public void aDriversRangeShowsOneRowADayAndADaysShiftWithItsLegs() throws Exception {
        host = DriversTest.signIn().drawer(6);
        // The stand-in's D1 drove today 00:10-00:50 and nine days ago 07:00-15:00.
        Calendar from = Calendar.getInstance();
        // Ten days back covers the nine-day-old shift; Calendar.MONTH is zero-based and is passed
        // to pickDate unchanged.
        from.add(Calendar.DATE, -10);
        host.tap("radioFromTo").tap("textViewFromDate")
                .pickDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        host.tap("buttonMonitor");
        // The totals add the day rows: shift 00:35 + 08:00 = 08:35 and trip 00:28 + 01:05 = 01:33.
        String summary = "Date|Start|End|Shift time|Trip time|" + daysAgo(0) + "|00:10|00:50|00:35|00:28|"
                + daysAgo(9) + "|07:00|15:00|08:00|01:05|Totals|08:35|01:33";
        String head = "Driver|D1|All day|From: |" + daysAgo(10) + "|To|" + daysAgo(0) + "|" + summary;
        assertTrue(shown(), shown().contains(head));
        assertEquals(host.activity().getColor(R.color.nav_drawer), ((TextView) host.view("FirstText")).getCurrentTextColor());

        // A day's detail: the break is taken off the shift time and the trip time.
        host.tapText("00:10");
        // Worked example: 00:10 to 00:50 is 40 minutes, less the 5-minute break gives the
        // summary's 00:35, and the trips 00:13 + 00:15 give its 00:28.
        assertTrue(shown(), shown().contains("Event|Start|End|Shift time|Trip time|Shift start|00:10|Trip|00:12|00:25|00:13"
                + "|Break|00:26|00:31|-00:05|Trip|00:33|00:48|00:15"));
        // Back gives the same summary, however often a day was opened.
        host.tap("btn_back").tapText("00:10").tap("btn_back");
        assertTrue(shown(), shown().contains(summary));
    }

    @Test
    public void aDatePickedAfterTheScreenIsRecreatedReachesItsField() throws Exception {
        host = DriversTest.signIn().drawer(6);
        // recreate() happens while the date dialog is open, so the picked date must reach the new
        // activity's field.
        host.tap("radioFromTo").tap("textViewFromDate").recreate();
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DATE, -10);
        host.pickDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        assertTrue(shown(), shown().contains("From: |" + daysAgo(10)));
    }
}
