/*
 * Setup binds the billing service and asks whether it supports in-app items; the query, purchase
 * and consume calls then go through the bound mService. Queries and consumes run on a new thread
 * through runAsync, and finishAsync posts their reports to the main looper. A purchase is split
 * across two calls: launchPurchaseFlow stores the request code and listener, and
 * handleActivityResult, fed by the activity's result, matches them, clears them and reports. A
 * purchase whose signature does not verify is left out of the inventory, or reported with an error
 * result.
 */
package com.cynetix.framework.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-app billing over Google Play's billing service, API version 3. One asynchronous operation
 * runs at a time, and every listener is called on the UI thread. Each purchase's signature is
 * verified with the app's public key; one that does not verify is not a purchase.
 */
public class IabHelper {

	/**
	 * Codes read from the service's RESPONSE_CODE; any other value it returns is passed to
	 * IabResult unchanged.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own codes.
	public static final int IABHELPER_ERROR = -1000; // remote errors, bad responses, failed verification
	/**
	 * Reported by handleActivityResult when the buy screen returns RESULT_CANCELED, apart from the
	 * service's own cancel code 1.
	 */
	public static final int IABHELPER_USER_CANCELLED = -1005;

	/**
	 * The only item type any call here queries, buys or consumes.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper, so finishAsync runs reports on the UI thread, whichever thread
	 * posted them.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog;

	/**
	 * Set when the service connects and cleared on disconnect or dispose; the calls below use it
	 * directly, so they assume setup has finished.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Set by runAsync or launchPurchaseFlow and cleared by finishAsync, handleActivityResult or a
	 * failed purchase launch; it is only read through isAsyncInProgress.
	 */
	private boolean mAsyncInProgress;

	/**
	 * Stored by launchPurchaseFlow so that handleActivityResult can recognise its result; a null
	 * listener means no purchase is waiting.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds the billing service and checks that it supports in-app billing.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// No service answers the bind intent, so setup fails at once with code 3 and nothing is
		// bound.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
			finish(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The setup listener is called from here, so it waits until the service connects;
				// 3 is the billing API version that each call here passes.
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (Exception e) {
					// A remote failure becomes IABHELPER_ERROR, which is not 0, so the listener
					// sees a failure.
					response = IABHELPER_ERROR;
				}
				finish(listener, new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Setup successful." : "In-app billing v3 is not supported."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		// BIND_AUTO_CREATE starts the service if it is not running; the outcome arrives in
		// onServiceConnected above.
		mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	private void finish(OnIabSetupFinishedListener listener, IabResult result) {
		logDebug("Setup finished. " + result);
		listener.onIabSetupFinished(result);
	}

	/**
	 * Drops the waiting purchase listener as well, so a later handleActivityResult returns false;
	 * mServiceConn is cleared so a second call does not unbind again.
	 */
	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public boolean isAsyncInProgress() {
		return mAsyncInProgress;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		// Only owned purchases; no product details are fetched.
		queryInventoryAsync(false, null, listener);
	}

	/**
	 * Owned purchases and, when querySkuDetails is set, the details of moreSkus.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		runAsync(new Runnable() {
			public void run() {
				// Runs on the worker thread; the filled inventory reaches the listener only
				// through finishAsync on the main thread.
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inv);
					// Details are fetched only when the owned items were read successfully and
					// there are SKUs to ask about; a null or empty list leaves mSkuMap empty.
					if (result.isSuccess() && querySkuDetails && moreSkus != null && !moreSkus.isEmpty()) {
						result = querySkuDetails(inv, moreSkus);
					}
				} catch (Exception e) {
					// Any exception, remote or JSON, becomes a result, so the listener is still
					// called and mAsyncInProgress is still cleared.
					result = new IabResult(IABHELPER_ERROR, "Error refreshing inventory: " + e);
				}
				// Copied to a final local because the report runnable can only capture final
				// values.
				final IabResult finalResult = result;
				finishAsync(new Runnable() {
					public void run() {
						logDebug("Inventory query finished. " + finalResult);
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		});
	}

	private IabResult queryPurchases(Inventory inv) throws Exception {
		String continuationToken = null;
		// The service returns owned items in pages; each page's continuation token goes to the
		// next call, and a null token ends the loop. A non-OK page returns at once, keeping
		// purchases from earlier pages in the inventory.
		do {
			Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			int response = owned.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error querying owned items.");
			}
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data and signature lists are parallel, entry i of each belonging to the same
			// purchase; one that fails verification is skipped without any report.
			for (int i = 0; i < data.size(); i++) {
				if (verifyPurchase(data.get(i), signatures.get(i))) {
					Purchase purchase = new Purchase(data.get(i));
					// Keyed by SKU, so a later entry for the same SKU replaces an earlier one.
					inv.mPurchaseMap.put(purchase.getSku(), purchase);
				}
			}
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continuationToken != null);
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	private IabResult querySkuDetails(Inventory inv, List<String> skus) throws Exception {
		Bundle query = new Bundle();
		// Copied into an ArrayList because putStringArrayList takes only that type.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = details.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error querying product details.");
		}
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			SkuDetails skuDetails = new SkuDetails(json);
			inv.mSkuMap.put(skuDetails.mSku, skuDetails);
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Starts the store's buy screen for a result with requestCode; handleActivityResult finishes
	 * the purchase.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		try {
			// The empty string is the developer payload, so none is attached.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored before the screen starts so that handleActivityResult can match the result;
			// the catch below clears them again so no stale purchase stays waiting.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			mAsyncInProgress = true;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			mAsyncInProgress = false;
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Failed to start the purchase: " + e), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for another request code, or with no purchase waiting, are left to the caller;
		// the listener is cleared before reporting so each purchase is reported once.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		mAsyncInProgress = false;

		IabResult result;
		Purchase purchase = null;
		// A missing RESPONSE_CODE extra counts as OK, so RESULT_OK with no extra takes the success
		// branch; missing data counts as an error.
		int response = data == null ? IABHELPER_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				// Built before verification, so when the signature fails the listener still gets
				// the purchase, together with an error result; if the JSON cannot be read, the
				// purchase stays null.
				purchase = new Purchase(purchaseData);
				result = verifyPurchase(purchaseData, signature)
						? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.")
						: new IabResult(IABHELPER_ERROR, "Signature verification failed.");
			} catch (Exception e) {
				result = new IabResult(IABHELPER_ERROR, "Failed to read the purchase data.");
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled.");
		} else {
			// RESULT_OK with a failure code passes that code through; any other result code with
			// response 0 becomes IABHELPER_ERROR, so it is not reported as success.
			result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_ERROR : response, "Purchase failed.");
		}
		logDebug("Purchase finished. " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// The single purchase goes through the list version as a one-element list, and its only
		// result is reported.
		consumeAsync(Collections.singletonList(purchase), new OnConsumeMultiFinishedListener() {
			public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
				listener.onConsumeFinished(purchase, results.get(0));
			}
		});
	}

	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		runAsync(new Runnable() {
			public void run() {
				final List<IabResult> results = new ArrayList<IabResult>();
				for (Purchase purchase : purchases) {
					int response;
					try {
						// Each purchase is consumed by its token in turn; one failure does not
						// stop the rest, and results line up with purchases by index.
						response = mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken);
					} catch (Exception e) {
						response = IABHELPER_ERROR;
					}
					results.add(new IabResult(response, "Consuming " + purchase.getSku()));
				}
				finishAsync(new Runnable() {
					public void run() {
						listener.onConsumeMultiFinished(purchases, results);
					}
				});
			}
		});
	}

	private boolean verifyPurchase(String purchaseData, String signature) {
		try {
			// SHA1withRSA over the purchase data's bytes, checked with the X.509-encoded key
			// decoded from base64; any exception, such as a bad key or signature encoding, counts
			// as not verified.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(purchaseData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}

	private void runAsync(Runnable work) {
		// Set on the caller's thread before the worker starts, so isAsyncInProgress is already
		// true when the call returns.
		mAsyncInProgress = true;
		new Thread(work).start();
	}

	private void finishAsync(final Runnable report) {
		mHandler.post(new Runnable() {
			public void run() {
				// Cleared before the report runs, so a listener can start another operation from
				// its callback.
				mAsyncInProgress = false;
				report.run();
			}
		});
	}

	/**
	 * Logs under the tag IabHelper only after enableDebugLogging(true).
	 */
	private void logDebug(String msg) {
		if (mDebugLog) Log.d("IabHelper", msg);
	}
}
