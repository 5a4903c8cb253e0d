package com.t4l.visual.controls;

import com.t4l.Tech4Learning;
import com.t4l.awt.Guides;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.job.JobManager;
import com.t4l.swing.ScrollablePreview;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * This class handles some events which are common to many modes.
 * 
 */
public abstract class AbstractModeListener extends VisualComponentControls
{

	public static final String EYEDROPPER_MODE_KEY = "key.eyedropper.mode";
	

    //Eyedropper Mode

	public static final Cursor eyedropperCursor =
        Tech4Learning.createCursor( "resources/eyedropper.gif",
        new Point( 3, 13 ), "Eyedropper" );
 
    public AbstractModeListener( VisualCanvasPanel vcp,
    	DocumentEditor docEditor, ScrollablePreview.WorkspaceMode mode )
    {
        super( vcp, docEditor );
        this.mode = mode;
    }

    public VisualCanvasPanel getVisualCanvasPanel()
    {
	return vcp;
    }

    /** Delivers the mode for this listener */
    public ScrollablePreview.WorkspaceMode getMode()
    {
	return mode;
    }

    /*
     * The event receiver: no method may be called within unless mode is
     * indeed the mode for this code.
     */

    /**
     * Examines the <code>MouseEvent</code> this listener received and if
     * necesssary, changes it's coordinates in order to allow that the shape
     * drawn by the user match to some fixed criterion. Currently two
     * modifications to the coordinates of the mouse cursor are supported. The
     * first so that child shapes of a sequence or container are forced to be
     * contained within the parent shape's area. The second to use the
     * guides of the parent visual document in order to snap points to the
     * things/lines the designer considers important.
     * 
     * @param e
     *            The <code>MouseEvent</code> to process, in screen
     *            coordinates.
     * @return A <code>MouseEvent</code> possibly altered if the coordinates
     *         needed modification, or the original passed <code>MouseEvent
     *                                                                                                          </code>
     *         .
     * @seealso #isCanvasConstraining()
     * @seealso #isConsultingGuides()
     */
    private final MouseEvent adjustForConstraints( MouseEvent e )
    {
        if (vcp == null || vcp.getCanvas() == null)
            return e;

        Point2D newMousePoint = null;
        VisualCanvas vc = vcp.getCanvas();

        if (isCanvasConstraining())
        {
            Point2D mouseLoc = vcp.transformToAbstract(e.getPoint());
            boolean adjusted = false;
            // Canvas coordinates below 1 are pulled to 0.5 and those at or past the width or
            // height are pulled to 0.5 inside that edge. On a 200-unit-wide canvas, x = 250
            // becomes 199.5 and x = 0.3 becomes 0.5.
            if (mouseLoc.getX() < 1.0)
            {
                mouseLoc.setLocation(.5, mouseLoc.getY());
                adjusted = true;
            }
            else if (mouseLoc.getX() >= vc.getWidth())
            {
                mouseLoc.setLocation(vc.getWidth() - .5, mouseLoc.getY());
                adjusted = true;
            }

            if (mouseLoc.getY() < 1.0)
            {
                mouseLoc.setLocation(mouseLoc.getX(), .5);
                adjusted = true;
            }
            else if (mouseLoc.getY() >= vc.getHeight())
            {
                mouseLoc.setLocation(mouseLoc.getX(), vc.getHeight() - .5);
                adjusted = true;
            }

            // The point is transformed back to screen coordinates only when it was clamped, so
            // newMousePoint stays null for a point already inside the canvas.
            if (adjusted)
                newMousePoint = vcp.transformToScreen(mouseLoc);
        }

        // Guide snapping runs only when the canvas clamp left the point unchanged; a clamped point
        // is never snapped as well.
        if (isConsultingGuides() && newMousePoint == null)
        {
            Guides g = vc.getGuides();

            if (g != null && (g.isGridSnapOn() || g.isGuideSnapOn()))
            {
                Point2D mouseLoc = vcp.transformToAbstract(e.getPoint());

                // The snap tolerance is a screen distance turned into canvas units, so it stays
                // the same on screen at any zoom. For example, a pointWidth of 6 at zoom 2 gives 3
                // canvas units.
                float precision =
                    (float)(VisualShapeControls.pointWidth / vcp.getZoom());

                vc.getGuides().adjustPoint(mouseLoc, precision);
                newMousePoint = vcp.transformToScreen(mouseLoc);
            }
        }

        if (newMousePoint != null)
        {
            // A new event is built because MouseEvent coordinates cannot be changed in place; the
            // coordinates are cast to int, so any fraction is truncated.
            e =
                    new MouseEvent(e.getComponent(), e.getID(), e.getWhen(), e
                        .getModifiers(), (int)newMousePoint.getX(),
                        (int)newMousePoint.getY(), e.getClickCount(), e
                            .isPopupTrigger(), e.getButton());
        }//end if

        return e;
    }

    @Override
    public boolean processEvent(
        AWTEvent e, VisualMember m, Point2D p,
        AffineTransform screenTransform,
        AffineTransform abstractTransform )
    {
    
        // Every listener receives every event, so only the listener whose mode matches the panel's
        // current mode may act; for any other mode it returns false and leaves the event to the
        // others.
        if (!getVisualCanvasPanel().getMode().equals(getMode()))
            return false;
    
        int id = e.getID();

        if (e instanceof KeyEvent)
        {
            KeyEvent keyEvent = (KeyEvent) e;

            if (id == KeyEvent.KEY_PRESSED)
                doKeyPressed(keyEvent);

            else if (id == KeyEvent.KEY_TYPED)
                doKeyTyped(keyEvent);

            else if (id == KeyEvent.KEY_RELEASED)
            {
                // Releasing Shift ends any axis lock, so the next Shift-drag chooses its axis
                // again.
                int key = keyEvent.getKeyCode();
                if (key == KeyEvent.VK_SHIFT)
                {
                    shiftXctr = 0;
                    shiftYctr = 0;
                    wasShiftDown = false;
                }
                doKeyReleased(keyEvent);
            }
        }
        else if (e instanceof MouseEvent)
        {
            MouseEvent mouseEvent = (MouseEvent) e;
            if (id == MouseEvent.MOUSE_CLICKED)
                doMouseClicked(mouseEvent);

            else if (id == MouseEvent.MOUSE_DRAGGED)
            {
                mouseEvent = adjustForConstraints(mouseEvent);

                int x = mouseEvent.getX();
                int y = mouseEvent.getY();

                boolean shiftDown = mouseEvent.isShiftDown();

                if (shiftDown)
                {
                    if (constrainMouseDragMode() == AXIS_CONTRAINTS)
                    {
                        // Once an axis is locked, the other coordinate is held at its previous
                        // value until Shift is released, so the drag follows a straight horizontal
                        // or vertical line.
                        if (wasShiftDown)
                        {
                            if (shiftAxis == SHIFT_AXIS_Y)
                                x = prevX; // vertical line
                            else if (shiftAxis == SHIFT_AXIS_X)
                                y = prevY; // horizontal line

                            // create new mouse event to carry on
                            mouseEvent =
                                    new MouseEvent(mouseEvent.getComponent(),
                                        mouseEvent.getID(), mouseEvent
                                            .getWhen(), mouseEvent
                                            .getModifiers(), x, y, mouseEvent
                                            .getClickCount(), mouseEvent
                                            .isPopupTrigger(), mouseEvent
                                            .getButton());
                        }
                        else
                        {
                            // Until an axis is chosen, movement on each axis is totalled. The
                            // first time either total goes past 10 pixels, the larger total picks
                            // the axis, and a tie picks X. For example, steps of (4,1), (5,2) and
                            // (3,1) give totals of 12 and 4, so the drag locks to horizontal.
                            shiftXctr += Math.abs(x - prevX);
                            shiftYctr += Math.abs(y - prevY);
                            if (shiftXctr > 10 || shiftYctr > 10)
                            {
                                if (shiftXctr >= shiftYctr)
                                    shiftAxis = SHIFT_AXIS_X;
                                else
                                    shiftAxis = SHIFT_AXIS_Y;

                                wasShiftDown = true;
                            }
                        }
                    }
                    else if (constrainMouseDragMode() == LAST_POINT_CONTRAINTS)
                    {
                        cachePt.setLocation(mouseEvent.getPoint());
                        // The drag point is snapped to a 45-degree direction from shiftPt, which
                        // is the point where the mouse was last released.
                        MiscAWT.snapPoint(shiftPt, cachePt, Math.PI / 4);

                        x = (int)cachePt.getX();
                        y = (int)cachePt.getY();

                        // create new mouse event to carry on
                        mouseEvent =
                                new MouseEvent(mouseEvent.getComponent(),
                                    mouseEvent.getID(), mouseEvent.getWhen(),
                                    mouseEvent.getModifiers(), x, y, mouseEvent
                                        .getClickCount(), mouseEvent
                                        .isPopupTrigger(), mouseEvent
                                        .getButton());
                    }
                }
                else
                {
                    // A drag without Shift clears the counters, so pressing Shift in the middle of
                    // a drag starts a fresh axis decision.
                    shiftXctr = 0;
                    shiftYctr = 0;
                    wasShiftDown = shiftDown;
                }

                // prevX and prevY hold the constrained coordinates, so an axis lock keeps
                // repeating the same held value. Note that doMouseDragged receives mouseEvent,
                // which has both the constraint adjustment and the Shift replacement.
                prevX = x;
                prevY = y;

                doMouseDragged(mouseEvent);
            }
            else if (id == MouseEvent.MOUSE_ENTERED)
                doMouseEntered(mouseEvent);
            else if (id == MouseEvent.MOUSE_EXITED)
                doMouseExited(mouseEvent);
            else if (id == MouseEvent.MOUSE_MOVED)
                doMouseMoved(mouseEvent);
            else if (id == MouseEvent.MOUSE_PRESSED)
            {
                // Background jobs are paused for the whole press-to-release gesture. The release
                // turns them back on only when this press was the one that turned them off.
                if (JobManager.background.isEnabled())
                {
                    bgWasEnabled = true;
                    JobManager.background.setEnabled(false);
                }
                else
                    bgWasEnabled = false;

                doMousePressed(mouseEvent);
            }
            else if (id == MouseEvent.MOUSE_RELEASED)
            {
                if (bgWasEnabled)
                    JobManager.background.setEnabled(true);
                // The release point becomes the anchor for the next 45-degree snap with
                // LAST_POINT_CONTRAINTS.
                shiftPt.setLocation(mouseEvent.getPoint());
                doMouseReleased(mouseEvent);
            }

            // Every mouse event handled in this listener's mode is consumed, whatever the subclass
            // did with it.
            mouseEvent.consume();
        }

        return true;
    }

    @Override
    public void eventWasConsumed( AWTEvent e )
    {
	
    } // For now we do nothing.

    /**
     * Specifies the mode for VisualCanvas constraints when the user is dragging
     * the mouse.
     */
    protected int constrainMouseDragMode()
    {
	// NO_CONTRAINTS, AXIS_CONTRAINTS or LAST_POINT_CONTRAINTS; subclasses override this to choose
	// how Shift-drags are constrained.
	return NO_CONTRAINTS;
    }//end constrainMouseDragMode()

    /** Specifies whether the canvas hosting this objects should constrain */
    protected boolean isCanvasConstraining()
    {
	// This assumes vcp is non-null, although adjustForConstraints checks vcp for null before it
	// calls here.
	VisualCanvas vc = vcp.getCanvas();
	return vc != null && vc.isConstrainingChildren();
    }

    /**
     * Specifies whether instances of this class should allow the guides to
     * override the location of the mouse cursor. Many tools may require a more
     * dynamic interface where the mouse cursor follows the location of the user
     * pointer device more precisely. Instances like: the Freehand tool.
     */
    protected boolean isConsultingGuides()
    {
	return true;
    }//end isConsultingGuides()

    //Methods to override:

    /**
     * Fired when a key has been pressed. By default no op.
     */
    protected void doKeyPressed( KeyEvent keyEvent )
    {	}//end doKeyPressed(...)

    /**
     * Fired when a key is released. By default no op.
     */
    protected void doKeyReleased( KeyEvent keyEvent )
    {	}//end doKeyReleased(...)

    /**
     * Fired when a key has been typed.
     */
    protected void doKeyTyped( KeyEvent keyEvent )
    {	}//end doKeyTyped(...)

    /**
     * Fired when the mouse has been dragged.
     */
    protected void doMouseDragged( MouseEvent e )
    {	}//end doMouseDragged(...)

    /**
     * Fired when the mouse has been pressed.
     */
    protected void doMousePressed( MouseEvent e )
    {	}//end doMousePressed(...)

    /**
     * Fired when the mouse has moved.
     */
    protected void doMouseMoved( MouseEvent e )
    {	}//end doMouseMoved(...)

    /**
     * Fired when the mouse has been clicked.
     */
    protected void doMouseClicked( MouseEvent e )
    {	}//end doMouseClicked(...)

    /**
     * Fired when the mouse has entered.
     */
    protected void doMouseEntered( MouseEvent e )
    {	}//end doMouseEntered(...)

    /**
     * Fired when the mouse has exited.
     */
    protected void doMouseExited( MouseEvent e )
    {	}//end doMouseExited(...)

    /**
     * Fired when the mouse has been released.
     */
    protected void doMouseReleased( MouseEvent e )
    {	}//end doMouseReleased(...)

    //Members:

    ScrollablePreview.WorkspaceMode mode;
    /**
     * Shift-drag state: wasShiftDown stays false until an axis has been chosen, and the counters
     * total the movement made before that choice.
     */
    private boolean wasShiftDown = false;
    private int shiftAxis;
    private int shiftXctr = 0;
    private int shiftYctr = 0;
    private int prevX, prevY;

    private static final int
        SHIFT_AXIS_X = 0,
        SHIFT_AXIS_Y = 1;

    private final Point2D
        shiftPt = new Point2D.Double(0, 0),
        cachePt = new Point2D.Double(0, 0);

    //The following variable saves whether the background job
    //was enabled when the mouse was pressed:
    private boolean bgWasEnabled = false;

    //Constratin modes for canvas and mouse drag events:
    protected static final int NO_CONTRAINTS = 0;
    protected static final int AXIS_CONTRAINTS = 1;
    protected static final int LAST_POINT_CONTRAINTS = 2;

}//end class AbstractModeListener
