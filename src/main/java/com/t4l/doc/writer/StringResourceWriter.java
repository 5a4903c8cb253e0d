/*
 * Gives a fixed string as resource bytes, encoded with the charset it was given or with ISO-8859-1
 * by default; isComparable always reports false.
 */
package com.t4l.doc.writer;

import com.t4l.io.ResourceWriter;

import java.io.IOException;
import java.io.OutputStream;

public class StringResourceWriter implements ResourceWriter {
	
	String string;
	String encoding;
	
	public StringResourceWriter(String string) { this(string,"ISO-8859-1"); }
	public StringResourceWriter(String string,String encoding) { 
		this.string = string; 
		this.encoding = encoding;
	}
	public boolean isComparable() { return false; }
	
	public void outputResource(OutputStream out) throws IOException {
		out.write(string.getBytes(encoding));
	}
}
