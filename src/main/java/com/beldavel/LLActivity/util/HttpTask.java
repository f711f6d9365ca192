/*
 * Sends one HttpRequest as a POST on a background thread and reports the status code and body text
 * to a listener on the UI thread. Failures are only logged, so the listener still runs; after a
 * failure to connect it sees status 0 and an empty response, and after a later failure it sees
 * whatever was set by then.
 */
package com.beldavel.LLActivity.util;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpTask extends AsyncTask<HttpRequest, Void, Void> {
	private static final String TAG = "HttpTask";

	public interface OnCompleteListener {
		void onComplete(int statusCode, String response);
	}

	private OnCompleteListener _completeListener;
	private int _statusCode;
	private String _response = "";

	public HttpTask setCompleteListener(OnCompleteListener completeListener) {
		_completeListener = completeListener;
		return this;
	}

	@Override
	protected Void doInBackground(HttpRequest... requests) {
		// Only the first request is sent, and any others are ignored.
		HttpRequest request = requests[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(request._url).openConnection();
			connection.setConnectTimeout(request._connectTimeout);
			connection.setReadTimeout(request._readTimeout);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", request._contentType);
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request._postBody);
			}

			_statusCode = connection.getResponseCode();
			// Codes of 400 and above put the body on the error stream, which can be null when the
			// server sends none, leaving the response empty.
			try (InputStream in = _statusCode < 400 ? connection.getInputStream() : connection.getErrorStream()) {
				if (in != null)
					_response = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			LLCustomDebug.logDebug(TAG, "Request to " + request._url + " failed: " + e);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (_completeListener != null)
			_completeListener.onComplete(_statusCode, _response);
	}
}
