package com.t4l.visual.deprecated;

import com.t4l.swing.warning.WarningContainer;
import com.t4l.tree.DocumentNode;

/**
 * Implementing a deprecation filter allows instances to deal with backward
 *  compatability in file formats.
 */
public interface DeprecationFilter
{
	/**
	 * Called once per node; implementations ignore node types they do not handle and rewrite old
	 * values in place.
	 */
	public void filter(DocumentNode m, String creator, String creatorVersion,
		WarningContainer warningContainer);
}
