/*
 * Encodes a three-tag Flagstone movie to a temporary file, decodes it again and builds the
 * viewer's tree from it. A second test paints a two-curve shape through SWFAttributedShape and
 * checks a pixel inside it.
 */
package com.t4l.swf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.flagstone.transform.FSBounds;
import com.flagstone.transform.FSColor;
import com.flagstone.transform.FSCurve;
import com.flagstone.transform.FSMovie;
import com.flagstone.transform.FSRemoveObject2;
import com.flagstone.transform.FSShape;
import com.flagstone.transform.FSShapeStyle;
import com.flagstone.transform.FSShowFrame;
import com.flagstone.transform.FSSolidFill;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class SWFViewerTest {
  /** A movie written to a file opens again as an SWF, and the viewer numbers its frames. */
  @Test
  public void opensWrittenMovieAndNumbersFrames() throws Exception {
    FSMovie movie = new FSMovie();
    movie.setFrameSize(new FSBounds(0, 0, 4000, 3000));
    movie.add(new FSShowFrame());
    movie.add(new FSRemoveObject2(1));
    movie.add(new FSShowFrame());
    File file = File.createTempFile("viewer", ".swf");
    file.deleteOnExit();
    movie.encodeToFile(file.getAbsolutePath());

    // frameCount is static and numbers frame nodes as they are built, so it is reset before the
    // root is made.
    SWFViewer.frameCount = 0;
    SWFViewer.Node root = new SWFViewer.Node(new FSMovie(file.getAbsolutePath()));
    // One child per tag: two show-frames and the removal between them.
    assertEquals(3, root.getChildCount());
    assertTrue(root.getChildAt(0).toString().endsWith(" 1"));
    assertTrue(root.getChildAt(2).toString().endsWith(" 2"));
    assertEquals(4000, ((FSMovie) root.fsObject).getFrameSize().getWidth());
  }

  /** A crescent of two curves, red within and blue without, each crossing a row twice, is filled. */
  @Test
  public void fillsACrescentOfTwoCurves() {
    ArrayList fills = new ArrayList(Arrays.asList(new FSSolidFill(new FSColor(255, 0, 0)),
        new FSSolidFill(new FSColor(0, 0, 255))));
    // Curve points are relative: the first curve ends at (2000, 0), and the second returns to the
    // start with a smaller bulge, so the two enclose a crescent.
    FSShape crescent = new FSShape(new ArrayList(Arrays.asList(new FSShapeStyle(0, 1, 2, 0, 0),
        new FSCurve(1000, 2000, 1000, -2000), new FSCurve(-1000, 1000, -1000, -1000))));
    SWFAttributedShape shape = new SWFAttributedShape(new SWFDocument(), fills, new ArrayList(), crescent);
    BufferedImage image = new BufferedImage(100, 60, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    shape.paint(g);
    g.dispose();
    // The check expects twenty twips to a pixel, so along x 50 the outer curve peaks at y 50 and
    // the inner one at y 25, putting row 35 between them. Only a non-zero alpha is tested, not the
    // colour.
    assertTrue(Integer.toHexString(image.getRGB(50, 35)), (image.getRGB(50, 35) >>> 24) != 0);
  }
}
