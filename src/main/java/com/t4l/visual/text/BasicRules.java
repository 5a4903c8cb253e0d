package com.t4l.visual.text;

import com.t4l.action.ActionManager;
import com.t4l.geom.RectangularTransform;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualTextBubble;
import com.t4l.visual.controls.VisualTransformHandles;
import com.t4l.visual.netcast.VisualNetcast;

import java.awt.geom.Rectangle2D;

/**
 * BasicRules can be applied to TextBox or TextBubble objects to edit and format them.
 */
public class BasicRules extends TextRules
{

  /**
   * Called when the selected text has changed.
   * 
   * @return true if the method did not make any changes, or if it made minor changes which do not require undo, false otherwise.
   */
  public boolean textAttributeChanged(VisualTextBox t, VisualCanvas canvas)
  {
    // No formatting is applied here, so nothing needs to be undone.
    return true;
  }

  /**
   * Called when new text has been inserted.
   * 
   * @return true if the method did not make any changes, or if it made minor changes which do not require undo, false otherwise.
   */
  public boolean textInserted(VisualTextBox t, VisualCanvas canvas, int textInsertionIndex, int insertionLength)
  {
    // Inserted text is accepted as it is, so the caller has nothing to undo.
    return true;
  }

  /**
   * Called when text box is to be turned into a text label.
   */
  public void deactivateTextBox(ActionManager actionManager, VisualTextBox t, boolean deleteEmpty)
  {
  // do nothing
  }

  /**
   * Applies a new font size to the text box.
   * 
   * @return always true
   */
  public boolean doTextSizeChange(VisualTextBox t, VisualCanvas canvas, float oldSize, float newSize)
  {
    t.setFontSize(newSize);
    return true;
  }

  /**
   * Applies a new font size to the netcast.
   * 
   * @return always true
   */
  public boolean doTextSizeChange(VisualNetcast podcast, VisualCanvas canvas, float oldSize, float newSize)
  {
    podcast.setFontSize(newSize);
    return true;
  }

  public void doResize(VisualTextBox t, VisualCanvas canvas, RectangularTransform tx, VisualTransformHandles.Handle selectedHandle)
  {
    // reposition
    Rectangle2D r = t.getUntransformedBounds();
    // The transform is applied to the untransformed frame, so any rotation or scaling already on
    // the box stays separate from the handle drag.
    r = tx.transform(r);

    // enforce minimums
    r.setFrame(r.getX(), r.getY(), Math.max(r.getWidth(), getWidthMin()), Math.max(r.getHeight(), getHeightMin()));
    // Width and height are clamped to getWidthMin() and getHeightMin(), but the origin is kept, so
    // dragging past the minimum pins the box at its top-left corner.
    t.setUntransformedBounds(r);
  }

  public void doResize(VisualTextBubble bubble, VisualCanvas canvas, RectangularTransform tx, VisualTransformHandles.Handle selectedHandle)
  {
    // scale bubble
    bubble.transform(tx);
  }

  /**
   Formats a new text box so that it displays nicely in the destination canvas.
  */
  public void doFormatNewTextBox(VisualTextBox t, VisualCanvas canvas)
  {
    // With zero insets the usable area is the whole canvas; a nonzero value shrinks it evenly on
    // every side, e.g. insets 10 on a 400x300 canvas gives a 380x280 frame starting at (10,10).
    int insets = 0;
    int canvasWidth = canvas.getWidth();
    int canvasHeight = canvas.getHeight();
    int adjustedWidth = canvasWidth - 2 * insets;
    int adjustedHeight = canvasHeight - 2 * insets;

    Rectangle2D adjustedCanvasBounds = new Rectangle2D.Double(canvasWidth / 2 - adjustedWidth / 2, canvasHeight / 2 - adjustedHeight / 2,
        adjustedWidth, adjustedHeight);

    // The preferred bounds are measured at the full usable width, and the box is shrunk only when
    // even that width cannot hold the text.
    TextBounds bigBounds = getPreferredBounds(t, adjustedWidth, true, 0);
    if (bigBounds.exceeds(adjustedCanvasBounds))
    {
      // we need to shrink the font to display it nicely
      shrinkFontSize(t, canvas, adjustedWidth, adjustedHeight, true);
    } else
    {
      // use preferred bounds
      bigBounds.install(t);
    }

  }

}
