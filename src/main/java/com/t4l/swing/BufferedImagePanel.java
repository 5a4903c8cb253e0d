package com.t4l.swing;

import com.t4l.awt.Paintable;
import com.t4l.awt.PreviewMouseWheelListener;
import com.t4l.image.ImageUtilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A zoomable, scrollable view of a BufferedImage (or of a Paintable in its
 * place). An image with transparency is shown over a checkerboard.
 */
public class BufferedImagePanel extends ScrollablePreview
{
  private static final long serialVersionUID = 1L;

  protected BufferedImage image;
  protected Paintable paintable;
  /** Whether the paintable is painted in place of the image. */
  protected boolean paintPaintable = false;
  protected int transparentCheckerSize = 8;
  /** The checkerboard texture, built when first needed. */
  protected Paint checkerFill = null;

  public BufferedImagePanel(BufferedImage image)
  {
    setImage(image);
  }

  public BufferedImage getImage()
  {
    return image;
  }

  public void setImage(BufferedImage image)
  {
    this.image = image;
    revalidate();
    repaint();
  }

  /** Shows a Paintable in place of the image; null shows the image again. */
  public void setPaintable(Paintable paintable)
  {
    this.paintable = paintable;
    // paintPaintable is true only when paintable is non-null, so the content size can be read from
    // it.
    paintPaintable = paintable != null;
    revalidate();
    repaint();
  }

  /** Whether a checkerboard is painted behind the image: only when it can be transparent. */
  protected boolean drawCheckerboard()
  {
    // A Paintable may be transparent anywhere, so it always gets a checkerboard.
    if (paintPaintable)
      return true;
    return image != null && image.getTransparency() != Transparency.OPAQUE;
  }

  public int getContentsWidth()
  {
    if (paintPaintable)
      return paintable.getWidth();
    return image == null ? 0 : image.getWidth();
  }

  public int getContentsHeight()
  {
    if (paintPaintable)
      return paintable.getHeight();
    return image == null ? 0 : image.getHeight();
  }

  public PreviewMouseWheelListener.Behavior getDefaultMouseWheelBehavior()
  {
    return PreviewMouseWheelListener.Behavior.ZOOM;
  }

  protected void paintContents(Graphics2D g, AffineTransform screenTransform,
      AffineTransform abstractTransform, Rectangle2D bounds) throws NoninvertibleTransformException
  {
    // With nothing to show, the checkerboard is skipped too.
    if (image == null && !paintPaintable)
      return;
    if (drawCheckerboard())
    {
      if (checkerFill == null)
      {
        // The tile is two checks wide and two high, with white in the upper left and lower right;
        // a size of 8 gives a 16x16 tile.
        BufferedImage bi = ImageUtilities.checkoutImage(transparentCheckerSize * 2,
            transparentCheckerSize * 2);
        Graphics2D g2 = bi.createGraphics();
        g2.setColor(Color.lightGray);
        g2.fillRect(0, 0, bi.getWidth(), bi.getHeight());
        g2.setColor(Color.white);
        g2.fillRect(0, 0, transparentCheckerSize, transparentCheckerSize);
        g2.fillRect(transparentCheckerSize, transparentCheckerSize, transparentCheckerSize,
            transparentCheckerSize);
        g2.dispose();
        checkerFill = new TexturePaint(bi, new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
      }
      // the checkerboard and its border are painted in screen space, so they don't scale
      g.setTransform(screenTransform);
      // The rectangle is one smaller than the contents, so its edges run through the first and
      // last pixels; an image 100 wide spans 0 to 99.
      Rectangle2D b = transformToScreen(new Rectangle(getContentsWidth() - 1,
          getContentsHeight() - 1));
      g.setPaint(checkerFill);
      g.fill(b);
      g.setColor(Color.darkGray);
      g.setStroke(new BasicStroke(1));
      g.draw(b);
      // The contents are drawn in abstract coordinates, so they scale with the zoom.
      g.setTransform(abstractTransform);
    }
    if (paintPaintable)
      paintable.paint(g, true);
    else
      g.drawImage(image, 0, 0, null);
  }
}
