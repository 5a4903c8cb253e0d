/*
 * Shows a modal dialog in which the user picks one location through a LocationPane whose look
 * comes from SimpleK12ShareLocationPaneUI. showDialog builds the dialog and adds a fresh pane,
 * then blocks until the dialog is hidden. After that it reads the pane's selection model. An
 * escape keystroke sets a flag so that any selection is thrown away. updateUI installs the
 * dedicated UI delegate, and getUI and getLocationPaneUI return it typed; main runs the dialog as
 * a standalone demo.
 */
package com.t4l.io.location.cloud.swing;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.io.location.GraphicCache;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFilter;
import com.t4l.io.location.IOSelectionModel;
import com.t4l.io.location.LocationHistory;
import com.t4l.online.MockWebBlender;
import com.t4l.plaf.LocationPaneUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.location.LocationPane;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;

public class SimpleK12ShareLocationPane extends LocationPane {
  
  private static final long serialVersionUID = 1L;

  /**
   * Returned by getUIClassID; updateUI builds its delegate directly and does not look one up by
   * this key.
   */
  private static final String uiClassID = "MyK12ShareLocationPaneUI";

  public static IOLocation showDialog(final Frame parent, final IOLocationFilter f) {
    final JDialog dialog = new JDialog(parent);
    dialog.setTitle("My K12Share");
    dialog.setModal(true);
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    // A one-element array lets the anonymous action record an escape; it stays false when the
    // dialog closes any other way.
    final boolean[] escaped = new boolean[1];
    final AbstractAction escapeAction = new AbstractAction() {
      private static final long serialVersionUID = 1L;

      public void actionPerformed(final ActionEvent e) {
        escaped[0] = true;
        dialog.setVisible(false);
      }
    };

    dialog.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(escapeKey, escapeKey);
    dialog.getRootPane().getActionMap().put(escapeKey, escapeAction);
    if (OSTricks.usingMac) {
      // On Mac the extra keystroke is bound to the same action key, so both keystrokes run
      // escapeAction.
      dialog.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(commandPeriodKey, escapeKey);
    }
    final SimpleK12ShareLocationPane locPane = new SimpleK12ShareLocationPane();
    if (f != null) locPane.setFilter(f);
    dialog.getContentPane().add(locPane);
    dialog.pack();
    dialog.setLocationRelativeTo(parent);
    // The dialog is modal, so setVisible blocks here until the dialog is hidden or disposed; only
    // then is the selection read.
    dialog.setVisible(true);

    final IOLocation[] selection = locPane.getSelectionModel().getSelection();
    // Escape wins over a selection: with escaped set, the result is null even if locations are
    // selected; otherwise the first selected location is returned, e.g. with two selected the
    // result is selection[0].
    if (escaped[0] || selection.length == 0) {
      return null;
    } else {
      return selection[0];
    }
  }
  
  public SimpleK12ShareLocationPane() {
    this(new LocationHistory(), new IOSelectionModel(false), new GraphicCache());
  }
  
  public SimpleK12ShareLocationPane(LocationHistory hist, IOSelectionModel selectionModel, GraphicCache graphicCache) {
    super(hist, selectionModel, graphicCache);
  }
  
  public String getUIClassID() {
    return uiClassID;
  } 

  public void updateUI() {
    // Unchecked exceptions pass through unchanged; any other Throwable from building the delegate
    // becomes the cause of a new RuntimeException, because updateUI declares no checked
    // exceptions.
    try {
      final SimpleK12ShareLocationPaneUI ui = new SimpleK12ShareLocationPaneUI(this);
      setUI(ui);
    } catch (final RuntimeException r) {
      throw r;
    } catch (final Throwable t) {
      final RuntimeException r = new RuntimeException();
      r.initCause(t);
      throw r;
    }
  }
  
  public void setUI(final SimpleK12ShareLocationPaneUI ui) {
    super.setUI(ui);
  }

  public SimpleK12ShareLocationPaneUI getUI() {
    // The cast holds while the installed delegate is a SimpleK12ShareLocationPaneUI, as updateUI
    // and the typed setUI install.
    return (SimpleK12ShareLocationPaneUI)ui;
  }
  
  public LocationPaneUI getLocationPaneUI() {
    return getUI();
  }
   
  public static void main(final String[] args) throws IOException {
    PreferenceManager.initialize("DemoGUI", "DemoGUIHidden");
    Application.runtimeInstance = new MockWebBlender();
    Application.setLookAndFeel();
    MiscAWT.runInEventDispatchThread(true, new Runnable() {
      public void run() {
          final JFrame frame = new JFrame();
          frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
          // showDialog returns only after the modal dialog closes, and the process then exits
          // whatever was chosen.
          SimpleK12ShareLocationPane.showDialog(frame, null);
          System.exit(0);
      }
    });

  }
  
}
