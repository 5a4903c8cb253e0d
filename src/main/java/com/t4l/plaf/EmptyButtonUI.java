/*
 * Renders a button as nothing but its icon. The background and foreground hooks of
 * AbstractButtonUI are left empty, and a button without text is sized from its icon alone. The
 * flag given to the constructor is what installDarkenedIcons returns to the superclass.
 */
package com.t4l.plaf;

import com.t4l.awt.ComponentIndicator;

import java.awt.Dimension;
import java.awt.Graphics2D;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A button with no borders, backgrounds or foregrounds painted. The idea
 * is to let the icon of the button be the whole appearance.
 */
public class EmptyButtonUI extends AbstractButtonUI {
      boolean installDarkenedIcons;
      
      public EmptyButtonUI(boolean installDarkenedIcons)
      {
          this.installDarkenedIcons = installDarkenedIcons;
      }
      
      protected boolean installDarkenedIcons()
      {
          return installDarkenedIcons;
      }
      
      
      /**
       * Left empty, so no background, border or state shading is painted for any combination of
       * the state flags.
       */
      protected void paintBackground(Graphics2D g, JComponent c, boolean isEnabled,
                boolean hasFocus, boolean isSelected, boolean isMouseOver, boolean isMouseDown,
                boolean isKeyPressed, ComponentIndicator i) {
      }

      protected void paintForeground(Graphics2D g, JComponent c, boolean isEnabled,
                boolean hasFocus, boolean isSelected, boolean isMouseOver, boolean isMouseDown,
                boolean isKeyPressed, ComponentIndicator i) {
      }

      /**
       * With null or empty text the size is the icon plus 8 pixels each way, so a 16×16 icon gives
       * 24×24. Buttons with text use the superclass size.
       */
      public Dimension getPreferredSize(JComponent c) {
            if (c instanceof AbstractButton) {
                  AbstractButton b = (AbstractButton) c;
                  if (b.getText() == null || b.getText().length() == 0) {
                        Icon i = b.getIcon();
                        return new Dimension(i.getIconWidth() + 8, i.getIconHeight() + 8);
                  }
            }
            return super.getPreferredSize(c);
      }

}
