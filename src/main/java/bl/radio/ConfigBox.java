package bl.radio;

import bl.radio.config.ListedProperty;
import bl.radio.config.Property;
import bl.radio.config.StationModel;

import ch.qos.logback.classic.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ini4j.Config;
import org.ini4j.Ini;
import org.ini4j.Profile.Section;
import org.slf4j.LoggerFactory;

import uk.co.caprica.vlcj.player.MediaPlayerFactory;

/**
 * ラジオカラスの設定 (conf.ini) を保持します。<br>
 * conf.ini はアプリケーションフォルダ (システムプロパティ radiokaras.home、無い場合はカレント) にあります。
 */
public final class ConfigBox {

	// ログ
	private static Logger logger = (Logger) LoggerFactory.getLogger(ConfigBox.class);

	/** 設定ファイル名 */
	public static final String CONFIG_FILE = "conf.ini";

	private static ConfigBox instance;

	private final File applicationPath;

	private final Ini ini;

	private MediaPlayerFactory mediaPlayerFactory;

	private ConfigBox() throws Exception {
		applicationPath = new File(System.getProperty("radiokaras.home", System.getProperty("user.dir")))
				.getAbsoluteFile();
		ini = new Ini();
		// 正規表現の条件をそのまま読み書きします。
		Config config = ini.getConfig().clone();
		config.setEscape(false);
		ini.setConfig(config);
		File file = new File(applicationPath, CONFIG_FILE);
		ini.setFile(file);
		if (file.exists()) {
			ini.load();
		}
		logger.debug("Config -> " + file);
	}

	/**
	 * ConfigBoxを返却します。
	 * @return ConfigBox
	 */
	public static synchronized ConfigBox getInstance() {
		if (null == instance) {
			try {
				instance = new ConfigBox();
			} catch (Exception e) {
				throw new IllegalStateException("conf.ini can not be read", e);
			}
		}
		return instance;
	}

	/**
	 * 設定値を返します。
	 * @param section セクション
	 * @param key キー
	 * @return 値、無い場合は ""
	 */
	public synchronized String getStringVal(String section, String key) {
		String value = ini.get(section, key);
		return null == value ? "" : value;
	}

	/**
	 * 設定値を boolean で返します。
	 * @param section セクション
	 * @param key キー
	 * @return 値が "true" の場合 true
	 */
	public boolean getBoolVal(String section, String key) {
		return Boolean.parseBoolean(getStringVal(section, key));
	}

	/**
	 * 設定値を変更します。保存は saveConfig で行います。
	 * @param section セクション
	 * @param key キー
	 * @param value 値
	 */
	public synchronized void setConfigValue(String section, String key, Object value) {
		ini.put(section, key, value);
	}

	/**
	 * 設定を conf.ini に保存します。
	 * @throws Exception
	 */
	public synchronized void saveConfig() throws Exception {
		ini.store();
	}

	/**
	 * 子セクション (例: [radioKaras/categories]) の一覧を記述順で返します。
	 * @param section セクション
	 * @param key 子セクション名
	 * @return ListedProperty
	 */
	public synchronized ListedProperty getListedProperty(String section, String key) {
		List<Property> list = new ArrayList<>();
		Section child = ini.get(section + "/" + key);
		if (null != child) {
			// entrySet は順序を保たないので、keySet の順に読みます。
			for (String name : child.keySet()) {
				list.add(new Property(name, child.get(name)));
			}
		}
		return new ListedProperty(list);
	}

	/**
	 * 局 ([radioKaras/stations]: キー = 表示名) の一覧を返します。
	 * @return List<StationModel>
	 */
	public List<StationModel> getStationModels() {
		List<StationModel> list = new ArrayList<>();
		for (Property property : getListedProperty("radioKaras", "stations").getProperties()) {
			list.add(new StationModel(property.getName(), property.getValue()));
		}
		return list;
	}

	/**
	 * 共有の MediaPlayerFactory を返します。
	 * @return MediaPlayerFactory
	 */
	public synchronized MediaPlayerFactory getMediaPlayerFactory() {
		if (null == mediaPlayerFactory) {
			mediaPlayerFactory = new MediaPlayerFactory("--no-video", "--quiet");
		}
		return mediaPlayerFactory;
	}

	/**
	 * アプリケーションフォルダ (conf.ini, sleep.mp3, RadioKaras.sh) を返します。
	 * @return path
	 */
	public String getApplicationPath() {
		return applicationPath.getPath();
	}
}
