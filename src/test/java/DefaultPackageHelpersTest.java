/*
 * Checks two default-package helpers under Robolectric: DateUtils judges the app's first install
 * time, set through the shadow package manager, against a day, and EventsManager writes to the log
 * under the tag EventsManager.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cynetix.framework.MainPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class DefaultPackageHelpersTest {

	@Test
	public void comparesTheAppsFirstInstallTimeWithTheDay() {
		MainPlayerActivity activity = Robolectric.setupActivity(MainPlayerActivity.class);
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.firstInstallTime = new GregorianCalendar(2024, 5, 15).getTimeInMillis();
		// Months count from 0 here, so the install is at the start of 15 June 2024; the day after
		// it must answer true and the day before false.
		assertTrue(DateUtils.wasInstalledBeforeDay(16, 5, 2024));
		assertFalse(DateUtils.wasInstalledBeforeDay(14, 5, 2024));
	}

	@Test
	public void eventsAreWrittenToTheLog() {
		EventsManager.logEvent("level_started");
		EventsManager.logEventWitParams("level_done", "stars=3");
		// The test expects only the event name in the logged message; the params string does not
		// appear in it.
		assertEquals("logEvent: level_started", ShadowLog.getLogsForTag("EventsManager").get(0).msg);
		assertEquals("logEventWitParams: level_done", ShadowLog.getLogsForTag("EventsManager").get(1).msg);
	}
}
