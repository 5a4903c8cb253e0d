package com.t4l.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.t4l.ProgramStart;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.Rectangle;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

public class ExportVisualMemberEditorTest {
  /**
   * The snippet rewriter turns a shape snippet into a button, and the file it writes reads back as
   * the Shapes tool reads a shape file: a button group holding the star.
   */
  @Test
  public void rewrittenSnippetReadsBack() throws Exception {
    PreferenceManager.initialize("ExportVisualMemberEditor.prefs", null); // as its main does
    // the media library it refreshes asks this machine
    PreferenceManager.roaming.setString("MediaServer.serverURL", "http://127.0.0.1:1/");
    File dir = Files.createTempDirectory("snippets").toFile();
    // The snippet is copied into a temporary folder so that the rewrite never touches the resource
    // itself.
    try (InputStream in = ExportVisualMemberEditor.class.getResourceAsStream("gui/resources/shapes/star.snippet")) {
      Files.copy(in, new File(dir, "star.snippet").toPath());
    }

    // The folder holds one snippet, so one file is counted.
    assertEquals(1, ExportVisualMemberEditor.fixFiles(dir, null, true));
    final File button = new File(dir, "star.button");
    // the rewrite is written on a thread of its own; until then the file is the renamed snippet
    ProgramStart.waitFor(() -> {
      try {
        // A read that fails counts as "not yet", since the rewrite may still be writing the file.
        VisualMember[] m = VisualMember.createVisualMember(button, null);
        return m[0] instanceof VisualGroup && Boolean.TRUE.equals(m[0].getValue("button"));
      } catch (Exception e) {
        return false;
      }
    });
    VisualMember star = VisualMember.createVisualMember(button, null)[0];
    assertTrue(star.getChildAt(0) instanceof VisualShape);
    assertTrue(star.getWidth() > 0 && star.getHeight() > 0);
  }

  /** Exporting a selected group as a button leaves the group in the document as it was. */
  @Test
  public void buttonExportLeavesTheGroupAsItWas() {
    PreferenceManager.initialize("ExportVisualMemberEditor.prefs", null);
    VisualGroup group = (VisualGroup) VisualGroup.factory.createGroup(
        new VisualMember[] { new VisualShape(new Rectangle(0, 0, 50, 50)) });
    // fixFile returns a separate button group; the original must stay unmarked.
    VisualGroup button = ExportVisualMemberEditor.fixFile(group, true);
    assertEquals(Boolean.TRUE, button.getValue("button"));
    assertNull(group.getValue("button"));
  }
}
