/*
 * Builds a one-row toolbar on GridBagLayout in which each add call places its component in the
 * next column, taking gridx from the current component count. An opaque toolbar is painted with a
 * vertical gradient UI. Added buttons get their look from the overridable createToolbarButtonUI.
 * Separators and stretchable gaps can be placed between items, and setLargeControls switches icon
 * size on the ToolbarButton children.
 */
package com.t4l.swing;

import com.t4l.plaf.MarineButtonUI;
import com.t4l.plaf.VerticalGradientPanelUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.SeparatorUI;

public class AbstractT4LToolbar extends JPanel {

    private static final long serialVersionUID = 1L;

    public AbstractT4LToolbar(boolean opaque) {
        super(new GridBagLayout());
        // A transparent toolbar keeps its default panel UI and only clears opacity.
        if (opaque) {
            setUI(new VerticalGradientPanelUI(new Color(13886969), new Color(12243700), new Color(13885947)));
        }
        setOpaque(opaque);
    }

    public void add(JComponent comp, int leftInset, int rightInset, boolean heavy) {
        add(new JComponent[] { comp }, leftInset, rightInset, heavy);
    }

    public void add(JComponent[] comp, int leftInset, int rightInset, boolean heavy) {
        GridBagConstraints c = new GridBagConstraints();
        // gridx is computed once, before the loop, so every component in one array call receives
        // the same column index.
        c.gridx = getComponentCount();
        c.gridy = 0;
        c.insets = new Insets(0, leftInset, 0, rightInset);
        c.weighty = 0.0;
        boolean fillVertical;
        for (JComponent jc: comp) {
            // Labels and buttons stretch to the row height. Heavy items also take a share of the
            // extra width: a heavy button gets BOTH with weightx 1, and a light non-button gets
            // NONE with weightx 0.
            fillVertical = jc instanceof JLabel || jc instanceof AbstractButton;
            if (fillVertical) {
                if (heavy) {
                    c.fill = GridBagConstraints.BOTH;
                    c.weightx = 1.0;
                } else {
                    c.fill = GridBagConstraints.VERTICAL;
                    c.weightx = 0.0;
                }
            } else {
                if (heavy) {
                    c.fill = GridBagConstraints.HORIZONTAL;
                    c.weightx = 1.0;
                } else {
                    c.fill = GridBagConstraints.NONE;
                    c.weightx = 0.0;
                }
                
            }
            add(jc, c);
            // The UI is replaced after adding, and each button gets its own new instance from the
            // factory method.
            if (jc instanceof AbstractButton) {
                ((AbstractButton)jc).setUI(createToolbarButtonUI());
            }
        }
    }
    
    /**
     * Subclasses override this to give toolbar buttons a different look.
     */
    protected ButtonUI createToolbarButtonUI() {
        return new MarineButtonUI();
    }

    public void addSeparator() {
        JSeparator s = new JSeparator(SwingConstants.VERTICAL);
        // The separator is drawn as a solid bar 2 pixels thick.
        s.setUI(new CustomSeparatorUI(new Color(6978455), 2));
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = getComponentCount();
        c.gridy = 0;
        c.insets = new Insets(0, 0, 0, 0);
        c.fill = GridBagConstraints.VERTICAL;
        // weighty 1 with VERTICAL fill makes the separator span the full toolbar height.
        c.weighty = 1.0;
        c.weightx = 0.0;
        add(s, c);
        
    }

    public void addGap(int maxSize) {
        GridBagConstraints c = new GridBagConstraints();
        JPanel fluff = new JPanel();
        // Minimum and preferred sizes of 1x1 keep the gap near zero width unless the toolbar has
        // extra space. weightx 1 lets it take a share of that space.
        fluff.setMinimumSize(new Dimension(1, 1));
        fluff.setPreferredSize(new Dimension(1, 1));
        // The maximum width is set to maxSize and the height to 1.
        fluff.setMaximumSize(new Dimension(maxSize, 1));
        fluff.setOpaque(false);
        c.gridx = getComponentCount();
        c.gridy = 0;
        c.insets = new Insets(0, 0, 0, 0);
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1.0;
        c.weightx = 1.0;
        add(fluff, c);
    }

    public void addGap() {
        GridBagConstraints c = new GridBagConstraints();
        // Without size hints, the empty panel reports its default preferred size.
        JPanel fluff = new JPanel();
        fluff.setOpaque(false);
        c.gridx = getComponentCount();
        c.gridy = 0;
        c.insets = new Insets(0, 0, 0, 0);
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1.0;
        c.weightx = 1.0;
        add(fluff, c);
    }

    /**
     * Sizes the separator as thickness across its orientation and paints it as one filled
     * rectangle. For a vertical separator with thickness 2, the minimum is 2x1, the preferred size
     * is 2x16 and the maximum height is unbounded.
     */
    static class CustomSeparatorUI extends SeparatorUI {

        Color color;
        int thickness;

        public CustomSeparatorUI(Color color, int thickness) {
            this.color = color;
            this.thickness = thickness;
        }

        @Override
        public Dimension getMaximumSize(JComponent c) {
            JSeparator s = (JSeparator)c;
            if (s.getOrientation() == SwingConstants.HORIZONTAL) {
                return new Dimension(Integer.MAX_VALUE, thickness);
            }
            return new Dimension(thickness, Integer.MAX_VALUE);
        }

        @Override
        public Dimension getMinimumSize(JComponent c) {
            JSeparator s = (JSeparator)c;
            if (s.getOrientation() == SwingConstants.HORIZONTAL) {
                return new Dimension(1, thickness);
            }
            return new Dimension(thickness, 1);
        }

        @Override
        public Dimension getPreferredSize(JComponent c) {
            JSeparator s = (JSeparator)c;
            if (s.getOrientation() == SwingConstants.HORIZONTAL) {
                return new Dimension(16, thickness);
            }
            return new Dimension(thickness, 16);
        }

        @Override
        public void paint(Graphics g, JComponent c) {
            if (c.isEnabled()) {
                g.setColor(color);
            } else {
                // A disabled separator reuses the RGB of the color with alpha 120 out of 255, just
                // under half opacity.
                g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 120));
            }
            // Fills the whole component bounds, so the visible thickness is whatever width or
            // height the layout assigns.
            g.fillRect(0, 0, c.getWidth(), c.getHeight());
        }

    }
    
    public void setLargeControls(boolean large){
        // Only direct children are scanned, and children that are not ToolbarButton are left
        // unchanged.
        for(int i=0;i<getComponentCount();i++){
            Component c = getComponent(i);
            if(c instanceof ToolbarButton){
                ToolbarButton b = (ToolbarButton)c;
                b.setLargeIcon(large);
            }
        }
    }

}
