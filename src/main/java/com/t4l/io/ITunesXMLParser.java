/*
 * XML parser for the iTunes library that decodes its input as UTF-8. It keeps a shared table of
 * plist tag names and iTunes dictionary keys, with an exact, character-by-character membership
 * test against that table.
 */
package com.t4l.io;

import com.t4l.xml.XMLParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

class ITunesXMLParser extends XMLParser {
    public ITunesXMLParser(InputStream in) throws IOException {
      super(in);
    }

    public ITunesXMLParser(File file) throws IOException {
      super(file);
    }

    /**
     * Decodes as UTF-8; the superclass reader is used only if the runtime reports UTF-8 as
     * unsupported.
     */
    @Override
    protected InputStreamReader getInputStreamReader(InputStream is) {
      try{
      return new InputStreamReader(is,"UTF-8");
      }
      catch(UnsupportedEncodingException e){

        return super.getInputStreamReader(is);
      }
    }

    /**
     * Static and built on first use, then shared by every parser instance.
     */
    private static char[][] supportedArray = (char[][]) null;

    /**
     * Holds 11 plist element names, including the self-closing true/ and false/ forms, and 18
     * iTunes keys, exactly filling the 29 slots. Adding a word means raising the size as well, or
     * the extra store throws ArrayIndexOutOfBoundsException.
     */
    private char[][] getSupportedArray() {
      if (supportedArray != null) {
        return supportedArray;
      }
      int ctr = 0;
      supportedArray = new char[29][];
      // Basic XML Parts
      supportedArray[ctr++] = "key".toCharArray();
      supportedArray[ctr++] = "dict".toCharArray();
      supportedArray[ctr++] = "integer".toCharArray();
      supportedArray[ctr++] = "string".toCharArray();
      supportedArray[ctr++] = "date".toCharArray();
      supportedArray[ctr++] = "data".toCharArray();
      supportedArray[ctr++] = "true".toCharArray();
      supportedArray[ctr++] = "true/".toCharArray();
      supportedArray[ctr++] = "false".toCharArray();
      supportedArray[ctr++] = "false/".toCharArray();
      supportedArray[ctr++] = "array".toCharArray();
      // iTunes XML File Tags
      supportedArray[ctr++] = "iTunes".toCharArray();
      supportedArray[ctr++] = "Application Version".toCharArray();
      supportedArray[ctr++] = "Music Folder".toCharArray();
      supportedArray[ctr++] = "Tracks".toCharArray();
      supportedArray[ctr++] = "Playlists".toCharArray();
      supportedArray[ctr++] = "Name".toCharArray();
      supportedArray[ctr++] = "Playlist Items".toCharArray();
      supportedArray[ctr++] = "Playlist ID".toCharArray();
      supportedArray[ctr++] = "Track ID".toCharArray();
      supportedArray[ctr++] = "Artist".toCharArray();
      supportedArray[ctr++] = "Album".toCharArray();
      supportedArray[ctr++] = "Track Type".toCharArray();
      supportedArray[ctr++] = "Location".toCharArray();
      supportedArray[ctr++] = "Master".toCharArray();
      supportedArray[ctr++] = "Smart Info".toCharArray();
      supportedArray[ctr++] = "Podcasts".toCharArray();
      supportedArray[ctr++] = "Purchased Music".toCharArray();
      supportedArray[ctr++] = "Videos".toCharArray();
      return supportedArray;
    }

    /**
     * Compares lengths first and then characters, so word must hold exactly the tag text with no
     * padding: "dict" matches, "dict " does not. Matching is case-sensitive.
     */
    private boolean inSupportedArray(char[] word) {
      char[][] supported = getSupportedArray();
      for (int i = 0; i < supported.length; i++) {
        if (word.length == supported[i].length) {
          boolean wordMatch = true;
          for (int j = 0; j < supported[i].length; j++) {
            if (word[j] != supported[i][j]) {
              wordMatch = false;
              break;
            }
          }
          if (wordMatch) {
            return true;
          }
        }
      }
      return false;
    }

  }
