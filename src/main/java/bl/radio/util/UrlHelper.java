/*
 * Splits a stream URL into scheme, host, port and path with one regular expression. Missing parts
 * get defaults, and input that does not match throws MalformedURLException.
 */
package bl.radio.util;

import java.net.MalformedURLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ストリームURL (scheme://host[:port][/path]) を分解します。
 */
public class UrlHelper {

	/**
	 * The groups are the scheme, the host (with no slash, colon, question mark or hash), optional
	 * digits for the port, and the rest starting with a slash or question mark.
	 */
	private static final Pattern URL = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*)://([^/:?#]+)(?::(\\d+))?([/?].*)?$");

	private final String scheme;

	private final String host;

	private final int port;

	private final String path;

	/**
	 * @param url ストリームURL
	 * @throws MalformedURLException scheme または host が無い場合
	 */
	public UrlHelper(String url) throws MalformedURLException {
		// Null becomes "" and then fails the match, so null input also throws
		// MalformedURLException.
		Matcher m = URL.matcher(null == url ? "" : url.trim());
		if (!m.matches()) {
			throw new MalformedURLException(url);
		}
		scheme = m.group(1);
		host = m.group(2);
		port = null == m.group(3) ? 80 : Integer.parseInt(m.group(3));
		String p = null == m.group(4) ? "/" : m.group(4);
		// The rest of the URL keeps its leading slash. "?x" becomes "/?x", and a missing rest
		// becomes "/".
		path = p.startsWith("/") ? p : "/" + p;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return scheme + "://" + host + ":" + port + path;
	}
}
