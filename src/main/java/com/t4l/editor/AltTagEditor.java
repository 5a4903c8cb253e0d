/*
 * Lets the user edit the alt tag of selected visual members, from the object menu or from a
 * context-menu item. Both items call edit(). edit() reads the leading member's current name, shows
 * a CustomInputDialog and applies the entered text to the whole selection through one
 * SetAltTagAction. acceptsObject decides which visual types qualify. The contextual item is
 * created on first use and enabled according to lock state.
 */
package com.t4l.editor;

import com.t4l.UserCancelledException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.html.action.SetAltTagAction;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.CustomInputDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Editor for the alt tag of visual members
 */
public class AltTagEditor extends Editor {

	/**
	 * editTag is built in the constructor; nameContextualItem stays null until the first context
	 * menu is built.
	 */
	JMenuItem editTag,nameContextualItem;
	
	public AltTagEditor(ApplicationFrame<?> appFrame) {
		super(appFrame);

		editTag = makeMenuItem(Strings.Get("AltTagEditor.Title"),null,true,"AltTagEditor.Title");		
		editTag.addActionListener(actionListener);
		
	}
	
	ActionListener actionListener = new ActionListener() {
		
		public void actionPerformed(ActionEvent e) {
			
			Object src = e.getSource();
			
			// Both items share one listener, so either source leads to the same edit().
			if(src == editTag || src == nameContextualItem) {
				edit();
			}
			
		}
		
	};
	
	public void edit() {
		
		DocumentEditor docEditor = getDocumentEditor();
		if(docEditor==null) {
			return;
		}
		
		Object[] objs = selectionModel.getSelection();
		
		if(objs.length < 1) {
			return;
		}
		
		// The dialog is seeded from the leading selection alone, while the action below is applied
		// to every selected object.
		Object lead = selectionModel.getLeadingSelection();
		
		if(!(lead instanceof VisualMember)) {
			return;
		}
		
		// The value shown for editing is the member's name.
		String oldValue = ((VisualMember)lead).getName();
		
		String msg = Strings.Get("AltTagEditor.DialogMessage");
		
		String title = Strings.Get("AltTagEditor.Title");
		
		CustomInputDialog altTagEditorDialog = new CustomInputDialog(docEditor.getRootFrame(), title, msg, oldValue);
		
		Object newValue = altTagEditorDialog.getText();
		// A null text ends editing quietly, before the return value is checked.
		if(newValue==null) {
			return;
		}
		
		// A return value of 0 or -1 counts as cancelled and raises UserCancelledException. Nothing
		// here catches it, so it propagates to the caller.
		if((altTagEditorDialog.getReturnVal()==0) ||
		   altTagEditorDialog.getReturnVal()==-1) {
			
			throw new UserCancelledException();
			
		} else {
			
			try {
				
				// Any exception while creating or performing the action is only printed.
				SetAltTagAction ta = new SetAltTagAction(docEditor.getActionManager().newActionContext(),objs,newValue.toString());
				docEditor.getActionManager().perform(ta);
				
			} catch (Exception ex) {
				
				ex.printStackTrace();				
				
			}
			
		}
		
	}

	public UpdateModel createUpdateModel() {
		
		return new DefaultUpdateModel(this,new Class[] {SetAltTagAction.class});
		
	}
	
	/**
	 * Returns true if this selection is acceptable.
	 */
	public boolean acceptsSelection() {
		
		return acceptsAllObjects(getSelectionModel().getSelection(), true);
		
	}
	
	/**
	 * Returns true if this object is of an acceptable type.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		
		
		/* Break from convention and use this type of logic so it's easy to see
		 * what's included or excluded:
		 */
		
		if(obj instanceof VisualNetcast || 
				obj instanceof VisualNetcastChannel || 
				obj instanceof VisualNetcastEpisode) {
			// Netcast types are tested first, so they are rejected even if they also match a type
			// accepted below.
			return false;
		} else if(obj instanceof VisualImage) {
			return true;
		} else if(obj instanceof VisualAnimation) {
			return true;
		} else if(obj instanceof VisualAnimationMember) {
			return true;
		} else if(obj instanceof VisualBox) {
			return true;
		} else if(obj instanceof VisualGroup) {
			return true;
		} else if(obj instanceof VisualShape) {
			return true;
		} else {
			// Any type not listed, including other VisualMembers, is rejected.
			return false;
		}
		
		
	}
	
	public JComponent[][] getComponents() {
		return new JComponent[][] {
				new JComponent[] { }
		};
	}
	
	public void updateComponents() {
		
	}

	public void updateObjectMenu(JMenu objectMenu) {

		if(objectMenu.getItemCount() > 0) {
			objectMenu.addSeparator();
		}
		objectMenu.add(editTag);
		
	}

	DocumentNode[] contextualArray = new DocumentNode[0];	
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject,Point2D p) {

		// Records the clicked node so lock availability is checked for it alone.
		contextualArray = new DocumentNode[] { clickedObject };
		
		// The contextual item is made once and reused in later menus.
		if(nameContextualItem==null) {
			nameContextualItem = makeMenuItem(Strings.Get("AltTagEditor.Title"),null,true,"AltTagEditor.Title");
			nameContextualItem.addActionListener(actionListener);
		}
		
		if(acceptsObject(clickedObject)) {
			
			// The cast requires every accepted type to be a VisualComponent. The item is enabled
			// only if the node is unlocked and the action manager reports its locks available.
			// Clicking it still runs edit(), which works on the selection model, not on
			// contextualArray.
			boolean locked = ((VisualComponent)clickedObject).isLocked();
			boolean locksAvailable = getDocumentEditor().getActionManager().areLocksAvailable(contextualArray);
			nameContextualItem.setEnabled(!locked&&locksAvailable);
			
			if(menu.getComponentCount() > 0) {
				menu.addSeparator();
			}
			
			menu.add(nameContextualItem);
			
		}
		
	}	
	
	/**
	 * The casts rely on makeMenuItem returning LocalizedMenuItem instances. The contextual item is
	 * skipped until it exists.
	 */
	public void updateEditorLocale(Locale l) {
		((LocalizedMenuItem)editTag).updateLocale(l);
		
		if(nameContextualItem!=null) {
			((LocalizedMenuItem)nameContextualItem).updateLocale(l);
		}
	}

}
