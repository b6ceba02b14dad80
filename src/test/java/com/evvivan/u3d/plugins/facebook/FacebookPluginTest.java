/*
 * Tests FacebookPlugin under Robolectric with GraphApiServer answering the SDK's Graph requests.
 * Each test clears the SDK's static session and the game's messages and installs the server. The
 * player then logs in either from a cached token through loginWith or through the SDK's login
 * screen answered by answerLoginScreen. The tests call the plug-in as the game does, run the main
 * looper through UnityHost until the expected message arrives, and check what reached the server
 * and the plug-in's pending-request fields.
 */
package com.evvivan.u3d.plugins.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.cynetix.framework.MainPlayerActivity;
import com.facebook.FacebookLoginScreen;
import com.facebook.widget.WebDialog;
import com.unity3d.player.UnityHost;
import com.unity3d.player.UnityPlayer;

import graphapi.GraphApiServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class FacebookPluginTest {

	/**
	 * These are read permissions only, so a publish call under them first has to ask for
	 * publish_actions.
	 */
	private static final String[] READ = {"public_profile", "user_friends"};
	private static final String[] PUBLISH = {"public_profile", "user_friends", "publish_actions"};

	private GraphApiServer graph;
	private MainPlayerActivity activity;
	private FacebookPlugin plugin;

	@Before
	public void launch() throws Exception {
		// The SDK keeps its active session in static fields, so without this a session from an
		// earlier test would still be open.
		FacebookLoginScreen.reset();
		UnityPlayer.messages.clear();
		graph = GraphApiServer.install();
		activity = Robolectric.setupActivity(MainPlayerActivity.class);
		plugin = new FacebookPlugin("4242");
	}

	private void loginWith(String... permissions) throws Exception {
		// The server issues a token for exactly these permissions and it is cached, so login finds
		// it without opening the login screen; the wait ends only on a successful login state.
		FacebookLoginScreen.cacheToken(activity, graph.issueToken(permissions), permissions);
		plugin.login();
		UnityHost.runUntilReceived("FacebookManager.onLoginState(true)");
	}

	/** The SDK's login screen, answered by the player: granting these permissions, or cancelling (none). */
	private void answerLoginScreen(String... permissions) {
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.facebook.LoginActivity", screen.intent.getComponent().getClassName());
		// No permissions means the player cancelled.
		if (permissions.length == 0) {
			shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
		} else {
			shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK,
					FacebookLoginScreen.granted(graph.issueToken(permissions), permissions));
		}
	}

	private JSONObject posted(String edge) throws Exception {
		// Returns the first entry of the edge's data, the first thing posted there.
		return graph.get(edge).getJSONArray("data").getJSONObject(0);
	}

	@Test
	public void loginOpensTheSessionFromTheCachedToken() throws Exception {
		loginWith(READ);
		assertTrue(plugin.loggedIn);
	}

	@Test
	public void cancelledLoginScreenIsReported() throws Exception {
		plugin.login();
		answerLoginScreen();
		UnityHost.runUntil(() -> UnityPlayer.messages.size() > 0);
		// The message doubles as the failure text, so an unexpected message shows in the report.
		assertTrue(UnityPlayer.messages.get(0), UnityPlayer.messages.get(0).startsWith("FacebookManager.onError("));
		assertFalse(plugin.loggedIn);
	}

	@Test
	public void feedPostWithALinkCarriesItsPictureNameAndDescription() throws Exception {
		loginWith(PUBLISH);
		plugin.postFeed(new FeedCallback("New record", "https://game.example", "https://game.example/p.png", "Cup", "Won"));
		UnityHost.runUntilReceived("FacebookManager.onSuccess()");
		JSONObject post = posted("me/feed");
		assertEquals("New record", post.getString("message"));
		assertEquals("https://game.example/p.png", post.getString("picture"));
		assertEquals("Cup", post.getString("name"));
		assertEquals("Won", post.getString("description"));
	}

	@Test
	public void feedPostWithoutPublishPermissionIsReplayedOnceGranted() throws Exception {
		loginWith(READ);
		// With only read permissions, the post waits in feedCallback while the login screen asks
		// for publish permission; granting it replays the post, and feedCallback is then cleared.
		plugin.postFeed(new FeedCallback("Hello", "", null, null, null));
		answerLoginScreen(PUBLISH);
		UnityHost.runUntilReceived("FacebookManager.onSuccess()");
		assertEquals("Hello", posted("me/feed").getString("message"));
		assertEquals(null, plugin.feedCallback);
	}

	@Test
	public void photoUploadsSucceedAndHandBackTheId() throws Exception {
		loginWith(PUBLISH);
		// The percent escapes are URL-decoded and read back as ISO-8859-1, so each escape becomes
		// exactly one byte.
		byte[] png = Uri.decode("%89PNG%0D%0A%1A%0A").getBytes("ISO-8859-1");
		plugin.postPhoto(png, "Level 1");
		UnityHost.runUntilReceived("FacebookManager.onPhotoSuccess()");
		plugin.postPhotoWithId(png, "Level 2");
		// Three messages: the login state, the first photo's success and the second photo's id.
		UnityHost.runUntil(() -> UnityPlayer.messages.size() > 2);
		// The id reported is the second photo's id on the server, and pendingPhotoWithIdData is
		// cleared once it is sent.
		assertEquals("FacebookManager.onPhotoIdSuccess(" + graph.get("me/photos").getJSONArray("data")
				.getJSONObject(1).getString("id") + ")", UnityPlayer.messages.get(2));
		assertEquals(null, plugin.pendingPhotoWithIdData);
	}

	@Test
	public void friendCountIsCountedAndQueried() throws Exception {
		loginWith(READ);
		graph.add("me/friends", new JSONObject().put("name", "Ann"));
		graph.add("me/friends", new JSONObject().put("name", "Bob"));
		plugin.fetchCount(1);
		UnityHost.runUntilReceived("FacebookManager.onCountSuccess()");
		// Two friends are on the server, so the count is 2; after a third is added, the next fetch
		// must reach 3.
		assertEquals(2, plugin.friendCount);
		graph.add("me/friends", new JSONObject().put("name", "Cid"));
		plugin.fetchCount(2);
		UnityHost.runUntil(() -> plugin.friendCount == 3);
		assertEquals(null, plugin.pendingCountRequest);
	}

	@Test
	public void queryAndSendOfAPathSucceed() throws Exception {
		loginWith(PUBLISH);
		String id = graph.add("me/achievements", new JSONObject().put("title", "First win"));
		// A path without POST is queried and answered with onSuccess.
		plugin.sendRequest(id + "?fields=title");
		UnityHost.runUntilReceived("FacebookManager.onSuccess()");
		plugin.sendRequest("POST me/scores?score=10");
		// The POST form sends a score; its answer is the third message, after the login state and
		// the query's success.
		UnityHost.runUntil(() -> UnityPlayer.messages.size() == 3);
		assertEquals("10", posted("me/scores").getString("score"));
		assertEquals(null, plugin.pendingQuery);
		// A finished send is not sent again on the next permission grant.
		assertEquals(null, plugin.pendingSend);
	}

	@Test
	public void permissionErrorHandsThePathBackAndAsksForPermission() throws Exception {
		loginWith(READ);
		plugin.sendRequest("POST me/scores?score=10");
		// Under read permissions the POST fails for lack of permission: the path comes back to the
		// game in onQueryResult, the plug-in waits for publish permission, and the login screen
		// opens to ask for it.
		UnityHost.runUntilReceived("FacebookManager.onQueryResult(POST me/scores?score=10)");
		assertTrue(plugin.awaitingPublishPermissions);
		assertEquals("com.facebook.LoginActivity",
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void appRequestDialogReportsWhatThePlayerSent() throws Exception {
		loginWith(PUBLISH);
		plugin.sendRequest("publish_actions", "Play with me", 5, 1);
		// getWebView is not public, so reflection looks it up and makes it accessible to reach the
		// dialog's page.
		Method getWebView = WebDialog.class.getDeclaredMethod("getWebView");
		getWebView.setAccessible(true);
		WebView page = (WebView) getWebView.invoke(ShadowDialog.getLatestDialog());
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("dialog/apprequests"));
		// Loading the success redirect plays the player sending the request to one friend, and the
		// plug-in reports success.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fbconnect://success?request=777&to%5B0%5D=42");
		UnityHost.runUntilReceived("FacebookManager.onSuccess()");
	}

	@Test
	public void appRequestsTheGameWasOpenedWithAreReadAndConsumed() throws Exception {
		String request = graph.add("me/apprequests", new JSONObject().put("message", "Join me"));
		// The game was opened with two request ids: one the server holds, and 999, which it does
		// not.
		activity.getIntent().setData(Uri.parse("https://game.example/?request_ids=" + request + ",999"));
		loginWith(READ);
		// Three messages: the login state, the held request's data and an error for 999.
		UnityHost.runUntil(() -> UnityPlayer.messages.size() == 3);
		assertTrue(UnityPlayer.messages.contains("FacebookManager.onError(App request (999) was already consumed.)"));
		assertTrue(UnityPlayer.messages.toString().contains("onGraphObject({\"message\":\"Join me\""));
		// The held request is deleted from the server once it has been read, and the loop waits
		// for that.
		UnityHost.runUntil(() -> graph.get(request) == null);
	}

	@Test
	public void notLoggedInIsReported() {
		plugin.postFeed(new FeedCallback("Hello", null, null, null, null));
		// Without a session the answer comes at once, without running the looper.
		assertEquals("[FacebookManager.onNotLoggedIn(User is not yet logged in.)]", UnityPlayer.messages.toString());
	}
}
