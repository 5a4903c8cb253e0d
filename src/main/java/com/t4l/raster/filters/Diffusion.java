/*
 * Reduces every colour channel of an image to 0 or 255 and pushes the rounding error onto pixels
 * not yet processed, editing the image's pixel array in place. The type chosen at construction
 * picks the pass: KNUTHDOT runs an ordered block-wise pass, and any other value runs a
 * raster-order pass with fixed weights. Both passes threshold the same way and store zero-alpha
 * pixels as 0. Both also require a DataBufferInt buffer with one packed ARGB int per pixel, or the
 * cast throws ClassCastException.
 */
package com.t4l.raster.filters;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class Diffusion extends SourceFilter {
	public static int FLOYDSTEINBERG = 0;
	public static int KNUTHDOT = 1;
	int type = FLOYDSTEINBERG;
	
	@Override
	public String getName() {
		return "Diffusion";
	}
	
	public Diffusion() {
		this(FLOYDSTEINBERG);
	}
	
	public Diffusion(int type) {
		this.type = type;
	}

	@Override
	public void filterSource(BufferedImage bi) {
		if (type == KNUTHDOT) {
			knuthdot(bi);
		} else {
			floydsteinberg(bi);
		}
	}
	
	public Object clone() {
		return new Diffusion(type);
	}

	/**
	 * Visits pixels row by row, left to right. Error goes only to the right neighbour and the
	 * three pixels below, so each pixel has received all its error before it is thresholded.
	 * Shares are truncated toward zero, so an error of 2 gives (int)(2*7/16) = 0 to the right
	 * neighbour.
	 */
	private void floydsteinberg(BufferedImage bi) {
		int threshRed = 128;
		int threshGreen = 128;
		int threshBlue = 128;
		
		double errRed = 0, errGreen = 0, errBlue = 0;
		int pixel, alpha, r, g, b, nr, ng, nb, rgb;
		int[] pixels = ((DataBufferInt)bi.getRaster().getDataBuffer()).getData();
		int width = bi.getWidth();
		int height = bi.getHeight();
		
		double alpha_err= 7.0/16.0;
		double beta= 3.0/16.0;
		double gamma= 5.0/16.0;
		double theta= 1.0/16.0;

		double cumulError = 0;
		
		for (int y=0; y<height; y++) {
			for (int x=0; x<width; x++) {
				pixel = pixels[y*width+x];
				alpha = (pixel>>24)&0xff;
				r = (pixel>>16)&0xff;
				g = (pixel>>8)&0xff;
				b = (pixel)&0xff;
				
				// Only values above 128 become 255, so 128 maps to 0. Example: r = 200 gives nr =
				// 255 and errR = -55, which later moves (int)(-55*7/16) = -24 to the right
				// neighbour and (int)(-55*5/16) = -17 to the one below.
				nr = (r>threshRed)?255:0;
				ng = (g>threshGreen)?255:0;
				nb = (b>threshBlue)?255:0;
				double errR = (r-nr);
				double errG = (g-ng);
				double errB = (b-nb);
				errRed += Math.abs(errR);
				errGreen += Math.abs(errG);
				errBlue += Math.abs(errB);
				cumulError += Math.abs(errR) + Math.abs(errG) + Math.abs(errB);

				rgb = (alpha==0)? 0x00 : ((alpha<<24)|(nr<<16)|(ng<<8)|(nb));
				pixels[y*width+x] = rgb;
				
				// add error to the adjacent pixels
				if (x<(width-1)) {
					pixel = pixels[y*width+x+1];
					r = ((pixel>>16)&0xff) + (int)(errR * alpha_err);
					g = ((pixel>>8)&0xff) + (int)(errG * alpha_err);
					b = ((pixel)&0xff) + (int)(errB * alpha_err);
					alpha = (pixel>>24)&0xff;
					// Clamping keeps the neighbour in 0..255 so later shift-and-mask reads stay
					// within one channel; any error past the clamp is lost.
					r = (r>255)?255:r;
					r = (r<0)?0:r;
					g = (g>255)?255:g;
					g = (g<0)?0:g;
					b = (b>255)?255:b;
					b = (b<0)?0:b;
					pixels[y*width+x+1] = (alpha==0)? 0x00 : ((alpha<<24)|(r<<16)|(g<<8)|(b));
				}
				// Skipped at x = 0 and on the last row; the 3/16 share is then discarded, not
				// redirected.
				if (x>0 && y<(height-1)) {
					pixel = pixels[(y+1)*width+x-1];
					r = ((pixel>>16)&0xff) + (int)(errR * beta);
					g = ((pixel>>8)&0xff) + (int)(errG * beta);
					b = ((pixel)&0xff) + (int)(errB * beta);
					alpha = (pixel>>24)&0xff;
					r = (r>255)?255:r;
					r = (r<0)?0:r;
					g = (g>255)?255:g;
					g = (g<0)?0:g;
					b = (b>255)?255:b;
					b = (b<0)?0:b;
					pixels[(y+1)*width+x-1] = (alpha==0)? 0x00 : ((alpha<<24)|(r<<16)|(g<<8)|(b));
				}
				if (y<(height-1)) {
					pixel = pixels[(y+1)*width+x];
					r = ((pixel>>16)&0xff) + (int)(errR * gamma);
					g = ((pixel>>8)&0xff) + (int)(errG * gamma);
					b = ((pixel)&0xff) + (int)(errB * gamma);
					alpha = (pixel>>24)&0xff;
					r = (r>255)?255:r;
					r = (r<0)?0:r;
					g = (g>255)?255:g;
					g = (g<0)?0:g;
					b = (b>255)?255:b;
					b = (b<0)?0:b;
					pixels[(y+1)*width+x] = (alpha==0)? 0x00 : ((alpha<<24)|(r<<16)|(g<<8)|(b));
				}
				if (x<(width-1) && y<(height-1)) {
					pixel = pixels[(y+1)*width+x+1];
					r = ((pixel>>16)&0xff) + (int)(errR * theta);
					g = ((pixel>>8)&0xff) + (int)(errG * theta);
					b = ((pixel)&0xff) + (int)(errB * theta);
					alpha = (pixel>>24)&0xff;
					r = (r>255)?255:r;
					r = (r<0)?0:r;
					g = (g>255)?255:g;
					g = (g<0)?0:g;
					b = (b>255)?255:b;
					b = (b<0)?0:b;
					pixels[(y+1)*width+x+1] = (alpha==0)? 0x00 : ((alpha<<24)|(r<<16)|(g<<8)|(b));
				}
			}
		}
	}
	
	/**
	 * Dithers only whole 8x8 blocks, leaving rows and columns past the last multiple of 8
	 * untouched. Each value 0..63 occurs once in dd, so each cell is thresholded exactly once, in
	 * ascending dd order. Each cell passes its error only to in-block neighbours with a larger dd
	 * value, which are the ones not yet thresholded, so error never crosses into another block.
	 */
	private void knuthdot(BufferedImage bi) {
		int threshRed = 128;
		int threshGreen = 128;
		int threshBlue = 128;
		
		double errRed = 0, errGreen = 0, errBlue = 0;
		int pixel, alpha, r, g, b, nr, ng, nb, rgb;
		int[] pixels = ((DataBufferInt)bi.getRaster().getDataBuffer()).getData();
		int width = bi.getWidth();
		int height = bi.getHeight();

		// order in which the cells of each 8x8 block are processed
		int dd[] = {
				0, 32, 8, 40, 2, 34, 10, 42,
				48, 16, 56, 24, 50, 18, 58, 26,
				12, 44, 4, 36, 14, 46, 6, 38,
				60, 28, 52, 20, 62, 30, 54, 22,
				3, 35, 11, 43, 1, 33, 9, 41,
				51, 19, 59, 27, 49, 17, 57, 25,
				15, 47, 7, 39, 13, 45, 5, 37,
				63, 31, 55, 23, 61, 29, 53, 21
				};
		// Offsets are (row, column) pairs. The full list serves interior cells, while the suffixed
		// lists omit offsets that would leave the block for corner and edge cells, keeping every
		// dd lookup within 0..63.
		int[] neighbours = {-1,-1, -1,0, -1,1, 0,-1, 0,1, 1,-1, 1,0, 1,1};
		int[] neighboursUL = {                  0,1, 1,0, 1,1};
		int[] neighboursUR = {           0,-1,               1,-1, 1,0};
		int[] neighboursBR = {-1,-1, -1,0,                       0,-1};
		int[] neighboursBL = {-1,0,               -1,1,           0,1};
		int[] neighboursB = {-1,-1, -1,0, -1,1, 0,-1,     0,1};
		int[] neighboursL = {-1,0,                -1,1,     0,1, 1,0, 1,1};
		int[] neighboursR = {-1,-1, -1,0,                0,-1, 1,-1, 1,0};
		int[] neighboursU = {              0,-1, 0,1,           1,-1, 1,0, 1,1};

		double cumulError = 0;
		int[] nbrs = new int[0];
		double W = 0, Wij = 0;
		
		for (int y=0; y<(height/8); y++) {
			for (int x=0; x<(width/8); x++) {
				for (int k = 0; k < 64; k++) {
					for (int clx = 0; clx < 8; clx++) {
						for (int cly = 0; cly < 8; cly++) {
							// clx is the row and cly the column within the block; i and j are the
							// matching image row and column.
							int i = y*8 + clx, j = x*8 + cly;
							if (dd[clx*8+cly] != k) {
								continue;
							}
							if (i*width+j >= pixels.length) {
								// skip cells that lie past the end of the pixel data
								continue;
							}
							pixel = pixels[i*width+j];
							r = (pixel>>16)&0xff;
							g = (pixel>>8)&0xff;
							b = (pixel)&0xff;
							alpha = (pixel>>24)&0xff;
							
							nr = (r>threshRed)?255:0;
							ng = (g>threshGreen)?255:0;
							nb = (b>threshBlue)?255:0;
							double errR = (r-nr);
							double errG = (g-ng);
							double errB = (b-nb);
							cumulError += Math.abs(errR) + Math.abs(errG) + Math.abs(errB);

							rgb = (alpha==0)? 0x00 : ((alpha<<24)|(nr<<16)|(ng<<8)|(nb));
							pixels[i*width+j] = rgb;
							
							// distribute the error Eij to neighbours j as Wij
							errRed += Math.abs(errR);
							errGreen += Math.abs(errG);
							errBlue += Math.abs(errB);
							
							// First loop thru entire neighbourhood
							// in order to build weights sum (W)
							if (clx!=0 && cly!=0 && clx!=7 && cly!=7) {
								nbrs = neighbours;
							} else if (clx==0 && cly==0) {
								nbrs = neighboursUL;
							} else if (clx==0 && cly==7) {
								nbrs = neighboursUR;
							} else if (clx==0) {
								nbrs = neighboursU;
							} else if (clx==7 && cly==0) {
								nbrs = neighboursBL;
							} else if (clx==7 && cly==7) {
								nbrs = neighboursBR;
							} else if (clx==7) {
								nbrs = neighboursB;
							} else if (cly==0) {
								nbrs = neighboursL;
							} else if (cly==7) {
								nbrs = neighboursR;
							}
							// W sums the weights of unprocessed neighbours only. It is 0 when all
							// neighbours were already handled, as for the cell with dd 63, and
							// that cell's error is then dropped.
							W = 0;
							for (int neigh = 0; neigh<nbrs.length; neigh+=2) {
								if (dd[(clx+nbrs[neigh])*8 + (cly+nbrs[neigh+1])] <= k) {
									// neighbour already processed, ignore
									continue;
								}
								W += weight(nbrs[neigh], nbrs[neigh+1]);
							}
							if (W>0) {
								// Rebuilds the same list; the null branch is never reached because
								// the tests cover every cell position.
								if (clx!=0 && cly!=0 && clx!=7 && cly!=7) {
									nbrs = neighbours;
								} else if (clx==0 && cly==0) {
									nbrs = neighboursUL;
								} else if (clx==0 && cly==7) {
									nbrs = neighboursUR;
								} else if (clx==0) {
									nbrs = neighboursU;
								} else if (clx==7 && cly==0) {
									nbrs = neighboursBL;
								} else if (clx==7 && cly==7) {
									nbrs = neighboursBR;
								} else if (clx==7) {
									nbrs = neighboursB;
								} else if (cly==0) {
									nbrs = neighboursL;
								} else if (cly==7) {
									nbrs = neighboursR;
								} else {
									nbrs = null;
								}
								// Here we have W>0, let's distribute error
								for (int neigh = 0; (nbrs != null && neigh<nbrs.length); neigh+=2) {
									if (dd[(clx+nbrs[neigh])*8 + (cly+nbrs[neigh+1])] <= k) {
										// neighbour already processed, ignore
										continue;
									}
									pixel = pixels[(i+nbrs[neigh])*width+(j+nbrs[neigh+1])];
									// Each unprocessed neighbour gets its weight's share, rounded.
									// Example: an interior cell with all eight neighbours pending
									// has W = 4*2 + 4*1 = 12. With errR = -55, an orthogonal
									// neighbour gets round(-110/12) = -9 and a diagonal one gets
									// round(-55/12) = -5, so the rounded shares need not total the
									// error.
									Wij = weight(nbrs[neigh], nbrs[neigh+1]) / W;
									r = ((pixel>>16)&0xff) + (int)Math.round(errR * Wij);
									g = ((pixel>>8)&0xff) + (int)Math.round(errG * Wij);
									b = ((pixel)&0xff) + (int)Math.round(errB * Wij);
									alpha = (pixel>>24)&0xff;
									r = (r>255)?255:r; // clip as dither returns a color to display
									r = (r<0)?0:r; // clip as dither returns a color to display
									g = (g>255)?255:g; // clip as dither returns a color to display
									g = (g<0)?0:g; // clip as dither returns a color to display
									b = (b>255)?255:b; // clip as dither returns a color to display
									b = (b<0)?0:b; // clip as dither returns a color to display
									pixels[(i+nbrs[neigh])*width+(j+nbrs[neigh+1])] = (alpha==0)? 0x00 : ((alpha<<24)|(r<<16)|(g<<8)|(b));
								}
							}	
						}
					}
				}
			}
		}
	}
	
	/**
	 * Only receives the neighbour offsets above, so it returns 2 for an orthogonal neighbour and 1
	 * for a diagonal one.
	 */
	private double weight(int x, int y) {
		// we weight the cells close to the center higher.
		return 3 - (x*x + y*y);
	}
}
