/*
 * Checks that a handler registered with MainPlayerActivity through addActivityMessagesHandler
 * receives the activity's start, the result of a screen it started and its stop, in that order.
 */
package com.cynetix.framework;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainPlayerActivityTest {

	@Test
	public void registeredHandlerGetsStartStopAndResults() throws Exception {
		// The activity is only created, so the handler is registered before start.
		ActivityController<MainPlayerActivity> controller = Robolectric.buildActivity(MainPlayerActivity.class).create();
		MainPlayerActivity activity = controller.get();
		final List<String> calls = new ArrayList<String>();
		ActivityMessagesHandler handler = new ActivityMessagesHandler() {
			public void onStart() { calls.add("start"); }
			public void onStop() { calls.add("stop"); }
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				calls.add("result " + requestCode + " " + resultCode);
			}
		};
		activity.getClass().getMethod("addActivityMessagesHandler", ActivityMessagesHandler.class).invoke(activity, handler);
		controller.start().resume();
		Intent screen = new Intent("some.SCREEN");
		activity.startActivityForResult(screen, 42);
		shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, new Intent());
		controller.pause().stop();
		// -1 is RESULT_OK; pause adds nothing to the list, and stop adds stop.
		assertEquals("[start, result 42 -1, stop]", calls.toString());
	}
}
