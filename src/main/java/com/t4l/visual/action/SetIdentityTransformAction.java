/*
 * Bakes a transform into each VisualImage in the selection. The image is transformed and painted
 * into a new bitmap, then given the identity transform and bounds equal to the painted area, so it
 * holds the transformed pixels directly. Before each change, the image is serialized to a file
 * recorded by ID, and undo assigns that saved copy back. The constructor without a transform uses
 * the identity, which flattens any transform the image already has. IgnoreLock differs only in its
 * answer about locked objects.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualImage;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Hashtable;

/** Applies a transform to the VisualImages in the selection and renders
 * the result into a new image, leaving each image with the identity
 * transform. The original images are serialized to files for undo.
 */
public class SetIdentityTransformAction extends AsynchronousAction
{

    private static final long serialVersionUID = 1L;

    /**
     * Maps an image ID, as a Long, to the file that writeObject wrote just before the change.
     */
    Hashtable table = new Hashtable();
    AffineTransform t;

    public SetIdentityTransformAction(
        Action.InitiatingActionContext context,
        DocumentNode[] selection,
        AffineTransform t)
        throws LockedException
    {
        super(context, isolateVisualImages(selection));
        this.t = t;
    }

    public SetIdentityTransformAction(
        Action.InitiatingActionContext context,
        DocumentNode[] obj)
        throws LockedException
    {
        this(context, obj, new AffineTransform());
    }

    public boolean concatenateAfter(Action.ActionContext context, Action a)
    {
        return false;
    }

    public void doWork(Action.ActionContext context, TaskDescription currentTask)
    {
        Object[] obj = getChangedObjects(context);
        for (int i = 0; i < obj.length; i++) {
            VisualImage image = (VisualImage) obj[i];
            // The copy is saved before the transform is applied, so undo gets the image as it was.
            // This runs on every doWork, so a redo replaces the entry.
            table.put(new Long(image.getID()), writeObject(image, true));
            image.transform(t);
            // render the transformed image, then reset to the identity transform
            BufferedImage bi = MiscAWT.paint(new Object[] { image }, null, false, false, true);
            Rectangle2D r = MiscAWT.getBounds(new Object[] { image });
            image.setTransform(new AffineTransform());
            image.setUntransformedBounds(r);
            image.setBounds(r);
            image.setBufferedImage(bi);
        }
    }

    public void undoWork(Action.ActionContext context, TaskDescription currentTask)
    {
        Object[] obj = getChangedObjects(context);
        for (int i = 0; i < obj.length; i++) {
            VisualImage image = (VisualImage) obj[i];
            File file = (File) table.get(new Long(image.getID()));
            image.assign(readObject(file));
        }
    }

    public static VisualImage[] isolateVisualImages(DocumentNode[] obj)
    {
        // Counts first, then fills the array in order. Nodes that are not VisualImages are
        // dropped, so the result can be empty.
        int ctr = 0;
        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof VisualImage) {
                ctr++;
            }
        }
        VisualImage[] vi = new VisualImage[ctr];
        ctr = 0;
        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof VisualImage) {
                vi[ctr++] = (VisualImage) obj[i];
            }
        }
        return vi;
    }

    protected boolean ignoreLocked()
    {
        return false;
    }

    /**
     * Aborts on locked objects unless a subclass says locks are ignored. IgnoreLock answers true
     * there, which makes this method return false.
     */
    public boolean abortIfLocked()
    {
        return !ignoreLocked();
    }

    /**
     * The same action, except that it goes ahead on locked images instead of aborting.
     */
    public static class IgnoreLock extends SetIdentityTransformAction
    {
        private static final long serialVersionUID = 1L;

        protected boolean ignoreLocked()
        {
            return true;
        }

        public IgnoreLock(
            Action.InitiatingActionContext context,
            DocumentNode[] selection,
            AffineTransform t)
            throws LockedException
        {
            super(context, selection, t);
        }

        public IgnoreLock(Action.InitiatingActionContext context, DocumentNode[] obj)
            throws LockedException
        {
            super(context, obj);
        }

    }

}
