/*
 * Marquee step that commits the image's current selection and then empties it, so no active
 * selection is left.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualImage;

public class MarqueeCommitSelectionAction extends AbstractMarqueeSelectionAction {

	private static final long serialVersionUID = 1L;

	public MarqueeCommitSelectionAction( Action.InitiatingActionContext actionContext, VisualImage parentImage ) throws LockedException {
		super( actionContext, parentImage );
	}

	@Override
	protected void changeSelection( VisualImage parentImage, ImageSelection is ) {
		// Commit runs before clear, the same order the create and paste steps use.
		is.commit();
		is.clear();
	}

}
