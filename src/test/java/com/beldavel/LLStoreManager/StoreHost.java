/*
 * Builds the Robolectric host that the store tests run in, and records what the store module
 * reports back. The constructor sets up the billing binding and then builds LLActivity. A test
 * calls registerCallbacks before driving the module, then uses await, count or runUntil to pump
 * the main looper until the recorded events show the expected result. The events list is the state
 * shared between the recording callbacks and those waits.
 */
package com.beldavel.LLStoreManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

// The host's part under Robolectric, as Android and the Play Store app play it on a phone: binds the
// stubs/ billing stand-in, launches LLActivity and hands the purchase screen's answer back to it.
// The callbacks it registers print and record what reaches the game.
class StoreHost {
	/**
	 * SKU details in Play's JSON shape: coins and premium are "inapp", and vip is "subs" with a
	 * one-month period and a 7-day free trial; price_amount_micros is the price times a million,
	 * so 990000 is 0.99 USD.
	 */
	static final String[] CATALOGUE = {
		"{\"productId\":\"coins\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_amount_micros\":990000,"
				+ "\"price_currency_code\":\"USD\",\"title\":\"Coins\",\"description\":\"A bag of coins\"}",
		"{\"productId\":\"premium\",\"type\":\"inapp\",\"price\":\"$4.99\",\"price_amount_micros\":4990000,"
				+ "\"price_currency_code\":\"USD\",\"title\":\"Premium\",\"description\":\"No ads, ever\"}",
		"{\"productId\":\"vip\",\"type\":\"subs\",\"price\":\"$2.99\",\"price_amount_micros\":2990000,"
				+ "\"price_currency_code\":\"USD\",\"title\":\"VIP\",\"description\":\"Monthly VIP pass\","
				+ "\"subscriptionPeriod\":\"P1M\",\"freeTrialPeriod\":\"P7D\"}"
	};

	final PlayBillingStandIn billing;
	final LLActivity activity;
	final List<String> events = new ArrayList<>();

	StoreHost(boolean billingBound) throws JSONException {
		Application app = RuntimeEnvironment.getApplication();
		billing = new PlayBillingStandIn(app, CATALOGUE);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// With false, the bind action is declared unbindable, so binding to billing fails as on a
		// device without the Play Store.
		if (billingBound)
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
					new ComponentName("com.android.vending", "InAppBillingService"), billing);
		else
			shadowOf(app).declareActionUnbindable(bind.getAction());
		// The binding rule is set before the activity is built, so a bind made during setup()
		// finds it; setup() runs create, start and resume.
		activity = Robolectric.buildActivity(LLActivity.class).setup().get();
	}

	void registerCallbacks() {
		LLStoreManager.LLStoreManagerRegisterCallbacks(record("ProductRequest"), record("PurchaseSuccess"),
				record("PurchaseFailed"), record("RestoreComplete"), record("HistoryLoaded"));
	}

	/**
	 * Each event reads as the callback name plus Arrays.toString of its arguments, such as
	 * "PurchaseFailed[premium, reward_premium]"; await matches whole strings, so the expected text
	 * must match this format exactly.
	 */
	private ILLLibSetCallback record(String name) {
		return args -> {
			String event = name + Arrays.toString(args);
			System.out.println(event);
			events.add(event);
		};
	}

	void await(String event) throws InterruptedException {
		runUntil(() -> events.contains(event));
	}

	/**
	 * Matches by prefix, so count("ProductRequest") counts every product-request callback whatever
	 * its arguments.
	 */
	long count(String prefix) {
		return events.stream().filter(event -> event.startsWith(prefix)).count();
	}

	// Answers the purchase screen that the module opened, as the stand-in's screen ends
	void answerPurchaseScreen() throws Exception {
		// Peeking leaves the started intent queued; the get below then removes it, so the next
		// call waits for a new screen.
		runUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		Instrumentation.ActivityResult answer = billing.answerPurchaseScreen(screen.intent);
		shadowOf(activity).receiveResult(screen.intent, answer.getResultCode(), answer.getResultData());
	}

	// Runs the main thread's looper, as the phone would, until the condition holds
	static void runUntil(BooleanSupplier condition) throws InterruptedException {
		// A 20-second wall-clock deadline; hitting it throws AssertionError and fails the test
		// instead of hanging.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("Timed out");
			// Idling runs every task posted to the main looper; the sleep lets real time pass
			// between checks.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * The condition depends only on the clock, so the looper keeps being pumped, roughly every 10
	 * ms, until the time has passed.
	 */
	static void runFor(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		runUntil(() -> System.currentTimeMillis() > end);
	}
}
