/*
 * Holds one repeat's number and its intervals in the order they were added. The JSON nests each
 * interval's JSON in an array, while the CSV joins the interval rows.
 */
package hba.run_10_20_30.datacontainers;

import java.util.ArrayList;
import java.util.List;

public class Repeat {

    private ArrayList<Interval> intervals = new ArrayList<Interval>();
    private int repeatNumber;

    public Repeat(int number) {
        super();
        this.repeatNumber = number;
    }

    public void add(Interval i) {
        intervals.add(i);
    }

    public int getNumber() {
        return this.repeatNumber;
    }

    /**
     * Returns the live list, so changes made through it, such as labels written on its intervals,
     * affect this repeat.
     */
    public List<Interval> getIntervals() {
        return this.intervals;
    }

    public String toJson() {
        StringBuilder b = new StringBuilder();

        b.append("{\n");
        b.append("\"version\": \"1.0\",\n");
        b.append("\"repeat\": " + repeatNumber + ",\n");
        b.append("\"intervals\": [\n");
        // Puts a comma before every element except the first; with no intervals the array is
        // empty.
        boolean first = true;
        for (Interval i : intervals) {
            if (first) {
                first = false;
            } else {
                b.append(",");
            }
            b.append(i.toJson());
        }
        b.append("]}\n");
        return b.toString();
    }

    public String toCSV() {
        StringBuilder b = new StringBuilder();

        for (Interval i : intervals) {
            b.append(i.toCSV());
        }
        return b.toString();
    }

}
