/*
 * Re-points a file reference that no longer exists. It compares the reference's path with where
 * the document was saved, then rebuilds it next to where the document was opened. Paths become
 * FileTreePath components, split on a separator picked from each path's own characters. The count
 * of leading separators is kept so getFile can restore the root. The constructor parses both
 * reference paths once. resolve then grafts the unmatched tail of an incoming path onto the opened
 * file's parent directory, but only when the saved path differs from the shared prefix by just its
 * last component.
 */
package com.t4l.io;

import com.t4l.error.ErrorManager;

import java.io.File;
import java.util.Vector;

import javax.swing.tree.TreePath;

public class FileResolver {
	
  /**
   * Checked exception for a path with no separator candidate. The constructor also uses it to wrap
   * parse failures, such as a null or empty component.
   */
  public static class UnrecognizedPathException extends Exception {
    private static final long serialVersionUID = 1L;
    public UnrecognizedPathException() {
      super();
    }
    public UnrecognizedPathException(String arg0, Throwable arg1) {
      super(arg0, arg1);
    }
    public UnrecognizedPathException(String arg0) {
      super(arg0);
    }
    public UnrecognizedPathException(Throwable arg0) {
      super(arg0);
    }
  }
  
  /**
   * Returns the number of leading separators found in the file path.
   */
  private static int countLeadingSeparators(String path, char separator) {
    // determine if the path is absolute
    int count = 0;
    // Stops at the first non-separator, so "//host/x" gives 2, and a string made only of
    // separators gives its full length.
    for (int i = 0; i < path.length(); i++) {
      if (path.charAt(i) != separator) {
        return count;
      } else {
        count++;
      }
    }
    return count;
  }
  
  /**
   * Every component is a non-empty String. Doubled or trailing separators produce an empty
   * component, which fails here with an IllegalArgumentException whose message is the component
   * index.
   */
  static class FileTreePath extends TreePath {
    private static final long serialVersionUID = 1L;
    final char separator;
    final int leadingSeparators;
    public FileTreePath(String filepath, char separator) {
      // Leading separators are counted from the raw string and remembered here, because parsePath
      // drops them from the components.
      this(parsePath(filepath, separator), separator, countLeadingSeparators(filepath, separator));
    }
    private FileTreePath(String[] elements, char separator, int leadingSeparators) {
      super(elements);
      this.separator = separator;
      this.leadingSeparators = leadingSeparators;
      for (int i = 0; i < elements.length; i++) {
        if (elements[i] == null) {
          throw new NullPointerException(i + "");
        } else if (elements[i].length() == 0) {
          throw new IllegalArgumentException(i + "");
        }
      }
    }
    
    public FileTreePath getParentFilePath() {
      Object[] path = getPath();
      // TreePath rejects an empty array, so this needs at least two components. The separator and
      // the leading-separator count carry over unchanged.
      String[] newPath = new String[path.length - 1];
      for (int i = 0; i < newPath.length; i++) {
        newPath[i] = path[i].toString();
      }
      return new FileTreePath(newPath, separator, leadingSeparators);
    }
    
    public FileTreePath getChildFilePath(String childName) {
      Object[] path = getPath();
      String[] newPath = new String[path.length + 1];
      for (int i = 0; i < path.length; i++) {
        newPath[i] = path[i].toString();
      }
      newPath[newPath.length - 1] = childName;
      return new FileTreePath(newPath, separator, leadingSeparators);
    }
    
    public File getFile() {
      StringBuffer sb = new StringBuffer();
      // Example: components [Users, me, a.txt], separator '/' and one leading separator give
      // "/Users/me/a.txt".
      for (int i = 0; i < leadingSeparators; i++) {
        sb.append(separator);
      }
      Object[] obj = getPath();
      for (int i = 0; i < obj.length; i++) {
        sb.append(obj[i].toString());
        if (i != (obj.length - 1)) {
          sb.append(separator);
        }
      }
      return new File(sb.toString());
    }
    
    /**
     * Returns the leading components shared with the other path, or null if there are none.
     */
    private TreePath getCommonPath(FileTreePath otherPath) {
      // Compares component by component with equals, which is case-sensitive, and stops at the
      // first mismatch, so only a shared prefix counts.
      int n = Math.min(getPathCount(), otherPath.getPathCount());
      Vector common = new Vector();
      for (int i = 0; i < n; i++) {
        if (!getPathComponent(i).equals(otherPath.getPathComponent(i))) {
          break;
        } else {
          common.add(getPathComponent(i));
        }
      }
      if (common.size() == 0) {
        return null;
      } else {
        String[] array = (String[]) common.toArray(new String[common.size()]);
        return new TreePath(array);
      }
    }
  }
  
  final FileTreePath savedPath;
  final FileTreePath openedPath;

  /**
   * Splits the path into its elements, ignoring leading separators.
   */
  private static String[] parsePath(String path, char separator) {
    // Separators are stripped first so the split has no empty leading element. An inner empty
    // element still appears for "a//b", and FileTreePath rejects it.
    int leadingSeparators = countLeadingSeparators(path, separator);
    path = path.substring(leadingSeparators);
    Vector parsedPath = new Vector();
    int start = -1;
    for (; start < path.length(); ) {
      int i = path.indexOf(separator, start + 1);
      if (i == -1) {
        // return the last element
        parsedPath.add(path.substring(start + 1));
        return (String[]) parsedPath.toArray(new String[parsedPath.size()]);
      } else {
        parsedPath.add(path.substring(start + 1, i));
        start = i;
      }
    }
    return (String[]) parsedPath.toArray(new String[parsedPath.size()]);
  }
  
  public FileResolver(File openedFile, File savedFile) throws UnrecognizedPathException {
    try {
      savedPath = createTreePath(savedFile);
      openedPath = createTreePath(openedFile);
    } catch (RuntimeException exc) {
      System.err.println("openedFile: " + openedFile);
      System.err.println("savedFile: " + savedFile);
      UnrecognizedPathException newExc = new UnrecognizedPathException(exc);
      throw newExc;
    }
  }
  
  private FileTreePath createTreePath(File f) throws UnrecognizedPathException {
    String path = f.getPath();
    
    // collect the characters that could be separators; the first one found is used
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i< path.length(); i++) {
      char c = path.charAt(i);
      // Letters, digits, whitespace, '.' and ':' are skipped so a drive letter or a file extension
      // never becomes the separator. For "C:\dir\f.txt" the first candidate is '\'.
      if (!Character.isLetterOrDigit(c) && !Character.isWhitespace(c) && c != '.' && c != ':') {
        sb.append(c);
      }
    }
    if (sb.length() == 0) {
      throw new UnrecognizedPathException("");
    }
    char separator = sb.charAt(0);
    return new FileTreePath(path, separator);
  }
  
  public File resolve(File incomingFile, boolean onlyReturnExistingFiles) {
    if(!incomingFile.exists()) {
      try {
        FileTreePath incomingPath = createTreePath(incomingFile);
        TreePath commonPath = incomingPath.getCommonPath(savedPath);
        if (commonPath == null) {
          // leave unchanged
          return incomingFile;
        } else {
          // Example: saved /a/b/doc.x, opened /c/doc.x, incoming /a/b/img/p.png. The common prefix
          // is [a, b], so the saved difference is 1 and the incoming difference is 2. The loop
          // below then builds [c, img, p.png], that is /c/img/p.png.
          int differenceInSavedPath = savedPath.getPathCount() - commonPath.getPathCount();
          int differenceInIncomingPath = incomingPath.getPathCount() - commonPath.getPathCount();
          if (differenceInSavedPath == 1 && differenceInIncomingPath > 0) {
            // incoming file shares all the common directories, but the subsequent path is different;
            // rebuild the remainder relative to the opened file's directory
            FileTreePath resolvedPath = openedPath.getParentFilePath();
            for (int i = commonPath.getPathCount(); i < incomingPath.getPathCount(); i++) {
              String childName = (String) incomingPath.getPathComponent(i);
              resolvedPath = resolvedPath.getChildFilePath(childName);
            }
            File resolvedFile = resolvedPath.getFile();
            
            // If specified, verify that the new location exists
            if (onlyReturnExistingFiles) {
              // When the caller wants existing files only and nothing is at the rebuilt location,
              // the original reference is returned instead.
              if (!resolvedFile.exists()) {
                return incomingFile;
              }
            }
            
            return resolvedFile;
          } else {
            return incomingFile;
          }
        }
      } catch (UnrecognizedPathException exc) {
        // An incoming path with no separator candidate is logged and returned unchanged rather
        // than failing the caller.
        ErrorManager.println(exc);
        return incomingFile;
      }
    } else {
      return incomingFile;
    }
  }
}
