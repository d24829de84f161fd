/*
 * Base activity that draws a run's intervals as three line series (fast, moderate and slow speed)
 * plotted against each interval's position in the list. A subclass implements collectValues to
 * fill intervals, xAxisLabels and highest. On each onStart, fillChart calls collectValues and then
 * builds the chart from those fields. Finally it fixes the viewport to span from zero up to
 * highest and from the first interval to the last. Touching a point shows its values; the history
 * button opens HistoryStatisticsActivity.
 */
package hba.run_10_20_30.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import hba.run_10_20_30.R;
import hba.run_10_20_30.Run_10_20_30App;
import hba.run_10_20_30.datacontainers.Interval;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

/**
 * An abstract activity class to show graphical statistics
 *
 */
public abstract class StatisticsLineActivity extends Activity {
	
    private LineChartView lineChart;

    private ImageButton backButon;
    protected ImageButton historyButon;
    protected TextView headderTextView;
    
    protected Run_10_20_30App application = null;
    /**
     * Filled by the subclass in collectValues and read by generateChart and resetViewport.
     */
    protected ArrayList<Interval> intervals = new ArrayList<Interval>();
    /**
     * Labels for the bottom axis, also supplied by the subclass.
     */
    protected ArrayList<AxisValue> xAxisLabels = new ArrayList<AxisValue>();
    /**
     * Two decimals with a unit suffix: 12.5 gives "12.50 Km/h".
     */
    protected DecimalFormat speedFormat = new DecimalFormat("0.00 Km/h");
    /**
     * Prints a point's x position as a whole number: 3.0 gives "3".
     */
    protected DecimalFormat intervalFormat = new DecimalFormat("0");
    protected SimpleDateFormat smallDateFormat = new SimpleDateFormat("dd/MM");
    /**
     * Top edge of the viewport; the subclass must set it in collectValues.
     */
    protected double highest;
    private LineChartData data;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.linestatistics);

        application = (Run_10_20_30App) getApplication();
        application.addActivity(this);

        headderTextView = (TextView) findViewById(R.id.headder_textview);
        backButon = (ImageButton) findViewById(R.id.back_button);
        backButon.setOnClickListener(new MyOnClickListener());
        historyButon = (ImageButton) findViewById(R.id.history_button);
        historyButon.setOnClickListener(new MyOnClickListener());
        
        lineChart = (LineChartView) findViewById(R.id.line_chart);
        // Point touches are reported to ValueTouchListener.
        lineChart.setOnValueTouchListener(new ValueTouchListener());
    }


    @Override
    public void onStart() {
        super.onStart();
        // Rebuilds the chart each time the activity becomes visible again.
        fillChart();
    }
    
    // This function collects the Intervals and draws them,
    // using this.xAxisLabels as labels
    private void fillChart() {
        // Must run first, because generateChart and resetViewport read the fields it fills.
        collectValues();
        generateChart();
        // Turns off the chart's own viewport calculation so that the box set by resetViewport is
        // kept.
        lineChart.setViewportCalculationEnabled(false);
        resetViewport();
        
        // The chart is still drawn; with one interval left and right are both 0, and with none
        // right is -1.
        if (intervals.size()<2){
        	Toast.makeText(this,"Not enough intervals to show a graph",Toast.LENGTH_LONG).show();
        }
    }

    // abstractmethod to collect the data to show
    protected abstract void collectValues();
    
    // generate a new chart with the data in this.intervals
    private void generateChart() {
        // Each pass of the loop builds one series: part 0 is fast, 1 moderate and 2 slow, each
        // with its own color.
        List<Line> lines = new ArrayList<Line>();
        for (int part = 0; part < 3; ++part) {
        	
        	int color = Color.parseColor("#ffffff");
        	if (part== 0){
        		color = Color.parseColor("#ff0000");
        	}else if (part== 1){
        		color = Color.parseColor("#ff7f00");
        	}else if (part== 2){
        		color = Color.parseColor("#ffff00");
        	}
        	            
            List<PointValue> values = new ArrayList<PointValue>();
            // The x value is the list position, 0 to n-1, which matches the left and right edges
            // that resetViewport sets.
            for (int interval = 0; interval < intervals.size(); ++interval) {
            	Interval i = intervals.get(interval);
            	if (part==0){
            		values.add(new PointValue(interval, i.fastSpeed));
            	}else if (part==1){
            		values.add(new PointValue(interval, i.moderateSpeed));
            	}else if (part==2){
            		values.add(new PointValue(interval, i.slowSpeed));
            	}
            }

            Line line = new Line(values);
            line.setColor(color);
            line.setShape(ValueShape.SQUARE);
            line.setCubic(false);
            line.setFilled(false);
            line.setHasLabels(false);
            line.setHasLabelsOnlyForSelected(false);
            line.setHasLines(true);
            line.setHasPoints(true);
            lines.add(line);
        }

        data = new LineChartData(lines);

        // The bottom axis shows the subclass's labels instead of plain numbers.
        Axis axisX = new Axis(xAxisLabels);
        Axis axisY = new Axis().setHasLines(true);
        axisX.setName("Interval");
        axisY.setName("Km/h");
        data.setAxisXBottom(axisX);
        data.setAxisYLeft(axisY);
        data.setBaseValue(Float.NEGATIVE_INFINITY);
        lineChart.setLineChartData(data);
    }

    // Sets the Viewport to draw
    private void resetViewport() {

        // Copies the maximum viewport, then replaces all four edges. With 5 intervals and highest
        // 18.4, the box spans x 0..4 and y 0..18.4, and the same box is used as both the maximum
        // and the current view.
        final Viewport v = new Viewport(lineChart.getMaximumViewport());
        v.bottom = 0;
        v.top = (float) highest;
        v.left = 0;
        v.right = intervals.size() - 1;
        lineChart.setMaximumViewport(v);
        lineChart.setCurrentViewport(v);
    }

    private class ValueTouchListener implements LineChartOnValueSelectListener {

    	 // Show a small toast
        @Override
        public void onValueSelected(int lineIndex, int pointIndex, PointValue value) {
           // A point at x 3 with speed 12.5 shows "Interval: 3 Speed:12.50 Km/h".
           Toast.makeText(StatisticsLineActivity.this, "Interval: " + intervalFormat.format(value.getX()) + " Speed:" + speedFormat.format(value.getY()), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onValueDeselected() {}

    }

    private class MyOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Back closes this activity, while history opens the new activity on top of this one.
            if (v == backButon) {
                finish();
            } else if (v == historyButon) {
            	// Start a new HistoryStatisticsActivity
            	Intent intent = new Intent(
            			getApplicationContext(),HistoryStatisticsActivity.class);
            	startActivity(intent);
            }
        }

    }
}
