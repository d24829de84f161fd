package hba.run_10_20_30.utils.web;

import static org.junit.Assert.*;

import android.os.Build;

import hba.run_10_20_30.Run_10_20_30App;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The app is created in each test, after the collector (stubs/setup-collector, a process of its
 * own) is started or not.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SetupSenderThreadTest {

	/**
	 * Stays null in tests that start no collector.
	 */
	private Process collector;

	@After
	public void stopCollector() throws InterruptedException {
		if (collector != null) {
			collector.destroy();
			// Waiting for the process to end frees port 8443 before the next test starts.
			collector.waitFor();
		}
	}

	private static boolean collectorListens() {
		try (Socket socket = new Socket()) {
			// A plain TCP connect with a 200 ms timeout. Any IOException counts as not listening.
			socket.connect(new InetSocketAddress("127.0.0.1", 8443), 200);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static Set<Thread> senderThreads() {
		// A snapshot of the live threads named "Setup sender thread".
		Set<Thread> senders = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		senders.removeIf(thread -> !thread.getName().equals("Setup sender thread"));
		return senders;
	}

	@Test
	public void appStartSendsSetupWithDeviceDataToCollector() throws Exception {
		Path uploads = Files.createTempDirectory("uploads");
		// The JVM's trust store file, with password "collector", is given to the collector as its
		// key store. The app's TLS connection therefore trusts the certificate the collector
		// presents.
		collector = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/setup-collector/SetupCollector.java", System.getProperty("javax.net.ssl.trustStore"),
				"collector", uploads.toString()).inheritIO().start();
		// Polls for up to 300 × 100 ms = 30 s until the port accepts.
		for (int wait = 0; wait < 300 && !collectorListens(); wait++) {
			Thread.sleep(100);
		}

		Run_10_20_30App app = (Run_10_20_30App) RuntimeEnvironment.getApplication();
		// getLastSetupSend stays 0 until a send succeeds, so this waits up to 30 s for one.
		for (int wait = 0; wait < 300 && app.getLastSetupSend() == 0; wait++) {
			Thread.sleep(100);
		}
		assertNotEquals(0, app.getLastSetupSend());

		// Senders of apps that other tests started may retry into this collector too
		List<String[]> ours = new ArrayList<String[]>();
		for (File file : uploads.toFile().listFiles()) {
			// A limit of 2 splits off only the first line, the path and query, and keeps the whole
			// body together.
			String[] upload = Files.readString(file.toPath()).split("\n", 2);
			if (new JSONObject(upload[1]).getString("id").equals(app.getId())) {
				ours.add(upload);
			}
		}
		assertEquals(1, ours.size());
		assertEquals("/WebUploader/Upload?id=YOUR_WEB_ID&app=run_10-20-30&format=json", ours.get(0)[0]);
		JSONObject setup = new JSONObject(ours.get(0)[1]);
		assertEquals(Build.MODEL, setup.getString("MODEL"));
		assertEquals("35", setup.getString("VERSION.SDK"));
		assertEquals("3", setup.getString("run.10.20.30.intervals"));
	}

	@Test
	public void failedSendRecordsNoTimeAndWaitsToTryAgain() throws Exception {
		// No collector listens, so the app's first send must fail.
		assertFalse(collectorListens());
		// Threads that already exist are taken out, leaving only the sender of the app created
		// next.
		Set<Thread> earlierSenders = senderThreads();
		Run_10_20_30App app = (Run_10_20_30App) RuntimeEnvironment.getApplication();
		Set<Thread> senders = senderThreads();
		senders.removeAll(earlierSenders);
		assertEquals(1, senders.size());
		Thread sender = senders.iterator().next();
		for (int wait = 0; wait < 300 && sender.getState() != Thread.State.TIMED_WAITING; wait++) {
			Thread.sleep(100);
		}
		assertEquals(Thread.State.TIMED_WAITING, sender.getState());
		assertEquals(0, app.getLastSetupSend());
		// Interrupting wakes the sender out of its timed wait before the test ends.
		sender.interrupt();
	}
}
