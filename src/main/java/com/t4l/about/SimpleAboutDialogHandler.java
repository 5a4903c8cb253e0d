/*
 * Builds the about dialog's content once, in the constructor: an image panel holding the localized
 * body text and a session-log link, with an unregister button beneath it that a debugger mask
 * shows or hides. Each about request puts that same panel into a modal dialog owned by the
 * foremost frame. The dialog is recreated on Mac, on first use, or when the foremost frame has
 * changed. It is shown from a new thread after the registration text is refreshed. A hidden mouse
 * gesture on the image toggles debugging.
 */
package com.t4l.about;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.awt.SimpleTextBox;
import com.t4l.debug.DebugMenu;
import com.t4l.debug.Debugger;
import com.t4l.i18n.LocalizedDialog;
import com.t4l.i18n.LocalizedLink;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.SessionManager;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.swing.ImagePanel;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SimpleAboutDialogHandler implements AboutDialogHandler {
    JPanel panel;
    JDialog dialog;
    String dialogNameKey;
    Frame host;
    JButton unregisterButton = new JButton("Unregister");
    SimpleTextBoxComponent textComponent;
    
    /**
     * Kept in a field so this object holds its own reference to the listener it registers through
     * addWeakChangeListener.
     */
    private final ChangeListener debuggerListener;
    public SimpleAboutDialogHandler(JFrame host, URL imgSource, TrialPeriodRegistrar registrar, String dialogNameKey, LocalizedString localizedText, Color textColor, Color linkColor) {
        this.localizedText  = localizedText;
        this.registrar = registrar;
        this.dialogNameKey = dialogNameKey;
        LocalizedLink link = new LocalizedLink(Strings.getDefaultStrings(), "AboutDialogManager.OpenSessionLog", null);
        link.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Clicking the link opens the session log file, and a failure is only printed to
                // standard output.
                boolean opened = OSTricks.openFile(SessionManager.getFile());
                if (opened == false) {
                    System.out.println("OSTricks could not open \"" + SessionManager.getFile().getAbsolutePath() + "\"");
                }
            }
        });
        if (linkColor != null) {
            link.setForeground(linkColor);
        }
        link.addContextualMenuItem(SessionManager.createReportSessionLogMenuItem("user-initiated", "the user submitted this log using the about dialog"));
        this.host = host;
        panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.NONE;
        // Focus traversal is forced on so the image panel can take focus and receive the key
        // presses handled below.
        imagePanel = new ImagePanel(imgSource) {
            public boolean isFocusTraversable() {
                return true;
            }
        };
        imagePanel.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // Space or Enter on the focused image closes the dialog.
                if (e.getKeyChar() == ' ' || e.getKeyCode() == KeyEvent.VK_ENTER) {
                    dialog.setVisible(false);
                }
            }
        });
        panel.add(imagePanel, constraints);
        
        // get the default font
        Font font = UIManager.getFont("Panel.font");
        
        // create the text box with its font and color
        if (textColor == null) {
            textColor = Color.black;
        }
        SimpleTextBox textBox = new SimpleTextBox(font, localizedText.getLocalizedText() + "\n ", textColor, true);
        
        // set up the unregister button
        constraints.insets = new Insets(4,4,4,4);
        // Row 0 holds the image panel, so this moves the button to row 1, below it.
        constraints.gridy ++;
        unregisterButton.setVisible(Debugger.Mask.SHOW_UNREGISTER_BUTTON.isActive());
        panel.add(unregisterButton, constraints);
        // Disabling the button keeps its action, which calls the registrar, from running when
        // there is none.
        if (registrar == null) {
            unregisterButton.setText("No registrar available.");
            unregisterButton.setEnabled(false);
        }
        // When the mask changes, the button's visibility is brought in line and the dialog is
        // re-packed so its size follows the button appearing or disappearing.
        debuggerListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                boolean active = Debugger.Mask.SHOW_UNREGISTER_BUTTON.isActive();
                if (unregisterButton.isVisible() != active) {
                    unregisterButton.setVisible(active);
                    if (dialog != null) {
                        dialog.pack();
                    }
                }
            }
        };
        Debugger.Mask.SHOW_UNREGISTER_BUTTON.addWeakChangeListener(debuggerListener);
        unregisterButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (registrar.isRegistered()) {
                    registrar.unregister();
                    MessageDialog.showMessageDialog(SimpleAboutDialogHandler.this.host, "Registration information has been removed.");
                    dialog.repaint();
                } else {
                    MessageDialog.showMessageDialog(SimpleAboutDialogHandler.this.host, "There was no registration information to remove.");
                }
            }
        });
        
        // The text and link are laid out inside the image panel with its own GridBagLayout, so
        // they sit over the image.
        imagePanel.setLayout(new GridBagLayout());
        textBox.setHorizontalAlignment(Application.ABOUT_DIALOG_BODY_TEXT_ALIGNMENT);
        textComponent = new SimpleTextBoxComponent(textBox, 300.0F);
        // Constraints supplied by Application override the defaults below.
        if (Application.ABOUT_DIALOG_BODY_TEXT_CONSTRAINTS != null) {
            imagePanel.add(textComponent, Application.ABOUT_DIALOG_BODY_TEXT_CONSTRAINTS);
        } else {
            // The shared constraints are reused: gridy was 1 after the button, so the text goes to
            // column 0, row 2, spanning the remaining width.
            constraints.insets = new Insets(6, 6, 6, 6);
            constraints.anchor = GridBagConstraints.SOUTHWEST;
            constraints.gridy ++;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            imagePanel.add(textComponent, constraints);
        }
        
        if (Application.ABOUT_DIALOG_LINK_CONSTRAINTS != null) {
            imagePanel.add(link, Application.ABOUT_DIALOG_LINK_CONSTRAINTS);
        } else {
            // Continuing from the text's constraints, gridx becomes 1, so the link goes to column
            // 1 in the same row. If the text used Application's constraints, the row is 1 instead
            // of 2.
            constraints.insets = new Insets(6,6,6,6);
            constraints.fill = GridBagConstraints.NONE;
            constraints.weightx = 0;
            constraints.gridx ++;
            constraints.anchor = GridBagConstraints.SOUTHEAST;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            imagePanel.add(link, constraints);
        }
        
        // listen for mouse clicks
        imagePanel.addMouseListener(new ImageMouseListener());
        
    }
    
    /**
     * Implements a hidden gesture, where the left strip is x below 16. An Alt-press in that strip
     * sets stage 1. A following press in the strip with Control hides the dialog and toggles the
     * debugger; with Meta it shows the debug popup and stays in stage 1. Any other press resets to
     * stage 0. For example, Alt-press at x=10, then Control-press at x=5, toggles debugging. A
     * release while in stage 0 hides the dialog, so an ordinary click closes it.
     */
    class ImageMouseListener extends MouseAdapter {
        int stage = 0;
        public void mousePressed(MouseEvent e) {
            if (stage == 0 && e.isAltDown() && e.getX() < 16) {
                stage = 1;
            } else if (stage == 1 &&  e.getX() < 16) {
                if (e.isControlDown()) {
                    dialog.setVisible(false);
                    stage = 0;
                    Debugger.toggleActive(host);
                } else if (e.isMetaDown()){
                    JPopupMenu popup = DebugMenu.createPopup();
                    popup.show(e.getComponent(), e.getX(), e.getY());
                }
            } else {
                stage = 0;
            }
        }
        
        public void mouseReleased(MouseEvent e) {
            if (stage == 0) {
                dialog.setVisible(false);
            }
        }
    }    
    ImagePanel imagePanel;
    LocalizedString localizedText;
    TrialPeriodRegistrar registrar;

    private void updateRegCode() {
        if (registrar != null && registrar.isRegistered()) {
            String regcode = registrar.normalize(registrar.getCode());
            String aboutText = localizedText.getLocalizedText() + (Application.isMacAppStoreVersion ? "" : "\n" + getCopyrightLine(regcode));
            textComponent.setText(aboutText);
        } 
    }
    
    /**
     * Gets the copyright line for the body text of the about dialog.
     * These keys are looked up in order to find the copyright 
     * statement:
     * <ol>
     * <li><code>AboutDialogManager.infoCopyright2.{APP_NAME}</code></li>
     * <li><code>AboutDialogManager.infoCopyright2</code></li> 
     * </ol>
     */
    private String getCopyrightLine(String regcode) {
        // The key specific to the application name is tried first, and the generic key is used as
        // the fallback.
        String copyright = Strings.Get("AboutDialogManager.infoCopyright2." + Application.getApplicationName(), regcode);
        if (copyright == null) {
            copyright = Strings.Get("AboutDialogManager.infoCopyright2", regcode);
        }
        return copyright;
    }
    
    /**
     * The host becomes the foremost frame. Because a Swing component has one parent, adding the
     * shared panel to a new dialog's content pane moves it out of any earlier dialog.
     */
    public void aboutDialogRequested() {
        Frame foremost = WindowManager.getForemostFrame();
        if (host == null) {
            host = foremost;
        }
        
        // on Mac the dialog is recreated for every request
        if (OSTricks.usingMac || dialog == null || host != foremost) { 
            
            // create the new dialog
            host = foremost;
            dialog = new LocalizedDialog(host, Strings.getDefaultStrings(), dialogNameKey, true);
            // Application modality blocks input to the application's other windows while the
            // dialog is open.
            dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

            dialog.getContentPane().add(panel);

            dialog.pack();
        }

        // While the dialog is already showing, further requests do nothing.
        if (! dialog.isVisible()) {
            dialog.pack();
            // Showing a modal dialog blocks until it closes, so it runs on its own thread and the
            // caller returns at once. The deferred image setup and registration text run first, so
            // the final pack sizes the dialog to include them.
            Thread showThread = new Thread("Show About Dialog") {
                public void run() {
                    imagePanel.callLazyConstructor();
                    updateRegCode();
                    dialog.invalidate();
                    dialog.validate();
                    dialog.pack();
                    dialog.setResizable(false);
                    // The dialog is locked at its packed size and centered over the host frame.
                    dialog.setLocationRelativeTo(host);
                    dialog.setVisible(true);
                }
            };
            showThread.start();
        }
    }

}
