/*
 * Tilts the image onto a plane in depth. filter builds a TriangleMesh.DepthWarp sized to the image
 * and sets each vertex's z from its offset from the grid centre, scaled by zx·π and zy·π. It
 * shifts all z values so the lowest is 0, then redraws the image from the warped mesh after
 * clearing it. filterSource passes false for drawMesh.
 */
package com.t4l.raster.filters;

import com.t4l.awt.TriangleMesh;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Mesh wrap the image onto a depth plane.
 *
 */
public class Perspective extends SourceFilter {

    public static float DEFAULT_ZX = 0;
    public static float DEFAULT_ZY = 0;

    float zx;
    float zy;

    public Perspective() {
        zx = DEFAULT_ZX;
        zy = DEFAULT_ZY;
    }

    public Perspective(float zx, float zy) {
        this.zx = zx;
        this.zy = zy;
    }

    @Override
    public Object clone() {
        return new Perspective(zx, zy);
    }

    @Override
    public void filterSource(BufferedImage bi) {
        filter(bi, false);
    }

    public void filter(BufferedImage bi, boolean drawMesh) {
        TriangleMesh.DepthWarp mesh = new TriangleMesh.DepthWarp(10, 10, bi.getWidth(), bi.getHeight());
        double dx = zx * Math.PI;
        double dy = zy * Math.PI;
        double[][] z = mesh.getVecticesZ();
        double cx = z.length * 0.5;
        double cy = z[0].length * 0.5;
        double sz = 0;

        for (int x = 0; x < z.length; x++) {
            for (int y = 0; y < z[x].length; y++) {
                // Example: if z has 11 columns, cx is 5.5, so column 0 gets -zx·π and column 10
                // gets (10 - 5.5) / 5.5 · zx·π ≈ 0.82·zx·π. The two tilts are added together.
                double nz0 = (x - cx) / cx * dx;
                double nz1 = (y - cy) / cy * dy;
                double nz = nz0 + nz1;
                z[x][y] = nz;
                if (nz < sz) {
                    sz = nz;
                }
            }
        }

        // sz is the smallest z, or 0 if none is lower, so subtracting it makes every depth
        // non-negative.
        for (int x = 0; x < z.length; x++) {
            for (int y = 0; y < z[x].length; y++) {
                z[x][y] -= sz;
            }
        }

        mesh.setVecticesZ(z);
        mesh.setDrawMesh(drawMesh);
        BufferedImage f = mesh.meshedImage(bi, null);
        Graphics2D g2 = bi.createGraphics();
        // The source is cleared first so that areas the warped image leaves uncovered end up
        // transparent instead of showing the old picture.
        g2.setComposite(AlphaComposite.Clear);
        g2.fillRect(0, 0, bi.getWidth(), bi.getHeight());
        g2.setComposite(AlphaComposite.SrcOver);
        g2.drawImage(f, 0, 0, null);
        g2.dispose();
    }

    @Override
    public String getName() {
        return null;
    }

}
