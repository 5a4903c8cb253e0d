/*
 * A ResourceManager that also exposes its resources as a map from key to File.
 */
package com.t4l.io;

import java.io.File;
import java.util.Map;

public interface ReadableResourceManager extends ResourceManager{
	public Map<String, File> getTable();
}
