package com.beldavel.LLStoreManager;

import static com.beldavel.LLStoreManager.LLStoreManager.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
	@Test
	public void loadsOwnedSubscriptionExpiringAfterTrial() throws Exception {
		StoreHost host = new StoreHost(true);
		// The subscription was bought, with its 7-day free trial, before this start
		host.billing.setPaid(true);
		// The saved intent inside the buy PendingIntent carries the sku and payload that
		// answerPurchaseScreen reads.
		PendingIntent buy = host.billing.getBuyIntent(3, "", "vip", "subs", "").getParcelable("BUY_INTENT");
		host.billing.answerPurchaseScreen(shadowOf(buy).getSavedIntent());

		host.registerCallbacks();
		LLStoreManagerSetSubscriptions(new String[] {"vip"}, 1);
		LLStoreManagerLoadOwnedSubs();
		// Loading owned subscriptions raises no registered callback, so the wait is on the result
		// turning non-empty.
		StoreHost.runUntil(() -> !LLStoreManagerLastSubscription().isEmpty());

		String subscription = LLStoreManagerLastSubscription();
		JSONObject json = new JSONObject(subscription);
		assertEquals("vip", json.getString("productID"));
		// Seven days is 604800 seconds, so the dates are compared in seconds, with a 0.001
		// tolerance.
		assertEquals(7 * 24 * 3600, json.getDouble("expirationDate") - json.getDouble("purchaseDate"), 0.001);
		assertEquals(subscription, LLStoreManagerSubscriptionForID(json.getString("orderID")));
		// One hour after purchase lies inside the trial, so the date lookup must return the same
		// record.
		assertEquals(subscription, LLStoreManagerSubscriptionForDate(json.getDouble("purchaseDate") + 3600));
	}
}
