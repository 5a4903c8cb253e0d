/*
 * Stand-in for com.sun.jimi.core.JimiImageFactory of Sun's Jimi image library (not served by any
 * registry): where a JimiReader keeps the images it decodes, and how it hands them out.
 */
package com.sun.jimi.core;

import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;

public interface JimiImageFactory {
    ImageProducer createImageProducer(BufferedImage image);
}
