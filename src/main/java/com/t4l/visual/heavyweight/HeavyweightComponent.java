/*
 * Base container that keeps its first child filling its whole area. A listener on child additions
 * and listeners on moves, shows and resizes all call refreshSize, which sets child 0's bounds to
 * the container's current size. Subclasses supply refresh to load content and dispose to release
 * it.
 */
package com.t4l.visual.heavyweight;

import com.t4l.visual.HeavyweightVisualMember;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

/**
 * A generic container for a specific {@link Component} to handle resizing.
 */
public abstract class HeavyweightComponent extends Container {
	private static final long serialVersionUID = 1L;
	
	public static enum TYPE {
		JDIC_BROWSER,
		JAVAFX_BROWSER,
		JAVAFX_MEDIAKIT_STREAMING,
		JAVAFX_MEDIAKIT_PRELOAD,
		BROKEN_PLACEHOLDER,
	};
	
	public HeavyweightComponent() {
		addContainerListener(new ContainerListener() {
			public void componentAdded(ContainerEvent e) {
				refreshSize();
			}
			public void componentRemoved(ContainerEvent e) {
			}
		});
		addComponentListener(new ComponentListener() {
			public void componentHidden(ComponentEvent e) {
			}
			public void componentMoved(ComponentEvent e) {
				componentResized(e);
			}
			public void componentShown(ComponentEvent e) {
				componentResized(e);
			}
			public void componentResized(ComponentEvent e) {
				refreshSize();
			}
		});
		// No child exists during construction, so this returns without change; the container
		// listener handles later additions.
		refreshSize();
	}
	
	/**
	 * Dispose also runs on finalization, so subclasses' dispose must tolerate being called after
	 * an explicit call.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		dispose();
	}
	
	private void refreshSize() {
		Component comp = getComponentCount()>0 ? getComponent(0) : null;
		if (comp!=null) {
			int w = getWidth();
			int h = getHeight();
			// A zero width or height, as before the first layout, leaves the child's bounds
			// untouched until a later resize.
			if (w>0 && h>0) 
				comp.setBounds(new Rectangle(0,0, w, h));
		}
	}
	
	public abstract void refresh(HeavyweightVisualMember member) throws Exception;
	
	public abstract void dispose();
}
