package com.beldavel.LLStoreManager;

import static com.beldavel.LLStoreManager.LLStoreManager.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start: Android launches LLActivity with Google Play's billing service (the stubs/ stand-in, which
// answers unpaid) bound, and the game drives the module through its static calls.
// Run: mvn -B test -Dtest=StoreExample
@RunWith(RobolectricTestRunner.class)
public class StoreExample {
	@Test
	public void run() throws Exception {
		StoreHost host = new StoreHost(true);
		host.registerCallbacks();
		LLStoreManagerSetConsumableProducts(new String[] {"coins"}, 1);
		LLStoreManagerSetSubscriptions(new String[] {"vip"}, 1);
		String[] ids = {"coins", "premium", "vip", "unknown"};
		LLStoreManagerRequestProducts(ids, ids.length);
		// Waits for one ProductRequest event per id, four here, including "unknown".
		StoreHost.runUntil(() -> host.count("ProductRequest") == ids.length);
		for (String id : ids) {
			System.out.println(id + ": available " + LLStoreManagerIsAvailableProduct(id)
					+ ", price " + LLStoreManagerLocalizedPriceProduct(id)
					+ ", currency " + LLStoreManagerPriceCurrencyCodeProduct(id)
					+ ", title " + LLStoreManagerLocalizedTitleProduct(id)
					+ ", description " + LLStoreManagerLocalizedDescriptionProduct(id)
					+ ", real price " + LLStoreManagerRealPriceProduct(id));
		}

		LLStoreManagerPurchaseProduct("premium", "reward_premium");
		host.answerPurchaseScreen();
		host.await("PurchaseFailed[premium, reward_premium]");
		LLStoreManagerPurchaseProduct("unknown", "reward_unknown");
		// No purchase screen is answered for this id; the failure event alone is awaited.
		host.await("PurchaseFailed[unknown, reward_unknown]");
		LLStoreManagerRestorePurchases();
		host.await("RestoreComplete[true]");
		LLStoreManagerLoadOwnedSubs();
		// No event is awaited after loading subscriptions, so the looper runs for a fixed half
		// second instead.
		StoreHost.runFor(500);
		System.out.println("LastSubscription: " + LLStoreManagerLastSubscription());
		System.out.println("IsPurchaseHistorySupported: " + LLStoreManagerIsPurchaseHistorySupported());
		System.out.println("IsSubscriptionTrial(vip): " + LLStoreManagerIsSubscriptionTrial("vip"));
	}
}
