/*
 * Exercises the song actions of RadioKaras: the listen-log listing, the YouTube popup with no
 * song, copying to the clipboard and the Twitter switch. showNotify is overridden so popups are
 * recorded instead of shown. StatusBox is the shared singleton each test sets up before calling an
 * action.
 */
package bl.radio;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import bl.radio.channel.ChannelModel;
import bl.radio.config.MessageFactory;
import bl.radio.engine.meta.MetaEvent;
import bl.radio.ui.ListenLoggerDialog;
import bl.radio.util.SystemUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SongActionsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final StatusBox status = StatusBox.getInstance();

	private final List<String> popups = new ArrayList<>();

	private final RadioKaras rk = new RadioKaras() {
		@Override
		protected void showNotify(String title, String message) {
			popups.add(title + "|" + message);
		}
	};

	@Test
	public void listenLogIsListedNewestFirst() throws Exception {
		ListenLoggerDialog dialog = new ListenLoggerDialog(null, tmp.getRoot().getPath());
		File log = new File(tmp.getRoot(), "listen.log");
		// A missing log gives an empty list.
		assertTrue(dialog.getLoglist(log).isEmpty());
		ChannelModel model = new ChannelModel("Sky.fm");
		model.setRadioKey("sky.fm");
		model.setStation("Rock");
		for (String song : new String[] { "Old", "New" }) {
			// Each song is set in StatusBox and then logged, Old before New.
			status.setSong(song);
			SystemUtil.listenLog(log, new MetaEvent(song, "h", model), false);
		}
		List<ChannelModel> list = dialog.getLoglist(log);
		assertEquals(2, list.size());
		assertEquals("New", list.get(0).getDescription());
		assertEquals("Rock", list.get(1).getStation());
		// A blank line and a hand-written line with an empty category and URL are appended; the
		// hand-written line still counts and is listed first.
		Files.write(log.toPath(), Arrays.asList("", "t\tLast\tsky.fm\tSky.fm\tRock\t\t"), StandardOpenOption.APPEND);
		list = dialog.getLoglist(log);
		assertEquals(3, list.size());
		assertEquals("Last", list.get(0).getDescription());
	}

	@Test
	public void youtubeWithoutSongShowsTheStation() {
		status.setStation("Test FM");
		status.setSong(null);
		rk.callYoutube();
		// With no song, the only popup is titled with the station and carries the NoSong message.
		assertEquals(List.of("Test FM|" + MessageFactory.getMessage("Status.NoSong")), popups);
	}

	@Test
	public void copySongPutsSongAndUrlOnTheClipboard() throws Exception {
		status.setSong(" Artist - Song ");
		status.setUrl("http://127.0.0.1/x");
		Display display = Display.getDefault();
		// A shell is created and pending events are dispatched before copying, so the display is
		// ready to own the clipboard.
		new Shell(display);
		while (display.readAndDispatch()) {
		}
		rk.copySong();
		Process xclip = new ProcessBuilder("xclip", "-o", "-selection", "clipboard").start();
		// xclip asks this process for the clipboard contents, and SWT answers only while events
		// are dispatched, so the loop pumps them for up to ten seconds.
		for (long end = System.currentTimeMillis() + 10000; xclip.isAlive() && System.currentTimeMillis() < end;) {
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		if (xclip.isAlive()) {
			xclip.destroy();
		}
		// The song is trimmed and the URL follows it in parentheses.
		assertEquals("Artist - Song (http://127.0.0.1/x)", new String(xclip.getInputStream().readAllBytes(), UTF_8));
	}

	@Test
	public void tweetSongDoesNothingWhileTwitterIsOff() throws Exception {
		ConfigBox config = ConfigBox.getInstance();
		// Twitter is off while a token and secret are set, so only the switch can keep the tweet
		// from being sent.
		config.setConfigValue("radioKaras", "useTwitter", false);
		config.setConfigValue("radioKaras", "twitterAccessToken", "1-token");
		config.setConfigValue("radioKaras", "twitterAccessTokenSecret", "secret");
		// twitter4j reads its properties once per JVM: listen where it already points
		String base = System.getProperty("twitter4j.restBaseURL");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", null == base ? 0 : URI.create(base).getPort()), 0);
		if (null == base) {
			System.setProperty("twitter4j.restBaseURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/1.1/");
		}
		AtomicInteger requests = new AtomicInteger();
		// Every request gets a 500 and is counted, and the count must stay at zero.
		server.createContext("/", ex -> {
			requests.incrementAndGet();
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		server.start();
		try {
			status.setSong("Artist - Song");
			rk.tweetSong();
		} finally {
			server.stop(0);
		}
		assertEquals(0, requests.get());
	}
}
