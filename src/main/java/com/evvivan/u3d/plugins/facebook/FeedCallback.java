package com.evvivan.u3d.plugins.facebook;

/**
 * A feed post's fields, kept while the post is pending so that it can be handed back to the game
 * or replayed.
 */
public class FeedCallback {

	final String message;
	final String link;
	final String picture;
	final String name;
	final String description;

	public FeedCallback(String message, String link, String picture, String name, String description) {
		this.message = message;
		this.link = link;
		this.picture = picture;
		this.name = name;
		this.description = description;
	}
}
