/*
 * A TimerTask base for meter drawing, whose stop simply cancels it.
 */
package bl.radio.vu;

import java.util.TimerTask;

/**
 * VUメーターの描画タスク。stop でタスクを止めます。
 */
public abstract class VUMeterTask extends TimerTask {

	/**
	 * メーターを止めます。
	 */
	public void stop() {
		cancel();
	}
}
