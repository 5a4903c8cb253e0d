package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookTransform;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMember.MouseState;

import java.awt.geom.Point2D;
import java.util.EnumSet;
import java.util.Hashtable;

/**
 * SetLookAction: allows the user to set multiple visual display features based
 * on a Look template provided. You may wish to configure only the edge, or you
 * may wish to add only an effect. This action has a constructor that takes a
 * subset of the elements of the Look class. You pass through the Look, and only
 * the information for the elements passed is applied.
 * 
 * This action can also apply a selected appearance to a state of interaction with
 * the mouse. For example, you may wish to set it to be blue when the mouse is
 * rolling over it.
 *
 * @see Look
 *
 */
public class SetLookAction extends Action {

	Look newLook;
	Hashtable oldLooks;
	final EnumSet<MouseState> mouseStates;
	String[] elements;

	public SetLookAction( InitiatingActionContext context, VisualMember[] obj, Look newLook, EnumSet<MouseState> mouseStates, Object eventKey) throws LockedException {
		this(context, obj, newLook, null, mouseStates, eventKey);
	}

	public SetLookAction( InitiatingActionContext context, VisualMember[] obj, Look newLook, String[] elements, EnumSet<MouseState> mouseStates, Object eventKey) throws LockedException {
		super(context, obj, eventKey);
		this.newLook = newLook;
		this.elements = elements;
		this.mouseStates = mouseStates;
	}

	/**
	 * Merges a later SetLookAction into this one, but only when both cover the same set of mouse
	 * states. Otherwise the saved looks would be keyed by different states and undo could not
	 * restore them all.
	 */
	protected boolean concatenateAfter(ActionContext context, Action a) {
		SetLookAction sba = (SetLookAction) a;
		if (!mouseStates.equals(sba.mouseStates)) return false;
		// Takes the earlier action's saved looks so that undoing the merged action returns to the
		// state before the first change, not an intermediate one.
		if (sba.oldLooks != null) oldLooks = sba.oldLooks; // want the original
		return true;
	}

	protected void doWork(ActionContext context, TaskDescription description) throws Exception {
		DocumentNode[] changed = getChangedObjects(context);

		// Looks are captured only on the first run, so a redo after undo keeps the original
		// snapshot instead of recording the new look as the old one.
		if (oldLooks == null) {
			oldLooks = new Hashtable();
			for (int i = 0; i < changed.length; i++) {
				VisualMember vm = (VisualMember) changed[i];
				for (MouseState s : mouseStates) {
					Look look = vm.getLook(s);
					// Clones the look because the member may change its current Look object later,
					// and undo needs the state as it was.
					look = (Look) look.clone();
					// The key joins the node ID and the mouse state with a space, for example "12
					// ROLLOVER". undoWork must build the key in exactly the same way.
					oldLooks.put(changed[i].getID() + " " + s, look);
				}
			}
		}

		if (elements == null) {
			
			// All
			
			for (int i = 0; i < changed.length; i++) {
				VisualMember member = (VisualMember) changed[i];
				for (MouseState s : mouseStates) {
					// Each member and state gets its own clone, so later edits to one look never
					// leak into another or into the template.
					Look newLookCopy = (Look) newLook.clone();
					Look origLook = member.getLook(s);
					// Keeps each member's current corner geometry, so applying a template changes
					// its appearance but not its position or shape.
					calibrateTransform(member, origLook, newLookCopy);
					member.setLook(s, newLookCopy);
				}
			}
			
		} else {
			
			// only for specific elements

			for (int j = 0; j < changed.length; j++) {
				VisualMember member = (VisualMember) changed[j];
				for (MouseState s : mouseStates) {
					Look origLook = member.getLook(s);
					// Starts from the member's current look, so elements that are not listed stay
					// as they are.
					Look newLook = (Look) origLook.clone();
					// Element names are matched ignoring case. An unknown name is skipped
					// silently.
					for (int i = 0; i < elements.length; i++) {
						if (elements[i].equalsIgnoreCase("border")) newLook.setBorder(this.newLook.getBorder());
						else if (elements[i].equalsIgnoreCase("edge")) newLook.setEdge(this.newLook.getEdge());
						else if (elements[i].equalsIgnoreCase("effect")) newLook.setEffect(this.newLook.getEffect());
						else if (elements[i].equalsIgnoreCase("image-filter")) newLook.setImageFilter(this.newLook.getImageFilter());
						else if (elements[i].equalsIgnoreCase("mask")) newLook.setMask(this.newLook.getMask());
						else if (elements[i].equalsIgnoreCase("transform")) {
							newLook.setTransform(this.newLook.getTransform());
							// Only the transform element needs the old corners restored, because
							// the template's transform carries its own corner positions.
							calibrateTransform(member, origLook, newLook);
						}
					}
					member.setLook(s, newLook);
				}
			}
		}
	}

	/**
	 * Copies the four corner points of the old transform onto the new transform. The new transform
	 * object is modified in place.
	 */
	protected void calibrateTransform(VisualMember member, Look oldLook, Look newLook) {
		LookTransform oldTransform = oldLook.getTransform();
		LookTransform newTransform = newLook.getTransform();
		
		Point2D topLeft = oldTransform.getTopLeft();
		Point2D topRight = oldTransform.getTopRight();
		Point2D bottomLeft = oldTransform.getBottomLeft();
		Point2D bottomRight = oldTransform.getBottomRight();
				
		newTransform.setCorners(topLeft, topRight, bottomLeft, bottomRight);
	}
	
	protected void undoWork(ActionContext context, TaskDescription description) throws Exception {
		DocumentNode[] changed = getChangedObjects(context);
		for (int i = 0; i < changed.length; i++) {
			VisualMember vm = (VisualMember) changed[i];
			for (MouseState s : mouseStates) {
				// Uses the same "ID state" key as doWork. This assumes the same objects and mouse
				// states that were present when the snapshot was taken.
				Look oldLook = (Look) oldLooks.get(changed[i].getID() + " " + s);
				vm.setLook(s, oldLook);
			}
		}
	}

}
