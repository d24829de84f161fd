package hba.run_10_20_30;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Robolectric's host part, used in place of Run_10_20_30App: it does what Android does when the
 * app binds its service, handing the bind the real service's binder with the service created.
 */
public class TestRun_10_20_30App extends Run_10_20_30App {

	public ServiceController<Run_10_20_30Service> serviceController;

	@Override
	public void onCreate() {
		serviceController = Robolectric.buildService(Run_10_20_30Service.class);
		shadowOf(this).setComponentNameAndServiceForBindService(
				new ComponentName(this, Run_10_20_30Service.class),
				serviceController.get().onBind(null));
		super.onCreate();
		serviceController.create();
	}
}
