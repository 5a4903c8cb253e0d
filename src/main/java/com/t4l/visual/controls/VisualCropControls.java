/*
 * Lets the user crop one VisualMember directly on the canvas while the panel is in cropping mode.
 * A property listener watches the panel's mode: on entering, it hides the transform handles, picks
 * the member to crop, gives it a clip inset by 20% if it has none, and narrows the selection to
 * it. A selection change or a removed clip puts the panel back in default mode. A mouse press
 * chooses between dragging a handle, moving the whole crop rectangle and passing the event to the
 * normal panel listener; each drag writes a new clip through a SetClipAction that is performed and
 * then waited for. Painting draws the member faded and unclipped, then the clipped member over it,
 * with handles at the clip's corners mapped through the member's transform or its look's
 * perspective corners.
 */
package com.t4l.visual.controls;

import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Polygon2D;
import com.t4l.awt.Transform;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.job.JobManager;
import com.t4l.raster.looks.Look;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetClipAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.media.jai.PerspectiveTransform;
import javax.swing.SwingUtilities;

/**
 * Handles the means of directly cropping an image, both setting and removing
 * the clipping, including painting the handles and outline.
 * In CROPPING_MODE most mouse and key events not used for cropping are
 * passed on to the normal listener of the canvas panel.
 */
public class VisualCropControls extends VisualRectangularHandleControls implements KeyListener, MouseListener, MouseMotionListener {
    /**
     * Mirrors whether the panel mode is CROPPING_MODE; only propertyListener updates it, and
     * paint, keyPressed and actionListener use it to ignore calls outside cropping.
     */
    boolean inCroppingMode = false;

    PropertyChangeListener propertyListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            // The old value is kept so the setup below runs only on a real change into or out of
            // cropping, not on every mode event.
            boolean wasInCroppingMode = inCroppingMode;
            String name = e.getPropertyName();
            if (name.equals("mode"))
                inCroppingMode = vcp.getMode() == VisualCanvasPanel.CROPPING_MODE;
            if (wasInCroppingMode != inCroppingMode) {
                // normalVCPListener is fetched again from the editor on every switch, so delegated
                // mouse, key and paint calls reach whichever listener the editor stores under that
                // key at that moment.
                normalVCPListener = vcp.getDocumentEditor().get("normal vcp listener key", null);
                // hide the transform handles while cropping
                VisualComponentControls[] vtc = vcp.getVisualComponentControls();
                for (int i = 0; i < vtc.length; i++) {
                    if (vtc[i] instanceof VisualTransformControls) {
                        VisualTransformControls t = (VisualTransformControls) vtc[i];
                        t.setVisible(! inCroppingMode);
                    }
                }
                boolean shouldProof = true;
                if (inCroppingMode) {
                    // skip proofing while the action manager is active on this thread
                    if (SwingUtilities.isEventDispatchThread() && vcp.getDocumentEditor() != null) {
                        DocumentEditor docEditor = vcp.getDocumentEditor();
                        // proofSelection performs a clip action and waits for it, which is avoided
                        // when the action manager is already active on this event-dispatch thread.
                        if (docEditor.getActionManager().isActive(Thread.currentThread()))
                            shouldProof = false;
                    }
                    if (shouldProof)
                        proofSelection();
                }
            }
        }
    };

    private void proofSelection() {
        // if the leading selection is not a member then take the last member in the selection, if no members then setMode(ScrollablePreview.DEFAULT_MODE)
        Object obj = vcp.getSelectionModel().getLeadingSelection();
        // Clearing theMember first means that a selection with no member ends cropping instead of
        // keeping the previous target.
        theMember = null;
        if (obj instanceof VisualMember)
            theMember = (VisualMember) obj;
        if (theMember == null) {
            Object t[] = vcp.getSelectionModel().getSelection();
            // The loop does not stop at the first hit, so the last member in selection order wins.
            for (int i = 0; i < t.length; i++)
                if (t[i] instanceof VisualMember)
                    theMember = (VisualMember) t[i];
        }
        if (theMember == null) {
            vcp.setMode(ScrollablePreview.DEFAULT_MODE);
        } else {
            if (theMember.getClipping() == null) {
                // there is no clipping, so measure out bounds and create one to edit
                Rectangle2D r = theMember.getUntransformedBounds();
                double x1 = r.getX();
                double y1 = r.getY();
                // inset by 20% of the bounds.
                r.setFrame(x1 + (r.getWidth() * .2), y1 + (r.getHeight() * .2), r.getWidth() * .6, r.getHeight() * .6);
                // setCropping acts on theMember, so it must already be chosen at this point.
                setCropping(r);
            }
            vcp.getRepaintable().repaint(theMember); // clear the previous stuff
            // Narrowing the selection fires selectionListener, which ignores this change so
            // cropping is not left.
            narrowingSelection = true;
            // The flag is reset in finally so that a throwing setSingleSelection cannot leave
            // later selection changes ignored for good.
            try {
                vcp.getSelectionModel().setSingleSelection(theMember);
            } finally {
                narrowingSelection = false;
            }
        }
    }

    /**
     * Replaces theMember's clip with a polygon built from r, or removes the clip when r is null,
     * by performing a SetClipAction and blocking until the action manager has finished it, so code
     * that reads getClipping right afterwards sees the new shape. The non-null case passes
     * eventKey, which doMousePressed sets from the event time, so all clip changes of one drag
     * carry the same key. Exceptions are printed and not rethrown.
     */
    public void setCropping(Rectangle2D r) {
        Polygon2D p = null;
        SetClipAction action = null;
        try {
            if (r != null) {
                p = new Polygon2D.Float();
                p.append(r);
                action = new SetClipAction(vcp.getDocumentEditor().getActionManager().newActionContext(), theMember, p, false, eventKey);
            }
            else
                action = new SetClipAction(vcp.getDocumentEditor().getActionManager().newActionContext(), new Object[]{theMember}, false);

            vcp.getDocumentEditor().getActionManager().perform(action);
            vcp.getDocumentEditor().getActionManager().waitForAction(action.getActionID());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only while proofSelection changes the selection itself, so selectionListener does not
     * take that change as the user leaving the member.
     */
    boolean narrowingSelection = false;

    SelectionListener selectionListener = new SelectionListener() {
        public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
            // leave cropping mode when the selection changes
            if (! narrowingSelection && vcp.getMode() == VisualCanvasPanel.CROPPING_MODE)
                vcp.setMode(ScrollablePreview.DEFAULT_MODE);
        }
    };

    /**
     * Runs after each performed action; while cropping, a member whose clip has become null ends
     * cropping mode.
     */
    ActionManagerListener actionListener = new ActionManagerListener() {
        public void actionPerformed(ActionManagerEvent e) {
            // keep tracking if and only if we are in cropping mode.
            if (! inCroppingMode)
                return;
            // if clipping is removed then switch out of cropping mode.
            if (theMember.getClipping() == null)
                vcp.setMode(ScrollablePreview.DEFAULT_MODE);
        }
    };

    /**
     * Registers for panel property changes, selection changes and performed actions; the panel
     * must already have a document editor, since it is dereferenced here.
     */
    public VisualCropControls(VisualCanvasPanel vcp) {
        super(vcp);
        vcp.addPropertyChangeListener(propertyListener);
        vcp.getSelectionModel().addChangeListener(selectionListener);
        vcp.getDocumentEditor().getActionManager().addActionListener(actionListener);
    }

    /**
     * Previous pointer position in the member's untransformed space during a rectangle move; each
     * drag shifts the clip by the difference and then stores the new point.
     */
    Point2D lastPoint = null;

    Point2D clickLoc;

    public void mouseDragged(MouseEvent e) {
        if (delegating) {
            normalVCPListener.mouseDragged(e);
        } else {
            if (draggingCropRect) {
                Point2D p = vcp.transformToAbstract(e.getPoint());
                // Maps the abstract canvas point back into the member's untransformed space, where
                // the clip rectangle is stored.
                getInverseTransform().transform(p, p);
                Shape s = theMember.getClipping();
                if (s != null) {
                    Rectangle2D r = s.getBounds2D();
                    // Example: lastPoint (10,10) from the press and a drag to (13,12) give dx2=3
                    // and dy2=2, which move the clip frame by that amount at the same size.
                    if (lastPoint != null) {
                        double dx2 = (p.getX() - lastPoint.getX());
                        double dy2 = (p.getY() - lastPoint.getY());
                        r.setFrame(r.getX() + dx2, r.getY() + dy2, r.getWidth(), r.getHeight());
                        setCropping(r);
                    }
                    lastPoint = p;
                    vcp.getRepaintable().repaint(theMember); // clear the previous stuff
                } else {
                    throw new NullPointerException("The clipping was null.");
                }
            } else {
                // Adding the press-time offset makes the grabbed handle, not the cursor, follow
                // the mouse; for example, clicking 2 px left of a corner sets dx=2, so the point
                // used is exactly on the corner.
                Point2D p = new Point2D.Double(e.getPoint().x + dx, e.getPoint().y + dy);
                p = vcp.transformToAbstract(p);
                p = getInverseTransform().transform(p, p);
                Shape s = theMember.getClipping();
                if (s != null) {
                    Rectangle2D r = s.getBounds2D();
                    // The clip's current bounds and the handle point go to the inherited
                    // updateAnchor, and its result becomes the new clip.
                    Rectangle2D anchor = updateAnchor(r, p, false, null);
                    setCropping(anchor);
                    vcp.getRepaintable().repaint(theMember); // repaint just this
                } else {
                    throw new NullPointerException("The clipping was null.");
                }
            }
        }
    }

    @Override
    public void doMouseMoved(MouseEvent e) {
        // Hover is forwarded to the normal listener only when no handle is indicated, so hovering
        // over a handle stays with this control.
        if (indicatedHandle == null) {
            normalVCPListener.mouseMoved(e);
        }
    }

    /**
     * Clicks, enters and exits are always forwarded, whatever the cropping state.
     */
    public void mouseClicked(MouseEvent e) {
        normalVCPListener.mouseClicked(e);
    }

    public void mouseEntered(MouseEvent e) {
        normalVCPListener.mouseEntered(e);
    }

    public void mouseExited(MouseEvent e) {
        normalVCPListener.mouseExited(e);
    }

    /**
     * Checked by mouseDragged and doMouseReleased to decide whether those events go to the normal
     * listener.
     */
    boolean delegating = false;
    /**
     * Screen-pixel offset from the press point to the selected handle, recomputed on every press
     * that hits a handle.
     */
    double dx = 0, dy = 0;
    boolean draggingCropRect = false;
    /**
     * Records whether background jobs were active at the press, so release re-enables them only in
     * that case.
     */
    boolean wasBackgroundMonitorEnabled = false;

    @Override
    public void doMousePressed(MouseEvent e) {
        // remember whether background jobs were running so they can be resumed
        wasBackgroundMonitorEnabled = JobManager.background.isActive();
        JobManager.background.setEnabled(false);
        draggingCropRect = false;
        // The press time becomes the action key shared by every clip change in this gesture.
        eventKey = new Long(e.getWhen());
        clickLoc = vcp.transformToAbstract(e.getPoint());
        Shape s = theMember.getClipping();
        if (s != null) {
            Rectangle2D r = s.getBounds2D();
            if (selectedHandle != null) {
                Point2D realPoint = new Point2D.Float();
                // Picks the handle's point on the clip bounds; for example, NORTH on a frame at
                // (10,20) of size 40x30 is (30,20).
                switch (selectedHandle) {
                    case NORTHWEST:
                        realPoint.setLocation(r.getX(), r.getY());
                        break;
                    case NORTH:
                        realPoint.setLocation(r.getX() + r.getWidth() / 2, r.getY());
                        break;
                    case NORTHEAST:
                        realPoint.setLocation(r.getX() + r.getWidth(), r.getY());
                        break;
                    case WEST:
                        realPoint.setLocation(r.getX(), r.getY() + r.getHeight() / 2);
                        break;
                    case EAST:
                        realPoint.setLocation(r.getX() + r.getWidth(), r.getY() + r.getHeight() / 2);
                        break;
                    case SOUTHWEST:
                        realPoint.setLocation(r.getX(), r.getY() + r.getHeight());
                        break;
                    case SOUTH:
                        realPoint.setLocation(r.getX() + r.getWidth() / 2, r.getY() + r.getHeight());
                        break;
                    case SOUTHEAST:
                        realPoint.setLocation(r.getX() + r.getWidth(), r.getY() + r.getHeight());
                        break;
                }
                // The point goes through the member transform and then to screen coordinates, so
                // it is in the same pixel space as the event and dx, dy come out in screen pixels.
                getTransform().transform(realPoint, realPoint);
                realPoint = vcp.transformToScreen(realPoint);
                dx = realPoint.getX() - e.getPoint().x;
                dy = realPoint.getY() - e.getPoint().y;
            }
            if (selectedHandle == null) {
                // no handle: move the whole rectangle if the click is inside it,
                // otherwise pass the press on
                Point2D p = vcp.transformToAbstract(e.getPoint());
                getInverseTransform().transform(p, p);
                // A press inside the clip starts a rectangle move and seeds lastPoint, so the
                // first drag already shifts the clip.
                if (r.contains(p)) {
                    lastPoint = p;
                    draggingCropRect = true;
                } else {
                    delegating = false;
                    // hand the press to the normal listener
                    if (wasBackgroundMonitorEnabled)
                        JobManager.background.setEnabled(true);
                    // Background jobs are re-enabled before forwarding, since this press is not a
                    // crop gesture.
                    normalVCPListener.mousePressed(e);
                }
            } else {
                delegating = false;
            }
        } else {
            throw new NullPointerException("The clipping was null.");
        }
    }

    Long eventKey = null;

    @Override
    public void doMouseReleased(MouseEvent e) {
        // Clearing eventKey means any later setCropping call outside a gesture carries no key.
        clickLoc = null;
        eventKey = null;
        if (delegating) {
            normalVCPListener.mouseReleased(e);
        }
        lastPoint = null;
        if (wasBackgroundMonitorEnabled)
            JobManager.background.setEnabled(true);
    }

    @Override
    public boolean contains(VisualComponent c, Point2D p) {
        return false;
    }

    @Override
    public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform) {
        return false;
    }

    @Override
    public void eventWasConsumed(AWTEvent e) {

    }

    /**
     * Guards paint's delegation: if the normal listener paints back into this control, the nested
     * call returns false instead of recursing.
     */
    private int recursionCtr = 0;

    /**
     * Fresh Look whose border, edge, effect and mask are copied onto the member only while its
     * faded copy is painted.
     */
    Look defaultLook = new Look();

    /**
     * Paints the cropping view for the given VisualComponent. Returns true if
     * something was painted.
     */
    @Override
    public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform) {
        if (! inCroppingMode)
            return false;
        if ((c == theMember) && (theMember != null)) {
            // paint the whole member faded, then the clipped member over it
            Shape clipping = theMember.getClipping();
            theMember.setLocked(false);
            if (clipping != null) {
                // temporarily reset the border, edge, effect and mask of the look
                Look oldLook = (Look) theMember.getLook(VisualMember.MouseState.DEFAULT).clone();
                theMember.getLook(VisualMember.MouseState.DEFAULT).getBorder().assign(defaultLook.getBorder());
                theMember.getLook(VisualMember.MouseState.DEFAULT).getEdge().assign(defaultLook.getEdge());
                theMember.getLook(VisualMember.MouseState.DEFAULT).getEffect().assign(defaultLook.getEffect());
                theMember.getLook(VisualMember.MouseState.DEFAULT).getMask().assign(defaultLook.getMask());
                float f = theMember.getAlpha();
                // The clip is removed so the faded pass shows the whole image; it is put back
                // below before the second pass.
                theMember.setClipping(null); // paint unclipped
                // Example: member alpha 1.0 gives a faded pass at 0.4, and alpha 0.5 gives 0.2.
                f *= 0.4f; // drop alpha to 40 percent of normal
                Composite oldComposite = g.getComposite();
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, f));
                g.setTransform(abstractTransform);
                theMember.paint(g, false);
                g.setComposite(oldComposite);
                // reset 
                theMember.setClipping(clipping, false);
                theMember.getLook(VisualMember.MouseState.DEFAULT).assign(oldLook);
                // clipping is drawn over the original image
                theMember.paint(g, false);
                return true;
            }
        }
        // A null component is taken as the overlay pass, which gets the handles.
        if ((c == null) && (theMember != null)) {
            // paint the handles at the corners of the clipping
            Shape s = theMember.getClipping();
            if (s == null)
                return false;
            Rectangle2D bounds = MiscAWT.getBounds(s, null, null);
            Point2D p1 = new Point2D.Double(bounds.getX(), bounds.getY());
            Point2D p2 = new Point2D.Double(bounds.getMaxX(), bounds.getY());
            Point2D p3 = new Point2D.Double(bounds.getX(), bounds.getMaxY());
            Point2D p4 = new Point2D.Double(bounds.getMaxX(), bounds.getMaxY());
            // The corners go through the member's transform, or its perspective mapping, so the
            // handles sit on the displayed image rather than the untransformed frame.
            Transform transform = getTransform();
            transform.transform(p1, p1);
            transform.transform(p2, p2);
            transform.transform(p3, p3);
            transform.transform(p4, p4);
            paintHandles(g, screenTransform, p1, p2, p3, p4);
            return true;
        }
        // delegate to the normal listener, guarding against re-entry
        if (recursionCtr > 0)
            return false;
        // The counter is raised around the delegated call so that a nested paint into this control
        // returns false.
        recursionCtr++;
        boolean b = normalVCPListener.paint(g, c, -1, vcp, screenTransform, abstractTransform);
        recursionCtr--;
        return b;
    }


    /**
     * Enter keeps the crop; Delete or Backspace removes the clip first. Both then return to
     * default mode, and any other key goes to the normal listener.
     */
    public void keyPressed(KeyEvent e) {
        if (! inCroppingMode)
            return;
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
            vcp.setMode(ScrollablePreview.DEFAULT_MODE);
        else if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
            setCropping(null);
            vcp.setMode(ScrollablePreview.DEFAULT_MODE);
        } else
            normalVCPListener.keyPressed(e);
    }

    public void keyReleased(KeyEvent e) {
        normalVCPListener.keyReleased(e);
    }

    public void keyTyped(KeyEvent e) {
        normalVCPListener.keyTyped(e);
    }

    /**
     * Both checked failures are wrapped in an unchecked exception, so a transform that cannot be
     * inverted surfaces as a RuntimeException in the mouse handlers.
     */
    protected Transform getInverseTransform() {
        try {
            return getTransform().createInverse();
        } catch (NoninvertibleTransformException e) {
            RuntimeException e2 = new RuntimeException();
            e2.initCause(e);
            throw e2;
        } catch (CloneNotSupportedException e) {
            RuntimeException e2 = new RuntimeException();
            e2.initCause(e);
            throw e2;
        }
    }

    /**
     * Maps clip coordinates to their displayed position. When the DEFAULT look is in use and has
     * corner points, it returns a perspective mapping from the corners of the member's transformed
     * outline bounds to the look's four corners; otherwise it returns the member's own transform.
     */
    protected Transform getTransform() {
        // if the look has perspective corners, map the member's bounds onto them
        if (theMember.isLookUsed(VisualMember.MouseState.DEFAULT)) {
            Shape untransformedOutline = theMember.getUntransformedOutline(true);
            // Rectangle2D.getBounds rounds outward to the smallest integer rectangle, so the
            // source quad has whole-number corners.
            Rectangle bounds = MiscAWT.getBounds(untransformedOutline, theMember.getTransform(), null).getBounds();
            Look look = theMember.getLook(VisualMember.MouseState.DEFAULT);
            if (look.getTransform().hasCorners()) {
                Point2D oldTL = new Point2D.Double(bounds.getMinX(), bounds.getMinY());
                Point2D oldTR = new Point2D.Double(bounds.getMaxX(), bounds.getMinY());
                Point2D oldBL = new Point2D.Double(bounds.getMinX(), bounds.getMaxY());
                Point2D oldBR = new Point2D.Double(bounds.getMaxX(), bounds.getMaxY());

                Point2D newTL = look.getTransform().getTopLeft();
                Point2D newTR = look.getTransform().getTopRight();
                Point2D newBL = look.getTransform().getBottomLeft();
                Point2D newBR = look.getTransform().getBottomRight();

                // Example: bounds (0,0)-(100,50) with the look's top corners at (10,0) and (90,0)
                // and its bottom corners unchanged give a keystone mapping that pulls the top edge
                // inward.
                PerspectiveTransform pt = PerspectiveTransform.getQuadToQuad(oldTL.getX(), oldTL.getY(), oldTR.getX(), oldTR.getY(), oldBL.getX(), oldBL.getY(), oldBR.getX(), oldBR.getY(), newTL.getX(), newTL.getY(), newTR.getX(), newTR.getY(), newBL.getX(), newBL.getY(), newBR.getX(), newBR.getY());
                return new Transform(pt);
            }
        }

        return new Transform(theMember.getTransform());
    }
}
