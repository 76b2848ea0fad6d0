/*
 * Turns per-driver JSON statistics into an AChartEngine bar chart. The constructor reads
 * "decimals" from the app's stats response into a power-of-ten divisor. createGraph picks a JSON
 * source by tab, or a local file in legacy mode, and computes one ratio per item into the values
 * and labels fields. It then calls createChart, which configures the shared renderer and builds a
 * single-series dataset through buildDataset. createChart relies on those fields being filled
 * first, and any exception while building the chart makes createGraph return null.
 */
package gr.quaribex.app.utaxi;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;

import java.util.ArrayList;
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

public class StatisticsChartBuilder {
    Context context;
    private String yAxisTitle, chartTitle;
    /**
     * labels and values each hold one array, set together by createGraph, and only index 0 is ever
     * read.
     */
    private List<String[]> labels;
    private List<double[]> values;
    private XYMultipleSeriesRenderer renderer;
    public static final String TAG = "f";
    /**
     * Divisor applied to fare values. For example, decimals = 2 gives 100, so a fare of 1250
     * becomes 12.5.
     */
    private int decimalFactor = 1;

    StatisticsChartBuilder(Context context, XYMultipleSeriesRenderer renderer)
    {
        this.context = context;
        this.renderer = renderer;

        // If the stats response is null or has no "decimals", the exception is logged and the
        // factor stays 1.
        int decimal;
        try {
            decimal = MyApplication.getStatsResponse().getInt("decimals");
            decimalFactor = 1;
            if (decimal > 0)
            {
                // Multiplies by 10 once per decimal, so 3 gives 1000. Zero or negative values
                // leave the factor at 1.
                for (int i=0; i < decimal; i++)
                    decimalFactor *= 10;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }


    /**
     * The radio argument here is the metric number passed from createGraph, and it selects the
     * chart and axis titles.
     */
    private GraphicalView createChart(Context context, int radio) {
        String[] titles = new String[]{this.context.getResources().getString(R.string.title_statistics_chart)};

        //GET Y_AXIS MAX
        double max = 0;
        // Starting from 0, the scan returns 0 when every value is 0 or negative. If values is null
        // or empty, this throws, and createGraph's catch turns that into a null result.
        for (int i =0; i<values.get(0).length; i++)
            if ( values.get(0)[i] > max)
                max = values.get(0)[i];

        // Adds 10% headroom above the tallest bar, so a max of 20 becomes 22. A zero max is left
        // at 0.
        if(max!=0)

            max += (max / 10);

        // set some properties on the main renderer
        int[] colors = new int[]{
                context.getResources().getColor(R.color.nav_drawer)
        };


        // Falls back to the euro sign when the response lacks "currency" or is null.
        String currencySign;
        try
        {
            currencySign = MyApplication.getStatsResponse().getString("currency");
        }
        catch (JSONException e)
        {
            currencySign = "€";
            e.printStackTrace();
        } catch (NullPointerException e) {
            currencySign = "€";
            e.printStackTrace();
        }

        // Metrics 1, 2 and 5 put the currency sign before the y title. Any other value leaves
        // chartTitle and yAxisTitle as set by an earlier call, or null on the first call.
        switch (radio) {
            case 1:
                chartTitle = this.context.getResources().getString(R.string.title_statistics_Income_TotalKM);
                yAxisTitle = currencySign + this.context.getResources().getString(R.string.title_Y_Income_TotalKM);
                break;
            case 2:
                chartTitle = this.context.getResources().getString(R.string.title_statistics_Income_OccupKM);
                yAxisTitle = currencySign + this.context.getResources().getString(R.string.title_Y_Income_OccKM);
                break;
            case 3:
                chartTitle = this.context.getResources().getString(R.string.title_statistics_Occupied_TotalKM);
                yAxisTitle = this.context.getResources().getString(R.string.title_Y_Occupied_TotalKM);;
                break;
            case 4:
                chartTitle = this.context.getResources().getString(R.string.title_statistics_Free_TotalKM);
                yAxisTitle = this.context.getResources().getString(R.string.title_Y_Free_TotalKM);
                break;
            case 5:
                chartTitle = this.context.getResources().getString(R.string.title_statistics_Income_Duration);
                yAxisTitle = currencySign + this.context.getResources().getString(R.string.title_Y_Income_Duration);
                break;
        }

        //####GRAPH STATIC SETTINGS
        //FONT SIZE
        renderer.setAxisTitleTextSize(24f);
        renderer.setChartTitleTextSize(24f);
        renderer.setLabelsTextSize(24f);
        renderer.setLegendTextSize(24f);

        // Each call adds a series renderer to the shared renderer, so building twice with the same
        // renderer adds one per call. The loop near the end styles all of them.
        for (int i = 0; i < titles.length; i++)
        {
            SimpleSeriesRenderer r = new SimpleSeriesRenderer();
            r.setColor(colors[i]);
            r.setChartValuesTextAlign(Paint.Align.CENTER);
            renderer.addSeriesRenderer(r);
        }

        //SETTINGS
        renderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
        renderer.setApplyBackgroundColor(true);
        renderer.setMarginsColor(context.getResources().getColor(R.color.main_background));
        renderer.setBackgroundColor(context.getResources().getColor(R.color.main_background));
        renderer.setShowGrid(true);
        renderer.setBarSpacing(0.05);
        renderer.setPanEnabled(true);
        renderer.setZoomButtonsVisible(true);
        renderer.setZoomEnabled(true);

        //MARGINS AROUND GRAPH
        renderer.setMargins(new int[]{30, 50, 25, 10});
        //RANGE FOR X and Y AXIS
        renderer.setPanLimits(new double[]{0.0, labels.get(0).length +0.5,  0.0, max});
        renderer.setZoomLimits(new double[]{0.0, labels.get(0).length +0.5,  0.0, max});

        // The x bounds set here are replaced a few lines below by 0 to 6, so the initial view
        // shows that window and panning reaches up to count + 0.5.
        applyRenderer(renderer, chartTitle, this.context.getResources().getString(R.string.shift_driver_id), yAxisTitle, 0.5, labels.get(0).length+0.5, 0.0, max, context.getResources().getColor(R.color.nav_drawer), context.getResources().getColor(R.color.nav_drawer));
        renderer.setXLabels(1);
        renderer.setYLabels(5);
        renderer.setYLabelsPadding(5);
        renderer.setXLabelsAlign(Paint.Align.CENTER);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setYLabelsColor(0, context.getResources().getColor(R.color.nav_drawer));
        renderer.setXLabelsColor(context.getResources().getColor(R.color.nav_drawer));

        // Labels are placed at x = 1..n, one per driver, in the same order as the values array.
        for (int i = 0; i < labels.get(0).length; i++) {
            renderer.addXTextLabel(i+1,labels.get(0)[i]);
        }
        renderer.setXAxisMin(0); //MIN NUMBER FOR X axis
        renderer.setXAxisMax(6); //MAX NUMBER FOR x axis
        renderer.setYAxisMin(0);    //MIN NUMBER FOR Y axis
        renderer.setYAxisMax(max); //MAX NUMBER FOR Y axis
        renderer.setXRoundedLabels(false);
        int length = renderer.getSeriesRendererCount();

        for (int i = 0; i < length; i++) {
            SimpleSeriesRenderer r = renderer.getSeriesRendererAt(i);
            r.setDisplayChartValues(true);
            r.setChartValuesTextSize(28f);
            r.setHighlighted(true);
            r.setChartValuesTextAlign(Paint.Align.CENTER);
            r.setDisplayBoundingPoints(true);
        }

        return ChartFactory.getBarChartView(context, buildDataset(titles, values), renderer,
                BarChart.Type.DEFAULT);
    }



    /**
     * Builds a dataset using the provided values.
     *
     * @param titles the series titles
     * @param values the values
     * @return the dataset
     */
    protected XYMultipleSeriesDataset buildDataset(String[] titles, List<double[]> values) {
        // Pairs each title with the values array at the same index, so values must hold at least
        // titles.length arrays. Each series is built as a CategorySeries and converted to an XY
        // series.
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        int length = titles.length;
        for (int i = 0; i < length; i++) {
            CategorySeries series = new CategorySeries(titles[i]);
            double[] v = values.get(i);
            for (double aV : v) {
                series.add(aV);
            }
            dataset.addSeries(series.toXYSeries());
        }
        return dataset;
    }

    /**
     * statInfo selects the metric (1 to 5) and radio selects the data source (0 to 3). The result
     * is null if the chart cannot be built.
     */
    public GraphicalView createGraph(int statInfo, String fromDate, String toDate, int radio)
            throws JSONException
    {
        Log.d(TAG, "create graph for radio " + statInfo + " for tab " + radio + " from date " + fromDate +" to date " + toDate);

        JSONObject test = null;
        // Any radio outside 0 to 3 leaves test null. values and labels then keep their previous
        // contents, or stay null on the first call, in which case createChart throws and null is
        // returned.
        switch (radio)
        {
            case 0:
                if (!DebugFlags.legacyMode)
                {
                    test = MyApplication.getTripHistory();
                }
                else
                    test = new JSONObject(MyApplication.readFile(context, "stat_week"));
                break;

            case 1:
                if (!DebugFlags.legacyMode)
                {
                     test = MyApplication.getVehicles();
                }
                else
                    test = new JSONObject(MyApplication.readFile(context, "stat_month"));
                break;

            case 2:
                if (!DebugFlags.legacyMode)
                    test = MyApplication.getDriverList();
                else
                    test = new JSONObject(MyApplication.readFile(context, "stat_year"));
                break;
            case 3:
                if (!DebugFlags.legacyMode)
                {
                    test = MyApplication.getReportJson();
                }
                else
                {
                    test = new JSONObject(MyApplication.readFile(context, "stat_range"));
                }

        }


        if (test != null) {

            try {
                JSONArray items = test.getJSONArray("items");
                values = new ArrayList<>();
                labels = new ArrayList<>();
                double[] results = new double[items.length()];
                String[] driverIds = new String[items.length()];
                // One bar per item, labeled with its "driverID" string.
                for (int y = 0; y < items.length(); y++) {
                    JSONObject value = items.getJSONObject(y);
                    driverIds[y] = value.getString("driverID");
                    switch (statInfo)
                    {
                        // Distances are divided by 1000 and fares by decimalFactor. For example,
                        // totalKm 25000 with fare 5000 and factor 100 gives 50 / 25 = 2.0. A zero
                        // divisor yields 0 instead of dividing.
                        case 1: //total Income per Km
                            double y1 = value.getDouble("totalKm")/1000;
                            double y2 = value.getDouble("fare")/decimalFactor;
                            results[y] = y1 != 0? MathUtils.roundToCents(y2/y1) : 0;
                            break;
                        case 2: //Occ Income per Km
                            y1 = value.getDouble("occKm")/1000;
                            y2 = value.getDouble("fare")/decimalFactor;
                            results[y] = y1 != 0? MathUtils.roundToCents(y2/y1) : 0;
                            break;
                        case 3: //Occupied
                            y1 = value.getDouble("occKm")/1000;
                            y2 = value.getDouble("totalKm")/1000;
                            // This is the occupied share of total distance, so 6000 occupied over
                            // 24000 total gives 0.25.
                            results[y] = y2 != 0? MathUtils.roundToCents(y1/y2) : 0;
                            break;
                        case 4: //Free
                            y1 = value.getDouble("freeKm")/1000;
                            y2 = value.getDouble("totalKm")/1000;
                            results[y] = y2 != 0? MathUtils.roundToCents(y1/y2) : 0;
                            break;
                        case 5: // Income per duration
                            y1 = value.getDouble("fare")/decimalFactor;
                            // Duration is divided by 60 before it divides the fare, so 30 fare
                            // over 1800 duration gives 30 / 30 = 1.0.
                            y2 = value.getDouble("duration")/60;
                            results[y] = y2 != 0? MathUtils.roundToCents(y1/y2) : 0;
                            break;
                    }
                }
                // An unknown statInfo leaves every result at 0, but the labels are still filled.
                values.add(results);
                labels.add(driverIds);
                Log.d(TAG, "Number of items received: " + values.get(0).length);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try
        {
            return createChart(context, statInfo);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
    public XYMultipleSeriesRenderer getRenderer()
    {
        return renderer;
    }

    /**
     * Writes titles, axis ranges and colors onto the given renderer in one call. Later setters on
     * the same renderer override these values.
     */
    protected void applyRenderer(XYMultipleSeriesRenderer renderer, String title, String xTitle,
                                 String yTitle, double xMin, double xMax, double yMin, double yMax, int axesColor, int labelsColor) {

        renderer.setChartTitle(title);
        renderer.setXTitle(xTitle);
        renderer.setYTitle(yTitle);
        renderer.setXAxisMin(xMin);
        renderer.setXAxisMax(xMax);
        renderer.setYAxisMin(yMin);
        renderer.setYAxisMax(yMax);
        renderer.setAxesColor(axesColor);
        renderer.setLabelsColor(labelsColor);

    }
}
