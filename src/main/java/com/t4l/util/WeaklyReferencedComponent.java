package com.t4l.util;

import java.awt.Component;
import java.awt.Point;
import java.awt.dnd.DropTarget;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.ref.WeakReference;

/**
 * Stands for a component in drag-and-drop set-up (drag gesture recognizers, drop targets), which
 * keep their component for good, while holding the real component only weakly. Mouse listeners
 * and drop targets given to it are put on the real component.
 */
public class WeaklyReferencedComponent extends Component {
	private static final long serialVersionUID = 1L;

	/**
	 * Once the real component is collected, every method here does nothing or reports a hidden
	 * component at (0, 0).
	 */
	private final transient WeakReference<Component> referent;

	public WeaklyReferencedComponent(Component c) {
		referent = new WeakReference<Component>(c);
	}

	@Override
	public synchronized void addMouseListener(MouseListener l) {
		Component c = referent.get();
		if (c != null) c.addMouseListener(l);
	}

	@Override
	public synchronized void removeMouseListener(MouseListener l) {
		Component c = referent.get();
		if (c != null) c.removeMouseListener(l);
	}

	@Override
	public synchronized void addMouseMotionListener(MouseMotionListener l) {
		Component c = referent.get();
		if (c != null) c.addMouseMotionListener(l);
	}

	@Override
	public synchronized void removeMouseMotionListener(MouseMotionListener l) {
		Component c = referent.get();
		if (c != null) c.removeMouseMotionListener(l);
	}

	/**
	 * Gives the real component a drop target that passes its events to dt.
	 */
	@Override
	public synchronized void setDropTarget(DropTarget dt) {
		Component c = referent.get();
		if (c == null) return;
		// The new DropTarget attaches itself to c and forwards its events to dt; dt is never given
		// a component of its own.
		if (dt == null) c.setDropTarget(null);
		else new DropTarget(c, dt.getDefaultActions(), dt, true);
	}

	@Override
	public Point getLocationOnScreen() {
		Component c = referent.get();
		// Without a component the location is (0, 0).
		return c == null ? new Point() : c.getLocationOnScreen();
	}

	@Override
	public boolean isShowing() {
		Component c = referent.get();
		return c != null && c.isShowing();
	}
}
