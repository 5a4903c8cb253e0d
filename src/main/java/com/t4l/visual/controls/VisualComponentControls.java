/*
 * Keeps a per-editor and per-panel registry of controls, plus a lock lifecycle for the edits made
 * through them. Each constructor call appends a weak reference to itself to a Vector stored under
 * one shared key, both in the DocumentEditor's property store and in the panel's client
 * properties, creating the Vector on first use. The static lookups walk those Vectors, drop
 * entries whose controls have been collected, and return the live instances of a requested type.
 * Subclasses call acquireLocks before changing the selection or canvas, and releaseLocks
 * afterwards, which hands the locks back to the action manager and flushes its buffered action.
 * The remaining methods are defaults that subclasses override for painting, events, drops and
 * clipboard commands.
 */
package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.Transform;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * The base for handles and controls tied to a VisualComponent.
 * Provides a means to process events, paint, and handle drops.
 * Each instance registers itself with its document editor and its
 * VisualCanvasPanel, so several controls may be tied to the same panel.
 */
public abstract class VisualComponentControls {
    /**
     * Single key under which both the editor and the panel hold the Vector of weak references;
     * every lookup below reads this same key, so all subclasses share one list per editor and one
     * per panel.
     */
    private final static String VISUAL_COMPONENT_CONTROLS_KEY = "visualComponentControls.list";
    private String vcpKey = VISUAL_COMPONENT_CONTROLS_KEY + "." + getClass().getName();
    protected final VisualCanvasPanel vcp;
    protected final DocumentEditor docEditor;

    public VisualComponentControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
        this.docEditor = docEditor;
        this.vcp = vcp;
        if (docEditor != null) {
            // Weak references let controls that are no longer reachable be collected without any
            // unregister call; the lookups prune the cleared entries later.
            Vector<WeakReference<VisualComponentControls>> controls = docEditor.get(VISUAL_COMPONENT_CONTROLS_KEY, null);
            if (controls == null) {
                controls = new Vector<WeakReference<VisualComponentControls>>();
                docEditor.set(VISUAL_COMPONENT_CONTROLS_KEY, controls);
            }
            controls.add(new WeakReference<VisualComponentControls>(this));
        }
        if (vcp != null) {
            // Client properties are typed as Object, hence the raw cast; the editor list and the
            // panel list are separate Vectors holding separate references to this instance.
            Vector<WeakReference<VisualComponentControls>> controls = (Vector) vcp.getClientProperty(VISUAL_COMPONENT_CONTROLS_KEY);
            if (controls == null) {
                controls = new Vector<WeakReference<VisualComponentControls>>();
                vcp.putClientProperty(VISUAL_COMPONENT_CONTROLS_KEY, controls);
            }
            controls.add(new WeakReference<VisualComponentControls>(this));
        }
    }

    /**
     * Transaction key handed to the action manager together with currentLocks; releaseLocks must
     * pass back the same key that acquireLocks registered.
     */
    private Long lockTransactionKey = null;

    protected boolean acquireLocks() {
        // Passing -1 makes acquireLocks draw a fresh id from the action ID generator instead of
        // using a caller-supplied timestamp.
        return acquireLocks(-1);
    }

    protected boolean hasAcquiredLocks() {
        return currentLocks != null;
    }

    /**
     * @return true to lock the existence of the whole canvas, false to lock
     * only the properties of the selected DocumentNode objects.
     */
    protected boolean isLockAgainstCanvas() {
        return false;
    }

    /**
     * Builds either an existence lock on the whole canvas or property locks on the currently
     * selected nodes, drops any locks from an earlier call, and then asks the action manager to
     * grant the new set under a transaction key. It returns false when canvas-wide locking is
     * wanted but the panel has no canvas; otherwise it returns the action manager's answer, with
     * the new locks already recorded in currentLocks.
     */
    protected boolean acquireLocks(long timestamp) {
        DocumentNode[] selection = docEditor.getSelectionModel().getSelection();
        Collection<? extends DocumentNodeLock> myLocks;
        try {
            if (isLockAgainstCanvas()) {
                VisualCanvas canvas = vcp.getCanvas();
                if (canvas == null)
                    return false;
                myLocks = DocumentNodeLock.lockExistence(canvas);
            } else {
                myLocks = DocumentNodeLock.lockProperties(selection);
            }
        } finally {
            // release any locks still held from a previous call
            if (currentLocks != null) {
                // Because this sits in a finally block, locks from an earlier call are also
                // released on the early return for a null canvas and when building the new locks
                // throws.
                releaseLocks();
                currentLocks = null;
            }
        }
        currentLocks = myLocks;
        if (timestamp == -1)
            timestamp = Action.ActionIDGenerator.nextLong();
        // The key is the caller's timestamp boxed as a Long, or a newly generated id when -1 was
        // passed.
        lockTransactionKey = new Long(timestamp);
        return docEditor.getActionManager().acquireLocks(lockTransactionKey, currentLocks);
    }

    /**
     * Returns the held locks under the same transaction key and only then flushes the buffered
     * action; with nothing held it neither releases nor flushes, so a second call does nothing. A
     * failing flush is printed and not rethrown.
     */
    protected void releaseLocks() {
        boolean flush = false;
        if (currentLocks != null) {
            docEditor.getActionManager().releaseLocks(lockTransactionKey, currentLocks);
            flush = true;
        }
        currentLocks = null;
        // flush the buffered action once locks have been released
        if (flush) {
            try {
                docEditor.getActionManager().flushBufferedAction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Locks granted by the last acquireLocks; null means none are held, which is what
     * hasAcquiredLocks tests.
     */
    private Collection<? extends Lock> currentLocks;

    /**
     * Finds the one control of the given type on the panel. It returns null for a null panel, a
     * panel with no registry, or no live match; two or more matches print the list to standard
     * error and throw IllegalStateException, so panels holding several controls of a type must use
     * getMultiple.
     */
    public static <T> T get(VisualCanvasPanel vcp, Class<T> type) {
        if (vcp == null)
            return null;
        Vector<WeakReference<VisualComponentControls>> controls = (Vector) vcp.getClientProperty(VISUAL_COMPONENT_CONTROLS_KEY);
        if (controls == null)
            return null;
        Vector<T> newList = new Vector<T>(controls.size());
        for (Iterator<WeakReference<VisualComponentControls>> iter = controls.iterator(); iter.hasNext(); ) {
            WeakReference<VisualComponentControls> reference = iter.next();
            VisualComponentControls vcc = reference.get();
            if (vcc == null) {
                // Removing through the iterator deletes collected entries from the shared registry
                // itself, not from a copy.
                iter.remove();
                continue;
            }
            if (type.isInstance(vcc))
                newList.add((T) vcc);
        }
        if (newList.size() == 0)
            return null;
        else if (newList.size() == 1)
            return newList.get(0);
        System.err.println(newList);
        throw new IllegalStateException("multiple " + type.getName() + " defined for this VisualCanvasPanel, see getMultiple() instead of get()");
    }

    /**
     * Same scan as get, but every live match is returned as an array, which is empty when none
     * match; a null panel or a missing registry still yields null.
     */
    public static <T> T[] getMultiple(VisualCanvasPanel vcp, Class<T> type) {
        if (vcp == null)
            return null;
        Vector<WeakReference<VisualComponentControls>> controls = (Vector) vcp.getClientProperty(VISUAL_COMPONENT_CONTROLS_KEY);
        if (controls == null)
            return null;
        Vector<T> newList = new Vector<T>(controls.size());
        for (Iterator<WeakReference<VisualComponentControls>> iter = controls.iterator(); iter.hasNext(); ) {
            WeakReference<VisualComponentControls> reference = iter.next();
            VisualComponentControls vcc = reference.get();
            if (vcc == null) {
                iter.remove();
                continue;
            }
            if (type.isInstance(vcc))
                newList.add((T) vcc);
        }
        // Array.newInstance gives the array the requested runtime component type, so callers can
        // use it as T[] without a ClassCastException.
        T array[] = (T[]) Array.newInstance(type, newList.size());
        return newList.toArray(array);
    }

    /**
     * Editor-wide variant that scans the list filled by every control built with this editor;
     * unlike the panel lookups it never returns null, only an empty array.
     */
    public static <T> T[] get(DocumentEditor docEditor, Class<T> type) {
        if (docEditor == null)
            return (T[]) Array.newInstance(type, 0);
        Vector<WeakReference<VisualComponentControls>> controls = docEditor.get(VISUAL_COMPONENT_CONTROLS_KEY, null);
        if (controls == null)
            return (T[]) Array.newInstance(type, 0);
        Vector<T> newList = new Vector<T>(controls.size());
        for (Iterator<WeakReference<VisualComponentControls>> iter = controls.iterator(); iter.hasNext(); ) {
            WeakReference<VisualComponentControls> reference = iter.next();
            VisualComponentControls vcc = reference.get();
            if (vcc == null) {
                iter.remove();
                continue;
            }
            if (type.isInstance(vcc))
                newList.add((T) vcc);
        }
        T[] destArray = (T[]) Array.newInstance(type, newList.size());
        return newList.toArray(destArray);
    }

    /**
     * Returns the bounds of this control for the given component, or null.
     */
    public Rectangle getBounds(VisualComponent c) {
        return null;
    }

    /**
     * Returns true if this control handled the drop.
     */
    public boolean drop(Object[] obj, VisualMember[] m, Point2D p, int dropAction) throws LockedException {
        return false;
    }

    public Cursor getCursor(MouseEvent e, Point2D p) {
        return null;
    }

    /**
     * Returns true if the point lies on this control for the given component.
     */
    public abstract boolean contains(VisualComponent c, Point2D p);

    /**
     * Processes a dispatched event. Returns true if this control handled it.
     */
    public abstract boolean processEvent(AWTEvent e, VisualMember visualComponent, Point2D theAffectedPoint, AffineTransform screenTransform, AffineTransform abstractTransform);

    public abstract void eventWasConsumed(AWTEvent e);

    /**
     * Paints the control for the given VisualComponent. Returns true if
     * something was painted.
     */
    public abstract boolean paint(Graphics2D g, VisualComponent visualComponent, AffineTransform screenTransform, AffineTransform abstractTransform);

    public boolean copySelection() {
        return false;
    }

    public boolean cutSelection() {
        return false;
    }

    /**
     * Returns true if this translated the selection by the given offset.
     */
    public boolean translate(double dx, double dy, Object eventKey) {
        return false;
    }

    public boolean pasteFromClipboard() {
        return false;
    }

    public boolean selectAll() {
        return false;
    }

    public boolean deleteSelection() {
        return false;
    }

    public boolean unselect() {
        return false;
    }

    public boolean duplicateSelection() {
        return false;
    }

    /**
     * The default returns the given rectangle object itself, unchanged.
     */
    public Rectangle2D getAdjacentControlBounds(Rectangle2D original, VisualComponent c, Transform filterTransform) {
        return original;
    }
}
