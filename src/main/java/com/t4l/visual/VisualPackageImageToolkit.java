/*
 * Turns a saved visual document into a preview image. createImage first reads the input as a
 * zipped package, then rewinds and reads it as plain XML. It builds a root node chosen by the
 * document type, paints that root into an ARGB image, and then deletes the extracted resources
 * that are not audio. Each call replaces the documentRoot field, which getLastDocumentRoot
 * returns. Errors are printed rather than thrown, and writing images is unsupported.
 */
package com.t4l.visual;

import com.t4l.Tech4Learning;
import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageToolkit;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFile;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLZipSaxReader;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

public class VisualPackageImageToolkit extends ImageToolkit{
	
	/**
	 * The parent directory and the name are passed separately to the shared graphic file filter.
	 */
	public static boolean accepts(File file){
		return Tech4Learning.getGraphicFileFilter().accept(file.getParentFile(), file.getName());
	}

	/* (non-Javadoc)
	 * @see com.t4l.image.ImageToolkit#writeImage(java.awt.image.BufferedImage, java.io.OutputStream, java.lang.String, java.util.Map, com.t4l.swing.TaskDescription)
	 */
	@Override
	public void writeImage(BufferedImage image, OutputStream out, String type, Map settings, TaskDescription taskDescription) throws IOException {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.t4l.image.ImageToolkit#createImage(java.io.InputStream, java.lang.String, com.t4l.swing.TaskDescription)
	 */
	@Override
	public Image createImage(InputStream in, String expectedFileType, TaskDescription taskDescription) throws IOException {
		BufferedImage bi = null;
		try{
			// Wrapping the stream gives mark and reset support for the second read attempt.
			if(!(in instanceof BufferedInputStream)){
				in = new BufferedInputStream(in);
			}
			StaxDocumentReader docReader = null;
			// If the zip attempt reads more than 1024 bytes, the mark can be invalidated. The
			// reset then throws, and the raw XML attempt is abandoned.
			in.mark(1024);
			Map<String, URL> resources = null;
			XMLZipSaxReader reader = null;
			try{
				// Try the zipped package format first; any failure leaves docReader null and falls
				// through to the raw XML attempt.
				// The zip reader closes its stream when done, which would make the reset below fail,
				// so it gets a view of the stream whose close() does nothing; the caller closes in.
				reader = new XMLZipSaxReader(new FilterInputStream(in){ public void close(){} }, -1, null, DocumentNodeFactory.ALL_PREVIEW_PNGS, null);
				reader.read();
				docReader = reader.getDocumentReader();
				resources = reader.getResourceMap();
			}catch(Exception e){ /* assume pure xml data */ }
			
			if(docReader == null){//Attempt to read raw xml data.
				try{ in.reset(); docReader = new StaxDocumentReader(in); }
				catch(Exception e){ /* assume that the file couldn't be read. */ }
			}
			
			// Neither format could be parsed, so no image is produced.
			if(docReader == null){
				return null;
			}
			
			String type = docReader.getDocumentType();
			// Cleared first so that a failed parse does not leave the root from an earlier call.
			documentRoot = null;
			DocumentNodeParseContext loadContext = new DocumentNodeParseContext(null, resources);
			// Type names match case-insensitively. An unknown type throws, and the handler below
			// catches it, so the method returns null.
			if(type.equalsIgnoreCase("chapter")){
				documentRoot = new VisualCanvasGroup(docReader, loadContext, null, false, taskDescription);
			}else if(type.equalsIgnoreCase("pixie3")){
				documentRoot = new Pixie3Document(docReader, loadContext, null, false, taskDescription);
			}else if(type.equalsIgnoreCase("canvas")){
				documentRoot = new VisualCanvas(docReader, null, loadContext, false, taskDescription, null);
			}else if(VisualMember.supportsXMLType(type)){
				documentRoot = DocumentNodeFactory.createVisualMember(docReader, loadContext, taskDescription);
			}else{
				throw new RuntimeException("Unsupported object of type: \""+type+"\"");
			}
			
			// For a chapter, only its first canvas is rendered.
			if(documentRoot instanceof VisualCanvasGroup){
				documentRoot = ((VisualCanvasGroup)documentRoot).getCanvas(0);
			}
			// reader is non-null whenever its constructor succeeded, even if the document was then
			// read as raw XML.
			Map<String, URL> resourceMap = reader != null ? reader.getResourceMap() : null;
			if(documentRoot instanceof Paintable){
				Paintable paintable = (Paintable)documentRoot;
				// The image takes the painted document's own width and height.
				bi = ImageUtilities.checkoutImage(paintable.getWidth(), paintable.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
				Graphics2D g2 = bi.createGraphics();
				g2.setRenderingHints(VisualComponent.qualityHints);
				paintable.paint(g2, true);
				g2.dispose();
				
				if(documentRoot instanceof VisualComponent){
					((VisualComponent)documentRoot).cache();
				}
				
				//Delete extracted resources.
				if(resourceMap != null){
					for(String key : resourceMap.keySet()){
						Object url = resourceMap.get(key);
						// Keys starting with audio are kept. Other resources are deleted whether
						// the map holds a File or a URL.
						if(key.toString().startsWith("audio")){
							//Audio resources are left in place
							continue;
						}else{
							if(url instanceof File){
								((File)url).delete();
							}else if(url instanceof URL){
								File file = MiscFile.getFile((URL)url);
								file.delete();
							}
						}
					}
					// Clearing the map keeps later lookups from reaching files that were just
					// deleted.
					resourceMap.clear();
				}
				
			}else{
				// This exception is caught below, so a document that cannot be painted yields
				// null.
				throw new RuntimeException("The document was not a paintable document type: "+ documentRoot.getClass().getName());
			}
		}catch(Exception e){
			// All failures end here, and the method returns whatever image already exists.
			ErrorManager.println(e);
		}
		return bi;
	}
	
	DocumentNode documentRoot;
	/**
	 * Returns the root from the latest createImage call. For a chapter, that root is its first
	 * canvas.
	 */
	@Deprecated
	public DocumentNode getLastDocumentRoot(){
		return documentRoot;
	}

	@Override
	public String[] getReadableFileTypes() {
		return Tech4Learning.GRAPHIC_SUFFIXES;
	}
	
	@Override
	public String[] getWriteableFileTypes(){
		// The list is empty because writeImage always throws.
		return new String[]{};
	}
}
