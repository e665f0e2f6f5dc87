/*
 * Stand-in for the tracking gateway at TrackingService.homeURL, which can't be had here. It serves
 * GET /ga.php (a fix for tracker p) and GET /t.php (a message: p, t, a1) on a loopback port, keeps
 * every query it receives, prints it, and answers one line computed from the request.
 * Alone: java stubs/gateway/Gateway.java PORT
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Gateway {
	private final HttpServer server;
	private final List<Map<String, String>> fixes = new CopyOnWriteArrayList<>();
	private final List<Map<String, String>> messages = new CopyOnWriteArrayList<>();

	/** Port 0 takes a free one. */
	public Gateway(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/ga.php", exchange -> answer(exchange, fixes, "fixes"));
		server.createContext("/t.php", exchange -> answer(exchange, messages, "messages"));
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The homeURL that points the app here. */
	public String url() {
		return "http://127.0.0.1:" + port() + "/";
	}

	public List<Map<String, String>> fixes() {
		return fixes;
	}

	public List<Map<String, String>> messages() {
		return messages;
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange, List<Map<String, String>> records, String kind) throws IOException {
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		records.add(query);
		String tracker = query.get("p");
		long held = records.stream().filter(r -> String.valueOf(tracker).equals(r.get("p"))).count();
		String reply = "OK, " + held + " " + kind + " for " + tracker + ". ";
		System.out.println("gateway: " + exchange.getRequestURI().getPath() + " " + query + " -> " + reply);
		byte[] body = (reply + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parse(String rawQuery) {
		Map<String, String> query = new LinkedHashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	public static void main(String[] args) throws IOException {
		Gateway gateway = new Gateway(Integer.parseInt(args[0]));
		System.out.println("gateway: listening at " + gateway.url());
	}
}
