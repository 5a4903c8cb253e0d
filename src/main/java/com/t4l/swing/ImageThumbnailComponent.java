package com.t4l.swing;

import java.awt.image.BufferedImage;

/** A thumbnail of one image with a caption. With no image, nothing is painted. */
public class ImageThumbnailComponent extends ThumbnailComponent
{
  private static final long serialVersionUID = 1L;

  protected BufferedImage image;
  protected String text = "";

  public BufferedImage[] getImages()
  {
    // An empty array when there is no image; never null.
    return image == null ? new BufferedImage[0] : new BufferedImage[] { image };
  }

  public String getText()
  {
    return text;
  }

  public void setImage(BufferedImage image)
  {
    this.image = image;
    repaint();
  }

  public void setText(String text)
  {
    // Null becomes "", so getText never returns null.
    this.text = text == null ? "" : text;
    repaint();
  }
}
