/*
 * Walks one host through the purchase flows of LLStoreManager: a failed buy screen, a paid
 * purchase carrying a developer payload, a repeat purchase of an owned item, an unknown product,
 * and a consumable bought and then consumed. It continues with a restore, a subscription leaving
 * its trial, and a purchase refused once a public key is set.
 */
package com.beldavel.LLStoreManager;

import static com.beldavel.LLStoreManager.LLStoreManager.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPairGenerator;
import java.util.Base64;

// PurchaseSuccess carries (id, reward, transaction state, validation state): states Purchased 1,
// RePurchased 2, Restored 3; validation Invalid 2, as the validation server can't be reached here
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	@Test
	public void buysConsumesRestoresAndRefusesUnsigned() throws Exception {
		StoreHost host = new StoreHost(true);
		host.registerCallbacks();
		LLStoreManagerSetConsumableProducts(new String[] {"coins"}, 1);
		LLStoreManagerSetSubscriptions(new String[] {"vip"}, 1);
		String[] ids = {"coins", "premium", "vip"};
		LLStoreManagerRequestProducts(ids, ids.length);
		// Waits for both setup and product details before buying.
		host.await("HistoryLoaded[true]");
		StoreHost.runUntil(() -> host.count("ProductRequest") == ids.length);

		LLStoreManagerPurchaseProduct("premium", "r1");
		// This answer comes before setPaid, and the purchase fails.
		host.answerPurchaseScreen();
		host.await("PurchaseFailed[premium, r1]");

		host.billing.setPaid(true);
		LLStoreManagerSetDeveloperPayload("payload-7");
		LLStoreManagerPurchaseProduct("premium", "r2");
		host.answerPurchaseScreen();
		host.await("PurchaseSuccess[premium, r2, 1, 2]");
		assertTrue(LLStoreManagerGetPurchaseData("premium").contains("\"developerPayload\":\"payload-7\""));
		// Buying an owned item needs no screen and reports transaction state 2.
		LLStoreManagerPurchaseProduct("premium", "r3");
		host.await("PurchaseSuccess[premium, r3, 2, 2]");
		// A product that was never described fails without a screen.
		LLStoreManagerPurchaseProduct("unknown", "r4");
		host.await("PurchaseFailed[unknown, r4]");

		LLStoreManagerPurchaseProduct("coins", "r5");
		host.answerPurchaseScreen();
		host.await("PurchaseSuccess[coins, r5, 1, 2]");
		// The consumable is consumed after the success is reported, so the test waits until the
		// store no longer owns it.
		StoreHost.runUntil(() -> !host.billing.owns("coins"));

		LLStoreManagerRestorePurchases();
		host.await("RestoreComplete[true]");
		// The restore replays the owned premium item with an empty reward and state 3, before
		// RestoreComplete.
		assertTrue(host.events.indexOf("PurchaseSuccess[premium, , 3, 2]") >= 0);
		assertTrue(host.events.indexOf("PurchaseSuccess[premium, , 3, 2]") < host.events.indexOf("RestoreComplete[true]"));

		assertTrue(LLStoreManagerIsSubscriptionTrial("vip"));
		LLStoreManagerPurchaseProduct("vip", "r6");
		host.answerPurchaseScreen();
		host.await("PurchaseSuccess[vip, r6, 1, 2]");
		// After the purchase, the subscription no longer counts as a trial.
		assertFalse(LLStoreManagerIsSubscriptionTrial("vip"));

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		// A fresh key that signed nothing, so the next purchase's signature can't verify and the
		// purchase fails.
		LLStoreManagerSetPublicKey(Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded()));
		LLStoreManagerPurchaseProduct("coins", "r7");
		host.answerPurchaseScreen();
		host.await("PurchaseFailed[coins, r7]");
	}
}
