package hba.run_10_20_30.utils;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

public class PersistentProperties {

	public static final boolean TESTING = false;
	public static final String TEST_ID = "RUN_10.20.30-test-ID";

	public static Locale localeDanish = new Locale("da", "DK");

	/** The name of the property file. */
	private static final String PROP_FILE_NAME = "run-10-20-30.properties";

	/**
	 * Maximum number of stored logs per default.
	 */
	private int maxStoredSessions = 10;

	/**
	 * If set to <code>true</code> logs will be stored in user space.
	 */
	private boolean storeSessionsInUserSpace = false;

	private int countdownSec = 5;

	private int fastTimeSec = 10; 
	private int moderateTimeSec = 20; 
	private int slowTimeSec = 30; 
	private int pauseSec = 60 * 2; 
	private int intervals = 5; 
	private int sets = 2; 

	private int volume = 80;

	private boolean voiceOn = true;

	private boolean vibrateOn = true;

	/**
	 * Whether all GPS coordinates should be stored.
	 */
	public boolean storeGpsFixes() {
		return false;
	}

	private boolean useGPS = false;

	private boolean deactivateTTS = false;

	private Locale locale = Locale.US;

	/**
	 * Should we upload the setup?
	 */
	private boolean uploadSetup = false;

	/**
	 * The interval between setup upload attempts in ms.
	 */
	private long uploadInterval = 1L;

	/**
	 * The last setup send time.
	 */
	private long lastSetupSend = 0L;

	/** Last user message. */
	private String userMessage = null;

	/**
	 * If set to <code>true</code> the beeper is on.
	 */
	private boolean beeperOn = true;

	/**
	 * Key of the device ID.
	 */
	private static final String ID = "id";

	/**
	 * The ID of this device.
	 */
	private String deviceId;

	/**
	 * The context the application is running in.
	 * Needed to save/read properties.
	 */
	private final Application application;


	/**
	 * Keys used to store the properties.
	 */
	
	private static final String COUNTRY = "run.10.20.30.country";
	private static final String LANGUAGE = "run.10.20.30.language";

	private static final String COUNTDOWN_SEC = "run.10.20.30.countdown.sec";
	private static final String FAST_TIME_SEC  = "run.10.20.30.time.fast.sec";
	private static final String MODERATE_TIME_SEC  = "run.10.20.30.time.moderate.sec";
	private static final String SLOW_TIME_SEC  = "run.10.20.30.time.slow.sec";
	private static final String PAUSE_SEC = "run.10.20.30.pause.sec";
	private static final String INTERVALS = "run.10.20.30.intervals";
	private static final String SETS = "run.10.20.30.repeats";
	
	private static final String VOLUME = "run.10.20.30.volume";
	private static final String VOICE_ON = "run.10.20.30.voice.on";
	private static final String VIBRATE_ON = "run.10.20.30.vibrate.on";
	private static final String USE_GPS = "run.10.20.30.use.GPS";
	private static final String DEACTIVATE_TTS = "run.10.20.30.deactivate.TTS";

	private static final String MAX_STORED_SESSIONS = "run.10.20.30.max.stored.sessions";
	private static final String STORE_SESSIONS_IN_USER_SPACE = "run.10.20.30.store.sessions.in.user.space";
	private static final String UPLOAD_SETUP = "run.10.20.30.upload.setup";
	private static final String UPLOAD_INTERVAL = "run.10.20.30.upload.interval";
	private static final String LAST_SETUP_UPLOAD = "run.10.20.30.last.setup.upload";
	private static final String USER_MESSAGE = "run.10.20.30.user.message";
	private static final String BEEPER_ON = "run.10.20.30.beeper.on";

	/**
	 * Create a new persistent property handler.
	 * 
	 * @param application The application.
	 */
	public PersistentProperties(Application application) {
		super();
		this.application = application;

		// Generate an id for this app...
		createDeviceId();

		// Load persistent values if saved.
		load();
	}

	/**
	 * Create a new device id.
	 */
	private void createDeviceId() {
		// The result has the form "<Build.ID>-<number>". The number comes from a random long
		// seeded with the current millisecond, so it may carry its own minus sign, as in "X--42".
		deviceId = Long.toString((new Random(System.currentTimeMillis())).nextLong());
		if (Build.ID != null) {
			deviceId = Build.ID+"-"+deviceId;
		}
	}

	/**
	 * Get the number of seconds of the countdown.
	 * 
	 * @return The countdownSec
	 */
	public int getCountdownSec() {
		return countdownSec;
	}

	/**
	 * Set the number of seconds of the countdown.
	 * @param countdownSec The countdownSec to set
	 */
	public void setCountdownSec(int countdownSec) {
		this.countdownSec = countdownSec;
		// Each setter persists at once, writing the full property set again. A batch of N setter
		// calls therefore writes the file N times.
		store();
	}

	/**
	 * Get the number of seconds fast running lasts for.
	 * 
	 * @return The fast time sec
	 */
	public int getFastTimeSec() {
		return fastTimeSec;
	}

	/**
	 * Set the number of seconds fast running lasts for.
	 * @param fastTimeSec The fast running time to set
	 */
	public void setFastTimeSec(int fastTimeSec) {
		this.fastTimeSec = fastTimeSec;
		store();
	}

	/**
	 * Get the number of seconds moderate running lasts for.
	 * 
	 * @return The moderate time seconds
	 */
	public int getModerateTimeSec() {
		return moderateTimeSec;
	}

	/**
	 * Set the number of seconds moderate running lasts for.
	 * 
	 * @param moderateTimeSec The moderate running time to set
	 */
	public void setModerateTimeSec(int moderateTimeSec) {
		this.moderateTimeSec = moderateTimeSec;
		store();
	}

	/**
	 * Get the number of seconds slow running lasts for.
	 * 
	 * @return The slow time sec
	 */
	public int getSlowTimeSec() {
		return slowTimeSec;
	}

	/**
	 * Set the number of seconds slow running lasts for.
	 * 
	 * @param slowTimeSec The slow running time to set
	 */
	public void setSlowTimeSec(int slowTimeSec) {
		this.slowTimeSec = slowTimeSec;
		store();
	}

	/**
	 * Get the number of seconds the pause lasts for.
	 * 
	 * @return The pause time in seconds
	 */
	public int getPauseSec() {
		return pauseSec;
	}

	/**
	 * Set the pause length.
	 * 
	 * @param pauseSec The pause length in minutes
	 */
	public void setPause(int pauseSec) {
		// The argument is in minutes but the field holds seconds, so setPause(2) stores 120.
		// getPauseSec returns seconds, so a value read with it and passed back here is multiplied
		// by 60 again.
		this.pauseSec = pauseSec * 60;
		store();
	}

	/**
	 * Get the number of intervals.
	 * 
	 * @return The number of running cycles
	 */
	public int getIntervals() {
		return intervals;
	}

	/**
	 * Set the number of intervals.
	 * 
	 * @param intervals The number of running cycles
	 */
	public void setIntervals(int intervals) {
		this.intervals = intervals;
		store();
	}

	/**
	 * Get the number of whole sets.
	 * 
	 * @return The number of sets
	 */
	public int getSets() {
		return sets;
	}

	/**
	 * Set the number of sets.
	 * 
	 * @param sets The number of repeat cycles
	 */
	public void setSets(int sets) {
		this.sets = sets;
		store();
	}

	/**
	 * Get the volume.
	 * @return The volume.
	 */
	public int getVolume() {
		return volume;
	}

	/**
	 * Set the volume.
	 * @param volume The volume to set.
	 */
	public void setVolume(int volume) {
		this.volume = volume;
		store();
	}

	/**
	 * Check if vibrate is turned on.
	 * @return The vibrateOn
	 */
	public boolean isVibrateOn() {
		return vibrateOn;
	}

	/**
	 * Set vibrate to on or off.
	 * @param vibrateOn The vibrateOn to set
	 */
	public void setVibrateOn(boolean vibrateOn) {
		this.vibrateOn = vibrateOn;
		store();
	}

	/**
	 * Check if voice is turned on.
	 * @return The voiceOn
	 */
	public boolean isVoiceOn() {
		return voiceOn;
	}

	/**
	 * Set voice to on or off.
	 * @param voiceOn The voiceOn to set
	 */
	public void setVoiceOn(boolean voiceOn) {
		this.voiceOn = voiceOn;
		store();
	}

	/**
	 * Check if GPS use is turned on.
	 * @return The useGPS
	 */
	public boolean isUseGPSOn() {
		return useGPS;
	}

	/**
	 * Set GPS use to on or off.
	 * @param useGPS The useGPS to set
	 */
	public void setUseGPS(boolean useGPS) {
		this.useGPS = useGPS;
		store();
	}

	/**
	 * Check if TTS is deactivated.
	 * @return The deactivateTTS
	 */
	public boolean isTTSDeactivated() {
		return deactivateTTS;
	}

	/**
	 * Set TTS to deactivated or not.
	 * @param deactivateTTS The deactivateTTS to set
	 */
	public void setDeactivateTTS(boolean deactivateTTS) {
		this.deactivateTTS = deactivateTTS;
		store();
	}

	/**
	 * Get locale to use in the UI.
	 * 
	 * @return The locale
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 * Set locale to use in the UI
	 * @param locale The locale to set
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
		store();
	}

	/**
	 * Get the maximum number of recorded logs that should be stored.
	 * 
	 * @return The maximum number of session logs to store.
	 */
	public int getMaxStoredSessions() {
		return maxStoredSessions;
	}

	/**
	 * Set the maximum number of recorded logs to store.
	 * 
	 * @param maxStoredSessions The maximum number of logs to store.
	 */
	public void setMaxStoredSessions(int maxStoredSessions) {
		this.maxStoredSessions = maxStoredSessions;
		store();
	}

	public boolean isSessionsStoredInUserSpace() {
		return storeSessionsInUserSpace;
	}

	public void setSessionsStoredInUserSpace(boolean storeSessionsInUserSpace) {
		this.storeSessionsInUserSpace = storeSessionsInUserSpace;
		store();
	}

	public boolean isUploadSetup() {
		return uploadSetup;
	}

	public void setUploadSetup(boolean uploadSetup) {
		this.uploadSetup = uploadSetup;
		store();
	}

	public long getUploadInterval() {
		return uploadInterval;
	}

	public void setUploadInterval(long uploadInterval) {
		this.uploadInterval = uploadInterval;
		store();
	}

	public long getLastSetupSend() {
		return lastSetupSend;
	}

	public void setLastSetupSend(long lastSetupSend) {
		this.lastSetupSend = lastSetupSend;
		store();
	}

	public String getUserMessage() {
		return userMessage;
	}

	public void setUserMessage(String userMessage) {
		this.userMessage = userMessage;
		store();
	}

	public boolean isBeeperOn() {
		return beeperOn;
	}

	public void setBeeperOn(boolean beeperOn) {
		this.beeperOn = beeperOn;
		store();
	}

	public String getId() {
		return deviceId;
	}

	/**
	 * Store the properties.
	 */
	private void store() {
		Properties props = toProperties();
		FileOutputStream out = null;
		try {

			out = application.openFileOutput(PROP_FILE_NAME, Context.MODE_PRIVATE);
			props.store(out, null);
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	/**
	 * Load the properties.
	 */
	private void load() {
		Properties props = new Properties();
		FileInputStream in = null;
		try {
			in = application.openFileInput(PROP_FILE_NAME);
			props.load(in);
		} catch (IOException e1) {
			// If the file does not exist yet, the open throws FileNotFoundException, which is an
			// IOException. The properties stay empty and every getProperty below returns its
			// default.
			e1.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
				}
			}
		}
		// Parsing runs in this order and stops at the first malformed number. Fields assigned
		// before it keep their loaded values, and the rest keep their initial values.
		try {
			countdownSec = Integer.parseInt(props.getProperty(COUNTDOWN_SEC, "5"));
			fastTimeSec = Integer.parseInt(props.getProperty(FAST_TIME_SEC, "10"));
			maxStoredSessions = Integer.parseInt(props.getProperty(MAX_STORED_SESSIONS, "10"));
			storeSessionsInUserSpace = Boolean.parseBoolean(props.getProperty(STORE_SESSIONS_IN_USER_SPACE, "false"));
			moderateTimeSec = Integer.parseInt(props.getProperty(MODERATE_TIME_SEC, "20"));
			slowTimeSec = Integer.parseInt(props.getProperty(SLOW_TIME_SEC, "30"));
			pauseSec = Integer.parseInt(props.getProperty(PAUSE_SEC, "60"));
			intervals = Integer.parseInt(props.getProperty(INTERVALS, "3"));
			sets = Integer.parseInt(props.getProperty(SETS, "2"));
			volume = Integer.parseInt(props.getProperty(VOLUME, "90")); 
			voiceOn = Boolean.parseBoolean(props.getProperty(VOICE_ON, "true"));
			useGPS = Boolean.parseBoolean(props.getProperty(USE_GPS, "false"));
			deactivateTTS = Boolean.parseBoolean(props.getProperty(DEACTIVATE_TTS, "false"));
			vibrateOn = Boolean.parseBoolean(props.getProperty(VIBRATE_ON, "true"));
			String lang = props.getProperty(LANGUAGE);
			// The locale changes only when both language and country keys are present. Otherwise
			// the initial Locale.US stays.
			if (lang != null) {
				String country = props.getProperty(COUNTRY);
				if (country != null) {
					locale = new Locale(lang, country);
				}
			}
			uploadSetup = Boolean.parseBoolean(props.getProperty(UPLOAD_SETUP, "true"));
			// The default is one day in milliseconds (AlarmManager.INTERVAL_DAY, 86400000). The
			// interval is in ms, matching lastSetupSend.
			uploadInterval = Long.parseLong(props.getProperty(UPLOAD_INTERVAL, Long.toString(AlarmManager.INTERVAL_DAY)));
			lastSetupSend = Long.parseLong(props.getProperty(LAST_SETUP_UPLOAD, "0"));
			userMessage = props.getProperty(USER_MESSAGE, null);
			beeperOn = Boolean.parseBoolean(props.getProperty(BEEPER_ON, "true"));
			deviceId = props.getProperty(ID, deviceId);
			// A stored test id is never kept. It is replaced by a freshly generated one, which the
			// next store() writes back.
			if (TEST_ID.equals(deviceId)) {
				createDeviceId();
			}

		} catch (NumberFormatException t) {
			t.printStackTrace();
		}
	}

	/**
	 * Converts the settings to properties.
	 *
	 * @return the properties
	 */
	public Properties toProperties() {
		Properties props = new Properties();
		
		props.setProperty(PAUSE_SEC, Integer.toString(pauseSec));
		props.setProperty(INTERVALS, Integer.toString(intervals));
		props.setProperty(SETS, Integer.toString(sets));

		props.setProperty(VOLUME, Integer.toString(volume));
		props.setProperty(VOICE_ON, Boolean.toString(voiceOn));
		props.setProperty(VIBRATE_ON, Boolean.toString(vibrateOn));
		props.setProperty(USE_GPS, Boolean.toString(useGPS));
		props.setProperty(DEACTIVATE_TTS, Boolean.toString(deactivateTTS));
		// Locale.US is written as "en" and "US", which load() turns back into the same locale.
		props.setProperty(LANGUAGE, locale.getLanguage());
		props.setProperty(COUNTRY, locale.getCountry());

		props.setProperty(COUNTDOWN_SEC, Integer.toString(countdownSec));
		props.setProperty(FAST_TIME_SEC, Integer.toString(fastTimeSec));
		props.setProperty(MODERATE_TIME_SEC, Integer.toString(moderateTimeSec));
		props.setProperty(SLOW_TIME_SEC, Integer.toString(slowTimeSec));
		props.setProperty(MAX_STORED_SESSIONS, Integer.toString(maxStoredSessions));
		props.setProperty(STORE_SESSIONS_IN_USER_SPACE, Boolean.toString(storeSessionsInUserSpace));
		props.setProperty(UPLOAD_SETUP, Boolean.toString(uploadSetup));
		props.setProperty(UPLOAD_INTERVAL, Long.toString(uploadInterval));
		props.setProperty(LAST_SETUP_UPLOAD, Long.toString(lastSetupSend));
		// Properties rejects null values, so a null message is left out instead of stored. On
		// load, the missing key reads back as null.
		if (userMessage != null) {
			props.setProperty(USER_MESSAGE, userMessage);
		}
		props.setProperty(BEEPER_ON, Boolean.toString(beeperOn));
		
		// deviceId is set by the constructor before any store() can run, so it is not null here.
		props.setProperty(ID, deviceId);

		return props;
	}
	
	/**
	 * Returns the settings as a string.
	 *
	 * @return the settings
	 */
	@Override
	public String toString() {
		return toString(toProperties(), false);
	}

	/**
	 * Returns the settings as JSON.
	 *
	 * @return the settings
	 */
	public String toJson() {
		return toString(toProperties(), true);
	}
	
	/**
	 * Converts properties to a string.
	 *
	 * @param props The properties to convert
	 * @param json Convert to JSON if set, to normal string if not set.
	 * 
	 * @return A string with properties
	 */
	public static String toString(Properties props, boolean json) {
		StringBuilder sb = new StringBuilder();
		if (json) {
			sb.append("{");
		}
		
		boolean first = true;
		// The enumeration order of Properties is not defined. Output order may differ between
		// calls and must not be relied on.
		for (Enumeration<Object> e = props.keys(); e.hasMoreElements(); ) {
			String key = (String) e.nextElement();
			String value = props.getProperty(key);

			if (first) {
				first = false;
			} else {
				// In JSON a comma goes only between entries. The plain form ends every entry,
				// including the last, with ",\n".
				if (json) sb.append(",");
			}
			
			if (json) {
			    // Two entries give output such as {"a": "1","b": "2"}. Every value is written as a
			    // JSON string, including numbers and booleans.
			    sb.append("\"").append(escapeJson(key)).append("\": \"").append(escapeJson(value)).append("\"");
			} else {
	            // Keys and values are written unescaped here, so a value that contains "," or a
	            // newline is not separated from the next entry.
	            sb.append(key).append("=").append(value).append(",\n");
			}
		}
		
		if (json) {
			sb.append("}");
		}

		return sb.toString();
	}

	/**
	 * Escapes characters that would break a JSON string literal.
	 */
	private static String escapeJson(String text) {
		// getProperty on a key from keys() does not return null, so this branch is reached only by
		// other callers.
		if (text == null) {
			return null;
		}
		// Backslashes must be escaped first. Otherwise the backslashes added for quotes and
		// newlines would be doubled again. For example, a"b becomes a\"b, and a\b becomes a\\b.
		return text.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

}
