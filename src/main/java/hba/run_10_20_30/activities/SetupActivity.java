/*
 * Edits the sprint, moderate and slow times, the countdown, the language and the voice switch of
 * the shared application object. Each time field has its own MyTextWatcher that parses the text
 * after every edit and writes it to the application. The spinner and checkbox listeners store
 * their choices the same way, so there is no separate save step. locale2Possition and
 * OnLanguageSpinnerChange share one position mapping: 0 for US, 1 for Danish and 2 for Italy.
 * Reset fills the fields through setText, which fires the watchers, so the defaults are stored as
 * well.
 */
package hba.run_10_20_30.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import hba.run_10_20_30.R;
import hba.run_10_20_30.Run_10_20_30App;
import hba.run_10_20_30.utils.PersistentProperties;

import java.util.Locale;

public class SetupActivity extends Activity
{

	// Pointer to main application
	private Run_10_20_30App application = null;

	// Setup screen objects
	private EditText fastTimeText;
	private EditText moderateTimeText;
	private EditText slowTimeText;
	private EditText countdownText;
	private Spinner languageSpinner;
	private CheckBox ttsCheckbox;
	private ImageButton backButon;
	private ImageButton helpButon;
	private Button resetButon;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.setup);

		application = ((Run_10_20_30App) getApplication());
		application.addActivity(this);

		// Now loking for each view to its ID
		fastTimeText = (EditText) findViewById(R.id.fastTimeEditText);
		// The initial text is set before the watcher is added, so filling the field does not write
		// the value back to the application.
		fastTimeText.setText(Integer.toString(application.getFastTimeSec()));
		fastTimeText.addTextChangedListener(new MyTextWatcher(fastTimeText));

		moderateTimeText = (EditText) findViewById(R.id.moderateTimeEditText);
		moderateTimeText.setText(Integer.toString(application.getModerateTimeSec()));
		moderateTimeText.addTextChangedListener(new MyTextWatcher(moderateTimeText));

		slowTimeText = (EditText) findViewById(R.id.slowTimeEditText);
		slowTimeText.setText(Integer.toString(application.getSlowTimeSec()));
		slowTimeText.addTextChangedListener(new MyTextWatcher(slowTimeText));

		countdownText = (EditText) findViewById(R.id.countdownEditText);
		countdownText.setText(Integer.toString(application.getCountdownSec()));
		countdownText.addTextChangedListener(new MyTextWatcher(countdownText));

		// Languages
		languageSpinner = (Spinner) findViewById(R.id.language_spinner);
		// The spinner is moved to the stored locale before its listener is attached.
		languageSpinner.setSelection(locale2Possition(application.getActLocale()));
		languageSpinner.setOnItemSelectedListener(new OnLanguageSpinnerChange());

		// Now looking for each view to its ID
		ttsCheckbox = (CheckBox) findViewById(R.id.tts_checkBox);
		// The checkbox is checked when TTS is deactivated, which is the reverse of a "voice on"
		// switch.
		ttsCheckbox.setChecked(application.isTTSDeactivated());
		ttsCheckbox.setOnCheckedChangeListener(new OnCheckBoxChange());

		MyOnClickListener onClick = new MyOnClickListener();
		backButon = (ImageButton) findViewById(R.id.back_button);
		backButon.setOnClickListener(onClick);
		helpButon = (ImageButton) findViewById(R.id.help_button);
		helpButon.setOnClickListener(onClick);
		resetButon = (Button) findViewById(R.id.resetButton);
		resetButon.setOnClickListener(onClick);
	}

	// private helper
	private class MyOnClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (v == backButon)
			{
				finish();
			}
			else if (v == helpButon)
			{
				Intent helpActivity = new Intent(getApplicationContext(), SetupHelpActivity.class);
				startActivity(helpActivity);
			}
			else if (v == resetButon)
			{
				// Reset time fields, voice and language to defaults
				fastTimeText.setText("10");
				moderateTimeText.setText("20");
				slowTimeText.setText("30");
				// Unchecking fires OnCheckBoxChange only if the box was checked, which reactivates
				// TTS and shows a toast.
				ttsCheckbox.setChecked(false);
				application.setActLocale(Locale.US);
				// Moving the spinner to position 0 can fire onItemSelected, which sets Locale.US
				// again.
				languageSpinner.setSelection(locale2Possition(Locale.US));
			}
		}
	}

	/**
	 * Maps a locale to its language spinner position.
	 * 
	 * @param locale
	 */
	private int locale2Possition(Locale locale)
	{
		// Any locale other than Danish or Italy maps to position 0, the US entry.
		if (locale.equals(PersistentProperties.localeDanish))
		{
			return 1;
		}
		else if (locale.equals(Locale.ITALY))
		{
			return 2;
		}
		return 0;
	}

	// private helper
	private class OnCheckBoxChange implements CheckBox.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			if (buttonView == ttsCheckbox)
			{
				// The box state is stored directly as the deactivate flag, and a toast then
				// confirms the new voice state.
				application.setDeactivateTTS(isChecked);
				if (isChecked)
				{
					Toast.makeText(application, "Voice is deactivated", Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(application, "Voice is activated", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	// private helper
	private class OnLanguageSpinnerChange implements Spinner.OnItemSelectedListener
	{

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
			return;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
			if (parent == languageSpinner)
			{
				// The positions match locale2Possition. Any other position leaves the locale
				// unchanged.
				switch (pos)
				{
				case 0:
					application.setActLocale(Locale.US);
					break;
				case 1:
					application.setActLocale(PersistentProperties.localeDanish);
					break;
				case 2:
					application.setActLocale(Locale.ITALY);
					break;

				default:
					break;
				}
			}
		}

	}

	// private helper
	private class MyTextWatcher implements TextWatcher
	{

		private final TextView myTextView;

		public MyTextWatcher(TextView textView)
		{
			myTextView = textView;
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// Integer.parseInt throws on empty, non-numeric or out-of-range text. The exception is
			// swallowed, so the application keeps the last valid value: clearing a field that held
			// 20 leaves 20 stored.
			try
			{
				// Each field has its own watcher instance, and the field is identified by
				// comparing the stored view by reference.
				if (myTextView == fastTimeText)
				{
					application.setFastTimeSec(Integer.parseInt(fastTimeText.getText()
							.toString()));
				}
				else if (myTextView == moderateTimeText)
				{
					application.setModerateTimeSec(Integer.parseInt(moderateTimeText
							.getText()
							.toString()));
				}
				else if (myTextView == slowTimeText)
				{
					application.setSlowTimeSec(Integer.parseInt(slowTimeText.getText()
							.toString()));
				}
				else if (myTextView == countdownText)
				{
					application.setCountdownSec(Integer.parseInt(countdownText.getText()
							.toString()));
				}
			}
			catch (NumberFormatException e)
			{
				// do nothing in case of exception
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			return;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			return;

		}
	}

}
