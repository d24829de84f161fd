/*
 * Tests how the setup screen stores phase times, countdown, language and voice choice, along with
 * its reset and its help and back buttons. It also covers the help screen's text and the main
 * screen's ways into setup and statistics.
 */
package hba.run_10_20_30.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import hba.run_10_20_30.R;
import hba.run_10_20_30.Run_10_20_30App;
import hba.run_10_20_30.utils.PersistentProperties;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

	private final Run_10_20_30App app = (Run_10_20_30App) RuntimeEnvironment.getApplication();

	@Test
	public void setupStoresTimesAsTypedLanguageVoiceAndResets() {
		SetupActivity activity = Robolectric.setupActivity(SetupActivity.class);
		EditText fast = activity.findViewById(R.id.fastTimeEditText);
		assertEquals("10", fast.getText().toString());

		// The inputs are a valid 12, an empty field and the non-numeric "thirty"; the empty
		// moderate field and the non-numeric slow field end up stored as 20 and 30.
		fast.setText("12");
		((EditText) activity.findViewById(R.id.moderateTimeEditText)).setText("");
		((EditText) activity.findViewById(R.id.slowTimeEditText)).setText("thirty");
		((EditText) activity.findViewById(R.id.countdownEditText)).setText("7");
		Spinner language = activity.findViewById(R.id.language_spinner);
		// Index 2 of the language list is stored as Locale.ITALY.
		language.setSelection(2);
		ShadowLooper.idleMainLooper();
		CheckBox tts = activity.findViewById(R.id.tts_checkBox);
		// Checking the box deactivates voice, shows a toast saying so and stores the choice.
		tts.setChecked(true);
		assertEquals("Voice is deactivated", ShadowToast.getTextOfLatestToast());

		PersistentProperties stored = new PersistentProperties(app);
		assertEquals(12, stored.getFastTimeSec());
		assertEquals(20, stored.getModerateTimeSec());
		assertEquals(30, stored.getSlowTimeSec());
		assertEquals(7, stored.getCountdownSec());
		assertEquals(Locale.ITALY, stored.getLocale());
		assertTrue(stored.isTTSDeactivated());

		// Reset puts the fields, the box and the stored values back: fast time 10, voice active
		// again, locale US.
		activity.findViewById(R.id.resetButton).performClick();
		assertEquals("10", fast.getText().toString());
		assertFalse(tts.isChecked());
		assertEquals("Voice is activated", ShadowToast.getTextOfLatestToast());
		stored = new PersistentProperties(app);
		assertEquals(10, stored.getFastTimeSec());
		assertEquals(Locale.US, stored.getLocale());

		// Help opens SetupHelpActivity; back finishes setup.
		activity.findViewById(R.id.help_button).performClick();
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(SetupHelpActivity.class.getName(), help.getComponent().getClassName());
		activity.findViewById(R.id.back_button).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void helpShowsTheTextWithTheAppIdAfterIt() {
		SetupHelpActivity activity = Robolectric.setupActivity(SetupHelpActivity.class);
		String help = ((EditText) activity.findViewById(R.id.help_editText)).getText().toString();
		assertTrue(help.startsWith("Run 10-20-30 leads you through intervals"));
		// The help text ends with a blank line, the app ID and a newline.
		assertTrue(help.endsWith("\n\nApp ID: " + app.getId() + "\n"));
		activity.findViewById(R.id.back_button).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void setupAndStatisticsOpenFromTheMainScreen() {
		// Each destination can be reached both by a button and by a menu item. Each check takes
		// the next started activity off the list, so every check sees the one its own click
		// started.
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.setup_button).performClick();
		assertEquals(SetupActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.menuItemSetup);
		assertEquals(SetupActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.statistics_button).performClick();
		assertEquals(ActuelStatisticsActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.menuItemStatistics);
		assertEquals(ActuelStatisticsActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
