package com.t4l.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

/**
 * A panel that shows an image at its natural size, optionally inside a
 * border. An image given by address is read on the first call to
 * {@link #callLazyConstructor()} (or when first needed), not when the panel is made.
 */
public class ImagePanel extends JPanel
{
  private static final long serialVersionUID = 1L;

  protected Image image;
  protected URL imageSource;
  /** The color of the border; see setBorderThickness. */
  public Color borderColor = Color.black;
  protected int borderThickness = 0;

  public ImagePanel(Image image)
  {
    this.image = image;
  }

  /** A panel whose image is read from an address when it is first needed. */
  public ImagePanel(URL imageSource)
  {
    this.imageSource = imageSource;
  }

  /** Reads the image from its address, if that hasn't been done yet. */
  public synchronized void callLazyConstructor()
  {
    // Returns at once when the image is there or there is no address; since the address is cleared
    // below, a read is attempted only once.
    if (image != null || imageSource == null)
      return;
    try
    {
      image = ImageIO.read(imageSource);
    }
    catch (IOException e)
    {
      // A failed read leaves image null; the panel then sizes to its insets and border.
      System.err.println("ImagePanel: " + imageSource + " could not be read: " + e.getMessage());
    }
    // Cleared even after a failure, so the read is never retried.
    imageSource = null;
    revalidate();
    repaint();
  }

  public Image getImage()
  {
    callLazyConstructor();
    return image;
  }

  /** The width of a border in borderColor around the image, in pixels; 0 for none. */
  public void setBorderThickness(int thickness)
  {
    borderThickness = thickness;
    revalidate();
    repaint();
  }

  public Dimension getPreferredSize()
  {
    if (isPreferredSizeSet())
      return super.getPreferredSize();
    // May read the image here, on the first layout.
    Image img = getImage();
    Insets i = getInsets();
    int w = img == null ? 0 : img.getWidth(null);
    int h = img == null ? 0 : img.getHeight(null);
    // Components laid over the image (the about box's text and link) get at least their layout's size.
    Dimension laidOut = super.getPreferredSize();
    // getWidth and getHeight give -1 while the size is unknown, hence max(0, ...). For a 100x50
    // image, no insets and a border of 2, the result is 104x54, unless the child components'
    // layout needs more.
    return new Dimension(Math.max(laidOut.width, Math.max(0, w) + i.left + i.right + 2 * borderThickness),
        Math.max(laidOut.height, Math.max(0, h) + i.top + i.bottom + 2 * borderThickness));
  }

  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    Image img = getImage();
    Insets i = getInsets();
    if (img != null)
      g.drawImage(img, i.left + borderThickness, i.top + borderThickness, null);
    if (borderThickness > 0)
    {
      // The border is drawn over the panel's whole edge after the image; the image is drawn inset
      // by the border's thickness, so the two don't overlap.
      new LineBorder(borderColor, borderThickness).paintBorder(this, g, 0, 0, getWidth(),
          getHeight());
    }
  }
}
