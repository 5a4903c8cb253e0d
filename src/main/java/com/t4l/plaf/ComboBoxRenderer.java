package com.t4l.plaf;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * The renderer of a combo box whose items are JLabels (shown with their own
 * icon and text) or plain values (shown as text).
 */
public class ComboBoxRenderer extends JLabel implements ListCellRenderer
{
  private static final long serialVersionUID = 1L;

  public ComboBoxRenderer()
  {
    // Opaque, so the selection background set below is painted.
    setOpaque(true);
    setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
  }

  public Component getListCellRendererComponent(JList list, Object value, int index,
      boolean isSelected, boolean cellHasFocus)
  {
    if (isSelected)
    {
      setBackground(list.getSelectionBackground());
      setForeground(list.getSelectionForeground());
    }
    else
    {
      setBackground(list.getBackground());
      setForeground(list.getForeground());
    }
    setFont(list.getFont());
    // Only the label's icon and text are copied. The label itself is never returned as the row's
    // component.
    if (value instanceof JLabel)
    {
      setIcon(((JLabel)value).getIcon());
      setText(((JLabel)value).getText());
    }
    else
    {
      // This one renderer draws every row, so an icon left from an earlier JLabel row must be
      // cleared.
      setIcon(null);
      // a space keeps an empty row as tall as the others
      setText(value == null || value.toString().length() == 0 ? " " : value.toString());
    }
    return this;
  }
}
