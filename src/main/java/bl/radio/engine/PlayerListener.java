package bl.radio.engine;

import bl.radio.engine.meta.MetaListener;

/**
 * プレイヤーの状態とメタデータを受け取るリスナー。
 */
public interface PlayerListener extends MetaListener {

	/**
	 * プレイヤーの状態を通知します。
	 * @param e イベント
	 */
	void notifyPlayer(PlayerEvent e);
}
