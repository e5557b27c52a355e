/*
 * Each run takes the oldest streamer and the oldest timer from the two shared lists. It steps the
 * streamer's volume down by 5 every 100 ms while it plays, then stops the streamer and cancels
 * that timer.
 */
package bl.radio.task;

import bl.radio.engine.PlayerStreamer;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * DJモードで一番古いストリーマーの音量を下げて停止し、一番古いタイマーを止めて外します。
 */
public class FeadOutTask extends TimerTask {

	private final LinkedList<PlayerStreamer> msList;

	private final LinkedList<Timer> timerList;

	public FeadOutTask(LinkedList<PlayerStreamer> msList, LinkedList<Timer> timerList) {
		this.msList = msList;
		this.timerList = timerList;
	}

	/* (非 Javadoc)
	 * @see java.util.TimerTask#run()
	 */
	@Override
	public void run() {
		// poll returns null on an empty list, so an extra run does nothing to the streamer.
		PlayerStreamer ms = msList.poll();
		if (null != ms) {
			try {
				// 再生していないストリーマーのプレイヤーは解放済みなので触りません。
				int vol = ms.isPlay() ? ms.getVolume() : 0;
				// For example, volume 50 gives 45, 40 and so on down to 5, nine steps in about 900
				// ms. The loop ends early if the stream stops.
				while ((vol -= 5) > 0 && ms.isPlay()) {
					ms.setVolume(vol);
					Thread.sleep(100);
				}
			} catch (Exception e) {
				// 停止済みのプレイヤー
			}
			// stop runs even after an exception while fading.
			ms.stop();
		}
		Timer timer = timerList.poll();
		if (null != timer) {
			timer.cancel();
		}
	}
}
