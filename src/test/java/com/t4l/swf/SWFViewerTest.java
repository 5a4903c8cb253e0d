package com.t4l.swf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.flagstone.transform.FSBounds;
import com.flagstone.transform.FSMovie;
import com.flagstone.transform.FSRemoveObject2;
import com.flagstone.transform.FSShowFrame;

import java.io.File;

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

    SWFViewer.frameCount = 0;
    SWFViewer.Node root = new SWFViewer.Node(new FSMovie(file.getAbsolutePath()));
    assertEquals(3, root.getChildCount());
    assertTrue(root.getChildAt(0).toString().endsWith(" 1"));
    assertTrue(root.getChildAt(2).toString().endsWith(" 2"));
    assertEquals(4000, ((FSMovie) root.fsObject).getFrameSize().getWidth());
  }
}
