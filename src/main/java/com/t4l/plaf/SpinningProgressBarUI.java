package com.t4l.plaf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.geom.Ellipse2D;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * Paints an indeterminate progress bar as a ring of dots, one of them
 * brightest, that turns while the bar is showing. A determinate bar is painted
 * as a ring whose dots light up as the value grows.
 */
public class SpinningProgressBarUI extends BasicProgressBarUI
{
  /** The number of dots (or spokes) in the ring. */
  protected static final int STEPS = 12;
  /** Milliseconds between two steps of the animation. */
  protected static final int DELAY = 80;

  /**
   * Creates an indeterminate progress bar with a spinning look: the Aqua look
   * under the Aqua look and feel, this one elsewhere.
   */
  public static JProgressBar create()
  {
    JProgressBar bar = new JProgressBar();
    bar.setIndeterminate(true);
    // Compares against the look and feel's ID, so any other ID gets this UI.
    boolean aqua = "Aqua".equals(UIManager.getLookAndFeel().getID());
    bar.setUI(aqua ? new AquaSpinningProgressBarUI() : new SpinningProgressBarUI());
    return bar;
  }

  protected int step = 0;
  protected Timer timer = new Timer(DELAY, new ActionListener()
  {
    public void actionPerformed(ActionEvent e)
    {
      // The step cycles from 0 to STEPS - 1.
      step = (step + 1) % STEPS;
      // progressBar is null whenever no bar is installed, so a late tick does nothing.
      if (progressBar != null)
        progressBar.repaint();
    }
  });

  HierarchyListener hierarchyListener = new HierarchyListener()
  {
    public void hierarchyChanged(HierarchyEvent e)
    {
      // Showing, hiding, adding or removing the bar starts or stops the timer. A hidden bar does
      // not animate.
      updateTimer();
    }
  };

  void updateTimer()
  {
    // The timer runs only while the bar is showing and indeterminate.
    if (progressBar != null && progressBar.isShowing() && progressBar.isIndeterminate())
    {
      if (!timer.isRunning())
        timer.start();
    }
    else
    {
      timer.stop();
    }
  }

  public void installUI(JComponent c)
  {
    super.installUI(c);
    c.setOpaque(false);
    // Without a border the ring can use the whole bounds.
    c.setBorder(null);
    c.addHierarchyListener(hierarchyListener);
    // Must follow super.installUI, which sets progressBar.
    updateTimer();
  }

  public void uninstallUI(JComponent c)
  {
    // Stops the timer before super.uninstallUI clears progressBar.
    timer.stop();
    c.removeHierarchyListener(hierarchyListener);
    super.uninstallUI(c);
  }

  /** The basic animation is replaced by this UI's own timer. */
  protected void startAnimationTimer()
  {
    updateTimer();
  }

  protected void stopAnimationTimer()
  {
    timer.stop();
  }

  public Dimension getPreferredSize(JComponent c)
  {
    // The size is fixed at 16 by 16, and the minimum is the same.
    return new Dimension(16, 16);
  }

  public Dimension getMinimumSize(JComponent c)
  {
    return getPreferredSize(c);
  }

  /**
   * How bright the dot at index i is, from 0 to 1: in an indeterminate bar the
   * dot of the current step is brightest and those behind it fade; in a
   * determinate bar the dots up to the completed fraction are lit.
   */
  protected float getOpacity(int i)
  {
    if (progressBar.isIndeterminate())
    {
      // behind is how many steps dot i trails the current step. At step 2, dot 11 is 3 behind,
      // which gives an opacity of 0.75. The floor of 0.15 keeps every dot faintly visible.
      int behind = (step - i + STEPS) % STEPS;
      return Math.max(0.15f, 1f - behind / (float)STEPS);
    }
    double done = progressBar.getPercentComplete();
    // At 50 percent, round(6) lights dots 0 through 5.
    return i < Math.round(done * STEPS) ? 1f : 0.15f;
  }

  public void paint(Graphics g0, JComponent c)
  {
    Graphics2D g = (Graphics2D)g0.create();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // The ring is drawn in the largest centered square.
    int size = Math.min(c.getWidth(), c.getHeight());
    g.translate((c.getWidth() - size) / 2.0, (c.getHeight() - size) / 2.0);
    paintSteps(g, size);
    g.dispose();
  }

  /** Paints the ring within a square of the given size at the origin. */
  protected void paintSteps(Graphics2D g, int size)
  {
    Color color = progressBar.getForeground();
    if (color == null)
      color = Color.gray;
    double center = size / 2.0;
    // A dot is a sixth of the size, and at least 2. Its center lies half a dot in from the edge,
    // so the dots touch the square. With a size of 16, a dot is about 2.67 and the radius about
    // 6.67.
    double dot = Math.max(2, size / 6.0);
    double radius = center - dot / 2;
    for (int i = 0; i < STEPS; i++)
    {
      // Subtracting a quarter turn puts dot 0 at the top. With y pointing down, the dots then run
      // clockwise.
      double theta = 2 * Math.PI * i / STEPS - Math.PI / 2;
      // A disabled bar is drawn at half the alpha.
      int alpha = (int)(255 * getOpacity(i) * (progressBar.isEnabled() ? 1 : 0.5));
      g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
      g.fill(new Ellipse2D.Double(center + Math.cos(theta) * radius - dot / 2,
          center + Math.sin(theta) * radius - dot / 2, dot, dot));
    }
  }
}
