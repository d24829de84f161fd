package hba.run_10_20_30;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Robolectric's host part, used in place of Run_10_20_30App: it does what Android does when the
 * app binds its service, handing the bind the real service's binder with the service created.
 */
public class TestRun_10_20_30App extends Run_10_20_30App {

	public ServiceController<Run_10_20_30Service> serviceController;
	/** What Android's own last-resort handler was handed; it would end the process. */
	public Throwable platformHandledCrash;

	@Override
	public void onCreate() {
		Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> platformHandledCrash = throwable);
		serviceController = Robolectric.buildService(Run_10_20_30Service.class);
		shadowOf(this).setComponentNameAndServiceForBindService(
				new ComponentName(this, Run_10_20_30Service.class),
				serviceController.get().onBind(null));
		super.onCreate();
		serviceController.create();
	}

	/**
	 * Android's part of voice: the engine answers the data check that the activity asked for
	 * and then reports itself initialised.
	 */
	public static TextToSpeech answerVoiceCheck(Activity activity) {
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		TextToSpeech textToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(textToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		ShadowLooper.idleMainLooper();
		return textToSpeech;
	}

	/**
	 * Android's clock going on, 100 ms at a time: every looper, the timer thread's among them,
	 * handles what has fallen due before the clock moves on.
	 */
	public static void passTime(int seconds) {
		for (int step = 0; step < seconds * 10; step++) {
			idleAllLoopers();
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		idleAllLoopers();
	}

	private static void idleAllLoopers() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
				shadowOf(looper).idle();
			}
		}
		ShadowLooper.idleMainLooper();
	}
}
