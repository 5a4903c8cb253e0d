/*
 * Marquee step that commits the image's current selection and then copies the given selection into
 * it through assign, printing diagnostic lines before and after.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualImage;

public class MarqueePasteSelectionAction extends AbstractMarqueeSelectionAction {

	/**
	 * Held from construction until changeSelection assigns it into the image's selection.
	 */
	private final ImageSelection newImageSelection;

	public MarqueePasteSelectionAction( Action.InitiatingActionContext actionContext, VisualImage parentImage,
			ImageSelection newImageSelection ) throws LockedException {
		super( actionContext, parentImage );
		this.newImageSelection = newImageSelection;
	}

	@Override
	protected void changeSelection( VisualImage parentImage, ImageSelection is ) {
		System.out.println( "MPSI:" + is + " " + parentImage + " " + is.getParent() + " " + is.getParent().getParent() );
		System.out.println( "MPSI:" + newImageSelection + " " + newImageSelection.getParent() );
		is.commit();
		is.assign( newImageSelection );
		System.out.println( "MPSI:" + is + " " + parentImage + " " + is.getParent() + " " + is.getParent().getParent() );
	}
}
