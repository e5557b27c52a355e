/*
 * Tests TwitterHelper against a local HTTP server that setUpClass starts once before any test. Its
 * update path records the decoded status in posted and answers 200, while its request-token path
 * always answers 401. System properties point twitter4j's REST and request-token URLs at that
 * server, and consumer key and secret go into the shared ConfigBox singleton, so both tests depend
 * on that setup and on state they leave in ConfigBox.
 */
package bl.radio.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import bl.radio.ConfigBox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TwitterHelper のテスト。twitter4j の接続先をテスト内のローカルサーバーに向けます。
 */
public class TwitterHelperTest {

	private static HttpServer server;

	/**
	 * Volatile because the server's handler thread writes it and the test thread reads it.
	 */
	private static volatile String posted;

	@BeforeClass
	public static void setUpClass() throws Exception {
		// Uses a temporary home only when none is given, and sets it before ConfigBox.getInstance
		// is first called here.
		if (null == System.getProperty("radiokaras.home")) {
			System.setProperty("radiokaras.home", Files.createTempDirectory("radiokaras").toString());
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/1.1/statuses/update.json", ex -> {
			// The body is form-encoded, so an ampersand inside the status arrives as %26 and
			// survives the split; "status=" is 7 characters, hence substring(7), and
			// "Artist+-+Song+%26+Co" decodes to "Artist - Song & Co".
			for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				if (pair.startsWith("status=")) {
					posted = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
				}
			}
			send(ex, 200, "{\"id\":1,\"id_str\":\"1\",\"text\":\"ok\"}");
		});
		server.createContext("/oauth/request_token", ex -> send(ex, 401, "refused"));
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
		ConfigBox config = ConfigBox.getInstance();
		config.setConfigValue("radioKaras", "twitterConsumerKey", "key");
		config.setConfigValue("radioKaras", "twitterConsumerSecret", "secret");
	}

	@AfterClass
	public static void tearDownClass() {
		server.stop(0);
	}

	private static void send(HttpExchange ex, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	@Test
	public void updateTwitterPostsSongAndUrl() throws Exception {
		ConfigBox config = ConfigBox.getInstance();
		config.setConfigValue("radioKaras", "twitterAccessToken", "1-token");
		config.setConfigValue("radioKaras", "twitterAccessTokenSecret", "tokenSecret");
		TwitterHelper.updateTwitter("Artist - Song & Co", "http://radio.example/stream?id=1");
		assertNotNull(posted);
		// Passing posted as the message shows the actual tweet text when the check fails.
		assertTrue(posted, posted.contains("Artist - Song & Co"));
		assertTrue(posted, posted.contains("http://radio.example/stream?id=1"));
	}

	@Test
	public void failedSignInTurnsTwitterOff() throws Exception {
		ConfigBox config = ConfigBox.getInstance();
		config.setConfigValue("radioKaras", "useTwitter", true);
		TwitterHelper.initTwitter();
		assertFalse(config.getBoolVal("radioKaras", "useTwitter"));
	}
}
