/*
 * Supplies a file's bytes as a resource, copying the whole file into the given output stream on
 * request, and reports itself as not comparable.
 */
package com.t4l.visual;

import com.t4l.io.MiscIO;
import com.t4l.io.ResourceWriter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

class VisualCanvasFileResourceWriter implements ResourceWriter {

  final File file;
  final VisualCanvas canvas;
  
  VisualCanvasFileResourceWriter(final VisualCanvas canvas, final File file) {
    this.canvas=canvas;
    this.file=file;
  }

  public boolean isComparable() {
    return false;
  }
  
  public void outputResource(final OutputStream out) throws IOException {
    MiscIO.writeFileToOutputStream(file, out, false, null);
  }
  
}
