/*
 * Base class for a track drawn in a timeline. Subclasses supply painting, mouse handling, focus,
 * color and cursor. This class keeps a list of TimelineTrackDragListener objects and passes each
 * drag-exit, drag-over and drop event to every one of them in the order they were added. The
 * static factory returns RoundedTimelineTrack on Mac systems and DefaultTimelineTrack elsewhere.
 */
package com.obberex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

public abstract class TimelineTrack {

	public abstract boolean processMouseEvent(MouseEvent e,Component component);
	public abstract boolean paint(Graphics2D g,Component comp,int y,int height,int scroll,int width,int trackIndex);

	public abstract boolean hasFocus();
	public abstract Color getColor();
	public abstract void setColor(Color c);
	public abstract Cursor getCursor();
	
	/**
	 * Stays null until the first listener is added, so each dispatch method returns early while it
	 * is null.
	 */
	protected Vector listeners;
	
	public void addTimelineTrackDragListener(TimelineTrackDragListener l) {
		if(listeners==null) listeners = new Vector();
		listeners.add(l);
	}
	
	public void removeTimelineTrackDragListener(TimelineTrackDragListener l) {
		// Removing a listener before any has been added does nothing.
		if(listeners!=null) listeners.remove(l);
	}

	public void dragExit(DropTargetEvent e,Timeline timeline) {
		if(listeners==null) return;
		for(int a = 0; a<listeners.size(); a++) {
			((TimelineTrackDragListener)listeners.get(a)).dragExit(e,timeline);
		}
	}
	
	public void dragOver(DropTargetDragEvent e, Point where,Timeline timeline) {
		if(listeners==null) return;
		for(int a = 0; a<listeners.size(); a++) {
			((TimelineTrackDragListener)listeners.get(a)).dragOver(e,where,timeline);
		}
	}
	
	public void drop(DropTargetDropEvent e, Point where,Timeline timeline) {
		if(listeners==null) return;
		for(int a = 0; a<listeners.size(); a++) {
			((TimelineTrackDragListener)listeners.get(a)).drop(e,where,timeline);
		}
	}
	
	public static com.obberex.DefaultTimelineTrack createDefaultTrack() {
		// The check ignores case because the name is upper-cased first: "Mac OS X" contains "MAC".
		// RoundedTimelineTrack can be returned here only because it is a DefaultTimelineTrack.
		if(System.getProperty("os.name").toUpperCase().indexOf("MAC")!=-1) {
			return new RoundedTimelineTrack(null);
		}
		return new DefaultTimelineTrack(null);
	}
}
