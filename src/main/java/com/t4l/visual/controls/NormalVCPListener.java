/*
 * Handles mouse and keyboard input on a visual canvas panel and paints the selection feedback
 * drawn over the canvas. Each event goes first to the panel's component controls through
 * processWithControllers, which tries the controls from last to first, first for the whole canvas
 * and then for each canvas member depth-first. The first control that consumes the event wins, and
 * the other controls are told the event was consumed. When no control takes a mouse event, this
 * listener does the work itself. A press selects a component or starts a marquee and decides
 * whether a drag clones. Drags render a translucent preview of the selection and move it, with
 * guide snapping and canvas limits. The release commits the move as a TranslateAction or a
 * duplicate. The drag state, which is the preview image, the dragged rectangles, the held locks,
 * the translate key and the click point, is set on the first drag step and cleared by
 * cleanUpDragImage once the action has run.
 */
package com.t4l.visual.controls;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.t4l.OSTricks;
import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.AbstractVisualGroup;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.action.TranslateAction;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.event.MouseInputListener;

/**
 * On construction the listener stores itself in the document editor under NORMAL_VCP_LISTENER_KEY,
 * so the editor's other code can find it.
 */
public class NormalVCPListener implements MouseInputListener, KeyListener
{
  /**
   * Key under which the constructor stores this listener in the panel's document editor.
   */
  public static final String NORMAL_VCP_LISTENER_KEY = "normal vcp listener key";

  /**
   * Action hook attached to one TranslateAction. After that action runs, the hook queues
   * cleanUpDragImage on the AWT event thread and then removes itself from the action, so it runs
   * only once per drag.
   */
  private final class CleanUpDragImageHook implements ActionHook {
    public void run(Action.ActionContext context, Action action) {
      MiscAWT.invokeLater(cleanUpDragImage);
      context.getDocumentEditor().getActionManager().removeActionHook(action, this);

    }
  }

  /**
   * Cursor shown over a selected, unlocked member that can be dragged, and during a drag.
   */
  public static final Cursor moveCursor = MiscAWT.getMoveCursor();
  /**
   * Outline strokes are drawn in pairs: a solid pass and then a dashed pass of 5 on and 5 off in a
   * second colour, so the outline shows on both light and dark content. The thin pair is 1 unit
   * wide and the normal pair is 2.
   */
  static final Stroke thinFullStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1);
  static final Stroke thinDottedStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[]{5, 5}, 0);
  static final Stroke fullStroke = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1);
  static final Stroke dottedStroke = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[]{5, 5}, 0);

  /**
   * Chooses the 1-unit stroke pair for outlines. The setter repaints the panel because
   * drawSelectionAndIndication reads this flag on every paint.
   */
  private boolean usingThinLines = false;
  public void setUsingThinLines(boolean b) {
    usingThinLines = b;
    vcp.repaint();
  }
  public boolean isUsingThinLines() {
    return usingThinLines;
  }

  /**
   * Colours at alpha 128, used for the outline of an indicated (hovered) member. Selected members
   * use opaque white and black instead.
   */
  public static Color translucentBlack = new Color(0, 0, 0, 128);
  public static Color translucentWhite = new Color(255, 255, 255, 128);

  /**
   * Time in milliseconds of the last property change fired by the panel. The second listener added
   * in the constructor keeps it updated.
   */
  private long lastPropertyChange = 0;

  /**
   * The canvas and controls fields are cached copies of the panel's values. propertyChangeListener
   * replaces them when the panel fires the matching property, so every method here reads the
   * current canvas and controls array.
   */
  VisualCanvasPanel vcp;
  VisualCanvas canvas;
  VisualComponentControls[] controls;

  PropertyChangeListener propertyChangeListener = new PropertyChangeListener()
  {
    @Override
    public void propertyChange(PropertyChangeEvent e)
    {
      String propertyName = e.getPropertyName();
      if (propertyName.equals("VisualCanvasPanel visual component controls"))
      {
        controls = vcp.getVisualComponentControls();
      }
      else if (propertyName.equals("VisualCanvas Property"))
      {
        canvas = vcp.getCanvas();
      }
    }
  };

  /**
   * When false, indicateComponent never marks a member as indicated, and innerMouseExited leaves
   * the existing indication flags alone.
   */
  private boolean isIndicating = true;
  public boolean isIndicating()
  {
    return isIndicating;
  }

  public void setIndicating(boolean b)
  {
    isIndicating = b;
  }

  /**
   * The property listener is added before canvas and controls are read, so a change fired after
   * these reads still updates them.
   */
  public NormalVCPListener(VisualCanvasPanel vcp)
  {
    this.vcp = vcp;

    vcp.addPropertyChangeListener(propertyChangeListener);
    canvas = vcp.getCanvas();
    controls = vcp.getVisualComponentControls();

    // Background jobs are paused by innerKeyPressed and resumed by innerKeyReleased. Losing focus
    // also resumes them, so they don't stay paused when the key release goes to another component.
    vcp.getContentPanel().addFocusListener(new FocusListener()
    {
      public void focusGained(FocusEvent e) {
      }

      public void focusLost(FocusEvent e) {
        JobManager.background.setEnabled(true);
      }
    });
    vcp.addPropertyChangeListener(new PropertyChangeListener()
    {
      public void propertyChange(PropertyChangeEvent e)
      {
        lastPropertyChange = System.currentTimeMillis();
      }
    });

    // Makes this instance retrievable from the document editor by NORMAL_VCP_LISTENER_KEY.
    vcp.getDocumentEditor().set(NORMAL_VCP_LISTENER_KEY, NormalVCPListener.this);

    // Any change to the selection repaints the whole panel, because the selection outlines and
    // handles depend on which nodes are selected.
    vcp.getSelectionModel().addChangeListener(new SelectionListener() {
      public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
        NormalVCPListener.this.vcp.repaint();
      }
    });
  }

  /**
   * Resumes background jobs unless a text box is being edited, then offers the key event to the
   * controls with no point. Returns true only when a control consumed it.
   */
  public boolean innerKeyReleased(KeyEvent e)
  {
    if (!vcp.isTextBoxInEditingMode() && !JobManager.background.isEnabled())
    {
      JobManager.background.setEnabled(true);
    }
    boolean handled = processWithControllers(e, null) != null;

    return handled;
  }

  /**
   * Typed keys are only offered to the controls. This listener has no handling of its own for
   * them.
   */
  public boolean innerKeyTyped(KeyEvent e)
  {
    boolean handled = false;
    handled = processWithControllers(e, null) != null;

    return handled;
  }

  /**
   * Processes an event with controllers. Only returns a controller if it has successfully eaten
   * the event according to controller.processEvent().
   */
  private VisualComponentControls processWithControllers(AWTEvent e, Point2D p)
  {
    // Without a canvas no control sees the event, and none is told it was consumed.
    if (canvas == null)
    {
      return null;
    }

    AffineTransform screenTransform = vcp.getScreenTransform();
    AffineTransform rendererTransform = vcp.getRendererTransform();
    boolean handled = false;
    VisualComponentControls winner = null;
    try {
      // give canvas controllers first dibs
      for (int i = controls.length - 1; i >= 0; i--)
      {
        // A control that consumes the event at this canvas-wide level, where the member is null,
        // is returned at once without setting winner. In that case the finally block does not
        // notify the other controls.
        boolean consumed = controls[i].processEvent(e, null, p, screenTransform, rendererTransform);
        if (consumed) {
          return controls[i];
        }
      }

      // next, give regular components a crack at it
      for (int i = canvas.getChildCount() - 1; i >= 0; i--)
      {
        // Members are visited from the last child to the first, and each is searched recursively,
        // so the member painted on top gets the first chance.
        VisualMember m = (VisualMember)canvas.getChildAt(i);
        winner = processWithControllers(m, e, p);
        if (winner != null) {
          return winner;
        }
      }

      return null;
    } finally {
      // When a member-level control won, every other control gets eventWasConsumed, so each can
      // drop any state it started for this event.
      if (winner != null) {
        for (int i = controls.length - 1; i >= 0; i--)
        {
          // if this controller isn't the winner, tell it that the event should be considered consumed
          if (controls[i] != winner) {
            controls[i].eventWasConsumed(e);
          }
        }
      }
    }
  }

  /**
   * Processes an event with controllers. Only returns a controller if it has successfully eaten
   * the event according to controller.processEvent().
   */
  private VisualComponentControls processWithControllers(VisualMember m, AWTEvent e, Point2D p)
  {
    // Same search as the canvas-level overload, but for one member m and, where allowed, its
    // descendants.
    AffineTransform screenTransform = vcp.getScreenTransform();
    AffineTransform rendererTransform = vcp.getRendererTransform();
    boolean handled = false;
    VisualComponentControls winner = null;
    try {
      // give handles to the controls
      for (int i = controls.length - 1; i >= 0; i--)
      {
        // Every control is offered the event for m before any child of m, so a handle on a parent
        // takes priority over anything on its children.
        boolean consumed = controls[i].processEvent(e, m, p, screenTransform, rendererTransform);
        if (consumed)
        {
          return controls[i];
        }
      }

      // give m's children one more crack at it
      if ((m instanceof VisualGroup) && !(((VisualGroup)m).isButton()) && !(m instanceof VisualNetcast))
      {
        // A group that is neither a button nor a VisualNetcast stops the descent here, so controls
        // never see that group's children. Every other member passes the event on to its children,
        // starting with the last.
        return null;
      }
      for (int i = m.getChildCount() - 1; i >= 0; i--)
      {
        VisualMember child = (VisualMember)m.getChildAt(i);
        winner = processWithControllers(child, e, p);
        if (winner != null) {
          return winner;
        }
      }
    } finally {
      // Each level of the recursion runs this block, so with nested members a losing control can
      // receive eventWasConsumed more than once for a single event.
      if (winner != null) {
        for (int i = controls.length - 1; i >= 0; i--)
        {
          // if this controller isn't the winner, tell it that the event should be considered consumed
          if (controls[i] != winner) {
            controls[i].eventWasConsumed(e);
          }
        }
      }
    }

    // Null when neither m nor any of its descendants had a control that consumed the event.
    return winner;
  }

  /**
   * Pauses background jobs while a key is down, then lets the controls try the key first. Arrow
   * keys without Ctrl or Meta nudge the selection, and Delete or Backspace removes it. Every nudge
   * passes eventKey, which holds the same value for all repeats of one held key; keyReleased then
   * flushes the buffered action.
   */
  public boolean innerKeyPressed(KeyEvent e)
  {
    if (JobManager.background.isEnabled())
    {
      JobManager.background.setEnabled(false);
    }

    boolean handled = processWithControllers(e, null) != null;
    if (handled) {
      return true;
    }

    try
    {
      boolean isControlOrMeta = (e.isControlDown() || e.isMetaDown());
      // nudge directions: 1 = up, 3 = right, 5 = down, 7 = left
      if ((e.getKeyCode() == KeyEvent.VK_UP) && !isControlOrMeta)
      {
        vcp.nudge(1, eventKey);
        handled = true;
      }
      else if ((e.getKeyCode() == KeyEvent.VK_DOWN) && !isControlOrMeta)
      {
        vcp.nudge(5, eventKey);
        handled = true;
      }
      else if ((e.getKeyCode() == KeyEvent.VK_LEFT) && !isControlOrMeta)
      {
        vcp.nudge(7, eventKey);
        handled = true;
      }
      else if ((e.getKeyCode() == KeyEvent.VK_RIGHT) && !isControlOrMeta)
      {
        vcp.nudge(3, eventKey);
        handled = true;
      }
      else if ((e.getKeyCode() == KeyEvent.VK_DELETE) || (e.getKeyCode() == KeyEvent.VK_BACK_SPACE))
      {
        // With an application frame, deleting goes through the frame and is skipped in playback
        // mode. Without a frame, the selection is isolated and removed by a RemoveAction. A
        // LockedException is ignored in that path. Either way the key counts as handled.
        ApplicationFrame appFrame = vcp.getApplicationFrame();
        if (appFrame != null)
        {
          if (vcp.getMode() != VisualCanvasPanel.PLAYBACK_MODE)
          {
            appFrame.delete(true, true);
          }
        }
        else
        {
          DocumentEditor docEditor = vcp.getDocumentEditor();
          Object[] obj = docEditor.getSelectionModel().getSelection();
          try {
            RemoveAction remove = new RemoveAction(
                    docEditor.getActionManager().newActionContext(),
                    DocumentNodeUtils.isolateDocumentNodes(obj));
            docEditor.getActionManager().perform(remove);
          } catch (LockedException lockedEx) {
            // locked by somebody else
          }
        }
        handled = true;
      }
    }
    catch (IllegalArgumentException argEx)
    {
      // ErrorManager.printOnce returns true only the first time it prints this exception, so the
      // explanatory line is printed once too.
      if (ErrorManager.printOnce(argEx))
      {
        System.err.println("The above exception was ignored when the user pressed a key.");
      }
    }

    // inform the controllers that the event was consumed
    for (int i = controls.length - 1; i >= 0; i--)
    {
      controls[i].eventWasConsumed(e);
    }

    return handled;
  }

  /**
   * eventKey holds the time of the first key press since the last key release or typed key, and is
   * null between keys. draggedImage is the drag preview bitmap, and the two rectangles hold the
   * preview's current and starting bounds.
   */
  private Long eventKey = null;
  private BufferedImage draggedImage;
  private Rectangle2D draggedRectangle; // abstract coordinates
  private Rectangle2D originalDraggedRectangle; // abstract coordinates
  /**
   * eventKey is set only when it is null, so auto-repeated presses of a held key keep the first
   * press's time. For example, presses at times 100, 130 and 160 all nudge with key 100.
   */
  public void keyPressed(KeyEvent e)
  {
    if (eventKey == null) {
      eventKey = e.getWhen();
    }
    innerKeyPressed(e);
  }

  /**
   * Clearing eventKey first means the next press starts a new key. The buffered action is then
   * flushed, and any exception from the flush is logged rather than thrown to AWT.
   */
  public void keyReleased(KeyEvent e)
  {
    eventKey = null;
    innerKeyReleased(e);
    try {
      vcp.getDocumentEditor().getActionManager().flushBufferedAction();
    } catch (Exception ex) {
      ErrorManager.println(ex);
    }
  }

  /**
   * A typed key also ends the current key sequence for nudging.
   */
  public void keyTyped(KeyEvent e)
  {
    eventKey = null;
    innerKeyTyped(e);
  }

  public void mouseClicked(MouseEvent e)
  {
    innerMouseClicked(e);
  }

  /**
   * Does nothing and reports the click as unhandled.
   */
  protected boolean innerMouseClicked(MouseEvent e) {
    return false;
  }

  public void mouseEntered(MouseEvent e)
  {
    innerMouseEntered(e);
  }

  public void mouseExited(MouseEvent e)
  {
    innerMouseExited(e);
  }

  public void mousePressed(MouseEvent e)
  {
    innerMousePressed(e);
  }

  public void mouseReleased(MouseEvent e)
  {
    innerMouseReleased(e);
  }

  public void mouseDragged(MouseEvent e)
  {
    innerMouseDragged(e);
  }

  public void mouseMoved(MouseEvent e)
  {
    innerMouseMoved(e);
  }

  /**
   * Entering the panel is handled like a move, so the cursor and indication update at once. It is
   * ignored while a drag is in progress.
   */
  public boolean innerMouseEntered(MouseEvent e)
  {
    if (!draggingSelection)
    {
      return innerMouseMoved(e);
    }
    return false;
  }

  /**
   * A cursor returned by the winning control takes precedence. Otherwise the move cursor is shown
   * over a selected, unlocked member other than the canvas, and the default cursor elsewhere.
   * Hover indication is updated only when no control took the event.
   */
  public boolean innerMouseMoved(MouseEvent e)
  {
    if (e.isConsumed()) {
      return false;
    }

    boolean handled = false;
    Point2D p = vcp.transformToAbstract(e.getPoint());

    Cursor cursor = null;
    VisualComponentControls vcc = processWithControllers(e, p);
    handled = vcc != null;
    if (handled) {
      cursor = vcc.getCursor(e, p);
    }

    VisualComponent vc = vcp.getComponentAtPoint(p, true, 0, false, false, true, false);
    if (cursor == null)
    {
      Cursor c = vcp.cursorTable.get(ScrollablePreview.DEFAULT_MODE);
      if ((vc != null) && !(vc instanceof VisualCanvas) && !vc.isLocked() && vc.isSelected())
      {
        c = moveCursor;
      }
      vcp.setContentCursor(c);
    }
    else
    {
      vcp.setContentCursor(cursor);
    }

    if (!handled) {
      indicateComponent(vc);
    }

    return handled;
  }

  /**
   * True from the first drag step that sets up a translation until cleanUpDragImage runs. While it
   * is true, paint leaves out the dragged members and drawSelectionAndIndication draws no
   * outlines.
   */
  private boolean draggingSelection = false;
  public boolean isDraggingSelection() {
    return draggingSelection;
  }

  /**
   * Resets all drag state. It returns the preview image to ImageUtilities, releases any locks
   * still held under translateEventKey, and repaints and forgets the members that were moved. It
   * runs directly on paths that cancel a drag, and through invokeLater after a translate or
   * duplicate finishes.
   */
  Runnable cleanUpDragImage = new Runnable() {
    public void run() {
      draggingSelection = false;
      draggedRectangle = null;
      ImageUtilities.checkinImage(draggedImage);
      draggedImage = null;
      if (heldLocks != null) {
        vcp.getActionManager().releaseLocks(translateEventKey, heldLocks);
        heldLocks = null;
      }

      vcp.getRepaintable().repaint(translatedObjects.toArray());
      translatedObjects.clear();
    }
  };

  /**
   * True if the mouse was clicked, the user hasn't clicked on any objects, and we are making a selection
   */
  boolean makingSelection = false; 
  /**
   * Marquee rectangle in abstract coordinates. It runs from clickLoc to the current pointer and is
   * painted while makingSelection is true.
   */
  Rectangle2D selectionRect = new Rectangle2D.Float();

  /**
   * Scratch path that getOutline refills for each member. It is then transformed in place, so its
   * contents hold only for the member currently being drawn.
   */
  private final GeneralPath generalPath = new GeneralPath();
  /**
   * Draws outlines for the canvas's top-level members only. Selected members get opaque white and
   * black, and indicated members get translucent ones; selection wins when a member is both.
   * Nothing is drawn during a drag or for members the panel says not to outline.
   */
  public void drawSelectionAndIndication(Graphics2D g, VisualCanvasPanel vcp, AffineTransform screenTransform, AffineTransform abstractTransform)
  {
    VisualCanvas vc = vcp.getCanvas();
    for (int i = 0; (vc != null) && (i < vc.getChildCount()); i++)
    {
      VisualMember c = (VisualMember)vc.getChildAt(i);
      boolean drawOutline = !draggingSelection && (c.isSelected() || c.isIndicated()) && c.isVisible();
      drawOutline = drawOutline && vcp.isDrawingOutline(c);
      if (drawOutline)
      {
        try {
          if (c.isSelected()) {
            c.getOutline(false, true, true, generalPath);

            Shape oldClip = null;
            // For a shape on a clipping canvas, the clip becomes the outline's bounds minus the
            // canvas bounds. The outline then shows only where it extends past the canvas, and the
            // old clip is restored under the abstract transform afterwards.
            if ((c instanceof VisualShape) && vcp.isClippingCanvas()) {
              g.setTransform(abstractTransform);
              oldClip = g.getClip();
              Area clipArea = new Area(generalPath.getBounds2D());
              clipArea.subtract(new Area(vcp.getCanvas().getBounds()));
              g.clip(clipArea);
            }
            g.setTransform(screenTransform);
            g.setColor(Color.white);
            if (usingThinLines) {
              // The graphics use screenTransform, and the path is mapped by the inverse of
              // screenTransform followed by abstractTransform. The points therefore land where
              // abstractTransform puts them, while stroke width and dashes are measured in
              // screenTransform units. A createInverse failure lands in the catch below.
              AffineTransform transform = screenTransform.createInverse();
              transform.concatenate(abstractTransform);
              generalPath.transform(transform);
              Stroke oldStroke = g.getStroke();
              // Antialiasing is turned off so the 1-unit lines are not blurred. Afterwards it is
              // set back to on, whatever it was before.
              g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
              g.setStroke(thinFullStroke);
              g.draw(generalPath);
              g.setColor(Color.black);
              g.setStroke(thinDottedStroke);
              g.draw(generalPath);
              g.setStroke(oldStroke);
              g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            } else {
              AffineTransform transform = screenTransform.createInverse();
              transform.concatenate(abstractTransform);
              generalPath.transform(transform);
              Stroke oldStroke = g.getStroke();
              g.setStroke(fullStroke);
              g.draw(generalPath);
              g.setColor(Color.black);
              g.setStroke(dottedStroke);
              g.draw(generalPath);
              g.setStroke(oldStroke);
            }
            if (oldClip != null) {
              g.setTransform(abstractTransform);
              g.setClip(oldClip);
            }
          } else if (c.isIndicated()) {
            c.getOutline(false, true, true, generalPath);

            Shape oldClip = null;
            if ((c instanceof VisualShape) && vcp.isClippingCanvas()) {
              g.setTransform(abstractTransform);
              oldClip = g.getClip();
              Area clipArea = new Area(generalPath.getBounds2D());
              clipArea.subtract(new Area(vcp.getCanvas().getBounds()));
              g.clip(clipArea);
            }
            g.setTransform(screenTransform);
            g.setColor(translucentWhite);
            if (usingThinLines) {
              AffineTransform transform = screenTransform.createInverse();
              transform.concatenate(abstractTransform);
              generalPath.transform(transform);
              Stroke oldStroke = g.getStroke();
              g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
              g.setStroke(thinFullStroke);
              g.draw(generalPath);
              g.setColor(translucentBlack);
              g.setStroke(thinDottedStroke);
              g.draw(generalPath);
              g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
              g.setStroke(oldStroke);
            } else {
              AffineTransform transform = screenTransform.createInverse();
              transform.concatenate(abstractTransform);
              generalPath.transform(transform);
              Stroke oldStroke = g.getStroke();
              g.setStroke(fullStroke);
              g.draw(generalPath);
              g.setColor(translucentBlack);
              g.setStroke(dottedStroke);
              g.draw(generalPath);
              g.setStroke(oldStroke);
            }
            if (oldClip != null) {
              g.setTransform(abstractTransform);
              g.setClip(oldClip);
            }
          }
        } catch (NoninvertibleTransformException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Scratch objects that paint reuses when drawing the marquee. scratchPoint1 and scratchPoint2
   * are replaced by the results of transformToScreen.
   */
  Point2D scratchPoint1 = new Point2D.Float();
  Point2D scratchPoint2 = new Point2D.Float();
  Rectangle scratchRect = new Rectangle();

  /**
   * translatedObjects holds every node moved by the current drag, linked objects included, so
   * paint can leave them out. heldLocks holds the descendant locks acquired on the first drag
   * step; they are released by translate or cleanUpDragImage, whichever runs first.
   */
  private final HashSet<DocumentNode> translatedObjects = new HashSet<DocumentNode>();
  private Collection<? extends Lock> heldLocks = null;
  /**
   * With c null this is the overlay pass: controls, outlines, marquee, drag preview and guides.
   * With a component, it paints that component and, when the component does not paint its own
   * children, recurses into them. It always returns true.
   */
  public boolean paint(Graphics2D g, VisualComponent c, float frame, VisualCanvasPanel vcp, AffineTransform screenTransform, AffineTransform abstractTransform)
  {

    VisualTransformControls vtc = VisualComponentControls.get(vcp, VisualTransformControls.class);
    if (c == null)
    {
      // Overlays are skipped during a drag, except when the transform controls are active in image
      // mode. In that mode they move the content live and no preview image exists.
      if (!draggingSelection || ((vtc.isImageMode() && vtc.isActive())))
      {
        for (int i = 0; i < controls.length; i++)
        {
          controls[i].paint(g, null, screenTransform, abstractTransform);
        }
        if (vcp.getMode() != VisualCanvasPanel.PLAYBACK_MODE)
        {
          drawSelectionAndIndication(g, vcp, screenTransform, abstractTransform);
        }
      }
      if (makingSelection)
      {
        // The marquee corners are converted to screen coordinates and the box is filled with the
        // shadow colour. The outline is then drawn one pixel up and to the left.
        g.setTransform(screenTransform);
        scratchPoint1.setLocation(selectionRect.getX(), selectionRect.getY());
        scratchPoint2.setLocation(selectionRect.getX() + selectionRect.getWidth(), selectionRect.getY() + selectionRect.getHeight());
        scratchPoint1 = vcp.transformToScreen(scratchPoint1);
        scratchPoint2 = vcp.transformToScreen(scratchPoint2);

        scratchRect.setFrameFromDiagonal(scratchPoint1, scratchPoint2);
        g.setColor(vcp.selectionShadow);
        g.fill(scratchRect);

        scratchRect.x--;
        scratchRect.y--;

        g.setColor(vcp.selectionHighlight);
        g.draw(scratchRect);
      }

      g.setTransform(abstractTransform);
      // The preview is drawn only when it has positive size and image mode is not active. It is
      // drawn at the panel's drag alpha, clipped to the canvas when clipping is on, with its
      // top-left corner converted to screen units.
      if ((draggedImage != null) && (draggedRectangle != null) && (draggedRectangle.getWidth() > 0) && (draggedRectangle.getHeight() > 0) && (!vtc.isImageMode() || !vtc.isActive()))
      {
        Composite oldComposite = g.getComposite();
        Shape oldClip = null;
        VisualCanvas canvas = vcp.getCanvas();
        if (vcp.isClippingCanvas() && (canvas != null))
        {
          oldClip = g.getClip();
          g.clip(canvas.getBounds());
        }
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, vcp.dragAlpha));

        Point2D topleft = new Point2D.Double(draggedRectangle.getMinX() - 0.5, draggedRectangle.getMinY() - 0.5);
        topleft = vcp.transformToScreen(topleft);
        g.setTransform(screenTransform);
        g.translate(topleft.getX(), topleft.getY());

        g.setRenderingHints(VisualComponent.previewHints);

        g.drawImage(draggedImage, 0, 0, null);
        g.setComposite(oldComposite);
        g.setTransform(abstractTransform);
        if (oldClip != null)
        {
          g.setClip(oldClip);
        }
      }

      if (vcp.getMode() != VisualCanvasPanel.PLAYBACK_MODE)
      {
        vcp.paintGuides(g, screenTransform, abstractTransform);
      }

      return true;
    }

    // During a non-image drag, an unlocked member that is selected or being moved is not painted,
    // and neither are its children, so it shows only in the preview image. When the click is
    // cloning, the original is still painted and stays in place.
    if ((draggingSelection) && ((!vtc.isImageMode() || !vtc.isActive())))
    {
      if ((c != null) && !c.isLocked() && !(c instanceof VisualCanvas) && !clickWasClone && (c.isSelected() || translatedObjects.contains(c)))
      {
        return true;
      }
    }
    else
    {
      // Outside a drag, the first control that paints c replaces the normal painting of c
      // entirely.
      for (int i = 0; i < controls.length; i++)
      {
        if (controls[i].paint(g, c, screenTransform, abstractTransform)) return true;
      }
    }

    // Canvases, scroll panes, groups, tables and members with image filters paint their own
    // children inside c.paint. Other members have their children painted by the recursion at the
    // end, so the drag check above applies to each child.
    boolean paintChildrenNow = false;
    if (c instanceof VisualCanvas) {
      paintChildrenNow = true;
    }
    if (c instanceof VisualScrollPane) {
      paintChildrenNow = true;
    }
    if (c instanceof AbstractVisualGroup) {
      paintChildrenNow = true;
    }
    if (c instanceof VisualTable) {
      paintChildrenNow = true;
    }
    if (c instanceof VisualMember && !paintChildrenNow) {
      VisualMember m = (VisualMember)c;
      Object[] imageFilters = m.getImageFilter();
      if (imageFilters != null && imageFilters.length > 0) {
        paintChildrenNow = true;
      }
    }
    // A transition canvas keeps its frame only when the frame is positive or the graphics are in
    // playback mode; otherwise it uses -1. Every other canvas always paints frame -1.
    if (c instanceof VisualCanvas) {
      if (c instanceof TransitionCanvas) {
        if (frame <= 0 && g.getRenderingHint(VisualComponent.KEY_PLAYBACK_MODE) != VisualComponent.VALUE_PLAYBACK_MODE_TRUE) {
          frame = -1;
        }
        ((VisualCanvas)c).paint(frame, g, false, false);
      } else {
        ((VisualCanvas)c).paint(-1, g, false, false);
      }
      g.setTransform(abstractTransform);
      if (!(vcp.isDrawingBorderOnTop())) {
        vcp.paintCanvasBorder(g, ((VisualCanvas)c), screenTransform, abstractTransform);
      }
    } else {
      Shape lastClip = null;
      VisualCanvas canvas = vcp.getCanvas();
      if (vcp.isClippingCanvas() && (canvas != null))
      {
        lastClip = g.getClip();
        g.clip(canvas.getBounds());
      }

      // The ancestors' transforms are multiplied in from the member's parent outward and then
      // placed after the current transform, giving old × topmost ancestor × … × parent. The
      // member's own transform is not part of this product.
      AffineTransform oldTransform = g.getTransform();
      if (c instanceof VisualMember) {
        AffineTransform newTransform = new AffineTransform();
        VisualMember m = ((VisualMember)c);
        while (m.getParent() instanceof VisualMember) {
          m = (VisualMember)m.getParent();
          newTransform.preConcatenate(m.getTransform());
        }

        newTransform.preConcatenate(oldTransform);
        g.setTransform(newTransform);
      }

      if (c.isCached()) {
        c.uncache();
      }
      // A temp.opacity transient value fades the member with SRC_OVER at that alpha, but only
      // while the fadeStickersOut preference is on, which is the default.
      Number opacity = (Number)c.getTransientValue("temp.opacity");
      if (opacity != null && PreferenceManager.roaming.getBoolean("fadeStickersOut", true)) {
        Composite oldComposite = g.getComposite();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity.floatValue()));
        c.paint(g, false, paintChildrenNow);
        g.setComposite(oldComposite);
      } else {
        c.paint(g, false, paintChildrenNow);
      }
      g.setTransform(oldTransform);
      // The clip is restored only when clipping is on, which is the only case in which it was
      // changed above.
      if (vcp.isClippingCanvas()) g.setClip(lastClip);
    }

    if (!paintChildrenNow) {
      for (int i = 0; i < c.getChildCount(); i++) {
        VisualMember m = (VisualMember)c.getChildAt(i);
        paint(g, m, frame, vcp, screenTransform, abstractTransform);
      }
    }

    g.setTransform(abstractTransform);

    return true;
  }

  public final void setComponentsSelectable(boolean b) {
    componentsSelectable = b;
  }
  public final boolean isComponentsSelectable() {
    return componentsSelectable;
  }

  private boolean altClickClones = true;
  private boolean componentsSelectable = true;

  public final void setAltClickClones(boolean b) {
    altClickClones = b;
  }

  public final boolean isAltClickCloning() {
    return altClickClones;
  }

  /**
   * Removes the parent of each ImageSelection in the array, then keeps only the members the panel
   * says can be translated. The array is copied before the first removal, so the caller's array is
   * left unchanged. For example, [image, selection of that image] becomes [selection].
   */
  private VisualMember[] filterForTranslation(VisualMember[] obj) {
    boolean cloned = false;
    for (int i = 0; i < obj.length; i++) {
      if ((obj[i] instanceof ImageSelection)) {
        DocumentNode node = ((ImageSelection)obj[i]).getParent();
        for (int j = 0; j < obj.length; j++) {
          if (obj[j] == node) {
            if (!cloned) {
              cloned = true;
              VisualMember[] t = new VisualMember[obj.length];
              System.arraycopy(obj, 0, t, 0, obj.length);
              obj = t;
            }
            obj[j] = null;
          }
        }
      }
    }

    Vector translatable = new Vector();
    for (int i = 0; i < obj.length; i++) {
      if ((obj[i] instanceof VisualMember) && vcp.isTranslatable(obj[i])) {
        translatable.add(obj[i]);
      }
    }

    return (VisualMember[])translatable.toArray(new VisualMember[translatable.size()]);
  }

  /**
   * Keeps entries that are not members, plus members on a canvas with the same ID as parentCanvas.
   * Members with no canvas are dropped. A null parentCanvas returns the input unchanged.
   */
  private Object[] filterForCanvas(Object[] obj, VisualCanvas parentCanvas) {
    if (parentCanvas == null) {
      return obj;
    }

    long pid = parentCanvas.getID();
    Vector sharedCanvas = new Vector();
    for (int i = 0; i < obj.length; i++) {
      if (!(obj[i] instanceof VisualMember) || (parentCanvas == null)) {
        sharedCanvas.add(obj[i]);
      } else {
        VisualMember vm = (VisualMember)obj[i];
        VisualCanvas vc = vm.getCanvas();
        if ((vc != null) && pid == vc.getID()) {
          sharedCanvas.add(obj[i]);
        }
      }
    }

    return sharedCanvas.toArray();
  }

  /**
   * Keeps the members whose descendant locks are all available under translateEventKey. A
   * cloneable clone then keeps only cloneable members, and a plain drag drops members whose lock
   * property is set. An alt clone keeps locked members. The filters are lazy and are evaluated
   * only by the final toArray.
   */
  private VisualMember[] filterLocked(DocumentNode[] obj) {
    Predicate<DocumentNode> isCollaborationLocked = new Predicate<DocumentNode>() {
      public boolean apply(DocumentNode node) {
        return vcp.getActionManager().areLocksAvailable(translateEventKey, DocumentNodeLock.lockDescendants(node));
      }
    };

    Predicate<DocumentNode> isLockPropertySet = new Predicate<DocumentNode>() {
      public boolean apply(DocumentNode node) {
        return node.isLocked();
      }
    };

    Predicate<VisualComponent> isCloneablePropertySet = new Predicate<VisualComponent>() {
      public boolean apply(VisualComponent comp) {
        return comp.isCloneable();
      }
    };

    Iterable<? extends VisualMember> chosen = Iterables.filter(Arrays.asList(obj), VisualMember.class);
    chosen = Iterables.filter(chosen, isCollaborationLocked);
    if (clickWasCloneableClone) {
      chosen = Iterables.filter(chosen, isCloneablePropertySet);
    } else if (!clickWasAltClone) {
      chosen = Iterables.filter(chosen, Predicates.not(isLockPropertySet));
    }
    return Iterables.toArray(chosen, VisualMember.class);
  }

  /**
   * translate turns the running totals sent with one translateEventKey into per-call steps, using
   * these fields.
   */
  private Object lastTranslateEventKey = null;
  private double totalDX = 0;
  private double totalDY = 0;
  /**
   * When the panel's own translate handles the move, the drag is cleaned up and true is returned.
   * Otherwise, if a preview exists, the selection is filtered again, clamped to the canvas and
   * moved by a TranslateAction whose hook cleans up afterwards. That path returns false even after
   * performing the action.
   */
  protected boolean translate(double dx, double dy) {
    boolean handled = vcp.translate(dx, dy, translateEventKey);
    if (handled) {
      cleanUpDragImage.run();
      return true;
    }

    if (draggedImage != null) {
      DocumentEditor docEditor = vcp.getDocumentEditor();

      DocumentNode[] oldSelection = docEditor.getSelectionModel().getSelection();
      VisualMember[] newSelection = filterLocked(oldSelection);
      VisualMember[] translatableSelection = filterForTranslation(newSelection);
      VisualMember[] translatableObjects = translatableSelection;
      Object[] translatableParents = DocumentNodeUtils.filterRootObjects(translatableObjects);

      if ((translatableObjects.length <= 0)) {
        cleanUpDragImage.run();
        return true;
      }

      try {
        // The moved bounds are clamped inside the canvas. For example, with bounds at x 10 and
        // width 50 on a canvas 100 wide, a dx of 60 would end at 120, so dx becomes 100 − 10 − 50
        // = 40.
        if (canvas.isConstrainingChildren()) {
          Rectangle2D bounds = MiscAWT.getBounds(translatableParents);
          if (bounds.getX() + dx < 0) {
            dx = -bounds.getX();
          } else if (bounds.getX() + bounds.getWidth() + dx > canvas.getWidth()) {
            dx = canvas.getWidth() - bounds.getX() - bounds.getWidth();
          }

          if (bounds.getY() + dy < 0) {
            dy = -bounds.getY();
          } else if (bounds.getY() + bounds.getHeight() + dy > canvas.getHeight()) {
            dy = canvas.getHeight() - bounds.getY() - bounds.getHeight();
          }
        }

        double newDX = dx;
        double newDY = dy;
        // Repeated calls with the same key send only the change since the last call. For example,
        // totals of 10 and then 25 produce actions of 10 and then 15. A new key starts a new
        // total, and a null key sends the full value with no history.
        if (translateEventKey != null) {
          if (lastTranslateEventKey != null && lastTranslateEventKey.equals(translateEventKey)) {
            newDX = dx - totalDX;
            newDY = dy - totalDY;
            totalDX = dx;
            totalDY = dy;
          } else {
            totalDX = dx;
            totalDY = dy;
          }

          lastTranslateEventKey = translateEventKey;
        } else {
          lastTranslateEventKey = null;
          totalDX = 0;
          totalDY = 0;
        }

        VisualMember[] linkedObjects = VisualMember.getLinkedObjects(translatableObjects);

        Action translateAction = new TranslateAction(
                docEditor.getActionManager().newActionContext(),
                linkedObjects,
                newDX,
                newDY,
                translateEventKey);

        // keep the filtered selection after the action
        translateAction.setSelectionAfterAction(newSelection);

        docEditor.getActionManager().addActionHook(translateAction, new CleanUpDragImageHook());
        docEditor.getActionManager().perform(translateAction);
      } catch (LockedException lockedEx) {
        return false;
      } finally {
        // The drag's locks are released whether the action ran or failed with a LockedException.
        // heldLocks is cleared so cleanUpDragImage does not release them a second time.
        if (heldLocks != null) {
          docEditor.getActionManager().releaseLocks(translateEventKey, heldLocks);
          heldLocks = null;
        }
      }
    }

    return false;
  }

  /**
   * Whether to commit a clone operation when the mouse is next released
   */
  boolean clickWasClone = true;
  /**
   * clickWasAltClone and clickWasCloneableClone are set by innerMousePressed for a plain or alt
   * click on a component. filterLocked reads them to decide which members a drag may move.
   */
  boolean clickWasAltClone = true;
  boolean clickWasCloneableClone = true;
  VisualTransformControls transformControls = null;

  /**
   * Ends the mouse gesture and clears clickLoc before the consumed check, so a later drag without
   * a press cannot reuse either. It then closes the marquee, commits or cancels a drag, and
   * finally updates the cursor and indication.
   */
  public boolean innerMouseReleased(MouseEvent e)
  {
    this.mouseActive = false;
    clickLoc = null;

    if (e.isConsumed()) {
      return false;
    }

    if (makingSelection)
    {
      makingSelection = false;
      // The repaint area covers the marquee's screen box plus its outline, which is drawn one
      // pixel up and to the left. For example, a box at 10,10 of 20×20 repaints 8,8 of 27×27.
      Rectangle repaintRect = MiscAWT.round(vcp.transformToScreen(selectionRect), true);
      repaintRect.width += 7;
      repaintRect.height += 7;
      repaintRect.x -= 2;
      repaintRect.y -= 2;
      vcp.repaint(repaintRect);
    }

    VisualTransformControls vtc = VisualComponentControls.get(vcp, VisualTransformControls.class);
    boolean b = false;
    // In image mode the transform controls already moved the content while the mouse was dragged,
    // so the running offset and the drag state are reset.
    if ((vtc != null) && vtc.isImageMode() && vtc.isActive())
    {
      lastDX = 0;
      lastDY = 0;
      cleanUpDragImage.run();
    }
    else if ((draggedRectangle != null) && (originalDraggedRectangle != null))
    {
      // The move is the offset between the current and the starting preview bounds, so it already
      // includes snapping and the canvas limits applied while dragging.
      float dx = (float)(draggedRectangle.getX() - originalDraggedRectangle.getX());
      float dy = (float)(draggedRectangle.getY() - originalDraggedRectangle.getY());
      if (clickWasClone)
      {
        // In marquee mode the selection is duplicated without an offset. Otherwise it is
        // duplicated at the drag offset, and a background thread waits for queued actions to
        // finish before queuing the cleanup on the event thread.
        if (vcp.getMode() == VisualCanvasPanel.MARQUEE_MODE)
        {
          vcp.duplicateSelection();
        }
        else
        {
          vcp.duplicateSelection(vcp.getDocumentEditor(), dx, dy);

          new Thread()
          {
            public void run()
            {
              vcp.getActionManager().waitForActionsToFinish();
              MiscAWT.invokeLater(cleanUpDragImage);
            }
          }.start();
        }
        b = true;
      }
      else
      {
        b = translate(dx, dy);
      }
    }

    if (b) {
      return true;
    }


    vcp.getScreenTransform();
    vcp.getRendererTransform();
    Point2D p = vcp.transformToAbstract(e.getPoint());

    boolean handled = false;
    Cursor cursor = null;
    VisualComponentControls controlsUsed = processWithControllers(e, p);
    handled = controlsUsed != null;
    if (handled) {
      cursor = controlsUsed.getCursor(e, p);
    }
    // With no control cursor, the move cursor appears when the pointer is over a top-level member
    // that shows handles.
    if (cursor == null && selectionContains(p)) {
      cursor = MiscAWT.getMoveCursor();
    }
    if (cursor == null) {
      vcp.setContentCursor(vcp.cursorTable.get(ScrollablePreview.DEFAULT_MODE));
    } else {
      vcp.setContentCursor(cursor);
    }

    indicateComponent(e);

    return handled;
  }

  /**
   * True when p lies inside a top-level child of the canvas for which the panel draws handles.
   * False when there is no canvas.
   */
  private boolean selectionContains(Point2D p) {
    VisualCanvas vc = vcp.getCanvas();
    if (vc == null) {
      return false;
    }
    for (int i = 0; i < vc.getChildCount(); i++) {
      VisualComponent c = (VisualComponent)vc.getChildAt(i);
      if (c instanceof VisualComponent) {
        boolean contains = c.contains(p);
        if (contains && vcp.isDrawingHandles(c)) {
          return true;
        }
      }
    }

    return false;
  }

  private boolean mouseActive = false;

  /**
   * Switching from active to inactive with an activator event runs the release logic with that
   * event, ending any drag or marquee. With a null activator, only the flag changes.
   */
  public void setMouseActive(boolean newActive, MouseEvent activator) {
    if (mouseActive && !newActive) {
      if (activator != null) {
        innerMouseReleased(activator);
      }
    }
    mouseActive = newActive;
  }

  protected boolean isMouseActive() {
    return mouseActive;
  }

  /**
   * Drags count only after a press made the mouse active. A consumed event or a missing canvas
   * ends the call with the cursor unchanged.
   */
  public void innerMouseDragged(MouseEvent e)
  {
    if (e.isConsumed()) {
      return;
    }

    if (!isMouseActive()) {
      return;
    }


    Point2D mouseLoc = vcp.transformToAbstract(e.getPoint());

    VisualCanvas canvas = vcp.getCanvas();
    if (canvas == null) {
      return;
    }

    if (makingSelection)
    {
      // The old and new marquee areas are both repainted, with a margin of 4. The selection is
      // then replaced by every selectable top-level member that intersects the marquee, on every
      // drag event.
      vcp.repaint(selectionRect, 4, false);
      selectionRect.setFrameFromDiagonal(mouseLoc, clickLoc);
      vcp.repaint(selectionRect, 4, false);

      DocumentNode[] temp = new DocumentNode[canvas.getChildCount() + 1];
      int ctr = 0;
      for (int i = 0; i < canvas.getChildCount(); i++)
      {
        VisualMember m = (VisualMember)canvas.getChildAt(i);
        if (vcp.isVisualComponentSelectable(m) && m.intersects(selectionRect))
        {
          temp[(ctr++)] = m;
        }
      }
      DocumentNode[] newArray = new DocumentNode[ctr];
      System.arraycopy(temp, 0, newArray, 0, ctr);
      vcp.getSelectionModel().setSelection(newArray);
    }
    else
    {
      boolean handled = false;
      Cursor cursor = null;
      // The controls get the drag first. When one takes it, only its cursor is applied and no
      // translation happens.
      VisualComponentControls vcc = processWithControllers(e, vcp.transformToAbstract(e.getPoint()));
      handled = vcc != null;
      if (handled)
      {
        cursor = vcc.getCursor(e, vcp.transformToAbstract(e.getPoint()));
      }

      boolean needToRepaintAll = false;
      if (!handled)
      {
        VisualTransformControls vtc = VisualComponentControls.get(vcp, VisualTransformControls.class);
        if (vtc == null) {
          return;
        }

        Object[] boundingObjects = null;
        boolean repaintObjects = false;
        // The first drag event after a press sets up the translation. It filters the selection,
        // takes the descendant locks and renders the preview image. Later drag events reuse the
        // same setup once a preview image was made.
        if (draggedImage == null)
        {
          DocumentEditor docEditor = vcp.getDocumentEditor();

          // False only while the transform controls are active in image mode. Then no preview
          // image is made, and the content is moved live through vtc.translate.
          boolean makeImage = (vtc == null) || !vtc.isImageMode() || !vtc.isActive();

          DocumentNode[] oldSelection = docEditor.getSelectionModel().getSelection();
          VisualMember[] newSelection = filterLocked(oldSelection);
          VisualMember[] translatableSelection = filterForTranslation(newSelection);
          VisualMember[] translatableObjects = translatableSelection;
          // The descendant locks of everything to be moved are acquired under the press's
          // translateEventKey. If they can't all be acquired, nothing is moved.
          Collection<? extends Lock> locks = DocumentNodeLock.lockDescendants(translatableObjects);
          if (vcp.getActionManager().acquireLocks(translateEventKey, locks)) {
            heldLocks = locks;
          } else {
            heldLocks = null;
            translatableObjects = new VisualMember[0];
          }

          // When nothing can move, a 1×1 placeholder image is made so later drag events skip this
          // setup. A zero rectangle is recorded, and draggingSelection stays false for this event.
          if ((translatableObjects.length == 0))
          {
            if (makeImage)
            {
              this.draggedImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            }
            originalDraggedRectangle = new Rectangle2D.Float(0, 0, 0, 0);

            return;
          }

          vcp.getSelectionModel().setSelection(translatableObjects);

          // The set to move includes linked members, sorted by the canvas. All of them go into
          // translatedObjects so paint leaves them out, but the bounds come only from root
          // objects, rounded to whole units.
          DocumentNode[] allTranslatable = vcp.getCanvas().sortChildren(VisualMember.getLinkedObjects(translatableObjects));
          translatedObjects.clear();
          translatedObjects.addAll(Arrays.asList(allTranslatable));
          DocumentNode[] translatableParents = DocumentNodeUtils.filterRootObjects(allTranslatable);
          boundingObjects = translatableParents;
          originalDraggedRectangle = MiscAWT.round(MiscAWT.getBounds(boundingObjects), true);
          // In image mode no preview image is made, so this setup runs on every drag event and
          // the bounds already hold the steps sent so far; they are taken off to count each once.
          if (!makeImage) {
            originalDraggedRectangle = new Rectangle2D.Double(originalDraggedRectangle.getX() - lastDX, originalDraggedRectangle.getY() - lastDY, originalDraggedRectangle.getWidth(), originalDraggedRectangle.getHeight());
          }

          if (makeImage)
          {
            vcp.getContentPanel();

            // The preview is limited to an area one screen size in every direction from the
            // pointer. For example, on a 1920×1080 screen with the pointer at 100,50, x spans
            // −1820 to 2020 and y spans −1030 to 1130. An empty result becomes 1×1.
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();

            Rectangle2D max = new Rectangle2D.Float(e.getX() - d.width, e.getY() - d.height, 2 * d.width, 2 * d.height);

            Rectangle2D previewRect = vcp.transformToScreen(originalDraggedRectangle);
            previewRect = previewRect.createIntersection(max);

            if (previewRect.isEmpty()) {
              previewRect.setRect(previewRect.getX(), previewRect.getY(), 1, 1);
            }
            Rectangle intRect = previewRect.getBounds();
            // The image is one pixel larger than the integer bounds in each direction.
            this.draggedImage = ImageUtilities.checkoutImage(intRect.width + 1, intRect.height + 1);

            // The starting rectangle is cut to the same limit in abstract units, so it matches the
            // area the image covers.
            max = vcp.transformToAbstract(max);
            originalDraggedRectangle = originalDraggedRectangle.createIntersection(max);

            Graphics2D g2 = draggedImage.createGraphics();

            // The image is cleared to transparent, clipped to its size, and scaled by the renderer
            // scale. It is then shifted so the integer preview bounds map to the image origin, and
            // only members on this panel's canvas are painted into it.
            g2.setComposite(AlphaComposite.Clear);
            g2.fillRect(0, 0, draggedImage.getWidth(), draggedImage.getHeight());
            g2.clipRect(0, 0, draggedImage.getWidth(), draggedImage.getHeight());
            g2.setRenderingHints(ImageUtilities.previewHints);

            AffineTransform rendererTransform = vcp.getRendererTransform();

            g2.scale(rendererTransform.getScaleX(), rendererTransform.getScaleY());
            previewRect = vcp.transformToAbstract(intRect);

            g2.translate(-previewRect.getX(), -previewRect.getY());
            g2.setComposite(AlphaComposite.SrcOver);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

            Object[] paintingObjects = filterForCanvas(boundingObjects, vcp.getCanvas());
            for (int i = 0; i < paintingObjects.length; i++)
            {
              ((VisualComponent)paintingObjects[i]).paint(g2, false);
            }
            g2.dispose();
            repaintObjects = true;
          }

          needToRepaintAll = true;
        }
        // With no recorded press location, the first drag point becomes the origin, so that event
        // moves by zero.
        if (clickLoc == null) {
          clickLoc = mouseLoc;
        }
        // dx and dy are totals from the press point. Each event recomputes them, and the preview
        // is placed relative to the starting rectangle.
        double dx = mouseLoc.getX() - clickLoc.getX();
        double dy = mouseLoc.getY() - clickLoc.getY();

        // In screen units, at least 20% of the dragged width or height stays inside the canvas.
        // For example, with the canvas at x 0 and a box 100 wide, leftMin is 20. A box whose right
        // edge starts at 150 and is dragged past 20 gets acceptableDX = 20 − 150 = −130, so its
        // right edge stops at 20.
        if (!vcp.isDraggingOffscreenEnabled())
        {
          Rectangle2D oldRect = (Rectangle2D)originalDraggedRectangle.clone();
          Rectangle2D newRect = new Rectangle2D.Double(oldRect.getX() + dx, oldRect.getY() + dy, oldRect.getWidth(), oldRect.getHeight());

          newRect = vcp.transformToScreen(newRect);
          oldRect = vcp.transformToScreen(oldRect);

          Rectangle2D canvasRect = vcp.getCanvas().getBounds();
          canvasRect = vcp.transformToScreen(canvasRect);
          double leftMin = canvasRect.getX() + 0.2D * newRect.getWidth();
          double rightMax = canvasRect.getX() + canvasRect.getWidth() - 0.2D * newRect.getWidth();

          if (newRect.getX() + newRect.getWidth() < leftMin)
          {
            double acceptableDX = leftMin - (oldRect.getX() + oldRect.getWidth());
            // A rectangle at the origin converts the screen length to abstract units. Its width is
            // never negative, so the sign is applied again afterwards.
            Rectangle2D probe = new Rectangle2D.Double(0, 0, Math.abs(acceptableDX), 10);
            probe = vcp.transformToAbstract(probe);
            if (acceptableDX < 0) {
              dx = -probe.getWidth();
            } else {
              dx = probe.getWidth();
            }
          }
          else if (newRect.getX() > rightMax)
          {
            double acceptableDX = rightMax - oldRect.getX();
            Rectangle2D probe = new Rectangle2D.Double(0, 0, Math.abs(acceptableDX), 10);
            probe = vcp.transformToAbstract(probe);
            if (acceptableDX < 0) {
              dx = -probe.getWidth();
            } else {
              dx = probe.getWidth();
            }
          }
          double topMin = canvasRect.getY() + 0.2D * newRect.getHeight();
          double bottomMax = canvasRect.getY() + canvasRect.getHeight() - 0.2D * newRect.getHeight();

          if (newRect.getY() + newRect.getHeight() < topMin)
          {
            double acceptableDY = topMin - (oldRect.getY() + oldRect.getHeight());
            Rectangle2D probe = new Rectangle2D.Double(0, 0, 10, Math.abs(acceptableDY));
            probe = vcp.transformToAbstract(probe);
            if (acceptableDY < 0) {
              dy = -probe.getHeight();
            } else {
              dy = probe.getHeight();
            }
          }
          else if (newRect.getY() > bottomMax)
          {
            double acceptableDY = bottomMax - oldRect.getY();
            Rectangle2D probe = new Rectangle2D.Double(0, 0, 10, Math.abs(acceptableDY));
            probe = vcp.transformToAbstract(probe);
            if (acceptableDY < 0) {
              dy = -probe.getHeight();
            } else {
              dy = probe.getHeight();
            }
          }

        }

        float zoom = (float)vcp.getZoom();

        // Snapping to guides uses a distance of 6 screen pixels, expressed in abstract units. For
        // example, at zoom 2 that is 3 units.
        dx = canvas.getGuides().getDX(originalDraggedRectangle, (float)dx, 6 / zoom);
        dy = canvas.getGuides().getDY(originalDraggedRectangle, (float)dy, 6 / zoom);

        if (canvas.isConstrainingChildren()) {
          DocumentEditor docEditor = vcp.getDocumentEditor();
          // On events that skipped the setup, the bounding objects are rebuilt from the current
          // selection with the same filters, so the canvas clamp uses the current bounds.
          if (boundingObjects == null) {
            boundingObjects = DocumentNodeUtils.filterRootObjects(
                    VisualMember.getLinkedObjects(
                    filterForTranslation(
                    filterLocked(
                    docEditor.getSelectionModel().getSelection()))));
          }
          if (((boundingObjects.length == 0))) {
            return;
          }

          Rectangle2D bounds = MiscAWT.getBounds(boundingObjects);
          if (bounds.getX() + dx < 0) {
            dx = -bounds.getX();
          } else if (bounds.getX() + bounds.getWidth() + dx > canvas.getWidth()) {
            dx = canvas.getWidth() - bounds.getX() - bounds.getWidth();
          }

          if (bounds.getY() + dy < 0) {
            dy = -bounds.getY();
          } else if (bounds.getY() + bounds.getHeight() + dy > canvas.getHeight()) {
            dy = canvas.getHeight() - bounds.getY() - bounds.getHeight();
          }
        }

        if (draggedRectangle != null)
        {
          // The previous preview area becomes the ruler highlight, and it is repainted with 2
          // extra units on the right and bottom.
          Rectangle repaintRect = MiscAWT.round(vcp.transformToScreen(draggedRectangle), true);
          vcp.setRulerHighlightBounds(repaintRect);

          repaintRect.width += 2;
          repaintRect.height += 2;
          vcp.repaint(repaintRect);
        }

        draggedRectangle = new Rectangle2D.Double(originalDraggedRectangle.getX() + dx, originalDraggedRectangle.getY() + dy, originalDraggedRectangle.getWidth(), originalDraggedRectangle.getHeight());

        // In image mode the transform controls need the step since the last drag event, not the
        // total. For example, totals of 4 and then 9 send steps of 4 and then 5. The totals are
        // rounded to whole pixels, so the steps add up to the pointer's move at any zoom.
        if ((vtc.isImageMode()) && (vtc.isActive()))
        {
          double currentDX = Math.round(dx);
          double currentDY = Math.round(dy);
          dx = currentDX - this.lastDX;
          dy = currentDY - this.lastDY;
          vtc.translate(dx, dy, translateEventKey);
          this.lastDX = currentDX;
          this.lastDY = currentDY;
        }

        // The move cursor and draggingSelection are set even in image mode, where no preview image
        // exists.
        cursor = moveCursor;
        draggingSelection = true;

        if (repaintObjects) {
          vcp.getRepaintable().repaint(boundingObjects);
        }

        // A full repaint follows the setup event so the dragged members disappear from the canvas.
        // Later events repaint only the preview's new area.
        if (needToRepaintAll) {
          vcp.getContentPanel().repaint();
        } else {
          vcp.repaint(MiscAWT.round(vcp.transformToScreen(draggedRectangle), true));
        }

        // Every control is told this drag was consumed, because this listener handled it.
        for (int i = controls.length - 1; i >= 0; i--)
        {
          controls[i].eventWasConsumed(e);
        }
      }
      if (cursor == null) {
        vcp.setContentCursor(vcp.cursorTable.get(ScrollablePreview.DEFAULT_MODE));
      } else {
        vcp.setContentCursor(cursor);
      }
    }
  }

  /**
   * lastDX and lastDY are the rounded totals already sent to the transform controls in image mode;
   * they are reset on release. translateEventKey is the press time, shared by every lock and
   * action of one drag. startingSelection holds the selection when a canvas click starts a
   * marquee.
   */
  private double lastDX = 0, lastDY = 0;
  Long translateEventKey;
  Point2D clickLoc;
  Object[] startingSelection;
  /**
   * clickWasClone is reset before the consumed check, so no press leaves cloning on. Each press
   * gets a new translateEventKey, and the controls are offered the press before any selection
   * change.
   */
  public boolean innerMousePressed(MouseEvent e)
  {
    clickWasClone = false;
    clickLoc = null;

    if (e.isConsumed()) {
      return false;
    }

    setMouseActive(true, e);
    translateEventKey = new Long(e.getWhen());

    Point2D p = vcp.transformToAbstract(e.getPoint());
    clickLoc = p;
    selectionRect.setFrameFromDiagonal(clickLoc, clickLoc);
    makingSelection = false;

    boolean handled = false;
    Cursor cursor = null;

    // first, check if it's over a handle
    VisualComponentControls vcc = processWithControllers(e, p);
    if (vcc != null)
    {
      handled = true;
      cursor = vcc.getCursor(e, p);
    }

    // check if it's over a component that draws handles
    if (cursor == null && selectionContains(p)) {
      cursor = MiscAWT.getMoveCursor();
    }

    if (cursor == null)
    {
      vcp.setContentCursor(vcp.cursorTable.get(ScrollablePreview.DEFAULT_MODE));
    }
    else
    {
      vcp.setContentCursor(cursor);
    }

    if (handled)
    {
      return true;
    }

    VisualComponent c = vcp.getComponentAtPoint(p, true, 0, false, false, true, false);
    DocumentEditor docEditor = vcp.getDocumentEditor();
    if (componentsSelectable) {
      // A click on the canvas itself starts a marquee and records the selection at that moment.
      if (c != null && c == vcp.getCanvas()) {
        makingSelection = true;
        startingSelection = docEditor.getSelectionModel().getSelection();
        handled = true;
      }

      // A click on a component that is already selected keeps the selection, so a drag moves the
      // whole selection. With a multi-select modifier, the component is removed from the selection
      // instead.
      if ((c != null) && c.isSelected() && vcp.isVisualComponentSelectable(c))
      {
        if (isMultiSelectEvent(e)) {
          if (c.isSelected()) {
            vcp.getRepaintable().repaint(c);
          }
          docEditor.getSelectionModel().removeObjects(new DocumentNode[] {c});
        }
        handled = true;

        vcp.getRepaintable().repaint(c);
      }
      else if (isMultiSelectEvent(e) && (c != null))
      {
        // remove components that can't be selected
        DocumentNode[] sel = docEditor.getSelectionModel().getSelection();
        // Before an unselected component is added by a multi-select click, any selected node that
        // is not a selectable VisualComponent is removed.
        for (int i = 0; i < sel.length; i++)
        {
          if (!(sel[i] instanceof VisualComponent) || !vcp.isVisualComponentSelectable((VisualComponent)sel[i]))
          {
            docEditor.getSelectionModel().removeObject(sel[i]);
          }
        }
        docEditor.getSelectionModel().addObjects(new DocumentNode[] {c});
      }
      else
      {
        // A click on empty space clears the selection and starts a marquee. A click on any
        // component replaces the selection with just that component. With no canvas, false is
        // returned here.
        if (c == null) {
          makingSelection = true;
          docEditor.getSelectionModel().setSelection(new DocumentNode[0]);
        } else {
          // select only the clicked component
          docEditor.getSelectionModel().setSelection(new DocumentNode[] {c});
        }

        if (canvas == null) {
          return false;
        }
      }
    }

    if ((c != null) && !(isMultiSelectEvent(e) || (e.isShiftDown()) || (e.isMetaDown()) || (e.isControlDown())))
    {
      // Alt-click on an unlocked component clones it when altClickClones is on. Otherwise, a
      // cloneable component clones on a plain click. For example, alt-click on an unlocked member
      // gives alt true, cloneable false and clone true. With modifier keys, clickWasClone stays
      // false while the other two flags keep their earlier values.
      clickWasAltClone = altClickClones && e.isAltDown() && !c.isLocked();
      clickWasCloneableClone = !clickWasAltClone && c.isCloneable();
      clickWasClone = clickWasAltClone || clickWasCloneableClone;
      totalCloneTranslateX = 0;
      totalCloneTranslateY = 0;
      handled = true;
    }

    return handled;
  }
  double totalCloneTranslateX = 0, totalCloneTranslateY = 0;

  /**
   * Copies the selection first, then replaces it with only its cloneable VisualComponents.
   */
  private void resetSelectionForCloneableClone() {
    ImmutableList<DocumentNode> originalSelection = ImmutableList.copyOf(vcp.getSelectionModel().getSelection());
    Iterable<VisualComponent> filteredSelection =
            Iterables.filter(
            Iterables.filter(originalSelection, VisualComponent.class),
            new Predicate<VisualComponent>() {
      public boolean apply(VisualComponent component) {
        return component.isCloneable();
      }
    });

    vcp.getSelectionModel().setSelection(Iterables.toArray(filteredSelection, DocumentNode.class));
  }

  private void resetSelectionForAltClickClone() {
    // we need to reselect all actually selected root objects
    DocumentNode[] rootObjects = DocumentNodeUtils.filterRootObjects(vcp.getSelectionModel().getSelection());
    // Replaces the selection with only its root objects, dropping any selected descendants of
    // other selected nodes.
    vcp.getSelectionModel().setSelection(rootObjects);
  }

  /**
   * On a Mac, Shift or Command without Alt or Control means multi-select. On other systems it is
   * Shift or Control without Alt or Meta.
   */
  private boolean isMultiSelectEvent(MouseEvent e) {
    if (OSTricks.usingMac) {
      return ((e.isShiftDown() || e.isMetaDown()) && !e.isAltDown() && !e.isControlDown());
    } else {
      return (e.isShiftDown() || e.isControlDown()) && !e.isAltDown() && !e.isMetaDown();
    }
  }

  /**
   * Scratch list reused by innerMouseExited to collect the components that need repainting.
   */
  Vector repaint = new Vector();
  /**
   * The canvas is repainted if it was indicated, even when indication is off. When indication is
   * on, the canvas and every top-level child lose the flag, and those that had it are repainted.
   * The controls still see the event, and the cursor returns to the default.
   */
  public boolean innerMouseExited(MouseEvent e)
  {
    repaint.clear();
    VisualCanvas canvas = vcp.getCanvas();
    if (canvas == null) {
      return false;
    }
    if (canvas.isIndicated()) {
      repaint.add(canvas);
    }
    if (isIndicating) {
      canvas.setIndicated(false);
      for (int i = 0; i < canvas.getChildCount(); i++) {
        VisualComponent c = (VisualComponent)canvas.getChildAt(i);
        if (c.isIndicated()) {
          repaint.add(c);
        }
        c.setIndicated(false);
      }
    }

    Repaintable repaintable = vcp.getRepaintable();

    repaintable.repaint(repaint.toArray());

    boolean handled = false;

    VisualMember m = null;

    handled = processWithControllers(e, vcp.transformToAbstract(e.getPoint())) != null;

    vcp.setContentCursor(vcp.cursorTable.get(ScrollablePreview.DEFAULT_MODE));

    return handled;
  }

  /**
   * Finds the topmost component at the pointer's abstract location and moves the hover indication
   * to it.
   */
  public void indicateComponent(MouseEvent e) {
    Point2D p = vcp.transformToAbstract(e.getPoint());
    VisualComponent c = vcp.getComponentAtPoint(p, true, 0, false, false, true, false);
    indicateComponent(c);
  }

  boolean hasIndicatedComponent = false;
  /**
   * hasIndicatedComponent records only whether something lies under the pointer, even a selected
   * member. Every other top-level child that was indicated is cleared, and its repaint area
   * includes each control's bounds for it, so handles drawn around it are erased too.
   */
  private void indicateComponent(VisualComponent c) {
    Repaintable repaintable = vcp.getRepaintable();
    hasIndicatedComponent = c != null;
    if ((c != null) && isIndicating && !c.isSelected() && !c.isIndicated()) {
      c.setIndicated(true);
      repaintable.repaint(c);
    }
    VisualCanvas canvas = vcp.getCanvas();
    if (canvas != null) {
      if (canvas != c && canvas.isIndicated()) {
        canvas.setIndicated(false);
        repaintable.repaint(canvas);
      }

      for (int i = canvas.getChildCount() - 1; i >= 0; i--) {
        VisualMember m = (VisualMember)canvas.getChildAt(i);
        if (m != c && m.isIndicated()) {
          Rectangle repaintBounds = repaintable.getBounds(new Object[] {m});
          VisualComponentControls[] controls = vcp.getVisualComponentControls();
          for (int j = 0; j<controls.length; j++) {
            Rectangle controlBounds = controls[j].getBounds(m);
            if (controlBounds != null) {
              repaintBounds.add(controlBounds);
            }
          }
          m.setIndicated(false);
          repaintable.repaint(repaintBounds);
        }
      }
    }
  }
}
