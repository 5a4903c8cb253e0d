/*
 * Builds a new selection from the image bounds minus the current selection and hands it to the
 * create step.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualImage;

import java.awt.Shape;
import java.awt.geom.Area;

public class MarqueeInvertSelectionAction extends MarqueeCreateSelectionAction {

	private static final long serialVersionUID = 1L;

	public MarqueeInvertSelectionAction( Action.InitiatingActionContext context, VisualImage parentImage ) throws LockedException {
		super( context, parentImage, createInverseShapeForSelection( parentImage ) );
	}

	private static Shape createInverseShapeForSelection( VisualImage parentImage ) {
		ImageSelection is = ImageSelection.getImageSelection( parentImage );
		Area oldShape = is.getShapeArea();
		Area area = invertShape( oldShape, new Area( parentImage.getBounds() ) );

		return area;
	}

	/**
	 * XOR with the bounds, then intersecting again, keeps only bounded area outside the selection:
	 * for bounds of 100 by 100, a left-half selection gives the right half; a null original gives
	 * the whole bounds.
	 */
	private static Area invertShape( Area original, Area boundingShape ) {
		Area area = new Area( boundingShape );
		if ( original != null ) {
			area.exclusiveOr( original );
			area.intersect( boundingShape );
		}
		return area;
	}

}
