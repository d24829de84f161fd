/*
 * Shows the help text from the setup_help layout with the application's id appended, and closes
 * when its back button is pressed.
 */
package hba.run_10_20_30.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;

import hba.run_10_20_30.R;
import hba.run_10_20_30.Run_10_20_30App;

public class SetupHelpActivity extends Activity
{

	// Pointer to main application
	private Run_10_20_30App application = null;

	// Setup screen objects
	private EditText helpEditText;
	private ImageButton backButon;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.setup_help);

		application = ((Run_10_20_30App) getApplication());

		// Now looking for each view to its ID
		helpEditText = (EditText) findViewById(R.id.help_editText);

		// append keeps the layout's help text and adds the id after it on a new line.
		helpEditText.append("\n\nApp ID: " + application.getId() + "\n");

		MyOnClickListener onClick = new MyOnClickListener();
		backButon = (ImageButton) findViewById(R.id.back_button);
		backButon.setOnClickListener(onClick);

	}

	// private helper
	private class MyOnClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (v == backButon)
			{
				// finish closes this screen and returns to the activity that started it.
				finish();
			}
		}
	}

}
