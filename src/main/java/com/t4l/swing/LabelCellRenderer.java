package com.t4l.swing;

import com.t4l.i18n.LocalizedString;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * A list cell renderer that shows a JLabel value with its own text, icon and
 * tool tip; an Icon as that icon; a LocalizedString in the current locale;
 * and anything else as its text. It is a JLabel itself, so subclasses can
 * style it further; an icon without text that a subclass set before calling
 * this (a picture of the value) is kept, and no text is added to it.
 */
public class LabelCellRenderer extends JLabel implements ListCellRenderer
{
  private static final long serialVersionUID = 1L;

  /**
   * The icon this renderer set on the previous call; it tells that icon apart from one a subclass
   * set.
   */
  private Icon ownIcon;

  public LabelCellRenderer()
  {
    setOpaque(true);
    setBorder(new EmptyBorder(1, 3, 1, 3));
  }

  public Component getListCellRendererComponent(JList list, Object value, int index,
      boolean isSelected, boolean cellHasFocus)
  {
    // True when a subclass set a new icon with empty text before calling; that picture is then
    // kept.
    boolean drawn = getIcon() != null && getIcon() != ownIcon && "".equals(getText());
    // One renderer paints every row, so otherwise the previous row's icon is cleared.
    if (!drawn)
      setIcon(null);
    // The previous row's tool tip is cleared too; only a JLabel value sets a new one.
    setToolTipText(null);
    if (value instanceof JLabel)
    {
      JLabel label = (JLabel)value;
      setText(label.getText());
      setIcon(label.getIcon());
      setToolTipText(label.getToolTipText());
    }
    else if (value instanceof Icon)
    {
      setText("");
      setIcon((Icon)value);
    }
    else if (value instanceof LocalizedString)
    {
      setText(((LocalizedString)value).getLocalizedText());
    }
    else if (!drawn)
    {
      // a space keeps an empty row as tall as the others
      setText(value == null || value.toString().length() == 0 ? " " : value.toString());
    }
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
    setEnabled(list.isEnabled());
    // Uses the look and feel's focus border where it has one, otherwise the same padding as
    // unfocused rows.
    if (cellHasFocus && UIManager.getBorder("List.focusCellHighlightBorder") != null)
      setBorder(UIManager.getBorder("List.focusCellHighlightBorder"));
    else
      setBorder(new EmptyBorder(1, 3, 1, 3));
    // Recorded so the next call can tell this icon from one a subclass sets.
    ownIcon = getIcon();
    return this;
  }
}
