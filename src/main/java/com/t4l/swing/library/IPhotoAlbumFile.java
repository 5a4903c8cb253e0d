/*
 * Presents an iPhoto album node as a java.io.File, so that File-based code can browse it. The path
 * is built from the names of the node's ancestors, each followed by File.separator, and the name
 * comes from the node. getPath and getParent both return that parent path. listFiles asks the node
 * for its children and uses each child's getObject as a File: another IPhotoAlbumFile for an
 * album, or a plain File for a photo's image path. The list and filtered listFiles variants all
 * build on that result. Query methods report a readable, existing, absolute directory, while
 * changing or unsupported methods print to System.err and return false, zero or null;
 * createNewFile throws.
 */
package com.t4l.swing.library;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Vector;

public class IPhotoAlbumFile extends File {

  IPhotoLibraryObject obj;
  String path;

  /**
   * Holds the children from the most recent listFiles call; getName(File) searches it, and it is
   * null until then.
   */
  ResourceObject[] libraryObjects;

  public IPhotoAlbumFile(IPhotoLibraryObject obj) {
    // The superclass is given the ancestor path as parent and the node's name as child.
    super(getPath(obj), obj.getName());
    this.obj = obj;
    path = getPath(obj);
  }

  /**
   * Walks up from the node's parent to the root, prepending each name and a separator, so the
   * node's own name is left out. Example: for album "Trips" under root "iPhoto", s starts as "",
   * becomes "iPhoto" + separator, and the loop ends at the root's null parent. The root itself
   * yields "".
   */
  private static String getPath(ResourceObject obj) {
    String s = "";
    obj = obj.getParentObject();
    while (obj != null) {
      s = obj.getName() + File.separator + s;
      obj = obj.getParentObject();
    }
    return s;
  }

  @Override
  public boolean canRead() {
    return true;
  }

  @Override
  public boolean canWrite() {
    return true;
  }

  /**
   * Compares by the parent path followed by the name.
   */
  @Override
  public int compareTo(File pathname) {
    return (getPath() + getName()).compareTo(pathname.getPath() + pathname.getName());
  }

  @Override
  public boolean createNewFile() throws IOException {
    throw new IOException("This method does not apply to iPhoto albums.");
  }

  @Override
  public boolean delete() {
    System.err.println("The delete method does not apply to iPhoto albums.");
    return false;
  }

  @Override
  public void deleteOnExit() {
    System.err.println("The deleteOnExit method does not apply to iPhoto albums.");
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) return true;
    if (obj instanceof File) {
      File f = (File) obj;
      // Equality rests on getPath, which is the parent path here, and on the name, as hashCode
      // does.
      if (f.getPath().equals(this.getPath()) && f.getName().equals(this.getName())) return true;
    }
    return false;
  }

  @Override
  public boolean exists() {
    return true;
  }

  @Override
  public File getAbsoluteFile() {
    // The absolute and canonical forms return this object and its parent path unchanged, with no
    // file system lookup.
    return this;
  }

  @Override
  public String getAbsolutePath() {
    return this.getPath();
  }

  @Override
  public File getCanonicalFile() {
    return this;
  }

  @Override
  public String getCanonicalPath() {
    return this.getPath();
  }

  @Override
  public String getName() {
    return obj.getName();
  }

  @Override
  public String getParent() {
    return path;
  }

  @Override
  public File getParentFile() {
    // Returns a plain File for the parent path that getParent gives.
    return new File(path);
  }

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public int hashCode() {
    // The hash is built from the same path-plus-name string that equals and compareTo use.
    return (path + obj.getName()).hashCode();
  }

  @Override
  public boolean isAbsolute() {
    return true;
  }

  @Override
  public boolean isDirectory() {
    return true;
  }

  @Override
  public boolean isFile() {
    return false;
  }

  @Override
  public boolean isHidden() {
    return false;
  }

  @Override
  public long lastModified() {
    System.err
        .println("The method lastModified() is not supported for an iPhoto album.  Returning zero.");
    return 0;
  }

  @Override
  public long length() {
    System.err
        .println("The method length() is not supported for an iPhoto album.  Returning zero.");
    return 0;
  }

  @Override
  public String[] list() {
    // Each entry is the child's full path (for an album, its getPath with its getName appended),
    // not a bare name as File.list returns.
    File[] f = listFiles();
    String[] f2 = new String[f.length];
    for (int i = 0; i < f.length; i++) {
      f2[i] = (f[i] instanceof IPhotoAlbumFile) ? f[i].getPath() + f[i].getName() : f[i].getPath();
    }
    return f2;
  }

  @Override
  public String[] list(FilenameFilter filter) {
    // First pass: the filter sees each child's parent File and name, and rejected entries are
    // nulled in place and not counted. The second pass copies the survivors into an array of
    // exactly that count, keeping their order.
    File[] f = listFiles();
    int ctr = 0;
    for (int i = 0; i < f.length; i++) {
      if (filter.accept(f[i].getParentFile(), f[i].getName())) {
        ctr++;
      } else {
        f[i] = null;
      }
    }
    String[] f2 = new String[ctr];
    ctr = 0;
    for (int i = 0; i < f.length; i++) {
      if (f[i] != null) {
        f2[ctr++] = (f[i] instanceof IPhotoAlbumFile) ? f[i].getPath() + f[i].getName() : f[i].getPath();
      }
    }
    return f2;
  }
  class IPhotoFile {
    File file;

    IPhotoFile(File file) {
      this.file = file;
    }
  }

  @Override
  public File[] listFiles() {
    // Passing a null model makes listChildren return the array rather than feed a model; no
    // cancellation is offered.
    libraryObjects = obj.listChildren(null, null);
    Vector<File> v = new Vector<File>();
    for (int i = 0; i < libraryObjects.length; i++) {
      // The cast relies on each child's getObject returning a File, as
      // IPhotoLibraryObject.getObject does for both albums and photos.
      v.add((File)libraryObjects[i].getObject());
    }
    return v.toArray(new File[v.size()]);
  }

  @Override
  public File[] listFiles(FileFilter filter) {
    // Same two-pass filter as list(FilenameFilter), but the FileFilter receives the whole File.
    File[] f = listFiles();
    int ctr = 0;
    for (int i = 0; i < f.length; i++) {
      if (filter.accept(f[i])) {
        ctr++;
      } else {
        f[i] = null;
      }
    }
    File[] f2 = new File[ctr];
    ctr = 0;
    for (int i = 0; i < f.length; i++) {
      if (f[i] != null) {
        f2[ctr++] = f[i];
      }
    }
    return f2;
  }

  @Override
  public File[] listFiles(FilenameFilter filter) {
    File[] f = listFiles();
    int ctr = 0;
    for (int i = 0; i < f.length; i++) {
      if (filter.accept(f[i].getParentFile(), f[i].getName())) {
        ctr++;
      } else {
        f[i] = null;
      }
    }
    File[] f2 = new File[ctr];
    ctr = 0;
    for (int i = 0; i < f.length; i++) {
      if (f[i] != null) {
        f2[ctr++] = f[i];
      }
    }
    return f2;
  }

  @Override
  public boolean mkdir() {
    System.err.println("The method mkdir() is not supported for an iPhoto album.");
    return false;
  }

  @Override
  public boolean mkdirs() {
    System.err.println("The method mkdirs() is not supported for an iPhoto album.");
    return false;
  }

  @Override
  public boolean renameTo(File dest) {
    System.err.println("The method renameTo() is not supported for an iPhoto album.");
    return false;
  }

  @Override
  public boolean setLastModified(long time) {
    System.err.println("The method setLastModified() is not supported for an iPhoto album.");
    return false;
  }

  @Override
  public boolean setReadOnly() {
    System.err.println("The method setReadOnly() is not supported for an iPhoto album.");
    return false;
  }

  @Override
  public String toString() {
    return "AlbumFile[path=\"" + path + "\",name=\"" + obj.getName() + "\"]";
  }

  @Override
  public URI toURI() {
    System.err.println("The method toURI() is not supported for an iPhoto album.  Returning null.");
    return null;
  }

  @Override
  public URL toURL() throws MalformedURLException {
    System.err.println("The method toURL() is not supported for an iPhoto album.  Returning null.");
    return null;
  }

  /**
   * Matches by equals against freshly built getObject results from the last listFiles call.
   * Returns null if listFiles has not run or nothing matches.
   */
  public String getName(File file) {
    if (libraryObjects == null) return null;
    for (int i = 0; i < libraryObjects.length; i++) {
      if (libraryObjects[i].getObject().equals(file)) return libraryObjects[i].getName(); }
    return null;
  }
}
