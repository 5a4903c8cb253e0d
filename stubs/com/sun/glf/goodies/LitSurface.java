/*
 * Stand-in for com.sun.glf.goodies.LitSurface of the GLF "goodies" library (not served by any
 * registry): a surface shaped by an elevation map, lit by an ambient light and by directional
 * lights.
 */
package com.sun.glf.goodies;

import java.util.ArrayList;
import java.util.List;

public class LitSurface {
    private final double ambient;
    private final LitSurfaceType type;
    private final ElevationMap map;
    private final List<DirectionalLight> lights = new ArrayList<DirectionalLight>();

    public LitSurface(double ambient, LitSurfaceType type, ElevationMap map) {
        this.ambient = ambient;
        this.type = type;
        this.map = map;
    }

    public void addLight(DirectionalLight light) {
        lights.add(light);
    }

    /**
     * The light that point (x, y) reflects, as red, green and blue factors (1 keeps a color as it
     * is) in rgb: the ambient light, plus for each light its intensity times the cosine of the
     * angle between the light and the surface's normal.
     */
    void getLight(int x, int y, double[] rgb) {
        // The normal (-dh/dx, -dh/dy, 1) from the slopes of the elevation map.
        double nx = -(map.getHeight(x + 1, y) - map.getHeight(x - 1, y)) / 2;
        double ny = -(map.getHeight(x, y + 1) - map.getHeight(x, y - 1)) / 2;
        double n = Math.sqrt(nx * nx + ny * ny + 1);
        rgb[0] = rgb[1] = rgb[2] = ambient;
        for (DirectionalLight l : lights) {
            double cos = (nx * l.direction[0] + ny * l.direction[1] + l.direction[2]) / n;
            if (cos <= 0)
                continue;
            double f = cos * l.intensity / 255;
            rgb[0] += f * l.color.getRed();
            rgb[1] += f * l.color.getGreen();
            rgb[2] += f * l.color.getBlue();
        }
    }
}
