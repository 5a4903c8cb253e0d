package com.t4l.visual;

import com.flagstone.transform.FSBounds;
import com.flagstone.transform.FSDefineBinaryData;
import com.flagstone.transform.FSMovie;
import com.flagstone.transform.FSPlaceObject;
import com.flagstone.transform.FSPlaceObject2;
import com.flagstone.transform.FSShowFrame;
import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.error.ErrorHandler;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swf.SWFRenderer;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class VisualSWFMember extends VisualWebBrowserMember {
	private static final long serialVersionUID = 1L;
	public static final String XML_TYPE = "swf";
	public VisualSWFMember(VisualSWFMember member){
		assign(member);
	}

	public VisualSWFMember(File swf){
		setSourceFile(swf);
	}

	/**
	 * Returns the SWF file used for display.
	 * @return the source file
	 */
	public File getSourceFile(){
		return (File)getValue("src_file");
	}

	static ErrorHandler parsingHandler = new ErrorHandler(){
		public boolean handleThrowable(Object source, Throwable t) {
			ErrorManager.println(t);
			return true;
		}
	};
	
	/**
	 * Sets the resource file to be used for display and builds its preview image.
	 * @param file
	 * @return true if the preview was created
	 */
	protected boolean setSourceFile(File file){
		// The source file is stored before parsing, so it stays set even when the preview fails
		// and false is returned.
		setValue("src_file", file);
		try{
			FSMovie movie = new FSMovie(file.getAbsolutePath(), parsingHandler);
			FSBounds bounds = movie.getFrameSize();
			float width = bounds.getWidth();
			float height = bounds.getHeight();
			// SWF frame sizes are stored in twips, 20 per pixel; 4000x3000 twips becomes 200x150
			// pixels.
			width /= 20;//twips
			height /= 20;//twips
			
			Vector displayList = getDisplayList(movie);
			
			// Rounds to the nearest pixel: 199.5 becomes 200.
			int w = (int)(width+.5f);
			int h = (int)(height+.5f);
			
			AffineTransform transform = new AffineTransform();
			// If either side is under 100 pixels the size is taken as already in pixels; both
			// sides are scaled back up by 20 and drawing is scaled to match, so 80x60 becomes
			// 1600x1200.
			if(w < 100 || h < 100){	// We're dealing with twips!
				w *= 20;
				h *= 20;
				
				transform = new AffineTransform(20,0,0,20,0,0);
			}
			
			BufferedImage preview = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			
			//-- IF the swf defines a raw PNG image, use that image
			ArrayList blobs = movie.getObjectsOfType(87);
			// With exactly two binary data objects (type 87), the second is decoded as a PNG and
			// replaces the rendered preview.
			if(blobs.size() == 2){
				FSDefineBinaryData previewBlob = (FSDefineBinaryData)blobs.get(1); 
				byte[] previewData = previewBlob.getData();
				
				preview = ImageUtilities.createBufferedImage(previewData, "png");
			}else{
				Graphics2D g = preview.createGraphics();
				g.transform(transform);
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				SWFRenderer.render(displayList, new Dimension(w,h), g);
				g.dispose();
			}
			
			//Set the dimensions of this visual as the picture size if not already set.
			if(getValue("bounds") == null){
				// Existing bounds are kept, so a loaded member keeps its saved size.
				setValue("bounds", new Rectangle2D.Float(0,0,w,h));
			}
			
			//-- Set the preview
			setPreview(preview);
			return true;
		}catch(Throwable t){
			t.printStackTrace();
		}
		return false;
	}

	/**
	 * Process the raw data into a usable format
	 */
	public VisualSWFMember(StaxDocumentReader docReader, DocumentNodeParseContext context, Cancellable cancellable) {
		if(cancellable != null && cancellable.isCancelled()){
			throw new UserCancelledException();
		}

		loadKeys(docReader, context);
		loadNoChildren(docReader, context, null);
		String resourceName = (String)getValue("file");
		// "file" only names the resource during load and save; it is cleared so src_file is the
		// only lasting reference.
		setValue("file", null);
		// The resource map must contain the named file; a missing entry passes null to
		// MiscFile.getFile.
		File swf = MiscFile.getFile(context.getResources().get(resourceName));
		setSourceFile(swf);
		if(cancellable != null && cancellable.isCancelled()){
			throw new UserCancelledException();
		}
	}

	public VisualSWFMember(XMLTag tag, Map<String, URL> resources, Cancellable cancellable) {
		if(cancellable != null && cancellable.isCancelled()){
			throw new UserCancelledException();
		}
		
		loadKeys(tag, resources);
		String resourceName = (String)getValue("file");
		setValue("file", null);
		File swf = MiscFile.getFile(resources.get(resourceName));
		setSourceFile(swf);
		if(cancellable != null && cancellable.isCancelled()){
			throw new UserCancelledException();
		}
	}

	/* (non-Javadoc)
	 * @see com.t4l.tree.DocumentNode#cloneNode()
	 */
	@Override
	public DocumentNode cloneNode() {
		return new VisualSWFMember(this);
	}
	/**
	 * Return the actual xml type of this class
	 * @return xml type
	 */
	@Override
	public String getXMLObjectType(){
		return XML_TYPE;
	}

	/**
	 * Registers the SWF file as a resource before writing the XML.
	 */
	@Override
	public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
		String name = getName();
		if(!name.toLowerCase().endsWith(".swf")){
			name = name + ".swf";
		}
		
		String resourceName = rm.addUniqueResource(name, new ResourceWriter(){
			public boolean isComparable(){
				return true;
			}
			public void outputResource(OutputStream out) throws IOException {
				// src_file is read when the resource is written, not when it is registered, so a
				// later setSourceFile changes what is saved.
				File swfFile = (File)VisualSWFMember.this.getValue("src_file");
				MiscIO.writeFileToOutputStream(swfFile, out, false, null);
			}
		});
		// The unique resource name is set only while the superclass writes the XML, then cleared
		// again.
		setValue("file", resourceName);
		
		super.outputXML(writer, rm);
		setValue("file", null);
	}
	
	/**
	 * Registers the SWF file as a resource before writing the XML.
	 */
	@Override
	public void outputXML(PrintStream out, String offset, ResourceManager rm){
		String name = getName();
		if(!name.toLowerCase().endsWith(".swf")){
			name = name + ".swf";
		}
		
		String resourceName = rm.addUniqueResource(name, new ResourceWriter(){
			public boolean isComparable(){
				return true;
			}
			public void outputResource(OutputStream out) throws IOException {
				File swfFile = (File)VisualSWFMember.this.getValue("src_file");
				MiscIO.writeFileToOutputStream(swfFile, out, false, null);
			}
		});
		setValue("file", resourceName);
		
		super.outputXML(out,offset, rm);
		setValue("file", null);
	}

	/**
	 * Builds the player page from the HTML template.
	 */
	@Override
	protected String createHTML() throws Exception{
		File file = (File)getValue("src_file");
		StringBuffer template = MiscIO.readFile(VisualSWFMember.class.getResource("resources/LocalSWFPlayer.html"));
		String html = template.toString();
		// The file URL is used as a regex replacement, so a "$" or "\" in the path would be
		// treated specially.
		html = html.replaceAll("\\{MOVIE\\}", file.toURI().toURL().toString());
		html = html.replaceAll("\\{LOOP\\}", Boolean.toString(isLooping()));
		return html;
	}

	/**
	 * Steps through the frames of the movie looking for a 
	 * stopping point or a place where scenes change
	 * grabs a list of objects up to that point
	 */
	private Vector getDisplayList(FSMovie movie) {
		// Frame 1 is checked first, then frames 6, 11, 16 and so on, until a checked frame comes
		// after at least one place-object command.
		int frameToShow = 1;
		ArrayList list = movie.getObjects();
		// If no such frame is found, every object in the movie is included.
		int frameToShowIndex = list.size()-1;//default to max...
		boolean placedObject = false;
		int frameCounter = 0;
		for(int i=0; i<list.size(); i++){
			Object obj = list.get(i);
			if(obj instanceof FSShowFrame){
				frameCounter++;
				if(frameCounter == frameToShow){
					//Second condition to reject,
					//only accept a later frame if we've got something to show
					//by virtue of a place object command to the flash player.
					if(placedObject){
						frameToShowIndex = i;
						break;
					}
					frameToShow += 5;
				}
			}
			if(obj instanceof FSPlaceObject || obj instanceof FSPlaceObject2){
				placedObject = true;
			}
		}
		Vector displayList = new Vector();
		// The list runs up to and including the chosen ShowFrame.
		displayList.addAll(list.subList(0, frameToShowIndex+1));
		return displayList;
	}
	
	@Override
	public String generateObjectEmbed(String width, String height, boolean allowFullscreen){
		throw new RuntimeException("Unimplemented function");
	}
	
	/**
	 * Draws the Flash overlay only when both the width and height
	 * of the bounds exceed 100.
	 */
	@Override
	protected void paintRightOverlay(Graphics2D g){
		Rectangle2D bounds = getBounds();
		// Too small a member would be mostly covered by the 50x50 overlay, so it is skipped.
		if(bounds.getWidth() > 100 && bounds.getHeight() > 100){
			//Scale the overlay into a 50x50 area in the bottom right corner.
			g.drawImage(
					FLASH_OVERLAY, 
					(int)bounds.getMaxX()-50, 
					(int)bounds.getMaxY()-50, 
					(int)bounds.getMaxX(), 
					(int)bounds.getMaxY(), 
					0, 0, 
					FLASH_OVERLAY.getWidth(), FLASH_OVERLAY.getHeight(), null
			);
		}
	}
	
	@Override
	protected void paintLeftOverlay(Graphics2D g){
	}
}
