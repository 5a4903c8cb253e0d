/*
 * Reads and sets whether the vertical and horizontal scroll bars show for the current selection.
 * Setters build a ChangeScrollPaneAction over the whole selection and run it through the document
 * editor's action manager. The constructor's listener calls the abstract updateComponents after
 * each such action, so subclass controls can resync. Getters look only at the leading selection,
 * and a selected text box is mapped up to its parent scroll pane. acceptsSelection allows a
 * selection only if each leaf, or that leaf's parent, is a scroll pane.
 */
package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ChangeScrollPaneAction;

import javax.swing.JComponent;

public abstract class ScrollPaneEditor extends Editor {

  /**
   * The listener hears every action the document manager performs. It ignores all but
   * ChangeScrollPaneAction.
   */
  public ScrollPaneEditor(ApplicationFrame<?> appFrame) {
    super(appFrame);

    // Listen for ChangeScrollPaneActions
    getDocumentManager().addActionListener(new ActionManagerListener() {        
      public void actionPerformed(ActionManagerEvent e) {
        Object src = e.getSourceAction();
        if (src instanceof ChangeScrollPaneAction)
          updateComponents();        
      }
    });
  }
  /**
   * Ties this editor's updates to ChangeScrollPaneAction only.
   */
  public UpdateModel createUpdateModel() {
    return new DefaultUpdateModel(this, new Class[] { ChangeScrollPaneAction.class } );
  }

  //---------------------------- Convenience methods ----------------------------
  
  public void setVerticalScrollBarVisible(boolean visible) {
    DocumentEditor docEditor = getDocumentEditor();
    try {
      // Any failure, including a LockedException from building the action, is printed and
      // swallowed. The caller gets no signal, and the scroll bar stays as it was.
      Action action = getSetVerticalScrollBarVisibleAction(getDocumentEditor(), visible);
      docEditor.getActionManager().perform(action);
      
    } catch (Exception e) { e.printStackTrace(); }
  }
  
  /**
   * Returns null when there is no document editor. Otherwise the action targets every selected
   * node, not just the leading one. A LockedException from the constructor propagates to the
   * caller.
   */
  public static Action getSetVerticalScrollBarVisibleAction(DocumentEditor docEditor,
      boolean visible) throws LockedException {
    if (docEditor == null) return null;
    
    // 0 selects the vertical scroll bar
    ChangeScrollPaneAction action =
      new ChangeScrollPaneAction(
          docEditor.getActionManager().newActionContext(),
              docEditor.getSelectionModel().getSelection(),
              0,
              visible);
    return action;
  }
  
  public void setHorizontalScrollBarVisible(boolean visible) {
    DocumentEditor docEditor = getDocumentEditor();
    // Unlike the vertical setter, this builds the action inline. It returns quietly when no
    // document editor is open.
    if (docEditor == null) return;
    try {
      // 1 selects the horizontal scroll bar
      ChangeScrollPaneAction action =
        new ChangeScrollPaneAction(
            docEditor.getActionManager().newActionContext(),
                docEditor.getSelectionModel().getSelection(),
                1,
                visible);
      docEditor.getActionManager().perform(action);
      
    } catch (Exception e) { e.printStackTrace(); }
  }

  /**
   * Delegates to the static form using the current document editor.
   */
  public boolean isVerticalScrollBarVisible() {
    DocumentEditor docEditor = getDocumentEditor();
    return isVerticalScrollBarVisible(docEditor);
  }
  
  /**
   * Returns false when there is no document editor, or when the leading selection is neither a
   * scroll pane nor a text box whose parent is one.
   */
  public static boolean isVerticalScrollBarVisible(DocumentEditor docEditor) {
    if (docEditor == null) return false;
    
    SelectionModel model = docEditor.getSelectionModel();
    Object obj = model.getLeadingSelection();
    if (obj instanceof VisualTextBox)
      // This can happen when you select just the text inside the scrollpane, instead of the scrollpane itself.
      obj = ((VisualTextBox) obj).getParent();
    
    if (obj instanceof VisualScrollPane) {
      return ((VisualScrollPane) obj).isVerticalScrollBarVisible();
    }
    return false;
  }
  
  public boolean isHorizontalScrollBarVisible() {
    DocumentEditor docEditor = getDocumentEditor();
    return isHorizontalScrollBarVisible(docEditor);
  }
  
  public static boolean isHorizontalScrollBarVisible(DocumentEditor docEditor) {
    if (docEditor == null) return false;
    
    SelectionModel model = docEditor.getSelectionModel();
    // As in the vertical check, a selected text box is mapped to its parent here.
    Object obj = model.getLeadingSelection();
    if (obj instanceof VisualTextBox)
      // This can happen when you select just the text inside the scrollpane, instead of the scrollpane itself.
      obj = ((VisualTextBox) obj).getParent();
    if (obj instanceof VisualScrollPane) {
      return ((VisualScrollPane) obj).isHorizontalScrollBarVisible();
    }
    return false;
  }
  
  
  
  /**
   * A text box inside a scroll pane passes through its parent. An empty selection returns true
   * because the loop never runs. Each leaf object is cast to DocumentNode.
   */
  public boolean acceptsSelection() {
    Object[] obj = getSelectionModel().getLeafObjects();
    for (int i = 0; i < obj.length; i++) {
      DocumentNode node = (DocumentNode) obj[i];
      DocumentNode parent = node.getParent();
      boolean accepted = 
          (acceptsObject(node)
          || (parent != null && acceptsObject(parent)));
      if (!accepted) return false;
    }
    return true;
  }
  
  /**
   * Only VisualScrollPane instances are accepted. Their children count only through the parent
   * check in acceptsSelection.
   */
  public boolean acceptsObject(DocumentNode obj) {
    if (obj instanceof VisualScrollPane) {
      DocumentNode scrollPane = obj;
      return true;
    }
    return false;
  }

  /**
   * Subclasses supply their controls here and refresh them in updateComponents, which runs after
   * each scroll-pane change.
   */
  abstract public JComponent[][] getComponents();  
  public abstract void updateComponents();

}
