/*
 * Marquee step that clears the image's selection without committing it first, unlike the commit,
 * create and paste steps, which commit before changing it.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualImage;

public class MarqueeDeleteSelectionAction extends AbstractMarqueeSelectionAction {

	private static final long serialVersionUID = 1L;

	public MarqueeDeleteSelectionAction( Action.InitiatingActionContext actionContext, VisualImage parentImage )
			throws LockedException {
		super( actionContext, parentImage );
	}

	@Override
	protected void changeSelection( VisualImage parentImage, ImageSelection is ) {
		is.clear();
	}

}
