/*
 * Ranks logged listens by play count and returns at most five. ChannelFactory.getLoglist reads
 * only "Normal" lines and merges same-title lines into one model with a count. The entries are
 * sorted by count, highest first, and the first five are copied into the result list. A missing or
 * empty log gives an empty list.
 */
package bl.radio.channel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 曲や局リストのTop5を返却します。<br>
 */
public final class Top5Factory {

	/** リスンログのファイル名 */
	public static final String LISTEN_LOG = "listen.log";

	private Top5Factory() {
	}

	/**
	 * チャンネルなどの情報一式を返却します。<br>
	 * ログファイルから読み込み、聞いた回数の多い順に最大5件のChannelModelのリストにして返します。
	 * @param file 読みあさるログファイル
	 * @return List<ChannelModel>
	 * @throws Exception
	 */
	public static List<ChannelModel> getChannels(File file) throws Exception {

		// ログ分析
		Map<String, ChannelModel> logListMap = ChannelFactory.getLoglist(file);

		// 空白の場合の空のリストを返す。
		final List<ChannelModel> list = new ArrayList<>();
		if (logListMap.size() == 0) {
			return list;
		}

		// 聞いている「回数」で判断します。
		List<Map.Entry<String, ChannelModel>> channelList = new ArrayList<Map.Entry<String, ChannelModel>>(
				logListMap.entrySet());

		// Descending by count, so for counts 3 and 7 the 7 comes first. Tied counts keep the
		// HashMap's iteration order, which is unspecified.
		Collections.sort(channelList, new Comparator<Map.Entry<String, ChannelModel>>() {

			public int compare(Map.Entry<String, ChannelModel> entry0,
					Map.Entry<String, ChannelModel> entry1) {

				final ChannelModel mod0 = entry0.getValue();
				final ChannelModel mod1 = entry1.getValue();
				if (mod0.getCount() < mod1.getCount()) {
					return 1;
				} else if (mod0.getCount() > mod1.getCount()) {
					return -1;
				} else {
					return 0;
				}
			}
		});

		// リストに再度落とす
		for (int i = 0; i < channelList.size(); i++) {
			Map.Entry<String, ChannelModel> entry = channelList.get(i);
			// まず5件までのレコード抽出をします。
			if (i >= 5) {
				break;
			}
			list.add(entry.getValue());
		}

		return list;
	}

}
