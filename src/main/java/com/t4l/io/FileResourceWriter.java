/*
 * Copies a file's bytes to an output stream. A missing or unreadable file raises an IOException
 * naming the file.
 */
package com.t4l.io;

import com.t4l.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a file to an outputstream
 */
public class FileResourceWriter implements ResourceWriter {
  File file;
  /**
   * Message prefix taken from Strings and replaced by the two-argument constructor. The quoted
   * file path is appended when the error is thrown.
   */
  String err = Strings.Get("FileResourceWriter.MissingFile");
  
  public FileResourceWriter(File file) {
    this.file = file;
  }
  public FileResourceWriter(File file, String err) {
    this.file = file;
    this.err = err;
  }
  public File getFile() {
    return file;
  }
  public void outputResource(OutputStream out) throws IOException {
    if (file.exists() && file.canRead()) {
      MiscIO.writeFileToOutputStream(file, out, false, null);
    } else {
      throw new IOException(err + " \"" + file + "\"");
    }
  }
  public boolean isComparable() {
    return true;
  }
}
