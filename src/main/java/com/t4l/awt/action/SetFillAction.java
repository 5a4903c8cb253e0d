/*
 * Applies one kind of fill edit to every fillable node in a selection as an undoable asynchronous
 * action. The edit can be a whole new paint, one gradient color or its opacity, a control point,
 * the gradient type, a cyclic or circular flag, the color count, or turning the fill on or off.
 * The constructors keep only Fillable nodes and record each node's selection state. doWork
 * snapshots the original fills once, forces a selection, then dispatches on ChangeType to static
 * helpers that build a new Paint from the old one; undoWork puts the snapshots back. doWork also
 * stores each gradient's color count, colors and unit-space geometry as transient node values,
 * which later type conversions read so that earlier choices come back.
 */
package com.t4l.awt.action;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.HasMultipleFills;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasSelectionState;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.Assignable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.geom.SerializablePoint2D;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Serializable;
import java.util.Hashtable;

import javax.swing.SwingUtilities;

/**
 * Each instance carries one ChangeType plus the few fields that type reads; the static helpers do
 * not touch instance state and can be called on their own.
 */
public class SetFillAction extends AsynchronousAction {
	/**
	 * Integer paint-type codes; setPaintType matches these same values as literals when the
	 * action's type is SET_TYPE and index holds the code. Code 5 (texture) makes setPaintType
	 * throw, so a texture has to be built with getTexturePaint and applied as a whole paint.
	 */
	public static final int PAINT_TYPE_COLOR = 0;
	public static final int PAINT_TYPE_LINEAR_GRADIENT = 1;
	public static final int PAINT_TYPE_CIRCULAR_GRADIENT = 2;
	public static final int PAINT_TYPE_RADIAL_GRADIENT = 3;
	public static final int PAINT_TYPE_ANGULAR_GRADIENT = 4;
	public static final int PAINT_TYPE_TEXTURE = 5;
	public static final int PAINT_TYPE_LINEAR_HORIZONTAL_GRADIENT = 6;
	public static final int PAINT_TYPE_LINEAR_VERTICAL_GRADIENT = 7;
	
	/**
	 * Each value selects one branch of doWork, and concatenateAfter merges two actions only when
	 * their values are equal. The two flags are exposed through the accessors below and are not
	 * read anywhere in this class.
	 */
	public static enum ChangeType {
		SET_CIRCULAR(true, true), 
		SET_POINT(true, false), 
		SET_CYCLIC(false, false), 
		SET_TYPE(true, true), 
		SET_PAINT(true, true), 
		SET_ACTIVE(true, true), 
		SET_NUMBER_OF_COLORS(false, false), 
		SET_COLOR(false, false), 
		SET_OPACITY(false, false), 
		SET_PAINT_AND_ACTIVE(true, true), 
		SET_COLOR_AND_ACTIVE(true, true);  
		
		/**
		 * The first argument sets the repaint flag and the second sets the update flag, which is
		 * the reverse of the order in which the fields are declared.
		 */
		ChangeType(boolean requiresRepaint, boolean requiresUpdate) {
			this.requiresHandleRepaint = requiresRepaint;
			this.requiresHandleUpdate = requiresUpdate;
		}
		final boolean requiresHandleUpdate;
		final boolean requiresHandleRepaint;
		public boolean requiresHandleUpdate() { return requiresHandleUpdate; }
		public boolean requiresHandleRepaint() { return requiresHandleRepaint; }
	}
		
	/**
	 * Transient-value key under which doWork stores the color count of the last gradient it saw,
	 * so adjustNumberOfColors can rebuild that count after a type change.
	 */
	private static final String numberOfColorsKey = "number of colors";
	/**
	 * Sentinel color indices for setColor and setOpacity: FIRST maps to slot 0 and LAST to the
	 * final slot of the current color array. Both are negative so they cannot clash with a real
	 * slot index.
	 */
	public static final int FIRST = -3;
	public static final int LAST = -4;
	/**
	 * Used as a prefix joined with a slot number, so "color" + 1 is the key under which the second
	 * gradient color is remembered.
	 */
	private static final String colorKey = "color";
	
	/**
	 * Keys for gradient geometry stored relative to an object's bounds, where 0 is the left or top
	 * edge and 1 is the right or bottom edge.
	 */
	private static final String unitRadialRectKey = "radialUnitKey";
	private static final String unitLinearPoint1Key = "linearUnitPoint1Key";
	private static final String unitLinearPoint2Key = "linearUnitPoint2Key";
	
	/**
	 * Chooses which doWork branch runs; it is set by every public constructor after the private
	 * one returns.
	 */
	ChangeType type;
	/**
	 * Maps node ID to either a cloned node (for HasMultipleFills) or a PreviousFillState. It is
	 * built lazily on the first doWork and can be shared with an earlier action through
	 * concatenateAfter.
	 */
	Hashtable<Long, Object> originals;
	/**
	 * For SET_PAINT and SET_PAINT_AND_ACTIVE this is the new fill. For SET_POINT it is the paint
	 * in which the dragged point was measured, and it sets both the handle count and the positions
	 * of the other handles.
	 */
	Paint paint;
	/**
	 * Its meaning depends on type: fill active for SET_ACTIVE and the *_AND_ACTIVE types, circular
	 * for SET_CIRCULAR, cyclic for SET_CYCLIC.
	 */
	boolean flag;
	float opacity;
	SerializablePoint2D point;
	/**
	 * Holds a color slot for SET_COLOR and SET_OPACITY, a handle number for SET_POINT, a
	 * paint-type code for SET_TYPE, or a color count for SET_NUMBER_OF_COLORS.
	 */
	int index;
	Color color;
	/**
	 * Only the SET_POINT constructor assigns this. Otherwise it stays 0, and doWork still looks it
	 * up, though only the SET_POINT branch uses the result.
	 */
	long focusObjectID;
	
	/**
	 * Used for the flag-driven types (SET_ACTIVE, SET_CIRCULAR, SET_CYCLIC). No event key is
	 * passed, so the base action receives null.
	 */
	public SetFillAction(InitiatingActionContext context, DocumentNode[] selection, ChangeType type, boolean flag) throws IllegalArgumentException, LockedException {
		this(context, isolateFillables(selection), null);
		this.type = type;
		this.flag = flag;
	}
	
	/**
	 * Used for the index-driven types SET_TYPE and SET_NUMBER_OF_COLORS, where index is a
	 * paint-type code or a color count.
	 */
	public SetFillAction(InitiatingActionContext context, DocumentNode[] selection, ChangeType type, int index, Object eventKey) throws IllegalArgumentException, LockedException {
		this(context, isolateFillables(selection), eventKey);
		this.type = type;
		this.index = index;
	}
		
	public SetFillAction(InitiatingActionContext context, DocumentNode[] selection, Paint newFill, Object eventKey) throws IllegalArgumentException, LockedException {
		this(context, isolateFillables(selection), eventKey);
		this.paint = newFill;
		type = ChangeType.SET_PAINT;
	}
	
	/**
	 * Delegates to the Paint constructor, which already filters the selection and sets SET_PAINT,
	 * then overrides the type so doWork also sets the active flag.
	 */
	public SetFillAction(InitiatingActionContext context, DocumentNode[] selection, Paint newFill, boolean flag, Object eventKey) throws IllegalArgumentException, LockedException {
		this(context, selection, newFill, eventKey);
		type = ChangeType.SET_PAINT_AND_ACTIVE;
		this.flag = flag;
	}
	
	public SetFillAction(InitiatingActionContext context, DocumentNode[] selection, int colorIndex, Color c, Object eventKey) throws IllegalArgumentException, LockedException {
		this(context, isolateFillables(selection), eventKey);
		type = ChangeType.SET_COLOR;
		this.index = colorIndex;
		color = c;
	}


	/**
	 * Every public constructor ends up here with a selection that is already filtered to Fillable
	 * nodes. The selectionState field initializer runs after super and before this body, so the
	 * map exists when the loop fills it. The empty check comes after the loop, which does nothing
	 * on an empty array, and throws EmptySelectionException when no fillable node was selected.
	 */
	private SetFillAction(InitiatingActionContext context, DocumentNode[] selection, Object eventKey) throws LockedException {
		super(context, selection, eventKey);
		for (int i=0; i<selection.length; i++) {
			Object node = selection[i];
			if (node instanceof HasSelectionState) {
				Serializable value = ((HasSelectionState) node).getSelectionState();
				selectionState.put(new Long(selection[i].getID()), value);
			}
		}
		if (selection.length == 0) {
			throw new EmptySelectionException();
		}
	}
	
	/**
	 * The action leaves the selection as it was before it ran, and refuses to normalize when the
	 * context reports no changed objects.
	 */
	public void normalize(com.t4l.action.Action.ActionContext context) throws LockedException {
		super.normalize(context);
		setSelectionAfterAction(getSelectionBeforeAction(context));
		if (getChangedObjects(context).length == 0) {
			throw new IllegalArgumentException("Cannot change the fill on an empty array.");
		}
	}
	
	public SetFillAction(InitiatingActionContext context, DocumentNode[] selection, int colorIndex, Color c, boolean active, Object eventKey) throws IllegalArgumentException, LockedException {
		this(context, isolateFillables(selection), eventKey);	
		type = ChangeType.SET_COLOR_AND_ACTIVE;
		this.index = colorIndex;
		color = c;
		flag = active;
	}

	/**
	 * Builds a SET_POINT action. p is a handle position in the focused object's space for handle
	 * nodeIndex of originalPaint. focusedObject must be non-null because its ID is read at once.
	 */
	public SetFillAction(InitiatingActionContext context, DocumentNode[] selection, int nodeIndex, Point2D p, Paint originalPaint, DocumentNode focusedObject, Object eventKey) throws IllegalArgumentException, LockedException {
		this(context, isolateFillables(selection), eventKey);	
		this.type = ChangeType.SET_POINT;
		this.paint = originalPaint;
		this.focusObjectID = focusedObject.getID();
		this.index = nodeIndex;
		point = new SerializablePoint2D(p);
	}

	public SetFillAction(InitiatingActionContext context, DocumentNode[] selection, int colorIndex, float opacity, Object eventKey) throws IllegalArgumentException, LockedException {
		this(context, isolateFillables(selection), eventKey);	
		type = ChangeType.SET_OPACITY;
		this.index = colorIndex;
		this.opacity = opacity;
	}
	
	/**
	 * Makes two passes, one to count and one to copy, so the result is exactly sized and keeps the
	 * input order. If nothing is Fillable it returns an empty array, which the private constructor
	 * then rejects.
	 */
	public static DocumentNode[] isolateFillables(DocumentNode[] array) {
		// copy all objects implementing Fillable
		int ctr = 0;
		for (int i=0; i<array.length; i++) {
			if (array[i] instanceof Fillable) {
				ctr++;
			}
		}
		DocumentNode[] fillables = new DocumentNode[ctr];
		ctr = 0;
		for (int i=0; i<array.length; i++) {
			if (array[i] instanceof Fillable) {
				fillables[ctr++] = array[i];
			}
		}
		return fillables;
	}
	
	/**
	 * Merges only actions that change the same aspect. Taking the earlier action's originals means
	 * undoing the merged action restores fills from before the first action in the chain. The cast
	 * assumes the other action is also a SetFillAction.
	 */
	public boolean concatenateAfter(com.t4l.action.Action.ActionContext context, Action action) {
		SetFillAction other = (SetFillAction) action;
		if (other.type != type) {
			return false;
		}
		originals = other.originals;
		return true;
	}
	
	/**
	 * Returns the union of the bounds of every HasBounds element, or null when there are none.
	 * VisualComponents contribute their bounds without effects, so shadows and similar effects do
	 * not enlarge the rectangle a new gradient spans.
	 */
	public static Rectangle2D getSelectionRectangle(Object[] obj) {
		Rectangle2D r = null;
		for (int i=0; i<obj.length; i++) {
			if (obj[i] instanceof HasBounds) {
				Rectangle2D r2 = null;
				if (obj[i] instanceof VisualComponent) {
					r2 = VisualMember.getBoundsWithoutEffects((VisualComponent) obj[i]);
				} else {
					r2 = ((HasBounds) obj[i]).getBounds();
				}
				if (r == null) {
					r = r2;
				} else {
					r = r.createUnion(r2);
				}
			}
		}
		return r;
	}
	
	/**
	 * Non-fillable objects report white, so the static helpers always receive a non-null paint for
	 * them.
	 */
	public Paint getFill(Object obj) {
		if (obj instanceof Fillable) {
			return ((Fillable) obj).getFill();
		}
		return Color.white;
	}

	/**
	 * Selection state recorded per node ID at construction. changeSelectionState reapplies it
	 * before and after every do and undo.
	 */
	Hashtable<Long, Serializable> selectionState = new Hashtable<Long, Serializable>();
	
	public ChangeType getChangeType() {
		return type;
	}
	
	/**
	 * Order matters here. The originals are captured before any change, the selection is forced,
	 * all fills are converted to one paint class, the branch for the change type runs, the
	 * gradient details are remembered, and the selection is restored in finally even if a step
	 * throws.
	 */
	public void doWork(com.t4l.action.Action.ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] obj = getChangedObjects(context);
		// Reads obj[0], so at least one changed object is required; normalize and the constructor
		// enforce that.
		DocumentNode focusObject = obj[0].getDocument().getObjectByID(focusObjectID);
		// The snapshot is taken only once, so a redo, or a chain joined through concatenateAfter,
		// still undoes to the fill that existed before the first change.
		if (originals == null) {
			originals = new Hashtable<Long, Object>();
			for (int i=0; i<obj.length; i++) {
				if (obj[i] instanceof DocumentNode) {
					DocumentNode n = obj[i];
					// Nodes with several fills are cloned whole because a single PreviousFillState
					// would capture only one fill; undoWork assigns the clone back through
					// Assignable.
					if (n instanceof HasMultipleFills) {
						originals.put(new Long(n.getID()), obj[i].cloneNode());
					} else {
						originals.put(new Long(n.getID()), new PreviousFillState((Fillable) obj[i]));
					}
				}
			}
		}
		// Nodes with selection state get their recorded state back, and any that then have nothing
		// selected get select-all, presumably so the fill calls act on their content.
		changeSelectionState(context, SelectionMode.SOMETHING);
		try {
			// From here on, obj is the array returned by VisualGroup.expandNonClipArt, which the
			// remaining steps edit instead of the changed objects themselves.
			obj = VisualGroup.expandNonClipArt(obj, true);
			// Makes every fill the same class before an edit aimed at one paint kind. For example,
			// if the last object has a GradientPaintExt and the first has a Color, the first gets
			// a clone of that gradient, so setting color slot 1 means the same thing on both.
			// SET_ACTIVE skips this because it does not touch the paint.
			if (obj.length > 1 && !ChangeType.SET_ACTIVE.equals(type)) {
				// give every object a fill of the same class as the last object's fill
				Paint lastFill = ((Fillable) obj[obj.length-1]).getFill();
				Class<? extends Paint> fillClass = lastFill.getClass();
				for (int i=0; i<obj.length - 1; i++) {
					if (!fillClass.isInstance(((Fillable) obj[i]).getFill())) {
						((Fillable) obj[i]).setFill(MiscAWT.clonePaint(lastFill));
					}
				}
			}
			if (ChangeType.SET_ACTIVE.equals(type)) {
				for (int i=0; i<obj.length; i++) {
					if (obj[i] instanceof HasOptionalFill) {
						((HasOptionalFill) obj[i]).setFillActive(flag);
					}
				}
			} else if (ChangeType.SET_CIRCULAR.equals(type)) {
				for (int i=0; i<obj.length; i++) {
					Paint p = getFill(obj[i]);
					p = setCircular(flag, p);
					((Fillable) obj[i]).setFill(p);
				}
			} else if (ChangeType.SET_COLOR.equals(type)) {
				for (int i=0; i<obj.length; i++) {
					Paint p = getFill(obj[i]);
					p = setColor(color, index, p);
					((Fillable) obj[i]).setFill(p);
				}
			} else if (ChangeType.SET_POINT.equals(type)) {
				// The handle count comes from the paint the drag was measured in, not from each
				// object's own fill, so every object gets the same handles written. An unknown
				// paint returns -1 and the inner loop then does nothing.
				int pointCount = getPointCount(paint);
				// special case - if user had selected a group, and we set a point's position,
				// then we don't know which of its children should get the position.
				// In that case, set it for the topmost child.
				if (focusObject instanceof VisualGroup) {
					// The last entry of the child array is treated as the topmost child, which
					// matches how getPoint picks a group's transform.
					focusObject = ((VisualGroup) focusObject).getChildArray()[((VisualGroup) focusObject).getChildCount() - 1];
				}
				for (int i=0; i<obj.length; i++) {
					Paint p = getFill(obj[i]);
					for (int pointIndex = 0; pointIndex < pointCount; pointIndex++) {
						// The focus object takes the dragged point as it is. Every other object
						// receives it mapped from the focus object's space to shared space through
						// the focus transform, then into its own space through its inverse
						// transform.
						if (pointIndex == index) {
							if (obj[i] == focusObject) {
								p = setPoint(pointIndex, point, p);
							} else {
								Point2D otherPoint = ((VisualMember) focusObject).getTransform().transform(point, null);
								((VisualMember) obj[i]).getInverseTransform().transform(otherPoint, otherPoint);
								p = setPoint(pointIndex, otherPoint, p);
							}
						} else {
							// The remaining handles are copied from the focus paint, so all
							// objects end up with identical handle positions in shared space.
							// raw=true applies only the paint transform, and the member transforms
							// are applied here. This is skipped when the focus is still a group.
							if (obj[i] != focusObject && !(focusObject instanceof VisualGroup)) {
								Point2D otherPoint = getPoint(pointIndex, focusObject, paint, true);
								((VisualMember) focusObject).getTransform().transform(otherPoint, otherPoint);		
								((VisualMember) obj[i]).getInverseTransform().transform(otherPoint, otherPoint);
								p = setPoint(pointIndex, otherPoint, p);
							}
						}
					}
					((Fillable) obj[i]).setFill(p);
				}
			} else if (ChangeType.SET_CYCLIC.equals(type)) {
				for (int i=0; i<obj.length; i++) {
					Paint p = getFill(obj[i]);
					p = setCyclic(flag, p);
					((Fillable) obj[i]).setFill(p);
				}
			} else if (ChangeType.SET_NUMBER_OF_COLORS.equals(type)) {
				for (int i=0; i<obj.length; i++) {
					Paint p = getFill(obj[i]);
					p = setNumberOfColors(p, index, obj[i]);
					((Fillable) obj[i]).setFill(p);
				}
			} else if (ChangeType.SET_OPACITY.equals(type)) {
				for (int i=0; i<obj.length; i++) {
					Paint p = getFill(obj[i]);
					p = setOpacity(opacity, index, p);
					((Fillable) obj[i]).setFill(p);
				}
			} else if (ChangeType.SET_PAINT.equals(type)) {
				for (int i=0; i<obj.length; i++) {
					((Fillable) obj[i]).setFill(paint);
				}
			} else if (ChangeType.SET_PAINT_AND_ACTIVE.equals(type)) {
				for (int i=0; i<obj.length; i++) {
					((Fillable) obj[i]).setFill(paint);
					if (obj[i] instanceof HasOptionalFill) {
						((HasOptionalFill) obj[i]).setFillActive(flag);
					}
				}
			} else if (ChangeType.SET_COLOR_AND_ACTIVE.equals(type)) {
				for (int i=0; i<obj.length; i++) {
					Paint p = getFill(obj[i]);
					p = setColor(color, index, p);
					((Fillable) obj[i]).setFill(p);
					if (obj[i] instanceof HasOptionalFill) {
						((HasOptionalFill) obj[i]).setFillActive(flag);
					}
				}
			} else if (ChangeType.SET_TYPE.equals(type)) {
				// The new gradient is laid out over the union of all expanded objects, so one
				// gradient appears to span the whole selection instead of restarting in each
				// object.
				Rectangle2D r = getSelectionRectangle(obj);
				System.out.println("selectionRect: " + r);
				for (int i=0; i<obj.length; i++) {
					Paint p = getFill(obj[i]);
					p = setPaintType(p, index, obj[i], r);
					((Fillable) obj[i]).setFill(p);
				}
			}
			// After the edit, the gradient details are remembered on the nodes so that later type
			// or color-count changes can bring back colors and geometry the current paint does not
			// carry.
			for (int i=0; i<obj.length; i++) {
				if (obj[i] instanceof VisualMember) {
					
				}
				Paint p = getFill(obj[i]);
				Color[] colors = null;
				if (p instanceof GradientPaintExt) {
					colors = ((GradientPaintExt) p).getColors();
				} else if (p instanceof RadialGradientPaintExt) {
					colors = ((RadialGradientPaintExt) p).getColors();
				} else if (p instanceof CircularGradientPaintExt) {
					colors = ((CircularGradientPaintExt) p).getColors();
				} else if (p instanceof AngularGradientPaint) {
					colors = ((AngularGradientPaint) p).getColors();
				}
				// For each gradient fill found, its colors are written onto every object in obj,
				// so when several objects hold gradients the last one processed decides what all
				// of them remember.
				if (colors != null) {
					for (int j=0; j<obj.length; j++) {
						if (obj[j] instanceof DocumentNode) {
							obj[j].setTransientValue(numberOfColorsKey, new Integer(colors.length));
							for (int k=0; k<colors.length; k++) {
								obj[j].setTransientValue(colorKey + k, colors[k]);
							}
							// Radial and circular bounds are stored relative to each object's
							// bounds. For example, gradient bounds (10,10,50,50) on object bounds
							// (0,0,100,100) become the unit rect (0.1,0.1,0.5,0.5).
							if (p instanceof RadialGradientPaintExt) {
								RadialGradientPaintExt r = (RadialGradientPaintExt) p;
								Rectangle2D unitRadialRect = calculateUnitRect(r.getBounds(), ((VisualComponent) obj[j]).getBounds());
								obj[j].setTransientValue(unitRadialRectKey, unitRadialRect);
							} else if (p instanceof CircularGradientPaintExt) {
								CircularGradientPaintExt circular = (CircularGradientPaintExt) p;
								Rectangle2D unitRadialRect = calculateUnitRect(circular.getBounds(), ((VisualComponent) obj[j]).getBounds());
								obj[j].setTransientValue(unitRadialRectKey, unitRadialRect);
							} else if (p instanceof GradientPaintExt) {
								GradientPaintExt linear = (GradientPaintExt) p;
								Point2D p1 = linear.getStart();
								Point2D p2 = linear.getEnd();
								p1 = calculateUnitPoint(p1, ((VisualComponent) obj[j]).getBounds());
								p2 = calculateUnitPoint(p2, ((VisualComponent) obj[j]).getBounds());
								obj[j].setTransientValue(unitLinearPoint1Key, p1);
								obj[j].setTransientValue(unitLinearPoint2Key, p2);								
							}
						}
					}
				}
			}
		} finally {
			changeSelectionState(context, SelectionMode.ORIGINAL);
		}
	}


			
	enum SelectionMode { SOMETHING, ORIGINAL }; 
	/**
	 * Every call first reapplies the recorded state. SOMETHING then selects all on nodes left with
	 * no selection, and ORIGINAL leaves the recorded state as it is. Any exception is printed and
	 * swallowed so the fill edit still goes ahead.
	 */
	private void changeSelectionState(
			ActionContext context,
			SelectionMode s) {
		DocumentNode[] obj = getChangedObjects(context);
		try {
			for (int i = 0; i < obj.length; i++) {
				if (obj[i] instanceof HasSelectionState) {
					HasSelectionState hss = (HasSelectionState) obj[i];
					// Nodes whose IDs were not recorded at construction get null back from the
					// map, and that null is passed to setSelectionState as it is.
					Serializable state = selectionState.get(new Long(obj[i].getID()));
					hss.setSelectionState(state);
					if (s == SelectionMode.SOMETHING) {
						if (!hss.hasSelection()) {
							hss.selectAll();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Iterates over the changed objects, not the expanded array doWork edited, and looks each one
	 * up in originals. It therefore needs doWork to have run at least once, or originals to have
	 * been taken over through concatenateAfter.
	 */
	public void undoWork(com.t4l.action.Action.ActionContext context, TaskDescription taskDescription) {
		Object[] obj = getChangedObjects(context);
		try {
			changeSelectionState(context, SelectionMode.SOMETHING);
			for (int i=0; i<obj.length; i++) {
				Object original = originals.get(new Long(((DocumentNode) obj[i]).getID()));
				if (original instanceof PreviousFillState) {
					PreviousFillState p = (PreviousFillState) original;
					p.restoreTo((Fillable) obj[i]);
				} else {
					((Assignable) obj[i]).assign(original);
				}
			}
		} finally {
			changeSelectionState(context, SelectionMode.ORIGINAL);
		}
	}

	
	// Resizes the color array; new slots take the node's remembered colors, or alternate the first two colors.
	protected static Color[] adjustColors(Color[] originalArray, int newArraySize, Object obj) {
		// When the size is unchanged, the same array instance is returned, not a copy.
		if (newArraySize == originalArray.length) {
			return originalArray;
		}
		Color[] newArray = new Color[newArraySize];
		// Existing colors keep their slots. Only slots past the old length are filled below; for
		// example [red, blue] grown to 4 with nothing remembered becomes [red, blue, red, blue].
		System.arraycopy(originalArray, 0, newArray, 0, Math.min(originalArray.length, newArray.length));
		for (int i=0; i<newArray.length; i++) {
			if (newArray[i] == null && obj instanceof DocumentNode) {
				if (((DocumentNode) obj).getTransientValue(colorKey + i) != null) {
					newArray[i] = (Color) ((DocumentNode) obj).getTransientValue(colorKey + i);
				}
			} 
			// The fallback alternates between entries 0 and 1 of the original array, by the parity
			// of the slot.
			if (newArray[i] == null) {
				if (i % 2 == 0) {
					newArray[i] = originalArray[0];
				} else {
					newArray[i] = originalArray[1];
				}
			}
		}
		return newArray;
	}
	/**
	 * Gives a newly built gradient the color count remembered on the node. If no count was stored,
	 * or the node is null, the paint is returned unchanged.
	 */
	public static Paint adjustNumberOfColors(DocumentNode obj, Paint oldPaint) {
		if (obj == null) {
			return oldPaint;
		}
		Object newValue = obj.getTransientValue(numberOfColorsKey);
		if (newValue instanceof Integer) {
			Integer i = (Integer) newValue;
			if (i != null) {
				return setNumberOfColors(oldPaint, i.intValue(), obj);
			}
		}
		return oldPaint;
	}
	
	/**
	 * Returns how many drag handles a paint has. The checks run in order, so the first matching
	 * type decides, and -1 means the paint type is unknown.
	 */
	public static int getPointCount(Paint p) {
		if (p instanceof Color) {
			return 0; // solid colors have no handles
		} else if (p instanceof IsTexturePaint) {
			return 5; // 5 handles for texture
		} else if (p instanceof RadialGradientPaintExt) {
			return 5;
		} else if (p instanceof GradientPaintExt) {
			return 2;
		} else if (p instanceof CircularGradientPaintExt) {
			return 2;
		} else if (p instanceof AngularGradientPaint) {
			return 2;
		}
		return -1;
	}
	
	/**
	 * A gradient with n colors gets n-1 intervals, one per gap between neighboring colors. Color
	 * fills, unknown paints and gradients already at the requested count are returned as they are.
	 */
	public static Paint setNumberOfColors(Paint p, int numberOfColors, Object obj) {
		if (p instanceof Color) {
			return p;
		} else if (p instanceof GradientPaintExt) {
			GradientPaintExt g = (GradientPaintExt) p;
			Color[] colors = g.getColors();
			if (colors.length != numberOfColors) {
				colors = adjustColors(colors, numberOfColors, obj);
				float[] intervals = adjustIntervals(g.getIntervals(), numberOfColors - 1);
				return new GradientPaintExt(g.getStart(), g.getEnd(), intervals, colors, g.isCyclic(), g.getTransform());
			}
		} else if (p instanceof RadialGradientPaintExt) {
			RadialGradientPaintExt r = (RadialGradientPaintExt) p;
			Color[] colors = r.getColors();
			if (colors.length != numberOfColors) {
				colors = adjustColors(colors, numberOfColors, obj);
				float[] intervals = adjustIntervals(r.getIntervals(), numberOfColors - 1);
				return new RadialGradientPaintExt(r.getBounds(), colors, intervals, r.getTransform());
			}
		} else if (p instanceof CircularGradientPaintExt) {
			CircularGradientPaintExt g = (CircularGradientPaintExt) p;
			Color[] colors = g.getColors();
			if (colors.length != numberOfColors) {
				colors = adjustColors(colors, numberOfColors, obj);
				float[] intervals = adjustIntervals(g.getIntervals(), numberOfColors - 1);
				return new CircularGradientPaintExt(g.getPoint1(), g.getPoint2(), colors, intervals, g.getTransform());
			}
		} else if (p instanceof AngularGradientPaint) {
			AngularGradientPaint g = (AngularGradientPaint) p;
			Color[] colors = g.getColors();
			if (colors.length != numberOfColors) {
				colors = adjustColors(colors, numberOfColors, obj);
				float[] intervals = adjustIntervals(g.getIntervals(), numberOfColors - 1);
				return new AngularGradientPaint(g.getCenter(), g.getPoint2(), colors, intervals, g.getTransform());
			}
		}
		return p;
	}

	/**
	 * Falls back to a new identity transform for paints without their own transform. A paint may
	 * still return null from getTransform, so callers check for null.
	 */
	public static AffineTransform getTransformForPaint(Paint paint) {
		AffineTransform paintTransform = new AffineTransform();
		if (paint instanceof CircularGradientPaintExt) {
			paintTransform = ((CircularGradientPaintExt) paint).getTransform();
		} else if (paint instanceof AngularGradientPaint) {
			paintTransform = ((AngularGradientPaint) paint).getTransform();
		} else if (paint instanceof RadialGradientPaintExt) {
			paintTransform = ((RadialGradientPaintExt) paint).getTransform();
		} else if (paint instanceof GradientPaintExt) {
			paintTransform = ((GradientPaintExt) paint).getTransform();
		} else if (paint instanceof IsTexturePaint) {
			paintTransform = ((IsTexturePaint) paint).getTransform();
		}
		return paintTransform;
	}
	
	/**
	 * p is in the object's space. Undoing the paint's transform puts it into paint space, where
	 * the gradient stores its points. If the transform cannot be inverted, the point is used
	 * untransformed.
	 */
	public static Paint setPoint(int pointIndex, Point2D p, Paint startingPaint) {
		AffineTransform paintTransform = getTransformForPaint(startingPaint);
		Point2D point = (Point2D) p.clone();
		if (paintTransform != null) {
			try {
				paintTransform.inverseTransform(point, point); // transform point by the inverse of the paint's prior trans.
			} catch (NoninvertibleTransformException e) {
				e.printStackTrace();
			}
		}
		if (startingPaint instanceof CircularGradientPaintExt) {
			CircularGradientPaintExt g = (CircularGradientPaintExt) startingPaint;
			if (pointIndex == 0) {
				if (point.equals(g.getPoint1())) {
					point.setLocation(point.getX() - 1, point.getY());
				}
				return new CircularGradientPaintExt(point, g.getPoint2(), g.getColors(), g.getIntervals(), g.getTransform());
			}
			if (pointIndex == 1) {
				// As in the first-point case, a new point equal to the point already stored there
				// is moved one unit left.
				if (point.equals(g.getPoint2())) {
					point.setLocation(point.getX() - 1, point.getY());
				}
				return new CircularGradientPaintExt(g.getPoint1(), point, g.getColors(), g.getIntervals(), g.getTransform());
			}
		} else if (startingPaint instanceof GradientPaintExt) {
			GradientPaintExt g = (GradientPaintExt) startingPaint;
			if (pointIndex == 0) {
				// we changed the first control point, so shift it a bit if it's equal to the second.
				if (point.equals(g.getEnd())) {
					point.setLocation(point.getX() - 1, point.getY());
				}
				return new GradientPaintExt(point, g.getEnd(), g.getIntervals(), g.getColors(), g.isCyclic(), g.getTransform());
			}
			if (pointIndex == 1) {
				if (point.equals(g.getStart())) {
					point.setLocation(point.getX() - 1, point.getY());
				}
				return new GradientPaintExt(g.getStart(), point, g.getIntervals(), g.getColors(), g.isCyclic(), g.getTransform());
			}
		} else if (startingPaint instanceof AngularGradientPaint) {
			AngularGradientPaint g = (AngularGradientPaint) startingPaint;
			Point2D center = g.getCenter();
			Point2D point2 = g.getPoint2();
			if (pointIndex == 0) {
				center = point;
			}
			if (pointIndex == 1) {
				point2 = point;
			}
			return g.deriveAngularGradientPaint(center, point2);
		} else if (startingPaint instanceof RadialGradientPaintExt) {
			// Radial handles 0 and 1 change the width symmetrically about the center, handles 2
			// and 3 change the height, and handle 4 moves the whole bounds. For example, with
			// bounds (0,0,100,60), dragging handle 1 to x=80 gives dx=30 and new bounds
			// (20,0,60,60).
			RadialGradientPaintExt radialPaint = (RadialGradientPaintExt) startingPaint;
			Rectangle2D r = ((RadialGradientPaintExt) startingPaint).getBounds();
			Point2D center = new Point2D.Float((float) (r.getX() + (r.getWidth() / 2.0)), (float)(r.getY() + (r.getHeight() / 2.0)));
			float oldLeft = (float) r.getX();
			float oldTop = (float) r.getY();
			float oldRight = (float) (r.getX() + r.getWidth());
			float oldBottom = (float) (r.getY() + r.getHeight());
			float dx = (float) Math.abs(center.getX() - point.getX());
			float dy = (float) Math.abs(center.getY() - point.getY());
			if (pointIndex == 0 || pointIndex == 1) {
				r = new Rectangle2D.Float((float) (center.getX() - dx), oldTop, dx * 2, oldBottom - oldTop);
			} else if (pointIndex == 2 || pointIndex == 3) {
				r = new Rectangle2D.Float(oldLeft, (float)(center.getY() - dy), oldRight - oldLeft, dy * 2);
			} else if (pointIndex == 4) {
				r = (Rectangle2D) MiscAWT.translate(r, point.getX() - center.getX(), point.getY() - center.getY()); // translate
			}
			return new RadialGradientPaintExt(r, ((RadialGradientPaintExt) startingPaint).getColors(), ((RadialGradientPaintExt) startingPaint).getIntervals(), radialPaint.getTransform()); 
		} else if (startingPaint instanceof IsTexturePaint) {
			Rectangle2D r = ((IsTexturePaint) startingPaint).getAnchorRect();
			Point2D center = new Point2D.Float((float) (r.getX() + (r.getWidth() / 2.0)), (float)(r.getY() + (r.getHeight() / 2.0)));
			float oldLeft = (float) r.getX();
			float oldTop = (float) r.getY();
			float oldRight = (float) (r.getX() + r.getWidth());
			float oldBottom = (float) (r.getY() + r.getHeight());
			float dx = (float) Math.abs(center.getX() - point.getX());
			float dy = (float) Math.abs(center.getY() - point.getY());
			if (pointIndex == 0 || pointIndex == 1) {
				r = new Rectangle2D.Float((float) (center.getX() - dx), oldTop, dx * 2, oldBottom - oldTop);
			} else if (pointIndex == 2 || pointIndex == 3) {
				r = new Rectangle2D.Float(oldLeft, (float)(center.getY() - dy), oldRight - oldLeft, dy * 2);
			} else if (pointIndex == 4) {
				r = (Rectangle2D) MiscAWT.translate(r, point.getX() - center.getX(), point.getY() - center.getY()); // translate
			}
			return ((IsTexturePaint) startingPaint).derive(r);
		}
		// Reached for Color and other unhandled paints, and for circular or linear handle numbers
		// other than 0 or 1.
		throw new RuntimeException("Couldn't define point " + pointIndex + " for a " + startingPaint.getClass().getName());
	}

	public static Point2D getPoint(int n, Object obj, Paint p) {
		return getPoint(n, obj, p, false);
	}
	
	/**
	 * Returns the handle's position after the paint transform and, unless raw is true, after the
	 * object's transform as well. Returns null for non-fillable objects and for optional fills
	 * that are switched off. A null p means the object's current fill is used.
	 */
	public static Point2D getPoint(int n, Object obj, Paint p, boolean raw) {
		AffineTransform paintTransform = null;
		if (!(obj instanceof Fillable)) { // if not Fillable, don't return any points
			return null;
		}
		if (obj instanceof HasOptionalFill && !((HasOptionalFill) obj).isFillActive()) {
			return null;
		}
		if (p == null) {
			p = ((Fillable) obj).getFill();
		}
		Point2D p2 = null;
		if (p instanceof CircularGradientPaintExt) {
			paintTransform = ((CircularGradientPaintExt) p).getTransform();
			if (n == 0) {
				p2 = ((CircularGradientPaintExt) p).getPoint1();
			}
			if (n == 1) {
				p2 = ((CircularGradientPaintExt) p).getPoint2();
			}
		} else if (p instanceof GradientPaintExt) {
			paintTransform = ((GradientPaintExt) p).getTransform();
			if (n == 0) {
				p2 = ((GradientPaintExt) p).getStart();
			}
			if (n == 1) {
				p2 = ((GradientPaintExt) p).getEnd();
			}
		} else if (p instanceof AngularGradientPaint) {
			paintTransform = ((AngularGradientPaint) p).getTransform();
			if (n == 0) {
				p2 = ((AngularGradientPaint) p).getCenter();
			}
			if (n == 1) {
				p2 = ((AngularGradientPaint) p).getPoint2();
			}
		} else if (p instanceof RadialGradientPaintExt) {
			paintTransform = ((RadialGradientPaintExt) p).getTransform();
			// Radial and texture handles are 0 left middle, 1 right middle, 2 top middle, 3 bottom
			// middle and 4 center. For example, bounds (0,0,100,60) put handle 2 at (50,0) and
			// handle 4 at (50,30).
			Rectangle2D r = ((RadialGradientPaintExt) p).getBounds();
			if (n == 0) {
				p2 = new Point2D.Float((float) r.getX(), (float)(r.getY() + (r.getHeight() / 2)));
			}
			if (n == 1) {
				p2 = new Point2D.Float((float) (r.getX() + r.getWidth()), (float)(r.getY() + (r.getHeight() / 2)));
			}
			if (n == 2) {
				p2 = new Point2D.Float((float) (r.getX() + (r.getWidth() / 2)), (float) r.getY());
			}
			if (n == 3) {
				p2 = new Point2D.Float((float) (r.getX() + (r.getWidth() / 2)), (float) (r.getY() + r.getHeight()));
			}
			if (n == 4) {
				p2 = new Point2D.Float((float)(r.getX() + (r.getWidth() / 2)), (float)(r.getY() + (r.getHeight() / 2)));
			}
		} else if (p instanceof IsTexturePaint) {
			Rectangle2D r = ((IsTexturePaint) p).getAnchorRect();
			if (n == 0) {
				p2 = new Point2D.Float((float) r.getX(), (float)(r.getY() + (r.getHeight() / 2)));
			}
			if (n == 1) {
				p2 = new Point2D.Float((float) (r.getX() + r.getWidth()), (float)(r.getY() + (r.getHeight() / 2)));
			}
			if (n == 2) {
				p2 = new Point2D.Float((float) (r.getX() + (r.getWidth() / 2)), (float) r.getY());
			}
			if (n == 3) {
				p2 = new Point2D.Float((float) (r.getX() + (r.getWidth() / 2)), (float) (r.getY() + r.getHeight()));
			}
			if (n == 4) {
				p2 = new Point2D.Float((float)(r.getX() + (r.getWidth() / 2)), (float)(r.getY() + (r.getHeight() / 2)));
			}
			paintTransform = ((IsTexturePaint) p).getTransform();
		}
		// Thrown for Color fills, which have no handles, and for handle numbers the paint does not
		// define.
		if (p2 == null) {
			throw new IllegalArgumentException("Point " + n + " does not exist for a " + p.getClass().getName());
		}
		if (paintTransform != null) {
			paintTransform.transform(p2, p2);
		}
		if (!raw) {
			if (obj instanceof VisualGroup) {
				// A group uses its last child's transform, the same child doWork treats as topmost
				// when a group is the focus.
				VisualMember lastChild = (VisualMember) (((VisualGroup) obj).getChildArray())[((VisualGroup) obj).getChildArray().length - 1];
				AffineTransform transform = lastChild.getTransform();
				transform.transform(p2, p2);
			} else if (obj instanceof VisualMember) {
				AffineTransform transform = ((VisualMember) obj).getTransform();
				transform.transform(p2, p2);
			}
		}
		return p2;
	}

	/**
	 * Alpha is given from 0 to 1 and rounded to 0 to 255, for example 0.5 gives 127.5+0.5, which
	 * becomes 128. Out-of-range input is clamped. A plain Color ignores which, and gradients
	 * change only the chosen slot and keep its RGB.
	 */
	public static Paint setOpacity(float alpha, int which, Paint p) {
		if (which == FIRST) {
			which = 0;
		}
		int alphaValue = (int) ((alpha * 255.0f) + 0.5f);
		alphaValue = Math.min(255, alphaValue);
		alphaValue = Math.max(0, alphaValue);
		if (p instanceof Color) {
			Color c = (Color) p;
			return new Color(c.getRed(), c.getGreen(), c.getBlue(), alphaValue);
		} else if (p instanceof GradientPaintExt) {
			GradientPaintExt g = (GradientPaintExt) p;
			Color[] colors = g.getColors();
			// LAST is turned into the final slot of this paint's own color array, so paints with
			// different color counts each get their own last color.
			if (which == LAST) {
				which = colors.length - 1;
			}
			colors[which] = new Color(colors[which].getRed(), colors[which].getGreen(), colors[which].getBlue(), alphaValue);
			return new GradientPaintExt(g.getStart(), g.getEnd(), g.getIntervals(), colors, g.isCyclic(), g.getTransform());
		} else if (p instanceof RadialGradientPaintExt) {
			RadialGradientPaintExt r = (RadialGradientPaintExt) p;
			Color[] colors = r.getColors();
			if (which == LAST) {
				which = colors.length - 1;
			}
			colors[which] = new Color(colors[which].getRed(), colors[which].getGreen(), colors[which].getBlue(), alphaValue);
			return new RadialGradientPaintExt(r.getBounds(), colors, r.getIntervals(), r.getTransform());
		} else if (p instanceof CircularGradientPaintExt) {
			CircularGradientPaintExt g = (CircularGradientPaintExt) p;
			Color[] colors = g.getColors();
			if (which == LAST) {
				which = colors.length - 1;
			}
			colors[which] = new Color(colors[which].getRed(), colors[which].getGreen(), colors[which].getBlue(), alphaValue);
			return new CircularGradientPaintExt(g.getPoint1(), g.getPoint2(), colors, g.getIntervals(), g.getTransform());
		} else if (p instanceof AngularGradientPaint) {
			AngularGradientPaint g = (AngularGradientPaint) p;
			Color[] colors = g.getColors();
			if (which == LAST) {
				which = colors.length - 1;
			}
			colors[which] = new Color(colors[which].getRed(), colors[which].getGreen(), colors[which].getBlue(), alphaValue);
			return g.deriveAngularGradientPaint(colors);
		}
		return p; 
	}
	
	protected static float[] adjustIntervals(float[] originalArray, int newArraySize) {
		// The interval array is resized to the requested count. Callers pass one less than the new
		// color count.
		if (newArraySize == originalArray.length) {
			return originalArray;
		}
		float[] newArray = new float[newArraySize];
		System.arraycopy(originalArray, 0, newArray, 0, Math.min(originalArray.length, newArray.length));
		for (int i=0; i<newArray.length; i++) {
			if (newArray[i] == 0) {
				newArray[i] = originalArray[originalArray.length - 1];
			}
			newArray[i] = 1.0f;
		}
		return newArray;
	}


	
	/**
	 * Moves brightness 0.3 toward the other end to make a contrasting gradient partner, for
	 * example 0.9 becomes 0.6 and 0.2 becomes 0.5. Hue and saturation are kept, and the result is
	 * opaque whatever the input alpha.
	 */
	public static Color getSecondColor(Color c1) {
		float[] hsb = Color.RGBtoHSB(c1.getRed(), c1.getGreen(), c1.getBlue(), null);
		if (hsb[2] > 0.5) {
			hsb[2] -= 0.3f;
		} else {
			hsb[2] += 0.3f;
		}
		return new Color(Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]));
	}

	/**
	 * The literal codes are the PAINT_TYPE_* values. Code 6 makes a horizontal line as wide as the
	 * selection and code 7 a vertical line as tall as it, both starting at the origin. Code 1
	 * passes null points so the converter picks the geometry.
	 */
	public static Paint setPaintType(Paint p, int type, DocumentNode obj, Rectangle2D selectionRectangle) {
		if (type == 4) {
			p = setPaintToAngularGradient(p, obj, selectionRectangle);
			return p;
		} else if (type == 2) {
			p = setPaintToCircularGradient(p, obj, selectionRectangle);
			return p;
		} else if (type == 0) {
			p = setPaintToColor(p);
			return p;
		} else if (type == 1 || type == 6 || type == 7) {
			Point2D points[] = null;
			if (type == 6) {
				points = new Point2D[] {
					new Point2D.Float(0, 0),
					new Point2D.Float((float) selectionRectangle.getWidth(), 0)
				};
			} else if (type == 7) {
				points = new Point2D[] {
						new Point2D.Float(0, 0),
						new Point2D.Float(0, (float) selectionRectangle.getHeight())
					};
			}					
			p = setPaintToLinearGradient(p, obj, selectionRectangle, points);
			return p;
		} else if (type == 3) {
			p = setPaintToRadialGradient(p, obj, selectionRectangle);
			return p;
		} else if (type == 5) {
			throw new RuntimeException("Must specify the TexturePaint or its source image before invoking this action.");
		}
		throw new IllegalArgumentException("unrecognized type " + type);
	}
	
	/**
	 * Replaces only RGB and keeps the slot's current alpha, so opacity and color can be edited
	 * separately. For example, setting red on a slot with alpha 128 gives red at alpha 128.
	 */
	public static Paint setColor(Color c, int which, Paint p) {
		if (which == FIRST) {
			which = 0;
		}
		if (p instanceof Color) {
			return new Color(c.getRed(), c.getGreen(), c.getBlue(), ((Color) p).getAlpha());
		} else if (p instanceof GradientPaintExt) {
			GradientPaintExt g = (GradientPaintExt) p;
			Color[] colors = g.getColors();
			if (which == LAST) {
				which = colors.length - 1;
			}
			Color newColor = new Color(c.getRed(), c.getGreen(), c.getBlue(), colors[which].getAlpha());
			colors[which] = newColor;
			return new GradientPaintExt(g.getStart(), g.getEnd(), g.getIntervals(), colors, g.isCyclic(), g.getTransform());
		} else if (p instanceof RadialGradientPaintExt) {
			RadialGradientPaintExt r = (RadialGradientPaintExt) p;
			Color[] colors = r.getColors();
			if (which == LAST) {
				which = colors.length - 1;
			}
			Color newColor = new Color(c.getRed(), c.getGreen(), c.getBlue(), colors[which].getAlpha());
			colors[which] = newColor;
			return new RadialGradientPaintExt(r.getBounds(), colors, r.getIntervals(), r.getTransform());
		} else if (p instanceof CircularGradientPaintExt) {
			CircularGradientPaintExt g = (CircularGradientPaintExt) p;
			Color[] colors = g.getColors();
			if (which == LAST) {
				which = colors.length - 1;
			}
			colors[which] = new Color(c.getRed(), c.getGreen(), c.getBlue(), colors[which].getAlpha());
			return new CircularGradientPaintExt(g.getPoint1(), g.getPoint2(), colors, g.getIntervals(), g.getTransform());
		} else if (p instanceof AngularGradientPaint) {
			AngularGradientPaint g = (AngularGradientPaint) p;
			Color[] colors = g.getColors();
			if (which == LAST) {
				which = colors.length - 1;
			}
			Color newColor = new Color(c.getRed(), c.getGreen(), c.getBlue(), colors[which].getAlpha());
			colors[which] = newColor;
			return g.deriveAngularGradientPaint(colors);
		}
		return p;
	}

	/**
	 * Fits gradient geometry to r. For r (0,0,100,100), linear points land at (25,25) and (75,75),
	 * and a circular gradient gets its first point at (33.3,33.3) and its second at the center.
	 * Other paints are returned unchanged.
	 */
	public static Paint resize(Paint paint, Rectangle2D r) {
		if (paint instanceof GradientPaintExt) {
			Point2D upperLeft = new Point2D.Double(r.getX(), r.getY());
			Point2D center = new Point2D.Double(r.getCenterX(), r.getCenterY());
			double dx = Math.abs(upperLeft.getX() - center.getX()) / 2;
			double dy = Math.abs(upperLeft.getY() - center.getY()) / 2;
			Point2D p0 = new Point2D.Float((float)(upperLeft.getX() + dx), (float)(upperLeft.getY() + dy));
			Point2D p1 = new Point2D.Float((float)(center.getX() + dx), (float)(center.getY() + dy));
			GradientPaintExt g = (GradientPaintExt) paint;
			g = new GradientPaintExt(p0, p1, g.getIntervals(), g.getColors(), g.isCyclic(), g.getTransform());
			return g;
		} else if (paint instanceof CircularGradientPaintExt) {
			CircularGradientPaintExt g = (CircularGradientPaintExt) paint;
			g = new CircularGradientPaintExt(
					new Point2D.Double(r.getX() + (r.getWidth() / 3.0), r.getY() + (r.getHeight() / 3.0)),
					new Point2D.Double(r.getCenterX(), r.getCenterY()), 
					g.getColors(), g.getIntervals(), g.getTransform());
			return g;
		} else if (paint instanceof RadialGradientPaintExt) {
			RadialGradientPaintExt g = (RadialGradientPaintExt) paint;
			g = new RadialGradientPaintExt(r, g.getColors(), g.getIntervals(), g.getTransform());
			return g;
		}
		return paint;
	}

	/**
	 * A Color becomes a two-color angular gradient centered on the selection rectangle, with its
	 * second point one third of the width from the left edge along the center line. The second
	 * color is the remembered slot 1 if one exists, otherwise getSecondColor.
	 */
	public static AngularGradientPaint setPaintToAngularGradient(Paint p,
			DocumentNode obj, Rectangle2D selectionRectangle) {
		if (p instanceof Color) {
			Color c = (Color) p;
			Rectangle2D r = selectionRectangle;
			Color c2 = getSecondColor(c);
			if (obj != null) {
				if (obj.getTransientValue(colorKey + 1) != null) {
					c2 = (Color) obj.getTransientValue(colorKey + 1);
				}
			}
			AffineTransform transform = null;
			if (obj instanceof VisualMember) {
				try {
					// The paint transform is the inverse of the object's transform when it can be
					// inverted; otherwise it stays null.
					transform = ((VisualMember) obj).getTransform().createInverse();
				} catch (Exception ex) {}; // if we can't create an inverse, it doesn't matter
			}
			
			return (AngularGradientPaint) adjustNumberOfColors(obj, new AngularGradientPaint(
					new Point2D.Float((float) r.getCenterX(), (float) r.getCenterY()),
					new Point2D.Float((float) (r.getX() + (r.getWidth() / 3.0)), (float) r.getCenterY()), 
					new Color[] { c, c2 }, 
					new float[] { 1 },
					transform
					));
		} else if (p instanceof CircularGradientPaintExt) {
			CircularGradientPaintExt r = (CircularGradientPaintExt) p;
			Point2D p1 = r.getPoint1();
			Point2D p2 = r.getPoint2();
			Color[] colors = r.getColors();
			return (AngularGradientPaint) adjustNumberOfColors(obj, new AngularGradientPaint(p1, p2, colors, r.getIntervals(), r.getTransform()));
		} else if (p instanceof RadialGradientPaintExt) {
			RadialGradientPaintExt r = (RadialGradientPaintExt) p;
			Rectangle2D rect = r.getBounds();
			Point2D p1 = new Point2D.Double(rect.getCenterX(),(rect.getCenterY()));
			Point2D p2 = new Point2D.Double(rect.getCenterX(), rect.getY());
			Color colors[] = r.getColors();
			return (AngularGradientPaint) adjustNumberOfColors(obj, new AngularGradientPaint(p1, p2, colors, r.getIntervals(), r.getTransform()));
		} else if (p instanceof GradientPaintExt) {
			GradientPaintExt g = (GradientPaintExt) p;
			Color colors[] = g.getColors();
			return (AngularGradientPaint) adjustNumberOfColors(obj, new AngularGradientPaint(g.getStart(), g.getEnd(), colors, g.getIntervals(), g.getTransform()));
		} else if (p instanceof AngularGradientPaint) {
			return (AngularGradientPaint) p;
		}
		// Unknown paints, such as textures, get a white-to-gray gradient with no transform.
		Rectangle2D r = selectionRectangle;
		return (AngularGradientPaint) adjustNumberOfColors(obj, new AngularGradientPaint(
				new Point2D.Float((float) r.getCenterX(), (float) r.getCenterY()),
				new Point2D.Float((float) (r.getX() + (r.getWidth() / 3.0)), (float) r.getCenterY()), 
				new Color[] { Color.white, Color.gray }, 
				new float[] { 1 }));
	}

	/**
	 * Follows the same scheme as the angular conversion. From a Color, the first point is at one
	 * third of the rectangle and the second at its center. A radial gradient maps its top middle
	 * point to the first point and its center to the second.
	 */
	public static CircularGradientPaintExt setPaintToCircularGradient(Paint p,
			DocumentNode obj, Rectangle2D selectionRectangle) {
		if (p instanceof Color) {
			Color c = (Color) p;
			Rectangle2D r = selectionRectangle;
			Color c2 = getSecondColor(c);
			if (obj != null) {
				if (obj.getTransientValue(colorKey + 1) != null) {
					c2 = (Color) obj.getTransientValue(colorKey + 1);
				}
			}
			AffineTransform transform = null;
			if (obj instanceof VisualMember) {
				try {
					transform = ((VisualMember) obj).getTransform().createInverse();
				} catch (Exception ex) {}; // if we can't create an inverse, it doesn't matter
			}
			
			return (CircularGradientPaintExt) adjustNumberOfColors(obj, new CircularGradientPaintExt(
					new Point2D.Double(r.getX() + (r.getWidth() / 3), r.getY() + (r.getHeight() / 3)),
					new Point2D.Double(r.getCenterX(), r.getCenterY()), 
					new Color[] { c, c2 }, 
					new float[] { 1 },
					transform
					));
		} else if (p instanceof RadialGradientPaintExt) {
			RadialGradientPaintExt r = (RadialGradientPaintExt) p;
			Rectangle2D rect = r.getBounds();
			Point2D centerPoint = new Point2D.Float((float) rect.getCenterX(), (float) rect.getCenterY());
			Point2D outerPoint = new Point2D.Float((float) rect.getCenterX(), (float) rect.getY());
			return (CircularGradientPaintExt) adjustNumberOfColors(obj, new CircularGradientPaintExt(outerPoint, centerPoint, r.getColors(), r.getIntervals(), r.getTransform()));
		} else if (p instanceof GradientPaintExt) {
			GradientPaintExt g = (GradientPaintExt) p;
			Color[] colors = g.getColors();
			Color[] colors2 = new Color[colors.length];
			// The linear colors are reversed, so the color at the start of the line ends up at the
			// far end of the circular ramp.
			for (int i=0; i<colors.length; i++) {
				colors2[colors.length - 1 - i] = colors[i];
			}
			return (CircularGradientPaintExt) adjustNumberOfColors(obj, new CircularGradientPaintExt(g.getStart(), g.getEnd(), colors2, g.getIntervals(), g.getTransform()));
		} else if (p instanceof AngularGradientPaint) {
			AngularGradientPaint g = (AngularGradientPaint) p;
			Color[] colors = g.getColors();
			return (CircularGradientPaintExt) adjustNumberOfColors(obj, new CircularGradientPaintExt(g.getCenter(), g.getPoint2(), colors, g.getIntervals(), g.getTransform()));
		} else if (p instanceof CircularGradientPaintExt) {
			return (CircularGradientPaintExt) p;
		}
		Rectangle2D r = selectionRectangle;
		return (CircularGradientPaintExt) adjustNumberOfColors(obj, new CircularGradientPaintExt(
				new Point2D.Double(r.getX() + (r.getWidth() / 3), r.getY() + (r.getHeight() / 3)),
				new Point2D.Double(r.getX() + (r.getWidth() / 2), r.getY() + (r.getHeight() / 2)), 
				new Color[] { Color.white, Color.gray }, 
				new float[] { 1 }));
	}

	/**
	 * Inverse of calculateUnitRect: it maps a unit rect back onto real bounds. For example, unit
	 * (0.1,0.1,0.5,0.5) on source (0,0,200,100) gives (20,10,100,50).
	 */
	private static Rectangle2D applyUnitRect(Rectangle2D source, Rectangle2D unitRect) {
		double w = source.getWidth();
		double h = source.getHeight();
		double x = source.getX();
		double y = source.getY();
		return new Rectangle2D.Double(
				x + (w * unitRect.getX()),
				y + (h * unitRect.getY()),
				w * unitRect.getWidth(),
				h * unitRect.getHeight());
	}
	
	private static Point2D applyUnitPoint(Rectangle2D source, Point2D unitPoint) {
		double w = source.getWidth();
		double h = source.getHeight();
		double x = source.getX();
		double y = source.getY();
		return new Point2D.Double(
				x + (w * unitPoint.getX()),
				y + (h * unitPoint.getY()));
	}

	/**
	 * Expresses gradientBounds relative to the second rectangle, which is the object's bounds. A
	 * zero-width or zero-height object makes the division produce infinity or NaN.
	 */
	private static Rectangle2D calculateUnitRect(Rectangle2D gradientBounds, Rectangle2D unitRect) {
		double w = unitRect.getWidth();
		double h = unitRect.getHeight();
		double x = unitRect.getX();
		double y = unitRect.getY();
		return new Rectangle2D.Double(
				(gradientBounds.getX() - x) / w,
				(gradientBounds.getY() - y) / h, 
				gradientBounds.getWidth() / w,
				gradientBounds.getHeight() / h);
	}
	/**
	 * Same mapping for a single point. For example, (150,20) on (100,0,100,40) becomes (0.5,0.5).
	 */
	private static Point2D calculateUnitPoint(Point2D point, Rectangle2D unitRect) {
		double w = unitRect.getWidth();
		double h = unitRect.getHeight();
		double x = unitRect.getX();
		double y = unitRect.getY();
		return new Point2D.Double(
				(point.getX() - x) / w,
				(point.getY() - y) / h);
	}

	public static RadialGradientPaintExt setPaintToRadialGradient(Paint p,
			DocumentNode obj, Rectangle2D selectionRectangle) {
		// A remembered unit rect is applied to this object's own bounds and overrides the
		// selection rectangle, so switching back to radial restores the earlier radial placement.
		Rectangle2D radialUnitRect = obj == null ? null : (Rectangle2D) obj.getTransientValue(unitRadialRectKey);
		if (p instanceof Color) {
			Color c = (Color) p;
			Rectangle2D r;
			if (radialUnitRect != null) {
				r = ((VisualComponent) obj).getBounds();
				r = applyUnitRect(r, radialUnitRect);
			} else {
				r = selectionRectangle;
			}
			Color c2 = getSecondColor(c);
			if (obj != null) {
				if (obj.getTransientValue(colorKey + 1) != null) {
					c2 = (Color) obj.getTransientValue(colorKey + 1);
				}
			}
			AffineTransform transform = null;
			if (obj instanceof VisualMember) {
				try {
					transform = ((VisualMember) obj).getTransform().createInverse();
				} catch (Exception ex) {}; // if we can't create an inverse, it doesn't matter
			}
			
			return (RadialGradientPaintExt) adjustNumberOfColors(obj, new RadialGradientPaintExt(
					r, 
					new Color[] { c, c2 }, 
					new float[] { 1 },
					transform
					));
		} else if (p instanceof CircularGradientPaintExt) {
			// The circular-to-radial conversion uses a square of half-side d, the distance between
			// the two points, centered on point2, and reverses the colors, as setCircular does
			// without the reversal.
			CircularGradientPaintExt r = (CircularGradientPaintExt) p;
			Point2D p1 = r.getPoint1();
			Point2D p2 = r.getPoint2();
			double d = p1.distance(p2);
			Rectangle2D rect = new Rectangle2D.Float((float) (p2.getX() - d), (float) (p2.getY() - d), (float)(2*d), (float)(2*d));
			Color[] colors = r.getColors();
			Color[] colors2 = new Color[colors.length];
			for (int i=0; i<colors.length; i++) {
				colors2[colors.length - 1 - i] = colors[i];
			}
			return (RadialGradientPaintExt) adjustNumberOfColors(obj, new RadialGradientPaintExt(rect, colors2, r.getIntervals(), r.getTransform()));
		} else if (p instanceof GradientPaintExt) {
			GradientPaintExt g = (GradientPaintExt) p;
			Color colors[] = g.getColors();
			Point2D p1 = g.getStart();
			Point2D p2 = g.getEnd();
			// The rectangle around the line is built with int coordinates, so p1 is truncated
			// first. For start (0,0) and end (100,40), dx=50 and dy=20 give radial bounds
			// (-50,-20,200,80).
			Rectangle r = new Rectangle((int) p1.getX(), (int) p1.getY(), 0, 0);
			r.add(p2);
			Point2D upperLeft = new Point2D.Double(r.getX(), r.getY());
			Point2D center = new Point2D.Double(r.getCenterX(), r.getCenterY());
			double dx = Math.abs(upperLeft.getX() - center.getX());
			double dy = Math.abs(upperLeft.getY() - center.getY());
			Rectangle2D rect = new Rectangle2D.Float((float)(p1.getX() - dx), (float)(p1.getY() - dy), 0.0f, 0.0f);
			rect.add(p2.getX() + dx, p2.getY() + dy);
			return (RadialGradientPaintExt) adjustNumberOfColors(obj, new RadialGradientPaintExt(rect, colors, g.getIntervals(), g.getTransform()));
		} else if (p instanceof AngularGradientPaint) {
			AngularGradientPaint g = (AngularGradientPaint) p;
			Color colors[] = g.getColors();
			Point2D p1 = g.getCenter();
			Point2D p2 = g.getPoint2();
			double radius = p1.distance(p2);
			Point2D p3 = new Point2D.Double();
			// The result is a square of side twice the radius, centered on the angular gradient's
			// center.
			Rectangle2D rect = new Rectangle2D.Float((float) p1.getX(), (float) p1.getY(), 0.0f, 0.0f);
			p3.setLocation(p1.getX() - radius, p1.getY());
			rect.add(p3);
			p3.setLocation(p1.getX() + radius, p1.getY());
			rect.add(p3);
			p3.setLocation(p1.getX(), p1.getY() - radius);
			rect.add(p3);
			p3.setLocation(p1.getX(), p1.getY() + radius);
			rect.add(p3);
			return (RadialGradientPaintExt) adjustNumberOfColors(obj, new RadialGradientPaintExt(rect, colors, g.getIntervals(), g.getTransform()));
		} else if (p instanceof RadialGradientPaintExt) {
			return (RadialGradientPaintExt) p;
		}
		Rectangle2D r = selectionRectangle;
		AffineTransform transform = null;
		if (obj instanceof VisualMember) {
			try {
				transform = ((VisualMember) obj).getTransform().createInverse();
			} catch (Exception ex) {}; // if we can't create an inverse, it doesn't matter
		}
		
		return (RadialGradientPaintExt) adjustNumberOfColors(obj, new RadialGradientPaintExt(
				r, 
				new Color[] { Color.white, Color.gray }, 
				new float[] { 1 },
				transform
				));
	}

	/**
	 * Explicit points, when exactly two are given, win over everything else. Next come remembered
	 * unit points applied to the selection rectangle, and last the default points at one quarter
	 * and three quarters of the rectangle.
	 */
	public static GradientPaintExt setPaintToLinearGradient(Paint p,
			DocumentNode obj, Rectangle2D selectionRectangle, Point2D[] points) {
		Point2D p0 = null;
		Point2D p1 = null;
		if (points != null && points.length == 2) {
			p0 = points[0];
			p1 = points[1];
		}

		Point2D linearUnitPoint1 = obj == null ? null : (Point2D) obj.getTransientValue(unitLinearPoint1Key);
		Point2D linearUnitPoint2 = obj == null ? null : (Point2D) obj.getTransientValue(unitLinearPoint2Key);
		if (p instanceof Color) {
			Color c = (Color) p;
			Rectangle2D r = selectionRectangle;
			Color c2 = getSecondColor(c);
			if (obj != null) {
				if (obj.getTransientValue(colorKey + 1) != null) {
					c2 = (Color) obj.getTransientValue(colorKey + 1);
				}
			}
			AffineTransform transform = null;
			if (obj instanceof VisualMember) {
				try {
					transform = ((VisualMember) obj).getTransform().createInverse();
				} catch (Exception ex) {}; // if we can't create an inverse, it doesn't matter
			}
			if (p0 == null && p1 == null && linearUnitPoint1 != null && linearUnitPoint2 != null) {
				p0 = applyUnitPoint(r, linearUnitPoint1);
				p1 = applyUnitPoint(r, linearUnitPoint2);
			}
			if (p0 == null && p1 == null) {
				Point2D upperLeft = new Point2D.Double(r.getX(), r.getY());
				Point2D center = new Point2D.Double(r.getCenterX(), r.getCenterY());
				double dx = Math.abs(upperLeft.getX() - center.getX()) / 2;
				double dy = Math.abs(upperLeft.getY() - center.getY()) / 2;
				p0 = new Point2D.Float((float)(upperLeft.getX() + dx), (float)(upperLeft.getY() + dy));
				p1 = new Point2D.Float((float)(center.getX() + dx), (float)(center.getY() + dy));
			}
			return (GradientPaintExt) adjustNumberOfColors(obj, new GradientPaintExt(
					p0, p1, 
					new float[] { 1 },
					new Color[] { c, c2 }, 
					false,
					transform
					));
		} else if (p instanceof RadialGradientPaintExt) {
			RadialGradientPaintExt r = (RadialGradientPaintExt) p;
			Rectangle2D rect = r.getBounds();
			// Without explicit points, the radial bounds give a line from a quarter of the size
			// before the center to a quarter after it. For bounds (0,0,100,100) that is (25,25) to
			// (75,75).
			if (p0 == null && p1 == null) {
				Point2D upperLeft = new Point2D.Double(rect.getX(), rect.getY());
				Point2D center = new Point2D.Double(rect.getCenterX(), rect.getCenterY());
				double dx = Math.abs(upperLeft.getX() - center.getX()) / 2;
				double dy = Math.abs(upperLeft.getY() - center.getY()) / 2;
				p0 = new Point2D.Float((float)(center.getX() - dx), (float)(center.getY() - dy));
				p1 = new Point2D.Float((float)(center.getX() + dx), (float)(center.getY() + dy));
			}
			return (GradientPaintExt) adjustNumberOfColors(obj, new GradientPaintExt(p0, p1, r.getIntervals(), r.getColors(), false, r.getTransform()));
		} else if (p instanceof CircularGradientPaintExt) {
			CircularGradientPaintExt g = (CircularGradientPaintExt) p;
			Color[] colors = g.getColors();
			Color[] colors2 = new Color[colors.length];
			// Colors are reversed for the same reason as in the linear-to-circular conversion.
			for (int i=0; i<colors.length; i++) {
				colors2[colors.length - 1 - i] = colors[i];
			}
			if (p0 == null && p1 == null) {
				p0 = g.getPoint1();
				p1 = g.getPoint2();
			}
			return (GradientPaintExt) adjustNumberOfColors(obj, new GradientPaintExt(p0, p1, g.getIntervals(), colors2, false, g.getTransform()));
		} else if (p instanceof AngularGradientPaint) {
			AngularGradientPaint g = (AngularGradientPaint) p;
			if (p0 == null && p1 == null) {
				p0 = g.getCenter();
				p1 = g.getPoint2();
			}
			return (GradientPaintExt) adjustNumberOfColors(obj, new GradientPaintExt(p0, p1, g.getIntervals(), g.getColors(), false, g.getTransform()));
		} else if (p instanceof GradientPaintExt) {
			// An existing linear gradient only has its points replaced; it keeps its cyclic flag
			// and color count, and adjustNumberOfColors is not applied.
			GradientPaintExt gp = (GradientPaintExt) p;
			if (p0 == null && p1 == null) {
				p0 = gp.getStart();
				p1 = gp.getEnd();
			}
			return new GradientPaintExt(p0, p1, gp.getIntervals(), gp.getColors(), gp.isCyclic(), gp.getTransform());
		}
		Rectangle2D r = selectionRectangle;
		AffineTransform transform = null;
		if (obj instanceof VisualMember) {
			try {
				transform = ((VisualMember) obj).getTransform().createInverse();
			} catch (Exception ex) {}; // if we can't create an inverse, it doesn't matter
		}
		if (p0 == null && p1 == null) {
			Point2D upperLeft = new Point2D.Double(r.getX(), r.getY());
			Point2D center = new Point2D.Double(r.getCenterX(), r.getCenterY());
			double dx = Math.abs(upperLeft.getX() - center.getX()) / 2;
			double dy = Math.abs(upperLeft.getY() - center.getY()) / 2;
			p0 = new Point2D.Float((float)(upperLeft.getX() + dx), (float)(upperLeft.getY() + dy));
			p1 = new Point2D.Float((float)(center.getX() + dx), (float)(center.getY() + dy));
		}
		return (GradientPaintExt) adjustNumberOfColors(obj, new GradientPaintExt(
				p0, p1, 
				new float[] { 1 },
				new Color[] { Color.white, Color.gray }, 
				transform
				));
	}
	
	/**
	 * With no file, an open dialog runs on the event dispatch thread, and its result is passed out
	 * through a one-element array. Cancelling throws UserCancelledException. A progress task
	 * exists only when called off the event thread inside an ApplicationFrame. It is checked for
	 * cancellation between the slow steps and always finished in finally.
	 */
	public static Paint getTexturePaint(File file, Paint p, Rectangle2D r, Component component, boolean stretchToR, int maxWidth, int maxHeight) {
		TaskDescription taskDescription = null;
		if (file == null) {
			final File[] selectedFile = new File[1];
			Runnable chooser = new Runnable() {
				public void run() {
		            File chosen = MiscFileDialog.openFileDialog(null, component, Tech4Learning.getGraphicImageFileFilter(), "Supported Images");
		            selectedFile[0] = chosen;
				}
			};
			MiscAWT.runInEventDispatchThread(true, chooser);
			file = selectedFile[0];
			if (file == null) {
				throw new UserCancelledException();
			}
			Frame frame = null;
			if (component instanceof Frame) {
				frame = (Frame) component;
			} else {
				frame = (Frame) SwingUtilities.getWindowAncestor(component); 
			}

			if (!SwingUtilities.isEventDispatchThread() && frame instanceof ApplicationFrame) {
				taskDescription = ((ApplicationFrame) frame).createTaskDescription(Strings.Get("LoadingFile"), Strings.Get("LoadingFileDialogTitle"));
			}
		}
		try {
			if (taskDescription != null) {
				if (taskDescription.isCancelled() || taskDescription.isFinished()) {
					throw new UserCancelledException();
				}
			}
			
			// Supported image files go straight into a CachingTexturePaint, anchored to r only
			// when stretching and otherwise with a null anchor.
			if (ImageUtilities.accepts(file)) {
				Rectangle2D anchorRect = null;
				if (stretchToR) {
					anchorRect = r;
				}
				CachingTexturePaint texturePaint = new CachingTexturePaint(file, anchorRect, maxWidth, maxHeight);
				if (taskDescription != null) {
					if (taskDescription.isCancelled() || taskDescription.isFinished()) {
						throw new UserCancelledException();
					}
				}

				return texturePaint;
			} else {
				BufferedImage bi = ImageUtilities.createBufferedImage(file);
				if (taskDescription != null) {
					if (taskDescription.isCancelled() || taskDescription.isFinished()) {
						throw new UserCancelledException();
					}
				}
				// If decoding gives no image, the file is rendered as visual members instead.
				// Failures are ignored, so bi may stay null, and the image overload then returns p
				// unchanged.
				if (bi == null) {
					try {
						VisualMember[] members = VisualMember.createVisualMember(file, null);
						bi = MiscAWT.paint(members, null, false, false, true);
					} catch (Exception ex) {}
				}
				if (taskDescription != null) {
					if (taskDescription.isCancelled() || taskDescription.isFinished()) {
						throw new UserCancelledException();
					}
				}
	
				return getTexturePaint(bi, p, r, stretchToR, maxWidth, maxHeight);
			}
		} finally {
			if (taskDescription != null) {
				taskDescription.finish();
			}
		}
	}
	
	/**
	 * Stretching uses r as the anchor. Otherwise the image keeps its pixel size, centered on the
	 * old texture's anchor, else on r, else placed with its top-left at the origin. For example, a
	 * 200x100 image centered at (50,50) is anchored at (-50,0,200,100).
	 */
	public static Paint getTexturePaint(Image image, Paint p, Rectangle2D r, boolean stretchToR, int maxWidth, int maxHeight) {
		if (image != null) {
			Rectangle2D rect = r;
			if (!stretchToR) {
				Point2D center = null;
				double hw = image.getWidth(null) * 0.5;
				double hh= image.getHeight(null) * 0.5;
				if (p instanceof IsTexturePaint) {
					r = (((IsTexturePaint) p).getAnchorRect());
					center = new Point2D.Double(r.getCenterX(), r.getCenterY());
				}
				if (center == null && r != null) {
					center = new Point2D.Double(r.getCenterX(), r.getCenterY());
				} else if (center == null) {
					center = new Point2D.Double(hw, hh);
				}
				rect = new Rectangle2D.Float((float)(center.getX() - hw), (float)(center.getY() - hh), (float)(hw * 2), (float)(hh * 2));
			}
			return new CachingTexturePaint(ImageUtilities.createBufferedImage(image), rect);
		}
		return p;
	}
	
	/**
	 * A gradient keeps only its first color. Textures and unknown paints become white.
	 */
	public static Color setPaintToColor(Paint p) {
		if (p instanceof GradientPaintExt) {
			return ((GradientPaintExt) p).getColors()[0];
		} else if (p instanceof RadialGradientPaintExt) {
			return ((RadialGradientPaintExt) p).getColors()[0];
		} else if (p instanceof CircularGradientPaintExt) {
			return ((CircularGradientPaintExt) p).getColors()[0];
		} else if (p instanceof AngularGradientPaint) {
			return ((AngularGradientPaint) p).getColors()[0];
		} else if (p instanceof Color) {
			return (Color) p;
		}
		return Color.white;
	}

	/**
	 * Radial to circular sets point1 at the top middle and point2 at the center; circular to
	 * radial builds a square of radius |point1-point2| around point2. For example, (50,0) and
	 * (50,50) become bounds (0,0,100,100), so a round trip keeps the geometry.
	 */
	public static Paint setCircular(boolean circular, Paint p) {
		if (circular && p instanceof RadialGradientPaintExt) {
			RadialGradientPaintExt g = (RadialGradientPaintExt) p;
			Rectangle2D r = g.getBounds();
			Point2D p1 = new Point2D.Double(r.getCenterX(),  r.getY());
			Point2D p2 = new Point2D.Double(r.getCenterX(),  r.getCenterY());
			return new CircularGradientPaintExt(p1, p2, g.getColors(), g.getIntervals(), g.getTransform());
		} else if (!circular && p instanceof CircularGradientPaintExt) {
			CircularGradientPaintExt g = (CircularGradientPaintExt) p;
			Point2D p1 = g.getPoint1();
			Point2D p2 = g.getPoint2();
			double radius = p1.distance(p2);
			Rectangle2D rect = new Rectangle2D.Double(
					p2.getX() - radius,
					p2.getY() - radius,
					2 * radius,
					2 * radius);
			return new RadialGradientPaintExt(rect, g.getColors(), g.getIntervals(), g.getTransform());
		}
		return p;
	}

	/**
	 * Only linear gradients have a cyclic setting. Any other paint, or an unchanged flag, returns
	 * the same instance.
	 */
	public static Paint setCyclic(boolean cyclic, Paint p) {
		if (p instanceof GradientPaintExt) {
			if (cyclic != ((GradientPaintExt) p).isCyclic()) {
				GradientPaintExt g = (GradientPaintExt) p;
				return new GradientPaintExt(g.getStart(), g.getEnd(), g.getIntervals(), g.getColors(), cyclic, g.getTransform());
			}
		}
		return p;
	}

	/**
	 * Snapshot of one node's fill for undo. Fills that are not optional are recorded as active,
	 * and restoreTo sets the active flag only on targets that support it.
	 */
	class PreviousFillState implements Serializable {
		private static final long serialVersionUID = 1L;
		Paint fill;
		boolean active = true;
		public PreviousFillState(Fillable fillable) {
			fill = getFill(fillable);
			if (fillable instanceof HasOptionalFill) {
				active = ((HasOptionalFill) fillable).isFillActive();
			}
		}
		public void restoreTo(Fillable target) {
			target.setFill(fill);
			if (target instanceof HasOptionalFill) {
				((HasOptionalFill) target).setFillActive(active);
			}
		}
	}
}
