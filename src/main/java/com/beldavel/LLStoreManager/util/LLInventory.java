/*
 * Collects what a store query found: owned purchases and product details, each keyed by SKU, plus
 * the SKUs that were asked about. A later put with the same SKU replaces the earlier entry, so an
 * inapp item and a subs item that share a SKU keep only the one put last.
 */
package com.beldavel.LLStoreManager.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LLInventory {
	/**
	 * Insertion-ordered, so getAllSkus lists the requested SKUs first, in the order they were
	 * asked.
	 */
	private final Set<String> _requestedSkus = new LinkedHashSet<>();
	private final Map<String, LLSkuDetails> _skuMap = new HashMap<>();
	private final Map<String, LLPurchase> _purchaseMap = new HashMap<>();

	// SKUs asked about, whether the store described them or not
	void addRequestedSkus(Collection<String> skus) {
		_requestedSkus.addAll(skus);
	}

	/**
	 * Union in the order requested, then described, then owned, with each SKU once; the HashMap
	 * parts come in no fixed order.
	 */
	public List<String> getAllSkus() {
		Set<String> skus = new LinkedHashSet<>(_requestedSkus);
		skus.addAll(_skuMap.keySet());
		skus.addAll(_purchaseMap.keySet());
		return new ArrayList<>(skus);
	}

	public List<String> getAllOwnedSkus() {
		return new ArrayList<>(_purchaseMap.keySet());
	}

	/**
	 * Filters by the item type given when each purchase was built and returns a fresh list.
	 */
	public List<String> getAllOwnedSkus(String itemType) {
		List<String> skus = new ArrayList<>();
		for (LLPurchase purchase : _purchaseMap.values()) {
			if (purchase.getItemType().equals(itemType))
				skus.add(purchase.getSku());
		}

		return skus;
	}

	public boolean hasDetails(String sku) {
		return _skuMap.containsKey(sku);
	}

	public LLSkuDetails getSkuDetails(String sku) {
		return _skuMap.get(sku);
	}

	public void putSkuDetails(LLSkuDetails skuDetails) {
		_skuMap.put(skuDetails.getSku(), skuDetails);
	}

	public boolean hasPurchase(String sku) {
		return _purchaseMap.containsKey(sku);
	}

	public LLPurchase getPurchase(String sku) {
		return _purchaseMap.get(sku);
	}

	public void putPurchase(LLPurchase purchase) {
		_purchaseMap.put(purchase.getSku(), purchase);
	}

	public void removePurchase(String sku) {
		_purchaseMap.remove(sku);
	}

	/**
	 * Counts described products only, not requested or owned SKUs.
	 */
	public int SkusSize() {
		return _skuMap.size();
	}
}
