/*
 * An ObjectInputStream that carries a map from resource keys to files. The map is stored by
 * reference and returned unchanged by getResources. The one-argument constructor relies on
 * ObjectInputStream's protected no-stream constructor.
 */
package com.t4l.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Map;

public class ResourceAwareInputStream extends ObjectInputStream {
    private final Map<String, File> resources;

    public ResourceAwareInputStream(Map<String, File> r) throws IOException,
            SecurityException {
        resources = r;
    }

    public ResourceAwareInputStream(InputStream in, Map<String, File> r) throws IOException {
	super(in);
	resources = r;
    }

    public Map<String, File> getResources() {
        return resources;
    }
}
