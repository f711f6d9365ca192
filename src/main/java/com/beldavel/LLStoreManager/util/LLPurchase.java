/*
 * Parses a store purchase record from JSON and keeps the raw text and the signature for
 * verification. Missing fields read as empty strings or 0 instead of failing; only text that isn't
 * a JSON object throws.
 */
package com.beldavel.LLStoreManager.util;

import org.json.JSONException;
import org.json.JSONObject;

public class LLPurchase {
	private final String _itemType;
	private final String _originalJson;
	private final String _signature;
	private final String _orderId;
	private final String _packageName;
	private final String _sku;
	private final long _purchaseTime;
	private final String _token;

	public LLPurchase(String itemType, String json, String signature) throws JSONException {
		_itemType = itemType;
		// Kept verbatim because the signature covers these exact characters.
		_originalJson = json;
		_signature = signature;
		JSONObject o = new JSONObject(json);
		// Example: a record that holds only productId coins gives sku coins, an empty order id and
		// an empty token, and purchase time 0.
		_orderId = o.optString("orderId");
		_packageName = o.optString("packageName");
		_sku = o.optString("productId");
		_purchaseTime = o.optLong("purchaseTime");
		_token = o.optString("purchaseToken");
	}

	public String getItemType() {
		return _itemType;
	}

	public String getSku() {
		return _sku;
	}

	public String getOrderId() {
		return _orderId;
	}

	public String getPackageName() {
		return _packageName;
	}

	public long getPurchaseTime() {
		return _purchaseTime;
	}

	public String getToken() {
		return _token;
	}

	public String getSignature() {
		return _signature;
	}

	public String getOriginalJson() {
		return _originalJson;
	}

	// A purchase that names only its SKU (such as one already owned) has no token
	public boolean isInvalid() {
		return _token.isEmpty();
	}

	@Override
	public String toString() {
		// Shows the raw JSON, including its purchase token.
		return "LLPurchase(type:" + _itemType + "): " + _originalJson;
	}
}
