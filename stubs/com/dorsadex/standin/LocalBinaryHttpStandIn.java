// Stand-in support: the outside servers that answer with files rather than JSON (S3 object
// storage, the Nexus artifact repository) can't be had here, so each is served by a small
// in-process server on this machine, started when the server's URL setting points at localhost.
package com.dorsadex.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * An HTTP server bound to localhost, serving one base path, whose requests and answers carry
 * headers and raw bytes.
 */
public abstract class LocalBinaryHttpStandIn {

	private static final Logger logger = LoggerFactory.getLogger(LocalBinaryHttpStandIn.class);

	private HttpServer server;

	/** One request: the method, the decoded path below the base path, the query, the headers and the body. */
	public static final class Request {
		public final String method;
		public final String path;
		public final Map<String, String> query;
		private final Map<String, String> headers;
		public final byte[] body;

		Request(String method, String path, Map<String, String> query, Map<String, String> headers, byte[] body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.headers = headers;
			this.body = body;
		}

		/** The header of that name, whatever its case, or null. */
		public String header(String name) {
			return headers.get(name.toLowerCase());
		}

		/** The headers, their names in lower case. */
		public Map<String, String> headers() {
			return java.util.Collections.unmodifiableMap(headers);
		}
	}

	/** An answer: the status, the headers and the body (may be null). */
	public static final class Response {
		final int status;
		final Map<String, String> headers = new LinkedHashMap<>();
		final byte[] body;
		/** the length announced when the body is left out (answer to HEAD) */
		long contentLength = -1;

		public Response(int status, byte[] body) {
			this.status = status;
			this.body = body;
		}

		public Response header(String name, String value) {
			headers.put(name, value);
			return this;
		}
	}

	protected abstract Response handle(Request request);

	/**
	 * Starts serving when the URL names this machine; a port already in use means another
	 * application on this machine serves it already.
	 */
	protected synchronized void start(String serviceUrl) {
		if (server != null || serviceUrl == null || serviceUrl.trim().isEmpty()) {
			return;
		}
		final URI uri = URI.create(serviceUrl.trim());
		String host = uri.getHost();
		if (!"localhost".equals(host) && !"127.0.0.1".equals(host)) {
			return;
		}
		String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
		final String basePath = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		int port = uri.getPort() > 0 ? uri.getPort() : 80;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (BindException e) {
			logger.info("{} is already served on port {}", getClass().getSimpleName(), port);
			return;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		server.createContext(basePath, exchange -> serve(exchange, basePath));
		server.start();
		logger.info("{} serves {}", getClass().getSimpleName(), serviceUrl);
	}

	protected synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private void serve(HttpExchange exchange, String basePath) throws IOException {
		Response response;
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		try {
			String rawPath = exchange.getRequestURI().getRawPath();
			rawPath = "/".equals(basePath) ? rawPath : rawPath.substring(basePath.length());
			String path = URLDecoder.decode(rawPath.replace("+", "%2B"), "UTF-8");
			Map<String, String> query = new LinkedHashMap<>();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			if (rawQuery != null) {
				for (String pair : rawQuery.split("&")) {
					if (pair.isEmpty()) {
						continue;
					}
					int eq = pair.indexOf('=');
					String name = eq < 0 ? pair : pair.substring(0, eq);
					String value = eq < 0 ? "" : pair.substring(eq + 1);
					query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
				}
			}
			Map<String, String> headers = new LinkedHashMap<>();
			for (Map.Entry<String, java.util.List<String>> header : exchange.getRequestHeaders().entrySet()) {
				if (!header.getValue().isEmpty()) {
					headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
				}
			}
			byte[] body = read(exchange.getRequestBody());
			response = handle(new Request(exchange.getRequestMethod(), path, query, headers, body));
		} catch (RuntimeException e) {
			logger.warn("Stand-in request failed", e);
			response = new Response(500, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8))
					.header("Content-Type", "text/plain;charset=UTF-8");
		}
		for (Map.Entry<String, String> header : response.headers.entrySet()) {
			exchange.getResponseHeaders().set(header.getKey(), header.getValue());
		}
		byte[] bytes = response.body == null ? new byte[0] : response.body;
		if (head) {
			if (response.contentLength >= 0) {
				exchange.getResponseHeaders().set("Content-Length", String.valueOf(response.contentLength));
			}
			exchange.sendResponseHeaders(response.status, -1);
		} else {
			exchange.sendResponseHeaders(response.status, bytes.length == 0 ? -1 : bytes.length);
			if (bytes.length > 0) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			}
		}
		exchange.close();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
