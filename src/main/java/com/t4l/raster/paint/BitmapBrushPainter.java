package com.t4l.raster.paint;

import com.t4l.ib.painttools.Painter;
import com.t4l.image.ImageUtilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Vector;

/**
 * Stamps a bitmap brush along a line segment onto a temporary layer, then composites that layer
 * onto the target with the pressure as opacity.
 */
public class BitmapBrushPainter extends Painter {

	// painter mode constants
	public static final int MODE_DEFAULT = 0;
	public static final int MODE_SCATTER = 1;
	public static final int MODE_KALEIDOSCOPE = 2;

	private int MODE = MODE_DEFAULT;
	BufferedImage[] brushImage;
	/**
	 * Index into brushImage; it advances after each stamp and wraps, cycling through multiple
	 * brush images.
	 */
	int currentBrush = 0;
	int brushWidth;
	int brushHeight;
	float pressure; // ie: opacity
	float spacing; // the space between two brushes (in number of pixels)
	boolean rotate = false;
	/**
	 * Carried across filter calls so spacing continues across segments of one stroke; reset()
	 * clears it.
	 */
	double totalDistance; // a variable that will count the total distance passed while moving the mouse ... (used to calculate spacing)
	boolean kaleidoscope = false;
	int canvasWidth, canvasHeight;
	private BufferedImage canvas;
	private BufferedImage layer;
	private Paint brushColor;
	Vector pointsVector;
	Point points;
	
	public BitmapBrushPainter (
			BufferedImage source,
			BufferedImage brush,
			float initialPressure,
			float initialSpacing,
			boolean initialRotate) {
		brushImage = new BufferedImage [1];
		this.brushImage[0] = brush;
		this.brushColor = null;
		this.init(source, initialPressure, initialSpacing, initialRotate);
	}

	public BitmapBrushPainter (
			BufferedImage source,
			BufferedImage[] brush,
			float initialPressure,
			float initialSpacing,
			boolean initialRotate) {
		this.brushImage = brush;
		this.init(source, initialPressure, initialSpacing, initialRotate);
	}

	public void updateCanvas (BufferedImage source) {
		// Rebuilds canvas and layer for a new source while keeping the current pressure, spacing
		// and rotation.
		this.init (source, pressure, spacing, rotate);
	}

	private void init (
			BufferedImage source,
			float initialPressure,
			float initialSpacing,
			boolean initialRotate) {

		pressure = initialPressure;
		spacing = initialSpacing;
		rotate = initialRotate;
		currentBrush = 0;
		// Brush size is taken from the first image; all brush images are drawn at this size.
		brushWidth = brushImage[0].getWidth();
		brushHeight = brushImage[0].getHeight();
		totalDistance = 0;
		canvas = ImageUtilities.createBufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g = canvas.createGraphics();
		g.drawImage(source, 0, 0, null);

		canvasWidth = canvas.getWidth();
		canvasHeight = canvas.getHeight();
		layer = ImageUtilities.createBufferedImage(canvasWidth, canvasHeight, BufferedImage.TYPE_INT_ARGB, true);

	}
	
	public void reset () {
		totalDistance = 0;
	}


	public void updateImage (BufferedImage b) {
		this.brushImage = new BufferedImage [1];
		this.brushImage [0] = b;

		this.updateImage (this.brushImage);

	}
	public void updateImage (BufferedImage[] b) {
		this.brushImage = b;
		// currentBrush is kept when it is a valid index in the new array, otherwise it restarts at 0.
		if (currentBrush >= brushImage.length) {
			currentBrush = 0;
		}
		this.brushWidth = brushImage[currentBrush].getWidth();
		this.brushHeight = brushImage[currentBrush].getHeight();
	}

	public int getMode() {
		return this.MODE;
	}

	public void setMode(int mode) {
		this.MODE = mode;
	}
	
	public void filter (BufferedImage img, double x1, double y1, double x2, double y2) {

		Graphics2D g2 = (Graphics2D)img.getGraphics();
		filter (g2, x1, y1, x2, y2);

	}

	public void filter (Graphics2D g2, double x1, double y1, double x2, double y2) {

		this.filter (g2, x1, y1, x2, y2, AlphaComposite.SRC_OVER);

	}

	public void filter (Graphics2D g2, double x1, double y1, double x2, double y2, int alphaComposite) {

		setQuality(g2, 1);

		double dx = x2 - x1;
		double dy = y2 - y1;
		double distance = Math.sqrt(dx * dx + dy * dy);

		// A zero-length segment is treated as length 1 so the slope division below cannot divide
		// by zero; with dx and dy both zero the slope is 0 and one point is stamped.
		if (distance == 0) {
			distance = 1;
		}

		// Stroke direction rotated a quarter turn, used to align the brush when rotate is set.
		double angle = Math.atan2(dy, dx) - Math.PI / 2;
		double slopex = dx / distance; // normalize the x ...
		double slopey = dy / distance; // normalize the y ...
		double brushWidthRadius = brushWidth * 0.5F;
		double brushHeightRadius = brushHeight * 0.5F;
		AffineTransform origXform = g2.getTransform();

		// create a small AlphaComposite which sets the opacity to the brush
		AlphaComposite adjustedAlpha = AlphaComposite.getInstance(alphaComposite, pressure);

		// create a layer to use it to paint on so that the outcome of a single stroke doesn't have a uniform color... ie: no overcolor
		layer = ImageUtilities.createBufferedImage(canvasWidth, canvasHeight, BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D layerg = layer.createGraphics();
		setQuality (layerg, 1);

		// pick the color used to tint the brush stamps, or a clear one when there is none
		Paint paint = new Color (0, 0, 0, 0);
		if (this.brushColor != null) {
			paint = this.brushColor;
		}
		layerg.setPaint(paint);
		pointsVector = new Vector();
		
		// Steps one pixel along the segment; e.g. a length of 5 gives i = 0 through 5, six steps.
		for (double i = 0; i <= distance; i++) {
			
			totalDistance++;
			
			// only draw a brush image when the total distance that the 
			// mouse has passed (while dragging) matches the spacing.
			int mod = (int)(totalDistance % spacing);
			
			if (mod == 0) {
				int dx1 = (int) (x1 + i * slopex - brushWidthRadius);
				int dy1 = (int) (y1 + i * slopey - brushHeightRadius);
				points = new Point(dx1, dy1);

				// check if a brush must be drawn on this location
				// only when the brush is not at the same position on the layer
				// (ie: slow dragging or no brush was drawn at this position yet ...)
				
				if (!pointsVector.contains(points)) {
					pointsVector.add (points);
					int dx2 = dx1 + brushWidth;
					int dy2 = dy1 + brushHeight;
					
					switch (MODE) {
						case MODE_SCATTER:
							double randomAngle = Math.random () * Math.PI * 2.0;
		
							AffineTransform newXform = (AffineTransform) origXform.clone();
							newXform.rotate(randomAngle, dx1 + brushWidthRadius, dy1 + brushHeightRadius);
							layerg.setTransform(newXform);
		
							// Drawn offset by half the brush size, so with the rotation centre
							// this shifts the stamp down and right relative to the other modes.
							layerg.drawImage(brushImage [currentBrush], dx1 + (int)brushWidthRadius, dy1 + (int)brushHeightRadius, dx2 + (int)brushWidthRadius, dy2 + (int)brushHeightRadius, 0, 0, brushWidth, brushHeight, null);
		
							layerg.setTransform(origXform);
							break;
		
						case MODE_KALEIDOSCOPE:
							// Canvas centre; each stamp is mirrored about it in both axes and also
							// across the diagonal, giving eight copies.
							int mx = (int)(canvasWidth * 0.5);
							int my = (int)(canvasHeight * 0.5);
		
							int cdx1 = mx - dx1;
							int cdy1 = my - dy1;
							int cdx2 = mx - dx2;
							int cdy2 = my - dy2;
		
							layerg.drawImage(brushImage [currentBrush], mx + cdx1, my + cdy1, mx + cdx2, my + cdy2, 0, 0, brushWidth, brushHeight, null);
							layerg.drawImage(brushImage [currentBrush], mx + cdx1, my - cdy1, mx + cdx2, my - cdy2, 0, 0, brushWidth, brushHeight, null);
							layerg.drawImage(brushImage [currentBrush], mx - cdx1, my + cdy1, mx - cdx2, my + cdy2, 0, 0, brushWidth, brushHeight, null);
							layerg.drawImage(brushImage [currentBrush], mx - cdx1, my - cdy1, mx - cdx2, my - cdy2, 0, 0, brushWidth, brushHeight, null);
		
							layerg.drawImage(brushImage [currentBrush], mx + cdy1, my + cdx1, mx + cdy2, my + cdx2, 0, 0, brushWidth, brushHeight, null);
							layerg.drawImage(brushImage [currentBrush], mx + cdy1, my - cdx1, mx + cdy2, my - cdx2, 0, 0, brushWidth, brushHeight, null);
							layerg.drawImage(brushImage [currentBrush], mx - cdy1, my + cdx1, mx - cdy2, my + cdx2, 0, 0, brushWidth, brushHeight, null);
							layerg.drawImage(brushImage [currentBrush], mx - cdy1, my - cdx1, mx - cdy2, my - cdx2, 0, 0, brushWidth, brushHeight, null);
		
							break;
		
						default:
							if (rotate) {
								AffineTransform newXform2 = (AffineTransform) origXform.clone();
								newXform2.rotate(angle, dx1 + brushWidthRadius, dy1 + brushHeightRadius);
								layerg.setTransform(newXform2);
							}
		
							layerg.drawImage(brushImage [currentBrush], dx1, dy1, dx2, dy2, 0, 0, brushWidth, brushHeight, null);
		
							if (rotate) {
								layerg.setTransform(origXform);
							}
		
					}

					currentBrush++;
					if (currentBrush >= brushImage.length) {
						currentBrush = 0;
					}
				}

			}


		}

		// tint only the painted stamps with the brush color
		layerg.setTransform(new AffineTransform());
		layerg.setComposite(AlphaComposite.SrcAtop);
		layerg.fillRect(0, 0, canvasWidth, canvasHeight);
		layerg.dispose();

		// now draw layer to the canvas !
		g2.setComposite(adjustedAlpha);
		// The layer, not each stamp, gets the pressure alpha, so overlapping stamps within one
		// call do not darken each other.
		g2.drawImage(layer, 0, 0, null);
	}

	public void setColor(Paint paint) {
		this.brushColor = paint;
 	}

}
