/*
 * Shows every interval of the runs held by the application as a column of three bars for fast,
 * moderate and slow speed, in a horizontal list. onCreate flattens the repeats into one list,
 * labels each interval and records the highest of all three speeds over every interval.
 * onWindowFocusChanged then attaches a new IntervalBarsAdapter. Its getView scales each bar
 * against that highest value and against a height taken from the layout, so bar heights depend on
 * both steps having run.
 */
package hba.run_10_20_30.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import hba.run_10_20_30.R;
import hba.run_10_20_30.Run_10_20_30App;
import hba.run_10_20_30.datacontainers.Interval;
import hba.run_10_20_30.datacontainers.Repeat;
import hba.run_10_20_30.datacontainers.Repeats;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * An activity to show a column barchart of the various intervals in the current run.
 *
 */
public class StatisticsColumnActivity extends Activity {

    /**
     * Root layout; its measured height sets how tall a full-scale bar may be.
     */
    private LinearLayout lay;
    /**
     * Largest fast, moderate or slow speed over all intervals, and the divisor for every bar
     * height in getView.
     */
    private double highest;
    HorizontalListView listview;
    private ImageButton backButon;
    private Run_10_20_30App application = null;
    /**
     * Flattened intervals of all repeats, in repeat order and then interval order; the adapter
     * reads from this same list.
     */
    private ArrayList<Interval> intervals = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.columnstatistics);

        application = (Run_10_20_30App) getApplication();
        application.addActivity(this);

        lay = (LinearLayout) findViewById(R.id.linearlay);
        listview = (HorizontalListView) findViewById(R.id.listview);
        backButon = (ImageButton) findViewById(R.id.back_button);
        backButon.setOnClickListener(new MyOnClickListener());

        // Get repeats from current sessions
        highest = 0;
        // Empties the list before filling it, so each interval is added once.
        intervals.clear();
        Repeats reps = application.getRunnedRepeats();

        for (Repeat r : reps.getRepeats()) {
            for (Interval i : r.getIntervals()) {
                // Writes the label onto the interval object that the repeat itself holds, not onto
                // a copy: repeat 2, interval 3 becomes "2-3".
                i.label = r.getNumber() + "-" + i.intervalNumber;
                intervals.add(i);

                // Every bar is scaled against the largest speed across all intervals.
                if (i.fastSpeed > highest) {
                    highest = i.fastSpeed;
                }
                if (i.moderateSpeed > highest) {
                    highest = i.moderateSpeed;
                }
                if (i.slowSpeed > highest) {
                    highest = i.slowSpeed;
                }
            }
        }
    }

        /**
         * Builds a new adapter on each focus change, so the bars are scaled again against the
         * layout's current height.
         */
        @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        updateSizeInfo();
    }
    // Falls back to a fixed height when the scaled layout height is zero
    private int getOrientationHeight() {
        int height;
        // Portrait uses half the layout height and landscape 30%: a 600 px layout gives 300 px or
        // 180 px, while an unmeasured layout gives 200 px or 130 px.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            height = (int) (lay.getHeight() * 0.5);
            if (height == 0) {
                height = 200;
            }
        } else {
            height = (int) (lay.getHeight() * 0.3);
            if (height == 0) {
                height = 130;
            }
        }
        return height;
    }
    private void updateSizeInfo() {
       // Passes the shared list itself; later changes to intervals show up in this adapter.
       listview.setAdapter(new IntervalBarsAdapter(this, intervals));
    }
    /**
     * Only the back button is handled, and it closes this activity.
     */
    private class MyOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == backButon) {
                finish();
            }
        }
    }

    /**
     * One row per interval, each holding three bars with their speed texts under a title.
     */
    public class IntervalBarsAdapter extends BaseAdapter {
        List<Interval> myIntervals;
        Activity cntx;
        public IntervalBarsAdapter(Activity c, List<Interval> data) {
            cntx = c;
            myIntervals = data;

            }
        @Override
        public int getCount() {
            return myIntervals.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the interval's label string, not the Interval object.
            return myIntervals.get(position).label;
        }

        @Override
        public long getItemId(int position) {
            return myIntervals.size();
        }
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Inflates a new row on every call, so the passed-in view is never reused.
            view =cntx.getLayoutInflater().inflate(R.layout.simplerow,null);
            // One decimal with the integer digit optional: 12.34 gives "12.3" and 0.5 gives ".5".
            DecimalFormat df = new DecimalFormat("#.0");
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView colortext01 = (TextView) view.findViewById(R.id.colortext01);
            TextView colortext02 = (TextView) view.findViewById(R.id.colortext02);
            TextView colortext03 = (TextView) view.findViewById(R.id.colortext03);
            TextView text01 = (TextView) view.findViewById(R.id.text01);
            TextView text02 = (TextView) view.findViewById(R.id.text02);
            TextView text03 = (TextView) view.findViewById(R.id.text03);

            // Reads from the activity's list by position, which is the same list the adapter was
            // given.
            Interval entry = intervals.get(position);
            // Bar height is speed * scale / highest, so the highest speed fills the scale.
            // For example, speed 10, scale 400 and highest 20 give 200 px.
            float scale = getOrientationHeight();

            // Set the color and the height properties of the sections in the Detail panel
            colortext01.setHeight((int)((entry.fastSpeed * scale) / highest));
            colortext02.setHeight((int)((entry.moderateSpeed * scale) / highest));
            colortext03.setHeight((int)((entry.slowSpeed * scale) / highest));

            // Set the text TextViews in the Detail panel
            title.setText(entry.label);
            // Each bar gets its speed text in the matching TextView.
            text01.setText(df.format(entry.fastSpeed) + " Km/h");
            text02.setText(df.format(entry.moderateSpeed) + " Km/h");
            text03.setText(df.format(entry.slowSpeed) + " Km/h");


            colortext01.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            colortext02.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            colortext03.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            return view;
        }
    }

}
