package com.t4l.qt.io;

/**
 * a "text" entry for a user data list
 *
 */
 class TextEntry {
     /**
      * The language code is stored as given, with no range check, alongside the raw text bytes.
      */
     int language;
     byte[] data;
     public TextEntry(int language, byte[] data) {
         this.language = language;
         this.data = data;
     }
 }
