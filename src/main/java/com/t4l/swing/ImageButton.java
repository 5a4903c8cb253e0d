package com.t4l.swing;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * A toggle button that shows a thumbnail image above a label. The image is
 * loaded from its address in a background thread; until it arrives the
 * button keeps the thumbnail's size.
 */
public class ImageButton extends JToggleButton
{
  private static final long serialVersionUID = 1L;

  /** An empty icon of the thumbnail's size, shown while the image loads. */
  static class BlankIcon implements Icon
  {
    final int width, height;

    BlankIcon(int width, int height)
    {
      this.width = width;
      this.height = height;
    }

    public int getIconWidth()
    {
      return width;
    }

    public int getIconHeight()
    {
      return height;
    }

    public void paintIcon(java.awt.Component c, Graphics g, int x, int y)
    {
    }
  }

  /**
   * @param imageURL the address of the thumbnail image.
   * @param label the text under the image.
   * @param width the width of the thumbnail.
   * @param height the height of the thumbnail.
   * @param threads the thread group the loading thread belongs to.
   */
  public ImageButton(final String imageURL, String label, int width, int height,
      ThreadGroup threads)
  {
    // The blank icon holds the thumbnail's size until the image arrives.
    super(label, new BlankIcon(width, height));
    setVerticalTextPosition(SwingConstants.BOTTOM);
    setHorizontalTextPosition(SwingConstants.CENTER);
    setFocusable(true);
    // Without an address the button keeps the blank icon for good.
    if (imageURL == null)
      return;
    Thread loader = new Thread(threads, "Loading " + imageURL)
    {
      public void run()
      {
        try
        {
          // A malformed address throws MalformedURLException, an IOException, so the catch below
          // reports it too.
          final BufferedImage image = ImageIO.read(new URL(imageURL));
          // ImageIO.read gives null when no reader can decode the data; the blank icon then stays.
          if (image == null)
            return;
          // The icon is changed on the event dispatch thread, as Swing components require.
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              setIcon(new ImageIcon(image));
              revalidate();
            }
          });
        }
        catch (IOException e)
        {
          System.err.println("ImageButton: the thumbnail " + imageURL + " could not be loaded: "
              + e.getMessage());
        }
      }
    };
    // A daemon thread, so a slow download does not keep the JVM from exiting.
    loader.setDaemon(true);
    loader.start();
  }
}
