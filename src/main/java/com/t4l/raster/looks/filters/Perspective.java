package com.t4l.raster.looks.filters;

import com.t4l.awt.TriangleMesh;

import java.awt.image.BufferedImage;

/**
 * emulates 3d perspective by warping a triangle mesh with a well
 * placed Z-axis. This operation only makes sense if there is depth in the input
 * image. This filter is still experiemental and is not tested with
 * LookRendering
 */
public class Perspective {

	public static float DEFAULT_ZX = 0f;
	public static float DEFAULT_ZY = 0f;

	float zx;
	float zy;

	public Perspective() {
		this.zx = DEFAULT_ZX;
		this.zy = DEFAULT_ZY;
	}

	public Perspective(float zx, float zy) {
		this.zx = zx;
		this.zy = zy;
	}

	public BufferedImage filter(BufferedImage srcImage, BufferedImage dstImage) {

		TriangleMesh.DepthWarp mesh = new TriangleMesh.DepthWarp(4, 4, srcImage.getWidth(), srcImage.getHeight());
	
		double dx = zx * Math.PI;
		double dy = zy * Math.PI;
		double z[][] = mesh.getVecticesZ();
		// Depth varies linearly from the grid center: -dx at one edge and 0 at the center, with dx
		// = zx * PI.
		double cx = z.length * 0.5;
		double cy = z[0].length * 0.5;

		double minZ = 0;

		for (int x = 0; x < z.length; x++) {

			for (int y = 0; y < z[x].length; y++) {
				double nz0 = ((x - cx) / cx) * dx;
				double nz1 = ((y - cy) / cy) * dy;
				double nz = nz0 + nz1;
				z[x][y] = nz;

				if (nz < minZ)
					minZ = nz;
			}
		}

		// shift all depths so none is negative
		for (int x = 0; x < z.length; x++) {
			for (int y = 0; y < z[x].length; y++) {
				z[x][y] -= minZ;
			}
		}

		mesh.setVecticesZ(z);

		// The dstImage argument is ignored; a new image is always returned.
		return mesh.meshedImage(srcImage, null);
	}
}
