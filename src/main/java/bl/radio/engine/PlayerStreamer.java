/*
 * Plays one radio channel through a headless vlcj media player and reports its progress to a
 * PlayerListener. The thread started on run() plays the channel's first URL in doPlay: it checks
 * that the stream answers, starts the media at volume 0, schedules a FeadInTask to raise it back
 * to the prior volume, then waits until stop() is called from another thread before stopping and
 * releasing the player. The vlcj callbacks turn the opening, playing, finished, stopped and error
 * events into numbered PlayerEvents, and turn artwork URL metadata changes into MetaEvents. The
 * volatile flags isPlay, isStopped and isStopNotified are how the play thread, stop callers and
 * the player's event thread coordinate.
 */
package bl.radio.engine;

import bl.radio.ConfigBox;
import bl.radio.channel.ChannelModel;
import bl.radio.config.MessageFactory;
import bl.radio.engine.meta.MetaEvent;
import bl.radio.task.FeadInTask;
import bl.radio.util.UrlHelper;
import bl.radio.util.WebClientUtil;
import bl.radio.vu.VUMeterTask;

import ch.qos.logback.classic.Logger;

import java.io.Serializable;
import java.util.Timer;

import org.slf4j.LoggerFactory;

import uk.co.caprica.vlcj.binding.internal.libvlc_media_t;
import uk.co.caprica.vlcj.binding.internal.libvlc_meta_t;
import uk.co.caprica.vlcj.player.MediaMeta;
import uk.co.caprica.vlcj.player.MediaPlayer;
import uk.co.caprica.vlcj.player.MediaPlayerEventListener;

/**
 * <p>
 * RadioPlayer実装クラス。
 * </p>
 *
 *
 */
public class PlayerStreamer implements MediaPlayerEventListener, Runnable, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The cast needs logback to be the SLF4J binding in use; any other binding makes class loading
	 * fail with a ClassCastException.
	 */
	private static Logger logger = (Logger)LoggerFactory.getLogger(PlayerStreamer.class);

	/**
	 * プレイヤー準備イベント.
	 */
	private PlayerListener listener;

	/**
	 * 放送の状態
	 */
	private boolean isDjMode;

	/**
	 * Set true only after startMedia succeeds, and cleared by stop() or by doPlay's finally; the
	 * keep-alive loop in doPlay polls it.
	 */
	private volatile boolean isPlay;

	/** stop が呼ばれた (再生開始前を含む) */
	private volatile boolean isStopped;

	/** stopped が停止の通知を送り終えた */
	private volatile boolean isStopNotified;

	/**
	 * Starts false in the constructor; while it is true, finished and stopped report code 8
	 * instead of 3 or 2.
	 */
	private boolean isSoundless;

	/**
	 * Each instance owns one native player, created in the constructor and released at the end of
	 * doPlay; after a failed start it is set to null.
	 */
	private MediaPlayer audioPlayer;


    /**
     * コンストラクター<br/>
     * プレイヤー準備イベントの登録のみ行う。
     * @param channel
     * @param listener
     */
    public PlayerStreamer(ChannelModel channel, PlayerListener listener)throws Exception {
    	// Delegates with DJ mode off.
    	this(channel, listener, false);
    }

    /**
     * @param channelModel
     * @param listener
     * @param isDjMode
     * @throws Exception
     */
    public PlayerStreamer(ChannelModel channelModel, PlayerListener listener, boolean isDjMode)throws Exception {
    	this.channelModel = channelModel;
        this.listener = listener;
        this.isDjMode = isDjMode;

        this.isSoundless = false;
        this.audioPlayer = ConfigBox.getInstance().getMediaPlayerFactory().newHeadlessMediaPlayer();

        // Registering here means that vlcj callbacks can reach this object as soon as doPlay
        // starts the media.
        this.audioPlayer.addMediaPlayerEventListener(this);
    }

    public boolean isSoundless() {
        return isSoundless;
	}

	/**
	 * Its first URL serves both as the play URL and as the metadata host; an empty URL list makes
	 * run() throw IndexOutOfBoundsException, which is only logged.
	 */
	private ChannelModel channelModel;

	private VUMeterTask meter;

	/* (非 Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		try {
			// Only the first URL is tried; exceptions are logged and not passed to the listener.
			this.doPlay(channelModel.getUrls().get(0));
		} catch (Exception e) {
			logger.error(MessageFactory.getMessage("Error.PlayThread"), e);
		}
	}

	/**
     * プレイスレッド
     */
    private void doPlay(String url)throws Exception{

		this.isPlay = false;
		logger.debug("Play start...");
		try {
			// URLの生存確認
		    UrlHelper param = new UrlHelper(url);
		    // An unreachable stream is reported as code -1; the finally block still stops and
		    // releases the player.
		    if(!WebClientUtil.chkStream(param)) {
		        listener.notifyPlayer(new PlayerEvent(this.channelModel, false, isDjMode, -1));
		        return;
		    }

		    // フェードイン
            int distVolume = audioPlayer.getVolume();
            audioPlayer.setVolume(0); // 初期は0

            // 再生開始
            boolean ret = audioPlayer.startMedia(url);
            // On a failed start the player is released and nulled here, so the finally block skips
            // stop and release; the listener gets no event on this path.
            if(!ret) {
	    		this.isPlay = false;
            	logger.error(MessageFactory.getMessage("Error.PlayThread"));
                audioPlayer.release();
                audioPlayer = null;
            	return;
        	}else{
        		this.isPlay = true;
        	}

            // フェードイン開始
            Timer timer = new Timer("start.timer");
            FeadInTask task = null;
            // DJ mode passes 10 to the task and first runs it after 200 ms; otherwise it passes 20
            // and first runs it after 50 ms.
            if(isDjMode){
            	task = new FeadInTask(audioPlayer, timer, 10, distVolume);
                timer.schedule(task, 200);
            }else{
            	task = new FeadInTask(audioPlayer, timer, 20, distVolume);
                timer.schedule(task, 50);
            }

			// Playスレッドを維持 (再生開始前に stop された場合もここで終わります)
			while(this.isPlay && !this.isStopped) {
				try {
					// The 500 ms sleep means a stop is noticed within about half a second;
					// interrupts are ignored and the loop keeps polling.
					Thread.sleep(500);
				} catch (InterruptedException ie) {;}
			}

			// フェードイン完了まで待つ
			while(!task.isFinish()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {;}
			}


		} finally {
			// Runs on every exit, including the early returns, so isPlay always ends false.
			this.isPlay = false;
			if(this.audioPlayer != null) {
				this.audioPlayer.stop();
				// libvlc sends the stopped event from inside stop(), and release drops the events not
				// yet delivered, so the release waits (2 s at most) for stopped to send its notice.
				for(int i = 0; i < 20 && !this.isStopNotified; i++) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ie) {;}
				}
				this.audioPlayer.release();
			}
			if(meter != null)
				meter.stop();
			System.gc();
		}
    }

	/**
     * 再生中動画の停止
     */
    public void stop(){
        // isStopped is set first so the keep-alive loop also ends when stop comes before
        // startMedia has set isPlay. If nothing is playing, the listener gets code 2 from here.
        this.isStopped = true;
        if(this.isPlay)
        	this.isPlay = false;
        else
        	listener.notifyPlayer(new PlayerEvent(this.channelModel, false, isDjMode, 2));
    }

    /**
     * ボリューム設定<br>
     * @param value
     */
    public void setVolume(int value) {
    	this.audioPlayer.setVolume(value);
    }

    /**
     * ボリューム取得
     * @return
     */
    public int getVolume() {
        return this.audioPlayer.getVolume();
    }

    /**
     * 再生実行中判定
     * @return
     */
    public boolean isPlay() {
    	return this.isPlay;
    }

	@Override
	public void backward(MediaPlayer mediaPlayer) {

	}

	@Override
	public void buffering(MediaPlayer mediaPlayer, float newCache) {

	}

	@Override
	public void endOfSubItems(MediaPlayer mediaPlayer) {

	}

	@Override
	public void error(MediaPlayer mediaPlayer) {
		// stop() ends doPlay's wait first; when isPlay was already false the listener receives
		// code 2 and then -1.
		stop();
		logger.error("Failed to play media");
		listener.notifyPlayer(new PlayerEvent(this.channelModel, false, this.isDjMode, -1));
	}

	@Override
	public void finished(MediaPlayer mediaPlayer) {
		if(this.isSoundless) {
			listener.notifyPlayer(new PlayerEvent(this.channelModel, false, isDjMode, 8));
		}else{
			listener.notifyPlayer(new PlayerEvent(this.channelModel, false, isDjMode, 3));
		}
	}

	@Override
	public void forward(MediaPlayer mediaPlayer) {

	}

	@Override
	public void lengthChanged(MediaPlayer mediaPlayer, long newLength) {

	}

	@Override
	public void mediaChanged(MediaPlayer mediaPlayer, libvlc_media_t media,
			String mrl) {

	}

	@Override
	public void mediaDurationChanged(MediaPlayer mediaPlayer, long newDuration) {

	}

	@Override
	public void mediaFreed(MediaPlayer mediaPlayer) {

	}

	@Override
	public void mediaMetaChanged(MediaPlayer mediaPlayer, int metaType) {
		// Only the artwork URL meta type (15) is handled. The first channel URL is reported as the host.
		if(metaType == libvlc_meta_t.libvlc_meta_ArtworkURL.intValue()) {
			// A null now-playing value sends no event.
			MediaMeta meta = mediaPlayer.getMediaMeta();
			if(meta.getNowPlaying() != null) {
				String metaHost = this.channelModel.getUrls().get(0);
				listener.notifyMetadata(new MetaEvent(meta.getNowPlaying(), metaHost, this.channelModel));
			}
		}
	}

	@Override
	public void mediaParsedChanged(MediaPlayer mediaPlayer, int newStatus) {

	}

	@Override
	public void mediaStateChanged(MediaPlayer mediaPlayer, int newState) {

	}

	@Override
	public void mediaSubItemAdded(MediaPlayer mediaPlayer,
			libvlc_media_t subItem) {

	}

	@Override
	public void newMedia(MediaPlayer mediaPlayer) {

	}

	@Override
	public void opening(MediaPlayer mediaPlayer) {
		// opening sends code 0 and playing sends code 1, both with the second argument true; every
		// other event here passes false.
		listener.notifyPlayer(new PlayerEvent(this.channelModel, true, this.isDjMode, 0));
	}

	@Override
	public void pausableChanged(MediaPlayer mediaPlayer, int newPausable) {

	}

	@Override
	public void paused(MediaPlayer mediaPlayer) {

	}

	@Override
	public void playing(MediaPlayer mediaPlayer) {
		listener.notifyPlayer(new PlayerEvent(this.channelModel, true, this.isDjMode, 1));
	}

	@Override
	public void positionChanged(MediaPlayer mediaPlayer, float newPosition) {

	}

	@Override
	public void seekableChanged(MediaPlayer mediaPlayer, int newSeekable) {

	}

	@Override
	public void snapshotTaken(MediaPlayer mediaPlayer, String filename) {

	}

	@Override
	public void stopped(MediaPlayer mediaPlayer) {
		// Code 8 is sent in soundless mode, code 2 otherwise. doPlay releases the player after its
		// stop() has returned, since libvlc sends this event from inside that stop.
		if(this.isSoundless) {
			listener.notifyPlayer(new PlayerEvent(this.channelModel, false, isDjMode, 8));
		}else{
			listener.notifyPlayer(new PlayerEvent(this.channelModel, false, isDjMode, 2));
		}
		// Set after the notice is sent, which ends the wait loop before the release in doPlay.
		this.isStopNotified = true;
	}

	@Override
	public void subItemFinished(MediaPlayer mediaPlayer, int subItemIndex) {

	}

	@Override
	public void subItemPlayed(MediaPlayer mediaPlayer, int subItemIndex) {

	}

	@Override
	public void timeChanged(MediaPlayer mediaPlayer, long newTime) {

	}

	@Override
	public void titleChanged(MediaPlayer mediaPlayer, int newTitle) {

	}

	@Override
	public void videoOutput(MediaPlayer mediaPlayer, int newCount) {
		mediaPlayer.setVolume(mediaPlayer.getVolume());
	}

}
