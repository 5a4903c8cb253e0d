/*
 * Curls one corner of the image like a page being turned. filterSource reads the pixels into an
 * int array and wraps a tapering strip of each row around a circle into a second, overlay image.
 * It then clears that strip from the original and draws the overlay back over the image. The curl
 * radius follows from width and size, the share of each row's circumference that is wrapped
 * follows amount, and corner picks which of four mirrored loops runs. Pixels past a quarter turn
 * may be replaced by color, and each wrapped pixel is shaded by how far round the circle it lies.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.PageCurlEditor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class PageCurl extends SourceFilter {

	/**
	 * Corner codes for the corner field. filterSource switches on them, and any other value
	 * matches no case, so no row is curled.
	 */
	public static final int UPPER_LEFT = 1;
	public static final int UPPER_RIGHT = 2;
	public static final int LOWER_LEFT = 3;
	public static final int LOWER_RIGHT = 4;

	/**
	 * Defaults read by the no-argument constructor. They are mutable statics, so changing them
	 * affects instances made afterwards. DEFAULT_COLOR starts null, which leaves the back of the
	 * curl showing image pixels.
	 */
	public static float DEFAULT_SIZE = 0.5f;
	public static int DEFAULT_CORNER = UPPER_LEFT;
	public static float DEFAULT_AMOUNT = 0.5f;
	public static Color DEFAULT_COLOR;

	@Override
	public String getName() {
		return "fxPageCurl";
	}

	/**
	 * size scales the curl radius, and amount is the fraction of each row's circumference that
	 * gets wrapped. color, when not null, paints the back of the page.
	 */
	float size;
	int corner;
	float amount;
	Color color;

	public PageCurl() {
		this(DEFAULT_CORNER, DEFAULT_SIZE, DEFAULT_AMOUNT, DEFAULT_COLOR);
	}

	public PageCurl(int corner, float size, float amount, Color color) {
		this.corner = corner;
		this.size = size;
		this.amount = amount;
		this.color = color;
	}

	/**
	 * Copies the four settings only. The editor is not carried over, so the copy builds its own on
	 * its first getEditor call.
	 */
	@Override
	public Object clone() {
		return new PageCurl(corner, size, amount, color);
	}

	/**
	 * Transient and created lazily by getEditor, so it is not part of the serialized state.
	 */
	transient PageCurlEditor editor;

	@Override
	public ImageFilterEditor getEditor() {
		if (editor == null) {
			editor = new PageCurlEditor(this);
		}
		return editor;
	}

	@Override
	public void setEditor(ImageFilterEditor editor) {
		// A PageCurlEditor is kept and bound back to this filter through setImageFilter.
		if (editor instanceof PageCurlEditor) {
			this.editor = (PageCurlEditor) editor;
			editor.setImageFilter(this);
		} else {
			editor = new PageCurlEditor(this);
		}
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public int getCorner() {
		return corner;
	}

	public void setCorner(int corner) {
		this.corner = corner;
	}

	public float getSize() {
		return size;
	}

	public void setSize(float size) {
		this.size = size;
	}

	@Override
	public void filterSource(BufferedImage bi) {

		float fsize = size;

		int width = bi.getWidth();
		int height = bi.getHeight();
		int arraySize = width * height;

		WritableRaster biraster = bi.getRaster();
		// The alpha test below takes the top byte of each int, so the image is expected to hold
		// packed ARGB values. Both arrays and the overlay image are handed back through Closet and
		// ImageUtilities at the end, so none may be used after filterSource returns.
		int[] srcPixels = Closet.getIntArray(arraySize);
		biraster.getDataElements(0, 0, width, height, srcPixels);
		BufferedImage curl = ImageUtilities.checkoutImage(width, height,
				BufferedImage.TYPE_INT_ARGB, true);
		WritableRaster raster = curl.getRaster();
		// The next line fills this from the overlay's raster, so it starts with that image's
		// contents. Wrapped pixels go here rather than into srcPixels, so a row's own output never
		// disturbs the pixels still being read from it.
		int[] curlPixels = Closet.getIntArray(arraySize, true);
		raster.getDataElements(0, 0, width, height, curlPixels);

		// Largest curl radius, reached on the row farthest from the tapered end. Example: width
		// 400 and size 0.5 give 400 × 0.85 / 2π × 0.5 ≈ 27.06 px, so circum ≈ 170 and, with amount
		// 0.5, phase ≈ 85 px of that row are wrapped.
		float radius = (float) (width * (0.85f) / (2 * Math.PI)) * fsize;
		float maxy = height;
		double circum = 2 * Math.PI * radius;
		double phase = circum * amount;

		double PI = Math.PI;
		// Scratch point: each case overwrites both coordinates for every row before they are read.
		Point center = new Point((int) phase, (int) radius);

		switch (corner) {
		case UPPER_LEFT:

			// Runs from the bottom up. yradius grows linearly from 0 at y = height to radius at y
			// = 0, so the curl tapers to nothing at the bottom. Rows with yradius of 1 or less,
			// including the first one at y = height, are skipped and never indexed.
			for (int y = (int) maxy; y >= 0; y--) {

				float yradius = ((maxy - y) / maxy) * radius;
				circum = 2 * PI * yradius;
				phase = circum * amount;
				center.x = (int) phase;
				center.y = (int) yradius + y;

				if (yradius > 1) {

					// Walks left from the curl line at x = phase, and arclength is the distance
					// already rolled. At arclength 0 the angle is -π/2, giving nx = phase and ny =
					// y, so the roll starts on the pixel itself and turns around a circle of
					// radius yradius centred yradius below the row.
					for (int x = (int) phase; x >= 0; x--) {
						double arclength = phase - x;
						double angle = -(arclength / yradius) - (PI / 2);
						int nx = (int) (center.x + yradius * (float) Math.cos(angle));
						int ny = (int) (center.y + yradius * (float) Math.sin(angle));

						// Points that swing outside the image are pinned to the nearest edge pixel
						// rather than dropped.
						if (nx < 0) {
							nx = 0;
						}
						if (ny < 0) {
							ny = 0;
						}
						if (nx >= width) {
							nx = width - 1;
						}
						if (ny >= height) {
							ny = height - 1;
						}

						// Fully transparent source pixels are not drawn, so holes in the image
						// stay holes in the curl.
						int srcAlpha = (srcPixels[y * width + x] >> 24) & 0xFF;

						if (srcAlpha > 0) {

							int pixel = colorPixel(circum, (int) arclength,
									srcPixels[y * width + x], color);

							pixel = shadePixel(circum, (int) arclength, pixel);

							// The pixel is also stamped on its four neighbours, inside a margin,
							// to cover gaps left by rounding the circle coordinates to ints.
							curlPixels[ny * width + nx] = pixel;
							if (ny > 0) {
								curlPixels[(ny - 1) * width + nx] = pixel;
							}
							if (ny < height - 2) {
								curlPixels[(ny + 1) * width + nx] = pixel;
							}
							if (nx > 0) {
								curlPixels[ny * width + (nx - 1)] = pixel;
							}
							if (nx < width - 2) {
								curlPixels[ny * width + (nx + 1)] = pixel;
							}
						}
					}

					// Cleared only after the row has been wrapped, because the wrap loop reads
					// these same pixels; clearing first would make every alpha 0 and draw nothing.
					// This leaves the rolled-up strip transparent in the base image.
					for (int x = (int) phase - 1; x >= 0; x--) {
						srcPixels[y * width + x] = 0;
					}
				}
			}
			break;

		case UPPER_RIGHT:

			for (int y = (int) maxy; y >= 0; y--) {

				float yradius = ((maxy - y) / maxy) * radius;
				circum = 2 * PI * yradius;
				phase = circum * amount;
				center.x = (int) (width - phase);
				center.y = (int) yradius + y;

				if (yradius > 1) {

					// Mirror of the upper-left case. The curl line sits at width - phase,
					// arclength counts from it towards the right edge, and the angle turns the
					// other way.
					for (int x = (int) (width - phase); x < width; x++) {

						double arclength = phase - (width - x);
						double angle = (arclength / yradius) - (PI / 2);
						int nx = (int) (center.x + yradius * (float) Math.cos(angle));
						int ny = (int) (center.y + yradius * (float) Math.sin(angle));

						if (nx < 0) {
							nx = 0;
						}
						if (ny < 0) {
							ny = 0;
						}
						if (nx >= width) {
							nx = width - 1;
						}
						if (ny >= height) {
							ny = height - 1;
						}

						int srcAlpha = (srcPixels[y * width + x] >> 24) & 0xFF;

						if (srcAlpha > 0) {

							int pixel = colorPixel(circum, (int) arclength,
									srcPixels[y * width + x], color);

							pixel = shadePixel(circum, (int) arclength, pixel);

							curlPixels[ny * width + nx] = pixel;
							if (ny > 0) {
								curlPixels[(ny - 1) * width + nx] = pixel;
							}
							if (ny < height - 2) {
								curlPixels[(ny + 1) * width + nx] = pixel;
							}
							if (nx > 0) {
								curlPixels[ny * width + (nx - 1)] = pixel;
							}
							if (nx < width - 2) {
								curlPixels[ny * width + (nx + 1)] = pixel;
							}

						}
					}

					for (int x = (int) (width - phase) - 1; x < width; x++) {
						srcPixels[y * width + x] = 0;
					}
				}
			}
			break;
		case LOWER_LEFT:
			// Starts at height - maxy, which is 0. Here yradius is y / height × radius, so the
			// curl is widest on the bottom row and vanishes at the top. The centre lies yradius
			// above the row and ny subtracts the sine, flipping the circle upwards.
			for (int y = (int) (height - maxy); y < height; y++) {

				float yradius = ((maxy - (height - y)) / maxy) * radius;
				circum = 2 * PI * yradius;
				phase = circum * amount;
				center.x = (int) phase;
				center.y = (int) (y - yradius);

				if (yradius > 1) {

					for (int x = (int) phase; x >= 0; x--) {

						double arclength = phase - x;
						double angle = -(arclength / yradius) - (PI / 2);
						int nx = (int) (center.x + yradius * (float) Math.cos(angle));
						int ny = (int) (center.y - yradius * (float) Math.sin(angle));

						if (nx < 0) {
							nx = 0;
						}
						if (ny < 0) {
							ny = 0;
						}
						if (nx >= width) {
							nx = width - 1;
						}
						if (ny >= height) {
							ny = height - 1;
						}

						int srcAlpha = (srcPixels[y * width + x] >> 24) & 0xFF;

						if (srcAlpha > 0) {

							int pixel = colorPixel(circum, (int) arclength,
									srcPixels[y * width + x], color);

							pixel = shadePixel(circum, (int) arclength, pixel);

							curlPixels[ny * width + nx] = pixel;
							if (ny > 0) {
								curlPixels[(ny - 1) * width + nx] = pixel;
							}
							if (ny < height - 2) {
								curlPixels[(ny + 1) * width + nx] = pixel;
							}
							if (nx > 0) {
								curlPixels[ny * width + (nx - 1)] = pixel;
							}
							if (nx < width - 2) {
								curlPixels[ny * width + (nx + 1)] = pixel;
							}
						}
					}

					for (int x = (int) phase - 1; x >= 0; x--) {
						srcPixels[y * width + x] = 0;
					}

				}
			}
			break;
		case LOWER_RIGHT:

			// Combines the lower-left row order and upward circle with the mirrored right-hand
			// columns of the upper-right case.
			for (int y = (int) (height - maxy); y < height; y++) {

				float yradius = ((maxy - (height - y)) / maxy) * radius;
				circum = 2 * PI * yradius;
				phase = circum * amount;
				center.x = (int) (width - phase);
				center.y = (int) (y - yradius);

				if (yradius > 1) {

					for (int x = (int) (width - phase); x < width; x++) {

						double arclength = phase - (width - x);
						double angle = (arclength / yradius) - (PI / 2);
						int nx = (int) (center.x + yradius * (float) Math.cos(angle));
						int ny = (int) (center.y - yradius * (float) Math.sin(angle));

						if (nx < 0) {
							nx = 0;
						}
						if (ny < 0) {
							ny = 0;
						}
						if (nx >= width) {
							nx = width - 1;
						}
						if (ny >= height) {
							ny = height - 1;
						}

						int srcAlpha = (srcPixels[y * width + x] >> 24) & 0xFF;

						if (srcAlpha > 0) {
							int pixel = colorPixel(circum, (int) arclength,
									srcPixels[y * width + x], color);

							pixel = shadePixel(circum, (int) arclength, pixel);

							curlPixels[ny * width + nx] = pixel;

							if (ny > 0) {
								curlPixels[(ny - 1) * width + nx] = pixel;
							}
							if (ny < height - 2) {
								curlPixels[(ny + 1) * width + nx] = pixel;
							}
							if (nx > 0) {
								curlPixels[ny * width + (nx - 1)] = pixel;
							}
							if (nx < width - 2) {
								curlPixels[ny * width + (nx + 1)] = pixel;
							}

						}
					}

					for (int x = (int) (width - phase) - 1; x < width; x++) {
						srcPixels[y * width + x] = 0;
					}
				}
			}
			break;
		}

		// Writes the base image back with the curled strips cleared, then loads the wrapped pixels
		// into the overlay. The overlay is drawn over the base with quality and antialiasing
		// hints.
		biraster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), srcPixels);
		raster.setDataElements(0, 0, width, height, curlPixels);

		Graphics2D g2 = bi.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
				RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		g2.drawImage(curl, 0, 0, null);
		g2.dispose();

		ImageUtilities.checkinImage(curl);
		Closet.putIntArray(srcPixels);
		Closet.putIntArray(curlPixels);
	}

	/**
	 * Returns bg in place of the pixel once the roll passes a quarter turn (x / circum > 0.25),
	 * where the back of the page shows; a null bg keeps the image pixel. Example: yradius 20 gives
	 * circum ≈ 125.7, and arclength 40 gives a ratio of about 0.32, so bg is used.
	 */
	private int colorPixel(double circum, int x, int p, Color bg) {
		int pixel = p;
		float ratio = (float) (x / circum);
		if (bg != null && ratio > .25) {
			pixel = bg.getRGB();
		}
		return pixel;
	}

	/**
	 * Turns the position around the circle into a brightness delta that rises from 0 to 0.5 over
	 * one quarter turn and falls back over the next: ratio 0 gives 0, 0.125 gives 0.25, 0.25 gives
	 * 0.5, 0.375 gives 0.25 and 0.5 gives 0. PixelUtils.adjustBrightness then applies the delta to
	 * the pixel.
	 */
	private int shadePixel(double circum, int x, int pixel) {
		float ratio = (float) (x / circum);
		float delta = 0.5f;
		if (ratio <= .25f) {
			delta = (ratio * 4) * .5f;
		} else if (ratio > .25f && ratio <= .5f) {
			delta = (float) ((1d - ((ratio - .25) * 4)) * .5d);
		} else if (ratio > .5f && ratio <= .75f) {
			delta = (float) (((ratio - .5f) * 4) * .5d);
		} else if (ratio > .75f) {
			delta = (float) ((1d - ((ratio - .75) * 4)) * .5d);
		}
		if (delta >= 1) {
			System.out.println(ratio + "," + delta);
		}
		pixel = PixelUtils.adjustBrightness(pixel, delta);
		return pixel;
	}
}
