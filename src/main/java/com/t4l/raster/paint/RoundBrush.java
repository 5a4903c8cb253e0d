/*
 * Builds a VisualBrushFactory from the 00round3d.snippet resource beside Brushes, with radial
 * softness.
 */
package com.t4l.raster.paint;

public class RoundBrush extends VisualBrushFactory{
	public RoundBrush(){
		super(Brushes.class.getResource("resources/00round3d.snippet"),
				"a.00round3d.snippet",true,true,
				VisualBrushFactory.SOFTNESS_RADIAL,
				0.1,-1);
	}
}
