package com.t4l.editor;

import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.awt.HasTransparency;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.action.SetTransparencyAction;

import java.util.Vector;

/**
  * Base class for editors of the transparency (0-1) of objects in a document.
  */
  
public abstract class TransparencyEditor extends Editor {
  
  /**
   * Applies the value to the whole current selection.
   */
  public void setTransparency(float newTransparency,Object eventKey) {
    DocumentEditor docEditor = getDocumentEditor();
    setTransparency(docEditor,selectionModel.getSelection(),newTransparency,eventKey);
  }
  
  /**
    * Changes the transparency of the designated objects using a SetTransparencyAction.
    * @param docEditor the editor
    * @param objects the objects to change
    * @param newTransparency the new transparency of the selection
    * @param eventKey the key passed on to the SetTransparencyAction
    */
  public static void setTransparency(DocumentEditor docEditor,DocumentNode[] objects,float newTransparency,Object eventKey) {
    if (docEditor==null) return;
    
    try {
      SetTransparencyAction action=new SetTransparencyAction(docEditor.getActionManager().newActionContext(),objects,newTransparency,eventKey);
      docEditor.getActionManager().perform(action);
    } catch (LockedException e) {
      // locked objects are left unchanged
    }
  }
  
  /**
    * Returns a DefaultUpdateModel that follows SetTransparencyAction.
    */
  public UpdateModel createUpdateModel() {
    return new DefaultUpdateModel(this, new Class[] {
      SetTransparencyAction.class,
    });
  }
  
  
  public float getTransparency() {
    Object obj = selectionModel.getLeadingSelection();
    
    // The leading selection wins; otherwise the first selected object with transparency is used,
    // and fully opaque 1.0 is the default.
    if (obj instanceof HasTransparency) return ((HasTransparency) obj).getAlpha();
    
    Object t[] = selectionModel.getSelection();
    for (int i = 0; i < t.length; i++)
      if (t[i] instanceof HasTransparency) return ((HasTransparency) t[i]).getAlpha();
    
    return 1.0f;
  }
  
  public TransparencyEditor(ApplicationFrame appFrame) {
    super(appFrame);
    
    getDocumentManager().addActionListener(new ActionManagerListener() {
      public void actionPerformed(ActionManagerEvent e) {
        if (e.getSourceAction() instanceof SetTransparencyAction) {
          // After a transparency change, the leading selection's opacity is recorded again so the
          // stored values stay current.
          updateComponents();
          recordOpacity(selectionModel.getLeadingSelection());
        }
      }
    });
    selectionModel.addChangeListener(new SelectionListener() {
      public void selectionChanged(SelectionModel selectionModel,DocumentNode[] oldSelection,DocumentNode[] newSelection) {
        // Records each selected object, then the leading selection last, so its values are written
        // last.
        Object obj[] = TransparencyEditor.this.selectionModel.getSelection();
        for (int i = 0; i < obj.length; i++) recordOpacity(obj[i]);
        recordOpacity(TransparencyEditor.this.selectionModel.getLeadingSelection());
      }
    });
  }
  
  private Vector registeredTypes;
  /**
   * Stores each object's alpha under "opacity." plus its class name, and recurses into child
   * nodes.
   */
  public void recordOpacity(Object obj) {
    recordOpacity(obj, true);
  }

  private void recordOpacity(Object obj, boolean clearIfOpaque) {
    if (registeredTypes == null) registeredTypes = new Vector();
    
    String key = null;

    if (obj != null) {
      key = obj.getClass().getName();
      // Class names are kept so that, for objects without transparency, the value of every seen
      // type can be cleared.
      if (registeredTypes.contains(key) == false )registeredTypes.add(key);
    }
    
    DocumentEditor docEditor = getDocumentEditor();
    if (docEditor == null) return;
    
    // A directly recorded object with no transparency, including null, clears the stored opacity
    // of all recorded types.
    if (obj instanceof HasTransparency)
      docEditor.set("opacity." + key, new Float(((HasTransparency)obj).getAlpha()));
    else if (clearIfOpaque)
      for (int i = 0; i<registeredTypes.size(); i++) {
        key = (String)registeredTypes.get(i);
        docEditor.set("opacity." + key, null);
      }
      
    if (obj instanceof DocumentNode) {
      int count = 0;
      DocumentNode node = (DocumentNode)obj;
      
      count = node.getChildCount();
      for (int i = 0; i<count; i++) recordOpacity(node.getChildAt(i), false);
    }
  }


  /**
    * Returns true if it wouldn't be weird to perform a SetTransparencyAction on this selection.
    */
  public boolean acceptsSelection() {
    // Passes false where the text and transition editors pass true.
    return acceptsAllInSelection(false);
  }
  
  public boolean acceptsObject(DocumentNode obj) {
    return (obj instanceof HasTransparency);
  }
  
}
