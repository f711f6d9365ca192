/*
 * Plain holder for a POST request's URL, body, content type and timeouts, which HttpTask reads
 * directly from the same package.
 */
package com.beldavel.LLActivity.util;

public class HttpRequest {
	final String _url;
	byte[] _postBody;
	String _contentType;
	/**
	 * Left at 0 unless set, and HttpURLConnection treats 0 as no timeout.
	 */
	int _connectTimeout;
	int _readTimeout;

	public HttpRequest(String url) {
		_url = url;
	}

	public void setPostBody(byte[] postBody) {
		_postBody = postBody;
	}

	public void setContentType(String contentType) {
		_contentType = contentType;
	}

	public void setConnectTimeout(int connectTimeout) {
		_connectTimeout = connectTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		_readTimeout = readTimeout;
	}
}
