/*
 * Draws draggable fill handles on screen for the fillable component that the selection leads to,
 * and turns drags on those handles into fill edits. Selection and action-manager events call
 * updateHandles. That goes to defineShapes, which places arrows and circles at the points
 * SetFillAction.getPoint gives for the current paint type, and caches the result on a
 * Configuration. processEvent highlights a handle on hover, locks and selects it on press, and on
 * each drag performs a SetFillAction through the document's action manager, then rebuilds the
 * shapes. paint draws the shapes in screen space. drop replaces a target's fill with a texture
 * made from dropped members, or replaces the member itself.
 */
package com.t4l.visual.controls;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.Application;
import com.t4l.action.Action;
import com.t4l.action.ActionHandler;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.action.ReplaceAction;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualSWFMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.dnd.DnDConstants;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Draws handles on visual components that let you adjust their fill.
 */
public class VisualPaintControls extends VisualComponentControls {

    /**
     * Key under which the constructor registers the instance on both the document editor and the
     * canvas panel; get reads it back from the panel.
     */
    public static final String VISUAL_PAINT_CONTROLS_KEY = "visual paint controls";

    /**
     * Switched only through setActive, which notifies the ChangeListeners. It is separate from
     * enabled, which updateEnabledState computes; contains, processEvent and paint act only when
     * both are true.
     */
    protected boolean active = true;

    /**
     * The four arrays are parallel and share one handle index, which is also the point index
     * passed to SetFillAction.getPoint and to setPoint. Shapes are in screen coordinates.
     * Two-point paints fill slots 0 and 1; texture and radial paints use all five, with slot 4 the
     * centre circle. Null slots are neither drawn nor hit-tested.
     */
    final Shape[] shapes = new Shape[5];
    final Color[] colors = new Color[5];
    /**
     * Filled lazily by paint from colors[i] the first time handle i is drawn while hovered or
     * while selected.
     */
    final Color[] indicatedColors = new Color[5];
    final Color[] selectedColors = new Color[5];

    /**
     * One colour shared by all five handles when the fill is a texture paint.
     */
    Color texturePaintColor = new Color(255, 120, 0);

    SelectionModel selectionModel;
    Component repaintable;

    /**
     * Notified by setActive.
     */
    Vector changeListeners = new Vector();

    /**
     * When -1, no handle is selected.  Otherwise the value
     * should match an index in the shapes[] array.
     */
    int selectedHandleIndex = -1;

    /**
     * When -1, no handle is indicated.  Otherwise the value
     * should match an index in the shapes[] array.
     */
    int indicatedHandleIndex = -1;

    /**
     * Offset from the pointer to the grabbed handle's point, in abstract coordinates. It is
     * recorded on press so that a drag keeps the same grip instead of snapping the handle to the
     * pointer. Example: handle point (100,50) pressed at (97,52) gives dx=3 and dy=-2; a drag to
     * (120,60) then sets the point to (123,58).
     */
    private double dy = 0, dx = 0;

    /**
     * Target resolved by the last updateHandles, compared by identity so that handles reset only
     * when the resolved target really changes.
     */
    Object lastLeadingSelection;
    /**
     * The fillable target whose handles are shown, or null. processEvent uses it to decide whether
     * an event concerns these handles.
     */
    VisualComponent selectedVisualComponent;

    /**
     * Ignores its arguments, so the action listener can call it with nulls. Handles are rebuilt,
     * which drops any selected handle, only when the target after getTargetFor differs from the
     * last one. The enabled state is recomputed every time.
     */
    SelectionListener changeListener = new SelectionListener() {
        public void selectionChanged(SelectionModel sm, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
            DocumentNode obj = VisualPaintControls.this.selectionModel.getLeadingSelection();
            obj = getTargetFor(obj);
            if (obj != lastLeadingSelection) updateHandles();
            updateEnabledState();
        }

    };


    /** PROPERTY **/

    public final static String ENABLED_PROPERTY = "enabled";


    /** SET **/

    private void setEnabled(boolean newValue) {
        // Fires only on a real change, so the old value is simply the negation of the new one.
        if (newValue != this.enabled) {
            this.enabled = newValue;
            firePropertyChange(ENABLED_PROPERTY, !newValue, newValue);
        }
    }


    /** PROPERTY CHANGE LISTENERS **/

    Vector listeners;

    /**
     * Each listener gets its own event object. An exception is printed and swallowed so that the
     * remaining listeners still run. The list stays null until the first listener is added.
     */
    protected void firePropertyChange(String property, Object oldValue, Object newValue) {
        if (listeners == null) return;
        for (int i = 0; i < listeners.size(); i++) {
            PropertyChangeListener listener = (PropertyChangeListener) listeners.get(i);
            try {
                listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the list on first use and ignores a listener that is already registered.
     */
    public void addPropertyChangeListener(PropertyChangeListener p) {
        if (listeners == null) listeners = new Vector();
        if (!listeners.contains(p)) listeners.add(p);
    }

    public void removePropertChangeListener(PropertyChangeListener p) {
        if (listeners == null) return;
        listeners.remove(p);
    }


    /** CONSTRUCT **/

    public VisualPaintControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
        super(vcp, docEditor);
        this.selectionModel = vcp.getSelectionModel();
        // Registering on the selection model keeps the handles in step with the selection before
        // any mouse event arrives.
        this.selectionModel.addChangeListener(this.changeListener);

        // A SetFillAction whose change type calls for a handle update rebuilds and repaints the
        // handles directly. Any other action re-runs the selection listener and repaints, once now
        // and once more later through MiscAWT.invokeLater.
        vcp.getDocumentEditor().getActionManager().addActionListener(new ActionManagerListener() {

            Runnable repaintRunnable = new Runnable() {

                public void run() {
                    changeListener.selectionChanged(null, null, null);
                    repaintHandles();
                }
            };

            public void actionPerformed(ActionManagerEvent e) {
                if (e.getSourceAction() instanceof SetFillAction) {
                    SetFillAction action = (SetFillAction) e.getSourceAction();
                    SetFillAction.ChangeType ct = action.getChangeType();
                    if (ct.requiresHandleUpdate()) {
                        updateHandles();
                        repaintHandles();
                        return;
                    }
                }
                repaintRunnable.run();
                MiscAWT.invokeLater(repaintRunnable);
            }
        });
        this.repaintable = vcp.getContentPanel();

        // Registering in both places lets static get(vcp) and lookups through the document editor
        // find this same instance.
        docEditor.set(VisualPaintControls.VISUAL_PAINT_CONTROLS_KEY, this);
        vcp.putClientProperty(VisualPaintControls.VISUAL_PAINT_CONTROLS_KEY, this);
    }

    /**
     * Returns null for a null panel, or for a panel on which no instance was constructed.
     */
    public static VisualPaintControls get(VisualCanvasPanel vcp) {
        if (vcp == null) return null;
        return (VisualPaintControls) vcp.getClientProperty(VISUAL_PAINT_CONTROLS_KEY);
    }


    /** IS **/

    public boolean isEnabled() {
        return this.enabled;
    }


    /** UPDATE HANDLES **/

    private void updateHandles() {
        // Resolves the leading selection, clears the selected handle and remembers the target.
        // Shapes are redefined only for a fillable VisualComponent; any other target only clears
        // selectedVisualComponent.
        DocumentNode obj = selectionModel.getLeadingSelection();
        obj = getTargetFor(obj);

        // Clearing first means a handle grabbed on the previous target cannot go on being dragged
        // on the new one.
        setSelectedHandleIndex(-1);
        lastLeadingSelection = obj;
        if (obj instanceof VisualComponent && obj instanceof Fillable) {
            selectedVisualComponent = (VisualComponent) obj;
            defineShapes((VisualComponent) obj);
        } else selectedVisualComponent = null;
    }


    /** CHANGE LISTENERS **/

    public void addChangeListener(ChangeListener l) {
        // A listener already registered is not added twice.
        if (changeListeners.contains(l)) return;
        changeListeners.add(l);
    }

    public void removeChangeListener(ChangeListener l) {
        changeListeners.remove(l);
    }

    /**
     * Same pattern as firePropertyChange: one event per listener, exceptions printed and the loop
     * continues.
     */
    protected void fireChangeListeners() {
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
     * Written only by setEnabled, which updateEnabledState drives.
     */
    protected boolean enabled = true;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean newValue) {
        if (active == newValue) return;
        active = newValue;
        fireChangeListeners();
    }


    /**
     * Scratch point for contains, so that hit tests do not allocate.
     */
    Point2D p3 = new Point2D.Float();

    /**
     * Cache key of the last shapes defineShapes built; null forces the next call to rebuild.
     */
    Configuration lastConfiguration;

    /**
     * Reports whether p falls on a handle. A VisualComponent leading selection overrides c. A fill
     * that is switched off never matches. Shapes are rebuilt first, and then p is taken to screen
     * space for the test.
     */
    @Override
    public boolean contains(VisualComponent c, Point2D p) {
        if (!isActive() || !isEnabled()) return false;
        Object obj = vcp.getSelectionModel().getLeadingSelection();
        if (obj instanceof VisualComponent) c = (VisualComponent) obj;
        if (c instanceof Fillable) {
            if (c instanceof HasOptionalFill
                    && !((HasOptionalFill) c).isFillActive()) return false;
            defineShapes(c);
            p3.setLocation(p);
            // The shapes are in screen coordinates, so the abstract point must be converted before
            // hit-testing.
            p3 = vcp.transformToScreen(p3);
            for (int i = 0; i < this.shapes.length; i++)
                if (this.shapes[i] != null && this.shapes[i].contains(p3))
                    return true;
        }
        return false;
    }

    /**
     * Clearing lastConfiguration makes defineShapes rebuild even when both transforms and the
     * paint compare equal to the cached ones.
     */
    public void updateSize() {
        Object obj = selectionModel.getLeadingSelection();
        if (obj instanceof VisualComponent) {
            lastConfiguration = null;
            defineShapes((VisualComponent) obj);
        }
    }

    /**
     * Repaints the padded union of all handles at once; does nothing while inactive or when there
     * are no handles.
     */
    protected void repaintHandles() {
        if (!isActive()) return;
        Rectangle r = getHandleBounds();
        if (r != null) vcp.getRepaintable().repaint(r);
    }

    /**
     * -1 means no handle and is ignored.
     */
    protected void repaintHandle(int i) {
        if (i == -1) return;
        Rectangle r = getHandleBounds(i);
        if (r != null) vcp.getRepaintable().repaint(r);
    }

    /**
     * Returns true only when the index changes. Both the new and the old handle areas are
     * repainted so the highlight moves. On MOUSE_RELEASED, processEvent releases locks only when
     * this returns true, that is, only when a handle had been selected.
     */
    protected boolean setSelectedHandleIndex(int i) {
        if (i == this.selectedHandleIndex) return false;
        repaintHandle(i);
        repaintHandle(this.selectedHandleIndex);
        this.selectedHandleIndex = i;
        return true;
    }

    /**
     * Records the handle under the pointer, after repainting around handle i and around the
     * selected handle. The same index as before leaves the state untouched.
     */
    protected boolean setIndicatedHandleIndex(int i) {
        if (i == this.indicatedHandleIndex) return true;
        repaintHandle(i);
        repaintHandle(this.selectedHandleIndex);
        this.indicatedHandleIndex = i;
        return false;
    }

    /**
     * Pads the shape's bounds by 10 pixels on every side so the outline drawn in paint is covered.
     * Example: bounds (50,40,12,12) become (40,30,32,32). shapes[i] is expected to be set.
     */
    protected Rectangle getHandleBounds(int i) {
        Rectangle r = MiscAWT.getBounds(this.shapes[i], null, null).getBounds();
        r.x -= 10;
        r.y -= 10;
        r.width += 20;
        r.height += 20;
        return r;
    }

    /**
     * Unions the bounds of every non-null shape and pads the result like getHandleBounds(int).
     * Returns null when no shape exists, and repaintHandles then skips.
     */
    protected Rectangle getHandleBounds() {
        Rectangle2D r = null;
        for (int i = 0; i < this.shapes.length; i++)
            if (this.shapes[i] != null)
                if (r == null)
                    r = MiscAWT.getBounds(this.shapes[i], null, null);
                else
                    r.add(MiscAWT.getBounds(this.shapes[i], null, null));
        if (r == null) return null;
        Rectangle r2 = r.getBounds();

        r2.x -= 10;
        r2.y -= 10;
        r2.width += 20;
        r2.height += 20;
        return r2;
    }


    /**
     * State for caching shapes.
     */
    private static class Configuration {
        /**
         * Transforms are compared by value in equals; paint may be null.
         */
        AffineTransform shapeTransform;
        AffineTransform vcpTransform;
        Paint paint;

        Configuration(AffineTransform shapeTransform,
                      AffineTransform vcpTransform,
                      Paint paint) {
            this.shapeTransform = shapeTransform;
            this.vcpTransform = vcpTransform;
            this.paint = paint;
        }

        /**
         * A null or foreign argument gives false, so the first call to defineShapes, when
         * lastConfiguration is null, always rebuilds.
         */
        @Override
        public boolean equals(Object t) {
            if (!(t instanceof Configuration)) return false;
            Configuration c = (Configuration) t;
            if (!shapeTransform.equals(c.shapeTransform)) return false;
            if (!vcpTransform.equals(c.vcpTransform)) return false;
            if (!Objects.equals(paint, c.paint)) return false;
            return true;
        }
    }

    /**
     * Rebuilds the shapes and base colours for the selection's target unless the member transform,
     * renderer transform and paint all match the previous call. Each paint type maps to a fixed
     * set of handle slots, and every handle position comes from SetFillAction.getPoint.
     */
    private void defineShapes(VisualComponent selection) {
        VisualComponent target = (VisualComponent) getTargetFor(selection);
        // With no editable fill, all shapes are cleared and the cache is reset, so that a fill
        // turned back on later is rebuilt even when nothing else changed.
        if (!(target instanceof Fillable)
                || ((target instanceof HasOptionalFill) && !((HasOptionalFill) target).isFillActive()
        )) {
            lastConfiguration = null;
            for (int i = 0; i < this.shapes.length; i++) {
                this.shapes[i] = null;
            }
            return;
        }
        Fillable f = (Fillable) target;
        Object pointFillable = target;
        Paint p = f.getFill();
        if ((f instanceof HasOptionalFill) && !((HasOptionalFill) f).isFillActive()) {
            p = Color.white;
        }

        // Targets that are not members, such as a canvas, use the identity transform as their
        // cache key.
        AffineTransform shapeTransform = new AffineTransform();
        if (pointFillable instanceof VisualMember) {
            shapeTransform = ((VisualMember) pointFillable).getTransform();
        }
        // The renderer transform is part of the key, so zooming or scrolling the panel also forces
        // new screen-space shapes.
        Configuration currentConfiguration = new Configuration(
                shapeTransform,
                vcp.getRendererTransform(),
                p);

        // Don't update if nothing has changed.
        if (currentConfiguration.equals(lastConfiguration)) return;

        lastConfiguration = currentConfiguration;

        // Every slot is cleared first, so handles from a previous paint type with more slots
        // cannot linger.
        for (int i = 0; i < this.shapes.length; i++) {
            this.shapes[i] = null;
            colors[i] = null;
        }
        // Each arrow sits at one end point and is oriented along the line to the other end, so the
        // two handles mirror each other.
        if (p instanceof CircularGradientPaintExt) {
            shapes[0] = defineArrow(
                    SetFillAction.getPoint(0, f, p),
                    SetFillAction.getPoint(1, f, p));
            shapes[1] = defineArrow(
                    SetFillAction.getPoint(1, f, p),
                    SetFillAction.getPoint(0, f, p));
            // Opaque copies keep the handles visible even when the gradient colours are
            // translucent.
            colors[0] = createOpaqueColor(((CircularGradientPaintExt) p).getColor1());
            colors[1] = createOpaqueColor(((CircularGradientPaintExt) p).getColor2());
        } else if (p instanceof GradientPaintExt) {
            shapes[0] = defineArrow(
                    SetFillAction.getPoint(0, f, p),
                    SetFillAction.getPoint(1, f, p));
            shapes[1] = defineArrow(
                    SetFillAction.getPoint(1, f, p),
                    SetFillAction.getPoint(0, f, p));
            // The ends of the colour array colour the two handles; the array must hold at least
            // one colour.
            Color[] c2 = ((GradientPaintExt) p).getColors();
            colors[0] = createOpaqueColor(c2[0]);
            colors[1] = createOpaqueColor(c2[c2.length - 1]);
        } else if (p instanceof IsTexturePaint) {
            // Four arrows sit at points 0 to 3, each oriented along the line to point 4, and a
            // circle marks point 4 itself.
            colors[4] = colors[3] = colors[2] = colors[1] = colors[0] = createOpaqueColor(texturePaintColor);
            shapes[0] = defineArrow(
                    SetFillAction.getPoint(0, pointFillable, p),
                    SetFillAction.getPoint(4, pointFillable, p));
            shapes[1] = defineArrow(
                    SetFillAction.getPoint(1, pointFillable, p),
                    SetFillAction.getPoint(4, pointFillable, p));
            shapes[2] = defineArrow(
                    SetFillAction.getPoint(2, pointFillable, p),
                    SetFillAction.getPoint(4, pointFillable, p));
            shapes[3] = defineArrow(
                    SetFillAction.getPoint(3, pointFillable, p),
                    SetFillAction.getPoint(4, pointFillable, p));
            shapes[4] = defineCircle(SetFillAction.getPoint(4, pointFillable, p));
        } else if (p instanceof AngularGradientPaint) {
            // Both handles take the first colour of the angular gradient.
            AngularGradientPaint g = (AngularGradientPaint) p;
            Color[] b = g.getColors();

            colors[0] = createOpaqueColor(b[0]);
            colors[1] = colors[0];
            shapes[0] = defineArrow(
                    SetFillAction.getPoint(0, f, p),
                    SetFillAction.getPoint(1, f, p));
            shapes[1] = defineArrow(
                    SetFillAction.getPoint(1, f, p),
                    SetFillAction.getPoint(0, f, p));
        } else if (p instanceof RadialGradientPaintExt) {
            // The centre circle shows the first colour and the four outer arrows the last colour,
            // matching the centre and the rim of the radial gradient.
            Color[] c2 = ((RadialGradientPaintExt) p).getColors();
            colors[4] = createOpaqueColor(c2[0]);
            colors[0] = createOpaqueColor(c2[c2.length - 1]);
            colors[1] = createOpaqueColor(c2[c2.length - 1]);
            colors[2] = createOpaqueColor(c2[c2.length - 1]);
            colors[3] = createOpaqueColor(c2[c2.length - 1]);
            shapes[0] = defineArrow(
                    SetFillAction.getPoint(0, f, p),
                    SetFillAction.getPoint(4, f, p));
            shapes[1] = defineArrow(
                    SetFillAction.getPoint(1, f, p),
                    SetFillAction.getPoint(4, f, p));
            shapes[2] = defineArrow(
                    SetFillAction.getPoint(2, f, p),
                    SetFillAction.getPoint(4, f, p));
            shapes[3] = defineArrow(
                    SetFillAction.getPoint(3, f, p),
                    SetFillAction.getPoint(4, f, p));
            shapes[4] = defineCircle(SetFillAction.getPoint(4, f, p));
        }
    }

    /**
     * Moves point handleIndex of the fill to p, given in abstract coordinates. p is mapped into
     * the target's local space by inverting its transform; a group uses its last child's transform
     * instead. Non-members take a copy of p. The change is applied to the whole fill selection.
     */
    private void setPoint(int handleIndex, Point2D p) {
        DocumentNode leadingSelection = selectionModel.getLeadingSelection();

        leadingSelection = getTargetFor(leadingSelection);

        if (leadingSelection instanceof Fillable) {
            Point2D p2 = null;
            if (leadingSelection instanceof VisualMember) {
                if (leadingSelection instanceof VisualGroup) {
                    VisualMember lastChild = (VisualMember) ((VisualGroup) leadingSelection).getChildArray()
                            [((VisualGroup) leadingSelection).getChildArray().length - 1];
                    try {
                        AffineTransform t = lastChild.getTransform().createInverse();
                        p2 = t.transform(p, p2);
                    } catch (NoninvertibleTransformException e) {
                    }

                }
                else {
                    try {
                        AffineTransform t = ((VisualMember)leadingSelection).getTransform().createInverse();
                        p2 = t.transform(p, p2);
                    } catch ( NoninvertibleTransformException e) {}
                }
            } else p2 = (Point2D) p.clone();

            // Covers every selected leaf, not only the leading one, so a multi-selection edits all
            // fills together; updateEnabledState keeps their point counts equal.
            DocumentNode[] selection = getFillSelection();

            Paint leadingFill = null;
            if (leadingSelection instanceof Fillable)
                leadingFill = ((Fillable) leadingSelection).getFill();

            try {
                // Reusing the pre-action selection as the post-action selection keeps the
                // selection unchanged. waitForAction blocks until the action completes, so the
                // defineShapes call that follows in processEvent sees the new fill. Each drag step
                // of one gesture passes the same eventKey, which is set from the press time.
                Action.InitiatingActionContext actionContext = docEditor.getActionManager().newActionContext();
                SetFillAction action = new SetFillAction(actionContext, selection, handleIndex, p2, leadingFill, leadingSelection, eventKey);
                action.setSelectionAfterAction(action.getSelectionBeforeAction(actionContext));
                action.setBufferedLocally(true);
                docEditor.getActionManager().perform(action);
                docEditor.getActionManager().waitForAction(action.getActionID());
            } catch (ActionHandler.ActionErrorException e) {
                e.printStackTrace();
            } catch (LockedException e) {
            }
        }
    }

    /**
     * Reduces the selection to its leaf objects and maps each through getTargetFor, keeping the
     * order.
     */
    private DocumentNode[] getFillSelection() {
        DocumentNode[] selection = selectionModel.getSelection();
        selection = DocumentNodeUtils.filterLeafObjects(selection);
        Vector v = new Vector();
        for (int i = 0; i < selection.length; i++) {
            DocumentNode c = selection[i];
            c = getTargetFor(c);
            v.add(c);
        }
        return DocumentNodeUtils.toDocumentNodeArray(v);
    }

    /**
     * A button group stands in for the text box inside it when it is a text bubble, otherwise for
     * its first shape found depth-first. All other nodes, and buttons without a shape, pass
     * through unchanged.
     */
    private DocumentNode getTargetFor(DocumentNode c) {
        if (c instanceof VisualGroup && ((VisualGroup) c).isButton()) {
            if (VisualMemberUtils.isTextBubble(c)) {
                c = VisualMemberUtils.getTextBox((VisualMember) c);
            } else {
                VisualShape vs = findFirstShape((VisualGroup) c);
                if (vs != null) c = vs;
            }
        }
        return c;
    }

    /**
     * Circle of radius pointWidth around the point's screen position. Example: screen point
     * (100,80) with pointWidth 4 gives an ellipse at (96,76) of size 8 by 8.
     */
    private Shape defineCircle(Point2D p1) {
        Point2D p3 = vcp.transformToScreen(p1);
        float c = VisualShapeControls.pointWidth;
        return new Ellipse2D.Float((float) (p3.getX() - c), (float) (p3.getY() - c), 2 * c, 2 * c);
    }

    /**
     * Triangle centred on p1's screen position and oriented by the angle from p1 to p2. Two
     * corners lie a distance c to either side, perpendicular to that line, and the third lies c
     * behind p1, away from p2; the fourth point repeats the first to close the outline.
     */
    private Shape defineArrow(Point2D p1, Point2D p2) {
        double theta = Math.atan2(p2.getY() - p1.getY(), p2.getX() - p1.getX());
        // this doesn't try to work around nan exceptions
        Point2D p3 = vcp.transformToScreen(p1);
        // Arrows are 1.5 times the circle radius, so they read larger than the centre circle.
        float c = (VisualShapeControls.pointWidth * 3.0f) / 2.0f;
        Polygon p = new Polygon();
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel. Example:
        // p1=(0,0), p2=(10,0) and c=6 give theta=0 and the points (0,-5), (0,6) and (-5,0),
        // because -5.5 truncates to -5.
        p.addPoint(
                (int) (p3.getX() + c * Math.cos(theta - Math.PI / 2) + 0.5),
                (int) (p3.getY() + c * Math.sin(theta - Math.PI / 2) + 0.5)
        );
        p.addPoint(
                (int) (p3.getX() + c * Math.cos(theta + Math.PI / 2) + 0.5),
                (int) (p3.getY() + c * Math.sin(theta + Math.PI / 2) + 0.5)
        );
        p.addPoint(
                (int) (p3.getX() + c * Math.cos(theta + Math.PI) + 0.5),
                (int) (p3.getY() + c * Math.sin(theta + Math.PI) + 0.5)
        );
        p.addPoint(
                (int) (p3.getX() + c * Math.cos(theta - Math.PI / 2) + 0.5),
                (int) (p3.getY() + c * Math.sin(theta - Math.PI / 2) + 0.5)
        );
        return p;
    }


    /**
     * When another control consumes a mouse event, both the hover and the selected highlight are
     * cleared so neither stays on screen.
     */
    @Override
    public void eventWasConsumed(AWTEvent e) {
        if (e instanceof MouseEvent) {
            if (indicatedHandleIndex != -1) setIndicatedHandleIndex(-1);
            if (selectedHandleIndex != -1) setSelectedHandleIndex(-1);
        }
    }

    /**
     * Press timestamp that ties every SetFillAction of one drag gesture together.
     */
    Object eventKey = null;

    /**
     * Handles hover, press, drag and release over the handles, and returns true to consume the
     * event.
     */
    @Override
    public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform) {
        if (!isActive() || !isEnabled()) return false;
        // The event counts when m is the handled component or an ancestor of it. A null m, meaning
        // no member was hit, is accepted only when the target is not a VisualMember, such as a
        // canvas.
        boolean selected = m == selectedVisualComponent;
        if (m != null && m.isAncestorOf(selectedVisualComponent)) selected = true;
        if (!selected && m != null) return false;
        if (vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE) return false;
        if (m == null && selectedVisualComponent instanceof VisualMember) return false;

        // Clip-art groups show no handles, so events over them are never taken.
        if (!displayHandlesFor(m)) return false;

        if (e instanceof MouseEvent) {
            MouseEvent m2 = (MouseEvent) e;

            // p stays in abstract coordinates for the drag offset; p3 is its screen form for
            // hit-testing.
            Point2D p3 = vcp.transformToScreen(p);

            if (m2.getID() == MouseEvent.MOUSE_MOVED) {
                // indicate which handle grabs things.  Consume
                // event if we found a handle to indicate, otherwise
                // unindicate handles.
                int oldIndicatedShape = indicatedHandleIndex;
                int newIndicatedShape = -1;

                // The last matching slot wins, so the centre circle in slot 4 has priority where
                // it overlaps an arrow.
                for (int i = 0; i < shapes.length; i++) {
                    if (shapes[i] != null && shapes[i].contains(p3)) {
                        newIndicatedShape = i;
                    }
                }

                setIndicatedHandleIndex(newIndicatedShape);
                // Consumed only while over a handle, so other controls still get moves elsewhere.
                if (newIndicatedShape != -1) return true;

            } else if (m2.getID() == MouseEvent.MOUSE_PRESSED) {
                // Each new press starts a new gesture key.
                eventKey = new Long(m2.getWhen());
                int oldIndicatedShape = indicatedHandleIndex;
                int oldSelectedShape = selectedHandleIndex;
                int newIndicatedShape = -1;
                int newSelectedShape = -1;

                for (int i = 0; i < shapes.length; i++) {
                    if (shapes[i] != null && shapes[i].contains(p3)) {
                        newSelectedShape = i;
                    }
                }

                Point2D p2 = null;
                if (newSelectedShape != -1) {
                    Paint leadingSelectionFill = null;

                    VisualComponent vc = (VisualComponent) getTargetFor(selectedVisualComponent);
                    leadingSelectionFill = ((Fillable) vc).getFill();

                    // The handle's current point in abstract space; dx and dy are measured from
                    // it.
                    p2 = SetFillAction.getPoint(newSelectedShape, selectedVisualComponent, leadingSelectionFill);

                    // Pressing the handle that is already selected does nothing further and the
                    // event is not consumed.
                    if ((newSelectedShape != oldSelectedShape ||
                            newIndicatedShape != oldIndicatedShape) && p2 != null) {
                        dx = p2.getX() - p.getX();
                        dy = p2.getY() - p.getY();

                        // acquireLocks comes from the superclass. If it fails, both indices are
                        // cleared, so the drag branch sees no selected handle and ignores the
                        // gesture.
                        if (acquireLocks()) {
                            setSelectedHandleIndex(newSelectedShape);
                            setIndicatedHandleIndex(newIndicatedShape);
                        }
                        else {
                            setSelectedHandleIndex(-1);
                            setIndicatedHandleIndex(-1);
                        }

                        return true;
                    }
                }
            } else if (m2.getID() == MouseEvent.MOUSE_DRAGGED) {
                // Drags are handled only after a press has grabbed a handle and its locks are
                // still held.
                if (selectedHandleIndex == -1 || !hasAcquiredLocks()) return false;

                // The local p3 is reused to hold the new abstract point, keeping the grip offset
                // from the press.
                p3.setLocation(p.getX() + dx, p.getY() + dy);

                // The area is repainted before the move so the old handle is erased, and again
                // after the shapes are rebuilt.
                repaintHandles();
                setPoint(selectedHandleIndex, p3);
                vcp.getRepaintable().repaint(vcp.getSelectionModel().getSelection());

                // Shapes must be rebuilt from the updated fill, since the handles follow the moved
                // point.
                defineShapes((VisualComponent) getTargetFor(selectionModel.getLeadingSelection()));
                repaintHandles();
                return true;
            } else if (m2.getID() == MouseEvent.MOUSE_RELEASED) {
                // Locks are released only when a handle was actually selected. The event is not
                // consumed, so other controls still see the release.
                if (setSelectedHandleIndex(-1)) {
                    releaseLocks();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Shows the default cursor over a handle and returns null elsewhere. The raw event pixel
     * position is used because the shapes are already in screen space.
     */
    @Override
    public Cursor getCursor(MouseEvent e, Point2D p) {
        for (int i = 0; i < this.shapes.length; i++)
            if (this.shapes[i] != null && this.shapes[i].contains(e.getX(), e.getY()))
                return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
        return null;
    }

    /**
     * Handles are enabled only in the default preview mode. For an application whose name contains
     * "share", any selected canvas with an active GradientPaintExt fill disables them. With more
     * than one node selected, every fillable target must report the same positive point count.
     */
    private void updateEnabledState() {
        boolean enabled = true;

        if (vcp.getMode() != ScrollablePreview.DEFAULT_MODE) {
            enabled = false;
        }

        DocumentNode[] s = enabled ? selectionModel.getSelection() : null;
        String appName = Application.getApplicationName().toLowerCase();

        if (enabled && (appName.indexOf("share") != -1)) {
            for (int i = 0; enabled && i < s.length; i++) {
                if (s[i] instanceof VisualCanvas) {
                    VisualCanvas vc = (VisualCanvas) s[i];
                    Paint fill = vc.isFillActive() ? vc.getFill() : null;
                    if (fill instanceof GradientPaintExt) {
                        enabled = false;
                    }
                }
            }
        }

        // Worked case: fills with 2 and 2 points leave enabled true; 2 and 5 turn it off. A first
        // fill with 0 points also disables, because -1 differs from 0. Selected nodes that are not
        // fillable are skipped.
        if (enabled && s.length > 1) {
            int count = -1;
            for (int i = 0; i < s.length; i++) {
                if (!(s[i] instanceof Fillable)) continue;
                s[i] = getTargetFor(s[i]);
                if (s[i] instanceof Fillable) {
                    Paint p = ((Fillable) s[i]).getFill();
                    int i2 = SetFillAction.getPointCount(p);
                    if (count == -1 && i2 > 0) count = i2;
                    else if (count != i2) enabled = false;
                }
            }
        }

        setEnabled(enabled);
    }

    private final BasicStroke thinStroke = new BasicStroke(1);

    /**
     * Recomputes the enabled state on every paint. Handles are drawn only in the overlay pass,
     * when renderedComponent is null, and only for a VisualComponent leading selection. Always
     * returns false.
     */
    @Override
    public boolean paint(Graphics2D g, VisualComponent renderedComponent, AffineTransform screenTransform, AffineTransform abstractTransform) {

        updateEnabledState();
        if (!isActive() || !isEnabled()) return false;
        if (vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE) return false;
        if (renderedComponent != null) return false;
        if (!(selectionModel.getLeadingSelection() instanceof VisualComponent))
            return false;
        VisualComponent leadingSelection = (VisualComponent) selectionModel.getLeadingSelection();
        VisualComponent target = (VisualComponent) getTargetFor(leadingSelection);

        if (!displayHandlesFor(leadingSelection)) return false;

        if (target != null) {
            defineShapes(leadingSelection);
            // The shapes are in screen coordinates, so the screen transform is set for drawing and
            // the abstract transform is restored afterwards.
            g.setTransform(screenTransform);

            for (int i = 0; i < shapes.length; i++) {
                if (shapes[i] == null) {
                    continue;
                }
                Color fillColor;
                // The selected highlight takes precedence over the hover highlight on the same
                // handle.
                if (i == selectedHandleIndex) {
                    if (selectedColors[i] == null) {
                        selectedColors[i] = createSelectedColor(colors[i]);
                    }
                    fillColor = selectedColors[i];
                } else if (i == indicatedHandleIndex) {
                    if (indicatedColors[i] == null) {
                        indicatedColors[i] = createIndicatedColor(colors[i]);
                    }
                    fillColor = indicatedColors[i];
                } else {
                    fillColor = colors[i];
                }
                g.setColor(fillColor);
                g.fill(shapes[i]);
                g.setStroke(thinStroke);
                // An outline of contrasting lightness keeps the handle visible against its own
                // fill colour.
                g.setColor(getFrameColor(fillColor));
                g.draw(shapes[i]);
            }
            g.setTransform(abstractTransform);
        }
        return false;
    }

    /**
     * Button groups always show handles and clip-art groups never do; any other target does.
     */
    private boolean displayHandlesFor(DocumentNode selection) {
        DocumentNode target = getTargetFor(selection);

        if (target instanceof VisualGroup) {
            VisualGroup g = (VisualGroup) target;
            if (g.isButton()) return true;
            if (g.isClipArt()) return false;
        }
        return true;
    }

    private boolean canDropReplaceFill(DocumentNode n) {
        if (n instanceof VisualNetcast) return false;
        if (!(n instanceof Fillable)) return false;
        if (n instanceof VisualGroup) return false;
        return true;
    }

    /**
     * Drops alpha and keeps only RGB, so handle colours are always fully opaque.
     */
    public static Color createOpaqueColor(Color orig) {
        return new Color(orig.getRed(), orig.getGreen(), orig.getBlue());
    }

    /**
     * Static cache shared by all instances, keyed by fill colour; it holds one entry per distinct
     * colour seen.
     */
    private static Hashtable frameColors = new Hashtable();

    /**
     * Fills with brightness below 0.7 get a white outline, others a black one, and the fill's
     * alpha is kept. Example: pure red (255,0,0) has brightness 1.0 and gets black; navy (0,0,128)
     * has about 0.5 and gets white.
     */
    private Color getFrameColor(Color fillColor) {
        Color c = (Color) frameColors.get(fillColor);
        if (c == null) {
            float[] f = Color.RGBtoHSB(fillColor.getRed(),
                    fillColor.getGreen(),
                    fillColor.getBlue(),
                    new float[3]);
            if (f[2] < 0.7) c = Color.white;
            else c = Color.black;
            c = new Color(c.getRed(), c.getGreen(), c.getBlue(), fillColor.getAlpha());
            frameColors.put(fillColor, c);
        }
        return c;
    }

    /**
     * Scratch HSB buffer shared by both highlight methods under its own lock.
     */
    private static float[] hsbBuffer = new float[3];

    /**
     * Moves brightness 0.2 toward the middle: dark colours get lighter and light ones darker, so
     * the change always shows. Example: 0.3 becomes 0.5 and 0.9 becomes 0.7; exactly 0.5 drops to
     * 0.3.
     */
    public static Color createIndicatedColor(Color orig) {
        synchronized (hsbBuffer) {
            hsbBuffer = Color.RGBtoHSB(orig.getRed(),
                    orig.getGreen(),
                    orig.getBlue(),
                    hsbBuffer);
            if (hsbBuffer[2] < 0.5) {
                return Color.getHSBColor(hsbBuffer[0], hsbBuffer[1], hsbBuffer[2] + 0.2f);
            } else {
                return Color.getHSBColor(hsbBuffer[0], hsbBuffer[1], hsbBuffer[2] - 0.2f);
            }
        }
    }

    /**
     * Same rule as createIndicatedColor with a 0.4 step, so a selected handle stands out more than
     * a hovered one. Example: 0.3 becomes 0.7 and 0.9 becomes 0.5.
     */
    public static Color createSelectedColor(Color orig) {
        synchronized (hsbBuffer) {
            hsbBuffer = Color.RGBtoHSB(orig.getRed(),
                    orig.getGreen(),
                    orig.getBlue(),
                    hsbBuffer);
            if (hsbBuffer[2] < 0.5) {
                return Color.getHSBColor(hsbBuffer[0], hsbBuffer[1], hsbBuffer[2] + 0.4f);
            } else {
                return Color.getHSBColor(hsbBuffer[0], hsbBuffer[1], hsbBuffer[2] - 0.4f);
            }
        }
    }


    /** DROP **/

    @Override
    public boolean drop(Object[] obj, VisualMember[] m, Point2D p, int dropAction) throws LockedException {
        // A drop needs a location and a real drop action; otherwise nothing is replaced.
        if (p == null) return false;
        if (dropAction == DnDConstants.ACTION_NONE) return false;

        // Beyond this point (replacement) options only ...

        // (a) get closest intersecting member from top-level groups ..
        Point2D p2 = vcp.transformToAbstract(p);

        // Finds the component under the drop point after converting it to abstract coordinates.
        VisualComponent c = vcp.getComponentAtPoint(p2, true, 0.0f, false, false, true, false);

        // A drop needs dropped members, a component under the point, and the panel's approval
        // through isDropFillable. The cast requires vcp to be a DroppableVisualCanvasPanel.
        if (!(m != null && m.length > 0 && c != null && ((DroppableVisualCanvasPanel) vcp).isDropFillable(c, null, null, dropAction))) return false;

        DocumentEditor docEditor = vcp.getDocumentEditor();

        // (b) build appropriate action to be performed ..
        Action action = null;

        // (c.i) replacing a fillable ..
        c = (VisualComponent) getTargetFor(c);
        // Fill replacement: a fillable target that is not a netcast or a group gets a texture
        // paint made from the dropped members.
        if (c instanceof Fillable && canDropReplaceFill(c)) {

            // i. exclude shape and animations
            if (m[0] instanceof VisualShape
                    || (m[0] instanceof VisualAnimationMember
                    && !(m[0] instanceof VisualGIFAnimationMember))
                    || m[0] instanceof VisualSWFMember
                    || m[0] instanceof VisualTextBox
                    || m[0] instanceof VisualScrollPane
                    || m[0].getLink() != null
                    || (m[0] instanceof VisualGroup && ((VisualGroup) m[0]).isButton())) {
                return false;
            }
            // ii. fetch current settings for target ..
            Paint oldPaint = null;

            // with respect to the target itself ...
            Rectangle2D r = null;
            // The bounds first come from HasBounds. A member then takes its untransformed bounds
            // instead, and its root canvas size becomes the limit passed to getTexturePaint.
            if (c instanceof HasBounds) r = c.getBounds();
            if (c instanceof Fillable) oldPaint = ((Fillable) c).getFill();

            // with respect to containing root canvas for target ...
            int maxWidth = -1;
            int maxHeight = -1;
            if (c instanceof VisualMember) {
                r = ((VisualMember) c).getUntransformedBounds();
                VisualCanvas vc = ((VisualMember) c).getCanvas();
                maxWidth = vc.getWidth();
                maxHeight = vc.getHeight();
            } else if (c instanceof VisualCanvas) {
                maxWidth = ((VisualCanvas) c).getWidth();
                maxHeight = ((VisualCanvas) c).getHeight();
            }

            // iii. Build a bitmap required to execute a fill action with ..
            BufferedImage i = MiscAWT.paint(m, null, false, false, false);

            // iv. Compute new paint obj. and build SetFillAction ..
            Paint newfill = SetFillAction.getTexturePaint(i, oldPaint, r, true, maxWidth, maxHeight);

            // The texture replaces the fill of the target only; the last argument is passed as
            // null.
            action = new SetFillAction(docEditor.getActionManager().newActionContext(), new DocumentNode[]{c}, newfill, null);
        }

        // (c.ii) replacing a visual member with another ..
        else if (c instanceof VisualMember && m[0] instanceof VisualMember && m[0].getLink() == null && !(c instanceof VisualNetcast)) {
            // Member replacement: the dropped member takes over the old member's attributes, the
            // old member is cached, and a ReplaceAction swaps them.
            VisualMember ng = m[0];
            VisualMember og = (VisualMember) c;

            VisualMember.assignInterestingAttributes( og, ng, false );
            og.cache();

            // construct a replacement action ...
            action = new ReplaceAction(docEditor.getActionManager().newActionContext(), og, ng);

        }

        // (d) perform action ...
        if ( action != null ) {
            // Any failure while performing the action is reported only as false.
            try {
                docEditor.getActionManager().perform( action );
                return true;

            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Depth-first search in child order that returns the first VisualShape found, or null. Every
     * child is cast to VisualMember.
     */
    private VisualShape findFirstShape(VisualGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            VisualMember m = (VisualMember) g.getChildAt(i);
            if (m instanceof VisualShape) return (VisualShape) m;
            else if (m instanceof VisualGroup) {
                VisualShape s = findFirstShape((VisualGroup) m);
                if (s != null) return s;
            }
        }
        return null;
    }
}
