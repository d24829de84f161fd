package hba.run_10_20_30.utils.web;

import android.os.Build;

import hba.run_10_20_30.Run_10_20_30App;
import hba.run_10_20_30.utils.PersistentProperties;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Sends the app's settings to the setup collector.
 *
 */
public class SetupSenderThread implements Runnable, Thread.UncaughtExceptionHandler {

	private String serverHost = "setup-collector.example";
    private int serverHttpPort = 8080;
    private int serverHttpsPort = 8443;
    private String serverPath = "/WebUploader/Upload";

	private static final String WEB_ID = "YOUR_WEB_ID";
	private static final String APP_ID = "run_10-20-30";
	private static final String WEB_FORMAT = "json";

	
	private boolean useHttps = true;
	private Thread thread = null;
	private boolean running = false;
	private Run_10_20_30App application = null;

	private boolean httpError = false;
	
	public SetupSenderThread(Run_10_20_30App app) {
		application = app;
	}
	
	/** Adds the device data to the app's settings and sends
	 *  them to the collector (HTTP PUT as JSON); on failure httpError = true
	 */
	public void httpPutSetup() {
		httpError = false;
		Properties setup = application.getSetup();
		// Device fields are written into the Properties returned by getSetup.
		addDeviceData(setup);
		HttpURLConnection connection = null;
		try {
			String file = serverPath + "?id=" + WEB_ID + "&app=" + APP_ID + "&format=" + WEB_FORMAT;
			URL url;
			if (useHttps) {
				NaiveSslTrustProvider.setAlwaysTrust(true);
				url = new URL("https", serverHost, serverHttpsPort, file);
			} else {
				url = new URL("http", serverHost, serverHttpPort, file);
			}
			byte[] body = PersistentProperties.toString(setup, true).getBytes(StandardCharsets.UTF_8);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("PUT");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			int responseCode = connection.getResponseCode();
			httpError = responseCode < 200 || responseCode > 299;
		} catch (IOException ex) {
			httpError = true;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	/** Adds the phone's device data
	 * 
	 * @param setup
	 */
    private void addDeviceData(Properties setup) {
	 	 setup.setProperty("MANUFACTURER", Build.MANUFACTURER);
	 	 setup.setProperty("MODEL", Build.MODEL);
	 	 setup.setProperty("VERSION.RELEASE", Build.VERSION.RELEASE);
	 	 setup.setProperty("VERSION.SDK", Build.VERSION.SDK);
   }



	/** Starts the sender thread. */
	public void startThread() {
		// Any previous sender is stopped first, so only the newest thread is referenced.
		stopThread();
		thread = new Thread(this, "Setup sender thread");
		thread.setUncaughtExceptionHandler(this);
		thread.start();
	}

	/** Stop sending. */
	public void stopThread() {
		running = false;
		Thread lTh = thread;
		if (lTh != null) {
			// Interrupt wakes a thread sleeping in the retry wait, which then ends its loop.
			lTh.interrupt();
		}
		thread = null;
	}
	
	/** The sender thread's work, including the upload interval to the server,
	 *  once the settings have been read
	 */
	public void run() {
		long sendThreadTimeout;
		long lastSend;

		running = true;
		// Upload interval in milliseconds
		sendThreadTimeout = application.getUploadInterval();
		while (running && application.isUploadSetup()) {
			lastSend = application.getLastSetupSend();
			// With lastSend at 0, the elapsed time is the full clock value, so the first run
			// always sends.
			if ((System.currentTimeMillis() - lastSend) > sendThreadTimeout) {
				httpPutSetup();
				if (httpError) {
					// Try again later
					try {
						// On error, wait one minute and check again; an interrupt ends the loop
						// instead.
						Thread.sleep(60 * 1000L);
					} catch (InterruptedException ex) {
						running = false;
					}
					continue;
				}
				// Suppress repeating send
				application.setLastSetupSend(System.currentTimeMillis());
				// At most one successful send per thread start.
				break;
			} else {
				// If the interval has not yet passed, the thread ends without waiting for it.
				break;
			}
		}
		// Reset current running state, unless a newer sender has taken over
		if (thread == Thread.currentThread()) {
			running = false;
			thread = null;
		}
	}

	// UncaughtExceptionHandler -------------------------------------------------

	/** Handle thread exception. */
	public void uncaughtException(Thread th, final Throwable ex) {
		// Only marks the sender as stopped; the exception itself is dropped.
		running = false;
	}
}
