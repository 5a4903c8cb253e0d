/*
 * Base for undoable edits of an image's selection. The constructor fixes a selection ID. doWork
 * snapshots the image once, makes sure a selection with that ID exists and hands it to the
 * subclass's changeSelection, and undoWork restores the image from the snapshot. The same ID is
 * requested on every do and undo, so the selection node keeps one ID across the history.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualImage;

import java.io.File;
import java.util.Random;

/**
 * Superclass of image selection actions.
 *
 *
 */
abstract public class AbstractMarqueeSelectionAction extends AsynchronousAction {
  private static final long serialVersionUID = 1L;

  public AbstractMarqueeSelectionAction(
    InitiatingActionContext actionContext,
    VisualImage parentImage
  ) throws LockedException {
    super(actionContext, new DocumentNode[] {parentImage});
    // An existing selection's ID is reused; otherwise a random ID is chosen now so every later
    // doWork requests the same one.
    ImageSelection currentSelection = ImageSelection.getImageSelection(parentImage);
    if(currentSelection!=null) {
      imageSelectionID = currentSelection.getID();
    } else {
      imageSelectionID = new Random().nextLong();
    }
  }
  /**
   * Never merges with an earlier action, so each marquee change is its own undo step.
   */
  protected final boolean concatenateAfter(ActionContext context, Action earlierAction) {
    return false;
  }
  protected final void doWork(ActionContext context, TaskDescription taskDescription) throws Exception {
    VisualImage parentImage = (VisualImage)getChangedObjects(context)[0];
    // The snapshot is taken only on the first run, so a redo does not overwrite the state that
    // undo restores.
    if(originalFile==null) {
      originalFile = writeObject(parentImage, true);
    }
    ImageSelection is = ImageSelection.getImageSelection(parentImage);
    if(is==null) {
      is = new ImageSelection();
      is.requestID(imageSelectionID);
      parentImage.add(is);
    } else {
      is.requestID(imageSelectionID);
    }
    changeSelection(parentImage, is);
    // The selection becomes the selected node only when it has a shape; otherwise nothing is left
    // selected.
    if(is.hasShape()) {
      setSelectionAfterAction(new DocumentNode[] {is});
    } else {
      setSelectionAfterAction(new DocumentNode[0]);
    }
  }
  abstract protected void changeSelection(VisualImage parentImage, ImageSelection is);
  public final void undoWork(
    Action.ActionContext context,
    TaskDescription taskDescription
  ) {
    VisualImage vi = (VisualImage)getChangedObjects(context)[0];
    // The live image is overwritten from the snapshot rather than replaced, and any selection
    // restored with it is given the same ID again.
    VisualImage vi2 = (VisualImage)readObject(originalFile);
    vi.assign(vi2);
    ImageSelection selection = ImageSelection.getImageSelection(vi);
    if(selection!=null) {
      selection.requestID(imageSelectionID);
    }
  }
  
// private members ///////////////////////////////////////////////////////////////////////////////////

  /**
   * The ID requested for the image selection on every do and undo.
   */
  private final long imageSelectionID;
  /**
   * Transient, so the snapshot file reference is not serialized with the action.
   */
  private transient File originalFile;
};
