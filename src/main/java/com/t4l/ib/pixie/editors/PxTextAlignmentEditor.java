package com.t4l.ib.pixie.editors;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicTextStyleEditor;
import com.t4l.prefs.general.UIPreference;
import com.t4l.tree.DocumentNode;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.visual.VisualMemberUtils;

import java.awt.geom.Point2D;

import javax.swing.JPopupMenu;

/**
 * Text style editor for Pixie that hides strikethrough, superscript and subscript, and also
 * accepts text and text bubbles.
 */
public class PxTextAlignmentEditor extends BasicTextStyleEditor {
	SelectionModel selectionModel;
	DocumentManager docManager;
	ApplicationFrame frame;

	static {
		/** Disable these text style features */
		includeStrikethroughDefault = false;
		// These are static defaults set when the class loads, so they take effect before any
		// instance is built.
		includeSuperscriptDefault = false;
		includeSubscriptDefault = false;
	}
	
    public PxTextAlignmentEditor(ApplicationFrame frame) {
        super(frame);
        docManager = frame.getDocumentManager();
        this.selectionModel = frame.getSelectionModel();
        this.frame = frame;
        // The listener refers to this editor weakly, so registering with the static UIPreference
        // does not keep the editor alive. It calls updateComponents when UI preferences change.
        UIPreference.addChangeListener(new BasicWeaklyReferencedChangeListener<PxTextAlignmentEditor>(this, "updateComponents"));
    }
   
       
    protected boolean isAlignmentOnSeparateRow() {
		// On small screens, alignment shares a row with the other controls.
		return !UIPreference.isSmallScreen();
    }
    
    // no contextual menu items from this editor
    public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D currentPoint) {
    }
    
    // also accept text and text bubbles that the superclass doesn't accept
    public boolean acceptsObject(DocumentNode obj) {
    	boolean b = super.acceptsObject(obj);
    	if (!b)
    		b = VisualMemberUtils.isTextOrTextBubble(obj);
    	return b;
    } 

	/**
     * Gives this editor a chance to make sure that the canvas selected is
     * the one it can work with or not.
     */
	public boolean acceptsSelection() {
		boolean b = false;
		// Before the canvas panel exists, nothing is accepted, and the superclass check is never
		// reached.
		if (frame != null && frame.getVisualCanvasPanel() != null)
			b = super.acceptsSelection();
		else {
			// has the canvas panel not been initialized yet?
			return false;
		}
			
		return b;
    }	
}
