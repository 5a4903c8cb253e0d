/*
 * Declares access to a Swing icon for an object.
 */
package com.t4l.awt;

import javax.swing.Icon;

public interface HasIcon {
	public Icon getIcon();
}
