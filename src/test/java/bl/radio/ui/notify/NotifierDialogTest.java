/*
 * Checks that NotifierDialog.notify still works after an earlier popup's shell was disposed from
 * outside while a newer popup was open.
 */
package bl.radio.ui.notify;

import java.lang.reflect.Field;

import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class NotifierDialogTest {

	@Test
	public void popupDisposedWithItsParentLeavesTheStack() throws Exception {
		// Read right after the first notify, the private static _shell gives that popup's shell.
		Field newest = NotifierDialog.class.getDeclaredField("_shell");
		newest.setAccessible(true);
		NotifierDialog.notify("1", "first", NotificationType.RADIOKARAS);
		Shell first = (Shell) newest.get(null);
		NotifierDialog.notify("2", "second", NotificationType.RADIOKARAS);
		first.dispose();
		NotifierDialog.notify("3", "third", NotificationType.RADIOKARAS);
	}
}
