/*
 * Undoable action that sets one stroke width on a group of visual members, built on
 * AsynchronousAction. Text bubbles are redirected to their shape in both doWork and undoWork, and
 * originals are keyed by that shape's ID. A single-stroke node keeps its old width as a Float,
 * while a HasMultipleStrokes node is serialized to a file and later read back and assigned over
 * the live node. concatenateAfter shares those records, so a run of width changes undoes to the
 * width before the first.
 */
package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.awt.HasMultipleStrokes;
import com.t4l.awt.HasStroke;
import com.t4l.doc.Assignable;
import com.t4l.io.SerializableFile;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;

import java.awt.Stroke;
import java.io.File;
import java.util.Hashtable;
import java.util.Map;

	public class SetStrokeWidthAction extends AsynchronousAction {
		private static final long serialVersionUID = 1L;

		/**
		 * Applied to every target through SetStrokeAction.setStrokeWidth.
		 */
		float newWidth;

		/**
		 * Old widths of single-stroke nodes by ID, created together with originalNodes on the
		 * first doWork.
		 */
		Map<Long, Float> originalWidths;
		/**
		 * Serialized copies of multi-stroke nodes by ID, used by undo for nodes with no entry in
		 * originalWidths.
		 */
		Map<Long, SerializableFile> originalNodes;

		public SetStrokeWidthAction(InitiatingActionContext context, VisualMember[] objects, float newWidth, Object eventKey)
				throws LockedException {

			super(context, objects, eventKey);
			this.newWidth = newWidth;
		}

		@Override
		protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception {
			DocumentNode[] obj = getChangedObjects(context);

			// Recorded only once, so a redo does not overwrite the pre-edit state with already
			// changed widths.
			if (originalWidths == null) {
				originalWidths = new Hashtable<Long, Float>();
				originalNodes = new Hashtable<Long, SerializableFile>();
				for (int i = 0; i < obj.length; i++) {
					DocumentNode node = obj[i];
					if (VisualMemberUtils.isTextBubble(node)) {
						node = (DocumentNode) VisualMemberUtils.getShape((VisualMember) node);
					}
					if (node instanceof HasMultipleStrokes) {
						// Restoring needs assign(), so a multi-stroke node that is not Assignable
						// fails during recording, before any width is changed.
						if (Assignable.class.isInstance(node) == false) {
							throw new RuntimeException(
									"The class \""
											+ obj[i].getClass().getName()
											+ "\" implements HasMultipleStrokes, but not Assignable.  This makes it impossible clone a copy to undo this SetStrokeAction.");
						}
						File file = writeObject(node, true);
						originalNodes.put(node.getID(), new SerializableFile(file, true));
					} else {
						// Any other node is cast to HasStroke, so a target without a stroke fails
						// here with ClassCastException.
						Stroke stroke = ((HasStroke) node).getStroke();
						originalWidths.put(node.getID(), new Float(SetStrokeAction.getStrokeWidth(stroke)));
					}

				}
			}
			for (int i = 0; i < obj.length; i++) {
				DocumentNode node = obj[i];
				if (VisualMemberUtils.isTextBubble(node)) {
					node = (DocumentNode) VisualMemberUtils.getShape((VisualMember) node);
				}
				SetStrokeAction.setStrokeWidth(newWidth, (HasStroke) node);
			}
		}

		@Override
		protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception {
			DocumentNode[] obj = getChangedObjects(context);
			for (int i = 0; i < obj.length; i++) {
				// originals were recorded against the bubble's shape, not the bubble itself
				DocumentNode node = obj[i];
				if (VisualMemberUtils.isTextBubble(node)) {
					node = (DocumentNode) VisualMemberUtils.getShape((VisualMember) node);
				}
				Float width = originalWidths.get(node.getID());
				// A missing width means doWork serialized this node; its copy is read back and
				// assigned over the live node.
				if (width != null) {
					SetStrokeAction.setStrokeWidth(width.floatValue(), (HasStroke) node);
				} else {
					DocumentNode copy;
					File file = originalNodes.get(node.getID()).getFile();
					if (file == null) {
						throw new NullPointerException();
					}
					copy = (DocumentNode) readObject(file);
					((VisualMember) node).assign(copy);
				}
			}
		}

		/**
		 * Always merges and casts other without checking, taking its records so undo returns to
		 * the width before the earlier action.
		 */
		public boolean concatenateAfter(ActionContext context, Action other) {
			SetStrokeWidthAction otherWidth = (SetStrokeWidthAction) other;
			this.originalNodes = otherWidth.originalNodes;
			this.originalWidths = otherWidth.originalWidths;
			return true;
		}

	}
