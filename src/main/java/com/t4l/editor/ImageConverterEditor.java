/*
 * Offers a flatten-to-image command in the object menu and in the contextual menu, each item
 * running a FlattenToImageAction on the current selection through the document's action manager.
 * updateComponents decides whether the object-menu item is enabled from the selection's types and
 * locks. The contextual item copies that enabled state each time it is added.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.FlattenToImageAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * 
 * This editor provides methods to handle UI items to interact with the Flatten
 * to Image action.
 */
public class ImageConverterEditor extends Editor {

    /**
     * Two items built from the same key are needed because a Swing component can belong to only
     * one parent menu at a time; both share actionListener.
     */
    LocalizedMenuItem menuItem;
    LocalizedMenuItem contextMenuItem;

    /**
     * Each click builds a new action from a fresh action context and the selection at that moment;
     * a LockedException leaves the document unchanged and shows nothing.
     */
    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            try {
                DocumentEditor docEditor = getDocumentEditor();
                FlattenToImageAction action = new FlattenToImageAction(
                                docEditor.getActionManager().newActionContext(),
                                selectionModel.getSelection());
                docEditor.getActionManager().perform(action);
            } catch (LockedException ex) {
                // the action is skipped when the document is locked
            }
        }
    };

    /**
     * Create a new image converter editor.
     * 
     */
    public ImageConverterEditor(ApplicationFrame appFrame) {
        super(appFrame);

        menuItem = new LocalizedMenuItem("ImageConverterEditor.Menu");
                menuItem.addActionListener(actionListener);
        contextMenuItem = new LocalizedMenuItem("ImageConverterEditor.Menu");
                contextMenuItem.addActionListener(actionListener);
        
    }

    /**
     * Passes FlattenToImageAction as the action class to the default update model.
     */
    public Editor.UpdateModel createUpdateModel() {
        return new Editor.DefaultUpdateModel(this,
                new Class[] { FlattenToImageAction.class });
    }

    /**
     * Groups are first expanded with VisualGroup.expandNonClipArt, every resulting object must
     * pass acceptsObject, and only then are leaf nodes checked with
     * acceptsLeafNodesInSelection(false).
     */
    public boolean acceptsSelection() {
        if (acceptsAllObjects(VisualGroup.expandNonClipArt(getSelection(),
                true), true)) {
            return acceptsLeafNodesInSelection(false);
        } else {
            return false;
        }
    }

    public boolean acceptsObject(DocumentNode obj) {
        if (obj instanceof VisualMember) {
            return true;
        } else {
            return false;
        }
    }

    public JComponent[][] getComponents() {
        // This editor does not use JComponents
        return new JComponent[][] { new JComponent[0] };
    }
    
    public void updateComponents() {
        DocumentNode selection[] = selectionModel.getSelection();
        //  counter of items that are eligible to be converted into a raster image. 
        int ctr = 0;
        //  all items are image
        boolean allImages = true;
        //  an item is locked
        boolean anyLocked = false;
        //  true if object locks are available for edit
        boolean locksAvailable = areLocksAvailable(selection);
        // If object locks cannot be obtained, the selection is treated as if some item were
        // locked, which disables the item below.
        if(! locksAvailable ) {
            anyLocked = true;
        }
        for(int i=0; i<selection.length; i++) {
            
            if( selection[i] instanceof VisualComponent &&
                    ((VisualComponent)selection[i]).isLocked() ) {
                anyLocked = true;
            }
            
            if( selection[i] instanceof VisualMember ) {
                ctr++;
                if( ! (selection[i] instanceof VisualImage) ) {
                    allImages = false;
                }
            } else {
                //  clear entries that are not visual members
                selection[i] = null;
            }
        }
        
        // Disabled for a lone image, which is already raster (one VisualImage gives ctr 1 with
        // allImages true), for no eligible members, or for any lock; two images give ctr 2 and
        // stay enabled.
        if( (ctr == 1 && allImages) || ctr == 0 || anyLocked ) {
            menuItem.setEnabled(false);
        } 
        else {
            menuItem.setEnabled(true);
        }
    }

    /**
     * A separator is added only when the menu already has items, so the command never sits under a
     * leading separator.
     */
    public void updateObjectMenu(JMenu objectMenu) {
        if(objectMenu.getItemCount() > 0) {
            objectMenu.addSeparator();
        }
        objectMenu.add(menuItem);
    }
    
    /**
     * Added only when the selection is accepted; its enabled state is copied from menuItem, so it
     * reflects the most recent updateComponents call.
     */
    public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
        if (acceptsSelection()) {
            if(menu.getComponentCount() > 0) {
                menu.addSeparator();
            }
            contextMenuItem.setEnabled(menuItem.isEnabled());
            menu.add(contextMenuItem);
        }
    }
}
