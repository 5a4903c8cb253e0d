/*
 * Drives a canvas panel's playback mode: timed hyperlinks and object animations for each page,
 * animations started by a click, mouse rollover and pressed looks, and cursor choice. The shared
 * master animation clock calls timerListener, which turns the wall time since the current page was
 * entered into seconds and passes it to setTime; setTime pops due runnables from the schedule and
 * queues them on the event thread. updateTimer runs on every panel property change: it detects a
 * new canvas and calls loadPage to rebuild the schedule and trigger map, or resets everything when
 * playback mode is left. Started AnimationRunnables are kept in activeRunnablesByTarget, which
 * paint and getCurrentFraction read to draw each animated member at its own elapsed time. Mouse
 * events go to the animation and scroll-pane controls first, then update rollover and pressed
 * state, and a release fires links and click triggers.
 */
package com.t4l.visual.controls;

import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.ObjAnimationPropertiesConstants;
import com.t4l.html.Hyperlink;
import com.t4l.obj.animation.ObjectAnimationMgr;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.tree.DocumentNode;
import com.t4l.util.WeaklyReferencedListener;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.apache.commons.collections.map.MultiValueMap;

public class VisualPreviewControls extends VisualComponentControls {

	private static final String CANVAS_TRIGGER = "CANVAS_TRIGGER";

	/**
	 * Returns the first VisualPreviewControls among the panel's installed controls, or null when
	 * there is none.
	 */
	public static VisualPreviewControls get(VisualCanvasPanel vcp) {
		VisualComponentControls[] controls = vcp.getVisualComponentControls();
		for (int i = 0; i < controls.length; i++) {
			if (controls[i] instanceof VisualPreviewControls) {
				return (VisualPreviewControls) controls[i];
			}
		}
		return null;
	}

	Hashtable buttonStates = new Hashtable();
	/**
	 * Keys are seconds since the page was entered and values are Vectors of runnables due at that
	 * time; TreeMap ordering lets popEvents stop at the first key later than the current time. It
	 * is read and written only in synchronized methods.
	 */
	TreeMap<Number, List<Runnable>> schedule = new TreeMap<Number, List<Runnable>> ();
	/**
	 * Maps each animated component to the AnimationRunnable last popped for it; paint treats an
	 * entry as meaning that member's animation has started.
	 */
	HashMap activeRunnablesByTarget = new HashMap();

	/**
	 * Seconds since the current page was entered, or -1 outside playback, because timerListener
	 * passes -1 while lastPageEnterStamp is -1.
	 */
	protected float time = 0f;

	boolean scrolling = true;

	VisualComponent mouseDownComponent;

	VisualScrollPaneControls vspc;

	VisualAnimationControls vac;

	/**
	 * Copy of the last point given to processMouseEvent, handed to rendering hints for the pressed
	 * or rollover component.
	 */
	Point2D mouseLocation = new Point2D.Float(0, 0);

	VisualMember lastCursorSetMember = null;

	/**
	 * Maps a trigger component, or the CANVAS_TRIGGER key for page clicks, to every member it
	 * animates; remove returns the whole collection, so each trigger fires once per loadPage.
	 */
	MultiValueMap animationTriggers = new MultiValueMap();

	/**
	 * Any property change re-checks mode and canvas, so page turns and mode switches reach
	 * loadPage or the reset branch.
	 */
	PropertyChangeListener vcpPropertyListener = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					updateTimer();
				}
			};

	ActionListener timerListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Example: page entered at stamp 10000 ms and a tick at 12500 ms gives 2500 ms
					// elapsed and setTime(2.5f); outside playback every tick passes -1, which
					// setTime ignores once time already equals -1.
					if (lastPageEnterStamp == -1) {
						setTime(-1);
					} else {
						long time = System.currentTimeMillis();
						long elapsed = time - lastPageEnterStamp;
						float dTime = ((float) elapsed) / 1000;
						setTime(dTime);
					}
				}
			};

	/**
	 * Builds the animation and scroll-pane sub-controls that processMouseEvent consults before its
	 * own handling, hooks the panel and master clock, then runs updateTimer once so state matches
	 * the panel's current mode.
	 */
	public VisualPreviewControls(VisualCanvasPanel vcp) {
		super(vcp, vcp.getDocumentEditor());
		DocumentEditor docEditor = vcp.getDocumentEditor();
		vspc = new VisualScrollPaneControls(vcp, docEditor);
		vac = new VisualAnimationControls(vcp, docEditor);
                
		vcp.addPropertyChangeListener(vcpPropertyListener);
		ObjectAnimationMgr.sm_masterAnimClock.addActionListener(
                        new WeaklyReferencedListener(timerListener));
		updateTimer();
	}

	/**
	 * Canvas loadPage last ran for, compared by identity to detect a page change;
	 * lastPageEnterStamp is its entry time in ms, or -1 outside playback.
	 */
	private VisualCanvas lastObservedCanvas = null;
	private long lastPageEnterStamp = -1;

	protected void updateTimer() {
		// Off the event thread the call is re-posted with MiscAWT.invokeLater, so the work below
		// runs on the event dispatch thread.
		if (!SwingUtilities.isEventDispatchThread()) {
			MiscAWT.invokeLater(new Runnable() {
				public void run() {
					updateTimer();
				}
			});
			return;
		}
		if (vcp.getMode() == vcp.PLAYBACK_MODE) {
			// determine current canvas
			VisualCanvas current = vcp.getCanvas();
			// The same canvas means the schedule is already built; rebuilding it would restart
			// every delay.
			if (current == lastObservedCanvas) {
				// nothing to change
			} else {
				lastPageEnterStamp = System.currentTimeMillis();
				lastObservedCanvas = current;
				loadPage(current);
			}
		} else {
			// Forgetting the canvas makes a later return to playback reload even the same page;
			// each started animation is stopped by detaching its clock listener and clearing
			// playing before all entries are dropped.
			lastObservedCanvas = null;
			lastPageEnterStamp = -1;
			Collection activeRunnables = activeRunnablesByTarget.values();
			for (Iterator i = activeRunnables.iterator(); i.hasNext();) {
				Object activeRunnable = i.next();
				if (activeRunnable instanceof AnimationRunnable) {
					ObjectAnimationMgr.sm_masterAnimClock.removeActionListener(((AnimationRunnable) activeRunnable).animationActionListener);
					((AnimationRunnable) activeRunnable).playing = false;
				}
			}
			activeRunnablesByTarget.clear();
		}
	}

	/**
	 * Clears the schedule, then collects timed links and auto-start animations from each top-level
	 * component of the canvas's page, shifts them by the incoming transition time and rebuilds the
	 * trigger map. A null canvas, or one mapped to other than exactly one page index, leaves the
	 * schedule empty.
	 */
	protected void loadPage(VisualCanvas current) {
		clearSchedule();
		if (current == null) {
			return;
		}
 
		// create schedule
		DocumentEditor docEditor = vcp.getDocumentEditor();
		int[] pages = docEditor.getPageIndexForComponent(current);
		if (pages.length != 1)
			return;
		VisualComponent[] components = vcp.getDocumentEditor().getPage(pages[0]);

		// The transition duration is in ms and becomes seconds, so a 500 ms transition moves a
		// link delayed 2 s to 2.5 s.
		double incomingTransitionDuration = 0;
		if (current.isPageTransitionActive())
			incomingTransitionDuration += current.getPageTransitionDuration()
					/ 1000.0;

		TreeMap<Number, List<Runnable>> linkSchedule = new TreeMap<Number, List<Runnable>> ();
		TreeMap animationSchedule = new TreeMap();

		for (int i = 0; i < components.length; i++) {
			getLinkSchedule(components[i], linkSchedule);
			if (components[i] instanceof VisualMember) {
				getAnimationSchedule((VisualMember) components[i],
						animationSchedule);
			}

		}

		// Duplicates are removed before scheduling so a link reached at several delays fires only
		// once.
		cleanLinkSchedule(linkSchedule);
		for (Iterator i = linkSchedule.keySet().iterator(); i.hasNext();) {
			Number time = (Number) i.next();
			Vector links = (Vector) linkSchedule.get(time);
			for (int j = 0; j < links.size(); j++) {
				Hyperlink link = (Hyperlink) links.get(j);
				if (link.getType() != Hyperlink.TYPE_NONE)
					addToSchedule(time.doubleValue() + incomingTransitionDuration,
							new HyperlinkRunnable(link));
			}
		}
		for (Iterator i = animationSchedule.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			Double time = (Double) entry.getKey();
			Vector vcs = (Vector) entry.getValue();
			for (int j = 0; j < vcs.size(); j++) {
				VisualComponent vc = (VisualComponent) vcs.get(j);
				addToSchedule(time.doubleValue() + incomingTransitionDuration,
						new AnimationRunnable(vc));
			}
		}
		// Triggers and started animations are reset for each page, so click triggers not fired on
		// the previous page are dropped.
		animationTriggers.clear();
		activeRunnablesByTarget.clear();
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof VisualMember) {
				VisualMember member = (VisualMember) components[i];
				if (member.isObjectAnimationSupported()) {
					ObjectAnimationSequence seq = member.getObjectAnimationSequence();
					if (seq.isEnabled() && seq.isTriggeredByClick()) {
						VisualComponent animTrigger = seq.getTriggerComponent(member.getDocument());
						// Page-type triggers are stored under CANVAS_TRIGGER and fire on a click
						// on the canvas itself; others are stored under their trigger component,
						// and a null trigger is logged and skipped.
						if (seq.getTriggerType() == ObjAnimationPropertiesConstants.TRIGGER_TYPE_PAGE) {
							animationTriggers.put(CANVAS_TRIGGER, member);
						} else {
							animTrigger = seq.getTriggerComponent(member.getDocument());
							if (animTrigger == null) {
								System.err.println("trigger is null?");
							} else {
								animationTriggers.put(animTrigger, member);
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Walks the delays in ascending order and removes from each list any link already seen at an
	 * earlier delay or earlier in the same list, so a link keeps only its earliest delay. Example:
	 * link L listed at 3.0 and 1.0 stays at 1.0 and leaves the 3.0 list. Emptied lists remain as
	 * keys with empty Vectors.
	 */
	private void cleanLinkSchedule(Map linkSchedule) {
		Vector allKeys = new Vector();
		for (Iterator i = linkSchedule.keySet().iterator(); i.hasNext();) {
			allKeys.add(i.next());
		}
		Collections.sort(allKeys);
		Vector allLinks = new Vector();
		for (int i = 0; i < allKeys.size(); i++) {
			Object key = allKeys.get(i);
			Vector links = (Vector) linkSchedule.get(key);
			int j = 0;
			while (j < links.size()) {
				Hyperlink link = (Hyperlink) links.get(j);
				if (!allLinks.contains(link)) {
					allLinks.add(link);
					j++;
				} else {
					links.remove(j);
				}
			}
		}
	}

	protected synchronized void addToSchedule(double time, Runnable runnable) {
		addToSchedule(new Double(time), runnable);
	}

	/**
	 * Runnables sharing a time are appended in call order to one Vector stored under that Double
	 * key.
	 */
	protected synchronized void addToSchedule(Double time, Runnable runnable) {
		Vector timeList = (Vector) schedule.get(time);
		if (timeList == null) {
			timeList = new Vector();
			schedule.put(time, timeList);
		}
		timeList.add(runnable);
	}

	private static Runnable[] EMPTY_RUNNABLE_ARRAY = new Runnable[0];

	/**
	 * Takes due keys from the front of the ascending map, removes their lists from the schedule
	 * and returns their runnables in time order. Each AnimationRunnable is recorded in
	 * activeRunnablesByTarget as it is popped, before it runs on the event thread. Example: keys
	 * 1.0 and 4.0 with time 3 return the 1.0 runnables and leave 4.0 queued.
	 */
	protected synchronized Runnable[] popEvents(double time) {
		if (schedule.size() == 0) {
			return EMPTY_RUNNABLE_ARRAY;
		} else {
			Iterator<Number> i = schedule.keySet().iterator();
			Vector<Number> keysToRemove = null;
			while (i.hasNext()) {
				Number key = i.next();
				// Keys iterate in ascending order, so the first key after time ends the scan.
				if (key.doubleValue() <= time) {
					if (keysToRemove == null) {
						keysToRemove = new Vector<Number> ();
					}
					keysToRemove.add(key);
				} else {
					break;
				}
			}
			if (keysToRemove == null) {
				return EMPTY_RUNNABLE_ARRAY;
			} else {
				Vector<Runnable> runnables = new Vector<Runnable> (keysToRemove.size());
				for (int j = 0; j < keysToRemove.size(); j++) {
					Number key = keysToRemove.remove(0);
					List<Runnable> value = schedule.remove(key);
					for (int k = 0; k < value.size(); k++) {
						if (value.get(k) instanceof AnimationRunnable)
							activeRunnablesByTarget.put(((AnimationRunnable) value.get(k)).vc, value.get(k));
					}
					runnables.addAll(value);
				}
				return runnables.toArray(new Runnable[runnables.size()]);
			}
		}
	}

	protected synchronized void clearSchedule() {
		schedule.clear();
	}

	/**
	 * Groups only the component's own delayed links whose type is not TYPE_NONE, keyed by delay in
	 * seconds; child components are not visited here.
	 */
	private void getLinkSchedule(VisualComponent vc, Map schedule) {
		Hyperlink[] links = vc.getLinks();
		for (int i = 0; i < links.length; i++) {
			if (links[i].isDelayActive() && links[i].getType() != Hyperlink.TYPE_NONE) {
				Double key = new Double(links[i].getDelay());
				Vector vector = (Vector) schedule.get(key);
				if (vector == null) {
					vector = new Vector();
					schedule.put(key, vector);
				}
				vector.add(links[i]);
			}
		}
	}

	/**
	 * Clears the member's last-start marker first. A member without an enabled animation that
	 * starts without a click is descended into so nested members can be scheduled, while a
	 * scheduled member's children are not visited. The start time is the sequence's initial delay
	 * for the canvas duration.
	 */
	private void getAnimationSchedule(VisualMember m, Map schedule) {
		m.setTransientValue("VCP.lastObjectAnimationStart", null);
		ObjectAnimationSequence seq;
		if (!(m.isObjectAnimationSupported() && (seq = m.getObjectAnimationSequence()).isEnabled() && !seq.isTriggeredByClick())) {
			for (int i = 0; i < m.getChildCount(); i++) {
				VisualMember child = (VisualMember) m.getChildAt(i);
				getAnimationSchedule(child, schedule);
			}
			return;
		}
		Double time = new Double(seq.getInitialDelay(m.getCanvas().getDuration()));
		Vector list = (Vector) schedule.get(time);
		if (list == null) {
			list = new Vector();
			schedule.put(time, list);
		}
		list.add(m);
	}

	/**
	 * Adds the mouse location for the pressed or rollover component, a pressed flag, and a mouse
	 * mode in which pressed wins over rollover.
	 */
	protected void addRenderingHints(RenderingHints hints,
			VisualComponent component) {
		if (component == pressedComponent || component == rolloverComponent) {
			hints.put(VisualComponent.KEY_MOUSE_LOCATION, mouseLocation);
		}
		if (component == pressedComponent) {
			hints.put(VisualComponent.KEY_MOUSE_PRESSED, Boolean.TRUE);
		}
		if (component == pressedComponent) {
			hints.put(VisualMember.KEY_MOUSE_MODE, VisualMember.MouseState.PRESSED);
		} else if (component == rolloverComponent) {
			hints.put(VisualMember.KEY_MOUSE_MODE, VisualMember.MouseState.ROLLOVER);
		} else {
			hints.put(VisualMember.KEY_MOUSE_MODE, VisualMember.MouseState.DEFAULT);
		}
	}

	/**
	 * Returns false when time is unchanged, so repeated -1 ticks do nothing. While some window is
	 * full screen and this panel is not inside a FullScreenWindow, due events are still popped but
	 * never run, so they are lost; otherwise each is queued on the event thread.
	 */
	protected boolean setTime(float time) {
		if (this.time == time)
			return false;
		this.time = time;
		boolean active = true;
		if (FullScreenWindow.isFullScreen()) {
			active = SwingUtilities.getWindowAncestor(vcp) instanceof FullScreenWindow;
		}
		Runnable[] runnable = popEvents(time);
		for (int i = 0; active && i < runnable.length; i++) {
			MiscAWT.invokeLater(runnable[i]);
		}
		return true;
	}

	public float getTime() {
		return time;
	}

	public boolean contains(VisualComponent c, Point2D p) {
		return false;
	}

	public void eventWasConsumed(AWTEvent e) {
	}

	/**
	 * Delay-triggered sequences use page time directly; others use the elapsed time of their
	 * started AnimationRunnable, falling back to page time when none has started.
	 */
	public float getCurrentFraction(VisualMember m) {
		if (m == null) {
			return 0f; // for now
		}
		ObjectAnimationSequence seq = m.getObjectAnimationSequence();
		if (!seq.isEnabled()) {
			return 0f; // not used
		}

		if (seq.getTriggerType() == ObjAnimationPropertiesConstants.TRIGGER_TYPE_DELAY) {
			return seq.convertToFraction(time, true, m.getCanvas().getDuration());
		}
		float animationTime = time;
		AnimationRunnable animation = (AnimationRunnable) activeRunnablesByTarget.get(m);
		if (animation != null) {
			animationTime = animation.theTime;
		}
		return seq.convertToFraction(animationTime, false, m.getCanvas().getDuration());
	}

	/**
	 * Acts only in playback. The component of interest is the rollover or pressed component when c
	 * is it or a non-canvas ancestor of it, pressed taking precedence, and its hints are applied
	 * when it has modes. Started animations are drawn through their sequence; an enabled sequence
	 * with initial opacity 0 that has not started returns true without drawing, keeping the member
	 * hidden until it starts. Otherwise mouse-affected components are drawn directly, and false
	 * leaves painting to others.
	 */
	public boolean paint(Graphics2D g, VisualComponent c,
			AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (vcp.getMode() != vcp.PLAYBACK_MODE) {
			return false;
		}
		VisualComponent componentOfInterest = null;
		if (c == rolloverComponent || (c != null && rolloverComponent != null && c.isAncestorOf(rolloverComponent) && !(c instanceof VisualCanvas))) {
			componentOfInterest = rolloverComponent;
		}
		if (c == pressedComponent || (c != null && pressedComponent != null && c.isAncestorOf(pressedComponent) && !(c instanceof VisualCanvas))) {
			componentOfInterest = pressedComponent;
		}
		boolean hasMouseEffect = c != null && componentOfInterest != null && c instanceof VisualMember && ((VisualMember) componentOfInterest).hasModes();
		if (hasMouseEffect) {
			RenderingHints hints = g.getRenderingHints();
			addRenderingHints(hints, componentOfInterest);
			g.setRenderingHints(hints);
		}
		if (c instanceof VisualMember) {
			VisualMember member = (VisualMember) c;
			AnimationRunnable animation = (AnimationRunnable) activeRunnablesByTarget.get(member);
			if (animation != null) {
				float fraction = getCurrentFraction((VisualMember) c);
				animation.seq.paint(g, c, fraction);
				return true;
			} else if (member.isObjectAnimationSupported() && member.getObjectAnimationSequence().getInitialOpacity() == 0 && member.getObjectAnimationSequence().isEnabled()) {
				return true;
			}
		}
		if (hasMouseEffect) {
			c.paint(g, false);
			return true;
		}
		return false;
	}

	/**
	 * In playback every event is reported as handled by returning true, even key events, which do
	 * nothing.
	 */
	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p,
			AffineTransform screenTransform, AffineTransform abstractTransform) {

		if (vcp.getMode() != vcp.PLAYBACK_MODE) {
			return false;
		}

		if (e instanceof MouseEvent) {
			processMouseEvent((MouseEvent) e, m, p, screenTransform,
					abstractTransform);
		} else if (e instanceof KeyEvent) {
			processKeyEvent((KeyEvent) e);
		}
		return true;
	}

	protected boolean processKeyEvent(KeyEvent e) {
		return false; // nothing happens
	}

	/**
	 * Builds the path from the root down to the hit component, stopping below any
	 * VisualCanvasGroup, then returns the outermost VisualGroup or VisualBubble after the root, so
	 * clicks inside a group target the group. Example: path canvas, group G, shape S returns G. On
	 * a failed cast the point and path are printed and the exception is rethrown.
	 */
	protected VisualComponent getComponentAtPoint(Point2D p) {
		VisualComponent vc = vcp.getComponentAtPoint(p,
				false, time, false, true, false, true);
		if (vc == null) {
			return null;
		}
		DocumentNode node = vc;
		Vector list = new Vector();
		while (node != null) {
			list.insertElementAt(node, 0);
			node = node.getParent();
			if (node instanceof VisualCanvasGroup) {
				node = null;
			}
		}
		try {
			TreePath path = new TreePath(list.toArray());
			for (int i = 1; i < path.getPathCount(); i++) {
				VisualMember m = (VisualMember) path.getPathComponent(i);
				if (m instanceof VisualGroup) {
					return m;
				} else if (m instanceof VisualBubble) {
					return m;
				}
			}
			return vc;
		} catch (RuntimeException e) {
			System.err.println(p + ", " + list);
			throw e;
		}
	}

	/**
	 * A hand cursor appears when the hit component, or a scroll pane's first child, has a typed
	 * link at the point or is itself a trigger key; parents are not checked here, unlike the walk
	 * made on release.
	 */
	public Cursor getCursor(MouseEvent e, Point2D p) {
		VisualComponent componentUnderMouse = getComponentAtPoint(p);
		if (componentUnderMouse != null) {
			VisualComponent vc = componentUnderMouse;
			if (vc instanceof VisualScrollPane) {
				vc = (VisualMember) vc.getChildAt(0);
			}
			Hyperlink link = vc.getLink(convertPointFromCanvas(p, vc));
			if (link != null && link.getType() != Hyperlink.TYPE_NONE) {
				return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
			}
			if (animationTriggers != null &&
					animationTriggers.containsKey(vc)) {
				return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
			}
		}
		return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	}

	/**
	 * Collects the member and its VisualMember ancestors root first and applies each one's
	 * getTransform to a copy of the point in that order; a canvas gets a plain copy.
	 */
	private Point2D convertPointFromCanvas(Point2D p, VisualComponent m) {
		if (m instanceof VisualCanvas) {
			return new Point2D.Double(p.getX(), p.getY());
		}
		VisualMember node = (VisualMember) m;
		Vector ancestry = new Vector();
		while (node != null) {
			ancestry.insertElementAt(node, 0);
			if (node.getParent() instanceof VisualMember) {
				node = (VisualMember) node.getParent();
			} else {
				node = null;
			}
		}
		TreePath path = new TreePath(ancestry.toArray());
		Point2D converted = new Point2D.Double(p.getX(), p.getY());
		for (int i = 0; i < path.getPathCount(); i++) {
			((VisualMember) path.getPathComponent(i)).getTransform().transform(converted, converted);
		}
		return converted;
	}

	/**
	 * The animation and scroll-pane controls see the event first, and handling stops if either
	 * returns true. A release over the component that was pressed runs its link at once, not
	 * through the schedule, and fires click triggers.
	 */
	public boolean processMouseEvent(MouseEvent e, VisualMember m, Point2D p,
			AffineTransform screenTransform, AffineTransform abstractTransform) {
		mouseLocation = (Point2D) p.clone();
		VisualComponent currentComponent = getComponentAtPoint(p);

		if (currentComponent instanceof VisualMember) {
			if (vac.processEvent(e, (VisualMember) currentComponent, p,
					screenTransform, abstractTransform) ||
					vspc.processEvent(e, (VisualMember) currentComponent, p,
					screenTransform, abstractTransform)) {
				return true;
			}
		}


		if (e.getID() == e.MOUSE_ENTERED ||
				e.getID() == e.MOUSE_EXITED ||
				e.getID() == e.MOUSE_MOVED) {
			setRolloverComponent(currentComponent);
		} else if (e.getID() == e.MOUSE_PRESSED) {
			setPressedComponent(currentComponent, e.getButton());
		} else if (e.getID() == e.MOUSE_RELEASED) {
			if (pressedComponent != null && pressedComponent == currentComponent) {
				VisualComponent vc = currentComponent;
				if (vc instanceof VisualScrollPane) {
					vc = (VisualMember) vc.getChildAt(0);
				}
				Hyperlink link = vc.getLink(convertPointFromCanvas(p, vc));
				if (link != null && link.getType() != Hyperlink.TYPE_NONE) {
					HyperlinkRunnable runnable = new HyperlinkRunnable(link);
					runnable.run();
				}

				// CANVAS_TRIGGER is used only when the canvas itself was pressed; otherwise the
				// walk climbs through VisualMember parents until some key yields members.
				// Animations are scheduled at 0.0, at or before any page time, so the next clock
				// tick that changes time pops them.
				Collection membersToAnimate = null;
				if (pressedComponent instanceof VisualCanvas) {
					membersToAnimate = (Collection) animationTriggers.remove(CANVAS_TRIGGER);
				} else {
					VisualComponent triggerComponent = pressedComponent;
					while (membersToAnimate == null && (triggerComponent instanceof VisualMember)) {
						membersToAnimate = (Collection) animationTriggers.remove(triggerComponent);
						triggerComponent = (VisualComponent) triggerComponent.getParent();
					}
				}
				if (membersToAnimate != null) {
					for (Iterator i = membersToAnimate.iterator(); i.hasNext();) {
						VisualMember memberToAnimate = (VisualMember) i.next();
						addToSchedule(0.0, new AnimationRunnable(memberToAnimate));
						memberToAnimate.setTransientValue("VCP.lastObjectAnimationStart", new Float(time));
					}
				}
			}
			// Pressed state is cleared on every left-button release, matched or not.
			setPressedComponent(null, e.getButton());
		}

		// Scroll panes are replaced by their content so text-box rollover reaches the box inside.
		if (currentComponent instanceof VisualScrollPane) {
			currentComponent = (VisualMember) currentComponent.getChildAt(0);
		}

		// In a full-screen window one rolled-over box is tracked incrementally; otherwise the
		// whole canvas tree is walked, telling the target box about the mouse and every other box
		// that the mouse exited.
		if (SwingUtilities.getWindowAncestor(vcp) instanceof FullScreenWindow) {
			updateTextBoxRollover(currentComponent, p, e.getID());
		} else {
			int id = e.getID();
			if (currentComponent instanceof VisualTextBox) {
				setTextBoxRollover((VisualTextBox) currentComponent, p, id);
			} else {
				setTextBoxRollover(null, p, id);
			}
		}

		return true;
	}

	VisualTextBox rolledOverTextBox = null;

	/**
	 * Acts only when the component under the mouse changes, so moves within the same box are not
	 * forwarded; a box is repainted whenever setMouse reports a change.
	 */
	protected void updateTextBoxRollover(VisualComponent visualComponentUnderMouse, Point2D point, int mouseEventType) {
		if (visualComponentUnderMouse != rolledOverTextBox) {
			if (rolledOverTextBox != null) {
				if (rolledOverTextBox.setMouse(null, MouseEvent.MOUSE_EXITED, true)) {
					vcp.getRepaintable().repaint(rolledOverTextBox);
				}
			}
			if (visualComponentUnderMouse instanceof VisualTextBox) {
				rolledOverTextBox = (VisualTextBox) visualComponentUnderMouse;
				if (rolledOverTextBox.setMouse(point, mouseEventType, true)) {
					vcp.getRepaintable().repaint(rolledOverTextBox);
				}
			} else {
				rolledOverTextBox = null;
			}
		}
	}

	protected void setTextBoxRollover(VisualTextBox tb, Point2D p, int eventID) {
		setTextBoxRollover(vcp.getCanvas(), tb, p, eventID);
	}

	/**
	 * Recursive walk that descends only into components that are not text boxes.
	 */
	private void setTextBoxRollover(VisualComponent vc, VisualTextBox tb, Point2D p, int eventID) {
		if (vc == tb) {
			if (((VisualTextBox) vc).setMouse(p, eventID, true)) {
				vcp.getRepaintable().repaint(vc);
			}
		} else if (vc instanceof VisualTextBox) {
			if (((VisualTextBox) vc).setMouse(null, MouseEvent.MOUSE_EXITED, true)) {
				vcp.getRepaintable().repaint(vc);
			}
		} else {
			for (int i = 0; i < vc.getChildCount(); i++) {
				setTextBoxRollover((VisualComponent) vc.getChildAt(i), tb, p, eventID);
			}
		}
	}

	/**
	 * Only left-button events change state, so other buttons neither set nor clear it. The old and
	 * new components are each repainted when they use a pressed look, so one loses it and the
	 * other gains it.
	 */
	protected void setPressedComponent(VisualComponent vc, int whichButton) {
		if (whichButton != java.awt.event.MouseEvent.BUTTON1) {
			return;
		}
		if (vc == pressedComponent) {
			return;
		}
		if (pressedComponent != null &&
				pressedComponent instanceof VisualMember &&
				((VisualMember) pressedComponent).isLookUsed(VisualMember.MouseState.PRESSED)) {
			vcp.getRepaintable().repaint(pressedComponent);
		}
		this.pressedComponent = vc;
		if (pressedComponent != null &&
				pressedComponent instanceof VisualMember &&
				((VisualMember) pressedComponent).isLookUsed(VisualMember.MouseState.PRESSED)) {
			vcp.getRepaintable().repaint(pressedComponent);
		}
	}

	/**
	 * Same pattern as setPressedComponent for the rollover look, without the button check.
	 */
	protected void setRolloverComponent(VisualComponent vc) {
		if (vc == rolloverComponent) {
			return;
		}
		if (rolloverComponent != null &&
				rolloverComponent instanceof VisualMember &&
				((VisualMember) rolloverComponent).isLookUsed(VisualMember.MouseState.ROLLOVER)) {
			vcp.getRepaintable().repaint(rolloverComponent);
		}
		this.rolloverComponent = vc;
		if (rolloverComponent != null &&
				rolloverComponent instanceof VisualMember &&
				((VisualMember) rolloverComponent).isLookUsed(VisualMember.MouseState.ROLLOVER)) {
			vcp.getRepaintable().repaint(rolloverComponent);
		}
	}

	private VisualComponent pressedComponent;

	private VisualComponent rolloverComponent;

	/**
	 * Calls the panel's gotoLink; scheduled links run it later on the event thread, clicked links
	 * run it at once.
	 */
	class HyperlinkRunnable implements Runnable {
		Hyperlink link;

		public HyperlinkRunnable(Hyperlink link) {
			this.link = link;
		}

		public void run() {
			vcp.gotoLink(link);
		}

	}

	/**
	 * run attaches a listener to the master clock; each tick stores the seconds since run in
	 * theTime and repaints the panel. Once elapsed time passes a positive total duration it is
	 * clamped to that duration and the listener detaches. Example: duration 2.0 s and a tick at
	 * 2.3 s set theTime to 2.0 and stop. A duration of 0 or less never stops by itself;
	 * updateTimer stops it when playback is left.
	 */
	class AnimationRunnable implements Runnable {

		VisualComponent vc;
		ObjectAnimationSequence seq;

		float theTime = 0;

		public AnimationRunnable(VisualComponent vc) {
			this.vc = vc;
			seq = ((VisualMember) vc).getObjectAnimationSequence();
		}

		/**
		 * Negative times are rejected; updateAnimatedObject catches and prints the exception, so
		 * the clock tick still completes.
		 */
		private void setTime(float t) {
			if (t < 0) {
				throw new IllegalArgumentException("time = " + t);
			}
			this.theTime = t;
		}

		private void updateAnimatedObject(float t) {
			try {
				setTime(t);
				vcp.repaint();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		double selectionRuntime = 0;

		long lastStartTime = 0;

		boolean playing = false;

		ActionListener animationActionListener = new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if (!playing) {
							return;
						}
						// The start stamp and duration come from run, so elapsed time is measured
						// from that call.
						float pastTime = System.currentTimeMillis() - lastStartTime;
						pastTime /= 1000; //inseconds
						if (selectionRuntime > 0 && pastTime > selectionRuntime) {
							updateAnimatedObject((float) selectionRuntime);
							ObjectAnimationMgr.sm_masterAnimClock.removeActionListener(this);
							playing = false;
						} else {
							updateAnimatedObject(pastTime);
						}
					}
				};

		public void run() {
			selectionRuntime = seq.getTotalDuration();
			lastStartTime = System.currentTimeMillis();
			ObjectAnimationMgr.sm_masterAnimClock.addActionListener(animationActionListener);
			playing = true;
		}

	}

}
