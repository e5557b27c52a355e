package bl.radio.ui.notify;

import bl.radio.ui.notify.cache.ColorCache;
import bl.radio.ui.notify.cache.FontCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Static popup notifications, stacked upward from the bottom-right of the first monitor. Each one
 * fades in, stays for DISPLAY_TIME ms, then fades out and is disposed. Call only on the UI thread,
 * since it creates shells and runs SWT timers.
 */
public class NotifierDialog {

	private static final int MIN_HEIGHT = 80;

	private static final int DISPLAY_TIME = 4500;
	private static final int FADE_TIMER = 50;

	private static final int FADE_IN_STEP = 30;
	private static final int FADE_OUT_STEP = 8;
	/**
	 * Fade-in goes 30, 60 … 210; the next step would give 240 > 225, so it is clamped to 225 after
	 * 8 ticks, about 400 ms. Fade-out goes from 225 down by 8 and reaches ≤ 0 after 29 ticks,
	 * about 1.45 s.
	 */
	private static final int FINAL_ALPHA = 225;

	private static Color _titleFgColor;
	private static Color _fgColor;
	private static Color _bgFgGradient;
	private static Color _bgBgGradient;
	private static Color _borderColor;

	private static List<Shell> _activeShells;
	private static Image _oldImage;

	private static Shell _shell;

	static {
		_titleFgColor = ColorCache.getColor(255, 128, 35);
		_fgColor = ColorCache.getColor(255, 255, 255);

		_bgFgGradient = ColorCache.getColor(33, 33, 33);
		_bgBgGradient = ColorCache.getColor(33, 33, 33);

		_borderColor = ColorCache.getColor(33, 33, 33);

		_activeShells = new ArrayList<Shell>();
	}

	public static void notify(String title, String message, NotificationType notificationType) {

		// NO_FOCUS and ON_TOP keep the popup above other windows without taking focus from them.
		// NO_TRIM removes the title bar.
		_shell = new Shell(Display.getDefault().getActiveShell(), SWT.NO_FOCUS | SWT.NO_TRIM | SWT.ON_TOP
				| SWT.TOOL);
		_shell.setLayout(new FillLayout());
		_shell.setForeground(_fgColor);
		_shell.setBackgroundMode(SWT.INHERIT_DEFAULT);

		_shell.setImage(NotificationType.RADIOKARAS.getImage());
		// Dispose shell from active shells.
		_shell.addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event event) {
				_activeShells.remove(event.widget);
			}
		});

		// Content composite. Holds all the other components of this popup
		Composite content = new Composite(_shell, SWT.TRANSPARENT);
		GridLayout contentLayout = new GridLayout(2, false);
		contentLayout.marginLeft = 5;
		contentLayout.marginTop = 0;
		contentLayout.marginRight = 5;
		contentLayout.marginBottom = 5;
		content.setLayout(contentLayout);

		// Draw gradient, border and background image.
		_shell.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event e) {
				try {
					Rectangle area = _shell.getClientArea();
					// The width is kept at least 1, since an SWT Image cannot be zero pixels wide.
					Image backgroundImage = new Image(Display.getDefault(), Math.max(1, area.width), area.height);

					GC gc = new GC(backgroundImage);

					gc.setForeground(_bgFgGradient);
					gc.setBackground(_bgBgGradient);
					gc.fillGradientRectangle(area.x, area.y, area.width, area.height, true);

					gc.setLineWidth(2);
					gc.setForeground(_borderColor);
					// With a 2 px line, insetting by 1 keeps the whole border inside the client
					// area.
					gc.drawRectangle(area.x + 1, area.y + 1, area.width - 2, area.height - 2);
					gc.dispose();

					// The previous image is disposed only after the new one is installed, so the
					// shell never points at a disposed image.
					_shell.setBackgroundImage(backgroundImage);

					// Remember the old image so we can dispose it when the shell
					// closes.
					if (_oldImage != null) {
						_oldImage.dispose();
					}
					_oldImage = backgroundImage;

				} catch (Exception ex) {
					// set background image is not critical end-goal so we don't rethrow
					ex.printStackTrace();
				}
			}
		});

		GC gc = new GC(_shell);
		String[] messageLines = message.split("\n");
		Point longestLine = null;
		int lineHeight = gc.stringExtent("X").y;
		for (String line : messageLines) {
			Point p = gc.stringExtent(line);
			if (longestLine == null) {
				longestLine = p;
			} else {
				if (p.x > longestLine.x) {
					longestLine = p;
				}
			}
		}

		gc.dispose();

		int messageBoxHeight = lineHeight * messageLines.length;

		CLabel image = new CLabel(content, SWT.NONE);
		image.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING));
		image.setImage(notificationType.getImage());

		CLabel label = new CLabel(content, SWT.NONE);
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER));
		label.setText(title);
		label.setForeground(_titleFgColor);
		FontData h1fd = label.getFont().getFontData()[0];
		h1fd.setStyle(SWT.BOLD);
		h1fd.height = 11;
		label.setFont(FontCache.getFont(h1fd));

		Label text = new Label(content, SWT.WRAP);

		FontData h2fd = text.getFont().getFontData()[0];
		h2fd.setStyle(SWT.BOLD);
		h2fd.height = 8;
		text.setFont(FontCache.getFont(h2fd));

		GridData textGridData = new GridData(GridData.FILL_BOTH);
		textGridData.horizontalSpan = 2;
		text.setLayoutData(textGridData);

		text.setForeground(_fgColor);
		text.setText(message);

		// The size is fixed at 350 × 80 whatever the message length; longer text wraps inside the
		// label.
		_shell.setSize(350, MIN_HEIGHT);

		// Position the shell above all existing shells, if any
		Rectangle rect = Display.getDefault().getMonitors()[0].getClientArea();
		// 352 = width 350 plus a 2 px gap from the right edge. The vertical position likewise
		// leaves 2 px below the 80 px height.
		int shellX = rect.x + rect.width - 352;
		int shellY = (rect.y + rect.height) - (MIN_HEIGHT + 2);

		// Shift all existing shells upwards to make room for this one
		if (!_activeShells.isEmpty()) {
			// Iterates over a copy because shells are removed from _activeShells inside the loop.
			List<Shell> copy = new ArrayList<Shell>(_activeShells);
			Collections.reverse(copy);
			for (Shell s : copy) {
				Point currentLocation = s.getLocation();
				// Each earlier popup moves up by 80 px. One whose new top would fall above y = 0
				// is removed and disposed.
				s.setLocation(currentLocation.x, currentLocation.y - MIN_HEIGHT);
				// No room for this shell, dispose it and remove it from the
				// active list.
				if (currentLocation.y - MIN_HEIGHT < 0) {
					_activeShells.remove(s);
					s.dispose();
				}
			}
		}

		_shell.setLocation(shellX, shellY);

		// Starts fully transparent so fadeIn ramps it up from invisible.
		_shell.setAlpha(0);
		_shell.setVisible(true);

		_activeShells.add(_shell);

		fadeIn(_shell);
	}

	/**
	 * Fade in the shell.
	 */
	private static void fadeIn(final Shell shell) {
		final Runnable fadeTask = new Runnable() {
			public void run() {
				try {
					// A pending timer can fire after the shell was disposed, for example after it
					// was pushed off the top by newer popups.
					if (shell == null || shell.isDisposed()) {
						return;
					}
					int alpha = shell.getAlpha();
					alpha = alpha + FADE_IN_STEP;
					if (alpha > FINAL_ALPHA) {
						shell.setAlpha(FINAL_ALPHA);
						startTimer(shell);
						return;
					}
					shell.setAlpha(alpha);
					Display.getDefault().timerExec(FADE_TIMER, this);
				}
				catch (Exception ex) {
					// ignore, we don't want to disturb workbench if the popup
					// throws an error.
					ex.printStackTrace();
				}
			}
		};

		Display.getDefault().timerExec(FADE_TIMER, fadeTask);
	}

	/**
	 * Start the timer for the shell. Once the timer expires the shell will fade out.
	 */
	private static void startTimer(final Shell shell) {

		final Runnable closeTask = new Runnable() {
			public void run() {
				try {
					if (shell == null || shell.isDisposed()) {
						return;
					}
					fadeOut(shell);
				} catch (Exception ex) {
					// ignore, we don't want to disturb workbench if the popup throws an error.
					ex.printStackTrace();
				}
			}
		};

		// The display timer starts only once fade-in has finished.
		Display.getDefault().timerExec(DISPLAY_TIME, closeTask);
	}

	/**
	 * Fade out and dispose the shell.
	 */
	private static void fadeOut(final Shell shell) {
		final Runnable fadeTask = new Runnable() {
			public void run() {
				try {
					if (shell == null || shell.isDisposed()) {
						return;
					}
					int alpha = shell.getAlpha();
					alpha = alpha - FADE_OUT_STEP;
					if (alpha <= 0) {
						shell.setAlpha(0);
						// Dispose the image stored, if any.
						if (_oldImage != null) {
							_oldImage.dispose();
						}
						shell.dispose();

						_activeShells.remove(shell);
						return;
					}
					shell.setAlpha(alpha);
					Display.getDefault().timerExec(FADE_TIMER, this);
				} catch (Exception ex) {
					ex.printStackTrace();
					// ignore, we don't want to disturb workbench if the popup throws an error.
				}
			}
		};

		Display.getDefault().timerExec(FADE_TIMER, fadeTask);
	}

}
