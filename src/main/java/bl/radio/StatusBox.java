/*
 * Holds one shared record of the playback state: whether it is playing, the station, the song and
 * the first stream URL. RadioKaras sets it on code 1 and clears it on stop, and the notifications
 * read it back. The fields are plain, with no synchronization.
 */
package bl.radio;

import bl.radio.config.MessageFactory;

/**
 * 再生中の状態 (局、曲、URL) を保持します。
 */
public final class StatusBox {

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static final StatusBox instance = new StatusBox();

	private boolean isPlay;

	private String station;

	private String song;

	private String url;

	private StatusBox() {
	}

	/**
	 * StatusBoxを返却します。
	 * @return StatusBox
	 */
	public static StatusBox getInstance() {
		return instance;
	}

	public boolean isPlay() {
		return isPlay;
	}

	public void setPlay(boolean isPlay) {
		this.isPlay = isPlay;
	}

	public String getStation() {
		return station;
	}

	public void setStation(String station) {
		this.station = station;
	}

	public String getSong() {
		return song;
	}

	public void setSong(String song) {
		this.song = song;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * 表示用の曲名を返します。曲が無い場合は "曲なし" のメッセージです。
	 * @return 曲名
	 */
	public String getFormatSong() {
		// A null song or one of only spaces gives the NoSong message. Otherwise the trimmed song
		// is returned, so "  Song  " becomes "Song".
		if (null == song || song.trim().isEmpty()) {
			return MessageFactory.getMessage("Status.NoSong");
		}
		return song.trim();
	}

	/**
	 * 最後の操作 (再生中の曲) を取り消し、停止状態に戻します。
	 */
	public void resetLastedOperation() {
		// Only the play flag and the song are reset. The station and URL keep their last values.
		isPlay = false;
		song = null;
	}
}
