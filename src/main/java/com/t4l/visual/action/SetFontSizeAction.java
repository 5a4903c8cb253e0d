/*
 * Changes the text size of text objects from an old size to a new size through TextRules. The
 * first doWork clones every target into a table keyed by ID and serializes it to a temp file, and
 * undoWork reads that table back and assigns each clone to its object. On the first run each
 * object's selection state is captured. Any object without a selection then has all its text
 * selected so the whole text is resized, and the captured states are restored afterwards and on
 * each redo. A merge keeps the earlier action's file of originals.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.awt.HasSelectionState;
import com.t4l.awt.action.SetFontAction;
import com.t4l.doc.Assignable;
import com.t4l.io.FileManager;
import com.t4l.io.SerializableFile;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.text.TextRules;

import java.io.IOException;
import java.util.Hashtable;

/** Changes the text size of the selected text objects. Clones of the
 * original objects are serialized to a temporary file so they can be
 * restored on undo.
 */
public class SetFontSizeAction extends AsynchronousAction
{
    private static final long serialVersionUID = 1L;
                                                                        
    /**
     * origHash wraps the temp file that holds the Hashtable mapping each ID to its clone.
     */
    float oldFontSize;
    float newFontSize;
    SerializableFile origHash;
         
    public SetFontSizeAction(
        final Action.InitiatingActionContext context,
        final DocumentNode[] selection,
        final float oldSize,
        final float newSize,
        final Object eventKey)
        throws LockedException
    {
        super(context, SetFontAction.isolateObjects(selection), eventKey);
        oldFontSize = oldSize;
        newFontSize = newSize;
    }


    /** Takes over the saved originals of the earlier action, if it has any.
     * */
    public boolean concatenateAfter(Action.ActionContext context, Action earlierAction)
    {
        SetFontSizeAction earlier = (SetFontSizeAction) earlierAction;
        // An earlier action with no saved originals cannot be merged. Otherwise this action
        // deletes any file of its own and takes the earlier file, whose clones were made before
        // the earlier change.
        if (earlier.origHash == null) {
            return false;
        }
        else {
            if (origHash != null) {
                origHash.getFile().delete();
            }
            origHash = earlier.origHash;
        }
        return true;                                                                                                                                                         
    }

    /**
     * performedOnce records that selectionStates has been filled. The array is indexed like the
     * filtered objects and holds null for an object with no selection state.
     */
    private boolean performedOnce = false;
    Object[] selectionStates;

    public void doWork(Action.ActionContext context, TaskDescription currentTask)
    {
        DocumentNode[] obj = SetFontAction.isolateObjects(getChangedObjects(context));
        // Save clones of the original objects for undo.
        if (origHash == null) {
            Hashtable originals = new Hashtable();
            for (int i = 0; i < obj.length; i++) {
                originals.put(new Long(obj[i].getID()), obj[i].cloneNode());
            }

            try {
                // The IOException is printed and rethrown unchecked, because doWork declares no
                // checked exception.
                origHash = new SerializableFile(writeObject(originals, FileManager.createTempFile()), true);
            }
            catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        // On a redo, the states captured on the first run are restored before the select-all step,
        // so the same text range is resized again.
        if (performedOnce) {
            for (int i = 0; i < obj.length; i++) {
                if (selectionStates[i] != null) {
                    ((HasSelectionState) obj[i]).setSelectionState(selectionStates[i]);
                }
            }
        }
        else {
            selectionStates = new Object[obj.length];
            performedOnce = true;
            for (int i = 0; i < obj.length; i++) {
                if (obj[i] instanceof HasSelectionState) {
                    HasSelectionState selectable = (HasSelectionState) obj[i];
                    selectionStates[i] = selectable.getSelectionState();
                }
            }
        }
        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof HasSelectionState) {
                HasSelectionState selectable = (HasSelectionState) obj[i];
                // An object with nothing selected gets all its text selected, so the size change
                // reaches all of its text.
                if (!selectable.hasSelection()) {
                    selectable.selectAll();
                }
            }

        }
        for (int i = 0; i < obj.length; i++) {
            // A scroll pane is replaced in the array by its first child, which must be a
            // VisualTextBox for the cast to succeed. From here on, that slot holds the text box,
            // and the next loop restores selection state on the text box.
            if (obj[i] instanceof VisualScrollPane) {
                obj[i] = ((VisualScrollPane) obj[i]).getChildAt(0);
            }
            TextRules.get().doTextSizeChange(
                (VisualTextBox) obj[i],
                ((VisualTextBox) obj[i]).getCanvas(),
                oldFontSize,
                newFontSize);
        }
        /* Reassign relevant selection states */
        for (int i = 0; i < obj.length; i++) {
            // Puts back the selection captured before the select-all, so the resize does not leave
            // the text's selection changed.
            if (selectionStates[i] != null) {
                ((HasSelectionState) obj[i]).setSelectionState(selectionStates[i]);
            }
        }
    }

    public void undoWork(ActionContext context, TaskDescription taskDescription)
    {
        Object[] obj = SetFontAction.isolateObjects(getChangedObjects(context));
        // Needs doWork to have run so that origHash exists. Each target must implement Assignable
        // and is given the clone stored under its ID.
        Hashtable originals = (Hashtable) readObject(origHash.getFile());
        for (int i = 0; i < obj.length; i++) {
            ((Assignable) obj[i]).assign(originals.get(new Long(((DocumentNode) obj[i]).getID())));
        }
    }

}
