package com.evvivan.u3d.plugins.facebook;

/**
 * Owns the publish-permission request that a SessionRunnable makes when pending operations are
 * retried.
 */
class SessionRequestOwner {

	final FacebookPlugin plugin;

	SessionRequestOwner(FacebookPlugin plugin) {
		this.plugin = plugin;
	}
}
