/*
 * Holds one interval's three speeds (fast, moderate and slow) together with the time it was
 * created and a label for display. It writes them as JSON or as a CSV row, with two decimals and a
 * decimal point in any locale. csvHeaders gives the column names in the same order that toCSV
 * writes them.
 */
package hba.run_10_20_30.datacontainers;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Interval {

    public final int intervalNumber;
    public float fastSpeed = 0;
    public float moderateSpeed = 0;
    public float slowSpeed = 0;
    /**
     * Milliseconds since the epoch, taken when the interval is constructed.
     */
    public long timestamp;
    /**
     * Empty until a caller sets it; StatisticsColumnActivity sets it to "repeat-interval".
     */
    public String label ="";

    public Interval(int intervalNumber) {
        this.intervalNumber = intervalNumber;
        this.timestamp = System.currentTimeMillis();
    }

    public String toJson() {
        StringBuilder b = new StringBuilder();

        // "0.00" always prints two decimals with a decimal point, e.g. 0.5 gives "0.50" and 0
        // gives "0.00".
        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

        b.append("{\n");
        b.append("\"version\": \"1.0\",\n");
        b.append("\"interval\": " + intervalNumber + ",\n");
        b.append("\"starttime\": " + timestamp + ",\n");
        b.append("\"fast\": " + df.format(fastSpeed) + ",\n");
        b.append("\"moderate\": " + df.format(moderateSpeed) + ",\n");
        b.append("\"slow\": " + df.format(slowSpeed) + "\n");
        b.append("}\n");
        return b.toString();
    }

    public String toCSV() {
        StringBuilder b = new StringBuilder();

        // Same US-locale format as toJson, so CSV and JSON show identical speed text.
        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

        b.append(intervalNumber + ",");
        b.append(timestamp + ",");
        b.append(df.format(fastSpeed) + ",");
        b.append(df.format(moderateSpeed) + ",");
        b.append(df.format(slowSpeed) + "\n");

        return b.toString();
    }


    
    /**
     * Copies every field, including the original timestamp, which replaces the one the constructor
     * just took.
     */
    @Override
    public Interval clone(){
    	Interval temp = new Interval(intervalNumber);
    	temp.fastSpeed = fastSpeed;
    	temp.moderateSpeed = moderateSpeed;
    	temp.slowSpeed = slowSpeed;
    	temp.timestamp = timestamp;
    	temp.label = label;
    	return temp;
    }

    /**
     * Column names in the order toCSV writes its values.
     */
    public static String csvHeaders() {

        StringBuilder b = new StringBuilder();

        b.append("interval,");
        b.append("timestamp,");
        b.append("fast,");
        b.append("moderate,");
        b.append("slow\n");

        return b.toString();
    }
}
