/*
 * Stand-in for AChartEngine 1.1.0 (org.achartengine), which no package registry serves.
 * Written from the app's calls: only the members the app uses, drawn plainly.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/** How one series of a line chart is drawn. */
public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private boolean fillBelowLine;
    private int fillBelowLineColor;
    private boolean fillPoints;
    private PointStyle pointStyle = PointStyle.POINT;

    public boolean isFillBelowLine() {
        return fillBelowLine;
    }

    public void setFillBelowLine(boolean fill) {
        fillBelowLine = fill;
    }

    public int getFillBelowLineColor() {
        return fillBelowLineColor;
    }

    public void setFillBelowLineColor(int color) {
        fillBelowLineColor = color;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }

    public void setFillPoints(boolean fill) {
        fillPoints = fill;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    public void setPointStyle(PointStyle style) {
        pointStyle = style;
    }
}
