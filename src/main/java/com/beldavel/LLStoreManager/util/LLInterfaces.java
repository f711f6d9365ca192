/*
 * Groups the listener types through which LLIabHelper reports setup, queries, purchases and
 * consumption.
 */
package com.beldavel.LLStoreManager.util;

public class LLInterfaces {
	public interface ILLIabSetupFinishedListener {
		void onIabSetupFinished(LLIabResult result);
	}

	public interface ILLIabQueryInventoryFinishedListener {
		void onIabQueryInventoryFinished(LLIabResult result, LLInventory inventory);
	}

	public interface ILLIabPurchaseFinishedListener {
		void onIabPurchaseFinished(LLIabResult result, LLPurchase purchase);
	}

	public interface ILLIabConsumeFinishedListener {
		/**
		 * The argument order differs from the purchase listener: the purchase comes first, then
		 * the result.
		 */
		void onConsumeFinished(LLPurchase purchase, LLIabResult result);
	}
}
