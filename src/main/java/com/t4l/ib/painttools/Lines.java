/*
 * Draws a straight line, with optional arrowheads, into the pixels of a VisualImage by dragging. A
 * press on an image acquires property locks under a new transaction id. It then builds a
 * zero-length preview VisualShape, keeps a styled clone of it, and adds the preview to the image.
 * Each drag rebuilds the preview from that clone and moves its far end. Release rasterises the
 * preview into the image's BufferedImage through a ChangeImageAction, removes the preview and
 * releases the locks. The fields vi, visualline, originalvisualline and dragging carry state
 * across these events, so a press must come before any drag or release.
 */
package com.t4l.ib.painttools;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.ArrowStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.paint.ShapeMaker;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.ChangeImageAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class Lines extends Painter {
	ApplicationFrame frame;
	
	VisualImage vi;
    
    
	/**
	 * Held by putFigure so that reading the old bounds, reshaping the line and reading the new
	 * bounds happen as one step.
	 */
	private final Object synchronizationLock = new Object();

    private int prevX;
    private int prevY;
    private int startX, startY;
    private boolean active;
    /**
     * Set by a successful press and cleared in cleanupPaint; while it is true, further presses are
     * ignored.
     */
    private boolean dragging;
    BufferedImage shapeBuffer; 
    Color emptyColor = new Color(0,0,0,0);
    double owidth;
    double oheight;
	AffineTransform originalTransform;
	VisualShape visualline;
	/**
	 * Zero-length line captured at press. putFigure resets visualline from it on every update, so
	 * successive end-point moves never build on each other.
	 */
	VisualShape originalvisualline;  // this is for a copy of the original
	
    ArrowStroke arrowStroke;
    
    public static String widthsetting = "line_width";
    public static String beginarrow = "begin_arrow";
    public static String endarrow = "end_arrow";
    
    boolean SHAPE_FILLED = true;

	float STROKE_WIDTH = 2f;
	VisualShape simpleEnding = new VisualShape(ShapeMaker.simpleArrowLeftShape(100));
	VisualShape simpleBeginning = new VisualShape(ShapeMaker.simpleArrowShape(100));
	
	boolean constrainProportions = false;
	
    public Lines(ApplicationFrame frame) {
		super(frame);	
		this.frame = frame;
	}

    /**
     * Relies on startX/startY and vi having been set by doMousePressed. It converts the press
     * point from screen to abstract coordinates and starts the line with both ends there.
     */
    protected void initPainter() {
    	VisualCanvasPanel vcp = getVCP();
    	
		Point2D pt = vcp.transformToAbstract(new Point2D.Double(startX,startY));
		
		VisualShape t = new VisualShape(ShapeMaker.lineShape(100));
		if(t == null)
			return;
	
		// The width is re-read from roaming preferences on every press, default 2. placeShape also
		// uses it to pick the rendering quality.
		STROKE_WIDTH = PreferenceManager.roaming.getFloat(widthsetting,2f);
		
    	GeneralPath gp = new GeneralPath();
  
        gp.moveTo((float)pt.getX(), (float)pt.getY());
        gp.lineTo((float)pt.getX(), (float)pt.getY());
        gp.closePath();

        Line2D line = new Line2D.Float((float)pt.getX(), (float)pt.getY(), 
        		(float)pt.getX(), (float)pt.getY());
        
		visualline = new VisualShape(line);

		// end_arrow is checked first, so when it is set the stroke uses ARROW_BOTH whatever
		// begin_arrow says; begin_arrow alone gives ARROW_END.
		if(PreferenceManager.roaming.getBoolean(endarrow,false)) {
			arrowStroke = new ArrowStroke(STROKE_WIDTH, ArrowStroke.ARROW_BOTH);
		}
		else if(PreferenceManager.roaming.getBoolean(beginarrow,false)) {
			arrowStroke = new ArrowStroke(STROKE_WIDTH, ArrowStroke.ARROW_END);
		}
		else {
			arrowStroke = new ArrowStroke(STROKE_WIDTH, ArrowStroke.ARROW_NONE);
		}
		visualline.setStroke(arrowStroke);
	
		Paint paint = getPaint();
		visualline.setFill(paint);
		visualline.setStrokePaint(paint);
		
		// The paint is set on both fill and stroke, but only the stroke is drawn.
		visualline.setFillActive(false);
		visualline.setStrokeActive(true);
	
		visualline.finish(false);
		// The clone is taken after styling and finish, so every reset in putFigure keeps the
		// stroke and paint.
		originalvisualline = (VisualShape)visualline.cloneNode();
		originalTransform = visualline.getTransform();
		
		// Adding the line to vi shows the preview on the canvas until cleanupPaint removes it.
		vi.add(visualline);
		
        putFigure(pt.getX(),pt.getY(), pt.getX(), pt.getY(), false);
    }

    protected void doMousePressed(MouseEvent e) {   	
    	super.doMousePressed(e);   
		VisualMember m = getTargetMember();
		
		// Targets that are not VisualImage are rejected before any lock is taken.
		if(m instanceof VisualImage) {
		}
		else {
			System.out.println("getSelectedMember isnt a VisualImage");
			return;
		}
		
    	if (dragging)
			return;
    	
    	// Each stroke gets its own id. The locks on vi's properties are taken under it, and
    	// cleanupPaint releases them under the same id.
    	transactionID = Action.ActionIDGenerator.nextLong();
    	boolean acquired = getVCP().getActionManager().acquireLocks(transactionID, DocumentNodeLock.lockProperties((VisualImage)m));
    	
    	// On failure, vi and dragging are left unchanged, so later drags are ignored.
    	if (!acquired)
    		return;
    	
        vi = (VisualImage)m;
    	
       	prevX =  startX = e.getX();
       	prevY =  startY = e.getY();
       	
       	dragging = true;
       	
		initPainter();
    }
    
    protected void doMouseEntered(MouseEvent e) {
        
    }
    
    protected void doMouseDragged(MouseEvent e) {
    	super.doMouseDragged(e);

		// vi stays null until the first successful press.
		if (vi == null)
			return;
		
    	if (!dragging) 
    		return;
    	
    	// Shift is sampled on every drag event, so pressing or releasing it mid-drag switches 45°
    	// snapping at once.
    	constrainProportions = e.isShiftDown();
    	
    	// With Ctrl held, the current preview is stamped into the image on each drag event, which
    	// leaves a fan of lines from the start point.
    	if (e.isControlDown())
    		placeShape();
    	
    	active = true;
        
        int x = e.getX();
        int y = e.getY();
        
        // The line always runs from the press point, not from the previous drag point.
        putFigure(startX, startY, x, y, false);
        
        prevX = x;
        prevY = y;
        
        active = false;
    }
    
	protected void doMouseReleased(MouseEvent e) {
		super.doMouseReleased(e);
		cleanupPaint();
	}
   
    private void cleanupPaint() {
        // The final line is stamped first, while visualline is still attached and holds the last
        // end point.
        placeShape();
    	visualline.removeFromParent();
    	// Restores the transform captured at press.
    	visualline.setTransform(originalTransform);
    	shapeBuffer = null;
        dragging = false;
        
        frame.getActionManager().releaseLocks(transactionID, DocumentNodeLock.lockProperties(vi));
        // -1 marks that no stroke holds locks.
        transactionID = -1;
        
        // need to repaint
    	getVCP().getContentPanel().repaint();
    }
        
    /**
     * Rasterises visualline into vi's own BufferedImage, stores the image back on vi, and performs
     * a ChangeImageAction through the document editor's action manager. A LockedException thrown
     * anywhere in this sequence is only printed.
     */
    protected void placeShape() {
        try {
        	
        BufferedImage bi = vi.getBufferedImage();
        ImageUtilities.prepImageForTiger(bi, false);
  
        ChangeImageAction action = new ChangeImageAction(frame.getDocumentEditor().getActionManager().newActionContext(), vi);
    	Graphics2D g = bi.createGraphics();
    
    	// calculate transform to transform from image coordinates to actual image position.
    	try {
    		// The inverse of vi's transform maps document coordinates into image pixels. If the
    		// transform cannot be inverted, the graphics keep their default transform.
    		g.setTransform(vi.getTransform().createInverse());
    	}
    	catch (NoninvertibleTransformException e) {
    	}
 
		// Widths above 3 use quality level 1 and thinner lines use level 2; for example, width 2
		// gives 2 and width 4 gives 1.
		if (STROKE_WIDTH > 3)
			setQuality(g,1);
		else
			setQuality(g,2);

		Paint c = getPaint();
		
		// Keeps the paint's RGB with alpha 0. Paints that are not a Color fall back to transparent
		// black.
		Color fc = new Color(0, 0, 0, 0);
		
		if(c != null && c instanceof Color)
			fc = new Color(((Color) c).getRed (), ((Color) c).getGreen(), ((Color) c).getBlue(), 0);
		
		g.setColor(fc);
		g.fillRect(0,0,bi.getWidth(),bi.getHeight());
    
		Rectangle2D vib = vi.getBounds();
		// Offsets drawing by the origin of vi's bounds, on top of the inverse transform set above.
		g.translate(-vib.getX(), -vib.getY());

		visualline.paint(g,false);
		g.dispose();
	
    	vi.setBufferedImage(bi);  
	  	
        action.prep(frame.getActionManager().getActionContext());
        frame.getDocumentEditor().getActionManager().perform(action);
        } catch (LockedException e) {
        	e.printStackTrace();
        }
    }
 
    
    protected void paintSegment(int x1, int y1, int x2, int y2) {
       
    }
    
    
    /**
     * Moves the preview's far end to the converted (x2, y2) and repaints both where the line was
     * and where it now is. Both point pairs arrive as screen pixels and are converted to abstract
     * space here.
     */
    protected void putFigure (double x1, double y1, double x2, double y2, boolean finalize) {
    	VisualCanvasPanel vcp = getVCP();
    	
    	synchronized (synchronizationLock) {
            Rectangle oldSize = vcp.getRepaintable().getBounds(new Object[] { visualline });
            
            Point2D p1 = vcp.transformToAbstract(new Point2D.Double(x1,y1));
            Point2D p2 = vcp.transformToAbstract(new Point2D.Double(x2,y2));
            
        	// With Shift held, p2 is passed to MiscAWT.snapPoint together with p1 and a π/4 step.
        	if (constrainProportions)
        		MiscAWT.snapPoint(p1, p2, Math.PI/4);
            
            visualline.assign(originalvisualline);
            // When both points coincide, the reset zero-length line is kept unchanged.
            if (!p2.equals(p1)) {
            	// Only the point addressed by (1,0) moves; the start stays as stored in
            	// originalvisualline.
            	visualline.setUntransformedPoint(1,0, p2);
            }
            
            Rectangle newSize = vcp.getRepaintable().getBounds(new Object[] { visualline });
            
            // Repainting the old bounds erases the previous line, and repainting the new bounds
            // draws the current one.
            vcp.getContentPanel().repaint(oldSize);
            vcp.getContentPanel().repaint(newSize);
		}  
    }
    
    
    public void doKeyPressed(KeyEvent e) {
    }
    
    public void doKeyReleased(KeyEvent e) {
    	// Any key release turns snapping off; the next drag re-reads Shift.
    	constrainProportions = false;
    }
    
    /**
     * Truncates toward zero to a multiple of π/4. For example, 1.0 rad gives 1.27, which truncates
     * to 1, giving π/4 ≈ 0.785; -1.0 gives -π/4.
     */
    public double constainAngle(double angle) {
    	int steps = (int)(angle*4 / Math.PI);
    	return steps*(Math.PI/4);
    }
}
