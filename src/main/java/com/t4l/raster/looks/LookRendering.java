/*
 * Carries the image being rendered, with its size kept through LookRenderingInfo, and an optional
 * key/value table created on first use. A flag records whether the rendering owns the image and
 * may return it to ImageUtilities' pool. Setting the image to null while owned checks the old one
 * in; getImage(false) gives ownership up, and flush and finalize release the image.
 */
package com.t4l.raster.looks;

import com.t4l.image.ImageUtilities;

import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public class LookRendering extends LookRenderingInfo {
  private BufferedImage image;
  /**
   * True when the image may be altered and later checked into the pool; LookMask reads it through
   * isImageThrowAway.
   */
  private boolean checkinImageWhenFinished = false;
  /**
   * Created by the first call to set; until then lookups return null and getKeys is empty.
   */
  private Hashtable<String,Object> table = null;

  public LookRendering(BufferedImage image, boolean checkinImageWhenFinished) {
    super(0, 0, image.getWidth(), image.getHeight());
    setImage(image, checkinImageWhenFinished);
  }

  public Object get(String key) {
    if (this.table != null) {
      return this.table.get(key);
    }
    return null;
  }
  public void set(String key, Object object) {
    if (this.table == null) {
      this.table = new Hashtable<String,Object>();
    }
    this.table.put(key, object);
  }


  public Enumeration<String> getKeys() {
    if (this.table == null) {
      return new Hashtable<String,Object>().keys();
    }
    return this.table.keys();
  }

  /** Get the map of properties that have been applied to this 
  rendering. This is not a "live" map; it will not change after 
  it has been returned. */
  public Map<String,Object> getProperties() {
    // Copies into a new Hashtable, so later calls to set do not change the returned map.
    Hashtable<String,Object> map = new Hashtable<String,Object>();
    if (this.table != null) {
      map.putAll(this.table);
    }
    return map;
  }

  public Object clone() {
	  throw new UnsupportedOperationException();
  }

  public boolean setWidth(int w) {
    // Once an image is set, the size follows the image and cannot be set directly.
    if (this.image == null) {
      return super.setWidth(w);
    } else {
      throw new RuntimeException("setWidth() not allowed; use setImage() to define the width");
    }
  }

  public boolean isImageThrowAway() {
    return this.checkinImageWhenFinished;
  }

  public boolean setHeight(int h) {
    if (this.image == null) {
      return super.setHeight(h);
    } else {
      throw new RuntimeException("setHeight() not allowed; use setImage() to define the height");
    }
  }

  public synchronized void setImage(
    BufferedImage image,
    boolean checkinImageWhenFinished) {
    // The current image is returned to the pool only when it is owned and is being replaced by
    // null.
    if (this.checkinImageWhenFinished && image == null && this.image != null) {
      ImageUtilities.checkinImage(this.image);
      this.image = null;
    }
    this.image = image;
    this.checkinImageWhenFinished = checkinImageWhenFinished;
    // A null image keeps the last width and height.
    if (image != null) {
      super.setWidth(image.getWidth());
      super.setHeight(image.getHeight());
    }
  }

  public synchronized BufferedImage getImage(boolean safeToCheckImageInLater) {
    // A caller passing false may keep the image, so ownership is dropped and a later flush will
    // not check it in.
    if (!safeToCheckImageInLater) {
      this.checkinImageWhenFinished = false;
    }
    return this.image;
  }

  public void flush() {
    // Checks in an owned image and clears the ownership flag.
    this.setImage(null, false);
  }

  protected void finalize() {
    flush();
  }
}
