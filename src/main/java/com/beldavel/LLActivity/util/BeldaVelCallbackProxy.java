/*
 * Wraps a callback so that each call is re-posted to the looper of the thread that built the
 * proxy, or to the main looper when that thread has none.
 */
package com.beldavel.LLActivity.util;

import android.os.Handler;
import android.os.Looper;

import com.beldavel.LLActivity.ILLLibSetCallback;

public class BeldaVelCallbackProxy implements ILLLibSetCallback {
	public enum HandlerMode {
		SaveThread
	}

	private final ILLLibSetCallback _callback;
	private final Handler _handler;

	public BeldaVelCallbackProxy(ILLLibSetCallback callback, HandlerMode mode) {
		_callback = callback;
		Looper looper = Looper.myLooper();
		_handler = new Handler(looper != null ? looper : Looper.getMainLooper());
	}

	@Override
	public void OnCallback(Object... args) {
		// The same argument array is delivered later, so the caller must not change it after this
		// call.
		_handler.post(() -> _callback.OnCallback(args));
	}
}
