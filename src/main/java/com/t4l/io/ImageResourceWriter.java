/*
 * Renders an image once into a temporary file at construction and streams that file's bytes
 * whenever the resource is written, so repeated output does not re-encode the image. The file is
 * deleted when the object is finalized.
 */
package com.t4l.io;

import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class ImageResourceWriter implements ResourceWriter {
  File cacheFile;
  /**
   * Only stored and reported back; false until setComparable is called.
   */
  boolean comparable = false;

  public ImageResourceWriter(BufferedImage image) throws IOException {
    cacheFile = FileManager.createTempFile(-1,null,"imageWriter", MiscAWT.getTempImageExt(), true);
    MiscAWT.cache(image,cacheFile);
  }

  /**
   * Encodes with the given format suffix through ImageUtilities instead of MiscAWT.cache.
   */
  public ImageResourceWriter(BufferedImage image, String suffix) throws IOException {
    cacheFile = FileManager.createTempFile(-1,null,"imageWriter", MiscAWT.getTempImageExt(), true);
    ImageUtilities.writeImage(image,cacheFile,suffix,null);
  }

  @Override
  protected void finalize() {
    cacheFile.delete();
  }

  public void outputResource(OutputStream out) throws IOException {
    MiscIO.writeFileToOutputStream(cacheFile,out,false,null);
  }

  public void setComparable(boolean comparable) {
    this.comparable = comparable;
  }

  public boolean isComparable() {
    return comparable;
  }
}
