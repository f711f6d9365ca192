/*
 * Starts the store manager against a test host, requests three products including one the store
 * doesn't describe, and checks the answer for each product and the detail strings. It then checks
 * that a restore with nothing owned reports no purchases.
 */
package com.beldavel.LLStoreManager;

import static com.beldavel.LLStoreManager.LLStoreManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest {
	@Test
	public void startsThenAnswersProductsAndRestoresNothing() throws Exception {
		StoreHost host = new StoreHost(true);
		host.registerCallbacks();
		// History loading marks the end of setup, after which purchases can be made.
		host.await("HistoryLoaded[true]");
		assertTrue(LLStoreManagerCanMakePurchase());

		LLStoreManagerSetSubscriptions(new String[] {"vip"}, 1);
		String[] ids = {"coins", "vip", "unknown"};
		LLStoreManagerRequestProducts(ids, ids.length);
		// One ProductRequest event comes for each id, whether it was found or not.
		StoreHost.runUntil(() -> host.count("ProductRequest") == ids.length);
		assertTrue(host.events.containsAll(List.of("ProductRequest[coins, true]", "ProductRequest[vip, true]",
				"ProductRequest[unknown, false]")));
		assertEquals("$0.99 USD Coins A bag of coins 0.99", details("coins"));
		// An unknown product gives five empty strings, which the join turns into four spaces.
		assertEquals("    ", details("unknown"));

		LLStoreManagerRestorePurchases();
		host.await("RestoreComplete[true]");
		assertEquals(0, host.count("PurchaseSuccess"));
	}

	private static String details(String id) {
		return String.join(" ", LLStoreManagerLocalizedPriceProduct(id), LLStoreManagerPriceCurrencyCodeProduct(id),
				LLStoreManagerLocalizedTitleProduct(id), LLStoreManagerLocalizedDescriptionProduct(id),
				LLStoreManagerRealPriceProduct(id));
	}
}
