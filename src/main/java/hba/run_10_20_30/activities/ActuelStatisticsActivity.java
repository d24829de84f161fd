/*
 * Fills the line chart with one point per interval from the app's run repeats, labelling each
 * interval as repeat number, a dash, then interval number. While it goes, it raises highest to the
 * largest speed seen. X-axis labels are the 1-based positions of the points.
 */
package hba.run_10_20_30.activities;

import hba.run_10_20_30.datacontainers.Interval;
import hba.run_10_20_30.datacontainers.Repeat;
import hba.run_10_20_30.datacontainers.Repeats;

import lecho.lib.hellocharts.model.AxisValue;

public class ActuelStatisticsActivity extends StatisticsLineActivity {

    @Override
    protected void collectValues() {
        // The lists are cleared so that calling this again does not duplicate points, but highest
        // is not reset here.
        intervals.clear();
        xAxisLabels.clear();

        Repeats repeats = application.getRunnedRepeats();
        for (Repeat repeat : repeats.getRepeats()) {
            for (Interval interval : repeat.getIntervals()) {
                String label = repeat.getNumber() + "-" + interval.intervalNumber;
                interval.label = label;
                intervals.add(interval);

                if (interval.fastSpeed > highest) {
                    highest = interval.fastSpeed;
                }

                if (interval.moderateSpeed > highest) {
                    highest = interval.moderateSpeed;
                }

                if (interval.slowSpeed > highest) {
                    highest = interval.slowSpeed;
                }
            }
        }

        // The axis value at index i is labelled i + 1, so the first point shows as 1.
        for (int intervalNumber = 0; intervalNumber < intervals.size(); intervalNumber++) {
            xAxisLabels.add(new AxisValue(intervalNumber,
                    Integer.toString(intervalNumber + 1).toCharArray()));
        }
    }

}
