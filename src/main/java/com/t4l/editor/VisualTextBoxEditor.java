/*
 * Supplies an Object-menu item that converts the selected text into shapes through
 * ConvertTextToShapeAction; the editor has no other components. Clicking the item calls
 * convertToShape. An action listener on the document manager re-checks isConvertible after every
 * performed action to enable or disable the item. updateObjectMenu refreshes that state before
 * adding the item. The item's label comes from Strings.Get with a key fixed at construction.
 */
package com.t4l.editor;

import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ConvertTextToShapeAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

@Deprecated
public class VisualTextBoxEditor extends Editor {
  
  /**
   * Returns false when there is no document editor or when building or performing the action
   * throws. The exception is swallowed, so true only means that perform returned normally.
   */
  public boolean convertToShape() {
    try {
      DocumentEditor docEditor=getDocumentEditor();
      if (docEditor==null) return false;
      
      ConvertTextToShapeAction action=new ConvertTextToShapeAction(docEditor.getActionManager().newActionContext());
      docEditor.getActionManager().perform(action);
      return true;
    } catch(Exception e) {
      return false;
    }
  }
  
  /**
    * Returns true if it wouldn't be weird to call ConvertTextToShapeAction on the selection. 
    */
  public boolean acceptsSelection() {
    // A canvas panel with a canvas must exist before the selection is considered at all.
    if (!(appFrame.getVisualCanvasPanel() != null && appFrame.getVisualCanvasPanel().getCanvas() != null)) return false;
    return acceptsAllInSelection(false);
  }
  
  /**
    * Returns a DefaultUpdateModel that follows ConvertTextToShapeAction.
    */
  public UpdateModel createUpdateModel() {
    return new DefaultUpdateModel(this,new Class[]{ConvertTextToShapeAction.class});
  }
  
  // Menu item that converts the selected text to shapes:
   JMenuItem convertToShape=new JMenuItem();
  /**
   * Returns false only when a selected text box, direct or inside a scroll pane, has empty or
   * whitespace-only text. Text bubbles and other nodes never block conversion, and an empty
   * selection gives true.
   */
  protected boolean isConvertible() {
    DocumentEditor docEditor = getDocumentEditor();
    if (docEditor==null) return false;
    
    DocumentNode[] selection = docEditor.getSelectionModel().getSelection();
    for(int i = 0; i < selection.length; i++) {
      if (VisualMemberUtils.isTextBubble(selection[i])) {
        continue;
      }
      
      // The unwrapped child is written back into the selection array before the type check.
      if(selection[i] instanceof VisualScrollPane)
        selection[i] = ((VisualScrollPane)selection[i]).getChildAt(0);
      
      if(selection[i] instanceof VisualTextBox) {
        String text = ((VisualTextBox) selection[i]).getText();
        boolean substance = false;
        // The scan stops at the first non-whitespace character, so " a" counts as substance while
        // "  \n" does not.
        for (int j = 0; j < text.length() && !substance; j++) {
          if (!Character.isWhitespace(text.charAt(j))) substance = true;
        }
        if (!substance) return false;
      }
    }

    return true;
  }
  
  protected void updateMenuItemState() {
    try {
      // If the check throws, the item keeps its previous enabled state.
      convertToShape.setEnabled(isConvertible());
    } catch (Exception e) {}
  }

  public void updateObjectMenu(JMenu objectMenu) {
    updateMenuItemState();
    // The same JMenuItem instance is added on every call.
    objectMenu.add(convertToShape);
  }
  String menuItemKey;
  public void updateEditorLocale(Locale l) {
    // The label is reloaded through Strings.Get with the key stored at construction.
    convertToShape.setText(Strings.Get(menuItemKey));
  }

  public boolean acceptsObject(DocumentNode obj) {
    return VisualMemberUtils.isTextOrTextBubble(obj);
  }


  public JComponent[][] getComponents() {
    // The editor returns a single, empty row of components.
    return new JComponent[][] {
      new JComponent[0],
    };
  }

  public void updateComponents() {
    // no components to update
  }
  /**
   * This listener reacts to every performed action, not just ConvertTextToShapeAction, so the menu
   * item's state tracks any document change.
   */
  ActionManagerListener actionListener=new ActionManagerListener() {
    public void actionPerformed(ActionManagerEvent e) {
      updateMenuItemState();
    }
  };

  public VisualTextBoxEditor(ApplicationFrame f) {
    // Uses the default label key for the menu item.
    this(f,"TextBoxEditorConvertToShapeMenu");
  }

  public VisualTextBoxEditor(ApplicationFrame f,String menuItemKey) {
    super(f);
    
    convertToShape.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        convertToShape();
      }
    });
    this.menuItemKey = menuItemKey;
    // The listener is registered only after menuItemKey is set.
    getDocumentManager().addActionListener(actionListener);
    convertToShape.setText(Strings.Get(menuItemKey));
  }
  
}
