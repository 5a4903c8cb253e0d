/*
 * Marquee step that only commits the current selection; unlike the commit step it does not clear
 * it afterwards, so the selection stays in place.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualImage;

public class MarqueeDuplicateSelectionAction extends AbstractMarqueeSelectionAction {

	public MarqueeDuplicateSelectionAction( Action.InitiatingActionContext actionContext, VisualImage parentImage )
			throws LockedException {
		super( actionContext, parentImage );
	}

	@Override
	protected void changeSelection( VisualImage parentImage, ImageSelection is ) {
		is.commit();
	}
}
