/*
 * A one-shot TimerTask that raises a player's volume in step increments every 100 ms, then sets
 * the exact target. When it ends, normally or by interrupt, it sets isFinish and cancels its own
 * timer.
 */
package bl.radio.task;

import java.util.Timer;
import java.util.TimerTask;

import uk.co.caprica.vlcj.player.MediaPlayer;

/**
 * 音量を 0 から distVolume まで step ずつ上げるフェードイン。終わるとタイマーを止めます。
 */
public class FeadInTask extends TimerTask {

	/** 上げる間隔 ms */
	private static final long INTERVAL = 100;

	private final MediaPlayer mediaPlayer;

	private final Timer timer;

	private final int step;

	private final int distVolume;

	private volatile boolean isFinish;

	public FeadInTask(MediaPlayer mediaPlayer, Timer timer, int step, int distVolume) {
		this.mediaPlayer = mediaPlayer;
		this.timer = timer;
		this.step = step;
		this.distVolume = distVolume;
	}

	/* (非 Javadoc)
	 * @see java.util.TimerTask#run()
	 */
	@Override
	public void run() {
		try {
			// For example, step 10 and target 55 give 10, 20, 30, 40 and 50, about 500 ms, and
			// then 55 below.
			for (int vol = step; vol < distVolume; vol += step) {
				mediaPlayer.setVolume(vol);
				Thread.sleep(INTERVAL);
			}
			mediaPlayer.setVolume(distVolume);
		} catch (InterruptedException e) {
		} finally {
			// In finally, so isFinish is set and the timer is cancelled even when the sleep is
			// interrupted.
			isFinish = true;
			timer.cancel();
		}
	}

	public boolean isFinish() {
		return isFinish;
	}
}
