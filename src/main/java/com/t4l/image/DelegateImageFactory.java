package com.t4l.image;

import java.awt.image.BufferedImage;

/**
 * This image factory simply passes the image checkin and checkoutImage requests to the ImageUtilities 'shared' methods.
 * 
 */
public class DelegateImageFactory extends ImageFactory {

    boolean checkinEnabled = true;
    
    boolean checkoutEnabled = true;
    
    /**
     * Sets checkin, checkout true
     * 
     */
    public DelegateImageFactory() {
       
    }
    
    /**
     * @param active Sets checkin, checkoutEnable to this value
     * 
     */
    public DelegateImageFactory(boolean active) {
        checkinEnabled = active;
        checkoutEnabled = active;
    }

    public void setCheckinEnabled(boolean b) {
        checkinEnabled = b;
    }
    
    public void setCheckoutEnabled(boolean b) {
        checkoutEnabled = b;
    }
    
    /* (non-Javadoc)
     * @see com.t4l.image.ImageFactory#checkinImage(java.awt.image.BufferedImage)
     */
    @Override
    public void checkinImage(BufferedImage image) {        
        // When check-in is disabled the image is dropped and never returned to the shared pool.
        if (!checkinEnabled) return;
        ImageUtilities.checkinImage(image);
    }

    /* (non-Javadoc)
     * @see com.t4l.image.ImageFactory#checkoutImage(int, int, int, boolean)
     */
    @Override
    public BufferedImage checkoutImage(int w, int h, int type, boolean clear) {
        // When checkout is disabled a new image is created and cleared regardless of the clear
        // flag.
        if (!checkoutEnabled) return ImageUtilities.createBufferedImage(w, h, type, true);
        return ImageUtilities.checkoutImage(w, h, type, clear);
    }
    
    /* (non-Javadoc)
     * @see com.t4l.image.ImageFactory#checkoutImage(int, int, int)
     */
    @Override
    public BufferedImage checkoutImage(int w, int h, int type) {
        if (!checkoutEnabled) return ImageUtilities.createBufferedImage(w, h, type, true);
        return ImageUtilities.checkoutImage(w, h, type);
    }

    /* (non-Javadoc)
     * @see com.t4l.image.ImageFactory#checkoutImage(int, int)
     */
    @Override
    public BufferedImage checkoutImage(int w, int h) {
        if (!checkoutEnabled) return ImageUtilities.createBufferedImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
        return ImageUtilities.checkoutImage(w, h);
    }

}
