/*
 * Wraps a Java InputStream or URL as the data provider for a compressed source filter in a
 * DSGraph, and answers that filter's read and seek calls from Java. Each constructor picks one
 * backing store: a BufferedInputStream marked at its start, or a FileCacheImageInputStream
 * spilling to a temp directory when the expected size reaches free heap. createGraph passes length
 * and totalSize to the filter in a format block, so a constructor must have filled them first.
 * Seeks and rewinds reset to position 0 and skip forward. remaining follows available() when there
 * is no URLConnection, and otherwise counts down from totalSize.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;

import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

import javax.imageio.stream.FileCacheImageInputStream;

/**
 * Feeds a compressed source filter from a Java InputStream or URL. The data is
 * held in a BufferedInputStream, or cached to a temp file through a
 * FileCacheImageInputStream when it does not fit into free memory.
 */
public class AsyncSource extends Source {
	/**
	 * Marked at position 0, so reset() returns to the start before every seek.
	 */
	private BufferedInputStream bufferedStream;
	private InputStream stream;
	private URL url;
	private URLConnection con;
	/**
	 * totalSize is the full byte count and remaining the bytes left after the current position;
	 * subtype stays -1 until a constructor sets it.
	 */
	private int subtype = -1, totalSize, remaining;
	/**
	 * Used in place of bufferedStream when spillToFile is set; marked at 0, so reset() rewinds it.
	 */
	private FileCacheImageInputStream fileCacheStream;
	/**
	 * Written into the filter's format block; when it is still zero after setup, it becomes
	 * 1000000.
	 */
	private long length;
	private boolean seekUnsupported, spillToFile;
	private DSGraph graph;
	/**
	 * Shared result buffer returned by syncRead and asyncRead, replaced by a larger one when a
	 * read asks for more. Its contents change on the next read.
	 */
	private byte[] buffer = new byte[512000];
	
	public AsyncSource(InputStream stream, int subtype, PropertyChangeListener pcl) {
		if (!isSupportedSubtype(subtype)) 
			throw new DSJException("AsyncSource, subtype currently unsupported", DSJException.E_INVALID_TYPE);
		sourceType = 7;
		transport = 4;
		this.pcl = pcl;
		this.subtype = subtype;
		try {
		// Spills to the file cache when the announced byte count is at least the current free
		// heap.
		if (stream.available() >= Runtime.getRuntime().freeMemory()) {
			DSJUtils.logln(4, "streamlength exceeds memory limit: " + stream.available() + " " +Runtime.getRuntime().freeMemory());
			spillToFile = true;
			// property 11: temp directory for the file cache
			fileCacheStream = new FileCacheImageInputStream(stream, new File(DSEnvironment.getProperty(11)));
			length = stream.available();
			totalSize = stream.available();
			fileCacheStream.seek(0);
			fileCacheStream.mark();
		}
		else {
			if (stream instanceof BufferedInputStream)
				bufferedStream = (BufferedInputStream)stream;
			else
				bufferedStream = stream.available() > 0 ? new BufferedInputStream(stream, stream.available()) : new BufferedInputStream(stream);
			if (!bufferedStream.markSupported())
				throw new DSJException("Stream not seekable", DSJException.E_NO_STREAM);
			// The readlimit equals the available bytes, so the mark survives reading the whole
			// stream and later seeks can reset().
			bufferedStream.mark(stream.available());
			length = bufferedStream.available();
			totalSize = bufferedStream.available();
		}
		}catch(Exception e) {
			// Failures are only printed; construction goes on with whatever fields were already
			// set.
			e.printStackTrace();
		}
		if (length == 0) length = 1000000;
		sendEvent(SS_CONNECTED);
	}
	public AsyncSource(final URL url, final PropertyChangeListener pcl) throws IOException {
		sourceType = 7;
		transport = 4;
		path = url.toString();
		this.url = url;
		this.pcl = pcl;
		String x;
		// pick the media subtype from the file extension
		if ((x = url.toString().substring(url.toString().lastIndexOf("."))).toLowerCase().indexOf("avi") != -1) {
			subtype = 21;
		}
		else if (x.toLowerCase().indexOf("mpg") != -1 || x.toLowerCase().indexOf("mp3") != -1) {
			subtype = 40;
		}
		else if(x.toLowerCase().indexOf("wmv") != -1 || x.toLowerCase().indexOf("wma") != -1 || x.toLowerCase().indexOf("asf") != -1)
			subtype = 20;
		else if (x.toLowerCase().indexOf("flv") != -1)
			subtype = 1024;
		else if (x.toLowerCase().indexOf("wav") != -1 || x.toLowerCase().indexOf("aif") != -1)
			subtype = 100;
		else if (x.toLowerCase().indexOf("dv") != -1)
			subtype = 16;
		else if (x.toLowerCase().indexOf("mkv") != -1)
			subtype = 1025;
		else if (x.toLowerCase().indexOf("mp4") != -1)
			subtype = 1030;

		if (!isSupportedSubtype(subtype))
			throw new DSJException("AsyncSource, subtype currently unsupported", DSJException.E_INVALID_TYPE);
		sendEvent(SS_CONNECT);
		try{
		// Only http-like protocols get a URLConnection. Math.max keeps 0 rather than -1 when the
		// content length is unknown.
		if (url.getProtocol().toLowerCase().indexOf("http") != -1) {
				con = url.openConnection();
				totalSize = Math.max(totalSize, con.getContentLength());
				length = Math.max(length, con.getContentLength());
		}
		}catch(Exception e) {e.printStackTrace();}
				// Closes any earlier stream and opens a fresh one, from the connection if there is
				// one, otherwise from url.openStream().
				URL u = AsyncSource.this.url;
				AsyncSource s = AsyncSource.this;
				if (s.stream != null) {
					try { 
						s.stream.close();
					}
					catch(Exception e) {e.printStackTrace();} 
				}
				
				if (s.con != null) {
					s.stream = s.con.getInputStream();
					s.length = s.con.getContentLength();
				}
		 		else {
					s.stream = u.openStream();
					s.length = s.stream.available();
				}
		 		s.totalSize = (int)s.length;
	
				// Same memory test as the stream constructor, applied to the length just obtained.
				if (s.length >= Runtime.getRuntime().freeMemory()) {
					DSJUtils.logln(2, "streamlength exceeds memory limit: " + s.stream.available() + " " +Runtime.getRuntime().freeMemory());
					s.spillToFile = true;
					s.fileCacheStream = new FileCacheImageInputStream(s.stream, new File(DSEnvironment.getProperty(11)));
					s.fileCacheStream.seek(0);
					s.fileCacheStream.mark();
				}
				else {
	
					if (s.stream instanceof BufferedInputStream)
						s.bufferedStream = (BufferedInputStream)s.stream;
					else s.bufferedStream = s.length > 0 ? new BufferedInputStream(s.stream, (int)s.length) : new BufferedInputStream(s.stream);
					// Unlike the stream constructor, a missing mark is only recorded here, and the
					// exception is thrown after SS_CONNECTED has been sent.
					if (s.bufferedStream.markSupported())
						s.bufferedStream.mark((int)s.length);
					else s.seekUnsupported = true;
				}
				s.remaining = s.totalSize;
				s.sendEvent(SS_CONNECTED);

		if (seekUnsupported)
			throw new DSJException("Stream not seekable", DSJException.E_NO_STREAM);

		// Fallback when the size is still unknown: a file URL gives its file length, and an
		// IllegalArgumentException from File or URI falls back to stream.available().
		if (length == 0 || totalSize == 0) {
			try {
				length = new File(URI.create(url.toString())).length();
			} catch (IllegalArgumentException iax) {
				try {
					length = stream.available();
				} catch (IOException iox) {}
			} catch (Exception e) {
			}
			try {
				totalSize = stream.available();
			} catch (Exception e) {e.printStackTrace();}
			if (length == 0) length = 1000000;
		}
		sendEvent(SS_SETUP);
	}

	public DSGraph createGraph(int mode) {
		// The subtype for "avi" also sets 0x1000 in the graph mode.
		if (subtype == 21) mode |= 0x1000;
		graph = DSGraph.createFilterGraph(mode, pcl);
		DSEnvironment.registerGraph(graph);
		if (pcl != null) graph.addPropertyChangeListener(pcl);
		DSMediaType t = new DSMediaType(2, subtype, -1);
		// Bytes 8–11 hold length (cast to int) and bytes 12–15 hold totalSize; the rest stay zero.
		byte[] block = new byte[16];
		DSJUtils.writeInt((int)length, block, 8);
		DSJUtils.writeInt(totalSize, block, 12);
		t.setFormatBlock(block);
		cjs = graph.insertCompressedSourceFilter(2,  t, this);
		filters = new CompressedJavaSource[]{cjs};

		graph.setupComplete();
		cjs.setFlag(2, 0, 0.0f);	
		// For these subtypes, a background thread waits 500 ms after setup, then sets the time to
		// 0 and the volume to 1.0.
		if (subtype == 21 || subtype == 1024 || subtype == 100 || subtype == 130) {
				Runnable r = new Runnable() {
					public void run() {
						try {
							Thread.sleep(500);
						} catch (Exception e) {/*ignore*/}
						graph.setTimeValue(0);
						graph.setVolume(1.0f);
					}
				};
				new Thread(r).start();
		}

		sendEvent(SS_RUNNING);
		return graph;
	}
	/**
	 * Closes whichever store is active. Exceptions are swallowed, so SS_CLOSED is sent only when
	 * the close succeeds.
	 */
	public void closeSource(boolean complete) {
		try{
			if (spillToFile)
				fileCacheStream.close();
			else
				bufferedStream.close();
			DSJUtils.logln(2, "AsyncSource closed");
			sendEvent(SS_CLOSED);
		} catch (Exception e) {/*ignore*/}
	}

	/**
	 * On the spill path this seeks directly. Otherwise it resets to 0 and skips pos bytes. skip()
	 * may return short: for pos 1000 and a first skip of 600, the loop skips the other 400. When
	 * skip() returns 0, one byte is read to tell a stall from end of stream.
	 */
	public boolean streamSeek(int pos) {
		try {
			if (spillToFile)
				fileCacheStream.seek(pos);
			else {
				bufferedStream.reset();
				long res = bufferedStream.skip(pos);
				if (res != pos) DSJUtils.logln(6, "async - skip error " + pos + " - " + res);
				while (res != pos) {
					long n = bufferedStream.skip(pos-res);
					if (n <= 0) {
						if (bufferedStream.read() < 0) throw new EOFException();
						n = 1;
					}
					res += n;
				}
				if (con == null)
					remaining = bufferedStream.available();
				else
					remaining = totalSize - pos;
			}
		} 
		catch (Exception e) {
			// Errors whose text contains "closed" are not logged; every failure returns false.
			if (e.toString().toLowerCase().indexOf("closed") < 0)DSJUtils.logln(-1, "async, streamSeek: " + e.toString());
			return false;
		}
		return true;
	}
	/**
	 * The sign of len picks the action. A positive len fills the shared buffer with exactly len
	 * bytes. A negative len seeks to |len| and returns null: for -4096, remaining becomes
	 * totalSize-4096 on the connection and spill paths, and available() otherwise. Zero rewinds to
	 * the start and returns null.
	 */
	public byte[] syncRead(int len) {
		try{
			if (len > buffer.length) buffer = new byte[len];
			if (spillToFile) {
				// negative length: seek to the absolute position, zero: rewind
				if (len < 0) {
					try {
						fileCacheStream.seek(Math.abs(len)); remaining = totalSize - Math.abs(len); return null;
					} catch (Exception e) {e.printStackTrace();}
				}
				else if (len == 0) {
					try {
						fileCacheStream.reset(); remaining = totalSize; return null;
					} catch (Exception e) {e.printStackTrace();}
				}

				// Reads until the position reaches the target; readFully throws EOFException at
				// end of data.
				long num = fileCacheStream.getStreamPosition()+len;
				while(fileCacheStream.getStreamPosition() < num)
					fileCacheStream.readFully(buffer, 0, (int)(num - fileCacheStream.getStreamPosition()));
				remaining -= len;
				return buffer;
			}

			// The same reset-and-skip loop as streamSeek, with |len| as the target position.
			if (len < 0) {
				try{
					bufferedStream.reset();
					long res = 0;
					while (res < Math.abs(len)) {
						long n = bufferedStream.skip(Math.abs(len) - res);
						if (n <= 0) {
							if (bufferedStream.read() < 0) throw new EOFException();
							n = 1;
						}
						res += n;
					}
					if (con == null)
						remaining = bufferedStream.available();
					else
						remaining = totalSize - Math.abs(len);
					return null;} 
				catch(Exception e) {e.printStackTrace();}
			}
			else if (len == 0) {
				try{
					bufferedStream.reset();
					if (con == null)
						remaining = bufferedStream.available();
					else
						remaining = totalSize;
					DSJUtils.logln(6, "reset stream, pos: "+(length-remaining));
					return null;} 
				catch(Exception e) {e.printStackTrace();}
			}
			int count = 0, tmp;
			// read() may return fewer bytes than asked, so it loops until len bytes are in; -1
			// ends with EOFException.
			while(count < len) {
				tmp = bufferedStream.read(buffer, count, len-count);
				if (tmp < 0) throw new EOFException();
				count += tmp;
			}
			if (con == null)
				remaining = bufferedStream.available();
			else
				remaining -= len;
			DSJUtils.logln(6, "java sync read: "+count+" left "+remaining);
			return buffer;
		}
		catch (Exception e) {
			// Closed-stream and write-error failures return null without a trace.
			if (e.toString().indexOf("closed") >= 0 || e.toString().toLowerCase().indexOf("write error") >= 0)
				return null;
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Like a positive syncRead, without seek modes. The spill path reads in one readFully call,
	 * and failures return null, logged unless a socket or stream was closed.
	 */
	public byte[] asyncRead(int len) {
		try{
		int count = 0, tmp;
		if (len > buffer.length) buffer = new byte[len];
		DSJUtils.logln(6, "java async read "+len+" bytes at: "+(length-remaining)+", remain.: "+remaining);
		if (spillToFile) {
			fileCacheStream.readFully(buffer, 0, len);
			remaining -= len;
			return buffer;
		}
		while(count < len) {
			tmp = bufferedStream.read(buffer, count, len-count);
			if (tmp < 0) throw new EOFException();
			count += tmp;
		}
		if (con == null)
			remaining = bufferedStream.available();
		else
			remaining -= len;
		return buffer;
		}
		catch (Exception e) {
			if (e.toString().toLowerCase().indexOf("socket closed") < 0 && e.toString().toLowerCase().indexOf("stream closed") < 0)
				DSJUtils.logln(2, "asyncRead: "+e.toString());
		}
		return null;
	}

	/**
	 * On the spill path, totalSize minus the cache position; without a connection, available();
	 * otherwise, or after an exception, the remaining counter.
	 */
	public int getAvailable() {
		try {
			if (spillToFile)
				return (int)(totalSize - fileCacheStream.getStreamPosition());
			if (con == null)
				return bufferedStream.available();
		}
		catch (Exception e) {}
		return remaining;
	}

	private static boolean isSupportedSubtype(int subtype) {
		// 130 is accepted here, though the URL constructor never assigns it.
		if (subtype == 20
				|| subtype == 21
				|| subtype == 40
				|| subtype == 1024
				|| subtype == 100
				|| subtype == 16
				|| subtype == 16
				|| subtype == 1025
				|| subtype == 130
				|| subtype == 1030)
			return true;
		return false;
	}
	public boolean canSeek() {
		// false only for subtype 100, the one chosen for "wav" and "aif" URLs.
		if (subtype != 100) return true; 
		return false;
	}
	

}
