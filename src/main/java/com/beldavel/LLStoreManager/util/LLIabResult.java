/*
 * Pairs a response code with a message; only code 0 counts as success.
 */
package com.beldavel.LLStoreManager.util;

public class LLIabResult {
	private final int _response;
	private final String _message;

	public LLIabResult(int response, String message) {
		_response = response;
		_message = message;
	}

	public int getResponse() {
		return _response;
	}

	public boolean isSuccess() {
		return _response == 0;
	}

	@Override
	public String toString() {
		// Example: LLIabResult: Success. (response: 0)
		return "LLIabResult: " + _message + " (response: " + _response + ")";
	}
}
