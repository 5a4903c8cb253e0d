package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.awt.DropShadowState;
import com.t4l.awt.HasDropShadow;
import com.t4l.awt.action.SetShadowAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualScrollPane;

import java.awt.Color;
import java.util.Vector;

/**
 * The abstract base for editors that have an effect on
 * drop shadows in a document. We track the most recent shadow via
 * the document's key-value data, so that changes to the shadow are not
 * associated with an Object, but only with the name of the Object's class. 
 */
public abstract class ShadowEditor extends Editor {

  /**
   * The complete list of object types that get shadows. The list grows
   * each time recordShadow() is called.
   */
  private Vector registeredTypes;

  /**
   * Only SetShadowActions trigger a refresh of the controls.
   */
  public ShadowEditor(ApplicationFrame<?> appFrame) {
    super(appFrame);

    // Listen for SetShadowActions, on which we want to update our components
    getDocumentManager().addActionListener(new ActionManagerListener() {        
      public void actionPerformed(ActionManagerEvent e) {
        if (e.getSourceAction() instanceof SetShadowAction)
          updateComponents();        
      }
    }); 

  }

  public boolean acceptsSelection() {
      return acceptsAllInSelection(false);
  }

  public boolean acceptsObject(DocumentNode obj) {
    return obj instanceof HasDropShadow;
  }

  /**
   * Record the drop shadow that should be assigned and maintained for
   * the object's class. If the object is null, then clear the recorded shadow
   * for all registered classes.
   * <p>
   * This method should be called EXTERNALLY whenever a shadow change takes place
   * outside of Shadow Actions or the ShadowEditor.
   */
  public void recordShadow(Object obj) {
    // Created lazily. Types are only added and never removed, so clearing with null reaches every
    // class ever recorded.
    if (registeredTypes == null) registeredTypes = new Vector();

    String key = null;
    if (obj != null) {
      // The key is the class name, so every object of the same class shares one stored shadow,
      // stored as "shadow." + class name.
      key = obj.getClass().getName();
      if (!registeredTypes.contains(key))
        registeredTypes.add(key);
    }

    DocumentEditor docEditor = getDocumentEditor();
    if (docEditor == null) return;

    // A null obj fails instanceof and takes the clearing branch. A non-null object without a
    // shadow sets nothing, but its type is still registered above and its children are still
    // visited below.
    if (obj instanceof HasDropShadow) {
      docEditor.set("shadow."+key, new DropShadowState((HasDropShadow) obj));
    } else if (obj == null && docEditor != null) {
        for (int i = 0; i < registeredTypes.size(); i++) {
          key = (String) registeredTypes.get(i);
          docEditor.set("shadow."+key, null);
        }
    }

    // Recurses into children so that each nested type also gets its shadow recorded. When clearing
    // with null, nothing recurses.
    if (obj instanceof DocumentNode) {
      DocumentNode node = (DocumentNode) obj;
      int childCount = node.getChildCount();
      for (int i = 0; i < childCount; i++) {
        recordShadow(node.getChildAt(i));
      }
    }
  }

  /**
   * Prefers the leading selection. A scroll pane is swapped for its first child, because the child
   * carries the shadow. Otherwise it falls back to the first shadowed node in the selection, or
   * null.
   */
  public DocumentNode getShadowObject() {
    DocumentNode obj = selectionModel.getLeadingSelection();
    if (obj instanceof VisualScrollPane) obj = ((VisualScrollPane) obj).getChildAt(0);
    if (obj instanceof HasDropShadow) return obj;
    
    DocumentNode[] nodes = selectionModel.getSelection();
    for (int i = 0; i < nodes.length; i++) {
      if (nodes[i] instanceof HasDropShadow) return nodes[i];
    }
    
    return null;
  }
  
  public DocumentNode[] getShadowObjects() {
    // Replaces scroll panes with their first child inside the array that getSelection returned.
    // Only the shadow-capable nodes are then kept.
    DocumentNode[] nodes = selectionModel.getSelection();
    for (int i = 0; i < nodes.length; i++) {
      if (nodes[i] instanceof VisualScrollPane) nodes[i] = nodes[i].getChildAt(0);
    }
    return DocumentNodeUtils.isolateInstancesOf(nodes, HasDropShadow.class);
  }
  
  public boolean isShadowActive() {
    HasDropShadow hds = (HasDropShadow) getShadowObject();
    if (hds == null) return false;
    return hds.isShadowActive();
  }
  
  /**
   * True when the document of the shadow object holds any "shadow angle" value. In that case the
   * single-property setters below rewrite the whole shadow through setShadow.
   */
  public boolean isGlobal() {
    HasDropShadow hds = (HasDropShadow) getShadowObject();
    if (hds instanceof DocumentNode) {
      Document root = ((DocumentNode) hds).getDocument();
      if (root.getValue("shadow angle") != null)
        return true;
    }
    return false;
  }
  
  public Color getShadowColor() {
    HasDropShadow hds = (HasDropShadow) getShadowObject();
    // With nothing selected, the getters return defaults: gray, alpha 1.0, diffusion 0.5, offset
    // 0.5 and angle 0.
    if (hds == null) return Color.gray;
    return hds.getShadowColor();
  }
  public float getShadowAlpha() {
    HasDropShadow hds = (HasDropShadow) getShadowObject();
    if (hds == null) return 1.0f;
    return hds.getShadowAlpha();
  }

  /** Get the diffusion of the drop shadow (0.0-1+). A higher diffusion means more blur. */
  public float getShadowDiffusion() {
    HasDropShadow hds = (HasDropShadow) getShadowObject();
    if (hds == null) return 0.5f;
    return hds.getShadowDiffusion();
  }
  
  /** Get the displacement (offset) of the drop shadow. */
  public float getShadowOffset() {
    HasDropShadow hds = (HasDropShadow) getShadowObject();
    if (hds == null) return 0.5f;
    return hds.getShadowOffset();
  }
  
  /** Get the angle of the drop shadow. */
  public float getShadowTheta() {
    HasDropShadow hds = (HasDropShadow) getShadowObject();
    if (hds == null) return 0;
    return hds.getShadowTheta();
  }
  
  
  public UpdateModel createUpdateModel() {
    return new DefaultUpdateModel(this, new Class[] { SetShadowAction.class } );
  }

  //---------------------------- Convenience methods ----------------------------

  public void setShadowActive(boolean active, Object eventKey) {
    // Unlike the other setters, this has no check for an empty selection or a missing document
    // editor.
    DocumentEditor docEditor = getDocumentEditor();
    try {
       DocumentNode[] obj = getShadowObjects();
        Action.InitiatingActionContext actionContext = docEditor.getActionManager().newActionContext();
        SetShadowAction action = new SetShadowAction(actionContext, obj, active, eventKey);
        // Keeps the selection unchanged after the action, including on undo and redo.
        action.setSelectionAfterAction(action.getSelectionBeforeAction(actionContext));
        docEditor.getActionManager().perform(action);
      
    } catch (LockedException e) { }
  }
  
  public void setShadowColor(Color color, Object eventKey) {
    if (isGlobal()) {
      // In the global case the other shadow properties are re-read from the current object and
      // sent with the new color, which also forces the shadow active.
      setShadow(true, true, getShadowAlpha(), getShadowDiffusion(), color, getShadowTheta(), getShadowOffset(), eventKey);
      return;
    }
    DocumentEditor docEditor = getDocumentEditor();
    DocumentNode hds = getShadowObject();
    // Throws when no shadow-capable object is selected, but only on the non-global path.
    if (hds == null) throw new RuntimeException("No shadowed object is in the current selection.");
    try {
        DocumentNode[] obj = getShadowObjects();
      Action.InitiatingActionContext actionContext = docEditor.getActionManager().newActionContext();
      SetShadowAction action = new SetShadowAction(actionContext, obj, color, eventKey);
      action.setSelectionAfterAction(action.getSelectionBeforeAction(actionContext));
      docEditor.getActionManager().perform(action);
    } catch (LockedException e) { }
  }
  
  /** Change the alpha of the drop shadow [0.0, 1.0].
   * 1.0 means opaque, the default state. */
  public void setShadowAlpha(float alpha, Object eventKey) {
    if (isGlobal()) {
      setShadow(true, true, alpha, getShadowDiffusion(), getShadowColor(), getShadowTheta(), getShadowOffset(), eventKey);
      return;
    }
    DocumentEditor docEditor = getDocumentEditor();
    DocumentNode hds = getShadowObject();
    if (hds == null) throw new RuntimeException("No shadowed object is in the current selection.");
    try {
    
      DocumentNode[] obj = getShadowObjects();
      Action.InitiatingActionContext actionContext = docEditor.getActionManager().newActionContext();
      // 2 selects the transparency property
      SetShadowAction action = new SetShadowAction(actionContext,obj, alpha, 2, eventKey);
      action.setSelectionAfterAction(action.getSelectionBeforeAction(actionContext));
      docEditor.getActionManager().perform(action);
    
    } catch (LockedException e) { }
  }

  /** Change the diffusion of the shadow. Higher diffusion means more blur. */
  public void setShadowDiffusion(float diffusion, Object eventKey) {
    if (isGlobal()) {
      setShadow(true, true, getShadowAlpha(), diffusion, getShadowColor(), getShadowTheta(), getShadowOffset(), eventKey);
      return;
    }
    DocumentEditor docEditor = getDocumentEditor();
    DocumentNode hds = getShadowObject();
    if (hds == null) throw new RuntimeException("No shadowed object is in the current selection.");
    try {
    
      DocumentNode[] obj = getShadowObjects();
      Action.InitiatingActionContext actionContext = docEditor.getActionManager().newActionContext();
      // 1 selects the diffusion property
      SetShadowAction action = new SetShadowAction(actionContext,obj, diffusion, 1, eventKey);
      action.setSelectionAfterAction(action.getSelectionBeforeAction(actionContext));
      docEditor.getActionManager().perform(action);
    
    } catch (LockedException e) { }
  }

  /** Change the offset and angle of the shadow. */
  public void setShadowPosition(float offset, float angle, Object eventKey) {
    if (isGlobal()) {
      setShadow(true, true, getShadowAlpha(), getShadowDiffusion(), getShadowColor(), angle, offset, eventKey);
      return;
    }
    
    DocumentEditor docEditor = getDocumentEditor();
    DocumentNode hds = getShadowObject();
    if (hds == null) throw new RuntimeException("No shadowed object is in the current selection.");
    try {

      DocumentNode[] obj = getShadowObjects();
      Action.InitiatingActionContext actionContext = docEditor.getActionManager().newActionContext();
      SetShadowAction action = new SetShadowAction(actionContext,obj, offset, angle, eventKey);
      action.setSelectionAfterAction(action.getSelectionBeforeAction(actionContext));
      docEditor.getActionManager().perform(action);
    
    } catch (LockedException e) { }
  }
  
  /**
   * Sets every property in one action. The global flag chooses document-wide rather than
   * per-object storage.
   */
  public void setShadow(boolean global, boolean active, float transparency, float diffusion, Color color, float angle, float displacement, Object eventKey) {
    DocumentEditor docEditor = getDocumentEditor();
    DocumentNode hds = getShadowObject();
    if (hds == null) throw new RuntimeException("No shadowed object is in the current selection.");
    try {
      DocumentNode[] obj = getShadowObjects();
      Action.InitiatingActionContext actionContext = docEditor.getActionManager().newActionContext();
      SetShadowAction action = new SetShadowAction(actionContext, obj, global, active, transparency, diffusion, color, angle, displacement, eventKey);
      action.setSelectionAfterAction(action.getSelectionBeforeAction(actionContext));
      docEditor.getActionManager().perform(action);
    
    } catch (LockedException e) { }
  }
}
