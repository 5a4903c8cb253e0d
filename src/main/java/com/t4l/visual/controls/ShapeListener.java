/*
 * Runs the shape-drawing mode of a canvas panel, building a new shape from a shape file chosen in
 * the document editor and sizing it with the mouse. Editor setting changes reload the template
 * through updateShapeFromEditor and hand it to the panel. A create call clones that template as a
 * hidden pending shape; presses and drags then re-transform it against the fixed starting point,
 * and release commits it. A plain click with no drag places the template at a default size centred
 * on the click. The starting point, the last repaint rectangle and the drag flag are per-shape
 * state that doReset clears.
 */
package com.t4l.visual.controls;

import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.ArrowStroke;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.WaveStroke;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.ShapeCreationEditor;
import com.t4l.editor.StrokeEditor;
import com.t4l.net.AuthenticatingURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

public class ShapeListener extends ShapeAddingMode
{
    /**
     * Anchor of the current shape in canvas (abstract) coordinates: mouse points go through
     * transformToAbstract before being compared with it, and it goes through transformToScreen for
     * repainting.
     */
    Point2D startingPoint;
    /**
     * Padded screen rectangle painted for the shape on the previous update, or null before the
     * first one.
     */
    Rectangle repaintRect;
    /**
     * Set only by a drag, not by a press, so release can tell a plain click from a drag.
     */
    boolean transformed = false;
    
    public ShapeListener(DocumentEditor docEditor, VisualCanvasPanel vcp)
    {
        super(vcp, docEditor, VisualCanvasPanel.SHAPE_MODE);
        // Each of the five listed settings reloads the template; other property changes are
        // ignored.
        docEditor.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e)
            {
                if (ShapeCreationEditor.SETTING_SHAPE_FILE.equals(e.getPropertyName()))
                {
                    updateShapeFromEditor();
                }   
                else if (ShapeCreationEditor.SETTING_ANGLED.equals(e.getPropertyName()))
                {
                    updateShapeFromEditor();
                }   
                else if (ShapeCreationEditor.SETTING_DASHED.equals(e.getPropertyName()))
                {
                    updateShapeFromEditor();
                }   
                else if (ShapeCreationEditor.SETTING_FILLED.equals(e.getPropertyName()))
                {
                    updateShapeFromEditor();
                }   
                else if (ShapeCreationEditor.SETTING_WIDTH.equals(e.getPropertyName()))
                {
                    updateShapeFromEditor();
                }   
            }
        });
    }
    
    protected VisualCanvas getTargetCanvas()
    {
        return vcp.getCanvas();
    }
    
    /**
     * The stroke is rebuilt at the width of the cloned stroke. An OTHER type keeps its stroke
     * unless that stroke is an ArrowStroke, which is replaced by a BasicStroke of the same width
     * so a non-arrow shape drops arrow tips.
     */
    protected void prepShapeAddAction(VisualMember addMember)
    {
        super.prepShapeAddAction(addMember);
        
        if (addMember instanceof VisualShape)
        {
            VisualShape addShape = (VisualShape)addMember;
            
            StrokeType strokeType = getStrokeType();
            
            Stroke oldStroke = addShape.getStroke();
            
            if (strokeType == StrokeType.ARROW) {
                Stroke newStroke = new ArrowStroke(SetStrokeAction.getStrokeWidth(oldStroke), ArrowStroke.ARROW_END);
                addShape.setStroke(newStroke);
            }
            else if (strokeType == StrokeType.DOUBLE_ARROW){
                Stroke newStroke = new ArrowStroke(SetStrokeAction.getStrokeWidth(oldStroke), ArrowStroke.ARROW_BOTH);
                addShape.setStroke(newStroke);
            }
            else if (strokeType == StrokeType.WAVY){
                Stroke newStroke = new WaveStroke(SetStrokeAction.getStrokeWidth(oldStroke));
                addShape.setStroke(newStroke);
            }
            else if (strokeType == StrokeType.PLAIN || oldStroke instanceof ArrowStroke){
                Stroke newStroke = new BasicStroke(SetStrokeAction.getStrokeWidth(oldStroke));
                addShape.setStroke(newStroke);
            }
            
        }
    }

    private static enum StrokeType {PLAIN, ARROW, WAVY, DOUBLE_ARROW, OTHER};
    
    /**
     * Chooses the type by file-name suffix only; a null setting or an unmatched name gives OTHER.
     */
    private StrokeType getStrokeType()
    {
        String value = ShapeCreationEditor.getShapeFile(docEditor);
        
        if (value != null && value.endsWith("plain_arrow.snippet")){
            return StrokeType.ARROW;
        }
        else if (value != null && value.endsWith("plain_arrow_2tip.snippet")){
            return StrokeType.DOUBLE_ARROW;
        }
        else if (value != null && value.endsWith("plain_wavy_line.snippet")){
            return StrokeType.WAVY;
        }
        else if (value != null && value.endsWith("plain_line.snippet")){
            return StrokeType.PLAIN;
        }
        else
        {
            return StrokeType.OTHER;
        }
    }

    /**
     * Does nothing unless the panel exists and is in shape mode. The path is read as a URL when it
     * starts with "file:" or "jar:" and as a local file otherwise; only the first member loaded is
     * used, and a non-shape member gives way to its first child. Any failure, including a null
     * path or an empty load, is printed and leaves the panel's shape unchanged.
     */
    public void updateShapeFromEditor()
    {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp == null)
            return;
        
        if (!VisualCanvasPanel.SHAPE_MODE.equals(vcp.getMode())) {
            return;
        }
        
        VisualShape s = null;
        try
        {
            String value = ShapeCreationEditor.getShapeFile(docEditor);
            
            VisualMember member;
            if (value.startsWith("file:") || value.startsWith("jar:"))
                member = VisualMember.createVisualMember(new AuthenticatingURL(value), null)[0];
            else
                member = VisualMember.createVisualMember(new File(value), null)[0];

            if (member instanceof VisualShape){
                s = (VisualShape)member;
            }
            else{
                s = (VisualShape)member.getChildAt(0);
            }

            FillableEditor.assignRecordedPaint(s, vcp);

            // The stroke width is captured after the recorded stroke is assigned. The arrow, wavy
            // and plain types then rebuild the stroke at that recorded width.
            StrokeEditor.assignRecordedStroke(s, vcp, true);
            
            Stroke oldStroke = s.getStroke();
            
            StrokeType strokeType = getStrokeType();
            
            if (strokeType == StrokeType.ARROW) {
                Stroke newStroke = new ArrowStroke(SetStrokeAction.getStrokeWidth(oldStroke), ArrowStroke.ARROW_END);
                s.setStroke(newStroke);
            }
            else if (strokeType == StrokeType.DOUBLE_ARROW){
                Stroke newStroke = new ArrowStroke(SetStrokeAction.getStrokeWidth(oldStroke), ArrowStroke.ARROW_BOTH);
                s.setStroke(newStroke);
            }
            else if (strokeType == StrokeType.WAVY){
                Stroke newStroke = new WaveStroke(SetStrokeAction.getStrokeWidth(oldStroke));
                s.setStroke(newStroke);
            }
            else if (strokeType == StrokeType.PLAIN){
                Stroke newStroke = new BasicStroke(SetStrokeAction.getStrokeWidth(oldStroke));
                s.setStroke(newStroke);
            }
            else{
                StrokeEditor.assignRecordedStroke(s, vcp, true);
            }
            // Records the final paint and stroke back to the panel after the type-specific
            // rebuild, so those are what later shapes start from.
            FillableEditor.recordPaint(s, vcp);
            StrokeEditor.recordStroke(s, vcp);
            
            
            vcp.setShapeMode(s);
        }
        catch (Throwable t){
            t.printStackTrace();
        }
    }    

    /**
     * False when no pending shape exists.
     */
    private boolean isLine()
    {
        VisualShape addShape = getNewShape();
        if (addShape != null && addShape instanceof VisualShape)
        {
            return addShape.isLine();
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Ignored when no shape is pending.
     */
    public void doShapeMouseDragged(MouseEvent e)
    {
        VisualShape addShape = getNewShape();
        if (addShape == null)
            return;
        
        transformMember(vcp.transformToAbstract(e.getPoint()), e.isControlDown(), e.isShiftDown());
        transformed = true;
    }
    
    public void doShapeMouseMoved(MouseEvent e)
    {
    }
    
    /**
     * Moves the pending shape to the press point without setting the drag flag.
     */
    public void doShapeMousePressed(MouseEvent e)
    {
        transformMember(vcp.transformToAbstract(e.getPoint()), e.isControlDown(), e.isShiftDown());
    }
    
    /**
     * A click with no drag scales the template so its longer side is 200 divided by the zoom in
     * canvas units, centred on the click. For a 100x50 template at zoom 2 the ratio is 200/100/2 =
     * 1, giving a 100x50 box. A failing setBounds returns without committing; otherwise the shape
     * is committed whether or not it was dragged.
     */
    public void doShapeMouseReleased(MouseEvent e)
    {
        VisualShape addShape = getNewShape();
        if (addShape == null)
            return;
        
        if (!transformed)
        {
            VisualMember draggingObject = vcp.getShape();
            Rectangle2D r = draggingObject.getBounds();
            double ratio = 200 / Math.max(r.getWidth(), r.getHeight()) / vcp.getZoom();
            Rectangle2D newBounds = new Rectangle2D.Double(
                startingPoint.getX() - r.getWidth() / 2 * ratio,
                startingPoint.getY() - r.getHeight() / 2 * ratio,
                r.getWidth() * ratio,
                r.getHeight() * ratio
            );
            VisualCanvas c = vcp.getCanvas();
            if (c != null)
            {
                // Shifts the box inside the canvas, left and top first, then right and bottom. For
                // a box 200 wide at x 10 on a canvas 150 wide, the right edge pushes x to -50, and
                // the later check sets x to 0 and the width to 150; the height is not rescaled to
                // match.
                if (newBounds.getX() < 0)
                {
                    newBounds.setFrame(0, newBounds.getY(), newBounds.getWidth(), newBounds.getHeight());
                }
                if (newBounds.getY() < 0)
                {
                    newBounds.setFrame(newBounds.getX(), 0, newBounds.getWidth(), newBounds.getHeight());
                }
                if (newBounds.getX() + newBounds.getWidth() > c.getWidth())
                {
                    newBounds.setFrame(c.getWidth() - newBounds.getWidth(), newBounds.getY(), newBounds.getWidth(), newBounds.getHeight());
                }
                if (newBounds.getY() + newBounds.getHeight() > c.getHeight())
                {
                    newBounds.setFrame(newBounds.getX(), c.getHeight() - newBounds.getHeight(), newBounds.getWidth(), newBounds.getHeight());
                }
                if (newBounds.getX() < 0)
                {
                    newBounds.setFrame(0, newBounds.getY(), c.getWidth(), newBounds.getHeight());
                }
                if (newBounds.getY() < 0)
                {
                    newBounds.setFrame(newBounds.getX(), 0, newBounds.getWidth(), c.getHeight());
                }
            }
            // Fill and stroke are turned off while the bounds are set and restored after. Fill
            // defaults to true and stroke to false, so a shape without those features is left as
            // it is.
            boolean wasFillActive = true;
            if (addShape instanceof HasOptionalFill)
            {
                wasFillActive = addShape.isFillActive();
                addShape.setFillActive(false);
            }
            boolean strokeWasVisible = false;
            if (addShape instanceof HasStroke)
            {
                strokeWasVisible = addShape.isStrokeActive();
                addShape.setStrokeActive(false);
            }
            try
            {
                addShape.setBounds(newBounds);
            }
            catch (Exception ex)
            {
                return;
            }
            if (strokeWasVisible)
            {
                addShape.setStrokeActive(true);
            }
            if (addShape instanceof HasOptionalFill && wasFillActive)
                addShape.setFillActive(true);
            addShape.setVisible(true);
        }
        commitShape(false);
    }
    
    /**
     * Clears the per-shape fields after the base reset so the next shape starts without an anchor,
     * a repaint area or a drag.
     */
    protected void doReset()
    {
        super.doReset();
        
        this.startingPoint = null;
        this.repaintRect = null;
        this.transformed = false;
    }

    /**
     * Has no body, so failures reported through this hook show nothing in this mode.
     */
    protected void showFinishErrorMessage(Exception e)
    {
    }    

    /**
     * The clone is registered as pending before it is unmastered, unclipped and restyled. It is
     * marked unfinished and hidden until a transform shows it.
     */
    protected void doCreateShape(float x, float y, MouseEvent e)
    {
        startingPoint = new Point2D.Float(x, y);
        
        VisualShape addShape = (VisualShape)vcp.getShape().cloneNode();
        addPendingShape(addShape);
        addShape.unmaster(true);
        addShape.setClipping(null);
        
        if (addShape instanceof VisualShape)
        {
            addShape.setTransientValue("finished", Boolean.FALSE);
        }

        prepShapeAddAction(addShape);
        
        transformed = false;
        
        addShape.setVisible(false);
        repaintShape(vcp.transformToScreen(startingPoint));
    }
    
    /**
     * Repaints the union of the previous and the current padded rectangle so the old image is
     * cleared, then keeps only the current one. With a point width of 6, halfPad is 4 and fullPad
     * is 8, enlarging the box by 4 on every side.
     */
    private void repaintShape(Point2D clickLoc)
    {
        VisualShape addShape = getNewShape();
        if (addShape == null)
            return;
        
        Rectangle newRect = null;
        Rectangle littleRect = null;
        int halfPad = (int)(VisualShapeControls.pointWidth * .5f + 1);
        int fullPad = (int)(VisualShapeControls.pointWidth + 2);
        

        littleRect = vcp.transformToScreen(addShape.getBounds()).getBounds();

        littleRect.x -= halfPad;
        littleRect.y -= halfPad;
        littleRect.width += fullPad;
        littleRect.height += fullPad;

        if (repaintRect == null)
            newRect = littleRect;
        else
            newRect = repaintRect.union(littleRect);

        repaintRect = littleRect;

        vcp.getRepaintable().repaint(newRect);
    }    

    /**
     * Fill and stroke are removed before the transform is applied and restored afterwards with
     * their active flags.
     */
    private void transformMember(Point2D mouseLoc, boolean controlDown, boolean shiftDown)
    {
        VisualShape draggingObject = vcp.getShape();
        VisualShape addShape = getNewShape();


       boolean fillWasActive = false;
       Paint oldFill = null;
       if (addShape instanceof HasOptionalFill)
       {
           fillWasActive = addShape.isFillActive();
           oldFill = addShape.getFill();
           addShape.setFill(null);
           addShape.setFillActive(false);
       }

       boolean strokeWasVisible = false;
       Stroke oldStroke = null;
       if (addShape instanceof HasStroke)
       {
           strokeWasVisible = addShape.isStrokeActive();
           oldStroke = addShape.getStroke();
           addShape.setStroke(null);
           addShape.setStrokeActive(false);
       }

       AffineTransform t = null;

       // Holding Control forces angled mode; lines never take the angled path.
       boolean angled = ShapeCreationEditor.isAngled(vcp.getDocumentEditor()) | controlDown;
       boolean isLine = isLine();
        
       // Angled mode centres the template on the anchor and rotates it toward the mouse. The scale
       // makes the shorter half-extent equal the mouse distance: for a 40x20 template the
       // half-height is 10, so a distance of 30 gives scale 3. The top-centre then lands 30 from
       // the anchor toward the mouse and the left-centre lands 60 from it at a right angle.
       if (angled && !isLine)
       {
           double dx = mouseLoc.getX() - startingPoint.getX();
           double dy = mouseLoc.getY() - startingPoint.getY();

           double angle = Math.atan2(dy, dx);
           double distance = mouseLoc.distance(startingPoint);
          
           

           // Uses the full bounds, unlike the unrotated path below, which uses the bounds without
           // effects or stroke.
           Rectangle2D r = draggingObject.getBounds();

           Point2D oldP1 = new Point2D.Double(r.getCenterX(), r.getCenterY());

           Point2D oldP2 = new Point2D.Double(r.getCenterX(), r.getMinY());
           Point2D oldP3 = new Point2D.Double(r.getMinX(), r.getCenterY());

           double scale = distance / Math.min(oldP1.distance(oldP2), oldP1.distance(oldP3));
           
           
           Point2D newP1 = (Point2D)startingPoint.clone();
           
           Point2D newP2 = new Point2D.Double(startingPoint.getX() + oldP1.distance(oldP2) * scale * Math.cos(angle),
                                              startingPoint.getY() + oldP1.distance(oldP2) * scale * Math.sin(angle));
           
           
           Point2D newP3 = new Point2D.Double(startingPoint.getX() + oldP1.distance(oldP3) * scale * Math.cos(angle + Math.PI/2),
                                              startingPoint.getY() + oldP1.distance(oldP3) * scale * Math.sin(angle + Math.PI/2));
           
           
           t = AffineTransformUtils.createTransform(oldP1, oldP2, oldP3,
                                                    newP1, newP2, newP3);
       }
       else
       {
            
            // With Shift a line is passed to snapPoint with a step of π/4; other shapes keep the
            // template's proportions.
            if (shiftDown)
            {
                if (isLine)
                {
                    MiscAWT.snapPoint(startingPoint, mouseLoc, Math.PI/4);
                }
                else
                {
                    double width = Math.abs(mouseLoc.getX() - startingPoint.getX());
                    double height = Math.abs(mouseLoc.getY() - startingPoint.getY());
                    
                    double realWidth = draggingObject.getBounds().getWidth();
                    double realHeight = draggingObject.getBounds().getHeight();
                    
                    // The smaller ratio fits the shape inside the dragged box. Dragging 80x60 with
                    // a 100x50 template gives ratios 0.8 and 1.2, so the mouse point is moved to
                    // make an 80x40 box in the drag direction.
                    double ratio = Math.min(width / realWidth, height / realHeight);
                    
                    if (mouseLoc.getX() < startingPoint.getX())
                    {
                        mouseLoc.setLocation(startingPoint.getX() - ratio * realWidth, mouseLoc.getY());
                    }
                    else
                    {
                        mouseLoc.setLocation(startingPoint.getX() + ratio * realWidth, mouseLoc.getY());
                    }
                    if (mouseLoc.getY() < startingPoint.getY())
                    {
                        mouseLoc.setLocation(mouseLoc.getX(), startingPoint.getY() - ratio * realHeight);
                    }
                    else
                    {
                        mouseLoc.setLocation(mouseLoc.getX(), startingPoint.getY() + ratio * realHeight);
                    }
                    
                }
            }
           
           if (isLine)
           {

                Line2D l = new Line2D.Double(startingPoint, mouseLoc);
                addShape.setShape(l, false);

           }
           else
           {
                // Maps the template's top-left, top-right and bottom-right corners onto the
                // anchor, the point level with it below the mouse X, and the mouse. Dragging left
                // or up gives a negative scale, which mirrors the shape.
                Rectangle2D r = draggingObject.getBoundsWithoutEffectsOrStroke();

                Point2D oldP1 = new Point2D.Double(r.getX(), r.getY());
                Point2D oldP2 = new Point2D.Double(r.getX() + r.getWidth(), r.getY());
                Point2D oldP3 = new Point2D.Double(r.getX() + r.getWidth(), r.getY() + r.getHeight());

                // A zero-width or zero-height drag is nudged by half a unit so the target corners
                // are not collinear.
                if (mouseLoc.getX() == startingPoint.getX())
                {
                    mouseLoc.setLocation(mouseLoc.getX() + .5, mouseLoc.getY());
                }
                if (mouseLoc.getY() == startingPoint.getY())
                {
                    mouseLoc.setLocation(mouseLoc.getX(), mouseLoc.getY() + .5);
                }

                Point2D newP1 = (Point2D)startingPoint.clone();
                Point2D newP2 = new Point2D.Double(mouseLoc.getX(),
                                                   startingPoint.getY());
                Point2D newP3 = (Point2D)mouseLoc.clone();

                t = AffineTransformUtils.createTransform(oldP1, oldP2, oldP3,
                                                         newP1, newP2, newP3);
           }
       }
       
       
       // A singular transform would collapse the shape, so the shape is hidden, with its fill and
       // stroke restored, until a later move gives a usable transform.
       boolean singular = t != null && t.getDeterminant() == 0;
       if (singular)
       {
           addShape.setVisible(false);
       }
       else if (t != null)
       {
           addShape.setTransform(t);
       }

       if (addShape instanceof HasStroke)
       {
           addShape.setStrokeActive(strokeWasVisible);
           addShape.setStroke(oldStroke);
       }
       if (addShape instanceof HasOptionalFill)
       {
           addShape.setFillActive(fillWasActive);
           addShape.setFill(oldFill);
       }
       // A line gets no transform, so it always ends visible here.
       if (!singular)
       {
           addShape.setVisible(true);
       }

       repaintShape(vcp.transformToScreen(mouseLoc));
    }

    /**
     * Reads the roaming preference, which defaults to true when it is unset.
     */
    @Override
    protected boolean getSelectShapeAfterCompletion()
    {
        return PreferenceManager.roaming.getBoolean("changeToolsAfterShapeCompletion", true);
    }
    
}
