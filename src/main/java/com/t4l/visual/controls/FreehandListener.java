/*
 * Freehand drawing tool: the press starts a shape with a single point, each drag appends the
 * pointer's canvas position to the shape's vectorizer, and the release commits it. Shape creation
 * and committing go through ShapeAddingMode; repaints cover only the newest segment. Drag events
 * come through AbstractModeListener, so Shift locks the stroke to one axis and guide snapping is
 * skipped.
 */
package com.t4l.visual.controls;

import com.t4l.awt.SimpleVectorizer;
import com.t4l.awt.Vectorizer;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.StrokeEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ScrollablePreview;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class FreehandListener extends ShapeAddingMode
{

    public FreehandListener( VisualCanvasPanel vcp,
    	DocumentEditor docEditor, ScrollablePreview.WorkspaceMode mode )
    {
	super(vcp, docEditor, mode);
    }//end Constructor

    @Override
    protected VisualCanvas getTargetCanvas()
    {
	return vcp.getCanvas();
    }//end getTargetCanvas()

    /**
     * With Shift held, a drag that has moved more than 10 pixels in total locks to the axis with
     * more movement, so the pencil draws a straight horizontal or vertical run.
     */
    @Override
    protected int constrainMouseDragMode()
    {
	return AXIS_CONTRAINTS;
    }//end constrainMouseDragMode()

    /**
     * Turning guides off means snapping never moves the pointer, so the stroke follows the pointer
     * exactly. Canvas edge constraining can still apply.
     */
    @Override
    protected boolean isConsultingGuides()
    {
	return false;
    }//end isConsultingGuides()

    @Override
    public void doCreateShape( float x, float y, MouseEvent e )
    {
        // The first point carries the event time, as every later drag point does.
        SimpleVectorizer v = new SimpleVectorizer();

        Point2D p = vcp.transformToAbstract( e.getPoint() );

        v.addPoint( (float)p.getX(), (float)p.getY(), e.getWhen() );
        VisualShape addShape = new VisualShape( v );
        addPendingShape( addShape );
        prepShapeAddAction( addShape );
	
	repaintShape( e.getPoint() );
    }
    
    /**
     * Reused on every drag to avoid allocating a new rectangle. It is rebuilt from scratch each
     * time and replaced by the screen bounds.
     */
    private transient Rectangle littleRect = new Rectangle();
    
    /**
     * Repaints the area around the last segment of the new shape.
     */
    private void repaintShape(Point2D clickLoc)
    {
    	VisualShape addShape = getNewShape();
    	
    	boolean useNewVectorizer = PreferenceManager.roaming.getBoolean(
		"new.vectorizer", true);
    	
    	/*
    	 * The whole point here is that if the vectorize of the shape hasn't
    	 * been updated then we don't want to incorrectly repaint anything.
    	 */
    	if (useNewVectorizer)
    	{
	    if (littleRect == null)
		littleRect = new Rectangle();
	
	    Vectorizer v = addShape.getVectorizer();
	
	    int s = v.size();

	    // A single point is not a segment, so nothing needs repainting until the first drag adds a
	    // second one.
	    if (s == 1)
		return; // we haven't added anything
		
	    Point2D p1 = v.getPoint(s-2);
	    Point2D p2 = v.getPoint(s-1);
	
	    // Example: points (10,20) and (14,25) give x 10, y 20, width 4, height 5. A stroke width
	    // of 2 then grows this to x 8, y 18, width 8, height 9, so the thick line's edges are
	    // covered.
	    littleRect.setBounds((int)p1.getX(), (int)p1.getY(), 1, 1);
	    littleRect.add((int)p2.getX(), (int)p2.getY());
	
	    float sw = 
	    	SetStrokeAction.getStrokeWidth(addShape.getStroke());
		
	    littleRect.setBounds(
		(int)(littleRect.x - sw),
		(int)(littleRect.y - sw),
		(int)(littleRect.width + sw * 2),
		(int)(littleRect.height + sw * 2));
		
	    littleRect = vcp.transformToScreen(littleRect).getBounds();

	    vcp.getContentPanel().repaint(littleRect);
    	}//end if
    	else
    	{
    // clickLoc is a screen point here, so this repaints a 4 by 4 pixel square centred on the
    // pointer.
    int cx = (int) clickLoc.getX();
    int cy = (int) clickLoc.getY();
    
	    Rectangle littleRect =
	        new Rectangle(cx - 2, cy - 2, 4, 4);
	
	    vcp.getContentPanel().repaint(littleRect);
    	}//end else use old repaint strategy
    }//end repaintShape(....)
    
    @Override
    public void doShapeMousePressed( MouseEvent e )
    {
    } 

    @Override
    public void doShapeMouseDragged( MouseEvent e )
    {
        VisualShape addShape = getNewShape();
        if ( addShape == null )
            return;

        Point2D p = vcp.transformToAbstract( e.getPoint() );

        addShape.getVectorizer().addPoint(
            (float) p.getX(), (float) p.getY(),
            e.getWhen() );

	repaintShape(e.getPoint());
    }

    @Override
    public void doShapeMouseReleased( MouseEvent e )
    {
	// The shape is read before commitShape. The instanceof test also skips the case where no shape
	// was pending.
	VisualShape newShape = getNewShape();
	commitShape(false);
	if (newShape instanceof VisualShape)
	{
	    StrokeEditor.assignRecordedStroke( newShape, vcp, false);
	    FillableEditor.assignRecordedPaint( newShape, vcp);
	}
    }

    @Override
    protected void showFinishErrorMessage( Exception e )
    {
	Window window =
            SwingUtilities.getWindowAncestor( vcp );

        JFrame host = null;

        if ( window instanceof JFrame )
            host = (JFrame) window;

	MessageDialog.showWarningDialog( host,
            Strings.Get( "pencilTool.warning" ), "twist.pencilTool.error" );
    }

    @Override
    public void doShapeMouseMoved( MouseEvent e )
    {   }

    @Override
    protected boolean getSelectShapeAfterCompletion()
    {
	return PreferenceManager.roaming.getBoolean(
	    "changeToolsAfterFreehandCompletion", false );
    }//end getSelectShapeAfterCompletion()

}//end class FreehandListener
