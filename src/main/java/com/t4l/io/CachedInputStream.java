package com.t4l.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Hashtable;
import java.util.Map;

/**
 * Reads the response of an address once and keeps it for the rest of the session.
 * <p>
 * Made with a source stream, it passes the source's bytes on and records them in a temp file;
 * close() keeps the recording as the cache of the address, abort() throws it away. Made with no
 * source, it reads the cached bytes of the address.
 */
public class CachedInputStream extends InputStream {
	/**
	 * Shared by all instances for the session; Hashtable synchronizes each get and put.
	 */
	private static final Map<URI, File> cache = new Hashtable<URI, File>();

	private final URI uri;
	private final InputStream in;
	private File recording;
	private OutputStream recorder;
	private boolean finished = false;

	/**
	 * @param source the stream to read and record, or null to read the cache of uri.
	 * @throws IOException when source is null and uri has no cache.
	 */
	public CachedInputStream(URI uri, InputStream source) throws IOException {
		this.uri = uri;
		if (source == null) {
			File f = cache.get(uri);
			// A cache entry whose file was deleted counts as missing.
			if (f == null || !f.exists()) throw new IOException("No cache for " + uri);
			in = new FileInputStream(f);
		} else {
			in = source;
			recording = FileManager.createTempFile(-1, null, "cache", "tmp", true);
			recorder = new BufferedOutputStream(new FileOutputStream(recording));
		}
	}

	/**
	 * @return whether a complete response of uri is cached.
	 */
	public static boolean hasInputCache(URI uri) {
		File f = cache.get(uri);
		return f != null && f.exists();
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		// The end of the stream, -1, is not recorded.
		if (b != -1 && recorder != null) recorder.write(b);
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int k = in.read(b, off, len);
		// Records only the k bytes actually read, not len.
		if (k > 0 && recorder != null) recorder.write(b, off, k);
		return k;
	}

	@Override
	public int available() throws IOException {
		return in.available();
	}

	/**
	 * Reads what is left of the source, so the recording is complete, and keeps it as the cache
	 * of the address.
	 */
	@Override
	public synchronized void close() throws IOException {
		// A second close, or a close after abort, does nothing.
		if (finished) return;
		finished = true;
		try {
			if (recorder != null) {
				byte[] buffer = new byte[8192];
				int k;
				while ((k = in.read(buffer)) != -1) recorder.write(buffer, 0, k);
				recorder.close();
				recorder = null;
				// Stored only after the recorder is closed, so a reader of the cache gets every
				// byte.
				cache.put(uri, recording);
			}
		} finally {
			// The source is closed even when draining fails; the recording is then not cached.
			in.close();
		}
	}

	/**
	 * Stops reading and throws the recording away.
	 */
	public synchronized void abort() throws IOException {
		if (finished) return;
		finished = true;
		try {
			if (recorder != null) {
				recorder.close();
				recorder = null;
				// Only a recording is deleted; a stream reading the cache leaves the cache file.
				recording.delete();
			}
		} finally {
			in.close();
		}
	}
}
