/*
 * FSCoordTransform: a 3x3 affine matrix, its translation in twips.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.datatype.CoordTransform;

public class FSCoordTransform {
    private final float[][] matrix;

    /** The identity. */
    public FSCoordTransform() {
        this(new float[][] { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } });
    }

    /** @param matrix the rows {scaleX, shearX, translateX}, {shearY, scaleY, translateY}, {0, 0, 1} */
    public FSCoordTransform(float[][] matrix) {
        this.matrix = new float[3][];
        for (int i = 0; i < 3; i++)
            this.matrix[i] = matrix[i].clone();
    }

    static FSCoordTransform from(CoordTransform t) {
        return t == null ? null : new FSCoordTransform(t.getMatrix());
    }

    CoordTransform toCoordTransform() {
        return new CoordTransform(matrix[0][0], matrix[1][1], matrix[1][0], matrix[0][1], Math.round(matrix[0][2]),
                Math.round(matrix[1][2]));
    }

    public float[][] getMatrix() {
        return new FSCoordTransform(matrix).matrix;
    }
}
