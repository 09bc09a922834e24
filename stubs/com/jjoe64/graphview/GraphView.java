/*
 * Stand-in for the GraphView library's GraphView (its old 3.x API is not served by any registry):
 * own code with only the members that the app calls.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that draws its title, its series scaled to the viewport (x from setViewPort, y from the
 * data) and, when shown, a legend. When scalable, a pinch zooms the viewport in and out.
 */
public abstract class GraphView extends View {

	/** One point of a series. */
	public static class GraphViewData {
		final double valueX;
		final double valueY;

		public GraphViewData(double valueX, double valueY) {
			this.valueX = valueX;
			this.valueY = valueY;
		}
	}

	public enum LegendAlign {
		TOP, MIDDLE, BOTTOM
	}

	private static final float BORDER = 20;
	private final String title;
	private final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean showLegend;
	private LegendAlign legendAlign = LegendAlign.MIDDLE;
	private float legendWidth = 120;
	private double viewportStart;
	private double viewportSize;
	private ScaleGestureDetector scaleDetector;

	public GraphView(Context context, String title) {
		super(context);
		this.title = title;
		paint.setTextSize(24);
	}

	/** Draws one series, its points already in view coordinates. */
	protected abstract void drawSeries(Canvas canvas, float[] xs, float[] ys, Paint paint);

	public void addSeries(GraphViewSeries s) {
		series.add(s);
		invalidate();
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
	}

	public void setLegendAlign(LegendAlign legendAlign) {
		this.legendAlign = legendAlign;
	}

	public void setLegendWidth(float legendWidth) {
		this.legendWidth = legendWidth;
	}

	/** Shows x from start to start + size; a size of 0 shows all the data. */
	public void setViewPort(double start, double size) {
		viewportStart = start;
		viewportSize = size;
		invalidate();
	}

	public void setScalable(boolean scalable) {
		if (!scalable) {
			scaleDetector = null;
			return;
		}
		scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				double center = viewportStart + viewportSize / 2;
				viewportSize /= detector.getScaleFactor();
				viewportStart = center - viewportSize / 2;
				invalidate();
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (scaleDetector == null) {
			return super.onTouchEvent(event);
		}
		return scaleDetector.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float top = BORDER + paint.getTextSize();
		float bottom = getHeight() - BORDER;
		float left = BORDER;
		float right = getWidth() - BORDER;
		paint.setColor(Color.LTGRAY);
		paint.setStrokeWidth(1);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(title, getWidth() / 2f, BORDER + paint.getTextSize() / 2, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);
		canvas.drawLine(left, top, left, bottom, paint);

		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (GraphViewSeries s : series) {
			for (GraphViewData d : s.values) {
				minX = Math.min(minX, d.valueX);
				maxX = Math.max(maxX, d.valueX);
				minY = Math.min(minY, d.valueY);
				maxY = Math.max(maxY, d.valueY);
			}
		}
		if (viewportSize > 0) {
			minX = viewportStart;
			maxX = viewportStart + viewportSize;
		}
		double spanX = maxX > minX ? maxX - minX : 1;
		double spanY = maxY > minY ? maxY - minY : 1;
		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		for (GraphViewSeries s : series) {
			float[] xs = new float[s.values.length];
			float[] ys = new float[s.values.length];
			for (int i = 0; i < xs.length; i++) {
				xs[i] = (float) (left + (s.values[i].valueX - minX) / spanX * (right - left));
				ys[i] = (float) (bottom - (s.values[i].valueY - minY) / spanY * (bottom - top));
			}
			paint.setColor(s.style.color);
			paint.setStrokeWidth(s.style.thickness);
			drawSeries(canvas, xs, ys, paint);
		}
		canvas.restore();
		if (showLegend && !series.isEmpty()) {
			drawLegend(canvas, right, top, bottom);
		}
	}

	private void drawLegend(Canvas canvas, float right, float top, float bottom) {
		// a row is a colour square (text size + 6) then the name: the widest name fits the legend width
		float titleSize = paint.getTextSize();
		float widest = 0;
		for (GraphViewSeries s : series) {
			widest = Math.max(widest, paint.measureText(s.description));
		}
		paint.setTextSize(Math.min(titleSize, (legendWidth - 10) / (1 + widest / titleSize)));
		float row = paint.getTextSize() + 6;
		float height = series.size() * row + 6;
		float y;
		if (legendAlign == LegendAlign.TOP) {
			y = top;
		} else if (legendAlign == LegendAlign.MIDDLE) {
			y = (top + bottom - height) / 2;
		} else {
			y = bottom - height;
		}
		float x = right - legendWidth;
		paint.setColor(Color.argb(180, 60, 60, 60));
		canvas.drawRect(x, y, right, y + height, paint);
		paint.setTextAlign(Paint.Align.LEFT);
		for (GraphViewSeries s : series) {
			y += row;
			paint.setColor(s.style.color);
			canvas.drawRect(x + 4, y - row + 10, x + row - 4, y - 2, paint);
			paint.setColor(Color.WHITE);
			canvas.drawText(s.description, x + row, y - 6, paint);
		}
		paint.setTextSize(titleSize);
	}
}
