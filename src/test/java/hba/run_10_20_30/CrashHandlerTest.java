/*
 * Throws an exception on a fresh thread and checks that it is written to the error report file and
 * then handed on to the default handler that the test app set up before its own start.
 */
package hba.run_10_20_30;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	@Test
	public void uncaughtExceptionWritesReportAndHandsItOn() throws Exception {
		TestRun_10_20_30App app = (TestRun_10_20_30App) RuntimeEnvironment.getApplication();
		IllegalStateException crash = new IllegalStateException("boom");
		Thread thread = new Thread(() -> {
			throw crash;
		});
		thread.start();
		// Joining waits for the thread to die, and a thread runs its uncaught-exception handler
		// before it dies, so the report exists by the next line.
		thread.join();

		assertTrue(CrashHandler.errorReportExist());
		String report;
		try (FileInputStream in = app.openFileInput(CrashHandler.ERROR_REPORT_FILENAME)) {
			report = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertTrue(report.startsWith("java.lang.IllegalStateException: boom\n\nSW Release:"));
		assertTrue(report.contains("VERSION.SDK_INT: 35"));
		assertSame(crash, app.platformHandledCrash.getCause());
		assertTrue(app.platformHandledCrash.getMessage().startsWith("java.lang.IllegalStateException: boom"));
	}
}
