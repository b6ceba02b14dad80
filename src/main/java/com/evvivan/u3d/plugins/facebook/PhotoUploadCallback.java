/*
 * Handles the result of a photo upload. The bitmap is recycled first on every path, so it cannot
 * be drawn afterwards. Error code 190 clears sessionPending, hands the image bytes and name back
 * to Unity as a pending photo, and retries. Other errors fail the upload, and success is reported.
 */
package com.evvivan.u3d.plugins.facebook;

import android.graphics.Bitmap;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;

class PhotoUploadCallback implements Request.Callback {
	
	final FacebookPlugin outer;

	private final byte[] imageData;
	private final Bitmap bitmap;
	private final String photoName;
	
	PhotoUploadCallback(FacebookPlugin plugin, Bitmap bitmap, byte[] imageData,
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
				UnityMessenger.getInstance().sendPendingPhoto(this.imageData,
						this.photoName);
				outer.retryPendingOperations();
				// Returning keeps pendingPhotoData and pendingPhotoName for the retry. Only the
				// non-190 paths clear them below.
				return;
			} else {
				FacebookPlugin.failPhotoUpload(outer, error.getException());
			}
		} else {
			UnityMessenger.getInstance().sendPhotoSuccess();
		}
		outer.pendingPhotoData = null;
		outer.pendingPhotoName = null;
	}

}
