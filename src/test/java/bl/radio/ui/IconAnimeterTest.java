/*
 * Drives IconAnimeter on a real SWT tray item by pumping the display, then checks that replaced
 * frame images get disposed and that a late stop on a disposed item does not throw.
 */
package bl.radio.ui;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TrayItem;
import org.junit.Test;

public class IconAnimeterTest {

	/**
	 * Pumps events for ms milliseconds, sleeping 10 ms whenever none is pending, and records each
	 * image the item shows once.
	 */
	private static void dispatch(Display display, TrayItem item, List<Image> shown, long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
			if (null != item.getImage() && !shown.contains(item.getImage())) {
				shown.add(item.getImage());
			}
		}
	}

	@Test
	public void replacedTrayImagesAreDisposed() throws Exception {
		Display display = Display.getDefault();
		TrayItem item = new TrayItem(display.getSystemTray(), SWT.NONE);
		IconAnimeter anime = new IconAnimeter(new String[] { "/icon/anime_1.png", "/icon/anime_2.png" });
		List<Image> shown = new ArrayList<>();
		anime.startAnime(item);
		dispatch(display, item, shown, 1000);
		anime.stopAnime(item);
		dispatch(display, item, shown, 300);
		Image last = item.getImage();
		// Two frame files yielding more than three distinct images means frames are fresh Image
		// objects, not the same two reused.
		assertTrue(shown.size() > 3);
		for (Image image : shown) {
			// Only the image still on the item may be undisposed.
			assertEquals(image != last, image.isDisposed());
		}
		item.dispose();
		// A stop notice that arrives after Exit has disposed the tray item.
		anime.stopAnime(item);
		while (display.readAndDispatch()) {
		}
	}
}
