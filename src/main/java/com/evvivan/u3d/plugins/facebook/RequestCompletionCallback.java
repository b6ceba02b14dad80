/*
 * Handles the response to a request tied to one app request id. The id is first removed from the
 * plugin's consumedRequestIds, whether the request succeeded or not. Error 100 is reported as an
 * already consumed request, and other errors by their message. A non-null graph object is sent to
 * Unity, and FacebookPlugin.onRequestConsumed is then called for the id. A null graph object is
 * reported as an error.
 */
package com.evvivan.u3d.plugins.facebook;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphObject;

class RequestCompletionCallback implements Request.Callback {
	final RequestSession outer;

	private final String requestId;
	
	RequestCompletionCallback(RequestSession session, String requestId) {
		super();
		this.outer = session;
		this.requestId = requestId;
	}

	@Override
	public void onCompleted(Response response) {
		// The null check lets the list be absent, and contains guards the removal.
		if(outer.plugin.consumedRequestIds != null && outer.plugin.consumedRequestIds.contains(requestId)){
			//remove consumed request ids list.
			outer.plugin.consumedRequestIds.remove(requestId);
		}
		FacebookRequestError error = response.getError();
		if (error != null) {
			if (error.getErrorCode() == 100) {
				// This error code indicates that an App Request has already been
				// consumed.
				UnityMessenger.getInstance().sendError(
						"App request (" + requestId + ") was already consumed.");
			} else {
				UnityMessenger.getInstance().sendError(
						error.getErrorMessage());
			}
		} else {
			GraphObject object = response.getGraphObject();
			if (object != null) {
				UnityMessenger.getInstance().sendGraphObject(object);
				// Called only after the graph object reaches Unity, never on an error path.
				FacebookPlugin.onRequestConsumed(outer.plugin, this.requestId);
			} else {
				UnityMessenger.getInstance().sendError(
						"Null graph object returned.");
			}
		}
	}

}
