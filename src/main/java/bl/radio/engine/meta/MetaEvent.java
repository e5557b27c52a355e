/*
 * A metadata event carrying the song, host and channel. hasError is the only field that can change
 * after construction.
 */
package bl.radio.engine.meta;

import bl.radio.channel.ChannelModel;

/**
 * ICYメタデータのイベント。曲が取れない場合 song は null です。
 */
public class MetaEvent {

	private final String song;

	private final String host;

	private final ChannelModel channelModel;

	/**
	 * Set with setHasError. notifyMetadata drops events that have it set.
	 */
	private boolean hasError;

	public MetaEvent(String song, String host, ChannelModel channelModel) {
		this.song = song;
		this.host = host;
		this.channelModel = channelModel;
	}

	public String getSong() {
		return song;
	}

	public String getHost() {
		return host;
	}

	public ChannelModel getChannelModel() {
		return channelModel;
	}

	public boolean isHasError() {
		return hasError;
	}

	public void setHasError(boolean hasError) {
		this.hasError = hasError;
	}
}
