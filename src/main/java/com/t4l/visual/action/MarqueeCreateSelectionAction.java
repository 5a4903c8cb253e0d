/*
 * Replaces the image's selection with a new marquee shape: the old selection is committed and
 * cleared, then set to the parent image's alpha with the effect removed from every mouse-state
 * look, and only then is the shape added.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.SerializableShape;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookEffect;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.Shape;

public class MarqueeCreateSelectionAction extends AbstractMarqueeSelectionAction {

	private static final long serialVersionUID = 1L;
	private final SerializableShape shape;

	public MarqueeCreateSelectionAction( Action.InitiatingActionContext actionContext, VisualImage parentImage, Shape shape )
			throws LockedException {
		super( actionContext, parentImage );
		// Wrapped so the shape can be kept in this serializable action.
		this.shape = new SerializableShape( shape );
	}

	@Override
	protected void changeSelection( VisualImage parentImage, ImageSelection is ) {
		is.commit();
		is.clear();
		is.setAlpha( parentImage.getAlpha() );
		for ( VisualMember.MouseState m : VisualMember.MouseState.values() ) {
			// Cloned before editing so the look object returned by the selection is not changed in
			// place.
			Look look = (Look) is.getLook( m ).clone();
			look.getEffect().assign( new LookEffect( null ) );
			is.setLook( m, look );
		}
		is.addShape( shape );
	}
}
