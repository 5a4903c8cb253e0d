/*
 * Draws a preview of a texture paint's image inside the largest 4:3 box that fits the panel,
 * placed according to the alignment constant. Only fills that implement IsTexturePaint are drawn;
 * for any other Paint, or null, only the normal panel painting appears.
 */
package com.t4l.swing;

import com.t4l.awt.IsTexturePaint;
import com.t4l.image.ImageUtilities;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class PreviewPaintPanel extends JPanel implements SwingConstants {
    
    static final public long serialVersionUID = -325235L;
    
    /**
     * Black at alpha 64 of 255, used for the drop shadow.
     */
    Color shadow = new Color (0,0,0, 64);
    
    Paint fill;
    int   align;
    
    public PreviewPaintPanel() {
        this(CENTER);
    }
    
    public PreviewPaintPanel(int align) {
        this.align = align;
    }
                                
    public void setFill (Paint newFill) {
        fill = newFill;
        repaint();
    }
    
    public Paint getFill() { return fill; }
                                
    public void paint (Graphics graphics) {
        super.paint(graphics);
        
        Graphics2D g = (Graphics2D)graphics;
        
        int x = 0, y = 0;
        int   w = getWidth(), h = getHeight();
        
        // Shrinks the longer side to keep 4:3. Example: a 200 by 100 panel gives 200*3/4 = 150 >
        // 100, so w becomes 100*4/3 = 133 and h stays 100.
        if (w * 3 / 4 > h) {
            int newWidth = h * 4 / 3;
            w = Math.min(w, newWidth);
        } else {
            int   newHeight = w * 3 / 4;
            h = Math.min(h, newHeight);            
        }
        
        // LEFT pins the box to the top-left corner, RIGHT to the bottom-right, and any other value
        // centers it; the 133 by 100 box in a 200 by 100 panel centers at x = 33, y = 0.
        if (align == LEFT) {
            x = 0; y = 0;
        } else if (align == RIGHT) {
            x = getWidth() - w;
            y = getHeight() - h;
        } else /* CENTER */ {
            x = (getWidth() - w) / 2;
            y = (getHeight() - h) / 2; 
        }
        
        if (fill instanceof IsTexturePaint) {
            IsTexturePaint      texturePaint = (IsTexturePaint)fill;
            BufferedImage       image        = texturePaint.getImage();
            
            float a = image.getWidth(), b = image.getHeight();
            float scale = Math.min ((w - 3) / a, (h - 3) / b);
            
            g.setRenderingHints(ImageUtilities.qualityHints);
            g.setColor (shadow);
            // The shadow sits 2 pixels down and right of the white backing, and the image is
            // stretched to the same w - 3 by h - 3 area whatever its own aspect ratio.
            g.fillRect (x+2, y+2, w - 3, h - 3);
            g.setPaint(Color.white);
            g.fillRect (x+0, y+0, w - 3, h - 3);

            g.drawImage(image, x + 0, y + 0, w - 3, h - 3, null);

            g.setColor (Color.black);
            g.drawRect (x + 0, y + 0, w - 4, h - 4);
        }
    }    
    
}
