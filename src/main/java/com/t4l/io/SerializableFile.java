package com.t4l.io;

import com.google.common.io.NullOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This class allows a file to be stored INTACT within serialization data.
 * 
 */
public class SerializableFile implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final int CHUNK_SIZE = 8192;

	/**
	 * The File itself is not serialized; writeObject writes its path, metadata and contents
	 * instead.
	 */
	transient File file;
	boolean compress;

	public SerializableFile(final File f, boolean compress) {
		if (f == null)
			throw new NullPointerException();
		file = f;
		this.compress = compress;
	}

	public synchronized File getFile() {
		return file;
	}

	public int hashCode() {
		return file.hashCode();
	}

	public boolean equals(Object obj) {
		// Equality also compares compress, while hashCode uses only file, which keeps the two
		// consistent.
		if (obj instanceof SerializableFile == false)
			return false;
		SerializableFile sf = (SerializableFile) obj;
		return sf.file.equals(file) && sf.compress == compress;
	}

	/**
	 * The stream layout is compress, path, length, lastModified and exists, then byte-array chunks
	 * ended by an empty array. readObject reads them in this same order.
	 */
	private synchronized void writeObject(ObjectOutputStream out)
			throws IOException {
		out.writeBoolean(compress);

		long length = file.length();

		out.writeObject(file.getPath()); // path
		out.writeLong(length); // file length
		out.writeLong(file.lastModified());

		// write file existence
		boolean exists = file.exists();
		out.writeBoolean(exists);
		if (exists == false)
			return;

		// write chunks
		byte[] chunk = new byte[CHUNK_SIZE];

		InputStream in = new FileInputStream(file);
		try {
			while (true) {
				// read
				int size = MiscIO.readFully(in, chunk);
				if (size == 0)
					break;

				byte[] data;

				// Each chunk is gzipped on its own, so the reader can decompress one array at a
				// time. size becomes the compressed length.
				if (compress) {
					// compress

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					GZIPOutputStream gzos = new GZIPOutputStream(baos);
					gzos.write(chunk, 0, size);
					gzos.close();
					baos.close();

					data = baos.toByteArray();
					size = data.length;

				} else {
					// dont compress

					if (size != CHUNK_SIZE) {
						// not enough data in chunk; need to reduce data array
						// size
						data = new byte[size];

						System.arraycopy(chunk, 0, data, 0, size);
					} else {
						// The reused chunk array is written directly. writeUnshared writes a fresh
						// copy each time rather than a back-reference to an array already written.
						data = chunk;
					}
				}

				// write
				out.writeUnshared(data);
			}

			// write end of file
			out.writeUnshared(new byte[0]);

		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private synchronized void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		compress = in.readBoolean(); // whether the file data is compressed

		String path = (String) in.readObject(); // path
		long length = in.readLong();
		long lastModified = in.readLong();

		// read file existence
		boolean exists = in.readBoolean();

		file = new File(path);

		// when false, the incoming data is discarded because the existing
		// file already matches.

		boolean readData = true;

		OutputStream out;

		// When the source did not exist, no chunks follow and file keeps the recorded path.
		if (exists == false)
			return;

		// A local file with the same length and lastModified is kept. Its data is still read from
		// the stream so the stream stays aligned. Otherwise the contents go to a temp file with
		// the same name and suffix, and file points at that.
		if (file.exists() && file.length() == length
				&& file.lastModified() == lastModified) {
			// dont bother reading data
			out = new NullOutputStream();
			readData = false;
		} else {
			// need to write data to temp file
			//
			// read file data one chunk at a time, writing to output file

			String suffix = MiscIO.getSuffix(file);
			file = FileManager.createTempFile(-1, null, file.getName(), suffix, true);

			out = new FileOutputStream(file);
		}
		try {
			while (true) {
				// read
				byte[] chunk = (byte[]) in.readObject();
				if (chunk.length == 0)
					break;

				// Data that will be discarded is not decompressed.
				if (compress == false || readData == false) {
					out.write(chunk);
				} else {
					// decompress

					ByteArrayOutputStream uncompressed = new ByteArrayOutputStream(
							8192);
					ByteArrayInputStream bais = new ByteArrayInputStream(chunk);
					GZIPInputStream gzis = new GZIPInputStream(bais);
					MiscIO.readInputStream(uncompressed, gzis, null, -1);
					gzis.close();
					bais.close();

					out.write(uncompressed.toByteArray());
				}
			}
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Checks the recorded length against the written file; for example, expecting 10000
			// bytes and finding 8192 throws.
			if (file.length() != length)
				throw new IOException("read " + file.length()
						+ ", but expected " + length);
		}
	}
}
