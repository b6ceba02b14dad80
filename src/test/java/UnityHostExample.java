import android.app.Activity;
import android.content.Intent;

import com.cynetix.framework.ActivityMessagesHandler;
import com.cynetix.framework.MainPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The Unity host's part, run on its own: `mvn -q test -Dtest=UnityHostExample`. It launches
 * MainPlayerActivity under Robolectric and calls the plug-in as the game's scripts do; the Unity
 * player stand-in prints every message the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		ActivityController<MainPlayerActivity> controller = Robolectric.buildActivity(MainPlayerActivity.class).create();
		MainPlayerActivity activity = controller.get();

		// A handler registers itself by name, as the bridges do.
		activity.getClass().getMethod("addActivityMessagesHandler", ActivityMessagesHandler.class).invoke(activity,
				new ActivityMessagesHandler() {
					public void onStart() { System.out.println("handler: onStart"); }
					public void onStop() { System.out.println("handler: onStop"); }
					public void onActivityResult(int requestCode, int resultCode, Intent data) {
						System.out.println("handler: onActivityResult " + requestCode + " " + resultCode);
					}
				});
		controller.start().resume();
		Intent screen = new Intent("some.SCREEN");
		activity.startActivityForResult(screen, 7);
		Shadows.shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, null);

		System.out.println("DateUtils.wasInstalledBeforeDay(1, 0, 2100): " + DateUtils.wasInstalledBeforeDay(1, 0, 2100));
		EventsManager.logEvent("level_started");
		EventsManager.logEventWitParams("level_done", "stars=3");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventsManager")) {
			System.out.println("log EventsManager: " + item.msg);
		}

		controller.pause().stop();
	}
}
