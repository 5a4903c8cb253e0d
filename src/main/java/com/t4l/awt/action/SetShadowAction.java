/*
 * Undoable edit of drop-shadow settings on document nodes that implement HasDropShadow, with one
 * property group per action chosen by type: activation, diffusion, opacity, position (offset plus
 * angle), color, or all of them at once. Each constructor pair either takes explicit nodes or
 * filters the current selection's leaf objects down to shadowed ones. doWork snapshots each node's
 * DropShadowState by ID on its first run and then applies the stored values. For
 * TYPE_ALL_PROPERTIES it also reads the document-level "shadow ..." keys, then writes or clears
 * them depending on the global flag. undoWork puts the snapshots and those keys back, and
 * concatenateAfter lets consecutive actions of the same type share one snapshot so a single undo
 * returns to the earliest state.
 */
package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.DropShadowState;
import com.t4l.awt.HasDropShadow;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.util.Hashtable;

	public class SetShadowAction extends Action {

		/**
		 * Values for type; doWork's switch acts only on these six, so any other value changes no
		 * node.
		 */
		public static final int TYPE_ACTIVATE = 0;

		public static final int TYPE_DIFFUSION = 1;
		public static final int TYPE_OPACITY = 2;
		public static final int TYPE_POSITION = 3;
		public static final int TYPE_COLOR = 4;
		public static final int TYPE_ALL_PROPERTIES = 5;

		/**
		 * Snapshot of each target's shadow keyed by Long node ID, built on the first doWork and
		 * read by undoWork; after concatenateAfter it is the earlier action's map.
		 */
		Hashtable originals;
		int type;
		/**
		 * Used by TYPE_OPACITY and TYPE_ALL_PROPERTIES, and stored as the "shadow alpha" key when
		 * global is set.
		 */
		float transparency;
		float diffusion;
		java.awt.Color color;
		/**
		 * Radians as passed to setShadowTheta; only the document key is converted to degrees.
		 */
		float angle;
		float displacement;
		boolean active;
		/**
		 * Read only for TYPE_ALL_PROPERTIES: true writes the shadow settings into the document,
		 * false clears them.
		 */
		boolean global;

		/**
		 * Document-level values found by doWork; left null when doWork has found no "shadow angle"
		 * key, which tells undoWork to clear the keys instead.
		 */
		DropShadowState originalGlobalState;

		/**
		 * Targets the shadowed leaf objects of the current selection; each shorter constructor
		 * below follows the same pattern.
		 */
		public SetShadowAction(InitiatingActionContext context, float offset, float angle, Object eventKey) throws LockedException {
			this(context, isolateShadowedObjects(context.getSelectionModel().getLeafObjects()), offset, angle, eventKey);
		}

		public SetShadowAction(InitiatingActionContext context, DocumentNode[] obj, float offset, float angle, Object eventKey)
				throws LockedException {
			super(context, obj, eventKey);
			type = TYPE_POSITION;
			displacement = offset;
			this.angle = angle;
		}

		public SetShadowAction(InitiatingActionContext context, float value, int type, Object eventKey) throws LockedException {
			this(context, isolateShadowedObjects(context.getSelectionModel().getLeafObjects()), value, type, eventKey);
		}

		public SetShadowAction(InitiatingActionContext context, DocumentNode[] obj, float value, int type, Object eventKey)
				throws LockedException {
			super(context, obj, eventKey);
			this.type = type;
			// Any type other than TYPE_OPACITY stores value as diffusion; for example
			// TYPE_POSITION here would leave displacement and angle at zero.
			if (type == TYPE_OPACITY)
				transparency = value;
			else
				diffusion = value;
		}

		public SetShadowAction(InitiatingActionContext context, Color color, Object eventKey) throws LockedException {
			this(context, isolateShadowedObjects(context.getSelectionModel().getLeafObjects()), color, eventKey);
		}

		public SetShadowAction(InitiatingActionContext context, DocumentNode[] obj, Color color, Object eventKey)
				throws LockedException {
			super(context, obj, eventKey);
			type = TYPE_COLOR;
			this.color = color;
		}

		public SetShadowAction(InitiatingActionContext context, boolean active) throws LockedException {
			// Passes a null event key.
			this(context, isolateShadowedObjects(context.getSelectionModel().getLeafObjects()), active, null);
		}

		public SetShadowAction(InitiatingActionContext context, boolean active, Object eventKey) throws LockedException {
			this(context, isolateShadowedObjects(context.getSelectionModel().getLeafObjects()), active, eventKey);
		}

		public SetShadowAction(InitiatingActionContext context, DocumentNode[] obj, boolean active, Object eventKey)
				throws LockedException {
			super(context, obj, eventKey);
			type = TYPE_ACTIVATE;
			this.active = active;
		}

		public SetShadowAction(InitiatingActionContext context, boolean global, boolean active, float transparency, float diffusion,
				java.awt.Color color, float angle, float displacement, Object eventKey) throws LockedException {
			this(context, isolateShadowedObjects(context.getSelectionModel().getLeafObjects()), global, active, transparency,
					diffusion, color, angle, displacement, eventKey);
		}

		public SetShadowAction(InitiatingActionContext context, DocumentNode[] obj, boolean global, boolean active,
				float transparency, float diffusion, java.awt.Color color, float angle, float displacement, Object eventKey)
				throws LockedException {
			super(context, obj, eventKey);
			type = TYPE_ALL_PROPERTIES;
			this.transparency = transparency;
			this.diffusion = diffusion;
			this.color = color;
			this.global = global;
			this.angle = angle;
			this.displacement = displacement;
			this.active = active;
		}

		/**
		 * True only for an all-properties action built with global set, since no other constructor
		 * sets global.
		 */
		@Override
		public boolean isVCPCacheDirty() {
			return global;
		}

		@Override
		public boolean concatenateAfter(ActionContext context, Action other) {
			// Throws ClassCastException if other is a different action class.
			SetShadowAction otherShadow = (SetShadowAction) other;
			if (type != otherShadow.type)
				return false;
			// Taking the earlier snapshots means undoing this action restores the state from
			// before the earlier one, and with originals already set doWork records nothing new.
			this.originals = otherShadow.originals;
			this.originalGlobalState = otherShadow.originalGlobalState;
			return true;
		}

		/**
		 * Keeps only the HasDropShadow instances from the array.
		 */
		public static DocumentNode[] isolateShadowedObjects(DocumentNode[] array) {
			return DocumentNodeUtils.isolateInstancesOf(array, HasDropShadow.class);
		}

		@Override
		public void doWork(ActionContext context, TaskDescription taskDescription) {
			Object[] obj = getChangedObjects(context);

			// Recorded only on the first run, so a redo keeps the pre-edit values instead of
			// capturing already changed ones.
			if (originals == null) {
				originals = new Hashtable();
				for (int i = 0; i < obj.length; i++) {
					DocumentNode s = (DocumentNode) obj[i];
					originals.put(new Long(s.getID()), new DropShadowState((HasDropShadow) obj[i]));
				}
			}

			// Only the first node's document is read and written, even when targets span several
			// nodes.
			if (this.type == TYPE_ALL_PROPERTIES && obj.length > 0 && obj[0] instanceof DocumentNode) {
				DocumentNode n = (DocumentNode) obj[0];
				boolean invalidate = false;
				Document root = n.getDocument();
				// Defaults below apply per key when a value is missing or of the wrong type, e.g.
				// angle 135 degrees (0.75 * PI) and offset 12.5.
				if (root.getValue("shadow angle") != null) {
					float oldAlpha = 0.5f;
					if (root.getValue("shadow alpha") instanceof Number)
						oldAlpha = ((Number) root.getValue("shadow alpha")).floatValue();
					float oldDiffusion = 0.5f;
					if (root.getValue("shadow blur") instanceof Number)
						oldDiffusion = ((Number) root.getValue("shadow blur")).floatValue();
					float oldAngle = 135f;
					if (root.getValue("shadow angle") instanceof Number)
						oldAngle = ((Number) root.getValue("shadow angle")).floatValue();
					float oldOffset = 12.5f;
					if (root.getValue("shadow offset") instanceof Number)
						oldOffset = ((Number) root.getValue("shadow offset")).floatValue();
					java.awt.Color oldColor = java.awt.Color.black;
					if (root.getValue("shadow color") instanceof java.awt.Color)
						oldColor = (java.awt.Color) root.getValue("shadow color");
					originalGlobalState = new DropShadowState(oldAlpha, oldDiffusion, oldColor, oldAngle, oldOffset, true);

					// Invalidates only when a stored value differs from the new one, using exact
					// float equality; e.g. an angle of PI/2 radians becomes 90 degrees, so a
					// stored 90 raises no invalidation from the angle.
					if (global) {
						if (oldAlpha != this.transparency)
							invalidate = true;
						if (oldDiffusion != this.diffusion)
							invalidate = true;
						if (oldAngle != (float) (this.angle * 180.0f / Math.PI))
							invalidate = true;
						if (oldOffset != this.displacement)
							invalidate = true;
						if (oldColor.equals(this.color) == false)
							invalidate = true;
					} else {
						// Clearing stored global values always needs a repaint.
						invalidate = true;
					}
				} else {
					// With no stored globals, only turning global on changes what is drawn.
					if (global)
						invalidate = true;
				}
				// Invalidating both before and after the write requests repaints of every shadowed
				// node while the old values apply and again with the new ones.
				if (invalidate)
					this.invalidate(context, root);
				if (global) {
					// Angle is written in degrees, as files store it; e.g. PI radians is stored as
					// 180.
					root.setValue("shadow angle", new Float(this.angle * 180.0f / Math.PI));
					root.setValue("shadow blur", new Float(this.diffusion));
					root.setValue("shadow alpha", new Float(this.transparency));
					root.setValue("shadow offset", new Float(this.displacement));
					root.setValue("shadow color", this.color);
				} else {
					// Removing all five keys leaves the document with no global shadow settings.
					root.setValue("shadow angle", null);
					root.setValue("shadow blur", null);
					root.setValue("shadow alpha", null);
					root.setValue("shadow offset", null);
					root.setValue("shadow color", null);
				}
				if (invalidate)
					this.invalidate(context, root);
			}

			// Applies the fields to every target; for TYPE_ALL_PROPERTIES this runs after the
			// document keys are updated.
			for (int i = 0; i < obj.length; i++) {
				switch (type) {
				case TYPE_ACTIVATE:
					((HasDropShadow) obj[i]).setShadowActive(active);
					// Only turning a shadow on marks a VisualMember dirty; turning it off does
					// not.
					if (active && obj[i] instanceof VisualMember)
						((VisualMember) obj[i]).setDirty(true);
					break;
				case TYPE_DIFFUSION:
					((HasDropShadow) obj[i]).setShadowDiffusion(diffusion);
					break;
				case TYPE_OPACITY:
					((HasDropShadow) obj[i]).setShadowAlpha(transparency);
					break;
				// Offset takes displacement, and theta takes angle in radians.
				case TYPE_POSITION:
					((HasDropShadow) obj[i]).setShadowOffset(displacement);
					((HasDropShadow) obj[i]).setShadowTheta(angle);
					break;
				case TYPE_COLOR:
					((HasDropShadow) obj[i]).setShadowColor(color);
					break;
				case TYPE_ALL_PROPERTIES:
					((HasDropShadow) obj[i]).setShadowActive(active);
					((HasDropShadow) obj[i]).setShadowAlpha(transparency);
					((HasDropShadow) obj[i]).setShadowDiffusion(diffusion);
					((HasDropShadow) obj[i]).setShadowOffset(displacement);
					((HasDropShadow) obj[i]).setShadowTheta(angle);
					((HasDropShadow) obj[i]).setShadowColor(color);
					break;
				}
			}
		}

		@Override
		public void undoWork(ActionContext context, TaskDescription taskDescription) {
			// Every changed object must be a DocumentNode with a snapshot in originals under its
			// ID.
			Object[] obj = getChangedObjects(context);
			boolean invalidate;
			DropShadowState state;
			DocumentNode s;
			Document root = null;
			for (int i = 0; i < obj.length; i++) {
				s = (DocumentNode) obj[i];
				// Uses the first node's document, matching the one doWork changed.
				if (i == 0)
					root = s.getDocument();
				state = (DropShadowState) originals.get(new Long(s.getID()));
				state.set((HasDropShadow) s);
			}
			if (root != null && type == TYPE_ALL_PROPERTIES) {
				invalidate = false;
				// Null means doWork found no "shadow angle" key, so the keys are removed again;
				// any setValue returning true triggers the repaint.
				if (originalGlobalState == null) {
					if (root.setValue("shadow angle", null))
						invalidate = true;
					if (root.setValue("shadow blur", null))
						invalidate = true;
					if (root.setValue("shadow alpha", null))
						invalidate = true;
					if (root.setValue("shadow offset", null))
						invalidate = true;
					if (root.setValue("shadow color", null))
						invalidate = true;
				} else {
					// Restores the values as read in doWork.
					if (root.setValue("shadow angle", new Float(this.originalGlobalState.getAngle())))
						invalidate = true;
					// Keys missing in doWork were captured with their defaults (for example blur
					// 0.5), so undo writes those defaults back instead of removing them.
					if (root.setValue("shadow blur", new Float(this.originalGlobalState.getDiffusion())))
						invalidate = true;
					if (root.setValue("shadow alpha", new Float(this.originalGlobalState.getTransparency())))
						invalidate = true;
					if (root.setValue("shadow offset",
							new Float(this.originalGlobalState.getDisplacement())))
						invalidate = true;
					if (root.setValue("shadow color", this.originalGlobalState.getColor()))
						invalidate = true;
				}
				// Unlike doWork, only one invalidation pass runs, after the keys are restored.
				if (invalidate)
					this.invalidate(context, root);
			}
		}

		/**
		 * Starts the recursive pass at the document's root node.
		 */
		private void invalidate(ActionContext context, Document document) {
			invalidate(context, document.getRoot());
		}

		/**
		 * Depth-first over the whole subtree: each HasDropShadow node gets a repaint request and
		 * then its cached shadow invalidated, and children of nodes without shadows are still
		 * visited.
		 */
		private void invalidate(ActionContext context, DocumentNode node) {
			if (node instanceof HasDropShadow) {
				context.getDocumentEditor().getRepaintable().repaint(node);
				((HasDropShadow) node).invalidateShadow();
			}
			for (int i = 0; i < node.getChildCount(); i++) {
				invalidate(context, node.getChildAt(i));
			}
		}

	}
