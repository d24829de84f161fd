/*
 * Binds to Run_10_20_30Service and forwards run settings, timer control, beeps and speech to it,
 * falling back to PersistentProperties for reads and writes while it is not bound. init runs from
 * onCreate, and the initialized flag keeps it from running twice. It sets up the crash handler,
 * the binding, the stored settings, a main-looper Handler and a setup sender thread. Timer
 * listeners registered before the binding completes are queued and attached in onServiceConnected.
 * Text-to-speech is created in initTextToSpeech, marked usable in onInit and used by say. onExit
 * tears down speech, the binding and the registered activities, and clears the flag so init can
 * run again.
 */
package hba.run_10_20_30;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import hba.run_10_20_30.datacontainers.Fixes;
import hba.run_10_20_30.datacontainers.Repeats;
import hba.run_10_20_30.utils.PersistentProperties;
import hba.run_10_20_30.utils.UpdateTimerListner;
import hba.run_10_20_30.utils.web.SetupSenderThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

public class Run_10_20_30App extends Application implements TextToSpeech.OnInitListener
{
	private boolean initialized = false;
	
	/**
	 * Message "what" codes for the Handler returned by getHandler: SAY_SOMETHING expects a String
	 * in obj, and SHORT_BEEP ignores obj.
	 */
	public static final int SAY_SOMETHING = 57635;
	public static final int SHORT_BEEP = 57636;
	/**
	 * Run phases; setRunningState passes each one on to the bound service as well.
	 */
	public enum RunStates { STOPPED, BEFORE_START, RUNNING_SLOW, RUNNING_MODERATE, RUNNING_SPRINT, PAUSE }
	
	/**
	 * Static, so it outlives any one activity. Entries are only added here, and onExit finishes
	 * every one of them and empties the list.
	 */
	private static ArrayList< Activity > activities = new ArrayList< Activity > ();
	/**
	 * Built on the main looper, so messages posted from any thread, including the one-second sleep
	 * before speech, run on the main thread.
	 */
	private Handler myHandler;
	
	private RunStates runningState;
	/**
	 * Remaining intervals and sets of the current run: loaded from properties in init and by the
	 * reset methods, and counted down by decActInterval and decActualSet.
	 */
	private int actualInterval;
	private int actualSet;
	
	PersistentProperties properties;
	private CrashHandler crashHandler;
	
	/**
	 * Null until onServiceConnected, and again after a disconnect or onExit; every forwarding
	 * method checks it, so calls made while unbound are dropped or fall back to properties.
	 */
	private Run_10_20_30Service boundRun_10_20_30Service = null;
	private ServiceConnection serviceConnection = null;
	
	private AudioManager audioManager = null;
	
	private TextToSpeech textToSpeech = null;
	/**
	 * textToSpeechReady is set only by onInit once a language is accepted; textToSpeechSetup makes
	 * say apply the stored locale only on its first spoken call.
	 */
	private boolean textToSpeechReady = false;
	private boolean textToSpeechSetup = false;

	@SuppressWarnings("unused")
	private long intervalStartTime = 0;
	@SuppressWarnings("unused")
	private long intervalTime = 0;
	@SuppressWarnings("unused")
	private boolean hasFirstLocation = false;

	/**
	 * Listeners handed to attachUpdateTimerListner while unbound; they are drained in
	 * onServiceConnected.
	 */
	ArrayList< UpdateTimerListner > timerListnersToBeAttached = new ArrayList< UpdateTimerListner > ();

	@Override
	public void onCreate()
	{
		super.onCreate();
		init();
	}
	
	private class MyServiceConnection implements ServiceConnection
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cast holds only when the service returns its LocalBinder, that is, for a binding
			// within the same process.
			boundRun_10_20_30Service = ((Run_10_20_30Service.LocalBinder) service).getService();
			if (timerListnersToBeAttached.size() > 0)
			{
				for (UpdateTimerListner listner : timerListnersToBeAttached)
				{
					boundRun_10_20_30Service.attachUpdateTimerListner(listner);
				}
				// Cleared after draining, so a later reconnect does not attach the same listeners
				// a second time.
				timerListnersToBeAttached.clear();
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			boundRun_10_20_30Service = null;
		}
	}


	
	public void init()
	{
		if (initialized == false)
		{
			crashHandler = new CrashHandler(this);
			crashHandler.setWriteReportLocal(true);
			
			serviceConnection = new MyServiceConnection();
			// BIND_AUTO_CREATE creates the service if it is not running. A false result only shows
			// a toast, and the service field stays null, so every later call takes its unbound
			// path.
			boolean bfound = bindService(new Intent(this, Run_10_20_30Service.class), serviceConnection, Context.BIND_AUTO_CREATE);
			if (bfound == false)
			{
		        Toast.makeText(this, "Run 10-20-30 App failed to bind service", Toast.LENGTH_LONG).show();
			}
			// Must exist before the lines below, which read the interval and set counts from it.
			properties = new PersistentProperties(this);
			
			if (audioManager == null)
			{
				audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			}
			
			runningState = RunStates.STOPPED;

			actualInterval = properties.getIntervals();
			actualSet = properties.getSets();
			
			myHandler = new Handler(Looper.getMainLooper())
			{
	            @Override
	            public void handleMessage(Message inputMessage)
	            {
	                // The text to speak, if any
	                Object message = inputMessage.obj;
	                switch (inputMessage.what)
	                {
	                   case Run_10_20_30App.SAY_SOMETHING:
	                   {
	                       // A null or non-String payload is ignored, so nothing is beeped or
	                       // spoken.
	                       if (message != null && message instanceof java.lang.String)
	                       {
	               			   // Triple beep first; when the beeper is on, the one-second sleep
	               			   // lets the beep finish before the speech is queued.
	               			   beep(true);
	               			   if (isBeeperOn() == true)
	               			   {// wait as long as the beep does
	               				   try
	               				   {
	               					   Thread.sleep(1000);
	               				   }
	               				   catch (InterruptedException e)
	               				   {
	               				   }
	               			   }
	               			   say((String)message);
	                       }
	                	   break;
	                   }
	                   case Run_10_20_30App.SHORT_BEEP:
	                   {
           					beep(false);
	                	   break;
	                   }
	                   default:
	                   {
	                       super.handleMessage(inputMessage);
	                   }
	                }
	            }
			};
		
			new SetupSenderThread(this).startThread();

			initialized = true;
		}
	}
	
	public void onExit()
	{
		// Speech is shut down before unbinding, and the activities are finished last.
		stopTextToSpeech();
		
		if (boundRun_10_20_30Service != null)
		{
			boundRun_10_20_30Service = null;
		}
		if (serviceConnection != null)
		{
			// A non-null connection means init bound it; it is unbound once and then nulled, so a
			// second onExit skips this.
			unbindService(serviceConnection);
		}
		serviceConnection = null;
		
		// Finishes every activity registered through addActivity, then empties the static list.
		for(Activity activity: activities)
		{
			activity.finish();
		}
		activities.clear();
		
		initialized = false;
	}
	
	public Handler getHandler()
	{
		return myHandler;
	}
	
	public void addActivity(Activity a)
	{
		activities.add(a);
	}
	
	public void setVibrateOn(boolean v)
	{
		properties.setVibrateOn(v);
		if (boundRun_10_20_30Service != null)
		{
			boundRun_10_20_30Service.setVibrateOn(v);
		}
	}
	
	/**
	 * The service's value wins while bound; otherwise the stored setting is returned.
	 */
	public boolean isVibrateOn()
	{
		if (boundRun_10_20_30Service != null)
		{
			return boundRun_10_20_30Service.isVibrateOn();
		}
		return properties.isVibrateOn();
	}
	
	public void setVoiceOn(boolean v)
	{
		properties.setVoiceOn(v);
	}
	
	public boolean isVoiceOn()
	{
		return properties.isVoiceOn();
	}
	
	public void setSessionsStoredInUserSpace(boolean v)
	{
		properties.setSessionsStoredInUserSpace(v);
	}
	
	public boolean isSessionsStoredInUserSpace()
	{
		return properties.isSessionsStoredInUserSpace();
	}
	
	public void setUseGps(boolean v)
	{
		properties.setUseGPS(v);
		if (boundRun_10_20_30Service != null)
		{
			boundRun_10_20_30Service.setUseLocation(v);
		}
	}
	
	public boolean isUseGPS()
	{
		return properties.isUseGPSOn();
	}
	
	/**
	 * Null when storing fixes is switched off or the service is not bound.
	 */
	public Fixes getRunnedGpsFixes()
	{
		if (properties.storeGpsFixes())
		{
			if (boundRun_10_20_30Service != null)
			{
				return boundRun_10_20_30Service.getActualGpsFixes();
			}
		}
		return null;
	}
	
	public Repeats getRunnedRepeats()
	{
		// While unbound, a new Repeats built from the current time is returned in place of null.
		if (boundRun_10_20_30Service == null)
		{
			return new Repeats(System.currentTimeMillis());
		}
		return boundRun_10_20_30Service.getActualRepeats();
	}

	public void setDeactivateTTS(boolean v)
	{
		properties.setDeactivateTTS(v);
	}

	public boolean isTTSDeactivated()
	{
		return properties.isTTSDeactivated();
	}
	
	public RunStates getRunningState()
	{
		return runningState;
	}

	public void setRunningState(RunStates r)
	{
		// Timestamps are reset only on an actual change; setting the same state again keeps the
		// running interval's start.
		if (r != runningState) // starts new interval
		{
			intervalStartTime = intervalTime = System.currentTimeMillis();
		}
		runningState = r;
		if (boundRun_10_20_30Service != null)
		{
			boundRun_10_20_30Service.setRunningState(r);
		}
	}

	public int getMaxStoredSessions()
	{
		return properties.getMaxStoredSessions();
	}

	public void setMaxStoredSessions(int v)
	{
		properties.setMaxStoredSessions(v);
	}

	public long getCountdownMs()
	{
		// Seconds to milliseconds, e.g. 10 s gives 10000 ms; the three methods below scale the
		// same way.
		return properties.getCountdownSec()*1000;
	}
	public int getCountdownSec()
	{
		return properties.getCountdownSec();
	}
	public void setCountdownSec(int v)
	{
		properties.setCountdownSec(v);
	}
	public long getFastTimeMs()
	{
		return properties.getFastTimeSec()*1000;
	}
	public int getFastTimeSec()
	{
		return properties.getFastTimeSec();
	}
	public void setFastTimeSec(int v)
	{
		properties.setFastTimeSec(v);
	}
	public long getModerateTimeMs()
	{
		return properties.getModerateTimeSec()*1000;
	}
	public int getModerateTimeSec()
	{
		return properties.getModerateTimeSec();
	}
	public void setModerateTimeSec(int v)
	{
		properties.setModerateTimeSec(v);
	}
	public long getSlowTimeMs()
	{
		return properties.getSlowTimeSec()*1000;
	}
	public int getSlowTimeSec()
	{
		return properties.getSlowTimeSec();
	}
	public void setSlowTimeSec(int v)
	{
		properties.setSlowTimeSec(v);
	}

	public boolean isBeeperOn()
	{
		return properties.isBeeperOn();
	}

	public void setBeeperOn(boolean newState)
	{
		properties.setBeeperOn(newState);
	}

	public int getPauseSec()
	{
		return properties.getPauseSec();
	}

	public void setPause(int newValue)
	{
		properties.setPause(newValue);
	}

	public int getVolume()
	{
		return properties.getVolume();
	}

	public void setVolume(int v)
	{
		properties.setVolume(v);
		if (boundRun_10_20_30Service != null)
		{
			boundRun_10_20_30Service.setBeepVolume(v);
		}
		if (audioManager != null)
		{
			int streamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Maps the 0-100 setting onto the music stream's range, e.g. a maximum of 15 and a
			// volume of 60 give 15*60/100 = 9; multiplying first keeps integer division from
			// truncating to 0.
			streamVolume = streamVolume * properties.getVolume()/100;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0);
		}
	}

	public int getIntervals()
	{
		return properties.getIntervals();
	}

	/**
	 * Unlike setSets, this leaves actualInterval as it is until resetActualInterval is called.
	 */
	public void setIntervals(int newValue)
	{
		properties.setIntervals(newValue);
	}

	public int getActualInterval()
	{
		return actualInterval;
	}
	
	public void resetActualInterval()
	{
		actualInterval = properties.getIntervals();
	}

	public void decActInterval()
	{
		actualInterval--;
	}

	public int getSets()
	{
		return properties.getSets();
	}

	public void setSets(int newValue)
	{
		properties.setSets(newValue);
		// A new set count restarts the remaining-set counter at once.
		resetActualSet();
	}

	public int getActualSet()
	{
		return actualSet;
	}
	
	public void resetActualSet()
	{
		actualSet = properties.getSets();
	}

	public void decActualSet()
	{
		actualSet--;
	}

	public Locale getActLocale()
	{
		return properties.getLocale();
	}

	public void setActLocale(Locale v)
	{
		properties.setLocale(v);
	}

	public boolean isUploadSetup()
	{
		return properties.isUploadSetup();
	}

	public void setUploadSetup(boolean v)
	{
		properties.setUploadSetup(v);
	}	

	public long getUploadInterval()
	{
		return properties.getUploadInterval();
	}

	public void setUploadInterval(long v)
	{
		properties.setUploadInterval(v);
	}

	public long getLastSetupSend()
	{
		return properties.getLastSetupSend();
	}

	public void setLastSetupSend(long v)
	{
		properties.setLastSetupSend(v);
	}
	
	public String getId()
	{
		return properties.getId();
	}
	
	public String getUserMessage()
	{
		return properties.getUserMessage();
	}

	public void setUserMessage(String v)
	{
		properties.setUserMessage(v);
	}
	
	/* returns all Settings of application */
	public Properties getSetup()
	{
		return properties.toProperties();
	}

	public void beep(boolean tripleBeep)
	{
		if (boundRun_10_20_30Service != null)
		{
			this.boundRun_10_20_30Service.beep(tripleBeep);
		}
	}

	public void startTimer()
	{
		if (boundRun_10_20_30Service != null)
		{
			this.boundRun_10_20_30Service.startTimer();
		}
	}

	public void stopTimer()
	{
		if (boundRun_10_20_30Service != null)
		{
			this.boundRun_10_20_30Service.stopTimer();
		}
	}
	
	public void startTracking()
	{
		if (boundRun_10_20_30Service != null)
		{
			intervalStartTime = intervalTime = System.currentTimeMillis();
			this.boundRun_10_20_30Service.startTracking();
		}
	}
	
	public void say(int resId)
	{
		say(getString(resId));
	}
	
	public void say(String msg)
	{
		// Speaks only when the engine exists, onInit marked it ready and voice is on; otherwise
		// the message is dropped.
		if (this.textToSpeech != null && this.textToSpeechReady && properties.isVoiceOn())
		{
			if (textToSpeechSetup == false)
			{
				textToSpeechSetup = true;
				textToSpeech.setLanguage(properties.getLocale());
		
		        HashMap<String, String> myHashAlarm = new HashMap<String, String>();
		        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_ALARM));
			}
			
			properties.getVolume();
			if (msg != null)
			{
				// QUEUE_ADD appends, so back-to-back messages play in order instead of cutting
				// each other off.
				textToSpeech.speak(msg, TextToSpeech.QUEUE_ADD, null);
			}
		}
	}

	/**
	 * resultCode comes from a voice-data check. On a pass, the engine is created with this object
	 * as its listener, so onInit follows later; otherwise the data installer is launched. Nothing
	 * happens when TTS is deactivated.
	 */
	public void initTextToSpeech(int resultCode)
	{
		if (isTTSDeactivated()) return;
		if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
		{
			textToSpeech = new TextToSpeech(this, this);
		}
		else					
		{
	        Intent installIntent = new Intent();
	        installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
	        // NEW_TASK is needed because startActivity is called from the Application context, not
	        // from an activity.
	        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        this.startActivity(installIntent);
		}
	}
	
	public void stopTextToSpeech()
	{
		if (textToSpeech != null)
		{
			textToSpeech.stop();			
			textToSpeech.shutdown();
			// Nulled after shutdown so that say skips it even though textToSpeechReady stays set.
			textToSpeech = null;
		}
	}

	public void attachUpdateTimerListner(UpdateTimerListner timerListner)
	{
		if (boundRun_10_20_30Service != null)
		{
			this.boundRun_10_20_30Service.attachUpdateTimerListner(timerListner);
		}
		else
		{// wait until service is up
			// Attached in onServiceConnected once the binding completes.
			timerListnersToBeAttached.add(timerListner);
		}
	}

	/**
	 * While unbound this takes the listener out of the queue, so it is not attached when the
	 * service connects.
	 */
	public void deattachUpdateTimerListner(UpdateTimerListner timerListner)
	{
		if (boundRun_10_20_30Service != null)
		{
			this.boundRun_10_20_30Service.deattachUpdateTimerListner(timerListner);
		}
		else
		{
			timerListnersToBeAttached.remove(timerListner);
		}
	}
	
	@Override
	public void onInit(int status)
	{
		// Tries the stored locale first and falls back to Locale.US; e.g. a stored locale
		// returning LANG_NOT_SUPPORTED is retried as US, and speech becomes ready only if that is
		// accepted.
		if(status == TextToSpeech.SUCCESS)
		{
	       try
	       {
	    	   int result = textToSpeech.setLanguage(properties.getLocale());
	    	   if (result == TextToSpeech.LANG_MISSING_DATA ||
	    		   result == TextToSpeech.LANG_NOT_SUPPORTED)
	    	   {
               Log.e("TTS", "This Language is not supported");		
               result = textToSpeech.setLanguage(Locale.US);
               if (result == TextToSpeech.LANG_MISSING_DATA ||
 	    			   result == TextToSpeech.LANG_NOT_SUPPORTED)
               {	
                   Log.e("TTS", "Failed to set-up Text To Speech");
                   Toast.makeText(this, "Failed to set-up Text To Speech", Toast.LENGTH_LONG).show();
               }
               else
               {
            	   textToSpeechReady = true;
               }
	    	   }
	    	   else
	    	   {
	    		   textToSpeechReady = true;
	    	   }
	       }
	       catch( IllegalArgumentException e )
	       {
	    	   // setLanguage threw, so say stays disabled until onInit succeeds again.
	    	   textToSpeechReady = false;
	           Log.e("TTS", "Failed to set-up Text To Speech. Error: "+e.getMessage());
               Toast.makeText(this, "Failed to set-up Text To Speech. Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
	       }
        }
       else
       {
           // A failed init leaves textToSpeechReady false, so say keeps dropping messages.
           Log.e("TTS", "Text To Speech did not init. correctly");
       }
	}
}
