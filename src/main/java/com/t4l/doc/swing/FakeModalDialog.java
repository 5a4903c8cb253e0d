/*
 * A non-modal dialog that imitates modality: while it is shown, it blocks its owner
 * ApplicationFrame, disables that frame's menu bar, and comes back to the front whenever the owner
 * is activated. setVisible, show and hide all update the blocking state before changing
 * visibility. setBlocking ignores repeated values, so block and unBlock stay paired.
 */
package com.t4l.doc.swing;

import com.t4l.error.ErrorManager;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JDialog;

public class FakeModalDialog extends JDialog {

  private static final long serialVersionUID = 1L;

  /**
   * Cursor handed to the owner frame's block call.
   */
  Cursor defaultCursor = Cursor.getDefaultCursor();

  protected Frame frame;

  public FakeModalDialog(Frame f) throws HeadlessException {
    super(f, false);
    initialize(f);
  }

  public FakeModalDialog(Frame f, String title) throws HeadlessException {
    super(f, title, false);
    initialize(f);
  }

  private void initialize(Frame f) {
    // Any frame, or null, is accepted but warned about once. With a null frame, blocking
    // registers no window listener.
    if (!(f instanceof ApplicationFrame)) {
      String name = null;
      if (f != null)
        name = f.getClass().getName(); 
      ErrorManager.printOnce(
          "Warning: the FakeModalDialog class is designed to work with the "
              + "ApplicationFrame.  It was instead attached to a "
              + name);
    }
    frame = f;
  }

  /**
   * Added to the owner only while blocking, so activating the owner brings this dialog back to the
   * front.
   */
  WindowListener puller = new WindowAdapter() {

    @Override
    public void windowActivated(WindowEvent e) {
      toFront();
    }

  };

  @Override
  public void setVisible(boolean b) {
    // Blocking is updated even when visibility is already b, so a repeated call still puts the
    // owner in step.
    setBlocking(b);
    if (b == isVisible())
      return;
    super.setVisible(b);
  }

  private boolean blocking = false;

  protected boolean isBlocking() {
    return blocking;
  }

  /**
   * A frame that is not an ApplicationFrame gets only the window listener, not blocking or
   * menu-bar changes.
   */
  protected void setBlocking(boolean b) {
    if (blocking == b)
      return;
    blocking = b;
    if (b) {
      if (frame instanceof ApplicationFrame) {
        ((ApplicationFrame)frame).block(defaultCursor);
        ((ApplicationFrame)frame).getJMenuBar().setEnabled(false);
      }
      if (frame != null)
        frame.addWindowListener(puller);
    }
    else {
      if (frame instanceof ApplicationFrame) {
        ((ApplicationFrame)frame).unBlock();
        ((ApplicationFrame)frame).getJMenuBar().setEnabled(true);
      }
      if (frame != null)
        frame.removeWindowListener(puller);
    }
  }

  @Override
  public void show() {
    setBlocking(true);
    if (isVisible())
      return;
    super.show();
  }

  @Override
  @SuppressWarnings("deprecation")
  public void hide() {
    setBlocking(false);
    // Checks the dialog's own visibility, as show does.
    if (!isVisible())
      return;
    super.hide();
  }

}
