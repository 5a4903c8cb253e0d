/*
 * Builds a VisualBrushFactory from the 00slantr3d.snippet resource beside Brushes, with diamond
 * softness.
 */
package com.t4l.raster.paint;

public class SlantRightBrush extends VisualBrushFactory{
	public SlantRightBrush(){
		super(Brushes.class.getResource("resources/00slantr3d.snippet"),
				"f.00slantr3d.snippet",true,true,
				VisualBrushFactory.SOFTNESS_DIAMOND,
				0.07,-1);
	}
}
