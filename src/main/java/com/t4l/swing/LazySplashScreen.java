/*
 * A centered startup window showing an image, a border and a progress bar whose text any code can
 * set through the static setDisplayText. The constructor loads the image, sizes the content panel
 * to the image plus border, then packs and centers. The panel starts a thread that retries the
 * image load if needed and adds a ten-step progress bar; each setText then advances the bar one
 * step and shows the text. Showing disables JobManager.background until hide, which turns it back
 * on and prints how long the window was visible.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.Utilities;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.job.JobManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

/** Splash screen displayed at startup loading.*/

public class LazySplashScreen extends JWindow
{
  URL imagesrc = null;
  int width = -1;
  int height = -1;
  Color background = Color.gray;

  BufferedImage splashImage = null;
  SimpleTextBox simpleTextBox = null;

  String currentText = " ";
  JFrame frame;
  /**
   * Latest splash screen constructed; setDisplayText does nothing until one exists.
   */
  private static LazySplashScreen runtimeInstance = null;

  public static void setDisplayText(String text)
  {
    if (runtimeInstance != null)
      runtimeInstance.setText(text);
  }

  public LazySplashScreen(URL imagesrc, int width, int height, Color background)
  {
    super(new JFrame());
    runtimeInstance = this;
    this.frame = (JFrame) getParent();
    this.frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    this.imagesrc = imagesrc;
    this.width = width;
    this.height = height;
    this.background = background;
    if (background != null)
      setBackground(background);

    // Paths containing ".png" go through Utilities.loadImage, others through MiscAWT.uncache on
    // the stream. A failure here leaves splashImage null for the loader thread to retry.
    if (imagesrc.getFile().indexOf(".png") != -1)
      splashImage = Utilities.loadImage(imagesrc);
    else
    {
      try
      {
        InputStream in = imagesrc.openStream();
        splashImage = MiscAWT.uncache(null, in);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    panel = new ComponentLoadingPanel();
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    setContentPane(panel);
    if (OSTricks.usingWindows)
    {
      setBorderThickness(1);
      panel.borderColor = Color.gray;
    }
    else
      setBorderThickness(0);

    pack();
    Dimension d = toolkit.getScreenSize();
    // Uses the packed size, so a 400x300 window on a 1920x1080 screen is placed at (760, 390).
    setLocation((int) (d.getWidth() / 2 - getWidth() / 2), (int) (d.getHeight()
        / 2 - getHeight() / 2));
  }

  public void paint(Graphics g)
  {
    if (background != null)
    {
      g.setColor(background);
      g.fillRect(0, 0, width, height);
    }
    super.paint(g);
  }

  private void setImageSize(Dimension d)
  {
    // The inset is added on both sides, so a 400x300 image with thickness 1 gives a 402x302 panel.
    d.width += borderInset * 2;
    d.height += borderInset * 2;
    panel.setMinimumSize(d);
    panel.setPreferredSize(d);
  }

  int borderInset = 0;
  JProgressBar progressBar;

  public void setBorderThickness(int thickness)
  {
    borderInset = thickness;
    setImageSize(new Dimension(width, height));
  }

  public void setText(String text)
  {
    // Text set before the loader thread creates the bar is dropped.
    if (progressBar == null)
      return;
    int curValue = progressBar.getValue();
    curValue++;
    int maxValue = progressBar.getMaximum();
    // The value stops one short of the maximum: on the 0..10 bar the tenth call would reach 10 and
    // is skipped, leaving 9.
    if (curValue < maxValue)
      progressBar.setValue(curValue);

    progressBar.setStringPainted(true);
    progressBar.setString(text);
    // currentText is what paintComponent hands to simpleTextBox; empty text becomes a space.
    if (text == null || text.length() == 0)
      text = " ";
    currentText = text;
  }

  long shownTime;

  public void show()
  {
    JobManager.background.setEnabled(false);
    shownTime = System.currentTimeMillis();
    super.show();
  }

  public void hide()
  {
    super.hide();
    float elapsedSeconds = (System.currentTimeMillis() - shownTime) / 1000f;
    System.out.println("Splash Screen displayed for " + elapsedSeconds
        + " seconds");
    JobManager.background.setEnabled(true);
  }

  public void setVisible(boolean visible)
  {
    if (visible)
      show();
    else
      hide();
  }

  ComponentLoadingPanel panel;

  class ComponentLoadingPanel extends JPanel
  {
    public Color borderColor = Color.black;

    public ComponentLoadingPanel()
    {
      Runnable loadImageRunnable = new Runnable()
      {
        public void run()
        {
          if (splashImage == null)
          {
            if (imagesrc.getFile().indexOf(".png") != -1)
              splashImage = Utilities.loadImage(imagesrc);
            else
            {
              try
              {
                InputStream in = imagesrc.openStream();
                splashImage = MiscAWT.uncache(null, in);
              }
              catch (Exception e)
              {
                e.printStackTrace();
              }
            }
            repaint();
          }

          // Null layout, so the bar is placed by setBounds: 10 px from the left and from the
          // bottom of the image height, 250 px wide.
          progressBar = new JProgressBar(0, 10);
          progressBar.setIndeterminate(false);
          setLayout(null);
          add(progressBar);
          int ph = progressBar.getPreferredSize().height;
          progressBar.setBounds(10, height - 10 - ph, 250, ph);
          repaint();
        }
      };
      Thread t = new Thread(loadImageRunnable, "Splash Screen Loader");
      t.start();
    }

    public Cursor getCursor()
    {
      // The panel always reports the wait cursor while the pointer is over it.
      return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    }

    public void paintComponent(Graphics g)
    {
      super.paintComponent(g);
      if (background != null)
      {
        g.setColor(background);
        g.fillRect(0, 0, width, height);
      }
      if (splashImage != null)
        g.drawImage(splashImage, 0, 0, null);
      if (simpleTextBox != null)
      {
        simpleTextBox.setText(currentText);
        simpleTextBox.draw((Graphics2D) g, false, false);
      }
      if (borderInset > 0)
      {
        // Draws borderInset nested rectangles, each one pixel further out; with thickness 1 a
        // single rectangle sits at (1,1).
        for (int i = 0; i < borderInset; i++)
        {
          g.setColor(borderColor);
          g.drawRect(borderInset - i, borderInset - i, width - 1 + i * 2,
              height - 1 + i * 2);
        }
      }
    }
  }
}
