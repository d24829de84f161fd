/*
 * Runs the interval timer through MainActivity on simulated time and checks states, screen texts,
 * spoken phrases and beeps, plus two beeper timings on real time. setUp sets a 2 s countdown,
 * phases of 3, 2 and 1 s, one interval and two sets. It also makes the US voice available and
 * attaches a listener whose handler keeps the list of states the timer reports.
 */
package hba.run_10_20_30.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.widget.Button;
import android.widget.TextView;

import hba.run_10_20_30.R;
import hba.run_10_20_30.Run_10_20_30App;
import hba.run_10_20_30.Run_10_20_30App.RunStates;
import hba.run_10_20_30.TestRun_10_20_30App;
import hba.run_10_20_30.utils.BeeperThread;
import hba.run_10_20_30.utils.UpdateTimerListner;
import hba.run_10_20_30.utils.UpdateTimerMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class IntervalRunTest {

	private Run_10_20_30App app;
	private MainActivity activity;
	private TextToSpeech textToSpeech;
	private final List<RunStates> states = new ArrayList<RunStates>();

	@Before
	public void setUp() {
		app = (Run_10_20_30App) RuntimeEnvironment.getApplication();
		app.setCountdownSec(2);
		app.setSlowTimeSec(3);
		app.setModerateTimeSec(2);
		app.setFastTimeSec(1);
		app.setIntervals(1);
		app.setSets(2);
		app.setPause(1);
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		activity = Robolectric.setupActivity(MainActivity.class);
		// Completes the voice check so that the activity has a working speech engine whose spoken
		// texts can be read back.
		textToSpeech = TestRun_10_20_30App.answerVoiceCheck(activity);
		// Records each run state that the timer reports, as MainActivity is told of it
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				RunStates state = ((UpdateTimerMessage) msg.obj).state;
				// Only a change is appended, so a state reported several times in a row is listed
				// once.
				if (states.isEmpty() || states.get(states.size() - 1) != state) {
					states.add(state);
				}
			}
		};
		// Its update method does nothing; the messages reach the handler it returns, and each
		// UpdateTimerMessage there carries the state.
		app.attachUpdateTimerListner(new UpdateTimerListner() {
			@Override
			public void updateTimerListner(int seconds, int interval, int set, RunStates state) {
			}

			@Override
			public Handler getTimerHandler() {
				return handler;
			}
		});
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void runGoesThroughEveryPhaseAndStops() {
		Button start = activity.findViewById(R.id.start_button);
		start.performClick();
		assertEquals("Stop", start.getText().toString());
		assertEquals(RunStates.BEFORE_START, app.getRunningState());
		assertEquals("Interval 1", text(R.id.interval_text));

		// One second into the 2 s countdown the chronometer shows 1; two more seconds end the
		// countdown, and the slow phase has begun.
		TestRun_10_20_30App.passTime(1);
		assertEquals("1", text(R.id.main_chronometer));
		TestRun_10_20_30App.passTime(2);
		assertEquals(RunStates.RUNNING_SLOW, app.getRunningState());
		assertEquals("Interval 1", text(R.id.interval_text));
		assertEquals("Set 2", text(R.id.set_text));

		TestRun_10_20_30App.passTime(80);
		assertEquals(RunStates.STOPPED, app.getRunningState());
		assertEquals("Start", start.getText().toString());
		// Each set runs slow, moderate and sprint, a pause lies only between the two sets, and the
		// run ends stopped.
		assertEquals(Arrays.asList(RunStates.BEFORE_START, RunStates.RUNNING_SLOW, RunStates.RUNNING_MODERATE,
				RunStates.RUNNING_SPRINT, RunStates.PAUSE, RunStates.RUNNING_SLOW, RunStates.RUNNING_MODERATE,
				RunStates.RUNNING_SPRINT, RunStates.STOPPED), states);
		// One phrase is spoken on entering each phase and one at the end; nothing is spoken for
		// the countdown.
		assertEquals(Arrays.asList("Run slowly", "Run at moderate speed", "Sprint", "Pause", "Run slowly",
				"Run at moderate speed", "Sprint", "Training finished"), shadowOf(textToSpeech).getSpokenTextList());
		assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
	}

	@Test
	public void stopEndsTheRunEarly() {
		Button start = activity.findViewById(R.id.start_button);
		start.performClick();
		// Four seconds in, the 2 s countdown and 2 s of the 3 s slow phase have passed. Stopping
		// takes effect at once and resets the chronometer, and further time changes nothing.
		TestRun_10_20_30App.passTime(4);
		assertEquals(RunStates.RUNNING_SLOW, app.getRunningState());
		start.performClick();
		assertEquals(RunStates.STOPPED, app.getRunningState());
		assertEquals("Start", start.getText().toString());
		assertEquals("0", text(R.id.main_chronometer));
		TestRun_10_20_30App.passTime(10);
		assertEquals(RunStates.STOPPED, app.getRunningState());
		assertEquals("Interval 0", text(R.id.interval_text));
	}

	@Test
	public void longBeepSoundsWholeBeforeTheShortOne() throws InterruptedException {
		int before = ShadowToneGenerator.getPlayedTones().size();
		// The first tone is played within 250 ms and the second only by 750 ms, so the short beep
		// waits for the long one.
		app.beep(true);
		Thread.sleep(250);
		assertEquals(before + 1, ShadowToneGenerator.getPlayedTones().size());
		Thread.sleep(500);
		assertEquals(before + 2, ShadowToneGenerator.getPlayedTones().size());
	}

	@Test
	public void beeperStoppedRightAfterItsStartPlaysNothing() throws InterruptedException {
		int before = ShadowToneGenerator.getPlayedTones().size();
		BeeperThread beeper = new BeeperThread(app);
		beeper.startThread();
		// Stopped before its thread gets to play, the beeper plays no tone within 250 ms.
		beeper.stopThread();
		Thread.sleep(250);
		assertEquals(before, ShadowToneGenerator.getPlayedTones().size());
	}
}
