package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Play Store's in-app billing service (billing is not rebuilt here). It supports
 * in-app billing, knows the products it is given and owns nothing. Its buy screen answers unpaid
 * (cancelled); only a test's own call to answerPaid makes it answer paid, with the purchase signed
 * by the store's own key, which no app holds.
 */
public class PlayStoreBillingService extends IInAppBillingService.Stub {

	private final Context mContext;
	private final Map<String, String> mPrices = new HashMap<String, String>();
	private boolean mPaid;

	public PlayStoreBillingService(Context context) {
		mContext = context;
	}

	public void addProduct(String productId, String price) {
		mPrices.put(productId, price);
	}

	public void answerPaid() {
		mPaid = true;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mPrices.containsKey(id)) {
				details.add("{\"productId\":" + JSONObject.quote(id) + ",\"type\":\"inapp\",\"price\":"
						+ JSONObject.quote(mPrices.get(id)) + "}");
			}
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mPrices.containsKey(sku)) {
			return response(4); // item unavailable
		}
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		Bundle bundle = response(0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return 8; // item not owned
	}

	/**
	 * The data of the buy screen's result, once the player has gone through the screen.
	 */
	public Intent answerBuyScreen(Intent screen) throws GeneralSecurityException {
		if (!mPaid) {
			return new Intent().putExtra("RESPONSE_CODE", 1); // user cancelled
		}
		String sku = screen.getStringExtra("sku");
		String data = "{\"productId\":" + JSONObject.quote(sku) + ",\"purchaseToken\":\"token." + sku + "\"}";
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
		signature.update(data.getBytes());
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
