package com.t4l.plaf;

import com.t4l.awt.MiscAWT;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.plaf.basic.BasicSeparatorUI;

/*
 * User interface for a separator. There are two methods for installing the left and right colors,
 * using one of two constructors.
 */
public class ColorableSeparatorUI extends BasicSeparatorUI {
      Color background = Color.gray;
      Color foreground = MiscAWT.getDarkenedBackgroundColor();

      /**
       * Keeps the default colors, gray and the darkened background color.
       */
      public ColorableSeparatorUI() {
      }

      public ColorableSeparatorUI(Color foreground, Color background) {
            this.foreground = foreground;
            this.background = background;
      }

      /**
       * Draws a two-pixel line: the first pixel column or row in the foreground color, the one
       * beside it in the background color. Nothing is painted past the second pixel, whatever the
       * component's size.
       */
      public void paint(Graphics g, JComponent c) {
            Dimension s = c.getSize(); // get size of the separator
            if (((JSeparator) c).getOrientation() == JSeparator.VERTICAL) {
                  g.setColor(foreground);
                  g.drawLine(0, 0, 0, s.height);
                  g.setColor(background);
                  g.drawLine(1, 0, 1, s.height);
            } else {
                  g.setColor(foreground); // else for horizontal alignment    
                  g.drawLine(0, 0, s.width, 0);
                  g.setColor(background);
                  g.drawLine(0, 1, s.width, 1);
            }

      }

}
