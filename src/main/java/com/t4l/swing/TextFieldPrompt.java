/*
 * Shows a hint label over an empty, unfocused text field by making the label a child of the field
 * itself: the constructor gives the field a BorderLayout, adds the label at its center, and
 * registers for the field's focus and document events. Each focus change or edit calls
 * updateVisibility, which shows the label only while the document is empty and the field lacks
 * focus.
 */
package com.t4l.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * A gray hint (such as "Search") shown inside an empty text field while it
 * does not have the keyboard focus.
 */
public class TextFieldPrompt extends JLabel implements FocusListener, DocumentListener
{
  private static final long serialVersionUID = 1L;

  protected final JTextComponent field;

  public TextFieldPrompt(JTextComponent field, String text)
  {
    super(text);
    this.field = field;
    setFont(field.getFont());
    setForeground(Color.gray);
    // The empty border copies the field's insets so the hint starts where typed text would; a
    // field with no border gives the label none.
    setBorder(field.getBorder() == null ? null : new javax.swing.border.EmptyBorder(
        field.getInsets()));
    setHorizontalAlignment(LEADING);
    // This replaces whatever layout the field had, so the label fills the field's area.
    field.setLayout(new BorderLayout());
    field.add(this, BorderLayout.CENTER);
    field.addFocusListener(this);
    field.getDocument().addDocumentListener(this);
    // No event reports the field's starting state, so visibility is set once here.
    updateVisibility();
  }

  void updateVisibility()
  {
    setVisible(field.getDocument().getLength() == 0 && !field.hasFocus());
  }

  public void focusGained(FocusEvent e)
  {
    updateVisibility();
  }

  public void focusLost(FocusEvent e)
  {
    updateVisibility();
  }

  public void insertUpdate(DocumentEvent e)
  {
    updateVisibility();
  }

  public void removeUpdate(DocumentEvent e)
  {
    updateVisibility();
  }

  public void changedUpdate(DocumentEvent e)
  {
    updateVisibility();
  }
}
