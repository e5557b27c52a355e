/*
 * Notification kinds with their icon paths. Each constant loads its Image once, on first use, and
 * reuses it.
 */
package bl.radio.ui.notify;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * 通知の種類とそのアイコン。
 */
public enum NotificationType {

	RADIOKARAS("/icon/1364800464_songbird_x32.png");

	private final String path;

	private Image image;

	NotificationType(String path) {
		this.path = path;
	}

	/**
	 * アイコンを返します (UIスレッドで呼びます)。
	 * @return Image
	 */
	public Image getImage() {
		// Loaded lazily on the default display. An IOException from closing the stream becomes an
		// IllegalStateException.
		if (null == image) {
			try (InputStream in = NotificationType.class.getResourceAsStream(path)) {
				image = new Image(Display.getDefault(), in);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return image;
	}
}
