/*
 * Writes three days of hourly battery levels into MyPref, builds AdvancedMultipleSeriesGraph from
 * them and reads back, by reflection, the legend of each series the GraphView holds and whether a
 * dialog came up. The graph helper commits every key before the activity is built, since the
 * activity reads them while it is set up.
 */
package com.talrora.batsaverprp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.LinearLayout;

import com.jjoe64.graphview.GraphView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 17: the stats graph of the stored hourly levels. */
@RunWith(RobolectricTestRunner.class)
public class GraphTest {

	/** Stores 25 hourly levels for each day, from the given start level downwards. */
	private static GraphView graph(int today, int lastDay, int twoDaysAgo) {
		SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0).edit();
		for (int h = 0; h < 25; h++) {
			// Levels fall 3 points an hour and stop at 0: a start of 95 is 23 at hour 24, a start
			// of 10 is 0 from hour 4 on.
			e.putInt(Battery.HOURARRAY3[h], Math.max(today - 3 * h, 0));
			e.putInt(Battery.HOURARRAY2[h], Math.max(lastDay - 3 * h, 0));
			e.putInt(Battery.HOURARRAY1[h], Math.max(twoDaysAgo - 3 * h, 0));
		}
		// The expected legends Today, Tue, Mon show DATE2 naming the lastDay series and DATE1 the
		// twoDaysAgo one.
		e.putString(Battery.DATE2, "Tue").putString(Battery.DATE1, "Mon").commit();
		AdvancedMultipleSeriesGraph a = Robolectric.buildActivity(AdvancedMultipleSeriesGraph.class).setup().get();
		// The GraphView is taken as the first child of the graph2 layout.
		return (GraphView) ((LinearLayout) a.findViewById(R.id.graph2)).getChildAt(0);
	}

	/** The legend names of the series the graph holds, read from the stand-in's fields. */
	private static List<String> legends(GraphView g) throws Exception {
		// Renaming GraphView's private series field or a series' description field makes this
		// lookup throw.
		Field series = GraphView.class.getDeclaredField("series");
		series.setAccessible(true);
		List<String> names = new ArrayList<>();
		for (Object s : (List<?>) series.get(g)) {
			Field d = s.getClass().getDeclaredField("description");
			d.setAccessible(true);
			names.add((String) d.get(s));
		}
		return names;
	}

	@Test
	public void graphShowsThreeDaysWithTheirLegends() throws Exception {
		GraphView g = graph(95, 85, 75);
		assertEquals(List.of("Today", "Tue", "Mon"), legends(g));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void lowTodayShowsNotEnoughDataAndLowDaysAreLeftOut() throws Exception {
		// Today and the day before at 10: today is still drawn, with the not-enough-data dialog,
		// while the day before is dropped and only Mon is added.
		GraphView g = graph(10, 10, 60);
		assertEquals(List.of("Today", "Mon"), legends(g));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
