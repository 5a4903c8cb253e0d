/*
 * Callback for batches of files that were added, removed or modified.
 */
package com.t4l.io;

import java.io.File;

public interface FileListener
{
	public void filesAdded(File[] files);
	public void filesRemoved(File[] files);
	public void filesModified(File[] files);
}
