/*
 * Changes the slide-show transition and its option, with undo. The constructor keeps only their
 * names, and doWork resolves those names to objects through TransitionManager.Legacy each time it
 * runs. The Transition and TransitionOption objects that were replaced are held as they are for
 * undoWork. Locks go on the transition property of the changed objects.
 */
package com.t4l.slideshow.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.editor.SlideShowTransitionEditor;
import com.t4l.swing.TaskDescription;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;

import java.util.Collection;

public class SlideShowChangeTransitionAction extends SlideShowEditorAction {

	private static final String TRANSITION_LOCK = "Root.SlideShowTransition";

	/** Serial ID */
	private static final long serialVersionUID = 1L;

	/**
	 * Names rather than objects, resolved again in doWork. The option name may be null.
	 */
	private final String transition;
	private final String option;

	private Transition oldTransition;
	private TransitionOption oldOption;

	public SlideShowChangeTransitionAction(InitiatingActionContext context,
			Transition transition, TransitionOption option)
			throws LockedException {

		super(context);
		this.transition = transition.getName();
		// The transition must not be null, since getName is called on it. A null option stays null
		// and is passed to getTransitionOptionByNames as is.
		this.option = option == null ? null : option.getName();
	}

	@Override
	public Collection<? extends Lock> getRequiredLocks(
			ActionContext actionContext) {
		return DocumentNodeLock.lockProperties(TRANSITION_LOCK,
				this.getChangedObjects(actionContext, false));
	}

	@Override
	protected boolean concatenateAfter(ActionContext context,
			Action earlierAction) {
		return false;
	}

	@Override
	protected void doWork(ActionContext context,
			TaskDescription taskDescription) throws Exception {

		VisualCanvasSlideShowSettings currentSettings = SlideShowTransitionEditor
				.getSlideShowSettings(context.getDocumentEditor());

		// Both old values are read before either setter runs, so undo gets back the pair as it
		// was.
		oldTransition = currentSettings.getTransitionName();
		oldOption = currentSettings.getTransitionOption();

		Transition newTransition = TransitionManager.Legacy
				.getTransitionByName(transition);
		currentSettings.setTransitionName(newTransition);

		// Looked up with both the transition name and the option name.
		TransitionOption newOption = TransitionManager.Legacy
				.getTransitionOptionByNames(transition, option);
		currentSettings.setTransitionOption(newOption);
	}

	@Override
	protected void undoWork(ActionContext context,
			TaskDescription taskDescription) throws Exception {

		VisualCanvasSlideShowSettings currentSettings = SlideShowTransitionEditor
				.getSlideShowSettings(context.getDocumentEditor());

		// Restored in the same order doWork set them: name first, then option.
		currentSettings.setTransitionName(oldTransition);
		currentSettings.setTransitionOption(oldOption);

	}

}
