/*
 * Checks how SessionStores keeps each session as a session-<time>.json file in the app's private
 * files. It covers pruning to the newest sessions, copies to shared storage, unreadable files, and
 * reading back numbers under a comma-decimal locale. Tests seed files either with writeFile or
 * through store. They then compare what load returns with the session files left on disk.
 */
package hba.run_10_20_30.utils;

import static org.junit.Assert.*;

import android.os.Environment;

import hba.run_10_20_30.GpsRun;
import hba.run_10_20_30.Run_10_20_30App;
import hba.run_10_20_30.datacontainers.Interval;
import hba.run_10_20_30.datacontainers.Repeat;
import hba.run_10_20_30.datacontainers.Repeats;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionStoresTest {

	private final Run_10_20_30App app = (Run_10_20_30App) RuntimeEnvironment.getApplication();

	private List<String> sessionFiles() {
		// Sorting by name puts 13-digit timestamps in time order, so session-1000000000000.json
		// comes before session-1000000000001.json.
		return Arrays.stream(app.fileList()).filter(name -> name.startsWith("session-")).sorted().toList();
	}

	private void writeFile(String name, String text) throws IOException {
		// Mode 0 is Context.MODE_PRIVATE, which replaces any file of the same name.
		try (FileOutputStream out = app.openFileOutput(name, 0)) {
			out.write(text.getBytes());
		}
	}

	/**
	 * A session at the given time with one repeat holding a single interval.
	 */
	private static Repeats oneInterval(long time) {
		Repeats repeats = new Repeats(time);
		Repeat repeat = new Repeat(1);
		repeat.add(new Interval(1));
		repeats.add(repeat);
		return repeats;
	}

	@Test
	public void runEndKeepsNewestSessionsAndCopiesToSharedStorage() throws IOException {
		GpsRun gpsRun = new GpsRun();
		// With a limit of 2, the two seeded files plus the run's session make 3. The oldest, …000,
		// is dropped, so …001 sorts first and the run's file second.
		app.setMaxStoredSessions(2);
		app.setSessionsStoredInUserSpace(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeFile("session-1000000000000.json", oneInterval(1000000000000L).toJson());
		writeFile("session-1000000000001.json", oneInterval(1000000000001L).toJson());
		gpsRun.run();

		List<String> kept = sessionFiles();
		assertEquals(2, kept.size());
		assertEquals("session-1000000000001.json", kept.get(0));
		List<Repeats> sessions = new SessionStores(app).load();
		// Only the run's session has two intervals in its first repeat, since each seeded one has
		// one. So load lists it second.
		assertEquals(2, sessions.get(1).getRepeats().get(0).getIntervals().size());

		// Exactly two shared copies exist, a stat-*.csv and a stat-*.json. Sorting puts the csv
		// first.
		File[] copies = new File(Environment.getExternalStorageDirectory(), "Run-10-20-30").listFiles();
		Arrays.sort(copies);
		assertEquals(2, copies.length);
		assertTrue(copies[0].getName().matches("stat-.*\\.csv"));
		assertTrue(Files.readString(copies[0].toPath()).startsWith(Interval.csvHeaders() + "1,"));
		assertTrue(copies[1].getName().matches("stat-.*\\.json"));
	}

	@Test
	public void unreadableSessionFilesAreDroppedAndEmptyRunsNotStored() throws IOException {
		SessionStores stores = new SessionStores(app);
		// The broken file, the valid store and the refused empty store leave two files. Load then
		// returns only the valid session and removes the broken file.
		writeFile("session-1000000000000.json", "{ not json");
		stores.store(oneInterval(1000000000001L));
		assertNull(stores.store(new Repeats(1000000000002L)));
		assertEquals(2, sessionFiles().size());

		List<Repeats> sessions = stores.load();
		assertEquals(1, sessions.size());
		assertEquals(1, sessionFiles().size());
	}

	@Test
	@Config(qualifiers = "da-rDK")
	public void sessionStoredWhereCommaIsTheDecimalSignReadsBack() {
		SessionStores stores = new SessionStores(app);
		Repeats repeats = oneInterval(1000000000001L);
		repeats.getRepeats().get(0).getIntervals().get(0).slowSpeed = 7.25f;
		stores.store(repeats);
		assertEquals(7.25, stores.load().get(0).getRepeats().get(0).getIntervals().get(0).slowSpeed, 0.001);
	}

	@Test
	public void sharedCopyIsSwitchedOffWithoutMountedStorage() {
		app.setSessionsStoredInUserSpace(true);
		// With storage removed, store switches the shared-copy setting off but still writes the
		// private session file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		new SessionStores(app).store(oneInterval(1000000000001L));
		assertFalse(app.isSessionsStoredInUserSpace());
		assertEquals(1, sessionFiles().size());
	}
}
