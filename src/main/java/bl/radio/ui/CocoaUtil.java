package bl.radio.ui;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.eclipse.swt.widgets.Shell;

/**
 * macOS (Cocoa) 専用: ダイアログをすべての Space に表示させます。<br>
 * Cocoa の SWT クラスは Linux のクラスパスに無いので、リフレクションで呼び出します。
 */
public final class CocoaUtil {

	/** NSWindowCollectionBehaviorCanJoinAllSpaces */
	private static final long CAN_JOIN_ALL_SPACES = 1;

	private CocoaUtil() {
	}

	public static void setCollectionBehavior(Shell shell) {
		try {
			Field field = Shell.class.getDeclaredField("window");
			field.setAccessible(true);
			Object window = field.get(shell);
			Method method = window.getClass().getMethod("setCollectionBehavior", long.class);
			method.invoke(window, CAN_JOIN_ALL_SPACES);
		} catch (Exception e) {
			// Cocoa 以外
		}
	}
}
