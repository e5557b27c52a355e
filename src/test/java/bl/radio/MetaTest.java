/*
 * Runs MetaStreamer against IcyServer and checks which songs reach its listener, StatusBox and the
 * listen log. Events go into a concurrent list because the streamer reports from its own thread.
 * StatusBox is a shared singleton, so tests that check it clear it first.
 */
package bl.radio;

import static org.junit.Assert.*;

import bl.radio.channel.ChannelFactory;
import bl.radio.channel.ChannelModel;
import bl.radio.engine.meta.MetaEvent;
import bl.radio.engine.meta.MetaListener;
import bl.radio.engine.meta.MetaStreamer;
import bl.radio.ui.ListenLoggerDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.widgets.Display;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetaTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<MetaEvent> events = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void display() {
		Display.getDefault();
	}

	private static ChannelModel channel() {
		ChannelModel model = new ChannelModel("Sky.fm");
		model.setRadioKey("sky.fm");
		model.setStation("Meta Channel");
		model.setDescription("desc");
		model.setCategory("Rock");
		return model;
	}

	/**
	 * Waits up to ten seconds, in 100 ms steps, for the first event; if none came, the caller's
	 * asserts fail.
	 */
	private void await() throws InterruptedException {
		for (int i = 0; i < 100 && events.isEmpty(); i++) {
			Thread.sleep(100);
		}
	}

	@Test(timeout = 30000)
	public void songIsShownAndLogged() throws Exception {
		RadioKaras radio = new RadioKaras() {
			@Override
			public void notifyMetadata(MetaEvent e) {
				// super runs first, so the status and log are written before the event is recorded
				// and the test moves on.
				super.notifyMetadata(e);
				events.add(e);
			}
		};
		// The listen log is written under this folder, where the checks below read listen.log.
		radio.setDbPath(tmp.getRoot());
		StatusBox status = StatusBox.getInstance();
		status.setStation(null);
		status.setSong(null);
		try (IcyServer server = new IcyServer("HTTP/1.0 200 OK", true)) {
			server.title = "Artist - Song";
			String url = server.url("/x");
			MetaStreamer meta = new MetaStreamer(channel(), url, radio);
			Thread thread = new Thread(meta);
			thread.start();
			await();
			meta.stop();
			thread.join();
			assertEquals("Artist - Song", events.get(0).getSong());
			assertEquals("Artist - Song", status.getSong());
			assertEquals("Test Station", status.getStation());
			File log = new File(tmp.getRoot(), "listen.log");
			// Both readers of the log must agree: the song as description, then the station, the
			// radio key and the URL played.
			for (ChannelModel c : Arrays.asList(ChannelFactory.getLoglist(log).get("Sky.fm - Meta Channel"),
					new ListenLoggerDialog(null, tmp.getRoot().getPath()).getLoglist(log).get(0))) {
				assertEquals(Arrays.asList("Artist - Song", "Meta Channel", "sky.fm", url),
						Arrays.asList(c.getDescription(), c.getStation(), c.getRadioKey(), c.getUrls().get(0)));
			}
		}
	}

	@Test(timeout = 30000)
	public void jingleAndRepeatAreSkipped() throws Exception {
		try (IcyServer server = new IcyServer("HTTP/1.0 200 OK", true)) {
			server.title = "Jingle - Station ID";
			StatusBox.getInstance().setSong(null);
			MetaStreamer meta = new MetaStreamer(channel(), server.url("/"), events::add);
			Thread thread = new Thread(meta);
			thread.start();
			// Within two seconds several blocks carry the jingle title, and none may produce an
			// event or a song in StatusBox.
			Thread.sleep(2000);
			assertTrue(events.isEmpty());
			assertNull(StatusBox.getInstance().getSong());
			server.title = "A - B";
			await();
			// After the first A - B event, another 2.5 s of repeated blocks must add no second
			// event.
			Thread.sleep(2500);
			meta.stop();
			thread.join();
			assertEquals(1, events.size());
			assertEquals("A - B", events.get(0).getSong());
		}
	}

	@Test(timeout = 30000)
	public void noMetaIntOrBadStatusGivesNoSong() throws Exception {
		for (IcyServer server : new IcyServer[] { new IcyServer("HTTP/1.0 200 OK", false),
				new IcyServer("HTTP/1.0 404 Not Found", true) }) {
			try (server) {
				events.clear();
				// run is called on this thread and must return by itself; with no metaint or with
				// a 404 it still reports, but never with a song.
				new MetaStreamer(channel(), server.url("/"), events::add).run();
				assertFalse(events.isEmpty());
				for (MetaEvent e : events) {
					assertNull(e.getSong());
				}
			}
		}
	}
}
