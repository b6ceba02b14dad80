package com.evvivan.u3d.plugins.facebook;

import android.os.AsyncTask;

import org.json.JSONObject;

class SendAsyncTask extends AsyncTask<String, Void, String> {
	
	final FacebookPlugin outer;
	
	SendAsyncTask(FacebookPlugin plugin) {
		super();
		this.outer = plugin;
	}

	protected String doInBackground(String... paths) {
		return FacebookPlugin.runSend(outer, paths[0]);
	}

	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result != null) {
			// Same "status|||payload" format as QueryAsyncTask; "true|||x" reports success, a
			// result without "|||" reports "Unexpected response."
			String[] dfComponents = result.split("\\|\\|\\|");
			if (dfComponents != null && dfComponents.length > 1) {
				String dateFormat = dfComponents[0].trim();
				String json = dfComponents[1];
				if (dateFormat.equalsIgnoreCase("true")) {
					UnityMessenger.getInstance().sendSuccess();
				} else {
					try {
						JSONObject errorJson = new JSONObject(dateFormat);
						if (errorJson != null && errorJson.has("error")) {
							JSONObject error = errorJson
									.getJSONObject("error");
							// Code 200 hands the payload back and retries; the return skips
							// clearing pendingSend.
							if (error != null && error.getInt("code") == 200) {
								outer.sessionPending = false;
								// permission error.
								// open up necessary permission.
								UnityMessenger.getInstance().sendQueryResult(
										json);
								outer.retryPendingOperations();
								return;
							}
						}
					} catch (Exception exc) {
						exc.printStackTrace();
					}
					// Any other error, or a status that is not valid JSON, reports the raw status
					// text.
					UnityMessenger.getInstance().sendFailure(dateFormat);
				}
			} else {
				UnityMessenger.getInstance().sendFailure(
						"Unexpected response.");
			}
		} else {
			UnityMessenger.getInstance().sendFailure("Unknown error");
		}

		if (outer.pendingSend != null)
			outer.pendingSend = null;

	}

}
