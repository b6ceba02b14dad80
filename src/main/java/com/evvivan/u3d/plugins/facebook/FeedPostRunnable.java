/*
 * When run, posts to the "me/feed" edge of the active Facebook session asynchronously, and
 * FeedRequestCallback handles the response. If no session is open, it tells Unity the user is not
 * logged in. If the session lacks publish permissions, it parks the callback on the plugin and
 * asks for feed permissions instead of posting.
 */
package com.evvivan.u3d.plugins.facebook;

import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;

class FeedPostRunnable implements Runnable {
	
	final FacebookPlugin outer;

	private final FeedCallback callback;

	private final String description;
	private final String link;
	private final String picture;
	private final String message;
	private final String name;
	
	FeedPostRunnable(FacebookPlugin plugin, FeedCallback callback, String message,
			String link, String picture, String name, String description) {
		super();
		this.outer = plugin;
		this.callback = callback;
		this.message = message;
		this.link = link;
		this.picture = picture;
		this.name = name;
		this.description = description;
	}

	@Override
	public void run() {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			if (!FacebookPlugin.hasPublishPermissions(outer, session)) {
				// SessionStatusHandler later reposts through this feedCallback once a token update
				// grants permissions, or fails it and clears it.
				outer.feedCallback = callback;
				FacebookPlugin.requestFeedPermissions(outer, session);
			} else {
				// A null or empty message or link is left out. For example, message "hi" with an
				// empty link posts only "message".
				Bundle postParams = new Bundle();
				if (message != null && !message.equals(""))
					postParams.putString("message", message);
				if (link != null && !link.equals(""))
					postParams.putString("link", link);

				// picture, name and description are only attached to link posts
				if (link != null && !link.equals(""))
					postParams.putString("picture", picture);

				if (link != null && !link.equals(""))
					postParams.putString("name", name);

				if (link != null && !link.equals(""))
					postParams.putString("description", description);

				Request feedRequest = new Request(session, "me/feed", postParams,
						HttpMethod.POST, new FeedRequestCallback(this));
				Request.executeBatchAsync(feedRequest);
			}
		} else {
			UnityMessenger.getInstance().sendNotLoggedIn(
					"User is not yet logged in.");
		}
	}

}
