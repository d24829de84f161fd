/*
 * Checks that the language picked in setup governs the main screen's texts, its resources and its
 * voice: index 2 gives Italian, index 1 Danish.
 */
package hba.run_10_20_30.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import hba.run_10_20_30.R;
import hba.run_10_20_30.Run_10_20_30App;
import hba.run_10_20_30.TestRun_10_20_30App;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

	@Test
	public void chosenLanguageIsShownAndSpoken() {
		Run_10_20_30App app = (Run_10_20_30App) RuntimeEnvironment.getApplication();
		app.setBeeperOn(false);
		app.setCountdownSec(1);
		SetupActivity setup = Robolectric.setupActivity(SetupActivity.class);
		((Spinner) setup.findViewById(R.id.language_spinner)).setSelection(2);
		// Idling lets the spinner's selection be handled and stored before the main screen reads
		// it.
		ShadowLooper.idleMainLooper();
		setup.finish();

		// Makes Italian available to the speech engine so the voice can be set to it.
		ShadowTextToSpeech.addLanguageAvailability(Locale.ITALY);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		TextToSpeech textToSpeech = TestRun_10_20_30App.answerVoiceCheck(activity);
		assertEquals(Locale.ITALY, shadowOf(textToSpeech).getCurrentLanguage());
		Button start = activity.findViewById(R.id.start_button);
		assertEquals("Avvia", start.getText().toString());
		assertEquals("Intervallo 0", ((TextView) activity.findViewById(R.id.interval_text)).getText().toString());
		// The interval count shown is the default of 3, in Italian wording.
		assertEquals("Intervalli in una serie: 3",
				((TextView) activity.findViewById(R.id.interval_textView)).getText().toString());

		start.performClick();
		assertEquals("Ferma", start.getText().toString());
		// The 1 s countdown ends within these 2 s, so the first slow phase has been announced.
		TestRun_10_20_30App.passTime(2);
		assertEquals("Corri piano", shadowOf(textToSpeech).getLastSpokenText());
	}

	@Test
	public void danishChoiceGivesDanishTexts() {
		SetupActivity setup = Robolectric.setupActivity(SetupActivity.class);
		((Spinner) setup.findViewById(R.id.language_spinner)).setSelection(1);
		ShadowLooper.idleMainLooper();

		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals("Sæt 0", ((TextView) activity.findViewById(R.id.set_text)).getText().toString());
		// Strings read from the activity itself also come in Danish, not only those already on
		// screen.
		assertEquals("Løb langsomt", activity.getString(R.string.slow_run_voice));
	}
}
