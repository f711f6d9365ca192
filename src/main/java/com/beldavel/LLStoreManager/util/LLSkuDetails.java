/*
 * Reads one product description from the store's JSON; absent fields become empty strings or 0,
 * and the type falls back to the queried item type. Subscription and free-trial periods, given as
 * ISO 8601 durations, are turned into approximate milliseconds.
 */
package com.beldavel.LLStoreManager.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LLSkuDetails {
	// ISO 8601 period as the store gives it, such as P1M, P1W or P3D
	private static final Pattern PERIOD = Pattern.compile("P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?");

	private final String _originalJson;
	private final String _sku;
	private final String _type;
	private final String _price;
	private final long _priceAmountMicros;
	private final String _priceCurrencyCode;
	private final String _title;
	private final String _description;
	private final String _subscriptionPeriod;
	private final String _freeTrialPeriod;

	public LLSkuDetails(String itemType, String json) throws JSONException {
		_originalJson = json;
		JSONObject o = new JSONObject(json);
		_sku = o.optString("productId");
		// The type in the JSON wins; itemType is used only when that key is absent.
		_type = o.optString("type", itemType);
		_price = o.optString("price");
		// Price in millionths of the currency unit, so 990000 means 0.99.
		_priceAmountMicros = o.optLong("price_amount_micros");
		_priceCurrencyCode = o.optString("price_currency_code");
		_title = o.optString("title");
		_description = o.optString("description");
		// Empty when the JSON has no such key, which makes the period methods return 0.
		_subscriptionPeriod = o.optString("subscriptionPeriod");
		_freeTrialPeriod = o.optString("freeTrialPeriod");
	}

	public String getSku() {
		return _sku;
	}

	public String getType() {
		return _type;
	}

	public String getPrice() {
		return _price;
	}

	public long getPriceAmountMicros() {
		return _priceAmountMicros;
	}

	public String getPriceCurrencyCode() {
		return _priceCurrencyCode;
	}

	public String getTitle() {
		return _title;
	}

	public String getDescription() {
		return _description;
	}

	public String getOriginalJson() {
		return _originalJson;
	}

	public long getSubscriptionPeriodInMillis() {
		return periodInMillis(_subscriptionPeriod);
	}

	public long getFreeTrialPeriodInMillis() {
		return periodInMillis(_freeTrialPeriod);
	}

	// A month counts 30 days and a year 365; no period, or one that can't be read, is 0
	private static long periodInMillis(String period) {
		// matches needs the whole string to fit: P1M2D passes, while PT1H or 1M fail and give 0,
		// and P alone matches with every group empty, which also gives 0.
		Matcher m = PERIOD.matcher(period);
		if (!m.matches())
			return 0;

		// Example: P1Y3D gives 365 + 3 = 368 days, and P2W gives 14 days.
		long days = 365 * count(m, 1) + 30 * count(m, 2) + 7 * count(m, 3) + count(m, 4);
		return TimeUnit.DAYS.toMillis(days);
	}

	private static long count(Matcher m, int group) {
		// An unmatched group is null and counts as 0; a digit run too long for a long throws
		// NumberFormatException.
		return m.group(group) == null ? 0 : Long.parseLong(m.group(group));
	}
}
