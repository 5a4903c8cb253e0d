/*
 * Queues user-facing error messages from any thread and shows them in a single shared error dialog
 * built on first use. Each show call turns its arguments into an ErrorRecord and adds it to a
 * synchronized queue, then runs errorWatcher through MiscAWT. errorWatcher drains the queue, keeps
 * a window of at most five recent records, drops records whose cause was already reported, and
 * either opens the dialog or appends to the one already open. Static fields hold the widgets and
 * the flags that stop a second dialog from opening. Save-and-exit is offered after a burst of
 * errors or while debugging.
 */
package com.t4l.error;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.debug.Debugger;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.SessionManager;
import com.t4l.swing.ContextualMenuHelper;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.QDialog;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Shows errors to the user.
 * 
 * Optionally offers a way to send the session log,
 * and a way to save and exit.
 */
public class ErrorDialog {
  /**
   * One queued error; timestamp is taken at construction and drives the burst check in
   * errorWatcher.
   */
  static class ErrorRecord {
    Throwable t = null;
    String[]  msg = null;
    boolean includeSubmitButton;
    long    timestamp    = System.currentTimeMillis();
    ErrorRecord(Throwable t, String[] msg, boolean includeSubmitButton) {
      this.t = t;
      this.msg = msg;
      this.includeSubmitButton = includeSubmitButton;
    }
    /**
     * Goes one level only: returns t's direct cause if it has one, otherwise t itself, or null
     * when t is null.
     */
    Throwable getRootCause() {
      Throwable cause = t;
      if (cause == null)
        return null;
      if (cause.getCause() != null)
        cause = cause.getCause();
      return cause;    
    }
  }
  
  /**
   * Show a message to the user, without a throwable.
   */
  public static void show(String error) {
    // No throwable and not fatal, so msg[2] and the warning line stay empty.
    show(null, error, false);
  }
  
  /**
   * t must be non-null, because its message is read even when printTraceToo is false.
   */
  public static void show(Throwable t, boolean fatal,boolean printTraceToo) {
    if (printTraceToo) {
      ErrorManager.println(t);
    }
    String msg = t.getLocalizedMessage();
    if (msg == null)
      msg = t.getMessage();
    if (msg == null || msg.length() == 0)
      msg = Strings.Get("unknownError");
    show(t, msg, fatal);   
  }
  
  /**
   * Show an error message to the user, attaching an optional
   * throwable. If fatal is true, a save-and-exit warning is shown too.
   */
  public static void show(Throwable t, String s, boolean fatal) {
    show(t,s,fatal, false, false);
  }

  /**
   * Show an error message to the user, attaching an optional
   * throwable. If fatal is true, a save-and-exit warning is shown too.
   * If block is true, waits until the dialog has been handled.
   */
  public static void show(Throwable t, String s, boolean fatal, boolean includeSubmitButton, boolean block) {
    // Make sure user-visible strings are localized.
    Locale locale = Locale.getDefault();
    // Sets the default Strings to the current locale before the Strings.Get call below, so the
    // warning text matches the default locale.
    Strings.getDefaultStrings().setLocale(locale);
    
    // Slot 0 is the user text, slot 1 the save-and-exit warning or empty, slot 2 the throwable's
    // toString or empty; errorWatcher reads them by these positions.
    String[] msg = {s,"",""};
    
    if (fatal) {
      msg[1] = Strings.Get("ErrorManager.SaveAndExitMessage");
    }
    else
      msg[1] = "";
    
    if (t != null) {
      msg[2] = t.toString();
    }
    else {
      msg[2] = "";
    }
        
    // show may run on any thread while errorWatcher drains this list, so both sides lock the list
    // itself.
    synchronized (errorRecords) {
      errorRecords.add(new ErrorRecord(t,msg,includeSubmitButton));
    }
    
    if (!block) {
      // Without block, the caller returns before the dialog appears; several shows can then be
      // shown together in one batch.
      MiscAWT.invokeLater(errorWatcher);
    }
    else {
      MiscAWT.invokeAndWait(errorWatcher);
    }
  }
  
  /**
   * Parent of last resort when no foremost frame exists; created once and reused.
   */
  static Frame        errorFrame = null;
  static JPanel       errorPanel;
  static JLabel      warningLabel;
  static JTextArea    textArea;
  static JScrollPane  scrollPane;
  static JLabel      introLabel;
  static ArrayList<ErrorRecord> errorRecords = new ArrayList<ErrorRecord>();
  /**
   * True while the dialog is open; a later errorWatcher run then appends text and raises the
   * window instead of opening a second dialog.
   */
  static boolean showingError = false;
  static DialogFooter footer;
  static JButton okButton;
  static LocalizedButton submitLogButton;
  static LocalizedButton saveExitButton;
  /**
   * Set while the emergency quit thread runs; errorWatcher opens no new dialog during that time.
   */
  static boolean saveAndExit = false;
  /**
   * Sliding window of the latest records, oldest first, used for the burst check and by
   * shouldShow.
   */
  static List<ErrorRecord> mostRecentRecords = new ArrayList<ErrorRecord>();
  static int MAX_ERRORS_PER_INTERVAL = 5;
  static int MAX_INTERVAL_IN_MS = 30000;
  
  static Runnable errorWatcher = new Runnable() {
    public void run() {
      // Returns before draining, so queued records stay in errorRecords.
      if (GraphicsEnvironment.isHeadless())
        return;
      // Widgets are built once and reused for every later dialog.
      if (errorPanel == null) {
        errorPanel = new JPanel(new GridBagLayout());
        textArea = new JTextArea(6,20);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setEditable(false);
        textArea.setOpaque(false);
        textArea.setTabSize(2);
        textArea.setFont(new Font("dialog", Font.PLAIN, 10));
        scrollPane = new JScrollPane(textArea);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        introLabel = new LocalizedLabel("ErrorManager.DialogLabel");
        errorPanel.add(introLabel,c);
        c.gridy = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        errorPanel.add(scrollPane,c);
        c.gridy = 2;
        c.weighty = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        warningLabel = new LocalizedLabel();
        errorPanel.add(warningLabel,c);
        
        okButton = DialogFooter.createOKButton(true);
        
        submitLogButton = new LocalizedButton("ErrorManager.DialogSendLog");
        
        SessionManager.installOpenContextualMenuItem(submitLogButton);
        
        String saveAndExitKey = "ErrorManager.SaveExitButton";
        if (OSTricks.usingMac)
          saveAndExitKey += ".Mac";
        saveExitButton = new LocalizedButton(saveAndExitKey);
               
        JComponent[] leftControls = {};
        JComponent[] buttons = new JButton[] {
          okButton,saveExitButton,submitLogButton
        };
        
        footer = new DialogFooter(leftControls, buttons, true, okButton);
        // Hides the optional buttons so they appear only when a batch qualifies for them.
        resetDialog();
        ContextualMenuHelper.add(textArea, new LocalizedString.Basic("Copy"),new Runnable() {
          public void run() {
            String text = textArea.getText();
            ClipboardManager.postClipboardContents(text);
          }
        }, null);
        // Checked only when the widgets are first built, so a later change to the mask does not
        // add this item.
        if (Debugger.Mask.CREATE_BUG.isActive()) {
          ContextualMenuHelper.add(textArea, new LocalizedString.Basic("Create Bug..."),new Runnable() {
            public void run() {
              Debugger.createNewBug(null);
            }
          }, null);
        }
      }
      
      Frame frame = WindowManager.getForemostFrame();
      if (frame == null) {
        if (errorFrame == null) {
          errorFrame = new Frame();
        }
        frame = errorFrame;
      }
      
      String throwableMessage = null;
      String message = null;
      Throwable dialogThrowable = null;
      boolean includeSubmitButton = false;
      
      ErrorRecord[] records = null;
      synchronized (errorRecords) {
        records = errorRecords.toArray(new ErrorRecord[errorRecords.size()]);
        errorRecords.clear();
      }
      // Keep only the most recent errors; if they came in a short period of
      // time, the save-and-exit option is offered.
      if (records.length >= MAX_ERRORS_PER_INTERVAL) {
        // A batch of five or more replaces the window with its last five; with seven records, i
        // runs 5..1 and adds indices 2 through 6.
        mostRecentRecords.clear();
        for (int i = MAX_ERRORS_PER_INTERVAL; i >= 1; i--) {
          mostRecentRecords.add(records[records.length - i]);
        }
      } else {
        for (ErrorRecord r : records)
          mostRecentRecords.add(r);
      }
      // Trims the oldest entries so that a small batch added to a full window keeps it at five.
      while (mostRecentRecords.size() > MAX_ERRORS_PER_INTERVAL) {
        mostRecentRecords.remove(0);
      }
     
      // Example: five records stamped at 0, 5, 10, 15 and 20 s, checked at 25 s; the oldest, at 0,
      // is at least 25 − 30 = −5 s, so the exit option is offered.
      boolean exitOption = (mostRecentRecords.size() >= MAX_ERRORS_PER_INTERVAL) 
                           && 
                           (mostRecentRecords.get(0).timestamp >= (System.currentTimeMillis() - MAX_INTERVAL_IN_MS));
    
      if (exitOption) {
        saveExitButton.setVisible(true);
      }
      
      StringBuffer sb = new StringBuffer();
      boolean showMessage = false;
      for (ErrorRecord r : records) {
        if (r.includeSubmitButton) {
          includeSubmitButton = true;
        }
          // Runs after this batch was added to mostRecentRecords; shouldShow compares only with the
          // records before this one's own entry there.
          if (shouldShow(r)) {
            showMessage = true;
            Throwable t = r.t;
            String[] msg = r.msg;

            sb.append(msg[0] + "\n");

            // The longest warning wins, so one fatal record's save-and-exit text is kept over
            // empty ones.
            if (msg[1].length() > warningLabel.getText().length()) {
              warningLabel.setText(msg[1]);
            }

            // The first shown record supplies message, throwableMessage and dialogThrowable; later
            // ones add only their text to sb.
            if (message == null) {
              message = msg[0];
            }

            if (throwableMessage == null) {
              throwableMessage = msg[2];
            }

            if (dialogThrowable == null) {
              dialogThrowable = t;
            }
          }
      }
      // If every record was filtered out, no dialog is shown and the text area is unchanged.
      if (!showMessage)
        return;
      
      if (SessionManager.canUploadSessionLog()) {
        if (ReportableErrorHandler.reportThrowable(dialogThrowable) || includeSubmitButton) {
          submitLogButton.setVisible(true);
        }
      }
      
      if (Debugger.isDebugging()) {
        saveExitButton.setVisible(true);
      }
      
      // New text is appended, so batches pile up while a dialog is open; resetDialog clears it
      // after the dialog closes.
      textArea.setText(textArea.getText() + sb.toString() + "\n");
      
      if (showingError) {
        Window w = SwingUtilities.getWindowAncestor(textArea);
        if (w != null) {
          w.toFront();
        }
        return;
      }
      
      // Nothing is shown while the application is quitting or an emergency save is in progress,
      // but the appended text stays until the next reset.
      if (WindowManager.isTryingToQuit() || saveAndExit)
        return;

      float fontSize = MiscAWT.getDialogFontSize();
      introLabel.setFont(introLabel.getFont().deriveFont(fontSize));
      warningLabel.setFont(introLabel.getFont());
      textArea.setFont(introLabel.getFont());
      // Localize the contents of the dialog.
      Locale locale = Locale.getDefault();
      if (locale != null) {
        Localization.update(errorPanel, locale);
        Localization.update(footer, locale);
      }
      // Set the OK button's text explicitly.
      okButton.setText(Strings.Get("ErrorManager.DialogButton"));
      scrollPane.setAutoscrolls(true);
      // Starts the view at the top, with the earliest message.
      scrollPane.getVerticalScrollBar().setValue(0);
      
      showingError = true;        
      // The finally block resets the widgets and clears showingError even if the dialog throws, so
      // later errors can still open it.
      try {
        QDialog.showDialog(frame,
                           Strings.Get("ErrorManager.DialogTitle"),
                           QDialog.getIcon(QDialog.ERROR_MESSAGE),
                           errorPanel,
                           footer,
                           true,
                           null,
                           null);
        if (footer.getLastSelectedComponent() == submitLogButton) {
          // Falls back to the user text when there was no throwable string.
          if (throwableMessage == null || throwableMessage.length() == 0)
            throwableMessage = message;
          SessionManager.uploadSessionLog(throwableMessage, message, false);
        }
        else if (footer.getLastSelectedComponent() == saveExitButton) {
          saveAndExit = true;
          // Quitting runs on its own thread so errorWatcher can return and release the dialog; the
          // finally there clears saveAndExit even if quitting throws.
          Thread saveThread = new Thread("ErrorManager: emergency exit") {
            @Override
            public void run() {
              try {
                WindowManager.tryToQuit(true,true);
              }
              finally {
                saveAndExit = false;
              }
            }
          };
          saveThread.start();
        }
      } finally {
        resetDialog();
        showingError = false;
      }
    }
  };
  
  /**
   * Hides a record whose throwable's direct cause is the root cause of an earlier record in the
   * window. Example: two RuntimeExceptions wrapping the same IOException; the second one's cause
   * equals the first one's getRootCause, so only the first is shown.
   */
  protected static boolean shouldShow(ErrorRecord r) {
    Throwable t = r.t;
    if (t != null) {
      Throwable cause = t.getCause();
      if (cause != null) {
        for (int i = 0; i < mostRecentRecords.size() && mostRecentRecords.get(i) != r; i++) {
          if (mostRecentRecords.get(i).getRootCause() == cause)
            return false;
        }    
      }
    }
    return true;
  }

  private static void resetDialog() {
    textArea.setText("");
    submitLogButton.setVisible(false);
    saveExitButton.setVisible(false);
  }
}
