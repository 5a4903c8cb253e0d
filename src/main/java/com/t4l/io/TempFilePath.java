/*
 * Serializable holder of a file path whose saved form depends on the output stream. Each write
 * starts with a type tag from T4LObjectStreams, and each read uses that tag to pick the matching
 * reader, so the file itself can travel with the stream.
 */
package com.t4l.io;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class TempFilePath implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String filePath;

	public TempFilePath(String filePath) {
		if (filePath == null)
			throw new NullPointerException();
		this.filePath = filePath;
	}
	
	public String getFilePath() {
		return filePath;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		T4LObjectStreams.Type type = T4LObjectStreams.getType(out);
		out.writeObject(type);
		// The tag goes out before any other data because readObject reads it first, so both
		// switches must stay in step.
		switch (type) {
			case RESOURCE_AWARE: writeObjectWithResource(out); break;
			case BYTES_ONLY: writeObjectWithBytes(out); break;
			default: out.defaultWriteObject();
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		T4LObjectStreams.Type type = (T4LObjectStreams.Type)in.readObject();
		switch (type) {
			case RESOURCE_AWARE: readObjectWithResource(in); break;
			case BYTES_ONLY: readObjectWithBytes(in); break;
			default: in.defaultReadObject();
		}
	}

	private void writeObjectWithResource(ObjectOutputStream out) throws IOException {
		String key = ((ResourceAwareOutputStream)out).getResourceManager().addResource(filePath, new FileResourceWriter(new File(filePath)));
		out.writeObject(key);
		// The key is written before the default fields, matching the read order in
		// readObjectWithResource.
		out.defaultWriteObject();		
	}

	private void readObjectWithResource(ObjectInputStream in) throws IOException, ClassNotFoundException {
		String key = (String)in.readObject();
		in.defaultReadObject();
		File newFile = new File(filePath);
		// The stored path is kept if that file still exists; otherwise it is replaced by the file
		// the input stream holds under the key, which requires a ResourceAwareInputStream.
		if (!newFile.exists()) {
			newFile = ((ResourceAwareInputStream)in).getResources().get(key);
			filePath = newFile.getAbsolutePath();
		}		
	}

	private void readObjectWithBytes(ObjectInputStream in) throws IOException, ClassNotFoundException {
		SerializableFile sf = (SerializableFile)in.readObject();
		filePath = sf.getFile().getAbsolutePath();
	}

	/**
	 * Only the SerializableFile is written, not the default fields, so readObjectWithBytes takes
	 * the path from it.
	 */
	private void writeObjectWithBytes(ObjectOutputStream oos) throws IOException {
		File targetFile = new File(filePath);
		SerializableFile sf = new SerializableFile(targetFile,true);
		oos.writeObject(sf);
	}
}
