/*
 * Snaps every channel of every pixel to the nearest level among 0, 51, 102, 153, 204 and 255,
 * giving 6x6x6 = 216 colours and keeping alpha. It writes straight into the image's int data
 * buffer, so no write-back step is needed. The cast requires an image backed by a DataBufferInt,
 * such as TYPE_INT_ARGB.
 */
package com.t4l.raster.filters;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * A filter that reduces the colors of an image to the 216 web safe colors
 */
public class WebSafeColors {
    
	public WebSafeColors() {
    }
      
    public void filter(BufferedImage bi) {
        int savePixels[] = ((DataBufferInt)bi.getRaster().getDataBuffer()).getData();
        int rgb, i, alpha, r, g, b;

        for(i=0; i < savePixels.length; i++){
            int pixel = savePixels[i];
            alpha = (pixel >> 24) & 0xff;
            r = (pixel >> 16) & 0xff;
            g = (pixel >> 8) & 0xff;
            b = (pixel >> 0) & 0xff;
            
            // Thresholds sit midway between levels: 25 goes to 0 and 26 to 51, 100 goes to 102,
            // and 230 goes to 255. The green and blue chains below use the same bounds.
            if (r <= 25) {
                r = 0;
            } else if (r <= 76) {
                r = 51;
            } else if (r <= 127) {
                r = 102;
            } else if (r <= 178) {
                r = 153;
            } else if (r <= 229) {
                r = 204;
            } else {
                r = 255;
            }
            
            if (g <= 25) {
                g = 0;
            } else if (g <= 76) {
                g = 51;
            } else if (g <= 127) {
                g = 102;
            } else if (g <= 178) {
                g = 153;
            } else if (g <= 229) {
                g = 204;
            } else {
                g = 255;
            }
            
            if (b <= 25) {
                b = 0;
            } else if (b <= 76) {
                b = 51;
            } else if (b <= 127) {
                b = 102;
            } else if (b <= 178) {
                b = 153;
            } else if (b <= 229) {
                b = 204;
            } else {
                b = 255;
            }

            rgb = (alpha << 24 | r << 16 | g << 8 | b << 0);
            savePixels[i] = rgb;
        }
    }
}
