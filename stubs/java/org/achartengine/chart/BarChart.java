/*
 * Stand-in for AChartEngine 1.1.0 (org.achartengine), which no package registry serves.
 * Written from the app's calls: only the members the app uses, drawn plainly.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/** Bars standing at each x value, side by side when there are several series. */
public class BarChart extends XYChart {

    public enum Type {
        DEFAULT, STACKED
    }

    private final Type type;

    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        super(dataset, renderer);
        this.type = type;
    }

    @Override
    protected void drawSeries(Canvas canvas, Paint paint, int seriesIndex, XYSeries series,
                              SimpleSeriesRenderer sr, double[] r, RectF plot) {
        int seriesCount = type == Type.STACKED ? 1 : Math.max(1, dataset.getSeriesCount());
        int slot = type == Type.STACKED ? 0 : seriesIndex;
        // one unit of x holds one group of bars; spacing is a share of the unit
        float unit = (float) (plot.width() / (r[1] - r[0]));
        float group = unit * (float) (1 - Math.min(0.9, Math.max(0, renderer.getBarSpacing())));
        float barWidth = renderer.getBarWidth() > 0 ? renderer.getBarWidth() : group / seriesCount;
        float zero = toY(Math.max(r[2], 0), r, plot);
        for (int i = 0; i < series.getItemCount(); i++) {
            float cx = toX(series.getX(i), r, plot);
            float left = cx - barWidth * seriesCount / 2 + slot * barWidth;
            float top = toY(series.getY(i), r, plot);
            RectF bar = new RectF(left, Math.min(top, zero), left + barWidth, Math.max(top, zero));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(sr.getColor());
            if (sr.isHighlighted()) {
                paint.setAlpha(255);
            }
            canvas.drawRect(bar, paint);
            hitAreas.add(new float[]{seriesIndex, i, bar.left, Math.min(bar.top, bar.bottom - 20), bar.right, bar.bottom});
            if (sr.isDisplayChartValues()) {
                paint.setTextSize(sr.getChartValuesTextSize());
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(valueText(sr, series.getY(i)), bar.centerX(), bar.top - 4, paint);
            }
        }
    }
}
