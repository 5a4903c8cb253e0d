/*
 * Adds a polygon to the canvas one clicked point at a time. The first press (doCreateShape)
 * creates a pending VisualShape backed by a PolygonVectorizer and remembers the starting point.
 * Later presses append points, and a press near the starting point or a double-click commits the
 * shape. Dragging after a press attaches a Joint to the last node to bend that segment. The nodes
 * list mirrors the shape's points and joints, and refreshJoints copies them back onto the shape
 * and repaints. Each mouse release stores a VectorizerToken snapshot that undo and redo walk while
 * the shape is still pending, and doReset clears all of this state.
 */
package com.t4l.visual.controls;

import com.t4l.awt.Joint;
import com.t4l.awt.PolygonVectorizer;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.StrokeEditor;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ScrollablePreview;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.VectorizerToken;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class PolygonListener extends ShapeAddingMode {
    /**
     * Canvas that was current when the polygon was started. It is null before doCreateShape and
     * again after doReset, so getTargetCanvas falls back to the panel's current canvas.
     */
    VisualCanvas addCanvas;

    /**
     * The first clicked-on point of this polygon.
     */
    Point2D startingPoint;
    /**
     * Screen rectangle painted by the last repaintShape call. The next call unions it with the new
     * area so the previous outline is also repainted.
     */
    Rectangle repaintRect;
    /**
     * Looked up lazily by scanning the panel's controls for a VisualShapeControls, keeping the
     * last match. It is cleared in doReset.
     */
    VisualShapeControls shapeControls;

    /* --------------------- init methods --------------------- */

    public PolygonListener(VisualCanvasPanel vcp, DocumentEditor docEditor,
        ScrollablePreview.WorkspaceMode mode) {
        super(vcp, docEditor, mode);
    }

    protected int constrainMouseDragMode() {
        return 2;
    }

    /**
     * Returns the canvas the polygon is being added to, or the panel's
     * current canvas if no polygon has been started.
     */
    protected VisualCanvas getTargetCanvas() {
        if (addCanvas != null) {
            return addCanvas;
        } else {
            return vcp.getCanvas();
        }
    }

    /**
     * The shape is registered as pending before its one-point geometry is set, and the node list
     * is cleared before the start node is added. prepShapeAddAction then runs on the finished
     * pending shape.
     */
    protected void doCreateShape(float x, float y, MouseEvent e) {
        startingPoint = new Point2D.Float(x, y);

        Point2D pointToRepaint = new Point2D.Double(startingPoint.getX(), startingPoint
            .getY());
        PolygonVectorizer v = new PolygonVectorizer(0.0f);
        v.addPoint(x, y);

        addCanvas = vcp.getCanvas();
        VisualShape addShape = new VisualShape(v);
        addPendingShape(addShape);
        addShape.setShape(v.getShape(), false);

        nodes.clear();
        newNode(startingPoint);
        refreshJoints();
        prepShapeAddAction(addShape);

        // With only one point, repaintShape paints a small square around this screen location
        // instead of using the shape's bounds.
        repaintShape(vcp.transformToScreen(pointToRepaint));
    }

    protected void doReset() {
        super.doReset();

        addCanvas = null;
        startingPoint = null;
        repaintRect = null;
        shapeControls = null;
        smoothJoints = null;
        pastStates.clear();
        futureStates.clear();

        nodes.clear();
        getVisualCanvasPanel().getRepaintable().repaintAll();
    }

    /**
     * Repaints the union of the area painted last time and the pending shape's current screen
     * area, then stores only the current area. As a result, each call covers at most the previous
     * and current outlines. Nothing happens when no shape is pending.
     */
    private void repaintShape(Point2D clickLoc) {
        VisualShape addShape = getNewShape();
        if (addShape == null) {
            return;
        }
        PolygonVectorizer v = (PolygonVectorizer) addShape.getVectorizer();

        Rectangle newRect = null;
        Rectangle littleRect = null;

        // Example: pointWidth 6 gives halfMargin 4 and fullMargin 8, so a single point repaints
        // the 8x8 square from click-4 to click+4. For larger shapes the bounds shift left and up
        // by 4 and grow by 8.
        int halfMargin = (int) ((VisualShapeControls.pointWidth * .5f) + 1);
        int fullMargin = (int) (VisualShapeControls.pointWidth + 2);

        if (v.size() == 1) {
            littleRect = new Rectangle(
                (int) (clickLoc.getX() - halfMargin), (int) (clickLoc.getY() - halfMargin),
                fullMargin, fullMargin);
        } else {
            littleRect = vcp.transformToScreen(addShape.getBounds()).getBounds();
            littleRect.x -= halfMargin;
            littleRect.y -= halfMargin;
            littleRect.width += fullMargin;
            littleRect.height += fullMargin;
        }

        if (repaintRect == null) {
            newRect = littleRect;
        } else {
            newRect = repaintRect.union(littleRect);
        }

        repaintRect = littleRect;

        vcp.getRepaintable().repaint(newRect);
    }

    /**
     * Points are added in doShapeMousePressed; the release handler only clears the selection and
     * records an undo snapshot.
     */
    protected boolean getShouldPerformActionsOnMouseRelease() {
        return false;
    }

    /**
     * Handles every press after the first and needs a pending shape and startingPoint. The
     * precision is pointWidth in abstract units. For example, pointWidth 6 at zoom 2 gives 3, so a
     * press less than 3 units from the start on both axes snaps onto it, closes path 0 and
     * finishes the polygon.
     */
    public void doShapeMousePressed(MouseEvent e) {
        VisualShape addShape = getNewShape();

        Point2D p = vcp.transformToAbstract(e.getPoint());

        float precision = (float) (VisualShapeControls.pointWidth / vcp.getZoom());

        PolygonVectorizer v = (PolygonVectorizer) addShape.getVectorizer();

        boolean finishNow = false;

        // The closed flag is captured here and reapplied after setShape below, so the replaced
        // geometry keeps it.
        boolean pathClosed = addShape.isPathClosed(0);

        if ((Math.abs(p.getX() - startingPoint.getX()) < precision)
            && (Math.abs(p.getY() - startingPoint.getY()) < precision)) {
            p.setLocation(startingPoint.getX(), startingPoint.getY());

            pathClosed = true;
            addShape.setPathClosed(0, true);

            finishNow = true;
        }

        // if there was no change in position, don't add yet another point
        if ((v.size() >= 1)
            && ((startingPoint.getX() != p.getX()) || (startingPoint.getY() != p.getY()))) {
            v.addPoint((float) p.getX(), (float) p.getY());
            newNode(p);
        }

        // A double-click finishes the polygon but leaves the path open unless the press also
        // snapped to the start.
        if (e.getClickCount() == 2) {
            finishNow = true;
        }

        addShape.setShape(v.getShape(), false);
        addShape.setPathClosed(0, pathClosed);
        refreshJoints();

        if (finishNow) {
            setActionManagerPerforming(true);
            commitShape(false);
        }

        if (addShape instanceof VisualShape) {
            // The recorded stroke and paint are applied after each press, including the one that
            // commits the shape.
            StrokeEditor.assignRecordedStroke(addShape, vcp, false);
            FillableEditor.assignRecordedPaint(addShape, vcp);
        }

        repaintShape(e.getPoint());
    }

    /**
     * Turns a drag into a curve handle on the last node. A handle appears only once the pointer is
     * more than 20 screen pixels from that node, or at once if the node already has a joint, so
     * continued dragging keeps updating it. Example: a screen offset of (12, 16) is exactly 20 and
     * adds no handle.
     */
    public void doShapeMouseDragged(MouseEvent e) {
        VisualShape addShape = getNewShape();
        if (addShape == null) {
            return;
        }

        if (shapeControls == null) {
            VisualComponentControls[] controls = vcp.getVisualComponentControls();
            for (int i = 0; i < controls.length; i++) {
                if (controls[i] instanceof VisualShapeControls) {
                    shapeControls = (VisualShapeControls) controls[i];
                }
            }
            if (shapeControls == null) {
                return;
            }
        }

        // Rebuilds nodes from the shape only if their counts differ, so the last entry matches the
        // shape's last point.
        refreshNodes();
        Point2D p = vcp.transformToAbstract(e.getPoint());
        PointJointPair last = nodes.get(nodes.size() - 1);
        Point2D lp = last.point;

        Point2D sp1 = vcp.transformToScreen(p);
        Point2D sp2 = vcp.transformToScreen(lp);

        float dx = (float) (sp1.getX() - sp2.getX());
        float dy = (float) (sp1.getY() - sp2.getY());
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        if (distance > 20 || last.joint != null) {
            // The handle is measured in abstract units. For an offset of (3, 4), the distance is
            // 5, the first control vector is (30, 40), and the second is 0.1 along the same
            // direction, namely (0.06, 0.08).
            dx = (float) (p.getX() - lp.getX());
            dy = (float) (p.getY() - lp.getY());
            distance = (float) Math.sqrt(dx * dx + dy * dy);

            float theta = (float) Math.atan2(dy, dx);
            float dx1 = (float) (timesTen(distance) * Math.cos(theta));
            float dy1 = (float) (timesTen(distance) * Math.sin(theta));
            float dx2 = (float) (timesTen(.01) * Math.cos(theta));
            float dy2 = (float) (timesTen(.01) * Math.sin(theta));

            Joint newJoint = new Joint(dx1, dy1, dx2, dy2);
            last.joint = newJoint;
            // Marks the last node of path 0 as selected in the controls; doShapeMouseReleased
            // clears these fields again.
            shapeControls.selectedPoint = nodes.size() - 1;
            shapeControls.selectedShape = addShape;
            shapeControls.selectedPath = 0;
            refreshJoints();
        }

    }

    private final Point2D localNode = new Point2D.Float();
    private final Point2D localOrigin = new Point2D.Float();

    private Joint calculateJoint(Point2D abstractNode, Point2D abstractMouse)
        throws NoninvertibleTransformException {
        VisualShape addShape = getNewShape();
        AffineTransform shapeTransform = addShape.getTransform();
        AffineTransform inverse = shapeTransform.createInverse();

        localNode.setLocation(abstractMouse);
        inverse.transform(localNode, localNode);
        localNode.setLocation(abstractNode);

        double[] matrix = new double[6];
        shapeTransform.getMatrix(matrix);

        float distance = (float) timesTen(Math.sqrt((localOrigin.getX() - localNode.getX())
            * (localOrigin.getX() - localNode.getX()) + (localOrigin.getY() - localNode
            .getY())
            * (localOrigin.getY() - localNode.getY())));
        float angle = (float) Math.atan2(localOrigin.getY() - localNode.getY(), localOrigin
            .getX()
            - localNode.getX());

        float dx = (float) (distance * Math.cos(angle));
        float dy = (float) (distance * Math.sin(angle));

        return new Joint(dx, dy, Joint.TYPE_SMOOTH);
    }

    private double timesTen(double d) {
        return d * 10;
    }

    /**
     * Once path 0 has more than one point, hovering within precision of the first point sets it as
     * the indicated point on the controls, and hovering elsewhere clears it. A repaint happens
     * only when setIndicatedPoint returns true.
     */
    public void doShapeMouseMoved(MouseEvent e) {
        VisualShape addShape = getNewShape();
        if (addShape == null) {
            return;
        }

        if (shapeControls == null) {
            VisualComponentControls[] controls = vcp.getVisualComponentControls();
            for (int i = 0; i < controls.length; i++) {
                if (controls[i] instanceof VisualShapeControls) {
                    shapeControls = (VisualShapeControls) controls[i];
                }
            }
            if (shapeControls == null) {
                return;
            }
        }

        if ((addShape.getPathCount() == 1) && (addShape.getPointCount(0) > 1)) {
            Point2D p = vcp.transformToAbstract(e.getPoint());

            Point2D hitPoint = null;
            boolean repaint = false;
            boolean hit = false;

            // Passing null lets getPoint supply the Point2D it fills with the first point's
            // location.
            hitPoint = addShape.getPoint(0, 0, hitPoint);
            float precision = (float) (VisualShapeControls.pointWidth / vcp.getZoom());

            if ((Math.abs(p.getX() - hitPoint.getX()) < precision)
                && (Math.abs(p.getY() - hitPoint.getY()) < precision)) {
                // hit control point
                hit = true;
                if (shapeControls.setIndicatedPoint(addShape, 0, 0)) {
                    repaint = true;
                }
            }

            if (!hit) {
                repaint = shapeControls.setIndicatedPoint(null, -1, -1);
            }

            if (repaint) {
                repaintShape(e.getPoint());
            }

        }

    }

    /**
     * Clearing oldRepaintRect makes the next refreshJoints repaint only the shape's current
     * bounds. Recording here means each press-and-release becomes one undo step.
     */
    public void doShapeMouseReleased(MouseEvent e) {
        oldRepaintRect = null;
        if (shapeControls != null) {
            shapeControls.selectedPoint = -1;
            shapeControls.selectedShape = null;
            shapeControls.selectedPath = -1;
        }

        recordVectorizer();
    }

    /** Refreshes the joint points before and after the super method runs. */
    protected void finishMember() {
        refreshJoints();
        super.finishMember();
        refreshJoints();
    }

    /**
     * The exception is not shown; a fixed localized warning appears instead. It is parented to the
     * enclosing JFrame, or to null when the ancestor is another kind of window.
     */
    protected void showFinishErrorMessage(Exception e) {
        Window window = SwingUtilities.getWindowAncestor(vcp);
        JFrame host = null;
        if (window instanceof JFrame) {
            host = (JFrame) window;
        }
        MessageDialog.showWarningDialog(host, Strings.Get("polygonTool.warning"),
            "twist.polygonTool.error");
    }

    Point2D untransformedPrev = new Point2D.Float();
    Point2D untransformedNext = new Point2D.Float();

    private void addSmoothJoint(int node) {
        VisualShape addShape = getNewShape();
        int pointCount = addShape.getPointCount(0);
        boolean[] newSmoothJoints = new boolean[pointCount];

        for (int i = 0; i < pointCount - 1; i++) {
            newSmoothJoints[i] = smoothJoints[i];
        }

        if (node >= 0) {
            newSmoothJoints[pointCount - 1] = true;
        }

        smoothJoints = newSmoothJoints;
    }

    boolean[] smoothJoints = null;

    /**
     * One node of path 0 and its Joint, which stays null until a drag gives the node a handle.
     */
    private class PointJointPair {
        private Point2D point;
        private Joint joint;

        private PointJointPair(Point2D point, Joint joint) {
            this.point = point;
            this.joint = joint;
        }
    }

    /**
     * Mirror of path 0's points and joints in untransformed coordinates, with the list index
     * matching the point index.
     */
    Vector<PointJointPair> nodes = new Vector<PointJointPair>();

    private void newNode(Point2D p) {
        refreshNodes();
        nodes.add(new PointJointPair(p, null));
    }

    /**
     * Only the size is compared, so a list of the right length is treated as current. Otherwise it
     * is rebuilt from the shape's untransformed points and joints of path 0.
     */
    private void refreshNodes() {
        VisualShape addShape = getNewShape();
        int pointCount = addShape.getPointCount(0);

        if (nodes.size() == pointCount) {
            return;
        }

        nodes.clear();
        for (int i = 0; i < pointCount; i++) {
            Point2D p = addShape.getUntransformedPoint(i, 0, null);
            Joint joint = addShape.getJoint(i, 0);
            nodes.add(new PointJointPair(p, joint));
        }
    }

    private transient Rectangle oldRepaintRect;

    /**
     * Copies each non-null joint onto the shape at the same index, leaving the other joints
     * unchanged. It then repaints the union of the previous and current panel bounds, each grown
     * by 20 pixels per side.
     */
    private void refreshJoints() {
        VisualShape addShape = getNewShape();

        for (int i = 0; i < nodes.size(); i++) {
            PointJointPair pair = nodes.get(i);
            if (pair.joint != null) {
                addShape.setJoint(i, 0, pair.joint);
            }
        }

        Rectangle newRect = getVisualCanvasPanel().getBounds(addShape, true);
        newRect.grow(20, 20);

        if (oldRepaintRect == null) {
            oldRepaintRect = newRect;
        } else {
            oldRepaintRect = oldRepaintRect.union(newRect);
        }

        getVisualCanvasPanel().getRepaintable().repaint(oldRepaintRect);

        oldRepaintRect = newRect;
    }

    private void _refreshJoints() {
        VisualShape addShape = getNewShape();
        int pointCount = addShape.getPointCount(0);

        // this is wrong... if the smoothjoints array is longer than the point count
        // than we don't want it thrown away!
        if (smoothJoints == null || smoothJoints.length != pointCount) {
            addSmoothJoint(-1);
        }

        if (smoothJoints == null) {
            return;
        }

        for (int i = 0; i < smoothJoints.length; i++) {
            if (smoothJoints[i]) {
                setSpline(i);
            }
        }
    }

    private void setSpline(int node) {
        VisualShape addShape = getNewShape();

        try {
            int pointCount = addShape.getPointCount(0);

            if (node == 0) {
                untransformedPrev = addShape.getUntransformedPoint(node, 0, untransformedPrev);
                untransformedNext = addShape.getUntransformedPoint(node, 0, untransformedNext);
            } else if (node == 1) {
                untransformedPrev = addShape.getUntransformedPoint(node - 1, 0,
                    untransformedPrev);
                untransformedNext = addShape.getUntransformedPoint(node, 0, untransformedNext);
            } else {
                untransformedPrev = addShape.getUntransformedPoint(node - 1, 0,
                    untransformedPrev);

                if (node == pointCount - 1) {
                    untransformedNext = addShape
                        .getUntransformedPoint(node, 0, untransformedNext);
                } else {
                    untransformedNext = addShape.getUntransformedPoint(node + 1, 0,
                        untransformedNext);
                }
            }

            float dx = (float) (untransformedNext.getX() - untransformedPrev.getX());
            float dy = (float) (untransformedNext.getY() - untransformedPrev.getY());
            float distance = (float) (.828427f * Math.sqrt(dx * dx + dy * dy));
            float theta = (float) Math.atan2(dy, dx);
            dx = (float) (distance * Math.cos(theta));
            dy = (float) (distance * Math.sin(theta));
            addShape.setJoint(node, 0, new Joint(dx, dy, Joint.TYPE_SMOOTH));

        } catch (Exception e) {
            ErrorManager.println(e);
        }
    }

    /**
     * Read from roaming preferences under this key, defaulting to true when the key is unset.
     */
    protected boolean getSelectShapeAfterCompletion() {
        return PreferenceManager.roaming.getBoolean("changeToolsAfterPolygonCompletion", true);
    }

    /**
     * The top of pastStates is the state after the latest release, and futureStates holds states
     * that were undone. Recording a new state clears the redo stack.
     */
    Stack<VectorizerToken> pastStates = new Stack<VectorizerToken>();
    Stack<VectorizerToken> futureStates = new Stack<VectorizerToken>();
    
    /**
     * On an IOException both stacks are cleared, so the history is dropped rather than left with a
     * gap.
     */
    private void recordVectorizer() {
        VisualShape addShape = getNewShape();
        
        try {
            if (addShape == null) {
                pastStates.clear();
                futureStates.clear();            
                
            } else {
                VectorizerToken token = new VectorizerToken(addShape);
                pastStates.add(token);
                futureStates.clear();            
            }
        } catch (IOException e) {
            e.printStackTrace();
            pastStates.clear();
            futureStates.clear();
        }
    }

    /**
     * This is true whenever a shape is pending, even with a single snapshot, because undo then
     * falls back to reset.
     */
    public boolean canUndo() {
        VisualShape addShape = getNewShape();
        return (addShape != null);
    }

    public boolean canRedo() {
        return (futureStates.size() > 0);
    }

    /**
     * Needs at least two snapshots. For example, with A, B, C recorded, C moves to the redo stack
     * and B is applied. With fewer snapshots but a pending shape, reset() discards the whole
     * polygon.
     */
    public boolean undo() {
        VisualShape addShape = getNewShape();
        
        if (pastStates.size() > 1) {
            VectorizerToken current = pastStates.pop();
            futureStates.push(current);
            VectorizerToken last = pastStates.peek();
          
            try {
                last.apply(addShape);
            } catch (IOException e) {
                e.printStackTrace();
            }
        
            getVisualCanvasPanel().getRepaintable().repaintAll();
            return true;
        } else if (addShape != null) {
            reset();
            return true;
        }
        
        return false;
    }

    /**
     * Moves the newest undone snapshot back onto pastStates and applies it to the pending shape.
     */
    public boolean redo() {
        VisualShape addShape = getNewShape();
        
        if (futureStates.size() > 0) {
            VectorizerToken next = futureStates.pop();
            pastStates.push(next);
            
            try {
                next.apply(addShape);
            } catch (IOException e) {
                e.printStackTrace();
            }

            getVisualCanvasPanel().getRepaintable().repaintAll();
            return true;
        }
        
        return false;
    }
}
