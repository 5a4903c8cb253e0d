/*
 * Edits the page transition of visual canvases. Reads come from the leading selection; writes are
 * SetValueAction objects on four named properties, performed through the document's action
 * manager. The two setPageTransition overloads bundle activation, transition key, option key and,
 * in one overload, duration into a single CombinedAction. createUpdateModel watches the same four
 * property names, so those strings must stay identical between the setters and the model.
 * Durations are in seconds at this editor's double-valued surface, while the stored value is read
 * back as milliseconds.
 */
package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.library.ResourceObject;
import com.t4l.transition.PageTransition;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionLibraryObject;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.SetValueAction;

/**
  * Base class for editors of a canvas's page transition.
  */
public abstract class TransitionEditor extends Editor {
  
  /**
    * Creates a new editor in the spot specified.
    */
  public TransitionEditor(ApplicationFrame appFrame) {
    super(appFrame);
  }
  
  /**
    * Returns true if it wouldn't be weird to call setValue on the selections. 
    */
  public boolean acceptsSelection() { return acceptsAllInSelection(true); }
  
  /**
    * Returns true if it wouldn't be weird to call setValue on the specified object. 
    */
  public boolean acceptsObject(DocumentNode obj) {
    // Only canvases carry a page transition, so every other node type is rejected.
    if (obj instanceof VisualCanvas) return true;
    return false;
  }
  
  protected boolean isTransitionActive() {
    // Only the leading selection is consulted; any other selected canvases are ignored.
    DocumentNode selection = getSelectionModel().getLeadingSelection();
    if (!(selection instanceof VisualCanvas)) return false;
    
    VisualCanvas selectedCanvas = (VisualCanvas) selection;
    
    return selectedCanvas.isPageTransitionActive();
  }
  
  protected Transition getTransition() {
    DocumentNode selection = getSelectionModel().getLeadingSelection();
    if (!(selection instanceof VisualCanvas)) return null;
    
    VisualCanvas selectedCanvas = (VisualCanvas) selection;
    
    // An inactive transition is reported as null, the same result as when no canvas is selected.
    if (selectedCanvas.isPageTransitionActive())
      return selectedCanvas.getPageTransition();
    else
      return null;
    }
  
  protected TransitionOption getTransitionOption() {
    DocumentNode selection = getSelectionModel().getLeadingSelection();
    if (!(selection instanceof VisualCanvas)) return null;
    
    VisualCanvas selectedCanvas = (VisualCanvas) selection;
    // Unlike getTransition, the option is returned even when the transition is inactive.
    return selectedCanvas.getPageTransitionOption();
  }
  
  protected double getTransitionDuration() {
    // Get the page transition duration from the leading
    // selection, if it is a visual canvas:
    
    DocumentNode selection = getSelectionModel().getLeadingSelection();
    if (!(selection instanceof VisualCanvas)) return 0.0;
    
    VisualCanvas selectedCanvas = (VisualCanvas) selection;
    // The stored integer is in milliseconds; for example, 1500 becomes 1.5 seconds.
    return (double) selectedCanvas.getPageTransitionDuration() / 1000.0; // convert milliseconds to seconds
  }
  
  public void setPageTransitionDuration(double duration) {
    DocumentEditor docEditor = getDocumentEditor();
    if (docEditor == null) return;
    
    try {
      // The cast truncates toward zero, so 2.75 s gives 2750 ms and 0.0005 s gives 0. Values
      // beyond the int range saturate at Integer.MAX_VALUE or MIN_VALUE.
      int durationValue = (int) (duration * 1000.0); // set duration in milliseconds
      // This constructor form passes the current selection explicitly as the objects to change.
      Action action = new SetValueAction(
        docEditor.getActionManager().newActionContext(),
        docEditor.getSelectionModel().getSelection(),
        "page transition duration",
        new Integer(durationValue),
        null
      );
      
      docEditor.getActionManager().perform(action);
    }
    catch(LockedException e) {
      e.printStackTrace();
    }
  }
  
  public void setPageTransitionOption(TransitionOption option) {
    DocumentEditor docEditor = getDocumentEditor();
    if (docEditor == null) return;
    
    try {
      // The option object itself is passed as the value, and a null option is passed through as
      // given.
      Action action = new SetValueAction(
        docEditor.getActionManager().newActionContext(),
        "page transition option",
        option,
        null
      );
      
      docEditor.getActionManager().perform(action);
    }
    catch(LockedException e) {
      e.printStackTrace();
    }
  }
  
  public void setPageTransition(Transition transition, TransitionOption option) {
    // A null transition is rejected before anything is performed.
    if (transition == null) throw new NullPointerException(); // use setTransitionActive(false) instead
    DocumentEditor docEditor = getDocumentEditor();
    if (docEditor == null) return;
    
    try {
      // A missing option falls back to the transition's default. If that default is also null, the
      // option key stays null.
      if (option == null) option = transition.getDefaultOption();
      String transitionKey = (transition == null) ? null : transition.getKey();
      String optionKey = (option == null) ? null : option.getKey();
      
      // Each of the three sub-actions gets its own fresh context, plus one more for the combined
      // action. They are ordered active flag, transition key, option key.
      CombinedAction action = new CombinedAction(
        docEditor.getActionManager().newActionContext(),
        new SetValueAction(
          docEditor.getActionManager().newActionContext(),
          "page transition active",
          Boolean.valueOf(true),
          null
        ),
        new SetValueAction(
          docEditor.getActionManager().newActionContext(),
          "page transition",
          transitionKey,
          null
        ),
        new SetValueAction(
          docEditor.getActionManager().newActionContext(),
          "page transition option",
          optionKey,
          null
        )
      );
      
      docEditor.getActionManager().perform(action);
    }
    catch(LockedException e) {
      e.printStackTrace();
    }
  }
  
  public void setPageTransition(Transition transition, TransitionOption option, int duration) {
    if (transition == null) throw new NullPointerException(); // use setTransitionActive(false) instead
    DocumentEditor docEditor = getDocumentEditor();
    if (docEditor == null) return;
    
    try {
      if (option == null) option = transition.getDefaultOption();
      // A zero or negative duration is replaced with PageTransition's default. Unlike
      // setPageTransitionDuration, the int is stored as given, with no seconds-to-milliseconds
      // conversion.
      if (duration <= 0) duration = PageTransition.getDefaultDuration();
      String transitionKey = (transition == null) ? null : transition.getKey();
      String optionKey = (option == null) ? null : option.getKey();
      
      CombinedAction action = new CombinedAction(
        docEditor.getActionManager().newActionContext(),
        new SetValueAction(
          docEditor.getActionManager().newActionContext(),
          "page transition active",
          Boolean.valueOf(true),
          null
        ),
        new SetValueAction(
          docEditor.getActionManager().newActionContext(),
          "page transition",
          transitionKey,
          null
        ),
        new SetValueAction(
          docEditor.getActionManager().newActionContext(),
          "page transition option",
          optionKey,
          null
        ),
        new SetValueAction(
          docEditor.getActionManager().newActionContext(),
          docEditor.getSelectionModel().getSelection(),
          "page transition duration",
          new Integer(duration),
          null
        )
        
      );
      
      docEditor.getActionManager().perform(action);
    }
    catch(LockedException e) {
      e.printStackTrace();
    }
  }
  
  /**
    * Activates or deactivates the page transition.
    */
  public void setTransitionActive(boolean b) {
    DocumentEditor docEditor = getDocumentEditor();
    if (docEditor == null) return;
    
    try {
      // Only the active flag is written; the stored transition and option values are left as they
      // are.
      Action action = new SetValueAction(
        docEditor.getActionManager().newActionContext(),
        "page transition active",
        Boolean.valueOf(b),
        null
      );
      
      docEditor.getActionManager().perform(action);
    }
    catch(LockedException e) {
      e.printStackTrace();
    }
  }
  
  public UpdateModel createUpdateModel() {
    // Each name here must match a setter's property string exactly for the editor to refresh after
    // that change.
    return new DefaultUpdateModel(this, new String[] {
      "page transition",
      "page transition active",
      "page transition duration",
      "page transition option",
    });
  }
  
  
  protected ResourceObject[] getAvailableTransitions() {
    // A new library folder is created on every call, and all of its children are listed with null
    // arguments.
    TransitionLibraryObject.Folder transLibFolder = new TransitionLibraryObject.Folder();
    return transLibFolder.listChildren(null, null);
  }
  
}
