/*
 * Lays out a right-aligned label and a text field in one GridBag row and exposes the field's text,
 * document, focus and enabled state as if the panel were the field. Pressing the label moves focus
 * to the field when the field is enabled. The font, background and enabled setters are routed to
 * the children.
 */
package com.t4l.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class JLabeledTextField extends JPanel implements MouseListener {
	JLabel label;
	JTextField textField;
	GridBagLayout layout = new GridBagLayout();
	
	public JTextField getTextField() {
		return textField;
	}
	
	/**
	 * Swing's panel constructor may call setFont and setBackground before label and textField are
	 * assigned, hence the null checks.
	 */
	public void setFont(Font f) {
		if (label!=null)
			label.setFont(f);
		if (textField!=null)
			textField.setFont(f);
	}

	public Document getDocument() {
		return textField.getDocument();
	}
	
	/**
	 * Only the children are painted, so the panel's own background and border are never drawn.
	 */
	public void paint(Graphics g) {
		paintChildren(g);
	}
	
	public JLabel getLabel() {
		return label;
	}
	
	/**
	 * Gets the JComponent that is the left portion of this JLabeledTextField
	 */
	public JComponent getLeftHalf() {
		return label;
	}

	/**
	 * Gets the JComponent that is the right portion of this JLabeledTextField
	 */
	public JComponent getRightHalf() {
		return textField;
	}
	
	/**
	 * Defaults to a 15-column text field with no initial text.
	 */
	public JLabeledTextField(String label) { this(label, 15); }
	public JLabeledTextField(String label, int tf) {
		this(label, tf, (String)null);
	}
	public JLabeledTextField(String label, int tf, int value) {
		this(label, tf, Integer.toString(value));
	}
	
	public void setLabelColor(Color c) {
		this.label.setForeground(c);
	}
	
	public JLabeledTextField(String label, int tf, String text) {
		super();
		setLayout(layout);

		this.label = new JLabel(label, JLabel.RIGHT);
		this.label.setForeground(Color.black);
		
		// Making the minimum size equal the preferred size keeps GridBagLayout from collapsing the
		// field below its column width when space is short.
		textField = new SaferTextField(tf) {
			public Dimension getMinimumSize() {
				return getPreferredSize();
			}
		};

		GridBagConstraints constraints = new GridBagConstraints();
		
		// The label goes in the first column with weightx 0, so it keeps its natural width while
		// the field takes the extra space.
		constraints.anchor = GridBagConstraints.WEST;
		constraints.weighty = 0f;
		constraints.insets = new Insets(2, 1, 2, 1);
		add(this.label, constraints);
		
		constraints.anchor = GridBagConstraints.EAST;
		constraints.gridx = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0f;
		// A null text, as passed by the shorter constructors, leaves the field empty.
		textField.setText(text);
		add(textField, constraints);

		this.label.addMouseListener(this);
	}
	
	/**
	 * Focus listeners go to the text field; any registered before textField exists are ignored.
	 */
	public void addFocusListener(FocusListener d) {
		if (textField!=null)
			textField.addFocusListener(d);
	}
	
	public void addDocumentListener(DocumentListener d) {
		textField.getDocument().addDocumentListener(d);
	}
	
	public void removeDocumentListener(DocumentListener d) {
		textField.getDocument().removeDocumentListener(d);
	}
	
	/**
	 * The column count equals the initial text's length, so an empty string gives a zero-column
	 * field.
	 */
	public JLabeledTextField(String label, String tf) { this(label, tf.length(), tf); }
	
	public void setLabel(String text) {
		label.setText(text);
	}

	public void setBackground(Color c) {
		if (label!=null)
			label.setBackground(c);
	}
	
	/**
	 * The panel's enabled state always mirrors the text field's state.
	 */
	public boolean isEnabled() {
		return getEnabled();
	}

	public boolean getEnabled() {
		return textField.isEnabled();
	}
	
	public void setEnabled(boolean enabled) {
		textField.setEnabled(enabled);
		label.setEnabled(enabled);
	}
	
	public String getText() {
		return textField.getText();
	}
	
	
	public void setText(int value) {
		textField.setText(new Integer(value).toString());
	}

	public void setText(String text) {
		// Skips unchanged text so document listeners are not notified and the caret does not move;
		// text must not be null.
		if (!text.equals(getText()))
			textField.setText(text);
	}

	public void mouseClicked(MouseEvent e) { }
	public void mouseEntered(MouseEvent e) { }
	public void mouseExited(MouseEvent e) { }
	public void mousePressed(MouseEvent e) {
		// clicking the label focuses the text field, but only if the field itself is enabled
		if (getEnabled())
			textField.requestFocus();
	}
	public void mouseReleased(MouseEvent e)  { }
}
