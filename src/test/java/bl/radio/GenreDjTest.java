/*
 * Checks genre selection, the genre menu map, the Selfish and Top 5 channel sources, and DJ
 * playback against a RadioKaras booted on a temporary channel folder. setUp writes five channel
 * files, four under sky.fm and one under appendix, and points log at the listen log there. The log
 * method appends listen lines by hand, while the DJ tests boot a second instance on their own
 * folder that plays IcyServer streams. Player events are recorded as station:code in ev, which
 * await polls. Category terms live in the shared ConfigBox, so tests that change them put them
 * back.
 */
package bl.radio;

import static org.junit.Assert.*;

import bl.radio.channel.ChannelModel;
import bl.radio.channel.SelfishFactory;
import bl.radio.channel.Top5Factory;
import bl.radio.engine.PlayerEvent;
import bl.radio.engine.PlayerStreamer;
import bl.radio.engine.meta.MetaEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Display;
import org.ini4j.Ini;
import org.ini4j.Profile;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class GenreDjTest {

	/**
	 * Config section whose keys are matched against a genre name and whose values are that genre's
	 * comma-separated terms.
	 */
	static final String CATS = "radioKaras/categories";

	/**
	 * One hour in milliseconds, for the offsets passed to log.
	 */
	static final long H = 3600000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A copy-on-write list, so await can scan it while player events are still being added.
	 */
	final List<String> ev = new CopyOnWriteArrayList<>();

	RadioKaras rk;

	File log;

	@Before
	public void setUp() throws Exception {
		File db = tmp.getRoot();
		ch(db, "sky.fm/a.db", "Rock Hits", "classic songs", "rock|pop");
		ch(db, "sky.fm/b.db", "Rockabilly Joe", "fifties", "oldies");
		ch(db, "sky.fm/c.db", "Hardrock Cafe", "loud", "hardrock");
		ch(db, "sky.fm/d.db", "Smooth Jazz", "late night", "jazz");
		ch(db, "appendix/e.db", "My Talk", "NEWS daily", "news");
		log = new File(db, Top5Factory.LISTEN_LOG);
		rk = rk(db);
	}

	/**
	 * Boots an instance on db with the tray skipped and records each player event before the
	 * normal handling; Display.getDefault makes sure an SWT display exists first.
	 */
	RadioKaras rk(File db) throws Exception {
		Display.getDefault();
		RadioKaras r = new RadioKaras() {
			@Override
			void installTray() {
			}

			@Override
			public void notifyPlayer(PlayerEvent e) {
				ev.add(e.getChannelModel().getStation() + ":" + e.getCode());
				super.notifyPlayer(e);
			}
		};
		r.setDbPath(db);
		r.boot(r);
		return r;
	}

	/**
	 * Writes a channel file: station, description and category lines, followed by any stream URLs.
	 */
	static void ch(File db, String path, String... lines) throws Exception {
		File f = new File(db, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), Arrays.asList(lines));
	}

	/**
	 * Appends one tab-separated listen line stamped now plus ms: time, the song Zed, radio key,
	 * radio name, station, category, a URL and the listen mode.
	 */
	void log(String station, String cat, long ms, String mode) throws Exception {
		String t = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis() + ms));
		Files.write(log.toPath(), Arrays.asList(String.join("\t", t, "Zed", "sky.fm", "Sky.fm", station, cat, "http://x", mode)),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	static String st(List<ChannelModel> l, boolean sort) {
		List<String> s = l.stream().map(ChannelModel::getStation).collect(Collectors.toList());
		if (sort)
			Collections.sort(s);
		return String.join(",", s);
	}

	/**
	 * Polls c every 100 ms and fails once sec seconds pass without it holding.
	 */
	static void await(BooleanSupplier c, int sec) throws Exception {
		for (long end = System.currentTimeMillis() + sec * 1000; !c.getAsBoolean(); Thread.sleep(100))
			assertTrue(System.currentTimeMillis() < end);
	}

	@Test
	public void genreMenuGroupsCategoryChannels() throws Exception {
		// The Rock terms pick Rock Hits and Rockabilly Joe but not Hardrock Cafe; Rockabilly Joe's
		// category, oldies, fits no genre, so it lands under ...More.
		Map<String, List<ChannelModel>> m = rk.getCategoryMap(rk.getCategories("Rock"));
		assertEquals("[...More, Rock]", m.keySet().toString());
		assertEquals("Rockabilly Joe", st(m.get("...More"), false));
		assertEquals("Rock Hits", st(m.get("Rock"), false));
	}

	@Test
	public void termsMatchWordStartsAndStarTakesAll() throws Exception {
		String old = ConfigBox.getInstance().getStringVal(CATS, "Rock");
		// Terms match at a word start regardless of case, so HARD finds Hardrock Cafe and jazz
		// finds Smooth Jazz; the empty term from the leading comma adds no channel.
		ConfigBox.getInstance().setConfigValue(CATS, "Rock", ",HARD,jazz");
		try {
			assertEquals("Hardrock Cafe,Smooth Jazz", st(rk.getCategories("Rock"), true));
		} finally {
			ConfigBox.getInstance().setConfigValue(CATS, "Rock", old);
		}
		// All selects all five channels, the appendix one included.
		assertEquals(5, rk.getCategories("All").size());
	}

	@Test
	public void firstCategoryNameMatchingGenreGivesTerms() throws Exception {
		// No category key matches Classical, so nothing is chosen.
		assertTrue(rk.getCategories("Classical").isEmpty());
		// Keys are patterns tried against the genre regardless of case; ROX fits both new keys,
		// and the jazz result shows the earlier one, Ro.*, supplies the terms.
		ConfigBox.getInstance().setConfigValue(CATS, "Ro.*", "jazz");
		ConfigBox.getInstance().setConfigValue(CATS, "R.*", "news");
		try {
			assertEquals("Smooth Jazz", st(rk.getCategories("ROX"), true));
		} finally {
			// The keys are removed from the ini section itself through reflection, so later tests
			// see the usual categories.
			Field f = ConfigBox.class.getDeclaredField("ini");
			f.setAccessible(true);
			Profile.Section s = ((Ini) f.get(ConfigBox.getInstance())).get(CATS);
			s.remove("Ro.*");
			s.remove("R.*");
		}
	}

	@Test
	public void genreIsFirstCategoryWithTermInChannelCategory() throws Exception {
		// Each channel goes under the first genre with a term in its category: hardrock puts
		// Hardrock Cafe under Rock and news puts My Talk under Talk, even though the Rock genre's
		// own selection left Hardrock Cafe out.
		Map<String, List<ChannelModel>> m = rk.getCategoryMap(rk.getCategories("All"));
		String s = "";
		for (Map.Entry<String, List<ChannelModel>> e : m.entrySet())
			s += e.getKey() + "=" + st(e.getValue(), true) + ";";
		assertEquals("...More=Rockabilly Joe;Jazz=Smooth Jazz;Rock=Hardrock Cafe,Rock Hits;Talk=My Talk;", s);
	}

	@Test
	public void selfishGenreFollowsChannelJustHeard() throws Exception {
		// The unbalanced parenthesis in the logged category must not upset the lookup.
		log("Smooth Jazz", "jazz (feat. X", 0, "Normal");
		assertEquals("Smooth Jazz", st(rk.getCategories("Selfish"), true));
	}

	@Test
	public void selfishTermsComeFromRecentOrMostHeardChannel() throws Exception {
		// With no log file yet, the result is the star term.
		assertEquals("*", SelfishFactory.getConditions(log));
		// Twelve hours ahead, Rock Hits is logged twice and Smooth Jazz once a minute later; the
		// expected terms are Rock Hits' station words, the song, and its category split at the
		// bar.
		log("Rock Hits", "rock|pop", 12 * H, "Normal");
		log("Rock Hits", "rock|pop", 12 * H, "Normal");
		log("Smooth Jazz", "jazz", 12 * H + 60000, "Normal");
		assertEquals("Rock,Hits,Zed,rock,pop", SelfishFactory.getConditions(log));
		// Skipped before 03:00, so that three hours back stays on today's date; with every listen
		// today, the newest one, Smooth Jazz, must give the terms.
		Assume.assumeTrue(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 3);
		log.delete();
		log("Rock Hits", "rock|pop", -3 * H, "Normal");
		log("Rock Hits", "rock|pop", -3 * H, "Normal");
		log("Smooth Jazz", "jazz", 0, "Normal");
		assertEquals("Smooth,Jazz,Zed,jazz", SelfishFactory.getConditions(log));
	}

	@Test
	public void selfishTakesTheLatestListenOfAnyDay() throws Exception {
		// Before 23:00, 23 hours back falls on the previous day; the minute-old Rock Hits listen
		// must win over it.
		Assume.assumeTrue(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 23);
		log("Smooth Jazz", "jazz", -23 * H, "Normal");
		log("Rock Hits", "rock|pop", -60000, "Normal");
		assertEquals("Rock,Hits,Zed,rock,pop", SelfishFactory.getConditions(log));
	}

	@Test
	public void top5CountsNormalListening() throws Exception {
		// channelMemory is sorted by station, so index 1 is Rock Hits and index 3 is Smooth Jazz:
		// two listens outrank one, and the three made in DJ mode are not counted.
		List<ChannelModel> sky = rk.channelMemory.get("sky.fm");
		rk.notifyMetadata(new MetaEvent("s", "h", sky.get(1)));
		rk.notifyMetadata(new MetaEvent("s", "h", sky.get(3)));
		rk.notifyMetadata(new MetaEvent("s", "h", sky.get(3)));
		rk.isDjMode = true;
		for (int i = 0; i < 3; i++)
			rk.notifyMetadata(new MetaEvent("s", "h", sky.get(1)));
		assertEquals("Smooth Jazz,Rock Hits", st(Top5Factory.getChannels(log), false));
	}

	@Test
	public void top5KeepsFiveAtMost() throws Exception {
		for (int i = 0; i < 6; i++)
			log("S" + i, "c", 0, "Normal");
		// A blank line and a short line are appended to show that malformed lines do not break the
		// count.
		Files.write(log.toPath(), Arrays.asList("", "t\tx"), StandardOpenOption.APPEND);
		assertEquals(5, Top5Factory.getChannels(log).size());
	}

	@Test
	public void superDjChangesChannelFadesOldAndStops() throws Exception {
		try (IcyServer a = new IcyServer("HTTP/1.0 200 OK", true); IcyServer b = new IcyServer("HTTP/1.0 200 OK", true)) {
			File db = tmp.newFolder("dj");
			ch(db, "sky.fm/x.db", "X", "x", "x", a.url("/x"));
			ch(db, "sky.fm/y.db", "Y", "y", "y", b.url("/y"));
			RadioKaras r = rk(db);
			r.startDj(r.getCategories("All"), true);
			try {
				// Whichever channel plays first must be followed by the other, after which the
				// first streamer must stop and leave the DJ player's queue; stopping must then
				// have produced a DJ MODE event with code 6.
				await(() -> ev.contains("X:1") || ev.contains("Y:1"), 20);
				String x = ev.contains("X:1") ? "X" : "Y", y = x.equals("X") ? "Y" : "X";
				PlayerStreamer first = r.getDjPlayer().getPlayerStreamers().peek();
				await(() -> ev.contains(y + ":1"), 30);
				await(() -> !first.isPlay() && !r.getDjPlayer().getPlayerStreamers().contains(first), 20);
				r.stopPlayer();
				assertTrue(ev.contains("DJ MODE:6"));
			} finally {
				r.stopPlayer();
			}
		}
	}

	@Test
	public void djChannelFollowingItselfKeepsItsSongReader() throws Exception {
		try (IcyServer a = new IcyServer("HTTP/1.0 200 OK", true)) {
			File db = tmp.newFolder("one");
			ch(db, "sky.fm/x.db", "X", "x", "x", a.url("/x"));
			RadioKaras r = rk(db);
			r.startDj(r.getCategories("All"), true);
			try {
				// Waits until X has reached code 1 twice, with a code 2 after the second, so the
				// DJ has moved from X to X again.
				await(() -> ev.indexOf("X:1") < ev.lastIndexOf("X:1") && ev.lastIndexOf("X:1") < ev.lastIndexOf("X:2"), 40);
				Thread.sleep(500);
				// A new title must still reach StatusBox after that move, with playback still on.
				a.title = "New Artist - New Song";
				await(() -> a.title.equals(StatusBox.getInstance().getSong()), 10);
				assertTrue(StatusBox.getInstance().isPlay());
			} finally {
				r.stopPlayer();
			}
		}
	}
}
