/*
 * Wraps a SimpleTextBox in a Swing component that sizes itself from the box's measured text and
 * paints that text inside the border. The constructors register a change listener on the box, so
 * each change recomputes the preferred and minimum size through resize. resize wraps the text to
 * maxWidth less the padded border insets. paintComponent copies the box's font render context
 * settings into the graphics, sets the box's bounds to the current size less the padded insets,
 * and then has the box draw itself. The accessible context reports the box's text as its
 * description.
 */
package com.t4l.swing;

import com.t4l.awt.SimpleTextBox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.util.Locale;
import java.util.Map;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleStateSet;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A simple component that displays a "SimpleTextBox" object.
 */
public class SimpleTextBoxComponent extends JComponent {

    /**
     * The box being displayed; it supplies the font render context and measures and draws the
     * text.
     */
    SimpleTextBox textBox;

    /**
     * Widest the whole component may be in pixels, border included; resize subtracts the padded
     * insets before asking the box to wrap.
     */
    float maxWidth;

    private FontRenderContext getFRC() {
        return textBox.getFontRenderContext();
    }

    /**
     * The font is stored on the box rather than on the component, so size updates rely on the
     * change listener registered in the constructor.
     */
    public void setFont(Font f) {
        textBox.setFont(f);
        repaint();
    }

    public SimpleTextBox getSimpleTextBox() {
        return textBox;
    }

    /**
     * The listener is registered before the first resize so that later edits made directly on the
     * box keep the size in step; the final resize call sets the initial size.
     */
    public SimpleTextBoxComponent(SimpleTextBox box, float maxWidth) {
        textBox = box;
        this.maxWidth = maxWidth;
        box.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                resize();
            }
        });
        resize();
    }

    public SimpleTextBoxComponent(String text) {
        // Uses a 14-point black box with the "Default" face name and a maxWidth of 200.
        this(new SimpleTextBox("Default", 14f, text, Color.black, true), 200f);
    }

    public SimpleTextBoxComponent(String text, float size) {
        this(new SimpleTextBox("Default", size, text, Color.black, true), 200f);
    }

    public void setText(String s) {
        textBox.setText(s);
        repaint();
    }

    public void setAlignment(int alignment) {
        textBox.setAlignment(alignment);
    }

    public void setVerticalAlignment(float verticalAlignment) {
        textBox.setVerticalAlignment(verticalAlignment);
    }

    public SimpleTextBoxComponent(SimpleTextBox box) {
        this(box, 200f);
    }

    public void setBorder(Border border) {
        super.setBorder(border);
        resize();
    }

    /**
     * Pads the border insets by one pixel at the top and right and two on the left, wraps the text
     * to the width left over, then adds 1 to the width and 2 to the height before adding the
     * insets back. Example: with no border and maxWidth 200 the text wraps to 197; if the box
     * reports 150.4 by 30.2, w is 151 and h is 32, giving 154 by 33.
     */
    private void resize() {
        Border b = getBorder();
        Insets i = new Insets(0, 0, 0, 0);
        if (b != null)
            i = b.getBorderInsets(this);

        /* hack */
        i.top++;
        i.left++;
        i.left++;
        i.right++;

        float width;
        float height;
        // Empty text skips measurement, so the component still reserves the padding plus the extra
        // 1 by 2 pixels.
        if (textBox.getTextLength() == 0) {
            width = 0;
            height = 0;
        } else {
            width = textBox.getWidth(getFRC(), maxWidth - i.left - i.right);
            height = textBox.getHeight(getFRC(), width);
        }
        int w = (int) (width + 1);
        int h = (int) (height + 2); // hack.

        Dimension d = new Dimension(w + i.left + i.right, h + i.top + i.bottom);
        setPreferredSize(d);
        setMinimumSize(d);
    }

    /**
     * Merges the desktop font hints first, then overrides antialiasing and fractional metrics to
     * match the box's render context, so drawn glyphs use the same metrics that resize measured
     * with.
     */
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;

        /* load hints from user's desktop onto platform */
        Toolkit tk = Toolkit.getDefaultToolkit();
        // The desktop property can be absent, in which case the map is null and no hints are
        // added.
        Map map = (Map) tk.getDesktopProperty("awt.font.desktophints");
        if (map != null)
            g2.addRenderingHints(map);

        FontRenderContext frc = getFRC();

        /*
         * render in anti-aliased mode if the font render context is anti-aliased
         */
        if (frc.isAntiAliased())
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
        else
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF);

        /*
         * use fractional metrics if the font render context does
         */
        if (frc.usesFractionalMetrics())
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                    RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        else
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                    RenderingHints.VALUE_FRACTIONALMETRICS_OFF);

        Border b = getBorder();
        Insets i = new Insets(0, 0, 0, 0);
        if (b != null)
            i = b.getBorderInsets(this);

        /* hack */
        i.left++;
        i.top++;
        i.right++;
        i.bottom++;
        // The box gets its bounds on every paint, so its layout follows the component's current
        // size rather than its preferred size.
        textBox.setBounds(i.left, i.top, getWidth() - i.left - i.right,
                getHeight() - i.top - i.bottom);
        // Bounds are set before this check, so the box is still positioned when there is nothing
        // to draw.
        if (textBox.getTextLength() == 0)
            return;
        textBox.draw(g2, false, false);
    }

    /**
     * When the superclass returns null, this builds a minimal context with no children, role or
     * state set and caches it in accessibleContext for later calls. The description is refreshed
     * on every call, so it follows text changes.
     */
    public AccessibleContext getAccessibleContext() {
        AccessibleContext ac = super.getAccessibleContext();
        if (ac == null) {
            ac = new AccessibleContext() {
                public Accessible getAccessibleChild(int i) {
                    return null;
                }

                public int getAccessibleChildrenCount() {
                    return 0;
                }

                public int getAccessibleIndexInParent() {
                    return 0;
                }

                public AccessibleRole getAccessibleRole() {
                    return null;
                }

                public AccessibleStateSet getAccessibleStateSet() {
                    return null;
                }

                public Locale getLocale() throws IllegalComponentStateException {
                    return Locale.getDefault();
                }
            };
            accessibleContext = ac;
        }
        // expose the text as the accessible description
        ac.setAccessibleDescription(textBox.getText());
        return ac;
    }

}
