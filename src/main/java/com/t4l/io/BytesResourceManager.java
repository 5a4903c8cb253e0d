package com.t4l.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

/**
 * Keeps each resource as bytes in memory, so the resources travel inside a serialized object.
 * Where they are read, getTable() writes them to temp files.
 */
public class BytesResourceManager implements ReadableResourceManager, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Shared by all instances; the class lock in the constructor keeps two instances from getting
	 * the same id.
	 */
	private static long idCtr = 0;

	private final long id;
	/**
	 * The bytes are what is serialized; the files are rebuilt from them.
	 */
	private final Hashtable<String, byte[]> resources = new Hashtable<String, byte[]>();
	/**
	 * Transient, as temp files exist only where they were written: after deserialization this is
	 * null and getTable() writes the files again.
	 */
	private transient Hashtable<String, File> files;

	public BytesResourceManager() {
		synchronized (BytesResourceManager.class) {
			id = idCtr++;
		}
	}

	public long getID() {
		return id;
	}

	/**
	 * The priority has no effect here.
	 */
	public String addUniqueResource(String name, ResourceWriter res, int priority) {
		return addUniqueResource(name, res);
	}

	/**
	 * A name already taken gets " 2", " 3"... added.
	 */
	public synchronized String addUniqueResource(String name, ResourceWriter res) {
		String uniqueName = name;
		int ctr = 2;
		// With "a" and "a 2" taken, "a" is stored as "a 3".
		while (resources.containsKey(uniqueName)) {
			uniqueName = name + " " + ctr;
			ctr++;
		}
		resources.put(uniqueName, toBytes(res));
		// Drops the file table so the next getTable() writes the new resource too.
		files = null;
		return uniqueName;
	}

	/**
	 * Keeps the first resource stored under a name.
	 */
	public synchronized String addResource(String desiredKey, ResourceWriter res) {
		if (!resources.containsKey(desiredKey)) {
			resources.put(desiredKey, toBytes(res));
			files = null;
		}
		return desiredKey;
	}

	private static byte[] toBytes(ResourceWriter res) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			res.outputResource(out);
		} catch (IOException e) {
			// A failing writer is rethrown unchecked and nothing is stored under the name.
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}

	/**
	 * @return each resource name with a temp file holding its bytes.
	 */
	public synchronized Map<String, File> getTable() {
		if (files == null) {
			files = new Hashtable<String, File>();
			for (Map.Entry<String, byte[]> e : resources.entrySet()) {
				try {
					// The temp file keeps the suffix of the resource name, so its type can still
					// be told from the file.
					File f = FileManager.createTempFile(-1, null, null, MiscIO.getSuffix(e.getKey()), true);
					try (OutputStream out = new FileOutputStream(f)) {
						out.write(e.getValue());
					}
					files.put(e.getKey(), f);
				} catch (IOException ex) {
					throw new RuntimeException(ex);
				}
			}
		}
		return files;
	}
}
