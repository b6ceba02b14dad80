/*
 * Writes event names to the Android info log under tag EventsManager; the params string is never
 * written.
 */
import android.util.Log;

public class EventsManager {

	public static void logEvent(String event) {
        Log.i("EventsManager", "logEvent: " + event) ;
	}

	public static void logEventWitParams(String event, String params) {
        Log.i("EventsManager", "logEventWitParams: " + event) ;
	}
}
