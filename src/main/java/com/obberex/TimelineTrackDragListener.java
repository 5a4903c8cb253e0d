/*
 * Callbacks that a TimelineTrack forwards during drag and drop, each given the AWT event, the
 * timeline and, except on exit, a point.
 */
package com.obberex;

import java.awt.Point;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;

public interface TimelineTrackDragListener {
	public void dragExit(DropTargetEvent e, Timeline timeline);
	public void dragOver(DropTargetDragEvent e, Point where,Timeline timeline);
	public void drop(DropTargetDropEvent e, Point where,Timeline timeline);
}
