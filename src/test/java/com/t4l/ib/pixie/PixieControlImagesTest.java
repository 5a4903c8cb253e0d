/*
 * Starts Pixie and paints each small icon of the frame's PixieActions fields into a blank image,
 * and checks each static image field of VisualTransformImageHandles. The names of those with no
 * pixel of nonzero alpha are collected, and the test fails listing them.
 */
package com.t4l.ib.pixie;

import static org.junit.Assert.assertTrue;

import com.t4l.ProgramStart;
import com.t4l.visual.controls.VisualTransformImageHandles;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

import org.junit.Test;

public class PixieControlImagesTest {
  /**
   * The main window's action icons load where its ActionList looks for them, and they and a
   * picture's handles can be seen: each paints at least one pixel that is not transparent.
   */
  @Test
  public void actionIconsAndPictureHandlesCanBeSeen() throws Exception {
    PixieFrame frame = ProgramStart.start(() -> Pixie.main(new String[0]), "Pixie 4 Prefs.pref",
        PixieFrame.class, 240000);
    List<String> blank = new ArrayList<>();
    for (Field f : PixieActions.class.getFields()) {
      if (!AbstractAction.class.isAssignableFrom(f.getType())) continue;
      Icon icon = (Icon) ((AbstractAction) f.get(frame.actions)).getValue(Action.SMALL_ICON);
      if (icon == null) continue;
      // A new ARGB image starts with every pixel fully transparent, so any pixel the icon paints
      // shows up in its alpha.
      BufferedImage bi = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
      icon.paintIcon(null, bi.createGraphics(), 0, 0);
      if (!seen(bi)) blank.add(f.getName());
    }
    for (Field f : VisualTransformImageHandles.class.getFields()) {
      if (f.getType() == BufferedImage.class && !seen((BufferedImage) f.get(null))) blank.add(f.getName());
    }
    assertTrue(blank.size() + " cannot be seen: " + blank, blank.isEmpty());
  }

  private static boolean seen(BufferedImage bi) {
    for (int p : bi.getRGB(0, 0, bi.getWidth(), bi.getHeight(), null, 0, bi.getWidth())) {
      // The top byte of an ARGB int is alpha; 0x01000000 gives 1 and counts as seen.
      if (p >>> 24 != 0) return true;
    }
    return false;
  }
}
