/*
 * Keeps one SWT Color per RGB value, created on the default display. Entries are never removed, so
 * each color lives as long as the program.
 */
package bl.radio.ui.notify.cache;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * RGB ごとに1つの Color を保持します。
 */
public final class ColorCache {

	private static final Map<RGB, Color> COLORS = new HashMap<>();

	private ColorCache() {
	}

	public static Color getColor(int r, int g, int b) {
		// RGB has value equality, so equal components return the same Color.
		return COLORS.computeIfAbsent(new RGB(r, g, b), rgb -> new Color(Display.getDefault(), rgb));
	}
}
