package de.rennotro.dsj.src;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Vector;

/**
 * Source for HTTP Live Streaming (.m3u8 playlists).<br>
 * <br>
 * Loads the playlist over a plain socket, requests the listed segments one by one
 * and feeds them through a pipe into a TSNetworkSource.<br>
 * <br>
 * Status is reported to the supplied PropertyChangeListener
 * (See also javadocs for NetworkSource)
*/
public class HTTPStreamingSource extends NetworkSource {
	private TSNetworkSource networkSource;
	/** #EXTINF entries of the current playlist */
	private String[] segments;
	/** effectively, segment entries from playlist minus already read ones */
	private Vector pendingSegments = new Vector();
	/** reported user agent */
	private String userAgent = "dsj_HTTPStreamingSource (" + DSEnvironment.getJarVersion() + ")";
	/** name of the stream we open, required for subsequent requests */ 
	private String selectedStream = "hi";
	/** base path / file name of stream currently in use */
	private String requestPath, basePath;
	/** incoming bytes, connection <-> writer thread */
	private byte[] buffer = new byte[1560];
	/** thread for reading from HTTP connection */
	private SegmentReader readerThread;
	
	private int byteCount, contentLength, stage = 1, bytesRead, headerLength, idleCount;
	private long waitTime;
	private DSGraph graph;
	private boolean running, playlistLoaded;	
	private Socket socket;
	private OutputStream socketOut;
	private InputStream socketIn;
	
	
	private URL url;
	private FileOutputStream dumpStream;
	/** Set by option flag 0x100: the stream is also written to a file. */
	private boolean dumpEnabled;
	/** Read timeout of the connection (ms). */
	private int timeout;
	/** Bytes read over all segments. */
	private long totalBytes;
	
	private PipedOutputStream pipeOut;
	private PipedInputStream pipeIn;
	
	/** flag passed along with the list of available streams */
	public static final int INTERACTIVE = (1<<4);

	
	public HTTPStreamingSource(URL url, int loadFlags, PropertyChangeListener pcl) throws IOException {
		DSEnvironment.getDebugLevel();

		this.pcl = pcl;
		this.url = url;
		sourceType = 11;
		DSJUtils.logln(2,"opening: "+url);
		sendEvent(SS_CONNECT);
		if((loadFlags & 0x100) != 0){
			dumpEnabled = true;
			dumpStream = new FileOutputStream("./" + url.getPath().substring(url.getPath().lastIndexOf("/")));
		}
		
		if(url.getProtocol().equalsIgnoreCase("http")){
			basePath = url.getPath().substring(0, url.getPath().lastIndexOf("/")+1);
			timeout = 1000;
			URL destURL = new URL(url.toString().substring(0, url.toString().indexOf(url.getPath())));
		
			// Uses port 80 when the URL has none.
			socket = new Socket(InetAddress.getByName(url.getHost()), url.getPort() < 0 ? 80 : url.getPort());
			socketIn = socket.getInputStream();
			socketOut = socket.getOutputStream();
			// 256 KiB pipe between reader and TSNetworkSource. pipeOut.write blocks while the pipe
			// is full.
			pipeIn = new PipedInputStream(262144);
			pipeOut = new PipedOutputStream(pipeIn);
			
			readerThread = new SegmentReader(socketIn);
			new Thread(readerThread).start();
			
			Runnable r = new Runnable(){
				public final void run(){
					StringBuffer requestBuffer = new StringBuffer();
					requestBuffer.append("GET ");
			
					// retrieve M3U index playlist
					requestBuffer.append(url.getFile() + " HTTP/1.1" + "\r\n");
					requestBuffer.append("Host: " + url.getHost() + "\r\n");
					requestBuffer.append("Connection: close\r\n");
					requestBuffer.append("User-Agent: " + userAgent + "\r\n");
					requestBuffer.append("Accept: */*\r\n\r\n");
					
					DSJUtils.logln(6, requestBuffer.toString());
					try{
						socketOut.write(requestBuffer.toString().getBytes());
					}catch(Exception e){
					}
				}
			};
			new Thread(r).start();
			try{Thread.currentThread().sleep(1500);}catch(InterruptedException ie){}
		
			// SegmentReader's constructor has already set running. It is false here only if the
			// reader failed while handling the first response during the 1.5s sleep.
			if(running){
				Runnable r2 = new Runnable(){
					public final void run(){
						try{
							// Gives the reader time to get past the playlist before
							// TSNetworkSource starts reading the pipe.
							Thread.currentThread().sleep(400);
							if(!running) return;
						
							TSNetworkSource.setConnectionTimeout(10000);					
							networkSource = new TSNetworkSource(pipeIn, loadFlags, HTTPStreamingSource.this.pcl);
							networkSource.duration = duration;
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				};
				new Thread(r2).start();
				return;
			}else{
				// username holds the server response text stored by readResponse().
				throw new DSJException(username, DSJException.E_HTTP_ERROR);
			}
		}else{
			throw new DSJException("HTTPSource, unsupported protocol: "+url.getProtocol(), DSJException.E_UNSUPPORTED);
		}
		
		
	}

	public void closeSource(boolean close){
		running = false;
		if(!close) return;
		try{networkSource.closeSource(close);}catch(Exception e){}
		try{socket.close();}catch(Exception e){}
		RandomAccessFile rndFile = null;
		try{
			rndFile.close();
			new File((String)null).delete();
		}catch(Exception e){}
		sendEvent(SS_CLOSED);
	}
	
	public int getNumChannels(){
		return 1;
	}
	/**
	 * 
	 * @return if the source accepts setPosition() or setRate() calls - always false
	 */
	public boolean canSeek(){
		return false;
	}
	
	/**
	 * Get the latest current time reported by the source filters.
	 * @return the largest filter time, -1 if there are no filters
	 */
	public int getSourceTime(){
		sourceTime = -1;
		for(int i = 0; i < filters.length; i++){
			sourceTime = Math.max(sourceTime, filters[i].getTime());
		}
		return sourceTime;
	}
	
	public DSGraph createGraph(int renderFlags){
		return createGraph(renderFlags, null, null);
	}
	
	public DSGraph createGraph(int renderFlags, DSFilterInfo vid, DSFilterInfo aud){
		// wait for some info
		while(stage < 3){
			try{Thread.currentThread().sleep(100);}catch(Exception e){}
			if(lastError != 0)throw new DSJException("HTTPSource: failed to set up source: "+lastError, lastError);
		}
		if(networkSource == null) return null;
		graph = networkSource.createGraph(renderFlags, vid, aud);
		try{
			filters = networkSource.getSourceFilters();
		}catch(Exception e){
			e.printStackTrace();
		}
		return graph;
	} 
	
	/**
	 * Select the stream to be requested from the server.
	 * @param streamDescr stream name, surrounding whitespace is removed
	 */
	public void selectStream(String streamDescr){
		selectedStream = streamDescr.trim();
	}
	
	/** percent-encodes whitespace and control characters of a request path */
	private static String requestTarget(String path){
		String p = path.trim();
		StringBuffer sb = new StringBuffer(p.length());
		for(int i = 0; i < p.length(); i++){
			char c = p.charAt(i);
			if(c <= 0x20 || c == 0x7f){
				sb.append('%');
				if(c < 0x10) sb.append('0');
				sb.append(Integer.toHexString(c).toUpperCase());
			}else{
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private final class SegmentReader extends Thread {
		private boolean responseSeen, playlistParsed, initialChunkDone;
		
		
		private SegmentReader(InputStream in) {
			// Reads always go through socket.getInputStream() rather than the passed stream, so
			// the reader follows the new socket after each reconnect().
			running = true;
		}

		public final void run() {
			long pt = System.currentTimeMillis();
			
			while(running){
				while(bytesRead != -1 && running){
					try{
						if((segments != null) && !playlistLoaded){
							int offset = 0;
							// Waits up to about 200ms (20 polls of 10ms) for data once a playlist
							// is known.
							while(socket.getInputStream().available() == 0){
								// nothing for us yet, wait up to about 200ms
								offset+=10;
								if(offset >= 200) break;
								Thread.currentThread().sleep(10);
							}
						}
						
						// The read length is capped by available(), so this never blocks and may
						// return 0. Each parsing step treats 0 as "keep waiting".
						bytesRead = socket.getInputStream().read(buffer, 0, Math.min(socket.getInputStream().available(), buffer.length));
						
						// read chunked response
						// 1. HTTP headers for playlist request, connection closes at end of response
						if(!responseSeen){
							responseSeen = readResponse(buffer, bytesRead);
							// 2. reconnect, request/read/parse playlist
							if(responseSeen){
								reconnect();
								Thread.currentThread().sleep(200);
								while(selectedStream == null) Thread.currentThread().sleep(200);
								sendPlaylistRequest();
							}
						// 3. reconnect, request first segment, write to pipe
						}else if(!playlistParsed){
							playlistParsed = readPlaylist(buffer, bytesRead);
							if(playlistParsed){
								reconnect();
								sendSegmentRequest(false);
							}
						// 4. reconnect, request next segment, go to 2. until playlist is done
						}else{
							totalBytes += bytesRead;
							
							if(!initialChunkDone){ // handle response header of the segment
								initialChunkDone = bytesRead == 0 ? false : readInitialChunk(buffer, bytesRead);
								byteCount += bytesRead;
								continue;
							}
							
							if(byteCount < contentLength){
								byteCount += bytesRead;
								// An empty read only counts once more than seven eighths of the
								// response has arrived. For a contentLength of 80000 that is past
								// 70000, and the sixth such empty read marks the segment complete.
								if(bytesRead == 0 && byteCount > (contentLength-(contentLength/8))){
									idleCount++;
									if(idleCount > 5){	// treat the segment as complete after repeated empty reads
										byteCount = contentLength;
										idleCount = 0;
									}
									continue;
								}
								pipeOut.write(buffer, 0, bytesRead);
								if(dumpEnabled){dumpStream.write(buffer, 0, bytesRead);}
							}else if(byteCount >= contentLength){
								// With the queue empty the reader thread ends. Only a non-live
								// playlist also closes the socket and marks loading done.
								if(pendingSegments.size() == 0){
									if(!live){
										playlistLoaded = true;
										socket.close();
										running = false;
										DSJUtils.logln(4, "HTTPStreaming: done reading");
									}
									return;
								}
								
								//update live playlist every few read attempts
								if(live && stage > 5 && (stage%3 == 0)){
									playlistParsed = false;
									DSJUtils.logln(4,"HTTPStreaming: reloading m3u");
									reconnect();
									sendPlaylistRequest();
									if(!playlistParsed) continue;
								}
								
								// Keeps everything up to the first "/" of the stream name and
								// appends the URI line of the entry. For example, "hi/prog.m3u8"
								// with entry "10,\nseg1.ts" gives "hi/seg1.ts". A name without "/"
								// adds no prefix.
								requestPath = selectedStream.substring(0, selectedStream.indexOf("/")+1) + pendingSegments.remove(0).toString().split("\n")[1];

								// reconnect for each segment request
								reconnect();
								sendSegmentRequest(false);
								continue;
							}
							// Paces reads by the buffered sample count: over 500 waits 15ms, under
							// 100 waits 5ms, otherwise 10ms. It waits 2ms while no network source
							// exists.
							Thread.currentThread().sleep(networkSource == null ? 2 : (networkSource.bufferedSampleCount() > 500 ? 15 : (networkSource.bufferedSampleCount() < 100 ? 5: 10)));
						}
					}catch(Exception e){
						// PipedOutputStream reports "Read end dead" once the reading thread has
						// ended. In that case the source is not closed from here.
						if(e.toString().indexOf("Read end dead") != -1){
							DSJUtils.logln(4,"tsfs terminated");
						}else{
							closeSource(true);
						}
						running = false;
					}
				}
			}
		}
		
		// reading stuff
		private boolean readResponse(byte[] buffer, int bytesRead) throws IOException{
			
			if(bytesRead == 0) return false;	// keep waiting
			String line = new String(buffer, 0, bytesRead, "UTF8");
			
			// Any status line other than exactly "HTTP/1.1 200 OK" ends the reader.
			if(line.indexOf("HTTP/1.1 200 OK") == -1){
				username = "HTTPStreamingSource: unexpected return from server: "+line;
				throw new IOException("HTTPSource: unexpected return from server: "+line);
			}
			
			int contentLength = parseContentLength(line);
			int headerLength = findBodyOffset(line);
			
			int expectedLength = contentLength + headerLength;	
			
			int read = 0;
			waitTime = 0;
			// Appends chunks until header plus body have arrived, giving up after about 500ms (50
			// polls of 10ms) or at end of stream.
			while(line.length() < expectedLength && read != -1){
				if((waitTime += 10) >= 500) break;
				
				try{
					if((read = socket.getInputStream().read(buffer, 0, Math.min(socket.getInputStream().available(), buffer.length))) > 0){
						line = line + new String(buffer, 0, read, "UTF8");
					}else{
						Thread.currentThread().sleep(10);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			DSJUtils.logln(4, line);
			
			if(line.indexOf("#EXTM3U") < 0) return false;
			
			if(line.indexOf("Server: ") != -1){
				try{serverInfo = line.substring(line.indexOf("Server: ")+8, line.indexOf("\n", line.indexOf("Server: ")));}catch(Exception e){e.printStackTrace();}
			}

			// the first listed stream is the default
			String[] entries = line.substring(line.indexOf("#EXTM3U")).split("\n" + "#EXT-X-STREAM-INF:");
			String[] available = new String[entries.length-1];
			for(int i = 1; i < entries.length; i++){
				DSJUtils.logln(4, entries[i]);
				available[i-1] = entries[i].replace('\n',',');
			}
			// The URI is the line after the first entry's attribute line. For example,
			// "PROGRAM-ID=1,BANDWIDTH=200000\nhi/prog.m3u8" gives "hi/prog.m3u8".
			selectedStream = entries[1].split("\n")[1].trim();
			dispatchEvent(available, INTERACTIVE);

			return true;
		}
		
		/** requests the playlist of the selected stream */
		private boolean sendPlaylistRequest(){
			StringBuffer requestBuffer = new StringBuffer();
			requestBuffer.append("GET ");
			// Strips basePath from an absolute entry (leading "/" or a "//") so it is not doubled when
			// prepended below; a relative entry keeps its folders.
			if(selectedStream.indexOf(basePath) != -1 && (selectedStream.startsWith("/") || selectedStream.indexOf("//") != -1)){
				selectedStream = selectedStream.substring(selectedStream.indexOf(basePath) + basePath.length());
			}
			requestBuffer.append(requestTarget(basePath + selectedStream) + " HTTP/1.1" + "\r\n");
			requestBuffer.append("Host: ");
			requestBuffer.append(url.getHost() + "\r\n");
			requestBuffer.append("Connection: close\r\n");
			requestBuffer.append("User-Agent: Apple Mac OS X v10.5.7 CoreMedia v1.0.0.9J61\r\n");
			requestBuffer.append("Accept: */*\r\n\r\n");
			try{
				DSJUtils.logln(4, "requestEXTINF:\n" +requestBuffer.toString());
				socketOut.write(requestBuffer.toString().getBytes());
			}catch(Exception e){
				e.printStackTrace();
			}
			return true;
		}
	
		private boolean readPlaylist(byte[] buffer, int bytesRead) throws UnsupportedEncodingException{
			
			if(bytesRead == 0) return false;	// keep waiting
			String line = new String(buffer, 0, bytesRead, "UTF8");
			
			if(line.indexOf("#EXTM3U") < 0) return false;

			int contentLength = parseContentLength(line);
			int headerLength = findBodyOffset(line);

			int expectedLength = contentLength + headerLength;	

			int read = 0;
			waitTime = 0;
			while(line.length() < expectedLength && read != -1){
				if((waitTime += 10) >= 500)break; // give up after about 500ms

				try{
					if((read = socket.getInputStream().read(buffer, 0, Math.min(socket.getInputStream().available(), buffer.length))) > 0){
						line = line + new String(buffer, 0, read, "UTF8");
					}else{
						Thread.currentThread().sleep(10);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			DSJUtils.logln(4, line);
			line = line.substring(line.indexOf("#EXTM3U"));
			segments = line.split("\n" + "#EXTINF:");
			
			// A playlist without #EXT-X-ENDLIST is treated as live.
			live = segments[segments.length-1].toUpperCase().indexOf("#EXT-X-ENDLIST") == -1;
			
			if(!live){
				// Drops the end tag and the newline before it from the last entry, so its URI line
				// stays clean.
				segments[segments.length-1] = segments[segments.length-1].substring(0, segments[segments.length-1].lastIndexOf("#")-1).trim();
			}
			
			for(int i = 1; i < segments.length; i++){
				// Entries are compared by their full text, so a reloaded live playlist does not
				// queue segments again.
				if(!pendingSegments.contains(segments[i])) pendingSegments.add(segments[i]);
				if(!live){
					try{
						String durTmp = segments[i].split("\n")[0];
						// Adds the whole seconds before the comma as milliseconds, so "10," adds
						// 10000. An entry whose value does not parse is skipped.
						duration += Integer.parseInt(durTmp.substring(0, durTmp.indexOf(","))) * 1000;
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}

			// The first segment leaves the queue here and becomes the next request.
			requestPath = selectedStream.substring(0, selectedStream.indexOf("/")+1) + pendingSegments.remove(0).toString().split("\n")[1];
			return true;
		}
	
		/** requests the segment at requestPath */
		private boolean sendSegmentRequest(boolean writeToPipe){
			StringBuffer requestBuffer = new StringBuffer();
			requestBuffer.append("GET ");
			// Same stripping as for the playlist path, since basePath is prepended again below.
			if(requestPath.indexOf(basePath) != -1 && (requestPath.startsWith("/") || requestPath.indexOf("//") != -1)){
				requestPath = requestPath.substring(requestPath.indexOf(basePath) + basePath.length());
			}
			requestBuffer.append(requestTarget(basePath + requestPath) + " HTTP/1.1" + "\r\n");
			requestBuffer.append("Host: ");
			requestBuffer.append(url.getHost() + "\r\n");
			requestBuffer.append("Connection: keep-alive\r\n");
			requestBuffer.append("User-Agent: " + userAgent + "\r\n");
			requestBuffer.append("Accept: */*\r\n\r\n");
			try{
				initialChunkDone = false;
				byteCount =0;
				
				DSJUtils.logln(4, requestBuffer.toString());
				socketOut.write(requestBuffer.toString().getBytes());
			}catch(Exception e){
				e.printStackTrace();
			}
			// stage counts segment requests; createGraph and the live reload both depend on it.
			stage++;
			return true;
		}
	
		private static int parseContentLength(String line){
			int contentLength = line.indexOf("Content-Length: ") + 16;
			if(contentLength < 0)return -1;
			
			try {
				return Integer
						.parseInt(line.substring(contentLength, line.indexOf("\r\n", contentLength)));
			} catch (Exception e) {
				
				return -1;
			}
		}
	
		private static int findBodyOffset(String line){
			
			try {
				return line.indexOf("\r\n\r\n") + 4;
				
			} catch (Exception e) {
				return -1;
			}
	}
		
		private void reconnect(){
			try{
				socket.close();
				Thread.currentThread().sleep(500);
				socket = new Socket(InetAddress.getByName(url.getHost()), url.getPort() < 0 ? 80 : url.getPort());
				socketIn = socket.getInputStream();
				socketOut = socket.getOutputStream();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		private boolean readInitialChunk(byte[] buffer, int bytesRead) throws IOException{
			if(bytesRead == 0) return false;	// keep waiting
			
			String line = new String(buffer, 0, bytesRead, "UTF8");

			if(line.indexOf("HTTP/1.1 200 OK") == -1){
				throw new IOException("HTTPSource: unexpected return from server: "+line);
			}
		
			int bodyLength = parseContentLength(line);
			headerLength = findBodyOffset(line);
			// total response length, header included
			contentLength = bodyLength + headerLength;

			// Only the body part of the first chunk goes to the pipe; the HTTP header is skipped.
			pipeOut.write(buffer, headerLength, bytesRead-headerLength);
			if(dumpEnabled){dumpStream.write(buffer, headerLength, bytesRead-headerLength);}

			// last segment completely contained in this chunk
			if(pendingSegments.size() == 0){
				// The whole last segment arrived in this first chunk.
				if(bytesRead >= contentLength) playlistLoaded = true;
			}
			return true;
		}
	}
}
