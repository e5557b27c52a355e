/*
 * An immutable player state event. The streamer passes the channel and code, with active and
 * DJ-mode flags, to PlayerListener.notifyPlayer, which branches on the code.
 */
package bl.radio.engine;

import bl.radio.channel.ChannelModel;

/**
 * プレイヤーの状態イベント。<br>
 * code: -1 接続不可・失敗, 0 開始中, 1 再生中, 2 停止, 3 終了, 6 DJモード停止, 8 無音
 */
public class PlayerEvent {

	private final ChannelModel channelModel;

	private final boolean active;

	private final boolean isDjMode;

	/**
	 * Takes one of the codes listed above. RadioKaras handles 0, 1, 6 and -1 separately and treats
	 * the others alike.
	 */
	private final int code;

	public PlayerEvent(ChannelModel channelModel, boolean active, boolean isDjMode, int code) {
		this.channelModel = channelModel;
		this.active = active;
		this.isDjMode = isDjMode;
		this.code = code;
	}

	public ChannelModel getChannelModel() {
		return channelModel;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isDjMode() {
		return isDjMode;
	}

	public int getCode() {
		return code;
	}
}
