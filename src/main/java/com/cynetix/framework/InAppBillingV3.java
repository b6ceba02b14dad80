/*
 * Runs Play in-app billing for Unity through IabHelper. Products are registered with a uniqueness
 * flag; init builds the listeners and starts async setup, which on success queries owned
 * purchases. Unique products are reported as restored, others are consumed and reported when
 * consumption succeeds. Outcomes go to Unity's InAppManager object as "sku;status" strings such as
 * success, failed, canceled, restored or notready. fetchProductsInfo polls until setup is done,
 * then loads price details for getProductPrice. Register products before init: an owned sku that
 * is not yet registered is treated as consumable and consumed.
 */
package com.cynetix.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cynetix.framework.util.IabHelper;
import com.cynetix.framework.util.IabResult;
import com.cynetix.framework.util.Inventory;
import com.cynetix.framework.util.Purchase;
import com.cynetix.framework.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public class InAppBillingV3 implements ActivityMessagesHandler {
	
	private Activity mActivity;
	private IabHelper mHelper;
	private String mKey;
	private Inventory mInventory;
    /**
     * Sku to unique flag. A missing or false entry means consumable, so it is consumed after
     * purchase or restore.
     */
    private Hashtable<String, Boolean> mProductUniqueness;
    /**
     * Ids sent with the detail query in fetchProductsInfo; duplicates are kept.
     */
    private List<String> mProductIds;
	
	static final int RC_REQUEST = 10001; // request code for the purchase flow

	/**
	 * Set only by the setup callback; true means billing setup succeeded.
	 */
	private boolean mInitialized;

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener;
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener; // consumes non-unique products after purchase

	
	/***
	 * 
	 * @param key
	 */
	public InAppBillingV3(String key) {
		Log.i("InAppBillingV3", "InAppBillingV3");

		mActivity = UnityPlayer.currentActivity;
		mKey = key;
		mHelper = null;
		mInventory = null;
		mConsumeFinishedListener = null;
        mPurchaseFinishedListener = null;
        mGotInventoryListener = null;
        mInitialized = false;
        mProductIds = new LinkedList<String>();
        mProductUniqueness = new Hashtable<String, Boolean>();
		
        // inject callbacks
        try {
			Method addActivityMessageHandlerMethod = mActivity.getClass().getMethod(
					"addActivityMessagesHandler", ActivityMessagesHandler.class);
			addActivityMessageHandlerMethod.invoke(mActivity, this);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/***
	 * PUBLIC: Perform async initialization
	 */
	public void init() {
		Log.i("InAppBillingV3", "init");

        // The listeners are created here, so they stay null until init runs.
        mHelper = new IabHelper(mActivity, mKey);
        mHelper.enableDebugLogging(true);
        
        // Callback to complete purchase process	
        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            	// On some failures purchase is null, so the message becomes ";failed" with an
            	// empty sku.
            	String productId = purchase == null ? "" : purchase.getSku();
            	if (result.isFailure()) {
                    // something went wrong
            		int resultCode = result.getResponse();
            		// Cancelled
            		if (resultCode == IabHelper.IABHELPER_USER_CANCELLED || resultCode == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED)
            			UnityPlayer.UnitySendMessage("InAppManager", "onTransactionComplete", productId+";canceled");
            		else
            			UnityPlayer.UnitySendMessage("InAppManager", "onTransactionComplete", productId+";failed");
                    return;
                }
            	else {
            		// Purchase done!
            		Boolean unique = mProductUniqueness.get(productId);
            		// Unique products stay owned and succeed at once. Others are consumed, and
            		// success is reported by mConsumeFinishedListener, a field read when this
            		// callback runs, after init has set it.
            		if (unique != null && unique.booleanValue()) {
            			// don't consume
            			UnityPlayer.UnitySendMessage("InAppManager", "onTransactionComplete", productId+";success");
            		}
            		else {
            			// Need to consume
            			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            		}
            	}
            }
        };

        // Callback to complete consumption process of a purchased non-unique product
        mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        	public void onConsumeFinished(Purchase purchase, IabResult result) {
        		String productId = purchase == null ? "" : purchase.getSku();
        		// Reports success or failed for a consumed product.
        		UnityPlayer.UnitySendMessage("InAppManager", "onTransactionComplete", productId+";"+(result.isSuccess() ? "success" : "failed"));
            }
        };
        
        mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                // On failure mInventory keeps its old value and nothing is reported.
                if (result.isFailure()) {
                	return;
                }              
                
                mInventory = inventory;

				List<Purchase> purchases = inventory.getAllPurchases();

				List<Purchase> consumablePurchases = new ArrayList<Purchase>();
				List<Purchase> uniquePurchases = new ArrayList<Purchase>();

                // Example: if owned skus are A (unique) and B (unregistered), A is reported
                // restored at once and B is consumed first.
                for (Purchase p : purchases) {
                	Boolean unique = mProductUniqueness.get(p.getSku());
                	if (unique != null && unique) {
                		uniquePurchases.add(p);
                	}
                	else {
                		consumablePurchases.add(p);
                	}
                }

                // Inform unique purchases of restoration
				if (!uniquePurchases.isEmpty()) {
					for (Purchase p : uniquePurchases) {
						UnityPlayer.UnitySendMessage("InAppManager", "onTransactionComplete", p.getSku()+";restored");
					}
				}

				if (!consumablePurchases.isEmpty()) {
					mHelper.consumeAsync(consumablePurchases, new IabHelper.OnConsumeMultiFinishedListener() {

						@Override
						public void onConsumeMultiFinished(
							List<Purchase> purchases, List<IabResult> results) {
								// results[i] belongs to purchases[i]; failed consumptions send no
								// message.
								int count = purchases.size();
								for (int i=0; i < count; i++) {
									if (results.get(i).isSuccess()) {
										UnityPlayer.UnitySendMessage("InAppManager", "onTransactionComplete", purchases.get(i).getSku()+";restored");
									}
								}
							}
						});
				}
            }
        };

        
        //  Async setup
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
        	public void onIabSetupFinished(IabResult result) {
        		// The inventory query runs only after successful setup; a failure leaves
        		// mInitialized false, so buy requests answer notready.
        		if (result.isFailure()) {
        			// there was a problem setting up In-app Billing
                     mInitialized = false;
        		}
        		else {
                    mInitialized = true;
                    mHelper.queryInventoryAsync(mGotInventoryListener);
        		}
        	}
        });
	}
	
	/***
	 * UNITY: manages life cycle
	 */
	public void onStart() {
	}
	
	public void onStop() {
	}
	/***
	 * UNITY: dispose current mHelper
	 */
	public void onDestroy() {
	    // Clearing mHelper makes onActivityResult ignore results, and makes fetch and buy calls
	    // treat billing as not ready.
	    if (mHelper != null) mHelper.dispose();
	    mHelper = null;
	}
	

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Interception point for callback return
		if (mHelper == null) return;
		mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	/***
	 * 
	 * @param productId
	 * @param unique
	 */
	public void addInAppProductId(String productId, boolean unique) {
		mProductIds.add(productId);
		// Adding an id twice lists it twice, and the latest flag wins.
		mProductUniqueness.put(productId, unique);
	}
	
	/***
	 * PUBLIC: 
	 * @return
	 */
	public boolean hasProductsInfo() {
		return mInitialized && mInventory != null;
	}
	
	/***
	 * PUBLIC: queries product details, retrying after 4 seconds while billing is not set up
	 */
	public void fetchProductsInfo() {
		Log.i("InAppBillingV3", "fetchProductsInfo1");
		
		// While not ready, a background thread posts a call to fetchProductsInfo on the main
		// looper after 4000 ms. This repeats every 4 s for as long as mInitialized stays false or
		// mHelper stays null.
		if (!mInitialized || mHelper == null) {
			new Thread(new Runnable() {
		        public void run() {
					Log.i("InAppBillingV3", "fetchProductsInfo2");
		            final Handler uiHandler = new Handler(Looper.getMainLooper());
		            final Runnable runnable = new Runnable() {
		                public void run() {
		                	fetchProductsInfo();
		                }
		            };        
		            uiHandler.postDelayed(runnable, 4000);
		        }
		    }).start();
			return;
		}
		Log.i("InAppBillingV3", "fetchProductsInfo3");

		// Returns without retrying while another async billing operation runs.
		if (mHelper.isAsyncInProgress()) return;
		
		Log.i("InAppBillingV3", "fetchProductsInfo4");
		
		mActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	// Asks for details of mProductIds. Success replaces mInventory and notifies Unity;
	        	// failure is silent.
	        	mHelper.queryInventoryAsync(true, mProductIds, new IabHelper.QueryInventoryFinishedListener() {
	        		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
	        			if (result.isSuccess()) {
	        				mInventory = inv;
	        				UnityPlayer.UnitySendMessage("InAppManager", "onInAppDetailsFetched", "");
	        			}
	        		}
	        	});
	        }
	    });
	}
	
	/***
	 * @param productId
	 * @return the price of the product, or null if unknown
	 */
	public String getProductPrice(String productId) {
        String output = null;
        // Returns null when billing is not initialized, no inventory has loaded, or the id has no
        // details.
        if (mInitialized && mInventory != null) {
            if (mInventory.hasDetails(productId)) {
                SkuDetails details = mInventory.getSkuDetails(productId);
                output = details.getPrice();
            }
        }
        return output;
	}
	
	/***
	 * 
	 * @param productId
	 */
	public void addInappBuyRequest(String productId) {
		// A busy helper drops the request with no message to Unity, unlike the notready case
		// below.
		if (mHelper != null && mHelper.isAsyncInProgress()) return;
		
		if (!mInitialized || mHelper == null) {
			UnityPlayer.UnitySendMessage("InAppManager", "onTransactionComplete", productId+";notready");
			return;
		}

		mActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	// RC_REQUEST lets handleActivityResult recognise this purchase when
	        	// onActivityResult forwards the result.
	        	mHelper.launchPurchaseFlow(mActivity, productId, RC_REQUEST, mPurchaseFinishedListener);
	        }
	    });
	}
}
