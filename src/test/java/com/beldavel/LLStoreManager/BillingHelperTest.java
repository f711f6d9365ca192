/*
 * Checks the period parsing in LLSkuDetails and checks that LLIabHelper admits only one operation
 * at a time, using a StoreHost test host. The second test chains one operation from inside another
 * operation's listener.
 */
package com.beldavel.LLStoreManager;

import static java.util.concurrent.TimeUnit.DAYS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.beldavel.LLStoreManager.util.LLIabHelper;
import com.beldavel.LLStoreManager.util.LLSkuDetails;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
	@Test
	public void readsIsoPeriods() throws JSONException {
		assertEquals(DAYS.toMillis(7), subscriptionPeriod("P1W"));
		assertEquals(DAYS.toMillis(30), subscriptionPeriod("P1M"));
		assertEquals(DAYS.toMillis(365 + 3), subscriptionPeriod("P1Y3D"));
		// An absent freeTrialPeriod reads as an empty string and so as 0.
		assertEquals(0, new LLSkuDetails("subs", "{}").getFreeTrialPeriodInMillis());
	}

	private static long subscriptionPeriod(String period) throws JSONException {
		String json = new JSONObject().put("subscriptionPeriod", period).toString();
		return new LLSkuDetails("subs", json).getSubscriptionPeriodInMillis();
	}

	@Test
	public void runsOneOperationAtATime() throws Exception {
		StoreHost host = new StoreHost(true);
		LLIabHelper helper = new LLIabHelper(host.activity);
		List<String> finished = new ArrayList<>();
		helper.startSetup(result -> finished.add("setup " + result.isSuccess()));
		// Setup must finish before any query, because queries call the bound service.
		StoreHost.runUntil(() -> !finished.isEmpty());

		// The listener starts the history query from inside its callback; this works because the
		// flag is cleared before the listener runs.
		helper.queryInventoryAsync(false, null, null, (result, inventory) -> {
			try {
				helper.queryPurchaseHistoryAsync((historyResult, history) -> finished.add("history"));
			} catch (LLIabHelper.IIabAsyncInProgressException e) {
				finished.add("refused in listener");
			}
		});
		// The flag is cleared only on the main looper, which this test thread holds, so this start
		// must throw.
		assertThrows(LLIabHelper.IIabAsyncInProgressException.class,
				() -> helper.queryPurchaseHistoryAsync((result, history) -> finished.add("second")));
		StoreHost.runUntil(() -> finished.size() == 2);
		// The refused call's listener never runs, so only setup and the chained history appear.
		assertEquals(List.of("setup true", "history"), finished);
	}
}
