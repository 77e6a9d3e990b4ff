/*
 * Checks each RestClient call against a loopback echo server, so the reply shows what each request
 * carried.
 */
package com.norratia.android.poc.highscore;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

	@Test
	public void eachCallSendsItsQueryAndHeaderAndReturnsTheBody() throws Exception {
		// answers with what it received: method, query and the header
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " "
					+ exchange.getRequestHeaders().getFirst("X-Token")).getBytes(StandardCharsets.UTF_8);
			// The body has a fixed length and no newline, so the newline in each expected string
			// comes from how RestClient reads the reply.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/rest";
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("a", "1"));
			params.add(new BasicNameValuePair("b", "2"));
			BasicNameValuePair header = new BasicNameValuePair("X-Token", "secret");

			// POST and PUT echo the same query as GET, so the parameters travel in the URL for
			// each method.
			assertEquals("GET a=1&b=2 secret\n", RestClient.restGet(url, params, header));
			assertEquals("POST a=1&b=2 secret\n", RestClient.restPost(url, params, header));
			assertEquals("PUT a=1&b=2 secret\n", RestClient.restPut(url, params, header));
			// With no parameters the URI has no query, and getQuery() returns null, which prints
			// as "null".
			assertEquals("DELETE null secret\n", RestClient.restDelete(url, new ArrayList<NameValuePair>(), header));
		} finally {
			server.stop(0);
		}
	}
}
