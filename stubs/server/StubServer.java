/*
 * Stand-in for the groupware server that the assistant talks to, which can't be had here. It keeps
 * to API.md (shared with the developers): log in and out, download, upload, lock and unlock files,
 * the newest assistant version and the mail page. Files live in the given folder; users come from
 * the arguments; tokens and locks are kept in memory. It listens on loopback only and prints one
 * line for each request: method, route, path, user, status.
 *
 *   java stubs/server/StubServer.java <port, 0 for any> <files folder> <newest version> <user:password>...
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {

	static final Map<String, String> passwords = new HashMap<>();
	static final Map<String, String> accessTokens = new ConcurrentHashMap<>();
	static final Map<String, String> rememberMeTokens = new ConcurrentHashMap<>();
	/** Server path to the user who holds its lock. */
	static final Map<String, String> locks = new ConcurrentHashMap<>();
	static Path files;
	static String newest;
	static String base;

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		files = Paths.get(args[1]).toAbsolutePath().normalize();
		newest = args[2];
		for (int i = 3; i < args.length; i++) {
			String[] user = args[i].split(":", 2);
			passwords.put(user[0], user[1]);
		}
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/", StubServer::handle);
		server.start();
		System.out.println("Listening on " + base);
	}

	static Map<String, String> decode(String query) {
		Map<String, String> values = new HashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				String[] nameValue = pair.split("=", 2);
				values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return values;
	}

	static String newToken(Map<String, String> tokens, String user) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, user);
		return token;
	}

	static byte[] login(String user, boolean remember) {
		return ("{\"accessToken\":\"" + newToken(accessTokens, user) + "\""
				+ (remember ? ",\"rememberMeToken\":\"" + newToken(rememberMeTokens, user) + "\"" : "") + "}").getBytes(StandardCharsets.UTF_8);
	}

	/** The mail page names the recipient and subject of the mailto link; the other, the newest version. */
	static String page(String route, Map<String, String> query) {
		if (route.equals("assistant/download")) {
			return "<html><body><h1>Download the assistant " + newest + "</h1></body></html>";
		}
		String[] mailto = query.getOrDefault("mailto", "").replaceFirst("^mailto:", "").split("\\?", 2);
		String subject = mailto.length > 1 ? decode(mailto[1]).getOrDefault("subject", "") : "";
		return ("<html><body><h1>New message</h1><p>To: " + mailto[0] + "</p><p>Subject: " + subject + "</p></body></html>");
	}

	static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
		byte[] request = exchange.getRequestBody().readAllBytes();
		Map<String, String> form = "application/x-www-form-urlencoded".equals(exchange.getRequestHeaders().getFirst("Content-Type"))
				? decode(new String(request, StandardCharsets.UTF_8)) : new HashMap<>();
		String route = query.getOrDefault("r", "");
		String path = query.get("path");
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
		String user = accessTokens.get(token);
		String lockedBy = path == null ? null : locks.get(path);

		int status = 200;
		String type = "application/json";
		byte[] body = null;
		Path file = path == null ? null : files.resolve(path).normalize();

		if (route.equals("auth/login")) {
			String remembered = form.containsKey("rememberMeToken") ? rememberMeTokens.get(form.get("rememberMeToken")) : null;
			String name = form.get("username");
			if (remembered != null) {
				user = remembered;
				body = login(user, false);
			} else if (name != null && form.get("password") != null && form.get("password").equals(passwords.get(name))) {
				user = name;
				body = login(user, "true".equals(form.get("remember")));
			} else {
				status = 401;
			}
		} else if (route.equals("assistant/version")) {
			body = ("{\"version\":\"" + newest + "\",\"url\":\"" + base + "?r=assistant/download\"}").getBytes(StandardCharsets.UTF_8);
		} else if (route.equals("assistant/download") || route.equals("email/message/mailto")) {
			type = "text/html; charset=utf-8";
			body = page(route, query).getBytes(StandardCharsets.UTF_8);
		} else if (!route.startsWith("auth/") && !route.startsWith("files/")) {
			status = 404;
		} else if (user == null) {
			status = 401;
		} else if (route.equals("auth/logout")) {
			accessTokens.remove(token);
			if (form.containsKey("rememberMeToken")) {
				rememberMeTokens.remove(form.get("rememberMeToken"));
			}
			body = "{\"success\":true}".getBytes();
		} else if (file == null || !file.startsWith(files)) {
			status = 404;
		} else if (route.equals("files/download")) {
			if (Files.isRegularFile(file)) {
				type = "application/octet-stream";
				body = Files.readAllBytes(file);
			} else {
				status = 404;
			}
		} else if (lockedBy != null && !lockedBy.equals(user)) {
			status = 423;
		} else if (route.equals("files/upload")) {
			Files.write(file, request);
			body = "{\"success\":true}".getBytes();
		} else if (route.equals("files/lock")) {
			locks.put(path, user);
			body = "{\"locked\":true}".getBytes();
		} else if (route.equals("files/unlock")) {
			locks.remove(path);
			body = "{\"locked\":false}".getBytes();
		} else {
			status = 404;
		}

		System.out.println(exchange.getRequestMethod() + " " + route + " " + (path == null ? "-" : path) + " " + (user == null ? "-" : user) + " " + status);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}
}
