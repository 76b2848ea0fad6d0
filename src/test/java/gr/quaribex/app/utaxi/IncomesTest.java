/*
 * Checks the incomes screen from drawer row 1 against trips on known days before today: the best
 * day of each month page, the best month of each year page, the day chart hour by hour, picked
 * dates, the range page, panning the year chart and the web chart bridge. slots works out the
 * expected values from the DAYS_AGO and INCOME tables, so they follow the current date. page finds
 * the fragment whose index argument matches the pager's current item, while series and chartPart
 * read the chart's dataset and renderer through reflection. The last tests call MyApplication and
 * the page fragments directly, with handmade answers passed through answer.
 */
package gr.quaribex.app.utaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.achartengine.GraphicalView;
import org.achartengine.chart.XYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The incomes screen (drawer row 1): day, month, year and range pages from MyIncome. */
@RunWith(RobolectricTestRunner.class)
public class IncomesTest {

    /** The stand-in's trips: days before today and the income of that day. */
    private static final int[] DAYS_AGO = {0, 1, 3, 9, 40, 75, 200, 400};
    /**
     * INCOME[i] is earned DAYS_AGO[i] days before today. Both arrays must keep the same length,
     * since slots walks them with one index.
     */
    private static final double[] INCOME = {42.5, 55, 48, 55, 22, 51, 53, 28};

    @Test
    public void monthPagesShowTheirMonthsBestDay() throws Exception {
        AppHost host = new AppHost().signIn().drawer(1).tap("button_income_month");
        assertBest(host, Calendar.MONTH, 0);
        // A swipe of -1 moves one page back, so each check looks one month further into the past.
        host.swipe("vpPager", -1);
        assertBest(host, Calendar.MONTH, 1);
        host.swipe("vpPager", -1);
        assertBest(host, Calendar.MONTH, 2);
        host.close();
    }

    @Test
    public void yearPagesShowTheirYearsBestMonth() throws Exception {
        AppHost host = new AppHost().signIn().drawer(1).tap("button_income_year");
        assertBest(host, Calendar.YEAR, 0);
        host.swipe("vpPager", -1);
        assertBest(host, Calendar.YEAR, 1);
        host.close();
    }

    @Test
    public void aDragPansTheYearChartToDecemberAndStopsAtItsPanLimit() throws Exception {
        AppHost host = new AppHost().signIn().waitSecond().back().drawer(1).tap("button_income_year"); // closes the first-run tips
        // The drawn chart is the first child of the chart container; its renderer holds the
        // visible x range.
        View chart = ((ViewGroup) page(host).findViewById(R.id.chart)).getChildAt(0);
        XYMultipleSeriesRenderer renderer = (XYMultipleSeriesRenderer) chartPart(chart, "renderer");
        host.drag("chart", -280);
        // With a chart 400 px wide the plot is 340 px, so a 280 px drag moves the range by 280 × 6
        // / 340 ≈ 4.94 months.
        double shift = 280 * 6.0 / (chart.getWidth() - 50 - 10); // pixels x months shown / plot width (margins 50, 10)
        assertEquals(shift, renderer.getXAxisMin(), 0.001);
        assertEquals(6 + shift, renderer.getXAxisMax(), 0.001);
        assertTrue(renderer.getXAxisMax() > 12); // December's bar
        // A much longer drag stops at the pan limit: the range stays six months wide, from 6.5 to
        // 12.5, half a unit past December.
        host.drag("chart", -1000);
        assertEquals(6.5, renderer.getXAxisMin(), 0.001);
        assertEquals(12.5, renderer.getXAxisMax(), 0.001);
        host.close();
    }

    @Test
    public void dayPagesChartTheirDayHourByHour() throws Exception {
        AppHost host = new AppHost().signIn().drawer(1);
        XYSeries today = series(page(host));
        // A day page has 24 hourly slots, and today's 42.5 sits in hour 0.
        assertEquals(24, today.getItemCount());
        assertEquals(42.5, today.getY(0), 0.001);
        // Two swipes back reach two days ago, which is not in DAYS_AGO, so every hour is zero.
        host.swipe("vpPager", -1).swipe("vpPager", -1);
        XYSeries twoDaysAgo = series(page(host));
        for (int hour = 0; hour < 24; hour++) assertEquals(0, twoDaysAgo.getY(hour), 0.001);
        host.swipe("vpPager", 1);
        XYSeries yesterday = series(page(host));
        // Yesterday's 55 is split over two hours: 42 at hour 8 and 13 at hour 11.
        assertEquals(42, yesterday.getY(8), 0.001);
        assertEquals(13, yesterday.getY(11), 0.001);
        host.close();
    }

    @Test
    public void aPickedDayOpensItsPageAndDaysOverAYearAgoAreRefused() throws Exception {
        AppHost host = new AppHost().signIn().drawer(1);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -3);
        host.tap("textViewDate").pickDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        XYSeries hours = series(page(host));
        // The day three days back earns 48, split as 21 at hour 18 and 27 at hour 21.
        assertEquals(21, hours.getY(18), 0.001);
        assertEquals(27, hours.getY(21), 0.001);
        int shown = ((ViewPager) host.view("vpPager")).getCurrentItem();
        // A date two years back lies beyond the one year the screen accepts, so the pager stays on
        // the same page.
        host.tap("textViewDate").pickDate(day.get(Calendar.YEAR) - 2, 0, 1);
        assertEquals(shown, ((ViewPager) host.view("vpPager")).getCurrentItem());
        host.close();
    }

    @Test
    public void aDayPickedAfterTheScreenIsRecreatedIsShown() throws Exception {
        AppHost host = new AppHost().signIn().drawer(1);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -3);
        // Recreating the activity while the picker is open checks that the choice still reaches
        // the new screen. The label must begin with the date as a full month name, day and year in
        // US English.
        host.tap("textViewDate").recreate().pickDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        String shown = ((TextView) host.view("textViewDate")).getText().toString();
        assertTrue(shown, shown.startsWith(new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(day.getTime())));
        host.close();
    }

    @Test
    public void theRangePageChartsThePickedDaysAndRefusesAnEndBeforeTheStart() throws Exception {
        AppHost host = new AppHost().signIn().drawer(1).tap("button_income_range");
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_YEAR, -9);
        Calendar to = Calendar.getInstance();
        // The last day picked first, then the same day as the first: one day, by the hour.
        host.tap("textViewToDate").pickDate(to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH));
        host.tap("textViewFromDate").pickDate(to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH));
        assertEquals(42.5, series(page(host)).getY(0), 0.001);
        host.tap("textViewFromDate").pickDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        host.tap("textViewToDate").pickDate(to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH));
        XYSeries days = series(page(host));
        // Ten days from nine days ago to today: 55 at index 0 (nine days ago), 48 at 6 (three days
        // ago), 55 at 8 (yesterday) and 42.5 at 9 (today).
        double[] expected = {55, 0, 0, 0, 0, 0, 48, 0, 55, 42.5};
        assertEquals(expected.length, days.getItemCount());
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], days.getY(i), 0.001);

        // A start equal to the end charts that single day by the hour again.
        host.tap("textViewFromDate").pickDate(to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH));
        assertEquals(42.5, series(page(host)).getY(0), 0.001);
        // Ten days after nine days ago is tomorrow, which is past the end date. The page must show
        // the message and leave the chart container empty.
        from.add(Calendar.DAY_OF_YEAR, 10);
        host.tap("textViewFromDate").pickDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        assertTrue(host.texts().contains("The start date is after the end date"));
        assertEquals(0, ((ViewGroup) page(host).findViewById(R.id.chart)).getChildCount());
        host.close();
    }

    @Test
    public void overviewIncomeRowsOpenTheirTab() throws Exception {
        AppHost host = new AppHost().signIn();
        ListView rows = (ListView) host.view("pageIncomes_listview2");
        // Clicking row 2 of the overview's income list must switch the screen to the Year tab on
        // the current year.
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
        host.settle();
        assertTrue(((ToggleButton) host.view("button_income_year")).isChecked());
        assertBest(host, Calendar.YEAR, 0);
        host.close();
    }

    @Test
    public void withGoogleChartsTheMonthPageHandsItsOwnMonthToTheWebChart() throws Exception {
        // The preference is committed before sign-in, so the pages build a WebView chart instead
        // of an achartengine one.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("googleCharts", true).commit();
        AppHost host = new AppHost().signIn().drawer(1).tap("button_income_month").swipe("vpPager", -1);
        WebView web = (WebView) page(host).findViewById(R.id.web);
        assertEquals("file:///android_asset/chart_month_income.html", shadowOf(web).getLastLoadedUrl());
        // The bridge registered as Android is what the page's script reads. It must give last
        // month's number, 1-based because Calendar months start at 0, and one fare per day as
        // slots works them out.
        MonthIncomeFragment.ChartJsBridge bridge = (MonthIncomeFragment.ChartJsBridge) shadowOf(web).getJavascriptInterface("Android");
        double[] days = slots(Calendar.MONTH, 1);
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -1);
        assertEquals(month.get(Calendar.MONTH) + 1, bridge.getSelectedMonth());
        for (int i = 0; i < days.length; i++) assertEquals(days[i], bridge.getNumFare(i), 0.001);
        host.close();
    }

    @Test
    public void periodNeighboursFollowTheLengthsOfMonthsAndDays() throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // With February 2024 placed at index 11, indexes 9 to 13 give the month starts from
        // December to April. Their end labels fall on each month's last second, including 29
        // February of the leap year.
        MyApplication.setPeriod(sdf.parse("20240201000000"), sdf.parse("20240229235959"), 1, 11);
        assertEquals(Arrays.asList("20231201000000", "20240101000000", "20240201000000", "20240301000000", "20240401000000"),
                Arrays.asList(MyApplication.getDateString(9), MyApplication.getDateString(10), MyApplication.getDateString(11),
                        MyApplication.getDateString(12), MyApplication.getDateString(13)));
        assertEquals(Arrays.asList("20231231235959", "20240131235959", "20240229235959", "20240331235959", "20240430235959"),
                Arrays.asList(MyApplication.getDateLabel(9), MyApplication.getDateLabel(10), MyApplication.getDateLabel(11),
                        MyApplication.getDateLabel(12), MyApplication.getDateLabel(13)));
        // With a one-day period at index 364, earlier indexes step back by days across the leap
        // day: 362 starts 28 February and 363 ends on 29 February.
        MyApplication.setPeriod(sdf.parse("20240301000000"), sdf.parse("20240301235959"), 0, 364);
        assertEquals("20240228000000", MyApplication.getDateString(362));
        assertEquals("20240229235959", MyApplication.getDateLabel(363));
    }

    @Test
    public void pagesGroupTheAnswerIntoTheirBestAndLowestDayOrMonth() throws Exception {
        MyApplication.setStatsResponse(new JSONObject().put("currency", "EUR").put("decimals", 2).put("language", "en-US"));
        // Built as bare fragments on a plain FragmentActivity, the pages get their answers only
        // through answer below.
        MyApplication.startDate = null; // no period chosen: the pages send nothing and are handed the answers
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MonthIncomeFragment month = MonthIncomeFragment.newInstance(3, "20240201000000", 3);
        YearIncomeFragment year = YearIncomeFragment.newInstance(1, "20230101000000", 3);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, month).commitNow();
        // Zero days are no lowest day, and the earlier of two equal days is the best one.
        answer(month, 400, 0, 500, 900, 900, 0, 300);
        // Fares are in cents: 900 is 9 EUR on the 4th, the first of the two 900 days. The 300 on
        // the 7th is the lowest day that is not zero.
        assertEquals(Arrays.asList("Highest income", " 9 EUR", "Day:", " 2024/02/04",
                "Lowest income", " 3 EUR", "Day:", " 2024/02/07"), texts(month.getView().findViewById(R.id.listStatistics)));
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, year).commitNow();
        // February and October both hold 1250. February, the earlier one, wins as 12.5 EUR, and
        // December's 50 is the lowest month that is not zero, at 0.5 EUR.
        answer(year, 700, 1250, 0, 0, 0, 0, 0, 0, 0, 1250, 0, 50);
        assertEquals(Arrays.asList("Highest income", " 12.5 EUR", "Month:", " February",
                "Lowest income", " 0.5 EUR", "Month:", " December"), texts(year.getView().findViewById(R.id.listStatistics)));
        year.onRequestStarted();
        // An answer whose cmd is error must show its errorMsg as a toast once the main looper has
        // run.
        year.onSuccess(new JSONObject().put("cmd", "error").put("errorMsg", "No such period"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("No such period", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a MyIncome answer with one fare per slot and a totalKm of 1000 for each slot. It
     * calls onRequestStarted before onSuccess, as a real request would, then idles the main looper
     * so the posted view updates run.
     */
    private static void answer(MyApplication.RequestListener page, int... fares) throws Exception {
        JSONArray fare = new JSONArray(), km = new JSONArray();
        for (int f : fares) {
            fare.put(f);
            km.put(1000);
        }
        page.onRequestStarted();
        page.onSuccess(new JSONObject().put("cmd", "MyIncome").put("fare", fare).put("totalKm", km));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The stand-in's income per day of the month, or per month of the year, `back` periods before today's. */
    private static double[] slots(int field, int back) {
        Calendar period = Calendar.getInstance();
        period.set(Calendar.DAY_OF_MONTH, 1);
        period.add(field, -back);
        // One slot for each day of that month, such as 29 for a leap February, or 12 for the
        // months of a year.
        double[] sums = new double[field == Calendar.MONTH ? period.getActualMaximum(Calendar.DAY_OF_MONTH) : 12];
        for (int i = 0; i < DAYS_AGO.length; i++) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_YEAR, -DAYS_AGO[i]);
            // Trips outside the chosen year, and for month pages outside the chosen month, are
            // skipped. Each other trip adds to its day of the month minus 1, or to its 0-based
            // month.
            if (day.get(Calendar.YEAR) != period.get(Calendar.YEAR)) continue;
            if (field == Calendar.MONTH && day.get(Calendar.MONTH) != period.get(Calendar.MONTH)) continue;
            sums[field == Calendar.MONTH ? day.get(Calendar.DAY_OF_MONTH) - 1 : day.get(Calendar.MONTH)] += INCOME[i];
        }
        return sums;
    }

    /** The shown page lists the best day (month page) or month (year page) of the stand-in's data. */
    private static void assertBest(AppHost host, int field, int back) throws Exception {
        double[] sums = slots(field, back);
        int best = 0;
        // A strict > keeps the earliest of equal sums as the best.
        for (int i = 1; i < sums.length; i++) if (sums[i] > sums[best]) best = i;
        Calendar when = Calendar.getInstance();
        when.set(Calendar.DAY_OF_MONTH, 1);
        when.add(field, -back);
        String slot;
        if (field == Calendar.MONTH) {
            // best is a 0-based day index, so adding it to the 1st gives the best date.
            when.add(Calendar.DAY_OF_MONTH, best);
            slot = new SimpleDateFormat(FormatUtils.datePattern()).format(when.getTime());
        } else {
            when.set(Calendar.MONTH, best);
            slot = new SimpleDateFormat("MMMM", java.util.Locale.ENGLISH).format(when.getTime());
        }
        List<String> texts = texts(page(host));
        int at = texts.indexOf("Highest income");
        assertTrue(texts.toString(), at >= 0);
        // The three texts after the heading are the formatted sum with EUR, then Day: or Month:,
        // then the slot, each with a leading space.
        assertEquals(Arrays.asList(" " + FormatUtils.formatNumber(sums[best]) + " EUR",
                field == Calendar.MONTH ? "Day:" : "Month:", " " + slot), texts.subList(at + 1, at + 4));
    }

    /** The view of the pager's current page. */
    private static View page(AppHost host) {
        ViewPager pager = (ViewPager) host.view("vpPager");
        Fragment income = ((FragmentActivity) host.activity()).getSupportFragmentManager().findFragmentByTag("FRAGM_TOTAL_INCOME");
        for (Fragment page : income.getChildFragmentManager().getFragments()) {
            android.os.Bundle args = page.getArguments();
            // Pages keep their position under index, or under position when index is missing. A
            // page with neither gets -1, which matches no pager item.
            if (args != null && args.getInt("index", args.getInt("position", -1)) == pager.getCurrentItem()) return page.getView();
        }
        throw new AssertionError("No page " + pager.getCurrentItem());
    }

    /** The first series of the chart drawn on a page. */
    private static XYSeries series(View page) throws Exception {
        View view = ((ViewGroup) page.findViewById(R.id.chart)).getChildAt(0);
        return ((XYMultipleSeriesDataset) chartPart(view, "dataset")).getSeriesAt(0);
    }

    /** The dataset or renderer of the chart that a chart view draws. */
    private static Object chartPart(View view, String name) throws Exception {
        // chart and the named part are private fields, so reflection reads GraphicalView.chart
        // first and then the field declared in XYChart.
        Field chart = GraphicalView.class.getDeclaredField("chart");
        chart.setAccessible(true);
        Field part = XYChart.class.getDeclaredField(name);
        part.setAccessible(true);
        return part.get(chart.get(view));
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // The walk is depth-first and skips empty texts, so the list follows the order of the
        // layout.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
