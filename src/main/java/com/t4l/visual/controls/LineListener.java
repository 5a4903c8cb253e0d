/*
 * Line tool: the press records an anchor point, the first drag creates an empty shape and performs
 * an AddAction, and every drag reshapes it into a line from the anchor to the pointer. Release
 * finishes the member, or warns and returns to the default mode if no drag happened. clickLoc and
 * lastAction carry state between these events, and doReset clears the anchor.
 */
package com.t4l.visual.controls;

import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.awt.EmptyShapeException;
import com.t4l.doc.DocumentEditor;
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
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class LineListener extends ShapeAddingMode {

    public LineListener( DocumentEditor docEditor,
    	VisualCanvasPanel vcp )
    {
	super(vcp, docEditor, VisualCanvasPanel.LINE_MODE);
    }//end Constructor

    @Override
    protected VisualCanvas getTargetCanvas()
    {
	return vcp.getCanvas();
    }//end getTargetCanvas()

    @Override
    public void doShapeMousePressed( MouseEvent e )
    {   }

    @Override
    public void doShapeMouseDragged( MouseEvent e )
    {
        VisualShape addShape = getNewShape();
        VisualCanvas canvas = vcp.getCanvas();
        if ( canvas == null )
            return;

        Point2D mouseLoc = vcp.transformToAbstract( e.getPoint() );
        // The line always runs from the current pointer position back to the anchor saved in
        // doCreateShape, both in canvas coordinates.
        Line2D line = new Line2D.Double( mouseLoc, clickLoc );

        if ( addShape == null )
        {
            // The shape is created and added through the action manager only once per gesture, on
            // the first drag, while getNewShape is still null.
            try
            {
                addShape = new VisualShape();
                addPendingShape( addShape );

                lastAction = new AddAction( docEditor.getActionManager()
                    .newActionContext(), canvas, addShape, false, AddAction.AddType.NORMAL );
                docEditor.getActionManager().perform( lastAction );
            }
            catch ( LockedException le )
            {   }//end catch the lock exception
        }

        // The old bounds are taken before setShape so that the area the previous line covered is
        // cleared as well as the new one painted.
        Rectangle oldSize = vcp.getRepaintable().getBounds( new Object[] { addShape } );
	addShape.setShape( line, false );
	addShape.setFillActive( false );
	addShape.setStrokeActive( true );
        vcp.getRepaintable().repaint( oldSize );
        vcp.getRepaintable().repaint( addShape );
    }//end doShapeMouseDragged(...)

    @Override
    public void doShapeMouseReleased(MouseEvent e)
    {
        VisualShape addShape = getNewShape();
        VisualCanvas canvas = vcp.getCanvas();
        if ( canvas == null )
            return;

        boolean lastActionDefined = ( lastAction != null );
        vcp.transformToAbstract( e.getPoint() );

        // No shape means the mouse was released without dragging, so no line exists to finish.
        if ( addShape == null )
        {
            Window window =
                SwingUtilities.getWindowAncestor( vcp );

            JFrame frame = null;

            if ( window instanceof JFrame )
                frame = (JFrame) window;

                MessageDialog.showWarningDialog( frame, Strings.Get( "lineToolWarning" ), 
                    "creating-a-line-warning" );
	
	    vcp.setMode( ScrollablePreview.DEFAULT_MODE );
	
            return;
        }//end if we saw the shape never defined

        canvas.clearThumbnails();
        try
        {
            vcp.finishMember( addShape, true );
        }
        catch ( EmptyShapeException es )
        {
        }//end catch anything

        vcp.getRepaintable().repaint( addShape );

        // Clearing lastAction lets the next gesture start fresh.
        lastAction = null;
    }//end doShapeMouseReleased(...)

    @Override
    protected void doReset()
    {
        // The anchor is cleared before the superclass reset. doCreateShape then sets a new one
        // right after calling this.
        clickLoc = null;
        super.doReset();
    }//end doReset()

    @Override
    public void doShapeMouseMoved( MouseEvent e )
    {   }

    @Override
    protected void doCreateShape( float x, float y, MouseEvent e )
    {
	doReset();
	clickLoc = new Point2D.Float( x, y );
    }//end doCreateShape(...)

    @Override
    protected boolean getSelectShapeAfterCompletion()
    {
        // Unlike the freehand tool, this defaults to true.
        return PreferenceManager.roaming.getBoolean(
		"changeToolsAfterShapeCompletion", true);
    }//end getSelectShapeAfterCompletion()

    @Override
    protected void showFinishErrorMessage( Exception e )
    {   }

    /**
     * The anchor point in canvas coordinates, or null after a reset.
     */
    Point2D clickLoc;
    AddAction lastAction;

}//end class LineListener
