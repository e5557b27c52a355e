/*
 * Covers the start-up channel choice, playback through RadioKaras, URL parsing and stream checks.
 * The radio is booted on temporary channel files with its tray skipped, and each player event code
 * is queued in codes, which tests poll with a timeout. Tests change the shared ConfigBox defaults.
 * Local IcyServer instances give working or 404 streams, and closedUrl gives an address where
 * nothing listens.
 */
package bl.radio;

import static org.junit.Assert.*;

import bl.radio.channel.ChannelModel;
import bl.radio.engine.PlayerEvent;
import bl.radio.engine.PlayerStreamer;
import bl.radio.util.UrlHelper;
import bl.radio.util.WebClientUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartPlayTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Player events may come from other threads; the blocking queue lets a test wait for the next
	 * code.
	 */
	private final BlockingQueue<Integer> codes = new LinkedBlockingQueue<>();

	private final RadioKaras radio = new RadioKaras() {
		@Override
		void installTray() {
		}

		@Override
		public void notifyPlayer(PlayerEvent e) {
			super.notifyPlayer(e);
			codes.add(e.getCode());
		}
	};

	@BeforeClass
	public static void display() {
		Display.getDefault();
	}

	@AfterClass
	public static void drain() throws Exception {
		// Half a second lets late posts arrive, then pending SWT events are dispatched until none
		// are left.
		Thread.sleep(500);
		for (boolean more = true; more;) {
			try {
				more = Display.getDefault().readAndDispatch();
			} catch (SWTException e) {
				// the tray animator's frames, posted with no tray item
			}
		}
	}

	private static String closedUrl() throws Exception {
		// The port is free when chosen and closed again on return, so a connection to it is
		// refused unless something else has taken it meanwhile.
		try (ServerSocket s = new ServerSocket(0)) {
			return "http://127.0.0.1:" + s.getLocalPort() + "/";
		}
	}

	private static void defaults(String radioKey, String channel) {
		ConfigBox.getInstance().setConfigValue("radioKaras", "defaultRadio", radioKey);
		ConfigBox.getInstance().setConfigValue("radioKaras", "defaultChannel", channel);
	}

	private ChannelModel boot(String radioKey, String channel) throws Exception {
		// Four entries of the form path:station, split at the colon; every file points at port 1
		// on loopback.
		for (String db : new String[] { "sky.fm/b.db:Mike", "sky.fm/a.db:Zulu", "sky.fm/c.db:Alpha", "appendix/a.db:Mine" }) {
			File file = new File(tmp.getRoot(), db.split(":")[0]);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), Arrays.asList(db.split(":")[1], "desc", "Rock", "http://127.0.0.1:1/"));
		}
		radio.setDbPath(tmp.getRoot());
		defaults(radioKey, channel);
		radio.boot(radio);
		// boot returns the channel it chose from the defaults.
		return radio.channelModel;
	}

	private static ChannelModel channel(String... urls) {
		ChannelModel model = new ChannelModel("Sky.fm");
		model.setRadioKey("sky.fm");
		model.setStation("Test Channel");
		model.setDescription("desc");
		model.setCategory("Rock");
		model.setUrls(new ArrayList<>(Arrays.asList(urls)));
		return model;
	}

	@Test
	public void start() throws Exception {
		assertEquals("Mike", boot("sky.fm", "Mike").getStation());
		List<String> stations = new ArrayList<>();
		radio.channelMemory.get("sky.fm").forEach(m -> stations.add(m.getStation()));
		// Channels are held sorted by station, not in file order: files b, a, c give Alpha, Mike,
		// Zulu.
		assertEquals(Arrays.asList("Alpha", "Mike", "Zulu"), stations);
	}

	@Test
	public void startFallsBackOrPicksAppendix() throws Exception {
		// An unknown default channel falls back to the first sorted station, Alpha, while an
		// appendix default picks its own channel.
		assertEquals("Alpha", boot("sky.fm", "Unknown").getStation());
		assertEquals("Mine", boot("appendix", "Mine").getStation());
	}

	@Test(timeout = 60000)
	public void play() throws Exception {
		try (IcyServer server = new IcyServer("HTTP/1.0 200 OK", true)) {
			// The first URL refuses connections and the second streams.
			ChannelModel model = channel(closedUrl(), server.url("/x"));
			ConfigBox config = ConfigBox.getInstance();
			// The defaults are set to other values and saved, so the checks below show that play
			// wrote new ones.
			defaults("x", "x");
			config.saveConfig();
			radio.setDbPath(tmp.getRoot());
			radio.play(model);
			// Code 0 and then code 1 must follow play, each within 15 s.
			assertEquals((Object) 0, codes.poll(15, TimeUnit.SECONDS));
			assertEquals((Object) 1, codes.poll(15, TimeUnit.SECONDS));
			// The refused URL is dropped from the model, leaving only the working one.
			assertEquals(Arrays.asList(server.url("/x")), model.getUrls());
			assertTrue(StatusBox.getInstance().isPlay());
			assertEquals("sky.fm", config.getStringVal("radioKaras", "defaultRadio"));
			assertEquals("Test Channel", config.getStringVal("radioKaras", "defaultChannel"));
			assertTrue(Files.readString(new File(config.getApplicationPath(), "conf.ini").toPath()).contains("Test Channel"));
			PlayerStreamer player = radio.player;
			// Polled until the streamer reports playing; stopping must then clear both the
			// streamer and StatusBox.
			while (!player.isPlay()) {
				Thread.sleep(10);
			}
			radio.stopPlayer();
			assertFalse(player.isPlay());
			assertFalse(StatusBox.getInstance().isPlay());
		}
	}

	@Test
	public void playUnreachable() throws Exception {
		radio.play(channel(closedUrl()));
		// A channel whose only URL refuses connections gives code -1.
		assertEquals((Object) (-1), codes.poll(15, TimeUnit.SECONDS));
	}

	@Test
	public void urlHelper() throws Exception {
		// With no port, http gets 80 and an empty path becomes /; toString always shows the port.
		UrlHelper url = new UrlHelper("http://host.example");
		assertEquals("host.example", url.getHost());
		assertEquals(80, url.getPort());
		assertEquals("/", url.getPath());
		assertEquals("http://host.example:80/", url.toString());
		url = new UrlHelper("http://h:8000/a/b?c=d");
		assertEquals(8000, url.getPort());
		assertEquals("/a/b?c=d", url.getPath());
		// mms also defaults to 80, an explicit rtsp port is kept, and a URL without a scheme is
		// rejected.
		assertEquals("mms://m:80/s", new UrlHelper("mms://m/s").toString());
		assertEquals("rtsp://r:554/s", new UrlHelper("rtsp://r:554/s").toString());
		assertThrows(MalformedURLException.class, () -> new UrlHelper("host.example/s"));
	}

	@Test
	public void streamCheckAndSort() throws Exception {
		try (IcyServer ok = new IcyServer("HTTP/1.0 200 OK", true);
				IcyServer notFound = new IcyServer("HTTP/1.0 404 Not Found", false)) {
			// Only the 200 server passes the check; the 404 server and the refused port fail.
			assertTrue(WebClientUtil.chkStream(new UrlHelper(ok.url("/"))));
			assertFalse(WebClientUtil.chkStream(new UrlHelper(notFound.url("/"))));
			assertFalse(WebClientUtil.chkStream(new UrlHelper(closedUrl())));
			List<String> urls = Arrays.asList(notFound.url("/"), closedUrl(), ok.url("/"));
			// sortUrl keeps only URLs that pass, here just the 200 one; a single URL comes back as
			// the same list, unchecked.
			assertEquals(Arrays.asList(ok.url("/")), WebClientUtil.sortUrl(urls));
			List<String> one = Arrays.asList(closedUrl());
			assertSame(one, WebClientUtil.sortUrl(one));
		}
	}
}
