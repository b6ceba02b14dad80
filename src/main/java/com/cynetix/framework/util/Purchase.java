package com.cynetix.framework.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, from the purchase data (JSON) that the billing service returns.
 */
public class Purchase {

	private final String mSku;
	final String mToken;

	Purchase(String purchaseData) throws JSONException {
		JSONObject json = new JSONObject(purchaseData);
		mSku = json.getString("productId");
		mToken = json.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}
}
