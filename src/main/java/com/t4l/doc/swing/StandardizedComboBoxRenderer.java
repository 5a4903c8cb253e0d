/*
 * Wraps another list cell renderer and recolours its components with the look and feel's combo box
 * colours for selected and unselected rows. Separators are instead given a custom UI that draws a
 * two-tone rule. The wrapped renderer builds each component first, and this one then sets colours
 * and opacity unless the component opts out through a client property.
 */
package com.t4l.doc.swing;

import com.t4l.OSTricks;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.plaf.SeparatorUI;
import javax.swing.plaf.basic.BasicSeparatorUI;

class StandardizedComboBoxRenderer implements ListCellRenderer {

  /**
   * Shared by every instance. It paints a 6-pixel strip by filling it with the combo background,
   * then drawing a foreground line at mid-height and a background-coloured line just below. For a
   * height of 6, the lines fall at y=3 and y=4.
   */
  static SeparatorUI separatorUI = new BasicSeparatorUI() {

    public void paint(Graphics g, JComponent c) {
      g.setColor(UIManager.getColor("ComboBox.background"));
      g.fillRect(0, 0, c.getWidth(), c.getHeight());
      g.setColor(c.getForeground());
      int y = c.getHeight() / 2;
      g.drawLine(0, y, c.getWidth(), y);
      g.setColor(c.getBackground());
      g.drawLine(0, y + 1, c.getWidth(), y + 1);
    }

    public Dimension getMaximumSize(JComponent c) {
      Dimension d = getPreferredSize(c);
      // The width is made very large so the separator can span the full list row, while its height
      // stays at the preferred 6.
      d.width = 536870911;
      return d;
    }

    public Dimension getMinimumSize(JComponent c) {
      return getPreferredSize(c);
    }

    public Dimension getPreferredSize(JComponent c) {
      return new Dimension(3 * 2, 3 * 2);
    }
  };

  ListCellRenderer wrapped;
  /**
   * Consulted for focus when deciding whether the displayed value is opaque.
   */
  JComboBox comboBox;

  public StandardizedComboBoxRenderer(JComboBox box, ListCellRenderer renderer) {
    this.wrapped = renderer;
    this.comboBox = box;
  }

  public Component getListCellRendererComponent(JList list, Object value,
      int index, boolean isSelected, boolean cellHasFocus) {
    Component comp = wrapped.getListCellRendererComponent(list, value, index,
        isSelected, cellHasFocus);
    if (comp instanceof JComponent) {
      JComponent jc = (JComponent) comp;
      Boolean apply = (Boolean) jc
          .getClientProperty("standardized.combobox.colors");
      // A component without the property is recoloured, and setting it to false keeps the wrapped
      // renderer's colours.
      if (apply == null)
        apply = Boolean.TRUE;
      if (apply) {
        boolean applyHighlight = isSelected;
        // Index -1 is the value shown in the closed combo box. It is left transparent except when
        // it is focused and selected under Vista.
        boolean opaque = index != -1;
        if (comboBox.hasFocus() && index == -1 && isSelected
            && OSTricks.usingVista) {
          opaque = true;
        }
        if (jc instanceof JSeparator && apply) {
          ((JSeparator) jc).setUI(separatorUI);
        } else if (applyHighlight) {
          jc.setBackground(UIManager.getColor("ComboBox.selectionBackground"));
          jc.setForeground(UIManager.getColor("ComboBox.selectionForeground"));
        } else {
          jc.setBackground(UIManager.getColor("ComboBox.background"));
          jc.setForeground(UIManager.getColor("ComboBox.foreground"));
        }
        jc.setOpaque(opaque);
      }
    }
    return comp;
  }

}
