/*
 * Marquee step that clears the parent image itself rather than the selection; the selection passed
 * in is left as it is.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualImage;

public class MarqueeEraseOutsideSelectionAction extends AbstractMarqueeSelectionAction {

	private static final long serialVersionUID = 1L;

	public MarqueeEraseOutsideSelectionAction( Action.InitiatingActionContext actionContext, VisualImage parentImage )
			throws LockedException {
		super( actionContext, parentImage );
	}

	@Override
	protected void changeSelection( VisualImage parentImage, ImageSelection is ) {
		parentImage.clear();
	}

}
