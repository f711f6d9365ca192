/*
 * Stand-in for Google Play's billing service (the Play Store app), which can't be had here. Its caller
 * gives it the product catalogue as SKU details JSON, as Play returns them; it answers every call from
 * that catalogue and from what it has sold. It answers unpaid: its purchase screen ends as a user who
 * leaves without paying, and nothing is owned. Only a test's own call to setPaid(true) makes it answer
 * paid. Its purchases carry an empty signature, which never passes a public key check.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
	private final Context _context;
	private final Map<String, JSONObject> _catalogue = new LinkedHashMap<>();
	private final Map<String, JSONObject> _owned = new LinkedHashMap<>();
	private final List<JSONObject> _history = new ArrayList<>();
	private boolean _paid;
	private int _orderCount;

	public PlayBillingStandIn(Context context, String... skuDetailsJson) throws JSONException {
		_context = context;
		for (String json : skuDetailsJson) {
			JSONObject details = new JSONObject(json);
			_catalogue.put(details.getString("productId"), details);
		}
	}

	// For tests only: the purchase screen then ends as a user who pays
	public synchronized void setPaid(boolean paid) {
		_paid = paid;
	}

	public synchronized boolean owns(String sku) {
		return _owned.containsKey(sku);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && apiVersion <= 6 && (type.equals("inapp") || type.equals("subs")) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (isOfType(sku, type))
				details.add(_catalogue.get(sku).toString());
		}

		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!isOfType(sku, type))
			return response(4); // item unavailable
		if (_owned.containsKey(sku))
			return response(7); // item already owned

		Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE")
				.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		Bundle bundle = response(0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0, purchaseScreen,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Ignores the continuation token and returns everything at once; Play pages long lists
		// with INAPP_CONTINUATION_TOKEN.
		return purchaseList(_owned.values(), type);
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (JSONObject purchase : _owned.values()) {
			if (purchase.optString("purchaseToken").equals(purchaseToken)) {
				_owned.remove(purchase.optString("productId"));
				return 0;
			}
		}

		return 8; // item not owned
	}

	@Override
	public synchronized Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
		// Likewise unpaged; extraParams is ignored too.
		return purchaseList(_history, type);
	}

	// The purchase screen's answer to a buy intent, for the host to hand back to the activity
	public synchronized Instrumentation.ActivityResult answerPurchaseScreen(Intent buyIntent) throws JSONException {
		if (!_paid)
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));

		String sku = buyIntent.getStringExtra("sku");
		// Unlike Play's purchase data, this has no purchaseState, and subscriptions no
		// autoRenewing.
		JSONObject purchase = new JSONObject()
				.put("orderId", "GPA.STANDIN-" + (++_orderCount))
				.put("packageName", _context.getPackageName())
				.put("productId", sku)
				.put("purchaseTime", System.currentTimeMillis())
				.put("developerPayload", buyIntent.getStringExtra("developerPayload"))
				.put("purchaseToken", UUID.randomUUID().toString());
		_owned.put(sku, purchase);
		_history.add(purchase);
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", purchase.toString()).putExtra("INAPP_DATA_SIGNATURE", ""));
	}

	private boolean isOfType(String sku, String type) {
		JSONObject details = _catalogue.get(sku);
		return details != null && details.optString("type").equals(type);
	}

	private Bundle purchaseList(Collection<JSONObject> purchases, String type) {
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		for (JSONObject purchase : purchases) {
			if (isOfType(purchase.optString("productId"), type)) {
				data.add(purchase.toString());
				signatures.add("");
			}
		}

		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
