/*
 * Shows a modal dialog with a centered message, a one-line text field prefilled with the given
 * input, and OK and Cancel buttons. The constructor builds both panels, lays them out, centers the
 * window, sets localized button labels and calls `show`. Because the dialog is modal, `show`
 * blocks, so once the constructor returns the user has answered and `getText` and `getReturnVal`
 * can be read. Either button hides the dialog and records the choice; Enter and Escape in the text
 * field click OK and Cancel.
 */
package com.t4l.swing;

import com.t4l.awt.MiscAWT;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * A modal input dialog made with a JDialog. It shows a message, a text field
 * with an initial input, and OK and Cancel buttons.
 */
public class CustomInputDialog extends JDialog implements Localizable {

	JTextField text;

	JButton okButton;

	JButton cancelButton;

	/**
	 * Stays -1 until a button is pressed: 1 for OK, 0 for Cancel. Closing through the window frame
	 * leaves it at -1.
	 */
	int returnVal = -1;

	public CustomInputDialog(Frame f, String title, String message, String input) {
		// Passing `true` as `buttonAlignment` puts Cancel left of OK.
		this(f, title, true, message, input);
	}

	public CustomInputDialog(
	    Frame f,
	    String title,
	    boolean buttonAlignment,
	    String message,
	    String input) {
		super(f, title);
		// Modality must be set before `show`, or `show` would return at once and the results would
		// be read too early.
		setModal(true);

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		JPanel tpanel = textPanel(message, input);

		// Creates `okButton` and `cancelButton`, which `updateLocale` below dereferences, so this
		// call must come before it.
		JPanel bpanel = buttonPanel(buttonAlignment);

		getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;

		getContentPane().add(tpanel, gbc);

		gbc.gridy++;
		// The button row gets no vertical weight, so any extra height goes to the text panel.
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.BOTH;
		getContentPane().add(bpanel, gbc);

		// Keeps the preferred height but forces a width of 250, which sets the dialog width after
		// `pack`.
		Dimension d = bpanel.getPreferredSize();
		d.width = 250;
		bpanel.setPreferredSize(d);

		// Packing before `centerWindow` lets centering use the final size.
		pack();
		setResizable(false);

		WindowManager.centerWindow(this);

		updateLocale(null);

		// Blocks until a button calls `setVisible(false)` or the window is closed.
		show();
	}

	/**
	 * A `null` locale falls back to the default; the buttons are then relabelled through `Strings`
	 * lookups.
	 */
	public void updateLocale(Locale locale) {
		if (locale == null) locale = Locale.getDefault();

		Strings.getDefaultStrings();
		Strings.updateLocale(locale);

		okButton.setText(Strings.Get("MessageDialog.OK"));
		cancelButton.setText(Strings.Get("MessageDialog.Cancel"));
	}

	/**
	 * make the text box; message is the prompt, input is the initial text
	 * for the box
	 */
	public JPanel textPanel(String message, String input) {
		JPanel p = new JPanel(new GridBagLayout());

		SimpleTextBoxComponent msg = new SimpleTextBoxComponent(message);
		// Rounds the dialog font size to the nearest int, e.g. 12.6 + 0.5 = 13.1, truncated to 13.
		Font font = new Font("Dialog", Font.PLAIN, (int) (MiscAWT.getDialogFontSize() + .5f));
		msg.setFont(font);
		msg.setAlignment(SwingConstants.CENTER);
		msg.setVerticalAlignment(0.5f);

		text = new LocalizedTextField(10);

		// Both keys go through `doClick`, so they set `returnVal` on the same path as a mouse
		// click; consuming them stops further handling.
		KeyListener keylistener = new KeyListener() {
			public void keyTyped(KeyEvent e) {
			}

			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					okButton.doClick();
					e.consume();
				}
				else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					cancelButton.doClick();
					e.consume();
				}
			}

			public void keyReleased(KeyEvent e) {
			}
		};

		text.addKeyListener(keylistener);
		text.setText(input);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		p.add(msg, gbc);

		gbc.gridy++;
		p.add(text, gbc);

		return p;
	}

	public JPanel buttonPanel(boolean align) {
		JPanel p = new JPanel(new GridBagLayout());

		okButton = new JButton(Strings.Get("MessageDialog.OK"));

		cancelButton = new JButton(Strings.Get("MessageDialog.Cancel"));

		// Enter anywhere in the root pane activates OK.
		getRootPane().setDefaultButton(okButton);

		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object obj = e.getSource();

				// Hiding the dialog ends the blocking `show` in the constructor.
				setVisible(false);

				// 0 means cancelled, 1 means confirmed
				if (obj == cancelButton) {
					returnVal = 0;
				}
				else if (obj == okButton) {
					returnVal = 1;
				}
			}
		};

		okButton.addActionListener(actionListener);
		cancelButton.addActionListener(actionListener);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;

		// This empty filler takes all spare width (`weightx` 1), pushing the buttons to the right
		// edge.
		p.add(new JPanel(), gbc);

		gbc.weightx = 0.0;
		gbc.gridx++;

		// `true` gives Cancel then OK, left to right; `false` gives OK then Cancel.
		if (align) {
			p.add(cancelButton, gbc);
		}
		else {
			p.add(okButton, gbc);
		}

		gbc.gridx++;

		if (align) {
			p.add(okButton, gbc);
		}
		else {
			p.add(cancelButton, gbc);
		}

		return p;
	}

	public String getText() {
		return text.getText();
	}

	public int getReturnVal() {
		return returnVal;
	}
}
