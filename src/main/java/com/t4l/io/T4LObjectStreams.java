/*
 * Classifies an object output stream by subclass so serializable classes such as TempFilePath can
 * pick a write format.
 */
package com.t4l.io;

import java.io.ObjectOutputStream;

public final class T4LObjectStreams {
	
	enum Type { NORMAL, BYTES_ONLY, RESOURCE_AWARE }
	
	public static Type getType(ObjectOutputStream oos) {
		if (oos instanceof ResourceAwareOutputStream)
			return Type.RESOURCE_AWARE;
		if (oos instanceof BytesOnlyObjectOutputStream)
			return Type.BYTES_ONLY;
		return Type.NORMAL;
	}
	
}
