/*
 * Turns a Swing HTML document into bytes once, in the constructor, through the shared HTML editor
 * kit, and then serves them as a resource named text.html. If writing fails, the error is logged
 * and a RuntimeException is thrown, so no writer exists without data.
 */
package com.t4l.xml;

import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.io.ResourceWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.text.html.HTMLDocument;

class HTMLDocWriter implements ResourceWriter{
	byte[] data;
	String name;
	
	public HTMLDocWriter(HTMLDocument doc)
	{			
		int size = doc.getLength() ;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			MiscAWT.getHTMLEditorKit().write(out, doc, 0, size);			
			out.close();
			data = out.toByteArray();
			name = "text.html";
		}
		catch(Throwable t)
		{
			ErrorManager.println(t);
			throw new RuntimeException("An error occurred while saving text.");		
		}				
	}
	
	public void outputResource(OutputStream out) throws IOException{
		// Writes the same array on every call and leaves the stream open.
		out.write(data);
		
	}
	
	public String getName(){
		return name;
	}
	
	public boolean isComparable(){
		return true;
	}
	
}
