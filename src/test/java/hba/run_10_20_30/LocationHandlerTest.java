package hba.run_10_20_30;

import static org.junit.Assert.*;

import android.location.Location;
import android.location.LocationManager;

import hba.run_10_20_30.datacontainers.Fix;
import hba.run_10_20_30.datacontainers.GpsFix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationHandlerTest {

	private final LocationHandler handler = new LocationHandler(RuntimeEnvironment.getApplication());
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
}
