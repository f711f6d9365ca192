/*
 * No-op base for LLActivity handlers; a subclass returns true from onActivityResult to claim a
 * result.
 */
package com.beldavel.LLActivity.util;

import android.content.Intent;

public class ActivityListenerImpl {
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void onDestroy() {}
}
