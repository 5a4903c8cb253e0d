/*
 * Draws and edits the motion paths of selected visual members on a canvas panel, and lets the user
 * record a freehand path or pick a trigger component. The selection and action listeners keep
 * targetVMs set to the selected, unlocked members that support object animation, and paint,
 * getBounds and the nested handle controls all read that array. Events go first to the handle
 * controls while active, then to the mode handling here: MODE_CREATE_CUSTOM_PATH records dragged
 * points into a vectorizer, and MODE_CHOOSE_TRIGGER stores the clicked component. Path edits are
 * written through ObjectAnimationSequenceEditor with the press time as event key, and mode or
 * active changes notify ChangeListeners.
 */
package com.t4l.visual.controls;

import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.awt.ArrowStroke;
import com.t4l.awt.EmptyShapeException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.ShapeUtils;
import com.t4l.awt.SimpleVectorizer;
import com.t4l.awt.Vectorizer;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.ObjAnimationPropertiesConstants;
import com.t4l.editor.ObjectAnimationSequenceEditor;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DomDocument;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class VisualPathControls extends VisualComponentControls implements ObjAnimationPropertiesConstants {
	/**
	 * Scale handed to ArrowStroke for the arrow head drawn at the end of custom paths.
	 */
	private static final float ARROW_HEAD_SCALE_FACTOR = 2;

	private static final float DASHED_STROKE_WIDTH = 3;

	/**
	 * Shared stroke for every drawn path: 3 px wide, dashes of 16 on and 20 off, square caps.
	 */
	protected static final DashedLineStroke DASHED_LINE_STROKE = new DashedLineStroke(DASHED_STROKE_WIDTH);

	/**
	 * BasicStroke that keeps the width given to its constructor in its own field, which getWidth
	 * returns.
	 */
	static class DashedLineStroke extends BasicStroke {
		private float m_width = 0;

		DashedLineStroke(float in_width) {
			// Miter limit 10, dash pattern {16, 20} and dash phase 0.
			super(in_width, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10, new float[] { 16, 20 }, 0);
			m_width = in_width;
		}

		public float getWidth() {
			return m_width;
		}
	}

	/**
	 * The three interaction modes; setMode rejects any other value.
	 */
	public static final int MODE_DEFAULT = 0;

	public static final int MODE_CREATE_CUSTOM_PATH = 1;

	public static final int MODE_CHOOSE_TRIGGER = 2;

	/**
	 * Icon drawn centered on the trigger component of each target whose enabled sequence has a
	 * component trigger.
	 */
	private static BufferedImage triggerImage;

	static {
		// Loaded once at class initialization; a failed read is rethrown unchecked, so the class
		// cannot initialize without the image.
		try {
			// load trigger icon image
			triggerImage = ImageIO.read(VisualPathControls.class.getResource("resources/triggerImage.png"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Client property key under which the constructor registers this instance on the panel, so
	 * get(vcp) can find it.
	 */
	private static final String VISUAL_PATH_CONTROLS_KEY = "visualPathControlsKey";

	/**
	 * Refreshed on each updateTargetVMs; while it is null, paint and processMouseEvent do nothing.
	 */
	VisualCanvas canvas;

	SelectionModel selModel;

	/**
	 * Filtered selection, never null; the array is replaced only when its members change by
	 * identity.
	 */
	VisualMember[] targetVMs = new VisualMember[0];

	VisualPathHandles pathHandles;

	/**
	 * Playhead time, turned into a per-member fraction by getCurrentFraction using the canvas
	 * duration.
	 */
	float time = 0f;

	/**
	 * Time stamp of the latest mouse press, passed as event key to setShape so edits made during
	 * one press share a key.
	 */
	private Long mouseEventKey;

	/**
	 * When false, handles are neither painted nor given events, and paint skips the dashed paths.
	 */
	boolean active = true;

	/**
	 * Member whose custom path is being recorded; non-null exactly while a recording drag is in
	 * progress.
	 */
	VisualMember defineCustomPathTarget;

	/**
	 * Current mode; only setMode writes it, and each real change fires the change listeners.
	 */
	int mode = MODE_DEFAULT;

	/**
	 * Untyped Vector of ChangeListener objects; addChangeListener keeps out duplicates.
	 */
	Vector changeListeners = new Vector();

	public VisualPathControls(VisualCanvasPanel vcp) {
		super(vcp, vcp.getDocumentEditor());
		if (null == vcp) {
			throw new IllegalArgumentException("Cannot create VisualPathControls with a null VisualCanvasPanel argument");
		}
		// Registered before anything else so get(vcp) works as soon as the constructor finishes.
		vcp.putClientProperty(VISUAL_PATH_CONTROLS_KEY, this);
		pathHandles = new VisualPathHandles(vcp);
		// Targets are recomputed on every selection change and also after every action, so they
		// stay current even when the selection itself does not change.
		vcp.getSelectionModel().addChangeListener(new SelectionListener() {
			@Override
			public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
				updateTargetVMs();
			}
		});
		vcp.getActionManager().addActionListener(new ActionManagerListener() {
			@Override
			public void actionPerformed(ActionManagerEvent e) {
				updateTargetVMs();
			}
		});
	}

	/**
	 * True only between a press on a custom-path target in MODE_CREATE_CUSTOM_PATH and the release
	 * that ends the recording.
	 */
	protected boolean isDragCreatingCustomPath() {
		return defineCustomPathTarget != null;
	}

	private boolean fadingActive = false;

	public void setFadingActive(boolean b) {
		// Stores the flag and repaints the panel so the new value shows at once.
		fadingActive = b;
		vcp.repaint();
	}

	public boolean isFadingActive() {
		return fadingActive;
	}

	/**
	 * Returns early when the member is unchanged, so the transform controls are refreshed only on
	 * a real change.
	 */
	protected void setDragCreatingCustomPath(VisualMember m) {
		if (m == defineCustomPathTarget)
			return;
		defineCustomPathTarget = m;
		updateTransformControls();
	}

	/**
	 * Shows the transform controls only when no recording is running and every selected member
	 * sits at fraction 0, so they appear only over members drawn at their starting place.
	 */
	protected void updateTransformControls() {
		VisualTransformControls vtc = VisualComponentControls.get(vcp, VisualTransformControls.class);
		boolean somethingIsAnimating = false;
		DocumentNode[] selection = vcp.getSelectionModel().getSelection();
		// The loop stops at the first member found at a nonzero fraction.
		for (int a = 0; !somethingIsAnimating && a < selection.length; a++) {
			if (selection[a] instanceof VisualMember) {
				VisualMember m = (VisualMember) selection[a];
				if (getCurrentFraction(m) != 0)
					somethingIsAnimating = true;
			}

		}
		boolean b = !isDragCreatingCustomPath() && !somethingIsAnimating;
		vtc.setVisible(b);
	}

	/**
	 * Returns the cursor wanted by the path handles at this point, or null to leave the choice to
	 * others.
	 */
	public Cursor getCursor(MouseEvent e, Point2D p) {
		Cursor c = pathHandles.getCursor(e, p);
		if (c != null)
			return c;
		return null;
	}

	/**
	 * Two passes: the first counts accepted entries and sets each rejected entry of the selection
	 * array to null, the second copies the survivors in selection order. Example: [A locked, B, C
	 * without animation support] gives a count of 1 and the result [B].
	 */
	protected void updateTargetVMs() {
		VisualMember[] newArray = new VisualMember[0];
		{
			Object[] obj = vcp.getSelectionModel().getSelection();
			int ctr = 0;
			for (int a = 0; a < obj.length; a++) {
				if (obj[a] instanceof VisualMember && ((VisualMember) obj[a]).isObjectAnimationSupported() && !((VisualMember) obj[a]).isLocked()) {
					ctr++;
				} else {
					obj[a] = null;
				}
			}
			newArray = new VisualMember[ctr];
			ctr = 0;
			for (int a = 0; a < obj.length; a++) {
				if (obj[a] != null) {
					newArray[ctr++] = (VisualMember) obj[a];
				}
			}
		}
		canvas = vcp.getCanvas();
		// Repaints only when the set of targets changed by identity; the handle areas are
		// repainted with both false and true.
		if (!shallowEquals(targetVMs, newArray)) {
			targetVMs = newArray;
			pathHandles.repaint(false);
			pathHandles.repaint(true);
		}
	}

	/**
	 * Compares elements with ==, not equals, so two arrays match only when they hold the same
	 * objects in the same order; two nulls match.
	 */
	private static boolean shallowEquals(Object[] array1, Object[] array2) {
		if (array1 == null && array2 == null)
			return true;
		if (array1 == null || array2 == null)
			return false;
		if (array1.length != array2.length)
			return false;
		for (int a = 0; a < array1.length; a++) {
			if (array1[a] != array2[a])
				return false;
		}
		return true;
	}

	/**
	 * Returns null for a null panel or for a panel on which no instance has registered.
	 */
	public static VisualPathControls get(VisualCanvasPanel vcp) {
		if (vcp == null) {
			return null;
		}
		return (VisualPathControls) vcp.getClientProperty(VISUAL_PATH_CONTROLS_KEY);
	}

	/**
	 * Claims the point when it lies on a handle, and claims every point while either special mode
	 * is on, so presses anywhere reach processEvent.
	 */
	public boolean contains(VisualComponent c, Point2D p) {
		if (pathHandles.contains(c, p)) {
			return true;
		}
		if (mode == MODE_CREATE_CUSTOM_PATH) {
			return true;
		}
		if (mode == MODE_CHOOSE_TRIGGER) {
			return true;
		}
		return false;
	}

	/**
	 * A release ends any recording even when another control consumed it, so the faint ghost and
	 * drag offset are not left on screen.
	 */
	public void eventWasConsumed(AWTEvent e) {
		pathHandles.eventWasConsumed(e);
		if (e instanceof MouseEvent && e.getID() == MouseEvent.MOUSE_RELEASED) {
			setDragCreatingCustomPath(null);
		}
	}

	/**
	 * Returns the first point of the shape, mapped by t, only when the first segment is a MOVETO;
	 * returns null for a null or empty shape or any other first segment.
	 */
	protected static Point2D getStartingPoint(Shape shape, AffineTransform t) {
		if (shape == null)
			return null;
		PathIterator i = shape.getPathIterator(t);
		if (i == null || i.isDone()) {
			return null;
		}
		float[] coords = new float[6];
		// Always true at this point, since the done case returned above.
		if (!i.isDone()) {
			int k = i.currentSegment(coords);
			if (k == PathIterator.SEG_MOVETO) {
				return new Point2D.Float(coords[0], coords[1]);
			} else
				return null;
		} else
			return null;
	}

	protected boolean isTargetVM(VisualComponent c) {
		for (int a = 0; a < targetVMs.length; a++) {
			if (targetVMs[a] == c)
				return true;
		}
		return false;
	}

	/**
	 * Builds screen bounds for a target with an enabled sequence: the path is shifted so its start
	 * sits on the member center, widened by half the member size times the sequence scale on each
	 * side, joined with the handle bounds, grown by the drag offset, padded by 10 px, then joined
	 * with the trigger bounds. Non-targets and disabled sequences give null.
	 */
	public Rectangle getBounds(VisualComponent c) {
		if (isTargetVM(c)) {
			VisualMember m = (VisualMember) c;
			ObjectAnimationSequence animSeq = m.getObjectAnimationSequence();
			if (animSeq != null && animSeq.isEnabled()) {
				Shape path = animSeq.getPath();
				Rectangle sum = null;
				try {
					Point2D startingPoint = getStartingPoint(path, null);
					if (startingPoint != null) {
						Rectangle2D r = m.getBoundsWithoutEffects();
						Point2D centerPoint = new Point2D.Double(r.getCenterX(), r.getCenterY());
						double dx = centerPoint.getX() - startingPoint.getX();
						double dy = centerPoint.getY() - startingPoint.getY();
						AffineTransform transform = vcp.calculateTransform();
						// The shift is concatenated after the panel transform, so it is applied in
						// canvas coordinates before the path goes to screen space.
						transform.concatenate(AffineTransform.getTranslateInstance(dx, dy));
						sum = MiscAWT.getBounds(path, transform, null).getBounds();
						double sx = animSeq.getScaleX();
						double sy = animSeq.getScaleY();
						// Example with scale 1: path bounds (20, 30, 100, 50) and a member of 40
						// by 20 give (0, 20, 140, 70); padding below then makes (-10, 10, 160,
						// 90).
						sum.setFrame(sum.getX() - (r.getWidth() / 2) * sx, sum.getY() - (r.getHeight() / 2) * sy, sum.getWidth() + r.getWidth() * sx, sum.getHeight() + r.getHeight() * sy);
						if (pathHandles.isActive()) {
							Rectangle r3 = pathHandles.getBounds();
							if (r3 != null) {
								sum.add(r3);
							}
						}
						// Only the size of the drag offset is known here, not its side, so the
						// rectangle grows by it in both directions.
						sum.width += Math.abs(draggingDX);
						sum.height += Math.abs(draggingDY);
						sum.x -= Math.abs(draggingDX);
						sum.y -= Math.abs(draggingDY);
						sum.x -= 10;
						sum.y -= 10;
						sum.width += 20;
						sum.height += 20;
					}
				} catch (EmptyShapeException e) {					
				}
				DomDocument doc = m.getDocument();
				VisualComponent trigger = animSeq.getTriggerComponent(doc);
				if (trigger != null) {
					Rectangle2D r = vcp.transformToScreen(VisualMember.getBoundsWithoutEffects(trigger));
					if (sum == null) {
						sum = r.getBounds();
					} else {
						sum.add(r.getBounds());
					}
				}
				return sum;
			}
		}
		return null;
	}

	/**
	 * Called once per component and once with a null component for the overlay. For a target it
	 * returns false at fraction 0 so the normal painter draws it; while recording it draws a faint
	 * copy plus a copy moved by the drag offset; otherwise the sequence draws the member at its
	 * current fraction.
	 */
	@Override
	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (canvas != null && c != null && c != canvas) {
			boolean isTarget = isTargetVM(c);
			if (isTarget) {
				VisualMember targetVM = (VisualMember) c;
				ObjectAnimationSequence animSeq = targetVM.getObjectAnimationSequence();
				if (null == animSeq) {
					return false;
				}
				float time = getCurrentFraction(targetVM);
				if (isDragCreatingCustomPath()) {
					// Faint copy at 20% opacity marks where the member stands before the drag.
					g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
					c.paint(g, false);
					g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
					// Moves the member copy by the drag offset so it follows the pointer, then
					// undoes the move.
					g.translate(draggingDX, draggingDY);
					targetVM.paint(g, false);
					g.translate(-draggingDX, -draggingDY);
					return true;
				} else if (time == 0f) {
					return false;
				} else {
					// The faint copy at the start position is drawn only when the sequence keeps
					// full opacity from start to end.
					if (animSeq.getInitialOpacity() == 1 && animSeq.getFinalOpacity() == 1) {
						g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
						c.paint(g, false);
						g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
					}
					animSeq.paint(g, targetVM, getCurrentFraction(targetVM));
					return true;
				}
			}
		} else if (canvas != null && c == null) {
			// Overlay pass: trigger icons for every target first, then, while active, the paths
			// and the handles.
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			for (int a = 0; a < targetVMs.length; a++) {
				VisualMember targetVM = targetVMs[a];
				ObjectAnimationSequence animSeq = targetVM.getObjectAnimationSequence();
				DomDocument doc = targetVM.getDocument();
				VisualComponent trigger = animSeq == null ? null : animSeq.getTriggerComponent(doc);
				if (animSeq != null && animSeq.isEnabled() && trigger != null) {
					// The icon is drawn only for component triggers, centered on the trigger's
					// screen bounds.
					if (animSeq.getTriggerType() == TRIGGER_TYPE_COMPONENT) {
						Rectangle2D triggerBounds = vcp.transformToScreen(VisualMember.getBoundsWithoutEffects(trigger));
						g.setTransform(screenTransform);
						g.drawImage(triggerImage, (int) (triggerBounds.getCenterX() - triggerImage.getWidth() / 2), (int) (triggerBounds.getCenterY() - triggerImage.getHeight() / 2), null);
					}
				}
			}
			if (isActive()) {
				for (int a = 0; a < targetVMs.length; a++) {
					VisualMember targetVM = targetVMs[a];
					ObjectAnimationSequence animSeq = targetVM.getObjectAnimationSequence();
					if (animSeq != null && animSeq.isEnabled()) {
						Shape path;
						// While a recording runs the vectorizer is non-null, and the points
						// recorded so far are drawn in place of the stored path.
						if (vectorizer != null) {
							path = getShape(vectorizer);
						} else {
							path = animSeq.getPath();
						}
						if (null != path) {
							Graphics2D g2 = (Graphics2D) g.create();
							Point2D startingPoint = getStartingPoint(path, null);
							if (startingPoint != null) {
								g2.setColor(Color.red);
								// Custom paths get an arrow head at their end; other path types
								// use the plain dashed stroke.
								if (isCustomPath(targetVM)) {
									ArrowStroke arrowStroke = new ArrowStroke(ArrowStroke.ARROW_END, ARROW_HEAD_SCALE_FACTOR, DASHED_LINE_STROKE);
									g2.setStroke(arrowStroke);
								} else {
									g2.setStroke(DASHED_LINE_STROKE);
								}
								// The offset from the path start to the member center is worked
								// out in screen space, since both points are mapped to screen
								// before subtracting.
								Rectangle2D r = VisualMember.getBoundsWithoutEffects(targetVM);
								Point2D centerPoint = new Point2D.Double(r.getCenterX(), r.getCenterY());
								centerPoint = vcp.transformToScreen(centerPoint);
								startingPoint = vcp.transformToScreen(startingPoint);
								double dx = centerPoint.getX() - startingPoint.getX();
								double dy = centerPoint.getY() - startingPoint.getY();
								g2.setTransform(screenTransform);
								g2.translate(dx, dy);
								// The path is mapped by the panel transform and then drawn shifted
								// by the offset, so it starts at the member's center.
								g2.draw(vcp.calculateTransform().createTransformedShape(path));
								g2.translate(-dx, -dy);
							}
							g2.dispose();
						}
					}
				}
				// Handles paint on their own copy of the context so their stroke and color do not
				// leak into g.
				Graphics2D g2 = (Graphics2D) g.create();
				pathHandles.paint(g2, c, screenTransform, abstractTransform);
				g2.dispose();
				return true;
			}
			// The overlay pass reports that it painted even when the controls are inactive.
			return true;
		}
		return false;
	}

	public float getTime() {
		return time;
	}

	/**
	 * Returns false and skips the repaint when the time is unchanged; otherwise it repaints and
	 * refreshes the transform controls, which depend on the fractions.
	 */
	public boolean setTime(float time) {
		if (this.time == time)
			return false;
		this.time = time;
		vcp.repaint();
		updateTransformControls();
		return true;
	}

	/**
	 * Returns 0 for null members, members without animation support and disabled sequences;
	 * otherwise the sequence turns time into a fraction with the canvas duration.
	 */
	public float getCurrentFraction(VisualMember m) {
		if (m == null)
			return 0;
		if (!m.isObjectAnimationSupported())
			return 0;
		ObjectAnimationSequence seq = m.getObjectAnimationSequence();
		if (!seq.isEnabled())
			return 0;
		return seq.convertToFraction(time, false, m.getCanvas().getDuration());
	}

	/**
	 * The press time is stored before dispatch, so any setShape made while handling this press
	 * uses it as event key.
	 */
	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (e instanceof MouseEvent && ((MouseEvent) e).getID() == MouseEvent.MOUSE_PRESSED) {
			mouseEventKey = new Long(((MouseEvent) e).getWhen());
		}

		// Handles get first chance only while active; events they consume go no further.
		if (isActive() && pathHandles.processEvent(e, m, p, screenTransform, abstractTransform))
			return true;
		if (e instanceof MouseEvent) {
			return processMouseEvent((MouseEvent) e, m, p, screenTransform, abstractTransform);
		} else if (e instanceof KeyEvent) {
			return processKeyEvent((KeyEvent) e, m, screenTransform, abstractTransform);
		} else {
			return false;
		}
	}

	/**
	 * Escape in MODE_CHOOSE_TRIGGER clears the trigger and returns to default mode; in
	 * MODE_CREATE_CUSTOM_PATH it only leaves the mode.
	 */
	protected boolean processKeyEvent(KeyEvent e, VisualMember m, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			if (mode == MODE_CHOOSE_TRIGGER) {
				setTrigger(null);
				setMode(MODE_DEFAULT);
				return true;
			} else if (mode == VisualPathControls.MODE_CREATE_CUSTOM_PATH) {
				setMode(MODE_DEFAULT);
				return true;
			}
		}
		return false;
	}

	private double clickOffsetX = 0;

	private double clickOffsetY = 0;

	private SimpleVectorizer vectorizer = null;

	private Point2D clickLoc;

	/**
	 * Turns the vectorizer's shape into a string with MiscAWT, strips every "z" and parses it back
	 * into a shape.
	 */
	protected Shape getShape(Vectorizer v) {
		Shape shape = v.getShape();

		// Ensure the shape is readable by the java.awt.geom.GeneralPath class:
		// remove the trailing z.
		String s = MiscAWT.toString(shape);
		s = s.replace("z", "").trim();
		return MiscAWT.inputShape(s);
	}

	/**
	 * Does nothing without targets; otherwise the trigger is stored as its component ID wrapped in
	 * a Long, or null, and the mode goes back to default.
	 */
	protected void setTrigger(VisualComponent trigger) {
		if (targetVMs.length == 0)
			return;
		if (trigger == null) {
			ObjectAnimationSequenceEditor.setValue(vcp.getDocumentEditor(), "trigger", null, null, false);
		} else {
			ObjectAnimationSequenceEditor.setValue(vcp.getDocumentEditor(), "trigger", new Long(trigger.getID()), null, false);
		}
		setMode(MODE_DEFAULT);
	}

	/**
	 * Pointer offset from the press point during a recording; paint and getBounds use it to place
	 * and bound the moving copy.
	 */
	private double draggingDX = 0;

	private double draggingDY = 0;

	/**
	 * Hit-tests the canvas children from last to first, so the topmost child containing p wins.
	 */
	private boolean processMouseEvent(MouseEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform) {
		VisualComponent clickedComponent = null;
		if (canvas == null) {
			return false;
		}
		for (int a = canvas.getChildCount() - 1; clickedComponent == null && a >= 0; a--) {
			VisualComponent comp = (VisualComponent) canvas.getChildAt(a);
			if (comp.contains(p)) {
				clickedComponent = comp;
			}
		}
		int evtType = e.getID();
		switch (evtType) {
		case MouseEvent.MOUSE_PRESSED:
			if (mode == MODE_CREATE_CUSTOM_PATH) { // create custom path mode
				// A recording starts only on a target whose path type is custom. The offset maps
				// the click point to the member center: bounds x 100, width 40 and a click at x
				// 110 give 100 - 110 + 20 = 10, so the first point is recorded at 120, the center.
				if (clickedComponent instanceof VisualMember && isTargetVM((VisualMember) clickedComponent) && clickedComponent.contains(p) && isCustomPath((VisualMember) clickedComponent)) {
					Rectangle2D b = VisualMember.getBoundsWithoutEffects(clickedComponent);
					// offset so the recorded path follows the component's center
					clickOffsetX = b.getX() - p.getX() + clickedComponent.getWidth() / 2;
					clickOffsetY = b.getY() - p.getY() + clickedComponent.getHeight() / 2;
					setDragCreatingCustomPath((VisualMember) clickedComponent);
					vectorizer = new SimpleVectorizer();
					vectorizer.addPoint((float) ((float) p.getX() + clickOffsetX), (float) ((float) p.getY() + clickOffsetY));
					// The drag offset restarts at zero for each recording.
					draggingDX = draggingDY = 0;
					clickLoc = new Point2D.Double(p.getX(), p.getY());
					return true;
				} else {
					// A press that does not start a recording leaves the mode and is not consumed.
					setMode(MODE_DEFAULT);
					return false;
				}
			} else if (mode == MODE_CHOOSE_TRIGGER) {
				// A press on a component stores it as the trigger; a press on empty canvas clears
				// the trigger; both return to default mode.
				if (clickedComponent != null && clickedComponent.contains(p)) {
					setTrigger(clickedComponent);
				} else {
					setTrigger(null);
				}
				return true;
			}
			// falls through
		case MouseEvent.MOUSE_DRAGGED:
			// Each drag adds one point shifted by the click offset and moves the ghost copy by the
			// pointer's offset from the press point.
			if (isDragCreatingCustomPath()) {
				draggingDX = p.getX() - clickLoc.getX();
				draggingDY = p.getY() - clickLoc.getY();
				if (isDragCreatingCustomPath()) {
					vectorizer.addPoint((float) (p.getX() + clickOffsetX), (float) (p.getY() + clickOffsetY));
				}
				vcp.repaint();
				return true;
			}
		// Also reached by falling through from a press or drag when no recording runs; a drag or
		// release in MODE_CHOOSE_TRIGGER ends that mode.
		case MouseEvent.MOUSE_RELEASED:
			if (isDragCreatingCustomPath()) {
				// More than four points are needed to store a path; shorter recordings show a
				// warning, are discarded and leave the mode on.
				if (vectorizer.size() > 4) {
					Shape shape = getShape(vectorizer);
					// Stored with the press key and buffer false.
					setShape(defineCustomPathTarget, shape, mouseEventKey, false);
					setMode(MODE_DEFAULT);
				} else {
					MessageDialog.showWarningDialog(vcp.getApplicationFrame(), Strings.Get("createCustomPath.warning"), null);
				}
				// Cleared in both branches, so paint goes back to the stored path and the ghost
				// copy disappears.
				vectorizer = null;
				setDragCreatingCustomPath(null);
				vcp.repaint();
				return true;
			} else if (mode == MODE_CHOOSE_TRIGGER) {
				setMode(MODE_DEFAULT);
			}
		}
		return false;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Does nothing without targets; otherwise the editor writes the "shape" value for the given
	 * member.
	 */
	protected void setShape(VisualMember member, Shape newPath, Object eventKey, boolean buffer) {
		if (targetVMs.length == 0)
			return;
		ObjectAnimationSequenceEditor.setValue(vcp.getDocumentEditor(), member, "shape", newPath, eventKey, buffer);
	}

	/**
	 * Returns null for a null member; otherwise reads the path from the member's sequence.
	 */
	protected Shape getShape(VisualMember member) {
		if (member == null)
			return null;
		return member.getObjectAnimationSequence().getPath();
	}

	protected String getPathType(VisualMember member) {
		if (member == null)
			return null;
		return member.getObjectAnimationSequence().getPathType();
	}

	protected boolean isPathEnabled(VisualMember member) {
		if (member == null)
			return false;
		return member.getObjectAnimationSequence().isEnabled();
	}

	/**
	 * The path-type checks compare with equals on the constant, so a null type, or a null member,
	 * gives false.
	 */
	protected boolean isArcPath(VisualMember member) {
		return "objAnimProps.path.arc".equals(getPathType(member));
	}

	protected boolean isCustomPath(VisualMember member) {
		return "objAnimProps.path.custom".equals(getPathType(member));
	}

	protected boolean isLinePath(VisualMember member) {
		return "objAnimProps.path.line".equals(getPathType(member));
	}

	protected boolean isOvalPath(VisualMember member) {
		return "objAnimProps.path.oval".equals(getPathType(member));
	}

	protected boolean isRectanglePath(VisualMember member) {
		return "objAnimProps.path.rectangle".equals(getPathType(member));
	}

	/**
	 * Returns early if the flag is unchanged; otherwise targets are refreshed, the panel repainted
	 * and listeners notified.
	 */
	public void setActive(boolean b) {
		if (active == b)
			return;
		active = b;
		updateTargetVMs();
		vcp.repaint();
		fireChangeListeners();
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Returns false for the current mode before any check; an unknown value throws before anything
	 * changes.
	 */
	public boolean setMode(int mode) {
		if (this.mode == mode)
			return false;
		if (mode != MODE_DEFAULT && mode != MODE_CREATE_CUSTOM_PATH && mode != MODE_CHOOSE_TRIGGER) {
			throw new IllegalArgumentException("unrecognized mode");
		}
		this.mode = mode;
		fireChangeListeners();
		return true;
	}

	public void addChangeListener(ChangeListener l) {
		if (changeListeners.contains(l))
			return;
		changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	/**
	 * Each listener gets a new event; exceptions are printed so one failing listener does not stop
	 * the rest.
	 */
	protected void fireChangeListeners() {
		for (int a = 0; a < changeListeners.size(); a++) {
			ChangeListener l = (ChangeListener) changeListeners.get(a);
			try {
				l.stateChanged(new ChangeEvent(this));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This class displays handles at the control points of an {@link VisualMember}'s path objects.
	 */
	class VisualPathHandles extends VisualHandleControls {

		/**
		 * Fraction of its stored distance from the end at which an arc's control handle is shown;
		 * read from roaming preferences with 0.5 as default, and setLastPoint divides by it when
		 * storing.
		 */
		float scaleFactor = PreferenceManager.roaming.getFloat("controlPointScaleFactor", .5f);

		public VisualPathHandles(VisualCanvasPanel vcp) {
			super(vcp);
		}

		/**
		 * Handles are numbered across targets in array order: a line has 1, an arc 2, a rectangle
		 * 2 and an oval 3, and the index is reduced by each earlier member's count. Example:
		 * targets [line, oval] and index 2 leave index 1, the oval's second handle.
		 */
		protected void defineHandle(int index, GeneralPath path) {
			for (int a = 0; a < targetVMs.length; a++) {
				if (isPathEnabled(targetVMs[a])) {
					if (isLinePath(targetVMs[a])) {
						if (index > 0) {
							index--;
						} else {
							Point2D p1 = getLastPoint(targetVMs[a], false);
							Point2D p2 = getStartingPoint(getShape(targetVMs[a]), null);
							if (p1 == null)
								throw new NullPointerException("shape = \"" + MiscAWT.toString(getShape(targetVMs[a])) + "\"");
							if (p2 == null)
								throw new NullPointerException("shape = \"" + MiscAWT.toString(getShape(targetVMs[a])) + "\"");
							// Adding PI to the start-to-end angle points the arrow at the path end
							// away from the start.
							defineArrowFromBase(p1, Math.atan2(p2.getY() - p1.getY(), p2.getX() - p1.getX()) + Math.PI, path);
							return;
						}
					} else if (isArcPath(targetVMs[a])) {
						if (index > 1) {
							index -= 2;
						} else {
							Point2D p1 = getLastPoint(targetVMs[a], false);
							Point2D p2 = getLastPoint(targetVMs[a], true);
							if (index == 0) {
								// Handle 0 is an arrow at the arc's end pointing away from its
								// control point; handle 1 is a circle at the scaled control point.
								defineArrowFromBase(p1, Math.atan2(p2.getY() - p1.getY(), p2.getX() - p1.getX()) + Math.PI, path);
							} else if (index == 1) {
								defineCircle(p2, path);
							}
							return;
						}
					} else if (isRectanglePath(targetVMs[a])) {
						if (index > 1) {
							index -= 2;
						} else if (index == 0) {
							Point2D p1 = getPoint(targetVMs[a], 1);
							Point2D p2 = getPoint(targetVMs[a], 2);
							// tween writes the midpoint into p1, leaving p2 for the angle, so the
							// arrow sits mid-side and points along that side.
							tween(p1, p2, .5, p1);
							defineArrowFromCenter(p1, Math.atan2(p2.getY() - p1.getY(), p2.getX() - p1.getX()), path);
							return;
						} else if (index == 1) {
							Point2D p1 = getPoint(targetVMs[a], 2);
							Point2D p2 = getPoint(targetVMs[a], 3);
							tween(p1, p2, .5, p1);
							defineArrowFromCenter(p1, Math.atan2(p2.getY() - p1.getY(), p2.getX() - p1.getX()), path);
							return;
						}
					} else if (isOvalPath(targetVMs[a])) {
						if (index > 2) {
							index -= 3;
						} else {
							Point2D edge = getOvalAnchor(targetVMs[a], 1);
							Rectangle2D r = VisualMember.getBoundsWithoutEffects(targetVMs[a]);
							Point2D memberCenter = new Point2D.Double(r.getCenterX(), r.getCenterY());
							// All three oval arrows are oriented from the angle between the member
							// center and the second anchor.
							double angle = Math.atan2(edge.getY() - memberCenter.getY(), edge.getX() - memberCenter.getX());
							if (index == 0) {
								defineArrowFromBase(getOvalAnchor(targetVMs[a], 0), angle, path);
							} else if (index == 1) {
								defineArrowFromBase(getOvalAnchor(targetVMs[a], 1), angle + Math.PI / 2, path);
							} else if (index == 2) {
								defineArrowFromBase(getOvalAnchor(targetVMs[a], 2), angle + Math.PI, path);
							} else {
								throw new IllegalArgumentException("unsupported index: " + index);
							}
							return;
						}
					}
				}
			}
		}

		/**
		 * Linear blend between p1 and p2 at fraction f; dest may be p1, since every argument is
		 * read before setLocation writes.
		 */
		private void tween(Point2D p1, Point2D p2, double f, Point2D dest) {
			dest.setLocation((p1.getX() * (1 - f) + p2.getX() * f), p1.getY() * (1 - f) + p2.getY() * f);
		}

		/**
		 * Returns null.
		 */
		protected VisualComponent getComponent() {
			return null;
		}

		/**
		 * @param controlPoint
		 *            true to return the left-side control point. false to return the coordinates of the end of the path.
		 */
		protected Point2D getLastPoint(VisualMember member, boolean controlPoint) {
			// Walks the whole path. MOVETO sets the offset that moves the path start onto the
			// member center, and each later segment overwrites the last end point and the control
			// point before it; a line uses its end as both.
			Shape shape = getShape(member);
			if (shape == null)
				return null;
			// Uses the shared coords buffer, as every path walk in this class does.
			PathIterator i = shape.getPathIterator(null);
			double lastX = 0;
			double lastY = 0;
			double lastCX = 0;
			double lastCY = 0;
			double dx = 0, dy = 0;
			while (!i.isDone()) {
				int type = i.currentSegment(coords);
				if (type == PathIterator.SEG_MOVETO) {
					Rectangle2D r = member.getBoundsWithoutEffects();
					Point2D centerPoint = new Point2D.Double(r.getCenterX(), r.getCenterY());
					dx = centerPoint.getX() - coords[0];
					dy = centerPoint.getY() - coords[1];
				} else if (type == PathIterator.SEG_CUBICTO) {
					lastX = coords[4];
					lastY = coords[5];
					lastCX = coords[2];
					lastCY = coords[3];
				} else if (type == PathIterator.SEG_QUADTO) {
					lastX = coords[2];
					lastY = coords[3];
					lastCX = coords[0];
					lastCY = coords[1];
				} else if (type == PathIterator.SEG_LINETO) {
					lastX = coords[0];
					lastY = coords[1];
					lastCX = coords[0];
					lastCY = coords[1];
				}
				i.next();
			}
			// Example: end (100, 0), stored control (60, 0) and factor 0.5 give the handle at (80,
			// 0).
			if (controlPoint) {
				Point2D endPoint = new Point2D.Double(lastX + dx, lastY + dy);
				Point2D ctrlPoint = new Point2D.Double(lastCX + dx, lastCY + dy);
				scale(endPoint, ctrlPoint, scaleFactor);
				return ctrlPoint;
			} else {
				return new Point2D.Double(lastX + dx, lastY + dy);
			}
		}

		/**
		 * Moves other along the line from anchor to factor times its old distance, keeping its
		 * direction; factor 0.5 halves the distance.
		 */
		private void scale(Point2D anchor, Point2D other, float factor) {
			double dx = other.getX() - anchor.getX();
			double dy = other.getY() - anchor.getY();
			double angle = Math.atan2(dy, dx);
			double distance = Math.sqrt(dy * dy + dx * dx);
			other.setLocation(anchor.getX() + distance * factor * Math.cos(angle), anchor.getY() + distance * factor * Math.sin(angle));
		}

		/**
		 * @param index
		 *            the index of the path endpoint to return(0-based)
		 */
		protected Point2D getPoint(VisualMember member, int index) {
			// Counts every segment, MOVETO included, and returns the end point of the one numbered
			// index, shifted so the path start is on the member center. Close segments also use up
			// a number, and an index past the end throws.
			Shape shape = getShape(member);
			if (shape == null)
				return null;
			Rectangle2D r = member.getBoundsWithoutEffects();
			Point2D memberCenter = new Point2D.Double(r.getCenterX(), r.getCenterY());
			double dx = 0, dy = 0;
			PathIterator i = shape.getPathIterator(null);
			while (!i.isDone()) {
				int type = i.currentSegment(coords);
				if (type == PathIterator.SEG_MOVETO) {
					dx = memberCenter.getX() - coords[0];
					dy = memberCenter.getY() - coords[1];
				}
				if (type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO) {
					if (index == 0) {
						return new Point2D.Double(coords[0] + dx, coords[1] + dy);
					}
				} else if (type == PathIterator.SEG_CUBICTO) {
					if (index == 0) {
						return new Point2D.Double(coords[4] + dx, coords[5] + dy);
					}
				} else if (type == PathIterator.SEG_QUADTO) {
					if (index == 0) {
						return new Point2D.Double(coords[2] + dx, coords[3] + dy);
					}
				}
				i.next();
				index--;
			}
			throw new IllegalArgumentException("no point index " + index);
		}

		/**
		 * Handle 0 is the midpoint of corners 1 and 2; any other index gives the midpoint of
		 * corners 2 and 3.
		 */
		protected Point2D getRectangleAnchor(VisualMember member, int handleIndex) {
			if (handleIndex == 0) {
				Point2D p1 = getPoint(member, 1);
				Point2D p2 = getPoint(member, 2);
				tween(p1, p2, .5, p1);
				return p1;
			} else {
				Point2D p1 = getPoint(member, 2);
				Point2D p2 = getPoint(member, 3);
				tween(p1, p2, .5, p1);
				return p1;
			}
		}

		/**
		 * Counts only line, quad and cubic segments, skipping MOVETO, and returns the end of the
		 * handleIndex-th one shifted onto the member center. For an ellipse path made of four
		 * cubic quarters, anchors 0, 1 and 2 are the ends of the first three quarters.
		 */
		protected Point2D getOvalAnchor(VisualMember member, int handleIndex) {
			Shape shape = getShape(member);
			if (shape == null)
				return null;
			PathIterator i = shape.getPathIterator(null);
			Rectangle2D r = member.getBoundsWithoutEffects();
			Point2D memberCenter = new Point2D.Double(r.getCenterX(), r.getCenterY());
			double dx = 0, dy = 0;
			int ctr = 0;
			while (!i.isDone()) {
				int type = i.currentSegment(coords);
				if (type == PathIterator.SEG_MOVETO) {
					dx = memberCenter.getX() - coords[0];
					dy = memberCenter.getY() - coords[1];
				} else if (type == PathIterator.SEG_CUBICTO) {
					if (ctr == handleIndex) {
						return new Point2D.Double(coords[4] + dx, coords[5] + dy);
					} else {
						ctr++;
					}
				} else if (type == PathIterator.SEG_QUADTO) {
					if (ctr == handleIndex) {
						return new Point2D.Double(coords[2] + dx, coords[3] + dy);
					} else {
						ctr++;
					}
				} else if (type == PathIterator.SEG_LINETO) {
					if (ctr == handleIndex) {
						return new Point2D.Double(coords[0] + dx, coords[1] + dy);
					} else {
						ctr++;
					}
				}
				i.next();
			}
			throw new IllegalArgumentException("Unidentified handle index: " + handleIndex);
		}

		/**
		 * Scratch buffer for currentSegment, filled again by every path walk in this class.
		 */
		private final float[] coords = new float[6];

		/**
		 * Uses the same numbering as getHandleCount; an index left over after all targets throws
		 * with the index first given.
		 */
		protected Point2D getHandleAnchor(int handleIndex) {
			int originalIndex = handleIndex;
			for (int a = 0; a < targetVMs.length; a++) {
				if (isPathEnabled(targetVMs[a])) {
					if (isLinePath(targetVMs[a])) {
						if (handleIndex <= 0) {
							return getLastPoint(targetVMs[a], false);
						} else {
							handleIndex--;
						}
					} else if (isOvalPath(targetVMs[a])) {
						if (handleIndex <= 2) {
							return getOvalAnchor(targetVMs[a], handleIndex);
						} else {
							handleIndex -= 3;
						}
					} else if (isRectanglePath(targetVMs[a])) {
						if (handleIndex <= 1) {
							return getRectangleAnchor(targetVMs[a], handleIndex);
						} else {
							handleIndex -= 2;
						}
					} else if (isArcPath(targetVMs[a])) {
						if (handleIndex <= 1) {
							if (handleIndex == 0) {
								return getLastPoint(targetVMs[a], false);
							} else {
								return getLastPoint(targetVMs[a], true);
							}
						} else {
							handleIndex -= 2;
						}
					}
				}
			}
			throw new IllegalArgumentException("Unrecognized handle index " + originalIndex);
		}

		protected Color getHandleBorder(int handleIndex) {
			return Color.red;
		}

		/**
		 * Targets with custom or other path types add nothing, so they get no handles.
		 */
		protected int getHandleCount() {
			int sum = 0;
			for (int a = 0; a < targetVMs.length; a++) {
				if (isPathEnabled(targetVMs[a])) {
					if (isLinePath(targetVMs[a])) {
						sum++;
					}
					if (isOvalPath(targetVMs[a])) {
						sum += 3;
					}
					if (isArcPath(targetVMs[a]) || isRectanglePath(targetVMs[a])) {
						sum += 2;
					}
				}
			}
			return sum;
		}

		/**
		 * The selected handle is darkest, the indicated handle darker, all others plain red.
		 */
		protected Color getHandleFill(int handleIndex) {
			if (handleIndex == getSelectedHandle()) {
				return Color.red.darker().darker();
			} else if (handleIndex == getIndicatedHandle()) {
				return Color.red.darker();
			} else {
				return Color.red;
			}
		}

		/**
		 * Rebuilds the path shifted so its start is on the member center; every segment but the
		 * last is copied, and only the last is rewritten. With controlPoint false the last end
		 * moves to (x, y); with true, (x, y) is the shown control handle and the last segment
		 * becomes a cubic keeping its end.
		 */
		protected boolean setLastPoint(VisualMember member, float x, float y, boolean controlPoint, boolean shiftModifier) {
			PathIterator i = getShape(member).getPathIterator(null);
			GeneralPath newPath = new GeneralPath(i.getWindingRule());
			float dx = 0, dy = 0;
			float lastX = 0, lastY = 0;
			Point2D centerPoint = null;
			while (!i.isDone()) {
				int type = i.currentSegment(coords);
				if (type == PathIterator.SEG_MOVETO) {
					Rectangle2D r = member.getBoundsWithoutEffects();
					centerPoint = new Point2D.Double(r.getCenterX(), r.getCenterY());
					dx = (float) (centerPoint.getX() - coords[0]);
					dy = (float) (centerPoint.getY() - coords[1]);
				}
				i.next();
				if (!i.isDone()) {
					if (type == PathIterator.SEG_LINETO) {
						newPath.lineTo(coords[0] + dx, coords[1] + dy);
					} else if (type == PathIterator.SEG_QUADTO) {
						newPath.quadTo(coords[0] + dx, coords[1] + dy, coords[2] + dx, coords[3] + dy);
					} else if (type == PathIterator.SEG_CUBICTO) {
						newPath.curveTo(coords[0] + dx, coords[1] + dy, coords[2] + dx, coords[3] + dy, coords[4] + dx, coords[5] + dy);
					} else if (type == PathIterator.SEG_MOVETO) {
						newPath.moveTo(coords[0] + dx, coords[1] + dy);
					}
				} else {
					if (type == PathIterator.SEG_MOVETO) {
						newPath.moveTo(x + dx, y + dy);
					}
					if (controlPoint) {
						Point2D ctrlPoint = new Point2D.Double(x + dx, y + dy);
						Point2D endPoint = new Point2D.Double();
						if (type == PathIterator.SEG_LINETO) {
							endPoint.setLocation(coords[0] + dx, coords[1] + dy);
						} else if (type == PathIterator.SEG_QUADTO) {
							endPoint.setLocation(coords[2] + dx, coords[3] + dy);
						} else if (type == PathIterator.SEG_CUBICTO) {
							endPoint.setLocation(coords[4] + dx, coords[5] + dy);
						} else {
							throw new RuntimeException("unexpected condition");
						}
						// Undoes the display scaling: the handle position is pushed back from the
						// end point by 1 / scaleFactor before it is stored.
						scale(endPoint, ctrlPoint, 1 / scaleFactor);
						x = (float) ctrlPoint.getX() - (dx / scaleFactor);
						y = (float) ctrlPoint.getY() - (dy / scaleFactor);
						if (shiftModifier) {
							final int partitions = 8;
							Point2D p = new Point2D.Double();
							if (type == PathIterator.SEG_LINETO) {
								p.setLocation(coords[0] + dx, coords[1] + dy);
							} else if (type == PathIterator.SEG_QUADTO) {
								p.setLocation(coords[2] + dx, coords[3] + dy);
							} else if (type == PathIterator.SEG_CUBICTO) {
								p.setLocation(coords[4] + dx, coords[5] + dy);
							}
							double r = p.distance(x, y);
							// Shift snaps to 45 degree steps; adding half a step makes the floor
							// round to the nearest step. Example: 30 degrees gives 30 + 360 + 22.5
							// = 412.5, k = 9, and 9 x 45 = 405, which is 45 degrees.
							double angle = Math.atan2(y - p.getY(), x - p.getX()) + 2 * Math.PI + (2 * Math.PI) / (2 * partitions);
							int k = (int) ((angle * partitions) / (2 * Math.PI));
							angle = ((double) k / partitions) * 2 * Math.PI;
							x = (float) (r * Math.cos(angle) + p.getX());
							y = (float) (r * Math.sin(angle) + p.getY());
						}
						if (type == PathIterator.SEG_LINETO) {
							// A final line has no control point of its own, so the previous end
							// point serves as the first control of the new cubic.
							newPath.curveTo(lastX, lastY, x, y, coords[0] + dx, coords[1] + dy);
						} else if (type == PathIterator.SEG_QUADTO) {
							newPath.curveTo(coords[0] + dx, coords[1] + dy, x, y, coords[2] + dx, coords[3] + dy);
						} else if (type == PathIterator.SEG_CUBICTO) {
							newPath.curveTo(coords[0] + dx, coords[1] + dy, x, y, coords[4] + dx, coords[5] + dy);
						}
					} else {
						if (shiftModifier) {
							final int partitions = 8;
							double r = centerPoint.distance(x, y);
							// Same 45 degree snap, measured around the member center instead of
							// the end point.
							double angle = Math.atan2(y - centerPoint.getY(), x - centerPoint.getX()) + 2 * Math.PI + (2 * Math.PI) / (2 * partitions);
							int k = (int) ((angle * partitions) / (2 * Math.PI));
							angle = ((double) k / partitions) * 2 * Math.PI;
							x = (float) (r * Math.cos(angle) + centerPoint.getX());
							y = (float) (r * Math.sin(angle) + centerPoint.getY());
						}
						if (type == PathIterator.SEG_LINETO) {
							newPath.lineTo(x, y);
						} else if (type == PathIterator.SEG_QUADTO) {
							// The final control point moves with the end, keeping its old offset
							// from it.
							newPath.quadTo(x + coords[0] - coords[2], y + coords[1] - coords[3], x, y);
						} else if (type == PathIterator.SEG_CUBICTO) {
							newPath.curveTo(coords[0] + dx, coords[1] + dy, x + coords[2] - coords[4], y + coords[3] - coords[5], x, y);
						}
					}
				}
				// lastX and lastY keep the previous segment's end in unshifted path coordinates.
				if (type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO) {
					lastX = coords[0];
					lastY = coords[1];
				} else if (type == PathIterator.SEG_QUADTO) {
					lastX = coords[2];
					lastY = coords[3];
				} else if (type == PathIterator.SEG_CUBICTO) {
					lastX = coords[4];
					lastY = coords[5];
				}
			}
			// Stored with the press key and buffer true.
			setShape(member, newPath, mouseEventKey, true);
			return true;
		}

		/**
		 * The first corner p0 is the pivot. Handle 0 keeps the side from corner 1 to 2 as height,
		 * and the pointer's distance from p0 is the hypotenuse to that side's midpoint. Example:
		 * height 60 and distance 50 give width sqrt(2500 - 900) = 40 and subtract asin(30 / 50),
		 * about 36.9 degrees, from the pointer angle.
		 */
		protected boolean setRectangle(VisualMember member, int handleIndex, float x, float y, boolean shiftModifier) {
			Point2D p0 = getPoint(member, 0);
			double height, width, angle;
			if (handleIndex == 0) {
				Point2D p1 = getPoint(member, 1);
				Point2D p2 = getPoint(member, 2);
				height = p2.distance(p1);
				double hypotenuse = p0.distance(x, y);
				width = Math.sqrt(hypotenuse * hypotenuse - (height * height) / 4);
				// A pointer closer to p0 than half the kept side gives NaN, so the width drops to
				// 0 and a fallback angle is used.
				if (Double.isNaN(width))
					width = 0;
				angle = Math.atan2(y - p0.getY(), x - p0.getX()) - Math.asin(height / 2 / hypotenuse);
				if (Double.isNaN(angle))
					angle = Math.atan2(y - p0.getY(), x - p0.getX()) - Math.PI / 2;
				if (Double.isNaN(angle))
					return false;
			} else {
				// Handle 1 does the same with the side from corner 2 to 3 kept as width, solving
				// for height and subtracting acos.
				Point2D p2 = getPoint(member, 2);
				Point2D p3 = getPoint(member, 3);
				width = p2.distance(p3);
				double hypotenuse = p0.distance(x, y);
				height = Math.sqrt(hypotenuse * hypotenuse - (width * width) / 4);
				if (Double.isNaN(height))
					height = 0;
				angle = Math.atan2(y - p0.getY(), x - p0.getX()) - Math.acos(width / 2 / hypotenuse);
				if (Double.isNaN(angle))
					angle = Math.atan2(y - p0.getY(), x - p0.getX());
				if (Double.isNaN(angle))
					return false;
			}
			// The new rectangle is built with its first corner at the origin and rotated about
			// that corner.
			GeneralPath path = new GeneralPath();
			path.append(new Rectangle2D.Double(0, 0, width, height), false);
			path.transform(AffineTransform.getRotateInstance(angle));
			setShape(member, path, mouseEventKey, true);
			return true;
		}

		/**
		 * Handle 1 sets the axis: width is the pointer's distance from the center and angle its
		 * direction, with height kept as the distance between anchors 0 and 2. Other handles keep
		 * that axis and set height to twice the pointer's distance from it, found after rotating
		 * the pointer back about the center; shift makes a circle.
		 */
		protected boolean setOval(VisualMember member, int handleIndex, float x, float y, boolean shiftModifier) {
			Rectangle2D rect = member.getBoundsWithoutEffects();
			Point2D memberCenter = new Point2D.Double(rect.getCenterX(), rect.getCenterY());
			double height, width, angle;
			Shape oldPath = getShape(member);
			if (handleIndex == 1) {
				if (shiftModifier) {
					final int partitions = 8;
					double r = memberCenter.distance(x, y);
					double theta = Math.atan2(y - memberCenter.getY(), x - memberCenter.getX()) + 2 * Math.PI + (2 * Math.PI) / (2 * partitions);
					int k = (int) ((theta * partitions) / (2 * Math.PI));
					theta = ((double) k / partitions) * 2 * Math.PI;
					x = (float) (r * Math.cos(theta) + memberCenter.getX());
					y = (float) (r * Math.sin(theta) + memberCenter.getY());
				}
				Point2D side1 = getOvalAnchor(member, 0);
				Point2D side2 = getOvalAnchor(member, 2);
				height = side1.distance(side2);
				Point2D edge = new Point2D.Double(x, y);
				angle = Math.atan2(edge.getY() - memberCenter.getY(), edge.getX() - memberCenter.getX());
				width = edge.distance(memberCenter);
			} else {
				Point2D edge = getOvalAnchor(member, 1);
				angle = Math.atan2(edge.getY() - memberCenter.getY(), edge.getX() - memberCenter.getX());
				width = edge.distance(memberCenter);
				if (shiftModifier) {
					height = width;
				} else {
					AffineTransform unrotate = AffineTransform.getRotateInstance(-angle, memberCenter.getX(), memberCenter.getY());
					Point2D p = new Point2D.Double(x, y);
					unrotate.transform(p, p);
					height = Math.abs(p.getY() - memberCenter.getY()) * 2;
				}
			}
			// Both sizes are held at 1 or more.
			if (height < 1)
				height = 1;
			if (width < 1)
				width = 1;
			Ellipse2D ellipse = new Ellipse2D.Double(0, 0, width, height);
			AffineTransform transform = new AffineTransform();
			// Rotates by angle + PI about the point (0, height / 2) on the ellipse's left edge.
			transform.translate(0, height / 2);
			transform.rotate(angle + Math.PI);
			transform.translate(0, -height / 2);

			Shape newPath = transform.createTransformedShape(ellipse);
			// The new ellipse is reversed when needed so it keeps the winding direction of the old
			// path.
			if (ShapeUtils.isClockwise(oldPath) != ShapeUtils.isClockwise(newPath))
				newPath = ShapeUtils.reverse(newPath, null);
			setShape(member, newPath, mouseEventKey, true);
			return true;
		}

		/**
		 * Press point relative to the member center, set on each single press over a handle.
		 */
		Point mousePressedPoint;

		/**
		 * Winding direction of the path at the time of the last press.
		 */
		boolean clockwiseFlag = false;

		/**
		 * Reset to false on each single press over a handle.
		 */
		boolean reversedFlag = false;

		/**
		 * Compares on which side of the line from hingePoint to sideHandlePoint the pressed point
		 * and currentHandlePoint lie, using Line2D.relativeCCW, and prints both results; true when
		 * the sides differ.
		 */
		private boolean isArossTheLine(Point2D hingePoint, Point2D sideHandlePoint, Point2D currentHandlePoint) {
			int mouseSide = Line2D.relativeCCW(hingePoint.getX(), hingePoint.getY(), sideHandlePoint.getX(), sideHandlePoint.getY(), mousePressedPoint.x, mousePressedPoint.y);
			int currentSide = Line2D.relativeCCW(hingePoint.getX(), hingePoint.getY(), sideHandlePoint.getX(), sideHandlePoint.getY(), currentHandlePoint.getX(), currentHandlePoint.getY());
			System.out.println("In VisualPathHandles.isArossTheLine(): ");
			System.out.print("hingePoint = (" + hingePoint.getX());
			System.out.print(", " + hingePoint.getY() + ") -- ");
			System.out.print("sideHandlePoint = (" + sideHandlePoint.getX());
			System.out.println(", " + sideHandlePoint.getY() + ")");
			System.out.print("mousePressedPoint = (" + mousePressedPoint.x);
			System.out.print(", " + mousePressedPoint.y + ") -- ");
			System.out.print("currentHandlePoint = (" + currentHandlePoint.getX());
			System.out.println(", " + currentHandlePoint.getY() + ")");
			System.out.print("a = " + mouseSide + ", b = " + currentSide);
			if (mouseSide != currentSide) {
				System.out.println("; (a != b) is true");
			} else {
				System.out.println("; (a != b) is false");
			}
			System.out.println("");
			return mouseSide != currentSide;
		}

		/**
		 * Returns the crossing test combined by exclusive-or with reversedFlag: a crossing asks
		 * for a reversal unless one is already recorded.
		 */
		private boolean pathShouldReverse(Point2D hingePoint, Point2D sideHandlePoint, Point2D currentHandlePoint) {
			boolean shouldReverse = false;
			
			if ( isArossTheLine(hingePoint, sideHandlePoint, currentHandlePoint) ) {
				if (reversedFlag == true) {
					shouldReverse = false;
				} else {
					shouldReverse = true;
				}
			} else {
				if (reversedFlag == true) {
					shouldReverse = true;
				} else {
					shouldReverse = false;
				}				
			}
			
			return shouldReverse;
		}

		/**
		 * Maps a handle index to the position in targetVMs that owns it, using the same counts as
		 * getHandleCount; returns -1 past the last handle.
		 */
		protected int getTargetVMIndexForHandleIndex(int handleIndex) {
			int originalIndex = handleIndex;
			for (int a = 0; a < targetVMs.length; a++) {
				if (isPathEnabled(targetVMs[a])) {
					if (isLinePath(targetVMs[a])) {
						if (handleIndex == 0) {
							return a;
						} else {
							handleIndex--;
						}
					} else if (isArcPath(targetVMs[a])) {
						if (handleIndex <= 1) {
							return a;
						} else {
							handleIndex -= 2;
						}
					} else if (isOvalPath(targetVMs[a])) {
						if (handleIndex < 3) {
							return a;
						} else {
							handleIndex -= 3;
						}
					} else if (isRectanglePath(targetVMs[a])) {
						if (handleIndex < 2) {
							return a;
						} else {
							handleIndex -= 2;
						}
					}
				}
			}
			return -1;
		}

		/**
		 * Line handles and an arc's handle 0 move the path end, an arc's handle 1 moves its
		 * control point, and oval and rectangle handles rebuild the whole shape; an index past all
		 * targets throws.
		 */
		protected boolean setHandleAnchor(int handleIndex, float x, float y, boolean shiftModifier) {
			int originalIndex = handleIndex;
			for (int a = 0; a < targetVMs.length; a++) {
				if (isPathEnabled(targetVMs[a])) {
					if (isLinePath(targetVMs[a])) {
						if (handleIndex == 0) {
							return setLastPoint(targetVMs[a], x, y, false, shiftModifier);
						} else {
							handleIndex--;
						}
					} else if (isArcPath(targetVMs[a])) {
						if (handleIndex == 0) {
							return setLastPoint(targetVMs[a], x, y, false, shiftModifier);
						} else if (handleIndex == 1) {
							return setLastPoint(targetVMs[a], x, y, true, shiftModifier);
						}
						handleIndex -= 2;
					} else if (isOvalPath(targetVMs[a])) {
						if (handleIndex < 3) {
							return setOval(targetVMs[a], handleIndex, x, y, shiftModifier);
						} else {
							handleIndex -= 3;
						}
					} else if (isRectanglePath(targetVMs[a])) {
						if (handleIndex < 2) {
							return setRectangle(targetVMs[a], handleIndex, x, y, shiftModifier);
						} else {
							handleIndex -= 2;
						}
					}
				}
			}
			throw new IllegalArgumentException("Unexpected handle index: " + originalIndex);
		}

		/**
		 * Reverses the stored direction of oval and rectangle paths only, with a null event key;
		 * returns whether anything changed.
		 */
		protected boolean reverseOvalOrRectPath(VisualMember member) {
			// Only oval and rectangle paths are reversed.
			if (isOvalPath(member) || isRectanglePath(member)) {
				Shape pathShape = getShape(member);
				if (null == pathShape) {
					return false;
				}
				Shape newPathShape = ShapeUtils.reverse(pathShape, null);
				setShape(member, newPathShape, null, true);
				return true;
			}			
			return false; // Haven't reversed anything when it reaches here.
		}

		protected boolean processMouseEvent(MouseEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform) {
			// Handles are defined again before the hit test so they match the current paths.
			defineHandles();
			int currentHandle = getHandleIndex(point);
			if (e.getID() == MouseEvent.MOUSE_PRESSED) {
				int targetVMIndex = getTargetVMIndexForHandleIndex(indicatedHandle);
				// Check for double click first
				if (e.getClickCount() == 2 && currentHandle != -1) {
					if (targetVMIndex != -1 && reverseOvalOrRectPath(targetVMs[targetVMIndex])) {
						return true;
					}
					// Otherwise register information of mouse pressed.
				} else if (targetVMIndex != -1) {
					VisualMember vm = targetVMs[targetVMIndex];

					if (null != vm) {
						// Center coordinates are cut to int before subtracting.
						mousePressedPoint = new Point(e.getPoint().x - (int) vm.getCenter().getX(), e.getPoint().y - (int) vm.getCenter().getY());
						ObjectAnimationSequence animSeq = vm.getObjectAnimationSequence();
						if (null != animSeq) {
							Shape path = animSeq.getPath();
							if (null != path) {
								clockwiseFlag = ShapeUtils.isClockwise(path);
							}
						}
					}

					reversedFlag = false;
				}
			}
			// Every event not consumed by a reversal reaches the superclass handling.
			return super.processMouseEvent(e, m, p, screenTransform, abstractTransform);
		}
	}
}
