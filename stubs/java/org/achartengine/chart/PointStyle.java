/*
 * Stand-in for AChartEngine 1.1.0 (org.achartengine), which no package registry serves.
 * Written from the app's calls: only the members the app uses, drawn plainly.
 */
package org.achartengine.chart;

/** The mark drawn at each point of a line chart. */
public enum PointStyle {
    POINT, CIRCLE, SQUARE
}
