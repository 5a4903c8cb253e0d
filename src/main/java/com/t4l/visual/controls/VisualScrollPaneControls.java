/*
 * Handles mouse interaction for scroll panes on a visual canvas, and declines painting and
 * hit-testing. A press the pane accepts records that pane, enters the scroll-bar-consuming state
 * and starts a timed repaint task. From then on, events go only to that pane. After each consumed
 * event, eventWasConsumed checks whether the pointer lies outside the pane's outline and, if so,
 * schedules repeated scrolling toward it. Releases clear the held pane and stop every scheduled
 * task.
 */
package com.t4l.visual.controls;

import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.doc.DocumentEditor;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Visual Controls for the Swing Scroll Pane object. This interaction has to be
 * broken out into a new Component in order to support scrolling when the mouse
 * is outside the bounds of the scroll pane itself and still enclosed by the
 * bottom-level container.
 */
public class VisualScrollPaneControls extends VisualComponentControls {

  /**
   * Draws nothing and returns false.
   */
  public boolean paint(Graphics2D graphics, VisualComponent v,
      AffineTransform t1, AffineTransform t2) {
    return false;
  }

  public VisualScrollPaneControls(VisualCanvasPanel vcp, DocumentEditor d) {
    super(vcp,d);
  }

  /**
   * Reports no point as inside.
   */
  public boolean contains(VisualComponent v, Point2D p) {
    return false;
  }

  public Cursor getCursor(MouseEvent e, Point2D pos) {
    return vcp.cursorTable.get(ScrollablePreview.DEFAULT_MODE);
  }

  /**
   * Each scroll task copies clickedScrollPane into a local once, so the pane it checks for null is
   * the same one it scrolls and repaints, even if the field is cleared meanwhile.
   */
  private final Runnable scrollUp = new Runnable() {
    public void run() {
      VisualScrollPane vsp = clickedScrollPane;
      if (vsp != null) {
        vsp.scrollUp();
        vcp.getRepaintable().repaint(vsp);
      }
    }
  };
  private final Runnable scrollDown = new Runnable() {
    public void run() {
      VisualScrollPane vsp = clickedScrollPane;
      if (vsp != null) {
        vsp.scrollDown();
        vcp.getRepaintable().repaint(vsp);
      }
    }
  };
  private final Runnable scrollRight = new Runnable() {
    public void run() {
      VisualScrollPane vsp = clickedScrollPane;
      if (vsp != null) {
        vsp.scrollRight();
        vcp.getRepaintable().repaint(vsp);
      }
    }
  };
  private final Runnable scrollLeft = new Runnable() {
    public void run() {
      VisualScrollPane vsp = clickedScrollPane;
      if (vsp != null) {
        vsp.scrollLeft();
        vcp.getRepaintable().repaint(vsp);
      }
    }
  };

  /**
   * Values stored in mouseIsDown.
   */
  private static final int NOT_CONSUMED = 0;
  private static final int CONTROLS_CONSUMING = 1;
  private static final int SCROLLBAR_CONSUMING = 2;

  /**
   * clickedScrollPane is set by a press the pane accepts and cleared on release; lastPosition is
   * the pane position last seen by scrollingRepaint.
   */
  int mouseIsDown;
  VisualScrollPane clickedScrollPane;
  Point2D lastPosition;

  /**
   * Returns to NOT_CONSUMED and stops all five scheduled tasks, the four scroll directions plus
   * the repaint.
   */
  private void releaseScrollers() {
    mouseIsDown = 0;
    clickedScrollPane = null;

    BackgroundRunnableScheduler.stopRunnable(scrollUp);
    BackgroundRunnableScheduler.stopRunnable(scrollDown);
    BackgroundRunnableScheduler.stopRunnable(scrollLeft);
    BackgroundRunnableScheduler.stopRunnable(scrollRight);
    BackgroundRunnableScheduler.stopRunnable(scrollingRepaint);
  }

  public boolean processEvent(AWTEvent e, VisualMember m, Point2D p,
      AffineTransform t1, AffineTransform t2) {
    // A release over no member still ends the gesture, so auto-scroll does not keep running after
    // the button is let go outside every member.
    if (m==null && e instanceof MouseEvent && ((MouseEvent)e).getID() == MouseEvent.MOUSE_RELEASED) {
      releaseScrollers();
      return false;
    }
    if (!(m instanceof VisualScrollPane)) {
      return false;
    }
    // Events that arrive with a point are treated as mouse events; the casts below rely on that.
    if (p!=null) {
      // A new press clears any state left from an earlier gesture before it is dispatched.
      if (((MouseEvent)e).getID() == MouseEvent.MOUSE_PRESSED) {
        mouseIsDown = NOT_CONSUMED;
      }
      if (mouseIsDown == SCROLLBAR_CONSUMING) {
        // While a scroll bar is held, only the held pane gets events; any other pane is refused.
        if (m == clickedScrollPane) { // scroll bar consumes all events if this is the case
          mouseEvent((MouseEvent) e, clickedScrollPane, p, t2.getScaleX(), t2.getScaleY());
          // walk up to the top-level member directly inside the canvas
          while (true) {
            // Climbs to the member whose parent is the canvas, so the repaint and selection cover
            // the outermost container.
            if (m.getParent() instanceof VisualCanvas) {
              break;
            }
            m = (VisualMember) m.getParent();
          }
          vcp.getRepaintable().repaint(m);
          vcp.getSelectionModel().addObject(m);
          return true;
        }
        return false;
      }

      return mouseEvent((MouseEvent) e, (VisualScrollPane) m, p, t2.getScaleX(), t2.getScaleY());
    }
    return false;
  }

  /**
   * Runs every 100 after an accepted press and repaints only when the pane's position changed
   * since the last run; an unchanged position causes no repaint.
   */
  Runnable scrollingRepaint = new Runnable() {
    public void run() {
      VisualScrollPane vsp = clickedScrollPane;
      if (vsp != null) {
        Point2D newPosition = vsp.getPosition();
        if ((lastPosition == null) || (!lastPosition.equals(newPosition))) {
          vcp.getRepaintable().repaint(vsp);
        }
        lastPosition = newPosition;
      }
    }
  };

  /**
   * Passes the event to the pane with the scale factors from t2 and updates the gesture state from
   * the pane's answer.
   */
  protected boolean mouseEvent(MouseEvent e, VisualScrollPane v, Point2D p, double SFX, double SFY) {
    // drags are only handled here while a scroll bar is being held
    if (e.getID() == MouseEvent.MOUSE_DRAGGED && mouseIsDown != SCROLLBAR_CONSUMING) {
      return false;
    }
    boolean b = v.mouseEvent(e,p, SFX, SFY);
    // In default mode, an accepted press selects the pane together with its first child.
    if (b && e.getID() == MouseEvent.MOUSE_PRESSED) {
      if (docEditor.getVisualCanvasPanel()!=null) {
        if (docEditor.getVisualCanvasPanel().getMode() == VisualCanvasPanel.DEFAULT_MODE) {
          docEditor.getSelectionModel().setSelection(new DocumentNode[] {v, v.getChildAt(0)});
        }
      }
      mouseIsDown = SCROLLBAR_CONSUMING; // consuming
      clickedScrollPane = v;
      BackgroundRunnableScheduler.scheduleTimedRunnable(scrollingRepaint, 100);
    } else {
      // A release, or a press the pane refuses, ends the gesture.
      if (e.getID() == MouseEvent.MOUSE_RELEASED || (!b && e.getID() == MouseEvent.MOUSE_PRESSED)) {
        mouseIsDown = NOT_CONSUMED; // not consuming

        clickedScrollPane = null;
        releaseScrollers(); // clean out all of 'em

      } else if (b && e.getID() == MouseEvent.MOUSE_MOVED) {
        // A move the pane accepts still reports false, so it is not counted as consumed.
        return false;
      }
    }
    return b;
  }

  /**
   * Called after an event was consumed; keeps scrolling the clicked scroll
   * pane while the mouse is outside its bounds.
   */

  public void eventWasConsumed(java.awt.AWTEvent e) {
    // The release is handled first, so clickedScrollPane is null by the time of the edge check and
    // no new scrolling is scheduled.
    if (e instanceof MouseEvent) {
      MouseEvent m = (MouseEvent)e;
      if (m.getID() == MouseEvent.MOUSE_RELEASED) {
        releaseScrollers();
      }
    }
    if (clickedScrollPane!=null) {
      if (e instanceof MouseEvent) {
        // Maps the screen point to abstract canvas coordinates, then through the pane's inverse
        // transform into the space of its untransformed outline.
        Point2D p = ((MouseEvent)e).getPoint();
        p = vcp.transformToAbstract(p);
        Rectangle2D r = (Rectangle2D) clickedScrollPane.getUntransformedOutline(false);
        AffineTransform inverse = null;
        try {
          inverse = clickedScrollPane.getTransform().createInverse();
        } catch (NoninvertibleTransformException ex) {
          System.err.println(clickedScrollPane.getTransform());
          // A non-invertible pane transform is printed and then aborts with a RuntimeException.
          throw new RuntimeException();
        }
        Point2D p2 = inverse.transform(p,null);
        if (clickedScrollPane.isVerticalScrollBarVisible()) {
          // With an outline from y 0 to 100, a pointer at -5 stops scrollDown and schedules
          // scrollUp every 200; at 50 both stop. The opposite task is stopped first, so only one
          // runs per axis.
          double y = p2.getY();
        if (y < r.getY()) {
            BackgroundRunnableScheduler.stopRunnable(scrollDown);
          BackgroundRunnableScheduler.scheduleTimedRunnable(scrollUp, 200);
        } else if (y > r.getY() + r.getHeight()) {
            BackgroundRunnableScheduler.stopRunnable(scrollUp);
          BackgroundRunnableScheduler.scheduleTimedRunnable(scrollDown, 200);
        } else {
            BackgroundRunnableScheduler.stopRunnable(scrollUp);
            BackgroundRunnableScheduler.stopRunnable(scrollDown);
        }
        }
        if (clickedScrollPane.isHorizontalScrollBarVisible()) {
        // Same rule on the horizontal axis, using scrollLeft and scrollRight.
        double x = p2.getX();
        if (x < r.getX()) {
            BackgroundRunnableScheduler.stopRunnable(scrollRight);
          BackgroundRunnableScheduler.scheduleTimedRunnable(scrollLeft, 200);
        } else if (x > r.getX() + r.getWidth()) {
            BackgroundRunnableScheduler.stopRunnable(scrollLeft);
          BackgroundRunnableScheduler.scheduleTimedRunnable(scrollRight, 200);
        } else {
            BackgroundRunnableScheduler.stopRunnable(scrollLeft);
            BackgroundRunnableScheduler.stopRunnable(scrollRight);
        }
      }
    }
  }
  }
}
