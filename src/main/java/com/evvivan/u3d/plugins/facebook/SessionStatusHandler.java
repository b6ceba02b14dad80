/*
 * Reacts to each Facebook session status change for the plugin. The flags awaitingReadPermissions,
 * awaitingPublishPermissions and loginInProgress decide what a change means. An error during a
 * read-permission wait either replays all pending work through Unity, if the message shows
 * invalidation, or fails and clears each pending operation. An error during a publish wait reports
 * invalidation, and any other error fails the session. Without an error, the state picks the
 * branch: closed, login failed, opened, or token updated, the last of which re-runs pending work
 * once permissions are granted.
 */
package com.evvivan.u3d.plugins.facebook;

import com.facebook.Session;
import com.facebook.SessionState;

class SessionStatusHandler implements Session.StatusCallback {

	final FacebookPlugin outer;

	SessionStatusHandler(FacebookPlugin outer) {
		this.outer = outer;
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		if (exception != null) {
			// Invalidation is detected only by substrings of the exception message, and a null
			// message counts as not invalidated.
			if (outer.awaitingReadPermissions) {
				String message = exception.getMessage();
				boolean invalidated = false;
				if (message != null) {
					if (message.indexOf("basic read permission") >= 0) {
						invalidated = true;
					} else if (message.indexOf("different Facebook user") >= 0) {
						invalidated = true;
					}
				}
				if (invalidated) {
					outer.awaitingReadPermissions = false;
					// we retry the operations in case that a new session has
					// been opened.
					UnityMessenger.getInstance().sendPendingFeed(
							outer.feedCallback);
					UnityMessenger.getInstance().sendPendingPhoto(
							outer.pendingPhotoData, outer.pendingPhotoName);
					UnityMessenger
							.getInstance()
							.sendPendingPhotoWithId(
									outer.pendingPhotoWithIdData,
									outer.pendingPhotoWithIdName);
					UnityMessenger.getInstance().sendPendingCount(
							outer.pendingCountRequest);
					UnityMessenger.getInstance().sendQueryResult(
							outer.pendingQuery);
					UnityMessenger.getInstance().sendMessage(
							outer.pendingSend);
					// No pending field is cleared before the retry, and each is passed to Unity
					// even when null.
					outer.retryPendingOperations();
				} else {
					// When not invalidated, the user is treated as logged out, and each
					// outstanding operation is failed with this exception and cleared, so none is
					// retried later.
					outer.awaitingReadPermissions = false;
					outer.loggedIn = false;
					outer.updateLoginState();
					if (outer.pendingPhotoData != null) {
						FacebookPlugin.failPhotoUpload(outer, exception);
						outer.pendingPhotoData = null;
						outer.pendingPhotoName = null;
					}
					if (outer.feedCallback != null) {
						FacebookPlugin.failFeedPost(outer, exception);
						outer.feedCallback = null;
					}
					if (outer.pendingPhotoWithIdData != null) {
						FacebookPlugin.failPhotoUploadWithId(outer, exception);
						outer.pendingPhotoWithIdData = null;
						outer.pendingPhotoWithIdName = null;
					}
					if (outer.pendingCountRequest != null) {
						FacebookPlugin.failCountFetch(outer, exception);
						outer.pendingCountRequest = null;
					}
					if (outer.pendingQuery != null) {
						FacebookPlugin.failQuery(outer, exception);
						outer.pendingQuery = null;
					}
					if (outer.pendingSend != null) {
						FacebookPlugin.failSend(outer, exception);
						outer.pendingSend = null;
					}
				}
			} else if (outer.awaitingPublishPermissions) {
				String message = exception.getMessage();
				boolean invalidated = false;
				if (message != null) {
					if (message.indexOf("basic read permission") >= 0) {
						invalidated = true;
					} else if (message.indexOf("different Facebook user") >= 0) {
						invalidated = true;
					}
				}
				// Only invalidation is reported, with invalidatedRequestId; any other publish
				// error just clears the flag without telling Unity.
				if (invalidated) {
					outer.awaitingPublishPermissions = false;
					UnityMessenger.getInstance().sendInvalidated(
							outer.invalidatedRequestId,
							"Session has been invalidated.");
				} else {
					outer.awaitingPublishPermissions = false;
				}
			} else {
				// failed to log in
				if (outer.loginInProgress) {
					outer.loginInProgress = false;
				}
				// Neither permission wait was active, so the error is treated as a failed login.
				FacebookPlugin.failSession(outer, exception);
			}
		} else if (session == null) {
			// cancelled or somehow the session has been closed?
			if (outer.loginInProgress) {
				// A null session with no exception only ends a login in progress; nothing is sent
				// to Unity.
				outer.loginInProgress = false;
			}
		} else {
			// On CLOSED, Unity is always told first. Then the first matching flag decides: a read
			// wait replays pending work as in the invalidated case, a publish wait reports
			// invalidation, and otherwise a login in progress is ended.
			if (state.equals(SessionState.CLOSED)) {
				UnityMessenger.getInstance().sendSessionClosed();
				if (outer.awaitingReadPermissions) {
					outer.awaitingReadPermissions = false;
					UnityMessenger.getInstance().sendPendingFeed(
							outer.feedCallback);
					UnityMessenger.getInstance().sendPendingPhoto(
							outer.pendingPhotoData, outer.pendingPhotoName);
					UnityMessenger
							.getInstance()
							.sendPendingPhotoWithId(
									outer.pendingPhotoWithIdData,
									outer.pendingPhotoWithIdName);
					UnityMessenger.getInstance().sendPendingCount(
							outer.pendingCountRequest);
					UnityMessenger.getInstance().sendQueryResult(
							outer.pendingQuery);
					UnityMessenger.getInstance().sendMessage(
							outer.pendingSend);
					outer.retryPendingOperations();
				} else if (outer.awaitingPublishPermissions) {
					outer.awaitingPublishPermissions = false;
					UnityMessenger.getInstance().sendInvalidated(
							outer.invalidatedRequestId,
							"Session has been invalidated.");
				} else if (outer.loginInProgress) {
					// failed to log in
					outer.loginInProgress = false;
				}
			} else if (state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
				// A failed login is reported through the generic sendMessage channel, not
				// sendFailure.
				UnityMessenger
						.getInstance()
						.sendMessage(
								"Failed to open session.");
				if (outer.loginInProgress) {
					outer.loginInProgress = false;
				}
			} else if (state.equals(SessionState.OPENED)) {
				// When requestPermissionsOnOpen is set and not reauthorizing, missing publish
				// permissions are requested before the login state is updated. The login state
				// updates directly when the permissions are already held or the option is off.
				if (session.isOpened()) {
					if (outer.requestPermissionsOnOpen
							&& !outer.reauthorizing) {
						// publish permission request
						if (!FacebookPlugin.hasPublishPermissions(
								outer, session))
							FacebookPlugin.requestPublishPermissions(
									outer, session);
						else {
							outer.updateLoginState();

						}
					} else {
						outer.updateLoginState();
					}
				}
				// Cleared after either path, so a second OPENED event does not count as a login.
				if (outer.loginInProgress) {
					outer.loginInProgress = false;
				}
			} else if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
				// Granted permissions arrive as token updates. After read permissions, each
				// non-null pending operation is re-run on the plugin, and both pendingQuery and
				// pendingSend go through sendRequest.
				if (outer.awaitingReadPermissions) {
					// read permission approve
					outer.awaitingReadPermissions = false;
					outer.loggedIn = true;
					outer.updateLoginState();
					// re-try pending operations.
					if (outer.pendingPhotoData != null) {
						outer.postPhoto(outer.pendingPhotoData,
								outer.pendingPhotoName);
					}
					if (outer.feedCallback != null) {
						outer.postFeed(outer.feedCallback);
					}
					if (outer.pendingCountRequest != null) {
						outer.fetchCount(outer.pendingCountRequest.intValue());
					}
					if (outer.pendingQuery != null) {
						outer.sendRequest(outer.pendingQuery);
					}
					if (outer.pendingPhotoWithIdData != null) {
						outer.postPhotoWithId(
								outer.pendingPhotoWithIdData,
								outer.pendingPhotoWithIdName);
					}
					if (outer.pendingSend != null) {
						outer.sendRequest(outer.pendingSend);
					}
				} else if (outer.awaitingPublishPermissions) {
					// publish permission approve
					outer.awaitingPublishPermissions = false;
					// pendingPermissionArgs holds permissions, message, maximum and minimum
					// recipients at indexes 0 to 3, and a null count becomes 0. For example, ["p",
					// "hi", "5", null] sends a maximum of 5 and a minimum of 0.
					if(outer.pendingPermissionArgs != null && outer.pendingPermissionArgs.size() > 3){
						String permissions = outer.pendingPermissionArgs.get(0);
						String message = outer.pendingPermissionArgs.get(1);
						String strMax = outer.pendingPermissionArgs.get(2);
						String strMin =  outer.pendingPermissionArgs.get(3);
						int maxRecipients = 0;
						if(strMax != null){
							maxRecipients = Integer.parseInt(strMax);
						}
						int minRecipients = 0;
						if(strMin != null ){
							minRecipients = Integer.parseInt(strMin);
						}
						// Cleared before sending, so the size check fails on a later token update
						// and the request is not sent twice.
						outer.pendingPermissionArgs.clear();
						outer.sendRequest(permissions, message, maxRecipients, minRecipients);
					}
				}
			}
		}
	}

}
