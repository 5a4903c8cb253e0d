/*
 * Reads a whole property-list file into memory as text and pulls values out by plain string
 * searching, not XML parsing. getValue walks a colon-separated key path, narrowing the text to a
 * dictionary for each leading key and extracting the element text for the last one.
 */
package com.t4l.registrar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

class PListReader {
    File plist;
    String plistdata;

    /**
     * A read failure is swallowed and leaves plistdata null, so every later lookup returns null.
     */
    public PListReader(File plist) {
        this.plist = plist;
        try {
            readPList();
        } catch (IOException e) {
        }
    }

    private void readPList() throws IOException {
        plistdata = null;
        BufferedReader br = new BufferedReader(new FileReader(plist));

        int i = br.read();
        StringBuffer b = new StringBuffer((int) plist.length());
        while (i != -1) {
            b.append((char) i);
            i = br.read();
        }
        br.close();

        plistdata = b.toString();
    }

    /**
     * index stays 0 while countTokens falls as tokens are consumed, so every token but the last
     * goes to getDict. For "Proxies:HTTPEnable" the text is narrowed at Proxies, and HTTPEnable is
     * then read as an integer.
     */
    public String getValue(String key, String type) {
        StringTokenizer st = new StringTokenizer(key, ":");
        String cur = plistdata;
        int index = 0;
        while (st.hasMoreTokens()) {
            if (index != st.countTokens() - 1)
                cur = getDict(cur, st.nextToken());
            else
                cur = get(cur, st.nextToken(), type);
        }

        return cur;
    }

    /**
     * Cuts from the first occurrence of k up to the first closing tag of type t, then drops
     * everything through the last '>' in that slice, so "HTTPEnable</key><integer>1</integer>"
     * gives "1".
     */
    public String get(String data, String k, String t) {
        if (data == null) {
            return null;
        }

        if (data.indexOf(k) != -1) {//found;
            String bdata = data;
            String lowerHalf = bdata.substring(0, bdata.indexOf(k));
            bdata = bdata.substring(lowerHalf.length());

            String upperHalf = bdata.substring(bdata.indexOf("</" + t + ">"));
            bdata = bdata.substring(0, bdata.length() - upperHalf.length());

            String snippet = bdata.substring(0, bdata.lastIndexOf(">") + 1);

            lowerHalf += snippet;
            bdata = bdata.substring(snippet.length());
            return bdata;
        }

        return null;
    }

    public String getDict(String data, String k) {
        if (data == null) {
            return null;
        }

        if (data.indexOf(k) != -1) {//found;
            String bdata = data;
            String lowerHalf = bdata.substring(0, bdata.indexOf(k));
            bdata = bdata.substring(lowerHalf.length());

            // The slice ends at the first </dict> after k, so it stops at the end of any nested
            // dictionary that comes first.
            String upperHalf = bdata.substring(bdata.indexOf("</dict>"));
            bdata = bdata.substring(0, bdata.length() - upperHalf.length());

            return bdata;
        }

        return null;
    }
}
