/*
 * Checks that, with the host built without the billing service, purchases are unavailable and a
 * restore reports failure without loading any history.
 */
package com.beldavel.LLStoreManager;

import static com.beldavel.LLStoreManager.LLStoreManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoBillingServiceTest {
	@Test
	public void setupFailsWithoutBillingService() throws Exception {
		StoreHost host = new StoreHost(false);
		host.registerCallbacks();
		assertFalse(LLStoreManagerCanMakePurchase());

		LLStoreManagerRestorePurchases();
		host.await("RestoreComplete[false]");
		// Waits a while so that a late HistoryLoaded event would still be counted.
		StoreHost.runFor(300);
		assertEquals(0, host.count("HistoryLoaded"));
	}
}
