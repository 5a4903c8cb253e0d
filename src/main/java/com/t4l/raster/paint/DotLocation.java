/*
 * Immutable record of one brush dot: its pixel position plus the randomization, pressure and
 * eraser settings it was placed with.
 */
package com.t4l.raster.paint;

import java.io.Serializable;

public class DotLocation implements Serializable {

   /**
    * Package-private, so classes in this package can read the coordinates without the getters.
    */
   final int x;
   final int y;

   private final int randomization;
   private final float pressure;
   private final boolean eraser;
   
   /**
    * Plain dots get no randomization, pressure 1.0 and eraser off.
    */
   public DotLocation(int x, int y) {
      this(x, y, 0, 1.0f, false);
   }

   public DotLocation(int x, int y, int randomization, float pressure,
         boolean eraser) {
      this.x = x;
      this.y = y;
      this.randomization = randomization;
      this.pressure = pressure;
      this.eraser = eraser;
   }

   public int getX() {
      return x;
   }

   public int getY() {
      return y;
   }

   public int getRandomization() {
      return randomization;
   }

   public float getPressure() {
      return pressure;
   }

   public boolean isEraser() {
      return eraser;
   }

}
