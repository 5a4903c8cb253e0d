/*
 * Sets or removes clipping on canvas members in one of three modes, chosen by the constructor
 * used, and undoes each mode. Clipping from a Shape applies that shape to the member and saves its
 * old clip by ID. Clipping from a VisualShape turns the selected shape into the other member's
 * clip, serializes the shape to a file stored on the member under a key, and removes the shape
 * from its canvas. Unclipping clears the clips and then either rebuilds a VisualShape beside each
 * member, from the stored file when it still exists, or writes each clip as text to a temp file
 * for undo. All saved state lives in fields, which concatenateAfter passes forward.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SerializableShape;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.SerializableFile;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.Shape;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Sets the clipping of members in a canvas, either from a shape or from
 * a VisualShape, or removes their clipping.
 */
public class SetClipAction extends AsynchronousAction
{
    private static final long serialVersionUID = 1L;
    /**
     * Key under which the serialized source shape file is kept on the clipped member. The unclip
     * path reads this value to recreate the original VisualShape.
     */
    private static final String ORIGINAL_SHAPE_KEY = "original file clipping was derived from";
    public static final int TYPE_CLIP_FROM_SHAPE = 0;
    public static final int TYPE_CLIP_FROM_VISUAL_SHAPE = 1;
    public static final int TYPE_UNCLIP = 2;

    /**
     * type is fixed by the constructor. createVisualShape matters only when unclipping, and
     * theShape and includeTransform only when clipping from a Shape.
     */
    private final int type;
    boolean createVisualShape;
    SerializableShape theShape;
    boolean includeTransform;
    /**
     * oldShape and oldShapeIndex hold the consumed VisualShape and its index in its parent.
     * oldClipping maps a member ID to its previous clip, and originals maps a member ID to a temp
     * file holding the clip as text.
     */
    SerializableFile oldShape;
    Hashtable oldClipping;
    int oldShapeIndex;
    Hashtable originals;

    /** Returns the VisualMembers in the array that have a clipping.
     */
    public static VisualMember[] isolateMembersWithClipping(Object[] obj)
    {
        // Counts first so the array has the exact size, then fills it in the same order.
        // Non-members and members without a clip are dropped, so the result can be empty.
        int ctr = 0;
        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof VisualMember) {
                VisualMember v = (VisualMember) obj[i];
                if (v.getClipping() != null) {
                    ctr++;
                }
            }
        }
        VisualMember[] s = new VisualMember[ctr];
        ctr = 0;
        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof VisualMember) {
                VisualMember v = (VisualMember) obj[i];
                if (v.getClipping() != null) {
                    s[ctr++] = v;
                }
            }
        }
        return s;
    }

    public SetClipAction(
        Action.InitiatingActionContext context,
        Object[] theMembers,
        boolean createVisualShape)
        throws LockedException
    {
        // Only members that currently have a clip become the changed objects.
        super(context, isolateMembersWithClipping(theMembers));
        this.type = TYPE_UNCLIP;
        Object[] obj = getChangedObjects(context);
        // Both checks run after super. For example, three members with no clip pass the first test
        // but produce zero changed objects, so they fail the second.
        if (theMembers.length == 0) {
            throw new IllegalArgumentException("No objects were provided to unclip.");
        }
        else if (obj.length == 0) {
            throw new IllegalArgumentException(
                "Could not unclip the objects provided, because none of them appear to have clippings");
        }
        this.createVisualShape = createVisualShape;
    }

    public SetClipAction(
        Action.InitiatingActionContext context,
        VisualMember theMember,
        VisualShape theShape)
        throws LockedException
    {
        // The member is the only node in the last array, and doWork treats it as the first element
        // of the selection after the action. It takes the shape from the other array that also
        // holds the member.
        super(context, new DocumentNode[] { theShape, theMember }, new DocumentNode[] { theShape, theMember },
            new DocumentNode[] { theMember });
        this.type = TYPE_CLIP_FROM_VISUAL_SHAPE;
    }

    public SetClipAction(
        Action.InitiatingActionContext context,
        VisualMember theMember,
        Shape theShape,
        boolean includeTransform,
        Object eventKey)
        throws LockedException
    {
        super(context, new DocumentNode[] { theMember }, eventKey);
        this.type = TYPE_CLIP_FROM_SHAPE;
        this.theShape = new SerializableShape(theShape);
        this.includeTransform = includeTransform;
    }

    public int getType()
    {
        return type;
    }

    protected void doWork(Action.ActionContext context, TaskDescription currentTask)
        throws Exception
    {
        if (type == TYPE_CLIP_FROM_SHAPE) {
            // Members without a clip get no entry, so undo looks up null for them and passes that
            // null to setClipping.
            oldClipping = new Hashtable();
            Object[] obj = getChangedObjects(context);
            for (int i = 0; i < obj.length; i++) {
                if (obj[i] instanceof VisualMember) {
                    VisualMember m = (VisualMember) obj[i];
                    Shape s = m.getClipping();
                    if (s != null) {
                        oldClipping.put(new Long(m.getID()), new SerializableShape(s));
                    }
                    m.setClipping(theShape, includeTransform);
                }
            }
        }
        else if (type == TYPE_CLIP_FROM_VISUAL_SHAPE) {
            Object[] pre = getSelectionBeforeAction(context);
            Object[] obj = getSelectionAfterAction(context);
            VisualShape vs;
            // Picks the element of the before-selection that is not the remaining member. For
            // example, with before {shape, member} and after {member}, pre[0] differs from obj[0],
            // so pre[0] is taken as the shape.
            if (pre[0] != obj[0]) {
                vs = (VisualShape) pre[0];
            }
            else {
                vs = (VisualShape) pre[1];
            }
            // The shape is serialized before it is removed so that undo can rebuild it, and its
            // index is recorded so it can be reinserted at the same position.
            oldShape = new SerializableFile(writeObject(vs, true), true);
            oldShapeIndex = vs.getParent().getIndex(vs);

            // The clip is the shape's untransformed outline mapped through the shape's own
            // transform, which gives the outline as the shape is placed.
            Shape shape =
                vs.getTransform().createTransformedShape(vs.getUntransformedOutline(false));
            ((VisualMember) obj[0]).setClipping(shape);
            ((VisualMember) obj[0]).setValue(ORIGINAL_SHAPE_KEY, oldShape);
            VisualCanvas vc = ((VisualMember) obj[0]).getCanvas();
            // Removes every before-selection node other than the member, which here is the
            // VisualShape that was consumed.
            Object[] obj2 = getSelectionBeforeAction(context);
            for (int i = 0; i < obj2.length; i++) {
                if (obj2[i] != obj[0]) {
                    vc.remove((VisualMember) obj2[i]);
                }
            }
        }
        else if (type == TYPE_UNCLIP) {
            if (createVisualShape) {
                Object[] obj = getSelectionBeforeAction(context);
                Vector newSelection = new Vector();
                oldClipping = new Hashtable();
                // The canvas comes from the first member's parent, and each new shape is inserted
                // there. That parent must be a VisualCanvas, or the cast throws.
                VisualCanvas vc = (VisualCanvas) ((VisualMember) obj[0]).getParent();
                for (int i = 0; i < obj.length; i++) {
                    VisualMember m = (VisualMember) obj[i];
                    Object storedFile = m.getValue(ORIGINAL_SHAPE_KEY);
                    File oldFile = storedFile instanceof SerializableFile ? ((SerializableFile) storedFile).getFile() : null;
                    VisualShape newShape = null;
                    // Prefers the VisualShape saved when the clip was made. If no file was stored,
                    // or the file no longer exists, it builds a plain VisualShape from the current
                    // clip.
                    if (oldFile != null && oldFile.exists()) {
                        newShape = (VisualShape) readObject(oldFile);
                    }
                    if (newShape == null) {
                        newShape = new VisualShape(m.getClipping());
                    }
                    if (m.getClipping() != null) {
                        oldClipping.put(new Long(m.getID()), new SerializableShape(m.getClipping()));
                    }
                    m.setClipping(null);
                    int index = vc.getIndex(m);
                    // Each new shape goes right after its member. For example, a member at index 4
                    // gets its shape at index 5.
                    vc.insert(newShape, index + 1, false);
                    newSelection.add(m);
                    newSelection.add(newShape);
                }
                // The new selection pairs each member with its new shape, and undo compares it
                // with the earlier selection to find the added shapes.
                setSelectionAfterAction(DocumentNodeUtils.toDocumentNodeArray(newSelection));
            }
            else {
                originals = new Hashtable();
                Object[] obj = getChangedObjects(context);
                for (int i = 0; i < obj.length; i++) {
                    VisualMember m = (VisualMember) obj[i];
                    Shape shape = m.getClipping();
                    if (shape != null) {
                        // Without createVisualShape, each clip is kept only as text in its own
                        // temp file, and undo parses that text back into a shape.
                        File file = FileManager.createTempFile();
                        FileOutputStream out = new FileOutputStream(file);
                        out.write(MiscAWT.toString(shape).getBytes());
                        out.close();
                        originals.put(new Long(m.getID()), file);
                        m.setClipping(null);
                    }
                }
            }

        }
    }

    protected void undoWork(Action.ActionContext context, TaskDescription currentTask)
        throws Exception
    {
        if (type == TYPE_CLIP_FROM_SHAPE) {
            Object[] obj = getChangedObjects(context);
            for (int i = 0; i < obj.length; i++) {
                if (obj[i] instanceof VisualMember) {
                    VisualMember m = (VisualMember) obj[i];
                    Shape s = (Shape) oldClipping.get(new Long(m.getID()));
                    ((VisualMember) obj[i]).setClipping(s, false);
                }
            }
        }
        else if (type == TYPE_CLIP_FROM_VISUAL_SHAPE) {
            Object[] obj = getSelectionAfterAction(context);
            ((VisualMember) obj[0]).setClipping(null);
            // Reads back the shape saved in doWork and reinserts it at its old index. A canvas
            // parent uses its own insert, which takes an extra false argument.
            VisualShape shape = (VisualShape) readObject(oldShape.getFile());
            DocumentNode parent = ((VisualMember) obj[0]).getParent();
            if (parent instanceof VisualCanvas) {
                ((VisualCanvas) parent).insert(shape, oldShapeIndex, false);
            }
            else {
                parent.insert(shape, oldShapeIndex);
            }
        }
        else if (type == TYPE_UNCLIP) {
            if (createVisualShape) {
                Object[] post = getSelectionAfterAction(context);
                Object[] pre = getSelectionBeforeAction(context);
                VisualCanvas vc = (VisualCanvas) ((DocumentNode) post[0]).getParent();
                // Any node in the after-selection that is missing from the before-selection is a
                // shape added by doWork, so it is removed. The members themselves stay.
                for (int i = 0; i < post.length; i++) {
                    boolean thisMemberExistedBefore = false;
                    for (int j = 0; j < pre.length; j++) {
                        if (post[i] == pre[j]) {
                            thisMemberExistedBefore = true;
                        }
                    }
                    if (!thisMemberExistedBefore) {
                        vc.remove((VisualMember) post[i]);
                    }
                }
                for (int j = 0; j < pre.length; j++) {
                    VisualMember m = (VisualMember) pre[j];
                    Shape s = (Shape) oldClipping.get(new Long(m.getID()));
                    // Members that had no recorded clip are left without one.
                    if (s != null) {
                        m.setClipping(s, false);
                    }
                }
            }
            else {
                Object[] obj = getChangedObjects(context);
                for (int i = 0; i < obj.length; i++) {
                    VisualMember m = (VisualMember) obj[i];
                    File file = (File) originals.get(new Long(m.getID()));
                    if (file != null) {
                        String s = MiscIO.readFile(file).toString();
                        Shape shape = MiscAWT.inputShape(s);
                        m.setClipping(shape);
                    }
                }
            }
        }
    }

    protected boolean concatenateAfter(Action.ActionContext context, Action earlierAction)
    {
        // The cast means the earlier action must be a SetClipAction. The merge is refused only
        // when includeTransform differs; otherwise this action takes over the earlier action's
        // saved shape, index and tables.
        SetClipAction earlier = (SetClipAction) earlierAction;
        if (includeTransform != earlier.includeTransform) {
            return false;
        }
        oldShape = earlier.oldShape;
        oldShapeIndex = earlier.oldShapeIndex;
        oldClipping = earlier.oldClipping;
        originals = earlier.originals;
        return true;
    }

}
