package bl.radio;

import bl.radio.task.ShutDownTask;
import bl.radio.util.SystemUtil;

import org.eclipse.swt.widgets.Display;

public class ChildMain {

	public static void main(String[] args) {
		Display display = Display.getDefault();
		ConfigBox.getInstance().setConfigValue("radioKaras", "defaultChannel", args[0]);
		if (args[0].equals("reboot")) {
			SystemUtil.reboot();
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
