/*
 * Provides the cropping editor for images and clip-art groups, applying crops as SetClipAction
 * instances through the current document editor's action manager. A CropModeListener follows the
 * visual canvas panel of whichever document editor is current. While that panel is in cropping
 * mode, it holds locks on properties of the selected nodes, and it gives them back when the mode
 * or the panel changes. setDefaultCropping and setCropping(Rectangle2D, Object) change the clip of
 * the member found by getMember, and setCropping(boolean) switches the panel into or out of
 * cropping mode.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.Polygon2D;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.action.SetClipAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Random;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

abstract public class CropImageEditor extends Editor {

  /**
   * Holds at most one batch of locks at a time. The lock key, the locked properties and the editor
   * that acquired them are kept together, so that a release goes to the same action manager even
   * after the panel has changed.
   */
  private static class CropModeListener {
    /**
     * Reacts to every property change on the panel, not only to mode changes, so each event
     * releases the current locks and, if the panel is still cropping, takes new ones for the
     * current selection.
     */
    PropertyChangeListener listener = new PropertyChangeListener(){
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        updateLockBasedOnMode();
      }
    };
    VisualCanvasPanel vcp = null;
    /**
     * Passing the same panel again returns at once, so no locks are released or taken. Otherwise
     * the listener moves from the old panel to the new one, and the lock state is rebuilt for the
     * new panel, or simply released when the new panel is null.
     */
    void setVCP(VisualCanvasPanel vcp) {
      if (this.vcp == vcp)
        return;
      if (this.vcp != null) {
        this.vcp.removePropertyChangeListener(listener);
      }
      this.vcp = vcp;
      if (vcp != null){
        vcp.addPropertyChangeListener(listener);
      }
      updateLockBasedOnMode();
    }
    Long existingLock = null;
    Collection<? extends Lock> existingLockNodes = null;
    DocumentEditor existingLockEditor = null;
    Random random = new Random();
    /**
     * Releasing first means re-entering cropping mode always swaps the old locks for new ones
     * under a fresh key. With no panel, nothing stays locked.
     */
    void updateLockBasedOnMode() {
      if (existingLock != null){
        existingLockEditor.getActionManager().releaseLocks(
          existingLock, existingLockNodes);
        existingLock = null;
        existingLockNodes = null;
        existingLockEditor = null;
      }
      if (vcp == null) return;
      DocumentEditor docEditor = vcp.getDocumentEditor();
      ScrollablePreview.WorkspaceMode mode = vcp.getMode();
      boolean cropMode =
        VisualCanvasPanel.CROPPING_MODE.equals(mode) ;
      DocumentNode[] selection = docEditor.getSelectionModel().getSelection();
      Collection<? extends Lock> eventLocks = DocumentNodeLock.lockProperties(selection);
      if (cropMode) {
        // A random key identifies this acquisition, and the same key is handed back to
        // releaseLocks.
        existingLock = new Long(random.nextLong());
        docEditor.getActionManager().acquireLocks(existingLock, eventLocks);
        existingLockNodes = eventLocks;
        existingLockEditor = docEditor;
      } else {
        existingLock = null;
        existingLockNodes = null;
      }
    }
  }
  CropModeListener cropModeListener = new CropModeListener();

  public CropImageEditor(ApplicationFrame _frame) {
    super(_frame);
    // Each change in the document manager points the listener at the current editor's panel; the
    // direct call below covers the document that is already open at construction.
    _frame.getDocumentManager().addChangeListener(new ChangeListener(){
      @Override
      public void stateChanged(ChangeEvent e) {
        installListenersOnDocEditor();
      }
    });
    installListenersOnDocEditor();
  }

  private void installListenersOnDocEditor() {
    DocumentEditor docEditor = getDocumentEditor();
    if (docEditor == null)
      cropModeListener.setVCP(null);
    else {
      VisualCanvasPanel vcp = docEditor.getVisualCanvasPanel();
      cropModeListener.setVCP(vcp);
    }
  }

  @Override
  public boolean acceptsObject(DocumentNode obj) {
    if (obj instanceof VisualGroup){
      if (((VisualGroup)obj).isButton())
        return false;
      if (!((VisualGroup)obj).isClipArt())
        return false;
      if (VisualMemberUtils.isTextBubble(obj))
        return false;
    }
    return ((obj instanceof VisualImage) || (obj instanceof VisualGroup));
  }

  public VisualImage getLeadingImage() {
    // Returns null unless the leading selection is a VisualImage.
    Object lead = appFrame.getSelectionModel().getLeadingSelection();
    if (lead == null)
      return null;
    else if (lead instanceof VisualImage)
      return (VisualImage) lead;
    else
      return null;
  }

  @Override
  public boolean acceptsSelection() {
    // Only a single selected node qualifies; a null, empty or multi-node selection returns false.
    DocumentNode[] selection = getSelectionModel().getSelection();
    if ((selection == null) || (selection.length != 1))
      return false;
    return acceptsAllObjects(selection, true);
  }

  public boolean hasCropping() {
    VisualMember member = getMember();
    if (member == null)
      return false;
    return member.getClipping() != null;
  }

  public boolean isCropping() {
    VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
    if (vcp == null)
      return false;
    return vcp.getMode() == VisualCanvasPanel.CROPPING_MODE;
  }

  /**
   * Prefers the leading selection, then the first VisualMember in selection order, and otherwise
   * returns null.
   */
  private VisualMember getMember(){
    Object leading = appFrame.getSelectionModel().getLeadingSelection();
    if (leading instanceof VisualMember)
      return (VisualMember) leading;
    Object[] selection = appFrame.getSelectionModel().getSelection();
    for (int i = 0; i < selection.length; i++){
      if (selection[i] instanceof VisualMember)
        return (VisualMember) selection[i];
    }
    return null;
  }

  public void setDefaultCropping() {
    VisualMember theMember = getMember();
    // An existing clip is left untouched. For example, untransformed bounds of (0, 0, 100, 50)
    // become a crop of (20, 10, 60, 30).
    if (theMember.getClipping() == null) {
      Rectangle2D bounds = theMember.getUntransformedBounds();
      double x1 = bounds.getX();
      double y1 = bounds.getY();

      /*
       * Set the default cropping to the central rectangle spanning 60% of
       * the member's untransformed width and height.
       */
      bounds.setFrame(x1 + 0.2 * bounds.getWidth(), y1 + 0.2 * bounds
          .getHeight(), 0.6 * bounds.getWidth(), 0.6 * bounds.getHeight());
      setCropping(bounds, null);
    }
  }

  /**
   * Non-null bounds become a rectangular polygon that is set as the clip, carrying eventKey. Null
   * bounds build the other SetClipAction form, which has no polygon and no key. A LockedException
   * is printed and swallowed, so the clip stays as it was and the caller gets no signal.
   */
  public void setCropping(Rectangle2D bounds, Object eventKey) {
    Polygon2D polygon = null;

    VisualMember theMember = getMember();
    SetClipAction action = null;
    try {
      if (bounds != null) {
        polygon = new Polygon2D.Float();
        polygon.append(bounds);
        action = new SetClipAction(appFrame.getDocumentEditor()
            .getActionManager().newActionContext(), theMember, polygon, false,
            eventKey);
      } else {
        action = new SetClipAction(appFrame.getDocumentEditor()
            .getActionManager().newActionContext(), new Object[] { theMember },
            false);
      }

      appFrame.getDocumentEditor().getActionManager().perform(action);
    } catch (LockedException e) {
      e.printStackTrace();
    }
  }

  @Override
  public UpdateModel createUpdateModel() {
    // Registers SetClipAction as the action type handled by this editor's DefaultUpdateModel.
    return new DefaultUpdateModel(this, new Class[] { SetClipAction.class });
  }

  /**
   * Returns true only when the mode actually changes. With no panel, or when the panel is already
   * in the requested state, it returns false. Leaving cropping sets the default mode.
   */
  public boolean setCropping(boolean crop) {
    VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
    if (vcp == null)
      return false;
    ScrollablePreview.WorkspaceMode mode = vcp.getMode();
    if (mode == VisualCanvasPanel.CROPPING_MODE) {
      if (crop)
        return false;
      vcp.setMode(ScrollablePreview.DEFAULT_MODE);
      return true;
    }

    if (crop == false)
      return false;

    // crop is true and it's not in cropping mode
    vcp.setMode(VisualCanvasPanel.CROPPING_MODE);
    return true;
  }

}
