/*
 * FSGradient: a color of a gradient and its place in it, from 0 to 255.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.fillstyle.Gradient;

import java.util.ArrayList;
import java.util.List;

public class FSGradient {
    private final int ratio;
    private final FSColor color;

    FSGradient(int ratio, FSColor color) {
        this.ratio = ratio;
        this.color = color;
    }

    static ArrayList from(List<Gradient> gradients) {
        ArrayList r = new ArrayList();
        for (Gradient g : gradients)
            r.add(new FSGradient(g.getRatio(), FSColor.from(g.getColor())));
        return r;
    }

    public int getRatio() {
        return ratio;
    }

    public FSColor getColor() {
        return color;
    }
}
