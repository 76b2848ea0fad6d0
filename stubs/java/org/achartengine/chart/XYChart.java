/*
 * Stand-in for AChartEngine 1.1.0 (org.achartengine), which no package registry serves.
 * Written from the app's calls: only the members the app uses, drawn plainly.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Common part of the bar and line charts: title, axes, labels, scaling of the
 * data into the plot area. Subclasses draw one series.
 */
public abstract class XYChart extends AbstractChart {
    protected final XYMultipleSeriesDataset dataset;
    protected final XYMultipleSeriesRenderer renderer;
    /** Where each point was drawn in the last draw: {series, point, left, top, right, bottom}. */
    protected final List<float[]> hitAreas = new ArrayList<>();

    protected XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    /** The x range: from the renderer when it was set, otherwise from the data (padded by half a step). */
    protected double[] range() {
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                minX = Math.min(minX, series.getX(i));
                maxX = Math.max(maxX, series.getX(i));
                minY = Math.min(minY, series.getY(i));
                maxY = Math.max(maxY, series.getY(i));
            }
        }
        if (minX > maxX) {
            minX = 0;
            maxX = 1;
            minY = 0;
            maxY = 1;
        }
        // In this stub an unset x window is widened by 0.5 on each side and an unset y window
        // always reaches down to 0, whereas AChartEngine takes the plain minimum and maximum of
        // the data.
        minX -= 0.5;
        maxX += 0.5;
        minY = Math.min(minY, 0);
        if (renderer.getXAxisMin() != Double.MAX_VALUE) minX = renderer.getXAxisMin();
        if (renderer.getXAxisMax() != -Double.MAX_VALUE) maxX = renderer.getXAxisMax();
        if (renderer.getYAxisMin() != Double.MAX_VALUE) minY = renderer.getYAxisMin();
        if (renderer.getYAxisMax() != -Double.MAX_VALUE) maxY = renderer.getYAxisMax();
        if (maxX <= minX) maxX = minX + 1;
        if (maxY <= minY) maxY = minY + 1;
        return new double[]{minX, maxX, minY, maxY};
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        hitAreas.clear();
        paint.setAntiAlias(renderer.isAntialiasing());
        int[] m = renderer.getMargins();
        float left = x + m[1], top = y + m[0] + renderer.getChartTitleTextSize(),
                right = x + width - m[3], bottom = y + height - m[2] - renderer.getLabelsTextSize();
        if (renderer.getMarginsColor() != 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getMarginsColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
        if (renderer.isApplyBackgroundColor()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(left, top, right, bottom, paint);
        }
        RectF plot = new RectF(left, top, right, Math.max(top + 1, bottom));
        double[] r = range();

        // title
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getLabelsColor());
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(renderer.getChartTitleTextSize());
        canvas.drawText(renderer.getChartTitle() == null ? "" : renderer.getChartTitle(),
                x + width / 2f, y + m[0] / 2f + renderer.getChartTitleTextSize(), paint);

        // grid and y labels
        paint.setTextSize(renderer.getLabelsTextSize());
        int yCount = Math.max(1, renderer.getYLabels());
        NumberFormat format = renderer.getLabelFormat();
        for (int i = 0; i <= yCount; i++) {
            double value = r[2] + (r[3] - r[2]) * i / yCount;
            float py = toY(value, r, plot);
            if (renderer.isShowGrid()) {
                // The grid colour is fixed in this stub, whereas AChartEngine takes it from the
                // renderer's grid colour setting.
                paint.setColor(0x40808080);
                canvas.drawLine(plot.left, py, plot.right, py, paint);
            }
            if (renderer.isShowLabels()) {
                paint.setColor(renderer.getYLabelsColor(0));
                // Y labels are always right-aligned in this stub whatever getYLabelsAlign returns,
                // whereas AChartEngine aligns them by that setting.
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(format != null ? format.format(value) : String.format("%.1f", value),
                        plot.left - renderer.getYLabelsPadding(), py, paint);
            }
        }
        // x labels: the text labels when given, otherwise the numbers
        if (renderer.isShowLabels()) {
            paint.setColor(renderer.getXLabelsColor());
            // X labels are always centred in this stub whatever getXLabelsAlign returns, whereas
            // AChartEngine aligns them by that setting.
            paint.setTextAlign(Paint.Align.CENTER);
            Map<Double, String> labels = renderer.getXTextLabels();
            if (!labels.isEmpty()) {
                for (Map.Entry<Double, String> e : labels.entrySet()) {
                    if (e.getKey() >= r[0] && e.getKey() <= r[1]) {
                        drawXLabel(canvas, e.getValue(), toX(e.getKey(), r, plot), plot.bottom, paint);
                    }
                }
            } else if (renderer.getXLabels() > 0) {
                int n = renderer.getXLabels();
                for (int i = 0; i <= n; i++) {
                    double value = r[0] + (r[1] - r[0]) * i / n;
                    String text = renderer.isXRoundedLabels() ? String.valueOf(Math.round(value)) : String.format("%.1f", value);
                    drawXLabel(canvas, text, toX(value, r, plot), plot.bottom, paint);
                }
            }
        }
        // axes
        if (renderer.isShowAxes()) {
            paint.setColor(renderer.getAxesColor());
            canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
            canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
        }
        // axis titles
        paint.setColor(renderer.getLabelsColor());
        paint.setTextSize(renderer.getAxisTitleTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(renderer.getXTitle() == null ? "" : renderer.getXTitle(), (plot.left + plot.right) / 2,
                y + height - 2, paint);
        canvas.save();
        canvas.rotate(-90, x + renderer.getAxisTitleTextSize(), (plot.top + plot.bottom) / 2);
        canvas.drawText(renderer.getYTitle() == null ? "" : renderer.getYTitle(), x + renderer.getAxisTitleTextSize(),
                (plot.top + plot.bottom) / 2, paint);
        canvas.restore();

        // series, clipped to the plot
        canvas.save();
        canvas.clipRect(plot.left, y, plot.right, plot.bottom);
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            SimpleSeriesRenderer sr = s < renderer.getSeriesRendererCount() ? renderer.getSeriesRendererAt(s) : new SimpleSeriesRenderer();
            drawSeries(canvas, paint, s, dataset.getSeriesAt(s), sr, r, plot);
        }
        canvas.restore();
    }

    private void drawXLabel(Canvas canvas, String text, float px, float py, Paint paint) {
        float angle = renderer.getXLabelsAngle();
        float ty = py + renderer.getLabelsTextSize();
        if (angle != 0) {
            canvas.save();
            canvas.rotate(angle, px, ty);
            canvas.drawText(text, px, ty, paint);
            canvas.restore();
        } else {
            canvas.drawText(text, px, ty, paint);
        }
    }

    /** How far the x window may move back (<= 0) and on (>= 0) inside the renderer's x pan limits. */
    private double[] panRoom(double[] r) {
        double[] limits = renderer.getPanLimits();
        if (!renderer.isPanEnabled()) return new double[]{0, 0};
        if (limits == null) return new double[]{-Double.MAX_VALUE, Double.MAX_VALUE};
        return new double[]{Math.min(0, limits[0] - r[0]), Math.max(0, limits[1] - r[1])};
    }

    /** True when pan is on and the x window can move to later (direction > 0) or earlier x values. */
    public boolean canPan(int direction) {
        double[] room = panRoom(range());
        return direction > 0 ? room[1] > 0 : room[0] < 0;
    }

    /**
     * Moves the x window as a drag of this many pixels across the plot of a chart this wide does
     * (to the left: later x values), kept inside the renderer's x pan limits.
     */
    public void pan(float pixels, int width) {
        float plotWidth = width - renderer.getMargins()[1] - renderer.getMargins()[3];
        if (plotWidth <= 0) return;
        double[] r = range();
        double[] room = panRoom(r);
        double shift = Math.max(room[0], Math.min(room[1], -pixels * (r[1] - r[0]) / plotWidth));
        renderer.setXAxisMin(r[0] + shift);
        renderer.setXAxisMax(r[1] + shift);
    }

    protected abstract void drawSeries(Canvas canvas, Paint paint, int seriesIndex, XYSeries series,
                                       SimpleSeriesRenderer seriesRenderer, double[] range, RectF plot);

    protected static float toX(double value, double[] r, RectF plot) {
        return (float) (plot.left + (value - r[0]) / (r[1] - r[0]) * plot.width());
    }

    protected static float toY(double value, double[] r, RectF plot) {
        return (float) (plot.bottom - (value - r[2]) / (r[3] - r[2]) * plot.height());
    }

    /** The value as the series renderer formats it. */
    protected static String valueText(SimpleSeriesRenderer sr, double value) {
        NumberFormat f = sr.getChartValuesFormat();
        if (f != null) return f.format(value);
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.2f", value);
    }

    @Override
    public SeriesSelection getSeriesAndPointForScreenCoordinate(float x, float y) {
        for (float[] a : hitAreas) {
            if (x >= a[2] && x <= a[4] && y >= a[3] && y <= a[5]) {
                XYSeries series = dataset.getSeriesAt((int) a[0]);
                int p = (int) a[1];
                return new SeriesSelection((int) a[0], p, series.getX(p), series.getY(p));
            }
        }
        return null;
    }
}
