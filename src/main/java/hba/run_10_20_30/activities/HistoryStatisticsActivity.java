/*
 * Charts stored sessions, one point per saved session, with the point labelled by the session's
 * short date. Each point is an Interval whose three speeds are running means over all the
 * intervals of every repeat in that session. highest is raised along the way to scale the chart.
 */
package hba.run_10_20_30.activities;

import android.os.Bundle;
import android.view.View;

import hba.run_10_20_30.R;
import hba.run_10_20_30.datacontainers.Interval;
import hba.run_10_20_30.datacontainers.Repeat;
import hba.run_10_20_30.datacontainers.Repeats;
import hba.run_10_20_30.utils.SessionStores;

import java.util.Date;

import lecho.lib.hellocharts.model.AxisValue;

public class HistoryStatisticsActivity extends StatisticsLineActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The history button is hidden and the header is replaced on this screen.
        historyButon.setVisibility(View.GONE);
        headderTextView.setText(R.string.history);
    }

    @Override
    protected void collectValues() {
        Interval interval;
        intervals.clear();
        xAxisLabels.clear();

        SessionStores stores = new SessionStores(application);

        // Serves both as the x position of the axis label and as the number of the summary
        // Interval.
        int intervalNumber = 0;
        for (Repeats session : stores.load()) {
            xAxisLabels.add(new AxisValue(intervalNumber, smallDateFormat.format(new Date(session.getTime())).toCharArray()));

            interval = new Interval(intervalNumber);
            intervalNumber++;
            interval.label = smallDateFormat.format(new Date(session.getTime()));
            // Counts intervals across all repeats of one session, so the mean spans the whole
            // session.
            int count = 0;
            for (Repeat repeat : session.getRepeats()) {
                for (Interval sessionInterval : repeat.getIntervals()) {
                    // Each value moves the running value by its share, so it stays the mean of the
                    // session's intervals: 10, 12, 14 gives 10, 11, 12. A running value of 0 counts
                    // as unset, and the next value replaces it.
                    count++;
                    // Because count also advances past zero values, a leading 0 skews the result.
                    // For 0, 10, 12 the running value goes 0, then 10, then 10 + (12 - 10) / 3 ≈
                    // 10.67, not the mean 11 of the non-zero values.
                    if (interval.fastSpeed == 0f) {
                        interval.fastSpeed = sessionInterval.fastSpeed;
                    } else {
                        interval.fastSpeed += (sessionInterval.fastSpeed - interval.fastSpeed) / count;
                    }

                    if (interval.moderateSpeed == 0f) {
                        interval.moderateSpeed = sessionInterval.moderateSpeed;
                    } else {
                        interval.moderateSpeed += (sessionInterval.moderateSpeed - interval.moderateSpeed) / count;
                    }

                    if (interval.slowSpeed == 0) {
                        interval.slowSpeed = sessionInterval.slowSpeed;
                    } else {
                        interval.slowSpeed += (sessionInterval.slowSpeed - interval.slowSpeed) / count;
                    }

                    // highest is updated after every step, so it can keep an intermediate value
                    // above the final mean. For 14 then 10 it stays 14 while the mean ends at 12.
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
            // A session with no intervals still adds a point, with all three speeds at 0.
            intervals.add(interval);
        }
    }
}
