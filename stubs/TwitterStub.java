/*
 * A stand-in for Twitter's API, for local use only: it is not the real service and checks no signatures.
 * Run: java stubs/TwitterStub.java PORT  (binds 127.0.0.1:PORT)
 * POST /oauth/request_token, GET /oauth/authorize?oauth_token=... (shows the PIN),
 * POST /oauth/access_token (oauth_verifier must be the PIN, else 401),
 * POST /1.1/statuses/update.json (records the status), GET /posted (recorded statuses, one per line).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterStub {

	private static final SecureRandom RANDOM = new SecureRandom();

	private static final Map<String, String> PINS = new ConcurrentHashMap<>();

	private static final List<String> POSTED = new CopyOnWriteArrayList<>();

	private static final AtomicLong IDS = new AtomicLong(1000);

	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/oauth/request_token", ex -> {
			String token = "req" + random(16);
			PINS.put(token, String.format("%07d", RANDOM.nextInt(10_000_000)));
			send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + random(24)
					+ "&oauth_callback_confirmed=true");
		});
		server.createContext("/oauth/authorize", ex -> {
			String token = params(ex.getRequestURI().getRawQuery()).get("oauth_token");
			String pin = null == token ? null : PINS.get(token);
			if (null == pin) {
				send(ex, 404, "text/plain", "unknown oauth_token");
			} else {
				send(ex, 200, "text/html; charset=UTF-8", "<html><body><p>Twitter stand-in (local). PIN:</p><h1 id=\"pin\">"
						+ pin + "</h1></body></html>");
			}
		});
		server.createContext("/oauth/access_token", ex -> {
			Map<String, String> p = params(body(ex));
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (null != auth) {
				Matcher m = OAUTH_PARAM.matcher(auth);
				while (m.find()) {
					p.putIfAbsent(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
				}
			}
			String pin = null == p.get("oauth_token") ? null : PINS.get(p.get("oauth_token"));
			if (null == pin || !pin.equals(p.get("oauth_verifier"))) {
				send(ex, 401, "text/plain", "Invalid oauth_verifier");
				return;
			}
			PINS.remove(p.get("oauth_token"));
			// Twitter returns the authorizing account's user id and screen name; this stub always
			// returns user_id 1 and screen_name radiokaras.
			send(ex, 200, "text/plain", "oauth_token=1-" + random(20) + "&oauth_token_secret=" + random(24)
					+ "&user_id=1&screen_name=radiokaras");
		});
		server.createContext("/1.1/statuses/update.json", ex -> {
			String text = params(body(ex)).get("status");
			if (null == text) {
				send(ex, 400, "application/json", "{\"errors\":[{\"code\":170,\"message\":\"Missing required parameter: status.\"}]}");
				return;
			}
			// Twitter rejects a status longer than its length limit or a duplicate of a recent
			// one; this stub records and accepts any status, with or without an Authorization
			// header.
			POSTED.add(text);
			System.out.println("Tweet: " + text);
			String now = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
			long id = IDS.incrementAndGet();
			send(ex, 200, "application/json", "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"text\":\"" + json(text)
					+ "\",\"created_at\":\"" + now + "\",\"user\":{\"id\":1,\"id_str\":\"1\",\"name\":\"RadioKaras\","
					+ "\"screen_name\":\"radiokaras\",\"created_at\":\"" + now + "\"}}");
		});
		server.createContext("/posted", ex -> send(ex, 200, "text/plain; charset=UTF-8", String.join("\n", POSTED)));
		server.start();
		System.out.println("Twitter stand-in on http://127.0.0.1:" + port + "/");
	}

	private static String random(int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(Character.forDigit(RANDOM.nextInt(36), 36));
		}
		return sb.toString();
	}

	private static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static Map<String, String> params(String query) {
		Map<String, String> map = new HashMap<>();
		if (null != query && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				String key = i < 0 ? pair : pair.substring(0, i);
				map.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static String json(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if ('"' == c || '\\' == c) {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
