/*
 * Stand-in for AChartEngine 1.1.0 (org.achartengine), which no package registry serves.
 * Written from the app's calls: only the members the app uses, drawn plainly.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.AbstractChart;
import org.achartengine.model.SeriesSelection;

/** The view that shows a chart; a click handler may ask which item was touched last. */
public class GraphicalView extends View {
    private final AbstractChart chart;
    private final Paint paint = new Paint();
    private float lastX = -1, lastY = -1;

    public GraphicalView(Context context, AbstractChart chart) {
        super(context);
        this.chart = chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.reset();
        chart.draw(canvas, getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
            lastX = event.getX();
            lastY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    /** The series and point under the last touch, or null. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        if (lastX < 0) return null;
        return chart.getSeriesAndPointForScreenCoordinate(lastX, lastY);
    }

    /** Redraws the chart, from any thread. */
    public void repaint() {
        postInvalidate();
    }
}
