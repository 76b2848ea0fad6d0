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
import android.view.ViewConfiguration;

import org.achartengine.chart.AbstractChart;
import org.achartengine.chart.XYChart;
import org.achartengine.model.SeriesSelection;

/**
 * The view that shows a chart; a click handler may ask which item was touched last. When the
 * renderer's pan is on, a sideways drag moves the x window of a bar or line chart.
 */
public class GraphicalView extends View {
    private final AbstractChart chart;
    private final Paint paint = new Paint();
    private float lastX = -1, lastY = -1;
    /** Where the finger was when the drag last moved the chart (or went down). */
    private float dragX;
    private boolean dragging;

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
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            dragX = event.getX();
            dragging = false;
        } else if (action == MotionEvent.ACTION_MOVE && !dragging
                && Math.abs(event.getX() - dragX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                && canScrollHorizontally(event.getX() < dragX ? 1 : -1)) {
            // a drag, not a tap: the view's own press and click end here
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (dragging) {
            if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
                ((XYChart) chart).pan(event.getX() - dragX, getWidth() - getPaddingLeft() - getPaddingRight());
                dragX = event.getX();
                invalidate();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            lastX = event.getX();
            lastY = event.getY();
        }
        // a chart that can pan takes the rest of the gesture, even when nothing listens for clicks
        return super.onTouchEvent(event) || action == MotionEvent.ACTION_DOWN && (canScrollHorizontally(1) || canScrollHorizontally(-1));
    }

    /** A pager around the chart leaves a drag to it while the chart can still move that way. */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return chart instanceof XYChart && ((XYChart) chart).canPan(direction);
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
