/*
 * Runs the sleep-timer shutdown on a timer thread. It resets StatusBox's last operation and sends
 * a Twitter update, then does the rest on the SWT UI thread: it saves the config, fades out and
 * stops whatever is playing, plays sleep.mp3 with a rising volume until it ends, and exits the
 * JVM. RadioKaras supplies either one PlayerStreamer or a DjPlayer whose streamers are faded one
 * after another.
 */
package bl.radio.task;

import bl.radio.ConfigBox;
import bl.radio.DjPlayer;
import bl.radio.RadioKaras;
import bl.radio.StatusBox;
import bl.radio.engine.PlayerStreamer;
import bl.radio.util.TwitterHelper;

import ch.qos.logback.classic.Logger;

import java.io.File;
import java.util.LinkedList;
import java.util.TimerTask;

import org.eclipse.swt.widgets.Display;
import org.slf4j.LoggerFactory;

import uk.co.caprica.vlcj.player.MediaPlayerFactory;
import uk.co.caprica.vlcj.player.headless.HeadlessMediaPlayer;

public class ShutDownTask extends TimerTask {
    private static Logger logger = (Logger) LoggerFactory.getLogger(ShutDownTask.class);

    private RadioKaras rk;

    public ShutDownTask(RadioKaras rk) {
        this.rk = rk;
    }

    @Override
    public void run() {
        logger.debug("Shut down timer function. Now!");

        StatusBox.getInstance().resetLastedOperation();
        // A failure here is swallowed so the shutdown still goes ahead.
        try {
            TwitterHelper.sleepingUpdateTwitter();
        } catch (Exception e) {
            // ignore
        }

        Display display = Display.getDefault();
        // syncExec keeps this timer thread waiting while the block runs on the UI thread; the
        // block ends in System.exit, so control does not come back here.
        display.syncExec(new Runnable() {
            @Override
            public void run() {
                ConfigBox box = null;
                // The config is saved before any fading, so settings are written even if a later
                // step throws.
                try {
                    box = ConfigBox.getInstance();
                    box.saveConfig();
                } catch (Exception e) {
                    // ignore
                }

                // A single PlayerStreamer takes priority; only when it is null are the DjPlayer's
                // streamers faded, each taking its own few seconds.
                PlayerStreamer playerStreamer = rk.getPlayer();
                if (playerStreamer != null) {
                    fadeOut(playerStreamer);
                } else {
                    DjPlayer djPlayer = rk.getDjPlayer();
                    if (djPlayer != null) {
                        LinkedList<PlayerStreamer> streamers = djPlayer.getPlayerStreamers();
                        if (streamers != null) {
                            for (PlayerStreamer streamer : streamers) {
                                fadeOut(streamer);
                            }
                        }
                    }
                }

                try {
                    MediaPlayerFactory mediaPlayerFactory = box.getMediaPlayerFactory();
                    HeadlessMediaPlayer mediaPlayer = mediaPlayerFactory.newHeadlessMediaPlayer();

                    int vol = 0;
                    mediaPlayer.setVolume(vol);
                    mediaPlayer.playMedia(new File(box.getApplicationPath(), "sleep.mp3").getPath());

                    // Volume rises by 5 every 300 ms, so 5 through 80 are set. Then 85 passes 80
                    // and breaks the loop at i = 16, giving about 4.8 s of fade-in.
                    for (int i = 0; i < 50; i++) {
                        vol += 5;
                        if (vol > 80) {
                            break;
                        }
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                        }
                        mediaPlayer.setVolume(vol);
                    }

                    // Polls every 500 ms until the file finishes, then releases the player before
                    // its factory.
                    while (mediaPlayer.isPlaying()) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                    }
                    mediaPlayer.release();
                    mediaPlayerFactory.release();
                } catch (Exception e) {
                    logger.warn("Sleep Timer Error!!", e);
                } finally {
                    // The exit happens whether the sleep sound played or threw.
                    System.exit(0);
                }
            }
        });
    }

    /**
     * Lowers the volume by 5 every 300 ms, then stops the streamer. From 100 it sets 95 down to
     * 15, and 10 ends the loop, so 17 steps take about 5.1 s. A start of 15 or less stops at once.
     * The volume is set only while isPlay is true, but stop is called in every case.
     */
    private void fadeOut(PlayerStreamer playerStreamer) {
        int vol = playerStreamer.getVolume();
        for (int i = 0; i < 50; i++) {
            vol -= 5;
            if (vol <= 10) {
                break;
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            if (playerStreamer != null && playerStreamer.isPlay()) {
                playerStreamer.setVolume(vol);
            }
        }
        if (playerStreamer != null) {
            playerStreamer.stop();
        }
    }
}
