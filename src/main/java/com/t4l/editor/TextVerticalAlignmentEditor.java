/*
 * Lets the user change the vertical text alignment of the selected text boxes. It also reaches
 * through scroll panes and button groups to the text box inside them. getTextBox maps each
 * selected node to its text box, and getTextBoxes gathers those boxes without duplicates.
 * setVerticalTextAlignment wraps the boxes in one TextVerticalAlignmentAction and performs it
 * through the document's action manager. The constructor's listener and createUpdateModel both key
 * on TextVerticalAlignmentAction, so the components refresh after such an action.
 * getVerticalTextAlignment supplies the value to display.
 */
package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.TextVerticalAlignmentAction;

import javax.swing.SwingConstants;

public abstract class TextVerticalAlignmentEditor extends Editor {

  public TextVerticalAlignmentEditor(ApplicationFrame<?> f) {
    super(f);
    // Refreshes this editor's components after every performed TextVerticalAlignmentAction,
    // whatever started it.
    getDocumentManager().addActionListener(new ActionManagerListener() {
      public void actionPerformed(ActionManagerEvent e) {
        if (e.getSourceAction() instanceof TextVerticalAlignmentAction) {
          updateComponents();
        }
      }
    });
  }
  
  /**
    * Returns true if it wouldn't be weird to call setVerticalTextAlignment on the selection. 
    */
  public boolean acceptsSelection() {
    return acceptsAllInSelection(true);
  }
  
  /**
    * Returns true if it wouldn't be weird to call setVerticalTextAlignment on the specified object. 
    */
  public boolean acceptsObject(DocumentNode obj) {
    // The node is first mapped to its text box or null, so a button group holding a text box, or a
    // scroll pane wrapping one, is also accepted.
    obj = getTextBox(obj);
    if (obj instanceof VisualTextBox) return true;
    return false;
  }
  
  protected VisualTextBox getTextBox(Object obj) {
    if (obj instanceof VisualGroup) {
      VisualGroup vg = (VisualGroup) obj;
      
      if (vg.isButton()) {
        // Select the text box if the button has a text box in it:
    
        for (int i = vg.getChildCount() - 1; i >= 0; i--) {
          VisualMember m = (VisualMember) vg.getChildAt(i);
          
          // A scroll pane is unwrapped one level only: its first child is the candidate.
          if (m instanceof VisualScrollPane) m = (VisualMember) m.getChildAt(0);
          if (m instanceof VisualTextBox) return (VisualTextBox) m;
        }
      }
    }
    
    // Groups that are not buttons, or buttons without a text box, fall through here and end as
    // null.
    if (obj instanceof VisualScrollPane) obj = ((VisualScrollPane) obj).getChildAt(0);
    if (obj instanceof VisualTextBox) return (VisualTextBox) obj;
    return null;
  }
  
  public VisualTextBox[] getTextBoxes() {
    // The selection array is overwritten slot by slot with the mapped text box, or with null.
    Object[] obj = getSelectionModel().getSelection();
    
    int ctr = 0;
    for (int i = 0; i < obj.length; i++) {
      obj[i] = getTextBox(obj[i]);
      // A later entry that maps to the same box as an earlier one is nulled. For example, [scroll
      // pane around T, T] becomes [T, T], then [T, null], so ctr is 1.
      for (int j = 0; j < i; j++) {
        if (obj[i] == obj[j]) obj[i] = null;
      }
      if (obj[i] != null) ctr++;
    }
    
    VisualTextBox tb[] = new VisualTextBox[ctr];
    ctr = 0;
    // The second pass compacts the non-null boxes, keeping their selection order.
    for (int i = 0; i < obj.length; i++) {
      if (obj[i] != null) tb[ctr++] = (VisualTextBox) obj[i];
    }
    
    return tb;
  }
  
  public void setVerticalTextAlignment(int alignment) {
    VisualTextBox[] tb = getTextBoxes();
    // With no text boxes in the selection, no action is created or performed.
    if (tb.length == 0) return;
    
    DocumentEditor docEditor = getDocumentEditor();
    if (docEditor == null) return;
    
    try {
      Action.InitiatingActionContext actionContext = docEditor.getActionManager().newActionContext();
      TextVerticalAlignmentAction action = new TextVerticalAlignmentAction(actionContext, tb, alignment);
      
      // The selection recorded for after the action equals the one before it, so performing the
      // action keeps the current selection.
      action.setSelectionAfterAction(action.getSelectionBeforeAction(actionContext));
      docEditor.getActionManager().perform(action);
    }
    catch(Exception e) {
      // Any failure is only printed; nothing is rethrown and the caller gets no signal.
      e.printStackTrace();
    }
  }
  
  public UpdateModel createUpdateModel() {
    return new DefaultUpdateModel(this, new Class[] {
      TextVerticalAlignmentAction.class,
    });
  }
  
  public int getVerticalTextAlignment() {
    // The leading selection's box takes priority; otherwise the first box from the deduplicated
    // selection is used.
    Object obj = getSelectionModel().getLeadingSelection();
    obj = getTextBox(obj);
    
    if (obj == null) {
      Object[] t = getTextBoxes();
      if (t.length > 0) obj = t[0];
    }
    // With no text box at all, top is returned as the default alignment.
    if (obj == null) return SwingConstants.TOP;
    
    return ((VisualTextBox) obj).getVerticalAlignment();
  }
}
