/*
 * Keeps an ordered list of selected document nodes, a leading node and two lazily computed views
 * of the selection, and notifies registered listeners of each change. Mutators take the lock on
 * the selection vector. When something changes, they fire pre-change listeners, re-read the
 * selection, update membership and each node's selected flag, clear the leaf and root caches, and
 * then fire change listeners with the old and new arrays. Listener calls go through MiscAWT to the
 * event dispatch thread, unless setListenersExecuteInEDT(false) was called; then they run on the
 * calling thread while the lock is held. Nodes are compared by identity, except where
 * Vector.remove is used.
 */
package com.t4l.doc;

import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;

import java.util.Vector;

/**
 * Provides a simple implementation for a selection model for DocumentNode
 * objects.
 */
public class SimpleSelectionModel extends SelectionModel {
    /**
     * Created on first registration; null means no listener was ever added, which the fire methods
     * treat as nothing to notify.
     */
    Vector<SelectionListener> changeListeners;
    Vector<SelectionListener> preChangeListeners;
    /**
     * Holds the selected nodes in selection order with no repeats; this vector is also the lock
     * guarding selection state, both listener lists and tempV.
     */
    Vector<DocumentNode> selection = new Vector<DocumentNode>();

    @Override
    public void addChangeListener(SelectionListener listener) {
        // Registering under the selection lock keeps additions from interleaving with fires that
        // read the list; a listener already present is not added a second time.
        synchronized (selection) {
            if (changeListeners == null) {
                changeListeners = new Vector<SelectionListener>();
            }
            if (!changeListeners.contains(listener)) {
                changeListeners.add(listener);
            }
        }
    }

    @Override
    public void addPreChangeListener(SelectionListener listener) {
        synchronized (selection) {
            if (preChangeListeners == null) {
                preChangeListeners = new Vector<SelectionListener>();
            }
            if (!preChangeListeners.contains(listener)) {
                preChangeListeners.add(listener);
            }
        }
    }

    @Override
    public int getSelectionSize() {
        return selection.size();
    }

    @Override
    public boolean contains(DocumentNode[] obj) {
        // Returns true only if every element of obj is in the selection by identity, so an empty
        // array gives true; e.g. with selection [a,b], obj [b,a] gives true and [a,c] returns
        // false at c.
        synchronized (selection) {
            for (int i = 0; i < obj.length; i++) {
                boolean hit = false;
                for (int j = 0; j < selection.size(); j++) {
                    Object selected = selection.get(j);
                    if (selected == obj[i]) {
                        hit = true;
                    }
                }
                if (!hit) {
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public void removeChangeListener(SelectionListener listener) {
        synchronized (selection) {
            if (changeListeners == null) {
                return;
            }
            changeListeners.remove(listener);
        }
    }

    @Override
    public void removePreChangeListener(SelectionListener listener) {
        synchronized (selection) {
            if (preChangeListeners == null) {
                return;
            }
            preChangeListeners.remove(listener);
        }
    }

    /**
     * One notification's data: the model plus the old and new arrays captured when the fire was
     * requested, so a later run on another thread still reports those arrays.
     */
    private abstract static class SelectionListenerRunnable implements Runnable {
        SimpleSelectionModel src;
        DocumentNode[] oldSelection, newSelection;

        SelectionListenerRunnable(SimpleSelectionModel src,
                DocumentNode[] oldSelection, DocumentNode[] newSelection) {
            this.src = src;
            this.oldSelection = oldSelection;
            this.newSelection = newSelection;
        }
    }

    private static class SelectionPreChangeRunnable extends
            SelectionListenerRunnable {
        public SelectionPreChangeRunnable(SimpleSelectionModel src,
                DocumentNode[] oldSelection, DocumentNode[] newSelection) {
            super(src, oldSelection, newSelection);
        }

        public void run() {
            // Reads the live list by index, so the size bound is re-read on every pass.
            for (int i = 0; i < src.preChangeListeners.size(); i++) {
                try {
                    src.preChangeListeners.get(i).selectionChanged(src,
                            oldSelection, newSelection);
                } catch (Throwable throwable) {//a failing listener must not stop the others
                    throwable.printStackTrace();
                }
            }
        }
    }

    private static class SelectionChangeRunnable extends
            SelectionListenerRunnable {
        public SelectionChangeRunnable(SimpleSelectionModel src,
                DocumentNode[] oldSelection, DocumentNode[] newSelection) {
            super(src, oldSelection, newSelection);
        }

        public void run() {
            // Iterates over a copy of the list, so a listener that adds or removes change listeners
            // during notification does not disturb the iteration.
            for (SelectionListener listener : new Vector<SelectionListener>(src.changeListeners)) {
                try {
                    listener.selectionChanged(src, oldSelection, newSelection);
                } catch (Throwable throwable) {//a failing listener must not stop the others
                    throwable.printStackTrace();
                }
            }
        }
    }

    /**
     * Defaults to true; when false, the fire methods run listeners directly on the calling thread
     * while it still holds the selection lock.
     */
    protected boolean invokeInEventThread = true;
    /*
     * The calls to the listeners are preformed in the event thread by default. 
     */
    public void setListenersExecuteInEDT(boolean b) {
        invokeInEventThread = b;
    }
    protected void fireChangeListeners(DocumentNode[] oldSelection,
            DocumentNode[] newSelection) {
        // Diagnostic path: prints each selected node to standard error, printing the tree of each
        // distinct canvas once and other nodes by class and string, then dumps the current stack.
        if (Debugger.Mask.LOG_SELECTION_CHANGES.isActive()) {
            DocumentNode[] node = getSelection();
            Vector<VisualCanvas> canvases = new Vector<VisualCanvas>();
            for (int i = 0; i < node.length; i++) {
                if (node[i] instanceof VisualComponent) {
                    VisualCanvas vc = ((VisualComponent) node[i]).getCanvas();
                    if (!canvases.contains(vc)) {
                        canvases.add(vc);
                        TreePosition.println(vc, System.err);
                    }
                } else {
                    System.err.println(node[i].getClass().getName() + ": "
                            + node[i]);
                }
            }
            Thread.dumpStack();
        }
        synchronized (selection) {
            if (changeListeners == null) {
                return;
            }
            Runnable runnable = new SelectionChangeRunnable(this, oldSelection,
                    newSelection);
            // The runnable is handed to MiscAWT while the selection lock is still held.
            if (invokeInEventThread) {
                MiscAWT.runInEventDispatchThread(true, false, runnable);

            } else {
                runnable.run();
            }
        }
    }

    protected void firePreChangeListeners(DocumentNode[] oldSelection,
            DocumentNode[] newSelection) {
        synchronized (selection) {
            if (preChangeListeners == null) {
                return;
            }
            Runnable runnable = new SelectionPreChangeRunnable(this,
                    oldSelection, newSelection);
            if (invokeInEventThread) {
                MiscAWT.runInEventDispatchThread(true, false, runnable);

            } else {
                runnable.run();
            }
        }
    }
    /**
     * The lead node within the selection; mutators reassign it when its node leaves, to the last
     * remaining or added node, or to null when nothing is left.
     */
    transient DocumentNode leadingSelection = null;

    @Override
    public DocumentNode getLeadingSelection() {
        synchronized (selection) {
            return leadingSelection;
        }
    }
    public static boolean debug = false;
    /*
     * If the object is not part of the selection, the selection is replaced by that object.
     */
    @Override
    public boolean setLeadingSelection(DocumentNode obj) {
        synchronized (selection) {
            // A node outside the selection replaces the whole selection through setSelection,
            // which makes it the lead as the last element, and the method then returns true.
            if (!selection.contains(obj)) {
                if (debug) {
                    System.err.println("Asked to setLeadingSelection, but the object wasn't part of the selection, so I deferred to setSelection().  obj=" + obj);
                }
                setSelection(new DocumentNode[] { obj });
                return true;
            } else {
                if (debug) {
                    System.err.println("setLeadingSelection( " + obj + " )");
                }
                // When the lead actually moves, both fires pass the same array as old and new, so
                // listeners see a change with identical membership; e.g. selection [a,b] with lead
                // b, setLeadingSelection(a) fires ([a,b],[a,b]) as pre-change and then as change.
                boolean change = leadingSelection != obj;
                if (change) {
                    DocumentNode[] array = selection.toArray(new DocumentNode[selection
                            .size()]);
                    firePreChangeListeners(array, array);//leading selection is
                    // changing, and I allow this to fire a change reguardless of the object selection
                    // changes.
                }
                leadingSelection = obj;
                if (change) {
                    LEAF_OBJECTS_CACHE = null;
                    ROOT_OBJECTS_CACHE = null;

                    DocumentNode[] array = selection
                            .toArray(new DocumentNode[selection.size()]);
                    fireChangeListeners(array, array);
                }
                return change;
            }
        }
    }

    /**
     * This method can modify the array namely by setting values to null.
     * @param obj an array that no other object maintains a reference to.
     * @return a newly constructed array, or the same array if it holds only null values.
     */
    private DocumentNode[] removeDuplicates(DocumentNode[] obj) {
        // Each later copy of a non-null node is set to null while ctr counts the survivors; e.g.
        // [a,b,a] becomes [a,b,null] with ctr 2 and yields [a,b]. Nulls in the input are dropped
        // from the result as well.
        int ctr = 0;
        for (int i = 0; i < obj.length; i++) {
            if (obj[i] != null) {
                ctr++;
                for (int j = i + 1; j < obj.length; j++) {
                    if (obj[i] == obj[j]) {
                        obj[j] = null;
                    }
                }
            }
        }
        // An all-null input, including an empty array, comes back as the same array, so the
        // caller's null check still sees those nulls.
        if (ctr == 0) {
            return obj;
        } else {
            DocumentNode[] result = new DocumentNode[ctr];
            ctr = 0;
            for (int i = 0; i < obj.length; i++) {
                if (obj[i] != null) {
                    result[ctr++] = obj[i];
                }
            }
            // Each distinct stack trace is printed once for the life of the class, remembered in
            // the static listedTraces.
            if (Debugger.isDebugging()) {
                String s = ErrorManager.getStackTrace();
                System.err
                        .println("An array was passed to the SimpleSelectionModel that contained duplicate items.");
                if (listedTraces.contains(s)) {//inform the user only once.
                    System.err.println("The stack trace has already been printed.");
                } else {
                    listedTraces.add(s);
                    System.err.println(s);
                }
            }
            return result;
        }
    }

    static Vector<String> listedTraces = new Vector<String>();

    /**
     * Order-insensitive identity match: same length, and every element of array1 is present in
     * array2; e.g. [a,b] and [b,a] are equal. Without repeats on either side, this amounts to set
     * equality.
     */
    private static boolean equals(Object[] array1, Object[] array2) {
        if (array1.length != array2.length) {
            return false;
        }
        for (int i = 0; i < array1.length; i++) {
            boolean found = false;
            for (int j = 0; !found && j < array2.length; j++) {
                if (array1[i] == array2[j]) {
                    found = true;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Duplicates in the array are removed; the array passed cannot contain
     * null values.
     */
    @Override
    public boolean setSelection(DocumentNode[] obj) {
        // A null argument clears the selection.
        if (obj == null) {
            obj = new DocumentNode[] {};
        }
        // On the first repeated pair, the whole array is deduplicated and both loops end by
        // setting i and j past the end. Nulls are dropped only then: [a,null,a] becomes [a], while
        // [a,null] reaches the null check below.
        for (int i = 0; i < obj.length; i++) {
            for (int j = i + 1; j < obj.length; j++) {
                if (obj[i] == obj[j]) {
                    obj = removeDuplicates(obj);
                    i = j = obj.length;
                }
            }
        }
        if (debug) {
            System.err.println("setSelection( " + toString(obj) + " )");
        }
        // This check runs before the lock is taken and before any listener is told, so a rejected
        // call leaves the selection untouched.
        for (int i = 0; i < obj.length; i++) {
            if (obj[i] == null) {
                throw new NullPointerException();
            }
        }
        synchronized (selection) {
            DocumentNode[] oldSelection = getSelection();
            // The same membership in any order is not a change: nothing fires, and the existing
            // order is kept.
            if (equals(oldSelection, obj)) {
                return false;
            }
            DocumentNode[] d = obj;
            firePreChangeListeners(oldSelection, d);
            // Re-read because a pre-change listener run synchronously may have changed the
            // selection; the diff below and the old array given to change listeners use this fresh
            // copy.
            oldSelection = getSelection();
            {
                int ctr = 0;
                // Counts old nodes that survive and deselects the rest; e.g. old [a,b], new [b,c]:
                // a is deselected and ctr is 1, which differs from the new length 2, so the
                // selection changed.
                for (int i = 0; i < oldSelection.length; i++) {
                    Object current = oldSelection[i];
                    boolean found = false;
                    for (int j = 0; j < obj.length && !found; j++) {
                        if (obj[j] == current) {
                            found = true;
                        }
                    }
                    if (found) {
                        ctr++;
                    } else {
                        oldSelection[i].setSelected(false);
                    }
                }
                boolean selectionChanged;
                if (ctr != obj.length || oldSelection.length != obj.length) {
                    selectionChanged = true;
                } else {
                    selectionChanged = false;
                }
                if (selectionChanged) {
                    LEAF_OBJECTS_CACHE = null;
                    ROOT_OBJECTS_CACHE = null;
                    selection.clear();
                    boolean foundLead = false;
                    // Every new node is marked selected, including those already selected. The
                    // lead is kept only if obj still contains it; otherwise it becomes obj's last
                    // node, or null for an empty obj.
                    for (int i = 0; i < obj.length; i++) {
                        if (obj[i] == leadingSelection) {
                            foundLead = true;
                        }
                        selection.add(obj[i]);
                        obj[i].setSelected(true);
                    }
                    if (!foundLead) {
                        if (obj.length > 0) {
                            leadingSelection = obj[obj.length - 1];
                        } else {
                            leadingSelection = null;
                        }
                    }
                    fireChangeListeners(oldSelection, obj);
                }
                return selectionChanged;
            }
        }
    }

    @Override
    public DocumentNode[] getSelection() {
        synchronized (selection) {
            // Returns a fresh array, so callers may modify it without affecting the model.
            return selection.toArray(new DocumentNode[selection.size()]);
        }
    }
    /**
     * Scratch buffer shared by addObjects and removeObjects, touched only under the selection
     * lock.
     */
    private final Vector<DocumentNode> tempV = new Vector<DocumentNode>();

    /**
     * Objects that are already selected are ignored.
     */
    @Override
    public void addObjects(DocumentNode[] obj) {
        if (debug) {
            System.err.println("addObjects( " + toString(obj) + " )");
        }
        synchronized (selection) {
            LEAF_OBJECTS_CACHE = null;
            ROOT_OBJECTS_CACHE = null;
            DocumentNode newLeading = null;
            tempV.clear();
            for (int i = 0; i < obj.length; i++) {
                boolean hit = false;
                // Nodes already selected are skipped, and so are repeats within obj itself.
                for (int j = 0; j < selection.size(); j++) {
                    if (selection.get(j) == obj[i]) {
                        hit = true;
                    }
                }
                for (int j = 0; j < tempV.size(); j++) {
                    if (tempV.get(j) == obj[i]) {
                        hit = true;
                    }
                }
                if (!hit) {
                    tempV.add(obj[i]);
                }
            }
            // Pre-change listeners get the old selection and only the newly added nodes; change
            // listeners later get the full resulting selection.
            DocumentNode[] oldSelection = getSelection();
            if (tempV.size() > 0) {
                DocumentNode[] d = tempV.toArray(new DocumentNode[tempV.size()]);
                firePreChangeListeners(oldSelection, d);
                oldSelection = getSelection();//might be outdated from pre
                // change listeners
            }
            selection.addAll(tempV);
            LEAF_OBJECTS_CACHE = null;
            ROOT_OBJECTS_CACHE = null;
            // The last newly added node becomes the lead; when nothing new was added, the lead
            // stays as it was and no listener fires.
            for (int i = 0; i < tempV.size(); i++) {
                newLeading = tempV.get(i);
                newLeading.setSelected(true);
            }
            if (newLeading != null) {
                leadingSelection = newLeading;
            }
            if (tempV.size() > 0) {
                fireChangeListeners(oldSelection, getSelection());
            }
        }
    }

    /**
     * Lazy views of the selection, filled by the getters and reset to null by every mutation; a
     * getter hands out the cached array itself, shared between callers.
     */
    DocumentNode[] LEAF_OBJECTS_CACHE;
    DocumentNode[] ROOT_OBJECTS_CACHE;

    @Override
    public DocumentNode[] getLeafObjects() {
        // Filters the current selection through DocumentNodeUtils on the first call after a change
        // and keeps the result until the next mutation.
        if (LEAF_OBJECTS_CACHE != null) {
            return LEAF_OBJECTS_CACHE;
        } else {
            DocumentNode[] selection = getSelection();
            DocumentNode[] leafObjects = DocumentNodeUtils
                    .filterLeafObjects(selection);
            LEAF_OBJECTS_CACHE = leafObjects;
            return LEAF_OBJECTS_CACHE;
        }
    }

    @Override
    public DocumentNode[] getRootObjects() {
        if (ROOT_OBJECTS_CACHE != null) {
            return ROOT_OBJECTS_CACHE;
        } else {
            DocumentNode[] selection = getSelection();
            DocumentNode[] rootObjects = DocumentNodeUtils
                    .filterRootObjects(selection);
            ROOT_OBJECTS_CACHE = rootObjects;
            return ROOT_OBJECTS_CACHE;
        }
    }

    @Override
    public void removeObjects(DocumentNode[] obj) {
        if (debug) {
            System.err.println("removeObjects( " + toString(obj) + " )");
        }
        synchronized (selection) {
            LEAF_OBJECTS_CACHE = null;
            ROOT_OBJECTS_CACHE = null;
            boolean removedLeading = false;
            tempV.clear();
            tempV.addAll(selection);
            // Removal goes through Vector.remove, which matches by equals rather than identity,
            // and a node not in the selection is skipped; the lead flag is set if any element of
            // obj is the lead.
            for (int i = 0; i < obj.length; i++) {
                if (obj[i] == leadingSelection) {
                    removedLeading = true;
                }
                tempV.remove(obj[i]);
            }
            // The size difference is the only change test: listeners fire only if at least one
            // node actually left.
            boolean fireListeners = tempV.size() != selection.size();
            DocumentNode[] oldSelection = getSelection();
            if (fireListeners) {
                // Pre-change listeners get the old selection and the nodes that will remain.
                DocumentNode[] d = tempV.toArray(new DocumentNode[tempV.size()]);
                firePreChangeListeners(oldSelection, d);
                oldSelection = getSelection();//results of the pre change
                // listeners.
            }
            selection.clear();
            selection.addAll(tempV);
            LEAF_OBJECTS_CACHE = null;
            ROOT_OBJECTS_CACHE = null;
            // setSelected(false) is called on every element of obj, whether or not it was
            // selected.
            for (int i = 0; i < obj.length; i++) {
                obj[i].setSelected(false);
            }
            // A removed lead passes to the last remaining node; e.g. with selection [a,b,c] and
            // lead c, removing c makes b the lead.
            if (removedLeading) {
                int size = selection.size();
                if (size > 0) {
                    leadingSelection = selection.get(size - 1);
                } else {
                    leadingSelection = null;
                }
            }
            if (fireListeners) {
                fireChangeListeners(oldSelection, getSelection());

            }
        }
    }

    /**
     * Formats an array as "[ x, y ]" for the debug messages, and prints "null" for a null array.
     */
    private static String toString(Object[] obj) {
        if (obj == null) {
            return "null";
        } else if (obj.length == 0) {
            return "[ ]";
        } else if (obj.length == 1) {
            return "[ " + obj[0] + " ]";
        } else {
            String s = "[ " + obj[0];
            for (int i = 1; i < obj.length; i++) {
                s += ", " + obj[i];
            }
            s += " ]";
            return s;
        }
    }
}
