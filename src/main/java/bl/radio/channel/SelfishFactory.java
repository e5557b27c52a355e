package bl.radio.channel;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * チャンネルなどの情報一式の選択を受け取り、分析した結果を文字列で返します。<br>
 */
public final class SelfishFactory {

	private SelfishFactory() {
	}

	/**
	 * 分析した結果の条件を返却します。<br>
	 * 優先順位：
	 * <ol>
	 * <li>最も最近聞いたもの</li>
	 * <li>最も、聞いている回数の多いもの</li>
	 * </ol>
	 * @param file 読みあさるログファイル
	 * @return コンマ区切りの条件、ログが無い場合は "*"
	 * @throws Exception
	 */
	public static String getConditions(File file) throws Exception {

		// ログ分析
		Map<String, ChannelModel> logListMap = ChannelFactory.getLoglist(file);
		// 空白の場合は全件の条件を返す。
		if (logListMap.size() == 0) {
			// No log entries means no preference, and "*" matches every channel.
			return "*";
		}

		// 聞いた「時間」で判断します。
		List<Map.Entry<String, ChannelModel>> list = new ArrayList<Map.Entry<String, ChannelModel>>(
				logListMap.entrySet());

		Collections.sort(list, new Comparator<Map.Entry<String, ChannelModel>>() {

			public int compare(Map.Entry<String, ChannelModel> entry0,
					Map.Entry<String, ChannelModel> entry1) {

				final ChannelModel mod0 = entry0.getValue();
				final ChannelModel mod1 = entry1.getValue();
				// The full listen time (date and clock) is compared, so the entry nearest to now,
				// the latest one, sorts first. Unparseable times compare equal.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				try {
					Date now = new Date();
					Date date0 = sdf.parse(mod0.getListenTime());
					Date date1 = sdf.parse(mod1.getListenTime());
					if ((Math.abs(now.getTime() - date0.getTime())) > (Math.abs(now.getTime()
							- date1.getTime()))) {
						return 1;
					} else if ((Math.abs(now.getTime() - date0.getTime()) < (Math.abs(now.getTime()
							- date1.getTime())))) {
						return -1;
					}
				} catch (ParseException e) {
					// 解析できない場合は同順
				}

				return 0;
			}
		});

		// もし２時間以上前に聞いていた場合は、回数による選択
		ChannelModel model = list.get(0).getValue();
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date now = new Date();
		// 2時間の変換
		long term = 7200000;
		// More than 7200000 ms (2 h) either way switches to the most-heard channel. Example: at
		// 15:00, a latest listen at 12:30 the same day is 2.5 h away, so counts decide.
		Date date = sdf2.parse(model.getListenTime());
		if ((Math.abs(now.getTime() - date.getTime()) > term)) {
			List<ChannelModel> calculatedList = Top5Factory.getChannels(file);
			if (calculatedList.size() == 0) {
				return "*";
			}

			return parseConds(calculatedList.get(0));
		}

		return parseConds(model);
	}

	/**
	 * ChannelModelを分析しコンマ区切りの文字列にして返却します。<br>
	 * @param model 任意のチャンネルモデル
	 * @return 文字列
	 */
	private static String parseConds(ChannelModel model) {

		// 重複を省いて返却。
		List<String> condList = new ArrayList<String>();

		// Station and description split on spaces; category also splits on commas and pipes.
		// Duplicates are dropped by an exact, case-sensitive compare.
		for (String cond : model.getStation().split(" ")) {
			if (cond.trim().isEmpty()) {
				continue;
			}
			if (!condList.contains(cond)) {
				condList.add(cond);
			}
		}
		for (String cond : model.getDescription().split(" ")) {
			if (cond.trim().isEmpty()) {
				continue;
			}
			if (!condList.contains(cond)) {
				condList.add(cond);
			}
		}
		for (String cond : model.getCategory().split("[ ,|]")) {
			if (cond.trim().isEmpty()) {
				continue;
			}
			if (!condList.contains(cond)) {
				condList.add(cond);
			}
		}

		final StringBuilder sb = new StringBuilder();
		for (String cond : condList) {
			if (cond.trim().isEmpty()) {
				continue;
			}
			sb.append(cond);
			sb.append(",");
		}

		// Drops the trailing comma. Example: "Rock Hits", "Classic Rock" and "rock|pop" give
		// "Rock,Hits,Classic,rock,pop". With no terms, a length of -1 makes left return "".
		return StringUtils.left(sb.toString(), sb.length() - 1);
	}

}
