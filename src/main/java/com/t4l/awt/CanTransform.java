/*
 * Contract for objects that accept, replace and report an AffineTransform.
 */
package com.t4l.awt;

import java.awt.geom.AffineTransform;

public interface CanTransform {
   public void transform(AffineTransform newTransform);
   public void setTransform(AffineTransform transform);
   public AffineTransform getTransform();
}
