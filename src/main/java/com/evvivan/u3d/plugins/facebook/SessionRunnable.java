/*
 * When run, if the plugin has a session pending, clears that flag and requests publish permissions
 * for the stored session; otherwise it does nothing. Because the flag is cleared first, a second
 * run does not request again.
 */
package com.evvivan.u3d.plugins.facebook;

import com.facebook.Session;

class SessionRunnable implements java.lang.Runnable {
	final SessionRequestOwner outer;

	private final Session session;
		
	SessionRunnable(SessionRequestOwner owner, Session session) {
		super();
		this.outer = owner;
		this.session = session;
	}
	
	@Override
	public void run() {
		if(outer.plugin.sessionPending){
			// publish permission approve
			outer.plugin.sessionPending = false;
			FacebookPlugin.requestPublishPermissions(outer.plugin, session);
			return;
		}

	}
}
