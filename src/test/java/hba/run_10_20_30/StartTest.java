package hba.run_10_20_30;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import hba.run_10_20_30.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launchShowsMainScreenAndBindsForegroundService() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ShadowLooper.idleMainLooper();
		TestRun_10_20_30App app = (TestRun_10_20_30App) RuntimeEnvironment.getApplication();
		assertEquals("Start", ((Button) activity.findViewById(R.id.start_button)).getText().toString());
		assertEquals("Interval 0", ((TextView) activity.findViewById(R.id.interval_text)).getText().toString());
		Run_10_20_30Service service = app.serviceController.get();
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertNotNull(n);
	}
}
