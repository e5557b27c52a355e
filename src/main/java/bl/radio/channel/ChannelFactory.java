package bl.radio.channel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ChannelFactory
 */
public final class ChannelFactory {

	private ChannelFactory() {
	}

	/**
	 * チャンネルなどの情報一式を返却します。<br>
	 * 選択されたチャンネルごとにファイルから読み込み、ChannelModelのリストにして返します。
	 * @param path
	 * @param radioName
	 * @param dbName
	 * @return List<ChannelModel>
	 * @throws Exception
	 */
	public static List<ChannelModel> getChannels(String path, String radioName, String dbName)
																								throws Exception {

		// Each *.db file under path/dbName becomes one channel. A missing folder or no matching
		// files gives an empty list.
		List<ChannelModel> list = new ArrayList<>();
		File data = new File(path, dbName);
		File[] files = data.listFiles(ChannelFactory.getFileExtensionFilter(".db"));

		// ファイルが無い場合
		if (null == files || files.length == 0) {
			// ignore
			return list;
		}

		// まず、ファイルの件数分だけループ処理
		for (File file : files) {
			// radioName is the display name; dbName becomes the radio key.
			ChannelModel model = new ChannelModel(radioName);
			model.setRadioKey(dbName);
			try (FileInputStream fis = new FileInputStream(file);
					InputStreamReader ir = new InputStreamReader(fis, "UTF-8");
					BufferedReader br = new BufferedReader(ir);) {

				String line;
				int count = 0;
				List<String> urls = new ArrayList<String>();

				// ファイルを行単位で読み込む
				while (null != (line = br.readLine())) {

					// In each UTF-8 file, the first line is the station, the second the
					// description and the third the category. Every later line is a stream URL.
					switch (count) {
					case 0:
						model.setStation(line);
						break;
					case 1:
						model.setDescription(line);
						break;
					case 2:
						model.setCategory(line);
						break;
					default:
						urls.add(line);
						break;
					}
					count++;
				}
				model.setUrls(urls);
				model.setRawName(file.getName());
			}
			list.add(model);
		}

		// Sort (局名順)
		Collections.sort(list, new Comparator<ChannelModel>() {

			/**
			 * {@inheritDoc}
			 */
			public int compare(ChannelModel mod0, ChannelModel mod1) {

				// Ordered by station with String.compareTo, so uppercase sorts before lowercase.
				if ((mod0.getStation().compareTo(mod1.getStation())) > 0) {
					return 1;
				} else if ((mod0.getStation().compareTo(mod1.getStation())) < 0) {
					return -1;
				} else {
					return 0;
				}
			}
		});

		return list;
	}

	/**
	 * ファイルの取得。
	 * @param type .db ファイル
	 * @return FilenameFilter
	 */
	private static FilenameFilter getFileExtensionFilter(final String type) {

		return new FilenameFilter() {

			/**
			 * Extension Type のフィルターをかけます。<br>
			 * {@inheritDoc}
			 */
			public boolean accept(File dir, String name) {
				// The suffix match is case-sensitive, so ".DB" files are not listed.
				return name.endsWith(type);
			}
		};
	}

	/**
	 * Listen File を読み込み、Normalの行だけを Mapで返却します。<br>
	 * @param file ログファイル
	 * @return Map<String, ChannelModel>
	 * @throws Exception
	 */
	public static Map<String, ChannelModel> getLoglist(File file) throws Exception {

		return ChannelFactory.getLoglist(file, true);
	}

	/**
	 * Listen File を読み込み Mapで返却します。<br>
	 * 同じタイトルのものはまとめ、回数をカウントします。<br>
	 * @param file ログファイル
	 * @param isNormalOnly trueの場合、Normalの行だけを取得します。
	 * @return Map<String, ChannelModel>
	 * @throws Exception
	 */
	public static Map<String, ChannelModel> getLoglist(File file, boolean isNormalOnly) throws Exception {

		// A missing file gives an empty map.
		final Map<String, ChannelModel> map = new HashMap<>();
		// 配置してある場合のみマップを返却

		if (file.exists()) {
			try (FileInputStream fis = new FileInputStream(file);
					InputStreamReader ir = new InputStreamReader(fis, "UTF-8");
					BufferedReader br = new BufferedReader(ir);) {

				String line;
				// ファイルから１行ずつ読み込み、Mapに格納する。
				while (null != (line = br.readLine())) {
					// Line単位での処理
					if (null != line) {
						// 0 ... 聴取時刻
						// 1 ... Description
						// 2 ... Radio Key
						// 3 ... Radio Name
						// 4 ... Station
						// 5 ... Category
						// 6 ... URL
						// 7 ... Normal...
						String[] loglines = line.split("\t", -1);
						// A blank or short line has fewer than the seven columns read below.
						if (loglines.length < 7) {
							continue;
						}
						// Normalだけ取得します。
						if (isNormalOnly) {
							// With isNormalOnly, the eighth tab-separated column must be exactly
							// "Normal"; other lines are skipped.
							if (loglines.length > 7 && loglines[7].equals("Normal")) {
								setChannelModel(loglines, map);
							}
						} else {
							setChannelModel(loglines, map);
						}
					}
				}
			}
		}

		return map;
	}

	/**
	 * logList から、mapにチャンネルモデルをセットします。<br>
	 * @param loglines String String[]
	 * @param map java.util.Map
	 */
	private static void setChannelModel(String[] loglines, Map<String, ChannelModel> map) {

		// Fields come from fixed tab columns 0 to 6, and column 6 becomes the only URL.
		final ChannelModel model = new ChannelModel(loglines[3]);
		model.setListenTime(loglines[0]);
		model.setDescription(loglines[1]);
		model.setRadioKey(loglines[2]);
		model.setStation(loglines[4]);
		model.setCategory(loglines[5]);
		List<String> urls = new ArrayList<String>();
		urls.add(loglines[6]);
		model.setUrls(urls);
		// Lines with the same title merge. The first line's fields are kept, the count rises, and
		// the listen time becomes the later line's (the log is appended in time order).
		String keyTitle = model.getTitle();
		// マップにまだ存在していない場合新規登録
		if (!map.containsKey(keyTitle)) {
			// 初回
			model.setCount(1);
			map.put(keyTitle, model);
		} else {
			// Mapから取り出す。
			final ChannelModel oldModel = map.get(keyTitle);
			oldModel.setCount(oldModel.getCount() + 1);
			oldModel.setListenTime(model.getListenTime());
			map.put(keyTitle, oldModel);
		}
	}

}
