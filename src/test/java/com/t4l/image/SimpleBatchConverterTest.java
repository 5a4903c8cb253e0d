/*
 * Starts the batch converter program once, sets its folder, type and size choices on the Swing
 * event thread, then converts from the test thread and checks the files written. Both cases share
 * the one started frame kept in a static field, so the second case works on the converter the
 * first one already changed.
 */
package com.t4l.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.t4l.ProgramStart;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleBatchConverterTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Converting a folder writes each image in the chosen type at the chosen scale, and skips other files. */
  @Test
  public void convertWritesEachImageAtTheChosenTypeAndSize() throws Exception {
    File source = tmp.newFolder("source");
    File dest = tmp.newFolder("dest");
    // Two images in different formats give two files to convert, and the text file checks that a
    // file that is not an image is skipped.
    ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", new File(source, "a.png"));
    ImageIO.write(new BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB), "bmp", new File(source, "b.bmp"));
    java.nio.file.Files.write(new File(source, "notes.txt").toPath(), "text".getBytes());

    SimpleBatchConverter converter = converter();
    // The panels are Swing components, so they are set inside invokeAndWait, which returns only
    // after every choice is applied and before convert runs.
    SwingUtilities.invokeAndWait(() -> {
      converter.sourcePanel.setFolder(source);
      converter.destPanel.setFolder(dest);
      converter.optionsPanel.typeOptions.setSelectedItem("JPG");
      converter.optionsPanel.sizeOptions.setSelectedIndex(1);
      // At 50 percent, the 120 by 80 image becomes 60 by 40 and the 100 by 60 image becomes 50 by
      // 30, as asserted below.
      converter.optionsPanel.percentSpinner.setValue(50.0);
    });
    converter.convert();

    BufferedImage a = ImageIO.read(new File(dest, "a.jpg"));
    BufferedImage b = ImageIO.read(new File(dest, "b.jpg"));
    assertEquals(60, a.getWidth());
    assertEquals(40, a.getHeight());
    assertEquals(50, b.getWidth());
    assertEquals(30, b.getHeight());
    assertFalse(new File(dest, "notes.jpg").exists());
    // Exactly two entries means nothing but the two converted images was written.
    assertEquals(2, dest.list().length);
  }

  /** The resize choice made in one converter is the one a converter opened later shows. */
  @Test
  public void aLaterConverterShowsTheChosenResizeMode() throws Exception {
    SimpleBatchConverter converter = converter();
    SwingUtilities.invokeAndWait(() -> converter.optionsPanel.sizeOptions.setSelectedIndex(2));
    // The new converter is built through ProgramStart.call, and it must show index 2, the choice
    // made just above.
    assertEquals(2, (int) ProgramStart.call(() -> new SimpleBatchConverter().optionsPanel.sizeOptions.getSelectedIndex()));
  }

  /**
   * JUnit makes a new instance for each case, so the frame is static to outlive the first case.
   */
  static JFrame frame;

  /** The converter of the program, started once for this class's cases. */
  static SimpleBatchConverter converter() throws Exception {
    // Only the first call starts the program; later calls reuse its frame.
    if (frame == null)
      frame = ProgramStart.start(() -> SimpleBatchConverter.main(new String[0]), "Blue Armadillo.pref",
          JFrame.class, 120000);
    // The converter panel is the first component of the frame's content pane.
    return (SimpleBatchConverter) frame.getContentPane().getComponent(0);
  }
}
