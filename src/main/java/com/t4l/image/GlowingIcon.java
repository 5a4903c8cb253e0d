/*
 * Icon wrapper that paints the wrapped icon over a colored, blurred halo that adds haloWidth
 * pixels on each side. The constructor paints the icon once and blurs the result into
 * baseGlowImage. processGlow tints that image at a given opacity into glowImage, and paintIcon
 * draws glowImage beneath the original. A Swing timer calls processGlow with an opacity that
 * follows a cosine curve to make the glow pulse. Changes show on screen only after paintIcon has
 * run at least once, because that call records the component that repaint redraws.
 */
package com.t4l.image;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.RescaleOp;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class GlowingIcon implements Icon {
  private Icon originalIcon;
  /**
   * baseGlowImage is blurred once at construction; glowImage has the same size and is cleared and
   * redrawn on every processGlow.
   */
  private BufferedImage baseGlowImage;
  private BufferedImage glowImage;
  private int haloWidth = 3;
  private javax.swing.Timer pulseTimer;
  private int pulseFrequency = 0;
  private int stepsPerCycle = 20;
  private float[] haloColor;

  private Component parent;

  public static void main(String[] arg){
	// The resource path is resolved relative to this class's package.
	URL url = GlowingIcon.class.getResource("../frames/resources/buttonSnapPicture.png");
	Icon icon = new ImageIcon(url);
	GlowingIcon glowingIcon = new GlowingIcon(icon);
    glowingIcon.setPulsing(true);

    JFrame frame = new JFrame();
    frame.setPreferredSize(new Dimension(100,100));
    frame.getContentPane().setLayout(new BorderLayout());
    frame.getContentPane().setBackground(Color.BLACK);
    frame.getContentPane().add(new JLabel(glowingIcon), BorderLayout.CENTER);
    
    frame.pack();
    frame.setVisible(true);
  }
  
  public GlowingIcon(Icon originalIcon) {
    this.originalIcon = originalIcon;

    baseGlowImage = getBaseGlowImage();
    glowImage = new BufferedImage(baseGlowImage.getWidth(),
                                  baseGlowImage.getHeight(),
                                  BufferedImage.TYPE_INT_ARGB);
    // The timer must exist before setPulseFrequency, which sets its delay. A frequency of 1 gives
    // 1*2000/20 = 100 ms per step, so a 20-step cycle lasts about 2 seconds.
    pulseTimer = new javax.swing.Timer(100, pulseActionHandler);
    // These become RescaleOp offsets on the 0 to 255 scale, so (0, 255, 255) gives cyan.
    setHaloColor(0, 255, 255);
    setPulseFrequency(1);
  }

  public void setPulsing(boolean pulsing) {
    if (pulsing) {
      pulseTimer.start();
    } else {
      pulseTimer.stop();
      // Stopping also clears the halo. Starting again resumes from the timer listener's current
      // cycle index.
      setGlowing(false);
    }
  }

  public boolean isPulsing() {
    return pulseTimer.isRunning();
  }

  public void setGlowing(boolean glowing) {
    if (glowing) {
      processGlow(1.0f);
    } else {
      processGlow(0.0f);
    }
  }

  public void setPulseFrequency(int frequency) {
    this.pulseFrequency = frequency;
    // The delay is in milliseconds and uses integer division: frequency * 2000 / stepsPerCycle.
    pulseTimer.setDelay(pulseFrequency * 2000 / stepsPerCycle);
  }

  public void setHaloColor(float redValue, float greenValue, float blueValue) {
    // The scale for each color channel is 0, so every halo pixel ends up exactly this color, and
    // only the blurred alpha gives the halo its shape.
    haloColor = new float[]{redValue, greenValue, blueValue};
  }

  /**
   * Creates the base glow image.
   * @return a blurred ARGB image
   */
  private BufferedImage getBaseGlowImage() {
    // first obtain a convolved ARGB buffered image of the icon
    float[] data = {
      0.1f, 0.1f, 0.1f,
      0.1f, 0.2f, 0.1f,
      0.1f, 0.1f, 0.1f
    };
    // The weights add up to 1.0 (8 x 0.1 + 0.2), so each blur pass spreads alpha without raising
    // its total.
    Kernel kernel = new Kernel(3, 3, data);
    ConvolveOp blurOp =
        new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
    int numberOfPasses = 5;

    BufferedImage originalImage =
        new BufferedImage(originalIcon.getIconWidth(),
                          originalIcon.getIconHeight(),
                          BufferedImage.TYPE_INT_ARGB);

    // The icon is painted into its own ARGB buffer so that its alpha can be blurred.
    originalIcon.paintIcon(null, originalImage.getGraphics(), 0, 0);

    BufferedImage blurredImage =
        new BufferedImage(originalIcon.getIconWidth() + haloWidth * 2,
                          originalIcon.getIconHeight() + haloWidth * 2,
                          BufferedImage.TYPE_INT_ARGB);

    Graphics2D g2d = (Graphics2D) blurredImage.getGraphics();
    // Drawing at an offset of haloWidth centers the icon in the larger canvas and leaves room for
    // the halo.
    g2d.drawImage(originalImage, blurOp, haloWidth, haloWidth);

    // Each pass filters the canvas and draws the result back over it at 0,0, which spreads the
    // alpha further outward.
    for (int i = 0; i < numberOfPasses; i++) {
      g2d.drawImage(blurredImage, blurOp, 0, 0);
    }

    return blurredImage;
  }

  /**
   * Applies the given alpha level to the halo image
   * and generates a new image.
   *
   * @param opacity the glow opacity
   */
  private void processGlow(float opacity) {
    // The RGB scale factors of 0 remove the icon's own colors, and alpha is multiplied by opacity;
    // for example, alpha 200 at opacity 0.5 becomes 100.
    float[] colorScaleFactors = new float[]{0, 0, 0, opacity};
    float[] colorOffsets =
        new float[]{haloColor[0], haloColor[1], haloColor[2], 0};
    RescaleOp colorOp = new RescaleOp(colorScaleFactors, colorOffsets, null);

    Graphics2D g2d = (Graphics2D) glowImage.getGraphics();

    Composite originalComposite = g2d.getComposite();
    // drawImage blends with what is already there, so the image is first cleared to transparent.
    // Without this, a higher opacity from an earlier frame would remain.
    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 0));
    g2d.fillRect(0, 0, glowImage.getWidth(), glowImage.getHeight());
    g2d.setComposite(originalComposite);

    g2d.drawImage(baseGlowImage, colorOp, 0, 0);

    repaint();
  }

  /**
   * Repaints the glowing icon's parent component.
   */
  private void repaint() {
    if (parent != null) {
      parent.repaint();
    }
  }

  /* Action handler for the timer used to fade the glow in and out. */
  private ActionListener pulseActionHandler =
      new ActionListener() {

        private int cycleIndex = 0;

        public void actionPerformed(ActionEvent e) {
          // calculate the opacity and update the scene
          float opacity = Math.abs((float) Math.cos((float) cycleIndex /
                                                    stepsPerCycle * 2 * Math.PI));
          processGlow(opacity);

          // set new cycle loop index
          incrementCycle();
        }

        private void incrementCycle() {
          cycleIndex++;
          // The index runs from 0 to 20 inclusive, so a loop has 21 ticks, and both 20 and 0
          // produce full opacity.
          if (cycleIndex > stepsPerCycle) {
            cycleIndex = 0;
          }
        }
      };

  //------------------------------------------------
  // implementation of javax.swing.Icon interface
  // ------------------------------------------------

  public void paintIcon(Component c, Graphics g, int x, int y) {
    // The component is kept so that later glow changes can trigger its repaint.
    parent = c;
    Graphics2D g2d = (Graphics2D) g;

    // The halo is drawn at x,y and the icon is offset by haloWidth, which centers the icon inside
    // the halo.
    g2d.drawImage(glowImage, null, x, y);
    originalIcon.paintIcon(c, g2d, x + haloWidth, y + haloWidth);
  }

  public int getIconWidth() {
    return originalIcon.getIconWidth() + haloWidth * 2;
  }

  public int getIconHeight() {
    return originalIcon.getIconHeight() + haloWidth * 2;
  }
}
