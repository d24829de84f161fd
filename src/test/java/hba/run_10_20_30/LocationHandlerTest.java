/*
 * Tests how LocationHandler chooses between a new fix and the current one, and how it sums rises
 * and falls in altitude from simulated GPS locations.
 */
package hba.run_10_20_30;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import hba.run_10_20_30.datacontainers.Fix;
import hba.run_10_20_30.datacontainers.GpsFix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationHandlerTest {

	private final LocationHandler handler = new LocationHandler(RuntimeEnvironment.getApplication());
	/**
	 * The fix that every comparison is made against: GPS, at 600 s, with 50 m accuracy.
	 */
	private final Fix current = fix(LocationManager.GPS_PROVIDER, 600, 50);

	private static Fix fix(String provider, int seconds, float accuracy) {
		Location location = new Location(provider);
		location.setTime(seconds * 1000L);
		location.setAccuracy(accuracy);
		return new GpsFix(0, location, Run_10_20_30App.RunStates.RUNNING_SLOW);
	}

	@Test
	public void newFixWinsByTimeThenAccuracyThenProvider() {
		String gps = LocationManager.GPS_PROVIDER;
		String network = LocationManager.NETWORK_PROVIDER;
		// With no current fix, anything wins. Then: 121 s newer wins even at 900 m accuracy, and
		// 121 s older loses even at 1 m; 100 s older but 10 m more accurate wins; at equal
		// accuracy, 10 s newer wins and 10 s older loses; 10 s newer and 200 m less accurate still
		// wins from the same provider but not from the network one; 201 m less accurate loses.
		assertTrue(handler.isBetterLocation(current, null));
		assertTrue(handler.isBetterLocation(fix(gps, 721, 900), current));
		assertFalse(handler.isBetterLocation(fix(gps, 479, 1), current));
		assertTrue(handler.isBetterLocation(fix(gps, 500, 40), current));
		assertTrue(handler.isBetterLocation(fix(gps, 610, 50), current));
		assertFalse(handler.isBetterLocation(fix(gps, 590, 50), current));
		assertTrue(handler.isBetterLocation(fix(gps, 610, 250), current));
		assertFalse(handler.isBetterLocation(fix(network, 610, 250), current));
		assertFalse(handler.isBetterLocation(fix(gps, 610, 251), current));
	}

	@Test
	public void climbsAddUpToAscentAndDropsToDescent() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		handler.setUseGPS(true);
		handler.startTracking();
		// Rises of 2 m and 2 m add up to an ascent of 4, and the fall from 14 to 11 gives a
		// descent of 3.
		double[] altitudes = {10, 12, 14, 11};
		for (int second = 0; second < altitudes.length; second++) {
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(55 + second / 111195.0);
			location.setLongitude(12);
			location.setAltitude(altitudes[second]);
			location.setAccuracy(5);
			location.setTime(1000L * (second + 1));
			location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf((LocationManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
			TestRun_10_20_30App.passTime(1);
		}
		assertEquals(4, handler.getAscent(), 0.001);
		assertEquals(3, handler.getDescent(), 0.001);
	}
}
