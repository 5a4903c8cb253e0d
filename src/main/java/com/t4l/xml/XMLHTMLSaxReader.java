/*
 * Loads a document folder listed by its site_files.map under document/. The entry whose path
 * contains document.xml becomes the StAX document reader. Every other listed entry, apart from
 * macOS metadata and ignorable entries, is copied to a temp file, checked against its recorded CRC
 * and mapped to that file's URL in resourceMap. read returns the total bytes copied and stops with
 * UserCancelledException between entries when either cancel source is set.
 */
package com.t4l.xml;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.export.AbstractExportWriter;
import com.t4l.export.LocationFolderWriterDestination;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.location.IOLocation;
import com.t4l.swing.TaskDescription;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

public class XMLHTMLSaxReader extends XMLReader implements XMLReader.XMLSaxReader 
{

	private LocationFolderWriterDestination source;

	public XMLHTMLSaxReader( IOLocation location, TaskDescription taskDescription, String[] ignorableEntries, Cancellable cancellable ) throws Exception {
		super(taskDescription, cancellable, ignorableEntries);
		source = new LocationFolderWriterDestination(location);
	}
	
	@Override
	public long read() throws IOException
	{		
		long size = 0;
		Hashtable<String, Long> ourFiles = new Hashtable<String, Long>();
		// Fills ourFiles with each listed path and the CRC value that processResource later
		// compares against.
		AbstractExportWriter.readOldFiles( source, XMLHTMLSaxWriter.DOCUMENT_FILEMAP, ourFiles );
		for( String entry : ourFiles.keySet() )
		{
			if( ( cancellable != null && cancellable.isCancelled() ) || 
					taskDescription != null && taskDescription.isCancelled() )
			{
				throw new UserCancelledException();
			}
			
			if( entry.indexOf( "document.xml" ) != -1 ){
				Reader entryReader = source.getReader( entry );
				try {
					documentReader = new StaxDocumentReader( entryReader );
				} catch( XMLStreamException e ) {
					// The reader is closed only on failure; on success the StaxDocumentReader
					// keeps reading from it.
					entryReader.close();
					throw new IOException( e );
				}
			}
			// ignore macOS metadata files
			else if(!entry.endsWith(".DS_Store") && !entry.endsWith("__MACOSX/"))
			{	
				// check our exclude filters
				size += processResource( entry, ourFiles );	
			}
		}

		return size;
	}
	
	protected long processResource( String path, Map<String, Long> ourFiles ) throws IOException
	{
		long size = 0;
		boolean rollThatBeautifulBeanFootage = true;
		
		String entryName = MiscIO.getFileNameWithoutSuffix( path );

		// An entry is skipped when its name from getFileNameWithoutSuffix or its full path equals
		// an ignorable entry, or when the first ignorable entry is "*".
		for( int i = 0; i < ignorableEntries.length; i++ ) {
			if( ignorableEntries[i] != null
					&&  ( entryName.equals( ignorableEntries[i] )
					// temp hack
					|| ignorableEntries[0].equals( "*" )
					// temp hack
					|| path.equals( ignorableEntries[i] ) ) )
				rollThatBeautifulBeanFootage = false;
		}

		if( rollThatBeautifulBeanFootage )
		{  
			String fileName = MiscIO.getFileNameWithoutSuffix( path );
			String suffix = "";
			// The suffix keeps its dot, so a.png gives ".png"; a dot at index 0 yields no suffix.
			if( path.lastIndexOf( "." ) > 0 )
				suffix = path.substring( path.lastIndexOf( "." ), path.length() );
			
			File f = FileManager.createTempFile( -1, null, fileName, suffix, true );
			
			try {
				InputStream fis = source.getChildLocation( path ).createInputStream();
				MiscIO.readFileFromInputStream( f, fis, -1, suffix );
				size += f.length();
				
				long crc = MiscIO.getCRC( f );
                long oldCRC = ourFiles.get(path).longValue();
                if (crc != oldCRC) {
					throw new IOException( "The file download failed verification" );
				}
				
				resourceMap.put( path, f.toURI().toURL() );
			} catch( IOException e ) {
				throw e;
			}

		}

		return size;
	}
}
