/*
 * A single shared instance maps each kind of result to a method name on the game object. Arguments
 * are packed into one string, because UnitySendMessage carries only one message.
 */
package com.evvivan.u3d.plugins.facebook;

import android.util.Base64;

import com.facebook.model.GraphObject;
import com.unity3d.player.UnityPlayer;

/**
 * Sends the plug-in's results to the game's "FacebookManager" object. A pending operation is handed
 * back as its arguments, so that the game can call it again; one that is not pending (null) is not
 * sent.
 */
class UnityMessenger {

	private static final UnityMessenger instance = new UnityMessenger();

	static UnityMessenger getInstance() {
		return instance;
	}

	private void send(String method, String message) {
		if (message != null) {
			UnityPlayer.UnitySendMessage("FacebookManager", method, message);
		}
	}

	void sendLoginState(boolean loggedIn) {
		send("onLoginState", String.valueOf(loggedIn));
	}

	void sendMessage(String message) {
		send("onMessage", message);
	}

	void sendNotLoggedIn(String message) {
		send("onNotLoggedIn", message);
	}

	void sendSessionClosed() {
		send("onSessionClosed", "");
	}

	void sendInvalidated(String requestId, String message) {
		// The id and message are joined with ';', so id 12 and message gone give 12;gone.
		send("onInvalidated", requestId + ";" + message);
	}

	void sendSuccess() {
		send("onSuccess", "");
	}

	void sendFailure(String error) {
		send("onFailure", error);
	}

	void reportFailure(String error) {
		send("onFailure", error);
	}

	void sendError(String error) {
		send("onError", error);
	}

	void sendCountSuccess() {
		send("onCountSuccess", "");
	}

	void sendPhotoSuccess() {
		send("onPhotoSuccess", "");
	}

	void sendPhotoIdSuccess(String id) {
		send("onPhotoIdSuccess", id);
	}

	void sendGraphObject(GraphObject object) {
		send("onGraphObject", object.getInnerJSONObject().toString());
	}

	void sendQueryResult(String path) {
		send("onQueryResult", path);
	}

	/**
	 * A null count is not sent; a count of 3 is sent as 3.
	 */
	void sendPendingCount(Integer count) {
		send("onPendingCount", count == null ? null : count.toString());
	}

	void sendPendingFeed(FeedCallback feed) {
		// The fields are joined with '|||' in constructor order; a null field appears as the text
		// null.
		send("onPendingFeed", feed == null ? null : feed.message + "|||" + feed.link + "|||" + feed.picture
				+ "|||" + feed.name + "|||" + feed.description);
	}

	void sendPendingPhoto(byte[] data, String name) {
		send("onPendingPhoto", photo(data, name));
	}

	void sendPendingPhotoWithId(byte[] data, String name) {
		send("onPendingPhotoWithId", photo(data, name));
	}

	/**
	 * The name, then '|||', then the bytes as base64 without line breaks; null data means nothing
	 * is pending, so nothing is sent.
	 */
	private static String photo(byte[] data, String name) {
		return data == null ? null : name + "|||" + Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
