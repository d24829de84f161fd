package hba.run_10_20_30;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.CheckBox;

import hba.run_10_20_30.Run_10_20_30App.RunStates;
import hba.run_10_20_30.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * A whole run of two intervals with GPS on, the runner moving north at 2, 3 and 5 m/s in the
 * slow, moderate and sprint phases while GPS reports a fix at the end of each second.
 */
public class GpsRun {

	public final TestRun_10_20_30App app = (TestRun_10_20_30App) RuntimeEnvironment.getApplication();
	public MainActivity activity;
	private final ShadowLocationManager locationManager = shadowOf(
			(LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	private double latitude = 55.0;

	/** Sets the run up as a user would, with location permission granted and GPS on. */
	public GpsRun() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		app.setBeeperOn(false);
		app.setCountdownSec(1);
		app.setSlowTimeSec(3);
		app.setModerateTimeSec(3);
		app.setFastTimeSec(3);
		app.setIntervals(2);
		app.setSets(1);
		activity = Robolectric.setupActivity(MainActivity.class);
		((CheckBox) activity.findViewById(R.id.gps_checkBox)).setChecked(true);
	}

	/** Start, then move until the run has stopped. */
	public void run() {
		activity.findViewById(R.id.start_button).performClick();
		for (int second = 0; second < 22; second++) {
			double metres;
			switch (app.getRunningState()) {
				case RUNNING_SLOW: metres = 2; break;
				case RUNNING_MODERATE: metres = 3; break;
				case RUNNING_SPRINT: metres = 5; break;
				default: metres = 1;
			}
			TestRun_10_20_30App.passTime(1);
			latitude += metres / 111195.0;
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(latitude);
			location.setLongitude(12.0);
			location.setAccuracy(5);
			location.setTime(SystemClock.elapsedRealtime());
			location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			locationManager.simulateLocation(location);
		}
		if (app.getRunningState() != RunStates.STOPPED) {
			throw new AssertionError("run did not end: " + app.getRunningState());
		}
	}
}
