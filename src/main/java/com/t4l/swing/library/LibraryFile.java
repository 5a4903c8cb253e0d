package com.t4l.swing.library;

import java.io.File;

/**
 * A file dragged out of the library, together with the name the library
 * shows for it (which may differ from the file's own name, for example a
 * localized name).
 */
public class LibraryFile extends File
{
  private static final long serialVersionUID = 1L;

  protected final String localizedName;

  /**
   * @param file the file.
   * @param localizedName the name the library shows; null for the file's own name.
   */
  public LibraryFile(File file, String localizedName)
  {
    // Only the path is kept.
    super(file.getPath());
    this.localizedName = localizedName;
  }

  /** The name the library shows for this file. */
  public String getLocalizedName()
  {
    // Null falls back to the file's own name.
    return localizedName == null ? getName() : localizedName;
  }
}
