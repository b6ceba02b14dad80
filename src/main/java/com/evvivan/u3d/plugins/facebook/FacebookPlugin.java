package com.evvivan.u3d.plugins.facebook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.widget.WebDialog;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The Facebook plug-in that the game's scripts create and call. It opens the session and runs the
 * feed posts, photo uploads, Graph requests and app requests. An operation stays pending while a
 * permission is asked for, so that it can be handed back to the game or replayed; results go to
 * the game through UnityMessenger.
 */
public class FacebookPlugin {

	static final List<String> READ_PERMISSIONS = Arrays.asList("public_profile", "user_friends");
	static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");

	final Activity activity;

	int friendCount;
	boolean sessionPending;
	Integer pendingCountRequest;
	String pendingQuery;
	String pendingSend;
	byte[] pendingPhotoData;
	String pendingPhotoName;
	byte[] pendingPhotoWithIdData;
	String pendingPhotoWithIdName;
	FeedCallback feedCallback;
	boolean awaitingReadPermissions;
	boolean awaitingPublishPermissions;
	boolean loggedIn;
	boolean loginInProgress;
	boolean requestPermissionsOnOpen;
	boolean reauthorizing;
	String invalidatedRequestId;
	List<String> pendingPermissionArgs = new ArrayList<String>();
	Set<String> consumedRequestIds = new HashSet<String>();

	public FacebookPlugin(String applicationId) {
		activity = UnityPlayer.currentActivity;
		Settings.setApplicationId(applicationId);
	}

	/**
	 * Opens the session with read permissions: from the token the SDK has cached, or through the
	 * SDK's login screen.
	 */
	public void login() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				loginInProgress = true;
				Session.openActiveSession(activity, true, READ_PERMISSIONS, new SessionStatusHandler(FacebookPlugin.this));
			}
		});
	}

	/**
	 * The open session, or null once the game is told that the player is not logged in.
	 */
	private static Session openSession() {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) return session;
		UnityMessenger.getInstance().sendNotLoggedIn("User is not yet logged in.");
		return null;
	}

	void updateLoginState() {
		Session session = Session.getActiveSession();
		loggedIn = session != null && session.isOpened();
		UnityMessenger.getInstance().sendLoginState(loggedIn);
		if (loggedIn) {
			new RequestSession(this).readAppRequests(session);
		}
	}

	/**
	 * Asks once, on the UI thread, for publish permissions after a permission or OAuth error.
	 */
	void retryPendingOperations() {
		Session session = openSession();
		if (session == null) return;
		sessionPending = true;
		activity.runOnUiThread(new SessionRunnable(new SessionRequestOwner(this), session));
	}

	public void postFeed(FeedCallback feed) {
		activity.runOnUiThread(new FeedPostRunnable(this, feed, feed.message, feed.link, feed.picture, feed.name,
				feed.description));
	}

	public void postPhoto(byte[] data, String name) {
		uploadPhoto(data, name, false);
	}

	public void postPhotoWithId(byte[] data, String name) {
		uploadPhoto(data, name, true);
	}

	private void uploadPhoto(final byte[] data, final String name, final boolean withId) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Session session = openSession();
				if (session == null) return;
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				Request.Callback callback;
				if (withId) {
					pendingPhotoWithIdData = data;
					pendingPhotoWithIdName = name;
					callback = new PhotoUploadWithIdCallback(FacebookPlugin.this, bitmap, data, name);
				} else {
					pendingPhotoData = data;
					pendingPhotoName = name;
					callback = new PhotoUploadCallback(FacebookPlugin.this, bitmap, data, name);
				}
				Request request = Request.newUploadPhotoRequest(session, bitmap, callback);
				request.getParameters().putString("name", name);
				request.executeAsync();
			}
		});
	}

	/**
	 * The player's friend count for a Graph API version: version 1 lists every friend, so the list
	 * is counted; from version 2 the list holds only the friends who use the app, and the total is
	 * queried from its summary.
	 */
	public void fetchCount(final int minVersion) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (openSession() == null) return;
				pendingCountRequest = minVersion;
				if (minVersion < 2) {
					new CountFetchAsyncTask(FacebookPlugin.this).execute(minVersion);
				} else {
					new CountQueryAsyncTask(FacebookPlugin.this).execute(minVersion);
				}
			}
		});
	}

	/**
	 * A Graph request: "path?name=value&..." is a query (GET); "POST path?name=value&..." a send.
	 */
	public void sendRequest(final String request) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (openSession() == null) return;
				if (request.startsWith("POST ")) {
					pendingSend = request;
					new SendAsyncTask(FacebookPlugin.this).execute(request);
				} else {
					pendingQuery = request;
					new QueryAsyncTask(FacebookPlugin.this).execute(request);
				}
			}
		});
	}

	/**
	 * An app request through the SDK's requests dialog. Without the permissions it needs
	 * (comma-separated), they are asked for first and the request is replayed once granted.
	 */
	public void sendRequest(final String permissions, final String message, final int maxRecipients,
			final int minRecipients) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Session session = openSession();
				if (session == null) return;
				if (!session.getPermissions().containsAll(Arrays.asList(permissions.split(",")))) {
					pendingPermissionArgs = new ArrayList<String>(Arrays.asList(permissions, message,
							String.valueOf(maxRecipients), String.valueOf(minRecipients)));
					requestPublishPermissions(FacebookPlugin.this, session);
					return;
				}
				Bundle params = new Bundle();
				params.putString("max_recipients", String.valueOf(maxRecipients));
				params.putString("min_recipients", String.valueOf(minRecipients));
				new WebDialog.RequestsDialogBuilder(activity, session, params).setMessage(message)
						.setOnCompleteListener(new WebDialog.OnCompleteListener() {
							public void onComplete(Bundle values, FacebookException error) {
								if (error != null) {
									UnityMessenger.getInstance().sendFailure(error.getMessage());
								} else {
									UnityMessenger.getInstance().sendSuccess();
								}
							}
						}).build().show();
			}
		});
	}

	// The Graph requests of the tasks, run on the task's background thread. Each returns
	// "status|||payload": status "true" and the result, or the Graph error's JSON and the
	// operation's own argument, which the task hands back to the game.

	static String runCountFetch(FacebookPlugin plugin, int minVersion) {
		Response response = execute("me/friends", HttpMethod.GET);
		if (response.getError() != null) return failure(response, String.valueOf(minVersion));
		return "true|||" + response.getGraphObject().getInnerJSONObject().optJSONArray("data").length();
	}

	static String runCountQuery(FacebookPlugin plugin, int minVersion) {
		Response response = execute("me/friends?summary=true&limit=0", HttpMethod.GET);
		if (response.getError() != null) return failure(response, String.valueOf(minVersion));
		return "true|||" + response.getGraphObject().getInnerJSONObject().optJSONObject("summary").optInt("total_count");
	}

	static String runQuery(FacebookPlugin plugin, String path) {
		Response response = execute(path, HttpMethod.GET);
		if (response.getError() != null) return failure(response, path);
		return "true|||" + response.getGraphObject().getInnerJSONObject();
	}

	static String runSend(FacebookPlugin plugin, String path) {
		Response response = execute(path.substring("POST ".length()), HttpMethod.POST);
		if (response.getError() != null) return failure(response, path);
		return "true|||" + response.getGraphObject().getInnerJSONObject();
	}

	private static Response execute(String path, HttpMethod method) {
		Uri uri = Uri.parse(path);
		Bundle params = new Bundle();
		for (String name : uri.getQueryParameterNames()) {
			params.putString(name, uri.getQueryParameter(name));
		}
		return new Request(Session.getActiveSession(), uri.getPath(), params, method).executeAndWait();
	}

	private static String failure(Response response, String argument) {
		return "{\"error\":{\"code\":" + response.getError().getErrorCode() + "}}|||" + argument;
	}

	static boolean hasPublishPermissions(FacebookPlugin plugin, Session session) {
		return session.getPermissions().containsAll(PUBLISH_PERMISSIONS);
	}

	/**
	 * Asks for publish permissions for a pending feed post; the grant replays every pending
	 * operation.
	 */
	static void requestFeedPermissions(FacebookPlugin plugin, Session session) {
		plugin.awaitingReadPermissions = true;
		session.requestNewPublishPermissions(new Session.NewPermissionsRequest(plugin.activity, PUBLISH_PERMISSIONS));
	}

	/**
	 * Asks for publish permissions once pending operations were handed back to the game; the grant
	 * replays the app request in pendingPermissionArgs.
	 */
	static void requestPublishPermissions(FacebookPlugin plugin, Session session) {
		plugin.awaitingPublishPermissions = true;
		session.requestNewPublishPermissions(new Session.NewPermissionsRequest(plugin.activity, PUBLISH_PERMISSIONS));
	}

	static void failPhotoUpload(FacebookPlugin plugin, Exception exception) {
		fail(exception);
	}

	static void failPhotoUploadWithId(FacebookPlugin plugin, Exception exception) {
		fail(exception);
	}

	static void failFeedPost(FacebookPlugin plugin, Exception exception) {
		fail(exception);
	}

	static void failCountFetch(FacebookPlugin plugin, Exception exception) {
		fail(exception);
	}

	static void failQuery(FacebookPlugin plugin, Exception exception) {
		fail(exception);
	}

	static void failSend(FacebookPlugin plugin, Exception exception) {
		fail(exception);
	}

	static void failSession(FacebookPlugin plugin, Exception exception) {
		fail(exception);
	}

	private static void fail(Exception exception) {
		UnityMessenger.getInstance().sendError(exception == null ? "Unknown error" : exception.getMessage());
	}

	/**
	 * An app request handed to the game is consumed: deleted from the player's requests.
	 */
	static void onRequestConsumed(FacebookPlugin plugin, String requestId) {
		Request.newDeleteObjectRequest(Session.getActiveSession(), requestId, null).executeAsync();
	}
}
