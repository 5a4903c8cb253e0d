/*
 * Builds a 3D-capable visual brush from the bundled square snippet, with diamond softness and 0.05
 * base spacing.
 */
package com.t4l.raster.paint;

public class SquareBrush extends VisualBrushFactory {

    public SquareBrush() {
        super(Brushes.class.getResource("resources/00square3d.snippet"), "b.00square3d.snippet", true, true, SOFTNESS_DIAMOND,0.05,-1);
    }
}
