/*
 * Builds an AChartEngine bar chart of per-day income for one month from account data held by
 * MyApplication. The constructor reads a currency symbol and a decimal count from the stats
 * response. createChart parses the date, loads the fare and distance arrays into dataSets and
 * calls buildChart, which styles the caller-supplied renderer and passes buildDataset's result to
 * ChartFactory. daysInMonth and dataSets are set by createChart and read by buildChart, so
 * buildChart relies on createChart having filled them first. The renderer belongs to whoever
 * created this builder and is handed back through getRenderer.
 */
package gr.quaribex.app.utaxi;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyIncomeChartBuilder {
    public static final String TAG = "e";
    /**
     * Number of days in the month of the requested date, from Calendar.getActualMaximum; it sets
     * the x range, the label count and the pan limits.
     */
    private double daysInMonth;
    /**
     * Index 0 holds per-day income scaled by decimalFactor and index 1 per-day distance divided by
     * 1000; only index 0 is plotted, since buildChart passes a single title.
     */
    private List<double[]> dataSets;
    private XYMultipleSeriesRenderer renderer;
    /**
     * Divisor that turns integer fare amounts into currency units: 10 raised to the stats
     * response's decimals value, e.g. decimals 2 gives 100. Stays 1 when decimals is zero,
     * negative or missing.
     */
    private int decimalFactor = 1;
    private String currency;

    Context context;

    DailyIncomeChartBuilder(Context context, XYMultipleSeriesRenderer renderer) {
        this.context = context;
        this.renderer = renderer;
        // Default symbol, kept when the stats response has no currency entry or is not loaded yet
        // (the NullPointerException branch).
        this.currency = "\u20ac";
        try {
            currency = MyApplication.getStatsResponse().getString("currency");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        try {
            int decimals = MyApplication.getStatsResponse().getInt("decimals");
            decimalFactor = 1;
            if (decimals > 0) {
                for (int j = 0; j < decimals; j++) {
                    decimalFactor *= 10;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    private GraphicalView buildChart(Context context, int callId, String dateString) {
        String[] titles = null;
        try {
            titles = new String[] {this.context.getResources().getString(R.string.title_month_chart)};
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        // Highest value in the plotted series plus ten percent headroom, e.g. a peak of 80 gives a
        // y maximum of 88; a month of zeros keeps 0.
        double maxY_value = 0;
        for (int j = 0; j < dataSets.get(0).length; j++) {
            if (dataSets.get(0)[j] > maxY_value) {
                maxY_value = dataSets.get(0)[j];
            }
        }
        if (maxY_value != 0) {
            maxY_value = maxY_value + (maxY_value / 10);
        }
        int[] colors = new int[] {context.getResources().getColor(R.color.nav_drawer) };

        renderer.setAxisTitleTextSize(24);
        renderer.setChartTitleTextSize(24);
        renderer.setLabelsTextSize(24);
        renderer.setLegendTextSize(24);

        // Adds one series renderer to the shared renderer on each call, matching the single title
        // and data series.
        for (int i = 0; i < 1; i++) {
            SimpleSeriesRenderer r = new SimpleSeriesRenderer();
            r.setColor(colors[i]);
            r.setChartValuesTextAlign(Paint.Align.CENTER);
            renderer.addSeriesRenderer(r);
        }
        renderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
        renderer.setApplyBackgroundColor(true);
        renderer.setMarginsColor(context.getResources().getColor(R.color.main_background));
        renderer.setBackgroundColor(context.getResources().getColor(R.color.main_background));
        renderer.setShowGrid(true);
        renderer.setBarSpacing(0.05);
        renderer.setPanEnabled(true);
        renderer.setZoomButtonsVisible(true);
        renderer.setZoomEnabled(true);
        int[] margins = {25, 50, 25, 10};
        renderer.setMargins(margins);

        String title = this.context.getResources().getString(R.string.title_daily_incomes);
        String title_x = this.context.getResources().getString(R.string.day);
        String title_y = currency;
        // Sets the full month range first; the x bounds are narrowed again below.
        applyRendererSettings(renderer, title, title_x, title_y, 0, daysInMonth + 0.5, 0, maxY_value, context.getResources().getColor(R.color.nav_drawer), context.getResources().getColor(R.color.nav_drawer));

        renderer.setXLabels(1);
        renderer.setYLabels(5);
        renderer.setYLabelsPadding(5);
        renderer.setXLabelsAlign(Paint.Align.CENTER);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setZoomButtonsVisible(true);
        renderer.setYLabelsColor(0, context.getResources().getColor(R.color.nav_drawer));
        renderer.setXLabelsColor(context.getResources().getColor(R.color.nav_drawer));

        // Zero numeric x labels leave only the date text labels added below; the first view shows
        // x 0 to 10, and panning reaches the rest of the month within the pan limits.
        renderer.setXLabels(0);
        renderer.setXAxisMin(0);
        renderer.setXAxisMax(10);
        renderer.setYAxisMin(0);
        renderer.setYAxisMax(maxY_value);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Calendar calendar = Calendar.getInstance();
        try {
            // Labels begin at the page's start date, advancing by DAY_OF_YEAR,
            // and cover counters 1 to daysInMonth − 1. Only odd counters get text.
            calendar.setTime(sdf.parse(dateString));
            int date_counter = 1;
            int dateOfMonth = calendar.get(Calendar.DAY_OF_YEAR);

            String date_string;
            // label every other day on the x axis
            while (date_counter < daysInMonth) {
                calendar.set(Calendar.DAY_OF_YEAR, dateOfMonth);
                date_string = FormatUtils.formatDate(calendar.getTime());
                if (date_counter == 1 || date_counter % 2 != 0) {
                    renderer.addXTextLabel((double) date_counter, date_string);
                } else {
                    renderer.addXTextLabel((double) date_counter, "");
                }
                dateOfMonth++;
                date_counter++;
            }
            // Each branch sets the right limit to daysInMonth + 0.5, e.g. 30 days gives 30.5; any
            // value other than 28, 29 or 30 falls to 31.5. The top limit is the computed
            // maxY_value, so panning and zooming stay inside the data.
            if (daysInMonth == 28) {
                renderer.setPanLimits(new double[]{0, 28.5, 0, maxY_value});
                renderer.setZoomLimits(new double[]{0, 28.5, 0, maxY_value});
            } else if (daysInMonth == 29) {
                renderer.setPanLimits(new double[]{0, 29.5, 0, maxY_value});
                renderer.setZoomLimits(new double[]{0, 29.5, 0, maxY_value});
            } else if (daysInMonth == 30) {
                renderer.setPanLimits(new double[]{0, 30.5, 0, maxY_value});
                renderer.setZoomLimits(new double[]{0, 30.5, 0, maxY_value});
            } else {
                renderer.setPanLimits(new double[]{0, 31.5, 0, maxY_value});
                renderer.setZoomLimits(new double[]{0, 31.5, 0, maxY_value});
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Shows each bar's value, centred and highlighted, on every series renderer the shared
        // renderer holds.
        int length = renderer.getSeriesRendererCount();
        for (int i = 0; i < length; i++) {
            SimpleSeriesRenderer r = renderer.getSeriesRendererAt(i);
            r.setDisplayChartValues(true);
            r.setChartValuesTextSize(24);
            r.setHighlighted(true);
            r.setChartValuesTextAlign(Paint.Align.CENTER);
            r.setDisplayBoundingPoints(true);
        }

        return ChartFactory.getBarChartView(context, buildDataset(titles, dataSets), renderer, BarChart.Type.DEFAULT);
    }

    /**
     * Builds one CategorySeries per title from the list entry at the same index and converts it to
     * an XY series; entries beyond titles.length, such as the distance array, are not used.
     */
    protected XYMultipleSeriesDataset buildDataset(String[] titles, List<double[]> xyValues) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        int length = titles.length;
        for (int i = 0; i < length; i++) {
            CategorySeries series = new CategorySeries(titles[i]);
            double[] yV = xyValues.get(i);
            int seriesLength = yV.length;
            for (int k = 0; k < seriesLength; k++) {
                series.add(yV[k]);
            }
            dataset.addSeries(series.toXYSeries());
        }
        return dataset;
    }

    /**
     * Reads the date as yyyyMMddHHmmss to find the month length, loads the account arrays, then
     * builds the chart. Any exception thrown while building, such as dataSets being empty or null,
     * is printed and the method returns null.
     */
    public GraphicalView createChart(int callId, String dateString) {
        Log.d(TAG, "create graph for "+callId+" for date "+dateString);
        Date date = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            date = sdf.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        JSONObject accountResponse = MyApplication.getAccountInfo();
        if (accountResponse != null) {
             try {
                // fare and totalKm must have the same length; otherwise dataSets stays an empty
                // list, buildChart's get(0) fails and createChart returns null. If the account
                // info is null, dataSets keeps whatever an earlier call stored.
                JSONArray jsonFares = accountResponse.getJSONArray("fare");
                JSONArray jsonRides = accountResponse.getJSONArray("totalKm");
                dataSets = new ArrayList<>();
                double[] cash = new double[jsonFares.length()];
                double[] km = new double[jsonRides.length()];
                if (jsonFares.length() == jsonRides.length()) {
                    for (int j = 0; j < jsonFares.length(); j++) {
                        // Values are read as integers and then scaled: a fare of 1250 with
                        // decimalFactor 100 becomes 12.5, and a totalKm of 3400 becomes 3.4.
                        cash[j] = jsonFares.getInt(j);
                        km[j] = jsonRides.getInt(j);
                        cash[j] = cash[j] / decimalFactor;
                        km[j] = km[j] / 1000;
                    }
                    dataSets.add(cash);
                    dataSets.add(km);
                    Log.d(TAG, "Number of items received: " + dataSets.get(0).length);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            // Falls back to the application context when the constructor was given none.
            if (this.context == null) this.context = MyApplication.getAppContext().getApplicationContext();
            return buildChart(this.context, callId, dateString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return renderer;
    }

    /**
     * Sets the chart title, axis titles, axis ranges and axis and label colours on r in one call.
     */
    protected void applyRendererSettings(XYMultipleSeriesRenderer r, String title, String title_x, String title_y, double minX, double maxX, double minY, double maxY, int axesColor, int labelsColor) {
        r.setChartTitle(title);
        r.setXTitle(title_x);
        r.setYTitle(title_y);
        r.setXAxisMin(minX);
        r.setXAxisMax(maxX);
        r.setYAxisMin(minY);
        r.setYAxisMax(maxY);
        r.setAxesColor(axesColor);
        r.setLabelsColor(labelsColor);
    }
}
