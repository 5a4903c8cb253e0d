package com.t4l.xml;

import com.t4l.UserCancelledException;
import com.t4l.doc.MetaInfo;
import com.t4l.error.ErrorManager;
import com.t4l.export.AbstractExportWriter;
import com.t4l.export.Exportable;
import com.t4l.export.ExportableFilter;
import com.t4l.export.FolderWriterDestination;
import com.t4l.export.LocationFolderWriterDestination;
import com.t4l.export.html.HTMLFlattenedSlideshowWriter;
import com.t4l.export.html.HTMLWriter;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.xml.meta.MetaResourceWriter;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * Writes a document as an HTML export together with its XML document and
 * meta files in the "document" folder of the destination.
 */
public class XMLHTMLSaxWriter extends AbstractExportWriter {
	protected static final String DOCUMENT_DIR = "document/";
	public static final String DOCUMENT_FILEMAP = DOCUMENT_DIR + "site_files.map";
	private HTMLWriter htmlWriter;
	private LocationFolderWriterDestination destination;
	private XMLSaxSerializable xmlSerializable;
	private MetaInfo.EmbeddedPreviews embeddedPreview;
	private boolean preexisting = false;

	// an overload of the other constructor
	public XMLHTMLSaxWriter( LocationFolderWriterDestination destination, XMLSaxSerializable xmlSerializable, VisualCanvasSlideShowSettings settings,
			MetaInfo.EmbeddedPreviews embeddedPreview ) throws IOException
	{
		this( null, destination, xmlSerializable, settings, embeddedPreview, null );
	}

	/**
	 * If htmlWriterClass is null, or a reflective construction fails, a plain HTMLWriter is used
	 * instead. The chosen class must have a public (FolderWriterDestination,
	 * VisualCanvasSlideShowSettings) constructor.
	 */
	public XMLHTMLSaxWriter( Class<? extends HTMLWriter> htmlWriterClass, LocationFolderWriterDestination destination,
			XMLSaxSerializable xmlSerializable, VisualCanvasSlideShowSettings settings, MetaInfo.EmbeddedPreviews embeddedPreview, ExportableFilter filter ) throws IOException 
	{
		if( htmlWriterClass != null )
		{
			if( htmlWriterClass == HTMLFlattenedSlideshowWriter.class ) 
			{
				// create the slideshow widget,
				this.htmlWriter = new HTMLFlattenedSlideshowWriter( destination, filter, settings );
			} // end if()
			else 
			{
				// TODO: switch to use XMLSaxSerializable and use reflection to allow
				// XMLWriter
				// subclasses to write their own wrappers.
				try{
					// The flattened slideshow writer is handled above because its constructor also
					// needs a filter.
					Constructor<? extends HTMLWriter> constructor = htmlWriterClass.getConstructor( FolderWriterDestination.class, VisualCanvasSlideShowSettings.class );		
					htmlWriter = constructor.newInstance( destination, settings );
				} catch(NoSuchMethodException nsme){
					ErrorManager.println( nsme );
					 htmlWriter = new HTMLWriter( destination, settings );
				} catch( InstantiationException e ) {
					ErrorManager.println( e );
					htmlWriter = new HTMLWriter( destination, settings );
				} catch( IllegalAccessException e ) {
					ErrorManager.println( e );
					htmlWriter = new HTMLWriter( destination, settings );
				} catch( IllegalArgumentException e ) {
					ErrorManager.println( e );
					htmlWriter = new HTMLWriter( destination, settings );
				} catch( InvocationTargetException e ) {
					ErrorManager.println( e );
					htmlWriter = new HTMLWriter( destination, settings );
				}

			} // end if/else()
		} // end if()
		else
			htmlWriter = new HTMLWriter( destination, settings );

		// tell the htmlWriter not to open and close itself, and to not start its
		// save activity
		htmlWriter.setOpenAndCloseSession( false );

		// This writer opens and closes the destination itself in write().
		this.destination = destination;
		this.xmlSerializable = xmlSerializable;
		this.embeddedPreview = embeddedPreview;
		// hand the html writer to the resource manager
		{
		  ( (XMLHTMLSaxResourceManager)rm).setHTMLWriter( htmlWriter );
		}
	}


	/**
	 * Writes meta.xml and document.xml under document/ and updates the file map. Returns false on
	 * any error or cancellation; a cancellation after a successful flush is thrown instead.
	 */
	private boolean writeXML( TaskDescription desc ) throws IOException
	{
		// make sure "document" resources dir exists
		destination.mkdir( XMLHTMLSaxWriter.DOCUMENT_DIR.substring( 0,
				XMLHTMLSaxWriter.DOCUMENT_DIR.length() - 1 ) );

		// read old document files, so we know which files to write and which ones
		// need to be deleted
		readOldFiles( destination, XMLHTMLSaxWriter.DOCUMENT_FILEMAP );

		try {
			Lock documentLock = null;
			Object heart = xmlSerializable;
			if( xmlSerializable instanceof XMLSaxDocumentWrapper )
				heart = ( (XMLSaxDocumentWrapper) xmlSerializable).obj;
			if( heart instanceof DocumentNode ) {
				DocumentNode document = (DocumentNode) heart;
				// The document lock is passed to the resource writer so the tree is serialized
				// under the document's lock.
				documentLock = document.getDocument().getDocumentLock();

				// Write the meta.xml file.

				MetaInfo metaInfo = new MetaInfo( document, embeddedPreview, destination.getRoot().getPath() + "document.xml" );
				rm.addUniqueResource( "meta.xml",
						new MetaResourceWriter( metaInfo, rm ), 4 );
			}

			rm.addUniqueResource( "document.xml", new XMLSaxResourceWriter(
					xmlSerializable, rm, documentLock, false ),
					4 );

			// Writes resources that are new or changed since the last file map.
			flushResources();
			// write out our List Of Known Files (so we have it)
			writeWrittenFiles( destination, XMLHTMLSaxWriter.DOCUMENT_FILEMAP );
		} catch( UserCancelledException uce ) {
			return false;
		} catch( IOException ioe ) {
			ioe.printStackTrace();
			return false;
		} catch( Exception e ) {
			e.printStackTrace();
			return false;
		}
		desc.checkCancellation();
		return true;
	}

	/**
	 * Writes the HTML export and then the XML document into the destination.
	 * On failure a new destination is deleted, or the save session of an
	 * existing cloud project is cancelled.
	 */
	public boolean write( VisualCanvas background, VisualCanvas foreground, Exportable[] objects, TaskDescription description ) throws Exception
	{
		this.taskDescription = description;
		boolean okhtml = false;
		
		// Checked before open(), because open may create the root. On failure, a folder that
		// already existed is kept and one created by this save is deleted.
		preexisting = destination.getRoot().exists();

		destination.open();

		okhtml = htmlWriter.write( background, foreground, objects, description );

		// The XML is written only after the HTML export succeeds.
		if( okhtml )
			okhtml = this.writeXML( description );

		if( !okhtml ) {
			if( preexisting ) { // we cancelled out, so kill the session we created
				if( destination != null ) {
					// On failure in a folder that already existed, only a cloud project location
					// has its save session cancelled. Other locations are left as they are and not
					// closed.
					if( destination.getRoot() instanceof K12ShareProjectLocation ) {
						K12ShareProjectLocation loc = (K12ShareProjectLocation) destination.getRoot();
						loc.getConnection().cancelSaveSession( loc.getProject() );
					} // end if project location()
				} // end if destination()
			} else {
				if( destination != null ) {
					destination.delete( null );
				}
			}

		} else {
			destination.close();
		} // end if/else()

		return okhtml;
	} // end write()

	public boolean isWriting() {
		return destination.isInitialized();
	} // end isWriting()

	protected void flushResources() throws Exception
	{
		Map<String, ResourceWriter> resourceTable = ((XMLHTMLSaxResourceManager) rm).getResourceTable();
		
		flushResourcesToFiles( resourceTable, taskDescription, destination, previousFiles, writtenFiles );
	}

	public URL getIndexURL() {
		return destination.getIndexURL();
	}
	
	/**
	 * Derived classes can use this to create a specialized resource manager.
	 */
	protected ResourceManager createResourceManager(){
		// The "*" filter sends every resource into document/.
		XMLHTMLSaxResourceManager rm = new XMLHTMLSaxResourceManager();
		rm.addTypeFilter( "*", XMLHTMLSaxWriter.DOCUMENT_DIR );
		return rm;
	}
}
