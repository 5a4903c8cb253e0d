/*
 * Presents a radio-button menu that switches the transform handles of the document's
 * VisualTransformControls between scaling, rotating, skewing, the optional perspective and warp
 * modes, or hides them. The constructor builds the menu, stores this editor in the document
 * manager under HANDLE_EDITOR_KEY, and listens for actions so each AddAction calls the subclass's
 * resetForNewObject. Picking an item applies that mode to every controls instance found for the
 * document editor, repaints the selection when something changed, then calls updateComponents.
 * updateComponents rebuilds the radio state from the first controls instance and disables the menu
 * unless a VisualMember is selected.
 */
package com.t4l.editor;

import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.AddAction;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualTransformControls;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * 
 * This editor offers a menu to choose the mode of the transform handles.
 */

public abstract class HandleEditor extends Editor
{
	
	/**
	 * Key under which the constructor registers this editor with the document manager, so other
	 * code holding the manager can look it up.
	 */
	public final static String HANDLE_EDITOR_KEY = "handle editor ptr";
	/**
	 * Target that menuActionListener repaints, passing the current selection, when a menu choice
	 * changes the handles.
	 */
	Repaintable repaintable;

	LocalizedMenu menu = new LocalizedMenu("HandleEditor");
	public JMenu getMenu()
	{
		return menu;
	}
	
	JRadioButtonMenuItem offItem = new JRadioButtonMenuItem(Strings.Get("HandleEditor.Off"));
	
	JRadioButtonMenuItem scaleItem = new JRadioButtonMenuItem(Strings.Get("HandleEditor.Scale"));
	
	JRadioButtonMenuItem rotateItem = new JRadioButtonMenuItem(Strings.Get("HandleEditor.Rotate"));
	
	JRadioButtonMenuItem skewItem = new JRadioButtonMenuItem(Strings.Get("HandleEditor.Skew"));
	
	JRadioButtonMenuItem perspectiveItem = new JRadioButtonMenuItem(Strings.Get("HandleEditor.Perspective"));
	
	JRadioButtonMenuItem warpItem = new JRadioButtonMenuItem(Strings.Get("HandleEditor.Warp"));
	
	/**
	 * Both are queried once, inside the constructor, and only decide whether the matching item is
	 * added to the menu; the items get the shared listener either way.
	 */
	public abstract boolean isPerspectiveSupported();
	public abstract boolean isWarpSupported();
	
	public HandleEditor(ApplicationFrame appFrame, Repaintable repaintable)
	{
		super(appFrame);
		
		// Menu order: the three modes that are always offered, then the optional perspective and
		// warp items, then a separator and Off.
		menu.add(scaleItem);
		menu.add(rotateItem);
		menu.add(skewItem);
		if(isPerspectiveSupported()) {
			menu.add(perspectiveItem);
		}
		if(isWarpSupported()) {
			menu.add(warpItem);
		}
		menu.addSeparator();
		menu.add(offItem);
		
		this.repaintable = repaintable;
		
		//	on an add action, reset the handles for the new object
		getDocumentManager().addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent e)
			{
				if(e.getSourceAction() instanceof AddAction) {
					resetForNewObject();
				}
			}
		});
		
		getDocumentManager().set(HANDLE_EDITOR_KEY, this);
		
		// All six items share one listener, which tells them apart by comparing the event source
		// against each field.
		offItem.addActionListener(menuActionListener);
		scaleItem.addActionListener(menuActionListener);
		rotateItem.addActionListener(menuActionListener);
		skewItem.addActionListener(menuActionListener);
		warpItem.addActionListener(menuActionListener);
		perspectiveItem.addActionListener(menuActionListener);
		
	}
	
	/**
	 * 	
	 * Implemented to reset handles for a new object.
	 */
	public abstract void resetForNewObject();
	
	/**
	 * Applies the chosen item to every transform controls instance of the current document editor.
	 * Off always requests a repaint; a mode item requests one only if setMode returned true for at
	 * least one instance.
	 */
	ActionListener menuActionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{	
			boolean repaint = false;
			
			Object src = e.getSource();

			DocumentEditor docEditor = getDocumentEditor();
			// With an empty array each loop does nothing, so repaint stays false for mode items
			// and only Off still asks for a repaint.
			VisualTransformControls vtc[] = VisualComponentControls.get(docEditor, VisualTransformControls.class);
			
			if(src == offItem)
			{
				for(VisualTransformControls v : vtc) {
					v.setVisible(false);
				}
				repaint = true;
			}
			else if(src == scaleItem)
			{
				for(VisualTransformControls v : vtc) {
					
					// Visibility is set before the mode, so picking a mode after Off makes the
					// hidden handles appear again.
					v.setVisible(true);
					
					if(v.setMode(VisualTransformControls.MODE_SCALING)) {
						repaint = true;
					}
				}
			}
			else if(src == rotateItem)
			{
				for(VisualTransformControls v : vtc) {

					v.setVisible(true);
					
					if(v.setMode(VisualTransformControls.MODE_ROTATING)) {
						repaint = true;
					}
				}
			}
			else if(src == skewItem)
			{
				for(VisualTransformControls v : vtc) {
					
					v.setVisible(true);
					
					if(v.setMode(VisualTransformControls.MODE_SHEARING)) {
						repaint = true;
					}
				}
			}
			else if(src == perspectiveItem)
			{
				for(VisualTransformControls v : vtc) {
					
					v.setVisible(true);
					
					if(v.setMode(VisualTransformControls.MODE_PERSPECTIVE)) {
						repaint = true;
					}
				}
			}
			else if(src == warpItem)
			{
				for(VisualTransformControls v : vtc) {
					
					v.setVisible(true);
					
					if(v.setMode(VisualTransformControls.MODE_WARPING)) {
						repaint = true;
					}
				}
			}
			
			// The cast relies on the source being one of the menu items, since this listener is
			// only attached to those. The clearing below is provisional; updateComponents then
			// sets the radio state from the controls themselves.
			AbstractButton button = (AbstractButton) src;
			if( offItem != button ) {
				offItem.setSelected(false);
			}
			if( scaleItem != button ) {
				scaleItem.setSelected(false);
			}
			if( rotateItem != button ) {
				rotateItem.setSelected(false);
			}
			if( skewItem != button ) {
				skewItem.setSelected(false);
			}
			
			if(repaint) {
				repaintable.repaint(getSelectionModel().getSelection());
			}
			
			// Runs even when nothing was repainted, so the menu always reflects the controls'
			// actual state after a click.
			updateComponents();
		}
	};
	
	/**
	 * Only the first controls instance drives the radio state: if two instances were in rotating
	 * and scaling mode, the menu would show whatever the first reports.
	 */
	public void updateComponents()
	{
    	DocumentEditor docEditor = getDocumentEditor();
    	VisualTransformControls allControls[] = VisualComponentControls.get(docEditor, VisualTransformControls.class);
    	VisualTransformControls vtc = (allControls.length == 0 ? null : allControls[0]);

		Object s[] = selectionModel.getSelection();
		boolean shouldShow = false;
		// A single VisualMember anywhere in the selection is enough; an empty selection leaves
		// shouldShow false and disables the menu.
		for(int i=0; i<s.length; i++) {
			if( s[i] instanceof VisualMember ) {
				shouldShow = true;
			}
		}
		
		if(vtc != null && shouldShow)
		{
			
			menu.setEnabled(true);

			// Inactive controls are shown as Off whatever mode they still hold.
			if( !vtc.isActive() ) 
			{
				offItem.setSelected(true);
				scaleItem.setSelected(false);
				rotateItem.setSelected(false);
				skewItem.setSelected(false);
				warpItem.setSelected(false);
				perspectiveItem.setSelected(false);
			}
			else
			{
				// If the mode matches none of these five constants, the items keep their previous
				// selection state.
				if( vtc.getMode() == VisualTransformControls.MODE_SCALING ) 
				{
					offItem.setSelected(false);
					scaleItem.setSelected(true);
					rotateItem.setSelected(false);
					skewItem.setSelected(false);
					warpItem.setSelected(false);
					perspectiveItem.setSelected(false);
				}
				else if( vtc.getMode() == VisualTransformControls.MODE_ROTATING ) 
				{
					offItem.setSelected(false);
					scaleItem.setSelected(false);
					rotateItem.setSelected(true);
					skewItem.setSelected(false);
					warpItem.setSelected(false);
					perspectiveItem.setSelected(false);
				}
				else if( vtc.getMode() == VisualTransformControls.MODE_SHEARING ) 
				{
					offItem.setSelected(false);
					scaleItem.setSelected(false);
					rotateItem.setSelected(false);
					skewItem.setSelected(true);
					warpItem.setSelected(false);
					perspectiveItem.setSelected(false);
				}
				else if( vtc.getMode() == VisualTransformControls.MODE_PERSPECTIVE ) 
				{
					offItem.setSelected(false);
					scaleItem.setSelected(false);
					rotateItem.setSelected(false);
					skewItem.setSelected(false);
					warpItem.setSelected(false);
					perspectiveItem.setSelected(true);
				}
				else if( vtc.getMode() == VisualTransformControls.MODE_WARPING ) 
				{
					offItem.setSelected(false);
					scaleItem.setSelected(false);
					rotateItem.setSelected(false);
					skewItem.setSelected(false);
					warpItem.setSelected(true);
					perspectiveItem.setSelected(false);
				}
			}
		}
		else
		{
			menu.setEnabled(false);
		}
	}

    /**
     * Accepts based on the leading selected object, which acceptsObject limits to VisualMember
     * instances.
     */
    public boolean acceptsSelection()
    {
		return acceptsLeadingSelection();
    }
    
	public boolean acceptsObject(DocumentNode obj)
	{
		return(obj instanceof VisualMember);
	}

	public void updateEditorLocale(Locale locale)
	{
		// The menu updates its own title first; each item's text is then reloaded from the same
		// string keys used when the fields were created.
		menu.updateLocale(locale);
		offItem.setText(Strings.Get("HandleEditor.Off"));
		scaleItem.setText(Strings.Get("HandleEditor.Scale"));
		rotateItem.setText(Strings.Get("HandleEditor.Rotate"));
		skewItem.setText(Strings.Get("HandleEditor.Skew"));
		perspectiveItem.setText(Strings.Get("HandleEditor.Perspective"));
		warpItem.setText(Strings.Get("HandleEditor.Warp"));
	}
}
