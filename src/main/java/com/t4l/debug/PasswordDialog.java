/*
 * Modal dialog that asks for the debugging password, with a message, a password field and Cancel
 * and OK buttons. OK copies the field's text into the password property and hides the dialog;
 * Cancel only hides it, leaving the previous value, which starts as an empty string. Because the
 * dialog is modal, showing it blocks until either button closes it, after which the caller reads
 * getPassword. printComponent is a separate helper that dumps a component tree.
 */
package com.t4l.debug;

import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.swing.SimpleTextBoxComponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.UIManager;

public class PasswordDialog extends JDialog {
  
  private static final long serialVersionUID = 1L;
  
  JPasswordField passField = new JPasswordField();
  JButton cancelButton = new JButton("Cancel");
  JButton okButton = new JButton("OK");
  
  ActionListener buttonListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      Object src = e.getSource();
      if (src == cancelButton) {
        setVisible(false);
      }
      else if (src == okButton) {
        setPassword(new String(passField.getPassword()));
        setVisible(false);
      }
    }
  };
  
  public PasswordDialog (Frame host) {
    super(host, "Debugging Password", true);
    
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();
    
    SimpleTextBox textBox = new SimpleTextBox(UIManager.getFont("Panel.font"), "Please enter your password to enter/leave debugging mode.", Color.black, true);
    textBox.setHorizontalAlignment(0.0F);
    
    
    SimpleTextBoxComponent textBoxComponent = new SimpleTextBoxComponent(textBox, 350.0F);
    
    // One constraints object is reused for every add; GridBagLayout keeps its own copy, so later
    // changes only affect later components.
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.insets = new Insets(5, 5, 5, 5);
    constraints.weightx = 1;
    constraints.weighty = 1;
    
    panel.add(textBoxComponent, constraints);
    // Rows stack downward: the message at 0, the password field at 1 and the button row at 2.
    constraints.gridy++;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    panel.add(passField, constraints);
    constraints.gridy++;
    
    JPanel buttonRow = new JPanel(new GridBagLayout());
    panel.add(buttonRow, constraints);
    // The button row's own grid restarts at 0,0, with the buttons side by side and not stretched.
    constraints.fill = GridBagConstraints.NONE;
    constraints.gridx = 0;
    constraints.gridy = 0;
    buttonRow.add(cancelButton, constraints);
    constraints.gridx++;
    buttonRow.add(okButton, constraints);
    MiscAWT.equalizeButtons(new JComponent[] {cancelButton, okButton});
    
    getContentPane().add(panel);
    
    cancelButton.addActionListener(buttonListener);
    okButton.addActionListener(buttonListener);
    
    // With OK as the default button, pressing Enter in the dialog acts as OK.
    okButton.setDefaultCapable(true);
    getRootPane().setDefaultButton(okButton);
    
    pack();
    setLocationRelativeTo(host);
  }
  
  /**
   * Field initializers run before the constructor body, so this is already set when the dialog is
   * built.
   */
  String password = "";
  
  public void setPassword (String s) {
    password = s;
  }
  
  public String getPassword () {
    return password;
  }
  
  public static void printComponent (Component c) {
    printComponent(c, "");
  }
  
  private static void printComponent (Component c, String indent) {
    System.out.println(indent + c);
    // Each line gives the current and preferred size as width x height, and each nesting level
    // adds four spaces of indent.
    System.out.println(indent + " " + c.getSize().width + "x" + c.getSize().height + " " + c.getPreferredSize().width + "x" + c.getPreferredSize().height);
    
    if (c instanceof java.awt.Container) {
      indent += "    ";
      Container container = (Container)c;
      for (int i = 0; i < container.getComponentCount(); i++) {
        printComponent(container.getComponent(i), indent);
      }
    }
  }
  
}
