/*
 * Paints brush or eraser dots onto an image for a PathPainter, building the brush from roaming
 * preferences and the frame's current paint. initPainter reads the current mode's type, size,
 * pressure, softness, 3D, color-cycle and mirror settings, compares them with the cached fields
 * and sets needToRebuildBrush. getCurrentBrush then recreates the factory brush, wraps it in a
 * CompositePressureBrush and, for non-color paint, builds a tiled texture scratch image. paintDot
 * stamps each dot either through the brush directly or by masking the aligned texture with the
 * brush image. The factory's refresh policy decides whether the brush is refreshed on every drag
 * dot or on mouse release.
 */
package com.t4l.ib.painttools;

import com.t4l.Tech4Learning;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.image.ImageUtilities;
import com.t4l.io.Tablet;
import com.t4l.math.LinearFunction;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.paint.AbstractBrushFactory;
import com.t4l.raster.paint.Brush;
import com.t4l.raster.paint.Brushes;
import com.t4l.raster.paint.CompositePressureBrush;
import com.t4l.raster.paint.DotLocation;
import com.t4l.swing.ScrollablePreview;
import com.t4l.util.PaintObservable;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

public class BrushPainter extends PathPainter {
	/**
	 * Mode values passed to the constructor; ERASER_MODE always erases, forces 3D off and disables
	 * mirroring.
	 */
	public static final int BRUSH_MODE = 0;
	public static final int ERASER_MODE = 1;
	
	// Brush and eraser preferences
	public static final String brush_type = "brush_type";
	public static final String brush_size = "brush_size";
	public static final String brush_softness = "brush_softness";
	public static final String brush_3D = "brush_3D";
	public static final String brush_colorcycle = "brush_colorcycle";
	public static final String brush_pressure = "brush_pressure";
	
	public static final String eraser_type = "eraser_type";
	public static final String eraser_size = "eraser_size";
	public static final String eraser_softness = "eraser_softness";
	public static final String eraser_pressure = "eraser_pressure";
	
	/**
	 * Mirror settings are read only in brush mode; eraser mode clears mirror and segments instead.
	 */
	public static final String brush_mirror = "brush mirror";
	public static final String brush_mirror_count = "brush mirror count";
	public static final String brush_mirror_horizontal = "brush mirror horizontal";
	
	/**
	 * Lower bound for stored sizes; a smaller preference, including the missing-value default of
	 * -1, is replaced and written back.
	 */
	private static final int MINIMUM_SIZE = 3;

	int CURRENT_MODE = BRUSH_MODE;
	boolean showingBrushShape = false;
	AbstractBrushFactory brushFactory = null;
	Paint currentBrushPaint = null;
	BufferedImage brushShape;
	Brush currentBrush = null;


	String currentBrushType = null;
	float strokeWidth = 20;
	float currentPressure = 1;
	float currentSoftness = 0;
	boolean currentColorCycle = false;
	boolean current3D = false;
	int currentCycle = 0;
	
	/**
	 * Set whenever a setting differs from the cached value; getCurrentBrush rebuilds only while
	 * this is set or no factory exists, then clears it.
	 */
	boolean needToRebuildBrush = false;

	public static final Cursor brushCursor = Tech4Learning 
			.createCursor("ib/resources/cursors/cursorPaintBrush.gif",
			new Point(1, 15), "Brush");

	public BrushPainter(ApplicationFrame frame, int mode) {
		super(frame,  new ScrollablePreview.WorkspaceMode[] { ImageBlenderPreview.BRUSH_MODE,
				ImageBlenderPreview.ERASER_MODE });
		
		CURRENT_MODE = mode;
	}
	
	private static final LinearFunction spacingFunction = new LinearFunction(0.01, 0.02, 1, 0.75);

	@Override
	public double getSpacing() {
		// Distance between painted dots; falls back to a value derived from softness and width.
		double spacing = -1;
		if (brushFactory != null)
			spacing = brushFactory.calculateSpacing();
		if (spacing <= 0)
			spacing = getBrushSpacing(currentSoftness, strokeWidth);
		return spacing;
	}
	
	/**
	 * Scales the softness-based factor by width, raises it to at least 2, then caps it at the
	 * floored width, so the cap wins for narrow brushes: a width of 1.5 first gives 2, then
	 * floor(1.5) = 1.
	 */
	public static double getBrushSpacing(double softness, double width) {
		double s = spacingFunction.evaluate(softness) * width;
		if (s < 2)
			s = 2;		// Don't even try to make spacing less than 2 pixels.
		
		// For small brushes, the sampling rate can exceed the width and yield an unsolid line.
		if (s > width)
			s = Math.floor(width);
		return s;
	}

	/**
	 * dotCount numbers each dot passed to the brush; the texture fields are filled by
	 * setup3DTexture and used only when the paint is a CachingTexturePaint.
	 */
	int dotCount = 0;
	BufferedImage texture_scratch;
	int textureWidth;
	int textureHeight;
	
	@Override
	public Rectangle2D paintDot(double x, double y, BufferedImage image, double dx, double dy, float pressure) {
		// Feeds the debug painting-interval metric, which does nothing unless its poll-interval
		// preference is positive.
		BrushMetric.ping();

		// brushFactory must already be set, as initPainter does on mouse press; drag-refresh
		// factories are refreshed on every dot, which also restarts the metric batch.
		if (brushFactory.getRefreshPolicy() == AbstractBrushFactory.RefreshPolicy.REFRESH_ON_MOUSE_DRAG) {
			refreshBrush();
		}
		
		Brush brush = getCurrentBrush();

		// Rounds non-negative coordinates to the nearest pixel and centers the stamp there, e.g. x
		// = 10.6 with a 7-wide brush gives centerX 11 and r.x 8.
		int centerX = (int)(x + 0.5);
		int centerY = (int)(y + 0.5);	
		int stampW = brush.getBrushSize().width;
		int stampH = brush.getBrushSize().height;
		Rectangle r = new Rectangle(centerX - stampW / 2, centerY - stampH / 2, stampW, stampH);
 		
		Graphics2D g = image.createGraphics();
		try {
			setQuality(g, 2);
			
			// Halve partial pressure; a negative pressure means full pressure, zero paints nothing.
			if (pressure > 0) {
				// A pressure of 0.8 becomes 0.4, while 0.95 and above is left unchanged.
				if (pressure < 0.95)
					pressure *= 0.5f;
			} else {
				if (pressure == 0)
					return null;
				pressure = 1.0f;
			}
	
			// Tablet.eraser switches to erasing even in brush mode; the chosen paint method and
			// composite rule are stored in the shared fields, DST_OUT removing destination alpha
			// and SRC_OVER laying paint on top.
			boolean isEraser = false;
			if (CURRENT_MODE == ERASER_MODE || Tablet.eraser) {
				isEraser = true;
				paintMethod = Painter.PaintMethod.ERASE;
				lastOverlayCompositeRule = AlphaComposite.DST_OUT;
	
			} else {	
				lastOverlayCompositeRule = AlphaComposite.SRC_OVER;
				paintMethod = Painter.PaintMethod.OVERLAY;
			}
	
			{
				int imageWidth = image.getWidth();
				int imageHeight = image.getHeight();
				// A stamp lying wholly outside the image paints nothing and returns null instead
				// of a dirty rectangle.
				if (r.x > imageWidth ||
						r.y > imageHeight ||
						r.x + r.width < 0 ||
						r.y + r.height < 0) {
						return null;
				}
	
				// Solid colors and every erase go through the brush's own paintDot, whose returned
				// rectangle becomes the result; the last DotLocation flag is true only when
				// erasing into an image other than scratchOverlay.
				if (currentBrushPaint instanceof Color || isEraser) {
					DotLocation loc = new DotLocation(centerX, centerY, ++dotCount, pressure,
							isEraser && image != scratchOverlay);
					
					Rectangle r2 = brush.paintDot(g, loc);
					r = r2;

				} else if (currentBrushPaint instanceof CachingTexturePaint) {
					// Textured paint: copy the tiled texture and mask it with the brush stamp.
					BufferedImage scratch = ImageUtilities.checkoutImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB, false);
					Graphics2D tempG =  scratch.createGraphics();
					tempG.setComposite(AlphaComposite.Clear);
					tempG.fillRect(0, 0, r.width, r.height);
					tempG.setComposite(AlphaComposite.SrcOver);
					
					// Align the texture to the image so repainting the same location gives the same result.
					int x2 = r.x  % textureWidth;
					int y2 = r.y  % textureHeight;
					
					int sx1 = x2,
						sy1 = y2,
						sx2 = sx1 + r.width,
						sy2 = sy1 + r.height,
						ox1 = 0,
						oy1 = 0;
					
					if (x2 < 0) {
						ox1 = -x2;
						sx1 = 0;
					}
				
					if (y2 < 0) {
						oy1 = -y2;
						sy1 = 0;
					}
					
					if (sx2 > imageWidth)
						sx2 = imageWidth;
					if (sy2 > imageHeight)
						sy2 = imageHeight;
					tempG.drawImage(texture_scratch, ox1, oy1, ox1 + sx2 - sx1, oy1 + sy2 - sy1, sx1, sy1, sx2, sy2, null);	
					// DstIn keeps the texture only where the brush image has alpha, so the stamp
					// takes the brush's shape.
					tempG.setComposite(AlphaComposite.DstIn);
					tempG.drawImage(brush.createImage(), 0, 0, null);
					tempG.dispose();
					
					g.drawImage(scratch, r.x, r.y, r.x + r.width, r.y + r.height, 0, 0, r.width, r.height, null);
					// Returns the borrowed scratch image to ImageUtilities once it has been copied
					// into the target.
					ImageUtilities.checkinImage(scratch);
				} else {
					throw new RuntimeException("Unexpected paint: " + currentBrushPaint.getClass().getName());
				}
			}
		} finally {
			g.dispose();
		}
		return r;
	}
	
	/**
	 * Tiles the tile over an r-sized area of g starting at 0,0, sampling at (r.x + x) mod tile
	 * width so tiles line up with image coordinates; each inner pass draws up to the tile edge,
	 * e.g. a 64-wide tile, r.x 0 and width 150 give runs of 64, 64 and 22.
	 */
	private void fill(Graphics2D g, BufferedImage tile, Rectangle r) {
		int x, y;
		
		int w = tile.getWidth();
		int h = tile.getHeight();
		int segmentWidth;
		int segmentHeight;
		for (y = 0; y < r.height; y += segmentHeight) {
			x = 0;
			int tileY = (r.y + y) % h;
			segmentHeight = h - tileY;
			if (y + segmentHeight > r.height)
				segmentHeight = r.height - y;
			for ( ; x < r.width; x += segmentWidth) {
				int tileX = (r.x + x) % w;
				segmentWidth = w - tileX;
				if (x + segmentWidth > r.width)
					segmentWidth = r.width - x;
				g.drawImage(tile, x, y, x + segmentWidth, y + segmentHeight, tileX, tileY, tileX + segmentWidth, tileY + segmentHeight, null);
			}
		}
	}
	
	@Override
	protected void doMousePressed(MouseEvent e) {
		// Re-reads preferences and rebuilds the brush if needed before the stroke starts, so
		// paintDot finds a factory.
		initPainter();
		super.doMousePressed(e);
	}
	
	@Override
	protected void doMouseReleased(MouseEvent e) {
		// Release-refresh factories are refreshed once per stroke, before the superclass handles
		// the release.
		if (brushFactory != null
				&& brushFactory.getRefreshPolicy() == AbstractBrushFactory.RefreshPolicy.REFRESH_ON_MOUSE_RELEASE) {
			refreshBrush();
		}
		super.doMouseReleased(e);
	}

	@Override
	public boolean isMirroring() {
		// Erasing never mirrors, whatever the mirror preference says.
		if (CURRENT_MODE == ERASER_MODE)
			return false;
		return super.isMirroring();
	}

	private VisualCanvas getCanvas() {
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		if (vcp != null)
			return vcp.getCanvas();
		return null;
	}
		
	/**
	 * Fills texture_scratch with tiled texture at least twice the texture and twice the stroke
	 * width in each dimension, capped at the canvas size, e.g. a 64-pixel texture and stroke 100
	 * on an 800-pixel canvas give 200. Without a canvas only the texture size is recorded and
	 * texture_scratch stays null.
	 */
	private void setup3DTexture() {
		if (!(currentBrushPaint instanceof CachingTexturePaint))
			throw new RuntimeException();
		
		CachingTexturePaint texturePaint = (CachingTexturePaint)currentBrushPaint;

		BufferedImage texture = texturePaint.getImage();
		textureWidth = texture.getWidth();
		textureHeight = texture.getHeight();
		
		int w, h;
		w = texture.getWidth() * 2;
		h = texture.getHeight() * 2;
		VisualCanvas canvas = getCanvas();
		if (canvas == null)
			return;
		// Don't use a scratch image that is too small.
		w = Math.max(w, (int)(strokeWidth * 2 + 0.49));
		h = Math.max(h, (int)(strokeWidth * 2 + 0.49));
		// Don't use a scratch image larger than the canvas.
		w = Math.min(w, canvas.getWidth());
		h = Math.min(h, canvas.getHeight());
		
		texture_scratch = ImageUtilities.checkoutImage(w, h,
				BufferedImage.TYPE_INT_ARGB, false);
		Graphics2D g2 = texture_scratch.createGraphics();
		g2.setComposite(AlphaComposite.Clear);

		g2.fillRect(0, 0, w, h);
		g2.setComposite(AlphaComposite.SrcOver);
		setQuality(g2, 2);
		fill(g2, texture, new Rectangle(0, 0, w, h));
		g2.dispose();
	}
	
	/**
	 * Refreshes the factory for the current type, falling back to the default brush, and forces an
	 * immediate rebuild; the metric batch is restarted so it does not span a refresh.
	 */
	private void refreshBrush() {
		BrushMetric.reset();
		
		Hashtable<String, AbstractBrushFactory> brushes = Brushes
				.getBrushes();
		brushFactory = brushes
		.get(currentBrushType);
		if (brushFactory == null) {
			currentBrushType = Brushes.DEFAULT_BRUSH;
			brushFactory = brushes
			.get(currentBrushType);
		}
		
		brushFactory.refresh();
		needToRebuildBrush = true;
		getCurrentBrush();
	}
	
	/**
	 * The pooled texture scratch is released first, and the old brush is disposed before its
	 * replacement is created, so each rebuild holds one of each.
	 */
	private Brush getCurrentBrush() {
		if (brushFactory == null || needToRebuildBrush) {
			// Release the previous texture scratch image.
			ImageUtilities.checkinImage(texture_scratch);
			texture_scratch = null;	
			Hashtable<String, AbstractBrushFactory> brushes = Brushes
					.getBrushes();
			brushFactory = brushes
					.get(currentBrushType);
			if (brushFactory == null) {
				currentBrushType = Brushes.DEFAULT_BRUSH;
				brushFactory = brushes
				.get(currentBrushType);
			}

			// Widths of 3 or less are raised to 3, matching MINIMUM_SIZE.
			if (strokeWidth <= 3) 
				strokeWidth = 3;
				
			if (brushFactory.hasSoftness()) {
				brushFactory.setSoftness(currentSoftness);
			}
			
			if (CURRENT_MODE == ERASER_MODE) {
				brushFactory.set3D(false);
			} else if (brushFactory.has3D()) {
				brushFactory.set3D(current3D);
				// A 3D brush is always built with softness 0, whatever the softness preference.
				if (current3D)
					brushFactory.setSoftness(0f);
			}
			
			Dimension brushSize = new Dimension((int) strokeWidth, (int) strokeWidth);
			
			if (currentBrush != null)
				currentBrush.dispose();
			
			Brush brush;
			// Texture paints build a black brush used only as an alpha mask; paintDot replaces its
			// color with the texture.
			if (currentBrushPaint instanceof Color) {
				brush = brushFactory.createBrush(brushSize, currentBrushPaint);
			} else {
				brush = brushFactory.createBrush(brushSize, Color.black);
				setup3DTexture();
			}

			currentBrush = new CompositePressureBrush(brush);
			needToRebuildBrush = false;
			
			// Keep the alternate cursor in sync with the brush size.
			if (isAltCursor())
				setCursor(getBrushShape());
		}

		return currentBrush;
	}

	@Override
	public Shape getBrushShape() {
		// Make sure the brush factory is in place; this may be called before painting occurs.
		initPainter();
		return brushFactory.getOutline(new Dimension((int) strokeWidth,
				(int) strokeWidth));
	}
	
	/**
	 * Depth counter for initPainter: getCurrentBrush can update the cursor through getBrushShape,
	 * which calls initPainter again and must return at once.
	 */
	private int initializing = 0;
	
	protected void initPainter() {
		// Guard against re-entrant calls; the brush is only rebuilt when settings change.
		if (initializing > 0)
			return;
		++initializing;

		try {
			String pcb = null;
			float psw = 0;
			float pcp = 0;
			float pcs = 0;
			// Cleared at the start of each call; any defaulted preference or changed value below
			// sets it again.
			needToRebuildBrush = false;
	
			if (CURRENT_MODE == BRUSH_MODE) {
				// Exceptions while reading preferences are swallowed, leaving later locals at
				// their initial null and 0 values.
				try {
					pcb = PreferenceManager.roaming.getString(brush_type,
							null);
					// Missing preferences are replaced by defaults and written back, so later
					// reads find them stored.
					if (pcb == null) {
						pcb = Brushes.DEFAULT_BRUSH;
						PreferenceManager.roaming.setString(brush_type, pcb);
						needToRebuildBrush = true;
					}
					psw = PreferenceManager.roaming.getFloat(brush_size, -1);
					if (psw < MINIMUM_SIZE) {
						psw = MINIMUM_SIZE;
						PreferenceManager.roaming.setFloat(brush_size, psw);
						needToRebuildBrush = true;
					}
					pcp = PreferenceManager.roaming.getFloat(brush_pressure,
							-1);
					if (pcp == -1) {
						pcp = 1.0f;
						PreferenceManager.roaming.setFloat(brush_pressure, pcp);
						needToRebuildBrush = true;
					}
					pcs = PreferenceManager.roaming.getFloat(brush_softness, -1);
					if (pcs == -1) {
						pcs = Brushes.DEFAULT_SOFTNESS;
						PreferenceManager.roaming
								.setFloat(brush_softness, pcs);
						needToRebuildBrush = true;
					}
					
					// Each flag is compared with the stored preference and updated only when
					// different.
					if (current3D != PreferenceManager.roaming.getBoolean(brush_3D, current3D)) {
						needToRebuildBrush = true;
						current3D = PreferenceManager.roaming.getBoolean(brush_3D, false);
					}
					
					// Color cycle counts as on when no preference is stored.
					if (currentColorCycle != PreferenceManager.roaming.getBoolean(brush_colorcycle, true)) {
						needToRebuildBrush = true;
						currentColorCycle = PreferenceManager.roaming.getBoolean(brush_colorcycle, true);
					}
					
					setMirroring(PreferenceManager.roaming.getBoolean(brush_mirror,
							false));
					setMirrorHorizontal(PreferenceManager.roaming.getBoolean(brush_mirror_horizontal,
							true));
					setSegments(PreferenceManager.roaming.getInt(brush_mirror_count,
							4));
					
				} catch (Exception e) {
				}
			} else if (CURRENT_MODE == ERASER_MODE) {
				try {
					pcb = PreferenceManager.roaming.getString(eraser_type,
							null);
					if (pcb == null) {
						pcb = Brushes.DEFAULT_BRUSH;
						PreferenceManager.roaming.setString(eraser_type,
								Brushes.DEFAULT_BRUSH);
						needToRebuildBrush = true;
					}
					psw = PreferenceManager.roaming.getFloat(eraser_size, -1);
					if (psw < MINIMUM_SIZE) {
						psw = MINIMUM_SIZE;
						PreferenceManager.roaming.setFloat(eraser_size, psw);
						needToRebuildBrush = true;
					}
					pcp = PreferenceManager.roaming.getFloat(eraser_pressure,
							-1);
					if (pcp == -1) {
						pcp = 1.0f;
						PreferenceManager.roaming.setFloat(eraser_pressure, pcp);
						needToRebuildBrush = true;
					}
					pcs = PreferenceManager.roaming.getFloat(eraser_softness,
							-1);
					if (pcs == -1) {
						pcs = Brushes.DEFAULT_SOFTNESS;
						PreferenceManager.roaming.setFloat(eraser_softness, pcs);
						needToRebuildBrush = true;
					}
					// Turn off mirroring, if it's on
					this.mirror = false;
					this.segments = 4;
				} catch (Exception e) {
				}
			}
	
			
			// A null pcb sets currentBrushType to null, which getCurrentBrush then resolves to the
			// default brush.
			if (currentBrushType == null || !(currentBrushType.equals(pcb))) {
				needToRebuildBrush = true;
				currentBrushType = pcb;
			}
			if (strokeWidth != psw) {
				needToRebuildBrush = true;
				strokeWidth = psw;
			}
			if (currentPressure != pcp) {
				needToRebuildBrush = true;
				currentPressure = pcp;
			}
			if (currentSoftness != pcs) {
				needToRebuildBrush = true;
				currentSoftness = pcs;
			}
			
			// Paint changes are detected with equals against the frame's PaintObservable, and a
			// new paint forces a rebuild.
			if (!PaintObservable.get(frame).getPaint().equals(currentBrushPaint)) {
				needToRebuildBrush = true;
				currentBrushPaint = PaintObservable.get(frame).getPaint();
			}
			// Rebuilds only if a flag was set above; otherwise the cached brush is kept.
			getCurrentBrush();
		} finally {
			--initializing;
		}
	}
}
