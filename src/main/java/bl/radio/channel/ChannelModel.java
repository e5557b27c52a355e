/*
 * A mutable record for one channel. The radio name is fixed at construction, and the readers fill
 * in the rest through setters. getTitle joins the radio and the station into the key for the
 * listen log. clone makes a shallow copy, so both copies share the same URL list object until one
 * of them calls setUrls.
 */
package bl.radio.channel;

import java.util.List;

/**
 * チャンネル情報。
 */
public class ChannelModel implements Cloneable {

	/** ラジオの表示名 */
	private final String radio;

	/**
	 * Saved as defaultRadio in conf.ini when the channel is played.
	 */
	private String radioKey;

	private String station;

	private String description;

	private String category;

	/**
	 * The order is the play order. play replaces it with the list sorted by response.
	 */
	private List<String> urls;

	/** .db ファイル名 */
	private String rawName;

	/** 聴取時刻 (yyyy/MM/dd HH:mm:ss) */
	private String listenTime;

	/** 聴取回数 */
	private int count;

	public ChannelModel(String radio) {
		this.radio = radio;
	}

	public String getRadio() {
		return radio;
	}

	public String getRadioKey() {
		return radioKey;
	}

	public void setRadioKey(String radioKey) {
		this.radioKey = radioKey;
	}

	public String getStation() {
		return station;
	}

	public void setStation(String station) {
		this.station = station;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public List<String> getUrls() {
		return urls;
	}

	public void setUrls(List<String> urls) {
		this.urls = urls;
	}

	public String getRawName() {
		return rawName;
	}

	public void setRawName(String rawName) {
		this.rawName = rawName;
	}

	public String getListenTime() {
		return listenTime;
	}

	public void setListenTime(String listenTime) {
		this.listenTime = listenTime;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * ログをまとめるキー (ラジオと局) を返します。
	 * @return タイトル
	 */
	public String getTitle() {
		// For example, radio "A" and station "B" give "A - B".
		return radio + " - " + station;
	}

	/**
	 * 同じ項目を持つ別のモデルを返します。DJモードではストリームごとに渡します。
	 * @return 写し
	 */
	@Override
	public ChannelModel clone() {
		try {
			// Object.clone copies the fields, but the URL list is shared and not copied.
			return (ChannelModel) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
