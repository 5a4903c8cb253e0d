package com.t4l.plaf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * Paints a label as a tile in the manner of the Mac Finder: its icon (a
 * thumbnail) centered above its text. A selected tile gets a gray rounded
 * backdrop behind the icon and its text on a blue rounded band.
 * <p>
 * Whether the tile is selected or has the focus is read from the label's
 * client properties "isSelected" and "cellHasFocus", which a list cell
 * renderer sets.
 */
public class AquaThumbnailLabelUI extends BasicLabelUI
{
  static final Color ICON_BACKDROP = new Color(0, 0, 0, 40);
  static final Color TEXT_BAND = new Color(0x3875d7);
  static final Color TEXT_BAND_UNFOCUSED = new Color(0x8e8e8e);
  static final int GAP = 4;

  /**
   * paint sets these rectangles, and paintIcon and paintText read them. Those two must run after
   * paint lays them out.
   */
  protected Rectangle iconRect = new Rectangle();
  protected Rectangle textRect = new Rectangle();

  static boolean getFlag(JComponent c, String key)
  {
    // Only Boolean.TRUE counts. A missing or other value reads as false.
    return Boolean.TRUE.equals(c.getClientProperty(key));
  }

  public Dimension getPreferredSize(JComponent c)
  {
    JLabel label = (JLabel)c;
    Icon icon = label.getIcon();
    String text = label.getText();
    FontMetrics fm = label.getFontMetrics(label.getFont());
    // A 64x64 icon with 100-pixel text and a 16-pixel line gives w = max(72, 108) = 108 and h = 72
    // + 16 + 4 = 92, plus insets.
    int w = icon == null ? 0 : icon.getIconWidth() + 2 * GAP;
    int h = icon == null ? 0 : icon.getIconHeight() + 2 * GAP;
    if (text != null && text.length() > 0)
    {
      w = Math.max(w, SwingUtilities.computeStringWidth(fm, text) + 2 * GAP);
      h += fm.getHeight() + GAP;
    }
    Insets i = label.getInsets();
    return new Dimension(w + i.left + i.right, h + i.top + i.bottom);
  }

  public void paint(Graphics g, JComponent c)
  {
    JLabel label = (JLabel)c;
    // The copy keeps the rendering hints and colors from reaching the caller's Graphics. It is
    // disposed at the end.
    Graphics2D g2 = (Graphics2D)g.create();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    boolean isSelected = getFlag(label, "isSelected");
    boolean cellHasFocus = getFlag(label, "cellHasFocus");

    Insets insets = label.getInsets();
    int x = insets.left, y = insets.top;
    int w = label.getWidth() - insets.left - insets.right;
    int h = label.getHeight() - insets.top - insets.bottom;
    FontMetrics fm = label.getFontMetrics(label.getFont());
    String text = label.getText();
    // A textHeight of 0 means there is no text row and no gap above it.
    int textHeight = text == null || text.length() == 0 ? 0 : fm.getHeight();

    Icon icon = label.getIcon();
    if (icon != null)
    {
      // The icon is centered in the space above the text, but never closer than GAP to the top.
      int areaHeight = h - textHeight - (textHeight > 0 ? GAP : 0);
      iconRect.setBounds(x + (w - icon.getIconWidth()) / 2,
          y + Math.max(GAP, (areaHeight - icon.getIconHeight()) / 2), icon.getIconWidth(),
          icon.getIconHeight());
    }
    else
    {
      // The rectangle is zeroed so bounds from an earlier paint don't linger.
      iconRect.setBounds(0, 0, 0, 0);
    }
    if (textHeight > 0)
    {
      // layoutCompoundLabel is used only to clip the text to the width minus GAP on each side.
      // Text that is too wide comes back shortened with an ellipsis.
      String clipped = SwingUtilities.layoutCompoundLabel(label, fm, text, null,
          label.getVerticalAlignment(), label.getHorizontalAlignment(),
          label.getVerticalTextPosition(), label.getHorizontalTextPosition(),
          new Rectangle(x + GAP, 0, Math.max(0, w - 2 * GAP), textHeight), new Rectangle(),
          new Rectangle(), 0);
      int textWidth = SwingUtilities.computeStringWidth(fm, clipped);
      // The text is centered along the bottom row of the tile.
      textRect.setBounds(x + (w - textWidth) / 2, y + h - textHeight, textWidth, textHeight);
      text = clipped;
    }

    if (icon != null)
      paintIcon(g2, label, isSelected, cellHasFocus);
    if (textHeight > 0)
      paintText(g2, label, text, isSelected, cellHasFocus);
    g2.dispose();
  }

  /** Paints the icon in iconRect, over a gray backdrop when the tile is selected. */
  protected void paintIcon(Graphics2D g2, JLabel label, boolean isSelected, boolean cellHasFocus)
  {
    if (isSelected)
    {
      g2.setColor(ICON_BACKDROP);
      g2.fill(new RoundRectangle2D.Float(iconRect.x - GAP, iconRect.y - GAP,
          iconRect.width + 2 * GAP, iconRect.height + 2 * GAP, 10, 10));
    }
    // The disabled icon is used only when the label is disabled and has one set.
    Icon icon = label.isEnabled() || label.getDisabledIcon() == null ? label.getIcon()
        : label.getDisabledIcon();
    icon.paintIcon(label, g2, iconRect.x, iconRect.y);
  }

  /** Paints the text in textRect, white on a blue band when the tile is selected. */
  protected void paintText(Graphics2D g2, JLabel label, String text, boolean isSelected,
      boolean cellHasFocus)
  {
    FontMetrics fm = label.getFontMetrics(label.getFont());
    g2.setFont(label.getFont());
    if (isSelected)
    {
      // The band is blue when the cell or the label has the focus, and gray otherwise.
      g2.setColor(cellHasFocus || label.hasFocus() ? TEXT_BAND : TEXT_BAND_UNFOCUSED);
      // An arc equal to the height makes round ends. The band reaches GAP beyond the text on each
      // side.
      g2.fill(new RoundRectangle2D.Float(textRect.x - GAP, textRect.y, textRect.width + 2 * GAP,
          textRect.height, textRect.height, textRect.height));
      g2.setColor(Color.white);
    }
    else
    {
      g2.setColor(label.isEnabled() ? label.getForeground() : Color.gray);
    }
    // drawString takes the baseline, so the ascent is added to the top.
    g2.drawString(text, textRect.x, textRect.y + fm.getAscent());
  }
}
