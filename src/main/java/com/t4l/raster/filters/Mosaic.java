/*
 * Pixelates an image by shrinking it into a small scratch copy and stretching that copy back over
 * the original. amount sets the block size, and the editor is created on first request. fromString
 * reads amount back from a table parsed by MiscIO.readTable.
 */
package com.t4l.raster.filters;

import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.MosaicEditor;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * A Mosaic filter.
 * 
 */

public class Mosaic extends SourceFilter {

  public static float DEFAULT_AMOUNT = 0.5f;

  float amount;

  @Override
  public String getName() {
    return "fxMosaic";
  }

  /**
   * Editor Management for Runtime and RAD UI.
   * 
	 */
  transient MosaicEditor editor;

  @Override
  public ImageFilterEditor getEditor() {
    if (editor == null) {
      editor = new MosaicEditor(this);
    }
    return editor;
  }

  @Override
  public void setEditor(ImageFilterEditor editor) {
    if (editor instanceof MosaicEditor) {
      this.editor = ((MosaicEditor) editor);
      editor.setImageFilter(this);
    } else
      editor = new MosaicEditor(this);
  }

  public Mosaic() {
    this(DEFAULT_AMOUNT);
  }

  public Mosaic(float amount) {

    this.amount = amount;
  }

  public float getAmount() {
    return amount;
  }

  public void setAmount(float amount) {
    this.amount = amount;
  }

  /**
   * Ignores preview and the region, filters the full bi under syncLock, and returns false.
   */
  @Override
  public boolean previewFilter(
      BufferedImage bi,
      BufferedImage preview,
      Rectangle2D rect,
      double maginification) {
    synchronized (syncLock) {
      this.filter(bi);
    }
    return false;
  }

  @Override
  public void filterSource(BufferedImage bi) {

    // A higher amount gives a smaller copy and bigger blocks. With amount 0.5, mos is 0.1, so a
    // 400x300 image shrinks to 40x30 and each copy pixel covers about 10x10. With amount 1, mos is
    // 0.
    float mos = (1.0f - amount) * 0.2f;
    int width = bi.getWidth();
    int height = bi.getHeight();

    int nwidth = (int) (width * mos);
    int nheight = (int) (height * mos);
    // Guards the zero size that amount 1 or a tiny image produces; a 1x1 copy fills bi with a
    // single colour.
    if (nwidth <= 0)
      nwidth = 1;
    if (nheight <= 0)
      nheight = 1;

    BufferedImage temp = ImageUtilities.checkoutImage(
        nwidth,
        nheight,
        BufferedImage.TYPE_INT_ARGB,
        true);

    Graphics2D g = temp.createGraphics();
    g.drawImage(bi, 0, 0, nwidth, nheight, 0, 0, width, height, null);
    g.dispose();

    // now draw again
    g = bi.createGraphics();
    // Clearing first stops transparent parts of the enlarged copy from letting the old pixels show
    // through.
    g.setComposite(AlphaComposite.Clear);
    g.fillRect(0, 0, width, height);
    g.setComposite(AlphaComposite.SrcOver);
    g.drawImage(temp, 0, 0, width, height, 0, 0, nwidth, nheight, null);
    g.dispose();
    temp.flush();
    // Pairs with the checkoutImage call that supplied the scratch copy.
    ImageUtilities.checkinImage(temp);
    
  }

  @Override
  public Object clone() {
    return new Mosaic(amount);
  }

  @Override
  public String toString() {
    return "name=" + getName() + " amount=" + amount;
  }

  @Override
  public void fromString(String string) {
    try {
      Hashtable hash = MiscIO.readTable(string);

      amount = Float.parseFloat((String) hash.get("amount"));

    } catch (NumberFormatException | NullPointerException e) {

    }
  }
}
