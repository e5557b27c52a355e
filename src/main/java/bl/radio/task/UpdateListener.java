package bl.radio.task;

/**
 * チャンネル更新を受け取るリスナー。
 */
public interface UpdateListener {
}
