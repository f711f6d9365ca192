/*
 * Runs HttpTask against a local HTTP server to check that the body and content type arrive and
 * that the status and body come back. After the server stops, it posts again to see a failure
 * reported.
 */
package com.beldavel.LLStoreManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.AsyncTask;

import com.beldavel.LLActivity.util.HttpRequest;
import com.beldavel.LLActivity.util.HttpTask;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {
	@Test
	public void postsBodyAndReportsStatusOrFailure() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A one-element array lets the handler lambda store a value that the test thread then
		// reads.
		String[] received = new String[1];
		server.createContext("/", exchange -> {
			received[0] = exchange.getRequestHeaders().getFirst("Content-Type") + " "
					+ new String(exchange.getRequestBody().readAllBytes());
			byte[] answer = "accepted".getBytes();
			// A known length lets the client read exactly the answer text.
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort() + "/validate";
		try {
			assertEquals("200 accepted", post(url));
			assertEquals("application/json {\"token\":\"t\"}", received[0]);
		} finally {
			server.stop(0);
		}

		// With the server stopped, the connection fails, yet the listener still fires, with status
		// 0.
		assertFalse(post(url).startsWith("200"));
	}

	private static String post(String url) throws InterruptedException {
		HttpRequest request = new HttpRequest(url);
		request.setPostBody("{\"token\":\"t\"}".getBytes());
		request.setContentType("application/json");
		request.setConnectTimeout(2000);
		request.setReadTimeout(2000);
		String[] answer = new String[1];
		// doInBackground runs on the thread pool, and onPostExecute is posted to the main looper,
		// so the test waits with runUntil.
		new HttpTask().setCompleteListener((statusCode, response) -> answer[0] = statusCode + " " + response)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
		StoreHost.runUntil(() -> answer[0] != null);
		return answer[0];
	}
}
