/*
 * Stores string key/value pairs in a Hashtable and reads or writes them as line-based XML-like
 * text. Reading scans one line at a time, remembers the text between <key> and </key>, and stores
 * the text between the next <string> and </string> under that key. Writing puts each pair in the
 * same form inside a <vbd> root, so written output can be parsed back, apart from pairs with empty
 * values.
 */
package com.obberex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/** This is an object representing a very simple XML document.
 *
 */
public class XMLDoc {
    
    /**
     * The table is kept by reference, so changes made through getHashtable() and changes to the
     * caller's table are the same changes.
     */
    public XMLDoc(Hashtable table) {
        this.t = table;
    }
    
    public Hashtable getHashtable() { return t; }
    
    protected Hashtable t;
    
    
    /** This reads the XML document from an input stream. */
    public XMLDoc(InputStream in) throws IOException {
        // Both this reader and write() use the platform default charset.
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String s = br.readLine();
        String key = null;
        String val = null;
        t = new Hashtable();
        while(s!=null) {
            
            // Each tag must open and close on the same line. A <key> with no </key> on its line
            // makes substring throw StringIndexOutOfBoundsException.
            if(s.indexOf("<key>")!=-1) {
                s = s.substring(s.indexOf("<key>")+"<key>".length());
                s = s.substring(0,s.indexOf("</key>"));
                key = s;
            }
            
            if(s.indexOf("<string>")!=-1) {
                s = s.substring(s.indexOf("<string>")+"<string>".length());
                s = s.substring(0,s.indexOf("</string>"));
                val = s;
                // The value goes under the most recent key, and a repeated key overwrites the
                // earlier value. A <string> before any <key> makes Hashtable.put throw
                // NullPointerException because the key is null.
                t.put(key,val);
            }
            
            s = br.readLine();
        }
    }
    
    public void write(OutputStream out) throws IOException {
        write(out,"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        write(out,"<vbd>\n");
        Enumeration e = t.keys();
        while(e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String val = t.get(key).toString();
            if(val==null) continue;
            // Empty values are not written, so they are missing when the output is read back.
            if(val.length()<=0) continue;
            write(out,"  <key>"+key+"</key>\n"+"<string>"+val+"</string>\n");
        }
        write(out,"</vbd>\n");
    }
    
    protected void write(OutputStream out,String s) throws IOException {
        out.write(s.getBytes());
    }
}
