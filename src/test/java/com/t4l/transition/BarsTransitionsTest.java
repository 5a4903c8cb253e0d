package com.t4l.transition;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

/** The bars transition of a slide show, painted frame after frame as the player does. */
public class BarsTransitionsTest {
  private static BufferedImage image(Color c) {
    BufferedImage bi = new BufferedImage(64, 48, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = bi.createGraphics();
    g.setColor(c);
    g.fillRect(0, 0, 64, 48);
    g.dispose();
    return bi;
  }

  /** A bar that shows the new picture in one frame still shows it in every later frame. */
  @Test
  public void revealedBarsStayRevealed() {
    BarsTransitions bars = new BarsTransitions();
    Transition transition = bars.getTransitions(false)[0];
    TransitionOption horizontal = transition.getOptions()[0];
    BufferedImage oldPicture = image(Color.red), newPicture = image(Color.blue);
    BufferedImage[] frames = new BufferedImage[2];
    for (int f = 0; f < 2; f++) {
      frames[f] = new BufferedImage(64, 48, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = frames[f].createGraphics();
      // Two successive frames, at 0.3 and 0.6 of the transition.
      bars.paintTransition(g, oldPicture, newPicture, transition, horizontal, 0.3f + 0.3f * f, false);
      g.dispose();
    }
    for (int y = 0; y < 48; y++) {
      // Only column 0 is read. A row that is blue, the new picture, in the first frame must stay
      // blue.
      if (frames[0].getRGB(0, y) == Color.blue.getRGB()) {
        assertEquals("row " + y, Color.blue.getRGB(), frames[1].getRGB(0, y));
      }
    }
  }
}
