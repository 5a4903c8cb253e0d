/*
 * Checks that sharing the open images starts an external viewer, located through a default
 * property, and passes it a list naming the open image. The viewer is a temporary shell script
 * that writes 200000 bytes to standard output before copying its first argument to a file beside
 * itself.
 */
package com.t4l.ib;

import static com.t4l.ProgramStart.waitFor;
import static org.junit.Assert.assertEquals;

import com.t4l.ProgramStart;
import com.t4l.SystemConfiguration;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShareLauncherTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Share > Share the open images hands the open image's list to the viewer, which ends although
   * it prints more to its terminal than a pipe holds.
   */
  @Test
  public void aViewerThatPrintsMuchGetsTheOpenImage() throws Exception {
    File image = tmp.newFile("sky.png");
    ImageIO.write(new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB), "png", image);
    File viewer = tmp.newFile("WebBlender");
    // The script copies its first argument, here the list file, to its own path plus ".list", so
    // the test can read what it was given.
    Files.write(viewer.toPath(), "#!/bin/sh\nhead -c 200000 /dev/zero\ncp \"$1\" \"$0.list\"\n".getBytes());
    viewer.setExecutable(true);
    ImageBlenderFrame frame = ProgramStart.start(() -> ImageBlender.main(new String[] { image.getPath() }),
        "ImageBlender Prefs.pref", ImageBlenderFrame.class, 240000);
    // Sharing needs an open editor, so wait until the image has loaded.
    waitFor(() -> frame.getDocumentManager().getDocumentEditorCount() == 1);
    // where an installed viewer's .ini line WebBlender.home would point
    Field defaults = SystemConfiguration.class.getDeclaredField("defaultProperties");
    // The field is private and static, hence setAccessible and get(null).
    defaults.setAccessible(true);
    ((Properties) defaults.get(null)).setProperty("WebBlender.home", viewer.getPath());

    SwingUtilities.invokeAndWait(() -> frame.actions.shareCurrentlyOpened.actionPerformed(
        new ActionEvent(frame.actions.shareCurrentlyOpened, ActionEvent.ACTION_PERFORMED, null)));
    File list = new File(viewer.getPath() + ".list");
    // Checking the length rather than existence avoids reading a copy that cp has only just
    // created.
    waitFor(() -> list.length() > 0);
    // Only the first line's file name is compared, not the full path.
    assertEquals(image.getName(), new File(Files.readAllLines(list.toPath()).get(0)).getName());
  }
}
