/*
 * Holds all repeats of one run together with a time value given at construction. The JSON nests
 * each repeat's JSON in an array after that time, while the CSV joins every interval row of every
 * repeat in order.
 */
package hba.run_10_20_30.datacontainers;

import java.util.ArrayList;
import java.util.List;

public class Repeats {

    private final ArrayList<Repeat> repeats = new ArrayList<Repeat>();
    private final long time;

    public Repeats(long time) {
        super();
        this.time = time;
    }

    public void add(Repeat r) {
        repeats.add(r);
    }

    /**
     * Returns the live list; StatisticsColumnActivity walks it to flatten the intervals.
     */
    public List<Repeat> getRepeats() {
        return this.repeats;
    }

    public long getTime() {
        return this.time;
    }

    public String toJson() {
        StringBuilder b = new StringBuilder();
        
        b.append("{\n");
        b.append("\"version\": \"1.0\",\n");
        b.append("\"time\": " + time + ",\n");
        b.append("\"repeats\": [\n");
        boolean first = true;
        for (Repeat r : repeats) {
            if (first) {
                first = false;
            } else {
                b.append(",");
            }
            b.append(r.toJson());
        }
        b.append("]}\n");
        return b.toString();
    }

    /**
     * The rows have no header line; Interval.csvHeaders gives the matching column names.
     */
    public String toCSV() {
        StringBuilder b = new StringBuilder();
        for (Repeat r : repeats) {
            b.append(r.toCSV());
        }
        return b.toString();
    }

}
