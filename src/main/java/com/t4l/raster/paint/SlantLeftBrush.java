/*
 * Builds a VisualBrushFactory from the 00slantl3d.snippet resource beside Brushes, with diamond
 * softness.
 */
package com.t4l.raster.paint;

public class SlantLeftBrush extends VisualBrushFactory{
	public SlantLeftBrush(){
		super(Brushes.class.getResource("resources/00slantl3d.snippet"),
				"e.00slantl3d.snippet",true,true,
				VisualBrushFactory.SOFTNESS_DIAMOND,
				0.07,-1);
	}
}
