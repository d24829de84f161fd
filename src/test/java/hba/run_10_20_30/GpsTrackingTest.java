/*
 * Checks how GPS fixes become recorded fixes and per-interval speeds. One test drives a whole run
 * through GpsRun; the others add hand-made fixes straight to the service's fix list and read the
 * repeats the service builds from them. Speeds are compared in km/h, so 2, 3 and 5 m/s appear as
 * 7.2, 10.8 and 18.0.
 */
package hba.run_10_20_30;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import hba.run_10_20_30.Run_10_20_30App.RunStates;
import hba.run_10_20_30.datacontainers.CellIdFix;
import hba.run_10_20_30.datacontainers.Fix;
import hba.run_10_20_30.datacontainers.Fixes;
import hba.run_10_20_30.datacontainers.GpsFix;
import hba.run_10_20_30.datacontainers.Interval;
import hba.run_10_20_30.datacontainers.Repeat;
import hba.run_10_20_30.datacontainers.Repeats;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpsTrackingTest {

	@Test
	public void runRecordsFixesWithStateAndBuildsIntervalSpeeds() {
		GpsRun gpsRun = new GpsRun();
		gpsRun.run();

		Fixes fixes = gpsRun.app.serviceController.get().getLocationHandlerFixes();
		assertEquals(17, fixes.size());
		assertEquals(RunStates.RUNNING_SLOW, fixes.get(0).runningState);
		assertEquals(RunStates.RUNNING_MODERATE, fixes.get(2).runningState);
		assertEquals(RunStates.RUNNING_SPRINT, fixes.get(5).runningState);
		// While sprinting, GpsRun moves the latitude by 5/111195 degree each second, which is
		// about 5 m, so this fix lies 5 m from the one before and its speed is 5 m/s.
		assertEquals(5, fixes.get(6).deltaDist, 0.01);
		assertEquals(5, fixes.get(6).speed, 0.01);

		List<Repeat> repeats = gpsRun.app.getRunnedRepeats().getRepeats();
		assertEquals(1, repeats.size());
		List<Interval> intervals = repeats.get(0).getIntervals();
		assertEquals(2, intervals.size());
		Interval second = intervals.get(1);
		assertEquals(7.2, second.slowSpeed, 0.1);
		assertEquals(10.8, second.moderateSpeed, 0.1);
		assertEquals(18.0, second.fastSpeed, 0.1);

		// Switching GPS off must remove every location listener registered for the run.
		gpsRun.app.setUseGps(false);
		LocationManager locationManager = (LocationManager) gpsRun.app.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
	}

	/**
	 * One degree of latitude is taken as 111195 m, so metresNorth becomes degrees north of 55°N; a
	 * GPS provider gives a GpsFix, any other provider a CellIdFix.
	 */
	private static Fix fix(boolean gps, RunStates state, int seconds, double metresNorth) {
		Location location = new Location(gps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
		location.setLatitude(55 + metresNorth / 111195.0);
		location.setLongitude(12);
		location.setTime(seconds * 1000L);
		return gps ? new GpsFix(0, location, state) : new CellIdFix(0, location, state);
	}

	/**
	 * Permission and GPS are switched on first, and the fixes are added in the given order,
	 * unsorted, so the result shows whether the service orders them itself.
	 */
	private static Repeats repeatsOf(Fix... fixes) {
		TestRun_10_20_30App app = (TestRun_10_20_30App) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		app.setUseGps(true);
		Run_10_20_30Service service = app.serviceController.get();
		for (Fix fix : fixes) {
			service.getLocationHandlerFixes().addFix(fix);
		}
		return service.getActualRepeats();
	}

	@Test
	public void intervalTakesSegmentsInTimeOrderSkippingCellIdFixes() {
		// Sorted by time, the GPS fixes cover 20 m per 10 s while slow, 30 m per 10 s while
		// moderate and 50 m per 10 s while sprinting, that is 7.2, 10.8 and 18.0 km/h; these hold
		// only if the cell-id fix at 15 s and 500 m is skipped.
		Repeats repeats = repeatsOf(
				fix(true, RunStates.RUNNING_MODERATE, 30, 70),
				fix(true, RunStates.RUNNING_SLOW, 0, 0),
				fix(false, RunStates.PAUSE, 15, 500),
				fix(true, RunStates.RUNNING_SLOW, 10, 20),
				fix(true, RunStates.RUNNING_MODERATE, 20, 40),
				fix(true, RunStates.RUNNING_SPRINT, 40, 100),
				fix(true, RunStates.RUNNING_SPRINT, 50, 150),
				fix(true, RunStates.RUNNING_SLOW, 60, 200));

		List<Interval> intervals = repeats.getRepeats().get(0).getIntervals();
		assertEquals(1, intervals.size());
		assertEquals(7.2, intervals.get(0).slowSpeed, 0.01);
		assertEquals(10.8, intervals.get(0).moderateSpeed, 0.02);
		assertEquals(18.0, intervals.get(0).fastSpeed, 0.02);
	}

	@Test
	public void intervalWithoutAllThreeSpeedsIsNotAdded() {
		// With no moderate fix only two of the three speeds exist, so the repeat is kept but holds
		// no interval.
		Repeats repeats = repeatsOf(
				fix(true, RunStates.RUNNING_SLOW, 0, 0),
				fix(true, RunStates.RUNNING_SLOW, 10, 20),
				fix(true, RunStates.RUNNING_SPRINT, 20, 40),
				fix(true, RunStates.RUNNING_SPRINT, 30, 90),
				fix(true, RunStates.RUNNING_SLOW, 40, 140));

		assertEquals(1, repeats.getRepeats().size());
		assertTrue(repeats.getRepeats().get(0).getIntervals().isEmpty());
	}
}
