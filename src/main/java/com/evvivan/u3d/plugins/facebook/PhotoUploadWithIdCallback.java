/*
 * Handles the result of a photo upload whose new id is sent to Unity. The bitmap is always
 * recycled first. Error 190 clears sessionPending, re-sends the image bytes and name as a pending
 * upload with id, and retries, leaving the pending fields set. Other errors fail the upload. On
 * success, the id from the response is reported, and the pending fields are cleared.
 */
package com.evvivan.u3d.plugins.facebook;

import android.graphics.Bitmap;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;

import org.json.JSONObject;

class PhotoUploadWithIdCallback implements Request.Callback {
	
	final FacebookPlugin outer;

	private final byte[] imageData;
	private final Bitmap bitmap;
	private final String photoName;
	
	PhotoUploadWithIdCallback(FacebookPlugin plugin, Bitmap bitmap, byte[] imageData,
			String photoName) {
		super();
		this.outer = plugin;
		this.bitmap = bitmap;
		this.imageData = imageData;
		this.photoName = photoName;
	}

	@Override
	public void onCompleted(Response response) {
		bitmap.recycle();
		FacebookRequestError error = response.getError();
		if (error != null) {
			if (error.getErrorCode() == 190) {
				// Handle OAuth error
				outer.sessionPending = false;
				UnityMessenger.getInstance().sendPendingPhotoWithId(
						this.imageData, this.photoName);
				outer.retryPendingOperations();
				return;
			} else {
				FacebookPlugin.failPhotoUploadWithId(outer, error.getException());
			}
		} else {
			// The id falls back to the empty string when there is no graph object, it has no "id"
			// key, the value is null, or reading it throws.
			String id = "";
			try {
				if (response.getGraphObject() != null) {
					JSONObject response_object = response.getGraphObject()
							.getInnerJSONObject();
					if (response_object != null
							&& response_object.has("id")) {
						id = response_object.getString("id");
						if (id == null) {
							id = "";
						}
					}
				}
			} catch (Exception exc) {
				exc.printStackTrace();
				id = "";
			}
			UnityMessenger.getInstance().sendPhotoIdSuccess(id);
		}
		// Only the error-190 path returns before this, so success and other errors both drop the
		// pending upload.
		outer.pendingPhotoWithIdData = null;
		outer.pendingPhotoWithIdName = null;
	}

}
