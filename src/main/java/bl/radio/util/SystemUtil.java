/*
 * Static helpers for the player: restarting the application through an OS-specific launcher,
 * keeping a capped, tab-separated play-history log, hashing strings to lowercase hex MD5, and
 * spotting tag words in stream titles. reboot releases the media player factory and saves the
 * configuration before it disposes the SWT display and starts the launcher. listenLog reads the
 * whole log into memory and rewrites the file on every call. No state is shared apart from the
 * logger.
 */
package bl.radio.util;

import bl.radio.ConfigBox;
import bl.radio.RadioKaras;
import bl.radio.StatusBox;
import bl.radio.channel.ChannelModel;
import bl.radio.engine.meta.MetaEvent;

import ch.qos.logback.classic.Logger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.widgets.Display;
import org.slf4j.LoggerFactory;

public final class SystemUtil {
    private SystemUtil() {
    }

    private static Logger logger = (Logger) LoggerFactory.getLogger(SystemUtil.class);

    /**
     * Cap on kept log lines. A list holding more than this loses its oldest line before the new
     * entry is added, so a file at 1001 lines stays at 1001. Only one line is dropped per call.
     */
    private static final int MAX_LOG_SIZE = 1000;

    /**
     * The process always exits through the finally block, even when starting the launcher fails.
     * That failure is only logged. The launcher is chosen by OS name prefix: "mac" gives core.sh,
     * "linux" gives RadioKaras.sh, and anything else gives RadioKaras.exe with a backslash
     * separator.
     */
    public static void reboot() {
        try {
            ConfigBox conf = ConfigBox.getInstance();
            conf.getMediaPlayerFactory().release();
            conf.saveConfig();
            Display.getDefault().dispose();
            String appPath = conf.getApplicationPath();
            String exeCMD = "";
            if (RadioKaras.osName.startsWith("mac")) {
                exeCMD = appPath + "/core.sh";
            } else if (RadioKaras.osName.startsWith("linux")) {
                exeCMD = appPath + "/RadioKaras.sh";
            } else {
                exeCMD = appPath + "\\RadioKaras.exe";
            }
            // The new process is started but not waited on. This process exits straight
            // afterwards.
            ProcessBuilder pb = new ProcessBuilder(exeCMD);
            pb.start();
        } catch (IOException e) {
            logger.error("Reboot Error !!", e);
        } catch (Exception e) {
            logger.error("Reboot Error !!", e);
        } finally {
            System.exit(0);
        }
    }

    /**
     * Reads the existing file as UTF-8 lines, appends one entry, and writes everything back. Each
     * entry holds a timestamp, the formatted song, radio key, radio, station, category (empty if
     * null), URL and DjMode or Normal, separated by tabs. When the radio key is null no entry is
     * added, but the file is still rewritten, and it is created if absent.
     */
    public static void listenLog(File log, MetaEvent e, boolean djmode) throws Exception {
        LinkedList<String> logList = new LinkedList<String>();
        if (log.exists()) {
            try (FileInputStream fis = new FileInputStream(log);
                    InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
                    BufferedReader br = new BufferedReader(isr)) {
                String line;
                while ((line = br.readLine()) != null) {
                    if (line != null) {
                        logList.add(line);
                    }
                }
            }
        }

        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        StringBuilder buf = new StringBuilder();
        buf.append(sdf.format(date)).append("\t");
        StatusBox statusBox = StatusBox.getInstance();
        ChannelModel channelModel = e.getChannelModel();
        if (channelModel.getRadioKey() != null) {
            buf.append(statusBox.getFormatSong()).append("\t");
            buf.append(channelModel.getRadioKey()).append("\t");
            buf.append(channelModel.getRadio()).append("\t");
            buf.append(channelModel.getStation()).append("\t");
            buf.append(channelModel.getCategory() == null ? "" : channelModel.getCategory()).append("\t");
            buf.append(statusBox.getUrl()).append("\t");
            buf.append(djmode ? "DjMode" : "Normal");
            if (logList.size() > MAX_LOG_SIZE) {
                logList.pollFirst();
            }
            logList.add(buf.toString());
        }

        // FileOutputStream truncates the file, so the full list must be written back here or
        // history is lost.
        try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(log));
                OutputStreamWriter writer = new OutputStreamWriter(output, "UTF-8");
                PrintWriter pw = new PrintWriter(writer);) {
            for (String logtext : logList) {
                pw.println(logtext);
            }
        }
    }

    /**
     * getBytes() uses the platform default charset, so non-ASCII input may hash differently on
     * different systems.
     */
    public static String String2MD5(String string) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(string.getBytes());
        return hashByte2MD5(md5.digest());
    }

    /**
     * Masks each byte to 0-255 and writes two lowercase hex digits, padding values below 0x10 with
     * a zero. For example, byte -1 becomes "ff" and 10 becomes "0a". A 16-byte MD5 digest gives 32
     * characters.
     */
    private static String hashByte2MD5(byte[] b) {
        StringBuffer hs = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            if ((0xFF & b[i]) < 0x10) {
                hs.append("0" + Integer.toHexString((0xFF & b[i])));
            } else {
                hs.append(Integer.toHexString(0xFF & b[i]));
            }
        }
        return hs.toString();
    }

    /**
     * Case-insensitive search. Every word may appear anywhere except CM, which must start the
     * string. For example, "cm break" and "Station JINGLE" both return true. Null or empty input
     * returns false.
     */
    public static boolean matchTag(String source) {
        if (source == null || source.isEmpty()) {
            return false;
        }
        Pattern p = Pattern.compile("(TSTAG_60)|(ADWTAG)|(premium)|(radionomy)|(jingle)|^(CM)", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(source);
        return m.find();
    }

}
