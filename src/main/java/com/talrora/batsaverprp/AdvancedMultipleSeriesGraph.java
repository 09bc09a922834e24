/*
 * Builds a line chart of stored hourly battery levels for today and up to two earlier days, then
 * places it in the graph2 container of the graphs layout. Each day's 25 readings come from its own
 * set of integer keys in the private MyPref preferences, and the two older days are labelled by
 * stored date strings. An older day is drawn only when one of its readings exceeds 10. Any
 * exception while building shows the same "not enough data" dialog, so the screen still opens.
 */
package com.talrora.batsaverprp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;

public class AdvancedMultipleSeriesGraph extends Activity {
	public static final String HAVECOPIED = "havecopied";
	public static final String DATE3 = "date3";
	/**
	 * Preference keys for today's hourly levels, indexed by hour; HOURARRAY2 and HOURARRAY1 hold
	 * the keys for the two earlier days at the same positions. Only the first 25 entries of each
	 * array are read here.
	 */
	public static final String[] HOURARRAY3 = {"zero3", "one3", "two3", "three3",
		"four3", "five3", "six3", "seven3",
		"eight3", "nine3", "ten3", "eleven3", "twelve3",
		"thirteen3", "fourteen3", "fifteen3", "sixteen3",
		"seventeen3", "eighteen3", "nineteen3", "twenty3", "twentyone3", "twentytwo3","twentthree3", "twentyfour3", "twentyfive3"};
	public static final String[] HOURARRAY2 = {"zero2", "one2", "two2", "three2",
		"four2", "five2", "six2", "seven2",
		"eight2", "nine2", "ten2", "eleven2", "twelve2",
		"thirteen2", "fourteen2", "fifteen2", "sixteen2",
		"seventeen2", "eighteen2", "nineteen2", "twenty2", "twentyone2", "twentytwo2","twentthree2", "twentyfour2", "twentyfive2"};
	public static final String[] HOURARRAY1 = {"zero1", "one1", "two1", "three1",
		"four1", "five1", "six1", "seven1",
		"eight1", "nine1", "ten1", "eleven1", "twelve1",
		"thirteen1", "fourteen1", "fifteen1", "sixteen1",
		"seventeen1", "eighteen1", "nineteen1", "twenty1", "twentyone1", "twentytwo1","twentthree1", "twentyfour1", "twentyfive1"};
	public static final String[] HOURARRAY = {"zero", "one", "two", "three",
		"four", "five", "six", "seven",
		"eight", "nine", "ten", "eleven", "twelve",
		"thirteen", "fourteen", "fifteen", "sixteen",
		"seventeen", "eighteen", "nineteen", "twenty", "twentyone", "twentytwo","twentthree",  "twentyfour", "twentyfive"};
	public static final String DATE1 = "date1";
	public static final String DATE2 = "date2";
	private SharedPreferences prefs;
	private String prefName = "MyPref";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.graphs);
		// load stored hourly battery levels
		int i = 0;
		int prevd = 0;
		// 25 points cover hours 0 through 24, which matches the 0 to 24 viewport set further down.
		int numofvals = 25;
		GraphView.GraphViewData[] data = new GraphView.GraphViewData[numofvals];
		prefs =AdvancedMultipleSeriesGraph.this.getSharedPreferences(prefName, MODE_PRIVATE);
		GraphViewSeries seriesH3 = null;
		// Each flag stays true until its day has a reading above 10. nothing3 triggers the final
		// warning, while the other two decide whether those days' series are added.
		boolean nothing3 = true;
		boolean nothing2 = true;
		boolean nothing1 = true;
		try{	
			int d = 0;
			for (i = 0; i < numofvals; i++) {
				// The default is the previous reading, so a missing key repeats the last value;
				// for hour 0 the default is 0.
				d = prefs.getInt(HOURARRAY3[i], d);
				if (d >= 0) {
					prevd = d;
					data[i] = new GraphView.GraphViewData(i, d);
					if(d > 10) { nothing3 = false; }
				} else {
					// A negative value is drawn at the last non-negative reading, so stored values
					// 80, -1, 75 plot as 80, 80, 75.
					data[i] = new GraphView.GraphViewData(i, prevd);
				}

			}
			seriesH3 = new GraphViewSeries(
					"Today",
					new GraphViewSeries.GraphViewSeriesStyle(Color.rgb(255, 66, 141), 3), data);		}
		catch(Exception e){
			new AlertDialog.Builder(AdvancedMultipleSeriesGraph.this)
			.setIcon(R.drawable.i)
			.setTitle("Stats")
			.setMessage("\nNot enough data to populate graph stats.\n")
			.setPositiveButton("Ok", null).show();
			
		}
		GraphViewSeries seriesH2 = null;
		
		try{
			GraphView.GraphViewData[] dataH2 = new GraphView.GraphViewData[numofvals];
			
			int d = 0;
			// prevd is reset so the gap filling for this day does not start from the previous
			// day's last reading.
			prevd = 0;
			for (i = 0; i < numofvals; i++) {
				d = prefs.getInt(HOURARRAY2[i], d);
				if (d >= 0) {
					prevd = d;
					dataH2[i] = new GraphView.GraphViewData(i, d);
					if(d > 10) { nothing2 = false; }
				} else {
					dataH2[i] = new GraphView.GraphViewData(i, prevd);
				}

			}
			// The legend label is the date stored under DATE2, or "Last Day" when none is saved.
			seriesH2 = new GraphViewSeries(
					   prefs.getString(DATE2, "Last Day"),
					new GraphViewSeries.GraphViewSeriesStyle(Color.rgb(142, 255, 154),3), dataH2);
		}
		catch(Exception e){
			new AlertDialog.Builder(AdvancedMultipleSeriesGraph.this)
			.setIcon(R.drawable.i)
			.setTitle("Stats")
			.setMessage("\nNot enough data to populate graph stats.\n")
			.setPositiveButton("Ok", null).show();
			
		}
		GraphViewSeries seriesH1 = null;
		try{
			GraphView.GraphViewData[] dataH1 = new GraphView.GraphViewData[numofvals];
			int d = 0;
			prevd = 0;
			for (i = 0; i < numofvals; i++) {
				d = prefs.getInt(HOURARRAY1[i], d);
				if (d >= 0) {
					prevd = d;
					dataH1[i] = new GraphView.GraphViewData(i, d);
					if(d> 10) { nothing1 = false; }
				} else {
					dataH1[i] = new GraphView.GraphViewData(i, prevd);
				}

			}

			 seriesH1 = new GraphViewSeries(
					  prefs.getString(DATE1, "2 Days ago"),
					new GraphViewSeries.GraphViewSeriesStyle(Color.rgb(58, 205, 255), 3), dataH1);
		}
		catch(Exception e){
			new AlertDialog.Builder(AdvancedMultipleSeriesGraph.this)
			.setIcon(R.drawable.i)
			.setTitle("Stats")
			.setMessage("\nNot enough data to populate graph stats.\n")
			.setPositiveButton("Ok", null).show();
			
		}

		GraphView graphView = null;
		try{
			 graphView = new LineGraphView(
		                this 
		                , "Battery Level Vs Hours (3 days)" 
		        );
			if(seriesH3 != null) graphView.addSeries(seriesH3); // data
			// An older day with no reading above 10 is left off the chart; today's series is added
			// whenever it was built.
			if(nothing2 ==false) {
				if(seriesH2 != null) graphView.addSeries(seriesH2); 
				}
									
			if(nothing1 ==false)  {
				if(seriesH1 != null) graphView.addSeries(seriesH1); // data
				
			}
		}
		catch(Exception e){
			new AlertDialog.Builder(AdvancedMultipleSeriesGraph.this)
			.setIcon(R.drawable.i)
			.setTitle("Stats")
			.setMessage("\nNot enough data to populate graph stats.\n")
			.setPositiveButton("Ok", null).show();
		 	
		}
		// The legend, viewport and layout steps each have their own catch, so a failure in one
		// does not skip the others; the outer catch covers anything that escapes them.
		if(graphView != null) {
			try{
			try{
			
		graphView.setShowLegend(true);
		graphView.setLegendAlign(GraphView.LegendAlign.BOTTOM);
		graphView.setLegendWidth(105);
		
	
			}
			catch(Exception e){
				new AlertDialog.Builder(AdvancedMultipleSeriesGraph.this)
				.setIcon(R.drawable.i)
				.setTitle("Stats")
				.setMessage("\nNot enough data to populate graph stats.\n")
				.setPositiveButton("Ok", null).show();
				
			}
			try{
				// The visible window starts at hour 0 and spans 24 units; setScalable lets the
				// user zoom from there.
				graphView.setViewPort(0, 24);
			graphView.setScalable(true);
			}
			catch(Exception e){
				new AlertDialog.Builder(AdvancedMultipleSeriesGraph.this)
				.setIcon(R.drawable.i)
				.setTitle("Stats")
				.setMessage("\nNot enough data to populate graph stats.\n")
				.setPositiveButton("Ok", null).show();
				
			}

	
			try{
				
				// If graph2 is not in the layout, the cast yields null and addView throws, and the
				// catch shows the dialog.
				LinearLayout layout = (LinearLayout) findViewById(R.id.graph2);
				
				layout.addView(graphView);
			}
			catch(Exception e){
				new AlertDialog.Builder(AdvancedMultipleSeriesGraph.this)
				.setIcon(R.drawable.i)
				.setTitle("Stats")
				.setMessage("\nNot enough data to populate graph stats.\n")
				.setPositiveButton("Ok", null).show();
				
			}
			}
			catch(Exception e){
			new AlertDialog.Builder(AdvancedMultipleSeriesGraph.this)
			.setIcon(R.drawable.i)
			.setTitle("Stats")
			.setMessage("\nNot enough data to populate graph stats.\n")
			.setPositiveButton("Ok", null).show();

			}}
		
	
			// This warning appears even when a chart was drawn, as long as no reading today
			// exceeded 10.
			if(nothing3 == true) {
				new AlertDialog.Builder(AdvancedMultipleSeriesGraph.this)
				.setIcon(R.drawable.i)
				.setTitle("Stats")
				.setMessage("\nNot enough data to populate graph stats. Requires minimum of 3 days data to fully populate graph stats.\n")
				.setPositiveButton("Ok", null).show();
				
			}
	}

}
