/*
 * Stand-in for the content server that the download manager posts to (it can't be had here): a
 * small HTTP server for the files of one folder. POST /tomo-svc/rest/mbook/content/product/{id}
 * answers the product look-up from the file named {id}.{ext} in that folder; GET /files/{name}
 * sends a file and honours Range. Requests are answered concurrently. The hosts file stubs/hosts
 * points the server's name at this machine.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds only to the loopback address, so only this machine reaches it. A product look-up answers
 * 200 in every case where its JSON can be built: success is false when no file in the folder
 * starts with the id and a dot. Otherwise downUrl is built from HOST and PORT, contentVersion is
 * the file's modification time in milliseconds, and fileSize is megabytes to two places, e.g.
 * 3145728 bytes gives "3.00 MB".
 */
public class ContentServer {
	public static final String HOST = "api.content.example";
	public static final int PORT = 7180;
	private static final String PRODUCT_PATH = "/tomo-svc/rest/mbook/content/product/";
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private final File folder;
	private final HttpServer server;
	/** Answers connections concurrently, as a real server does: a client may leave a body unread and ask again. */
	private final ExecutorService executor = Executors.newCachedThreadPool();

	public ContentServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext(PRODUCT_PATH, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answerProduct(exchange);
			}
		});
		server.createContext("/files/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				sendFile(exchange);
			}
		});
		server.setExecutor(executor);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private File productFile(String productId) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.getName().startsWith(productId + ".")) {
					return file;
				}
			}
		}
		return null;
	}

	private void answerProduct(HttpExchange exchange) throws IOException {
		String productId = exchange.getRequestURI().getPath().substring(PRODUCT_PATH.length());
		File file = productFile(productId);
		JSONObject answer = new JSONObject();
		try {
			answer.put("success", file != null);
			if (file != null) {
				answer.put("downUrl", "http://" + HOST + ":" + PORT + "/files/" + file.getName());
				answer.put("contentVersion", Long.toString(file.lastModified()));
				answer.put("fileSize", String.format(Locale.US, "%.2f MB", file.length() / (1024.0 * 1024.0)));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] body = answer.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private void sendFile(HttpExchange exchange) throws IOException {
		File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		long length = file.length();
		long first = 0;
		long last = length - 1;
		int status = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher matcher = range == null ? null : RANGE.matcher(range);
		if (matcher != null && matcher.matches()) {
			first = Long.parseLong(matcher.group(1));
			if (matcher.group(2).length() > 0) {
				last = Math.min(last, Long.parseLong(matcher.group(2)));
			}
			if (first > last) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
				exchange.sendResponseHeaders(416, -1);
				exchange.close();
				return;
			}
			status = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + length);
		}
		String type = URLConnection.guessContentTypeFromName(file.getName());
		exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		long count = last - first + 1;
		exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
		OutputStream out = exchange.getResponseBody();
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			in.seek(first);
			byte[] buffer = new byte[32 * 1024];
			while (count > 0) {
				int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
				out.write(buffer, 0, read);
				count -= read;
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
