import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateUtils {

    /**
     * Compares this app's first install time (the current activity's package) with the given date;
     * any lookup failure yields false.
     */
    public static boolean wasInstalledBeforeDay(int day, int month, int year) {
		boolean out = false;
		long installTimestamp;
		try {
			installTimestamp = UnityPlayer.currentActivity.getPackageManager().
					getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0).firstInstallTime;
			Calendar calendar = new GregorianCalendar();
			// Calendar months are zero-based (0 is January); hour, minute and second stay at the
			// current time of day.
			calendar.set(year, month, day);
			long givenTimestamp = calendar.getTimeInMillis();
			if (installTimestamp < givenTimestamp) {
				out = true;
			}
		} catch (PackageManager.NameNotFoundException e) { }
		return out;
	}
    
}
