/*
 * Turns mouse drags into painted strokes on a VisualImage. doMousePressed locks the image, takes a
 * scratch copy plus an ARGB overlay and stamps the first dot. doMouseDragged feeds each pair of
 * screen points to paintPoints, which converts them to image-local coordinates, smooths them into
 * a quadratic curve and hands it to paintShape. paintShape repeats the shape for mirror or radial
 * symmetry and breaks it into cubic polynomial pieces; drawCubicCurve walks each piece and calls
 * paintDot2, which spaces out calls to the subclass's paintDot. paintingState, the scratch images,
 * the block area, lastTheta and the last painted point are shared across these calls, so a press
 * must come before drags, and doMouseReleased turns the result into an action and returns to IDLE.
 */
package com.t4l.ib.painttools;

import com.t4l.action.Action;
import com.t4l.action.NoChangeException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Guides;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.geom.RectangularBlockArea;
import com.t4l.image.ImageUtilities;
import com.t4l.io.Tablet;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ScrollablePreview;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.LayerImageAction;
import com.t4l.visual.action.ReplaceImageAction;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * An abstract class that is inherited by tools that perform painting by consuming a series of points from the mouse and producing a path
 * that is rendered.
 */

public abstract class PathPainter extends Painter {
  /**
   * Two-state guard: drags are only accepted in DRAGGING, which doMousePressed sets after a
   * successful start and doMouseReleased clears.
   */
  private enum PaintingState {
    IDLE, DRAGGING
  }

  // Draw a path to a Graphics2D by stamping an image down.
  public static final Rectangle2D drawSegment(Graphics2D g, BufferedImage image, double x1, double y1, double x2, double y2, Paint color, double spacing, boolean rotate, boolean splatter, boolean drawfirst) {
    // Rotation or random scatter need a transform for each stamp, so either flag routes to the
    // splatter variant; otherwise plain stamping along the line is used.
    if (splatter || rotate)
      return drawSegment_splatter(g, image, x1, y1, x2, y2, color, spacing, rotate, splatter, drawfirst);
    else
      return drawSegment_straight(g, image, x1, y1, x2, y2, color, spacing, drawfirst);
  }

  // Draws a straight path segment
  //
  private static final Rectangle2D drawSegment_straight(Graphics2D g, BufferedImage image, double x1, double y1, double x2, double y2, Paint color, double spacing, boolean drawfirst) {
    double dx = x2 - x1;
    double dy = y2 - y1;
    double distance = Math.sqrt(dx * dx + dy * dy);
    // A zero-length segment gets distance 1 so the slope division below gives 0 instead of NaN;
    // the loop then still runs at i = 0 and stamps the brush at the start point.
    if (distance == 0.0)
      distance = 1;

    double slopex = dx / distance;
    double slopey = dy / distance;

    int brushWidth = image.getWidth();
    int brushHeight = image.getHeight();
    // Half the brush size is subtracted from each path point so every stamp is centered on it.
    double brushWidthRadius = brushWidth * 0.5f;
    double brushHeightRadius = brushHeight * 0.5f;

    // If a paint is given, fill the segment's area with it using a fully transparent composite
    //

    if (color != null) {
    	// The fill rectangle spans both endpoints, padded by half a brush plus 2 pixels per side;
    	// e.g. x1 = 10, x2 = 50 with a 20-wide brush gives rx = (int)(10 - 10 - 2 + 0.5) = -1 and
    	// rw = (int)(40 + 20 + 4 + 0.5) = 64.
    	int rx = (int)(Math.min(x1,x2) - brushWidthRadius - 2 + 0.5);
    	int ry = (int)(Math.min(y1,y2) - brushHeightRadius - 2 + 0.5);
    	int rw = (int)(Math.abs(x1 - x2) + brushWidth + 4 + 0.5);
    	int rh = (int)(Math.abs(y1 - y2) + brushHeight + 4 + 0.5);

     	Color c = g.getColor();
    	Composite comp = g.getComposite();
    	// The paint is applied under SRC_OVER with alpha 0.0; the saved composite and color are
    	// put back afterwards so the stamps below use the caller's settings.
    	g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.0f) );
    	g.setPaint(color);
    	g.fillRect(rx,ry,rw,rh);

    	g.setComposite(comp);
    	g.setColor(c);
    }

    // A non-positive spacing would give a zero or negative stepSize and the loop would never
    // advance, so it is clamped to 2.5% of the brush width.
    if (spacing <= 0)
      spacing = 0.025; // Hold me to at least 2.5% spacing

    // Spacing is a fraction of the brush width: a 40-pixel brush with spacing 0.25 steps 10
    // pixels, so a 35-pixel segment stamps at i = 0, 10, 20 and 30.
    double stepSize = brushWidth * spacing;

    int px = -999;
    int py = -999;
    // tx, ty is the top-left corner of a brush centered on the start point; each stamp moves it
    // along the unit slope.
    int tx = (int) (x1 - brushWidthRadius + 0.5);
    int ty = (int) (y1 - brushHeightRadius + 0.5);
    for (double i = 0; i <= distance; i += stepSize) {
      // With drawfirst false, the stamp at i = 0 is skipped so a segment that continues another
      // one does not restamp the shared joint; the flag is then set so later steps draw.
      if (!drawfirst) {
        drawfirst = true;
        continue;
      }
      int dx1 = (int) (tx + i * slopex);
      int dy1 = (int) (ty + i * slopey);
      // Steps that land on the same integer position as the last stamp are skipped, which matters
      // when stepSize is below one pixel.
      if (dx1 != px || dy1 != py) {
        int dx2 = dx1 + brushWidth;
        int dy2 = dy1 + brushHeight;
        g.drawImage(image, dx1, dy1, dx2, dy2, 0, 0, brushWidth, brushHeight, null);
        px = dx1;
        py = dy1;
      }
    }

    // The returned rectangle covers both endpoints grown by half a brush per side; e.g. (10,10) to
    // (50,30) with a 20×20 brush gives x 0, y 0, width 60, height 40.
    double minX = x1;
    double minY = y1;
    double maxX = x1;
    double maxY = y1;
    if (maxX < x2) maxX = x2;
    if (maxY < y2) maxY = y2;
    if (minX > x2) minX = x2;
    if (minY > y2) minY = y2;

    return new Rectangle2D.Double(minX - brushWidthRadius, minY - brushHeightRadius, maxX - minX + brushWidth, maxY - minY + brushHeight);
  }

  // Draws a scatter segment (everything but a straight path)

  private static final Rectangle2D drawSegment_splatter(Graphics2D g, BufferedImage image, double x1, double y1, double x2, double y2, Paint color, double spacing, boolean rotate, boolean splatter, boolean drawfirst) {
    double dx = x2 - x1;
    double dy = y2 - y1;
    double distance = Math.sqrt(dx * dx + dy * dy);
    if (distance == 0)
      distance = 1;

    // Adding π/2 to the travel direction gives the perpendicular, which is the angle used when
    // rotate is set without splatter.
    double angle = Math.atan2(dy, dx) + (Math.PI / 2);

    double slopex = dx / distance;
    double slopey = dy / distance;

    int brushWidth = image.getWidth();
    int brushHeight = image.getHeight();
    double brushWidthRadius = brushWidth * 0.5f;
    double brushHeightRadius = brushHeight * 0.5f;

    // If a paint is given, fill the segment's area with it using a fully transparent composite
    //

    if (color != null) {
    	int rx = (int)(Math.min(x1,x2) - brushWidthRadius - 2 + 0.5);
    	int ry = (int)(Math.min(y1,y2) - brushHeightRadius - 2 + 0.5);
    	int rw = (int)(Math.abs(x1 - x2) + brushWidth + 4 + 0.5);
    	int rh = (int)(Math.abs(y1 - y2) + brushHeight + 4 + 0.5);

     	Color c = g.getColor();
    	Composite comp = g.getComposite();
    	g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.0f) );
    	g.setPaint(color);
    	g.fillRect(rx,ry,rw,rh);

    	g.setComposite(comp);
    	g.setColor(c);
    }

    if (spacing <= 0)
      spacing = 0.025; // Hold me to at least 2.5% spacing

    double stepSize = brushWidth * spacing;
    // The caller's transform is saved so each stamp's rotation is applied on top of it instead of
    // building up from stamp to stamp.
    AffineTransform base = g.getTransform();

    Rectangle2D effected = null;
    // Unlike the straight variant, drawfirst is not checked here, so every step stamps, including
    // i = 0.
    for (double i = 0; i <= distance; i += stepSize) {
      AffineTransform t = new AffineTransform();

      int dx1 = (int) (x1 + i * slopex - brushWidthRadius + 0.5);
      int dy1 = (int) (y1 + i * slopey - brushHeightRadius + 0.5);

      if (rotate && !splatter) {
        // The rotation pivot is the path point, which is the stamp's center, so the brush turns in
        // place.
        t.rotate(angle, x1 + i * slopex, y1 + i * slopey);
      }

      if (splatter) {
        // randomly rotate and shuffle this dot

        if (rotate) {
          // In splatter mode each stamp gets its own random angle in [0, 6.28), replacing the
          // perpendicular angle.
          angle = Math.random() * 6.28;
          t.rotate(angle, x1 + i * slopex, y1 + i * slopey);
        }

        // Random jitter shifts each stamp by up to half the brush size in each direction.
        dx1 += Math.random() * brushWidth - brushWidthRadius;
        dy1 += Math.random() * brushHeight - brushHeightRadius;

      }

      int dx2 = dx1 + brushWidth;
      int dy2 = dy1 + brushHeight;
      // Resetting to base before adding t keeps each stamp's rotation independent of the previous
      // one.
      g.setTransform(base);
      g.transform(t);
      g.drawImage(image, dx1, dy1, dx2, dy2, 0, 0, brushWidth, brushHeight, null);

      // Transform the affected rectangle
      Rectangle2D r = new Rectangle2D.Double(dx1, dy1, dx2 - dx1, dy2 - dy1);
      // The affected area is the union of every stamp rectangle after its rotation, so rotated
      // corners are included.
      if (effected == null)
        effected = AffineTransformUtils.transform(t, r);
      else
        effected.add(AffineTransformUtils.transform(t, r));

      // Reset the angle
      if (rotate) {
        // The rotation of t has no effect on g; the setTransform(base) that follows is what
        // restores the caller's transform after a rotated stamp.
        t.rotate(-angle, x1 + i * slopex, y1 + i * slopey);
        g.setTransform(base);
      }

    }
    return effected;
  }

  /**
   * paintPoints reuses these for every drag segment instead of allocating a shape for each mouse
   * event.
   */
  private final Line2D line = new Line2D.Float(); // scratch shapes
  private final QuadCurve2D quad = new QuadCurve2D.Float();

  /**
   * Extra transform applied under every mirror or rotated copy in paintShape; when null the
   * identity is used.
   */
  private AffineTransform transform;

  protected boolean mirror = false; // mirror mouse movements
  /**
   * Read only when mirror is true: 2 gives one reflected copy, any other value gives that many
   * rotated copies.
   */
  protected int segments = 4; // number of radial segments if mirror is enabled
  protected boolean mirror_horizontal = true; // mirror horizontally (vertically if false)

  protected PaintingState paintingState = PaintingState.IDLE; // painting

  /**
   * prevX/prevY are screen coordinates of the previous mouse event; the next drag paints from this
   * point.
   */
  int prevX; // previous input event x
  int prevY; // previous input event y
  /**
   * initX/initY are image-local coordinates of the stroke start, the default center for reflection
   * and rotation in paintShape.
   */
  int initX; // init event x (for symmetrical mirroring)
  int initY; // init event y (for symmetrical mirroring)

  /**
   * Far-off starting value so the first dot of a stroke is always farther than the spacing and
   * gets painted; doMouseReleased resets it.
   */
  private double lastPaintedX = -9999; //previous painted x
  private double lastPaintedY = -9999; //previous painted y
  /**
   * Direction at the end of the last painted segment; NaN means there is none, so paintPoints
   * draws a straight line instead of a curve.
   */
  private double lastTheta = Double.NaN; // stroke smoothing

  /**
   * Reflection matrices (x to -x, y to -y); paintShape places them between two translations to
   * flip about a center line.
   */
  private static AffineTransform HORIZONTAL_FLIP = new AffineTransform(-1, 0, 0, 1, 0, 0);
  private static AffineTransform VERTICAL_FLIP = new AffineTransform(1, 0, 0, -1, 0, 0);

  /**
   * Canvas modes in which this tool sets the cursor; refreshCursor does nothing in any other mode.
   */
  ScrollablePreview.WorkspaceMode[] vcpModes;

  public PathPainter(ApplicationFrame frame, ScrollablePreview.WorkspaceMode[] vcpModes) {
    super(frame);
    this.vcpModes = vcpModes;
    
    // Re-evaluates the cursor whenever the frame window is activated, so it matches the current
    // canvas mode.
    frame.addWindowListener(new WindowAdapter(){
    	@Override
    	public void windowActivated(WindowEvent e) {
    	  refreshCursor();
    	}
    });
  }
  
  
  @Override
  protected void doMouseDragged(MouseEvent e) {
    if (e.isConsumed())
      return; // make sure we don't process a mouse event we've already handled
    // vi is the image chosen in doMousePressed; without it there is nothing to paint.
    if (vi == null)
      return;

    // Drags that arrive without a successful press, for example after lock acquisition failed, are
    // ignored.
    if (paintingState != PaintingState.DRAGGING) {
      System.out.println("PathPainter:: mouse dragged - not drawing");
      return;
    }

    int x = e.getX();
    int y = e.getY();

    // Paints from the previous event's point to this one, then moves prevX/prevY forward so
    // consecutive drags form one unbroken chain.
    paintPoints(prevX, prevY, x, y);

    prevX = x;
    prevY = y;
  }

  
  /**
   * Paints one drag segment between two screen points into whichever scratch buffers the paint
   * method targets, and repaints the touched screen area.
   */
  private void paintPoints(int x1, int y1, int x2, int y2) {
    VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
    if (vcp == null)
      return;
    Rectangle2D vib = vi.getBounds();

    // Screen points are mapped to canvas coordinates, then the image bounds origin is subtracted
    // so the points are relative to the image's top-left corner, as the scratch images expect.
    Point2D p1 = vcp.transformToAbstract(new Point2D.Double(x1, y1));
    Point2D p2 = vcp.transformToAbstract(new Point2D.Double(x2, y2));
    double p1x = p1.getX() - vib.getX();
    double p1y = p1.getY() - vib.getY();
    double p2x = p2.getX() - vib.getX();
    double p2y = p2.getY() - vib.getY();

    Rectangle2D dirty = null;
    Shape shape = line;

    // Smooth the stroke with a quadratic curve that continues the previous direction
    if (!Double.isNaN(lastTheta)) {
      shape = quad;
      double distance2 = p1.distance(p2.getX(), p2.getY());

      // The control point sits 1/3.25 of the chord length from p1 along lastTheta, so the curve
      // leaves p1 in the direction the previous segment ended; e.g. lastTheta 0, p1 (0,0), p2
      // (0,13) gives control (4,0).
      double controlX = p1x + (distance2 * Math.cos(lastTheta) / 3.25);
      double controlY = p1y + (distance2 * Math.sin(lastTheta) / 3.25);
      quad.setCurve(p1x, p1y, controlX, controlY, p2x, p2y);

      // With B(t) = a t² + b t + p1, the tangent at t = 1 is 2a + b; its angle becomes lastTheta
      // for the next segment.
      double ay = p1y - 2 * controlY + p2y;
      double by = -2 * p1y + 2 * controlY;
      double ax = p1x - 2 * controlX + p2x;
      double bx = -2 * p1x + 2 * controlX;

      lastTheta = Math.atan2(2 * ay + by, 2 * ax + bx);
    } else {
      line.setLine(p1x, p1y, p2x, p2y);
      // The first segment of a stroke is a straight line, and its direction seeds the smoothing
      // for the next one.
      lastTheta = Math.atan2(p2y - p1y, p2x - p1x);
    }

    // Different paint modes.
    if (paintMethod.equals(PaintMethod.OVERLAY)) {
      dirty = paintShape(shape, scratchOverlay);
    } else if (paintMethod.equals(PaintMethod.ERASE)) {
      dirty = paintShape(shape, scratchOverlay);
      paintShape(shape, scratchImage);
    } else if (paintMethod.equals(PaintMethod.FILTER)) {
      dirty = paintShape(shape, scratchImage);
    } else {
      throw new IllegalStateException("paintMethod = " + paintMethod);
    }

    if (dirty != null) {
      // The painted area is mapped to screen space and only that region is repainted; sync flushes
      // pending drawing so the stroke shows while dragging.
      dirty = vcp.transformToScreen(dirty);
      vcp.getContentPanel().repaint(dirty.getBounds());
      // force update
      Toolkit.getDefaultToolkit().sync();
    }
  }

  /**
   * Clears smoothing state at the end of a stroke; does nothing when no image or scratch copy is
   * active.
   */
  private void cleanupPaint() {
    if (vi == null || scratchImage == null)
      return;

    // Clearing lastTheta makes the next stroke start with a straight segment instead of curving
    // from this stroke's final direction.
    lastTheta = Double.NaN;

  }

  VisualComponentControls controls = new PainterComponentControls(this);
  @Override
  public VisualComponentControls getVisualComponentControls() {
    return controls;
  }

  @Override
  protected void doMouseReleased(MouseEvent e) {
    // Synchronizing on this serializes the end of a stroke with doMousePressed, which locks the
    // same object.
    synchronized (this) {
      // Reset first so the next stroke's first dot is not suppressed by the spacing check, even if
      // this method returns early below.
      lastPaintedX = lastPaintedY = -9999;
      cleanupPaint();

      if (vi == null)
        return;

      String actionID = null;
      Action action = null;
      if (scratchImage != null) {
        try {
          // FILTER strokes edited the scratch image directly, so the whole image rectangle is
          // replaced; other methods layer the overlay onto the image, limited to the block area
          // returned by compactToSize(50), with lastOverlayCompositeRule.
          if (paintMethod.equals(PaintMethod.FILTER)) {
            Rectangle r = new Rectangle(0, 0, scratchImage.getWidth(), scratchImage.getHeight());
            action = new ReplaceImageAction(frame.getDocumentEditor().getActionManager().newActionContext(), vi, scratchImage, r, r);
          } else {
            action = new LayerImageAction(frame.getDocumentEditor().getActionManager().newActionContext(), vi, scratchOverlay,  scratchBlockArea.compactToSize(50), lastOverlayCompositeRule);
          }

          // record the overlay
          scratchLayers.addLayer(new ScratchLayers.ScratchPaintingLayer(vi, action.getActionID(), transactionID, getLockingProperty(transactionID), scratchImage, scratchOverlay, lastOverlayCompositeRule));
          // The scratch layer is recorded under the action's ID and this stroke's lock property
          // before the action is performed.
          frame.getActionManager().perform(action);
        } catch (NoChangeException noChange) {
          System.out.println("PathPainter:: no change");
          // don't actually need to do anything here
        } catch (Exception ex) {
          ex.printStackTrace();
        } finally {
          // Runs whenever a scratch image existed: drops the scratch buffers, clears the
          // transaction and returns to IDLE so the next press can start a stroke.
          scratchImage = null;
          scratchOverlay = null;
          scratchBlockArea = null;
          transactionID = -1;
          paintingState = PaintingState.IDLE; // ready for the next stroke
        }
      }

    }
  }


  @Override
  protected void doMouseEntered(MouseEvent e) {
    super.doMouseEntered(e);
    refreshCursor();
  }
  
  @Override
  protected void doMouseMoved(MouseEvent e) {
    super.doMouseMoved(e);
    refreshCursor();
  }

  /**
   * Chooses between the brush-outline cursor and the default cursor, but only while the canvas is
   * in one of the configured modes.
   */
  protected void refreshCursor() {
    VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
    if (vcp == null) return;
    
    boolean passed = false;
    // Stops at the first configured mode equal to the panel's current mode.
    for (int index=0; index<vcpModes.length && !passed; index++) if (vcpModes[index]==vcp.getMode()) passed=true;
    if (!passed) return;
    
    if (isAltCursor()) {
      setCursor(getBrushShape());
    } else {
    	setCursor(getDefaultCursor());
    }
  }
  
  protected Cursor getDefaultCursor() {
	    // A preference value of 0 asks for the canvas panel's cursor for its current mode; any
	    // other value, including the default 2, or a missing mode cursor falls back to a
	    // crosshair.
	    int pref = PreferenceManager.roaming.getInt("cursors.key", 2);
	    
		if (pref == 0) {
		    	VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		    	if (vcp != null) {
		    		Cursor c=vcp.getCursorForMode(vcp.getMode());
		    		if (c!=null) return c;
		    	}
		}
		
		return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
  }

  /** Starts a new painting stroke */
  @Override
  protected void doMousePressed(MouseEvent e) {
    // Quick check outside the lock, so a repeated press during a drag returns without blocking;
    // the state is checked again inside the lock.
    if (paintingState == PaintingState.DRAGGING) {
      System.out.println("PathPainter:: mouse pressed - already dragging");
      return;
    }

    synchronized (this) {
      if (paintingState != PaintingState.IDLE) {
        System.out.println("PathPainter:: wrong mouse state: " + paintingState);
        return;
      }

      // Only VisualImage targets can be painted; for any other target nothing happens and the
      // state stays IDLE.
      VisualMember m = getTargetMember();
      if (m instanceof VisualImage) {
        vi = (VisualImage) m;

        //--- Acquire locks
        transactionID = Action.ActionIDGenerator.nextLong();
        // Locks are taken on the image under a property built from the new transaction ID; if they
        // can't be had, the press is abandoned in IDLE, so the following drags are ignored.
        boolean acquired = getVCP().getActionManager().acquireLocks(transactionID, DocumentNodeLock.lockProperties(getLockingProperty(transactionID), vi));
        if (!acquired)
          return;

        // Get a copy of the image
        scratchImage = scratchLayers.getScratchImage(vi);

        // Get a painting copy of the image
        scratchOverlay = ImageUtilities.checkoutImage(scratchImage.getWidth(), scratchImage.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
        // Collects the bounds of every painted dot (see paintDot2) so the release can limit the
        // layer action to the painted region.
        scratchBlockArea = new RectangularBlockArea();

        ImageUtilities.prepImageForTiger(scratchImage,false);

        // prevX/prevY stay in screen coordinates for paintPoints, while initX/initY are converted
        // to image-local coordinates for the mirror center.
        prevX = e.getX();
        prevY = e.getY();

        Rectangle2D vib = vi.getBounds();
        VisualCanvasPanel vcp = getVCP();
        Point2D p2 = vcp.transformToAbstract(new Point2D.Double(prevX, prevY));
        double p2x = p2.getX() - vib.getX();
        double p2y = p2.getY() - vib.getY();
        initX = (int) p2x;
        initY = (int) p2y;

        // A zero-length line places a dot at the press point so a click without a drag still
        // paints; its coefficients are all constant, so drawCubicCurve stamps it only once.
        Rectangle2D dirty = paintShape(new Line2D.Double(p2x, p2y, p2x, p2y), scratchOverlay);
        dirty = paintShape(new Line2D.Double(p2x, p2y, p2x, p2y), scratchImage);

        // Only the second paintShape result decides what is repainted.
        if (dirty != null) {
          dirty = vcp.transformToScreen(dirty);
          vcp.getContentPanel().repaint(dirty.getBounds());
          // force update
          Toolkit.getDefaultToolkit().sync();
        }

        // allow dragging until state is reset
        paintingState = PaintingState.DRAGGING;
      }
    }

  }
  
  /** Returns a lock property string based on the specified transactionID */
  protected String getLockingProperty(long transactionID) {
    // e.g. transaction 42 gives "paint42"; the same string is used for the lock request in
    // doMousePressed and for the scratch layer recorded at release.
    return "paint" + transactionID;
  }

  // /////////////////////////////////////////////////////////////////////////////
  // The following properties all deal with getting and setting the mirroring
  // and mirroring settings
  // /////////////////////////////////////////////////////////////////////////////

  public boolean isMirroring() {
    return mirror;
  }

  public void setMirroring(boolean b) {
    mirror = b;
  }

  public boolean isMirrorHorizontal() {
    return mirror_horizontal;
  }
  public void setMirrorHorizontal(boolean mirror_horizontal) {
    this.mirror_horizontal = mirror_horizontal;
  }

  public void setSegments(int i) {
    segments = i;
  }
  
  public int getSegments() {
      return segments;
  }
  
  // /////////////////////////////////////////////////////////////////////////////
  // Abstract methods that needs to be implemented for each specific painter tool
  // /////////////////////////////////////////////////////////////////////////////
  public abstract Rectangle2D paintDot(double x, double y, BufferedImage dest, double dx, double dy, float pressure);

  // /////////////////////////////////////////////////////////////////////////////
  // Helpers for painting dots and shapes.
  // /////////////////////////////////////////////////////////////////////////////

  // Paints a dot only if it is further than the spacing from the last painted dot
  private Rectangle2D paintDot2(double x, double y, BufferedImage dest, double dx, double dy, float pressure) {
    // Squared distances are compared to avoid a square root: with spacing 3, a dot 2 pixels away
    // (4 < 9) is skipped, while one 4 pixels away (16 > 9) is painted and becomes the new
    // reference point.
    double deltaX = lastPaintedX - x;
    double deltaY = lastPaintedY - y;
    deltaX *= deltaX;
    deltaY *= deltaY;
    double spacing = getSpacing();
    spacing *= spacing;
    if (deltaX + deltaY > spacing) {
      lastPaintedX = x;
      lastPaintedY = y;
      // The bounds of each painted dot also go into scratchBlockArea, which only exists between
      // press and release, so this must run during a stroke.
      Rectangle2D dirty = paintDot(x, y, dest, dx, dy, pressure);
      if (dirty != null) {
      scratchBlockArea.add(dirty.getBounds());
      }
      return dirty;
    }
    return null;
  }

  /** Returns the shape used as the brush cursor. */
  public abstract Shape getBrushShape();

  /**
   * Minimum distance in image pixels between painted dots, as used by paintDot2.
   */
  public abstract double getSpacing();


  /**
   * Every shape is reduced to power-form cubics x(t) = ax t³ + bx t² + cx t + dx (and likewise for
   * y) over t in [0,1], after applying t when it is given; each goes to drawCubicCurve, and the
   * union of their painted areas is returned, or null if nothing was painted.
   */
  protected Rectangle2D paintShape(Shape s, BufferedImage dest, AffineTransform t, float pressure) {
    Rectangle2D returnVal = null;
    if (s instanceof CubicCurve2D) {
      double[] d = new double[8];
      CubicCurve2D c = (CubicCurve2D) s;
      d[0] = c.getX1();
      d[1] = c.getY1();
      d[2] = c.getCtrlX1();
      d[3] = c.getCtrlY1();
      d[4] = c.getCtrlX2();
      d[5] = c.getCtrlY2();
      d[6] = c.getX2();
      d[7] = c.getY2();
      if (t != null) t.transform(d, 0, d, 0, 4);
      // Converts control points P0..P3 to power form: a = -P0 + 3P1 - 3P2 + P3, b = 3P0 - 6P1 +
      // 3P2, c = -3P0 + 3P1, d = P0.
      double ay =   -d[1] + 3*d[3] - 3*d[5] + d[7];
      double by =  3*d[1] - 6*d[3] + 3*d[5];
      double cy = -3*d[1] + 3*d[3];
      double dy =    d[1];
      double ax =   -d[0] + 3*d[2] - 3*d[4] + d[6];
      double bx =  3*d[0] - 6*d[2] + 3*d[4];
      double cx = -3*d[0] + 3*d[2];
      double dx =    d[0];
      returnVal = drawCubicCurve(dest, ax, bx, cx, dx, ay, by, cy, dy, pressure);
    } else if (s instanceof QuadCurve2D) {
      double[] d = new double[6];
      QuadCurve2D q = (QuadCurve2D) s;
      d[0] = q.getX1();
      d[1] = q.getY1();
      d[2] = q.getCtrlX();
      d[3] = q.getCtrlY();
      d[4] = q.getX2();
      d[5] = q.getY2();
      if (t != null) t.transform(d, 0, d, 0, 3);
      // A quadratic with P0, C, P2 gives a = P0 - 2C + P2, b = -2P0 + 2C, c = P0; these go in the
      // t², t and constant slots with a zero cubic term.
      double ay =    d[1] - 2*d[3] + d[5];
      double by = -2*d[1] + 2*d[3];
      double cy =    d[1];
      double ax =    d[0] - 2*d[2] + d[4];
      double bx = -2*d[0] + 2*d[2];
      double cx =    d[0];
      returnVal = drawCubicCurve(dest, 0, ax, bx, cx, 0, ay, by, cy, pressure);
    } else if (s instanceof Line2D) {
      double[] d = new double[4];
      Line2D l = (Line2D) s;
      d[0] = l.getX1();
      d[1] = l.getY1();
      d[2] = l.getX2();
      d[3] = l.getY2();
      if (t != null) t.transform(d, 0, d, 0, 2);
      // A line becomes x(t) = x1 + (x2 - x1)t; a zero-length line has all non-constant terms zero.
      returnVal = drawCubicCurve(dest, 0, 0, d[2]-d[0], d[0], 0, 0, d[3]-d[1], d[1], pressure);
    } else {
      double[] d = new double[6];
      // The path iterator applies t itself; lastX/lastY track the current pen point because each
      // segment supplies only its control and end points, and SEG_CLOSE segments draw nothing.
      PathIterator p = s.getPathIterator(t);
      double lastX = 0, lastY = 0;
      Rectangle2D r = null;
      boolean hadMoveTo = false;
      while (!p.isDone()) {
        int k = p.currentSegment(d);
        if (k == PathIterator.SEG_MOVETO) {
          lastX = d[0]; lastY = d[1];
          hadMoveTo = true;
        } else if (k == PathIterator.SEG_LINETO) {
          r = drawCubicCurve(dest, 0,0, d[0]-lastX, lastX, 0,0, d[1]-lastY, lastY, pressure);
          lastX = d[0]; lastY = d[1];
        } else if (k == PathIterator.SEG_QUADTO) {
          double ay =   lastY - 2*d[1] + d[3];
          double by =  -2*lastY + 2*d[1];
          double cy =    lastY;
          double ax =   lastX - 2*d[0] + d[2];
          double bx =  -2*lastX + 2*d[0];
          double cx =    lastX;
          r = drawCubicCurve(dest, 0, ax, bx, cx, 0, ay, by, cy, pressure);
          lastX = d[2]; lastY = d[3];
        } else if (k == PathIterator.SEG_CUBICTO) {
          double ay =   -lastY + 3*d[1] - 3*d[3] + d[5];
          double by =  3*lastY - 6*d[1] + 3*d[3];
          double cy = -3*lastY + 3*d[1];
          double dy =    lastY;
          double ax =   -lastX + 3*d[0] - 3*d[2] + d[4];
          double bx =  3*lastX - 6*d[0] + 3*d[2];
          double cx = -3*lastX + 3*d[0];
          double dx =    lastX;
          r = drawCubicCurve(dest, ax, bx, cx, dx, ay, by, cy, dy, pressure);
          lastX = d[4]; lastY = d[5];
        }
        // r keeps its previous value after a MOVETO or CLOSE segment, so the same area may be
        // added again, which leaves the union unchanged.
        if (r != null) 
          if (returnVal == null) {
            returnVal = r;
          } else {
            returnVal.add(r);
          }
        p.next();
      }

      // if there were no draw operations and a move, always draw at least the
      // 'move-to' node so single clicks still paint
      if ((returnVal == null) && (hadMoveTo)) {
        returnVal = drawCubicCurve (dest, 0,0,0, lastX, 0,0,0, lastY, pressure);
      }
    }

    return returnVal;
  }
  /**
   * Walks the cubic from t = 0 to 1 so that successive samples are just over one pixel apart,
   * stamps each through paintDot2 with the negated tangent as direction, and returns the union of
   * painted dot areas, or null if none were painted.
   */
  private Rectangle2D drawCubicCurve(BufferedImage dest, double ax, double bx, double cx, double dx, double ay, double by, double cy, double dy, float pressure) {
    // Find the extremes of the curve.
    double minX = dx;
    double maxX = dx;
    double minY = dy;
    double maxY = dy;

    // The value at t = 1 is the sum of all coefficients; extremes lie at the endpoints or where
    // the derivative is zero.
    double x = ax + bx + cx + dx;
    if (x < minX) {
      minX = x;
    } else if (x > maxX) {
      maxX = x;
    }

    if (ax == 0) {
      if (bx != 0) {
        // If the first derivative is zero, then I have an extreme point
        double t = (-cx)/(2*bx);
        // For bx t² + cx t + dx the derivative 2bx t + cx is zero at t = -cx / (2bx).
        x = (bx*t + cx)*t + dx;
        if (x < minX) {
          minX = x;
        } else if (x > maxX) {
          maxX = x;
        }
      }
    } else {
      // The first derivative might have roots (if the discriminant is
      // positive) and those are extremes
      double det = 4*bx*bx - 12*ax*cx;
      if (det > 0.0) {
        det = Math.sqrt(det);
        // Roots of the derivative 3a t² + 2b t + c are (-2b ± sqrt(4b² - 12ac)) / (6a).
        double t = (-2*bx + det) / (6*ax);
        x = ((ax*t + bx)*t + cx)*t + dx;
        if (x < minX) {
          minX = x;
        } else if (x > maxX) {
          maxX = x;
        }

        t = (-2*bx - det) / (6*ax);
        x = ((ax*t + bx)*t + cx)*t + dx;
        if (x < minX) {
          minX = x;
        } else if (x > maxX) {
          maxX = x;
        }
      }
    }

    double y = ay + by + cy + dy;
    if (y < minY) {
      minY = y;
    } else if (y > maxY) {
      maxY = y;
    }

    if (ay == 0) {
      if (by != 0) {
        double t = (-cy)/(2*by);
        y = (by*t + cy)*t + dy;
        if (y < minY) {
          minY = y;
        } else if (y > maxY) {
          maxY = y;
        }
      }
    } else {
      double det = 4*by*by - 12*ay*cy;
      if (det > 0.0) {
        det = Math.sqrt(det);
        double t = (-2*by + det) / (6*ay);
        x = ((ay*t + by)*t + cy)*t + dy;
        if (y < minY) {
          minY = y;
        } else if (y > maxY) {
          maxY = y;
        }

        t = (-2*by - det) / (6*ay);
        x = ((ay*t + by)*t + cy)*t + dy;
        if (y < minY) {
          minY = y;
        } else if (y > maxY) {
          maxY = y;
        }
      }
    }

    Rectangle2D dirty = new Rectangle2D.Double(minX, minY, maxX-minX, maxY-minY);

    // Compared against squared distances: the bisection stops once the squared step is in (1,
    // 1.01), so each step is just over one pixel.
    double spacing = 1;
    double t = 0.0;
    x = dx;
    y = dy;

    int px = -9999;
    int py = -9999;

    // The returned area starts empty and grows only with dots that paintDot2 actually paints.
    dirty = null;
    // When all non-constant coefficients are zero the curve is a single point and the bisection
    // could never move, so it is stamped once and the loop exits.
    boolean stampOnce = (ax == 0) && (bx == 0) && (cx == 0) &&
                        (ay == 0) && (by == 0) && (cy == 0);
    while (t < 1.0) {
      // Rounded pixel of the current sample; a stamp is tried only when it differs from the
      // previous one.
      int dx1 = (int)(x + 0.5);
      int dy1 = (int)(y + 0.5);

      if (dx1 != px || dy1 != py) {
        // The tangent (3a t² + 2b t + c) is passed negated as the dot's direction.
        Rectangle2D r2 = paintDot2(x, y, dest,-(3*ax*t*t + 2*bx*t + cx),  -(3*ay*t*t + 2*by*t + cy), pressure);
        if (r2 != null) {
          if (dirty == null) {
            dirty = r2;
          } else {
            dirty.add(r2);
          }
        }

        if (stampOnce) {
          // the curve is a single point: stamp it once
          t = 2.0;
        }

        px = dx1;
        py = dy1;
      }

      if (t < 1.0) {
        // Bisect for the next t whose point lies just past the spacing
        double distance = 9999.0;
        // The search window starts at [t, t + 0.05]: a midpoint still too close slides the window
        // forward, one too far pulls maxT back; e.g. for x(t) = 100t from t = 0, midpoints 0.025
        // (2.5 px) and 0.0125 (1.25 px) are too far, and 0.00625 (0.625 px) is too close.
        double minT = t;
        double maxT = t + 0.05;
        double x2 = x;
        double y2 = y;

        while (!(((distance - spacing) > 0.0) && ((distance-spacing < 0.01)))) {
          t = (minT + maxT) / 2;
          x = ((ax*t + bx)*t + cx)*t + dx;
          y = ((ay*t + by)*t + cy)*t + dy;

          double dx2 = x - x2;
          double dy2 = y - y2;
          distance = (dx2*dx2 + dy2*dy2);

          if (distance < spacing) {
            dx2 = maxT-minT;
            minT = t;
            maxT += dx2;
          } else {
            maxT = t;
          }
        }
      }
    }

    // After the loop the exact end point at t = 1 is stamped unless it rounds to the last stamped
    // pixel, so the curve always reaches its end.
    x = ax + bx + cx + dx;
    y = ay + by + cy + dy;

    int dx1 = (int)(x + 0.5);
    int dy1 = (int)(y + 0.5);

    if (dx1 != px || dy1 != py) {
      Rectangle2D r2 = paintDot2(x, y, dest, -(3*ax + 2*bx + cx), -(3*ay + 2*by + cy), pressure);
      if (r2 != null) {
        if (dirty == null) {
          dirty = r2;
        } else {
          dirty.add(r2);
        }
      }
    }

    return dirty;
  }


  /** Paints a line segment */
  private Rectangle2D drawLine(BufferedImage dest, double x1, double y1, double x2, double y2) {
    // Tablet pressure is read once per line and used for every dot.
    float pressure = Tablet.getTabletPressure();
  
    double dx = x2 - x1;
    double dy = y2 - y1;
    double distance = Math.sqrt(dx * dx + dy * dy);
    if (distance == 0.0) distance = 1;
  
    double slopex = dx / distance;
    double slopey = dy / distance;
    double stepSize = 1.0;
  
    double minX = x1;
    double minY = y1;
    double maxX = x1;
    double maxY = y1;
    if (maxX < x2) x2 = maxX;
    if (maxY < y2) y2 = maxY;
    if (minX > x2) x2 = minX;
    if (minY > y2) y2 = minY;
  
    Rectangle2D dirty = new Rectangle2D.Double(minX, minY, maxX-minX, maxY-minY);
  
    // Samples the line at one-pixel steps from the rounded start point, sends each new integer
    // pixel to paintDot2, and grows the rectangle with every dot painted.
    int tx = (int)(x1 + 0.5);
    int ty = (int)(y1 + 0.5);
    int px = -999;
    int py = -999;
    for (double i = 0; i <= distance; i += stepSize) {
      int dx1 = (int) (tx + i * slopex);
      int dy1 = (int) (ty + i * slopey);
      if (dx1 != px || dy1 != py) {
        Rectangle2D r = paintDot2(dx1, dy1, dest, dx1, dy1, pressure);
        if (r != null) dirty.add(r);
        px = dx1; py = dy1;
      }
    }
    return dirty;
  }
  
  
  public Rectangle2D paintShape(Shape s, BufferedImage dest) {
    // Pressure read once here applies to every copy and every dot of this shape.
    float pressure = Tablet.getTabletPressure();

    VisualCanvasPanel vcp = getVCP();
    if (vcp == null)
      return null;

    Rectangle2D dirty = null;
    // Without mirroring, the rotation branch below runs with one copy at angle 0, which paints the
    // shape once under the base transform.
    int realSegments = segments;
    if (!isMirroring())
      realSegments = 1;

    // Two segments means a reflection rather than a 180° rotation: the shape is painted as-is and
    // then again through flip.
    if (realSegments == 2) {
      dirty = paintShape(s, dest, null, pressure);

      AffineTransform flip;
      if (transform!=null) {
    	  flip = new AffineTransform(transform);
      } else {
    	  flip = new AffineTransform();
      }

      VisualCanvas vc = vcp.getCanvas(); 
      Guides guides = (vc == null) ? null : vc.getGuides();

      // Reflects about the line x = centerX by translating, negating x and translating back; e.g.
      // centerX 100 maps x 130 to 70. A single vertical guide replaces the stroke start as the
      // center.
      if (mirror_horizontal) {
        float centerX = initX;
        if (guides != null && guides.getVerticalGuideCount() == 1 ) {
        	centerX = (float)guides.getVerticalGuide(0);
        }
        flip.translate(centerX, 0);
        flip.concatenate(HORIZONTAL_FLIP);
        flip.translate(-centerX, 0);
      } else {
        // Same reflection about the line y = centerY, using a single horizontal guide when exactly
        // one exists.
        float centerY = initY;
        if (guides != null && guides.getHorizontalGuideCount() == 1) {
        	centerY = (float)guides.getHorizontalGuide(0);
      	}
        flip.translate(0, centerY);
        flip.concatenate(VERTICAL_FLIP);
        flip.translate(0, -centerY);
      }

      Rectangle2D r = paintShape(s,dest,flip,pressure);
      if (r != null) {
        if (dirty == null) {
          dirty = r;
        } else {
          dirty.add(r);
        }
      }
    } else {
      VisualCanvas vc = vcp.getCanvas(); 
      Guides guides = (vc == null) ? null : vc.getGuides();

      float centerX = initX;
      float centerY = initY;
      // The rotation center is the stroke start unless there is exactly one vertical and one
      // horizontal guide, whose crossing point is used instead.
      if (guides != null && guides.getVerticalGuideCount() == 1 &&
          guides.getHorizontalGuideCount() == 1) {
        centerX = (float) guides.getVerticalGuide(0);
        centerY = (float) guides.getHorizontalGuide(0);
      }

      for (int index = 0; index < realSegments; index++) {
        AffineTransform thisTransform = (transform == null) ? new AffineTransform() : new AffineTransform(transform);

        // Copies are spaced evenly: with 4 segments the angles are 0, π/2, π and 3π/2 around the
        // center.
        double angle = (index*2 * Math.PI / realSegments);
        thisTransform.rotate(angle, centerX, centerY);

        // Each copy's painted area is merged into the returned union.
        Rectangle2D r = paintShape(s, dest, thisTransform, pressure);
        if (r != null) {
          if (dirty == null) {
            dirty = r;
          } else {
            dirty.add(r);
          }
        }
      }
    }

    return dirty;
  }
}
