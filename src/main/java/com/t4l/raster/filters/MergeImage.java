/*
 * Holds one picture as a file and paints it over the whole of the filtered image at an adjustable
 * opacity. A picture given to a constructor or to setImage is written to a temporary file by
 * cache. setFile can instead point at an existing readable image file. filterSource, getImage and
 * clone each read the picture back from that file when called, rather than keeping its pixels in a
 * field.
 */
package com.t4l.raster.filters;

import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.MergeImageEditor;
import com.t4l.wb.VisualMemberConverter;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public class MergeImage extends SourceFilter {

  static float DEFAULT_ALPHA = 1.0f;

  File file;

  float alpha;

  public MergeImage() {
    this(null, DEFAULT_ALPHA);
  }

  public MergeImage(BufferedImage src) {
    this(src, DEFAULT_ALPHA);
  }

  /**
   * A null src leaves file null, so filterSource does nothing until setFile or setImage supplies a
   * picture.
   */
  public MergeImage(BufferedImage src, float alpha) {
    this.alpha = alpha;
    if (src != null)
      cache(src);
    else
      file = null;
  }

  String name = null;

  @Override
  public String getName() {
    if (name != null)
      return name;
    else
      return "fxMergeImage";
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Editor Management for Runtime and RAD UI.
   * 
	 */
  transient MergeImageEditor editor;

  @Override
  public ImageFilterEditor getEditor() {
    if (editor == null) {
      editor = new MergeImageEditor(this);
    }
    return editor;
  }

  @Override
  public void setEditor(ImageFilterEditor editor) {
    if (editor instanceof MergeImageEditor) {
      this.editor = ((MergeImageEditor) editor);
      editor.setImageFilter(this);
    } else
      editor = new MergeImageEditor(this);
  }

  public float getAlpha() {
    return alpha;
  }

  public void setAlpha(float alpha) {
    this.alpha = alpha;
  }

  public File getFile() {
    return file;
  }

  /**
   * If ImageUtilities can read the type, the file is kept by reference, and only when it is a
   * plain readable file; otherwise the call is silently ignored. Any other type goes through
   * VisualMemberConverter, and a resulting image is cached via setImage; if there is none, an
   * IllegalArgumentException is thrown.
   */
  public void setFile(File file) {
    String type = MiscIO.getFileType(file, true);
    if (ImageUtilities.supportsReadingFileType(type)){
      if (file.isFile() && file.canRead()){
        this.file = file;
      }
    } else {
      BufferedImage b = VisualMemberConverter.getBufferedImage(file);
      if (b == null)
        throw new IllegalArgumentException("Unknown file format");
      setImage(b);
    } 
  }

  /**
   * Reads the picture from file on every call; a read failure is swallowed and leaves bi
   * untouched.
   */
  @Override
  public void filterSource(BufferedImage bi) {
    if (file == null)
      return;
    BufferedImage image = null;
    try {
      image = MiscAWT.uncache(image, file);
    } catch (Exception e) {
    }
    if (image != null) {
      Graphics2D g = bi.createGraphics();
      // Clearing first makes the result the picture alone over transparency, not blended with what
      // bi held before.
      g.setComposite(AlphaComposite.Clear);
      g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
      g.setComposite(AlphaComposite.SrcOver);

      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
      g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

      g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));

      // Stretches the picture to bi's full size, so a 100x50 source on a 400x200 target is scaled
      // fourfold each way.
      g.drawImage(image, 0, 0, bi.getWidth(), bi.getHeight(), null);
      g.dispose();
      image.flush();
    }
  }

  @Override
  public Object clone() {
    BufferedImage image = null;
    if (file != null)
      try {
        image = MiscAWT.uncache(image, file);
      } catch (IOException e) {
      }
    MergeImage clone = new MergeImage(image, alpha);
    clone.setName(this.name);
    clone.setFrame(frame);

    return clone;
  }

  /**
   * Asks FileManager for a temporary file keyed by the current file's hashCode, or -1 when there
   * is none, then writes the image into it; exceptions are swallowed.
   */
  private void cache(BufferedImage image) {
    try {
      file = FileManager.createTempFile(
          (file != null) ? file.hashCode() : -1,
          null,
          "img",
          "img",
          true);
      MiscAWT.cache(image, file);
    } catch (Exception e) {
    }
  }

  public void setImage(BufferedImage image) {
    cache(image);
  }

  public BufferedImage getImage() {

    if (file == null)
      return null;
    BufferedImage image = null;
    try {
      return MiscAWT.uncache(image, file);
    } catch (IOException e) {
    }
    return null;

  }

  @Override
  public String toString(){
    return "name=\"" + getName() + "\" resource=\"" + getFile().getAbsolutePath() + "\" opacity=" + getAlpha();
  }
  
  /**
   * Only opacity is restored. A missing key makes parseFloat throw NullPointerException, and bad
   * text makes it throw NumberFormatException; both are caught, so alpha keeps its old value.
   */
  @Override
  public void fromString(String string){
    try{
      Hashtable hash = MiscIO.readTable(string);
      alpha  = Float.parseFloat((String)hash.get("opacity"));
    } catch (NumberFormatException | NullPointerException e){
      
    }
  } 

}
