/*
 * Runs as a bound, foreground service that owns the workout helpers: an interval countdown timer
 * thread, a beeper thread, a partial wake lock and, when the app has GPS turned on, a location
 * handler. onCreate builds and starts them and posts the foreground notification, and onDestroy
 * stops and drops them. Clients bind to get the instance through LocalBinder and then call the
 * delegating methods. Most of those methods do nothing when their helper is null. getActualRepeats
 * turns the recorded location fixes into per-interval speeds by grouping consecutive fixes by
 * running state.
 */
package hba.run_10_20_30;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import hba.run_10_20_30.activities.MainActivity;
import hba.run_10_20_30.datacontainers.Fix;
import hba.run_10_20_30.datacontainers.Fixes;
import hba.run_10_20_30.datacontainers.GpsFix;
import hba.run_10_20_30.datacontainers.Interval;
import hba.run_10_20_30.datacontainers.Repeat;
import hba.run_10_20_30.datacontainers.Repeats;
import hba.run_10_20_30.utils.BeeperThread;
import hba.run_10_20_30.utils.IntervalCountDownTimer;
import hba.run_10_20_30.utils.UpdateLocationListner;
import hba.run_10_20_30.utils.UpdateTimerListner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Run_10_20_30Service extends Service {
	/**
	 * Used as the notification id passed to startForeground.
	 */
	public static final int SERVICE_ID = 1000225;

	private Run_10_20_30App application=null;
	private NotificationManager notificationManager = null;
	/**
	 * Stays null unless GPS is on in the app settings or setUseLocation(true) is called, so
	 * callers must expect location features to be absent.
	 */
	private LocationHandler locationHandler = null;
	private PowerManager.WakeLock wakeLock=null;
	private PowerManager powerManager =null;
	private IntervalCountDownTimer intervalCountDownTimer = null;
	private BeeperThread beeperThread = null;

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets the same LocalBinder, which hands back this service instance directly.
		return binder;
	}

	@Override
	public void onCreate() {
		this.notificationManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);

		application = (Run_10_20_30App) getApplication();

		if (application.isUseGPS()) {
			locationHandler = new LocationHandler(this);
			locationHandler.setUseGPS(true);
			locationHandler.startLocationListner();
		}

		// The timer thread is started here so that a later startTimer call only has to start the
		// countdown itself.
		if (intervalCountDownTimer == null) {
			intervalCountDownTimer = new IntervalCountDownTimer(application);
			intervalCountDownTimer.startThread();
		}

		beeperThread = new BeeperThread(application);
		beeperThread.setVolume(application.getVolume());
		beeperThread.startThread();

		// A partial wake lock keeps the CPU running while the screen is off, so timing, beeps and
		// location keep working. It is released in onDestroy.
		powerManager=(PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "CollectData");
		wakeLock.acquire();

		// Display a notification about us starting. We put an icon in the
		// status bar.
		showNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed. The intent is not
		// read, so a restart goes through onCreate alone.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Each helper is stopped and then set to null, so a delegating call that arrives after
		// destruction does nothing.
		if (beeperThread != null) {
			beeperThread.stopThread();
		}
		beeperThread = null;

		if (intervalCountDownTimer != null) {
			// The countdown is stopped before its thread is stopped.
			intervalCountDownTimer.stopTimer();
			intervalCountDownTimer.stopThread();
		}
		intervalCountDownTimer = null;

		if (wakeLock != null) {
			wakeLock.release();
		}
		wakeLock = null;

		if (locationHandler != null) {
			locationHandler.stopLocationListner();
		}
		locationHandler = null;

		if (notificationManager != null) {
			notificationManager.cancel(R.string.local_service_stopped);
		}
		notificationManager = null;
	}

	// This is the object that receives interactions from clients.
	private final IBinder binder = new LocalBinder();

	/**
	 * Class for clients to access. Because we know this service always runs in
	 * the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Returns the enclosing service, so a bound client calls its methods directly in the same
		 * process.
		 */
		Run_10_20_30Service getService() {
			return Run_10_20_30Service.this;
		}
	}

	/**
	 * Show a notification while this service is running.
	 */
	private void showNotification() {
		CharSequence text = getText(R.string.local_service_started);

		// The PendingIntent to launch our activity if the user selects this
		// notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity.class), 0);

		Notification notification;
		// Before API 11 the notification is built with the old constructor, and setLatestEventInfo
		// is looked up by reflection. Any reflection failure is only logged, and the notification
		// is still posted without that event info.
		if (Build.VERSION.SDK_INT < 11) {
			notification = new Notification(R.drawable.icon, text,
					System.currentTimeMillis());
			Method m;
			try {
				m = notification.getClass().getMethod("setLatestEventInfo",
						Context.class, CharSequence.class, CharSequence.class,
						PendingIntent.class);
				m.invoke(notification, this, getText(R.string.app_name), text,
						contentIntent);
			} catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e) {
				Log.w("Run-10-20-30", "Method not found", e);
			}
		} else {
			String NOTIFICATION_CHANNEL_ID = "my_service";
			String channelName = "My Background Service";
			NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
			chan.setLightColor(Color.BLUE);
			chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(chan);

			notification =
					new Notification.Builder(application.getApplicationContext(), NOTIFICATION_CHANNEL_ID)
							.setSmallIcon(R.drawable.icon)
							.setContentTitle(text)
							.setContentIntent(contentIntent)
							.build();
		}

		// Promotes the service to the foreground with this notification, which makes the system
		// much less likely to kill it during a run.
		startForeground(SERVICE_ID, notification);
	}

	public void attachUpdateTimerListner(UpdateTimerListner listner) {
		if (intervalCountDownTimer != null) {
			intervalCountDownTimer.attachUpdateTimerListner(listner);
		}
	}

	public void deattachUpdateTimerListner(UpdateTimerListner listner) {
		if (intervalCountDownTimer != null) {
			intervalCountDownTimer.deattachUpdateTimerListner(listner);
		}
	}

	public void attachUpdateLocationListner(UpdateLocationListner listner) {
		if (locationHandler != null) {
			locationHandler.attachUpdateLocationListner(listner);
		}
	}

	public void deattachUpdateLocationListner(UpdateLocationListner listner) {
		if (locationHandler != null) {
			locationHandler.deattachUpdateLocationListner(listner);
		}

	}

	public void beep(boolean beep) {
		if (beeperThread != null) {
			beeperThread.beep(beep);
		}
	}

	public void setBeepVolume(int volume) {
		if (beeperThread != null) {
			beeperThread.setVolume(volume);
		}
	}

	public void setVibrateOn(boolean vibrateOn) {
		if (beeperThread != null) {
			beeperThread.setVibrateOn(vibrateOn);
		}
	}

	public boolean isVibrateOn() {
		return beeperThread != null && beeperThread.isVibrateOn();
	}

	/**
	 * Unlike onCreate, this path creates the handler but does not call startLocationListner.
	 * Turning location off stops the listener and drops the handler, after which
	 * getLocationHandlerFixes returns null.
	 */
	public void setUseLocation(boolean selection) {
		if (selection) {
			if (locationHandler == null) {
				locationHandler = new LocationHandler(this);
				locationHandler.setUseGPS(true);
			}
		} else {
			if (locationHandler != null) {
				locationHandler.stopLocationListner();
				locationHandler = null;
			}
		}
	}

	public void startTracking() {
		if (locationHandler != null) {
			locationHandler.startTracking();
		}
	}

	public void stopTracking() {
		if (locationHandler != null) {
			locationHandler.stopTracking();
		}
	}

	public void setRunningState(Run_10_20_30App.RunStates runState) {
		if (locationHandler != null) {
			locationHandler.setRunningState(runState);
		}
	}

	/**
	 * Returns null when location is not in use.
	 */
	public Fixes getLocationHandlerFixes() {
		if (locationHandler != null) {
			return locationHandler.getFixes();
		} else {
			return null;
		}
	}

	public Fixes getActualGpsFixes() {
		Fixes fixes= locationHandler.getFixes();
		fixes.sort();
		return fixes;
	}

	/**
	 * Rebuilds per-interval speeds from the recorded fixes. It walks the sorted fixes, sums leg
	 * distances and closes a segment whenever the running state changes or the last fix is
	 * reached. The segment's speed goes into the slow, moderate or sprint slot of the current
	 * interval. An interval is added to the single Repeat only once all three slots have been
	 * filled. With no handler or no fixes, the Repeats is returned empty.
	 */
	public Repeats getActualRepeats() {
		Repeats actualRepeats = new Repeats(System.currentTimeMillis());
		if (locationHandler == null) {
			return actualRepeats;
		}

		Fixes fixes = locationHandler.getFixes();
		fixes.sort();
		if (fixes.size() == 0) {
			return actualRepeats;
		}

		// Holds the start of the next leg, beginning with the first sorted fix, which also sets
		// the first segment's state and start time.
		Fix lastFix = fixes.get(0);
		Run_10_20_30App.RunStates actualRunningState = lastFix.runningState;
		long actualTick = lastFix.time;

		Interval actualInterval = new Interval(1);
		Repeat actualRepeat = new Repeat(1);

		int intervalNumber = 2;
		double intervalDistance = 0;
		boolean speedSlow = false, speedModerate = false, speedFast = false;
		for (int fixIndex = 1; fixIndex < fixes.size(); fixIndex++) {
			boolean lastLoop = fixIndex == fixes.size() -1;
			Fix actualFix = fixes.get(fixIndex);
			// Fixes that are not GpsFix are skipped, except the final fix, which always closes the
			// last segment.
			if (!(actualFix instanceof GpsFix) && !lastLoop) {
				continue;
			}

			// The leg ending at this fix belongs to the segment it ends, also at a switch.
			intervalDistance += LocationHandler.calculateDistance(lastFix, actualFix);
			lastFix = actualFix;

			boolean segmentSwitch = (actualFix.runningState != actualRunningState) || lastLoop;
			if (segmentSwitch) {
				// For example, a distance of 500 over 120000 ms gives 500 * 3600 / 120000 = 15. If
				// two fixes share a timestamp, dt is 0 and the double division yields an infinite
				// or NaN speed.
				double dt = (actualFix.time - actualTick);//mSec
				float speed = (float) (intervalDistance * 3600.0 / dt);
				switch (actualRunningState) {
					case RUNNING_SLOW: actualInterval.slowSpeed = speed; speedSlow = true; break;
					case RUNNING_MODERATE: actualInterval.moderateSpeed = speed; speedModerate = true; break;
					case RUNNING_SPRINT: actualInterval.fastSpeed = speed; speedFast = true; break;
					// Segments in any other state have their speed discarded, but the distance is
					// still reset below.
					default: break;
				}

				// The next segment starts at the fix that ended this one.
				actualRunningState = actualFix.runningState;
				actualTick = actualFix.time;
				// If a state comes back before all three are seen, its later speed overwrites the
				// earlier one in the same interval.
				if (speedSlow && speedModerate && speedFast) {
					actualRepeat.add(actualInterval);
					actualInterval = new Interval(intervalNumber);
					intervalNumber++;
					intervalDistance = 0;
					speedSlow = false;
					speedModerate = false;
					speedFast = false;
				} else {
					// The distance restarts for the next segment, but the partly filled interval
					// is kept.
					intervalDistance = 0;
				}
			}
		}

		// An interval still missing a speed when the loop ends is dropped, so the Repeat holds
		// only complete intervals.
		actualRepeats.add(actualRepeat);

		return actualRepeats;
	}

	/**
	 * Treats a speed of exactly 0 as unset.
	 */
	private boolean allSpeedsSet(Interval interval) {
		if  (interval.fastSpeed != 0 &&
				interval.moderateSpeed != 0 &&
				interval.slowSpeed != 0) {
			return true;
		}
		return false;
	}

	public void startTimer() {
		if (intervalCountDownTimer != null) {
			intervalCountDownTimer.startTimer();
		}
	}

	public void stopTimer() {
		if (intervalCountDownTimer != null) {
			intervalCountDownTimer.stopTimer();
		}
	}
}
