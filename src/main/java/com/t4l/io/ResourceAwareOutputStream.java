/*
 * An ObjectOutputStream that carries a ResourceManager, which getResourceManager returns. The
 * one-argument constructor relies on ObjectOutputStream's protected no-stream constructor.
 */
package com.t4l.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class ResourceAwareOutputStream extends ObjectOutputStream {
    private final ResourceManager rm;

    public ResourceAwareOutputStream(ResourceManager r) throws IOException,
    SecurityException {
	rm = r;
    }

    public ResourceAwareOutputStream(OutputStream out, ResourceManager r)
	    throws IOException {
	super(out);
	rm = r;
    }

    public ResourceManager getResourceManager() {
	return rm;
    }
}
