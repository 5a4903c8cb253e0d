/*
 * Adds measuring rulers and draggable guide lines to a scrollable preview panel. Each Ruler paints
 * ticks and labels in the chosen units and draws knobs for the guides it owns. It recomputes the
 * tick spacing from zoom, resolution and the content transform. Presses, drags and releases on a
 * ruler become SetGuideAction steps, which the subclass's ActionManager performs on the Guides of
 * the VisualCanvas under the document root; actions of one gesture share an event key so they can
 * merge into one undo step. paintGuides reads the rulers' selectedGuide and disableGuide to hide a
 * guide being dragged off for removal, and the setters for units, resolution, visibility, corner
 * color and highlight bounds fire property events and repaint the rulers.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.awt.Guides;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.awt.SimpleTextBox;
import com.t4l.awt.SimpleTextBoxFactory;
import com.t4l.math.Fraction;
import com.t4l.math.UnitConversion;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

/**
 * Lays out two rulers, a corner patch, the scroll bars and the content panel in a grid; subclasses
 * must supply getActionManager, which runs every guide edit so it can be undone.
 */
public abstract class MeasuredScrollablePreview extends ScrollablePreview {

	private static BufferedImage verticalKnob;
	private static BufferedImage horizontalKnob;
	/**
	 * Selected guide knobs are painted at 70% opacity over what lies below them, marking the one
	 * being dragged.
	 */
	private static AlphaComposite draggingImageComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f);
	private static float knobScale = 1;
	
	public static final String RULER_HIGHLIGHT_BOUNDS_PROPERTY = "rulers highlight bounds property";
	
	static {
		// Knob images are drawn at half their pixel size; the Mac branch only swaps which image
		// files are loaded.
		knobScale = 0.5f;
		if (OSTricks.usingMac) {
			horizontalKnob = Tech4Learning.getImage("swing/resources/aquaHorizontalGuide.png");
			verticalKnob = Tech4Learning.getImage("swing/resources/aquaVerticalGuide.png");
		} else {
			horizontalKnob = Tech4Learning.getImage("swing/resources/horizontalGuide.png");
			verticalKnob = Tech4Learning.getImage("swing/resources/verticalGuide.png");
		}
	}
	
	/**
	 * A plain repaint is enough because each Ruler recomputes its tick spacing while painting
	 * whenever zoom, units, resolution or transform have changed.
	 */
	public void repaintRulers() {
		hRuler.repaint();
		vRuler.repaint();
	}
	
	/**
	 * Default hook; returning true makes rulers clamp dragged guides to the contents bounds and
	 * refuse to create guides outside them.
	 */
	public boolean isConstrainingGuidesToContents() { return false; }
	
	/**
	 * Default hook called on a popup-trigger press in a ruler; returning true consumes the event
	 * and skips guide selection.
	 */
	public boolean showRulerPopup(MouseEvent e) {
		return false;
	}
	
	/**
	 * Default hook; when it returns false, presses and drags on a ruler only move the pointer
	 * marker.
	 */
	public boolean areGuidesEditable() {
		return true;
	}
	
	/**
	 * The horizontal ruler shares the content panel's grid column, so its x coordinates line up
	 * with the canvas; it edits the vertical guides.
	 */
	Ruler hRuler = new Ruler(RULER_MINIMUM_SIZE, SwingConstants.HORIZONTAL);
	/**
	 * The vertical ruler shares the content panel's grid row and edits the horizontal guides.
	 */
	Ruler vRuler = new Ruler(RULER_MINIMUM_SIZE, SwingConstants.VERTICAL);
	
	UnitConversion.Unit rulerUnits = UnitConversion.Unit.INCHES;
	
	/**
	 * Null means no highlight band; setRulerHighlightBounds stores its own clone here.
	 */
	Rectangle rulerHighlightBounds;
	
	Color topLeftCornerColor = Color.white;
	/**
	 * Fills the grid cell where the two rulers meet; it is shown only while both rulers are
	 * visible.
	 */
	JPanel corner = new JPanel() {
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (includeRulerLineBorders) {
				// far side edge
				g.setColor(Color.gray);
				g.drawLine(0, 0, getWidth() - 1, 0);
				g.drawLine(0, 0, 0, getHeight() - 1);
			}
		}
	};
	private Guides guides;
	/**
	 * Passed to UnitConversion.convert when turning ruler units into pixels and back; the
	 * constructor sets it to 72.
	 */
	double resolution;
	
	/**
	 * Replaces the guide set that paintGuides and the rulers read; guide actions do not touch this
	 * field, they edit the Guides of the VisualCanvas found under the document root.
	 */
	public void setGuides(Guides g) {
		guides = g;
		repaint();
	}
	
	public final Guides getGuides() { return guides; }

	/**
	 * Undoable action that empties the guides; the constructor keeps a clone of the given guides
	 * so undo can copy them back with assign.
	 */
	static class ClearGuidesAction extends Action {
		Guides oldCopy;
		
		public ClearGuidesAction(InitiatingActionContext context, Guides g) throws LockedException {
			super(context, new DocumentNode[] {context.getDocument().getRoot()});
			oldCopy = (Guides) g.clone();
			// The selection after the action equals the one before, so clearing guides leaves the
			// selection alone.
			setSelectionAfterAction(getSelectionBeforeAction(context));
		}
		/**
		 * Never merged with a neighbouring action, so each clear is its own undo step.
		 */
		public boolean concatenateAfter(ActionContext context, Action a) {
			return false;
		}
		public void doWork(ActionContext context, TaskDescription taskDescription) {
			VisualCanvas vc = SetGuideAction.getTargetVC(this, context);
			vc.getGuides().clear();
			context.getRepaintable().repaintAll();
		}
		public void undoWork(ActionContext context, TaskDescription taskDescription) {
			VisualCanvas vc = SetGuideAction.getTargetVC(this, context);
			vc.getGuides().assign(oldCopy);
			context.getRepaintable().repaintAll();
		}
	}
	
	/**
	 * If building the action throws LockedException the request is dropped silently and the guides
	 * stay as they are.
	 */
	public void clearGuides() {
		try {
			ClearGuidesAction action = new ClearGuidesAction(getActionManager().getActionContext(), guides);
			getActionManager().perform(action);
		} catch (LockedException e) { }
	}
	
	/**
	 * Returns false without firing when the color equals the current one; null is rejected with
	 * NullPointerException.
	 */
	public boolean setTopLeftCornerColor(Color c) {
		if (c == null) throw new NullPointerException("the color provided was null");
		if (c.equals(topLeftCornerColor)) return false;
		
		Color oldColor = topLeftCornerColor;
		topLeftCornerColor = c;
		corner.setBackground(c);
		
		firePropertyListeners(CORNER_COLOR_PROPERTY, oldColor, c);
		return true;
	}
	
    /**
     *  Return the units associated with this Ruler
     */
    public UnitConversion.Unit getRulerUnits()
    {
        return rulerUnits;
    }
    
    /**
     *  Set the units to be used by the Rulers
     */
    public boolean setRulerUnits(UnitConversion.Unit newUnits)
    {
    	// Identity comparison suffices for the enum; on change, listeners get old and new units
    	// and both rulers repaint, which rebuilds tick spacing because units are part of each
    	// ruler's cache key.
    	if (rulerUnits == newUnits) return false;
    	UnitConversion.Unit oldUnits = rulerUnits;
    	rulerUnits = newUnits;
    	firePropertyListeners(RULER_UNITS_PROPERTY, oldUnits, newUnits);
        hRuler.repaint();
        vRuler.repaint();
        return true;
    }
    /**
     * Exact double comparison: since the constructor already sets 72, a later setResolution(72)
     * returns false and fires nothing.
     */
    public boolean setResolution(double newResolution) {
    	if (resolution == newResolution) return false;
		double oldResolution = resolution;
		resolution = newResolution;
		firePropertyListeners(RULER_RESOLUTION_PROPERTY, new Double(oldResolution), new Double(newResolution));
		hRuler.repaint();
		vRuler.repaint();
		return true;
	}
	public double getResolution() { return resolution; }
    
    public static final String RULERS_VISIBLE_PROPERTY = "rulers visible property";
	public static final String HORIZONTAL_RULER_VISIBLE_PROPERTY = "horizontal ruler visible property";
	public static final String VERTICAL_RULER_VISIBLE_PROPERTY = "vertical ruler visible property";
	public static final String CORNER_COLOR_PROPERTY = "corner color property";
	public static int RULER_MINIMUM_SIZE = 20;
	public static final String RULER_UNITS_PROPERTY = "ruler units property";
	
	/**
	 * Returns false when nothing changes; afterwards the corner patch is shown only if both rulers
	 * are now visible.
	 */
	public boolean setHorizontalRulerVisible(boolean b) {
		if (hRuler.isVisible() == b) return false;
		hRuler.setVisible(b);
		if (b)
			firePropertyListeners(HORIZONTAL_RULER_VISIBLE_PROPERTY, Boolean.FALSE, Boolean.TRUE);
		else
			firePropertyListeners(HORIZONTAL_RULER_VISIBLE_PROPERTY, Boolean.TRUE, Boolean.FALSE);
        corner.setVisible(hRuler.isVisible() && vRuler.isVisible());
        return true;
	}
	/**
	 * True only when both rulers are showing; a single visible ruler counts as hidden.
	 */
	public boolean areRulersVisible() {
		return hRuler.isVisible() && vRuler.isVisible();
	}
	
    public boolean isIncludingRulerLineBorders() { return includeRulerLineBorders; }
	/**
	 * This setter notifies through firePropertyChange rather than firePropertyListeners; the new
	 * flag is read on the next paint of the rulers and the corner.
	 */
	public boolean setIncludeRulerLineBorders(boolean b) {
    	if (b == includeRulerLineBorders) return false;
    	includeRulerLineBorders = b;
		if (b)
			firePropertyChange(INCLUDE_RULER_LINE_BORDERS_KEY, Boolean.FALSE, Boolean.TRUE);
		else
			firePropertyChange(INCLUDE_RULER_LINE_BORDERS_KEY, Boolean.TRUE, Boolean.FALSE);
		return true;
    }
	
	public boolean setVerticalRulerVisible(boolean b) {
		if (vRuler.isVisible() == b) return false;
		vRuler.setVisible(b);
		if (b) firePropertyListeners(VERTICAL_RULER_VISIBLE_PROPERTY, Boolean.FALSE, Boolean.TRUE);
		else firePropertyListeners(VERTICAL_RULER_VISIBLE_PROPERTY, Boolean.TRUE, Boolean.FALSE);
        corner.setVisible(hRuler.isVisible() && vRuler.isVisible());
        return true;
	}
	
	/**
	 * Draws the guides in blue.
	 */
	public void paintGuides(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform) {
		paintGuides(g, Color.blue, screenTransform, abstractTransform);
	}
	
	/**
	 * Guide positions are mapped with transformToScreen and drawn across the full component width
	 * or height while the graphics transform is set to screenTransform; the caller's transform is
	 * restored at the end.
	 */
	public void paintGuides(Graphics2D g, Paint guidePaint, AffineTransform screenTransform, AffineTransform abstractTransform) {
		Guides guides = getGuides();
		// Callers must install guides first: a null set throws, while hidden guides draw nothing.
		if (guides == null) throw new RuntimeException("Illegal request to paint the guides when getGuides() returns null.");
		if (!guides.areVisible()) return;
		g.setPaint(guidePaint);
		AffineTransform old = g.getTransform();
		g.setTransform(screenTransform);
		Point2D p = new Point2D.Double();
		int w = getWidth();
		int h = getHeight();
		double[] d = guides.getHorizontalGuides();
		g.setStroke(new BasicStroke()); // setup normal pen
		for (int a = 0; a < d.length; a++) {
			// While a guide is dragged off its ruler, that ruler sets disableGuide, so the
			// selected guide is hidden as a preview of its removal.
			if (a == vRuler.selectedGuide && vRuler.disableGuide) { continue; }
			p.setLocation(d[a], d[a]);
			p = transformToScreen(p);
			// Adding 0.5 before the int cast rounds non-negative values to the nearest pixel, e.g.
			// 12.6 becomes 13.
			int t = (int)(p.getY() + 0.5);
			g.drawLine(0, t, w, t);
		}
		d = guides.getVerticalGuides();
		for (int a = 0; a < d.length; a++) {
			if (a == hRuler.selectedGuide && hRuler.disableGuide) { continue; }
			p.setLocation(d[a], d[a]);
			p = transformToScreen(p);
			int t = (int)(p.getX() + 0.5);
			g.drawLine(t, 0, t, h);
		}
		g.setTransform(old);
	}
	
	/**
	 * Shows or hides both rulers together, firing RULERS_VISIBLE_PROPERTY after the per-ruler
	 * events, and returns false only when both already match the request. Example: with only the
	 * horizontal ruler visible, setRulersVisible(false) hides it, fires TRUE to FALSE and returns
	 * true.
	 */
	public boolean setRulersVisible(boolean b) {
    	if (!b && (hRuler.isVisible() || vRuler.isVisible()) ) {
    		setHorizontalRulerVisible(false);
    		setVerticalRulerVisible(false);
    		firePropertyListeners(RULERS_VISIBLE_PROPERTY, Boolean.TRUE, Boolean.FALSE);
			return true;
    	} else if (b && (!hRuler.isVisible() || !vRuler.isVisible()) ) {
    		setHorizontalRulerVisible(true);
    		setVerticalRulerVisible(true);
			firePropertyListeners(RULERS_VISIBLE_PROPERTY, Boolean.FALSE, Boolean.TRUE);
			return true;
    	}
		return false;
	}

	public static final String RULER_RESOLUTION_PROPERTY = "ruler resolution";

	/**
	 * The clone keeps later edits to the caller's Rectangle from moving the highlight; each Ruler
	 * repaints when this property fires, and an event is fired even when the value is unchanged.
	 */
	public void setRulerHighlightBounds(Rectangle r) {
		Rectangle oldValue = rulerHighlightBounds;
		rulerHighlightBounds = r == null? null : (Rectangle)r.clone();
		firePropertyListeners(RULER_HIGHLIGHT_BOUNDS_PROPERTY, oldValue, rulerHighlightBounds);
	}
	
	protected BasicStroke dottedStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] { 0f, 1f }, 0f);
	
	/**
	 * Scratch objects reused by the sliver methods below so a repaint request allocates nothing
	 * new.
	 */
	Rectangle scratchRectangle = new Rectangle();
	Point2D scratchPoint = new Point2D.Float();
	/**
	 * Repaints a band 3 pixels tall centred on content position x after mapping it through
	 * calculateTransform; e.g. screen y 100.4 gives rows 99 to 101.
	 */
	private void repaintHorizontalSliver(float x) {
		AffineTransform t = calculateTransform();
		scratchPoint.setLocation(x, x);
		t.transform(scratchPoint, scratchPoint);
		scratchRectangle.y = (int)(scratchPoint.getY() - 1);
		scratchRectangle.x = 0;
		scratchRectangle.height = 3;
		scratchRectangle.width = getContentPanel().getWidth();
		getContentPanel().repaint(scratchRectangle);
		scratchRectangle.width = vRuler.getWidth();
	    vRuler.repaint(scratchRectangle);
	}
	/**
	 * Like the horizontal sliver but as a column 3 pixels wide; the rectangle is cloned for each
	 * repaint call because the scratch rectangle is altered again straight after.
	 */
	private void repaintVerticalSliver(float x) {
		AffineTransform t = calculateTransform();
		scratchPoint.setLocation(x, x);
		t.transform(scratchPoint, scratchPoint);
		scratchRectangle.x = (int)(scratchPoint.getX() - 1);
		scratchRectangle.y = 0;
		scratchRectangle.width = 3;
		scratchRectangle.height = getContentPanel().getHeight();
		getContentPanel().repaint((Rectangle)scratchRectangle.clone());
		scratchRectangle.height = vRuler.getHeight();

	    vRuler.repaint((Rectangle)scratchRectangle.clone());
	}
	
	/**
	 * Undoable add, move or remove of one guide. horizontal true means a horizontal guide (a y
	 * position), which the vertical ruler edits; actions from one mouse gesture share an event key
	 * and can be merged by concatenateAfter.
	 */
	static class SetGuideAction extends AsynchronousAction {
		int			guideIndex;
		boolean		horizontal;
    	float		newValue;
		Float		oldValue;
		boolean		added = false;
		boolean		removed = false;
		
		/**
		 * Add-or-move constructor: added true tells doWork to append a guide when guideIndex is at
		 * or past the current count.
		 */
		public SetGuideAction(InitiatingActionContext context, int guideIndex, float newValue, boolean horizontal, boolean added, Object eventKey) throws LockedException {
			super(context, new DocumentNode[] {context.getDocument().getRoot()}, eventKey);
			this.guideIndex = guideIndex;
			this.horizontal = horizontal;
			this.newValue = newValue;
			this.added = added;
			setSelectionAfterAction(getSelectionBeforeAction(context));
		}
		
		/**
		 * Removal constructor: newValue keeps its default 0 and only the index and orientation are
		 * recorded.
		 */
		public SetGuideAction(InitiatingActionContext context, int guideIndex, boolean horizontal, Object eventKey) throws LockedException {
			super(context, new DocumentNode[] {context.getDocument().getRoot()}, eventKey);
			this.guideIndex = guideIndex;
			this.horizontal = horizontal;
			this.removed = true;
			setSelectionAfterAction(getSelectionBeforeAction(context));
		}
		
		/**
		 * Snapshot of the whole guide array, taken once on the first removal, so undo can put
		 * every guide back in its place.
		 */
		double[] oldGuides = null;
		
		/**
		 * Order matters: append if needed, record oldValue only the first time so redo keeps the
		 * original, write newValue, then for a removal snapshot the array and delete the entry.
		 * For an added guide oldValue equals newValue, since the guide was just appended with that
		 * value.
		 */
		public void doWork(ActionContext context,TaskDescription taskDescription) {
			VisualCanvas vc = getTargetVC(this, context);
			if (horizontal) {
				if (added && guideIndex >= vc.getGuides().getHorizontalGuideCount()) {
					vc.getGuides().addHorizontalGuide(newValue);
				}
				if (oldValue == null) {
					oldValue = new Float(vc.getGuides().getHorizontalGuide(guideIndex));
				}
				float prevValue = (float)vc.getGuides().getHorizontalGuide(guideIndex);
				vc.getGuides().setHorizontalGuide(guideIndex, newValue);
				if (removed) {
					if (oldGuides == null) 
						oldGuides = vc.getGuides().getHorizontalGuides();
					vc.getGuides().removeHorizontalGuide(guideIndex);
				}
				context.getRepaintable().repaintAll();
			} else {
				if (added && guideIndex >= vc.getGuides().getVerticalGuideCount()) {
					vc.getGuides().addVerticalGuide(newValue);
				}
				if (oldValue == null) {
					oldValue = new Float(vc.getGuides().getVerticalGuide(guideIndex));
				}
				float prevValue = (float)vc.getGuides().getVerticalGuide(guideIndex);
				vc.getGuides().setVerticalGuide(guideIndex, newValue);
				if (removed) {
					if (oldGuides == null) 
						oldGuides = vc.getGuides().getVerticalGuides();
					vc.getGuides().removeVerticalGuide(guideIndex);
				}
				context.getRepaintable().repaintAll();
			}
		}
		
		/**
		 * Reverses doWork: a removal restores the saved array first so guideIndex exists again,
		 * then oldValue is written into that slot, and an added guide is removed last.
		 */
		public void undoWork(ActionContext context,TaskDescription taskDescription) {
			VisualCanvas vc = getTargetVC(this, context);
			if (horizontal) {
				if (removed) {
					if (oldGuides != null)
						vc.getGuides().setHorizontalGuides(oldGuides);
					context.getRepaintable().repaintAll();
				}
				float prevValue = (float)vc.getGuides().getHorizontalGuide(guideIndex);
				vc.getGuides().setHorizontalGuide(guideIndex, oldValue.floatValue());

				if (added)
					vc.getGuides().removeHorizontalGuide(guideIndex);
				context.getRepaintable().repaintAll();
			} else {
				if (removed) {
					if (oldGuides != null)
						vc.getGuides().setVerticalGuides(oldGuides);
					context.getRepaintable().repaintAll();
				}				
				float prevValue = (float)vc.getGuides().getVerticalGuide(guideIndex);
				vc.getGuides().setVerticalGuide(guideIndex, oldValue.floatValue());
				
				if (added)
					vc.getGuides().removeVerticalGuide(guideIndex);
				context.getRepaintable().repaintAll();
			}
		}
		
		/**
		 * The constructors list only the document root as the changed object, so the target is the
		 * first VisualCanvas found below it.
		 */
		private static VisualCanvas getTargetVC(Action action,ActionContext context) {
			DocumentNode root = action.getChangedObjects(context)[0];
			return DocumentNodeUtils.findDescendantOfClass(root,VisualCanvas.class,false);
		}
	
		/*
			Merges consecutive changes to the same guide into a single undoable step.
		*/
		public boolean concatenateAfter(ActionContext context, Action a) {
			// Merges when both actions address the same guide index in the same orientation; this
			// action then keeps the other's oldValue, so one undo returns the guide to where it
			// was before the earlier step, and it counts as an add or removal if either one was.
			SetGuideAction a2 = (SetGuideAction)a;
			if (getTargetVC(a2,context) != getTargetVC(a,context)) return false;
			if (a2.horizontal == horizontal && a2.guideIndex == guideIndex) {
				oldValue = a2.oldValue;
				added = added || a2.added;
				removed = removed || a2.removed;
				if (a2.oldGuides != null)
					oldGuides = a2.oldGuides;
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * One ruler strip: it draws ticks and guide knobs, tracks the pointer with a thin marker line,
	 * and turns presses and drags on it into SetGuideAction steps. Its listener is also attached
	 * to the content panel so the marker follows the pointer over the canvas.
	 */
	class Ruler extends JPanel implements SwingConstants {
		SimpleTextBoxFactory textBoxFactory = new SimpleTextBoxFactory("Default", 11f, Color.black, true, true);
		int direction;
		/**
		 * Index of the guide being dragged, or -1 when none; the horizontal ruler indexes vertical
		 * guides and the vertical ruler horizontal ones.
		 */
		int selectedGuide = -1;
		/**
		 * True while a drag has left the ruler on a removal side; paintGuides then hides the
		 * selected guide.
		 */
		protected boolean disableGuide = true;
		/**
		 * Last pointer position, used for the marker line; null after the pointer exits.
		 */
		Point mouseLoc;
		Point clickLoc;
		
		MouseInputListener mouseInputListener = new MouseInputAdapter() {
			
			// Repaints only 2-pixel strips at the old and new marker positions; e.g. on the
			// horizontal ruler, moving from x 40 to 45 repaints columns 39 to 40, then 44 to 45.
			public void mouseMoved(MouseEvent e) {
				if (!isVisible()) return;
				Rectangle r = null;
				Point p = e.getPoint();
				
				if (mouseLoc == null) mouseLoc = p;
				else 
				if (mouseLoc.x != p.x || mouseLoc.y != p.y) {
					if (direction == HORIZONTAL) r = new Rectangle(mouseLoc.x - 1, 0, 2, getHeight());
					else r = new Rectangle(0, mouseLoc.y - 1, getWidth(), 2);
					mouseLoc = p;
				}
                if (r!=null) {
                    repaint(r);
                }
                if (direction == HORIZONTAL) r = new Rectangle(mouseLoc.x - 1, 0, 2, getHeight());
                else r = new Rectangle(0, mouseLoc.y - 1, getWidth(), 2);
                repaint(r); //paints updated location
			}
			
			// Timestamp of the last press, handed to every SetGuideAction of that gesture.
			Object eventKey = null; 
			
			public void mouseDragged(MouseEvent e) {
				if (!isVisible()) return;
				Guides guides = getGuides();
				Point p1 = e.getPoint();
				if (direction == HORIZONTAL) {
					// Leaving the horizontal ruler upward or past either end marks the guide for
					// removal; dragging down into the canvas keeps it.
					disableGuide = (p1.y < 0 || p1.x < 0 || p1.x > getWidth());
				} else {
					disableGuide =  (p1.y < 0 || p1.x < 0 || p1.y > getHeight());
				}
				// Drags that started on the content panel, with no selected guide, or with locked
				// or non-editable guides only move the marker.
				if (guides == null || guides.areLocked() || selectedGuide == -1 || e.getSource() != Ruler.this || !areGuidesEditable()) {
					mouseMoved(e);
					return;
				}
				Point2D p2 = null;
				AffineTransform transform = calculateTransform();
				try {
					p2 = transform.inverseTransform(e.getPoint(), null);
				} catch (NoninvertibleTransformException e2) {
				}
				// When constraining, the position is clamped, e.g. a drag to x -12 becomes 0 and
				// one past the contents width becomes that width.
				if (isConstrainingGuidesToContents()) {
					if (direction == HORIZONTAL) {
						if (p2.getX() < 0) p2.setLocation(0, p2.getY());
						else if (p2.getX() > getContentsWidth()) p2.setLocation(getContentsWidth(), p2.getY());
					} else {
						if (p2.getY() < 0) p2.setLocation(p2.getX(), 0);
						else if (p2.getY() > getContentsHeight()) p2.setLocation(p2.getX(), getContentsHeight());
					}
				}

				SetGuideAction action = null;
				try {
					if (direction == HORIZONTAL) {
						// The horizontal ruler moves vertical guides, so it passes
						// horizontal=false and the x coordinate.
						action = new SetGuideAction(getActionManager().newActionContext(), selectedGuide, (float)p2.getX(), false, false, eventKey);
					} else {
						action = new SetGuideAction(getActionManager().newActionContext(), selectedGuide, (float)p2.getY(), true, false, eventKey);
					}
					getActionManager().perform(action);
				} catch (LockedException e2) { }
				
			}
			
			public void mouseReleased(MouseEvent e) {
				if (!isVisible()) return;
				Guides guides = getGuides();
				if (guides == null) return;
				if (!guides.areVisible()) return;
				disableGuide = false;
				clickLoc = null;
				// A release beyond the outer edge or either end of the ruler performs a removal; a
				// release inside the ruler or over the canvas leaves the guide where the last drag
				// put it.
				if (selectedGuide != -1) {
					Point p1 = e.getPoint();

					SetGuideAction action = null;
					try {
						if (direction == HORIZONTAL
							&& (p1.x < 0 || p1.x > getWidth() || p1.y < 0)) {
							action = 
							new SetGuideAction(getActionManager().newActionContext(), selectedGuide, false, eventKey);
						} else if (direction == VERTICAL
							&& (p1.x < 0 || p1.y < 0 || p1.y > getHeight())) {
							action = 
							new SetGuideAction(getActionManager().newActionContext(), selectedGuide, true, eventKey);
						}
						if (action != null)
							getActionManager().perform(action);
					} catch (LockedException e2) { }
						
				}
				// Clearing selectedGuide ends the drag, bringing back the marker line and normal
				// knob drawing.
				selectedGuide = -1;
				repaint();
			}
			
			public void mousePressed(MouseEvent e) {
				if (!isVisible()) return;
				// Popup handling comes first so a popup press never selects or creates a guide.
				if (e.getSource() == Ruler.this && isPopupTrigger(e)) {
					if (showRulerPopup(e)) {
						e.consume();
						return;
					}
				}
				Guides guides = getGuides();
				// The key is set before the early returns so every later drag and release of this
				// press uses it.
				eventKey = new java.lang.Long(e.getWhen());
				if (guides == null) return;
				if (!guides.areVisible()) return;
				disableGuide = false;
				clickLoc = e.getPoint();
				mouseMoved(e);
				int oldSelectedGuide = -1;
				if (e.getSource() == Ruler.this) {
					if (!guides.areLocked() && guides.areVisible() && areGuidesEditable()) {
						oldSelectedGuide = selectedGuide;
						// An existing guide near the press is reused; only when none is close is a
						// new guide created.
						selectedGuide = getGuide(e, guides);
						if (selectedGuide == -1) 
							selectedGuide = createNewGuide(e, guides);
						if (selectedGuide != oldSelectedGuide) 
							repaint();
					}
				}
			}
			
			// Appends a guide at the press position with index equal to the current count, so
			// SetGuideAction's added path runs. Returns -1 without creating anything when
			// constraining is on and the press falls outside the contents.
			public int createNewGuide(MouseEvent e, Guides guides) {
				Point2D p2 = null;
				AffineTransform transform = calculateTransform();
				try {
					p2 = transform.inverseTransform(e.getPoint(), null);
				} catch (NoninvertibleTransformException e2) {
				}
				if (isConstrainingGuidesToContents()) {
					if (direction == HORIZONTAL) {
						if (p2.getX() < 0) return -1;
						else if (p2.getX() > getContentsWidth()) return -1;
					} else {
						if (p2.getY() < 0) return -1;
						else if (p2.getY() > getContentsHeight()) return -1;
					}
				}
				try {
					SetGuideAction action = null;
					if (direction == HORIZONTAL) {
						selectedGuide = guides.getVerticalGuideCount();
						action = 
							new SetGuideAction(getActionManager().newActionContext(), selectedGuide, (float)p2.getX(), false, true, eventKey);
					} else {
						selectedGuide = guides.getHorizontalGuideCount();
						action = 
							new SetGuideAction(getActionManager().newActionContext(), selectedGuide, (float)p2.getY(), true, true, eventKey);
					}
					getActionManager().perform(action);
				} catch (LockedException e2) { }
				return selectedGuide;
			}
			
			// Maps the press into content coordinates with the inverse of calculateTransform and
			// asks the guides for one within 6 of that position; the caller treats -1 as none
			// found.
			public int getGuide(MouseEvent e, Guides guides) {
				//If near to a guide, then do not create a new one
				AffineTransform t = calculateTransform();
				Point2D p = null;
				try {
					p = t.inverseTransform(e.getPoint(), null);
				} catch (NoninvertibleTransformException e2) {
				}
				if (direction == HORIZONTAL)
					return guides.getVerticalGuideCloseTo(p.getX(), 6d);
				else
					return guides.getHorizontalGuideCloseTo(p.getY(), 6d);
			}
			
			// Clearing mouseLoc removes the marker line on the next paint.
			public void mouseExited(MouseEvent e) {
				if (!isVisible()) return;
				mouseLoc = null;
				repaint();
			
			}

		};
		
		/**
		 * Repaints the ruler whenever the highlight bounds change on the enclosing preview.
		 */
		PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
			public void propertyChange(final PropertyChangeEvent e) {
				String name = e.getPropertyName();
				if (name.equals(RULER_HIGHLIGHT_BOUNDS_PROPERTY))
					repaint();
			}
		};
				
		/**
		 * Preferred and minimum sizes are square; the grid stretches each ruler only along its
		 * length.
		 */
		public Ruler(int minimumSize, int direction) {
			setPreferredSize(new Dimension(minimumSize, minimumSize));
			setMinimumSize(new Dimension(minimumSize, minimumSize));
			this.direction = direction;
			
			getContentPanel().addMouseListener(mouseInputListener);
			getContentPanel().addMouseMotionListener(mouseInputListener);
			
			addMouseListener(mouseInputListener);
			addMouseMotionListener(mouseInputListener);
			
			MeasuredScrollablePreview.this.addPropertyChangeListener(propertyChangeListener);
		}

		String lastKey = null;

		/**
		 * The cache key joins zoom, units, resolution and the transform text; tick spacing is
		 * recomputed only when the key changes or has never been computed.
		 */
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Guides guides = getGuides();

			AffineTransform t = calculateTransform();
			String key = getZoom() + " " + getRulerUnits() + " " + getResolution() + " " + t.toString();
			if (this.major == -1 || this.lastKey == null || !this.lastKey.equals(key)) {
				// Both passes reset the shared major and minor indices, so the horizontal pass,
				// run last, decides them for both arrays.
				this.calculateTickSpacing(false);
				this.calculateTickSpacing(true);
			}
			this.lastKey = key;
			g.setColor(Color.white);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(Color.gray);
			if (direction == HORIZONTAL)
				g.drawLine(0, 0, 0, getHeight());
			else
				g.drawLine(0, 0, getWidth(), 0);
			java.awt.Graphics2D g2 = (java.awt.Graphics2D)g;
			if (direction == HORIZONTAL) {
				drawHorizontalTicks(g2, t, guides);
				if (includeRulerLineBorders) {
					// far side edge
					g.setColor(Color.gray);
					g.drawLine(0, 0, getWidth() - 1, 0);
					g.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight());
				}
			} else {
				drawVerticalTicks(g2, t, guides);
				if (includeRulerLineBorders) {
					// far side edge
					g.setColor(Color.gray);
					g.drawLine(0, 0, 0, getHeight() - 1);
					g.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1);
				}
			}
		}
		
		int minorTickSize = 3;
		int majorTickSize = 5;
		double[] hTicks;
		double[] vTicks;
		int minor = -1; 
		int major = -1;
		
		/**
		 * Converts each candidate spacing to screen pixels using resolution and the transform's x
		 * scale; major is the first spacing wider than 50 pixels and minor the one before it.
		 * Example: inches at 72 with scale 1 give 4.5, 9, 18, 36, 72, 360, so major is 1 inch and
		 * minor half an inch.
		 */
		protected void calculateTickSpacing(boolean horizontal) {
			AffineTransform t = calculateTransform();
			double[] ticks;
			if (rulerUnits == UnitConversion.Unit.INCHES) {
				ticks = new double[] { 1/16d, 1/8d, 1/4d, 0.5d, 1d, 5d };
			} else if (rulerUnits == UnitConversion.Unit.PIXELS) {
				ticks = new double[] { 1d, 10d, 50d, 100d, 200d, 500d, 1000d };
			} else if (rulerUnits == UnitConversion.Unit.CENTIMETERS) {
				ticks = new double[] { 0.5d, 1d, 5d, 10d, 100d };
			} else if (rulerUnits == UnitConversion.Unit.POINTS) {
				ticks = new double[] { 3d, 6d, 12d, 36d, 72d, 144d, 288d };
			} else if (rulerUnits == UnitConversion.Unit.PERCENTAGE) {
				ticks = new double[] { 1d, 10d, 50d, 100d, 200d, 500d };
			} else {
				throw new RuntimeException("Unsupported units type (" + rulerUnits + ") \"" + UnitConversion.global.getUnitsName(rulerUnits) + "\"");
			}
			if (horizontal)
				hTicks = ticks;
			else
				vTicks = ticks;
			minor = -1;
			major = -1;
			for (int a = 0; a < ticks.length; a++) {
				// Percentage spacing is a share of the contents size, falling back to 800 by 600
				// when unknown; e.g. 10% of a width of 800 is 80 pixels.
				if (rulerUnits == UnitConversion.Unit.PERCENTAGE) {
					int width = getContentsWidth();
					int height = getContentsHeight();
					if (width <= 0) width = 800;
					if (height <= 0) height = 600;
					if (horizontal)
						ticks[a] = (ticks[a] / 100d) * width;
					else
						ticks[a] = (ticks[a] / 100d) * height;
				} else {
					ticks[a] = UnitConversion.convert(ticks[a], rulerUnits, UnitConversion.Unit.PIXELS, resolution);
				}
				ticks[a] = ticks[a] * t.getScaleX();
                ticks[a] = Math.abs(ticks[a]);
				if (ticks[a] > 50d && major == -1) { minor = a - 1; major = a; }
			}
			// If no spacing passes 50 pixels the two largest are used; if the first one already
			// does, the two smallest are used.
			if (major == -1) {
				major = ticks.length - 1;
				minor = major-1;
			} else if (minor == -1) {
				major = 1;
				minor = 0;
			}
		}
		Color reallyLightGray = new Color(240, 240, 240);

		/**
		 * Draws the highlight band, marker line, major and minor ticks with labels, then the
		 * vertical guide knobs; ticks are drawn without antialiasing so they land on whole pixels.
		 */
		private void drawHorizontalTicks(java.awt.Graphics2D g, AffineTransform t, Guides guides) {
			//infinite horizontal ruler
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			if (rulerHighlightBounds != null) {
				int height = getHeight();
				int w = rulerHighlightBounds.width;
				g.setColor(reallyLightGray);
				g.fillRect(rulerHighlightBounds.x, 0, w, height);
				g.setColor(Color.gray);
				g.drawLine(rulerHighlightBounds.x, 0, rulerHighlightBounds.x, height);
				g.drawLine(rulerHighlightBounds.x + w, 0, rulerHighlightBounds.x + w, height);
			}
			if (mouseLoc != null && selectedGuide == -1) {
				g.setColor(Color.gray);
				g.drawLine(mouseLoc.x, 0, mouseLoc.x, getHeight());
			}
			g.setColor(Color.gray);
			double x = 0;
			origin.setLocation(x, x);
			t.transform(origin, origin);
			int w = getWidth();
			x = origin.getX();
			// Backs up from the content origin by whole major steps so ticks line up with it and
			// start left of the strip; e.g. origin 130 and step 72 give 130 - 72 - 72 = -14, then
			// ticks at -14, 58, 130.
			x = x - ((int)(x/hTicks[major]))*hTicks[major] - hTicks[major];

			// Each pass draws a major tick at the current x, advances one step, fills the minor
			// ticks in between, and labels the tick at the new x.
			while (x < w) {
				double mini = x;
				int rounded = (int)(x+0.5);
				x += hTicks[major];
				p.setLocation(x, x);
				try {
					t.inverseTransform(p,p);
				} catch (NoninvertibleTransformException e) { }
				double z = p.getX();
                boolean showText = true;
				z = UnitConversion.convert(z, UnitConversion.Unit.PIXELS, rulerUnits, resolution);
				if (rulerUnits == UnitConversion.Unit.PERCENTAGE) {
					int width = getContentsWidth();
					if (width <= 0) width = 800;
					// Percentage labels are relative to the contents width and hidden outside 0 to
					// 100 or while the width is unknown.
					z = (z / width) * 100d;
					if (z < 0 || z > 100 || getContentsWidth() <= 0)
                        showText = false;
				}
				g.drawLine(rounded, 0, rounded, majorTickSize);
				// The 0.1 margin stops rounding error from adding a minor tick on top of the next
				// major tick.
				while (mini < x-0.1) {
					mini += hTicks[minor];
					rounded = (int)(mini+0.5);
					g.drawLine(rounded, 0, rounded, minorTickSize);
				}
                if (showText) {
                    SimpleTextBox scratch = textBoxFactory.get(Fraction.expressWithFraction(MeasuredDimension2D.round(z,3))+"");
                    double textW = scratch.getWidth(g) + 1f;
                    double textH = scratch.getHeight(g);
                    scratch.setBounds(x - textW/2d, majorTickSize, textW, textH);
                    // Labels that would cross either end of the ruler are skipped.
                    if ((x - (textW/2d)) < 0 || (x + (textW/2d)) > w) {
                    } else {
                        scratch.draw(g, false, false);
                    }
                }
			}
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
       	// Show guides
			if (guides != null && guides.areVisible()) {
				// Guide positions are mapped to ruler pixels through the same transform as the
				// ticks; the selected one is drawn translucent.
				double[] d1 = guides.getVerticalGuides();
				for (int a = 0; a < d1.length; a++) {
					p.setLocation(d1[a], d1[a]);
					t.transform(p,p);
					d1[a] = p.getX();
					drawVerticalGuide(g, d1[a], a == selectedGuide);
				}
			}
		}

		/**
		 * Centres the scaled knob image on x at the top of the strip and restores the original
		 * composite afterwards.
		 */
		public void drawVerticalGuide(java.awt.Graphics2D g, double x, boolean isSelected) {
            java.awt.geom.Rectangle2D r = new java.awt.geom.Rectangle2D.Double(x - ((horizontalKnob.getWidth() * knobScale) / 2), 0, (horizontalKnob.getWidth() * knobScale), (horizontalKnob.getHeight() * knobScale));
			Composite originalComposite = g.getComposite();
			if (isSelected) g.setComposite(draggingImageComposite);
			VisualComponent.drawImage(g, horizontalKnob, r, null);
			g.setComposite(originalComposite);
		}
		/**
		 * Centres the scaled knob image on y at the left edge of the vertical strip, with the same
		 * composite handling.
		 */
		public void drawHorizontalGuide(java.awt.Graphics2D g, double y, boolean isSelected) {
	    	java.awt.geom.Rectangle2D r = new java.awt.geom.Rectangle2D.Double(0, y - ((verticalKnob.getHeight()*knobScale)/2), (verticalKnob.getWidth()*knobScale), (verticalKnob.getHeight()*knobScale));
	    	Composite originalComposite = g.getComposite();
			if (isSelected) g.setComposite(draggingImageComposite);
	    	VisualComponent.drawImage(g, verticalKnob, r, null);
			g.setComposite(originalComposite);
		}
		
	/**
	 * Scratch points and transforms reused on every paint to avoid allocation.
	 */
	Point2D origin = new Point2D.Double();
	Point2D p = new Point2D.Double();
	AffineTransform rotate90 = new AffineTransform();
	AffineTransform temp = new AffineTransform();
	
	/**
	 * Mirrors drawHorizontalTicks along y; labels are drawn after the minor ticks at the next
	 * major position, and the highlight band appears only while no guide is selected.
	 */
	private void drawVerticalTicks(java.awt.Graphics2D g, AffineTransform t, Guides guides) {
		//infinite vertical ruler
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			if (rulerHighlightBounds != null && selectedGuide == -1) {
				int width = getWidth();
				int h = rulerHighlightBounds.height;
				g.setColor(reallyLightGray);
				g.fillRect(0, rulerHighlightBounds.y, width, h);
				g.setColor(Color.gray);
				g.drawLine(0, rulerHighlightBounds.y, width, rulerHighlightBounds.y);
				g.drawLine(0, rulerHighlightBounds.y + h, width, rulerHighlightBounds.y + h);
			}
			if (mouseLoc != null && selectedGuide == -1) {
				g.setColor(Color.gray);
				g.drawLine(0, mouseLoc.y, getWidth(), mouseLoc.y);
			}
			g.setColor(Color.gray);
			double y = 0;
			origin.setLocation(y, y);
			t.transform(origin, origin);
			int h = getHeight();
			y = origin.getY();
			// Same alignment as the horizontal ruler, using the vertical step.
			y = y - ((int)(y/vTicks[major]))*vTicks[major] - vTicks[major];
			
			AffineTransform old = g.getTransform();
			
			while (y < h) {
				double mini = y;
				int rounded = (int)(y+0.5);
				g.drawLine(0, rounded, majorTickSize, rounded);
				y += vTicks[major];

				while (mini < y-0.1) {
					mini += vTicks[minor];
					rounded = (int)(mini+0.5);
					g.drawLine(0, rounded, minorTickSize, rounded);
				}
				p.setLocation(y, y);
				try {
					t.inverseTransform(p,p);
				} catch (NoninvertibleTransformException e) { }
				double z = p.getY();
                boolean showText = true;
				z = UnitConversion.convert(z, UnitConversion.Unit.PIXELS, rulerUnits, resolution);
				
				if (rulerUnits == UnitConversion.Unit.PERCENTAGE) {
					int height = getContentsHeight();
					if (height <= 0) height = 600;
					z = (z / height) * 100d;
					// The value is rounded before the comparison with 100, so e.g. 100.3 still
					// gets a label.
					if (z < 0 || ((int)(z+0.5)) > 100 || getContentsHeight() <= 0)
                        showText = false;
				}
														
                // labels are drawn rotated a quarter turn counter-clockwise
                SimpleTextBox scratch = textBoxFactory.get(MeasuredDimension2D.roundString(z,3)+"");
                double textW = scratch.getWidth(g) + 1f;
                double textH = scratch.getHeight(g);               
                // The label's centre sits half a text height in from the right edge; the rotation
                // turns the box so its width runs along y, which is why the bounds check below
                // tests textW against y.
                double centerTextX = getWidth()-textH/2d;
                scratch.setBounds(centerTextX - (textW/2d), y - (textH /2d), textW, textH);
				rotate90.setToRotation(-Math.PI / 2d, centerTextX, y);
				// Building from the saved transform on each pass keeps rotations from stacking;
				// old is restored after each label.
				temp.setTransform(old);
				temp.concatenate(rotate90);
				g.setTransform(temp);
				if ((y - (textW/2d)) < 0 || (y + (textW/2d)) > h || !showText) {
				} else {
                	scratch.draw(g, false, false);
				}
				g.setTransform(old);
			}

			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

       	// Show guides
			if (guides != null && guides.areVisible()) {
				double[] d1 = guides.getHorizontalGuides();
				for (int a = 0; a < d1.length; a++) {
					p.setLocation(d1[a], d1[a]);
					t.transform(p,p);
					d1[a] = p.getY();
					drawHorizontalGuide(g, d1[a], a == selectedGuide);
				}
			}
		}
	}
	
	/**
	 * Rulers start hidden.
	 */
	public MeasuredScrollablePreview() {
		this(false);
	}
	
	/**
	 * Grid: corner at (0,0), horizontal ruler at (1,0), vertical ruler at (0,1), content panel at
	 * (1,1) taking all extra space, vertical scroll bar in column 2 over rows 0 and 1, horizontal
	 * scroll bar in row 2 over columns 0 and 1.
	 */
	public MeasuredScrollablePreview(boolean rulersVisible) {
	    
		// Setup layout
		removeAll();
		setLayout(new GridBagLayout());
	    GridBagConstraints c = new GridBagConstraints();
	    // rulers
	    c.gridx = 1;
	    c.gridy = 0;
	    c.weightx = 0d;
	    c.weighty = 0d;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    add(hRuler, c);
	    c.gridx = 0;
	    c.gridy = 1;
	    c.fill = GridBagConstraints.VERTICAL;
	    add(vRuler, c);
		// scrollbars
		c.gridx = 2;
		c.gridy = 0;
		c.gridheight = 2;
		c.fill = GridBagConstraints.VERTICAL;
		add(getVerticalScrollBar(), c);
		c.gridy = 2;
		c.gridx = 0;
		c.gridheight = 1;
		c.gridwidth = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(getHorizontalScrollBar(), c);
	    //Canvas view
		c.gridx = 1;
	    c.gridy = 1;
	    c.weightx = 1d;
	    c.weighty = 1d;
	    c.fill = GridBagConstraints.BOTH;
		c.gridwidth = 1;
		c.gridheight = 1;
	    add(getContentPanel(), c);
	    //Rulers corner
	    c.gridx = 0;
	    c.gridy = 0;
	    c.weightx = 0d;
	    c.weighty = 0d;
	    c.fill = GridBagConstraints.BOTH;
		add(corner, c);
		corner.setOpaque(true);
		corner.setBackground(Color.white);
	    
		// Adjust the rulers according to the canvas changes
		setRulersVisible(rulersVisible);
		// resolution starts at 0, so this call takes effect and fires RULER_RESOLUTION_PROPERTY.
		setResolution(72d);
		addPropertyChangeListener(panelListener);
	}
	
	/**
	 * Must return the manager that performs guide actions; the rulers call it on each press, drag
	 * and release that edits guides.
	 */
	abstract public ActionManager getActionManager();
	
	/**
	 * Repaints the rulers on pan and zoom; their cache key then triggers new tick spacing.
	 */
	PropertyChangeListener panelListener = new PropertyChangeListener() {
		public void propertyChange(java.beans.PropertyChangeEvent e) {
			String s = e.getPropertyName();

			if (s.equals("center")) {
				hRuler.repaint();
				vRuler.repaint();
			} else if ("zoom".equals(s)) {
				hRuler.repaint();
				vRuler.repaint();
			}
		}
	};
		
	public static final String INCLUDE_RULER_LINE_BORDERS_KEY = "include ruler line borders key";
	/**
	 * When true, the rulers and the corner draw gray edge lines; it starts false.
	 */
	protected boolean includeRulerLineBorders;
	
}
