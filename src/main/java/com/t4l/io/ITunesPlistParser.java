/*
 * PlistParser subclass that filters keys for an iTunes library plist: supportsKey accepts a key
 * only when it exactly matches one of a fixed list of names or begins with a digit.
 */
package com.t4l.io;

import com.t4l.xml.PlistParser;

class ITunesPlistParser extends PlistParser {
    /**
     * Compares lengths first and then each character, so matching is exact and case-sensitive; an
     * empty key matches nothing and returns false.
     */
    protected boolean supportsKey(String key) {
        char[] keyChars = key.toCharArray();
        char[][] supported = getSupportedArray();
        for (int j=0; j<supported.length; j++) {
            if (keyChars.length == supported[j].length) {
                boolean wordMatch = true;
                for (int k = 0; k<supported[j].length; k++) { 
                    if (keyChars[k] != supported[j][k]) {
                        wordMatch = false;
                        break;
                    }
                }
                if (wordMatch)
                    return true;
            }
        }
        // Only the first character decides: a digit returns true at once and anything else breaks
        // out, so "42" and "4x" are accepted but "x4" is not.
        for (int i = 0; i<keyChars.length; i++) {
            boolean isNumber = true;
            if (!Character.isDigit(keyChars[i])) {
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
     * Built lazily on first use and shared by all instances; the 18 slots are filled exactly by
     * the names below.
     */
    private static char[][] supportedArray = null;
    private char[][] getSupportedArray() {
        if (supportedArray != null)
            return supportedArray;
        
        int ctr=0;
        // The size must equal the number of names added, since one more name without raising it
        // throws ArrayIndexOutOfBoundsException.
        supportedArray = new char[18][];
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

    
}
