/*
 * Shows a non-resizable registration window with a splash image, a message, a code field and a row
 * of buttons, and drives the buttons from the Registrar. Every edit to the code field runs
 * updateButtons. That method asks registrar.register, with the install flag false, whether the
 * text is acceptable; a null message means yes. The result decides whether Register or Buy and Try
 * are enabled. Pressing Register checks the code, installs it with the flag true, optionally opens
 * the completion URL, then hides the window later on the event thread. Clipboard text is tried as
 * a code when the window is built and each time it is activated.
 */
package com.t4l.registrar;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.i18n.LocalizedFormattedTextField;
import com.t4l.io.SessionManager;
import com.t4l.swing.ImagePanel;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class RegistrationDialog extends JFrame {
  
  static final boolean ENABLED = true;
  
  /**
   * Sends every document change of the code field to updateButtons, attribute changes included, so
   * button state follows the text after each keystroke or paste.
   */
  DocumentListener listener = new DocumentListener() {
      public void changedUpdate(DocumentEvent e) {
        updateButtons();
      }
      public void insertUpdate(DocumentEvent e) {
        updateButtons();
      }
      public void removeUpdate(DocumentEvent e) {
        updateButtons();
      }
    };
  
  /**
   * Supplies the dialog's text, images and URLs and judges every code; it is assigned before any
   * listener is attached.
   */
  Registrar registrar;
  JPanel splash;
  SimpleTextBoxComponent stbc;
  JLabel label;
  JTextField textField;
  JButton buyButton;
  JButton quitButton;
  JButton tryButton;
  JButton registerButton;
  /**
   * Created only when the registrar is purchasable and has a non-empty completion URL, so every
   * use checks it for null.
   */
  JCheckBox registerOnline;
  
  /**
   * One listener serves all four buttons; the event source picks the action.
   */
  ActionListener buttonListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == quitButton) {
          // Calls register with empty strings and the install flag set before asking the window
          // manager to quit.
          registrar.register("", "", true);
          WindowManager.tryToQuit(false, false);
        } else if (src == tryButton) {
          // Hiding is deferred and, while the registrar is locked down, refused by hide.
          hideLater();
        } else if (src == buyButton) {
          registrar.buyCode();
        } else if (src == registerButton) {
          String text = textField.getText();
          // A check-only call: register returns null for an acceptable code and a message
          // otherwise.
          String msg = registrar.register(text, null, false);
          boolean happy = (msg == null);
          
          if (happy) {
            // Install the code for persistence
            String result = registrar.register(text, null, true);
            // A message from the install call makes the method return before the online step and
            // before hiding, so the dialog stays open.
            if (result != null) {
              // Just a sanity check
              System.err.println("Something is wrong: " + result);
              return;
            }
          }
          
          // Opens the completion URL with the field's current text appended as-is.
          if (registerOnline != null && registerOnline.isSelected()) {
            String url = registrar.getCompletionURL();
            
            OSTricks.openURL(url + textField.getText());
          }
          
          hideLater();
        }
      }
    };
  
  /**
   * Queues hide on the event thread so it runs after the current event has been handled.
   */
  private void hideLater() {
    SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          hide();
        }
      });
  }
  
  public boolean registerOnline() {
    return (registerOnline != null && registerOnline.isSelected());
  }
  
  /**
   * Ignores hide requests while the registrar is locked down, so Try and Register cannot dismiss
   * the dialog in that state; the close box is already disabled.
   */
  public void hide() {
    if (registrar.isLockedDown()) {
      return;
    }
    super.hide();
  }
  
  public RegistrationDialog(final Registrar registrar) {
    super(registrar.registrationDialogTitle());
    
    // Mac windows get no icon here; other systems get the registrar's icon.
    if (!OSTricks.usingMac) {
      setIconImage(registrar.getIcon());
    }
    
    splash = new ImagePanel(registrar.getImage());
    this.registrar = registrar;
    JPanel panel = new JPanel(new GridBagLayout());
    label = new JLabel(Strings.Get("Registrar.RegCodeLabel"));
    String text = registrar.getText();
    // The message box uses the look-and-feel font for formatted text fields, falling back to the
    // label's font when the UI defaults have none.
    Font f = UIManager.getFont("FormattedTextField.font");
    if (f == null) {
      f = label.getFont();
    }
    SimpleTextBox stb = new SimpleTextBox(f, text, Color.black, true);
    stb.setHorizontalAlignment(0);
    stb.setVerticalAlignment(0.5f);
    
    stbc = new SimpleTextBoxComponent(stb, 300);
    
    // The field is built inside a try; any exception while creating or configuring it is
    // swallowed.
    try {
      textField = new LocalizedFormattedTextField();
      
      textField.setColumns(25);
      ((JFormattedTextField)textField).setFocusLostBehavior(JFormattedTextField.COMMIT);
      // After each value change the text is passed through registrar.normalize and written back
      // when normalize returns a different String reference.
      textField.addPropertyChangeListener("value", new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent evt) {
            String s = ((JFormattedTextField)textField).getText();
            String normalized = registrar.normalize(s);
            if (normalized != s) {
              // Something changed
              ((JFormattedTextField)textField).setText(normalized);
            }
          }
        });
    } catch (Exception e) {
    }
    
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 0;
    c.weighty = 1;
    
    c.insets = new Insets(6,6,6,6);
    // Two nested grid bags: the content pane holds the main panel in row 0 and the button row in
    // row 1.
    getContentPane().setLayout(new GridBagLayout());
    
    // Row 0 of the panel holds the splash image in column 0 and the message text in column 1.
    panel.add(splash, c);
    c.gridx++;
    
    stbc.setBorder(new EmptyBorder(6, 6, 6, 6));
    panel.add(stbc, c);
    c.gridx = 0;
    c.gridy++;
    
    c.weightx = 0;
    c.weightx = 1;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.EAST;
    
    // The code label and field are added only for purchasable registrars; otherwise the field
    // exists but is never shown.
    if (registrar.isPurchasable()) {
      panel.add(label, c);
      c.gridx++;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor = GridBagConstraints.WEST;
      
      panel.add(textField, c);
      
      String url = registrar.getCompletionURL();
      
      if (url != null && url.length() > 0) {
        registerOnline = new JCheckBox(Strings.Get("Registrar.RegisterOnlineCheckBox"));
        
        registerOnline.setSelected(false);
        registerOnline.setEnabled(false);
        registerOnline.setVisible(false);
        
        c.gridy++;
        // this is a trick. I don't display this label, but I want to hide/show the checkbox
        // with no layout change.
        JLabel blank = new JLabel(" ");
        // GridBagLayout skips invisible components, so the blank label holds the row's height: it
        // is sized like the checkbox and placed in the same cell.
        blank.setPreferredSize(registerOnline.getPreferredSize());
        panel.add(blank, c);  // default value in c is fine for this
        
        panel.add(registerOnline, c);
      }
    }
    
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.CENTER;
    c.insets = new Insets(10, 10, 10, 10);
    
    getContentPane().add(panel, c);
    
    c.gridy++;
    c.gridx = 0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(6,6,6,6);
    c.weightx = 1;
    c.gridwidth = GridBagConstraints.REMAINDER;
    
    // The button row spans all columns of the content pane.
    JPanel buttonRow = new JPanel(new GridBagLayout());
    getContentPane().add(buttonRow, c);
    
    buyButton = new JButton(Strings.Get("Registrar.BuyItButton"));
    buyButton.setToolTipText(Strings.Get(("Frames.buyButtonTip")));
    quitButton = new JButton(Strings.Get("Registrar.QuitButton"));
    tryButton = new JButton(Strings.Get("Registrar.TryItButton"));
    tryButton.setToolTipText(Strings.Get("Frames.tryButtonTip"));
    registerButton = new JButton(Strings.Get("Registrar.ContinueButton"));
    
    c = new GridBagConstraints();
    c.insets = new Insets(6,6,6,6);
    c.gridx = 0;
    c.gridy = 0;
    c.fill = GridBagConstraints.NONE;
    c.weightx = 0;
    
    // Buttons fill columns left to right: Buy (purchasable only), Quit, Try, then Register
    // (purchasable only).
    if (registrar.isPurchasable()) {
      buttonRow.add(buyButton, c);
      c.gridx++;
    }
    
    buttonRow.add(quitButton, c);
    c.gridx++;
    
    buttonRow.add(tryButton, c);
    c.gridx++;
    
    if (registrar.isPurchasable()) {
      buttonRow.add(registerButton, c);
    }
    
    textField.getDocument().addDocumentListener(listener);
    // Setting and then clearing a space fires insert and remove events, so the listener just added
    // runs updateButtons and sets the initial button states.
    textField.setText(" ");
    textField.setText("");
    
    MiscAWT.equalizeButtons(new JComponent[] { buttonRow });
    
    // The close box does nothing; the window is left only through the buttons.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    
    pack();
    
    tryButton.addActionListener(buttonListener);
    quitButton.addActionListener(buttonListener);
    buyButton.addActionListener(buttonListener);
    registerButton.addActionListener(buttonListener);
    setResizable(false);
    
    // When registration is impossible the field is disabled and emptied. The clipboard check and
    // the activation listener are installed only when it is possible.
    if (!registrar.canRegister()) {
      textField.setEnabled(false);
      textField.setText("");
    } else {
      considerClipboardText();
      
      // Each activation rechecks the clipboard, so a code copied elsewhere is filled in when the
      // user switches back.
      addWindowListener(new WindowAdapter() {
          public void windowActivated(WindowEvent e) {
            considerClipboardText();
            
            // Bring the dialog to the front on Mac, except on OS X 10.2.
            if (OSTricks.usingMac && System.getProperty("os.version").indexOf("10.2") == -1) {
              toFront();
            }
          }
        });
      
      SessionManager.installOpenContextualMenuItem(
          (JComponent)getContentPane());
    }
  }
  
  /**
   * Fills the field with the clipboard's plain text only when, after trimming and normalizing, it
   * is at most 50 characters and passes the check-only register call; any exception is swallowed.
   */
  protected void considerClipboardText() {
    try {
      Object obj = ClipboardManager.getClipboardContents(
          new String[] { "plain text" });
      String s = registrar.normalize(MiscAWT.getString(obj).trim());
      if (s.length() > 50) {
        return;
      }
      if (registrar.register(s, null, false) == null) {
        textField.setText(s);
      }
    } catch (Exception e) {
    }
  }
  
  // Remembers the user's choice in the opt-in checkbox while it is hidden,
  // so it can be restored when a valid code is entered again.
  private boolean lastState = true;
  
  /**
   * A valid code disables Buy and Try and makes Register the default button for Enter. An invalid
   * one enables Buy, enables Try unless locked down, disables Register and clears the default
   * button.
   */
  public void updateButtons() {
    String text = textField.getText();
    String msg = registrar.register(text, null, false);
    
    boolean happy = msg == null;
    
    if (happy) {
      buyButton.setEnabled(false);
      tryButton.setEnabled(false);
      quitButton.setEnabled(true);
      registerButton.setEnabled(true);
      registerButton.setDefaultCapable(true);
      getRootPane().setDefaultButton(registerButton);
      
      // The checkbox is revealed only while it is hidden and disabled, so later valid edits do not
      // overwrite the user's choice; on reveal it takes lastState, which starts true.
      if (registrar.showRegisterOnline(text)
          && registerOnline != null
          && !registerOnline.isVisible()
          && !registerOnline.isEnabled()) {
        registerOnline.setVisible(true);
        registerOnline.setEnabled(true);
        registerOnline.setSelected(lastState);
      }
    } else {
      buyButton.setEnabled(true);
      tryButton.setEnabled(!registrar.isLockedDown());
      quitButton.setEnabled(true);
      registerButton.setEnabled(false);
      getRootPane().setDefaultButton(null);
      
      // The choice is saved only if the box was showing. For example, a user who unchecks it,
      // types a bad character and then fixes it sees it unchecked again.
      if (registerOnline != null) {
        if (registerOnline.isEnabled()) {
          lastState = registerOnline.isSelected();
        }
        registerOnline.setSelected(false);
        registerOnline.setVisible(false);
        registerOnline.setEnabled(false);
      }
    }
  }
  
}
