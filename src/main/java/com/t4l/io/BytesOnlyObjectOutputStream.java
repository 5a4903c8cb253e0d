package com.t4l.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * An ObjectOutputStream whose objects must carry their resources as bytes, not as references to
 * files, because what it writes is read in another place (another process or computer): objects
 * that write resources through a ResourceManager use a BytesResourceManager for it.
 */
public class BytesOnlyObjectOutputStream extends ObjectOutputStream {
	/**
	 * Behaves as a plain ObjectOutputStream; only its type tells objects writing into it how they
	 * must write their resources.
	 */
	public BytesOnlyObjectOutputStream(OutputStream out) throws IOException {
		super(out);
	}
}
