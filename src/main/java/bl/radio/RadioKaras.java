/*
 * Runs a radio player that lives only in the system tray. main makes a hidden shell, points the
 * inherited db path at the application folder's db directory, calls boot, and then runs the SWT
 * event loop until exit disposes the shell. Each right click rebuilds the tray menu from conf.ini
 * stations, Appendix channels, genre categories and the Top 5 read from the listen log. play and
 * startDj hand playback to a PlayerStreamer or DjPlayer on a background thread. Those report back
 * through notifyPlayer and notifyMetadata, and the metaStreamer/metaChannel pair is guarded by
 * this object's monitor.
 */
package bl.radio;

import bl.radio.channel.ChannelModel;
import bl.radio.channel.Top5Factory;
import bl.radio.config.MessageFactory;
import bl.radio.config.Property;
import bl.radio.config.StationModel;
import bl.radio.engine.PlayerEvent;
import bl.radio.engine.PlayerStreamer;
import bl.radio.engine.meta.MetaEvent;
import bl.radio.engine.meta.MetaStreamer;
import bl.radio.task.ShutDownTask;
import bl.radio.ui.AppendixDialog;
import bl.radio.ui.IconAnimeter;
import bl.radio.ui.ListenLoggerDialog;
import bl.radio.util.SystemUtil;
import bl.radio.util.TwitterHelper;
import bl.radio.util.WebClientUtil;

import ch.qos.logback.classic.Logger;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TrayItem;
import org.slf4j.LoggerFactory;

/**
 * The Radio Karas<br>
 * システムトレイに常駐するインターネットラジオプレイヤー。
 */
public class RadioKaras extends AbsRadioKaras {

	// ログ
	private static Logger logger = (Logger) LoggerFactory.getLogger(RadioKaras.class);

	/** トレイアイコン */
	private static final String TRAY_IMAGE = "/icon/1364800464_songbird_x32.png";

	/** 接続中のアニメーション */
	private static final String[] ANIME_IMAGES = { "/icon/anime_1.png", "/icon/anime_2.png", TRAY_IMAGE };

	/** スリープタイマーの分 */
	private static final int[] SLEEP_MINUTES = { 15, 30, 60, 90 };

	/** 隠れた親シェル */
	private Shell shell;

	/**
	 * Tray icon. The connecting animation runs on it, and its MenuDetect listener opens the popup
	 * menu.
	 */
	private TrayItem trayItem;

	/**
	 * A single popup menu created once in installTray. buildMenu empties and refills it each time
	 * it opens.
	 */
	private Menu menu;

	/**
	 * Cycles the images in ANIME_IMAGES. The list ends with the normal tray icon.
	 */
	private final IconAnimeter iconAnimeter = new IconAnimeter(ANIME_IMAGES);

	/** 曲名の読み込み */
	private MetaStreamer metaStreamer;

	/** 曲名を読み込んでいるチャンネル */
	private ChannelModel metaChannel;

	/**
	 * Holds at most one pending sleep timer. sleep cancels the old timer before it makes a new
	 * one.
	 */
	private Timer sleepTimer;

	/**
	 * ラジオカラスを起動します。
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {

		// Display.getDefault on the main thread makes this thread the SWT UI thread, which the
		// event loop below keeps serving.
		final Display display = Display.getDefault();
		RadioKaras radioKaras = new RadioKaras();
		// The hidden shell is the parent for the tray menu and the dialogs, and installTray takes
		// its display from it.
		radioKaras.shell = new Shell(display);
		// dbPath is the base for the appendix folder and the listen log file.
		radioKaras.setDbPath(new File(ConfigBox.getInstance().getApplicationPath(), "db"));
		radioKaras.boot(radioKaras);
		// Loops until exit (or anything else) disposes the shell. Then the display is disposed and
		// System.exit ends the process even if player threads are still running.
		while (!radioKaras.shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
		System.exit(0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void installTray() throws Exception {

		trayItem = new TrayItem(shell.getDisplay().getSystemTray(), SWT.NONE);
		// try-with-resources closes the resource stream once the Image has been built from it.
		try (InputStream in = RadioKaras.class.getResourceAsStream(TRAY_IMAGE)) {
			trayItem.setImage(new Image(shell.getDisplay(), in));
		}
		trayItem.setToolTipText("RadioKaras");
		// Created once. The MenuDetect listener only refills and shows it.
		menu = new Menu(shell, SWT.POP_UP);
		// メニューは開くたびに作り直すので、聴取ログやチャンネルの変更が反映されます。
		trayItem.addListener(SWT.MenuDetect, e -> {
			buildMenu();
			menu.setVisible(true);
		});
	}

	/**
	 * トレイメニューを作ります。
	 */
	private void buildMenu() {

		// Disposes every item so the entries below start from an empty menu.
		for (MenuItem item : menu.getItems()) {
			item.dispose();
		}
		// play ignores null, so Play does nothing until a channel has been chosen.
		addItem(menu, SWT.PUSH, "Menu.Play", () -> play(channelModel));
		addItem(menu, SWT.PUSH, "Menu.Stop", () -> stopPlayer());
		new MenuItem(menu, SWT.SEPARATOR);
		final ConfigBox configBox = ConfigBox.getInstance();
		try {
			// One submenu per [radioKaras/stations] entry, in file order. The submenu is labelled
			// with the value and filled from channelMemory under the key.
			for (StationModel station : configBox.getStationModels()) {
				addChannels(addCascade(menu, station.getDisplayName()), channelMemory.get(station.getName()));
			}
			final Menu appendix = addCascade(menu, MessageFactory.getMessage("Menu.Appendix"));
			addChannels(appendix, appendixMemory);
			new MenuItem(appendix, SWT.SEPARATOR);
			addItem(appendix, SWT.PUSH, "Menu.Appendix.Edit", () -> editAppendix());
			final Menu genre = addCascade(menu, MessageFactory.getMessage("Menu.Genre"));
			// The genre submenus follow the order of [radioKaras/categories].
			for (Property category : configBox.getListedProperty("radioKaras", "categories").getProperties()) {
				addGenre(addCascade(genre, category.getName()), getCategories(category.getName()));
			}
			// Top 5 channels are read from the listen log in dbPath each time the menu opens.
			addChannels(addCascade(menu, MessageFactory.getMessage("Menu.Top5")),
					Top5Factory.getChannels(new File(dbPath, Top5Factory.LISTEN_LOG)));
		} catch (Exception e) {
			// A failure here skips the rest of the dynamic part, but the fixed items below are
			// still added, so Exit stays reachable.
			logger.error("Menu Error !!", e);
		}
		new MenuItem(menu, SWT.SEPARATOR);
		addItem(menu, SWT.PUSH, "Menu.ShowSong", () -> displaySong());
		addItem(menu, SWT.PUSH, "Menu.YouTube", () -> callYoutube());
		addItem(menu, SWT.PUSH, "Menu.Copy", () -> copySong());
		addItem(menu, SWT.PUSH, "Menu.ListenLog", () -> new ListenLoggerDialog(shell, dbPath.getPath()).open());
		new MenuItem(menu, SWT.SEPARATOR);
		// Read once per build. The check item and the Tweet item both show the state as of this
		// menu opening.
		final boolean isTwitter = TwitterHelper.isEnabledTwitter();
		final MenuItem twitter = addItem(menu, SWT.CHECK, "Menu.Twitter", null);
		twitter.setSelection(isTwitter);
		// Toggling the check calls the inherited authTwitter with the new selection and shows its
		// result in a notification.
		twitter.addListener(SWT.Selection, e -> showNotify("RadioKaras",
				MessageFactory.getFormatMessage("Notify.Twitter", authTwitter(twitter.getSelection()))));
		// Tweet is disabled while Twitter is off. Because the menu is rebuilt on every open, a
		// change shows up the next time it opens.
		addItem(menu, SWT.PUSH, "Menu.Tweet", () -> tweetSong()).setEnabled(isTwitter);
		final Menu sleep = addCascade(menu, MessageFactory.getMessage("Menu.Sleep"));
		// One item per entry of SLEEP_MINUTES. The loop variable is final, so each listener keeps
		// its own value.
		for (final int minutes : SLEEP_MINUTES) {
			MenuItem item = new MenuItem(sleep, SWT.PUSH);
			item.setText(MessageFactory.getFormatMessage("Menu.Sleep.Minutes", minutes));
			item.addListener(SWT.Selection, e -> sleep(minutes));
		}
		new MenuItem(menu, SWT.SEPARATOR);
		addItem(menu, SWT.PUSH, "Menu.Restart", () -> {
			// The player is stopped before SystemUtil.reboot.
			stopPlayer();
			SystemUtil.reboot();
		});
		addItem(menu, SWT.PUSH, "Menu.Exit", () -> exit());
	}

	/**
	 * Labels the item from the messages bundle by key. A null action adds no listener, so the
	 * caller can attach its own, as the Twitter check item does.
	 */
	private MenuItem addItem(Menu parent, int style, String key, final Runnable action) {

		final MenuItem item = new MenuItem(parent, style);
		item.setText(MessageFactory.getMessage(key));
		if (null != action) {
			item.addListener(SWT.Selection, e -> action.run());
		}
		return item;
	}

	/**
	 * Adds a cascade item with a literal label and returns its new submenu for filling.
	 */
	private Menu addCascade(Menu parent, String text) {

		final MenuItem item = new MenuItem(parent, SWT.CASCADE);
		item.setText(text);
		final Menu cascade = new Menu(item);
		item.setMenu(cascade);
		return cascade;
	}

	/**
	 * チャンネルを1つずつ、選ぶと再生するメニューにします。
	 */
	private void addChannels(Menu parent, List<ChannelModel> list) {

		for (final ChannelModel model : list) {
			final MenuItem item = new MenuItem(parent, SWT.PUSH);
			// The item is labelled with the station name, and the lambda captures this model for
			// play.
			item.setText(model.getStation());
			item.addListener(SWT.Selection, e -> play(model));
		}
	}

	/**
	 * カテゴリのメニュー: DJモード、スーパーDJモード、ジャンルごとのチャンネル。
	 */
	private void addGenre(Menu parent, final List<ChannelModel> list) throws Exception {

		// Both DJ modes are disabled when the category has no channels.
		addItem(parent, SWT.PUSH, "Menu.DjMode", () -> startDj(list, false)).setEnabled(!list.isEmpty());
		addItem(parent, SWT.PUSH, "Menu.SuperDjMode", () -> startDj(list, true)).setEnabled(!list.isEmpty());
		new MenuItem(parent, SWT.SEPARATOR);
		// Each entry from the inherited getCategoryMap becomes a submenu named by its key.
		for (Map.Entry<String, List<ChannelModel>> entry : getCategoryMap(list).entrySet()) {
			addChannels(addCascade(parent, entry.getKey()), entry.getValue());
		}
	}

	/**
	 * チャンネルを再生し、デフォルトとして保存します。<br>
	 * URL は応答の速い順に並べ替えてから再生します。
	 * @param model チャンネル
	 */
	void play(final ChannelModel model) {

		if (null == model) {
			return;
		}
		// Stopped first so only one player, DJ player or metadata reader runs at a time.
		stopPlayer();
		channelModel = model;
		final ConfigBox configBox = ConfigBox.getInstance();
		// Both defaults are written and saved right away. A save failure is only logged and
		// playback goes on.
		configBox.setConfigValue("radioKaras", "defaultRadio", model.getRadioKey());
		configBox.setConfigValue("radioKaras", "defaultChannel", model.getStation());
		try {
			configBox.saveConfig();
		} catch (Exception e) {
			logger.error("Config Save Error !!", e);
		}
		try {
			final PlayerStreamer streamer = new PlayerStreamer(model, this);
			// Set before the thread starts, so stopPlayer can reach this streamer even while the
			// URLs are still being sorted.
			player = streamer;
			new Thread(() -> {
				try {
					// Sorting does network work, so it runs on the player thread and not the UI
					// thread. The model's URL list is replaced in place.
					List<String> urls = WebClientUtil.sortUrl(model.getUrls());
					// すべて応答が無い場合は元の順のまま再生し、失敗 (-1) を通知させます。
					if (!urls.isEmpty()) {
						model.setUrls(urls);
					}
					streamer.run();
				} catch (Exception e) {
					logger.error(MessageFactory.getMessage("Error.PlayThread"), e);
				}
			}, "player").start();
		} catch (Exception e) {
			logger.error(MessageFactory.getMessage("Error.PlayThread"), e);
		}
	}

	/**
	 * DJモードを開始します。
	 * @param list カテゴリのチャンネル
	 * @param isSuper スーパーDJモード
	 */
	void startDj(List<ChannelModel> list, boolean isSuper) {

		stopPlayer();
		// The flags are set after stopPlayer, because stopPlayer clears them.
		isDjMode = true;
		isSuperDjMode = isSuper;
		djPlayer = new DjPlayer(list, this, isSuper);
		// DjPlayer runs on its own thread named "dj".
		new Thread(djPlayer, "dj").start();
	}

	/**
	 * 再生、DJモード、曲名の読み込みを止めます。
	 */
	void stopPlayer() {

		// The metadata reader is stopped first, then the player and DJ player. Each is nulled, so
		// calling this twice is harmless.
		stopMeta();
		if (null != player) {
			player.stop();
			player = null;
		}
		if (null != djPlayer) {
			djPlayer.stop();
			djPlayer = null;
		}
		isDjMode = false;
		isSuperDjMode = false;
		StatusBox.getInstance().setPlay(false);
	}

	/**
	 * Synchronized with the blocks in notifyPlayer, so metaStreamer and metaChannel are always
	 * cleared together.
	 */
	private synchronized void stopMeta() {

		if (null != metaStreamer) {
			metaStreamer.stop();
			metaStreamer = null;
			metaChannel = null;
		}
	}

	/**
	 * Appendix の編集ダイアログを開き、閉じたらチャンネルを読み直します。
	 */
	private void editAppendix() {

		new AppendixDialog(shell, new File(dbPath, "appendix").getPath()).open();
		try {
			// The Appendix channels are reloaded after the dialog's open returns, so the next menu
			// build shows the edits.
			updateChannel();
		} catch (Exception e) {
			logger.error("Update Channel Error !!", e);
		}
	}

	/**
	 * スリープタイマーを設定します。前の設定は取り消します。
	 * @param minutes 分
	 */
	private void sleep(int minutes) {

		if (null != sleepTimer) {
			sleepTimer.cancel();
		}
		// A daemon timer does not keep the JVM alive after the shell closes.
		sleepTimer = new Timer("sleep.timer", true);
		// For example, 30 minutes becomes 1,800,000 ms, after which ShutDownTask runs once.
		sleepTimer.schedule(new ShutDownTask(this), TimeUnit.MINUTES.toMillis(minutes));
		showNotify("RadioKaras", MessageFactory.getFormatMessage("Notify.Sleep", minutes));
	}

	/**
	 * 再生を止め、設定を保存して終了します。
	 */
	private void exit() {

		stopPlayer();
		try {
			// conf.ini is saved once more, then disposing the shell ends the loop in main.
			ConfigBox.getInstance().saveConfig();
		} catch (Exception e) {
			logger.error("Config Save Error !!", e);
		}
		shell.dispose();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void notifyPlayer(PlayerEvent e) {

		final ChannelModel model = e.getChannelModel();
		logger.debug("[Player] {} -> {}", model.getStation(), e.getCode());
		final StatusBox status = StatusBox.getInstance();
		// Codes follow PlayerEvent: 0 starts the animation, 1 starts metadata, 6 only notifies, -1
		// notifies and then falls into default, and every other code (2, 3, 8) takes default.
		switch (e.getCode()) {
		case 0:
			iconAnimeter.startAnime(trayItem);
			showNotify(model.getStation(), MessageFactory.getMessage("Notify.Opening"));
			break;
		case 1:
			iconAnimeter.stopAnime(trayItem);
			status.setPlay(true);
			status.setStation(model.getStation());
			status.setSong(null);
			// The first URL is the one streamed after play sorted the list.
			status.setUrl(model.getUrls().get(0));
			showNotify(model.getStation(), MessageFactory.getMessage("Notify.Playing"));
			// The swap happens under the monitor, so stopMeta or the default branch never sees a
			// half-set pair.
			synchronized (this) {
				stopMeta();
				metaChannel = model;
				metaStreamer = new MetaStreamer(model, model.getUrls().get(0), this);
				new Thread(metaStreamer, "meta").start();
			}
			break;
		case 6:
			showNotify(model.getStation(), MessageFactory.getMessage("Notify.DjStop"));
			break;
		case -1:
			showNotify(model.getStation(), MessageFactory.getMessage("Notify.Error"));
			// fall through
		default:
			iconAnimeter.stopAnime(trayItem);
			// DJモードでは前のチャンネルの停止が次のチャンネルの再生の後に届きます。
			synchronized (this) {
				// This is an identity check on the model object, so a stop event for a different
				// channel leaves the current reader and play state alone.
				if (model == metaChannel) {
					stopMeta();
					status.setPlay(false);
				}
			}
			break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void notifyMetadata(MetaEvent e) {

		// Events with an error or no song are dropped without a notification or a log entry.
		if (e.isHasError() || null == e.getSong()) {
			return;
		}
		final StatusBox status = StatusBox.getInstance();
		// The station and formatted song come from StatusBox, not from the event.
		showNotify(status.getStation(), status.getFormatSong());
		try {
			// The DJ flag is logged with each song. A logging failure is only written to the log.
			SystemUtil.listenLog(new File(dbPath, Top5Factory.LISTEN_LOG), e, isDjMode);
		} catch (Exception ex) {
			logger.error("Listen Log Error !!", ex);
		}
	}
}
