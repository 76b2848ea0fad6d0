/*
 * Stand-in for AChartEngine 1.1.0 (org.achartengine), which no package registry serves.
 * Written from the app's calls: only the members the app uses, drawn plainly.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.SeriesSelection;

/** A chart that draws itself into a rectangle and tells which item lies under a point. */
public abstract class AbstractChart {

    public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);

    /** The item drawn under (x, y) by the last draw, or null. */
    public abstract SeriesSelection getSeriesAndPointForScreenCoordinate(float x, float y);
}
