/*
 * Stand-in for com.sun.jimi.core.MemoryJimiImageFactory of Sun's Jimi image library (not served by
 * any registry): keeps decoded images in memory.
 */
package com.sun.jimi.core;

import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;

public class MemoryJimiImageFactory implements JimiImageFactory {
    public ImageProducer createImageProducer(BufferedImage image) {
        return image.getSource();
    }
}
