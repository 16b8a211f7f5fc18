package com.ixbevio.buslib;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tests' arrivals site and backend: a loopback server that the JVM proxy setting sends every
 * plain-http request to. GETs get the arrivals page, POSTs the backend reply.
 */
public class LoopbackServer implements AutoCloseable {

	public volatile String arrivalsPage = "<html><body></body></html>";
	public volatile String backendReply = "[]";
	/** Runs on the server's thread when an arrivals page is asked for. */
	public volatile Runnable onArrivalsRequest = () -> { };
	/** The query of each arrivals request, in order. */
	public final List<String> arrivalsQueries = new CopyOnWriteArrayList<>();
	public final List<String> backendBodies = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public LoopbackServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String reply;
			if ("POST".equals(exchange.getRequestMethod())) {
				backendBodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				reply = backendReply;
			} else {
				arrivalsQueries.add(exchange.getRequestURI().getRawQuery());
				onArrivalsRequest.run();
				reply = arrivalsPage;
			}
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** A Turin arrivals page: each passage is "LINE HH:MM", with a trailing * when real-time. */
	public static String turinPage(String... passages) {
		StringBuilder page = new StringBuilder("<html><body><ul class=\"passaggi\">");
		for (String passage : passages) {
			String[] parts = passage.split(" ");
			page.append("<li><h3>Linea ").append(parts[0]).append("</h3><span class=\"n p0\">")
					.append(parts[1]).append("</span></li>");
		}
		return page.append("</ul></body></html>").toString();
	}

	@Override
	public void close() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}
}
