/*
 * Signs in, opens drawer row 3 and checks that the Week, Month and Year tabs each show their five
 * best-driver rows. It then checks that tapping the year driver's ID opens the drivers screen on
 * that driver. The expected rows are rebuilt from the statistics answer that MyApplication holds,
 * so the checks follow whatever the server returned rather than fixed values. shown joins every
 * visible text with pipes, so rows that sit next to each other can be matched with one contains.
 */
package gr.quaribex.app.utaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.annotation.Config;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class BestDriverTest {

    private AppHost host;

    @After
    public void close() {
        if (host != null) host.close();
    }

    /** The five rows of a tab as the stand-in's stats give them: amounts in cents, km in metres. */
    private static String rows(JSONObject stat, String period) throws Exception {
        // Keys are the period name after a bestDriver prefix, such as bestDriverWeekName. Dividing
        // by 100d and 1000d turns 123456 cents into 1234.56 EUR and 12345 metres into 12.345 km
        // before FormatUtils formats them.
        String p = "bestDriver" + period;
        return "Driver name|" + stat.getString(p + "Name") + "|Driver ID|" + stat.getString(p + "Id")
                + "|Incomes|" + FormatUtils.formatNumber(stat.getLong(p + "Income") / 100d) + " EUR"
                + "|Total km|" + FormatUtils.formatNumber(stat.getLong(p + "TotKm") / 1000d)
                + "|Trips|" + stat.getInt(p + "Trips");
    }

    private String shown() {
        return String.join("|", host.texts());
    }

    @Test
    public void eachTabShowsItsBestDriverAndTheIdRowOpensThatDriver() throws Exception {
        host = new AppHost().signIn().drawer(3);
        // The first-run tips dialog may cover the screen, so it is closed with back, but only when
        // it is actually showing.
        Dialog tips = ShadowDialog.getLatestDialog();
        if (tips != null && tips.isShowing()) host.back();
        JSONObject stat = MyApplication.getStatsResponse().getJSONObject("stat");
        assertTrue(shown(), shown().contains(rows(stat, "Week")));
        // The driver's 8 x 8 photo from the stand-in, in place of the placeholder.
        ImageView photo = (ImageView) host.view("imgDoge");
        // The cast expects the loaded photo to be a BitmapDrawable; any other drawable fails here
        // with a ClassCastException.
        assertEquals(8, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        host.tapText("Month");
        assertTrue(shown(), shown().contains(rows(stat, "Month")));
        host.tapText("Year");
        assertTrue(shown(), shown().contains(rows(stat, "Year")));

        // The Year tab is still selected, so the year driver's ID row is the one tapped. The check
        // below takes the first word of that driver's name as the first name.
        host.tapText(stat.getString("bestDriverYearId"));
        // The drivers screen opens with that driver's details unfolded.
        assertTrue(shown(), shown().contains(" Driver |" + stat.getString("bestDriverYearId")
                + "| First name |" + stat.getString("bestDriverYearName").split(" ")[0]));
    }
}
