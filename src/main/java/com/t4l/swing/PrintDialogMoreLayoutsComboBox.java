/*
 * Combo box of print layouts whose rows show an icon beside a bold title and a smaller subtitle.
 * The renderer lets the default list renderer work out the selection colors, copies them onto its
 * own panel and returns that panel as the cell.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.awt.EmptyIcon;
import com.t4l.doc.swing.Inspector;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.print.Print;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

public class PrintDialogMoreLayoutsComboBox extends LocalizedComboBox {
  private static final long serialVersionUID = 1L;

  public PrintDialogMoreLayoutsComboBox() {
    super("PrintDialog.LayoutsComboBoxTip");
    if (OSTricks.usingMac)
      this.setUI(new BetterAquaComboBoxUI());
    
    setRenderer(new Renderer());
  }  
  
  public static class Renderer extends DefaultListCellRenderer {
    private static final long serialVersionUID = 1L;
    
    /**
     * Icon size in pixels; the blank icon uses it so rows without an icon keep the same width.
     */
    private static int  maxIconDim = 48;
    private static final Icon emptyIcon = new EmptyIcon(maxIconDim, maxIconDim);
    
    private JPanel  panel = new JPanel();
    private JLabel  iconLabel = new JLabel ();
    private JLabel  mainText = new JLabel ();
    private JLabel  subText = new JLabel ();
    
    private Insets  iconPadding = new Insets (2, 4, 2, 0);
    
    Renderer() {
      Inspector.standardize(iconLabel);
      Inspector.standardize(mainText);
      Inspector.standardize(subText);
      
      iconLabel.setIcon(emptyIcon);
      
      // Reapplies the label font so the bold title font and the smaller subtitle font are derived
      // from it.
      setFont (mainText.getFont());
    
      panel.setLayout (new GridBagLayout());
      // The icon occupies column 0 across all rows and fills vertically, with 8 pixels of space on
      // its right.
      GridBagConstraints c = new GridBagConstraints (0,0,1,GridBagConstraints.REMAINDER, 0.0,1.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets (0,0,0,8), 0, 0);
      panel.add (iconLabel, c);
      c.gridx++;
      
      // Both text rows share the vertical weight equally; the title is anchored to the bottom of
      // its cell and the subtitle to the top, so the two lines meet at the middle of the row.
      c.weightx = 1;
      c.weighty = 0.5;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.SOUTHWEST;
      c.fill = GridBagConstraints.NONE;
      panel.add (mainText, c);
      c.gridy++;
      c.weighty = 0.5;
      c.anchor = GridBagConstraints.NORTHWEST;
      panel.add (subText, c);      
    }
    
    public void setFont (Font font) {
      super.setFont (font);
      // mainText is still null while the superclass constructor runs
      if (mainText != null) {
        mainText.setFont(font.deriveFont(Font.BOLD));
        // The subtitle is two points smaller than the list font; a 13-point font gives 11 points.
        float   fontSize = font.getSize2D() - 2;
        subText.setFont(font.deriveFont(fontSize));
      }
    }
    
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      // The returned label carries the selection-dependent colors, which are copied onto the panel
      // that is actually returned.
      JLabel  label  = (JLabel)super.getListCellRendererComponent (list, value, index, isSelected, cellHasFocus);

      panel.setBackground(label.getBackground());
      panel.setForeground(label.getForeground());
      
      // Single spaces rather than empty text keep the labels at a line's height.
      if (value == null) {
        mainText.setText(" ");
        subText.setText(" ");
        iconLabel.setIcon(emptyIcon);
      } else {
        // Every non-null value must be a Print.Format, or this cast throws.
        Print.Format format = (Print.Format)value;
        mainText.setText(format.getPulldownMainText().getLocalizedText());
        subText.setText(format.getPulldownSubtext().getLocalizedText());
        Icon icon = value == null ? null : ((Print.Format)value).getIcon(maxIconDim, iconPadding);
        iconLabel.setIcon(icon);
      }      
      return panel;
    }
  }
}
