package com.t4l.xml;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;

/**
 * For documents that declare the old DTD phrase, this reader escapes markup characters inside
 * double-quoted strings before the parser sees them. Other documents pass through unchanged.
 */
class FilterEmbeddedXMLReader extends Reader {
  final BufferedReader reader;
  StringBuffer replacement = new StringBuffer();
  long charCount;
  static String phraseIndicatingOldXML = "-//Tech4Learning, Inc//DTD DOC 1.0//EN";
  int phraseSearchLimit = 80; // search for phraseIndicatingOldXML in the first
                              // 80 characters
  Boolean filterNecessary = null; // stays null until it is known whether
                              // filtering is needed

  FilterEmbeddedXMLReader(Reader in) {
    // Discards everything before the first '<'. The mark before each single-char read lets reset
    // put that '<' back as the next char. I/O errors here are ignored.
    reader = new BufferedReader(in);
    char ch = '>';
    try {
      while (ch != '<') {
        reader.mark(1);
        int i = reader.read();
        if (i == -1)
          break;
        ch = (char) i;
      }
      // push back the last char read so it is read again.
      reader.reset();
    } catch (Exception e) {}
  }

  @Override
public void close() throws IOException {
    reader.close();
  }

  /** 
   * When the document uses the old DTD, the characters '<', '>', '&', CR and LF
   * inside quoted strings are replaced by backslash-u escape sequences.
   * This code operates at the CHAR level.
   * @see java.io.Reader#read(char[], int, int)
   */
  @Override
public int read(char[] cbuf, int off, int len) throws IOException {
    
    // Escaped text held back from a previous call is served first, at most len chars per call.
    if (replacement.length() > 0) {
      int k = Math.min(len, replacement.length());
      for (int index = 0; index < k; index++) {
        cbuf[off + index] = replacement.charAt(index);
      }
      replacement.delete(0, k);
      return k;
    }    
      // The phrase is looked for only while fewer than 80 chars have been read. Once
      // filterNecessary is set, it never changes.
      boolean searchForPhrase = charCount < phraseSearchLimit;
      int charsRead = reader.read(cbuf, off, len);

      if (charsRead >= 0) {
        charCount += charsRead;
      }

      if (searchForPhrase == false && filterNecessary == null)
        filterNecessary = Boolean.FALSE;

      if (searchForPhrase && filterNecessary == null && charsRead > 0) {
        StringBuffer head = new StringBuffer().append(cbuf, off, charsRead);
        // Peeks ahead by the phrase length so a phrase split across two reads is still found.
        // reset leaves those chars for the next read.
        reader.mark(phraseIndicatingOldXML.length());
        for (int i = 0; i < phraseIndicatingOldXML.length(); i++) {
          int c = reader.read();
          if (c == -1)
            break;
          head.append((char) c);
        }
        reader.reset();
        if (head.indexOf(phraseIndicatingOldXML) != -1)
          filterNecessary = Boolean.TRUE;
      }

      if (!Boolean.TRUE.equals(filterNecessary))
        return charsRead;
    
    
      //returnValue will always be less than (or equal to) charsRead.
      int returnValue = charsRead;
      
      boolean creatingReplacement = false;
      // Once a quote is seen, every char from it to the end of the buffer moves into replacement,
      // and only the chars before the first quote are returned now.
      for (int index = 0; index < charsRead; index++) {
        if (cbuf[index + off] != '"') {
        	if( creatingReplacement ){
        		replacement.append(cbuf[index + off]);
        	}
          continue;
        }
        creatingReplacement = true;
        returnValue = Math.min(returnValue, index);// only chars before the first quote are returned now
        replacement.append('"');

        boolean escapeBackslash = false;
        boolean closingQuoteReached = false;
        char ch;
        while (!closingQuoteReached) {          
          // A quoted string may run past this buffer, in which case the rest comes straight from
          // the reader. Reaching end of input inside quotes throws EOFException.
          if (index + 1 < charsRead) {//next char is still in the buffer
            ch = cbuf[++index + off];
          } else {//read past the buffer from the reader
            int i = reader.read();            
            if (i == -1) {
              throw new EOFException("reader terminated before closing quotation found");
            }      
            ch = (char)i;
            charCount ++;
          }                    

          if (escapeBackslash) {
            escapeBackslash = false;
            replacement.append(ch);
          } else {
            if ((ch == '<' || ch == '>' || ch == '\n' || ch == '\r' || ch == '&')) {
              replacement.append('\\');
              replacement.append('u');
              String s = Integer.toString(ch, 0x10);
              int k = 4 - s.length();
              while (k-- > 0)
                replacement.append('0');
              replacement.append(s);
            } else if (ch == '\\') {
              // The char after a backslash is copied untouched, so \" does not close the string.
              escapeBackslash = true;//the next char is copied as is
              replacement.append(ch);
            } else {//copy any other char
              replacement.append(ch);            
              if (ch == '"') {
                closingQuoteReached = true;
              }
            }
          }
        }
      }
      // When the buffer starts with a quote, nothing is returnable yet. Recursing serves the
      // queued replacement instead of returning 0.
      if( returnValue == 0 && replacement.length() > 0 ){        
        return read(cbuf, off, len );
      }
      else
      {
        return returnValue;
      }                 
  }
}
