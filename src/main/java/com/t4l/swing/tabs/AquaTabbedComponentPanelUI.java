/*
 * Paints tabs, the tab row, the main panel border and an overflow ">>" button for a
 * TabbedComponentPanel with gradient-filled tabs. Each tab is first cleared to the nearest
 * non-null ancestor background. A cached gradient image is then copied in and outlined with a
 * polygon whose bottom corners are clipped. Gradient paints are kept in a static table keyed by
 * colors and height. Each UI instance keeps one selected and one unselected background image and
 * reuses each while it is large enough. A five-row colored band below the main panel, with room
 * reserved by getMainPanelInsets, lines up with the line drawn along the tab row.
 */
package com.t4l.swing.tabs;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.debug.Debugger;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.TabbedComponentPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.UIManager;

public class AquaTabbedComponentPanelUI extends TabbedComponentPanelUI {
  
  /**
   * Gradient paints last used for selected and unselected tab fills; each is reassigned when the
   * matching background image is rebuilt in paintTab.
   */
  Paint selectedFill;
  Paint inactiveFill;
  Paint selectedFrame;
  Paint inactiveFrame;
  
  int height = 18;
  /**
   * Overflow button text: dark gray when not selected, black when selected; getMoreButtonSize
   * gives both boxes the same bounds.
   */
  SimpleTextBox moreButtonText =
    new SimpleTextBox("Arial", 12f, ">>", Color.darkGray, true);
  SimpleTextBox selectedMoreButtonText =
    new SimpleTextBox("Arial", 12f, ">>", Color.black, true);
  /**
   * Identity-transform render context used only to measure the button text.
   */
  FontRenderContext frc =
    new FontRenderContext(new AffineTransform(), true, true);
  Insets moreButtonInsets = new Insets(0, 4, 0, 4);
  
  public void paintMoreButton(
      Graphics g,
      TabbedComponentPanel t,
      boolean isSelected, boolean hasFocus, Rectangle buttonRect) {
    Graphics2D g2 = (Graphics2D) g;
    g2.setColor(getBackground(t));
    g2.fillRect(0, 0, buttonRect.width, buttonRect.height);
    // d includes the horizontal insets, so this x offset ends the text one right inset short of
    // the button's right edge; y centers d vertically in the button.
    Dimension d = getMoreButtonSize();
    g2.translate(
      buttonRect.width - d.width + moreButtonInsets.left,
      buttonRect.height / 2 - d.height / 2);
    Rectangle2D textBounds;
    Color color;
    if (isSelected) {
      textBounds = selectedMoreButtonText.draw(g2, false, false);
      color = selectedMoreButtonText.getColor();
    } else {
      textBounds = moreButtonText.draw(g2, false, false);
      color = moreButtonText.getColor();
    }
    // The dotted focus rectangle uses the current text color and reaches 2 px left of the drawn
    // text bounds and 4 px below their height.
    if (hasFocus) {
      g2.setColor(color);
      g2.setStroke(dottedStroke);
      g2.drawRect(
        -2,
        0,
        (int) textBounds.getWidth() + 2,
        (int) textBounds.getHeight() + 4);
    }
  }
  public Dimension getMoreButtonSize() {
    // Width is the measured text width, with 999 passed as the width argument, plus 4. Example:
    // text 14 wide and 15 tall gives boxes of 18 by 15 and a returned size of (int)19 + 4 + 4 = 27
    // by (int)16 + 0 + 0 = 16.
    float width = selectedMoreButtonText.getWidth(frc, 999f) + 4f;
    float height = selectedMoreButtonText.getHeight(frc);
    selectedMoreButtonText.setBounds(new Rectangle2D.Float(0f, 0f, width, height));
    moreButtonText.setBounds(new Rectangle2D.Float(0f, 0f, width, height));
    return
      new Dimension(
        (int) (1f + width) + moreButtonInsets.left + moreButtonInsets.right,
        (int) (1f + height) + moreButtonInsets.top + moreButtonInsets.bottom);
  }
  
  public AquaTabbedComponentPanelUI() {
    selectedFrame = new Color(30, 93, 178);
    inactiveFrame = new Color(140, 140, 140);
  }
  
  /**
   * Shared by all instances; the key joins both colors' toString with the height, so tabs of
   * different heights get separate paints.
   */
  static Hashtable macFillTable = new Hashtable();
  
  public static Paint getMacFill(Color theme, Color accent, float height) {
    String key = theme + " " + accent + " " + height;
    Paint paint = (Paint) macFillTable.get(key);
    if (paint == null) {
      // Two lighter variants of the theme come from blending it with white at 0.8 and 0.5. The
      // middle color sits at both 0.5 and 0.51, giving a sharp step at mid-height. The gradient
      // runs vertically from y 0 to height.
      Color upper = MiscAWT.blendColors(theme, Color.white, 0.8f);
      Color middle = MiscAWT.blendColors(theme, Color.white, 0.5f);
      float fractions[] = { 0.1f, 0.5f, 0.51f, 1.0f };
      Color colors[] = {
        upper,
        middle,
        middle,
        theme,
        accent
        };
      paint =
        new GradientPaintExt(
        0,
        0,
        0,
        height,
        fractions,
        colors);

      macFillTable.put(key, paint);
    }
    return paint;
  }
  
  /**
   * Walks up the parent chain until a component reports a non-null background, then falls back to
   * the look-and-feel's Panel.background. JTab always returns null from getBackground, so for a
   * tab this resolves to the first ancestor that has a color.
   */
  private Color getBackground(Component c) {
    Color bkgnd = null;
    while (bkgnd == null && c != null) {
      bkgnd = c.getBackground();
      if (c instanceof Container) {
        c = ((Container) c).getParent();
      } else {
        c = null;
      }
    }
    if (bkgnd == null) {
      bkgnd = UIManager.getColor("Panel.background");
    }
    return bkgnd;
  }
  BasicStroke plainStroke = new BasicStroke(1f);
  /**
   * 1 px on, 1 px off dash pattern used for every focus rectangle.
   */
  BasicStroke dottedStroke =
    new BasicStroke(1f,
      BasicStroke.CAP_BUTT,
      BasicStroke.JOIN_BEVEL,
      10f,
      new float[] {1f, 1f},
      0f);
  
  /**
   * Per-instance cached gradient images, one for the selected tab and one for the rest; each is
   * replaced only when a tab is wider or taller than the cached image.
   */
  BufferedImage activeBackground = null;
  BufferedImage inactiveBackground = null;
  
  public void paintTab(
    Graphics g,
    JTab tab,
    TabbedComponentPanel t) {
      
    Graphics2D g2 = (Graphics2D) g;
    
    // ensure no antialiasing
    g2.setRenderingHint(
      RenderingHints.KEY_ANTIALIASING,
      RenderingHints.VALUE_ANTIALIAS_OFF);
      
    // clear the tab area with the inherited background
    Color bkgnd = getBackground(tab);
    g2.setPaint(bkgnd);
    g2.fillRect(0, 0, tab.getWidth(), tab.getHeight());
    // draw the shape in the background
    
    Shape tabShape = getTabShape(tab.getWidth(), tab.getHeight());
    
    // For the polygon built by getTabShape both are 0, since its first point is the origin.
    int tx = tabShape.getBounds().x;
    int ty = tabShape.getBounds().y;
    int tw = tab.getWidth();
    int th = tab.getHeight();
    
    BufferedImage bgImage = null;
    if (tab.isSelected()) {
      if (activeBackground == null ||
          activeBackground.getWidth() < tw ||
          activeBackground.getHeight() < th) {
        long start = System.currentTimeMillis();
        // The old image is handed back through checkinImage before a new tw by th ARGB image is
        // checked out.
        if (activeBackground != null) {
          // ensure old background has been released
          ImageUtilities.checkinImage(activeBackground);
        }
        activeBackground =
          ImageUtilities.checkoutImage(
            tw,
            th,
            BufferedImage.TYPE_INT_ARGB,
            true);
        Graphics2D g3 = activeBackground.createGraphics();
        Color c = UIManager.getColor("accentLight");
        if (c == null) {
          c = new Color(144, 182, 225);
        }
        // Only the tab polygon is filled into the image, using a paint whose height matches this
        // tab.
        selectedFill =
          getMacFill(c, new Color(194, 238, 252), tab.getHeight());
        g3.setPaint(selectedFill);
        g3.fill(tabShape);
        g3.dispose();
        if (Debugger.isDebugging()) {
          System.err.println(
            "AquaTabbedComponentPanelUI activeBackground: " +
              (System.currentTimeMillis()-start));
        }
      }
      
      bgImage = activeBackground;
    } else {
      if (inactiveBackground == null ||
          inactiveBackground.getWidth() < tw ||
          inactiveBackground.getHeight() < th) {
        long start = System.currentTimeMillis();
        if (inactiveBackground != null) {
          // ensure old background has been released
          ImageUtilities.checkinImage(inactiveBackground);
        }
        inactiveBackground =
          ImageUtilities.checkoutImage(
            tw,
            th,
            BufferedImage.TYPE_INT_ARGB,
            true);
        Graphics2D g3 = inactiveBackground.createGraphics();
        
        Color c = UIManager.getColor("inactiveCaption");
        c = new Color(221, 221, 221);
        inactiveFill =
          getMacFill(c, Color.white, tab.getHeight());
        g3.setPaint(inactiveFill);
        g3.fill(tabShape);
        g3.dispose();
        if (Debugger.isDebugging()) {
          System.err.println(
             "AquaTabbedComponentPanelUI activeBackground: " +
               (System.currentTimeMillis() - start));
        }
      }
      bgImage = inactiveBackground;
    }
    
    // Copies only the tw by th top-left region of the cached image, which may be larger than this
    // tab.
    g2.drawImage(bgImage, tx, ty, tx+tw, ty+th, 0, 0, tw, th, null);
    
    // set the outline and draw it
    if (tab.isSelected()) {
      g2.setPaint(selectedFrame);
    } else {
      g2.setPaint(inactiveFrame);
    }
    g2.setStroke(plainStroke);
    g2.draw(tabShape);
    
    if (tab.hasFocus()) {
      g2.setStroke(dottedStroke);
      if (tab.isSelected()) {
        // For an unselected tab the focus rectangle starts one row lower and is one row shorter,
        // which keeps it clear of the top line drawn below.
        g2.drawRect(2, 2, tab.getWidth() - 5, tab.getHeight() - 5);
      } else {
        g2.drawRect(2, 3, tab.getWidth() - 5, tab.getHeight() - 6);
      }
    }
    
    // Unselected tabs get a top line in the last band color, matching the line
    // paintTabRowBackground draws at row 0; the selected tab omits it, so its fill reaches row 0.
    if (!tab.isSelected()) {
      g2.setStroke(plainStroke);
      g.setColor(band[band.length - 1]);
      g.drawLine(0, 0, tab.getWidth() - 1, 0);
    }
  }
  
  /**
   * Six points trace the outline, with both bottom corners cut diagonally by 2 px. Example for 60
   * by 18: (0,0), (0,15), (2,17), (57,17), (59,15), (59,0).
   */
  protected Shape getTabShape(int tabWidth, int tabHeight) {
    Polygon polygon = new Polygon();
    polygon.addPoint(0, 0);
    polygon.addPoint(0, tabHeight - 3);
    polygon.addPoint(2, tabHeight - 1);
    polygon.addPoint(tabWidth - 3, tabHeight - 1);
    polygon.addPoint(tabWidth - 1, tabHeight - 3);
    polygon.addPoint(tabWidth - 1, 0);
    return polygon;
  }
  
  public Insets getTabInsets(TabbedComponentPanel t) {
    return new Insets(0, 0, 0, 0);
  }
  
  /**
   * With tabs present, the bottom inset equals the band's row count, five, leaving room for the
   * band lines drawn by paintMainBorder.
   */
  public Insets getMainPanelInsets(TabbedComponentPanel t) {
    if (t.getTabCount() > 0) {
      return new Insets(5, 5, band.length, 5);
    } else {
      return new Insets(5, 5, 5, 5);
    }
  }
    
  /**
   * Band colors from top to bottom; the last one is also used for the tab-row line and the top
   * line of unselected tabs.
   */
  Color band[] = {
    new Color(163, 220, 255),
    new Color(128, 189, 255),
    new Color(95, 163, 231),
    new Color(175, 206, 238),
    new Color(0, 86, 189)
    };
    
  /**
   * Two outlines, light gray outside and gray inside, are stretched down by bandCount so they
   * enclose the band. bandCount is 0 when there are no tabs, matching the smaller insets in that
   * case.
   */
  public void paintMainBorder(Graphics g, Rectangle r, TabbedComponentPanel t) {
    int bandCount = band.length;
    if (t.getTabCount() == 0) {
      bandCount = 0;
    }
    
    g.setColor(Color.lightGray);
    g.drawRect(r.x-2, r.y-2, r.width + 3, r.height + 1 + bandCount);
    
    g.setColor(Color.gray);
    g.drawRect(r.x-1, r.y-1, r.width+1, r.height + 1 + bandCount);
    
    // The band is drawn whenever there are tabs, except when there is exactly one and
    // showsOnlyOneTab returns false. Row i lands at r.y + r.height + 1 + i, just under the content
    // rectangle.
    if (t.getTabCount() > 0 &&
        (t.getTabCount() != 1 || t.showsOnlyOneTab())) {
      for (int i = 0; i < band.length; i++) {
        g.setColor(band[i]);
        g.drawLine(
          r.x,
          r.y + r.height + i + 1,
          r.x + r.width - 1,
          r.y + r.height + i + 1);
      }
    }
  }
  
  public void paintTabRowBackground(
      Graphics g,
      TabbedComponentPanel t,
      Rectangle r) {
    Color c = getBackground(t);
    g.setColor(c);
    // The fill is one pixel larger than r in each direction. The line is inset 5 px at both ends,
    // like the main panel's left and right insets. Adding 0.99 before truncating rounds a
    // fractional width up.
    g.fillRect(0, 0, (int) r.getWidth() + 1, (int) r.getHeight() + 1);
    g.setColor(band[band.length - 1]);
    g.drawLine(5, 0,  (int) (r.getWidth() + 0.99) - 5, 0);
  }
  
  public void paintBackground(Graphics g, TabbedComponentPanel t) {
    Color c = getBackground(t);
    g.setColor(c);
    g.fillRect(0, 0, t.getWidth(), t.getHeight());
  }
}
