package bl.radio.config;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * メッセージ (bl/radio/config/messages.properties) を返却します。
 */
public final class MessageFactory {

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("bl.radio.config.messages");

	private MessageFactory() {
	}

	/**
	 * メッセージを返します。
	 * @param key キー
	 * @return メッセージ
	 */
	public static String getMessage(String key) {
		return BUNDLE.getString(key);
	}

	/**
	 * 引数を埋め込んだメッセージを返します。
	 * @param key キー
	 * @param args 引数
	 * @return メッセージ
	 */
	public static String getFormatMessage(String key, Object... args) {
		return MessageFormat.format(getMessage(key), args);
	}
}
