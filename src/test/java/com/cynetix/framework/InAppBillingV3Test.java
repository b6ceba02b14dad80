/*
 * Tests InAppBillingV3 against PlayStoreBillingService, which installStore binds as the device's
 * billing service. Each test launches the activity and creates the plug-in with a key that does
 * not match the store's. setUp installs the store, initializes and waits for product details, and
 * tests that need no store skip it. Purchases go through buy, which opens the store's buy screen
 * and feeds the store's answer back through onActivityResult; the tests check the messages the
 * game gets.
 */
package com.cynetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.util.Base64;

import com.android.vending.billing.PlayStoreBillingService;
import com.unity3d.player.UnityHost;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.security.KeyPairGenerator;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingV3Test {

	private MainPlayerActivity activity;
	private PlayStoreBillingService store;
	private InAppBillingV3 billing;

	/** Makes the store the device's billing service, as the Play Store app is on a phone. */
	public static void installStore(Activity activity, PlayStoreBillingService store) {
		// The bind intent names the Play Store package, and the package manager must resolve it
		// before bindService can find the service.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "BillingService";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(bind, info);
		// bindService for this intent then connects to the given store, whose Stub constructor
		// attaches it so asInterface finds it locally.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "BillingService"), store);
	}

	@Before
	public void launch() throws Exception {
		UnityPlayer.messages.clear();
		activity = Robolectric.setupActivity(MainPlayerActivity.class);
		store = new PlayStoreBillingService(activity);
		store.addProduct("coins", "$0.99");
		store.addProduct("castle", "$4.99");
		// A well-formed public key that is not the store's.
		String key = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
		billing = new InAppBillingV3(key);
		billing.addInAppProductId("coins", false);
		billing.addInAppProductId("castle", true);
	}

	/**
	 * It is kept out of launch so that buyBeforeSetupIsNotReady and
	 * withoutABillingServiceSetupFails can run without the store.
	 */
	private void setUp() throws InterruptedException {
		installStore(activity, store);
		billing.init();
		UnityHost.runUntil(() -> billing.hasProductsInfo());
	}

	/** Buys through the store's buy screen, which the store answers. */
	private void buy(String productId, int resultCode) throws Exception {
		billing.addInappBuyRequest(productId);
		// The buy screen is opened through an IntentSender, and its request code is what
		// onActivityResult must receive.
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		Intent screen = shadowOf(activity).getNextStartedActivity();
		assertEquals(productId, screen.getStringExtra("sku"));
		// The result is delivered directly to the activity, which passes it to the registered
		// handlers.
		activity.onActivityResult(request.requestCode, resultCode, store.answerBuyScreen(screen));
	}

	@Test
	public void fetchesDetailsAndTheStoresPrices() throws Exception {
		setUp();
		billing.fetchProductsInfo();
		UnityHost.runUntilReceived("InAppManager.onInAppDetailsFetched()");
		assertEquals("$0.99", billing.getProductPrice("coins"));
		// An id the store never listed has no price.
		assertNull(billing.getProductPrice("gems"));
	}

	@Test
	public void buyBeforeSetupIsNotReady() {
		billing.addInappBuyRequest("coins");
		// Before init the answer comes at once, without running the looper.
		assertEquals("[InAppManager.onTransactionComplete(coins;notready)]", UnityPlayer.messages.toString());
	}

	@Test
	public void unpaidBuyIsCanceled() throws Exception {
		setUp();
		buy("coins", Activity.RESULT_CANCELED);
		// A canceled buy names no product in its message.
		assertEquals("[InAppManager.onTransactionComplete(;canceled)]", UnityPlayer.messages.toString());
	}

	@Test
	public void paidBuyWhoseSignatureDoesNotVerifyFails() throws Exception {
		setUp();
		store.answerPaid();
		buy("castle", Activity.RESULT_OK);
		// The store answers paid, but the signature comes from a different key, so the purchase
		// fails.
		assertEquals("[InAppManager.onTransactionComplete(castle;failed)]", UnityPlayer.messages.toString());
	}

	@Test
	public void withoutABillingServiceSetupFails() throws Exception {
		billing.init();
		billing.fetchProductsInfo();
		// One idle of the main looper lets the failed bind settle, and no details arrive.
		shadowOf(activity.getMainLooper()).idle();
		assertFalse(billing.hasProductsInfo());
		billing.addInappBuyRequest("coins");
		assertEquals("[InAppManager.onTransactionComplete(coins;notready)]", UnityPlayer.messages.toString());
	}

	@Test
	public void destroyReleasesBilling() throws Exception {
		setUp();
		billing.onDestroy();
		// The single service connection is unbound, and buys after that are not ready.
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
		billing.addInappBuyRequest("coins");
		assertEquals("[InAppManager.onTransactionComplete(coins;notready)]", UnityPlayer.messages.toString());
	}
}
