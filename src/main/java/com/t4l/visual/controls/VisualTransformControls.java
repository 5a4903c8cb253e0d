/*
 * Draws one of five sets of transform handles over the current selection and turns their drags
 * into undoable actions through the document's action manager. Mouse events go to the handles
 * entry at currentHandle. When those handles report a non-identity transform, transform() builds a
 * RectangularTransformAction or SetTransformAction for the scalable top-level selected members,
 * buffered locally and chained by the mouse-press time kept in eventKey. A mouse release flushes
 * the buffered action and resets the handles. Selection changes, performed actions and mode
 * changes all lead back to resetHandles or updateHandles, which switch to the locked handles when
 * any top-level selected node is locked. Handle locks are acquired when a handle is grabbed and
 * released otherwise, and transform() does nothing without them.
 */
package com.t4l.visual.controls;

import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.ActionHandler;
import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.awt.EmptyShapeException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Transform;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.error.ErrorManager;
import com.t4l.geom.RectangularTransform;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.RectangularTransformAction;
import com.t4l.visual.action.SetTransformAction;
import com.t4l.visual.action.TranslateAction;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.welvovo.geom.TransformUtils;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Draws the transform handles around the current selection and turns handle drags
 * into transform actions ({@link RectangularTransformAction} or {@link SetTransformAction}).
 */
public class VisualTransformControls extends VisualComponentControls
{
  public boolean isImageMode()
  {
    return imageMode;
  }

  /**
   * Returns true only when the value changes; unlike setActive it neither repaints nor notifies
   * change listeners.
   */
  public boolean setImageMode(boolean value)
  {
    if (value == imageMode) return false;
    imageMode = value;
    return true;
  }

  /**
   * Filled lazily by getCursor with the eight compass resize cursors; ScalingHandles.getCursor
   * looks its cursors up in this shared map.
   */
  protected static Map<VisualTransformHandles.Handle, Cursor> cursors
  = null;
  /**
   * Positions in the handles array as built by the constructor; setMode maps each mode with
   * handles to one of these.
   */
  private static final int
  HANDLE_SCALING = 0,
  HANDLE_ROTATING = 1,
  HANDLE_SHEARING = 2,
  HANDLE_LOCKED = 3,
  HANDLE_ADD_POINT = 4; // indices into the handles array
  /**
   * Numbers the mode constants in declaration order, so MODE_SCALING is 0 and MODE_ADD_POINT is 5.
   */
  private static int modeCtr = 0;

  /**
   * These are not compile-time constants because they come from modeCtr, so they can be compared
   * with == as setMode does but cannot be switch case labels. MODE_PERSPECTIVE and MODE_WARPING
   * have no handles entry, and setMode keeps the current handles for them.
   */
  public static final int
  MODE_SCALING                = modeCtr++,
  MODE_ROTATING               = modeCtr++,
  MODE_SHEARING               = modeCtr++,
  MODE_PERSPECTIVE            = modeCtr++,
  MODE_WARPING                = modeCtr++,
  MODE_ADD_POINT              = modeCtr++;

  public static String UNCOMMITTED_TRANSFORM = "uncommitted transform key";
  public static String UNCOMMITTED_TRANSFORM_OFFSET = "uncommitted transform offset key";

  /**
   * Indexed by the HANDLE_ constants, so the constructor's array order must match them.
   */
  VisualTransformHandles[] handles;
  /**
   * Index of the handles that paint and receive events; contains and getCursor return early when
   * it is -1.
   */
  int currentHandle = HANDLE_SCALING;
  boolean active = true;
  boolean visible = true;
  /**
   * Set by resetHandles and updateHandles; while true, setMode leaves currentHandle at
   * HANDLE_LOCKED whatever the mode.
   */
  boolean someLocked = false;
  int mode = MODE_SCALING;
  DocumentEditor docEditor;
  boolean imageMode;
  VisualCanvasPanel vcp;
  /**
   * Holds the boxed MouseEvent.getWhen of that press; transform() compares it with lastEventKey to
   * decide whether a step continues the previous action.
   */
  Object eventKey; // time of the mouse press that started the current drag

  /**
   * Repaints the current handles and notifies change listeners only on a real change, and returns
   * whether one happened.
   */
  public boolean setActive(boolean value)
  {
    if (active == value) return false;
    active = value;
    handles[currentHandle].repaint();

    fireChangeListeners();
    return true;
  }

  /**
   * Unlike setActive, a visibility change repaints but fires no change listeners.
   */
  public boolean setVisible(boolean value)
  {
    if (visible == value) return false;
    visible = value;
    handles[currentHandle].repaint();
    return true;
  }

  public boolean isActive() { return active; }
  public boolean isVisible() { return visible; }
  public int getMode() { return mode; }

  public boolean rotateClockwise()
  {
    return false;
  }

  public boolean rotate(double value)
  {
    return false;
  }

  @Override
  public boolean contains(VisualComponent c, Point2D p)
  {
    // Hidden or inactive controls, or controls without a handle set, report that no point is
    // inside them.
    if (!visible || !active || currentHandle == -1) return false;
    VisualTransformHandles v = handles[currentHandle];
    // A point counts as inside only when it hits one of the current handles.
    if (v != null)
      return v.getHandleIndex(p, true) != null;
    return false;
  }

  @Override
  public void eventWasConsumed(AWTEvent e)
  {
  }

  public void resetWarpHandles()
  {
  }

  public boolean flipHorizontal()
  {
    return false;
  }

  public boolean flipVertical()
  {
    return false;
  }

  public boolean rotateCounterClockwise()
  {
    return false;
  }

  /**
   * Any selection change rebuilds the handles around the new selection bounds through
   * resetHandles.
   */
  SelectionListener selectionListener = new SelectionListener()
  {
    public void selectionChanged(SelectionModel sm, DocumentNode[] oldSelection, DocumentNode[] newSelection)
    {
      resetHandles();
    }
  };

  /**
   * Shown by ScalingHandles over its rotation handle; the point is the cursor's hotspot.
   */
  protected static Cursor rotateCursor = Tech4Learning.createCursor("resources/cursorRotate.gif", new Point(5, 4), "rotate cursor");

  /**
   * Registered on all five handle sets, so it reacts to whichever set is current.
   */
  VisualTransformHandles.TransformHandleListener handlesListener = new VisualTransformHandles.TransformHandleListener()
  {
    @Override
    public void transformChanged(VisualTransformHandles.TransformChangedEvent e)
    {
      VisualTransformHandles vth = (VisualTransformHandles)e.getSource();
      Transform transform = vth.getTransform();
      // An identity transform would change nothing, so no action is made for it. The handles'
      // original rectangle and the drag's eventKey go along so transform() can chain the steps of
      // one drag.
      if (!transform.isIdentity())
      {
        transform(vth.getOriginalRectangle(), transform, vth.getCurrentHandle(), eventKey);
      }
    }

    @Override
    public void selectionChanged(VisualTransformHandles.SelectionChangedEvent e)
    {
      VisualTransformHandles vth = (VisualTransformHandles)e.getSource();
      // Locks are held only while a handle is grabbed; any other state releases them, after which
      // transform() returns without acting.
      if (null != vth.getCurrentHandle() && VisualTransformHandles.State.SELECTED == vth.getCurrentState())
      {
        acquireLocks();
      }
      else
      {
        releaseLocks();
      }
    }    
  };
  
  /**
   * includeRotation only sets the initial handle types of ScalingHandles; its selection listener
   * recomputes them on every selection change.
   */
  public VisualTransformControls(final VisualCanvasPanel vcp, DocumentEditor docEditor, boolean includeRotation)
  {
    super(vcp, docEditor);
    // The array order must match the HANDLE_ constants that index it everywhere.
    handles = new VisualTransformHandles[] {
      new ScalingHandles(vcp, includeRotation), // HANDLE_SCALING
      new RotatingHandles(vcp),                        // HANDLE_ROTATING
      new ShearingHandles(vcp),                        // HANDLE_SHEARING
      new LockedHandles(vcp),                          // HANDLE_LOCKED
      new AddPointHandles(vcp),                        // HANDLE_ADD_POINT
    };
    for (int i = 0; i < handles.length; i++)
    {      
      handles[i].addChangeListener(handlesListener);
    }
    
    this.docEditor = docEditor;
    this.vcp = vcp;
    // A selection change resets the handles to the new selection bounds.
    docEditor.getSelectionModel().addChangeListener(selectionListener);
    docEditor.getActionManager().addActionListener(new ActionManagerListener()
    {
      @Override
      public void actionPerformed(ActionManagerEvent e)
      {
        // Only transform actions refresh the handles in place. Any other action, or an undone
        // transform, resets them from the selection bounds. For example, a performed
        // SetTransformAction takes the update path, and the same action once undone takes the
        // reset path.
        boolean transformAction = e.getSourceAction() instanceof RectangularTransformAction || e.getSourceAction() instanceof SetTransformAction;
        boolean updateHandles = transformAction;
        // an undone transform needs a full reset of the handles
        if (Action.ActionState.STATE_UNDONE.equals(e.getSourceAction().getState()))
        {
          updateHandles = false;
        }

        if (updateHandles)
        {
          updateHandles();
        }
        else
        {
          resetHandles();
        }        
      }
    });
  } // constructor

  /**
   * addChangeListener refuses duplicates, so each listener is notified once per change.
   */
  Vector<ChangeListener> changeListeners = new Vector<ChangeListener>();
  public void addChangeListener(ChangeListener l)
  {
    if (changeListeners.contains(l)) return;
    changeListeners.add(l);
  }

  public void removeChangeListener(ChangeListener l)
  {
    changeListeners.remove(l);
  }

  /**
   * Each listener gets its own ChangeEvent, and an exception from one listener is printed so the
   * rest are still notified.
   */
  protected void fireChangeListeners()
  {
    for (int i = 0; i < changeListeners.size(); i++)
    {
      ChangeListener l = changeListeners.get(i);
      try
      {
        l.stateChanged(new ChangeEvent(this));
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * True while a handle of the current set is grabbed; processEvent uses this to swallow key
   * events during a drag.
   */
  public boolean isDragging()
  {
    return handles[currentHandle].getCurrentHandle() != null
        && VisualTransformHandles.State.SELECTED.equals(handles[currentHandle].getCurrentState());
  }

  /**
   * The transform of the drag in progress, as the current handle set holds it.
   */
  public Transform getTransform()
  {
    return handles[currentHandle].getTransform();
  }

  /**
   * Keeps a dragged handle at least the "workspace.handleConstraints" preference (in screen pixels)
   * inside the canvas, so the dragged edge cannot cross the opposite inset edge.
   */
  protected static void constrainMouseDrag(VisualTransformHandles.Handle handle, Point2D newLocation, VisualCanvasPanel vcp)
  {
    Rectangle2D canvasBounds = vcp.getCanvas().getBounds();
    Rectangle2D canvasScreenBounds = vcp.transformToScreen(canvasBounds);
    // The inset i is in screen pixels, default 20, so the margin looks the same on screen at any
    // zoom.
    int i = PreferenceManager.roaming.getInt("workspace.handleConstraints", 20);
    // The canvas must be at least three insets wide and high on screen, 60 pixels at the default.
    // Otherwise newLocation is left unchanged and a message goes to ErrorManager.printOnce.
    if (!(canvasScreenBounds.getWidth() < 3 * i) && !(canvasScreenBounds.getHeight() < 3 * i))
    {
      Rectangle2D insetCanvasScreenBounds = new Rectangle2D.Double(canvasScreenBounds.getX() + i,
          canvasScreenBounds.getY() + i, canvasScreenBounds.getWidth() - 2 * i,
          canvasScreenBounds.getHeight() - 2 * i);
      // Converting the inset rectangle back gives limits in the same abstract coordinates as
      // newLocation.
      Rectangle2D insetCanvasBounds = vcp.transformToAbstract(insetCanvasScreenBounds);
      switch (handle)
      {
        // A corner is clamped on both axes against the far inset edges, so a NORTHWEST drag can go
        // no further right than the inset max X and no lower than the inset max Y. Example: a
        // canvas 0 to 400 wide on screen with i = 20 gives an inset of 20 to 380; where screen and
        // abstract coordinates coincide, a NORTHWEST X of 395 becomes 380.
        case NORTHWEST:
          newLocation.setLocation(Math.min(newLocation.getX(), insetCanvasBounds.getMaxX()),
              Math.min(newLocation.getY(), insetCanvasBounds.getMaxY()));
          break;
        case SOUTHWEST:
          newLocation.setLocation(Math.min(newLocation.getX(), insetCanvasBounds.getMaxX()),
              Math.max(newLocation.getY(), insetCanvasBounds.getMinY()));
          break;
        case NORTHEAST:
          newLocation.setLocation(Math.max(newLocation.getX(), insetCanvasBounds.getMinX()),
              Math.min(newLocation.getY(), insetCanvasBounds.getMaxY()));
          break;
        case SOUTHEAST:
          newLocation.setLocation(Math.max(newLocation.getX(), insetCanvasBounds.getMinX()),
              Math.max(newLocation.getY(), insetCanvasBounds.getMinY()));
          break;
        // Edge handles clamp only the axis they move along.
        case NORTH:
          newLocation.setLocation(newLocation.getX(),
              Math.min(newLocation.getY(), insetCanvasBounds.getMaxY()));
          break;
        case SOUTH:
          newLocation.setLocation(newLocation.getX(),
              Math.max(newLocation.getY(), insetCanvasBounds.getMinY()));
          break;
        case WEST:
          newLocation.setLocation(Math.min(newLocation.getX(), insetCanvasBounds.getMaxX()),
              newLocation.getY());
          break;
        case EAST:
          newLocation.setLocation(Math.max(newLocation.getX(), insetCanvasBounds.getMinX()),
              newLocation.getY());
          break;
        // Other handles, such as ROTATION, are left unconstrained.
        default:
          break;
      }
      return;
    }
    ErrorManager.printOnce("VisualTransformControls: aborting constraint because the canvas screen bounds were "
        + canvasScreenBounds + " (i = " + i + ")");
  }

  @Override
  public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform)
  {
    // Handles are painted only in the pass with no component, and only when visible and active;
    // returning false paints nothing.
    if (c != null || !visible || !active)
    {
      return false;
    }
    // the handles are painted in screen coordinates
    g.setTransform(screenTransform);

    // paint the handles
    RenderingHints oldHints = g.getRenderingHints();
    // Each handle set chooses its own antialiasing; ScalingHandles always turns it on.
    if (handles[currentHandle].isAntialiased())
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    else
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    // The finally block leaves g in abstract coordinates with the caller's hints restored, even if
    // painting throws.
    try
    {
      handles[currentHandle].paint(g, screenTransform, abstractTransform);
    }
    finally
    {
      // restore old data
      g.setTransform(abstractTransform);
      g.setRenderingHints(oldHints);
    }
    return true;
  }

  @Override
  public Rectangle getBounds(VisualComponent c)
  {
    // Only components in the selection report handle bounds.
    if (!vcp.getSelectionModel().contains(c)) return null;
    Rectangle sum = null;
    // Unions the bounds of all five handle sets, skipping null ones, then grows the result by 2
    // pixels on each side. For example, 10,10,50,30 becomes 8,8,54,34.
    for (int i = 0; i < handles.length; i++)
    {
      Rectangle r = handles[i].getBounds();
      if (r == null) continue;
      if (sum == null)
        sum = r;
      else
        sum.add(r);
    }

    if (sum != null)
    {
      sum.x -= 2;
      sum.y -= 2;
      sum.width += 4;
      sum.height += 4;
      return sum;
    }
    else
    {
      return null;
    }
  }

  @Override
  public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform)
  {
    // Inactive controls handle no events at all.
    if (!active)
      return false;

    if (e instanceof MouseEvent)
    {
      MouseEvent mouseEvent = (MouseEvent)e;
      // Mouse events go first to the current handles, and whether they consumed the event is what
      // this branch returns.
      boolean handled = handles[currentHandle].processMouseEvent(mouseEvent, screenTransform, abstractTransform);
      if (handled && mouseEvent.getID() == MouseEvent.MOUSE_PRESSED)
      {
        // actions performed during this drag share this key
        eventKey = new Long(mouseEvent.getWhen());

        // a double click cycles to the next set of handles
        if (mouseEvent.getClickCount() > 1 && handled)
        {
          // Cycling needs a consumed press, the cycling setting on, a circle handle among the
          // scaling handle types, and every selected node allowed to cycle.
          if (isDoubleClickCyclingHandles(docEditor.getSelectionModel().getSelection()))
          {
            setMode(getNextInCycle(mode));
          }
        }
      }
      else if (mouseEvent.getID() == MouseEvent.MOUSE_RELEASED)
      {
        // A release commits the locally buffered action of the drag whether or not the handles
        // consumed it, then rebuilds the handles. A failing flush is printed and the reset still
        // runs.
        try
        {
          docEditor.getActionManager().flushBufferedAction();
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
        resetHandles();
      }
      return handled;
    }
    // swallow key events while a handle is being dragged
    if (e instanceof KeyEvent && isDragging())
    {
      return true;
    }

    // not matched to anything - report not handled
    return false;
  }

  /**
   * Double clicks toggle between scaling and shearing only; any other mode, such as rotating, goes
   * to scaling.
   */
  private int getNextInCycle(int mode)
  {
    if (mode == MODE_SCALING)
    {
      return MODE_SHEARING;
    }
    else
    {
      return MODE_SCALING;
    }
  }

  /**
   * A value set through setDoubleClickCyclingHandles on this instance wins; otherwise the roaming
   * preference is read, default true.
   */
  public boolean isDoubleClickCyclingHandles()
  {
    if (doubleClickCycles != null)
    {
      return doubleClickCycles;
    }
    return PreferenceManager.roaming.getBoolean("doubleClickCyclesTransformHandles", true);
  }

  public boolean isDoubleClickCyclingHandles(DocumentNode[] nodes)
  {
    if (!isDoubleClickCyclingHandles())
      return false;
    // The check reads the scaling handle set even when another set is current, so without its
    // circle handle no cycling happens.
    if (!handles[HANDLE_SCALING].getHandlesUsed().contains(VisualTransformHandles.HandleType.CIRCLE))
      return false;
    // An empty node array passes this loop and allows cycling.
    for (int i = 0; i < nodes.length; i++)
    {
      if (!isDoubleClickCyclingHandles(nodes[i]))
        return false;
    }
    return true;
  }

  /**
   * Recursive over the node's tree. A text box anywhere blocks cycling, a clip-art group allows it
   * without checking its children, and any other node allows it only if all its children do; a
   * leaf that is not a text box allows it.
   */
  private boolean isDoubleClickCyclingHandles(DocumentNode node)
  {
    if (node instanceof VisualTextBox)
      return false;
    if (node instanceof VisualGroup)
    {
      VisualGroup vg = (VisualGroup)node;
      if (vg.isClipArt())
        return true;
    }
    for (int i = 0; i < node.getChildCount(); i++)
    {
      if (!isDoubleClickCyclingHandles(node.getChildAt(i)))
        return false;
    }
    return true;
  }

  /**
   * Sets both the per-instance override and the roaming preference.
   */
  public void setDoubleClickCyclingHandles(boolean b)
  {
    doubleClickCycles = new Boolean(b);
    PreferenceManager.roaming.setBoolean("doubleClickCyclesTransformHandles", b);
  }

  @Override
  public Cursor getCursor(MouseEvent e, Point2D p)
  {
    // The shared map is built on first use; ROTATION has no entry, so a lookup for it gives null.
    if (cursors==null) {
      cursors = new Hashtable<VisualTransformHandles.Handle, Cursor>();
      cursors.put(VisualTransformHandles.Handle.NORTHWEST, Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
      cursors.put(VisualTransformHandles.Handle.NORTH,     Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
      cursors.put(VisualTransformHandles.Handle.NORTHEAST, Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
      cursors.put(VisualTransformHandles.Handle.WEST,      Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
      cursors.put(VisualTransformHandles.Handle.EAST,      Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
      cursors.put(VisualTransformHandles.Handle.SOUTHWEST, Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
      cursors.put(VisualTransformHandles.Handle.SOUTH,     Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
      cursors.put(VisualTransformHandles.Handle.SOUTHEAST, Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
    }    
    // Returns the current handles' cursor, or null when hidden, inactive or without a handle set.
    if (visible && active && currentHandle != -1)
    {
      VisualTransformHandles v = handles[currentHandle];
      if (v != null)
        return v.getCursor(e);
      if (v == null)
        return null;
    }
    return null;
  }

  private void transform(Rectangle2D originalRect, Transform transform, VisualTransformHandles.Handle selectedHandle, Object eventKey)
  {
    // Returns without creating an action unless the locks taken when the handle was grabbed are
    // still held.
    if (!hasAcquiredLocks()) return;
    ActionManager actionManager = docEditor.getActionManager();
    Action lastAction = null;
    // continue from the action of the same drag, if there is one
    if (lastActionID != null && eventKey != null && eventKey.equals(lastEventKey))
    {
      try
      {
        // Fetches the previous action of this drag. Its original state is handed to the new
        // action, carrying the state from the drag's first step forward; if the wait fails, the
        // error is printed and the step starts with no original state.
        lastAction = actionManager.waitForAction(lastActionID);
      }
      catch (ActionHandler.ActionErrorException e)
      {
        e.printStackTrace();
      }
    }

    // The handles give either a RectangularTransform, from scaling, or an AffineTransform, from
    // rotating or shearing; any other object throws.
    Object transformObject = transform.getTransform();
    try
    {
      VisualMember[] members = getTargets();

      Action action;
      if (transformObject instanceof RectangularTransform)
      {
        Object originalState = null;
        // The original state is reused only if the previous action is of the same kind; a drag
        // that switches kinds starts with null.
        if (lastAction instanceof RectangularTransformAction)
        {
          RectangularTransformAction rta = (RectangularTransformAction)lastAction;
          originalState = rta.getOriginalState();
        }
        RectangularTransform rt = (RectangularTransform)transformObject;
        action = new RectangularTransformAction(actionManager.newActionContext(), members, originalRect, rt, originalState, selectedHandle, eventKey);
        // Buffered locally; processEvent flushes the buffer on mouse release.
        action.setBufferedLocally(true);
      }
      else if (transformObject instanceof AffineTransform)
      {
        Object originalState = null;
        if (lastAction instanceof SetTransformAction)
        {
          SetTransformAction rta = (SetTransformAction)lastAction;
          originalState = rta.getOriginalState();
        }
        AffineTransform at = (AffineTransform)transformObject;
        action = new SetTransformAction(docEditor, members, at, false, originalState, eventKey);
        action.setBufferedLocally(true);
      }
      else
      {
        throw new RuntimeException("unsupport transform object: " + transformObject);
      }
      actionManager.perform(action);

      // Remembered so the next step of the same drag, matched through eventKey, can find this
      // action.
      lastActionID = action.getActionID();
      lastEventKey = eventKey;
    }
    catch (LockedException e)
    {
      // A LockedException is printed, and lastActionID and lastEventKey keep their earlier values.
      e.printStackTrace();
    }
  }
  /**
   * In image mode a drag inside the selection moves it. The steps of one drag are buffered into
   * one TranslateAction, flushed on release, as the handle drags are.
   */
  @Override
  public boolean translate(double dx, double dy, Object eventKey)
  {
    // Translation happens only in image mode while active; it returns true even when perform fails
    // with a LockedException.
    if (!imageMode || !active) return false;
    try
    {
      ActionManager actionManager = docEditor.getActionManager();
      // Uses the same targets as the handle drags, with the caller's eventKey.
      Action action = new TranslateAction(actionManager.newActionContext(), getTargets(), dx, dy, eventKey);
      action.setBufferedLocally(true);
      actionManager.perform(action);
    }
    catch (LockedException e)
    {
      e.printStackTrace();
    }
    return true;
  }
  /**
   * Null until setDoubleClickCyclingHandles is called; after that it overrides the preference.
   */
  private Boolean doubleClickCycles;
  /**
   * Identify the drag and the action that transform() last performed.
   */
  private Object lastEventKey;
  private String lastActionID;
  
  /**
   * Reduces the selection to top-level members and image selections, then keeps only the scalable
   * visual members.
   */
  private VisualMember[] getTargets()
  {
    DocumentNode[] selection = docEditor.getSelectionModel().getSelection();
    selection = stripToFirstBornsOrImageSelections(selection);
    return isolateScalableVisualMembers(selection);
  }

  /**
   * Two passes, one to count and one to fill, give an exactly sized array in input order. Nodes
   * that are not VisualMember or not scalable are dropped. Example: scalable A, a non-member node,
   * unscalable B and scalable C give A and C.
   */
  protected static VisualMember[] isolateScalableVisualMembers(DocumentNode[] array)
  {
    int ctr = 0;
    for (int i = 0; i < array.length; i++)
    {
      if (array[i] instanceof VisualMember)
      {
        VisualMember m = (VisualMember)array[i];
        if (m.isScalable())
          ctr++;
      }
    }
    VisualMember[] members = new VisualMember[ctr];
    ctr = 0;
    for (int i = 0; i < array.length; i++)
    {
      if (array[i] instanceof VisualMember)
      {
        VisualMember m = (VisualMember)array[i];
        if (m.isScalable())
          members[ctr++] = m;
      }
    }
    return members;

  }

  /**
   * Unlike updateHandles, recomputes the selection bounds and passes them to reset, so the handles
   * start fresh around the selection.
   */
  public void resetHandles()
  {
    // locked selections get the locked handles
    someLocked = getSelectionLocked(false);
    // The locked handles are chosen before setMode, so setMode sees someLocked and leaves them in
    // place.
    if(someLocked)
    {
      currentHandle = HANDLE_LOCKED;
    }
      
    // Called with the unchanged mode, setMode maps it back to its handle set when nothing is
    // locked, and it does not recurse into resetHandles because the mode did not change.
    setMode(mode);
    // The repaint is requested before reset, while the handles still sit at their old place.
    handles[currentHandle].repaint();
    Rectangle2D selectionBounds = getSelectionBounds(vcp);
    handles[currentHandle].reset(selectionBounds);
  }

  /**
   * Makes the same choice of handle set as resetHandles, but keeps the handles' original rectangle
   * and asks them to update themselves; it runs after a transform action is performed. Repainting
   * before and after covers both the old and the new handle area.
   */
  public void updateHandles()
  {
    someLocked = getSelectionLocked(false);
    if(someLocked)
    {
      currentHandle = HANDLE_LOCKED;
    }
    setMode(mode);
    handles[currentHandle].repaint();
    handles[currentHandle].updateHandles();
    handles[currentHandle].repaint();
  }

  public boolean setMode(int newMode)
  {
    // Recorded before mode is overwritten, so it reflects the caller's request.
    boolean modeChanged = mode != newMode;

    mode = newMode;
    
    // while something is locked the locked handles stay in use
    if ( !someLocked )
    {
      // Perspective and warping fall through every branch and keep the current handles.
      if (mode == MODE_SCALING) {
        currentHandle = HANDLE_SCALING;
      }
      else if (mode == MODE_ROTATING)
      {
        currentHandle = HANDLE_ROTATING;
      }
      else if (mode == MODE_SHEARING)
      {
        currentHandle = HANDLE_SHEARING;
      }
      else if (mode == MODE_ADD_POINT)
        currentHandle = HANDLE_ADD_POINT;
    }

    // Only a real change resets the handles and notifies listeners; resetHandles calls setMode
    // again with the same mode, which ends the recursion there.
    if (modeChanged) {
      resetHandles();
      fireChangeListeners();
    }
    
    return modeChanged;
  } // setMode
  
  /**
   * With all true, every top-level selected node must be locked; with false, one is enough. An
   * empty selection gives true for all and false otherwise.
   */
  protected boolean getSelectionLocked(boolean all)
  {
    DocumentNode[] selection = docEditor.getSelectionModel().getSelection();
    selection = stripToFirstBornsOrImageSelections(selection);
    //if all true need them all locked
    if(all)
    {
      if (selection == null) return false;
      for (int i = 0; i < selection.length; i++)
      {
        if (!selection[i].isLocked())
        {
          return false;
        }
      } // all locked should return true
      return true;
    }
    else // otherwise one locked node is enough
    {
      if (selection == null) return false;
      for (int i = 0; i < selection.length; i++)
      {
        if (selection[i].isLocked())
        {
          return true;
        }
      }
      return false;
    }
  }

  protected static Rectangle2D getSelectionBounds(VisualCanvasPanel vcp)
  {
    DocumentNode[] selection = vcp.getSelectionModel().getSelection();
    selection = stripToFirstBornsOrImageSelections(selection);
    if (selection == null) return null;
    Rectangle2D sum = null;
    GeneralPath g = new GeneralPath();
    for (int i = 0; i < selection.length; i++)
    {
      // Non-members, hidden members and members the canvas draws no handles for add nothing to the
      // bounds.
      if (!(selection[i] instanceof VisualMember)) continue;
      VisualMember m = (VisualMember)selection[i];
      if (!m.isVisible() || !vcp.isDrawingHandles(m)) continue;
      try
      {
        g.reset();
        Rectangle2D memberBounds;
        // Speech bubbles are bounded by their body only; other members by their full outline,
        // written into the shared path reset for each member.
        if (m instanceof VisualBubble)
        {
          VisualBubble bubble = (VisualBubble)m;
          memberBounds = bubble.getBubbleBodyBounds();
        }
        else
        {
          m.getOutline(true, true, true, g);
          memberBounds = MiscAWT.getBounds(g, null, null);
        }
        // The first member's bounds object becomes the sum and is grown in place by later members.
        if (sum == null)
          sum = memberBounds;
        else
          sum.add(memberBounds);
      }
      catch (NullPointerException e)
      {
        // A member with missing or empty outline is reported and skipped, and the other members
        // still contribute.
        System.err.println("selection[" + i + "] (" + m.getClass().getName() + ") had null bounds");
        System.err.println(MiscAWT.toString(g));
        ErrorManager.printOnce(e);
      }
      catch (EmptyShapeException e)
      {
        System.err.println("selection[" + i + "] (" + m.getClass().getName() + ") had no outline");
        System.err.println(MiscAWT.toString(g));
        ErrorManager.printOnce(e);
      }
    }
    // Null when no member contributed, for example when every selected member is hidden.
    if (sum == null) return null;
    else return sum;
  }

  /**
   * Replaces each selected member by its topmost visual member ancestor, drops orphans,
   * images whose image selections are also selected, and duplicates.
   * Image selections are kept as they are. The given array is modified.
   *
   * @param array the selected nodes
   * @return the remaining nodes
   */
  private static DocumentNode[] stripToFirstBornsOrImageSelections(DocumentNode[] array)
  {
    for (int i = 0; i < array.length; i++)
    {
      // Image selections keep their place as they are.
      if (array[i] instanceof ImageSelection) continue;

      // Climbs while the parent is itself a visual member, so a shape inside a group inside
      // another group becomes the outermost group.
      while (array[i] instanceof VisualMember && ((VisualMember)array[i]).getParent() instanceof VisualMember)
      {
        array[i] = ((VisualMember)array[i]).getParent();
      }
      // if orphan clear
      if ( ( array[i] instanceof VisualMember ) && ( ( (VisualMember)array[i] ).getParent()==null ))
      { 
        // A member whose climb ends with no parent at all is dropped.
        array[i] = null;
      }

      // array[i] may already be null here; instanceof then fails and the image check is skipped.
      if (array[i] instanceof VisualImage)
      {
        VisualImage image = ( VisualImage ) array[i];
        // drop the image if one of its image selections is selected too
        for (int j = 0; j < image.getChildCount(); j++)
        {
          // Each child of the image is compared by identity with every image selection in the
          // array.
          VisualComponent c = (VisualComponent)image.getChildAt(j);
          for (int k = 0; k < array.length; k++)
          {
            if (array[k] instanceof ImageSelection)
              if (array[k] == c)
              {
                array[i] = null;
              }
          }
        }
      }
    }
    // clear duplicates
    int ctr = 0;
    for (int i = 0; i < array.length; i++)
    {
      if (array[i] != null)
      {
        // Later copies of a node are nulled by identity before counting, so each node is counted
        // once. For example, A, B, A becomes A, B, null with ctr 2.
        for (int j = (i + 1); j < array.length; j++) if (array[i] == array[j])
          {
            array[j] = null;
          }
        ctr++;
      }
    }
    // Copies the remaining nodes in order into an exactly sized array.
    DocumentNode[] obj = new DocumentNode[ctr];
    ctr = 0;
    for (int i = 0; i < array.length; i++)
    {
      if (array[i] != null)
      {
        obj[ctr++] = array[i];
      }
    }
    return obj;
  }

   /**
     * Constructs a set of scaling handles for the selected members.
     */
  static class ScalingHandles extends VisualTransformImageHandles
  {
    /**
     * Read from the roaming preferences once, when the class is initialized.
     */
    public static Color HANDLE_COLOR = PreferenceManager.roaming.getColor("scaleHandleColor", new Color(103, 203, 51));

    /**
     * With includeRotation, the circle handle joins the edge and corner handles.
     */
    public ScalingHandles(VisualCanvasPanel vcp, boolean includeRotation)
    {
      super(vcp, includeRotation ?
              new HandleType[] { HandleType.EDGE, HandleType.CORNER, HandleType.CIRCLE } :
              new HandleType[] { HandleType.EDGE, HandleType.CORNER }, 1.0f, null);

      vcp.getSelectionModel().addChangeListener(new SelectionListener()
      {
        @Override
        public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection)
        {
          // the rotation handle is only offered when every selected node can be transformed
          DocumentNode[] selection = ScalingHandles.this.vcp.getSelectionModel().getSelection();
          VisualMember[] transformables = SetTransformAction.isolateTransformableMembers(selection);
          // Example: three selected nodes of which two are transformable give 2 against 3, so only
          // edge and corner handles are offered.
          boolean includeRotation = transformables.length == selection.length;
          HandleType[] type = includeRotation ?
              new HandleType[] { HandleType.EDGE, HandleType.CORNER, HandleType.CIRCLE } :
              new HandleType[] { HandleType.EDGE, HandleType.CORNER };
          setHandlesUsed(type);
        }
      });
    }
    
    @Override
    public Cursor getCursor(MouseEvent e)
    {
      // Over the rotation handle the rotate cursor is shown; over a compass handle, the matching
      // resize cursor from the shared map; elsewhere null.
      Handle handleIndex = getHandleIndex(e.getPoint(), false);
      
      if (handleIndex == Handle.ROTATION)
      {
        return rotateCursor;
      }
      else
      {       
        Handle i = calculateDirectionalCursorIndex(handleIndex, e.getX(), e.getY());
        if (i != null) {
          return cursors.get(i);
        }
      }     

      return null;
    }
    /**
     * Returns the handle it is given.
     */
    protected Handle calculateDirectionalCursorIndex(Handle handleIndex, float x, float y)
    {
      Transform transform = this.getTransform();
      if (transform.getTransform() instanceof AffineTransform)
      {
        AffineTransform affineTransform = (AffineTransform)transform.getTransform();

      }
      else
      {
        RectangularTransform rectangularTransform = (RectangularTransform)transform.getTransform();
        AffineTransform affineTransform = rectangularTransform.createAffineTransform();

      }

      return handleIndex;      
    }
    
    @Override
    protected Point2D[] getAbstractCorners()
    {
      // Except while rotating, the corners come from the live selection bounds in the order
      // top-left, top-right, bottom-left, bottom-right. Without bounds, or during rotation, the
      // superclass corners are used.
      Rectangle2D bounds = getSelectionBounds(vcp);
      if (bounds != null && getCurrentHandle() != Handle.ROTATION)
      {
        return new Point2D[]
        {
          new Point2D.Double(bounds.getMinX(), bounds.getMinY()),
          new Point2D.Double(bounds.getMaxX(), bounds.getMinY()),
          new Point2D.Double(bounds.getMinX(), bounds.getMaxY()),
          new Point2D.Double(bounds.getMaxX(), bounds.getMaxY())
        };
      }
      else
      {
        return super.getAbstractCorners();
      }
    }

    @Override
    protected void mouseDragged(Handle handle, int modifiers, Point2D originalLocation, Point2D currentLocation, Point2D newLocation)
    {
      // The angle is the change in the pointer's direction around the center of the original
      // rectangle. Example: center 0,0, press at 10,0 and drag to 0,10 give atan2 values 0 and
      // pi/2, so a rotation of pi/2 radians.
      if (handle == Handle.ROTATION)
      {
        Point2D center = new Point2D.Double(originalAbstractRect.getCenterX(), originalAbstractRect.getCenterY());
        double startAngle = Math.atan2(originalLocation.getY() - center.getY(), originalLocation.getX() - center.getX());
        double newAngle = Math.atan2(newLocation.getY() - center.getY(), newLocation.getX() - center.getX());
        AffineTransform affineTransform = new AffineTransform();
        affineTransform.setToRotation(newAngle - startAngle, center.getX(), center.getY());
        setTransform(new Transform(affineTransform));
      }
      else
      {
        // Clamps newLocation in place before it is used for scaling.
        if (CONSTRAIN_HANDLES) constrainMouseDrag(handle, newLocation, vcp);
        
        boolean shiftDown = (modifiers & KeyEvent.SHIFT_MASK) > 0;
        // Proportionality comes from the currently grabbed handle and the Shift key.
        boolean proportional = shouldScaleProportionally(currentHandle, shiftDown);
        Rectangle2D newAbstractRect = VisualTransformHandles.scaleRectangle(originalAbstractRect, newLocation, handle, proportional, null, vcp);
        // Runs before the transform is built, so a drag past the opposite edge still yields a
        // rectangle at least 0.1 wide and high.
        enforceMinimumSize(newAbstractRect, handle);
        // The transform maps the original rectangle onto the new one.
        RectangularTransform transform = new RectangularTransform(originalAbstractRect, newAbstractRect);
        setTransform(new Transform(transform));
      }
    }

    /**
     * In abstract units, the same space as originalAbstractRect.
     */
    private final double MIN_WIDTH            = 0.1;
    private final double MIN_HEIGHT           = 0.1;

    /**
     * if the specified rect is below a minimum dimension, change it to be at that dimension, respecting the direction as given by the handle.
     * @param rect
     * @param handle
     */
    protected void enforceMinimumSize(Rectangle2D rect, Handle handle)
    {
      // Below the minimum width, any handle not on the east side keeps the right edge and moves
      // the left, and east handles keep the left edge. Example: x 5, width 0.02 dragged by WEST
      // becomes x 4.92, width 0.1.
      if (rect.getWidth() < MIN_WIDTH)
      {
        if (!(handle == Handle.EAST || handle == Handle.NORTHEAST || handle == Handle.SOUTHEAST))
        {
          rect.setFrame(rect.getMaxX() - MIN_WIDTH, rect.getY(), MIN_WIDTH, rect.getHeight());
        }
        else if (!(handle == Handle.WEST || handle == Handle.NORTHWEST || handle == Handle.SOUTHWEST))
        {
          rect.setFrame(rect.getMinX(), rect.getY(), MIN_WIDTH, rect.getHeight());
        }
      }
      // Below the minimum height, any handle not on the south side keeps the bottom edge, and
      // south handles keep the top edge.
      if (rect.getHeight() < MIN_HEIGHT)
      {
        if (!(handle == Handle.SOUTH || handle == Handle.SOUTHWEST || handle == Handle.SOUTHEAST))
        {
          rect.setFrame(rect.getX(), rect.getMaxY() - MIN_HEIGHT, rect.getWidth(), MIN_HEIGHT);
        }
        else if (!(handle == Handle.NORTH || handle == Handle.NORTHWEST || handle == Handle.NORTHEAST))
        {
          rect.setFrame(rect.getX(), rect.getY(), rect.getWidth(), MIN_HEIGHT);
        }
      }
    }

    @Override
    public boolean isAntialiased()
    {
      return true;
    }

    /**
     * Corners scale proportionally by default and edges do not; handles not listed, such as
     * ROTATION, also start non-proportional. Shift inverts the choice, so Shift on an edge gives
     * proportional scaling and Shift on a corner of a default selection gives free scaling.
     */
    protected boolean shouldScaleProportionally(Handle handle, boolean shiftDown)
    {
      boolean proportional = false;
      switch (handle)
      {
        case NORTHWEST:
        case SOUTHWEST:
        case NORTHEAST:
        case SOUTHEAST:
        {
          proportional = true;
          // a single selected member decides for itself
          DocumentNode[] selection = vcp.getDocumentEditor().getSelectionModel().getSelection();
          if (selection != null)
          {
            selection = DocumentNodeUtils.filterRootObjects(selection);
            // One member decides with its own scalesProportionally; with several root objects,
            // corners stay proportional.
            if (selection.length == 1 && selection[0] instanceof VisualMember)
            {
              proportional = ( ( VisualMember )selection[0] ).scalesProportionally();
            }
          }
          break;
        }
        case NORTH:
        case SOUTH:
        case WEST:
        case EAST:
          proportional = false;
          break;
      }
      if (shiftDown)
      {
        proportional = !proportional;
      }
      return proportional;
    }
  }

  /**
   * Every drag on these edge and corner handles rotates around the center of the original
   * rectangle, with the same angle math as the rotation handle of ScalingHandles.
   */
  static class RotatingHandles extends VisualTransformShapeHandles
  {
    private static Color HANDLE_COLOR = PreferenceManager.roaming.getColor("rotateHandleColor", new Color(151, 51, 203));

    public RotatingHandles(VisualCanvasPanel vcp)
    {
      // The preference color fills the handles, with darker shades passed for the other two
      // colors.
      super(vcp, new HandleType[] { HandleType.EDGE, HandleType.CORNER }, HANDLE_COLOR, HANDLE_COLOR.darker(), HANDLE_COLOR.darker().darker());
    }
    
    @Override
    public Cursor getCursor(MouseEvent e)
    {
      return null;
    }
            

    @Override
    protected void mouseDragged(Handle handle, int modifiers, Point2D originalLocation, Point2D currentLocation, Point2D newLocation)
    {
      Point2D center = new Point2D.Double(originalAbstractRect.getCenterX(), originalAbstractRect.getCenterY());
      double startAngle = Math.atan2(originalLocation.getY() - center.getY(), originalLocation.getX() - center.getX());
      double newAngle = Math.atan2(newLocation.getY() - center.getY(), newLocation.getX() - center.getX());
      AffineTransform affineTransform = new AffineTransform();
      affineTransform.setToRotation(newAngle - startAngle, center.getX(), center.getY());
      setTransform(new Transform(affineTransform));
    }
  }

  static class ShearingHandles extends VisualTransformImageHandles
  {
    public ShearingHandles(VisualCanvasPanel vcp)
    {
      super(vcp, new HandleType[] { HandleType.EDGE, HandleType.CORNER }, 1.0f,
              new MultiFilter(0f, 0f, 0f, 1f, 0f, 0f, 0f, false, null, 0f, 1f));
    }
    
    @Override
    public Cursor getCursor(MouseEvent e)
    {
      return null;
    }
    

    /**
     * For each handle two points of the original rectangle stay fixed: the two adjacent corners
     * for a corner handle, and the ends of the opposite edge for an edge handle.
     */
    @Override
    protected void mouseDragged(Handle handle, int modifiers, Point2D originalLocation, Point2D currentLocation, Point2D newLocation)
    {
      // p1 and p2 stay in place while the dragged point moves
      Point2D p1 = new Point2D.Double();
      Point2D p2 = new Point2D.Double();

      Rectangle2D r = originalAbstractRect;
      if (handle == Handle.NORTHWEST)
      {
        p1.setLocation(r.getX() + r.getWidth(), r.getY());
        p2.setLocation(r.getX(), r.getY() + r.getHeight());
      }
      else if (handle == Handle.NORTHEAST)
      {
        p1.setLocation(r.getX(), r.getY());
        p2.setLocation(r.getX() + r.getWidth(), r.getY() + r.getHeight());
      }
      else if (handle == Handle.SOUTHWEST)
      {
        p1.setLocation(r.getX() + r.getWidth(), r.getY() + r.getHeight());
        p2.setLocation(r.getX(), r.getY());
      }
      else if (handle == Handle.SOUTHEAST)
      {
        p1.setLocation(r.getX(), r.getY() + r.getHeight());
        p2.setLocation(r.getX() + r.getWidth(), r.getY());
      }
      else if (handle == Handle.NORTH)
      {
        p1.setLocation(r.getX(), r.getY() + r.getHeight());
        p2.setLocation(r.getX() + r.getWidth(), r.getY() + r.getHeight());
      }
      else if (handle == Handle.SOUTH)
      {
        p1.setLocation(r.getX(), r.getY());
        p2.setLocation(r.getX() + r.getWidth(), r.getY());
      }
      else if (handle == Handle.EAST)
      {
        p1.setLocation(r.getX(), r.getY());
        p2.setLocation(r.getX(), r.getY() + r.getHeight());
      }
      else if (handle == Handle.WEST)
      {
        p1.setLocation(r.getX() + r.getWidth(), r.getY());
        p2.setLocation(r.getX() + r.getWidth(), r.getY() + originalAbstractRect.getHeight());

      }
      else
      {
        // ROTATION, or any other handle, is rejected.
        throw new IllegalArgumentException("Unexpected handle: " + handle);
      }
      // Maps the press point, p1 and p2 onto the current point, p1 and p2, so the grabbed point
      // follows the pointer while p1 and p2 stay put. Example: dragging NORTH of 0,0,10,10 from
      // 5,0 to 8,0 with the bottom edge fixed gives a horizontal shear that moves the top edge 3
      // units right.
      AffineTransform transform = TransformUtils.createAffineTransform(originalLocation.getX(), originalLocation.getY(), p1.getX(), p1.getY(), p2.getX(), p2.getY(),
                                                                       newLocation.getX(), newLocation.getY(), p1.getX(), p1.getY(), p2.getX(), p2.getY());
      setTransform(new Transform(transform));
    }
  }
    
  /**
   * Drawn at 0.4f with edge and corner handles; its mouseDragged never calls setTransform, so a
   * drag produces no transform.
   */
  static class LockedHandles extends VisualTransformImageHandles
  {
    private static Color HANDLE_COLOR = PreferenceManager.roaming.getColor("shearHandleColor", Color.gray);

    public LockedHandles(VisualCanvasPanel vcp)
    {
      super(vcp, new HandleType[] { HandleType.EDGE, HandleType.CORNER }, 0.4f, null);
    }
    
    @Override
    public Cursor getCursor(MouseEvent e)
    {
      return null;
    }
    
    @Override
    protected void mouseDragged(Handle handle, int modifiers, Point2D originalLocation, Point2D currentLocation, Point2D newLocation)
    {
    }    
  }
  
  /**
   * Built with no handle types and a mouseDragged that never calls setTransform.
   */
  static class AddPointHandles extends VisualTransformImageHandles
  {
    private static Color HANDLE_COLOR = PreferenceManager.roaming.getColor("addPointHandleColor", Color.white);

    public AddPointHandles(VisualCanvasPanel vcp)
    {
      super(vcp, new HandleType[0], 0.4f, null);
    }
    
    @Override
    public Cursor getCursor(MouseEvent e)
    {
      return null;
    }
    
    @Override
    protected void mouseDragged(Handle handle, int modifiers, Point2D originalLocation, Point2D currentLocation, Point2D newLocation)
    {
    }    
  }
}
