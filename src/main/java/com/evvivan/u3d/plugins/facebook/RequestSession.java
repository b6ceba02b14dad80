package com.evvivan.u3d.plugins.facebook;

import android.content.Intent;
import android.net.Uri;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;

/**
 * Reads the app requests that the game was opened with (request_ids in the launch's data), once:
 * each is handed to the game and then consumed (RequestCompletionCallback).
 */
class RequestSession {

	final FacebookPlugin plugin;

	RequestSession(FacebookPlugin plugin) {
		this.plugin = plugin;
	}

	void readAppRequests(Session session) {
		Intent launch = plugin.activity.getIntent();
		Uri target = launch.getData();
		String requestIds = target == null ? null : target.getQueryParameter("request_ids");
		if (requestIds == null) return;
		launch.setData(null);
		for (String requestId : requestIds.split(",")) {
			// An id stays in consumedRequestIds while it is being read.
			if (plugin.consumedRequestIds.add(requestId)) {
				new Request(session, requestId, null, HttpMethod.GET,
						new RequestCompletionCallback(this, requestId)).executeAsync();
			}
		}
	}
}
