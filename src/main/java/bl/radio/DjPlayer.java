/*
 * Runs the DJ rotation on its own thread: it shuffles a private copy of the channels and plays
 * them one after another. Each channel is started in a new PlayerStreamer thread and kept on air
 * for up to 180 s, or 12 s in super mode, or until it falls silent. A fade-out task is then
 * scheduled 5 s later, sharing the stream and timer lists. stop() may be called from another
 * thread: it clears the volatile flag, stops every stream, cancels every timer and notifies the
 * listener.
 */
package bl.radio;

import bl.radio.channel.ChannelModel;
import bl.radio.engine.PlayerEvent;
import bl.radio.engine.PlayerListener;
import bl.radio.engine.PlayerStreamer;
import bl.radio.task.FeadOutTask;

import ch.qos.logback.classic.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

/**
 * The Dj Player.<br>
 */
public class DjPlayer implements Runnable {

	// ログ
	private static Logger logger = (Logger) LoggerFactory.getLogger(DjPlayer.class);

	/** SEC 180s */
	private static final long ON_AIR_TERM_SEC = 180l;

	/** SEC 12s */
	private static final long ON_AIR_TERM_SEC_SUPER = 12l;
	/**
	 * Delay in seconds between the end of the on-air time and the run of the FeadOutTask.
	 */
	private static final int FADE_OUT = 5;

	private List<ChannelModel> list;
	private PlayerListener listener;
	private volatile boolean isPlay;
	private LinkedList<PlayerStreamer> msList;
	private LinkedList<Timer> timerList;

	/** 放送中間隔 */
	private long onAirTerm = ON_AIR_TERM_SEC;

	/**
	 * DjPlayer。<br>
	 * @param list
	 * @param listener
	 * @param isSuper
	 */
	public DjPlayer(List<ChannelModel> list, PlayerListener listener, boolean isSuper) {

		// Copied so that the shuffle in run() does not reorder the caller's list.
		this.list = new ArrayList<>(list);
		this.listener = listener;
		isPlay = true;
		if (isSuper) {
			logger.info("Super DJ Mode...");
			onAirTerm = ON_AIR_TERM_SEC_SUPER;
		}
	}

	/* (非 Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {

		// Both lists are created only here, so stop() before run() finds them null and skips them,
		// and getPlayerStreamers() returns null.
		msList = new LinkedList<>();
		timerList = new LinkedList<>();
		while (isPlay) {
			Collections.shuffle(list);
			for (ChannelModel channelModel : list) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				if (!isPlay) {
					break;
				}
				PlayerStreamer ms = null;
				try {
					// Each stream gets its own copy, so when a channel follows itself the old stream's stop
					// notice does not match the new stream's model.
					ms = new PlayerStreamer(channelModel.clone(), listener, true);
					msList.offer(ms);
					new Thread(ms).start();
					// Counts roughly one-second polls. With onAirTerm 180, the check fires on the
					// 181st poll, and the next channel starts about 0.5 s later while this stream
					// is still in msList.
					long term = 0;
					while (isPlay) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
						// A silent stream is stopped and removed from the tail, where it was just
						// added, and the next channel is tried at once.
						if (ms.isSoundless()) {
							ms.stop();
							msList.pollLast();
							break;
						}
						term++;
						if (term > onAirTerm) {
							Timer stopTimer = new Timer("stop.timer");
							timerList.add(stopTimer);
							stopTimer.schedule(new FeadOutTask(msList, timerList),
									TimeUnit.SECONDS.toMillis(FADE_OUT));

							break;
						}
					}
				} catch (Exception e) {
					logger.error("Dj Thread Error !", e);
				}
			}
		}
	}

	/**
	 * プレイヤーを停止します。
	 */
	public void stop() {

		isPlay = false;
		if (null != msList) {
			for (PlayerStreamer ms : msList) {
				if (null != ms) {
					ms.stop();
				}
			}
		}
		if (null != timerList) {
			for (Timer timer : timerList) {
				if (null != timer) {
					timer.cancel();
				}
			}
		}

		// 通知
		ChannelModel channelModel = new ChannelModel("DJ MODE");
		channelModel.setStation("DJ MODE");
		listener.notifyPlayer(new PlayerEvent(channelModel, false, true, 6));

	}

	/**
	 * プレイヤーを返却します。
	 * @return
	 */
	public LinkedList<PlayerStreamer> getPlayerStreamers() {
		return msList;
	}

}
