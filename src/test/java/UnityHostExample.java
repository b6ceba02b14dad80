/*
 * Drives the plug-ins from one test method in the order a game session would: a lifecycle handler,
 * the install-date and event helpers, Google Play Games sign-in and scores, in-app billing against
 * the local billing service, and Facebook calls answered by GraphApiServer. Each part sets up what
 * answers it, makes the game's calls, then runs the main looper through UnityHost or awaitMessage
 * until the asynchronous answer arrives, so the printed lines come out in the order of the calls.
 */
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.GamesClient;

import com.cynetix.framework.ActivityMessagesHandler;
import com.cynetix.framework.GooglePlayGames;
import com.cynetix.framework.InAppBillingV3;
import com.cynetix.framework.InAppBillingV3Test;
import com.android.vending.billing.PlayStoreBillingService;
import com.evvivan.u3d.plugins.facebook.FacebookPlugin;
import com.evvivan.u3d.plugins.facebook.FeedCallback;
import com.facebook.FacebookLoginScreen;
import com.unity3d.player.UnityPlayer;

import graphapi.GraphApiServer;

import org.json.JSONObject;
import com.unity3d.player.UnityHost;
import com.cynetix.framework.MainPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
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
		// Only create() runs here, so the handler is already in place when start() later
		// dispatches onStart.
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
		// Starting and resuming brings the activity to the foreground; the handler prints its
		// onStart line here.
		controller.start().resume();
		Intent screen = new Intent("some.SCREEN");
		activity.startActivityForResult(screen, 7);
		// receiveResult hands the result to the activity's onActivityResult for request code 7,
		// and the handler prints it with RESULT_OK as -1.
		Shadows.shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, null);

		System.out.println("DateUtils.wasInstalledBeforeDay(1, 0, 2100): " + DateUtils.wasInstalledBeforeDay(1, 0, 2100));
		EventsManager.logEvent("level_started");
		EventsManager.logEventWitParams("level_done", "stars=3");
		// ShadowLog keeps the run's Log calls in order, so this prints the two events just logged,
		// oldest first.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventsManager")) {
			System.out.println("log EventsManager: " + item.msg);
		}

		// Google Play Games: the player signs in through the service's sign-in screen.
		GooglePlayGames games = new GooglePlayGames("leaderboard_best");
		// init comes before login; login opens the sign-in screen for a result, which the next
		// lines pick up.
		games.init();
		games.login();
		ShadowActivity.IntentForResult signIn = Shadows.shadowOf(activity).getNextStartedActivityForResult();
		System.out.println("games: screen " + signIn.intent.getAction() + ", player answers OK");
		// The player id is set before the result is delivered, the same order answerSignIn in
		// GooglePlayGamesTest keeps, so the client has a signed-in player when the result is
		// handled.
		GamesClient.signedInPlayerId = "player_1";
		Shadows.shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, null);
		System.out.println("games: isLoggedIn " + games.isLoggedIn());
		games.submitScore("leaderboard_best", 4200);
		games.setAchievementProgression("achievement_first_win", 100f, true);
		System.out.println("games: getAchievementProgression " + games.getAchievementProgression("achievement_first_win"));
		// A full pause, stop, start and resume cycle signs in again; as GooglePlayGamesTest shows,
		// a submitted score reads back only after that, so this prints 4200 where right after
		// submitScore it would read 0.
		controller.pause().stop().start().resume();
		System.out.println("games: after the next sign-in, getScore " + games.getScore("leaderboard_best"));

		// In-app billing: the store stand-in is the device's billing service; it answers unpaid.
		PlayStoreBillingService store = new PlayStoreBillingService(activity);
		// The store lists only the products added here; getSkuDetails skips any other id and
		// getBuyIntent answers 4 for it.
		store.addProduct("coins_100", "$0.99");
		store.addProduct("remove_ads", "$2.99");
		// Without installStore the bind finds no billing service and setup fails, as
		// withoutABillingServiceSetupFails shows.
		InAppBillingV3Test.installStore(activity, store);
		final InAppBillingV3 billing = new InAppBillingV3("the app's public key from the Play Console");
		billing.addInAppProductId("coins_100", false);
		billing.addInAppProductId("remove_ads", true);
		billing.init();
		// Setup finishes asynchronously, so the looper runs until the product details have
		// arrived.
		UnityHost.runUntil(() -> billing.hasProductsInfo());
		billing.fetchProductsInfo();
		UnityHost.runUntilReceived("InAppManager.onInAppDetailsFetched()");
		System.out.println("billing: getProductPrice coins_100 " + billing.getProductPrice("coins_100")
				+ ", remove_ads " + billing.getProductPrice("remove_ads"));
		billing.addInappBuyRequest("remove_ads");
		// The buy screen is started through the PendingIntent from getBuyIntent; its sku extra
		// tells the store what is being bought.
		Intent buyScreen = Shadows.shadowOf(activity).getNextStartedActivity();
		System.out.println("billing: buy screen " + buyScreen.getAction() + ", the store answers");
		// The result goes straight to onActivityResult under the request code the plug-in used;
		// answerPaid was never called, so the store answers RESPONSE_CODE 1 and the game gets a
		// canceled transaction.
		activity.onActivityResult(Shadows.shadowOf(activity).getLastIntentSenderRequest().requestCode,
				Activity.RESULT_CANCELED, store.answerBuyScreen(buyScreen));
		// onDestroy unbinds from the store; a buy after it reports notready.
		billing.onDestroy();

		// Facebook: the Graph API stand-in answers the SDK; the player logged in before, so the SDK
		// has their token cached.
		GraphApiServer graph = GraphApiServer.install();
		// The two friends added here are what fetchCount later counts.
		graph.add("me/friends", new JSONObject().put("name", "Ann"));
		graph.add("me/friends", new JSONObject().put("name", "Bob"));
		String[] permissions = {"public_profile", "user_friends", "publish_actions"};
		// With a token cached under these permissions, login opens the session without the login
		// screen, and publish_actions lets the feed and photo posts go through without asking
		// again.
		FacebookLoginScreen.cacheToken(activity, graph.issueToken(permissions), permissions);
		final FacebookPlugin facebook = new FacebookPlugin("4242");
		// Each call is awaited until it produces at least one message, so the calls run one after
		// another.
		awaitMessage(() -> facebook.login());
		awaitMessage(() -> facebook.postFeed(new FeedCallback("New record!", "https://game.example",
				"https://game.example/cup.png", "The cup", "Won the cup")));
		System.out.println("facebook: the feed holds " + graph.get("me/feed").getJSONArray("data"));
		awaitMessage(() -> facebook.postPhotoWithId(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, "Level 1"));
		awaitMessage(() -> facebook.fetchCount(1));
		awaitMessage(() -> facebook.sendRequest("me/feed"));

		// Pausing and stopping at the end dispatches onStop to the handler registered at the
		// start.
		controller.pause().stop();
	}

	/** Makes the game's call, then runs the main looper until the game receives a message. */
	private static void awaitMessage(Runnable call) throws InterruptedException {
		// The count is taken before the call, so a message sent synchronously by the call still
		// ends the wait at once; any message counts, an error included, and UnityHost fails after
		// ten seconds without one.
		int before = UnityPlayer.messages.size();
		call.run();
		UnityHost.runUntil(() -> UnityPlayer.messages.size() > before);
	}
}
