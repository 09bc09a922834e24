/*
 * Stand-in for the GraphView library's GraphViewSeries (its old 3.x API is not served by any
 * registry): own code with only the members that the app calls.
 */
package com.jjoe64.graphview;

/**
 * One named series of points, drawn in its style.
 */
public class GraphViewSeries {
	final String description;
	final GraphViewSeriesStyle style;
	final GraphView.GraphViewData[] values;

	public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphView.GraphViewData[] values) {
		this.description = description;
		this.style = style;
		this.values = values;
	}

	/**
	 * Line colour and thickness in pixels.
	 */
	public static class GraphViewSeriesStyle {
		final int color;
		final int thickness;

		public GraphViewSeriesStyle(int color, int thickness) {
			this.color = color;
			this.thickness = thickness;
		}
	}
}
