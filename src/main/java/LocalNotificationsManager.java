/**
 * Notification calls with empty bodies; cancelling and firing do nothing.
 */
public class LocalNotificationsManager {

	public static void cancelAll() {
		
	}
	
	public static void fireNotification(int menuId, String text, String userInfo) {
	}

}
