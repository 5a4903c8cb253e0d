/*
 * XMLParser subclass used for AlbumData.xml that decodes its input stream as UTF-8, falling back
 * to the superclass reader only if that charset is unsupported.
 */
package com.t4l.io;

import com.t4l.xml.XMLParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

class IPhotoXMLParser extends XMLParser {
    public IPhotoXMLParser(InputStream in) throws IOException {
        super(in);
    }
    
    public IPhotoXMLParser(File file) throws IOException {
        super(file);
    }
    
    //AlbumData.xml is read as UTF-8
    protected InputStreamReader getInputStreamReader(InputStream is) {
        try {
            return new InputStreamReader(is, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return super.getInputStreamReader(is);
        }
    }
    
}
