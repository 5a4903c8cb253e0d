package com.t4l.visual.text;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.geom.RectangularTransform;
import com.t4l.geom.SerializableRectangle2D;
import com.t4l.ib.pixie.editors.PixieStudentNameEditor;
import com.t4l.io.SerializableFile;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualTextBubble;
import com.t4l.visual.controls.VisualTransformHandles;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * PixieTextRules implement editing rules specific to Pixie.
 */
public class PixieTextRules extends BasicRules
{

  /**
   * This is an undoable action that turns an edited box back into a label, either by resetting an
   * empty box or by collapsing its height to fit the text.
   */
  public static class DeactivateTextBoxAction extends AsynchronousAction
  {

    /**
     * The fields are serialized so that undo can restore the box, so field changes must keep this
     * version in step.
     */
    private static final long serialVersionUID = 2L;
    SerializableRectangle2D oldBounds;
    SerializableFile oldText;
    boolean emptySelection = false;

    public DeactivateTextBoxAction(Action.InitiatingActionContext initiatingContext, VisualTextBox vtb) throws LockedException
    {
      this(initiatingContext, vtb, false);
    }

    public DeactivateTextBoxAction(Action.InitiatingActionContext initiatingContext, VisualTextBox vtb, boolean emptySelection) throws LockedException
    {
      super(initiatingContext, new DocumentNode[] { vtb });
      this.emptySelection = emptySelection;
      // The action is marked transparent and does not join onto earlier actions, because it
      // follows an edit and is not a user change of its own.
      setTransparent(true);
      if (emptySelection == true)
      {
        setSelectionAfterAction(new DocumentNode[0]);
      } else
      {
        setSelectionAfterAction(getSelectionBeforeAction(initiatingContext));
      }
    }

    /**
     * It always returns false, so the action stays separate and can be undone by itself.
     */
    protected boolean concatenateAfter(ActionContext context, Action earlierAction)
    {
      return false;
    }

    protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception
    {
      if (emptySelection == false)
      {
        // The selection is read again when the action runs, since it may have changed after the
        // action was built; this is skipped when the caller asked for an empty selection.
        setSelectionBeforeAction(context.getDocumentEditor().getSelectionModel().getSelection());
        setSelectionAfterAction(context.getDocumentEditor().getSelectionModel().getSelection());
      }
      // The node may be gone from the document, so a missing or null entry leaves the action doing
      // nothing.
      DocumentNode[] changedObjects = getChangedObjects(context, false);
      if (changedObjects.length > 0 && changedObjects[0] != null)
      {
        VisualTextBox vtb = (VisualTextBox) changedObjects[0];
        // The bounds are saved first so that undo can restore the frame on both the reset path and
        // the collapse path.
        oldBounds = new SerializableRectangle2D(vtb.getBoundsWithoutEffects());
        if (vtb.getTextLength() == 0)
        {
          // The whole empty box is serialized before it is reset, so that undo can rebuild its
          // formatting and state.
          oldText = new SerializableFile(writeObject(vtb, true), true);
          VisualTextBox newText = new VisualTextBox("", true);
          Rectangle2D newBounds = newText.getBoundsWithoutEffects();
          // The empty box takes the default size of a fresh box but stays at its old top-left
          // corner.
          newBounds.setFrame(oldBounds.getX(), oldBounds.getY(), newBounds.getWidth(), newBounds.getHeight());
          vtb.setUnused(true);
          vtb.setBounds(newBounds);
        } else
        {
          collapse(vtb);
        }
      }
    }

    protected static void collapse(VisualTextBox vtb)
    {
      float width = (float) vtb.getUntransformedBounds().getWidth();
      // Extra padding comes from roaming preferences and defaults to 4.
      int extraPadding = PreferenceManager.roaming.getInt("textbox.collapse.padding", 4);
      resizeHeight(vtb, width, true, extraPadding);
    }

    protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception
    {
      DocumentNode[] changedObjects = getChangedObjects(context, false);
      VisualTextBox vtb;
      // Text is restored before bounds, so the saved frame wins over any size that comes with the
      // restored object.
      if (oldText != null)
      {
        vtb = (VisualTextBox) changedObjects[0];
        vtb.assign(readObject(oldText.getFile()));
      }
      if (oldBounds != null)
      {
        vtb = (VisualTextBox) changedObjects[0];
        vtb.setBounds(oldBounds);
      }
    }

  }

  /**
   * Called when text box is to be turned into a text label. Empty text boxes are reset, others are collapsed to fit their text.
   * Text boxes inside tables or scroll panes are left alone.
   */
  public void deactivateTextBox(ActionManager actionManager, VisualTextBox t, boolean deleteEmpty)
  {
    // Boxes inside tables or scroll panes have their layout managed by their container, so they
    // are left untouched.
    if (t.isDescendantOf(VisualTable.class))
      return;
    if (t.isDescendantOf(VisualScrollPane.class))
      return;
    try
    {
      // Without an action manager the box is collapsed directly, which leaves no undo record and
      // never resets an empty box.
      if (actionManager != null)
      {
        Action action = new DeactivateTextBoxAction(actionManager.newActionContext(), t, deleteEmpty);
        actionManager.perform(action);
      } else
      {
        DeactivateTextBoxAction.collapse(t);
      }
    } catch (Exception e)
    {
      // ignored
    }
  }

  /**
   Formats a new text box so that it displays nicely in the destination canvas: unused boxes are widened to at least
   half the canvas width, the height is adjusted, text that does not fit is removed and the box is centered.
  */
  public void doFormatNewTextBox(VisualTextBox t, VisualCanvas canvas)
  {
    super.doFormatNewTextBox(t, canvas);

    // With integer division, a canvas 801 pixels wide gives a minimum width of 400.
    final float minWidth = canvas.getWidth() / 2;
    if (t.isUnused() && t.getUntransformedBounds().getWidth() < minWidth)
    {
      // Widen it, keeping its center
      Rectangle2D r = t.getUntransformedBounds();
      // The center X and the top edge are kept; only the width grows.
      r.setFrame(r.getCenterX() - minWidth / 2, r.getY(), minWidth, r.getHeight());
      t.setBounds(r);
    }

    // adjust the height
    resizeHeight(t);

    // the text flow might have changed after resizing, so drop text that no longer fits
    reduceCharacters(t, canvas, 0, t.getTextLength());
    canvas.center(t);
  }

  /**
   * Called when the selected text has changed.
   */
  public boolean textAttributeChanged(VisualTextBox t, VisualCanvas canvas)
  {
    TextBounds originalBounds = new TextBounds(t);
    // The steps short-circuit: shrinking runs only when growing could not fit the text, and
    // characters are cut only when shrinking failed as well. The method returns false, meaning an
    // undo is needed, only when characters were actually removed.
    if (resizeToShowText(t, canvas).moreChangeNecessary && shrinkTextToCanvas(t, canvas, originalBounds).moreChangeNecessary
        && reduceCharacters(t, canvas, 0, t.getTextLength()).appliedChange)
    {
      return false;
    } else
    {
      return true;
    }
  }

  /**
   * Called when new text has been inserted.
   */
  public boolean textInserted(VisualTextBox t, VisualCanvas canvas, int textInsertionIndex, int insertionLength)
  {
    TextBounds originalBounds = new TextBounds(t);
    if (VisualTextBox.isNameTextBox(t))
    {
      // Name boxes are repositioned by the name editor instead of being grown, because
      // resizeStudentNameField returns false for them.
      if (resizeStudentNameField(t, canvas) == false
          && shrinkTextToCanvas(t, canvas, originalBounds).moreChangeNecessary
          && reduceCharacters(t, canvas, textInsertionIndex, insertionLength).appliedChange)
      {
        return false;
      }
      return true;
    } else
    {
      if (resizeToShowText(t, canvas).moreChangeNecessary && shrinkTextToCanvas(t, canvas, originalBounds).moreChangeNecessary
          && reduceCharacters(t, canvas, textInsertionIndex, insertionLength).appliedChange)
      {
        return false;
      }
      return true;
    }
  }

  /**
   * It returns true when the box is not a name box, so callers read false as "handled as a name
   * field".
   */
  protected static boolean resizeStudentNameField(VisualTextBox t, VisualCanvas canvas)
  {
    if (VisualTextBox.isNameTextBox(t) == false)
    {
      return true;
    }
    int pos = PixieStudentNameEditor.getPosition(t);
    PixieStudentNameEditor.setPosition(t, canvas, pos);
    return false;
  }

  private TextRules.Response resizeToShowText(VisualTextBox t, VisualCanvas canvas)
  {
    // compute the preferred size, and check if we need to enlarge it
    final Rectangle2D originalRect = t.getUntransformedBounds();
    final TextBounds preferredSize = getPreferredBounds(t, originalRect.getWidth(), false, 0);
    // The box must grow when its preferred frame leaves the canvas or when the text needs more
    // height than the box has.
    final boolean needsToGrow = preferredSize.exceeds(canvas.getBounds()) || preferredSize.getHeight() > originalRect.getHeight();

    if (needsToGrow)
    {
      // The box first grows to the right and down; only what is still outside the canvas is tried
      // again up and to the left.
      Response response = growToTheRightAndDownToShowText(t, t.getUntransformedBounds(), canvas);
      if (response.moreChangeNecessary)
      {
        // try again to the left and up. We probably overhung the right margin of the screen.
        Response nextResponse = growUpAndToTheLeftToShowText(t, t.getUntransformedBounds(), canvas);
        return new Response(response.appliedChange || nextResponse.appliedChange, nextResponse.moreChangeNecessary);
      }
      return response;
    } else
    {
      Rectangle2D oldBounds = t.getUntransformedBounds();
      Rectangle2D newBounds;
      resizeHeight(t);

      newBounds = t.getUntransformedBounds();
      // A tolerance of 0.01 keeps floating-point noise from counting as a change.
      boolean appliedChange = Math.abs(oldBounds.getWidth() - newBounds.getWidth()) > .01 || Math.abs(oldBounds.getHeight() - newBounds.getHeight()) > .01;
      return new TextRules.Response(appliedChange, false);
    }
  }

  private TextRules.Response reduceCharacters(VisualTextBox t, VisualCanvas canvas, int insertionIndex, int insertionLength)
  {
    final Rectangle2D originalRect = t.getUntransformedBounds();
    TextBounds preferredSize = getPreferredBounds(t, originalRect.getWidth(), false, 0);
    if (preferredSize.exceeds(canvas.getBounds()) == false)
    {
      // no change needed
      return new TextRules.Response(false, false);
    }
    // we need to remove some characters to fit it in there.
    // spell checking is turned off meanwhile, and the edits are done on a copy of the text box.
    final boolean wasSpellCheckEnabled = t.getTextBox().isSpellCheckEnabled();
    // Spell checking is paused while the trial deletions are made on a clone; the finally block
    // always restores it.
    t.getTextBox().setSpellCheckEnabled(false);
    VisualTextBox copy = (VisualTextBox) t.cloneNode();
    boolean tooBig = true;
    boolean appliedChange = false;
    try
    {
      // If a lot of characters were inserted, find with a binary search how much of the inserted text fits
      if (insertionLength >= 5)
      {
        final int start = 1;
        final int end = insertionLength;
        int min = start;
        int max = end;
        while (min != max)
        {
          int mid = (min + max) / 2;
          // Every probe starts from a fresh clone of t and keeps the first mid inserted
          // characters, e.g. with 10 inserted and mid 5, characters at index+5 up to index+10 are
          // removed.
          copy.delete(insertionIndex + mid, insertionIndex + insertionLength);
          copy.setSelection(mid + insertionIndex, -1);
          preferredSize = getPreferredBounds(copy, originalRect.getWidth(), false, 0);
          preferredSize.translateToFitInside(canvas.getBounds());
          if (preferredSize.exceeds(canvas.getBounds()) == false)
          {
            tooBig = false;
            min = mid;
          } else
          {
            tooBig = true;
            max = mid;
          }
          // The loop stops once the range is one apart. The copy then holds the last probe, which
          // may be the failing one; tooBig records which case it is.
          if (min == max - 1)
          {
            break;
          }
          if (min != max)
          {
            copy = (VisualTextBox) t.cloneNode();
          }
        }
      } else
      {
        // delete inserted characters one by one until it fits
        for (int k = insertionLength - 1; tooBig && k >= 0; k--)
        {
          copy.delete(k + insertionIndex, k + insertionIndex + 1);
          copy.setSelection(k + insertionIndex, -1);
          preferredSize = getPreferredBounds(copy, originalRect.getWidth(), false, 0);
          preferredSize.translateToFitInside(canvas.getBounds());
          if (preferredSize.exceeds(canvas.getBounds()) == false)
          {
            tooBig = false;
          }
        }
      }

      // still too big; delete from end
      while (tooBig && copy.getTextLength() > 1)
      {
        int i = copy.getTextLength() - 1;
        copy.delete(i, i + 1);
        preferredSize = getPreferredBounds(copy, originalRect.getWidth(), false, 0);
        preferredSize.translateToFitInside(canvas.getBounds());
        if (preferredSize.exceeds(canvas.getBounds()) == false)
        {
          tooBig = false;
        }
      }
      appliedChange = preferredSize.isDimensionChange(copy);
      preferredSize.install(copy);

      t.assign(copy);
    } finally
    {
      t.getTextBox().setSpellCheckEnabled(wasSpellCheckEnabled); //turn it back on so it doesn't appear to be turned off for any future action
      if (wasSpellCheckEnabled == true)
      {
        t.checkSpelling();
      }
    }
    // The second flag stays true when even the trimmed text still does not fit.
    return new TextRules.Response(appliedChange, preferredSize.exceeds(canvas.getBounds()));
  }

  private TextRules.Response growToTheRightAndDownToShowText(VisualTextBox t, Rectangle2D originalBounds, VisualCanvas canvas)
  {
    // ok, it doesn't fit. first, try simply enlarging to the right
    TextBounds newBounds = getPreferredBounds(t, originalBounds.getWidth(), false, 0);
    if (newBounds.getHeight() <= originalBounds.getHeight())
    {
      // no need to change the height
      return new TextRules.Response(false, false);
    }

    // we need to make it bigger
    // find as small a possible width as possible

    double minWidth = originalBounds.getWidth(); //this is not sufficient
    double growthPotential;
    switch (t.getAlignment())
    {
    // Alignments 0 and 3 share a growth direction, while 1 and 2 each pass their own direction
    // code; any other alignment throws.
    case 0:
    case 3:
    {
      growthPotential = newBounds.getMaximumGrowth(canvas.getBounds(), 4);
      break;
    }
    case 1:
    {
      growthPotential = newBounds.getMaximumGrowth(canvas.getBounds(), 0);
      break;
    }
    case 2:
    {
      growthPotential = newBounds.getMaximumGrowth(canvas.getBounds(), 2);
      break;
    }
    default:
      throw new IllegalStateException("unsupported alignment: " + t.getAlignment());
    }

    double maxWidth = minWidth + growthPotential;

    double mid;
    final double eps = .25;
    TextBounds preferredBounds;
    // The loop searches for the narrowest width that keeps the original height, to within 0.25
    // pixels.
    while ((maxWidth - minWidth) > eps)
    {
      mid = (maxWidth + minWidth) / 2;
      preferredBounds = getPreferredBounds(t, mid, false, 0);
      if (preferredBounds.getHeight() > originalBounds.getHeight())
      {
        minWidth = mid;
      } else
      {
        maxWidth = mid;
      }
    }
    TextBounds r = getPreferredBounds(t, maxWidth, true, 0);
    // but not less than the original width
    double newWidth = r.getWidth();
    // The result is never narrower than the preferred frame measured at the original width.
    if (r.getWidth() < newBounds.getWidth())
    {
      newWidth = newBounds.getWidth();
    }
    r.setSize(newWidth, r.getHeight(), t.getAlignment());

    //now we'll return whether anything was changed and whether more changes are still necessary
    boolean changeApplied = r.isDimensionChange(t);
    r.install(t);
    boolean moreChangeNeeded = r.exceeds(canvas.getBounds());
    return new TextRules.Response(changeApplied, moreChangeNeeded);
  }

  private TextRules.Response growUpAndToTheLeftToShowText(VisualTextBox t, Rectangle2D originalBounds, VisualCanvas canvas)
  {

    TextBounds origBounds = getPreferredBounds(t, originalBounds.getWidth(), false, 0);

    if (origBounds.exceeds(canvas.getBounds()) == false)
    {
      // it already fits: no changes necessary and none applied
      return new TextRules.Response(false, false);
    }

    double possibleAmount = origBounds.getMaximumGrowth(canvas.getBounds(), 1);
    double neededAmount = origBounds.getRequestedUpwardGrowth(canvas.getBounds());
    TextBounds newBounds = new TextBounds(origBounds);
    // The box moves up only as far as it needs to and as far as the canvas allows.
    newBounds.moveUpwards(Math.min(neededAmount, possibleAmount));
    newBounds.install(t);

    if (newBounds.exceeds(canvas.getBounds()))
    {

      // ok, it still exceeds. Find with a binary search the smallest width at which it fits the canvas

      double maxWidth = newBounds.getMaximumWidth(canvas.getBounds());
      double minWidth = newBounds.getWidth();

      double mid;
      final double eps = .25;
      TextBounds preferredBounds;
      while ((maxWidth - minWidth) > eps)
      {
        mid = (maxWidth + minWidth) / 2;
        preferredBounds = getPreferredBounds(t, mid, false, 0);
        // Only the size is compared against the canvas here, not the position, because the frame
        // is moved inside the canvas afterwards.
        boolean preferredExceeds = preferredBounds.exceeds(canvas.getWidth(), canvas.getHeight());
        if (preferredExceeds)
        {
          minWidth = mid;
        } else
        {
          maxWidth = mid;
        }
      }
      newBounds = getPreferredBounds(t, maxWidth, true, 5);
    }
    newBounds.translateToFitInside(canvas.getBounds());
    boolean appliedChange = newBounds.isDimensionChange(t);
    newBounds.install(t);
    boolean moreChangeNeeded = newBounds.exceeds(canvas.getBounds());

    return new TextRules.Response(appliedChange, moreChangeNeeded);
  }

  /**
   * resizes and changes any text etc if necessary.
   */
  public void doResize(VisualTextBox t, VisualCanvas canvas, RectangularTransform transform, VisualTransformHandles.Handle selectedHandle)
  {
    super.doResize(t, canvas, transform, selectedHandle); // bounds and minimum size
    resizeTextBox(t, transform);
  }

  public void doResize(VisualTextBubble b, VisualCanvas sceneBounds, RectangularTransform transform, VisualTransformHandles.Handle selectedHandle)
  {
    super.doResize(b, sceneBounds, transform, selectedHandle); // bubble bounds
    VisualTextBox[] t_ = getDescendantTextBoxes(b);
    for (int i = 0; i < t_.length; i++)
    {
      resizeTextBox(t_[i], transform); // text bounds and font
    }
    b.updateBubbleForContentArea();
  }

  /**
   * Applies the new font size to the selection, or to all text if nothing is selected, and resizes the text box to fit the text.
   */
  public boolean doTextSizeChange(VisualTextBox t, VisualCanvas canvas, float oldSize, float newSize)
  {
    // support "empty" selections
    int[] selection = null;
    boolean editing = t.isEditing();
    // With no selection everything is selected for a moment so that the new size applies to all
    // the text; the saved selection state is put back afterwards.
    if (!t.hasSelection())
    {
      selection = (int[]) t.getSelectionState();
      t.selectAll();
    }

    t.setFontSize(newSize);

    // restore selection as before
    if (selection != null)
    {
      t.setSelectionState(selection);
    }

    // refresh the editing state
    if (t.isEditing() == editing)
    {
      t.setEditing(editing, true);
    }

    // compare new text size with old size
    TextBounds oldBounds = new TextBounds(t);
    if (t.isAllSelected() || !t.hasSelection())
    {
      // scale the width with the font size
      float scaleFactor = newSize / oldSize;
      float newWidth = (float) oldBounds.getWidth() * scaleFactor;

      // fit onto canvas
      if (newWidth > canvas.getWidth())
        newWidth = (float) canvas.getWidth();
      TextBounds prefBounds = TextRules.getPreferredBounds(t, newWidth, true, 5);
      oldBounds.setSize(prefBounds.getWidth(), prefBounds.getHeight(), t.getAlignment());
      oldBounds.translateToFitInside(canvas.getBounds());
      oldBounds.install(t);
    } else
    { // preserve width for sub text selection
      // For a partial selection the width is kept and only the height and position are adjusted.
      textAttributeChanged(t, canvas);
      TextBounds preferredSize = getPreferredBounds(t, oldBounds.getWidth(), false, 0);
      preferredSize.translateToFitInside(canvas.getBounds());
      preferredSize.install(t);
    }

    // bubble/textbox should resize to act like a rubber stamp in this context
    if (t.getParent() instanceof VisualBubble)
    {
      VisualBubble b = (VisualBubble) t.getParent();
      b.updateBubbleForContentArea();
      b.setDirty(true);
    }

    resizeStudentNameField(t, canvas);
    return true;
  }

  /**
   * return list of text boxes.
   */
  private static VisualTextBox[] getDescendantTextBoxes(DocumentNode n)
  {
    Vector<VisualTextBox> list = new Vector<VisualTextBox>();
    for (int i = 0; i < n.getChildCount(); i++)
    {
      getTextBoxes(n.getChildAt(i), list);
    }
    return list.toArray(new VisualTextBox[list.size()]);
  }

  private static void getTextBoxes(DocumentNode node, Vector<VisualTextBox> list)
  {
    if (node instanceof VisualTextBox)
    {
      list.add((VisualTextBox) node);
    }
    for (int i = 0; i < node.getChildCount(); i++)
    {
      getTextBoxes(node.getChildAt(i), list);
    }
  }

  /**
   * Adjusts the text and font of a single text box after it was resized with tx.
   */
  private void resizeTextBox(VisualTextBox vtb, RectangularTransform tx)
  {
    final double minFontSize = getFontMin();
    final double maxFontSize = getFontMax();

    // new bounds
    Rectangle2D r = vtb.getUntransformedBounds();

    // enlarge/shrink
    double sx = tx.getScaleX();
    double sy = tx.getScaleY();
    // Horizontal scaling is ignored for unused boxes, and only vertical scaling changes the font
    // size.
    final boolean resizeHoriz = sx != 1 && !vtb.isUnused();
    final boolean resizeVert = sy != 1;

    // vertical
    if (resizeVert)
    {
      scaleText(vtb, r, minFontSize, maxFontSize); // adjust text bounds
    }
    if (resizeHoriz && vtb.getTextLength() > 0)
    { // adjust height
      resizeHeight(vtb, r.getWidth());
      final VisualCanvas canvas = vtb.getCanvas();
      if (canvas != null)
      {
        // calculate maximum height
        final Insets insets = vtb.getInsets();
        // The maximum height is the space from the box's top edge down to the canvas bottom, minus
        // the box's top and bottom insets.
        final float maxHeight = (float) (canvas.getHeight() - insets.top - insets.bottom - r.getY());
        // check if font exceeds canvas height and shrink text
        shrinkFontSize(vtb, canvas, r.getWidth(), maxHeight, false);
      }
    }
  }

  public void scaleText(VisualTextBox t, Rectangle2D newBounds, double minFontSize, double maxFontSize)
  {
    t.getTextBox().scaleText(newBounds, minFontSize, maxFontSize);
    t.setBounds(newBounds);
  }

  /**
   * If the text box exceeds the canvas, restores its original bounds and shrinks the font to fit.
   */
  protected TextRules.Response shrinkTextToCanvas(VisualTextBox t, VisualCanvas canvas, TextBounds originalTextBounds)
  {
    // ignore boxes nested in scroll panes
    if (t.getParent() instanceof VisualScrollPane)
    {
      return new TextRules.Response(false, false);
    }

    // check if text exceeds canvas
    TextBounds textBounds = new TextBounds(t);
    // A box with zero height or no overflow is left alone, which also guards the font shrink
    // against a zero height.
    if (textBounds.exceeds(canvas.getBounds()) == false || !(textBounds.getHeight() > 0.000))
    {
      return new TextRules.Response(false, false);
    }

    // original size of box
    originalTextBounds.install(t);
    float preferredWidth = (float) originalTextBounds.getWidth();
    double maxHeight = originalTextBounds.getHeight();
    // check if font exceeds canvas height and shrink text
    return shrinkFontSize(t, canvas, preferredWidth, maxHeight, false);
  }

}
