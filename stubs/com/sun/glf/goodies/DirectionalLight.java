/*
 * Stand-in for com.sun.glf.goodies.DirectionalLight of the GLF "goodies" library (not served by any
 * registry): a light that falls on every point from the same direction, with an intensity and a
 * color.
 */
package com.sun.glf.goodies;

import java.awt.Color;

public class DirectionalLight {
    final double[] direction;
    final double intensity;
    final Color color;

    /**
     * @param direction the (x, y, z) direction towards the light, z pointing out of the image
     */
    public DirectionalLight(double[] direction, double intensity, Color color) {
        double n = Math.sqrt(direction[0] * direction[0] + direction[1] * direction[1] + direction[2] * direction[2]);
        this.direction = new double[] { direction[0] / n, direction[1] / n, direction[2] / n };
        this.intensity = intensity;
        this.color = color;
    }
}
