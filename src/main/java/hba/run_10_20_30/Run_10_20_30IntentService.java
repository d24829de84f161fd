/*
 * A bound-only service: it owns an IntervalCountDownTimer and a BeeperThread, both started in
 * onCreate with the application object and stopped in onDestroy, and it shows a notification that
 * opens MainActivity while it lives. Clients bind, take the instance from LocalBinder.getService
 * and call methods that delegate to those two threads. onHandleIntent has an empty body, so
 * intents sent with startService do nothing.
 */
package hba.run_10_20_30;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import hba.run_10_20_30.activities.MainActivity;
import hba.run_10_20_30.utils.BeeperThread;
import hba.run_10_20_30.utils.IntervalCountDownTimer;
import hba.run_10_20_30.utils.UpdateTimerListner;

import java.lang.reflect.InvocationTargetException;

public class Run_10_20_30IntentService extends IntentService
{
	public class LocalBinder extends Binder
	{
		/**
		 * Package-private; it returns the enclosing service and works only for binding within the
		 * same process.
		 */
		Run_10_20_30IntentService getService() {
			return Run_10_20_30IntentService.this;
		}
	}

	/**
	 * The same binder instance is returned on every bind.
	 */
	private final IBinder binder = new LocalBinder(); 
	private NotificationManager notificationManager; 
	private IntervalCountDownTimer intervalCountDownTimer = null;
	private Run_10_20_30App application;
	private BeeperThread beeperThread = null;
	
	public Run_10_20_30IntentService()
	{
		super("Run 10-20-30 IntentService");
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onCreate()
	{
		super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		application = (Run_10_20_30App) getApplication();

		// The timer is created only once per service instance, and its thread is started right
		// after.
		if (intervalCountDownTimer == null)
		{
			intervalCountDownTimer = new IntervalCountDownTimer(application);
			intervalCountDownTimer.startThread();
		}

		beeperThread = new BeeperThread(application);
		beeperThread.startThread();
		
        // Display a notification
        showNotification();
        
        Toast.makeText(this, "Run 10-20-30 Service Created", Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Stops the beeper, then stops the timer before its thread; all three assume onCreate has
		// run.
		beeperThread.stopThread();
		intervalCountDownTimer.stopTimer();
		intervalCountDownTimer.stopThread();
		
		// The string resource id doubles as the notification id used in notify, so this cancel
		// removes that notification.
		notificationManager.cancel(R.string.local_service_started);

	    Toast.makeText(this, "Run 10-20-30 Service Stopped", Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
	}
	
	public void attachUpdateTimerListner(UpdateTimerListner inputTimerListner)
	{
		if (intervalCountDownTimer != null)
		{
			intervalCountDownTimer.attachUpdateTimerListner(inputTimerListner);
		}
	}

	public void deattachUpdateTimerListner(UpdateTimerListner inputTimerListner)
	{
		if (intervalCountDownTimer != null)
		{
			intervalCountDownTimer.deattachUpdateTimerListner(inputTimerListner);
		}
	}

	public void beep(boolean tripleBeep)
	{
		// No null check here, unlike the listener methods, so this and the timer calls below rely
		// on onCreate having created the threads.
		this.beeperThread.beep(tripleBeep);
	}

	public void setVibrateOn(boolean newValue)
	{
		this.beeperThread.setVibrateOn(newValue);
	}

	public void startTimer()
	{
		this.intervalCountDownTimer.startTimer();
	}

	public void stopTimer()
	{
		this.intervalCountDownTimer.stopTimer();
	}

	@SuppressWarnings("deprecation")
	private void showNotification()
	{
        // Same text for the ticker and the expanded notification
        CharSequence text = getText(R.string.local_service_started);

        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);
        Notification notification = null;
        
        // Below API 11 there is no Notification.Builder, so the old constructor is used; if the
        // reflective call fails, the exception is only logged and the notification is posted
        // without its expanded text.
        if (Build.VERSION.SDK_INT < 11)
        {
        	notification = new Notification(R.drawable.icon, text,
                    System.currentTimeMillis());
        	// setLatestEventInfo is looked up by reflection
        	try
        	{
        		notification.getClass()
        			.getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class)
        			.invoke(notification, this, getText(R.string.app_name), text, contentIntent);
        	}
        	catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
        	{
        		Log.w("Run-10-20-30", "Method not found", e);
        	}
        }
        else
        {
        	Notification.Builder n = new Notification.Builder(application.getApplicationContext())
		        .setSmallIcon(R.drawable.icon).setContentTitle(text)
		        .setContentIntent(contentIntent);
        	notification = n.build();
        }
        
        // Posted under the same id that onDestroy cancels.
        notificationManager.notify(R.string.local_service_started, notification);

	}
}
