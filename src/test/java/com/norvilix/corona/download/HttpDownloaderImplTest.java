package com.norvilix.corona.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.norvilix.GameTestBase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

public class HttpDownloaderImplTest extends GameTestBase {

	@Test
	public void downloadStringGetsWithoutPairsPostsWithThemAndFailsOnAnErrorStatus() throws Exception {
		// answers the method and the body it got; /error answers 500
		HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		echo.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
				exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/error") ? 500 : 200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		echo.start();
		String address = "http://localhost:" + echo.getAddress().getPort();
		try {
			HttpDownloaderImpl downloader = new HttpDownloaderImpl(temp.getRoot().getPath());
			assertEquals("GET ", downloader.downloadString(address + "/text", null));
			ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("productId", "1001"));
			pairs.add(new BasicNameValuePair("name", "jungle story"));
			assertEquals("POST productId=1001&name=jungle+story", downloader.downloadString(address + "/text", pairs));
			assertEquals("POST ", downloader.downloadString(address + "/text", new ArrayList<NameValuePair>()));
			try {
				downloader.downloadString(address + "/error", null);
				fail();
			} catch (HttpResponseException e) {
				assertEquals(500, e.getStatusCode());
			}
		} finally {
			echo.stop(0);
		}
	}
}
