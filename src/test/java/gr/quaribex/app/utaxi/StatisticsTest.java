/*
 * Signs in, opens the statistics screen through drawer row 7 and checks each view two ways: the
 * joined screen texts for the best and worst driver lines, and the bar values read straight out of
 * the chart. Each expected figure is a driver's ratio over the trips in range.
 */
package gr.quaribex.app.utaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stand-in's trips of the last 7 days: D1 42.50 EUR over 17.2 km (2.4 km free) in 33 min,
 * D2 55.00 EUR over 46.2 km (22.6 free) in 105 min, D3 48.00 EUR over 20.0 km (1.6 free) in 85 min;
 * 9 days ago D1 adds 55.00 EUR over 25.9 km.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    private AppHost host;

    @After
    public void close() {
        if (host != null) host.close();
    }

    /**
     * All shown texts joined with "|" in screen order, so one contains() check can match several
     * adjacent texts at once.
     */
    private String shown() {
        return String.join("|", host.texts());
    }

    /**
     * The run of texts the best/worst block shows, values with a leading space; matching it inside
     * shown() checks labels, values and their order together.
     */
    private static String bestAndWorst(String best, String bestValue, String worst, String worstValue) {
        return "Best:| " + bestValue + "|Driver ID| " + best + "|Worst:| " + worstValue + "|Driver ID| " + worst;
    }

    /** The bars of the chart shown, by their driver label. */
    private Map<String, Double> bars() throws Exception {
        // getDeclaredField finds only fields declared on the exact class given, so dataset and
        // renderer are looked up on the chart's superclass. A bar whose x has no text label would
        // give a null key, which TreeMap rejects with NullPointerException.
        GraphicalView view = (GraphicalView) ((ViewGroup) host.view("chart")).getChildAt(0);
        Object chart = field(view, GraphicalView.class, "chart");
        XYSeries series = ((XYMultipleSeriesDataset) field(chart, chart.getClass().getSuperclass(), "dataset")).getSeriesAt(0);
        Map<Double, String> labels = ((XYMultipleSeriesRenderer) field(chart, chart.getClass().getSuperclass(), "renderer")).getXTextLabels();
        Map<String, Double> bars = new TreeMap<>();
        for (int i = 0; i < series.getItemCount(); i++) bars.put(labels.get(series.getX(i)), series.getY(i));
        return bars;
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void weekAndMonthShowIncomePerKmOfEachDriverWithTheBestAndWorst() throws Exception {
        host = new AppHost().signIn().drawer(7);
        // Week: D1 42.50 / 17.2 = 2.47 is highest, D2 55.00 / 46.2 = 1.19 lowest, D3 48.00 / 20.0
        // = 2.4 between. Map equality compares the Doubles exactly, so the chart must hold these
        // rounded figures.
        assertTrue(shown(), shown().contains(bestAndWorst("D1", "2.47", "D2", "1.19")));
        assertEquals(Map.of("D1", 2.47, "D2", 1.19, "D3", 2.4), bars());

        host.tap("button_stat_month");
        // Month adds D1's older 55.00 over 25.9 km: 97.50 / 43.1 = 2.26, so D3's 2.4 becomes best.
        assertTrue(shown(), shown().contains(bestAndWorst("D3", "2.4", "D2", "1.19")));
        assertEquals(Map.of("D1", 2.26, "D2", 1.19, "D3", 2.4), bars());
    }

    @Test
    public void freeKmCountsTheLeastAsBestAndIncomePerMinuteTheMost() throws Exception {
        host = new AppHost().signIn().drawer(7).listNavigation(3);
        assertTrue(shown(), shown().contains("Free km per total km"));
        // Here the lowest ratio is best: D3 1.6 / 20.0 = 0.08, D1 2.4 / 17.2 = 0.14, D2 22.6 /
        // 46.2 = 0.49.
        assertTrue(shown(), shown().contains(bestAndWorst("D3", "0.08", "D2", "0.49")));
        host.listNavigation(4);
        // Per minute the highest wins: D1 42.50 / 33 = 1.29, D3 48.00 / 85 = 0.56, D2 55.00 / 105
        // = 0.52.
        assertTrue(shown(), shown().contains(bestAndWorst("D1", "1.29", "D2", "0.52")));
    }

    @Test
    public void rangeShowsTheDriversOfThePickedDaysAndANewRangeRefetches() throws Exception {
        host = new AppHost().signIn().drawer(7).tap("button_stat_range");
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_YEAR, -10);
        Calendar to = Calendar.getInstance();
        to.add(Calendar.DAY_OF_YEAR, -2);
        // Calendar.MONTH is zero-based and passes unchanged, so pickDate takes zero-based months,
        // as StartApp's date step also assumes.
        host.tap("textViewFromDate").pickDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        host.tap("textViewToDate").pickDate(to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH));
        // D3's trips 3 days ago and D1's 9 days ago: 48.00 / 20.0 and 55.00 / 25.9.
        assertTrue(shown(), shown().contains(bestAndWorst("D3", "2.4", "D1", "2.12")));
        // D2 has no trip in this range, so it gets no bar; D1 is 55.00 / 25.9 = 2.12.
        assertEquals(Map.of("D1", 2.12, "D3", 2.4), bars());

        // A new end date fetches the new range: today's D1 and yesterday's D2 come in.
        to = Calendar.getInstance();
        host.tap("textViewToDate").pickDate(to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH));
        assertTrue(shown(), shown().contains(bestAndWorst("D3", "2.4", "D2", "1.19")));
        assertEquals(Map.of("D1", 2.26, "D2", 1.19, "D3", 2.4), bars());

        // An end date after today is refused.
        to.add(Calendar.DAY_OF_YEAR, 1);
        host.tap("textViewToDate").pickDate(to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH));
        assertTrue(shown(), shown().contains("Date Range Error!"));
    }
}
