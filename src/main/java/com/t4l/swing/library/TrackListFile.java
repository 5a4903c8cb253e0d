package com.t4l.swing.library;

import java.io.File;
import java.io.FileFilter;
import java.util.Vector;

/**
 * A File facade for an iTunes playlist, so that file-based code can browse
 * it as a folder: its files are the playlist's tracks that are local files.
 */
public class TrackListFile extends File
{
  private static final long serialVersionUID = 1L;

  final ITunesLibraryObject obj;

  public TrackListFile(ITunesLibraryObject obj)
  {
    // The path is only the playlist name, not a file on disk. The overrides below answer without
    // touching the disk.
    super(obj.getName());
    this.obj = obj;
  }

  @Override
  public String getName()
  {
    return obj.getName();
  }

  @Override
  public boolean exists()
  {
    return true;
  }

  @Override
  public boolean isDirectory()
  {
    return true;
  }

  @Override
  public boolean isFile()
  {
    return false;
  }

  @Override
  public boolean canRead()
  {
    return true;
  }

  /** The playlist's tracks that are local files; streamed tracks are left out. */
  @Override
  public File[] listFiles()
  {
    ResourceObject[] children = obj.listChildren(null, null);
    Vector<File> v = new Vector<File>();
    // A null array from listChildren lists nothing. Children whose object is not a File are left
    // out.
    for (int i = 0; children != null && i < children.length; i++)
    {
      Object o = children[i].getObject();
      if (o instanceof File)
        v.add((File)o);
    }
    return v.toArray(new File[v.size()]);
  }

  @Override
  public File[] listFiles(FileFilter filter)
  {
    Vector<File> v = new Vector<File>();
    for (File f : listFiles())
    {
      // A null filter keeps every file.
      if (filter == null || filter.accept(f))
        v.add(f);
    }
    return v.toArray(new File[v.size()]);
  }

  @Override
  public String[] list()
  {
    File[] f = listFiles();
    String[] names = new String[f.length];
    for (int i = 0; i < f.length; i++)
      names[i] = f[i].getPath();
    return names;
  }

  @Override
  public boolean equals(Object o)
  {
    // Equal only when both wrap the very same object; hashCode follows the same object, so the two
    // stay consistent.
    return o instanceof TrackListFile && ((TrackListFile)o).obj == obj;
  }

  @Override
  public int hashCode()
  {
    return obj.hashCode();
  }

  @Override
  public String toString()
  {
    return "TrackListFile[name=\"" + obj.getName() + "\"]";
  }
}
