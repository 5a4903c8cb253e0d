/*
 * Zip reader variant that does not build a tag tree. readEntry copies the main document entry to a
 * temp XML file and hands it, with the source file, to a StaxDocumentReader stored in
 * documentReader. Every other entry is handled as in the superclass: macOS metadata is skipped,
 * ignorable entries are filtered, and resources are copied to temp files in resourceMap. Both file
 * constructors pass write=false, and the stream and URL ones leave resolveAgainst null, so
 * resolveFiles never runs for this reader.
 */
package com.t4l.xml;

import com.t4l.Cancellable;
import com.t4l.doc.swing.StringReadingInputStream;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.net.AuthenticatingURL;
import com.t4l.swing.TaskDescription;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;

public class XMLZipSaxReader extends XMLZipReader implements XMLReader.XMLSaxReader {
	public XMLZipSaxReader(File sourceFile, 
												 TaskDescription taskDescription, 
												 String[] ignorableEntries,
												 Cancellable cancellable
											 ) throws IOException {
		super(sourceFile, taskDescription, ignorableEntries, false, cancellable);
	}
	
	public XMLZipSaxReader(File sourceFile, TaskDescription taskDescription, boolean makeIndeterminate, 
		String[] ignorableEntries,
		Cancellable cancellable) throws IOException {
		super(checkFile(sourceFile), taskDescription, ignorableEntries, false, cancellable);

		if (taskDescription != null) taskDescription.setIndeterminate(makeIndeterminate);
	}

	public XMLZipSaxReader(InputStream inputStream, long estimatedSize, TaskDescription taskDescription,
	String[] ignorableEntries, Cancellable cancellable) throws IOException {
		super(inputStream, estimatedSize, taskDescription, ignorableEntries, cancellable);
	}

	public XMLZipSaxReader(URL location, long estimatedSize, TaskDescription taskDescription,
		String[] ignorableEntries, Cancellable cancellable) throws Exception {
		this(new AuthenticatingURL(location), estimatedSize,
					taskDescription,
					ignorableEntries, cancellable );
	}

	public XMLZipSaxReader(AuthenticatingURL location, long estimatedSize, TaskDescription taskDescription,
		String[] ignorableEntries, Cancellable cancellable) throws Exception {
		super( location, estimatedSize, taskDescription, ignorableEntries, cancellable );
	}
	
	protected void readEntry(ZipEntry entry, InputStream zin) throws IOException {
		String resourceName = entry.getName();
	
		if (!foundXMLFileYet && (resourceName.indexOf("document.xml") != -1 || resourceName.indexOf("main.xml") != -1)) {
			try {
				File tmp = FileManager.createTempFile(-1, null, "doc", "xml", true);
				// Only main.xml entries pass through StringReadingInputStream before being
				// written; document.xml is copied from the zip stream directly.
				if (resourceName.indexOf("main.xml") != -1)
					MiscIO.readFileFromInputStream(tmp, new StringReadingInputStream(zin), -1, "xml");
				else
		            MiscIO.readFileFromInputStream(tmp, zin, -1, "xml");
		        
				// The source file goes along with the temp copy, which holds only the XML text.
				documentReader = new StaxDocumentReader(tmp, file);
			    foundXMLFileYet = true;
			} catch (Exception x) {
				// Any failure, including one from StaxDocumentReader, becomes an IOException with
				// only the message, so the cause's type and stack trace are not kept.
				throw new IOException(x.getMessage());
			}
		}
		else if (resourceName.endsWith(".DS_Store") // OS X
			  || resourceName.startsWith("__MACOSX/")) // OS X
		{}
		else {
			boolean shouldUnzip = true;
			if (ignorableEntries != null) {
				String fname = MiscIO.getFileNameWithoutSuffix(resourceName);
				for (int a = 0; a < ignorableEntries.length; a ++) {
					if (ignorableEntries[a] != null
						&& (fname.equals(ignorableEntries[a])
								|| ignorableEntries[0].equals("*")
								|| resourceName.equals(ignorableEntries[a])
						   )
							) 
					{
						shouldUnzip = false;
					}
				}
			}
			// Same naming as the superclass: the last path segment is reduced to spaces, letters,
			// digits and the last dot. A suffix of up to five characters is split off names longer
			// than six.
			if (shouldUnzip) {

				String suffix = "";
				if (resourceName.indexOf("/") != -1)
					resourceName = resourceName.substring(resourceName.lastIndexOf("/") + 1 );
				
				StringBuffer sb = new StringBuffer();
				for (int a = 0; a < resourceName.length(); a ++) {
					char c = resourceName.charAt(a);
					if (c == ' ' || Character.isLetterOrDigit(c) || (c == '.' && a == resourceName.lastIndexOf('.'))) 
					sb.append(c);
				}
				String rootName = sb.toString();
				
				if (rootName.length() > 6 && rootName.lastIndexOf(".") > rootName.length() - 6) {
					suffix = rootName.substring(rootName.lastIndexOf("."));
					rootName = rootName.substring(0, rootName.length() - suffix.length());
				}
				
				File tmp = FileManager.createTempFile(-1, null, rootName, suffix, true);
				try {
					MiscIO.readFileFromInputStream(tmp, zin, -1, suffix);
					// Keyed by the unsanitized last path segment, as in the superclass.
					resourceMap.put( resourceName, tmp.toURI().toURL() );
				} catch (IOException iox) {
          			System.err.println(entry);
							throw iox;
				}
			}
		}
	}
}
