package com.t4l.geom;

import com.t4l.awt.MiscAWT;

import java.awt.geom.GeneralPath;

/**
 * Reads shapes written as strings like <code>"m 0 0 l 1 0 l 1 1 z"</code>, the
 * form that {@link MiscAWT#toString(java.awt.Shape)} writes.
 */
public class ShapeStringUtils {

	/** @return the path that the string describes. */
	public static GeneralPath createGeneralPath(String s) {
		// The cast throws ClassCastException if inputShape returns any shape other than a
		// GeneralPath.
		return (GeneralPath) MiscAWT.inputShape(s);
	}
}
