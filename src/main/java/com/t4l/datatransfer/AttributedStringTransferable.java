/*
 * Puts styled text on the clipboard as RTF. The constructor turns the AttributedString into a
 * Swing document. getTransferData strips non-Color paints, hyperlinks and non-Boolean underline
 * values, writes the document with an RTF editor kit and returns the bytes as a stream. The static
 * block builds the advertised flavor list and a wider one used for support checks.
 */
package com.t4l.datatransfer;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;

import java.awt.Color;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.AttributedString;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.rtf.RTFEditorKit;

/** This class allows for a generic system of transferring a piece of text in the
 * clipboard which the client can then manipulate in various ways */
public class AttributedStringTransferable implements Transferable, ClipboardOwner {
		/**
		 * Advertised by getTransferDataFlavors; allFlavors is this list plus, on a Mac, the
		 * MacRTFFlavor2 entry, and is what isFlavorSupported consults.
		 */
		static Vector<DataFlavor> flavors = new Vector<DataFlavor>();
		static Vector<DataFlavor> allFlavors = new Vector<DataFlavor>();
		static DataFlavor MacRTFFlavor1 = null;
		static DataFlavor MacRTFFlavor2 = null;
		static DataFlavor RTFFlavor1 = null;
		static DataFlavor RTFFlavor2 = null;

		static {
			// Both RTF flavors use the default InputStream representation class, matching the
			// ByteArrayInputStream that getTransferData returns.
			if(MacRTFFlavor1 == null){
				RTFFlavor1 = new DataFlavor("text/rtf","Text Format");
				flavors.add(RTFFlavor1);								

				RTFFlavor2 = new DataFlavor("application/rtf","Text Format");
				flavors.add(RTFFlavor2);
				
				if(OSTricks.usingMac){
					if(MacRTFFlavor2 != null) flavors.add(MacRTFFlavor2);
				}
			}else{
				flavors.add(MacRTFFlavor1);				
			}
			allFlavors.addAll(flavors);
			if(OSTricks.usingMac){
				allFlavors.add(MacRTFFlavor2);
			}			
		}

	Document doc;

	/** Create a transferable object upon a formatted text document (should be paragraph or such) that can place
	 * the text on the clipboard as RTF */
	public AttributedStringTransferable(final AttributedString text) {		
		this.doc = new Paragraph(text).createDocument(false);			
	}
		
	//Returns a copy of the document without non-color paints and hyperlinks
	private synchronized DefaultStyledDocument stripFancyPaints(DefaultStyledDocument document){		
		document = MiscAWT.clone(document);
		Element root = document.getDefaultRootElement();
		
		for(int i = 0; i < root.getElementCount(); ++i){
			Element paragraph = root.getElement(i);
			for(int j = 0; j < paragraph.getElementCount(); ++j){
				Element e = paragraph.getElement(j);
				AttributeSet attributes = e.getAttributes();
				AttributeSet original = attributes; 
				
				//Strip fancy paints/fancy strokes/etc				
				if(attributes.isDefined(StyleConstants.Foreground)){
					Object obj = attributes.getAttribute(StyleConstants.Foreground);
					// Any non-Color value is removed, leaving the run with the default color.
					if (!(obj instanceof Color)){
						MutableAttributeSet m = new SimpleAttributeSet();
						m.addAttributes(attributes);
						m.removeAttribute(StyleConstants.Foreground);									
						attributes = m;
					}
				}
				if(attributes.isDefined(StyleConstants.Background)){
					Object obj = attributes.getAttribute(StyleConstants.Background);
					if (!(obj instanceof Color)){
						MutableAttributeSet m = new SimpleAttributeSet();
						m.addAttributes(attributes);
						m.removeAttribute(StyleConstants.Background);									
						attributes = m;
					}
				}
				// Links are removed whatever their value.
				if(attributes.isDefined(BasicElement.Hyperlink)){
					attributes.getAttribute(BasicElement.Hyperlink);
					MutableAttributeSet m = new SimpleAttributeSet();
					m.addAttributes(attributes);
					m.removeAttribute(BasicElement.Hyperlink);			
					attributes = m;
				}
				if(attributes.isDefined(BasicElement.Underline)){
					Object obj = attributes.getAttribute(BasicElement.Underline);
					// A non-Boolean underline value is replaced with Boolean.TRUE, so the run
					// stays underlined.
					if (!(obj instanceof Boolean)){
						MutableAttributeSet m = new SimpleAttributeSet();
						m.addAttributes(attributes);
						m.removeAttribute(BasicElement.Hyperlink);
						m.addAttribute(BasicElement.Underline, Boolean.TRUE);
						attributes = m;
					}
				}
					
				// Replace mode (true) swaps the run's attributes wholesale rather than merging;
				// for a run from offset 5 to 12 the length passed is 7.
				if(attributes != original) document.setCharacterAttributes(e.getStartOffset(),e.getEndOffset() - e.getStartOffset(),attributes,true);
			}
		}
		return document;
	}
	
	/** Provide the transferred text as RTF */
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {		
		// A null flavor yields null rather than an exception.
		if (flavor == null) {			
			return null;
		}
		
		// Any flavor other than the three RTF fields throws UnsupportedFlavorException; all
		// accepted flavors get the same RTF bytes.
		if ((!flavor.equals(RTFFlavor1))&&
			(!flavor.equals(RTFFlavor2))&&
			(!flavor.equals(MacRTFFlavor1))){
				throw new UnsupportedFlavorException(flavor);
			}

		ByteArrayOutputStream os = new ByteArrayOutputStream();				
		RTFEditorKit kit = MiscAWT.getRTFEditorKit();						
		try {
			// The stripped result replaces doc, so later requests write the already stripped
			// document.
			if(doc instanceof DefaultStyledDocument) doc = stripFancyPaints((DefaultStyledDocument)doc);
			
			kit.write(os,doc,0,doc.getLength());
		} catch (BadLocationException e) {
			// A bad offset is logged and rethrown unchecked, since this method only declares
			// UnsupportedFlavorException and IOException.
			ErrorManager.println(e);
			throw new RuntimeException(e.getLocalizedMessage());
		}
		try {
			os.close();
		} catch (Exception e) {
			ErrorManager.println(e);				
			return null;
		}
		return new ByteArrayInputStream(os.toByteArray());
	}

	/** Describe the data flavors */
	public DataFlavor[] getTransferDataFlavors() {
		return flavors.toArray(new DataFlavor[flavors.size()]);
	}

	/** Determine if a flavor is supported */
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return isFlavorSupported(flavor);
	}

	/** Determine if a flavor is supported */
	static public boolean isFlavorSupported(DataFlavor flavor){
		return allFlavors.contains(flavor);
	}

	/**
	 * Nothing to release when another owner takes the clipboard; the bytes are rebuilt on each
	 * request.
	 */
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}	
}
