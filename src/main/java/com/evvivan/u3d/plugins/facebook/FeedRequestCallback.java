package com.evvivan.u3d.plugins.facebook;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;

class FeedRequestCallback implements Request.Callback {

	final FeedPostRunnable outer;

	FeedRequestCallback(FeedPostRunnable runnable) {
		super();
		this.outer = runnable;
	}

	@Override
	public void onCompleted(Response response) {
		FacebookRequestError error = response.getError();
		if (error != null) {
			FacebookPlugin.failFeedPost(outer.outer, error.getException());
		} else {
			UnityMessenger.getInstance().sendSuccess();
		}
		// The post is no longer pending.
		outer.outer.feedCallback = null;
	}
}
