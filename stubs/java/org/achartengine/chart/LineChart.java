/*
 * Stand-in for AChartEngine 1.1.0 (org.achartengine), which no package registry serves.
 * Written from the app's calls: only the members the app uses, drawn plainly.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/** A line through the points of each series, with optional fill and point marks. */
public class LineChart extends XYChart {

    public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
    }

    @Override
    protected void drawSeries(Canvas canvas, Paint paint, int seriesIndex, XYSeries series,
                              SimpleSeriesRenderer sr, double[] r, RectF plot) {
        int n = series.getItemCount();
        if (n == 0) return;
        XYSeriesRenderer xr = sr instanceof XYSeriesRenderer ? (XYSeriesRenderer) sr : null;
        Path line = new Path();
        for (int i = 0; i < n; i++) {
            float px = toX(series.getX(i), r, plot), py = toY(series.getY(i), r, plot);
            if (i == 0) line.moveTo(px, py);
            else line.lineTo(px, py);
        }
        if (xr != null && xr.isFillBelowLine()) {
            Path fill = new Path(line);
            fill.lineTo(toX(series.getX(n - 1), r, plot), plot.bottom);
            fill.lineTo(toX(series.getX(0), r, plot), plot.bottom);
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(xr.getFillBelowLineColor());
            paint.setAlpha(90);
            canvas.drawPath(fill, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        // The line width is fixed at 3 in this stub, whereas AChartEngine's LineChart strokes the
        // line with the series renderer's own line width setting.
        paint.setStrokeWidth(3);
        paint.setColor(sr.getColor());
        canvas.drawPath(line, paint);
        paint.setStrokeWidth(0);
        paint.setStyle(xr != null && xr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
        for (int i = 0; i < n; i++) {
            float px = toX(series.getX(i), r, plot), py = toY(series.getY(i), r, plot);
            if (xr != null && xr.getPointStyle() != PointStyle.POINT) {
                if (xr.getPointStyle() == PointStyle.SQUARE) canvas.drawRect(px - 5, py - 5, px + 5, py + 5, paint);
                else canvas.drawCircle(px, py, 5, paint);
            }
            hitAreas.add(new float[]{seriesIndex, i, px - 15, py - 15, px + 15, py + 15});
            if (sr.isDisplayChartValues()) {
                Paint.Style style = paint.getStyle();
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(sr.getChartValuesTextSize());
                paint.setTextAlign(sr.getChartValuesTextAlign());
                canvas.drawText(valueText(sr, series.getY(i)), px, py - 8, paint);
                paint.setStyle(style);
            }
        }
    }
}
