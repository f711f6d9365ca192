/*
 * Bridges static entry points to an in-app billing helper and reports every outcome through five
 * callbacks registered by the caller. The instance is created lazily as a singleton on first use.
 * It builds its state and starts billing setup, and it defers product and owned-subscription
 * requests until setup succeeds. Billing operations pass through a FIFO queue: an operation runs
 * at once only when nothing is waiting, and each finished-listener calls runNextRequest to start
 * the next one. Inventory results fill a shared inventory that the price, title, purchase and
 * subscription getters read. Completed purchases and restores are posted to a validation endpoint
 * before the success callback fires, and a restore ends when its counter reaches zero or a timeout
 * expires.
 */
package com.beldavel.LLStoreManager;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.ActivityListenerImpl;
import com.beldavel.LLActivity.util.HttpRequest;
import com.beldavel.LLActivity.util.HttpTask;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLCustomPreferences;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.beldavel.LLStoreManager.util.LLIabHelper;
import com.beldavel.LLStoreManager.util.LLIabResult;
import com.beldavel.LLStoreManager.util.LLInterfaces;
import com.beldavel.LLStoreManager.util.LLInventory;
import com.beldavel.LLStoreManager.util.LLPurchase;
import com.beldavel.LLStoreManager.util.LLSkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LLStoreManager {
	private static final String TAG = "LLStoreManager";
	private static final boolean TEST = false;
	
	/**
	 * Caps how many consecutive re-request rounds productsRefreshUpdate may start for IDs that got
	 * no answer; makeProductsRequest resets the count.
	 */
	private static final int MAX_ATTEMTS_TO_PRODUCTS_REQUEST = 3;
	
	/**
	 * Stored preference keys are these names prefixed with TAG and a dot, so renaming TAG orphans
	 * any cached subscription.
	 */
	private static final String CACHED_SUBS_KEY = "CACHED_SUBS";
	private static final String CACHED_SUBS_DETAILS_KEY = "CACHED_SUBS_DETAILS";
	
	/**
	 * JSON field names used by getJSONSubscriptionResult; both dates are written in seconds, not
	 * milliseconds.
	 */
	private static final String SUBS_PRODUCT_ID = "productID";
	private static final String SUBS_ORDER_ID = "orderID";
	private static final String SUBS_PURCHASE_DATE = "purchaseDate";
	private static final String SUBS_EXPIRATION_DATE = "expirationDate";
	
	/**
	 * Endpoint and JSON field names for the purchase validation POST built by
	 * getPurchaseValidationPostBody.
	 */
	private class PurchaseValidationConsts {
		static final String REQUEST_URL = "https://inapp-validation.example/stable/android-inapp-validation";
		
		static final String POST_BODY_FIELD_TYPE = "type";
		static final String POST_BODY_FIELD_PACKAGE_NAME = "packageName";
		static final String POST_BODY_FIELD_PRODUCT_ID = "productId";
		static final String POST_BODY_FIELD_TOKEN = "token";
	}

	private LLIabHelper _iabHelper;
	/**
	 * Set only by a successful setup and cleared on activity destroy; canMakeRequest needs it
	 * together with a non-null helper.
	 */
	private boolean _isIabConnected;
	/**
	 * Set when loadOwnedSubs or makeProductsRequest arrive before setup has finished; the setup
	 * listener clears them and replays those requests.
	 */
	private boolean _isLoadOwnedSubsAwaiting;
	private boolean _isRequestProductsAwaiting;
	/**
	 * Marks an inventory query started by requestOwnedSubs; while set, the inventory listener
	 * skips non-subscription SKUs, sends no product callbacks and caches owned subscriptions.
	 */
	private boolean _isLoadingOwnedSubs;
	private Object _activity;
	private BeldaVelCallbackProxy _callbackProductRequest;
	private BeldaVelCallbackProxy _callbackPurchaseSuccess;
	private BeldaVelCallbackProxy _callbackPurchaseFailed;
	private BeldaVelCallbackProxy _callbackRestoreComplete;
	private BeldaVelCallbackProxy _callbackHistoryLoaded;

	/**
	 * Product and reward of the last launched purchase; the purchase listener reads it and then
	 * sets it back to null.
	 */
	private CurrentPurchaseInfo _currentPurchaseInfo;
	private String _purchaseDeveloperPayload;

	private int _productsRequestNumber;
	/**
	 * All IDs ever requested; _receivedIDs holds the answered IDs that came with details and
	 * _invalidIDs those without, and any ID in neither set is requested again.
	 */
	private Set<String> _productsToRequest;
	private Set<String> _receivedIDs;
	private Set<String> _invalidIDs;

	/**
	 * Details and purchases served to callers, whereas _purchaseHistory is replaced as a whole by
	 * a successful history query.
	 */
	private LLInventory _receivedProducts;
	private LLInventory _purchaseHistory;
	private Set<String> _consumableProducts;
	private Set<String> _subscriptions;
	
	/**
	 * Operations whose first attempt failed or that arrived while others waited; runNextRequest
	 * polls one each time a finished-listener fires.
	 */
	private Queue<IBillingRequest> _requestQueue;
	
	/**
	 * Lets only one path fire the restore-complete callback: either the timeout runnable or the
	 * last Restored validation. The fields are volatile because those paths run on a main-thread
	 * handler and in HTTP completion.
	 */
	private final Object _restoreInProgressLock = new Object();
	private volatile int _countProductsToRestore;
	private volatile boolean _isRestoringProducts;
	
	/**
	 * Ordinals of this enum and the next are passed to the purchase success callback, so
	 * reordering constants changes what the receiver sees.
	 */
	private enum LLTransactionState
	{
	    Failed,
	    Purchased,
	    RePurchased,
	    Restored
	}

	private enum LLPurchaseValidationState
	{
	    Undefined,
	    Valid,
	    Invalid,
	    EmptyInApp
	}

	/**
	 * Runs once through the Singleton holder. Registers an activity listener before creating any
	 * state: it forwards results for request code 5000, the code launchPurchase is given, and
	 * releases the helper on destroy.
	 */
	private LLStoreManager() {
		LLCustomDebug.logDebug(TAG, "Start LLStoreManager");

		LLActivity.getSelfInstance().AddHandler(new ActivityListenerImpl() {
			@Override
			public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
				// canMakeRequest is checked first, so a result that arrives after destroy, when
				// the helper is null, is not forwarded.
				return canMakeRequest() && requestCode == 5000 && // Purchase request code
						_iabHelper.handleActivityResult(requestCode, resultCode, data);
			}

			@Override
			public void onDestroy() {
				if (_iabHelper != null) {
					_iabHelper.disposeWhenFinished();
					_iabHelper = null;
					_isIabConnected = false;
				}
			}
		});

		initialize(getCurrentActivity());
	}

	/**
	 * Does no work; the instance that does the work comes only from getInstance.
	 */
	@SuppressWarnings("unused")
	public LLStoreManager(Activity activity) {}

	private static LLStoreManager getInstance() {
		return Singleton.getInstance();
	}

	/**
	 * Holder idiom: class initialization creates the instance once, on the first getInstance call.
	 */
	private static class Singleton {
		private static final LLStoreManager instance = new LLStoreManager();

		private static LLStoreManager getInstance() {
			return instance;
		}
	}

	private static LLStoreManager _instanceTest;

	/**
	 * All collections must exist before startSetup, since the setup listener may call
	 * productsRefreshUpdate and requestPurchaseHistory, which read them.
	 */
	private void initialize(Activity activity) {
		_productsToRequest = new HashSet<>();
		_receivedIDs = new HashSet<>();
		_invalidIDs = new HashSet<>();
		_receivedProducts = new LLInventory();
		_requestQueue = new LinkedList<>();
		_consumableProducts = new HashSet<>();
		_subscriptions = new HashSet<>();
		_purchaseHistory = new LLInventory();
		_iabHelper = new LLIabHelper(activity);
		_iabHelper.startSetup(_iabSetupFinishedListener);
	}

	/**
	 * Each callback is wrapped in HandlerMode.SaveThread; the callback fields stay null until this
	 * runs, so it should precede any operation that reports results.
	 */
	private void setCallbacks(ILLLibSetCallback callbackProductRequest, ILLLibSetCallback callbackPurchaseSuccess,
			ILLLibSetCallback callbackPurchaseFailed, ILLLibSetCallback callbackRestoreComplete, ILLLibSetCallback callbackHistoryLoaded) {
		_callbackProductRequest = new BeldaVelCallbackProxy(callbackProductRequest, BeldaVelCallbackProxy.HandlerMode.SaveThread);
		_callbackPurchaseSuccess = new BeldaVelCallbackProxy(callbackPurchaseSuccess, BeldaVelCallbackProxy.HandlerMode.SaveThread);
		_callbackPurchaseFailed = new BeldaVelCallbackProxy(callbackPurchaseFailed, BeldaVelCallbackProxy.HandlerMode.SaveThread);
		_callbackRestoreComplete = new BeldaVelCallbackProxy(callbackRestoreComplete, BeldaVelCallbackProxy.HandlerMode.SaveThread);
		_callbackHistoryLoaded = new BeldaVelCallbackProxy(callbackHistoryLoaded, BeldaVelCallbackProxy.HandlerMode.SaveThread);
	}

	/**
	 * IDs accumulate across calls; the round counter restarts so each call gets a fresh set of
	 * re-request rounds.
	 */
	private void makeProductsRequest(List<String> productList) {
		_productsToRequest.addAll(productList);
		_productsRequestNumber = 0;
		
		if (_isIabConnected)
			productsRefreshUpdate();
		else {
			LLCustomDebug.logDebug(TAG, "makeProductsRequest Waiting connect");
			_isRequestProductsAwaiting = true;
		}
	}

	/**
	 * Re-requests IDs still unanswered. Example: requested {a,b,c}, received {a}, invalid {b}:
	 * diff is {c}, so c is requested again if fewer than three rounds have run. An empty diff or
	 * the cap resets the counter. The inventory listener calls this after each product query,
	 * which forms the retry loop.
	 */
	private void productsRefreshUpdate() {
		// Early exit when every requested ID already has details.
		if (_receivedIDs.equals(_productsToRequest))
			return;

		Set<String> diff = new HashSet<>(_productsToRequest);
		diff.removeAll(_receivedIDs);
		diff.removeAll(_invalidIDs);

		if (diff.size() > 0 && _productsRequestNumber < MAX_ATTEMTS_TO_PRODUCTS_REQUEST) {
			_productsRequestNumber++;
			requestProducts(new ArrayList<>(diff));
		} else {
			_productsRequestNumber = 0;
		}
	}

	private void setPublicKey(String base64PublicKey) {
		_iabHelper.setPublicKey(base64PublicKey);
	}

	private void setConsumableProducts(List<String> consumableProducts) {
		_consumableProducts.clear();
		_consumableProducts.addAll(consumableProducts);
		LLCustomDebug.logDebug(TAG, "Consumable products:\n" + _consumableProducts.toString());
	}

	private void setSubscriptions(List<String> subscriptions) {
		_subscriptions.clear();
		_subscriptions.addAll(subscriptions);
		LLCustomDebug.logDebug(TAG, "Subscriptions:\n" + _subscriptions.toString());
	}

	private boolean canMakeRequest() {
		return _iabHelper != null && _isIabConnected;
	}

	private Activity getCurrentActivity() {
		return LLActivity.getSelfInstance();
	}

	/**
	 * Starts at most one queued operation; its own finished-listener calls back here, which chains
	 * the queue. A polled operation whose Run returns false is dropped, not queued again.
	 */
	private void runNextRequest() {
		if (!canMakeRequest())
			return;

		if (!_requestQueue.isEmpty()) {
			LLCustomDebug.logDebug(TAG, "Run query from queue");
			_requestQueue.poll().Run();
		}
	}

	/**
	 * Keeps order: while operations wait, a new one joins the end instead of running ahead. A
	 * failed first attempt is queued and retried only when some finished-listener next calls
	 * runNextRequest.
	 */
	private void tryRunRequest(IBillingRequest request) {
		if (_requestQueue.isEmpty()) {
			LLCustomDebug.logDebug(TAG, "Try run request");
			if (!request.Run()) {
				LLCustomDebug.logDebug(TAG, "Run unsuccessfully, add request to queue");
				_requestQueue.add(request);
			} else {
				LLCustomDebug.logDebug(TAG, "...successful");
			}
		} else {
			LLCustomDebug.logDebug(TAG, "Add request to queue");
			_requestQueue.add(request);
		}
	}

	/**
	 * Reports false at once when billing is unavailable or history is unsupported; otherwise the
	 * history listener reports the outcome.
	 */
	private void requestPurchaseHistory() {
		if (!canMakeRequest() || !_iabHelper.isPurchaseHistorySupported()) {
			_callbackHistoryLoaded.OnCallback(false);
			return;	
		}
		
		LLCustomDebug.logDebug(TAG, "Start request PurchaseHistory");
		
		tryRunRequest(() -> {
		try {
			_iabHelper.queryPurchaseHistoryAsync(_iabQueryPurchaseHistoryFinishedListener);

			return true;
		} catch (Exception e) {
			LLCustomDebug.logDebug(TAG, e.getMessage());
			return false;
		}});
	}
	
	/**
	 * Subscriptions are removed from the in-app list, and the whole configured subscription set is
	 * always sent as the subscription list; removeAll changes the list passed in, which callers
	 * build fresh.
	 */
	private void requestProducts(List<String> productList) {
		if (!canMakeRequest())
			return;

		LLCustomDebug.logDebug(TAG, "Start request products: \n" + productList);

		tryRunRequest(() -> {
		try {
			if (productList != null)
				productList.removeAll(_subscriptions);

			_iabHelper.queryInventoryAsync(true, productList,
					new ArrayList<>(_subscriptions),
					_iabQueryInventoryFinishedListener);

			return true;
		} catch (Exception e) {
			LLCustomDebug.logDebug(TAG, e.getMessage());
			return false;
		}});
	}

	/**
	 * Passes no explicit SKU lists; the flag is set after the query call, and the inventory
	 * listener reads it to choose owned-subscription handling.
	 */
	private void requestOwnedSubs() {
		if (!canMakeRequest())
			return;

		LLCustomDebug.logDebug(TAG, "Start request OwnedSubs");
		tryRunRequest(() -> {
		try {
			_iabHelper.queryInventoryAsync(true, null,
					null, _iabQueryInventoryFinishedListener);

			_isLoadingOwnedSubs = true;

			return true;
		} catch (Exception e) {
			LLCustomDebug.logDebug(TAG, e.getMessage());
			return false;
		}});
	}

	/**
	 * Launches an inventory query, then drops owned SKUs from _receivedIDs so the listener treats
	 * them as new and sends them to validation as Restored. The counter starts at zero and the
	 * listener sets it from the result.
	 */
	private void restorePurchases() {
		if (!canMakeRequest()) {
			_callbackRestoreComplete.OnCallback(false);
			return;
		}

		LLCustomDebug.logDebug(TAG, "Start restore");
		tryRunRequest(() -> {
		try {
			_iabHelper.queryInventoryAsync(true, null,
					null, _iabQueryInventoryFinishedListener);

			_receivedIDs.removeAll(_receivedProducts.getAllOwnedSkus());
			_isRestoringProducts  = true;
			_countProductsToRestore = 0;

			return true;
		} catch (Exception e) {
			LLCustomDebug.logDebug(TAG, e.getMessage());
			return false;
		}});
	}

	/**
	 * Only products whose details were received can be bought; otherwise the failure callback
	 * fires at once. A missing developer payload becomes an empty string.
	 */
	private void purchaseProduct(final String productID, final String rewardID) {
		if (!canMakeRequest())
			_callbackPurchaseFailed.OnCallback(productID, rewardID);
		else {
			LLCustomDebug.logDebug(TAG, "Start purchase for id =" + productID + " and reward = " + rewardID);
			if (_receivedProducts.hasDetails(productID)) {

				tryRunRequest(() -> {
				try {
					final String type = _subscriptions.contains(productID) ?
							"subs" : "inapp";

					if (_purchaseDeveloperPayload == null) {
						_purchaseDeveloperPayload = "";
					}

					_iabHelper.launchPurchase(getCurrentActivity(), productID,
							type, 5000,
							_iabPurchaseFinishedListener, _purchaseDeveloperPayload);
					// Recorded only after launchPurchase returned without throwing.
					_currentPurchaseInfo = new CurrentPurchaseInfo(productID, rewardID);
					return true;
				} catch (Exception billingException) {
					LLCustomDebug.logDebug(TAG, "Purchase error: " + billingException.getMessage());
					// An async-in-progress exception returns false, so the purchase stays queued
					// for a retry; any other exception returns true, which counts as handled, so
					// the purchase is neither queued nor reported.
					return billingException.getClass() != LLIabHelper.IIabAsyncInProgressException.class;
				}});
			} else {
				LLCustomDebug.logDebug(TAG, "Purchase failed");
				_callbackPurchaseFailed.OnCallback(productID, rewardID);
			}
		}
	}

	/**
	 * Consumes only a purchase that is both present in _receivedProducts and configured as
	 * consumable; the consume listener removes it on success.
	 */
	private void consumeProduct(final LLPurchase purchase) {
		if (!canMakeRequest() || purchase == null)
			return;
		
		if (!_receivedProducts.hasPurchase(purchase.getSku()) ||
	            !_consumableProducts.contains(purchase.getSku())) {
			LLCustomDebug.logDebug(TAG, "Consume not started");
	        return;
		}
		
		LLCustomDebug.logDebug(TAG, "Start consume for id =" + purchase.getSku());
		tryRunRequest(() -> {
		try {
			_iabHelper.consumeAsync(purchase, _iabConsumeFinishedListener);
			return true;
		} catch (Exception ignored) {
			return false;	
		}});
	}

	/**
	 * The getters below read only received details or purchases and return an empty string when
	 * the ID is unknown.
	 */
	private boolean isAvailableProduct(String productID) {
		return _receivedProducts.hasDetails(productID);
	}

	private String localizedPriceProduct(String productID) {
		LLSkuDetails details = _receivedProducts.getSkuDetails(productID);
		return details != null ? details.getPrice() : "";
	}

	private String priceCurrencyCodeProduct(String productID) {
		LLSkuDetails details = _receivedProducts.getSkuDetails(productID);
		return details != null ? details.getPriceCurrencyCode() : "";
	}

	private String localizedTitleProduct(String productID) {
		LLSkuDetails details = _receivedProducts.getSkuDetails(productID);
		return details != null ? details.getTitle() : "";
	}

	private String localizedDescriptionProduct(String productID) {
		LLSkuDetails details = _receivedProducts.getSkuDetails(productID);
		return details != null ? details.getDescription() : "";
	}

	private String realPriceProduct(String productID) {
		LLSkuDetails details = _receivedProducts.getSkuDetails(productID);
		// Converts micros to units as a float; for example 990000 micros gives "0.99".
		return details != null ? String.valueOf(details.getPriceAmountMicros() / 1000000.0f) : "";
	}

	private String getPurchaseSignature(String productID) {
		LLPurchase purchase = _receivedProducts.getPurchase(productID);
		return purchase != null ? purchase.getSignature() : "";
	}

	private String getPurchaseData(String productID) {
		LLPurchase purchase = _receivedProducts.getPurchase(productID);
		return purchase != null ? purchase.getOriginalJson() : "";
	}

	private void loadOwnedSubs() {
		if (_isIabConnected)
			requestOwnedSubs();
		else {
			_isLoadOwnedSubsAwaiting = true;
			LLCustomDebug.logDebug(TAG, "loadOwnedSubs Waiting connect");
		}
	}

	/**
	 * Keeps one cached subscription: each call overwrites the previous purchase and details JSON,
	 * and both objects must be of type subs.
	 */
	private void cacheOwnedSubs(LLPurchase purchase, LLSkuDetails skuDetails) {
		if (purchase == null || skuDetails == null)
			return;
		if (!purchase.getItemType().equals("subs") ||
				!skuDetails.getType().equals("subs"))
			return;

		LLCustomPreferences.putString(getCurrentActivity(), TAG + "." + CACHED_SUBS_KEY, purchase.getOriginalJson());
		LLCustomPreferences.putString(getCurrentActivity(), TAG + "." + CACHED_SUBS_DETAILS_KEY, skuDetails.getOriginalJson());

		LLCustomDebug.logDebug(TAG, "Subscription has been cached. Id: " + purchase.getSku());
	}

	/**
	 * Rebuilds the purchase from cached JSON with an empty signature; returns null when nothing is
	 * cached or parsing fails.
	 */
	private LLPurchase getCachedSubs() {
		String subscription = LLCustomPreferences.getString(getCurrentActivity(), TAG + "." + CACHED_SUBS_KEY, "");
		if (!subscription.isEmpty()) {
			try {
				return new LLPurchase("subs", subscription, "");
			} catch (JSONException e) {
				LLCustomDebug.logDebug(TAG, "Error creating subs " + e);
			}
		}

		return null;
	}

	private LLSkuDetails getCachedSubsDetails() {
		String subscription = LLCustomPreferences.getString(getCurrentActivity(), TAG + "." + CACHED_SUBS_DETAILS_KEY, "");
		if (!subscription.isEmpty()) {
			try {
				return new LLSkuDetails("subs", subscription);
			} catch (JSONException e) {
				LLCustomDebug.logDebug(TAG, "Error creating subsDetails " + e);
			}
		}

		return null;
	}

	/**
	 * Prefix match on the order ID, so an ID X also matches a renewal order X..2. Returns JSON for
	 * the first matching owned subscription, or "" when none matches.
	 */
	private String subscriptionForID(String orderID) {
		String res = "";
			List<String> skus = _receivedProducts.getAllOwnedSkus("subs");
			for (String sku : skus) {
				LLPurchase purchase = _receivedProducts.getPurchase(sku);
				if (purchase.getOrderId().startsWith(orderID)) {
					res = getJSONSubscriptionResult(purchase, _receivedProducts.getSkuDetails(sku));
					break;
				}
			}

		return res;
	}

	/**
	 * Returns the first owned subscription whose span from purchase time to computed expiry, in
	 * seconds, contains epochTime. Three seconds are added to epochTime before each check, and
	 * that addition carries over to later SKUs.
	 */
	private String subscriptionForDate(double epochTime) {
		String res = "";
			List<String> skus = _receivedProducts.getAllOwnedSkus("subs");
			for (String sku : skus) {
				LLPurchase purchase = _receivedProducts.getPurchase(sku);
				LLSkuDetails skuDetails = _receivedProducts.getSkuDetails(sku);

				epochTime += 3.0; // +3 seconds
				double purchaseDate = purchase.getPurchaseTime() / 1000.0;
				if (purchaseDate <= epochTime
						&& epochTime <= calculateExpirationDateInMillis(purchase, skuDetails) / 1000.0){
					res = getJSONSubscriptionResult(purchase, skuDetails);
					break;
				}
			}

		return res;
	}

	/**
	 * Picks the owned subscription SKU that sorts last as a string, not the latest purchase; ""
	 * when none is owned.
	 */
	private String lastSubscription() {
		String res = "";
		List<String> skus = _receivedProducts.getAllOwnedSkus("subs");

		if (skus.size() > 0) {
			Collections.sort(skus);
			String sku = skus.get(skus.size() - 1);
			res = getJSONSubscriptionResult(_receivedProducts.getPurchase(sku), _receivedProducts.getSkuDetails(sku));
		}

		return res;
	}

	/**
	 * True only when history is supported, the SKU is absent from purchase history, and either its
	 * details show a non-zero free trial or no details are loaded at all. If other details are
	 * loaded but not this SKU's, the result is false.
	 */
	private boolean isSubscriptionTrial(String sku) {
		boolean res = false;
		if (_iabHelper.isPurchaseHistorySupported()) {
			res = !_purchaseHistory.hasPurchase(sku);
			LLSkuDetails details = _receivedProducts.getSkuDetails(sku);
			if (details != null)
				res &= details.getFreeTrialPeriodInMillis() != 0;
			else if (_receivedProducts.SkusSize() != 0)
				res = false;
		}

		return res;
	}

	/**
	 * Times are seconds as doubles; JSON errors are swallowed, so the object may be partly filled.
	 */
	private String getJSONSubscriptionResult(LLPurchase purchase, LLSkuDetails skuDetails) {
		JSONObject jo = new JSONObject();
		try {
			jo.put(SUBS_PRODUCT_ID, purchase.getSku());
			jo.put(SUBS_ORDER_ID, purchase.getOrderId());
			jo.put(SUBS_PURCHASE_DATE, purchase.getPurchaseTime() / 1000.0);
			jo.put(SUBS_EXPIRATION_DATE, calculateExpirationDateInMillis(purchase, skuDetails) / 1000.0);
		} catch (JSONException ignored) {}

		String json = jo.toString();
		return json == null ? "" : json;
	}

	/**
	 * Expiry is purchase time plus a first period (the trial if non-zero, else the subscription
	 * period) plus one subscription period per counted renewal. Example: 30-day period, no trial,
	 * order X..2: count 2 becomes 3, so expiry is start plus 120 days. Without ".." it is start
	 * plus 30 days, and a non-numeric suffix counts as 1.
	 */
	private long calculateExpirationDateInMillis(LLPurchase purchase, LLSkuDetails skuDetails) {
		long startDate = purchase.getPurchaseTime();
		LLCustomDebug.logDebug(TAG, "Start date subscription " + skuDetails.getSku() + ": " + new Date(startDate));

		long periodInMillis = skuDetails.getFreeTrialPeriodInMillis() == 0 ?
				skuDetails.getSubscriptionPeriodInMillis() : skuDetails.getFreeTrialPeriodInMillis();
        long expirationDate = startDate + periodInMillis;

		// Renewal count is the number after ".." at the end of the order id
		int countPeriod = 0;
		int firstResultInd = purchase.getOrderId().lastIndexOf("..");
		if (firstResultInd != -1) {
			try {
				String remain = purchase.getOrderId().substring(firstResultInd + 2);
				countPeriod = Integer.parseInt(remain);
			} catch (Exception ignored) {}
			countPeriod++;
		}

		expirationDate += (skuDetails.getSubscriptionPeriodInMillis() * countPeriod);

		LLCustomDebug.logDebug(TAG, "Expiration date subscription: " + new Date(expirationDate));

        return expirationDate;
    }

	/**
	 * Applied to every later purchase launch; null is turned into "" at launch time.
	 */
	private void setPurchaseDeveloperPayload(String developerPayload) {
		_purchaseDeveloperPayload =  developerPayload;
		LLCustomDebug.logDebug(TAG, "Purchase Developer Payload : "+_purchaseDeveloperPayload);
	}

	// start - listeners
	
	private LLInterfaces.ILLIabSetupFinishedListener _iabSetupFinishedListener = new LLInterfaces.ILLIabSetupFinishedListener() {
		// On success, replays a deferred owned-subscription load, always asks for purchase
		// history, then replays a deferred product request. On failure the connected flag stays
		// false, so later requests return early or report failure.
		@Override
		public void onIabSetupFinished(LLIabResult result) {
			if (result.isSuccess()) {
				LLCustomDebug.logDebug(TAG, "Success setup billing");
				_isIabConnected = true;

				if (_isLoadOwnedSubsAwaiting) {
					_isLoadOwnedSubsAwaiting = false;
					loadOwnedSubs();
				}
				
				requestPurchaseHistory();

				if (_isRequestProductsAwaiting) {
					_isRequestProductsAwaiting = false;
					productsRefreshUpdate();
				}
			} else {
				LLCustomDebug.logDebug(TAG, "Problem setting up In-app Billing: " + result);
			}
		}
	};

	// Listener that's called when we finish querying the purchase history
	private LLInterfaces.ILLIabQueryInventoryFinishedListener _iabQueryPurchaseHistoryFinishedListener = new LLInterfaces.ILLIabQueryInventoryFinishedListener() {
		// Replaces the history inventory only on success, reports the outcome either way, then
		// advances the queue.
		@Override
		public void onIabQueryInventoryFinished(LLIabResult result, LLInventory inventory) {
			boolean isSuccess = false;
			if (result.isSuccess()) {
	            LLCustomDebug.logDebug(TAG, "Query PurchaseHistory successful");
	            isSuccess = true;
	            _purchaseHistory = inventory;
	        }
	        else {
	        	LLCustomDebug.logDebug(TAG, "Failed to query purchase history: " + result);
	        }
			
			_callbackHistoryLoaded.OnCallback(isSuccess);
			
			runNextRequest();
		}
	};

	// Listener that's called when we finish querying the items and subscriptions we own
	private LLInterfaces.ILLIabQueryInventoryFinishedListener _iabQueryInventoryFinishedListener = new LLInterfaces.ILLIabQueryInventoryFinishedListener() {
		// One listener serves three modes chosen by flags: restore, owned-subscription load and
		// product request. Each SKU not yet received is recorded as received when it has details,
		// or as invalid once when it has none.
		@Override
		public void onIabQueryInventoryFinished(LLIabResult result, LLInventory inventory) {
			if (result.isSuccess()) {
				LLCustomDebug.logDebug(TAG, "Query inventory successful");
				List<String> ids = inventory.getAllSkus();
				LLCustomDebug.logDebug(TAG, ids.size() + " SKUs received: " + ids.toString());

				if (_isRestoringProducts) {
					// Number of owned SKUs in this result; each Restored validation decrements it
					// until the restore completes.
					_countProductsToRestore = inventory.getAllOwnedSkus().size();
				}

				for (int i = 0; i < ids.size(); i++) {
					String id = ids.get(i);
					if (!_receivedIDs.contains(id)) {
						if (_isLoadingOwnedSubs) {
							LLSkuDetails skuDetails = inventory.getSkuDetails(id);
							if (!skuDetails.getType().equals("subs"))
								continue;
						}

						if (inventory.hasDetails(id)) {
							LLCustomDebug.logDebug(TAG, "valid ID: " + id);
							_receivedIDs.add(id);
							_receivedProducts.putSkuDetails(inventory.getSkuDetails(id));

							// In restore mode an owned SKU goes to validation as Restored and gets
							// no product callback; otherwise the product callback fires unless
							// owned subscriptions are loading.
							if (_isRestoringProducts && inventory.hasPurchase(id)) {
								LLCustomDebug.logDebug(TAG, "start restore " + id);
								validatePurchaseAndCallback(inventory.getPurchase(id), "", LLTransactionState.Restored);
							} else if (!_isLoadingOwnedSubs) {
								_callbackProductRequest.OnCallback(id, true);
							}

							if (inventory.hasPurchase(id)) {
								LLCustomDebug.logDebug(TAG, "Add purchase to owned SKUs");
								_receivedProducts.putPurchase(inventory.getPurchase(id));
								if (_isLoadingOwnedSubs)
									cacheOwnedSubs(inventory.getPurchase(id), inventory.getSkuDetails(id));

								// An owned consumable found in inventory is consumed and also sent
								// to validation as a Purchased transaction.
								if (_consumableProducts.contains(id)) {
									LLCustomDebug.logDebug(TAG, "This purchase is consumable!");
									consumeProduct(inventory.getPurchase(id));
									validatePurchaseAndCallback(inventory.getPurchase(id), "", LLTransactionState.Purchased);
								}
							}
						} else if (!_invalidIDs.contains(id)) {
							LLCustomDebug.logDebug(TAG, "invalid ID: " + id);
							_invalidIDs.add(id);

							if (!_isLoadingOwnedSubs)
								_callbackProductRequest.OnCallback(id, false);
						}
					}
				}

				// With nothing to restore, completion with true is posted; otherwise a timeout of
				// 5 s plus 1 s per item ends the restore with false. Example: 3 owned items give
				// 8000 ms.
				if (_isRestoringProducts) {
					Handler mainHandler = new Handler();
					if (_countProductsToRestore <= 0) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								// The flag is checked again under the lock, so a restore that the
								// last validation already finished is not reported twice.
								synchronized (_restoreInProgressLock) {
									if (_isRestoringProducts) {
										LLCustomDebug.logDebug(TAG, "Restore complete with true (nothing to restore)");
										_isRestoringProducts = false;
										_callbackRestoreComplete.OnCallback(true);
									}
								}
							}
						});
					} else {
						int restoreTimeout = 5000 + 1000 * _countProductsToRestore;
						mainHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								LLCustomDebug.logDebug(TAG, "Restore in progress: " + _isRestoringProducts);
								synchronized (_restoreInProgressLock) {
									if (_isRestoringProducts) {
										LLCustomDebug.logDebug(TAG, "Restore complete with false");
										_countProductsToRestore = 0;
										_isRestoringProducts = false;
										_callbackRestoreComplete.OnCallback(false);
									}
								}
							}
						}, restoreTimeout);
					}
				} else if (_isLoadingOwnedSubs) {
					_isLoadingOwnedSubs = false;
				} else {
					productsRefreshUpdate();
				}
			} else {
				// On failure a restore ends with false, and an owned-subscription load falls back
				// to the one cached subscription.
				LLCustomDebug.logDebug(TAG, "Failed to query inventory: " + result);

				if (_isRestoringProducts) {
					_isRestoringProducts = false;
					_countProductsToRestore = 0;
					_callbackRestoreComplete.OnCallback(false);
				}

				if (_isLoadingOwnedSubs) {
					_isLoadingOwnedSubs = false;

					LLPurchase purchase = getCachedSubs();
					LLSkuDetails skuDetails = getCachedSubsDetails();
					if (purchase != null && skuDetails != null) {
						_receivedProducts.putPurchase(purchase);
						_receivedProducts.putSkuDetails(skuDetails);
						LLCustomDebug.logDebug(TAG, "Received subscription from cache.");
					} else {
						LLCustomDebug.logDebug(TAG, "Do not have a cache of subscription.");
					}
				}
			}

			runNextRequest();
		}
	};

	// Callback for when a purchase is finished
	private LLInterfaces.ILLIabPurchaseFinishedListener _iabPurchaseFinishedListener = new LLInterfaces.ILLIabPurchaseFinishedListener() {
		// On success, stores the purchase in both inventories, caches subscriptions and validates
		// it. The reward is passed only when the SKU matches the launched product. Response 7 is
		// treated as a repurchase, any other error fires the failure callback, and the recorded
		// purchase is cleared in every case.
		@Override
		public void onIabPurchaseFinished(LLIabResult result, LLPurchase purchase) {
			LLCustomDebug.logDebug(TAG, "LLPurchase finished: " + result + ", purchase: " + purchase);

			// A placeholder keeps the fields readable when no launched purchase is on record.
			if (_currentPurchaseInfo == null)
				_currentPurchaseInfo = new CurrentPurchaseInfo("", "");

			if (result.isSuccess()) {
				LLCustomDebug.logDebug(TAG, "LLPurchase successful");

				_receivedProducts.putPurchase(purchase);
				_purchaseHistory.putPurchase(purchase);
				if (purchase.getItemType().equals("subs")) {
					cacheOwnedSubs(purchase, _receivedProducts.getSkuDetails(purchase.getSku()));
				}
				
				if (purchase.getSku().equals(_currentPurchaseInfo.ProductId)) {
					validatePurchaseAndCallback(purchase, _currentPurchaseInfo.RewardId, LLTransactionState.Purchased);
				}
				else {
					validatePurchaseAndCallback(purchase, "", LLTransactionState.Purchased);
				}
			} else {
				LLCustomDebug.logDebug(TAG, "Error purchasing: " + result);
				LLCustomDebug.logDebug(TAG, "Id: " + _currentPurchaseInfo.ProductId + ", reward: " + _currentPurchaseInfo.RewardId);

				if (result.getResponse() == 7) {
					// Item already owned
					if (purchase != null && purchase.isInvalid()) {
						_currentPurchaseInfo.ProductId = purchase.getSku();
					}

					LLCustomDebug.logDebug(TAG, "Repurchasing with id: " + _currentPurchaseInfo.ProductId);

					// When the owned purchase is known it is validated; otherwise success is
					// reported with Undefined validation and no server call.
					if (_receivedProducts.hasPurchase(_currentPurchaseInfo.ProductId)) {
						LLPurchase existingPurchase = _receivedProducts.getPurchase(_currentPurchaseInfo.ProductId);
						validatePurchaseAndCallback(existingPurchase, _currentPurchaseInfo.RewardId, LLTransactionState.RePurchased);
					} else {
						_callbackPurchaseSuccess.OnCallback(_currentPurchaseInfo.ProductId, _currentPurchaseInfo.RewardId,
								LLTransactionState.RePurchased.ordinal(), LLPurchaseValidationState.Undefined.ordinal());
					}
				} else {
					_callbackPurchaseFailed.OnCallback(_currentPurchaseInfo.ProductId, _currentPurchaseInfo.RewardId);
				}
			}

			_currentPurchaseInfo = null;

			runNextRequest();
		}
	};

	// Called when consumption is complete
	private LLInterfaces.ILLIabConsumeFinishedListener _iabConsumeFinishedListener = new LLInterfaces.ILLIabConsumeFinishedListener() {
		// Removing the purchase makes hasPurchase false, so consumeProduct will not start again
		// for it.
		@Override
		public void onConsumeFinished(LLPurchase purchase, LLIabResult result) {
			LLCustomDebug.logDebug(TAG, "Consume finished: " + result + ", purchase: " + purchase);
			if (result.isSuccess()) {
				_receivedProducts.removePurchase(purchase.getSku());
			}

			runNextRequest();
		}
	};
	
	// end - listeners
	
	@FunctionalInterface
	private interface IBillingRequest {
		boolean Run();
	}

	/**
	 * Fields stay mutable because the purchase listener rewrites ProductId on a repurchase.
	 */
	private class CurrentPurchaseInfo {
		String ProductId;
		String RewardId;

		CurrentPurchaseInfo(String productId, String rewardId) {
			ProductId = productId;
			RewardId = rewardId;
		}
	}

	public static void LLStoreManagerRegisterCallbacks (
			ILLLibSetCallback callbackProductRequest, ILLLibSetCallback callbackPurchaseSuccess,
			ILLLibSetCallback callbackPurchaseFailed, ILLLibSetCallback callbackRestoreComplete, ILLLibSetCallback callbackHistoryLoaded) {
		getInstance().setCallbacks(callbackProductRequest, callbackPurchaseSuccess, callbackPurchaseFailed, callbackRestoreComplete, callbackHistoryLoaded);
	}

	/**
	 * Copies only the first len entries; len must not exceed the array length.
	 */
	public static void LLStoreManagerRequestProducts(String[] idProducts, int len) {
		List<String> productsID = new ArrayList<>();
		for (int i = 0; i < len; i++) {
			productsID.add(idProducts[i]);
		}
		
		getInstance().makeProductsRequest(productsID);
	}
	
	public static void LLStoreManagerSetPublicKey(String base64PublicKey)
	{
		getInstance().setPublicKey(base64PublicKey);
	}
	
	public static void LLStoreManagerSetConsumableProducts(String[] consumableProducts, int count)
	{
		getInstance().setConsumableProducts(Arrays.asList(consumableProducts));
	}

	public static void LLStoreManagerSetSubscriptions(String[] subscriptions, int count){
		getInstance().setSubscriptions(Arrays.asList(subscriptions));
	}

	/**
	 * A null reward becomes "", so callbacks always receive a string.
	 */
	public static void LLStoreManagerPurchaseProduct(String productID, String rewardID) {
		if (rewardID == null)
			rewardID = "";

		getInstance().purchaseProduct(productID, rewardID);
	}

	public static boolean LLStoreManagerIsAvailableProduct(String productID) {
		return getInstance().isAvailableProduct(productID);
	}

	public static String LLStoreManagerLocalizedPriceProduct(String productID) {
		return getInstance().localizedPriceProduct(productID);
	}

	public static String LLStoreManagerPriceCurrencyCodeProduct(String productID) {
		return getInstance().priceCurrencyCodeProduct(productID);
	}

	public static String LLStoreManagerLocalizedTitleProduct(String productID) {
		return getInstance().localizedTitleProduct(productID);
	}

	public static String LLStoreManagerLocalizedDescriptionProduct(String productID) {
		return getInstance().localizedDescriptionProduct(productID);
	}

	public static String LLStoreManagerRealPriceProduct(String productID) {
		return getInstance().realPriceProduct(productID);
	}

	public static void LLStoreManagerRestorePurchases() {
		getInstance().restorePurchases();
	}

	public static boolean LLStoreManagerCanMakePurchase() {
		return getInstance().canMakeRequest();
	}

	public static String LLStoreManagerGetPurchaseSignature(String productID) {
		return getInstance().getPurchaseSignature(productID);
	}

	public static String LLStoreManagerGetPurchaseData(String productID) {
		return getInstance().getPurchaseData(productID);
	}

	public static void LLStoreManagerLoadOwnedSubs() {
		getInstance().loadOwnedSubs();
	}

	public static String LLStoreManagerSubscriptionForID(String orderID) {
		return getInstance().subscriptionForID(orderID);
	}

	public static String LLStoreManagerSubscriptionForDate(double epochTime) {
		return getInstance().subscriptionForDate(epochTime);
	}

	public static String LLStoreManagerLastSubscription() {
		return getInstance().lastSubscription();
	}

	public static boolean LLStoreManagerIsSubscriptionTrial(String sku) {
		return getInstance().isSubscriptionTrial(sku);
	}

	public static boolean LLStoreManagerIsPurchaseHistorySupported() {
		return getInstance()._iabHelper.isPurchaseHistorySupported();
	}

	public static void LLStoreManagerSetDeveloperPayload(String developerPayload){
		getInstance().setPurchaseDeveloperPayload(developerPayload);
	}

	/**
	 * Posts the purchase to the validation endpoint, with a 5 s connect and a 4 s read timeout.
	 * The HttpTask is built on the UI thread and runs on the thread pool. Status 200 means Valid,
	 * and any other status means Invalid.
	 */
	private void validatePurchaseAndCallback(LLPurchase purchase, String rewardId, LLTransactionState transactionState) {

		HttpRequest request = new HttpRequest(PurchaseValidationConsts.REQUEST_URL);
		request.setPostBody(getPurchaseValidationPostBody(purchase).getBytes());
		request.setContentType("application/json");
		request.setConnectTimeout(5000);
		request.setReadTimeout(4000);

		getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new HttpTask()
						.setCompleteListener(new HttpTask.OnCompleteListener() {
							@Override
							public void onComplete(int statusCode, String response) {
								LLPurchaseValidationState purchaseValidationState = LLPurchaseValidationState.Invalid;
								if (statusCode == 200) {
									purchaseValidationState = LLPurchaseValidationState.Valid;
								}

								LLCustomDebug.logDebug(TAG, "Purchase " + purchase.getSku() + ", state: "
										+ transactionState + ", validation: "
										+ purchaseValidationState);

								// Non-restore results go straight to the success callback.
								// Restored results count down under the lock only while the
								// restore is open, so a validation that finishes after the timeout
								// is not reported. While a restore is open, results of other
								// states land in the locked branch and are not reported.
								if (!_isRestoringProducts && transactionState != LLTransactionState.Restored) {
									_callbackPurchaseSuccess.OnCallback(purchase.getSku(), rewardId,
											transactionState.ordinal(), purchaseValidationState.ordinal());
								} else {
									synchronized (_restoreInProgressLock) {
										if(_isRestoringProducts && transactionState == LLTransactionState.Restored) {
											_callbackPurchaseSuccess.OnCallback(purchase.getSku(), rewardId,
													LLTransactionState.Restored.ordinal(), purchaseValidationState.ordinal());
											_countProductsToRestore--;
											if (_countProductsToRestore <= 0) {
												LLCustomDebug.logDebug(TAG, "Restore complete with true");
												_isRestoringProducts = false;
												_callbackRestoreComplete.OnCallback(true);
											}
										}
									}
								}

								// Consumables are consumed after validation; consumeProduct skips
								// a purchase already removed by an earlier consume.
								if(_consumableProducts.contains(purchase.getSku())) {
									consumeProduct(purchase);
								}
							}
						})
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
			}
		});
	}

	/**
	 * The item type is upper-cased, so "subs" is sent as "SUBS" and "inapp" as "INAPP".
	 */
	private String getPurchaseValidationPostBody(LLPurchase purchase) {
		JSONObject jo = new JSONObject();
		try {
			jo.put(PurchaseValidationConsts.POST_BODY_FIELD_TYPE, purchase.getItemType().toUpperCase());
			jo.put(PurchaseValidationConsts.POST_BODY_FIELD_PACKAGE_NAME, purchase.getPackageName());
			jo.put(PurchaseValidationConsts.POST_BODY_FIELD_PRODUCT_ID, purchase.getSku());
			jo.put(PurchaseValidationConsts.POST_BODY_FIELD_TOKEN, purchase.getToken());
		} catch (JSONException ignored) {}

		String json = jo.toString();
		return json == null ? "" : json;
	}
}
