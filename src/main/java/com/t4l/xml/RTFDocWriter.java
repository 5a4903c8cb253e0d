/*
 * Produces the document's bytes once, in the constructor, and keeps them with a name that tells
 * which format succeeded, text.rtf or text.txt. Callers should use getName together with the bytes
 * rather than assume RTF. outputResource writes the same array on every call and leaves the stream
 * open.
 */
package com.t4l.xml;

import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.io.ResourceWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;

class RTFDocWriter implements ResourceWriter
{
	byte[] data;
	String name;
	
	// Writes doc as RTF; on failure falls back to unstyled RTF, then plain text,
	// then an error message.
	public RTFDocWriter(Document doc)
	{			
		int size = doc.getLength() ;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			MiscAWT.getRTFEditorKit().write(out, doc, 0, size);			
			out.close();
			data = out.toByteArray();
			name = "text.rtf";
		}
		catch(Throwable t)
		{
			ErrorManager.println(t);
			try
			{
				// reset throws away any partial output from the failed attempt, so each fallback
				// starts from an empty buffer.
				out.reset();
				DefaultStyledDocument doc2 = new DefaultStyledDocument();
				// The copy holds the same text under one empty attribute set, so no styling from
				// the source document is written.
				doc2.insertString(0, doc.getText(0, size), new SimpleAttributeSet());		
				out.reset();
				MiscAWT.getRTFEditorKit().write(out, doc2, 0, size);
				out.close();
				data = out.toByteArray();
				name = "text.rtf";
			}
			catch(Throwable t2)
			{
				ErrorManager.println(t2);
				try
				{
					out.reset();
					String s = doc.getText(0, size);
					// getBytes uses the platform default charset, so the saved text's encoding
					// depends on the machine.
					out.write(s.getBytes());
					out.close();
					data = out.toByteArray();
					name = "text.txt";
				}
				catch(Throwable t3)		
				{
					ErrorManager.println(t3);
					try
					{
						out.reset();
						// Last resort: the saved data is this fixed message in place of the
						// document's text.
						String s = "An error occurred while saving.";
						out.write(s.getBytes());
						out.close();
						data = out.toByteArray();
						name = "text.txt";
					}
					catch(Throwable t4)
					{
						ErrorManager.println(t4);
						throw new RuntimeException("An error occurred while saving text.");						
					}
				}
			}				
		}
	}		
	
	public void outputResource(OutputStream out) throws IOException{
		out.write(data);
	}
	
	public String getName(){
		return name;
	}
	
	public boolean isComparable(){
		return true;
	}
}
