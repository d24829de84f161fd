/*
 * Tests the main screen: its default controls, its binding to the service and the service's
 * foreground notification. It also checks that control changes are stored and come back on the
 * next start, and that the back key shuts down voice, unbinds and finishes every open screen.
 */
package hba.run_10_20_30.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import hba.run_10_20_30.R;
import hba.run_10_20_30.TestRun_10_20_30App;
import hba.run_10_20_30.utils.PersistentProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final TestRun_10_20_30App app = (TestRun_10_20_30App) RuntimeEnvironment.getApplication();

	@Test
	public void startShowsMainScreenWithItsServiceInTheForeground() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ShadowLooper.idleMainLooper();

		assertEquals("Start", ((Button) activity.findViewById(R.id.start_button)).getText().toString());
		assertEquals("Interval 0", ((TextView) activity.findViewById(R.id.interval_text)).getText().toString());
		assertEquals("Set 0", ((TextView) activity.findViewById(R.id.set_text)).getText().toString());
		// Defaults: progress of 3 intervals, 2 repeats, 1 pause and 9 volume; vibrate, voice and
		// beep on, GPS off.
		assertEquals(3, ((SeekBar) activity.findViewById(R.id.interval_seekBar)).getProgress());
		assertEquals(2, ((SeekBar) activity.findViewById(R.id.repeat_seekBar)).getProgress());
		assertEquals(1, ((SeekBar) activity.findViewById(R.id.pause_seekBar)).getProgress());
		assertEquals(9, ((SeekBar) activity.findViewById(R.id.volume_seekBar)).getProgress());
		assertTrue(((CheckBox) activity.findViewById(R.id.vibrate_checkBox)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.voice_checkBox)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.beep_checkBox)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(R.id.gps_checkBox)).isChecked());
		assertEquals("Statistics", ((Button) activity.findViewById(R.id.statistics_button)).getText().toString());

		// The activity holds one binding to the service, served by the binder the test app
		// registered, and the service runs in the foreground with a notification whose tap reopens
		// MainActivity.
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		Notification notification = shadowOf(app.serviceController.get()).getLastForegroundNotification();
		assertEquals("Run 10-20-30 is running", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void settingsAreKeptForTheNextStart() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		((SeekBar) activity.findViewById(R.id.interval_seekBar)).setProgress(7);
		((SeekBar) activity.findViewById(R.id.repeat_seekBar)).setProgress(0);
		((SeekBar) activity.findViewById(R.id.pause_seekBar)).setProgress(3);
		((SeekBar) activity.findViewById(R.id.volume_seekBar)).setProgress(4);
		((CheckBox) activity.findViewById(R.id.vibrate_checkBox)).setChecked(false);
		((CheckBox) activity.findViewById(R.id.voice_checkBox)).setChecked(false);
		((CheckBox) activity.findViewById(R.id.beep_checkBox)).setChecked(false);
		// Each change is shown at once in its label.
		assertEquals("Intervals in one set: 7",
				((TextView) activity.findViewById(R.id.interval_textView)).getText().toString());
		assertEquals("Pause between sets: 3 min",
				((TextView) activity.findViewById(R.id.pause_textView)).getText().toString());

		// A fresh PersistentProperties reads what was stored: repeat progress 0 is kept as 1 set,
		// pause progress 3 as 180 s and volume progress 4 as 40.
		PersistentProperties stored = new PersistentProperties(app);
		assertEquals(7, stored.getIntervals());
		assertEquals(1, stored.getSets());
		assertEquals(180, stored.getPauseSec());
		assertEquals(40, stored.getVolume());
		assertFalse(stored.isVibrateOn());
		assertFalse(stored.isVoiceOn());
		assertFalse(stored.isBeeperOn());

		// A new activity takes its controls from storage, not from defaults.
		MainActivity next = Robolectric.setupActivity(MainActivity.class);
		assertEquals(7, ((SeekBar) next.findViewById(R.id.interval_seekBar)).getProgress());
		assertEquals(3, ((SeekBar) next.findViewById(R.id.pause_seekBar)).getProgress());
		assertEquals(4, ((SeekBar) next.findViewById(R.id.volume_seekBar)).getProgress());
		assertFalse(((CheckBox) next.findViewById(R.id.beep_checkBox)).isChecked());
	}

	@Test
	public void backKeyStopsVoiceUnbindsAndFinishesEveryScreen() {
		// The controller is kept so the activity can be reached after setup, and the voice check
		// is answered so there is a speech engine to shut down.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		TestRun_10_20_30App.answerVoiceCheck(main.get());
		// A second screen is open to show that the back key finishes it too.
		SetupActivity setup = Robolectric.setupActivity(SetupActivity.class);

		// The key is handed to onKeyDown directly, without going through the window.
		main.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
		// One connection is unbound: the binding the activity made at start is released.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertTrue(main.get().isFinishing());
		assertTrue(setup.isFinishing());
	}
}
