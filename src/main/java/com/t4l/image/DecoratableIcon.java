package com.t4l.image;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * This class paints a background icon and draws a decoration icon over it.
 * 
 */
public class DecoratableIcon implements Icon {

    private Icon bkgnd = null;
    private Icon decoration = null;
    /**
     * The decoration is hidden until setShowDecoration(true).
     */
    private boolean showDecoration = false;
     
    /**
     * This class paints a background icon and draws a decoration icon over it.
     * 
     */
    public DecoratableIcon(Icon bkgnd, Icon decoration) {
        this.bkgnd = bkgnd;
        this.decoration = decoration;
        
    }
    
    @Override
    public int getIconHeight() {
        // Size always comes from the background; a decoration is not allowed to enlarge the icon.
        return bkgnd.getIconHeight();
    }
    
    public void setShowDecoration(boolean b) {
        showDecoration = b;
    }
    
    public boolean isShowingDecoration() {
        return showDecoration;
    }
    
    @Override
    public int getIconWidth() {
        return bkgnd.getIconWidth();
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        bkgnd.paintIcon(c, g, x, y);
        if (showDecoration) {
            // The decoration is aligned to the bottom-left corner of the background.
            decoration.paintIcon(c, g, x, y + getIconHeight() - decoration.getIconHeight());
        }
    }

}
