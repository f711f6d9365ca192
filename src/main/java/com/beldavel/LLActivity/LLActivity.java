/*
 * Activity that keeps its most recently created instance in a static field and hands activity
 * results and its destruction to registered handlers, in the order they were added.
 */
package com.beldavel.LLActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.beldavel.LLActivity.util.ActivityListenerImpl;

import java.util.ArrayList;
import java.util.List;

public class LLActivity extends Activity {
	/**
	 * Set in onCreate and not cleared in onDestroy, so it is null before the first creation and
	 * afterwards holds the last created instance.
	 */
	private static LLActivity _selfInstance;

	private final List<ActivityListenerImpl> _handlers = new ArrayList<>();

	public static LLActivity getSelfInstance() {
		return _selfInstance;
	}

	public void AddHandler(ActivityListenerImpl handler) {
		_handlers.add(handler);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_selfInstance = this;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The first handler that returns true claims the result, and the later handlers and the
		// default handling are then skipped.
		for (ActivityListenerImpl handler : _handlers) {
			if (handler.onActivityResult(requestCode, resultCode, data))
				return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Every handler is told before super.onDestroy runs.
		for (ActivityListenerImpl handler : _handlers) {
			handler.onDestroy();
		}

		super.onDestroy();
	}
}
