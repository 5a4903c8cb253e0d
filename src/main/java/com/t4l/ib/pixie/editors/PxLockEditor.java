/*
 * Lock editor that refuses the main image, the background image and the canvas itself. It accepts
 * a selection only when the base checks pass and the leading selection is also accepted. It still
 * shows contextual items for the canvas, yet adds no menu entries of its own.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.LockEditor;
import com.t4l.ib.pixie.Pixie;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

import java.awt.geom.Point2D;

import javax.swing.JPopupMenu;

public class PxLockEditor extends LockEditor{
    public PxLockEditor(ApplicationFrame appFrame){
        super(appFrame);
    }
    
    public boolean showContextualItemsForCanvas(){
    	return true;
    }

    public boolean acceptsSelection(){
        // The leading selection is checked only after the base check passes.
        if (!super.acceptsSelection()) return(false);
        
        return(acceptsLeadingSelection());
    }
    
    public boolean acceptsObject(DocumentNode obj){
        if (Pixie.isMainImage(obj)) return(false);
        if (Pixie.isBackgroundImage(obj)) return(false);
        if (obj instanceof VisualCanvas) return(false);
        
        return(super.acceptsObject(obj));
    }
    
    public void updateContextualMenu(JPopupMenu menu,DocumentNode clickedObject,Point2D p){
        //No menu entries for this editor.
    }
}
