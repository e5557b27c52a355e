/*
 * One daemon thread accepts connections on a free loopback port, and each client is served on its
 * own thread until the server closes or the client goes away. The title field may change while
 * streaming, and the next metadata block picks it up.
 */
package bl.radio;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A small stream server for the tests: it serves the project's sleep.mp3 in a loop on 127.0.0.1,
 * with ICY metadata blocks (StreamTitle = title) when the client asks with Icy-MetaData:1.
 */
public class IcyServer implements Closeable {

	/**
	 * Audio bytes between two metadata blocks when icy-metaint is announced.
	 */
	private static final int META_INT = 16000;

	private final ServerSocket server;

	private final String statusLine;

	private final boolean withMetaInt;

	/** the title sent in the metadata blocks */
	public volatile String title = "Test Artist - Test Song";

	public IcyServer(String statusLine, boolean withMetaInt) throws IOException {
		this.statusLine = statusLine;
		this.withMetaInt = withMetaInt;
		// Port 0 lets the system choose a free port, which url reads back.
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// The MP3 is read once here, so a missing file under radiokaras.home fails the
		// constructor.
		byte[] mp3 = Files.readAllBytes(new File(System.getProperty("radiokaras.home"), "sleep.mp3").toPath());
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket, mp3)).start();
				} catch (IOException e) {
					// closed
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getLocalPort() + path;
	}

	private void serve(Socket socket, byte[] mp3) {
		try (Socket s = socket; OutputStream out = new BufferedOutputStream(s.getOutputStream())) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			boolean meta = false;
			// Header lines are read up to the blank line; metadata is wanted if any line,
			// lower-cased with spaces dropped, starts with icy-metadata:1.
			for (String line; (line = in.readLine()) != null && !line.isEmpty();) {
				meta |= line.toLowerCase().replace(" ", "").startsWith("icy-metadata:1");
			}
			// A server built without metaint never sends metadata, even when a client asks for it.
			meta &= withMetaInt;
			out.write((statusLine + "\r\nContent-Type: audio/mpeg\r\nicy-name:Test Station\r\n"
					+ (meta ? "icy-metaint:" + META_INT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			int pos = 0;
			while (!server.isClosed()) {
				int n = meta ? META_INT : 4096;
				for (int i = 0; i < n; i++) {
					// pos modulo the length loops the MP3 endlessly.
					out.write(mp3[pos++ % mp3.length]);
				}
				if (meta) {
					byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
					// The text is zero-padded to a multiple of 16 and the length byte counts
					// 16-byte units: a 40-byte text gives a 48-byte block and a length byte of 3.
					byte[] block = new byte[(text.length + 15) / 16 * 16];
					System.arraycopy(text, 0, block, 0, text.length);
					out.write(block.length / 16);
					// the block comes in two parts, as it may over a network
					out.write(block, 0, 1);
					out.flush();
					Thread.sleep(50);
					out.write(block, 1, block.length - 1);
				}
				out.flush();
				// Pacing keeps the stream slow: about 16000 bytes a second with metadata, 4096
				// bytes every 250 ms without.
				Thread.sleep(meta ? 1000 : 250);
			}
		} catch (Exception e) {
			// the client went away
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
