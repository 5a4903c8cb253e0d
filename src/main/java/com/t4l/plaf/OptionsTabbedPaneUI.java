/*
 * Paints a JTabbedPane as one row of equal-width tabs that together fill the pane's width, with
 * gradient fills and custom outlines and no content border. paintTab resizes the shared tab
 * rectangles on every call, then fills the background, draws the border, and lays out and paints
 * the title, icon and focus. Tab shapes come from getTabShape, which chooses a Mac or a non-Mac
 * outline and rounds off the outer corners of the first and last tabs. Gradient colors can be
 * replaced through the setters, and a key listener added in installListeners moves the selection
 * with the arrow keys on the Mac systems that OSTricks flags.
 */
package com.t4l.plaf;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.OSTricks;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

import javax.swing.Icon;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class OptionsTabbedPaneUI extends BasicTabbedPaneUI {
    JTabbedPane tabPane;

    Rectangle noRect = new Rectangle(0, 0, 0, 0);
    /**
     * Subtracted from a tab's bounds in getTabShape; a height of 1 makes this outline one pixel
     * shorter than the full tab.
     */
    Rectangle insetRect = new Rectangle(0, 0, 0, 1);

    private final int overTabIndex = -1;

    Color unselectedLight = UIManager.getColor("TabbedPane.highlight");
    Color unselectedDark = UIManager.getColor("TabbedPane.background");
    Color selectedLight = UIManager.getColor("TabbedPane.shadow");
    Color selectedDark = UIManager.getColor("TabbedPane.darkShadow");
    /**
     * Outside Windows a plain gray is used for the outline.
     */
    Color outlineShadow = !OSTricks.usingWindows ? Color.gray : UIManager
            .getColor("TabbedPane.darkShadow");
    Color outline = UIManager.getColor("TabbedPane.shadow");

    boolean boldSelected = false;

    public void setBoldSelected(boolean b) {
        boldSelected = b;
    }

    public OptionsTabbedPaneUI(JTabbedPane tabPane) {
        this.tabPane = tabPane;
    }

    public void setSelectedColors(Color l, Color d) {
        selectedLight = l;
        selectedDark = d;
    }

    public void setUnSelectedColors(Color l, Color d) {
        unselectedLight = l;
        unselectedDark = d;
    }

    /**
     * Overwrites the bounds in rects every time a tab is painted: width 302 with 3 tabs gives tabw
     * (302-2)/3 = 100, so tabs sit at x 0, 100 and 200, all with the height of the tab being
     * painted.
     */
    protected void paintTab(Graphics g, int tabPlacement, Rectangle rect[],
            int tabIndex, Rectangle iconRect, Rectangle textRect) {
        Rectangle srcRect = rects[tabIndex];
        int selectedIndex = tabPane.getSelectedIndex();
        boolean isSelected = selectedIndex == tabIndex;
        boolean isOver = OptionsTabbedPaneUI.this.overTabIndex == tabIndex;

        int tabw = (tabPane.getWidth() - 2) / rects.length;

        for (int i = 0; i < rects.length; i++) {
            rects[i].x = i * tabw;
            rects[i].y = 0;
            rects[i].width = tabw;
            rects[i].height = srcRect.height;
        }

        Rectangle tabRect = rects[tabIndex];
        // Disabled tabs are painted at 60% opacity; the composite is reset to SrcOver for enabled
        // tabs because the same Graphics is reused for the next tab.
        if (!tabPane.isEnabledAt(tabIndex)) {
          ((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.6f));
        } else {
          ((Graphics2D)g).setComposite(AlphaComposite.SrcOver);
        }
        paintTabBackground(g, tabPlacement, tabIndex, tabRect.x, tabRect.y,
                tabRect.width, tabRect.height, isSelected);
        paintTabBorder(g, tabPlacement, tabIndex, tabRect.x, tabRect.y,
                tabRect.width, tabRect.height, isSelected);
        String title = tabPane.getTitleAt(tabIndex);
        Font font = tabPane.getFont();
        // Titles are capped at 14 points so large pane fonts still fit the tab height.
        if (font.getSize2D() > 14) {
            font = font.deriveFont(14.0f);
        }
        FontMetrics metrics = g.getFontMetrics(font);

        Icon icon = getIconForTab(tabIndex);

        layoutLabel(tabPlacement, metrics, tabIndex, title, icon, tabRect,
                iconRect, textRect, isSelected);
        paintText(g, tabPlacement, font, metrics, tabIndex, title, textRect,
                isSelected);
        paintIcon(g, tabPlacement, tabIndex, icon, iconRect, isSelected);

        paintFocusIndicator(g, tabPlacement, rects, tabIndex, iconRect,
                textRect, isSelected);
    }

    Paint macSelectedBlue;
    Paint macSelectedGraphite;
    Paint macUnselected;

    protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex,
            int x, int y, int w, int h, boolean isSelected) {
        Graphics2D g2 = (Graphics2D) g;
        // On Mac the outline is drawn without antialiasing and one pixel lower; together with the
        // half-pixel shift in getTabShape, lines land on whole pixels. The translation is undone
        // at the end.
        if (OSTricks.usingMac)
          {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
            g2.translate(0,1);
        } else {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        }
        g2.setStroke(new BasicStroke(1f));

        // Non-Mac tabs get a second outline from the inset rectangle, one pixel shorter, under the
        // full one.
        if (!OSTricks.usingMac) {
            g2.setColor(outlineShadow);
            g2.draw(getTabShape(rects, tabIndex, insetRect));
        }

        g2.setColor(outlineShadow);
        g2.draw(getTabShape(rects, tabIndex, noRect));

        if (OSTricks.usingMac) {
            g2.translate(0,-1);
        }
    }

    protected void paintTabBackground(Graphics g, int tabPlacement,
            int tabIndex, int x, int y, int w, int h, boolean isSelected) {
        Graphics2D g2 = (Graphics2D) g;
        if (OSTricks.usingMac) {
            // The Mac gradients are built once, on the first call, using that call's tab height,
            // and reused for all later tabs.
            if (macSelectedBlue == null) {
              float weights[] = {0.5f, 0.01f, 0.5f};
              Color colors[] = {new Color(229, 236, 255), new Color(153, 200, 246),new Color(116, 170, 230), new Color(208, 247, 252)};
              macSelectedBlue = new GradientPaintExt(0, 0, 0, h, weights, colors);
              colors = new Color[]{new Color(230, 233, 238), new Color(181, 188, 198),new Color(159, 167, 178), new Color(234, 241, 249)};
              macSelectedGraphite = new GradientPaintExt(0, 0, 0, h, weights, colors);
              colors = new Color[]{new Color(253, 253, 253), new Color(238, 238, 238),new Color(222, 222, 222), new Color(255, 255, 255)};
              macUnselected = new GradientPaintExt(0, 0, 0, h, weights, colors);
            }
            Color t = UIManager.getColor("CheckBoxMenuItem.selectionBackground");
            // Reads the system selection color to choose between blue and graphite styles.
            boolean isBlue = t.getBlue() > 120;
            if (isSelected && isBlue) {
                g2.setPaint(macSelectedBlue);
            } else if (isSelected) {
                g2.setPaint(macSelectedBlue);
            } else {
                g2.setPaint(macUnselected);
            }
        } else {
            // Cyclic gradients from the tab top to its height h; the selected pair or the
            // unselected pair is chosen, and either can be replaced by the setters.
            if (isSelected) {
                GradientPaint gp = new GradientPaint(0, 0, selectedLight, 0, h,
                        selectedDark, true);
                g2.setPaint(gp);
            } else {
                GradientPaint gp = new GradientPaint(0, 0, unselectedLight, 0,
                        h, unselectedDark, true);
                g2.setPaint(gp);
            }
        }
        g2.fill(getTabShape(rects, tabIndex, noRect));
    }

    /**
     * Draws nothing, so no border appears around the content area.
     */
    protected void paintContentBorder(Graphics g, int tabPlacement,
            int selectedIndex) {
    }

    KeyListener arrowKeyListener = new KeyAdapter() {
        public void keyPressed(KeyEvent e) {
            if ((OSTricks.usingOSX103 || OSTricks.usingTiger)) {
                if ((e.getKeyCode() == KeyEvent.VK_RIGHT || e.getKeyCode() == KeyEvent.VK_DOWN)) {
                    move(1);
                } else if (e.getKeyCode() == KeyEvent.VK_LEFT || e.getKeyCode() == KeyEvent.VK_UP) {
                    move(-1);
                }
            }
        }
        // Wraps around: with 4 components, moving -1 from index 0 gives ((0-1)+4)%4 = 3, and +1
        // from 3 gives 0.
        private void move(int i) {
            int k = tabPane.getSelectedIndex();
            int s = tabPane.getComponentCount();
            k = ((k + i)+s) % s;
            tabPane.setSelectedIndex(k);
        }
    };

    /**
     * Adds the arrow-key listener before the basic listeners; uninstallListeners removes the same
     * instance.
     */
    protected void installListeners() {
        tabPane.addKeyListener(arrowKeyListener);
        super.installListeners();
    }

    protected void uninstallListeners() {
        tabPane.removeKeyListener(arrowKeyListener);
        super.uninstallListeners();
    }

    /**
     * The offset rectangle is subtracted from the tab bounds: x and y shift by its origin and the
     * size shrinks by its width and height.
     */
    private Shape getTabShape(Rectangle[] rects, int tabIndex, Rectangle offRect) {
        int rOff = 2;
        float round = 0.5f;

        int x = rects[tabIndex].x - offRect.x;
        int y = rects[tabIndex].y - offRect.y;

        int width = rects[tabIndex].width - offRect.width;
        int height = rects[tabIndex].height - offRect.height;

        // Mac shape: the first tab has 2 px cut corners on its left and the last tab on its right,
        // inner edges stay square, and the path is moved up half a pixel.
        if (OSTricks.usingMac) {
            GeneralPath p = new GeneralPath();

            float dx = 2;
            float dy = 2;

            float startX, startY;
            if (tabIndex == 0) {
                startX = x + dx;
                startY = y + height;
                p.moveTo(startX, startY);
                p.lineTo(x, y + height - dy);
                p.lineTo(x, y + dy);
                p.lineTo(x + dx, y);
            } else {
                startX = x;
                startY = y + height;
                p.moveTo(startX, startY);
                p.lineTo(x, y);
            }
            if (tabIndex == tabPane.getTabCount() - 1) {
                p.lineTo(x + width - dx, y);
                p.lineTo(x + width, y + dy);
                p.lineTo(x + width, y + height - dy);
                p.lineTo(x + width - dx, y + height);
            } else {
                p.lineTo(x + width, y);
                p.lineTo(x + width, y + height);
            }
            p.lineTo(startX,startY);
            p.closePath();

            AffineTransform t = new AffineTransform();
            t.translate(0,-0.5);
            p.transform(t);
            return p;
        } else {
            float xOff = width * round;
            float yOff = height * round;

            Shape ret;
            // Non-Mac shape: the first tab starts one pixel in and has 2 px cut left corners, the
            // last tab has cut right corners, and middle tabs are plain rectangles.
            if (tabIndex == 0) {
                GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
                gp.moveTo(x + rOff + 1, y);
                gp.lineTo(x + width, y);
                gp.lineTo(x + width, y + height);
                gp.lineTo(x + rOff + 1, y + height);
                gp.lineTo(x + 1, y + height - rOff);
                gp.lineTo(x + 1, y + rOff);
                gp.lineTo(x + rOff + 1, y);
                gp.closePath();
                ret = gp;
            } else if (tabIndex == rects.length - 1) {
                GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
                gp.moveTo(x, y);
                gp.lineTo(x + width - rOff, y);
                gp.lineTo(x + width, y + rOff);
                gp.lineTo(x + width, y + height - rOff);
                gp.lineTo(x + width - rOff, y + height);
                gp.lineTo(x, y + height);
                gp.lineTo(x, y);
                gp.closePath();
                ret = gp;
            } else {
                GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
                gp.moveTo(x, y);
                gp.lineTo(x + width, y);
                gp.lineTo(x + width, y + height);
                gp.lineTo(x, y + height);
                gp.lineTo(x, y);
                gp.closePath();
                ret = gp;
            }
            return ret;
        }
    }

    protected void paintText(Graphics g, int tabPlacement, Font font,
            FontMetrics metrics, int tabIndex, String title, Rectangle textRect,
            boolean isSelected) {
        Graphics2D g2 = (Graphics2D) g;
        // Outside Mac the selected title is white, and bold when boldSelected is set; other titles
        // use the tab's own foreground color.
        if (isSelected && !OSTricks.usingMac) {
            if (boldSelected) {
                g2.setFont(font.deriveFont(Font.BOLD));
            } else {
                g2.setFont(font);
            }
            g2.setColor(Color.white);
        } else {
            g2.setFont(font);
            g2.setColor(tabPane.getForegroundAt(tabIndex));
        }
        int x = textRect.x;
        int y = textRect.y + metrics.getAscent();
        // The selected title is drawn two pixels lower than the others.
        if (isSelected) {
            y++;
            y++;
        }
        g2.drawString(title, x, y);
    }

    /**
     * Falls back to the basic width until rects exists; otherwise the width is (302-2)/3 - 1 = 99
     * for a 302 px pane with 3 tabs, and 91 on Mac after removing 8 more.
     */
    protected int calculateTabWidth(int tabPlacement, int tabIndex,
            FontMetrics metrics) {
        if (rects == null || rects.length == 0) {
            return super.calculateTabWidth(tabPlacement, tabIndex, metrics);
        }
        int ret = (tabPane.getWidth() - 2) / rects.length - 1;
        if (OSTricks.usingMac) {
            ret -= 8;
        }
        return ret;
    }

    /**
     * Keeps only the top content inset and sets the left, bottom and right insets to zero.
     */
    protected Insets getContentBorderInsets(int tabPlacement) {
        Insets insets = super.getContentBorderInsets(tabPlacement);
        return new Insets(insets.top, 0, 0, 0);
    }
}
