/*
 * Builds and serves the radio's channel catalogue and the shared actions for the current song.
 * boot() loads one channel list per configured station, plus an appendix list, from the database
 * folder. It then picks the start channel from config, falls back to defaults, and lets the
 * subclass install the tray. setDbPath must be called before boot, because updateChannel reads
 * dbPath. Genre lookups turn a configured set of comma-separated regex terms into matching
 * channels, then group them by genre in a sorted map. Song actions (notify, copy, YouTube, tweet)
 * read the current state from StatusBox.
 */
package bl.radio;

import bl.radio.channel.ChannelFactory;
import bl.radio.channel.ChannelModel;
import bl.radio.channel.SelfishFactory;
import bl.radio.channel.Top5Factory;
import bl.radio.config.Property;
import bl.radio.config.StationModel;
import bl.radio.engine.PlayerListener;
import bl.radio.engine.PlayerStreamer;
import bl.radio.task.UpdateListener;
import bl.radio.ui.notify.NotificationType;
import bl.radio.ui.notify.NotifierDialog;
import bl.radio.util.TwitterHelper;
import bl.radio.util.WebClientUtil;

import ch.qos.logback.classic.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.slf4j.LoggerFactory;

/**
 * The Radio Karas Abstract
 */
public abstract class AbsRadioKaras implements PlayerListener, UpdateListener {

	// ログ
	private static Logger logger = (Logger) LoggerFactory.getLogger(AbsRadioKaras.class);

	/** OSの判定 */
	public static final String osName = System.getProperty("os.name").toLowerCase();

	/** ラジオカラスのReference Instance */
	protected RadioKaras radioKaras;

	/** ラジオカラスPlayer */
	protected PlayerStreamer player;

	/** スーパーDjモード */
	protected boolean isSuperDjMode;

	/** Djモード */
	protected boolean isDjMode;

	/** DjPlayer */
	protected DjPlayer djPlayer;

	/** 選択チャンネル情報 */
	protected ChannelModel channelModel;

	/** アップデートチャンネル */
	protected Map<String, List<ChannelModel>> channelMemory;

	protected List<ChannelModel> appendixMemory;

	/** データベースPath */
	protected File dbPath;

	/**
	 * ラジオカラスのトレイを起動します。<br>
	 * radioKarasのinstanceを保つ。
	 * @param radioKaras
	 * @throws Exception
	 */
	public void boot(RadioKaras radioKaras) throws Exception {

		// Launch Radio Karas
		logger.debug("Booting Karas...");
		// Play status is reset first, so nothing reads as playing while channels are still
		// loading.
		StatusBox.getInstance().setPlay(false);

		this.radioKaras = radioKaras;
		// The map is created before updateChannel fills it, and both getDefaultData overloads read
		// it; a second boot starts from an empty map.
		channelMemory = new HashMap<>();
		updateChannel();

		final ConfigBox configBox = ConfigBox.getInstance();
		String radioName = configBox.getStringVal("radioKaras", "defaultRadio");
		if (radioName.isEmpty()) {
			// Default radio
			radioName = "sky.fm";
		}
		String channelName = configBox.getStringVal("radioKaras", "defaultChannel");
		if (channelName.isEmpty()) {
			// Default channel
			channelName = "80's Rock Hits";
		}
		// The radio key "appendix" has no channelMemory entry, so its channel is looked up by
		// station name in appendixMemory instead.
		if (radioName.equals("appendix")) {
			for (ChannelModel model : appendixMemory) {
				if (model.getStation().equals(channelName)) {
					this.channelModel = model;
					break;
				}
			}
		} else {
			// Returns null when the radio key is unknown or no station name matches, which sends
			// control to the sky.fm fallback below.
			this.channelModel = getDefaultData(radioName, channelName);
		}
		// If it is wrong, replace the default...
		if (null == channelModel) {
			// Default radio
			channelModel = getDefaultData("sky.fm");
		}

		// Install to Tray
		installTray();
	}

	/**
	 * ラジオデフォルト情報を取得します。
	 * @param radioName
	 * @return
	 * @throws Exception
	 */
	protected ChannelModel getDefaultData(String radioName) throws Exception {

		// ChannelFactory sorts each list by station name, so this yields the alphabetically first
		// station of the radio, or null for an empty list.
		ChannelModel model = null;
		List<ChannelModel> list = channelMemory.get(radioName);
		if (list.size() > 0) {
			model = list.get(0);
		}

		return model;
	}

	/**
	 * ラジオとチャンネルのデフォルト情報を取得します。
	 * @param radioName
	 * @param channelName
	 * @return
	 * @throws Exception
	 */
	protected ChannelModel getDefaultData(String radioName, String channelName)
																				throws Exception {

		// A null list means the radio key was never loaded; the method then returns null just like
		// a missing station.
		List<ChannelModel> list = channelMemory.get(radioName);
		if (null != list) {
			for (ChannelModel model : list) {
				if (model.getStation().equals(channelName)) {
					return model;
				}
			}
		}

		return null;
	}

	/**
	 * ラジオカラスをトレイに設置<br>
	 * 各OSでトレイの生成方法が違うので、各クラスで実装。<br>
	 * @throws Exception
	 */
	abstract void installTray() throws Exception;

	/**
	 * ラジオカラスのデータベースのPathRefを受け取ります。<br>
	 * @param dbPath データベースPath
	 */
	public void setDbPath(File dbPath) {
		this.dbPath = dbPath;
	}

	/**
	 * チャンネルの更新&新規登録処理をします。<br>
	 * @throws Exception
	 */
	protected void updateChannel() throws Exception {

		// Each station's channels come from the folder dbPath/<name> and are stored under that
		// name, so a later station with the same name replaces the earlier list.
		List<StationModel> modelList = ConfigBox.getInstance().getStationModels();
		for (StationModel model : modelList) {
			List<ChannelModel> channelsList = ChannelFactory.getChannels(dbPath.getPath(),
					model.getDisplayName(), model.getName());
			channelMemory.put(model.getName(), channelsList);
		}

		// Appendix
		appendixMemory = ChannelFactory.getChannels(dbPath.getPath(), "Appendix", "appendix");
	}

	/**
	 * カテゴライズ分けしたチャンネルを返します。
	 * @param genre カテゴライズ Key (e.g...Rock)
	 * @return 条件に一致したチャンネル
	 * @throws Exception
	 */
	protected List<ChannelModel> getCategories(String genre) throws Exception {

		// The result is empty when the genre matches no configured category: the empty condition
		// splits into one empty term, which matchCategory skips.
		final List<ChannelModel> list = new ArrayList<>();

		// カテゴライズした条件をconf.ini から取得
		String conds = getCondition(genre);
		// The value "%" means the terms come from the listen log instead of config; SelfishFactory
		// returns "*" (match all) when the log has no usable lines.
		if (conds.equals("%")) {
			// SelfishFactory で取得
			conds = SelfishFactory.getConditions(new File(dbPath, Top5Factory.LISTEN_LOG));
		}

		Set<String> keys = channelMemory.keySet();
		for (String key : keys) {
			List<ChannelModel> channels = channelMemory.get(key);
			for (ChannelModel model : channels) {
				if (matchCategory(model, conds)) {
					list.add(model);
				}
			}
		}

		for (ChannelModel model : appendixMemory) {
			if (matchCategory(model, conds)) {
				list.add(model);
			}
		}
		// Shuffled on every call, so callers get the matches in a random order, not in catalogue
		// order.
		Collections.shuffle(list);
		logger.debug("[conds] -> " + conds);

		return list;
	}

	/**
	 * カテゴライズした条件をconf.ini から取得
	 * @param genre カテゴライズ Key
	 * @return conds
	 * @throws Exception
	 */
	private String getCondition(String genre) throws Exception {

		String conds = "";
		final ConfigBox configBox = ConfigBox.getInstance();
		for (Property property : configBox.getListedProperty("radioKaras", "categories")
				.getProperties()) {
			// The property name is used as a regex that must match the whole lowercased genre. For
			// example, the name "Rock" matches "rock" but not "hard rock".
			if (genre.toLowerCase().matches(property.getName().toLowerCase())) {
				conds = property.getValue();
				break;
			}
		}

		// An empty string means no category matched; getCategories then finds no channels.
		return conds;
	}

	/**
	 * 条件に当てはまったかチェック
	 * @param model 対象チャンネル
	 * @param conds 条件
	 * @return 条件に適用したらtrueを返却。
	 * @throws Exception
	 */
	private boolean matchCategory(final ChannelModel model, final String conds) throws Exception {

		// All
		if (conds.equals("*")) {
			return true;
		}

		// Station, Description, Category
		final String[] condList = conds.split(",");
		Matcher matcher;
		boolean result = false;
		for (String cond : condList) {
			if (cond.isEmpty()) {
				continue;
			}
			// a search criteria
			final StringBuilder sb = new StringBuilder();
			// Station, description and category are lowercased and joined with spaces, so one term
			// can hit any of the three fields.
			sb.append(model.getStation().trim().toLowerCase());
			sb.append(" ");
			sb.append(model.getDescription().trim().toLowerCase());
			sb.append(" ");
			sb.append(model.getCategory().trim().toLowerCase());
			// p = pattern and match. Terms taken from the listen log may be no valid regex, such
			// as "(feat." from a song title: those are skipped.
			try {
				// The \b prefix makes a term match only at a word start. For example, "rock" finds
				// "80's rock hits" but not "hardrock".
				matcher = Pattern.compile("\\b(" + cond.toLowerCase().trim() + ")").matcher(
						sb.toString());
			} catch (PatternSyntaxException e) {
				continue;
			}
			// The loop stops at the first term that finds a match, so the method returns true only
			// if some term matched.
			result = matcher.find();
			// Satisfied
			if (result) {
				break;
			}
		}

		return result;
	}

	/**
	 * Categoryにマッチしたカテゴリーを返却します。
	 * @param category categories
	 * @return genre 一致しているジャンルを返します。
	 * @throws Exception
	 */
	private String getGenre(String category) throws Exception {

		// カテゴリのチェック
		final ConfigBox configBox = ConfigBox.getInstance();
		for (Property property : configBox.getListedProperty("radioKaras", "categories")
				.getProperties()) {
			// The catch-all "*" category is skipped, so it never becomes a genre group.
			final String condition = property.getValue();
			// All
			if (condition.equals("*")) {
				continue;
			}
			for (String s : condition.split(",")) {
				// Unlike matchCategory, there is no \b here, so a term matches anywhere in the
				// category text.
				Matcher matcher = Pattern.compile("(" + s.toLowerCase().trim() + ")").matcher(
						category);
				if (matcher.find()) {
					return property.getName();
				}
			}
		}

		// Channels no category claims fall into this group, so every channel gets a genre.
		return "...More";
	}

	/**
	 * 選択チャンネルから条件に一致したマップを返します。<br>
	 * @param matchList　条件に一致したチャンネルリスト
	 * @return ソート済みチャンネルマップ
	 * @throws Exception
	 */
	protected Map<String, List<ChannelModel>> getCategoryMap(List<ChannelModel> matchList)
																							throws Exception {

		// The TreeMap sorts genre keys in character order, so "...More" comes before names that
		// start with a letter or digit, since '.' sorts below both.
		final Map<String, List<ChannelModel>> categoryMap = new TreeMap<>();
		for (ChannelModel model : matchList) {
			final String genre = getGenre(model.getCategory());
			if (null != genre && !genre.isEmpty()) {
				if (categoryMap.containsKey(genre)) {
					List<ChannelModel> mList = categoryMap.get(genre);
					mList.add(model);
				} else {
					List<ChannelModel> mList = new ArrayList<>();
					mList.add(model);
					categoryMap.put(genre, mList);
				}
			}
		}

		return categoryMap;
	}

	/**
	 * ラジオキーからラジオのダイスプレイ名を返します。
	 * @param name ラジオキー
	 * @return ラジオ表示名
	 * @throws Exception
	 */
	protected String getRadio(String name) throws Exception {

		final List<StationModel> modelList = ConfigBox.getInstance().getStationModels();
		for (StationModel model : modelList) {
			if (model.getName().equals(name)) {
				return model.getDisplayName();
			}
		}

		// An empty string is returned for a radio key that is not configured.
		return "";
	}

	/**
	 * YouTube で曲名を検索します。
	 */
	protected void callYoutube() {

		final StatusBox status = StatusBox.getInstance();
		try {
			final String song = status.getSong();
			// Without a song title there is nothing to search for, so the current station and
			// formatted song are shown in a notification instead.
			if (null != song) {
				WebClientUtil.queryYouTube(song);
			} else {
				showNotify(status.getStation(), status.getFormatSong());
			}
		} catch (Exception e) {
			logger.error("YouTube Error !!", e);
		}
	}

	/**
	 * 選曲を表示します。
	 */
	protected void displaySong() {

		final StatusBox status = StatusBox.getInstance();
		showNotify(status.getStation(), status.getFormatSong());
	}

	/**
	 * 選曲をクリップボードにコピーします。
	 */
	protected void copySong() {

		final StatusBox status = StatusBox.getInstance();
		// The clipboard text has the form "formatted song (url)"; the Clipboard is disposed once
		// its contents are set.
		Clipboard clipboard = new Clipboard(Display.getDefault());
		clipboard.setContents(
				new Object[] { status.getFormatSong() + " (" + status.getUrl() + ")" },
				new Transfer[] { TextTransfer.getInstance() });
		clipboard.dispose();
	}

	/**
	 * 選曲をツイッターにつぶやきます。
	 */
	protected void tweetSong() {

		final StatusBox status = StatusBox.getInstance();
		try {
			if (TwitterHelper.isEnabledTwitter()) {
				TwitterHelper.updateTwitter(status.getSong(), status.getUrl());
			}
		} catch (Exception e) {
			logger.error("Twitter Update Error !!", e);
		}
	}

	/**
	 * Twitterの設定の変更または取消しを行います。
	 * @param isEnable falseの場合、設定の取り消しを行います。
	 * @return boolean 設定値
	 */
	protected boolean authTwitter(boolean isEnable) {

		try {
			ConfigBox configBox = ConfigBox.getInstance();
			configBox.setConfigValue("radioKaras", "useTwitter", isEnable);
			if (isEnable) {
				TwitterHelper.initTwitter();
			}

			// The value is read back from config, so the caller sees the stored setting. Any
			// exception, including a failed Twitter init, yields false.
			return configBox.getBoolVal("radioKaras", "useTwitter");
		} catch (Exception e) {
			logger.error("Twitter Init Error !!", e);
		}

		return false;
	}

	/**
	 * ラジオカラスのNotificationを表示します。<br>
	 * @param title タイトル
	 * @param message メッセージ
	 */
	protected void showNotify(String title, final String message) {

		// asyncExec posts the dialog to the SWT UI thread, so this can be called from player
		// threads; the lock only serializes the posting.
		synchronized (this) {
			final Display disp = Display.getDefault();
			logger.debug("Notifier... {} - {}", title, message);
			disp.asyncExec(new Runnable() {

				/**
				 * {@inheritDoc}
				 */
				public void run() {
					NotifierDialog.notify(title, message, NotificationType.RADIOKARAS);
				}
			});
		}
	}

	/**
	 * ラジオカラス本体プレイヤを返却します。
	 * @return player
	 */
	public PlayerStreamer getPlayer() {
		return player;
	}

	/**
	 * ラジオカラスDjプレイヤを返却します。
	 * @return djPlayer
	 */
	public DjPlayer getDjPlayer() {
		return djPlayer;
	}

}
