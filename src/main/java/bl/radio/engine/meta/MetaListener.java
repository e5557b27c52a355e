package bl.radio.engine.meta;

/**
 * ICYメタデータ (曲名) を受け取るリスナー。
 */
public interface MetaListener {

	/**
	 * メタデータを通知します。
	 * @param e イベント
	 */
	void notifyMetadata(MetaEvent e);
}
