/*
 * Draws shapes onto a VisualImage by dragging. A mouse press on an image locks it and loads a
 * shape template from the file named in the document editor's settings. It applies the fill,
 * stroke and dash settings to the template and adds a hidden clone of it to the image as a
 * preview. Each drag event reshapes the preview in one of three modes: a line when a custom stroke
 * is set, a rotated shape, or a shape scaled to the dragged box. On release the preview is drawn
 * into a buffer the size of the image and committed with a LayerImageAction, then the preview is
 * removed and the lock released. A static list of built-in shapes is also loaded from class
 * resources when the class initializes.
 */
package com.t4l.ib.painttools;

import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.action.NoChangeException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.CanTransform;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.ShapeCreationEditor;
import com.t4l.editor.gui.BasicShapeCreationEditor;
import com.t4l.error.ErrorDialog;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.DocumentNodeFactory;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.LayerImageAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Vector;

/** Painter that paints shapes. Fills or draws a shape. */
public class Shapes extends Painter
{
	/** The global shape list. */
	public static VisualShape[] SHAPE_LIST = getShapes();

	/**
	 * Tries each listed name as a resource under "ib/resources/shapes/" next to the Tech4Learning
	 * class. Missing resources and failed loads are skipped, so the array may hold fewer than the
	 * seven names.
	 */
	private static VisualShape[] getShapes()
	{
		Vector<VisualShape> shapes = new Vector<VisualShape>();
		String base = "resources/shapes/";
		String[] files = { "circle", "square", "triangle", "roundedrect", "star", "diamond", "cross" };
		for (int i = 0; i < files.length; i++)
		{
			VisualShape shape = null;
			String name = files[i];
			
			URL url = Tech4Learning.class.getResource("ib/" + base + name + ".shp");
			if (url != null) { shape = loadShape(url); }
			if (shape != null)
			{
				Rectangle2D rect = shape.getBounds();
				// Moves the shape so its bounds start at the origin; for example, bounds at
				// (10,20) are shifted by (-10,-20).
				shape.translate(	-rect.getX(), -rect.getY());
				shapes.add(shape);
			}
		}
		
		return shapes.toArray(new VisualShape[shapes.size()]);
	}

	/**
	 * Returns the member only when it is a VisualShape. Any other member type, and any read
	 * failure, is logged and reported in a dialog, and null is returned. Since getShapes calls
	 * this during class initialization, such a dialog can appear then.
	 */
	public static VisualShape loadShape(URL url)
	{
		try
		{
			DocumentNodeFactory factory = new DocumentNodeFactory();
			
			VisualMember m = factory.getVisualMember(url);
			if (m instanceof VisualShape) { return (VisualShape) m; }
			// Turning a non-shape member into an exception sends it through the same reporting
			// path as a read failure.
			throw new RuntimeException("Unsupported object: \"" + m + "\"");
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
			ErrorDialog.show("An error occurred while reading the data from \"" + url.getPath() + "\".  The file type may not be supported, or the file may be corrupted.  See the session log for details.");
		}
		return null;
	}

	/** Visual image we are drawing over. */
	VisualImage vi;

	/** Lock object to synchronize access. */
	private final Object synchronizationLock = new Object();
	/**
	 * True from a press that acquired the image lock until cleanupPaint runs; it blocks a second
	 * press and tells cleanupPaint whether to commit the preview.
	 */
	private boolean dragging;

	/** Shape image buffer, cleared when painting ends. */
	BufferedImage shapeBuffer;

	/** Transparent color. */
	Color emptyColor = new Color(0, 0, 0, 0);
	
	/** Whether this shape should be filled with color. */
	boolean SHAPE_FILLED = true;

	/** Whether this shape should be drawn with a dashed pattern. */
	boolean SHAPE_DASHED = false;
	
	/** The size of the stroke in pixels. */
	float STROKE_WIDTH = 2;
	
	/** Original width and height of the loaded member. */
	double owidth;
	double oheight;
	AffineTransform originalTransform;
	
	/** The preview member shown while dragging, and the loaded template member. */
	VisualMember vshape;
	/**
	 * omember is the styled template; the scaled and rotated modes copy it back into vshape on
	 * every drag event before reshaping, so changes never pile up.
	 */
	VisualMember omember;

	/** Coordinates where the current shape started. */
	private int startX, startY;

	/** Whether the shape is constrained to be proportional. */
	boolean constrainProportions = false;
	/**
	 * When true, and no custom stroke is set, putFigure uses the rotated mode instead of the
	 * scaled one.
	 */
	boolean angledShape = false;



	/** Creates a shapes painter attached to the given frame. */
	public Shapes(ApplicationFrame frame)
	{
		super(frame);
	}

	/**
	 * Returning false keeps the base Painter's shift constraint off; this class reads the shift
	 * key into constrainProportions on each drag instead.
	 */
	@Override
	protected boolean doShiftConstraint()
	{
		return false;
	}
	
	/**
	 * Any shape set here is replaced, because initPainter resets vshape on the next press.
	 */
	public void setShape(VisualShape vshape)
	{
		this.vshape = vshape;
	}
	public void setShape(Shape shape)
	{
		vshape = new VisualShape(shape);
	}
	
	/**
	 * Requires vi to be set and a shape file setting to exist, otherwise it throws
	 * IllegalArgumentException. With a custom stroke the preview is a plain line; otherwise the
	 * file is loaded, styled and cloned. Both paths end by adding the preview, hidden, to vi.
	 */
	protected void initPainter()
	{
		DocumentEditor docEditor = frame.getDocumentEditor();
		String fileName = docEditor == null ? null : (String)docEditor.get(ShapeCreationEditor.SETTING_SHAPE_FILE,null);
		
		if(fileName == null){
			throw new IllegalArgumentException("Cannot load file....");
		}
	
		vshape = null;
		if(hasCustomStroke()){
			VisualShape line = new VisualShape(new Line2D.Float(0,0,1,1));
			line.setStrokePaint(getPaint());
			line.setStroke(createCustomStroke());
			vshape = line;
		}else{
			try{
				//Need to load in the file..
				VisualMember[] m;
				// Names containing "file:/" are opened as URLs and all others as file paths; only
				// the first loaded member is used.
				if(fileName.indexOf("file:/") > -1){
					m = VisualMember.createVisualMember(new URL(fileName),null);	
				}else{
					m = VisualMember.createVisualMember(new File(fileName),null);
				}
				omember = m[0];
				if(vi != null){					
					vi.add(omember);
					vi.remove(omember);
				}				 				
			}	catch(Exception e){
				ErrorManager.println(e);
				ErrorDialog.show("An error occurred while reading the shape file.  See the session log for details.");
				// cleanupPaint runs with dragging still true, but placeShape returns at once
				// because vshape is null, so nothing is committed and the lock is released.
				cleanupPaint();
				return;
			}
			
			SHAPE_FILLED = docEditor.get(ShapeCreationEditor.SETTING_FILLED,Boolean.FALSE).booleanValue();
			SHAPE_DASHED = docEditor.get(ShapeCreationEditor.SETTING_DASHED,Boolean.FALSE).booleanValue();			
			angledShape = docEditor.get(ShapeCreationEditor.SETTING_ANGLED,Boolean.FALSE).booleanValue();
			
			STROKE_WIDTH = ((Number)docEditor.get(ShapeCreationEditor.SETTING_WIDTH,new Float(2))).floatValue();

			// Widths below 2 are raised to 2; a setting of 1.0 becomes 2.0, and a missing setting
			// defaults to 2.
			if(STROKE_WIDTH < 2f){
				STROKE_WIDTH = 2f;
			}

			
			//Get the original width and height.
			owidth = omember.getWidth();
			oheight = omember.getHeight();
			omember.setLocked(false);
			omember.setVisible(false);

			
			BasicStroke stroke = new BasicStroke(STROKE_WIDTH);						
			
			Paint paint = getPaint();

			if(omember instanceof HasStroke){
				HasStroke s = (HasStroke)omember;
				// The width comes from the settings, while mergeStrokes keeps the cap, join and
				// miter limit of the member's own BasicStroke.
				Stroke newStroke = mergeStrokes(stroke,s.getStroke());
				//Do dashed strokes
				if(SHAPE_DASHED){
					newStroke = SetStrokeAction.setNewStroke(SetStrokeAction.StrokeType.DASHED,newStroke);
					newStroke = SetStrokeAction.setStrokeCap(BasicStroke.CAP_BUTT,newStroke);				
				}
				
				s.setStroke(newStroke);
				s.setStrokePaint(paint);
				// The stroke is active only when the shape is not filled, so a styled member shows
				// its fill or its outline, not both.
				s.setStrokeActive(!SHAPE_FILLED);			
				
			}
			if(omember instanceof Fillable){
				((Fillable)omember).setFill(paint);
			}
			if(omember instanceof HasOptionalFill){			
				((HasOptionalFill)omember).setFillActive(SHAPE_FILLED);				
			}
			// Only direct children get the same styling; children of nested groups are not
			// visited.
			if(omember instanceof VisualGroup){
				//Apply the stroke and fill to each child.
				VisualGroup group = (VisualGroup)omember;
				for(int i=0;i<group.getChildCount();i++){
					VisualMember child = (VisualMember)group.getChildAt(i);
					child.setLocked(false);
					if(child instanceof HasStroke){
						HasStroke s = (HasStroke)child;
						Stroke newStroke = mergeStrokes(stroke,s.getStroke());
						s.setStrokePaint(paint);
						s.setStrokeActive(!SHAPE_FILLED);						
						if(SHAPE_DASHED){
							newStroke = SetStrokeAction.setNewStroke(SetStrokeAction.StrokeType.DASHED,newStroke);
							newStroke = SetStrokeAction.setStrokeCap(BasicStroke.CAP_BUTT,newStroke);				
						}						
						s.setStroke(newStroke);
					}
					if(child instanceof Fillable){
						((Fillable)child).setFill(paint);
					}
					if(child instanceof HasOptionalFill){					
						((HasOptionalFill)child).setFillActive(SHAPE_FILLED);						
					}
				}
				
			}
			
			originalTransform = omember.getTransform();

			// The preview is a clone, so transforming it while dragging leaves omember unchanged
			// for the next reassignment.
			vshape = (VisualMember)omember.cloneNode();

		}	
		// Hidden until putFigure places it; placeShape commits only a visible preview.
		vshape.setVisible(false);
		vi.add(vshape);
		
		// First placement uses the press point for both corners. The scaled mode still gives a
		// 1-unit box, and the line mode keeps the preview hidden.
		putFigure(startX,startY,startX,startY,false);
	}
	
	
	/**
	 * Returns a stroke with newS's width and the old stroke's cap, join and miter limit when the
	 * old stroke is a BasicStroke, otherwise newS itself. The old dash pattern is not carried
	 * over.
	 */
	private BasicStroke mergeStrokes(BasicStroke newS, Stroke oldS){
		BasicStroke newStroke = newS;		 					
		if(oldS instanceof BasicStroke){
			BasicStroke oldStroke = (BasicStroke)oldS;					
			newStroke = new BasicStroke(newS.getLineWidth(),oldStroke.getEndCap(),oldStroke.getLineJoin(),oldStroke.getMiterLimit());				
			
		}
		return newStroke;
	}
	
	

	@Override
	protected void doMouseEntered(MouseEvent e) {}

	@Override
	protected void doMousePressed(MouseEvent e)
	{
		super.doMousePressed(e);
		// Only VisualImage targets start a shape. Each press gets a fresh transaction ID, which
		// cleanupPaint later uses to release the same lock.
		VisualMember m = getTargetMember();
		if (m instanceof VisualImage)
		{
			// Don't let the user start another mouse press 
			if(dragging){
				return;	
			}
			vi = (VisualImage)m;
			
			transactionID = Action.ActionIDGenerator.nextLong();								
			boolean acquired =  getVCP().getActionManager().acquireLocks(transactionID,
				DocumentNodeLock.lockExistence(vi));
						
			// Without the lock, dragging stays false, so drag events do nothing.
			if(!acquired){
				//The image is locked, so nothing can be drawn on it.
				return ;
			}
			
			
			// prevX and prevY are shared with the base Painter and are kept up to date here and on
			// each drag.
			prevX = startX = e.getX();
			prevY = startY = e.getY();
			dragging = true;
			
			initPainter();			

		}
		else{
			System.out.println("getSelectedMember isnt a VisualImage");
		}
	}
	
	@Override
	protected void doMouseDragged(MouseEvent e)
	{
		super.doMouseDragged(e);
		// Events already consumed by the base handler do not move the preview.
		if(e.isConsumed()){
			return;//Already handled.
		}
		if (vi == null) { return; }
		if (!dragging) { return; }
		
		// Shift is read on every drag event, so pressing or releasing it mid-drag switches the
		// constraint at once.
		constrainProportions = e.isShiftDown();
		
		int x = e.getX();
		int y = e.getY();

		/** Draw the shape relative to the start point. */
		putFigure(startX, startY, x, y, false);

		prevX = x;
		prevY = y;
	}

	
	@Override
	protected void doMouseReleased(MouseEvent e)
	{
		super.doMouseReleased(e);
		cleanupPaint();
	}

	/**
	 * Steps must run in this order: placeShape paints vshape, so it has to run before the preview
	 * is removed from the image. The lock on vi is released under the press's transactionID, and
	 * the ID is then reset to -1.
	 */
	private void cleanupPaint()
	{
		if (vshape == null && !dragging) { return; }
		if (dragging) { placeShape(); }
		if (vshape != null) { vshape.removeFromParent(); }
		shapeBuffer = null;
		dragging = false;		
		frame.getActionManager().releaseLocks(transactionID,
			DocumentNodeLock.lockExistence(vi));
		transactionID = -1;

		getVCP().getContentPanel().repaint();
	}
	
	/**
	 * Draws the visible preview into a transparent ARGB buffer the size of vi. The buffer is then
	 * applied to vi through a LayerImageAction performed by the action manager. NoChangeException
	 * is ignored and LockedException is printed.
	 */
	protected void placeShape()
	{
		if (vshape == null) { return; }
		if (!vshape.isVisible()) { return; }
		LayerImageAction action;
		try
		{
			BufferedImage extra = ImageUtilities.checkoutImage(vi.getWidth(), vi.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
			Graphics2D g = extra.createGraphics();
			// The inverse of the image's transform maps canvas coordinates into image pixels; if
			// it cannot be inverted, the identity transform stays.
			try { g.setTransform(vi.getTransform().createInverse()); } catch (Exception e) { /** Ignore */ }
			
			setQuality(g, 1);
			g.setRenderingHint(VisualComponent.KEY_ANTIALIAS_IMAGES, VisualComponent.VALUE_ANTIALIAS_IMAGES_DEFAULT);
			
			Paint c = getPaint();
			if (c != null)
			{
				Color oc = g.getColor();
				Composite comp = g.getComposite();
				g.setComposite(AlphaComposite.getInstance(	AlphaComposite.SRC_OVER, 0.0f));
				g.setPaint(c);
				g.fillRect(0, 0, extra.getWidth(), extra.getHeight());
				g.setComposite(comp);
				g.setColor(oc);
				g.setComposite(AlphaComposite.SrcOver);
			}
			Rectangle2D vib = vi.getBounds();
			// Offsets drawing by the image's bounds origin, so shape coordinates relative to the
			// image land on the matching buffer pixels.
			g.translate(	-vib.getX(), -vib.getY());
			vshape.paint(g, false);			
			g.dispose();
			action = new LayerImageAction(frame.getDocumentEditor().getActionManager().newActionContext(),
				vi, extra, null, 3);
			frame.getDocumentEditor().getActionManager().perform(action);
			// Returns the pooled buffer taken by checkoutImage once the action has been performed.
			ImageUtilities.checkinImage(extra);
			extra = null;
		}
		catch (NoChangeException e) { /* don't care */ }
		catch (LockedException e) { e.printStackTrace(); }
	}

	/**
	* Does nothing; shapes are not painted in segments.
	*/
	protected void paintSegment(int x1, int y1, int x2, int y2)
	{
		
	}
	/** Determines if a custom stroke should be used instead of the passed in stroke. */
	private boolean hasCustomStroke(){
			// True when the BasicShapeCreationEditor setting yields a non-null custom stroke.
			// putFigure calls this on every update, so the mode follows the current setting.
			DocumentEditor docEditor =	frame.getDocumentEditor();
			if(docEditor == null){return false;}
			
			BasicShapeCreationEditor editor = (BasicShapeCreationEditor)docEditor.get("BasicShapeCreationEditor",null);
			Stroke stroke = editor.createCustomStroke();
			return stroke != null;		
	}
	
	/** Creates a custom stroke based on the specified setting. */
	private Stroke createCustomStroke(){
			DocumentEditor docEditor =	frame.getDocumentEditor();
			// Without a document editor, a default BasicStroke is returned.
			if(docEditor == null){return new BasicStroke();}

			BasicShapeCreationEditor editor = (BasicShapeCreationEditor)docEditor.get("BasicShapeCreationEditor",null);
			return editor.createCustomStroke();
	}
	
	
	/** Puts the figure on the image. */
	protected void putFigure(double x1, double y1, double x2, double y2, boolean finalize)
	{		
		// A custom stroke selects the line mode first; otherwise angledShape chooses between the
		// rotated and scaled modes.
		if(hasCustomStroke()){
			putFigure_line(x1,y1,x2,y2,finalize);
		}else{
			if(angledShape){		
				putFigure_rotated(x1,y1,x2,y2,finalize);
			}else{
				putFigure_scaled(x1,y1,x2,y2,finalize);
			}
		}
	}
	
	/**
	 * Converts both screen points to canvas coordinates, resets the preview to the template, sets
	 * its bounds to the box the two points span, and repaints the old and new areas.
	 */
	protected void putFigure_scaled(double x1, double y1, double x2, double y2, boolean finalize)
	{
		synchronized (synchronizationLock)
		{
			if (vshape == null) { throw new IllegalArgumentException("No valid shape selected."); }
			VisualCanvasPanel vcp = getVCP();
			Point2D clickLoc = vcp.transformToAbstract(new Point2D.Double(x1, y1));
			Point2D mouseLoc = vcp.transformToAbstract(new Point2D.Double(x2, y2));
			Rectangle oldSize =  vcp.getRepaintable().getBounds(new Object[]{vshape});
			vshape.assign(omember);
			
			//Temporairly make the stroke inActive, so that the bounding box is correct.
			boolean strokeWasVisible = false;
			if(vshape instanceof HasStroke){
				strokeWasVisible = ((HasStroke)vshape).isStrokeActive();
				((HasStroke)vshape).setStrokeActive(false);				
			}
			// Equal coordinates are pushed apart by 1 so the box never has zero width or height; a
			// click at (50,50) with no movement gives the box (50,50,1,1).
			if (mouseLoc.getX() == clickLoc.getX()) { mouseLoc.setLocation(mouseLoc.getX() + 1, mouseLoc.getY()); }
			if (mouseLoc.getY() == clickLoc.getY()) { mouseLoc.setLocation(mouseLoc.getX(), mouseLoc.getY() + 1); }
			if (constrainProportions)
			{
				MiscAWT.snapPoint(clickLoc, mouseLoc, (Math.PI / 2), (Math.PI / 4));
			}
	
			// Starting from an empty rectangle at the click and adding the mouse point gives a
			// normal box whatever the drag direction. A click at (100,80) with the mouse at
			// (60,120) gives x 60, y 80, width 40, height 40.
			Rectangle2D newBounds = new Rectangle2D.Double(clickLoc.getX(), clickLoc.getY(), 
				0.0d, 0.0d);
			newBounds.add(mouseLoc);
			vshape.setBounds(newBounds);
			
			//Change the stroke to be active again.
			if(strokeWasVisible){
				((HasStroke)vshape).setStrokeActive(true);
			}

			vshape.setVisible(true);
			Rectangle newSize =  vcp.getRepaintable().getBounds(new Object[]{vshape});
			// Repainting the old bounds erases the previous preview, and repainting the new bounds
			// draws the current one.
			vcp.getContentPanel().repaint(oldSize);
			vcp.getContentPanel().repaint(newSize);
		}
	}
	
	/**
	 * Draws a line from the press point to the mouse in canvas coordinates. With shift held the
	 * end point is snapped in 45-degree steps.
	 */
	protected void putFigure_line(double x1, double y1, double x2, double y2, boolean finalize)
	{
		synchronized (synchronizationLock)
		{
			if (vshape == null) { throw new IllegalArgumentException("No valid shape selected."); }
	
			VisualCanvasPanel vcp = getVCP();
			Rectangle oldSize =  vcp.getRepaintable().getBounds(new Object[]{vshape});
							
			Point2D p1 = new Point2D.Double(x1,y1);
			Point2D p2 = new Point2D.Double(x2,y2);
			p1 = vcp.transformToAbstract(p1);
			p2 = vcp.transformToAbstract(p2);
			
			if (constrainProportions)
			{
				MiscAWT.snapPoint(p1, p2, (Math.PI / 4), 0.0);
			}
			
			// Lines of 2 units or less stay hidden, so placeShape skips a plain click.
			if(p1.distance(p2) > 2.0d){				
				((VisualShape)vshape).setShape(new Line2D.Double(p1.getX(),p1.getY(),p2.getX(),p2.getY()),true);				
				vshape.setVisible(true);				
				Rectangle newSize =  vcp.getRepaintable().getBounds(new Object[]{vshape});
				vcp.getContentPanel().repaint(oldSize);
				vcp.getContentPanel().repaint(newSize);				
			}else{
				vshape.setVisible(false);
			}	
		}
	}
	

	/**
	 * Builds an affine map that sends the template's center to the press point, its top-edge
	 * midpoint to a point at the drag distance along the drag angle, and its left-edge midpoint to
	 * a point at distance2 along the angle minus 90 degrees.
	 */
	protected void putFigure_rotated(double x1, double y1, double x2, double y2, boolean finalize)
	{
		synchronized (synchronizationLock)
		{
			if (vshape == null) { throw new IllegalArgumentException("No valid shape selected."); }
	
			VisualCanvasPanel vcp = getVCP();
			
			/** p1 is where the mouse was pressed */
			Point2D p1 = vcp.transformToAbstract(new Point2D.Double(x1, y1));
			/** p2 is the current mouse position */
			Point2D p2 = vcp.transformToAbstract(new Point2D.Double(x2, y2));
			Rectangle oldSize =  vcp.getRepaintable().getBounds(new Object[]{vshape});
							
			double nwidth = p2.getX() - p1.getX();
			double nheight = p2.getY() - p1.getY();
			double distance = p1.distance(p2);
			// A drag of almost zero length is treated as length 5, so the transform does not
			// collapse.
			if(distance < 0.001){
				distance = 5.0d;
			}			
			// atan2 gives the drag direction in radians; a drag from (0,0) to (10,10) gives π/4.
			double angle = Math.atan2(nheight , nwidth);
			vshape.assign(omember);

			//Temporairly make the stroke inActive, so that the bounding box is correct.
			boolean strokeWasVisible = false;
			if(vshape instanceof HasStroke){
				strokeWasVisible = ((HasStroke)vshape).isStrokeActive();
				((HasStroke)vshape).setStrokeActive(false);				
			}
			//Make the angle constrain to different values.
			if (constrainProportions)
			{
				angle = constrainAngle(angle);
			}
			
			Rectangle2D r = omember.getBounds();
			// Scaling by width over height keeps the template's proportions. For a 40x20 member
			// and a drag of 30, distance2 is 60, matching the half-width to half-height ratio of
			// 20 to 10.
			double distance2 = distance * omember.getWidth() / omember.getHeight();
			
			boolean success = false;
			try{
				/** Maps the member's center and edge midpoints onto the dragged points. */
				AffineTransform transform = AffineTransformUtils.createTransform(
					new Point2D.Double(r.getCenterX(),r.getCenterY()),
					new Point2D.Double(r.getCenterX(),r.getY()),
					new Point2D.Double(r.getX(),r.getCenterY()),
					new Point2D.Double(p1.getX(),p1.getY()),
					new Point2D.Double(p1.getX() + (distance * Math.cos(angle)),
									   p1.getY() + (distance * Math.sin(angle))),
					new Point2D.Double(p1.getX() + (distance2 * Math.cos(angle - Math.PI/2)),
									   p1.getY() + (distance2 * Math.sin(angle - Math.PI/2)))
				);
				
				//Skip transforms that cannot be inverted.
				if(transform.getDeterminant() != 0d){								
					((CanTransform)vshape).transform(transform);
					vshape.setVisible(true);
		
					Rectangle newSize =  vcp.getRepaintable().getBounds(new Object[]{vshape});
		
					vcp.getContentPanel().repaint(oldSize);
					vcp.getContentPanel().repaint(newSize);				
					success = true;
				}
	
				
			}catch(ArithmeticException e){
				ErrorManager.println(e);			
			}finally{
				//Don't paint the buffer if the transform has errored out.
				if(!success){					
					// Runs when the transform could not be inverted or threw. The preview is
					// hidden and its old area repainted, so a broken shape is neither shown nor
					// committed.
					vshape.setVisible(false);
					vcp.getContentPanel().repaint(oldSize);
					
				}
			}
			
			//Change the stroke to be active again.
			if(strokeWasVisible){
				((HasStroke)vshape).setStrokeActive(true);
			}
		
		}

	}


	@Override
	public void doKeyPressed(KeyEvent e)
	{
		super.doKeyPressed(e);
	}
	
	@Override
	public void doKeyReleased(KeyEvent e)
	{
		// Any key release turns the constraint off; the next drag event reads the shift key again.
		constrainProportions = false;
	}
	
	/**
	 * Adding π/8, half a step, makes the integer cast round to the nearest 45 degrees, and adding
	 * 4π keeps the value positive so the cast always truncates downward. For example, 0.7 becomes
	 * about 13.66, which gives 17 steps and 17π/4, the same direction as π/4.
	 */
	public double constrainAngle(double angle){
		/** Snaps the angle to 45 degree steps */
		angle = angle + (Math.PI / 8) + (4d*Math.PI);
		int steps = (int)(angle * 4 / Math.PI);
		return  ((double)steps) * (Math.PI / 4);
	}
	
	

}
