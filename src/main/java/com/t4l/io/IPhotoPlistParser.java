/*
 * Decides, for the base PlistParser's supportsKey, which keys of an iPhoto library plist are
 * accepted. A key is accepted when it exactly matches one of a fixed list of names or passes the
 * digit check that follows, and rejected otherwise.
 */
package com.t4l.io;

import com.t4l.xml.PlistParser;

/**
 * Plist parser that only accepts the keys needed to read an iPhoto library.
 */
class IPhotoPlistParser extends PlistParser {
  
  @Override
  protected boolean supportsKey(String str) {
    char[] key = str.toCharArray();
    char[][] array = getSupportedArray();
    for (int i = 0; i < array.length; i++) {
      // Lengths are compared first so the char loop never indexes past the shorter array. Matching
      // is exact and case-sensitive.
      if (key.length != array[i].length) {
        continue;
      } 
      boolean equal = true;
      for (int j = 0; j < array[i].length; j++) {
        if (key[j] != array[i][j]) {
          equal = false;
          break;
        }
      }
      if (equal) {
        return true;
      }
    }
    for (int i = 0; i < key.length; i++) {
      boolean isNumber = true;
      if (!Character.isDigit(key[i])) {
        isNumber = false;
        break;
      }
      if (isNumber) {
        return true;
      }
    }
    return false;
  }
    
  /**
   * Static cache built on the first supportsKey call and shared by every instance. The array is
   * sized for exactly the 13 names filled in below.
   */
  private static char[][] supportedArray = null;
  private char[][] getSupportedArray() {
    if (supportedArray != null) {
      return supportedArray;
    }
    int ctr = 0;
    supportedArray = new char[13][];
    supportedArray[ctr++] = "iPhoto".toCharArray();
    supportedArray[ctr++] = "Application Version".toCharArray();
    supportedArray[ctr++] = "Archive Path".toCharArray();
    supportedArray[ctr++] = "List of Albums".toCharArray();
    supportedArray[ctr++] = "AlbumName".toCharArray();
    supportedArray[ctr++] = "Album Type".toCharArray();
    supportedArray[ctr++] = "KeyList".toCharArray();
    supportedArray[ctr++] = "Master Image List".toCharArray();
    supportedArray[ctr++] = "Caption".toCharArray();
    supportedArray[ctr++] = "Comment".toCharArray();
    supportedArray[ctr++] = "ImagePath".toCharArray();
    supportedArray[ctr++] = "ThumbPath".toCharArray();
    supportedArray[ctr++] = "Master".toCharArray();
    return supportedArray;
  }
}
