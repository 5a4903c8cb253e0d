package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SerializableShape;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.geom.RectangularTransform;
import com.t4l.geom.SerializableRectangle2D;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualTextBubble;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.controls.VisualTransformHandles;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.text.TextRules;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;

/**
 * An action for a rectangular transform.
 */
public class RectangularTransformAction extends AsynchronousAction
{
	private static final long serialVersionUID = 2L;

	Rectangle2D originalRectangle;
	RectangularTransform transform;
	Hashtable<Long, Record> originalMembers;
	VisualTransformHandles.Handle resizeHandle;

	/**
	 * Saved pre-transform state of one member, keyed by member ID in originalMembers, so undo and
	 * redo can put it back.
	 */
	private static abstract class Record implements Serializable
	{
		private static final long serialVersionUID = 1L;

		protected abstract void restore(VisualMember member);
	}

	private static class CloneRecord extends Record
	{
		private static final long serialVersionUID = 1L;

		VisualMember clone;

		/**
		 * The clone is cached right away so the stored copy does not keep its uncached data in
		 * memory while it waits for undo.
		 */
		private CloneRecord(VisualMember member)
		{
			clone = (VisualMember) member.cloneNode();
			clone.cache();
		}

		/**
		 * The clone is uncached only while its state is being assigned, then cached again. The
		 * member goes back to cached only if it was cached before the restore.
		 */
		protected void restore(VisualMember member)
		{
			boolean wasCached = member.isCached();
			try
			{
				clone.uncache();
				member.assign(clone);
			}
			finally
			{
				clone.cache();
				if (wasCached)
				{
					member.cache();
				}
			}
		}
	}

	/**
	 * Lighter record used when a member needs no full copy. Only the untransformed bounds are kept
	 * and set back on restore.
	 */
	private static class BoundsRecord extends Record
	{
		private static final long serialVersionUID = 1L;

		SerializableShape originalBounds;

		private BoundsRecord(VisualMember member)
		{
			originalBounds = new SerializableShape(member.getUntransformedBounds());
		}

		protected void restore(VisualMember member)
		{
			member.setBounds(MiscAWT.getBounds(originalBounds));
		}
	}

	/**
	 * Constructs an rectangular transform action.
	 *
	 * @param context The initiating action context.
	 * @param members The members being transformed.
	 * @param originalRect The original selection rectangle.
	 * @param transform The transform being performed.
	 * @param originalState The original state.
	 * @param resizeHandle The resize handle being manipulated.
	 * @param eventKey The event coalesing key.
	 * @throws LockedException Thrown if the members are locked.
	 */
	public RectangularTransformAction(InitiatingActionContext context, VisualMember[] members, Rectangle2D originalRect,
			RectangularTransform transform, Object originalState, VisualTransformHandles.Handle resizeHandle,
			Object eventKey) throws LockedException
	{
		super(context, members, eventKey);
		this.originalRectangle = new SerializableRectangle2D(originalRect);
		this.transform = (RectangularTransform) transform.clone();
		this.resizeHandle = resizeHandle;
		// Coalesced actions can pass in the state captured by an earlier action. When it is null,
		// doWork builds it on its first run.
		this.originalMembers = (Hashtable<Long, Record>) originalState;
	}

	/**
	 * Returns the original state.
	 *
	 * @return The original state.
	 */
	public Object getOriginalState()
	{
		return originalMembers;
	}

	/**
	 * Should we abort if we detect a lock?  This is false.
	 *
	 * @return False.
	 */
	public boolean abortIfLocked()
	{
		return false;
	}

	/**
	 * Concatenate after an earlier action.
	 *
	 * @param context The action context.
	 * @param earlierAction The earlier action.
	 */
	protected boolean concatenateAfter(ActionContext context, Action earlierAction)
	{
		// When drags are merged, the first action's rectangle and saved members are kept, so one
		// undo returns to the state before the whole gesture.
		RectangularTransformAction prev = (RectangularTransformAction) earlierAction;
		originalRectangle = prev.originalRectangle;
		// A null from the earlier action leaves this action's own map in place, so a snapshot that
		// already exists is never dropped.
		if (prev.originalMembers != null)
		{
			originalMembers = prev.originalMembers;
		}
		return true;
	}

	/**
	 * Returns the required locks.
	 *
	 * @param context The action context.
	 * @return The required locks.
	 */
	public Collection<? extends Lock> getRequiredLocks(ActionContext context)
	{
		DocumentNode[] changed = getChangedObjects(context, false);
		return DocumentNodeLock.lockDescendants(changed);
	}

	/**
	 * Netcasts and animation members are restored from bounds alone. Every other member is
	 * snapshotted as a full clone.
	 */
	protected boolean requiresSerialization(VisualMember member)
	{
		if (!(member instanceof VisualNetcast) && !(member instanceof VisualAnimationMember))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Do the work for this action.
	 *
	 * @param context The action context.
	 * @param taskDescription For progress reporting on long operations.
	 */
	protected void doWork(ActionContext context, TaskDescription taskDescription)
	{
		DocumentNode[] nodes = getChangedObjects(context);
		taskDescription.setNote(Strings.Get("RectangularTransformAction.preparation"));
		taskDescription.setIndeterminate(false);
		taskDescription.setProgress(0);
		taskDescription.setMaximum(nodes.length);

		/** Make copies of all the affected objects */
		if (originalMembers == null)
		{
			originalMembers = new Hashtable<Long, Record>();
			for (int a = 0; a < nodes.length; a++)
			{
				taskDescription.checkCancellation();
				VisualMember member = (VisualMember) nodes[a];
				// Taking the snapshot may uncache the member. The finally block puts it back into
				// the cached state it had before.
				boolean wasCached = member.isCached();
				VisualMember clone = null;
				try
				{
					Record record;
					if (requiresSerialization(member))
					{
						record = new CloneRecord(member);
					}
					else
					{
						record = new BoundsRecord(member);
					}
					originalMembers.put(member.getID(), record);
				}
				finally
				{
					if (wasCached)
					{
						member.cache();
					}
				}
				taskDescription.setProgress(a + 1);
			}
		}
		else
		{
			// Redo restores first because the transform is given relative to the original
			// rectangle. Applying it to already-transformed members would compound it.
			undoWork(context, taskDescription);
		}
		taskDescription.setNote(Strings.Get("RectangularTransformAction.transform"));
		taskDescription.setIndeterminate(false);
		taskDescription.setProgress(0);
		taskDescription.setMaximum(nodes.length);
		for (int a = 0; a < nodes.length; a++)
		{
			taskDescription.checkCancellation();
			VisualMember member = (VisualMember) nodes[a];
			transform(member, transform);
			taskDescription.setProgress(a + 1);
		}
		taskDescription.setIndeterminate(true);
	}

	/**
	 * Transform a member.
	 *
	 * @param member The member to transform.
	 * @param transform The transform.
	 */
	protected void transform(VisualMember member, RectangularTransform transform)
	{
		VisualCanvas canvas = member.getCanvas();
		// Text boxes and bubbles resize through TextRules with the handle being dragged, so their
		// text can reflow. Other members are transformed directly.
		if (member instanceof VisualTextBox)
		{
			TextRules.get().doResize((VisualTextBox) member, canvas, transform, resizeHandle);
		}
		else if (member instanceof VisualTextBubble)
		{
			TextRules.get().doResize((VisualTextBubble) member, canvas, transform, resizeHandle);
		}
		else
		{
			member.transform(transform);
		}
	}

	/**
	 * Undo the work for this action.
	 *
	 * @param context The action context.
	 * @param taskDescription For progress reporting on long operations.
	 */
	protected void undoWork(ActionContext context, TaskDescription taskDescription)
	{
		DocumentNode[] nodes = getChangedObjects(context);
		taskDescription.setNote(Strings.Get("RectangularTransformAction.undo"));
		taskDescription.setIndeterminate(false);
		taskDescription.setProgress(0);
		taskDescription.setMaximum(nodes.length);
		for (int a = 0; a < nodes.length; a++)
		{
			taskDescription.checkCancellation();
			VisualMember member = (VisualMember) nodes[a];
			Long key = new Long(member.getID());
			// Assumes every changed node was recorded when the map was built. A missing ID gives a
			// null record and fails here.
			Record record = originalMembers.get(key);
			record.restore(member);
		}
		taskDescription.setIndeterminate(false);
	}
}
