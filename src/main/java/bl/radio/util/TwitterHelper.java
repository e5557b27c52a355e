/*
 * Holds the Twitter settings in the [radioKaras] section of conf.ini through ConfigBox.
 * initTwitter runs the PIN flow: it gets a request token, opens the authorization page, asks for
 * the PIN and stores the access token and secret. update builds a client from the consumer key and
 * the stored tokens and posts text. isEnabledTwitter gates the menu and the sleep message. Every
 * call reads the settings fresh, so changes take effect on the next call.
 */
package bl.radio.util;

import bl.radio.ConfigBox;
import bl.radio.config.MessageFactory;

import ch.qos.logback.classic.Logger;

import java.awt.Desktop;
import java.net.URI;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.slf4j.LoggerFactory;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter への投稿と OAuth (PIN) 認証を行います。<br>
 * トークンは conf.ini の [radioKaras] に保存します。接続先は twitter4j のシステムプロパティで変更できます。
 */
public final class TwitterHelper {

	private static Logger logger = (Logger) LoggerFactory.getLogger(TwitterHelper.class);

	/**
	 * Every key used here lives in this one conf.ini section.
	 */
	private static final String SECTION = "radioKaras";

	private TwitterHelper() {
	}

	/**
	 * Twitter 投稿が有効 (useTwitter が true でアクセストークンが保存済み) かを返します。
	 * @return boolean
	 */
	public static boolean isEnabledTwitter() {
		ConfigBox config = ConfigBox.getInstance();
		// All three conditions must hold. getStringVal returns "" for a missing key, so a missing
		// token counts as disabled.
		return config.getBoolVal(SECTION, "useTwitter")
				&& !config.getStringVal(SECTION, "twitterAccessToken").isEmpty()
				&& !config.getStringVal(SECTION, "twitterAccessTokenSecret").isEmpty();
	}

	/**
	 * ブラウザで認証ページを開き、入力された PIN でアクセストークンを取得して保存します。<br>
	 * 失敗 (キャンセルを含む) した場合は useTwitter を false にして保存します。UI スレッドから呼んでください。
	 * @throws Exception 設定の保存に失敗した場合
	 */
	public static void initTwitter() throws Exception {
		ConfigBox config = ConfigBox.getInstance();
		try {
			// The consumer key and secret come from conf.ini.
			Twitter twitter = getTwitter();
			RequestToken requestToken = twitter.getOAuthRequestToken();
			String url = requestToken.getAuthorizationURL();
			try {
				// Failing to open the browser is only logged. The URL is also put in the dialog
				// message so it can be opened by hand.
				Desktop.getDesktop().browse(new URI(url));
			} catch (Exception e) {
				logger.warn("Browser can not be opened: " + url, e);
			}
			InputDialog dialog = new InputDialog(Display.getDefault().getActiveShell(),
					MessageFactory.getMessage("Twitter.Auth.Title"),
					MessageFactory.getFormatMessage("Twitter.Auth.Message", url), "", null);
			// Cancelling throws into the outer catch, which turns useTwitter off.
			if (Window.OK != dialog.open()) {
				throw new IllegalStateException("Twitter authorization canceled");
			}
			// The PIN is trimmed so stray spaces from pasting do not break the exchange.
			AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, dialog.getValue().trim());
			config.setConfigValue(SECTION, "twitterAccessToken", accessToken.getToken());
			config.setConfigValue(SECTION, "twitterAccessTokenSecret", accessToken.getTokenSecret());
		} catch (Exception e) {
			logger.error("Twitter authorization failed", e);
			// Any failure in the flow turns useTwitter off. Tokens saved earlier are left in
			// place.
			config.setConfigValue(SECTION, "useTwitter", false);
		}
		// Saved after success and after failure alike. Only a save failure reaches the caller.
		config.saveConfig();
	}

	/**
	 * 曲名と URL を投稿します。
	 * @param song 曲名
	 * @param url URL
	 * @throws Exception
	 */
	public static void updateTwitter(String song, String url) throws Exception {
		// Formats the Twitter.Tweet message with the song as argument 0 and the URL as argument 1.
		update(MessageFactory.getFormatMessage("Twitter.Tweet", song, url));
	}

	/**
	 * スリープ終了時のおやすみメッセージを投稿します。Twitter が無効の場合は何もしません。
	 * @throws Exception
	 */
	public static void sleepingUpdateTwitter() throws Exception {
		if (isEnabledTwitter()) {
			update(MessageFactory.getMessage("Twitter.Sleep"));
		}
	}

	/**
	 * update does not check isEnabledTwitter itself. sleepingUpdateTwitter checks it, and
	 * updateTwitter does not.
	 */
	private static void update(String text) throws Exception {
		ConfigBox config = ConfigBox.getInstance();
		Twitter twitter = getTwitter();
		twitter.setOAuthAccessToken(new AccessToken(config.getStringVal(SECTION, "twitterAccessToken"),
				config.getStringVal(SECTION, "twitterAccessTokenSecret")));
		twitter.updateStatus(text);
		logger.debug("Tweet -> " + text);
	}

	private static Twitter getTwitter() {
		ConfigBox config = ConfigBox.getInstance();
		// A new client is built on every call, and nothing is cached between posts.
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(config.getStringVal(SECTION, "twitterConsumerKey"),
				config.getStringVal(SECTION, "twitterConsumerSecret"));
		return twitter;
	}
}
