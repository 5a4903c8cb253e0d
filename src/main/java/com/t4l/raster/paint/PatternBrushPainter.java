package com.t4l.raster.paint;

import com.t4l.ib.painttools.Painter;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Vector;

/**
 * Paints "pattern" brushes and "clone" brushes.
 * <br>
 * The filter methods take an added offset for the source image, which is
 * what allows pattern and cloning.
 *
 */
public class PatternBrushPainter extends Painter {
	public static final int TYPE_PATTERN=0;
	public static final int TYPE_CLONE =99;

	private BufferedImage PATTERN;
	private final int CURRENT_TYPE;
	private BufferedImage CURRENT_BRUSHMASK;

	private final float diameter;
	private final float pressure;
	private final int canvasWidth;
	private final int canvasHeight;

	private final BufferedImage canvas;
	private final BufferedImage layer;
	private Paint patternSwatch;

	private float totalDistance;
	private final float spacing;

	Vector pointsVector;

	Point points;

	/**
	 * d is size of brush in pixels
	 * p is the pressure, a float between 0 and 1.
	 * s is the spacing, a float greater than 0.
	 */
	public PatternBrushPainter(BufferedImage c,int type, float d, float p, float s) {
		diameter=d;
		pressure=p;
		spacing=s;

		// The source is copied into an ARGB canvas so clone patterns read from a fixed snapshot,
		// not from the image being painted.
		canvas=new BufferedImage(c.getWidth(),c.getHeight(),BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = canvas.createGraphics();
		g.drawImage(c,0,0,null);

		canvasWidth = canvas.getWidth();
		canvasHeight = canvas.getHeight();

		CURRENT_TYPE=type;
		layer=new BufferedImage(canvasWidth,canvasHeight,BufferedImage.TYPE_INT_ARGB);
		pointsVector=new Vector();

		makePattern();
	}

	public void filter(BufferedImage img, double x1, double y1, double x2, double y2) {
		Graphics2D g2 = (Graphics2D)img.getGraphics();
		this.filter(g2, x1, y1, x2, y2);
	}

	public void filter(BufferedImage img, double x1, double y1, double x2, double y2,
			double offx, double offy) {
		Graphics2D g2 = (Graphics2D)img.getGraphics();
		this.filter(g2, x1, y1, x2, y2, offx, offy);
	}

	public void filter(Graphics2D g2, double x1, double y1, double x2, double y2) {
		filter(g2, x1, y1, x2, y2, 0.0d, 0.0d);
	}

	public void filter(Graphics2D g2, double x1, double y1, double x2, double y2,
			double offx,double offy) {
		setQuality(g2, 1);

		double dx =x2-x1;
		double dy=y2-y1;

		double distance=Math.sqrt(dx*dx+dy*dy);

		// a single point has no direction
		double slopex =distance==0 ? 0 : dx/distance;
		double slopey =distance==0 ? 0 : dy/distance;

		float radius=diameter/2f;

		AlphaComposite fullAlpha =AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f);
		AlphaComposite adjustedAlpha =AlphaComposite.getInstance(AlphaComposite.SRC_OVER, pressure);
		AlphaComposite swatchAlpha =AlphaComposite.getInstance(AlphaComposite.DST_IN, 1.0f);

		BufferedImage swatch = new BufferedImage((int)diameter,(int)diameter,BufferedImage.TYPE_INT_ARGB);
		Graphics2D swatchg = swatch.createGraphics();
		setQuality(swatchg, 1);

		Graphics2D layerg = layer.createGraphics();
		setQuality(layerg, 1);

		pointsVector=new Vector();

		// Walks from the far end (x2,y2) back to (x1,y1), one step per pixel of length; a
		// zero-length stroke still stamps once.
		for(int i=(int)distance;i>=0;i--) {
			// totalDistance persists across calls, so spacing carries over between segments of one
			// stroke instead of restarting at each segment.
			totalDistance++;
			// A dab is stamped only when the running count is a multiple of spacing; with spacing
			// 3, counts 3, 6, 9 stamp and the rest are skipped.
			int mod=(int)(totalDistance%spacing);
			if (mod==0) {
				int dx1 =(int)(x1+i*slopex-radius);
				int dy1 =(int)(y1+i*slopey-radius);

				points = new Point(dx1,dy1);
				// Integer rounding can map two steps to the same corner; skipping repeats keeps a
				// spot from being stamped twice in one call.
				if (pointsVector.contains(points)) {
				    continue;
				}
				pointsVector.add(points);

				int dx2 =dx1+(int)diameter;
				int dy2 =dy1+(int)diameter;

				// The source rectangle is the dab rectangle shifted by the offset, which is how
				// cloning samples another region of the snapshot.
				int sx1 =dx1+(int)offx;
				int sy1 =dy1+(int)offy;

				int sx2 =sx1+(int)diameter;
				int sy2 =sy1+(int)diameter;

				swatchg.setComposite(fullAlpha);
				swatchg.drawImage(PATTERN, 0, 0,(int)diameter,(int)diameter,sx1,sy1,sx2,sy2,null);

				// DST_IN keeps the pattern pixels only where the brush mask has alpha, cutting the
				// square swatch to the brush shape.
				swatchg.setComposite(swatchAlpha);
				swatchg.drawImage(CURRENT_BRUSHMASK,0,0,(int)diameter,(int)diameter,0,0,
						CURRENT_BRUSHMASK.getWidth(),CURRENT_BRUSHMASK.getHeight(),null);

				layerg.drawImage(swatch,dx1,dy1,dx2,dy2,0,0,(int)diameter,(int)diameter,null);
			}
		}
		layerg.dispose();

		//opacity of layer change
		g2.setComposite(adjustedAlpha);
		g2.drawImage(layer,0,0,null);
	}

	/**
	 * Sets the brushMask for current generation of brush image.
	 * @param b
	 */
	public void setBrushMask(BufferedImage b) {
		CURRENT_BRUSHMASK=b;
	}

	/**
	 * Sets the Paint swatch for pattern.  Cloning won't need to set swatch.
	 * @param p
	 */
	public void setPattern(Paint p) {
		// Compared by reference, so an equal but distinct Paint still rebuilds the pattern image.
		if (patternSwatch!=p) {
			patternSwatch=p;
			makePattern();
		}
	}

	/**
	 * Used internally to create pattern image from the paint.
	 */
	private void makePattern() {
		// Without a clone type or a swatch, the pattern stays fully transparent and strokes leave
		// no visible paint.
		PATTERN = new BufferedImage(canvasWidth,canvasHeight,BufferedImage.TYPE_INT_ARGB);
		if (CURRENT_TYPE==TYPE_CLONE) {
			Graphics2D g = (Graphics2D)PATTERN.getGraphics();
			setQuality(g, 1);
			g.drawImage(canvas,0,0,null);
			g.dispose();

		} else if (patternSwatch!=null) {
			Graphics2D g = (Graphics2D)PATTERN.getGraphics();
			setQuality(g, 1);
			g.setPaint(patternSwatch);
			g.fillRect(0,0,canvasWidth,canvasHeight);
			g.dispose();
		}
	}
}
