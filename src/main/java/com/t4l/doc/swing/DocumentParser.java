/*
 * Turns a file, an input stream or an IOLocation into a DocumentNode tree. Each public parse
 * overload passes its source to parseUsingSaxParser. That method picks a reader from the file
 * suffix, the file size and the kind of source, and hands the reader's result to
 * DocumentNodeFactory. Reader failures other than user cancellation are kept, so a partly parsed
 * tree can still be returned and reported afterwards.
 */
package com.t4l.doc.swing;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileResolver;
import com.t4l.io.UnsupportedFileException;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.MediaServerLocation;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.util.Strings;
import com.t4l.visual.DocumentNodeFactory;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLHTMLSaxReader;
import com.t4l.xml.XMLReader;
import com.t4l.xml.XMLZipSaxReader;

import java.awt.Dimension;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public class DocumentParser
{
	/**
	 * Same as the full overload with shouldFinishMonitor set to true.
	 */
	public final DocumentNode parse(final ApplicationFrame host, File file, final TaskDescription td, boolean revert) throws Exception
	{
		return parse(host, file, td, revert, true);
	}
	public DocumentNode parse(final ApplicationFrame host, File file, final TaskDescription td, boolean revert, boolean shouldFinishMonitor) throws Exception
	{
		if(file == null)
			throw new NullPointerException(Strings.Get("ApplicationFrame.NoFileError"));    

		try
		{
			// The file's URI string becomes the stream name stored in the parse context.
			return parseUsingSaxParser(host, file, null, null, file.toURI().toString(), td, null, revert, shouldFinishMonitor);
		}
		catch(Exception ex)
		{
			// Closes the monitor before rethrowing, so a failed open does not leave it running;
			// this happens only when this call owns finishing it.
			if(td != null && shouldFinishMonitor) td.finish();    
			throw ex;
		}
	}
	public DocumentNode parse(InputStream in, String streamName, Cancellable cancellable) throws Exception
	{
		if(in == null)
			throw new NullPointerException(Strings.Get("ApplicationFrame.NoFileError"));    
		// Stream parsing has no host window, no monitor and no revert, so there is nothing to
		// finish.
		return parseUsingSaxParser(null, null, in, null, streamName, null, cancellable, false, false);
	}
	public DocumentNode parse(ApplicationFrame host, IOLocation location, final TaskDescription td, boolean revert, boolean shouldFinishMonitor) throws Exception
	{
		// location must be non-null, since its name is read here.
		return parseUsingSaxParser(host, null, null, location, location.getName(), td, null, revert, shouldFinishMonitor);
	}
	private DocumentNode parseUsingSaxParser(final ApplicationFrame host, File file, InputStream in, IOLocation location, final String streamName, final TaskDescription td, Cancellable cancellable, boolean revert, boolean shouldFinishMonitor) throws Exception
	{
		StaxDocumentReader docReader = null;
		Exception latentException = null;
		// A FileLocation is unwrapped so that the file-based branches below apply to it.
		if(location instanceof FileLocation)
		{
			file = ((FileLocation) location).getFile();
		}
		Map<String,URL> resources = null;    
		long checksum = -1;

		// A file with the xml suffix is read directly, so resources stays null and checksum stays
		// -1.
		if(file != null && com.t4l.io.MiscIO.getSuffix(file).equals("xml"))
		{
			docReader = new StaxDocumentReader(file);
		}
		else
		{
			XMLReader.XMLSaxReader reader;
			// Files under 18*1024 = 18432 bytes are read without a monitor or cancellable, and any
			// read error propagates instead of being kept.
			if(file != null && file.length() < 18*1024)
			{
				reader = new XMLZipSaxReader(file, null, DocumentNodeFactory.ALL_PREVIEW_PNGS, null);
				checksum = reader.read();
			}
			else
			{
				if(td != null)
				{
					td.setNote(Strings.Get("ApplicationFrame.OpeningDocumentStep1"));
					if(revert) 
						td.setTitle(Strings.Get("ApplicationFrame.RevertingDocumentTitle"));
					else
						td.setTitle(Strings.Get("ApplicationFrame.OpeningDocumentTitle"));
				}

				// Only a MediaServerLocation is opened as a stream here; any other non-file
				// location goes to XMLHTMLSaxReader below.
				if(in == null && location instanceof MediaServerLocation)
				{
					in = location.createInputStream();
				}                

				if(file != null)
				{
					reader = new XMLZipSaxReader(file, td, null, cancellable);
				}
				else if(in != null)
				{
					reader = new XMLZipSaxReader(in, -1, td, null, cancellable);
				}
				else
				{
					reader = new XMLHTMLSaxReader(location, td, null, cancellable);
				}
				try
				{
					checksum = reader.read();
				}
				catch(UserCancelledException ex)
				{
					// Rethrown so that cancelling is not treated as a damaged file.
					throw ex;                
				}
				catch(Exception ex)
				{
					// keep whatever could be parsed; the user is told about the damage afterwards
					latentException = ex;
					if(file != null && reader != null)
					{
						System.err.println("The following error occurred while parsing \""+file.getName()+"\", but I continued as best I could. Tree exists = "+(reader.getDocumentReader() != null));
					}
					else
					{
						System.err.println("The following error occurred, but I continued as best I could.");
					}
					ErrorManager.println(ex);
				}
			}
			// After a kept failure, the document reader may still hold a partial tree, which is
			// built below.
			docReader = reader.getDocumentReader();

			resources = reader.getResourceMap();
		}
		// Without a document reader there is nothing to build; the exception names the file or the
		// location when one is known.
		if(docReader == null)
		{
			if(file != null)
				throw new UnsupportedFileException(Strings.Get("IO.UnsupportedFileError", file.getName()), file.getAbsolutePath());
			if(location != null)
				throw new UnsupportedFileException(Strings.Get("IO.UnsupportedFileError", location.getName()), location.getPath());
			throw new UnsupportedFileException();
		}

		DocumentNodeParseContext loadContext = new DocumentNodeParseContext(streamName, resources);

		if(td != null) 
		{
			td.setNote(Strings.Get("ApplicationFrame.OpeningDocumentStep2"));
			td.setIndeterminate(false);
			long d = docReader.getSize();
			// The progress range runs from 0 to the document reader's reported size.
			td.setProgress(0, (int)d);
		}
		if(td != null) td.setAlwaysIncreasing(true);

		DocumentNode documentRoot = DocumentNodeFactory.createDocumentNode(docReader, loadContext, td, new Dimension(76, 57), DocumentNode.class);
		// checksum is -1 when the xml branch was taken, because no SAX reader ran.
		documentRoot.setTransientValue("checksum", new Long(checksum));

		String savedFileString = (String)documentRoot.getValue("save_path");
		// When the tree records the path it was saved under, its file references are resolved
		// against that path and the current file; an unrecognized path is only logged.
		if(file != null && savedFileString != null)
		{
			File savedFile = new File(savedFileString);
			try
			{
				FileResolver resolver = new FileResolver(file, savedFile);
				documentRoot.resolveFiles(resolver);                
			}
			catch(FileResolver.UnrecognizedPathException ex)
			{
				ErrorManager.println(ex);
			}
		}
		if(latentException != null)
		{
			final File theFile = file;
			Runnable showError = new Runnable()
			{
				public void run()
				{
					com.t4l.swing.MessageDialog.showErrorDialog(host, Strings.Get("ApplicationFrame.DamagedFileMessage1")+(theFile != null ? theFile.getName() : streamName)+Strings.Get("ApplicationFrame.DamagedFileMessage2"));
				}
			};
			// The damage dialog appears only when a monitor exists and is unfinished; otherwise
			// the error is only logged and the partial tree is still returned.
			if(td != null && !td.isFinished())
			{
				td.cancel();
				showError.run();
			}
		}
		else
		{
			if(td != null && shouldFinishMonitor) 
				td.finish();
		}

		return documentRoot;
	}
	/**
	 * Always true.
	 */
	public boolean isResolvingFiles()
	{
		return true;
	}
}
