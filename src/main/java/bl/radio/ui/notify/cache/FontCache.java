/*
 * Keeps one SWT Font per FontData, created on the default display. Entries are never removed, so
 * repeated requests reuse the same Font.
 */
package bl.radio.ui.notify.cache;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/**
 * FontData ごとに1つの Font を保持します。
 */
public final class FontCache {

	private static final Map<FontData, Font> FONTS = new HashMap<>();

	private FontCache() {
	}

	public static Font getFont(FontData fontData) {
		// Lookup uses FontData equality, so equal descriptions share one Font.
		return FONTS.computeIfAbsent(fontData, fd -> new Font(Display.getDefault(), fd));
	}
}
