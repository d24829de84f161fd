package hba.run_10_20_30.datacontainers;

import android.content.Context;

import hba.run_10_20_30.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The fixes of one run and the time the run started. The location listeners add to it on the
 * main thread while the timer thread reads it at the end of a run, so every member is
 * synchronized.
 */
public class Fixes {

    private final ArrayList<Fix> fixes = new ArrayList<Fix>();
    private final Context context;
    private long startTime = System.currentTimeMillis();

    public Fixes(Context context) {
        super();
        this.context = context;
    }

    public synchronized void clear() {
        fixes.clear();
    }

    public synchronized void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public synchronized void addFix(Fix fix) {
        fixes.add(fix);
    }

    /**
     * Orders the fixes by time, oldest first.
     */
    public synchronized void sort() {
        Collections.sort(fixes, new Comparator<Fix>() {
            @Override
            public int compare(Fix f1, Fix f2) {
                return Long.compare(f1.time, f2.time);
            }
        });
    }

    public synchronized int size() {
        return fixes.size();
    }

    public synchronized Fix get(int index) {
        return fixes.get(index);
    }

    /**
     * A GPX 1.1 document with one track of one segment holding every fix in list order.
     */
    public synchronized String toGpx() {
        String name = context.getString(R.string.app_name);
        StringBuilder b = new StringBuilder();

        b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        b.append("<gpx version=\"1.1\" creator=\"" + name + "\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
        b.append("  <metadata>\n");
        b.append("    <time>" + Fix.dateFormatter.format(startTime) + "</time>\n");
        b.append("  </metadata>\n");
        b.append("  <trk>\n");
        b.append("    <name>" + name + "</name>\n");
        b.append("    <trkseg>\n");
        for (Fix fix : fixes) {
            b.append(fix.toGpxTrackPoint());
        }
        b.append("    </trkseg>\n");
        b.append("  </trk>\n");
        b.append("</gpx>\n");
        return b.toString();
    }
}
