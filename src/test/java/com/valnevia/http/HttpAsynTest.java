/*
 * Runs HttpAsyn's get, post and http_Async against a JDK HttpServer on a free local port. The
 * /echo context records the method and URI and the request body, then answers 200 "ok"; any other
 * path returns 404. await() starts one request and then idles the main looper until a callback has
 * written its result or 5 s have passed. The server thread writes the body and request fields, so
 * they are volatile and are read only after await returns.
 */
package com.valnevia.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpAsynTest {
	private HttpServer server;
	private String base;
	private volatile String body;
	private volatile String request;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, and base is built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
			try (InputStream in = exchange.getRequestBody()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Runs the request and waits (at most 5 s) for its callback on the main looper. */
	private static String await(java.util.function.Consumer<HttpAsynCallback> request) throws Exception {
		// A one-element array lets the anonymous callback write a result that the waiting loop can
		// see; each result is prefixed with the callback's name.
		final String[] got = {null};
		request.accept(new HttpAsynCallback() {
			@Override
			public void onFinish(int code, String responseString) {
				got[0] = "finish " + code + " " + responseString;
			}

			@Override
			public void onSuccess(int code, String responseString) {
				got[0] = "success " + code + " " + responseString;
			}
		});
		long end = System.nanoTime() + 5_000_000_000L;
		while (got[0] == null && System.nanoTime() < end) {
			Thread.sleep(10);
			// Each pass sleeps briefly for the network thread, then runs whatever it posted to the
			// main looper; on timeout null is returned.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return got[0];
	}

	@Test
	public void postAndGetSendTheirParametersAndStatusesReachTheCallbacks() throws Exception {
		Map<String, Object> form = new LinkedHashMap<>();
		form.put("a", 1);
		form.put("b", "x");
		form.put("c", "1 & 2=\u00e9");
		assertEquals("success 200 ok", await(call -> HttpAsyn.post(base + "/echo", form, call)));
		// The LinkedHashMap keeps a, b, c in order; in c a space becomes "+", "&" becomes %26, "="
		// becomes %3D, and é becomes its UTF-8 bytes %C3%A9.
		assertEquals("a=1&b=x&c=1+%26+2%3D%C3%A9", body);

		JSONObject json = new JSONObject().put("k", "v");
		assertEquals("success 200 ok", await(call -> HttpAsyn.post(base + "/echo", json, call)));
		// A JSONObject is sent as its JSON text, unlike a map, which is form-encoded.
		assertEquals("{\"k\":\"v\"}", body);

		Map<String, Object> page = new LinkedHashMap<>();
		page.put("page", 2);
		page.put("size", 15);
		assertEquals("success 200 ok", await(call -> HttpAsyn.get(base + "/echo", page, call)));
		// For GET, the map becomes the query string in insertion order.
		assertEquals("GET /echo?page=2&size=15", request);

		// A non-2xx status goes to onFinish with code -1 and text made from the status and
		// message.
		assertEquals("finish -1 404,Message: Not Found", await(call -> HttpAsyn.get(base + "/missing", new LinkedHashMap<>(), call)));
	}

	@Test
	public void aRequestThatCannotBeMadeOrSentReachesOnFinish() throws Exception {
		// The port is taken from a socket that is closed straight away, so nothing listens there
		// and the connection is refused.
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		String got = await(call -> HttpAsyn.get("http://127.0.0.1:" + closed + "/echo", new LinkedHashMap<>(), call));
		assertTrue(got, got.startsWith("finish -1 java.net.ConnectException"));
		// A GET cannot carry a JSON body: the request fails instead of going out without it.
		JSONObject json = new JSONObject().put("k", "v");
		got = await(call -> HttpAsyn.http_Async(base + "/echo", "GET", json, null, call));
		assertTrue(got, got.startsWith("finish -1 java.net.ProtocolException"));
	}
}
