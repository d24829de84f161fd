/*
 * Checks the three statistics screens under Robolectric: the line chart for the current run, the
 * history chart with one point per stored session, and the column view of the same intervals.
 * Tests that need data call GpsRun.run() before building the screen. As the notice test shows, a
 * screen built without that has too few intervals to chart. The history test also stores an
 * earlier session through SessionStores before the run, so the history holds two sessions.
 */
package hba.run_10_20_30.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hba.run_10_20_30.GpsRun;
import hba.run_10_20_30.R;
import hba.run_10_20_30.datacontainers.Interval;
import hba.run_10_20_30.datacontainers.Repeat;
import hba.run_10_20_30.datacontainers.Repeats;
import hba.run_10_20_30.utils.SessionStores;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.SelectedValue;
import lecho.lib.hellocharts.view.LineChartView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

	@Test
	public void currentRunChartsThreeSpeedLinesAndOpensHistory() {
		GpsRun gpsRun = new GpsRun();
		gpsRun.run();
		// The click only records the statistics intent on the run's activity, since Robolectric
		// does not launch the started activity. So the screen is then built directly with
		// setupActivity.
		shadowOf(gpsRun.activity).clickMenuItem(R.id.menuItemStatistics);
		ActuelStatisticsActivity statistics = Robolectric.setupActivity(ActuelStatisticsActivity.class);

		LineChartView chart = statistics.findViewById(R.id.line_chart);
		List<Line> lines = chart.getLineChartData().getLines();
		assertEquals(3, lines.size());
		assertEquals(18.0, lines.get(0).getValues().get(1).getY(), 0.1);
		assertEquals(10.8, lines.get(1).getValues().get(1).getY(), 0.1);
		assertEquals(7.2, lines.get(2).getValues().get(1).getY(), 0.1);
		// No toast yet, so this run did not bring up the two-interval notice, and the next toast
		// can only come from the selection.
		assertNull(ShadowToast.getLatestToast());

		chart.selectValue(new SelectedValue(1, 1, SelectedValue.SelectedValueType.NONE));
		assertEquals("Interval: 1 Speed:10.79 Km/h", ShadowToast.getTextOfLatestToast());

		statistics.findViewById(R.id.history_button).performClick();
		// The click is read back from the intent Robolectric recorded, not from a running
		// activity.
		assertEquals(HistoryStatisticsActivity.class.getName(),
				shadowOf(statistics).getNextStartedActivity().getComponent().getClassName());
		statistics.findViewById(R.id.back_button).performClick();
		assertTrue(statistics.isFinishing());
	}

	@Test
	public void fewerThanTwoIntervalsGiveANotice() {
		// No run comes first here, so the screen has fewer than two intervals and shows the notice
		// in place of a chart.
		Robolectric.setupActivity(ActuelStatisticsActivity.class);
		assertEquals("Not enough intervals to show a graph", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void historyShowsOnePointPerStoredSession() {
		GpsRun gpsRun = new GpsRun();
		// 86,400,000 × 365 × 50 = 1,576,800,000,000 ms. The first factor is a long, so the product
		// never passes through int. It is a fixed time earlier than the run's own session.
		Repeats earlier = new Repeats(86400000L * 365 * 50);
		Repeat repeat = new Repeat(1);
		for (int number = 1; number <= 3; number++) {
			Interval interval = new Interval(number);
			// 8 + 6 × number gives 14, 20 and 26 for intervals 1 to 3.
			interval.fastSpeed = 8 + 6 * number;
			interval.moderateSpeed = 12;
			interval.slowSpeed = 8;
			repeat.add(interval);
		}
		earlier.add(repeat);
		// Stored before the run, so the history holds this session and the run's, giving the two
		// points checked below.
		new SessionStores(gpsRun.app).store(earlier);
		gpsRun.run();

		HistoryStatisticsActivity history = Robolectric.setupActivity(HistoryStatisticsActivity.class);
		assertEquals("History", ((TextView) history.findViewById(R.id.headder_textview)).getText().toString());
		// The history screen hides its own history button.
		assertEquals(View.GONE, history.findViewById(R.id.history_button).getVisibility());
		LineChartView chart = history.findViewById(R.id.line_chart);
		List<Line> lines = chart.getLineChartData().getLines();
		assertEquals(2, lines.get(0).getValues().size());
		// The mean of the earlier session's 14, 20 and 26 km/h
		assertEquals(20, lines.get(0).getValues().get(0).getY(), 0.01);
		// Interval 1 and 2 of the run, each 7.2 km/h, averaged
		assertEquals(7.2, lines.get(2).getValues().get(1).getY(), 0.1);
		// The first x-axis label is the earlier session's date as dd/MM, formatted in the test
		// JVM's default time zone on both sides.
		String label = new String(chart.getLineChartData().getAxisXBottom().getValues().get(0).getLabelAsChars());
		assertEquals(new SimpleDateFormat("dd/MM").format(new Date(earlier.getTime())), label);
	}

	@Test
	public void columnsShowOneRowOfThreeBarsPerInterval() {
		GpsRun gpsRun = new GpsRun();
		gpsRun.run();

		// Window focus is delivered after the activity is made visible, before any row or bar
		// height is read.
		ActivityController<StatisticsColumnActivity> controller =
				Robolectric.buildActivity(StatisticsColumnActivity.class).setup().visible().windowFocusChanged(true);
		StatisticsColumnActivity columns = controller.get();
		// The rows sit in the first child of the list view. The second row covers intervals 1-2.
		ViewGroup rows = (ViewGroup) ((ViewGroup) columns.findViewById(R.id.listview)).getChildAt(0);
		assertEquals(2, rows.getChildCount());
		View second = rows.getChildAt(1);
		assertEquals("1-2", ((TextView) second.findViewById(R.id.title)).getText().toString());
		assertEquals("18.0 Km/h", ((TextView) second.findViewById(R.id.text01)).getText().toString());
		assertEquals("10.8 Km/h", ((TextView) second.findViewById(R.id.text02)).getText().toString());
		int fast = ((TextView) second.findViewById(R.id.colortext01)).getHeight();
		int moderate = ((TextView) second.findViewById(R.id.colortext02)).getHeight();
		assertTrue(fast > 0);
		// Bar heights follow the speeds: 10.8 / 18.0 = 0.6. The 0.02 tolerance allows for
		// whole-pixel heights.
		assertEquals(10.8 / 18.0, (double) moderate / fast, 0.02);
		columns.findViewById(R.id.back_button).performClick();
		assertTrue(columns.isFinishing());
	}
}
