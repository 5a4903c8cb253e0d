package com.t4l.swing;

import java.awt.Cursor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.event.MouseInputAdapter;

/**
 * A transparent pane that, while visible, takes every mouse event over the
 * components under it, so the user can't interrupt an operation. It is meant
 * to be a window's glass pane, or a layer above the components it blocks.
 */
public class BlockingPane extends JComponent
{
  private static final long serialVersionUID = 1L;

  /** Takes events without doing anything with them. */
  static class Swallower extends MouseInputAdapter
  {
  }

  public BlockingPane()
  {
    this(null);
  }

  /**
   * @param mouseListener receives the mouse events that this pane takes; may be
   *          null to discard them.
   */
  public BlockingPane(MouseInputAdapter mouseListener)
  {
    // The pane takes mouse events only while it has a listener, so a Swallower stands in when none
    // is given.
    MouseInputAdapter l = mouseListener == null ? new Swallower() : mouseListener;
    addMouseListener(l);
    addMouseMotionListener(l);
    addMouseWheelListener(l);
    // Keys are consumed only while this pane has the focus, which is why block() requests it.
    addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent e)
      {
        e.consume();
      }

      public void keyTyped(KeyEvent e)
      {
        e.consume();
      }

      public void keyReleased(KeyEvent e)
      {
        e.consume();
      }
    });
    // Not opaque, so the blocked components still show through.
    setOpaque(false);
  }

  /** Starts blocking, with the wait cursor. */
  public void block()
  {
    block(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  }

  /** Starts blocking, with the given cursor. */
  public void block(Cursor cursor)
  {
    setCursor(cursor);
    setVisible(true);
    requestFocusInWindow();
  }

  public void unblock()
  {
    setVisible(false);
    // A null cursor makes the pane use its parent's cursor again.
    setCursor(null);
  }
}
