/*
 * Stand-in for AChartEngine 1.1.0 (org.achartengine), which no package registry serves.
 * Written from the app's calls: only the members the app uses, drawn plainly.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

/** One slice per value of the series, coloured by the renderer at the same index. */
public class PieChart extends AbstractChart {
    private final CategorySeries series;
    private final DefaultRenderer renderer;
    private float centerX, centerY, radius;

    public PieChart(CategorySeries series, DefaultRenderer renderer) {
        this.series = series;
        this.renderer = renderer;
    }

    private double total() {
        double total = 0;
        for (int i = 0; i < series.getItemCount(); i++) total += Math.max(0, series.getValue(i));
        return total;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        paint.setAntiAlias(renderer.isAntialiasing());
        if (renderer.isApplyBackgroundColor()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
        int[] m = renderer.getMargins();
        float left = x + m[1], top = y + m[0], right = x + width - m[3], bottom = y + height - m[2];
        float legend = renderer.isShowLegend() ? renderer.getLegendTextSize() * 1.5f : 0;
        bottom -= legend;
        radius = Math.max(1, Math.min(right - left, bottom - top) / 2 * 0.8f);
        centerX = (left + right) / 2;
        centerY = (top + bottom) / 2;
        RectF oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        double total = total();
        float angle = renderer.getStartAngle();
        for (int i = 0; i < series.getItemCount(); i++) {
            SimpleSeriesRenderer sr = renderer.getSeriesRendererAt(i % Math.max(1, renderer.getSeriesRendererCount()));
            float sweep = total > 0 ? (float) (Math.max(0, series.getValue(i)) / total * 360) : 0;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(sr.getColor());
            RectF o = oval;
            if (sr.isHighlighted()) {
                // a highlighted slice stands out from the centre
                double mid = Math.toRadians(angle + sweep / 2);
                float d = radius * 0.08f;
                o = new RectF(oval);
                o.offset((float) (Math.cos(mid) * d), (float) (Math.sin(mid) * d));
            }
            canvas.drawArc(o, angle, sweep, true, paint);
            if (renderer.isShowLabels() && sweep > 0) {
                double mid = Math.toRadians(angle + sweep / 2);
                paint.setColor(renderer.getLabelsColor());
                paint.setTextSize(renderer.getLabelsTextSize());
                paint.setTextAlign(Paint.Align.CENTER);
                String text = series.getCategory(i);
                if (renderer.isDisplayValues()) {
                    double v = series.getValue(i);
                    text += " " + (v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v));
                }
                // In this stub each label is drawn inside its slice at 65% of the radius, whereas
                // AChartEngine's PieChart places the labels outside the pie and joins each one to
                // its slice with a line.
                canvas.drawText(text, centerX + (float) Math.cos(mid) * radius * 0.65f,
                        centerY + (float) Math.sin(mid) * radius * 0.65f, paint);
            }
            angle += sweep;
        }
        if (renderer.isShowLegend()) {
            paint.setColor(renderer.getLabelsColor());
            paint.setTextSize(renderer.getLegendTextSize());
            paint.setTextAlign(Paint.Align.CENTER);
            // In this stub the legend is only the series title, centred at the bottom;
            // AChartEngine's pie legend lists each category beside a mark in its slice colour.
            canvas.drawText(series.getTitle() == null ? "" : series.getTitle(), centerX, y + height - m[2], paint);
        }
    }

    @Override
    public SeriesSelection getSeriesAndPointForScreenCoordinate(float x, float y) {
        double dx = x - centerX, dy = y - centerY;
        if (radius <= 0 || Math.hypot(dx, dy) > radius * 1.1) return null;
        double total = total();
        if (total <= 0) return null;
        double a = Math.toDegrees(Math.atan2(dy, dx)) - renderer.getStartAngle();
        a = ((a % 360) + 360) % 360;
        double angle = 0;
        for (int i = 0; i < series.getItemCount(); i++) {
            angle += Math.max(0, series.getValue(i)) / total * 360;
            if (a <= angle) return new SeriesSelection(0, i, i, series.getValue(i));
        }
        return null;
    }
}
