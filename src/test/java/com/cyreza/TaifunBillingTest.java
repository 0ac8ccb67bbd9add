package com.cyreza;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Each job, run through the example's screen and the stand-in for Google Play's billing service. */
@RunWith(RobolectricTestRunner.class)
public class TaifunBillingTest {
	/**
	 * JUnit 4 builds a new instance per test, so each test starts with a fresh screen and no
	 * billing service until it installs one.
	 */
	private final ActivityController<BillingExample.Screen> screen = Robolectric.buildActivity(BillingExample.Screen.class).setup();

	/** Runs the calls and gives what the screen printed for them. */
	private List<String> run(String... calls) throws Exception {
		// Cleared first so only this run's lines are compared; the list returned is the screen's
		// own, so a later run changes it.
		screen.get().printed.clear();
		for (String call : calls) {
			screen.get().call(call);
		}
		return screen.get().printed;
	}

	/** Installs Google Play with these purchases already made (set only here, by test code), then initializes. */
	private void initialize(String... owned) throws Exception {
		InAppBillingService play = BillingExample.install("stubs/listing.json");
		for (String sku : owned) {
			// consumePurchase finds a purchase by its token, so each owned SKU gets one: coins
			// gets token-coins.
			play.purchases.add(new JSONObject().put("productId", sku).put("purchaseToken", "token-" + sku).put("purchaseTime", System.currentTimeMillis()));
		}
		// The events Initialize raises are cleared by the test's own run, so only that run's lines
		// are compared.
		run("Initialize:KEY:MERCHANT");
	}

	@Test
	public void initializeLoadsOwnItemsAndIsReady() throws Exception {
		BillingExample.install("stubs/listing.json");
		assertEquals(asList("ReadyToPurchase false", "OwnItemsLoaded(true, [], [])", "ReadyToPurchase true"), run("ReadyToPurchase", "Initialize:KEY:MERCHANT", "ReadyToPurchase"));
	}

	@Test
	public void initializeWithoutBillingServiceFails() throws Exception {
		// Nothing is installed, so binding to Play finds no service.
		assertEquals(asList("ErrorOccurred(In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16.)", "ReadyToPurchase false"),
			run("Initialize:KEY:MERCHANT", "ReadyToPurchase"));
	}

	@Test
	public void everyActionBeforeInitializeFails() throws Exception {
		// LoadOwnItems reports its message without a final period, the other five with one; each
		// expected text follows that exactly.
		assertEquals(asList("ErrorOccurred(Billing not initialized)", "ErrorOccurred(Billing not initialized.)", "ErrorOccurred(Billing not initialized.)",
			"ErrorOccurred(Billing not initialized.)", "ErrorOccurred(Billing not initialized.)", "ErrorOccurred(Billing not initialized.)"),
			run("LoadOwnItems", "Purchase:coins", "Subscribe:vip", "Consume:coins", "ProductDetails:coins", "SubscriptionDetails:vip"));
	}

	@Test
	public void detailsOfListedSkusOnly() throws Exception {
		initialize();
		// The stub filters by type, so vip, listed as a subscription, fails as a product, and
		// coins fails as a subscription; nope is not listed at all. Failed lookups give blank
		// fields.
		assertEquals(asList("GotProductDetails(true, coins, 100 Coins, A bag of coins, $0.99)", "GotProductDetails(false, , , , )", "GotProductDetails(false, , , , )",
			"GotSubscriptionDetails(true, vip, VIP, Monthly VIP pass, $4.99)", "GotSubscriptionDetails(false, , , , )"),
			run("ProductDetails:coins", "ProductDetails:nope", "ProductDetails:vip", "SubscriptionDetails:vip", "SubscriptionDetails:coins"));
	}

	@Test
	public void purchaseAndSubscribeStartPlaysScreen() throws Exception {
		initialize("gems");
		// nope is unlisted, so the stub answers 4, printed as an unexpected error; gems is already
		// owned, so it answers 7.
		assertEquals(asList("Purchase screen(coins, inapp)", "Purchase screen(vip, subs)", "ErrorOccurred(Unexpected error occurred.)", "ErrorOccurred(gems already was purchased/subscribed.)"),
			run("Purchase:coins", "Subscribe:vip", "Purchase:nope", "Purchase:gems"));
	}

	@Test
	public void loadOwnItemsListsProductsAndSubscriptionsApart() throws Exception {
		initialize("coins", "vip");
		// The stub returns only purchases listed under the type asked for, so coins ends up among
		// products and vip among subscriptions.
		assertEquals(asList("OwnItemsLoaded(true, [coins], [vip])"), run("LoadOwnItems"));
	}

	@Test
	public void consumeOwnedProductOnly() throws Exception {
		initialize("coins", "gems");
		// The first consume removes coins by its token and raises OwnItemsLoaded with only gems
		// left; the second finds no such token, the stub answers 8, and it fails.
		assertEquals(asList("OwnItemsLoaded(true, [gems], [])", "ErrorOccurred(Failed to consume coins.)"), run("Consume:coins", "Consume:coins"));
	}

	@Test
	public void destroyingTheScreenUnbindsBilling() throws Exception {
		initialize();
		assertTrue(BillingExample.bound());
		// Destroying runs the screen's onDestroy listeners, after which no connection remains.
		screen.destroy();
		assertFalse(BillingExample.bound());
	}
}
