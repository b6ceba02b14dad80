/*
 * Reports a feed post's Graph request to the game, as success or as an error carrying the request
 * error's exception, and in both cases drops the plugin's feedCallback.
 */
package com.evvivan.u3d.plugins.facebook;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;

class FeedRequestCallback implements Request.Callback {

	final FeedPostRunnable runnable;

	FeedRequestCallback(FeedPostRunnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void onCompleted(Response response) {
		FacebookRequestError error = response.getError();
		if (error != null) {
			FacebookPlugin.failFeedPost(runnable.outer, error.getException());
		} else {
			UnityMessenger.getInstance().sendSuccess();
		}
		// The post is no longer pending.
		runnable.outer.feedCallback = null;
	}
}
