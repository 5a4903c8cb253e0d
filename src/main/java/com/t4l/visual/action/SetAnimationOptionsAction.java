package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;

import java.util.Hashtable;

/**
 * Applies some animation options to an array of
 * VisualAnimationMember objects.
 */
public class SetAnimationOptionsAction extends Action {
	// original option values, keyed by component ID
	Hashtable originals;

	boolean newLoop;

	boolean newShowControls;

	boolean newAutoplay;

	/**
	 * @param context the context to act on
	 * @param loop whether the animations loop
	 * @param showControls whether the animations show controls
	 * @param autoplay whether the animations play automatically
	 * @throws LockedException if lock property could not be acquired
	 */
	public SetAnimationOptionsAction(InitiatingActionContext context, boolean loop,
			boolean showControls, boolean autoplay)
			throws LockedException {
		// Only the leaf objects of the selection are checked, and GIF animations are dropped.
		super(context, isolateVisualAnimationMembers(context.getSelectionModel().getLeafObjects()));
		this.newLoop = loop;
		this.newShowControls = showControls;
		this.newAutoplay = autoplay;
		// The check runs after the fields are set; when no member qualifies, construction fails.
		if (getChangedObjects(context).length == 0)
			throw new RuntimeException("No objects in the selection were "
					+ "VisualAnimationMember, or the selection was empty.");
	}

	/**
	 * This is used to isolate the visual animation objects from an array of
	 * random objects passed in.
	 * 
	 * @param obj	array to process
	 * @return array of VisualComponent objects from the input array
	 */
	public static VisualComponent[] isolateVisualAnimationMembers(Object[] obj) {

		int ctr = 0;
		for (int i = 0; i < obj.length; i++) {
			// GIF animations are excluded
			if (obj[i] instanceof VisualAnimationMember
					&& !(obj[i] instanceof VisualGIFAnimationMember))
				ctr++;
		}
		VisualComponent[] animationComponents = new VisualComponent[ctr];
		ctr = 0;
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualAnimationMember
					&& !(obj[i] instanceof VisualGIFAnimationMember)) {
				animationComponents[ctr++] = (VisualComponent) obj[i];
			}
		}
		return animationComponents;
	}

	@Override
	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		return false;
	}

	@Override
	protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception {
		Object[] animationComponents = getChangedObjects(context);
		// keeps a snapshot of the original values. This must be done before
		// changing anything at all in this method
		if (originals == null) {
			// initialize the table
			originals = new Hashtable();
			// for each component, save a snapshot
			for (int i = 0; i < animationComponents.length; i++) {
				// save the snapshot
				VisualAnimationMember m = (VisualAnimationMember) animationComponents[i];
				// The snapshot order is loop, controls, autoplay; undo reads back the values by
				// these same indexes.
				boolean snapshot[] = { m.isLooping(), m.isShowingControls(),
						m.isAutoplay() };
				// Keying by ID instead of position lets undo find each member's own values.
				originals.put(new Long(m.getID()), snapshot);
			}
		}
		// Modify the values of each component
		for (int i = 0; i < animationComponents.length; i++) {
			VisualAnimationMember m = (VisualAnimationMember) animationComponents[i];
			m.setLooping(newLoop);
			m.setShowingControls(newShowControls);
			m.setAutoplay(newAutoplay);
		}
	}

	@Override
	protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception {
		Object[] animationComponents = getChangedObjects(context);
		for (int i = 0; i < animationComponents.length; i++) {
			// Restore each component to the original value
			VisualAnimationMember m = (VisualAnimationMember) animationComponents[i];
			// A member without a snapshot gives null here, and reading from it then throws.
			boolean snapshot[] = (boolean[]) originals.get(new Long(m.getID()));
			m.setLooping(snapshot[0]);
			m.setShowingControls(snapshot[1]);
			m.setAutoplay(snapshot[2]);
		}
	}

}
