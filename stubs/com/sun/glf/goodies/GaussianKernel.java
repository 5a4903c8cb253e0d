/*
 * Stand-in for com.sun.glf.goodies.GaussianKernel of the GLF "goodies" library (not served by any
 * registry). A square Gaussian blur kernel of a given radius (2 * radius + 1 wide) that can also be
 * given as its horizontal and vertical one-dimensional passes.
 */
package com.sun.glf.goodies;

import java.awt.image.Kernel;

public class GaussianKernel extends Kernel {
    private final float[] line;

    public GaussianKernel(int radius) {
        this(line(radius));
    }

    private GaussianKernel(float[] line) {
        super(line.length, line.length, outer(line));
        this.line = line;
    }

    /** The weights of one row, summing to 1, with a standard deviation of a third of the radius. */
    private static float[] line(int radius) {
        if (radius < 0)
            throw new IllegalArgumentException("radius<0: " + radius);
        float[] f = new float[2 * radius + 1];
        double sigma = Math.max(radius / 3.0, 0.5);
        double sum = 0;
        for (int i = 0; i < f.length; i++) {
            int d = i - radius;
            f[i] = (float) Math.exp(-d * d / (2 * sigma * sigma));
            sum += f[i];
        }
        for (int i = 0; i < f.length; i++)
            f[i] /= sum;
        return f;
    }

    private static float[] outer(float[] line) {
        float[] f = new float[line.length * line.length];
        for (int y = 0; y < line.length; y++)
            for (int x = 0; x < line.length; x++)
                f[y * line.length + x] = line[x] * line[y];
        return f;
    }

    /** The horizontal (width x 1) and the vertical (1 x height) kernels whose passes give this one. */
    public Kernel[] separateKernel() {
        return new Kernel[] { new Kernel(line.length, 1, line), new Kernel(1, line.length, line) };
    }
}
