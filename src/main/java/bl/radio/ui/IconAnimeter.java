package bl.radio.ui;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TrayItem;

/**
 * Cycles a tray icon through images on a background thread and restores the default icon when
 * stopped.
 */
public class IconAnimeter {
    private static final String DEFAULT_IMAGE = "/icon/1364800464_songbird_x32.png";

    private String[] images;
    private volatile boolean doAnime;

    /** The thread that animates now; an older one ends when it sees another here. */
    private volatile Thread animator;

    public IconAnimeter(String[] images) {
        this.images = images;
    }

    /**
     * images needs at least one entry. Frame 0 is shown at once, then one frame per 100 ms,
     * wrapping back to 0. Each call starts a new thread, which replaces the one before.
     */
    public void startAnime(final TrayItem trayItem) {
        doAnime = true;
        setImage(trayItem, 0);
        final Thread thread = new Thread() {
            private int idx;

            @Override
            public void run() {
                while (doAnime && animator == this) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    // Checked again after the sleep, so the loop posts no further frame once it
                    // sees a stop here.
                    if (!doAnime || animator != this) {
                        break;
                    }
                    idx++;
                    if (images.length <= idx) {
                        idx = 0;
                    }
                    setImage(trayItem, idx);
                }

            }
        };
        animator = thread;
        thread.start();
    }

    public void stopAnime(final TrayItem trayItem) {
        doAnime = false;
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                Display display = Display.getDefault();
                try (InputStream in = getClass().getResourceAsStream(DEFAULT_IMAGE)) {
                    Image icon = new Image(display, in);
                    setIcon(trayItem, icon);
                } catch (IOException e) {
                    // ignore
                }
            }
        });
    }

    private void setImage(final TrayItem trayItem, final int index) {
        // Image loading and setImage run on the UI thread, since SWT requires widget access there.
        // A frame that arrives after stopAnime is dropped, so the default icon stays.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                if (!doAnime) {
                    return;
                }
                Display display = Display.getDefault();
                try (InputStream in = getClass().getResourceAsStream(images[index])) {
                    Image icon = new Image(display, in);
                    setIcon(trayItem, icon);
                } catch (IOException e) {
                    // ignore
                }
            }
        });
    }

    /**
     * Shows icon and disposes the image it replaces. A stop notice can still arrive after Exit has
     * disposed the tray item; its icon is then dropped.
     */
    private static void setIcon(TrayItem trayItem, Image icon) {
        if (trayItem.isDisposed()) {
            icon.dispose();
            return;
        }
        Image old = trayItem.getImage();
        trayItem.setImage(icon);
        if (old != null) {
            old.dispose();
        }
    }

    public boolean isDoAnime() {
        return doAnime;
    }
}
