/*
 * Limits stacking-order changes so the main and background images stay at the bottom and the name
 * text box stays on top. The canMove checks look at the neighbour just outside the selection's
 * index range on the canvas. moveToBack and moveToFront send a ChangeOrderAction through the
 * selected document editor's action manager, aimed at a slot next to those fixed nodes. Contextual
 * menus are switched off for this editor.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.OrderEditor;
import com.t4l.ib.pixie.Pixie;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualTextBox;

public class PxOrderEditor extends OrderEditor {

    public PxOrderEditor(PixieFrame frame) {
        super(frame);
    }

    @Override
    public boolean useContextualMenus() {
        return false;
    }

    @Override
    public boolean canMoveDown(DocumentNode[] obj) {
        // The superclass result is computed first, but a missing canvas turns it into false
        // whatever it says.
        boolean canMoveDown = super.canMoveDown(obj);
        VisualCanvas canvas = appFrame.getCanvas();
        if (canvas == null) {
            return false;
        }
        if (canMoveDown) {
            //hard code so they cannot pass or be equal to the bgImage
            int minidx = Integer.MAX_VALUE;
            // Finds the lowest canvas index in the selection, for example 2 for selected nodes at
            // indices 2 and 5, so that only child 1 is checked.
            for (int i = 0; i < obj.length; i++) {
                int idx = canvas.getIndex(obj[i]);
                if (idx < minidx) {
                    minidx = idx;
                }
            }

            // At index 0 there is no lower neighbour, so the superclass result stands.
            if (minidx > 0) {
                DocumentNode lowerNode = canvas.getChildAt(minidx - 1);
                //disable on main and background image
                if (Pixie.isMainImage(lowerNode)
                        || Pixie.isBackgroundImage(lowerNode)) {
                    return false;
                }
            }
        }
        return canMoveDown;
    }

    @Override
    public boolean canMoveUp(DocumentNode[] obj) {
        boolean canMoveUp = true;
        VisualCanvas canvas = appFrame.getCanvas();
        for (int i = 0; i < obj.length; i++) {
            // Only VisualComponent instances are tested, and one fixed node anywhere in the
            // selection blocks moving the whole selection up.
            if (obj[i] instanceof VisualComponent
                    && (Pixie.isMainImage(obj[i])
                    || Pixie.isBackgroundImage(obj[i])
                    || VisualTextBox.isNameTextBox(obj[i]))) {
                canMoveUp = false;
            }
        }
        if (canMoveUp) {
            // The superclass result replaces the earlier true, but the name text box check below
            // can still force false.
            canMoveUp = super.canMoveUp(obj);
            //hard code so they cannot pass or be equal to the name text box
            int maxidx = Integer.MIN_VALUE;
            // With no canvas, maxidx stays at Integer.MIN_VALUE and the neighbour check below is
            // skipped.
            if (canvas != null) {
                for (int i = 0; i < obj.length; i++) {
                    int idx = canvas.getIndex(obj[i]);
                    if (idx > maxidx) {
                        maxidx = idx;
                    }
                }
            }
            // For example, with five children and the highest selected node at 3, child 4 is
            // tested; if the top selected node is the last child, null is passed instead.
            if (maxidx > 0) {
                DocumentNode upperNode = maxidx < canvas.getChildCount() - 1
                        ? canvas.getChildAt(maxidx + 1) : null;
                if (VisualTextBox.isNameTextBox(upperNode)) {
                    return false;
                }
            }
        }
        return canMoveUp;
    }

    @Override
    public void moveToBack() {
        //move to the back, right above the main image
        DocumentEditor docEditor = appFrame.getDocumentManager().
                getSelectedDocumentEditor();
        VisualCanvas canvas = appFrame.getCanvas();
        DocumentNode main = Pixie.getMainImage(canvas);
        // If the main image sits at index 1, the target is 2, which is just above it.
        int idx = canvas.getIndex(main);
        try {
            ChangeOrderAction action = new ChangeOrderAction(docEditor.getActionManager().newActionContext(),
                    appFrame, 4, idx + 1);
            docEditor.getActionManager().perform(action);
        } catch (LockedException ioe) {
            // do nothing
        }
    }

    @Override
    public void moveToFront() {
        //move to the front, right below the name text
        DocumentEditor docEditor = appFrame.getDocumentManager().
                getSelectedDocumentEditor();
        VisualCanvas canvas = appFrame.getCanvas();
        DocumentNode text = VisualTextBox.getNameTextBox(canvas, true);
        // The target is the slot one below the name text box, so for a text box at index 6 the
        // target is 5.
        int idx = canvas.getIndex(text);
        try {
            ChangeOrderAction action = new ChangeOrderAction(docEditor.getActionManager().newActionContext(),
                    appFrame, 4, idx - 1);
            docEditor.getActionManager().perform(action);
        } catch (LockedException ioe) {
            // do nothing
        }
    }

    @Override
    public boolean acceptsSelection() {
        Object obj[] = getSelectionModel().getSelection();
        for (int i = 0; i < obj.length; i++) {
            // Refusing the whole selection if it holds the main or background image keeps those
            // layers from being reordered at all.
            if (obj[i] instanceof VisualComponent
                    && (Pixie.isMainImage(obj[i])
                    || Pixie.isBackgroundImage(obj[i]))) {
                return false;
            }
        }
        return super.acceptsSelection();
    }
}
