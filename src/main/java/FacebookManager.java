/**
 * Static Facebook entry points with no effect: isLoggedIn always returns false, and every other
 * method has an empty body, so callers never see a login, friends, scores or sharing.
 */
public class FacebookManager {
	
	public static boolean isLoggedIn() {
		return false;
	};

	public static void login() {
		
	}
	
	public static void logout() {
		
	}
	
	public static void getFriends() {
		
	}
	
	public static void postScore(int score) {
		
	}
	
	public static void getTopScoresFor(int menuId) {
		
	}
	
	public static void inviteFriendWithId(String fbUserId) {
		
	}
	
	public static void remindFriendWithId(String fbUserId) {
		
	}
	
	public static void bragMyScoreToFriendId(int score, String fbUserId) {
		
	}
	
	public static void shareMyScore(int score) {
		
	}
	
	public static void getFriendsToInvite(int score) {
	
	}

}
