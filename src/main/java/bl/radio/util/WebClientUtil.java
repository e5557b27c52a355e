/*
 * Network helpers for radio stream URLs: running HTTP requests with a connect timeout, probing
 * stream hosts over a raw socket, ranking candidate URLs by response time, classifying URLs by
 * their host part, and opening a YouTube search in the desktop browser. chkStream and sortUrl both
 * send a hand-written HTTP/1.0 request through writeRequest and then compare the response lines
 * against three exact 200 status strings. sortUrl drops any URL that fails or never sends one of
 * those lines. The class keeps no state.
 */
package bl.radio.util;

import bl.radio.ConfigBox;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public final class WebClientUtil {
    private WebClientUtil() {
    }

    /**
     * A new client is built per call with a 5-second connect timeout. Only status 200 or 201 is
     * returned, and the caller reads the entity from the response. Any other status throws
     * HttpResponseException, which the catch below also handles: it shuts the client down, aborts
     * the request and rethrows the exception wrapped.
     */
    public static HttpResponse getResponse(HttpUriRequest request) throws Exception {
        HttpClient httpclient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 5000);
        try {
            HttpResponse response = httpclient.execute(request);
            int status = response.getStatusLine().getStatusCode();
            if (!(status == HttpStatus.SC_OK | status == HttpStatus.SC_CREATED)) {
                throw new HttpResponseException(status, "");
            }
            return response;
        } catch (Exception e) {
            httpclient.getConnectionManager().shutdown();
            request.abort();
            throw new Exception(e);
        }
    }

    /**
     * Writes the request lines with CRLF endings, and the empty line ends the headers.
     * Icy-MetaData:1 asks a SHOUTcast or Icecast server to interleave stream metadata. The flush
     * is needed because the buffered writer would otherwise hold the bytes and the server would
     * never answer.
     */
    public static void writeRequest(BufferedWriter bw, UrlHelper urlHelper) throws Exception {
        bw.write("GET " + urlHelper.getPath() + " HTTP/1.0\r\n");
        bw.write("Host: " + urlHelper.getHost() + ":" + urlHelper.getPort() + "\r\n");
        bw.write("Icy-MetaData:1\r\n");
        bw.write("User-Agent:RadioKaras\r\n");
        bw.write("Accept:*/*\r\n");
        bw.write("\r\n");
        bw.flush();
    }

    /**
     * Uses a 3-second connect timeout and a 3-second read timeout. A status line such as "HTTP/1.1
     * 302 Found" returns false, and so does any exception, including a timeout.
     */
    public static boolean chkStream(UrlHelper urlHelper) throws Exception {
        try {
            InetSocketAddress sockaddr = new InetSocketAddress(urlHelper.getHost(), urlHelper.getPort());
            try (Socket socket = new Socket();) {
                socket.connect(sockaddr, 3000);
                socket.setSoTimeout(3000);
                try (BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));) {
                    writeRequest(bw, urlHelper);
                    // Only the first response line is checked; an empty or missing line counts as reachable
                    String readLine = br.readLine();
                    if (readLine == null || readLine.equals("") || readLine.equals("ICY 200 OK")
                            || readLine.equals("HTTP/1.0 200 OK") || readLine.equals("HTTP/1.1 200 OK")) {
                        return true;
                    }
                    return false;
                }
            }

        } catch (SocketTimeoutException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Lists of zero or one entries are returned as they are, without probing. Each elapsed time
     * runs from before the connect until the 200 status line arrives, so it includes connection
     * setup. Header lines are scanned until a blank line or end of stream. URLs that fail are
     * skipped silently. Because the map is keyed by urlHelper.toString(), duplicates collapse into
     * one entry.
     */
    public static List<String> sortUrl(List<String> list) throws Exception {
        if (list.size() < 2) {
            return list;
        }

        Map<String, Long> timeMap = new HashMap<String, Long>();
        for (String v : list) {
            UrlHelper urlHelper = new UrlHelper(v);
            try {
                long start = System.currentTimeMillis();
                InetSocketAddress sockaddr = new InetSocketAddress(urlHelper.getHost(), urlHelper.getPort());
                try (Socket socket = new Socket();) {
                    socket.connect(sockaddr, 3000);
                    socket.setSoTimeout(3000);
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));) {
                        writeRequest(bw, urlHelper);
                        String readLine;
                        while ((readLine = br.readLine()) != null && !readLine.equals("")) {
                            if (readLine.equals("ICY 200 OK") || readLine.equals("HTTP/1.0 200 OK") || readLine.equals("HTTP/1.1 200 OK")) {
                                long end = System.currentTimeMillis();
                                timeMap.put(urlHelper.toString(), new Long(end - start));
                                break;
                            }
                        }
                    }
                }

            } catch (Exception e) {
            }
        }
        // Sorts ascending by milliseconds. For example, a at 120 ms, b failing and c at 40 ms
        // gives [c, a]. Equal times keep HashMap iteration order.
        List<Entry<String, Long>> entryList = new ArrayList<>(timeMap.entrySet());
        Collections.sort(entryList, new Comparator<Entry<String, Long>>() {
            @Override
            public int compare(Entry<String, Long> entry1, Entry<String, Long> entry2) {
                return entry1.getValue().compareTo(entry2.getValue());
            }
        });
        List<String> sortedList = new ArrayList<String>();
        for (Entry<String, Long> mapping : entryList) {
            sortedList.add(mapping.getKey());
        }
        return sortedList;
    }

    public static boolean isIpUrl(String url) {
        return matchUrl(url, "^(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])$");
    }

    /**
     * True when the host part starts with "pub" followed by at least one more character.
     */
    public static boolean isPublishUrl(String url) {
        return matchUrl(url, "^pub.+$");
    }

    // Matches the part after the first ':' (slashes removed) against the pattern
    private static boolean matchUrl(String url, String pattern) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        String[] u = url.split(":");
        if (u.length < 2) {
            return false;
        }
        String host = u[1].replaceAll("/", "");
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(host);
        return m.find();
    }

    /**
     * The search URL pattern comes from the configuration, and MessageFormat puts the encoded
     * query into {0} and {1}. URLEncoder turns spaces into '+'. Desktop.getDesktop() and browse
     * throw where the desktop or browsing is unsupported.
     */
    public static void queryYouTube(String query) throws Exception {
        String encodeText = URLEncoder.encode(query, "UTF-8");
        String fmt_str = ConfigBox.getInstance().getStringVal("radioKaras", "youTubeSearchUrl");
        String search_url = MessageFormat.format(fmt_str, encodeText, encodeText);

        Desktop desktop = Desktop.getDesktop();
        desktop.browse(new URI(search_url));
    }
}
