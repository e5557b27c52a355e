/*
 * Runs as the child JVM of SleepRebootTest and first stores its argument, which must be present,
 * as the default channel in ConfigBox. With "reboot" it calls the reboot helper. With "log" it
 * opens the listen-log dialog without blocking, closes it half a second later, saves the config
 * and exits with 0. Any mode but "log" then boots the application, runs ShutDownTask on another
 * thread and pumps SWT events in a loop that never ends on its own.
 */
package bl.radio;

import bl.radio.task.ShutDownTask;
import bl.radio.ui.ListenLoggerDialog;
import bl.radio.util.SystemUtil;

import java.lang.reflect.Method;

import org.eclipse.swt.widgets.Display;

public class ChildMain {

	public static void main(String[] args) throws Exception {
		Display display = Display.getDefault();
		ConfigBox.getInstance().setConfigValue("radioKaras", "defaultChannel", args[0]);
		if (args[0].equals("reboot")) {
			SystemUtil.reboot();
		}
		if (args[0].equals("log")) {
			ListenLoggerDialog dialog = new ListenLoggerDialog(null, System.getProperty("radiokaras.home"));
			dialog.setBlockOnOpen(false);
			dialog.open();
			// no events are read meanwhile, so a refresh that waits for this thread waits now
			Thread.sleep(500);
			// cancelPressed is protected, so reflection is used to close the dialog as its cancel
			// button would.
			Method close = ListenLoggerDialog.class.getDeclaredMethod("cancelPressed");
			close.setAccessible(true);
			close.invoke(dialog);
			ConfigBox.getInstance().saveConfig();
			System.exit(0);
		}
		RadioKaras rk = new RadioKaras();
		new Thread(() -> new ShutDownTask(rk).run()).start();
		while (true) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
}
