/*
 * Stand-in for the DaldaRa SDK's account server, which cannot be had here. A plain server on the
 * JDK's built-in HTTP server that answers the two addresses the app calls:
 *   /checkPhone?access_token=...   JSON: "error" for an empty or unknown token, "ok" for an account
 *                                  with a phone bound, neither for one without
 *   /function?function_code=...    a small HTML page naming the function, role and server asked for
 * Its accounts come from stubs/accounts.txt. Run from the project's root:
 *   java stubs/DaldaRaAccountServer.java [port]      (port 8765 by default, as the app's setting)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class DaldaRaAccountServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;

		// token -> bound phone, "" when none
		final Map<String, String> phones = new HashMap<>();
		for (String line : Files.readAllLines(Paths.get("stubs", "accounts.txt"))) {
			String[] fields = line.trim().split("\\s+");
			if (!fields[0].isEmpty() && !fields[0].startsWith("#")) {
				phones.put(fields[0], fields.length > 1 ? fields[1] : "");
			}
		}

		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/checkPhone", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String phone = phones.get(query(exchange).getOrDefault("access_token", ""));
				if (phone == null) {
					reply(exchange, "application/json", "{\"error\":\"unknown access token\"}");
				} else if (phone.isEmpty()) {
					reply(exchange, "application/json", "{\"msg\":\"no phone bound\"}");
				} else {
					reply(exchange, "application/json", "{\"ok\":\"phone bound\"}");
				}
			}
		});
		server.createContext("/function", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> query = query(exchange);
				reply(exchange, "text/html", "<html><body><h1>Function "
						+ escape(query.get("function_code")) + "</h1><p>Role "
						+ escape(query.get("role_name")) + " (" + escape(query.get("role_id"))
						+ ") on server " + escape(query.get("server_name")) + " ("
						+ escape(query.get("server_id")) + ")</p></body></html>");
			}
		});
		server.start();
		System.out.println("DaldaRa account server stand-in on http://localhost:" + port + "/");
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] nameValue = pair.split("=", 2);
				query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	private static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	private static void reply(HttpExchange exchange, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
