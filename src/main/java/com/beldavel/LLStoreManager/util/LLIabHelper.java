/*
 * Binds to the store's billing service, then runs inventory, history and consume calls, each on a
 * new thread, and returns their results through listeners posted to the main looper. A purchase
 * opens a buy screen through the calling activity, and that screen's answer must be passed back
 * through handleActivityResult, which matches it by request code. A single flag, guarded by the
 * object lock, lets only one operation run: starting a second one throws, and the flag is cleared
 * on the main thread just before the listener runs. A disposal asked for during an operation waits
 * until the flag is cleared.
 */
package com.beldavel.LLStoreManager.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.beldavel.LLActivity.util.LLCustomDebug;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

// Talks to Google Play's In-app Billing service (API v3, purchase history from v6): one operation at a
// time, queries off the main thread, listeners on it.
public class LLIabHelper {
	private static final String TAG = "LLIabHelper";
	/**
	 * Bundle key that holds the store's response code; 0 means success throughout this class.
	 */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	/**
	 * Thrown when an operation is started while another one is still running.
	 */
	public static class IIabAsyncInProgressException extends Exception {
		public IIabAsyncInProgressException(String message) {
			super(message);
		}
	}

	/**
	 * Work done on a background thread, which returns the store's response code, 0 on success.
	 */
	private interface IBackgroundOperation {
		int run() throws RemoteException, JSONException;
	}

	private final Context _context;
	private final Handler _mainHandler = new Handler(Looper.getMainLooper());
	private IInAppBillingService _service;
	private ServiceConnection _serviceConn;
	/**
	 * Set during setup; when false, inventory and history queries skip subscriptions.
	 */
	private boolean _subscriptionsSupported;
	/**
	 * Needs API version 6 and is read by callers through isPurchaseHistorySupported.
	 */
	private boolean _purchaseHistorySupported;
	/**
	 * Base64 text of an X.509 RSA key; while it is null, every signature counts as valid.
	 */
	private String _publicKey;

	/**
	 * Guarded by this object's lock; true from the start of an operation until its result is
	 * posted back on the main thread.
	 */
	private boolean _asyncInProgress;
	private String _asyncOperation = "";
	/**
	 * Set when disposal was asked for during an operation, so that flagEndAsync disposes once the
	 * operation ends.
	 */
	private boolean _disposeAfterAsync;

	/**
	 * Kept for the pending purchase so that handleActivityResult can tell its answer apart from
	 * other activity results.
	 */
	private int _requestCode;
	private String _purchasingItemType;
	private String _purchasingSku;
	/**
	 * Non-null only while a buy screen is pending; cleared when its answer is handled, when
	 * launching fails, or on dispose.
	 */
	private LLInterfaces.ILLIabPurchaseFinishedListener _purchaseListener;

	public LLIabHelper(Activity activity) {
		// The application context is kept, not the activity, so the helper holds no activity.
		_context = activity.getApplicationContext();
	}

	public void setPublicKey(String base64PublicKey) {
		_publicKey = base64PublicKey;
	}

	public boolean isPurchaseHistorySupported() {
		return _purchaseHistorySupported;
	}

	public void startSetup(final LLInterfaces.ILLIabSetupFinishedListener listener) {
		// Inapp support at API version 3 is required for success; subscriptions and version 6
		// history are then only probed, and their answers set the two flags.
		_serviceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				_service = IInAppBillingService.Stub.asInterface(service);
				String packageName = _context.getPackageName();
				LLIabResult result = new LLIabResult(0, "Setup successful.");
				try {
					// Example: inapp version 3 answers 0 and subs answers 3, so the result stays a
					// success and subscriptions are marked unsupported.
					int response = _service.isBillingSupported(3, packageName, "inapp");
					if (response != 0) {
						result = new LLIabResult(response, "Error checking for billing v3 support.");
					} else {
						_subscriptionsSupported = _service.isBillingSupported(3, packageName, "subs") == 0;
						_purchaseHistorySupported = _service.isBillingSupported(6, packageName, "inapp") == 0;
					}
				} catch (RemoteException e) {
					// The helper uses -1001 for a RemoteException, here and in runInBackground.
					result = new LLIabResult(-1001, "RemoteException while setting up in-app billing.");
				}

				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the reference is dropped; the binding itself is kept.
				_service = null;
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When binding fails, the listener runs at once on the calling thread with response 3.
		if (!_context.bindService(serviceIntent, _serviceConn, Context.BIND_AUTO_CREATE))
			listener.onIabSetupFinished(new LLIabResult(3, "Billing service unavailable on device."));
	}

	/**
	 * Defers disposal to flagEndAsync while an operation runs; otherwise disposes now.
	 */
	public void disposeWhenFinished() {
		synchronized (this) {
			if (_asyncInProgress) {
				_disposeAfterAsync = true;
				return;
			}
		}

		dispose();
	}

	/**
	 * Unbinds and drops the service and any pending purchase listener, so later store calls need a
	 * new startSetup.
	 */
	private void dispose() {
		LLCustomDebug.logDebug(TAG, "Disposing.");
		if (_serviceConn != null)
			_context.unbindService(_serviceConn);
		_serviceConn = null;
		_service = null;
		_purchaseListener = null;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
			final List<String> moreSubsSkus, final LLInterfaces.ILLIabQueryInventoryFinishedListener listener)
			throws IIabAsyncInProgressException {
		// Filled on the background thread and handed to the listener on the main thread once the
		// result is posted.
		final LLInventory inventory = new LLInventory();
		runInBackground("refresh inventory", () -> {
			int response = queryInventory(inventory, "inapp", querySkuDetails, moreItemSkus);
			// Subscriptions are queried only when inapp succeeded and subscriptions are supported;
			// the first nonzero code becomes the result.
			return response != 0 || !_subscriptionsSupported ? response
					: queryInventory(inventory, "subs", querySkuDetails, moreSubsSkus);
		}, result -> listener.onIabQueryInventoryFinished(result, inventory));
	}

	public void queryPurchaseHistoryAsync(final LLInterfaces.ILLIabQueryInventoryFinishedListener listener)
			throws IIabAsyncInProgressException {
		final LLInventory inventory = new LLInventory();
		runInBackground("query purchase history", () -> {
			// Same order for history: inapp first, then subs when supported.
			int response = queryPurchases(inventory, "inapp", true);
			return response != 0 || !_subscriptionsSupported ? response : queryPurchases(inventory, "subs", true);
		}, result -> listener.onIabQueryInventoryFinished(result, inventory));
	}

	public void consumeAsync(final LLPurchase purchase, final LLInterfaces.ILLIabConsumeFinishedListener listener)
			throws IIabAsyncInProgressException {
		// The consume call's response code itself becomes the result; no inventory is changed
		// here.
		runInBackground("consume", () -> _service.consumePurchase(3, _context.getPackageName(), purchase.getToken()),
				result -> listener.onConsumeFinished(purchase, result));
	}

	public void launchPurchase(Activity act, String sku, String itemType, int requestCode,
			LLInterfaces.ILLIabPurchaseFinishedListener listener, String developerPayload)
			throws IIabAsyncInProgressException {
		// Claims the one-operation flag, which is released only through finishPurchase, either
		// after a failure here or from handleActivityResult.
		flagStartAsync("launchPurchase");
		try {
			Bundle buyIntentBundle = _service.getBuyIntent(3, _context.getPackageName(), sku, itemType, developerPayload);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != 0) {
				// Response 7 means the item is already owned; the listener then gets a tokenless
				// purchase that names only the SKU.
				finishPurchase(listener, new LLIabResult(response, "Unable to buy item."),
						response == 7 ? ownedPurchase(itemType, sku) : null);
				return;
			}

			// Saved before the buy screen starts so that handleActivityResult can build the
			// purchase from them.
			_requestCode = requestCode;
			_purchasingItemType = itemType;
			_purchasingSku = sku;
			_purchaseListener = listener;
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException | RemoteException | JSONException e) {
			_purchaseListener = null;
			finishPurchase(listener, new LLIabResult(-1004, "Failed to send intent: " + e), null);
		}
	}

	/**
	 * Returns false for any result that isn't the pending purchase, which leaves it for other
	 * handlers.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != _requestCode || _purchaseListener == null)
			return false;

		LLInterfaces.ILLIabPurchaseFinishedListener listener = _purchaseListener;
		// Cleared first, so a second result with the same code is ignored.
		_purchaseListener = null;
		// A missing intent counts as -1002, and an intent without a code counts as 0.
		int response = data != null ? data.getIntExtra(RESPONSE_CODE, 0) : -1002;
		// Default failure: a code of 0 becomes -1005. Example: RESULT_CANCELED with response 0
		// gives -1005.
		LLIabResult result = new LLIabResult(response != 0 ? response : -1005, "Problem purchasing item.");
		LLPurchase purchase = null;
		try {
			// Only an OK screen with response 0 gives a real purchase, and that purchase must also
			// pass the signature check.
			if (resultCode == Activity.RESULT_OK && response == 0) {
				purchase = new LLPurchase(_purchasingItemType, data.getStringExtra("INAPP_PURCHASE_DATA"),
						data.getStringExtra("INAPP_DATA_SIGNATURE"));
				result = new LLIabResult(0, "Success.");
				if (!isSignatureValid(purchase)) {
					result = new LLIabResult(-1003, "Signature verification failed for sku " + _purchasingSku);
					purchase = null;
				}
			} else if (response == 7) {
				purchase = ownedPurchase(_purchasingItemType, _purchasingSku);
			}
		} catch (JSONException e) {
			result = new LLIabResult(-1002, "Failed to parse purchase data: " + e);
		}

		finishPurchase(listener, result, purchase);
		return true;
	}

	// An owned product that the store names only by its SKU: it has no purchase token
	private static LLPurchase ownedPurchase(String itemType, String sku) throws JSONException {
		// No signature check is done on it.
		return new LLPurchase(itemType, new JSONObject().put("productId", sku).toString(), "");
	}

	private void finishPurchase(final LLInterfaces.ILLIabPurchaseFinishedListener listener, final LLIabResult result,
			final LLPurchase purchase) {
		// Posted even when already on the main thread, so the listener always runs after the
		// current call has returned.
		_mainHandler.post(() -> {
			flagEndAsync();
			listener.onIabPurchaseFinished(result, purchase);
		});
	}

	private int queryInventory(LLInventory inventory, String itemType, boolean querySkuDetails, List<String> moreSkus)
			throws RemoteException, JSONException {
		// Owned purchases are read first because their SKUs join the details query.
		int response = queryPurchases(inventory, itemType, false);
		return response != 0 || !querySkuDetails ? response : querySkuDetails(inventory, itemType, moreSkus);
	}

	private int queryPurchases(LLInventory inventory, String itemType, boolean history)
			throws RemoteException, JSONException {
		// Pages through the results: each reply may carry a token for the next page, and an empty
		// or missing token ends the loop.
		String continuationToken = null;
		do {
			Bundle owned = history
					? _service.getPurchaseHistory(6, _context.getPackageName(), itemType, continuationToken, new Bundle())
					: _service.getPurchases(3, _context.getPackageName(), itemType, continuationToken);
			int response = owned.getInt(RESPONSE_CODE);
			if (response != 0)
				return response;

			ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Signatures pair with purchases by index; a purchase that fails verification is
			// dropped without changing the response.
			for (int i = 0; i < purchases.size(); i++) {
				LLPurchase purchase = new LLPurchase(itemType, purchases.get(i), signatures.get(i));
				if (isSignatureValid(purchase))
					inventory.putPurchase(purchase);
			}

			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continuationToken));

		return 0;
	}

	private int querySkuDetails(LLInventory inventory, String itemType, List<String> moreSkus)
			throws RemoteException, JSONException {
		// Owned SKUs of this type come first, then the extra SKUs, in order and without
		// duplicates. Example: owned [a] with more [a, b] gives the query [a, b].
		Set<String> skus = new LinkedHashSet<>(inventory.getAllOwnedSkus(itemType));
		if (moreSkus != null)
			skus.addAll(moreSkus);
		// With nothing to ask about, this succeeds without calling the store.
		if (skus.isEmpty())
			return 0;

		// Recorded before the call so that getAllSkus lists these SKUs even when the store returns
		// no details for some of them.
		inventory.addRequestedSkus(skus);
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
		Bundle details = _service.getSkuDetails(3, _context.getPackageName(), itemType, query);
		int response = details.getInt(RESPONSE_CODE);
		if (response != 0)
			return response;

		// SKUs the store doesn't know are missing from this list and get no details.
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			inventory.putSkuDetails(new LLSkuDetails(itemType, json));
		}

		return 0;
	}

	// Once a public key is set, a purchase is accepted only with a valid signature of its JSON
	private boolean isSignatureValid(LLPurchase purchase) {
		if (_publicKey == null)
			return true;

		try {
			// The key and the verifier are built anew for every purchase.
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(_publicKey, Base64.DEFAULT))));
			// The JSON text is verified exactly as the store gave it; getBytes uses the platform's
			// default charset.
			signature.update(purchase.getOriginalJson().getBytes());
			if (signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT)))
				return true;
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			LLCustomDebug.logDebug(TAG, "Signature check error: " + e);
		}

		LLCustomDebug.logDebug(TAG, "Purchase signature verification FAILED for sku " + purchase.getSku());
		return false;
	}

	/**
	 * Each operation gets its own thread because store calls may block.
	 */
	private void runInBackground(String operation, final IBackgroundOperation work,
			final Consumer<LLIabResult> onFinished) throws IIabAsyncInProgressException {
		// Throws before any thread starts if an operation is already running.
		flagStartAsync(operation);
		new Thread(() -> {
			LLIabResult result;
			try {
				int response = work.run();
				// The code is the store's own, and the message is the operation name plus success
				// or failed.
				result = new LLIabResult(response, response == 0 ? operation + ": success." : operation + ": failed.");
			} catch (RemoteException e) {
				result = new LLIabResult(-1001, operation + ": remote exception.");
			} catch (JSONException e) {
				result = new LLIabResult(-1002, operation + ": bad response: " + e.getMessage());
			}

			final LLIabResult finalResult = result;
			// Sent back to the main looper, where the flag is cleared and then the listener is
			// called.
			_mainHandler.post(() -> {
				flagEndAsync();
				onFinished.accept(finalResult);
			});
		}).start();
	}

	/**
	 * Synchronized so that two threads can't both pass the check.
	 */
	private synchronized void flagStartAsync(String operation) throws IIabAsyncInProgressException {
		if (_asyncInProgress)
			throw new IIabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + _asyncOperation + ") is in progress.");

		_asyncOperation = operation;
		_asyncInProgress = true;
	}

	// Cleared before the listener is called, so that the listener may start the next operation
	private void flagEndAsync() {
		// When a disposal is pending, it is consumed once and runs outside the lock, before the
		// finished operation's listener runs.
		synchronized (this) {
			_asyncInProgress = false;
			if (!_disposeAfterAsync)
				return;
			_disposeAfterAsync = false;
		}

		dispose();
	}
}
