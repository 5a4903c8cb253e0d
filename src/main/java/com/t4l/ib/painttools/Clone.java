/*
 * Implements a clone-stamp tool: strokes copy pixels from a snapshot of the image, taken at a
 * fixed offset from the cursor. A shift-click stores an absolute source point and sets
 * clone_initializing. The next drag turns that point into an offset from the cursor and moves an
 * on-screen marker to where pixels are read. putFigure lays brush-shaped dabs into scratchImage
 * along each segment; each dab is built in clone_scratch from the offset region of clone_image and
 * masked by the brush image. cleanupPaint runs on every press and release and frees both images,
 * so initPainter must rebuild them before doMouseDragged will pass drags on to the base class.
 */
package com.t4l.ib.painttools;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.painttools.controls.ClonePaintControl;
import com.t4l.image.ImageUtilities;
import com.t4l.io.Tablet;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.paint.AbstractBrushFactory;
import com.t4l.raster.paint.Brush;
import com.t4l.raster.paint.Brushes;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ScrollablePreview;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

public class Clone extends BrushPainter {
	/**
	 * Roaming preference keys that initPainter reads for the brush size and softness.
	 */
	public static String clone_size = "clone_size";
	public static String clone_softness = "clone_softness";

	ApplicationFrame frame;
	boolean showingBrushShape = false;
	private int prevX;
	private int prevY;
	private int startX;
	private int startY;
	private boolean dragging;

	public Clone(ApplicationFrame frame) {
		super(frame, 0);
		this.frame = frame;
		// Restricts this tool to the clone workspace mode of the preview.
		vcpModes = new ScrollablePreview.WorkspaceMode[] { ImageBlenderPreview.CLONE_MODE };
		paintMethod = Painter.PaintMethod.FILTER;
	}

	/** Each dot of a stroke is one clone dab, laid into the scratch image by putFigure. */
	@Override
	public Rectangle2D paintDot(double x, double y, BufferedImage dest, double dx, double dy, float pressure) {
		// The start and end points are the same, so putFigure turns the zero length into 1 and
		// draws at least the dab at i = 0. Null is returned because putFigure already repaints the
		// area it touched.
		putFigure(x, y, x, y, true, null);
		return null;
	}

	String currentBrush = Brushes.DEFAULT_BRUSH;
	/**
	 * Replaced by the clone_size preference in initPainter, which writes a default of 100 the
	 * first time.
	 */
	float strokeWidth = 20f;
	float currentSoftness = 0.0f;

	VisualMember cloneMember;
	BufferedImage clone_image;
	// masked scratch pad for a single brush dab
	BufferedImage clone_scratch;
	/**
	 * Set when the size or softness changes; getCurrentBrush then rebuilds the brush.
	 */
	boolean needToRebuildBrush = false;
	private final Object synchronizationLock = new Object();


	@Override
	protected void doMouseDragged(MouseEvent e) {
		// Runs first so the marker follows the cursor, and so the first drag after a shift-click
		// turns the stored source point into an offset before the check below.
		setCloneLoc(e);

		// Consuming the event keeps the base class from painting until a source offset exists and
		// initPainter has created clone_scratch.
		if (clone_marker_offset == null || clone_initializing || clone_scratch == null) {
			e.consume();
		} else {
			super.doMouseDragged(e);
		}
	}

	@Override
	protected void doMouseReleased(MouseEvent e) {
		setCloneLoc(null);
		// A shift-release also sets a new source point, which replaces any offset computed during
		// this drag and starts initialization again.
		if (e.isShiftDown()) {
			VisualCanvasPanel vcp = getVCP();

			clone_marker_offset = vcp.transformToAbstract(e.getPoint());
			clone_initializing = true;

		}

		cleanupPaint();
		super.doMouseReleased(e);
	}

	@Override
	protected void doMousePressed(MouseEvent e) {
		setCloneLoc(null);
		// Returns the previous stroke's pooled images and resets the dab spacing state before a
		// new stroke begins.
		cleanupPaint();
		if (e.isShiftDown()) {
			// setting the clone location
			VisualCanvasPanel vcp = getVCP();

			clone_marker_offset = vcp.transformToAbstract(e.getPoint());
			clone_initializing = true;

		}
		// Only a warning is shown; the press still reaches the base class, and doMouseDragged then
		// skips painting.
		if (clone_marker_offset == null && !clone_initializing) {
			// no clone source point has been defined
			MessageDialog.showWarningDialog(frame,
					"You must set a source point to use the Clone Tool. Shift-click to define a source point.",
					"imageblender.clonetool.error");
		}
		super.doMousePressed(e);
	}

	/**
	 * The marker position from the previous call, in abstract coordinates, kept so its screen area
	 * can be repainted to erase it.
	 */
	Point2D cache_clone_curosr_loc;
	/**
	 * Holds the absolute source point while clone_initializing is true, and afterwards the offset
	 * from the cursor to the source.
	 */
	Point2D clone_marker_offset;
	boolean clone_initializing;

	ClonePaintControl clone_marker;

	private void setCloneLoc(MouseEvent e) {
		VisualCanvasPanel vcp = getVCP();
		// The marker control is looked up again on each call from a client property of the canvas.
		clone_marker = (ClonePaintControl)vcp.getClientProperty("clonePaintControl");
		if (clone_marker_offset == null) {
			return;
		}
		// initialize offset
		if (clone_initializing && e != null) {
			clone_initializing = false;
			Point2D ae = vcp.transformToAbstract(e.getPoint());
			double cx = clone_marker_offset.getX() - ae.getX();
			double cy = clone_marker_offset.getY() - ae.getY();
			clone_marker_offset.setLocation(cx, cy);
		}

		Point2D mpoint = null;
		if (e != null) {
			mpoint = vcp.transformToAbstract(e.getPoint());
			mpoint.setLocation(mpoint.getX() + clone_marker_offset.getX(),
							   mpoint.getY() + clone_marker_offset.getY());
			Point2D sp = vcp.transformToScreen(mpoint);
			clone_marker.setLoc(sp);
			clone_marker.setActive(true);
			// Only a 20×20 screen box around the new marker is repainted, not the whole canvas.
			Rectangle2D r2 = new Rectangle2D.Double(sp.getX() - 10d, sp.getY() - 10d, 20d, 20d);
			vcp.repaint(vcp.transformToAbstract(r2), false);

		}
		else {
			clone_marker.setLoc(null);
			clone_marker.setActive(false);
		}
		// Repaints the old marker box so the stale marker disappears when the marker moves or is
		// hidden.
		if (cache_clone_curosr_loc != null) {
			Point2D sp = vcp.transformToScreen(cache_clone_curosr_loc);
			Rectangle2D c2 = new Rectangle2D.Double(sp.getX() - 10d, sp.getY() - 10d, 20d, 20d);
			vcp.repaint(vcp.transformToAbstract(c2), false);
		}
		if (mpoint != null) {
			cache_clone_curosr_loc = mpoint;
		}
		else {
			cache_clone_curosr_loc = null;
		}

	}

	protected void repaintSegment(int x1, int y1, int x2, int y2) {
		// Pads the repaint width by 10 beyond the stroke width so the edges of each dab are
		// redrawn.
		super.repaintSegment(strokeWidth + 10.0f, x1, y1, x2, y2);
	}

	double distance = 0;
	/**
	 * The value -999999 is a sentinel meaning no dab has been placed in this stroke yet;
	 * cleanupPaint restores it.
	 */
	double drawnx = -999999;
	double drawny = -999999;
	protected void putFigure_texture(double x1, double y1, double x2, double y2,
									 boolean forceDraw, AffineTransform transform) {
		putFigure(x1, y1, x2, y2, forceDraw, transform);
	}

	protected void putFigure(double x1, double y1, double x2, double y2, boolean forceDraw,
				   AffineTransform transform) {
		// g2 writes the finished dabs into scratchImage. Its composite carries the tablet
		// pressure.
		Graphics2D g2 = scratchImage.createGraphics();
		float pressure = Tablet.getTabletPressure();
		// A negative reading is treated as no pressure data, and the default opacity is kept.
		// Example: a pressure of 0.6 becomes 0.3 alpha, while 0.97 stays 0.97.
		if (pressure >= 0) {
			// halve the pressure unless the tablet is pressed nearly fully
			if (pressure < .95) {
				pressure *= .5f;
			}
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, pressure));
		}

		// define clone position
		if (clone_marker_offset == null || clone_initializing) {
			// no clone source set
			return;
		}
		VisualCanvasPanel vcp = getVCP();
		if (vcp == null) {
			return;
		}

		// Builds clonebrush if needed, because its spacing is read on the next line.
		if (clonebrush == null) {
			Brush qq = getCurrentBrush();
		}
		double spacing = clonebrush.calculateSpacing();

		// The brush image is the dab mask; its size sets both the dab rectangle and the step
		// between dabs.
		BufferedImage bimage = getCurrentBrush().createImage();

		double dx = x2 - x1;
		double dy = y2 - y1;
		double distance = Math.sqrt(dx * dx + dy * dy);
		// A zero-length segment is treated as length 1 so the slope division below stays finite.
		if (distance == 0) {
			distance = 1;
		}

		double slopex = dx / distance;
		double slopey = dy / distance;
		int brushWidth = bimage.getWidth();
		int brushHeight = bimage.getHeight();

		double brushWidthRadius = (brushWidth * 0.5f);
		double brushHeightRadius = (brushHeight * 0.5f);
		// Falls back when the brush reports no spacing. Example: a 100-pixel brush with 0.025
		// spacing gives a step of 2.5 pixels.
		if (spacing <= 0) {
			spacing = 0.025;
		}
		double stepSize = brushWidth * spacing;
		boolean drawfirst = true;

		// we need to know if we should brush the dot.
		boolean draw = forceDraw;
		// When drawing is not forced, dabs are placed only after the end point has moved more than
		// one step from the last drawn point. Example: with a 2.5 step, a move of 2 pixels draws
		// nothing and drawnx/drawny stay put.
		if (!forceDraw) {
			if (drawnx == -999999) {
				drawnx = x1;
			}
			if (drawny == -999999) {
				drawny = y1;
			}

			double ddx = x2 - drawnx;
			double ddy = y2 - drawny;
			double ddistance = Math.sqrt(ddx * ddx + ddy * ddy);
			if (ddistance > stepSize) {
				draw = true;
				drawnx = x2;
				drawny = y2;
			}
		}
		if (draw) {
			// Places dabs at 0, step, 2·step and so on along the unit direction, up to the segment
			// length.
			for (double i = 0; i <= distance; i += stepSize) {
				if (!drawfirst) {
					drawfirst = true;
					continue;
				}
				brushWidth = bimage.getWidth();
				brushHeight = bimage.getHeight();
				// Centers the brush on the point on the line by subtracting half its size.
				int dx1 = (int) (x1 + i * slopex - brushWidthRadius);
				int dy1 = (int) (y1 + i * slopey - brushHeightRadius);
				int dx2 = dx1 + brushWidth;
				int dy2 = dy1 + brushHeight;
				int sx = 0;
				int sy = 0;
				// Clips the dab rectangle to scratchImage. The reduced brushWidth/brushHeight and
				// sx/sy select the part of clone_scratch that is copied.
				if (dx2 > scratchImage.getWidth()) {
					dx2 = scratchImage.getWidth();
					brushWidth = dx2 - dx1;
				}
				if (dx1 < 0) {
					dx1 = 0;
					sx = brushWidth - dx2;
				}

				if (dy2 > scratchImage.getHeight()) {
					dy2 = scratchImage.getHeight();
					brushHeight = dy2 - dy1;
				}
				if (dy1 < 0) {
					dy1 = 0;
					sy = brushHeight - dy2;
				}
				// copy to offset

				int cx1 = (int)(dx1 + clone_marker_offset.getX());
				int cy1 = (int)(dy1 + clone_marker_offset.getY());
				int cx2 = (int)(dx2 + clone_marker_offset.getX());
				int cy2 = (int)(dy2 + clone_marker_offset.getY());
				// The source rectangle cx1..cy2 is the clipped dab rectangle shifted by the clone
				// offset. Each dab is rebuilt from scratch in clone_scratch.
				Graphics2D g = clone_scratch.createGraphics();
				// first clear the clone_scratch
				g.setComposite(AlphaComposite.Clear);
				g.fillRect(0, 0, clone_scratch.getWidth(), clone_scratch.getHeight());
				g.setComposite(AlphaComposite.SrcOver);
				// Copies the offset region of the snapshot into clone_scratch at sx,sy.
				g.drawImage(clone_image, sx, sy, brushWidth, brushHeight, cx1, cy1, cx2, cy2, null);
				// DstIn keeps the cloned pixels only where the brush is opaque, scaled by the
				// brush alpha, so the dab takes the brush's shape and softness.
				g.setComposite(AlphaComposite.DstIn);
				g.drawImage(bimage, 0, 0, null);
				g.dispose();

				// Lays the masked dab into scratchImage through g2, which applies the pressure
				// composite.
				g2.drawImage(clone_scratch, dx1, dy1, dx2, dy2, sx, sy, brushWidth, brushHeight,
							 null);

			}
		}
		g2.dispose();
		// Converts both ends of the segment to screen space for repaintSegment.
		Point2D p2 = vcp.transformToScreen(new Point2D.Double(x1, y1));
		Point2D p1 = vcp.transformToScreen(new Point2D.Double(x2, y2));
		repaintSegment( (int) (p1.getX()), (int) (p1.getY()), (int) (p2.getX()), (int) (p2.getY()));
	}

	/**
	 * Called on each press and release. Besides freeing the pooled images, it hides the marker and
	 * resets the spacing sentinels for the next stroke.
	 */
	private void cleanupPaint() {
		setCloneLoc(null);
		// return the clone images to the image pool
		if (clone_image != null) {
			ImageUtilities.checkinImage(clone_image);
		}
		if (clone_scratch != null) {
			ImageUtilities.checkinImage(clone_scratch);
		}
		clone_image = null;
		clone_scratch = null;
		distance = 0;
		drawnx = -999999;
		drawny = -999999;
		dragging = false;
	}


	Brush cloneBrushImage = null;
	Paint currentBrushColor = null;
	AbstractBrushFactory clonebrush = null;

	/**
	 * Builds the brush lazily, or again when needToRebuildBrush is set. It always uses the default
	 * brush as a black square of strokeWidth, applies softness only when the factory supports it,
	 * disposes the old brush, and updates the cursor outline.
	 */
	private Brush getCurrentBrush() {
		if (clonebrush == null || needToRebuildBrush) {
			Hashtable brushes = Brushes.getBrushes();
			clonebrush = (AbstractBrushFactory) brushes.get(Brushes.DEFAULT_BRUSH);
			if (clonebrush.hasSoftness()) {
				clonebrush.setSoftness(currentSoftness);
			}
			clonebrush.set3D(false);
			if (cloneBrushImage != null) {
				cloneBrushImage.dispose();
			}
			Dimension brushSize = new Dimension( (int) strokeWidth, (int) strokeWidth);
			cloneBrushImage = clonebrush.createBrush(brushSize, Color.black);
			setCursor(getBrushShape());
			needToRebuildBrush = false;
		}
		return cloneBrushImage;
	}


	@Override
	public Shape getBrushShape() {
		if (clonebrush == null) {
			Brush qq = getCurrentBrush();
		}
		// The outline is taken at the same square size as the brush image.
		return clonebrush.getOutline(new Dimension( (int) strokeWidth, (int) strokeWidth));
	}

	public void initPainter() {

		float psw = 0;
		float pcs = 0;

		needToRebuildBrush = false;
		try {
			// Missing preferences read as -1, and the defaults are written back so later reads
			// find them.
			psw = PreferenceManager.roaming.getFloat(clone_size, -1f);
			if (psw == -1f) {
				psw = 100f;
				PreferenceManager.roaming.setFloat(clone_size, psw);
				needToRebuildBrush = true;
			}
			pcs = PreferenceManager.roaming.getFloat(clone_softness, -1f);
			if (pcs == -1f) {
				pcs = Brushes.DEFAULT_SOFTNESS;
				PreferenceManager.roaming.setFloat(clone_softness, pcs);
				needToRebuildBrush = true;
			}
		}
		catch (Exception e) {
		}

		// Values are compared with the current ones so the brush is only flagged for a rebuild
		// when something changed.
		if (strokeWidth != psw) {
			needToRebuildBrush = true;
			strokeWidth = psw;

		}

		if (currentSoftness != pcs) {
			needToRebuildBrush = true;
			currentSoftness = pcs;
		}

		VisualMember m = getTargetMember();
		// If the target is not a VisualImage, vi keeps its previous value.
		if (m instanceof VisualImage) {
			vi = (VisualImage) m;
		}
		BufferedImage source;
		// The snapshot comes from scratchImage when it exists, otherwise from the image itself.
		if (scratchImage == null) {
			source = vi.getBufferedImage();
		}
		else {
			source = scratchImage;
		}
		int width = source.getWidth();
		int height = source.getHeight();
		// The snapshot is taken only when none exists. Because cleanupPaint clears it on press,
		// dabs read pixels from before the stroke, not pixels the stroke has just written.
		if (clone_image == null) {
			// this is the clone image that gets copied FROM
			clone_image = ImageUtilities.checkoutImage(width, height, BufferedImage.TYPE_INT_ARGB,
											   true);
			Graphics2D g = (Graphics2D) clone_image.getGraphics();
			g.drawImage(source, 0, 0, null);
			g.dispose();
			ImageUtilities.prepImageForTiger(clone_image,false);
			// this is a scratch image the size of the clone brush
			clone_scratch = ImageUtilities.createBufferedImage( (int) strokeWidth, (int) strokeWidth,
					BufferedImage.TYPE_INT_ARGB, true);
			if (scratchImage != null) {
				ImageUtilities.prepImageForTiger(scratchImage, false);
			}
		}
		// Rebuilds the brush if it was flagged above, so the mask matches the strokeWidth used to
		// size clone_scratch.
		Brush q = getCurrentBrush();
	}

}
