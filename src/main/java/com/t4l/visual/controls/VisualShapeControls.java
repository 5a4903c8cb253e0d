/*
 * Lets the user edit the points and spline handles of a VisualShape on a VisualCanvasPanel: it
 * hit-tests handles, paints them over the canvas, and turns key and mouse events into
 * SetPointAction, AddPointAction, RemovePointAction and SetJointAction objects performed through
 * the document editor's action manager. The selected and indicated shape, path and point fields
 * are shared state: processEvent and the action listener set them, while paint, contains and
 * getBounds read them. adjustSplineArrows rebuilds the screen-space triangles and connector for
 * the selected point, and paint, contains, getBounds and the drag handling all reuse those shapes.
 * isActive turns false while eventWasConsumed has recorded a press owned by another control, which
 * suspends editing until the release.
 */
package com.t4l.visual.controls;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.awt.Guides;
import com.t4l.awt.Joint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleVectorizer;
import com.t4l.awt.Transform;
import com.t4l.awt.Vectorizer;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.image.ImageUtilities;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.HandleSizePreference;
import com.t4l.swing.ScrollablePreview;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.action.AddPointAction;
import com.t4l.visual.action.RemovePointAction;
import com.t4l.visual.action.SetJointAction;
import com.t4l.visual.action.SetPointAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 
 * This class is a state object that allows the user to manipulate a
 * VisualShape by pointing at it.  These may be configured by, then
 * installed into, a VisualCanvasPanel object.
 */
public class VisualShapeControls extends VisualComponentControls {

    /**
     * When true, the controls are drawn in shades of gray instead of
     * colored spline indicators.
     */
    private static boolean useWhite = (!PreferenceManager.roaming.getBoolean("coloredControls", true));
   
    // **************** dependencies ****************
    public static final String VISUAL_SHAPE_CONTROLS_KEY = "visual shape controls";

    /**
     * Returns the instance that the constructor stored on the panel under
     * VISUAL_SHAPE_CONTROLS_KEY, or null when no panel is given; the cast assumes nothing else was
     * stored under that key.
     */
    public static VisualShapeControls get(VisualCanvasPanel vcp) {
        if (vcp == null)
            return null;
        return (VisualShapeControls) vcp.getClientProperty(VISUAL_SHAPE_CONTROLS_KEY);
    }

    /**
     * Extends the given bounds by the screen rectangles of all point handles
     * of a selected shape.
     */
    @Override
    public Rectangle2D getAdjacentControlBounds(Rectangle2D original, VisualComponent c, Transform filterTransform) {
        // Grows the repaint bounds of a component so that the handle squares drawn around a
        // selected shape's points are included. An inactive control draws no handles, so the
        // bounds are returned unchanged.
        if (!isActive())
            return original;
        if (c instanceof VisualShape) {
            VisualShape shape = (VisualShape) c;
            // Handles are only added for selected shapes, so an indicated shape or an unselected
            // one keeps its original bounds here.
            if (!shape.isSelected())
                return original;
            // A single rectangle and a single point object are reused for every handle, which
            // keeps the nested loop over all paths and points free of per-point allocation.
            Rectangle2D handleBounds = new Rectangle();
            Point2D point = new Point2D.Float();
            for (int pathIndex = 0; pathIndex < shape.getPathCount(); pathIndex++) {
                for (int pointIndex = 0; pointIndex < shape.getPointCount(pathIndex); pointIndex++) {
                    point = shape.getPoint(pointIndex, pathIndex, point);
                    // The filter transform is applied before the canvas-to-screen conversion;
                    // transform(point, null) returns a new point, so the reused buffer is replaced
                    // rather than altered in place.
                    if (filterTransform != null)
                        point = filterTransform.transform(point, null);
                    point = vcp.transformToScreen(point);
                    // Each handle is a square pointWidth wide centred on the point's screen
                    // position; for example, with pointWidth 10 and a point at (100, 50) the
                    // rectangle is x 95, y 45, width and height 10.
                    handleBounds.setRect(point.getX() - pointWidth / 2, point.getY() - pointWidth / 2, pointWidth,
                            pointWidth);
                    // A null original starts from a clone of the first handle, because
                    // handleBounds is overwritten on the next iteration and must not be returned
                    // by reference.
                    if (original == null)
                        original = (Rectangle2D) handleBounds.clone();
                    else
                        original = original.createUnion(handleBounds);
                }
            }
        }
        return original;
    }

    
    boolean paintVectorizerPoints = false;
    /**
     * Buffer handed to the vectorizer and replaced by whatever array it returns, so a single array
     * is reused across paint calls.
     */
    protected float[] pointArray;
    protected float[] keyPointArray;

    public void setPaintVectorizerPoints(boolean b) {
        paintVectorizerPoints = b;
    } 
    


    // **************** the change listener ****************
    Vector changeListeners = new Vector();

    // **************** constructor ****************
    public VisualShapeControls(VisualCanvasPanel vcp_, DocumentEditor docEditor_) {
        // The superclass constructor sets vcp and docEditor, which the following lines need for
        // registration.
        super(vcp_, docEditor_);
        // Applies the colour palette that the roaming preference selected. The colours are static,
        // so this affects every instance, not only this one.
        setUsingWhite(useWhite);
        // Registers this instance on the panel and in the document editor so that get() and other
        // editor code can look it up by key.
        vcp.putClientProperty(VISUAL_SHAPE_CONTROLS_KEY, this);
        docEditor.set(VISUAL_SHAPE_CONTROLS_KEY, this);
        // Keeps the selected point in step with actions performed through the action manager, so
        // paint and the spline handles follow changes that this control did not make directly.
        docEditor.getActionManager().addActionListener(new ActionManagerListener() {
            public void actionPerformed(ActionManagerEvent e) {
                // watch for SetJointAction
                if (e.getSourceAction() instanceof SetJointAction) {
                    // follow the point whose joint was changed
                    if (selectedShape != null) {
                        // After a joint change, selection moves to the point whose joint was
                        // changed and splineMode is re-read from that point, so the correct kind
                        // of handles is drawn next time. This happens only while some shape is
                        // selected.
                        SetJointAction action = (SetJointAction) e.getSourceAction();
                        selectedPoint = action.getPointIndex();
                        selectedPath = action.getPathIndex();
                        splineMode = getSplineMode(selectedPoint, selectedPath, selectedShape);
                    }
                    
                    // watch for AddPointAction
                } else if (e.getSourceAction() instanceof AddPointAction) {
                	AddPointAction action = (AddPointAction) e.getSourceAction();
                    // A finished add selects the new point; an undone add clears the selection.
                    // Any other action state leaves the selection unchanged.
                    if (action.getState() == Action.ActionState.STATE_FINISHED) {
                        // select the point that was just added
                        selectedShape = action.getVisualShape(e.getContext());
                        selectedPath = action.getPath();
                        selectedPoint = action.getPoint();
                    } else if (action.getState() == Action.ActionState.STATE_UNDONE) {
                        // the added point is gone: clear the selection
                        selectedShape = null;
                        selectedPath = -1;
                        selectedPoint = -1;
                    }

                }
            }
        });
    }

    /**
     * The static initializer calls updateControlSize, which assigns pointWidth itself and also
     * returns the value that is stored here.
     */
    public static float pointWidth = updateControlSize();

    public static float updateControlSize() {
        // Handle size comes from HandleSizePreference, given the candidate sizes 5, 10 and 15.
        // Handle painting, hit testing, adjacent bounds, padding and the triangle geometry all
        // read pointWidth, so call this again after the preference changes.
        pointWidth = HandleSizePreference.getFloat(new float[] { 5, 10, 15 });
        return pointWidth;
    }

    public void addChangeListener(ChangeListener l) {
        // Listeners that are already registered are ignored, so each listener is notified only
        // once per change.
        if (changeListeners.contains(l))
            return;
        changeListeners.add(l);
    }

    public void removeChangeListener(ChangeListener l) {
        changeListeners.remove(l);
    }

    protected void fireChangeListeners() {
        // Each listener gets a new ChangeEvent. An exception is printed and the loop goes on, so a
        // failing listener does not block the listeners after it. In this class the listeners are
        // only fired from setActive, when the value changes.
        for (int i = 0; i < changeListeners.size(); i++) {
            ChangeListener l = (ChangeListener) changeListeners.get(i);
            try {
                l.stateChanged(new ChangeEvent(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The cursor's hotspot is at (8, 0) on the image. getCursor and the Alt/Control key handling
     * show it while the pointer is over an edge where a node can be added.
     */
    protected static final Cursor addPointCursor = Tech4Learning.createCursor("visual/resources/addNodeLight.gif",
            new Point(8, 0), "Add a node.");

    // **************** selection stuff ****************

    public VisualShape selectedShape = null;
    /**
     * dx and dy hold the offset from the mouse to whatever was grabbed at press time, and a drag
     * adds this offset back so the item does not jump to the cursor. For a point the offset is in
     * abstract units; for a spline triangle it is in screen pixels.
     */
    private double dy = 0;
    private double dx = 0;

    /**
     * -1 means that no point or path is selected. Every use checks for -1 before reading from the
     * shape.
     */
    public int selectedPoint = -1;
    public int selectedPath = -1;

    /**
     * The indicated shape, path and point form the hover state: they are drawn with the indicated
     * colours but are not edited by drags or keys.
     */
    public VisualShape indicatedShape = null;
    public int indicatedPoint = -1;
    public int indicatedPath = -1;

    // **************** spline control sensitive areas ****************
    private Shape splineTriangle1 = null;
    /**
     * The two triangles and the connector are screen-space shapes for the selected point's
     * handles, built by adjustSplineArrows. In sharp mode the triangles and the connector are set
     * to null; the connector stays null until a point in another mode is shown.
     */
    private Shape splineTriangle2 = null;
    private Shape splineConnector = null;
    
    /**
     * Both indicatedSplineTriangle and selectedSplineTriangle use 0 for none, 1 for
     * splineTriangle1 (the left handle) and 2 for splineTriangle2 (the right handle).
     */
    private int indicatedSplineTriangle = 0;
    private int selectedSplineTriangle = 0;

    // **************** hit testing ****************
    @Override
    public boolean contains(VisualComponent c, Point2D point) {
        // Reports whether a canvas point lies on one of the shape's handle squares or on a spline
        // triangle, so an inactive control never claims a hit.
        if (!isActive())
            return false;
        if (c instanceof VisualShape) {
            VisualShape shape = (VisualShape) c;
            Shape clipping = shape.getClipping();
            // An unselected shape with a clip is only tested when the point, mapped through the
            // shape's transform, lies inside the clip. Selected or unclipped shapes are always
            // tested.
            if (shape.isSelected() || clipping == null
                    || clipping.contains(shape.getTransform().transform(point, null))) {
                // mouseScreenPoint is a shared scratch field. It is reassigned from
                // transformToScreen's result because that call may return a different object.
                mouseScreenPoint.setLocation(point);
                mouseScreenPoint = vcp.transformToScreen(mouseScreenPoint);
                for (int pathIndex = 0; pathIndex < shape.getPathCount(); pathIndex++) {
                    for (int pointIndex = 0; pointIndex < shape.getPointCount(pathIndex); pointIndex++) {
                        screenPoint = shape.getPoint(pointIndex, pathIndex, screenPoint);
                        screenPoint = vcp.transformToScreen(screenPoint);

                        // This is a square test with strict bounds: with pointWidth 10 the mouse
                        // must be less than 5 pixels away on both axes, so an offset of exactly 5
                        // misses.
                        if ((Math.abs(mouseScreenPoint.getX() - screenPoint.getX()) < pointWidth / 2)
                                && (Math.abs(mouseScreenPoint.getY() - screenPoint.getY()) < pointWidth / 2))
                            return true;
                    }
                }
                // The triangles belong to whichever point adjustSplineArrows last processed, so
                // they count as a hit for any shape passed in, not only the selected one.
                if (splineTriangle1 != null && splineTriangle1.contains(mouseScreenPoint))
                    return true;
                if (splineTriangle2 != null && splineTriangle2.contains(mouseScreenPoint))
                    return true;
            }
        }
        return false;
    }

    /**
     * Scratch points shared by contains, paint, processEvent and adjustSplineArrows. Callers
     * reassign them from transformToScreen and transformToAbstract results instead of assuming
     * they are updated in place.
     */
    private Point2D tempPoint = new Point2D.Float();
    private Point2D screenPoint = new Point2D.Float();
    private Point2D mouseScreenPoint = new Point2D.Float();
    private Point2D selectedScreenPoint = new Point2D.Float();
    private final Rectangle handleRect = new Rectangle();

    // **************** painting ****************
    static Color regularIndicatedPointFill = new Color(255, 255, 255, 128);
    /**
     * The palette is layered by state. Regular colours are for points of a selected or indicated
     * shape, indicated colours for the hovered point, and selected colours for the edited point.
     * setUsingWhite reassigns all of them.
     */
    static Color regularIndicatedPointFrame = new Color(0, 0, 0, 128);
    static Color regularSelectedPointFill = new Color(255, 255, 255, 255);
    static Color regularSelectedPointFrame = new Color(0, 0, 0, 255);
    static Color indicatedPointFill = new Color(128, 128, 128, 255);
    static Color indicatedPointFrame = new Color(0, 0, 0, 255);
    static Color selectedPointFill = new Color(0, 0, 0, 255);
    static Color selectedPointFrame = new Color(255, 255, 255, 255);
    static Color connectorFill = new Color(255, 255, 255, 190);
    static Color connectorFrame = new Color(0, 0, 0, 190);
    /**
     * Spline colours fill the handle triangles and tint the handle squares of smooth points (this
     * block) and angled points (the angled block).
     */
    static Color smoothSplineFill = new Color(0, 220, 190, 210);
    static Color smoothSplineFrame = new Color(0, 0, 0, 230);
    static Color smoothIndicatedSplineFill = new Color(0, 150, 120, 210);
    static Color smoothSelectedSplineFill = new Color(0, 90, 70, 210);
    static Color smoothSelectedSplineFrame = new Color(255, 255, 255, 230);
    static Color angledSplineFill = new Color(190, 0, 220, 210);
    static Color angledSplineFrame = new Color(0, 0, 0, 230);
    static Color angledIndicatedSplineFill = new Color(120, 0, 150, 210);
    static Color angledSelectedSplineFill = new Color(70, 0, 90, 210);
    static Color angledSelectedSplineFrame = new Color(255, 255, 255, 230);
    
    public static void setUsingWhite(boolean b)
       {
          // Both branches assign identical point and connector colours; they differ only in the
          // spline fills, which are grey shades in one branch and coloured in the other. The
          // blending test in paint reads the static useWhite field, and this method leaves that
          // field unchanged.
          if (b)
          {
             regularIndicatedPointFill = new Color(255, 255, 255, 128);
             regularIndicatedPointFrame = new Color(0, 0, 0, 128);
             regularSelectedPointFill = new Color(255, 255, 255, 255);
             regularSelectedPointFrame = new Color(0, 0, 0, 255);
             indicatedPointFill = new Color(128, 128, 128, 255);
             indicatedPointFrame = new Color(0, 0, 0, 255);
             selectedPointFill = new Color(0, 0, 0, 255);
             selectedPointFrame = new Color(255, 255, 255, 255);
             connectorFill = new Color(255, 255, 255, 190);
             connectorFrame = new Color(0, 0, 0, 190);
             smoothSplineFill = new Color(255, 255, 255, 210);
             smoothSplineFrame = new Color(0, 0, 0, 230);
             smoothIndicatedSplineFill = new Color(150, 150, 150, 210);
             smoothSelectedSplineFill = new Color(0, 0, 0, 210);
             smoothSelectedSplineFrame = new Color(255, 255, 255, 230);
             angledSplineFill = new Color(120, 120, 120, 210);
             angledSplineFrame = new Color(0, 0, 0, 230);
             angledIndicatedSplineFill = new Color(200, 200, 200, 210);
             angledSelectedSplineFill = new Color(0, 0, 0, 210);
             angledSelectedSplineFrame = new Color(255, 255, 255, 230);
          }
          else
          {
             regularIndicatedPointFill = new Color(255, 255, 255, 128);
             regularIndicatedPointFrame = new Color(0, 0, 0, 128);
             regularSelectedPointFill = new Color(255, 255, 255, 255);
             regularSelectedPointFrame = new Color(0, 0, 0, 255);
             indicatedPointFill = new Color(128, 128, 128, 255);
             indicatedPointFrame = new Color(0, 0, 0, 255);
             selectedPointFill = new Color(0, 0, 0, 255);
             selectedPointFrame = new Color(255, 255, 255, 255);
             connectorFill = new Color(255, 255, 255, 190);
             connectorFrame = new Color(0, 0, 0, 190);
             smoothSplineFill = new Color(0, 220, 190, 210);
             smoothSplineFrame = new Color(0, 0, 0, 230);
             smoothIndicatedSplineFill = new Color(0, 150, 120, 210);
             smoothSelectedSplineFill = new Color(0, 90, 70, 210);
             smoothSelectedSplineFrame = new Color(255, 255, 255, 230);
             angledSplineFill = new Color(190, 0, 220, 210);
             angledSplineFrame = new Color(0, 0, 0, 230);
             angledIndicatedSplineFill = new Color(120, 0, 150, 210);
             angledSelectedSplineFill = new Color(70, 0, 90, 210);
             angledSelectedSplineFrame = new Color(255, 255, 255, 230);
          }  
          
       }

    /**
     * The three modes are numbered 0 to 2 so that a double click can cycle them with (splineMode +
     * 1) % 3: sharp becomes smooth, smooth becomes angle, and angle becomes sharp.
     */
    private static final int SHARP_MODE = 0;
    private static final int SMOOTH_MODE = 1;
    private static final int ANGLE_MODE = 2;
    private int splineMode = SHARP_MODE;

    /**
     * Set when another control consumes a press or drag, and cleared on release or on any key
     * event. While it is true, isActive returns false.
     */
    boolean mouseIsPressed;

    /**
     * mouseEventKey is taken from the press time and passed to every action built during that
     * mouse gesture. keyEventKey is replaced with a new Long of value 0 on each key event and
     * passed to arrow-key moves.
     */
    Long mouseEventKey;
    Long keyEventKey;

    /**
     * Paints the shape together with its point handles and spline controls
     * on top of the canvas contents. Answers true when the controls were
     * drawn (outside of polygon mode).
     */
    @Override
    public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform,
            AffineTransform abstractTransform) {

        // if the vcp is in playback mode, then this class should do nothing.
        if (vcp.getMode() == vcp.PLAYBACK_MODE)
            return false;
        // Returns true only when point handles were drawn outside polygon mode. Playback, freehand
        // input that is still being drawn, shape mode and inactive controls all return false
        // before any handles are drawn.
        VisualShape shape = null;

        ScrollablePreview.WorkspaceMode mode = vcp.getMode();

        // During an unfinished freehand stroke with a SimpleVectorizer, only the raw input is
        // drawn: either the unvectorized path or orange dots, depending on the "new.vectorizer"
        // preference. A null or finished mode shape falls through to normal painting, and a
        // finished mode shape is used in place of c.
        if (mode == vcp.FREEHAND_MODE) {
            // while a freehand shape is being drawn, only its raw input is painted
            shape = (VisualShape) vcp.getModeShape();
            if (shape == null || shape.isFinished()) {
                // let it draw after all
            } else {
                Vectorizer vectorizer = shape.getVectorizer();
                if (vectorizer != null && vectorizer instanceof SimpleVectorizer) {
                    g.setTransform(screenTransform);

                    boolean useNewVectorizer = PreferenceManager.roaming.getBoolean("new.vectorizer", true);
                    if (useNewVectorizer) {
                        // draw the UNVECTORIZED path
                        g.setTransform(abstractTransform);
                        g.setPaint(shape.getStrokePaint());
                        g.setStroke(shape.getStroke());
                        g.setRenderingHints(ImageUtilities.qualityHints);
                        g.draw(vectorizer.getUnvectorizedPath());
                    } else {
                        // draw the vectorizer's points
                        pointArray = vectorizer.getPoints(pointArray, 0);
                        // The array holds interleaved x and y values, so the loop steps by 2 up to
                        // twice the point count; with three points it reads indices 0, 2 and 4.
                        for (int i = 0; i < vectorizer.size() * 2; i += 2) {
                            tempPoint.setLocation(pointArray[i], pointArray[i + 1]);
                            tempPoint = vcp.transformToScreen(tempPoint);
                            // draw a blob for the point
                            g.setTransform(screenTransform);
                            // Each raw point is drawn as a 4-by-4 pixel square centred on the
                            // point, in screen coordinates.
                            handleRect.setFrame(tempPoint.getX() - 2, tempPoint.getY() - 2, 4, 4);
                            g.setColor(new Color(255, 100, 0));
                            g.fill(handleRect);
                        }
                    }
                }
                return false;
            }
        } else if (mode == vcp.POLYGON_MODE) {
            // make sure the shape is selected
            shape = (VisualShape) vcp.getModeShape();
            // The mode shape is marked selected so that drawNodes becomes true below. It is set
            // back to unselected at the end of the node-drawing branch.
            if (shape != null) {
                shape.setSelected(true);
            }
        }
        // draw Shape mode members and return!
        else if (mode == vcp.SHAPE_MODE) {
            // In shape mode, the mode's shape is drawn under the transforms of c's ancestors and
            // no handles are drawn.
            VisualMember shapeMember = vcp.getModeShape();
            if (shapeMember != null) {
                AffineTransform oldTransform = g.getTransform();
                AffineTransform newTransform = new AffineTransform();
                // ascend the parent hierarchy...
                if (c instanceof VisualMember) {
                    VisualMember m = (VisualMember) c;
                    // Walking outward from c, each parent's transform is pre-concatenated. Points
                    // therefore pass through the nearest parent first and the outermost parent
                    // last, and the graphics transform is applied after all of them.
                    while (m.getParent() instanceof VisualMember) {
                        m = (VisualMember) m.getParent();
                        newTransform.preConcatenate(m.getTransform());
                    }
                }
                newTransform.preConcatenate(oldTransform);
                g.setTransform(newTransform);
                shapeMember.paint(g, false);
                g.setTransform(abstractTransform);
            }
            return false;
        }
        if (!isActive()) {
            return false;
        }
        if (shape == null) {
            if (!(c instanceof VisualShape)) {
                return false;
            }
            shape = (VisualShape) c;
        }

        Shape oldClip = null;
        // The clip is set in abstract coordinates to the canvas bounds. The old clip is restored
        // on both exit paths of the handle drawing.
        if (vcp.isClippingCanvas()) {
            // clip to the canvas bounds
            g.setTransform(abstractTransform);
            oldClip = g.getClip();
            g.clip(vcp.getCanvas().getBounds());
        }
        AffineTransform oldTransform = g.getTransform();
        AffineTransform newTransform = new AffineTransform();
        // Nodes follow the shape's own selected or indicated state. The loop below replaces this
        // with the top-level ancestor's state for nested members, and forces it to false inside a
        // VisualBubble.
        boolean drawNodes = (shape.isSelected() || shape.isIndicated());
        // accumulate the transforms of all parent members
        if (c instanceof VisualMember) {
            VisualMember m = (VisualMember) c;
            while (m.getParent() instanceof VisualMember) {
                m = (VisualMember) m.getParent();
                newTransform.preConcatenate(m.getTransform());
            }
            // nested members follow the state of their top-level parent; bubbles never show nodes
            if (m != c)
                drawNodes = m.isSelected() || m.isIndicated();
            if (m instanceof VisualBubble) {
                drawNodes = false;
            }
        }
        // concatenate the transform, and paint the shape itself!
        if (drawNodes) {
            // The shape is painted again under the accumulated parent transforms so it sits above
            // the canvas contents, together with its gray unclipped outline when one exists.
            newTransform.preConcatenate(oldTransform);
            g.setTransform(newTransform);
            shape.paint(g, false);

            // if we've got an "unclipped line" for the shape, show it!
            Area unclipped = shape.getUnclippedShape();
            if (unclipped != null) {
                g.setColor(Color.gray);
                g.draw(unclipped);
            }
        }

        // if the SHAPE is selected...
        drawNodes = drawNodes && isActive();
        // if we're in Polygon mode and the mode shape matches, go ahead and
        // display the control points!
        if (mode == vcp.POLYGON_MODE) {
            // In polygon mode, drawNodes is reassigned so that it depends only on whether this is
            // the mode's shape, ignoring the selection and active checks above.
            drawNodes = shape == (VisualShape) vcp.getModeShape();
        }
        // ... and we're not drawing a Shape or line, then go ahead...
        if (drawNodes && vcp.getMode() != vcp.SHAPE_MODE && vcp.getMode() != vcp.LINE_MODE) {
            // Handles are drawn in screen coordinates, so their pixel size stays the same at every
            // zoom level.
            g.setTransform(screenTransform);
            // draw the control points for the entire shape...
            for (int pathIndex = 0; pathIndex < shape.getPathCount(); pathIndex++) {
                // Each path and point is visited. The selected point's spline controls are drawn
                // before its square, so the square ends up on top of the triangles.
                for (int pointIndex = 0; pointIndex < shape.getPointCount(pathIndex); pointIndex++) {
                    shape.getPoint(pointIndex, pathIndex, tempPoint);
                    
                    tempPoint = vcp.transformToScreen(tempPoint);

                    // draw the spline preview for the selected point...
                    if (shape == selectedShape && pointIndex == selectedPoint && pathIndex == selectedPath) {
                        // The triangles and connector are rebuilt on every paint of the selected
                        // point, so they follow zoom, scrolling and shape transforms.
                        adjustSplineArrows(vcp);
                        // The connector is filled only in smooth mode; in angle mode its outline
                        // is stroked and nothing else.
                        if (splineConnector != null && splineMode != SHARP_MODE) {
                            if (splineMode == SMOOTH_MODE) {
                                g.setColor(connectorFill);
                                g.fill(splineConnector);
                            }
                            g.setColor(connectorFrame);
                            g.draw(splineConnector);
                            // Triangle fills choose the selected colour first, then the indicated
                            // colour, then the normal colour. Frames only distinguish selected
                            // from normal.
                            if (splineMode == SMOOTH_MODE && splineTriangle1 != null && splineTriangle2 != null) {
                                // draw the smooth control arrows
                                if (selectedSplineTriangle == 1)
                                    g.setColor(smoothSelectedSplineFill);
                                else if (indicatedSplineTriangle == 1)
                                    g.setColor(smoothIndicatedSplineFill);
                                else
                                    g.setColor(smoothSplineFill);
                                g.fill(splineTriangle1);
                                if (selectedSplineTriangle == 2)
                                    g.setColor(smoothSelectedSplineFill);
                                else if (indicatedSplineTriangle == 2)
                                    g.setColor(smoothIndicatedSplineFill);
                                else
                                    g.setColor(smoothSplineFill);
                                g.fill(splineTriangle2);
                                if (selectedSplineTriangle == 1)
                                    g.setColor(smoothSelectedSplineFrame);
                                else
                                    g.setColor(smoothSplineFrame);
                                g.draw(splineTriangle1);
                                if (selectedSplineTriangle == 2)
                                    g.setColor(smoothSelectedSplineFrame);
                                else
                                    g.setColor(smoothSplineFrame);
                                g.draw(splineTriangle2);
                            } else if (splineMode == ANGLE_MODE && splineTriangle1 != null && splineTriangle2 != null) {
                                // draw the angle control arrows
                                if (selectedSplineTriangle == 1)
                                    g.setColor(angledSelectedSplineFill);
                                else if (indicatedSplineTriangle == 1)
                                    g.setColor(angledIndicatedSplineFill);
                                else
                                    g.setColor(angledSplineFill);
                                g.fill(splineTriangle1);
                                if (selectedSplineTriangle == 2)
                                    g.setColor(angledSelectedSplineFill);
                                else if (indicatedSplineTriangle == 2)
                                    g.setColor(angledIndicatedSplineFill);
                                else
                                    g.setColor(angledSplineFill);
                                g.fill(splineTriangle2);
                                if (selectedSplineTriangle == 1)
                                    g.setColor(angledSelectedSplineFrame);
                                else
                                    g.setColor(angledSplineFrame);
                                g.draw(splineTriangle1);
                                if (selectedSplineTriangle == 2)
                                    g.setColor(angledSelectedSplineFrame);
                                else
                                    g.setColor(angledSplineFrame);
                                g.draw(splineTriangle2);
                            }
                        }
                    }

                    // draw the top rectangle...
                    handleRect.setFrame(tempPoint.getX() - pointWidth / 2, tempPoint.getY() - pointWidth / 2,
                            pointWidth, pointWidth);

                    // Sharp points keep a null splineColor and get the plain fill. Smooth and
                    // angled points are blended half-and-half with their spline colour when
                    // coloured controls are in use.
                    Color splineColor = null;
                    int splineModeAt = getSplineMode(pointIndex, pathIndex, shape);
                    if (splineModeAt == ANGLE_MODE)
                        splineColor = angledSplineFill;
                    else if (splineModeAt == SMOOTH_MODE)
                        splineColor = smoothSplineFill;
                    // The square's fill goes by the first matching state: selected point, then
                    // indicated point, then selected shape, then any other shape being drawn.
                    if (shape == selectedShape && pointIndex == selectedPoint && pathIndex == selectedPath) {
                        if (splineColor != null && !useWhite)
                            g.setColor(MiscAWT.blendColors(selectedPointFill, splineColor, .5f));
                        else
                            g.setColor(selectedPointFill);
                    } else if (shape == indicatedShape && pointIndex == indicatedPoint && pathIndex == indicatedPath) {
                        if (splineColor != null && !useWhite)
                            g.setColor(MiscAWT.blendColors(indicatedPointFill, splineColor, .5f));
                        else
                            g.setColor(indicatedPointFill);
                    } else if (shape.isSelected()) {
                        if (splineColor != null && !useWhite)
                            g.setColor(MiscAWT.blendColors(regularSelectedPointFill, splineColor, .5f));
                        else
                            g.setColor(regularSelectedPointFill);
                    } else {
                        if (splineColor != null && !useWhite) 
                            g.setColor(MiscAWT.blendColors(regularIndicatedPointFill, splineColor, .5f));
                        else
                            g.setColor(regularIndicatedPointFill);
                    }
                    g.fill(handleRect);

                    // Frames follow the same order of precedence as the fills above.
                    if ((shape == selectedShape && pointIndex == selectedPoint && pathIndex == selectedPath))
                        g.setColor(selectedPointFrame);
                    else if (shape == indicatedShape && pointIndex == indicatedPoint && pathIndex == indicatedPath)
                        g.setColor(indicatedPointFrame);
                    else if (shape.isSelected())
                        g.setColor(regularSelectedPointFrame);
                    else
                        g.setColor(regularIndicatedPointFrame);
                    g.draw(handleRect);
                }
            }
            g.setTransform(abstractTransform);

            // undo the temporary selection made for polygon mode
            if (mode == vcp.POLYGON_MODE && shape != null) {
                // Undoes the temporary selection made when polygon mode was detected above.
                shape.setSelected(false);
            }
            // return to previous clip state
            if (oldClip != null) {
                g.setClip(oldClip);
            }
            // In polygon mode the handles are drawn, yet the method returns false.
            return (mode != vcp.POLYGON_MODE);
        }
        // return to previous clip state
        if (oldClip != null) {
            g.setClip(oldClip);
        }
        return false;
    }

    // **************** MouseEvent handling ****************
    /**
     * Tracks the mouse button state and clears any indication when another
     * control consumed the event.
     */
    @Override
    public void eventWasConsumed(AWTEvent e) {
        // Runs when another control consumed the event. The mouse-press state is recorded, and
        // this control's hover indications are dropped, because they no longer match what the
        // other control is handling.
        if (e instanceof MouseEvent) {
            boolean mouseWasPressed = mouseIsPressed;
            // The padded selection bounds are read before the state changes, so both the old area
            // and the new one are repainted when the press state flips.
            Rectangle selectionBounds = vcp.getPaddedSelectionBounds();
            if (e.getID() == MouseEvent.MOUSE_PRESSED || e.getID() == MouseEvent.MOUSE_DRAGGED) {
                mouseIsPressed = true;
            } else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
                mouseIsPressed = false;
                // Locks acquired during a press are released even when another control received
                // the release.
                releaseLocks();
            }
            if (mouseIsPressed != mouseWasPressed) {
                vcp.getRepaintable().repaint(selectionBounds);
                vcp.getRepaintable().repaint(vcp.getPaddedSelectionBounds());
            }

            MouseEvent mouse = (MouseEvent) e;
            // Triangle indication is cleared with a repaint of that triangle only.
            if (indicatedSplineTriangle == 1) {
                vcp.repaint(splineTriangle1, true);
                indicatedSplineTriangle = 0;
            } else if (indicatedSplineTriangle == 2) {
                vcp.repaint(splineTriangle2, true);
                indicatedSplineTriangle = 0;
            }

            // The indicated point is reset and the selected shape repainted. indicatedPath keeps
            // its value here.
            if (indicatedPoint >= 0 || indicatedPath >= 0) {
                indicatedPoint = -1;
                vcp.getRepaintable().repaint(selectedShape);

            }
            if (indicatedShape != null) {
                vcp.getRepaintable().repaint(indicatedShape);
                indicatedShape = null;
            }
        }
    }

    /**
     * Returns true when any of the three values differs from the current indication, so the caller
     * knows a repaint is needed. This method does not repaint anything.
     */
    public boolean setIndicatedPoint(VisualShape shape, int pathIndex, int pointIndex) {
        boolean returnValue = (shape != indicatedShape || indicatedPath != pathIndex || indicatedPoint != pointIndex);
        indicatedShape = shape;
        indicatedPath = pathIndex;
        indicatedPoint = pointIndex;
        return returnValue;
    }

    /**
     * The shape that received a node on the last press. While it is set, each drag event adds
     * another node, and it is cleared on release.
     */
    VisualShape addPointToShape = null;

    @Override
    public Cursor getCursor(MouseEvent e, Point2D point) {
        // edgeHit comes from the most recent processEvent call, so the cursor reflects the last
        // tested mouse position.
        if (edgeHit && canAddPoints) {
            return addPointCursor;
        } else
            return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    }

    /**
     * draggingBlock turns background jobs off while a drag is in progress; they are turned back on
     * by the first mouse event that is not a drag.
     */
    boolean draggingBlock = false;
    boolean edgeHit = false;
    /**
     * The last mouse position in abstract coordinates, cloned from the event point. Key handling
     * uses it to test whether the pointer is near the shape's edge.
     */
    private Point2D mouseLoc = null;
    /**
     * The point that adjustSplineMode last read the mode for. It is used to skip re-reading when
     * the selection has not changed.
     */
    VisualShape lastSelectedShape;
    int lastSelectedPoint;
    int lastSelectedPath;

    @Override
    public boolean processEvent(AWTEvent e, VisualMember m, Point2D point, AffineTransform screenTransform,
            AffineTransform abstractTransform) {

        // if the vcp is in playback mode, then this class should do nothing.
        if (vcp.getMode() == vcp.PLAYBACK_MODE)
            return false;

        // Key events move or delete the selected point, or update the add-node cursor. A key event
        // also clears mouseIsPressed, which re-enables isActive.
        if (e instanceof KeyEvent) {
            mouseIsPressed = false;
            KeyEvent keyEvent = (KeyEvent) e;
            keyEventKey = new Long(0);
            // The key branch only edits when m is the selected shape and the selected indices are
            // valid for it. Otherwise the only key handling is the add-node cursor for a selected
            // shape.
            if (!isActive() || selectedShape != m || selectedShape == null || selectedPoint == -1 || selectedPath == -1
                    || selectedPoint >= selectedShape.getPointCount(selectedPath)) {
                // check for the control-key on Linux, or the alt modifier elsewhere
                if (isActive() && (m instanceof VisualShape) && m.isSelected()) {
                    VisualShape theShape = (VisualShape) m;

                    // The add-node modifier key is Control on Linux and Alt on other platforms,
                    // matching the mouse modifier test further below.
                    boolean addingNode = (OSTricks.usingLinux && keyEvent.getKeyCode() == KeyEvent.VK_CONTROL)
                            || ((!OSTricks.usingLinux) && keyEvent.getKeyCode() == KeyEvent.VK_ALT);
                    if (addingNode) {
                        Shape outline = theShape.getOutline(false);
                        // The stroke width of 8 is divided by the view scale, giving a band of
                        // about 8 screen pixels around the outline. At scale 2 the width is 4
                        // abstract units.
                        BasicStroke stroke = new BasicStroke((float) (8 / abstractTransform.getScaleX()));
                        outline = stroke.createStrokedShape(outline);
                        // Pressing the modifier over the edge shows the add-node cursor, and
                        // releasing it restores the default cursor. Both cases consume the event.
                        if (mouseLoc != null && outline.contains(mouseLoc)) {
                            boolean isPressed = keyEvent.getID() == KeyEvent.KEY_PRESSED;
                            Cursor cursor = isPressed ? addPointCursor : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
                            vcp.getContentPanel().setCursor(cursor);
                            return true;
                        }
                    }
                }
                return false;
            }
            // The point argument is overwritten with the selected point's abstract location, which
            // each arrow key then offsets.
            point = selectedShape.getPoint(selectedPoint, selectedPath, point);
            // One arrow step is one screen pixel, expressed in abstract units; at zoom 4 a step
            // moves the point 0.25 units.
            float scaleY = 1 / (float) abstractTransform.getScaleY();
            float scaleX = 1 / (float) abstractTransform.getScaleX();
            try {
                if (keyEvent.getKeyCode() == KeyEvent.VK_UP) {
                    point.setLocation(point.getX(), point.getY() - scaleY);
                    SetPointAction action = new SetPointAction(docEditor.getActionManager().newActionContext(),
                            this.selectedShape, this.selectedPoint, this.selectedPath, point, keyEventKey);
                    docEditor.getActionManager().perform(action);
                    return true;
                } else if (keyEvent.getKeyCode() == KeyEvent.VK_DOWN) {
                    point.setLocation(point.getX(), point.getY() + scaleY);
                    SetPointAction action = new SetPointAction(docEditor.getActionManager().newActionContext(),
                            this.selectedShape, this.selectedPoint, this.selectedPath, point, keyEventKey);
                    docEditor.getActionManager().perform(action);
                    return true;
                } else if (keyEvent.getKeyCode() == KeyEvent.VK_LEFT) {
                    point.setLocation(point.getX() - scaleX, point.getY());
                    SetPointAction action = new SetPointAction(docEditor.getActionManager().newActionContext(),
                            this.selectedShape, this.selectedPoint, this.selectedPath, point, keyEventKey);
                    docEditor.getActionManager().perform(action);
                    return true;
                } else if (keyEvent.getKeyCode() == KeyEvent.VK_RIGHT) {
                    point.setLocation(point.getX() + scaleX, point.getY());
                    SetPointAction action = new SetPointAction(docEditor.getActionManager().newActionContext(),
                            this.selectedShape, this.selectedPoint, this.selectedPath, point, keyEventKey);
                    docEditor.getActionManager().perform(action);
                    return true;
                } else if (keyEvent.getKeyCode() == KeyEvent.VK_DELETE || keyEvent.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                    // If the path has two or fewer points, the whole path is removed instead of a
                    // single point, unless two or fewer paths remain; in that case the key is
                    // refused and false is returned. For example, with three paths and two points
                    // in the selected path, that path is removed.
                    if (selectedShape.getPointCount(selectedPath) <= 2) {
                        // * we're trying to remove all the points for a path.
                        // * remove the path instead ... unless two or fewer
                        // * paths remain. If so, do nothing.
                        if (selectedShape.getPathCount() <= 2)
                            return false;
                        RemovePointAction action = new RemovePointAction(docEditor.getActionManager().newActionContext(),
                                this.selectedShape, this.selectedPath, new Object());
                        docEditor.getActionManager().perform(action);
                    } else {
                        RemovePointAction action = new RemovePointAction(docEditor.getActionManager().newActionContext(),
                                this.selectedShape, this.selectedPath, this.selectedPoint, new Object());
                        docEditor.getActionManager().perform(action);
                    }
                    // The indices are cleared after removal, because they may no longer refer to
                    // an existing point.
                    selectedPoint = selectedPath = -1;
                    indicatedPath = indicatedPoint = -1;
                    return true;
                }
            } catch (LockedException ex) {
            }
            // Other keys, and actions refused with a LockedException, return the edgeHit value
            // left by the last mouse event.
            return edgeHit;
        }

        // The mouse handling has three stages. Press, move and enter events do hit testing and
        // selection. Drags move a point or a spline handle, or keep adding nodes. Releases end the
        // gesture.
        if (e instanceof MouseEvent) {
            // remember the mouse location, for delegation keystrokes. Make a
            // copy, because
            // WE DON'T OWN THE ORIGINAL!
            mouseLoc = (Point2D) point.clone();

            // edgeHit is reset for every mouse event, so an edge hit stays true only while the
            // current event is over the edge.
            MouseEvent m2 = (MouseEvent) e;
            edgeHit = false;

            // The press time becomes the key for all actions built during this gesture, including
            // the drag actions.
            if (m2.getID() == MouseEvent.MOUSE_PRESSED) {
                mouseEventKey = new Long(m2.getWhen());
            } else if (m2.getID() == MouseEvent.MOUSE_RELEASED) {
                mouseIsPressed = false;
            }

            // start dragging...
            if (m2.getID() == MouseEvent.MOUSE_DRAGGED && !draggingBlock) {
                // Background jobs are disabled for the length of a drag and re-enabled by the next
                // event that is not a drag.
                draggingBlock = true;
                JobManager.background.setEnabled(false);
            }
            //...and stop dragging.
            else if (m2.getID() != MouseEvent.MOUSE_DRAGGED && draggingBlock) {
                draggingBlock = false;
                JobManager.background.setEnabled(true);
            }
            // while dragging after a point was added, keep adding points...
            if (m2.getID() == MouseEvent.MOUSE_DRAGGED && addPointToShape != null) {
                // After a node is added on press, each drag adds another node at the current
                // position with the same key. The AddPointAction listener then selects each new
                // point.
                try {
                    edgeHit = true;
                    AddPointAction action = new AddPointAction(docEditor.getActionManager().newActionContext(),
                            addPointToShape, point, true, mouseEventKey);
                    docEditor.getActionManager().perform(action);
                    return true;
                } catch (LockedException ex) {
                    ex.printStackTrace();
                }
            }
            // ...until the mouse is released.
            else if (m2.getID() == MouseEvent.MOUSE_RELEASED && addPointToShape != null) {
                // Continuous node adding stops at release.
                addPointToShape = null;
            }

            // this covers pressing, moving, or entering....
            if (m2.getID() == MouseEvent.MOUSE_PRESSED || m2.getID() == MouseEvent.MOUSE_MOVED
                    || m2.getID() == MouseEvent.MOUSE_ENTERED) {
                // * convert the mouse location to screen location. Remember,
                // * the "point" passed in is in ABSTRACT coordinates.
                boolean returnValue = false;
                // The incoming point is in abstract coordinates. Triangle and handle tests are
                // done in screen pixels, so the point is converted first.
                screenPoint.setLocation(point);
                screenPoint = vcp.transformToScreen(screenPoint);
                vcp.getCanvas();
                // * if the triangles were hit, then do something about it...
                if (isActive() && !returnValue && selectedShape != null && splineTriangle1 != null
                        && splineTriangle2 != null) {
                    // * manipulate the handle.
                    if (m2.getID() == MouseEvent.MOUSE_PRESSED) {
                        // Pressing a triangle requires the locks. Pressing the triangle that is
                        // already selected returns at once. Otherwise the screen-pixel offset from
                        // the mouse to the handle is stored for the drag.
                        if (splineTriangle1.contains(screenPoint) && acquireLocks()) {
                            if (selectedSplineTriangle == 1)
                                return true;
                            selectedSplineTriangle = 1;
                            dx = leftSplinePoint.getX() - screenPoint.getX();
                            dy = leftSplinePoint.getY() - screenPoint.getY();
                            vcp.repaint(splineTriangle1, true);
                            returnValue = true;
                        } else if (splineTriangle2.contains(screenPoint) && acquireLocks()) {
                            if (selectedSplineTriangle == 2)
                                return true;
                            selectedSplineTriangle = 2;
                            dx = rightSplinePoint.getX() - screenPoint.getX();
                            dy = rightSplinePoint.getY() - screenPoint.getY();
                            vcp.repaint(splineTriangle2, true);
                            returnValue = true;
                        } else {
                            // A press outside both triangles deselects whichever triangle was
                            // selected. The event is still passed on to point hit testing.
                            if (selectedSplineTriangle == 1) {
                                selectedSplineTriangle = 0;
                                vcp.repaint(splineTriangle1, true);
                            } else if (selectedSplineTriangle == 2) {
                                selectedSplineTriangle = 0;
                                vcp.repaint(splineTriangle2, true);
                            }
                            returnValue = false;
                        }
                    }

                    // * deal with mouse movement: update which handle is
                    // * indicated and repaint when it changes.
                    else {
                        // Hovering over a triangle marks it as indicated and repaints it once.
                        // Later moves over the same triangle return true without repainting.
                        if (splineTriangle1.contains(screenPoint)) {
                            if (indicatedSplineTriangle == 1)
                                return true;
                            indicatedSplineTriangle = 1;
                            vcp.repaint(splineTriangle1, true);
                            returnValue = true;
                        } else if (splineTriangle2.contains(screenPoint)) {
                            if (indicatedSplineTriangle == 2)
                                return true;
                            indicatedSplineTriangle = 2;
                            vcp.repaint(splineTriangle2, true);
                            returnValue = true;
                        } else {
                            if (indicatedSplineTriangle == 1) {
                                indicatedSplineTriangle = 0;
                                vcp.repaint(splineTriangle1, true);
                            } else if (indicatedSplineTriangle == 2) {
                                indicatedSplineTriangle = 0;
                                vcp.repaint(splineTriangle2, true);
                            }
                            returnValue = false;
                        }
                    }
                }

                // * only accept shape editing if the spline handles did not
                // * take the event.
                if (!returnValue) {
                    // Point hit testing, selection and node adding happen only when the spline
                    // triangles did not take the event.
                    int pointIndex = -1;
                    int pathIndex = -1;
                    VisualShape hit = null;
                    boolean isActive = isActive();

                    // * find out whether the mouse was over a point on the
                    // shape
                    if (isActive && (m instanceof VisualShape) && m.isSelected() && !isShapeInsideTable((VisualShape) m)) {
                        // Only selected shapes that are not inside a VisualTable are searched for
                        // a handle under the mouse.
                        VisualShape shape = (VisualShape) m;

                        Shape clipping = shape.getClipping();

                        // Points outside the clip are skipped. A later match replaces an earlier
                        // one, so when squares overlap the last point in path and point order
                        // wins.
                        for (int pathLoop = 0; pathLoop < shape.getPathCount(); pathLoop++) {
                            for (int pointLoop = 0; pointLoop < shape.getPointCount(pathLoop); pointLoop++) {
                                tempPoint = shape.getPoint(pointLoop, pathLoop, tempPoint);
                                if (clipping == null || clipping.contains(tempPoint)) {
                                    tempPoint = vcp.transformToScreen(tempPoint);
                                    if ((Math.abs(tempPoint.getX() - screenPoint.getX()) < pointWidth / 2)
                                            && (Math.abs(tempPoint.getY() - screenPoint.getY()) < pointWidth / 2)) {
                                        pointIndex = pointLoop;
                                        pathIndex = pathLoop;
                                        hit = shape;
                                    }
                                }
                            }
                        }
                    }

                    // a point was pressed: only keep the hit if the locks
                    // can be acquired.
                    if (e.getID() == MouseEvent.MOUSE_PRESSED && hit != null && pointIndex != -1 && pathIndex != -1) {
                        // A press on a point keeps the hit only if the locks can be acquired;
                        // otherwise the press acts as if nothing was hit.
                        if (!acquireLocks()) {
                            pointIndex = -1;
                            pathIndex = -1;
                            hit = null;
                        }
                    }

                    // * find out whether we're supposed to add points
                    // * instead of plain hit testing.
                    boolean isModifierKeyDown = ((OSTricks.usingLinux && ((MouseEvent) e).isControlDown()) || ((!OSTricks.usingLinux) && ((MouseEvent) e)
                            .isAltDown()))
                            && !((MouseEvent) e).isMetaDown()
                            && (OSTricks.usingLinux || !((MouseEvent) e).isControlDown())
                            && !((MouseEvent) e).isShiftDown();

                    // Nodes are added either with the modifier (Control on Linux, Alt without
                    // Control elsewhere, in both cases without Meta or Shift) or while the
                    // application frame's transform controls are in add-point mode.
                    boolean isAddingPoints = isModifierKeyDown;
                    if (vcp.getApplicationFrame() != null) {
                        if (vcp.getApplicationFrame().getTransformControlsMode() == VisualTransformControls.MODE_ADD_POINT)
                            isAddingPoints = true;
                    }

                    // * when no point was hit and points are being added,
                    // * test whether the mouse is over the shape's edge.
                    if (canAddPoints && isActive && pointIndex == -1 && pathIndex == -1 && isAddingPoints
                            && (m instanceof VisualShape) && (e.getID() == MouseEvent.MOUSE_MOVED || e.getID() == MouseEvent.MOUSE_PRESSED)
                            && !isShapeInsideTable((VisualShape) m)) {
                        // The edge test accepts a point inside the shape's stroke, or inside an
                        // 8-pixel band around its outline. This lets thin or unstroked outlines
                        // still take new nodes.
                        VisualShape theShape = (VisualShape) m;
                        edgeHit = false;

                        Shape stroke = theShape.getStrokedShape(true);
                        if (stroke.contains(point)) {
                            edgeHit = true;
                        } else {
                            Shape outline = theShape.getOutline(false);
                            BasicStroke basicStroke = new BasicStroke((float) (8 / abstractTransform.getScaleX()));

                            outline = basicStroke.createStrokedShape(outline);
                            if (outline.contains(point)) {
                                edgeHit = true;
                            }
                        }

                        // * if the edge was hit, add a point on press. The
                        // * event counts as absorbed either way.
                        if (edgeHit) {
                            // An edge hit absorbs the event even when no node is added. A node is
                            // added only on a press for which the locks are acquired.
                            returnValue = true;
                            if (m2.getID() == MouseEvent.MOUSE_PRESSED && acquireLocks()) {
                                try {
                                    addPointToShape = theShape;
                                    AddPointAction action = new AddPointAction(docEditor.getActionManager()
                                            .newActionContext(), addPointToShape, point, true, mouseEventKey);
                                    docEditor.getActionManager().perform(action);
                                } catch (LockedException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            // hit becomes the shape that just got a node. On a plain move it is
                            // null, and the branches below then only refresh the hover indication.
                            hit = addPointToShape;
                        }
                    }
                    // An inactive control changes no selection; it only reports whether the event
                    // was used.
                    if (!isActive) {
                        // bye!
                        return (returnValue || edgeHit);
                    }

                    // * nothing was hit: clear the indication, and on press
                    // * clear the selected point.
                    if ((hit == null && !edgeHit && !returnValue)) {
                        // Nothing was hit: the hover is cleared, and a press also drops the
                        // selected point together with its spline controls.
                        if (indicatedShape != null)
                            vcp.getRepaintable().repaint(indicatedShape);
                        // * deselect the shape
                        if (m2.getID() == MouseEvent.MOUSE_PRESSED) {
                            if (selectedShape != null)
                                vcp.getRepaintable().repaint(selectedShape);
                            selectedShape = null;
                            selectedPoint = -1;
                            selectedPath = -1;
                            if (adjustSplineMode(false)) {
                                vcp.repaint(splineTriangle1, true);
                                vcp.repaint(splineTriangle2, true);
                                vcp.repaint(splineConnector, true);
                            }
                        }
                        indicatedShape = null;
                        indicatedPoint = -1;
                        indicatedPath = -1;
                        returnValue = false;
                    }

                    // * if the mouse was PRESSED and the edges weren't hit,
                    // * select the shape, or extend the current selection.
                    else if (m2.getID() == MouseEvent.MOUSE_PRESSED && !edgeHit && !returnValue) {
                        // A press on a handle updates the canvas selection. Shift toggles the
                        // shape in or out of the selection; a plain press makes it the only
                        // selection unless it is already selected.
                        returnValue = true;
                        SelectionModel selectionModel = vcp.getSelectionModel();

                        if (m2.isShiftDown()) {
                            if (hit.isSelected())
                                selectionModel.removeObject(hit);
                            else
                                selectionModel.addObject(hit);
                        } else {
                            if (!hit.isSelected())
                                selectionModel.setSingleSelection(hit);
                        }

                        // If the shape is still selected, the point becomes selected and
                        // indicated, and the abstract offset from the mouse to the point is
                        // stored. If Shift removed the shape from the selection, the point is only
                        // indicated.
                        if (hit.isSelected()) {
                            if (selectedShape != hit) {
                                vcp.getRepaintable().repaint(hit);
                                vcp.getRepaintable().repaint(selectedShape);
                            }
                            if ((selectedPoint != pointIndex || selectedPath != pathIndex))
                                vcp.getRepaintable().repaint(selectedShape);

                            if (indicatedShape != hit)
                                vcp.getRepaintable().repaint(indicatedShape);
                            if ((indicatedPoint != pointIndex || indicatedPath != pathIndex))
                                vcp.getRepaintable().repaint(selectedShape);
                            selectedShape = hit;
                            selectedPoint = pointIndex;
                            selectedPath = pathIndex;
                            indicatedShape = hit;
                            indicatedPoint = pointIndex;
                            indicatedPath = pathIndex;
                            tempPoint = hit.getPoint(pointIndex, pathIndex, tempPoint);
                            dx = tempPoint.getX() - point.getX();
                            dy = tempPoint.getY() - point.getY();
                            adjustSplineMode(false);
                            // A double click cycles the selected point's spline mode, for example
                            // from sharp (0) to smooth (1), and repaints the shape and its
                            // controls.
                            if (m2.getClickCount() > 1) {
                                // a double click cycles the spline mode
                                setSplineMode((splineMode + 1) % 3);
                                vcp.getRepaintable().repaint(selectedShape);
                                vcp.repaint(splineTriangle1, true);
                                vcp.repaint(splineTriangle2, true);
                                vcp.repaint(splineConnector, true);
                            }
                            if (adjustSplineArrows(vcp)) {
                                vcp.repaint(splineTriangle1, true);
                                vcp.repaint(splineTriangle2, true);
                                vcp.repaint(splineConnector, true);
                                vcp.getRepaintable().repaint(selectedShape);
                            }
                        } else {
                            // * deselect the shape
                            if (selectedShape != null)
                                vcp.getRepaintable().repaint(selectedShape);
                            selectedShape = null;
                            selectedPoint = -1;
                            selectedPath = -1;

                            if (indicatedShape != hit) {
                                vcp.getRepaintable().repaint(hit);
                                vcp.getRepaintable().repaint(indicatedShape);
                            }
                            if ((indicatedPoint != pointIndex || indicatedPath != pathIndex))
                                vcp.getRepaintable().repaint(selectedShape);

                            indicatedShape = hit;
                            indicatedPoint = pointIndex;
                            indicatedPath = pathIndex;
                            if (adjustSplineArrows(vcp)) {
                                vcp.getRepaintable().repaint(indicatedShape);
                            }

                        }
                    }
                    // * something was hit without a press: indicate it.
                    else {
                        // A hit without a press only moves the hover indication and repaints the
                        // shapes whose indication changed.
                        returnValue = true;
                        if (indicatedShape != hit) {
                            vcp.getRepaintable().repaint(indicatedShape);
                            vcp.getRepaintable().repaint(hit);
                        }
                        if ((indicatedPoint != pointIndex || indicatedPath != pathIndex))
                            vcp.getRepaintable().repaint(indicatedShape);
                        indicatedShape = hit;
                        indicatedPoint = pointIndex;
                        indicatedPath = pathIndex;
                    }

                }
                return (returnValue || edgeHit);

                // * if we're manipulating a shape
            } else if (isActive() && m2.getID() == MouseEvent.MOUSE_DRAGGED) {
                // * move any selected point...
                if (selectedShape != null && selectedPoint != -1 && selectedPath != -1) {
                    // Drags edit the selected point: either one of its spline handles, when a
                    // triangle was pressed, or the point itself.
                    try {
                        // * if a spline handle is being dragged, update the joint.
                        if (selectedSplineTriangle != 0) {
                            // The handle position is the mouse plus the stored screen offset. It
                            // is converted back to abstract coordinates and then, through the
                            // inverse shape transform, into the shape's untransformed coordinates,
                            // where joint deltas are stored.
                            AffineTransform shapeTransform = selectedShape.getTransform();
                            AffineTransform inverse = shapeTransform.createInverse();
                            screenPoint.setLocation(point);
                            screenPoint = vcp.transformToScreen(screenPoint);
                            screenPoint.setLocation(screenPoint.getX() + dx, screenPoint.getY() + dy);
                            screenPoint = vcp.transformToAbstract(screenPoint);
                            inverse.transform(screenPoint, screenPoint);
                            mouseScreenPoint = selectedShape.getUntransformedPoint(selectedPoint, selectedPath,
                                    mouseScreenPoint);

                            double[] matrix = new double[6];
                            shapeTransform.getMatrix(matrix);
                            // The vector from the dragged handle to the point is scaled up by 10,
                            // the inverse of scaleDown in adjustSplineArrows. For a point at (0,0)
                            // and the left handle at (-2,0), the vector is (2,0), giving d 20,
                            // theta 0, and a joint delta of (20,0), which adjustSplineArrows maps
                            // back to (-2,0).
                            float d = (float) (scaleUp(Math.sqrt((mouseScreenPoint.getX() - screenPoint.getX())
                                    * (mouseScreenPoint.getX() - screenPoint.getX()) + (mouseScreenPoint.getY() - screenPoint.getY())
                                    * (mouseScreenPoint.getY() - screenPoint.getY()))));
                            float theta = (float) Math.atan2(mouseScreenPoint.getY() - screenPoint.getY(),
                                    mouseScreenPoint.getX() - screenPoint.getX());
                            // These local dx and dy hide the offset fields; they are the joint
                            // delta rebuilt from length and angle.
                            float dx = (float) (d * Math.cos(theta));
                            float dy = (float) (d * Math.sin(theta));
                            Joint joint = selectedShape.getJoint(selectedPoint, selectedPath);
                            SetJointAction action = null;
                            try {
                                // The right handle sits on the opposite side, so its delta is
                                // negated. In smooth mode the three-argument joint is rebuilt from
                                // this single delta; in angle mode the opposite handle's delta is
                                // copied unchanged.
                                if (selectedSplineTriangle == 1) {
                                    if (splineMode == SMOOTH_MODE) {
                                        action = new SetJointAction(docEditor.getActionManager().newActionContext(),
                                                this.selectedShape, this.selectedPoint, this.selectedPath, new Joint(dx,
                                                        dy, 1), mouseEventKey);
                                    } else {
                                        action = new SetJointAction(docEditor.getActionManager().newActionContext(),
                                                this.selectedShape, this.selectedPoint, this.selectedPath, new Joint(dx,
                                                        dy, joint.dx2, joint.dy2, 2), mouseEventKey);
                                    }
                                } else if (selectedSplineTriangle == 2) {
                                    if (splineMode == SMOOTH_MODE) {
                                        action = new SetJointAction(docEditor.getActionManager().newActionContext(),
                                                this.selectedShape, this.selectedPoint, this.selectedPath, new Joint(-dx,
                                                        -dy, 1), mouseEventKey);
                                    } else {
                                        action = new SetJointAction(docEditor.getActionManager().newActionContext(),
                                                this.selectedShape, this.selectedPoint, this.selectedPath, new Joint(
                                                        joint.dx1, joint.dy1, -dx, -dy, 2), mouseEventKey);

                                    }
                                }
                                docEditor.getActionManager().perform(action);
                            } catch (LockedException ex) {
                                // do nothing.
                            }
                            vcp.getRepaintable().repaint(selectedShape);
                            vcp.repaint(splineTriangle1, true);
                            vcp.repaint(splineTriangle2, true);
                            vcp.repaint(splineConnector, true);
                            return true;
                        } else {
                            // * move the point, snapping to the guides.
                            Guides guides = selectedShape.getCanvas().getGuides();
                            // The guides adjust the stored abstract offset, with a snap tolerance
                            // of 6 screen pixels converted to abstract units. The point goes to
                            // the mouse position plus the returned offset.
                            AffineTransform rendererTransform = vcp.getRendererTransform();
                            float dx = guides.getDX((float) point.getX(), (float) this.dx, (float) (6 / rendererTransform.getScaleX()));
                            float dy = guides.getDY((float) point.getY(), (float) this.dy, (float) (6 / rendererTransform
                                    .getScaleY()));
                            screenPoint.setLocation(point.getX() + dx, point.getY() + dy);
                            SetPointAction action = new SetPointAction(docEditor.getActionManager().newActionContext(),
                                    this.selectedShape, this.selectedPoint, this.selectedPath, screenPoint, mouseEventKey);
                            docEditor.getActionManager().perform(action);
                            // The code waits for the action manager so that adjustSplineArrows
                            // below reads the moved point rather than its old position.
                            docEditor.getActionManager().waitForActionsToFinish();
                        }
                    } catch (NoninvertibleTransformException ex) {
                        ex.printStackTrace();
                    } catch (LockedException ex) {
                        // do nothing
                    }
                    // After a point move, or after a refused or failed one, the spline controls
                    // are rebuilt and the affected areas repainted.
                    adjustSplineArrows(vcp);
                    vcp.getRepaintable().repaint(selectedShape);
                    vcp.repaint(splineTriangle1, true);
                    vcp.repaint(splineTriangle2, true);
                    vcp.repaint(splineConnector, true);
                    return true;
                }
            } else if (m2.getID() == MouseEvent.MOUSE_RELEASED) {
                // The release ends the gesture: locks are freed and a selected triangle is
                // deselected and repainted.
                releaseLocks();
                // * update the spline control regions...
                if (isActive() && selectedSplineTriangle != 0) {
                    selectedSplineTriangle = 0;
                    vcp.repaint(splineTriangle1, true);
                    vcp.repaint(splineTriangle2, true);
                    vcp.repaint(splineConnector, true);
                }
            }
        }
        return edgeHit;
    }

    /**
     * Shapes inside a VisualTable are excluded from point hit testing and node adding.
     */
    protected boolean isShapeInsideTable(VisualShape s) {
        return s.isDescendantOf(VisualTable.class);
    }

    // ************** Spline Stuff ****************
    /**
     * getSplineMode answers SHARP_MODE, SMOOTH_MODE or ANGLE_MODE depending
     * on the type of the point's joint. ANGLE_MODE is answered if the joint
     * cannot be read.
     * 
     * @param point
     * @param path
     * @param shape
     */
    protected int getSplineMode(int point, int path, VisualShape shape) {
        // Any exception while reading the joint, such as an index out of range, leaves the default
        // ANGLE_MODE.
        int theMode = ANGLE_MODE;
        try {
            Joint joint = shape.getJoint(point, path);
            if (joint.getType() == Joint.TYPE_SHARP)
                theMode = SHARP_MODE;
            else if (joint.getType() == Joint.TYPE_SMOOTH)
                theMode = SMOOTH_MODE;
            else
                theMode = ANGLE_MODE;
        } catch (Exception e) {
        }
        return theMode;
    }

    /**
     * adjustSplineMode re-reads the spline mode of the selected point when
     * the selection changed or forceUpdate is true. Answers true if the value
     * of splineMode changed.
     */
    public boolean adjustSplineMode(boolean forceUpdate) {
        // splineMode is re-read only when the selection differs from the one remembered last time,
        // or when forceUpdate is true. With no selected shape, nothing changes and false is
        // returned.
        int oldSplineMode = splineMode;
        if (selectedShape != null) {
            if (forceUpdate || (lastSelectedShape != selectedShape || lastSelectedPoint != selectedPoint || lastSelectedPath != selectedPath)) {
                splineMode = getSplineMode(this.selectedPoint, this.selectedPath, this.selectedShape);
            }
            lastSelectedShape = selectedShape;
            lastSelectedPoint = selectedPoint;
            lastSelectedPath = selectedPath;
        }
        if (oldSplineMode != splineMode)
            return true;
        return false;
    }

    // the spline handle positions in screen coordinates, and their last known values
    Point2D lastLeftSplinePoint = new Point2D.Float(-100, -100);
    /**
     * The last handle positions start, and are reset in sharp mode, at (-100,-100). This way the
     * first comparison after a reset almost surely rebuilds the triangles.
     */
    Point2D lastRightSplinePoint = new Point2D.Float(-100, -100);
    Point2D leftSplinePoint = new Point2D.Float();
    Point2D rightSplinePoint = new Point2D.Float();

    /**
     * adjustSplineArrows rebuilds the spline handle triangles and the
     * connector of the selected point in screen coordinates. Answers true if
     * the controls need to be repainted.
     */
    private synchronized boolean adjustSplineArrows(VisualCanvasPanel vcp) {
        // * a change of the spline mode needs a repaint anyway
        boolean repaint = adjustSplineMode(false);

        // Handle positions are computed from the untransformed point plus the joint deltas divided
        // by 10, passed through the shape transform and then converted to screen coordinates.
        if (selectedShape != null) {
            selectedShape.getPoint(selectedPoint, selectedPath, selectedScreenPoint);
            selectedScreenPoint = vcp.transformToScreen(selectedScreenPoint);

            Point2D untransformedPoint = new Point2D.Float();
            selectedShape.getUntransformedPoint(selectedPoint, selectedPath, untransformedPoint);

            AffineTransform shapeTransform = selectedShape.getTransform();
            Joint joint = null;
            // Sharp points have no handles. Clearing the existing triangles requests a repaint so
            // they disappear from the screen.
            if (splineMode == SHARP_MODE) {
                if (splineTriangle1 != null)
                    repaint = true;
                if (splineTriangle2 != null)
                    repaint = true;
                splineTriangle1 = null;
                splineTriangle2 = null;
                lastLeftSplinePoint.setLocation(-100, -100);
                lastRightSplinePoint.setLocation(-100, -100);
            } else if (splineMode != SHARP_MODE) {
                // * leftSplinePoint and rightSplinePoint are the spline
                // * control points, transformed to SCREEN positions.
                // * The joint deltas are in the shape's coordinates.
                joint = selectedShape.getJoint(selectedPoint, selectedPath);
                // * move left
                float d = (float) scaleDown(Math.sqrt(joint.dx1 * joint.dx1 + joint.dy1 * joint.dy1));

                // The length is divided by 10 while the direction is kept. For joint deltas
                // (30,40), the length 50 becomes 5, and the left handle sits 3 and 4 units before
                // the point.
                float theta = (float) Math.atan2(joint.dy1, joint.dx1);
                float dx = (float) (d * Math.cos(theta));
                float dy = (float) (d * Math.sin(theta));
                // The left handle is placed opposite the first delta and the right handle along
                // the second, both measured from the untransformed point.
                leftSplinePoint.setLocation(untransformedPoint.getX() - dx, untransformedPoint.getY() - dy);
                shapeTransform.transform(leftSplinePoint, leftSplinePoint);
                leftSplinePoint = vcp.transformToScreen(leftSplinePoint);

                // * move right
                d = (float) scaleDown(Math.sqrt(joint.dx2 * joint.dx2 + joint.dy2 * joint.dy2));
                theta = (float) Math.atan2(joint.dy2, joint.dx2);
                dx = (float) (d * Math.cos(theta));
                dy = (float) (d * Math.sin(theta));
                rightSplinePoint.setLocation(untransformedPoint.getX() + dx, untransformedPoint.getY() + dy);
                shapeTransform.transform(rightSplinePoint, rightSplinePoint);
                rightSplinePoint = vcp.transformToScreen(rightSplinePoint);

                // * if any of the handles has moved, rebuild the triangles...
                if ((Math.abs(lastLeftSplinePoint.getX() - leftSplinePoint.getX()) > .001)
                        || (Math.abs(lastLeftSplinePoint.getY() - leftSplinePoint.getY()) > .001)
                        || (Math.abs(lastRightSplinePoint.getX() - rightSplinePoint.getX()) > .001)
                        || (Math.abs(lastRightSplinePoint.getY() - rightSplinePoint.getY()) > .001)) {
                    // The triangles are rebuilt only when a handle has moved by more than 0.001
                    // pixels on either axis. Otherwise the shapes from the last rebuild are kept.
                    repaint = true;

                    // * left triangle: points away from the selected point,
                    // * in screen coordinates (positive y-axis points down).
                    theta = (float) Math.atan2(-leftSplinePoint.getY() + selectedScreenPoint.getY(),
                            -leftSplinePoint.getX() + selectedScreenPoint.getX());

                    // theta points from the handle toward the selected point. The base corners lie
                    // pointWidth to either side, and the tip lies 2·pointWidth the other way
                    // (theta plus pi). For pointWidth 10, a handle at (0,0) and the point at
                    // (10,0), the corners are (0,10) and (0,-10) and the tip is (-20,0).
                    GeneralPath path = new GeneralPath();
                    path.moveTo((float) (leftSplinePoint.getX() + pointWidth * Math.cos(theta + Math.PI / 2)),
                            (float) (leftSplinePoint.getY() + pointWidth * Math.sin(theta + Math.PI / 2)));
                    path.lineTo((float) (leftSplinePoint.getX() + pointWidth * Math.cos(theta - Math.PI / 2)),
                            (float) (leftSplinePoint.getY() + pointWidth * Math.sin(theta - Math.PI / 2)));
                    path.lineTo(
                            (float) (leftSplinePoint.getX() + pointWidth * 2 * Math.cos(theta + 3.14159265358979323846d)),
                            (float) (leftSplinePoint.getY() + pointWidth * 2 * Math
                                    .sin(theta + 3.14159265358979323846d)));
                    path.closePath();
                    splineTriangle1 = path;

                    // * right triangle: points away from the selected point.
                    theta = (float) Math.atan2(rightSplinePoint.getY() - selectedScreenPoint.getY(),
                            rightSplinePoint.getX() - selectedScreenPoint.getX());

                    // For the right triangle, theta points from the selected point to the handle,
                    // so the tip at 2·pointWidth along theta also points away from the point.
                    path = new GeneralPath();
                    path.moveTo((float) (rightSplinePoint.getX() + pointWidth * Math.cos(theta + (Math.PI / 2))),
                            (float) (rightSplinePoint.getY() + pointWidth * Math.sin(theta + (Math.PI / 2))));
                    path.lineTo((float) (rightSplinePoint.getX() + pointWidth * Math.cos(theta - (Math.PI / 2))),
                            (float) (rightSplinePoint.getY() + pointWidth * Math.sin(theta - (Math.PI / 2))));
                    path.lineTo((float) (rightSplinePoint.getX() + pointWidth * 2 * Math.cos(theta)),
                            (float) (rightSplinePoint.getY() + pointWidth * 2 * Math.sin(theta)));
                    path.closePath();
                    splineTriangle2 = path;

                    // * remember the positions.
                    lastLeftSplinePoint.setLocation(leftSplinePoint);
                    // The new positions are stored so that the next call can skip rebuilding while
                    // the handles stay where they are.
                    lastRightSplinePoint.setLocation(rightSplinePoint);
                }
            }

            if (splineMode == SMOOTH_MODE) {
                // * a narrow band connecting both handles
                float theta = (float) Math.atan2(leftSplinePoint.getY() - selectedScreenPoint.getY(),
                        leftSplinePoint.getX() - selectedScreenPoint.getX());
                // The smooth connector is a band 2·pointWidth/5 wide. The left end is angled by
                // the screen direction from the point to the left handle.
                GeneralPath path = new GeneralPath();
                path.moveTo(
                        (float) (leftSplinePoint.getX() + (pointWidth / 5) * Math.cos(theta + Math.PI / 2)),
                        (float) (leftSplinePoint.getY() + (pointWidth / 5) * Math.sin(theta + Math.PI / 2)));
                path.lineTo((float) (leftSplinePoint.getX() + (pointWidth / 5) * Math.cos(theta - Math.PI / 2)),
                        (float) (leftSplinePoint.getY() + (pointWidth / 5) * Math.sin(theta - Math.PI / 2)));
                // The right end uses the angle of the joint's second delta, which is measured in
                // the shape's untransformed coordinates rather than on screen.
                theta = (float) Math.atan2(joint.dy2, joint.dx2);
                path.lineTo((float) (rightSplinePoint.getX() + (pointWidth / 5) * Math.cos(theta - Math.PI / 2)),
                        (float) (rightSplinePoint.getY() + (pointWidth / 5) * Math.sin(theta - Math.PI / 2)));
                path.lineTo((float) (rightSplinePoint.getX() + (pointWidth / 5) * Math.cos(theta + Math.PI / 2)),
                        (float) (rightSplinePoint.getY() + (pointWidth / 5) * Math.sin(theta + Math.PI / 2)));
                path.closePath();
                splineConnector = path;
            } else if (splineMode == ANGLE_MODE) {
                // * in angle mode, draw from each handle directly to the
                // * selected point
                GeneralPath path = new GeneralPath();
                // The angle connector runs from the left handle through the point to the right
                // handle and back to the point. paint only strokes it.
                path.moveTo((float) leftSplinePoint.getX(), (float) leftSplinePoint.getY());
                path.lineTo((float) selectedScreenPoint.getX(), (float) selectedScreenPoint.getY());
                path.lineTo((float) rightSplinePoint.getX(), (float) rightSplinePoint.getY());
                path.lineTo((float) selectedScreenPoint.getX(), (float) selectedScreenPoint.getY());
                path.closePath();
                splineConnector = path;
            } else
            // * in sharp mode there is no connector
            {
                // Sharp mode leaves no connector; paint and getBounds test the triangles before
                // reading it.
                splineConnector = null;
            }
        }
        return repaint;

    }

    // neighbouring points used by setSplineMode to derive smooth handles
    Point2D selectedAbstractPoint = new Point2D.Float();
    /**
     * Scratch points for the neighbours used in setSplineMode. They are reassigned from
     * getUntransformedPoint.
     */
    Point2D nextAbstractPoint = new Point2D.Float();

    /**
     * setSplineMode assigns a new joint to the selected point: an empty joint
     * for SHARP_MODE, a joint derived from the neighbouring points for
     * SMOOTH_MODE, or the current handles as an angled joint otherwise.
     */
    private void setSplineMode(int newMode) {
        // This is only reached from a double click, which has just set selectedShape to the hit
        // shape.
        if (this.selectedShape == null)
            throw new IllegalStateException("Illegal attempt to assign a point's spline: no point is selected.");
        // Sharp mode clears the joint entirely by setting an empty Joint.
        if (newMode == SHARP_MODE) {
            // * clear out the entire Joint for this point
            try {
                SetJointAction action = new SetJointAction(docEditor.getActionManager().newActionContext(),
                        this.selectedShape, this.selectedPoint, this.selectedPath, new Joint(), mouseEventKey);
                docEditor.getActionManager().perform(action);
            } catch (LockedException ex) {
                // Do nothing.
            }
        } else if (newMode == SMOOTH_MODE) {
            // * derive the handle direction from the neighbouring points
            // * (wrapping around the path).
            int pointCount = selectedShape.getPointCount(selectedPath);
            // With two points, the handle direction is the vector from the selected point to the
            // other point. Otherwise it runs from the previous to the next point, with
            // wrap-around: with four points and point 0 selected, that is from point 3 to point 1.
            if (pointCount == 2) {
                selectedAbstractPoint = selectedShape.getUntransformedPoint(selectedPoint, selectedPath,
                        selectedAbstractPoint);
                nextAbstractPoint = selectedShape.getUntransformedPoint((this.selectedPoint + 1) % pointCount,
                        selectedPath, nextAbstractPoint);
            } else {
                selectedAbstractPoint = selectedShape.getUntransformedPoint(
                        (this.selectedPoint - 1 + pointCount) % pointCount, selectedPath, selectedAbstractPoint);
                nextAbstractPoint = selectedShape.getUntransformedPoint((this.selectedPoint + 1) % pointCount,
                        selectedPath, nextAbstractPoint);
            }
            // * scale the distance between the neighbours
            float dx = (float) (nextAbstractPoint.getX() - selectedAbstractPoint.getX());
            float dy = (float) (nextAbstractPoint.getY() - selectedAbstractPoint.getY());
            // The neighbour distance is scaled by a fixed factor, and the direction is rebuilt
            // from the angle. Neighbours at (0,0) and (10,0) give a joint delta of about (8.28,
            // 0).
            float d = (float) (0.82842712474619f * Math.sqrt(dx * dx + dy * dy));
            float theta = (float) Math.atan2(dy, dx);
            dx = (float) (d * Math.cos(theta));
            dy = (float) (d * Math.sin(theta));
            try {
                SetJointAction action = new SetJointAction(docEditor.getActionManager().newActionContext(),
                        this.selectedShape, this.selectedPoint, this.selectedPath, new Joint(dx, dy, Joint.TYPE_SMOOTH),
                        mouseEventKey);
                docEditor.getActionManager().perform(action);
            } catch (LockedException ex) {
                // do nothing
            }
        } else
        // * keep the current handles, as an angled joint.
        {
            // Angle mode keeps both current deltas and only changes the joint type to TYPE_ANGLED.
            Joint joint = selectedShape.getJoint(selectedPoint, selectedPath);
            try {
                Joint newJoint = new Joint(joint.dx1, joint.dy1, joint.dx2, joint.dy2, Joint.TYPE_ANGLED);
                SetJointAction action = new SetJointAction(docEditor.getActionManager().newActionContext(),
                        this.selectedShape, this.selectedPoint, this.selectedPath, newJoint, mouseEventKey);
                docEditor.getActionManager().perform(action);
            } catch (LockedException ex) {
                // do nothing.
            }
        }
        // The mode field changes even when the action was refused with a LockedException, so paint
        // may show the new mode for an unchanged joint.
        splineMode = newMode;
    }

    double exponent = .65;

    /**
     * scaleDown and scaleUp must remain exact inverses. adjustSplineArrows places handles with
     * one, and handle dragging stores deltas with the other, so a mismatch would move a dragged
     * handle away from the cursor.
     */
    private double scaleDown(double value) {
        return value / 10.0;
    }

    private double scaleUp(double value) {
        return value * 10.0;
    }

    protected boolean active = true;

    /**
     * The control reports itself inactive while another control owns a mouse press, even when
     * active is true.
     */
    public boolean isActive() {
        if (mouseIsPressed)
            return false;
        return active;
    }

    public void setActive(boolean b) {
        // Listeners are notified only on a real change of the active flag.
        if (active == b)
            return;
        active = b;
        fireChangeListeners();
    }

    /**
     * This flag is static, so enabling or disabling node adding applies to every instance at once.
     */
    protected static boolean canAddPoints = true;

    public static boolean isAddingPointsEnabled() {
        return canAddPoints;
    }

    public static void setAddingPointsEnabled(boolean b) {
        canAddPoints = b;
    }

    @Override
    public Rectangle getBounds(VisualComponent c) {
        // Delegates using this control's own canvas panel.
        return getBounds(c, vcp);
    }

    /**
     * This method is synchronized on the same monitor as adjustSplineArrows, so it does not read
     * the triangles while they are being rebuilt. It returns null when the control is inactive or
     * the component is not a selected or indicated shape.
     */
    public synchronized Rectangle getBounds(VisualComponent c, VisualCanvasPanel vcp) {
        if (!isActive()) {
            return null;
        }
        Rectangle bounds = null;
        if ((c.isSelected() || c.isIndicated()) && (c instanceof VisualShape)) {
            bounds = vcp.getBounds(c, false);
            // add padding for the point handles
            int handleMargin = (int) (pointWidth / 2) + 2;
            // The padding is pointWidth/2 + 2 on every side, which is 7 pixels for pointWidth 10,
            // so the handle squares on the shape's edge are fully inside.
            bounds.setFrame(bounds.x - handleMargin, bounds.y - handleMargin, bounds.width + 2 * handleMargin,
                    bounds.height + 2 * handleMargin);

            // and for the spline controls of the selected point
            if (selectedPoint != -1) {
                // The triangles and connector are added only while a point is selected and
                // triangles exist, that is, when a smooth or angled point is shown.
                if (splineTriangle1 != null) {
                    bounds.add(splineTriangle1.getBounds2D());
                    bounds.add(splineTriangle2.getBounds2D());
                    bounds.add(splineConnector.getBounds2D());
                }
            }
        }
        return bounds;
    }

}
