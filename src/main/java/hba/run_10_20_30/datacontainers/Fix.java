/*
 * Holds a snapshot of an Android Location together with a counter and a run state, and writes it
 * as JSON, as a GPX track point or as a CSV row. The formatters are static and shared by all
 * fixes. Each constructor call sets the date formatter's time zone to UTC, so times come out in
 * UTC followed by a literal Z. A null location leaves the coordinates at zero and both provider
 * and runningState at null.
 */
package hba.run_10_20_30.datacontainers;

import android.location.Location;

import hba.run_10_20_30.Run_10_20_30App;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class Fix {

    public double latitude;
    public double longitude;
    public double altitude;
    public long time;
    public float accuracy;
    public float speed;
    public String provider;
    /**
     * Neither this field nor locationProviderStatus is set by the constructor; both stay 0 unless
     * a caller assigns them.
     */
    public double deltaDist = 0;
    public int locationProviderStatus = 0;
    public Run_10_20_30App.RunStates runningState;
    public final long counter;

    /**
     * Year-month-day, then T, then hour:minute:second and a literal Z; the time zone is set in the
     * constructor.
     */
    public static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
            Locale.US);
    /**
     * Prints 1 to 6 decimals with a decimal point in any locale, e.g. 52.1 gives "52.1" and
     * 0.1234567 gives "0.123457".
     */
    public static DecimalFormat latLonFormatter = new DecimalFormat("0.0#####", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * One or two decimals with a decimal point in any locale: 12 gives "12.0" and 100.5 gives
     * "100.5".
     */
    public static DecimalFormat altFormatter = new DecimalFormat("0.0#", DecimalFormatSymbols.getInstance(Locale.US));

    public Fix(long counter, Location loc, Run_10_20_30App.RunStates runningState) {
        super();
        // Sets the zone of the shared formatter, so every later format call from any fix prints
        // UTC.
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.counter = counter;
        // Returns early with only counter set; runningState stays null even when one was passed
        // in.
        if (loc == null) {
            return;
        }
        latitude = loc.getLatitude();
        longitude = loc.getLongitude();
        altitude = loc.getAltitude();
        time = loc.getTime();
        accuracy = loc.getAccuracy();
        speed = loc.getSpeed();
        provider = loc.getProvider();
        this.runningState = runningState;
    }

    /**
     * Compares coordinates exactly, so any change counts as a move; old must not be null.
     */
    public boolean hasMoved(Fix old) {
        return latitude != old.latitude || longitude != old.longitude;
    }

    /**
     * Numbers use Java's default text form rather than the US formatters; runningState is quoted,
     * or the bare JSON null when it is unset.
     */
    public String toJson() {
        return "{\n\"version\": \"1.0\",\n" +
                "\"count\": " + counter + ",\n" +
                "\"lat\": " + latitude + ",\n" +
                "\"lng\": " + longitude + ",\n" +
                "\"alt\": " + altitude + ",\n" +
                "\"acc\": " + accuracy + ",\n" +
                "\"speed\": " + speed + ",\n" +
                "\"time\": " + time + ",\n" +
                "\"runningState\": " + (runningState == null ? null : "\"" + runningState + "\"") + "\n" +
                "}\n";
    }

    /**
     * A GPX trkpt element with lat and lon attributes and child ele and time elements, indented to
     * sit inside a track segment.
     */
    public String toGpxTrackPoint() {
    	StringBuilder b = new StringBuilder();

    	b.append("      <trkpt lat=\"" + latLonFormatter.format(latitude) + "\" lon=\"" + latLonFormatter.format(longitude) + "\">\n");
    	b.append("        <ele>" + altFormatter.format(altitude) + "</ele>\n");
    	b.append("        <time>" + dateFormatter.format(time) + "</time>\n");
    	b.append("      </trkpt>\n");
    	return b.toString();
    }

    /**
     * Columns are epoch milliseconds, the same time as UTC text, latitude, longitude and altitude.
     */
    public String toCSV() {
        return time + "," + dateFormatter.format(time) + "," +
        latLonFormatter.format(latitude) + "," + latLonFormatter.format(longitude) + "," +
        altFormatter.format(altitude) + "\n";
    }

    @Override
    public String toString() {
        return "count: " + counter
                + "\n" + "lat: " + latitude
                + "\n" + "lng: " + longitude
                + "\n" + "alt: " + altitude
                + "\n" + "time: " + time
                + "\n";
    }

}
