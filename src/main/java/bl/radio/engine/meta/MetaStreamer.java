/*
 * Reads ICY metadata from a stream server over raw sockets and reports song titles to a
 * MetaListener and to StatusBox. A first connection sends the request and reads the response
 * headers to check the status line and to get icy-name and icy-metaint. A second connection sends
 * the request again, skips the header bytes up to a blank line, then repeats: it skips icy-metaint
 * audio bytes, reads a length byte and the metadata block after it, and takes the song title from
 * that block. A malformed or tagged block ends the inner loop, so the outer loop reconnects while
 * isPlay holds. run() sets isPlay and turns exceptions into error events; stop() from another
 * thread clears it.
 */
package bl.radio.engine.meta;

import bl.radio.StatusBox;
import bl.radio.channel.ChannelModel;
import bl.radio.config.MessageFactory;
import bl.radio.util.SystemUtil;
import bl.radio.util.UrlHelper;
import bl.radio.util.WebClientUtil;

import ch.qos.logback.classic.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.LinkedList;

import org.slf4j.LoggerFactory;

/**
 * <p>
 * ICYメタデータを読み込むストリーマー
 * </p>
 *
 */
public class MetaStreamer implements Runnable {

	/**
	 * The cast needs logback to be the SLF4J binding in use.
	 */
	private static Logger logger = (Logger)LoggerFactory.getLogger(MetaStreamer.class);

	/**
	 * ストリームURL
	 */
	private String url;

	/**
	 * Set true only in run(); it is cleared by stop(), by a bad status line, by a missing
	 * icy-metaint header and by play's finally block.
	 */
	private volatile boolean isPlay;

	private MetaListener listener;

	private ChannelModel channelModel;
	/**
	 * コンストラクター
	 */
	public MetaStreamer(ChannelModel channelModel, String host, MetaListener listener) {
		this.url = host;
		this.listener = listener;
		this.channelModel = channelModel;
	}
	/**
	 * ストリームスレッドの状態管理
	 */
	@Override
	public void run() {
		try {
			// isPlay starts false, so calling play() directly without run() leaves the outer loop
			// unentered.
			this.isPlay = true;
			this.play();
		} catch (Exception e) {
			logger.error(MessageFactory.getMessage("Error.MetaThread"), e);

			// The error event has a null song and a null host and is flagged with setHasError.
			MetaEvent event = new MetaEvent(null, null, channelModel);
			event.setHasError(true);
			if(listener!= null) 
				this.listener.notifyMetadata(event);
		}
	}

	public void play() throws Exception {
		logger.debug("[Meta]Start Streaming Metadata...");

		StatusBox status = StatusBox.getInstance();
		String nowPlaying = "";
		UrlHelper param = null;

        try {
            param = new UrlHelper(this.url);
            // A URL that cannot be parsed ends play quietly; no exception reaches run(), so no
            // error event is sent.
            status.setUrl(param.toString());
        } catch(Exception e) {
            logger.debug("[Meta]Bad URL Streaming Metadata!!");
            return;
        }

		try {
	        while(isPlay) {
	        	// Both values are reset on each reconnect; the station falls back to the one
	        	// stored in StatusBox.
	        	int icyMetaInt = 0;
	        	String myStation = status.getStation();
	        	InetSocketAddress addr = new InetSocketAddress(param.getHost(), param.getPort());
	        	// 最初のURLへ接続する
	        	// REQUEST
	        	try(Socket socket = new Socket()){	        		
		            // A read that takes longer than 3 s throws SocketTimeoutException, which the
		            // outer catch turns into a null-song event, ending the streaming.
		            socket.connect(addr, 3 * 1000);
		            socket.setSoTimeout(3 * 1000);
		            
		            try(BufferedReader rd = new BufferedReader(new InputStreamReader(socket.getInputStream()))){		            
		                // リクエスト送信
		            	try(BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()))){		            		
			                WebClientUtil.writeRequest(wr, param);
			
			                // REQUESTのレスポンス受信
			                logger.debug("[Meta]Get Header...");
			                String line;
			                int mark = 0;
			                // checkCount is per line and at most one header name matches a line,
			                // so every non-empty line continues; the loop ends at the first empty
			                // line, which ends the headers, or at end of stream.
			                while ((line = rd.readLine()) != null) {
			                	logger.debug("[Meta]Response -> " + line);
			                    if(line != null && !line.equals("")) {
			                        // 最初はレスポンスヘッダかチェック
			                        if(mark == 0) {
			                        	logger.debug("[Meta]Response Check...");
			                        	// The first non-empty line must match exactly: "HTTP/1.1
			                        	// 200 OK" is rejected, which sends a null-song event and
			                        	// clears isPlay.
			                        	if(!line.equals("ICY 200 OK") && !line.equals("HTTP/1.0 200 OK")) {
			                        		logger.debug("[Meta]Response Error!");
			                        		if(listener!= null) 
			                        		listener.notifyMetadata(new MetaEvent(null, param.toString(), channelModel));
			                        		this.isPlay = false;
			                        		break;
			                        	}
			                        }
			                    	int checkCount = 0;
			                        // Header情報取得（読み捨て）
			                    	String[] split = line.split(":", 2);
			                    	if(split.length > 1) {
			                    		if(split[0].toLowerCase().startsWith("icy-name")){
				                    		myStation = split[1].trim();
				                    		checkCount++;
			                    		}
			                    		// ICY MetaData Interval
			                    		if(split[0].toLowerCase().startsWith("icy-metaint")){
			                    			// A non-numeric value throws NumberFormatException.
			                    			// The generic handler logs it and run() notifies the
			                    			// listener with an error event.
			                    			icyMetaInt = Integer.parseInt(split[1].trim());
				                    		checkCount++;
			                    		}
			                    	}
			                    	if(checkCount != 2) {
			                    		mark++;
			                    		continue;
			                    	}
			                    }
			                    // Header読み込み完了
			                    break;
			                }
			                logger.debug("[Meta]End Header...");
			
				            // Metadata取得
			                if(icyMetaInt == 0) {
			                	logger.debug("[Meta]NotFound icy-metaint !!");
			                	if(listener!= null) 
			                		listener.notifyMetadata(new MetaEvent(null, param.toString(), channelModel));
	                        	this.isPlay = false;
			                	break;
			                }
			                // This break, like the one above, leaves the outer loop before the
			                // second connection is opened.
			                if(!isPlay) {
			                	break;
			                }
		            	}
		            }
	        	}


            	// STREAM
		        try(Socket socket = new Socket()){
	                // 最初のURLへ接続する
	                socket.connect(addr, 3 * 1000);
	    	        socket.setSoTimeout(3 * 1000);
					try(InputStream is = socket.getInputStream()){
			            
		                // リクエスト送信
						try(BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()))){				                
			                // The header connection has been closed by now, so the same request is
			                // sent again on a new socket.
			                WebClientUtil.writeRequest(wr, param);
			                
			                // レスポンスボディを取得する際はBufferedReaderは使えない
			                logger.debug("[Meta]Start Stream Data...");
			                // A sliding window of the last four bytes read one at a time marks the
			                // end of the headers: after "...K\r\n\r\n" the window holds CR LF CR
			                // LF and the loop exits.
			                byte[] headersByte = new byte[1];
			                LinkedList<Integer> checklist = new LinkedList<Integer>();
			                while(true){
			                	if(is.read(headersByte) < 0) {
			                		throw new EOFException("[Meta]Stream closed while reading header");
			                	}
			                	checklist.add(new Integer(headersByte[0]));
			                	if(checklist.size() == 4) {
			                		if(checklist.get(0) != '\r' || checklist.get(1) != '\n' 
			                				|| checklist.get(2) != '\r' || checklist.get(3) != '\n') {
			                			checklist.pollFirst();
			                			continue;
			                		}
			                		logger.debug("End Header...");
			                		break;
			                	}
			                }
				
					
			                while(isPlay) {
				                // メタ情報まで読み飛ばし
				                int val = 0;
				                byte[] aByte = new byte[1];
				                int cnt = 0;	                			                
				                // With an interval of 16000, this reads 16000 audio bytes one at a
				                // time before the length byte.
				                while(cnt < icyMetaInt) {
				                	// メタ取得までのバイト数
				                	val = is.read(aByte);
				                	if(val < 0) {
				                		throw new EOFException("[Meta]Stream closed while reading data");
				                	}
				                	cnt += val;
				                }

				                byte[] metaByte = new byte[1];
				                if(is.read(metaByte) < 0) {
				                	throw new EOFException("[Meta]Stream closed while reading metadata");
				                }
				                // The length byte is unsigned (0 to 255). The block is
				                // metaSize * 16 bytes: 2 gives 32.
				                int metaSize = metaByte[0] & 0xFF;
			
			                	// A length of 0 means no metadata in this interval, so the loop
			                	// moves on to the next one.
			                	if(metaSize > 0) {
			                		// MetaData読み込み
			                		if(metaSize > 256) {
			                		    logger.debug("[Meta]Too long MetaDate! Restarting MetaStream...");
			                			break;
			                		}
			                		byte[] streamByte = new byte[metaSize * 16];
			                		// readNBytes blocks until the whole block is in or the stream
			                		// ends; a short count means the stream ended.
			                		if(is.readNBytes(streamByte, 0, streamByte.length) < streamByte.length) {
			                			throw new EOFException("[Meta]Stream closed while reading metadata");
			                		}
			                			// メタデータはUTF-8で統一
			                			String metaData = new String(streamByte, "UTF-8");
											
	                				logger.info("[Meta]Meta Data Read..." + metaData);
			                		// 解析
			                		if(!metaData.startsWith("StreamTitle")) {		                				
			                			logger.debug("[Meta]Broken MetaData! Restarting MetaStream...");
			                			break;
			                		}
			                		// When SystemUtil.matchTag accepts the block, it is not
			                		// reported and the stream reconnects.
			                		if(SystemUtil.matchTag(metaData)) { 
			                			logger.debug("[Meta]Finding TAG or Jingle! Restarting MetaStream...");
			                			break;
			                		}

			                		// The station found in the headers is stored only after a
			                		// valid block has been read.
			                		if(myStation != null) status.setStation(myStation);
			                		// 前回と比較して同じメタデータの場合は無視する
			                		if(!nowPlaying.equals(metaData)){
			                			nowPlaying = metaData;
			                			// 現在の曲を設定
			                			String[] str = metaData.split(";");
			                			String song = str[0].replaceAll("StreamTitle=", "");
			                			song = song.replaceAll("'", "");
			                			// 現在の曲を保持
			                			status.setSong(song);
			                			
			                			logger.debug("[Meta]Get MetaStream Form SongData..." + song);
			                			// メタデータを通知
			                			if(listener!= null) 
			                				this.listener.notifyMetadata(new MetaEvent(song, param.toString(), channelModel));
			                		}
			                	}
			                }
						}
					}
		        }
	        }
		} catch(SocketTimeoutException e) {
			logger.debug("[Meta]SocketTimeout...");
			// param is set here, because a URL that fails to parse returns before the loop.
			if(listener!= null) this.listener.notifyMetadata(new MetaEvent(null, param.toString(), channelModel));
		} catch (Exception e) {
			logger.error("[Meta] Error!", e);
			// run() reports it to the listener as an error event.
			throw e;
		} finally {
			// Clears isPlay on every exit, so isPlay() reports false once streaming has ended.
			this.isPlay = false;
			System.gc();

			logger.debug("[Meta]Stop Streaming Metadata...");
		}
}

	public boolean isPlay() {
		return isPlay;
	}

	public void stop() {
		// The loops check the flag only between blocks, so a thread blocked in a read notices the
		// stop after data arrives or the 3 s timeout ends it.
		this.isPlay = false;
	}
}
