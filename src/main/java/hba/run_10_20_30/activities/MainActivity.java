/*
 * Shows the interval-run settings, lets the user edit them, and starts or stops runs through the
 * shared Run_10_20_30App object. onCreate wires each view to listeners that write settings
 * straight into the application. It also starts a TTS data check, whose result returns in
 * onActivityResult, and registers this activity as the timer listener. Timer updates arrive as
 * messages on a main-looper handler and end in updateTimerListner, which refreshes the countdown,
 * interval and set labels. The start/stop button calls setButtonState, which switches between
 * STOPPED and BEFORE_START and stops or starts the timer and tracking.
 */
package hba.run_10_20_30.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import hba.run_10_20_30.R;
import hba.run_10_20_30.Run_10_20_30App;
import hba.run_10_20_30.Run_10_20_30App.RunStates;
import hba.run_10_20_30.utils.UpdateTimerListner;
import hba.run_10_20_30.utils.UpdateTimerMessage;

import java.text.DecimalFormat;

/**
 * Main screen. The timer side gets this activity's main-looper handler through getTimerHandler and
 * posts UPDATE_TIMER_ACTIVITIES messages to it, so all view updates run on the UI thread.
 */
public class MainActivity extends Activity implements UpdateTimerListner
{
	// TTS handle
	private static final int MY_TTS_DATA_CHECK_CODE = 61731;

	//
	// -- Constants --
	//
	// Timer Message to mainHandler
	public static final int UPDATE_TIMER_ACTIVITIES = 61732;

	//
	// -- Members --
	//
	// Pointer to main application
	private Run_10_20_30App application = null;
	// Main Menu bar
	private Menu mainMenu = null;
	// Ui belongings
	private DecimalFormat speedFormat = new DecimalFormat("0.0 Km/h");
	private DecimalFormat distanceFormat = new DecimalFormat("0.000 Km");

	// Main screen
	private TextView mainChronometer;
	private Button startStopButton;
	private SeekBar intervalSeekBar;
	private SeekBar setsSeekBar;
	private SeekBar pauseSeekBar;
	private SeekBar volumeSeekBar;
	private ImageButton setupButton;

	private TextView intervalTextView;
	private TextView repeatTextView;
	private TextView pauseTextView;
	private TextView volumeTextView;
	private CheckBox vibrateCheckBox;
	private CheckBox voiceCheckBox;
	private CheckBox beepCheckBox;
	private CheckBox gpsCheckBox;
	private TextView interval;
	private TextView set;

	// Handler
	private Handler myHandler;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView adds content, otherwise Android
		// throws an AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.main);
		// The application is initialised and this activity is attached as timer listener before
		// myHandler is built at the end of this method, so getTimerHandler returns null until
		// onCreate finishes.
		application = ((Run_10_20_30App) getApplication());
		application.init();
		application.attachUpdateTimerListner(this);
		application.addActivity(this);

		// Set locale
		Resources resource = this.getResources();
		Configuration conf = resource.getConfiguration();
		DisplayMetrics disp = resource.getDisplayMetrics();
		// The application's chosen locale is pushed into the resource configuration, so the
		// getString calls below resolve against it.
		conf.locale = application.getActLocale();
		resource.updateConfiguration(conf, disp);

		// Check for TTS
		Intent checkIntent = new Intent();
		// If no installed activity handles the check intent, startActivityForResult throws
		// ActivityNotFoundException, a RuntimeException. The catch then marks TTS as deactivated,
		// which disables the voice checkbox further down.
		try
		{
			checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			startActivityForResult(checkIntent, MY_TTS_DATA_CHECK_CODE);
		}
		catch (RuntimeException e)
		{
			application.setDeactivateTTS(true);
		}

		// Setup
		setupButton = (ImageButton) findViewById(R.id.setup_button);
		setupButton.setOnClickListener(new OnSetupClick());
		findViewById(R.id.statistics_button).setOnClickListener(new OnStatisticsClick());

		// Start/Stop
		startStopButton = (Button) findViewById(R.id.start_button);
		startStopButton.setOnClickListener(new OnStartStopClick());
		interval = (TextView) findViewById(R.id.interval_text);
		set = (TextView) findViewById(R.id.set_text);
		// When the activity is recreated during a run, the button shows Stop in red and the labels
		// show the remaining counts instead of 0.
		if (application.getRunningState() == RunStates.STOPPED)
		{
			startStopButton.setBackgroundColor(Color.GREEN);
			startStopButton.setText(R.string.start);
			interval.setText(getString(R.string.interval) + " 0");
			set.setText(getString(R.string.set) + " 0");
		}
		else
		{
			startStopButton.setBackgroundColor(Color.RED);
			startStopButton.setText(R.string.stop);
			interval.setText(getString(R.string.interval) + " " + getIntervalCount());
			set.setText(getString(R.string.set) + " " + getSetCount());
		}

		mainChronometer = (TextView) findViewById(R.id.main_chronometer);

		intervalSeekBar = (SeekBar) findViewById(R.id.interval_seekBar);
		setsSeekBar = (SeekBar) findViewById(R.id.repeat_seekBar);
		pauseSeekBar = (SeekBar) findViewById(R.id.pause_seekBar);
		volumeSeekBar = (SeekBar) findViewById(R.id.volume_seekBar);

		OnSeekBarsChange seekBarsChange = new OnSeekBarsChange();
		intervalSeekBar.setOnSeekBarChangeListener(seekBarsChange);
		setsSeekBar.setOnSeekBarChangeListener(seekBarsChange);
		pauseSeekBar.setOnSeekBarChangeListener(seekBarsChange);
		volumeSeekBar.setOnSeekBarChangeListener(seekBarsChange);

		intervalTextView = (TextView) findViewById(R.id.interval_textView);
		repeatTextView = (TextView) findViewById(R.id.repeat_textView);
		pauseTextView = (TextView) findViewById(R.id.pause_textView);
		volumeTextView = (TextView) findViewById(R.id.volume_textView);

		OnCheckBoxChange checkBoxChange = new OnCheckBoxChange();
		vibrateCheckBox = (CheckBox) findViewById(R.id.vibrate_checkBox);
		vibrateCheckBox.setChecked(application.isVibrateOn());
		vibrateCheckBox.setOnCheckedChangeListener(checkBoxChange);
		voiceCheckBox = (CheckBox) findViewById(R.id.voice_checkBox);
		// With TTS deactivated the voice box is forced off and gets no listener, so the voice
		// setting cannot be changed from this screen.
		if (application.isTTSDeactivated())
		{
			voiceCheckBox.setChecked(false);
			voiceCheckBox.setEnabled(false);
		}
		else
		{
			voiceCheckBox.setChecked(application.isVoiceOn());
			voiceCheckBox.setOnCheckedChangeListener(checkBoxChange);
		}
		beepCheckBox = (CheckBox) findViewById(R.id.beep_checkBox);
		beepCheckBox.setChecked(application.isBeeperOn());
		beepCheckBox.setOnCheckedChangeListener(checkBoxChange);
		gpsCheckBox = (CheckBox) findViewById(R.id.gps_checkBox);
		gpsCheckBox.setChecked(application.isUseGPS());
		gpsCheckBox.setOnCheckedChangeListener(checkBoxChange);

		//
		// Initialize handler to UI updates
		//
		myHandler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				Object obj = msg.obj;
				// check if we have a message to run
				switch (msg.what)
				{
				// handle message: update timer display
				case UPDATE_TIMER_ACTIVITIES:
					// Only UpdateTimerMessage payloads are applied. A message with this code but
					// another payload is dropped without any effect.
					if (obj != null && obj instanceof UpdateTimerMessage)
					{
						UpdateTimerMessage timerMessage = (UpdateTimerMessage) obj;
						updateTimerListner(timerMessage.seconds, timerMessage.interval, timerMessage.set, timerMessage.state);
					}
					break;
				default:
					// Any other message code falls through to the default Handler behaviour.
					super.handleMessage(msg);
				}
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		mainMenu = menu;
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// These two menu entries open the same screens as the setup and statistics buttons.
		switch (item.getItemId())
		{
		case R.id.menuItemSetup:
			// setup activity
			Intent setupOption = new Intent(getApplicationContext(), SetupActivity.class);
			startActivity(setupOption);
			return true;
		case R.id.menuItemStatistics:
			// statistics activity
			Intent myIntent = new Intent(getApplicationContext(), ActuelStatisticsActivity.class);
			startActivity(myIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the TTS data check started in onCreate is handled here. Its result code is passed
		// on to the application, which decides whether voice output can be used.
		if (requestCode == MY_TTS_DATA_CHECK_CODE)
		{
			// hand TTS check result to application
			application.initTextToSpeech(resultCode);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Runs each time the screen becomes visible, so values changed elsewhere are shown again.
		// setProgress calls onProgressChanged when the value changes, which refreshes the label
		// and writes the value back to the application.
		intervalSeekBar.setProgress(application.getIntervals());
		setsSeekBar.setProgress(application.getSets());
		// The pause is held in seconds but the bar counts minutes, with integer division: 300 s
		// gives 5, and 90 s gives 1.
		pauseSeekBar.setProgress(application.getPauseSec() / 60);
		// Volume is held as 0–100 and the bar as 0–10: a volume of 70 gives 7.
		volumeSeekBar.setProgress(application.getVolume() / 10);
	}

	@Override
	protected void onDestroy()
	{
		application.onExit();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is consumed. Instead of the default finish, application.onExit is called,
		// and returning true stops any further handling of the key.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			application.onExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void updateTimerListner(int sec, int intervalCounter, int setCounter, RunStates runningState)
	{
		// Called on the UI thread through myHandler. sec is shown as a plain number.
		mainChronometer.setText("" + sec);
		interval.setText(getString(R.string.interval) + " " + intervalCounter);
		set.setText(getString(R.string.set) + " " + setCounter);
		// Only STOPPED changes the button back to green Start. Any other state leaves it as it is,
		// so the timer side can end a run and the button follows.
		if (runningState == RunStates.STOPPED)
		{
			startStopButton.setBackgroundColor(Color.GREEN);
			startStopButton.setText(R.string.start);
		}
	}

	/**
	 * getter of the handler from the timer side
	 */
	@Override
	public Handler getTimerHandler()
	{
		return myHandler;
	}

	/**
	 * Shows the given interval text, or the remaining interval count when null.
	 * 
	 * @param strInterval
	 */
	private void setIntervalText(String strInterval)
	{
		// A null argument shows the computed remaining count. Any other string is shown as given,
		// as setButtonState does with "0".
		if (strInterval == null)
		{
			int counter = getIntervalCount();
			interval.setText(getString(R.string.interval) + " " + counter);
		}
		else
		{
			interval.setText(getString(R.string.interval) + " " + strInterval);
		}
	}

	/**
	 * Shows the given set text, or the remaining set count when null.
	 * 
	 * @param strSet
	 */
	private void setSetText(String strSet)
	{
		if (strSet == null)
		{
			int counter = getSetCount();
			set.setText(getString(R.string.set) + " " + counter);
		}
		else
		{
			set.setText(getString(R.string.set) + " " + strSet);
		}
	}

	private int getIntervalCount()
	{
		// Counts down from the total: with 5 intervals and actual interval 2 this gives 5 - 2 + 1
		// = 4. Actual interval 1 gives the full 5.
		return application.getIntervals() - application.getActualInterval() + 1;
	}

	private int getSetCount()
	{
		// Same countdown rule as getIntervalCount, applied to sets: 3 sets with actual set 3 gives
		// 1.
		return application.getSets() - application.getActualSet() + 1;
	}

	// ////////////////////////////////////
	// Actions and content of the modules
	// ////////////////////////////////////

	public void setButtonState(Button button)
	{
		// Every running state, from BEFORE_START to PAUSE, leads to a stop. STOPPED leads to a
		// start. Any other state leaves everything unchanged.
		switch (application.getRunningState())
		{
		case BEFORE_START:
		case RUNNING_SLOW:
		case RUNNING_MODERATE:
		case RUNNING_SPRINT:
		case PAUSE:
			button.setBackgroundColor(Color.GREEN);
			mainChronometer.setText("0");
			setIntervalText("0");
			setSetText("0");
			button.setText(R.string.start);
			// The state is set to STOPPED before the timer is stopped, and the labels are reset to
			// 0.
			application.setRunningState(RunStates.STOPPED);
			application.stopTimer();
			break;
		case STOPPED:
			button.setBackgroundColor(Color.RED);
			button.setText(R.string.stop);
			// The state and the set and interval counters are reset before the labels are
			// computed, so the labels show the full counts. stopTimer runs before startTimer so
			// any earlier timer is ended before a new one begins.
			application.setRunningState(RunStates.BEFORE_START);
			application.resetActualSet();
			application.resetActualInterval();
			setIntervalText(null);
			setSetText(null);
			application.stopTimer();
			application.startTimer();
			application.startTracking();
			break;
		default:
		}
	}

	private class OnStartStopClick implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			Button b = (Button) v;
			setButtonState(b);
		}
	}

	private class OnStatisticsClick implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			Intent myIntent = new Intent(getApplicationContext(), ActuelStatisticsActivity.class);
			startActivity(myIntent);
		}
	}

	private class OnSetupClick implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			startActivity(new Intent(getApplicationContext(), SetupActivity.class));
		}
	}

	private class OnSeekBarsChange implements SeekBar.OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// One listener serves all four bars. The bar is identified by reference.
			if (seekBar == intervalSeekBar)
			{
				// A bar at 0 is still treated as one interval, so both the label and the stored
				// value are never below 1.
				if (progress < 1)
				{
					progress = 1;
				}
				intervalTextView.setText(getString(R.string.intervals_in_one_set) + " " + progress);
				application.setIntervals(progress);
			}
			else if (seekBar == setsSeekBar)
			{
				// As with intervals, a set count below 1 is raised to 1.
				if (progress < 1)
				{
					progress = 1;
				}
				repeatTextView.setText(getString(R.string.number_of_sets) + " " + progress);
				application.setSets(progress);
			}
			else if (seekBar == pauseSeekBar)
			{
				if (progress < 0)
				{
					progress = 0;
				}
				// The label shows whole minutes, and setPause receives the same minute value that
				// the bar holds.
				pauseTextView.setText(getString(R.string.pause) + " " + progress + " " + getString(R.string.minute));
				application.setPause(progress);
			}
			else if (seekBar == volumeSeekBar)
			{
				// The label shows the raw bar value 0–10, while the stored volume is ten times
				// that, capped at 100: bar 7 stores 70, and bar 12 would store 100.
				int tempProgress = progress;
				if (tempProgress < 0)
				{
					tempProgress = 0;
				}
				volumeTextView.setText(getString(R.string.volume) + ": " + tempProgress);
				tempProgress = tempProgress * 10;
				if (tempProgress > 100)
				{
					tempProgress = 100;
				}
				application.setVolume(tempProgress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{

		}
	}

	private class OnCheckBoxChange implements CheckBox.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// The box is identified by reference. The voice box only reaches here when TTS was
			// active in onCreate.
			if (buttonView == vibrateCheckBox)
			{
				application.setVibrateOn(isChecked);
			}
			else if (buttonView == voiceCheckBox)
			{
				application.setVoiceOn(isChecked);
			}
			else if (buttonView == beepCheckBox)
			{
				application.setBeeperOn(isChecked);
			}
			else if (buttonView == gpsCheckBox)
			{
				application.setUseGps(isChecked);
			}
		}
	}

}
