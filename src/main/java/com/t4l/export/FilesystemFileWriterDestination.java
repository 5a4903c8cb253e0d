/*
 * Asks the user for a PDF save location, prepares an empty file there, then hands out append
 * streams, a reader and a URL for it. On cancel the constructor throws UserCancelledException.
 * Otherwise it leaves file set to a freshly created empty file, or null if creating it failed;
 * isInitialized reports which.
 */
package com.t4l.export;

import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.util.Strings;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Used to write a single file.  It presents a pop-up dialog to the user asking where they want to save it.
 * Behind the scenes, it will use a file on the local filesystem.
 */
public class FilesystemFileWriterDestination {

	public File file;

	public FilesystemFileWriterDestination(final Window owner)
	{
		// The dialog runs through the event-thread helper and reports back through the file field,
		// which is read right after this call.
		MiscAWT.runInEventDispatchThread(true, new Runnable() { public void run()	{
		File destination = MiscFileDialog.saveFileDialog(null,
				owner,
				Strings.getDefaultStrings().getString("HTMLWriter.ZipDialogTitle"),
                Strings.getDefaultStrings().getString("HTMLWriter.DefaultPublishName"),
				"pdf");
		
		if (destination != null)
		{
			destination.delete();
		}
		file = destination;

		}});

		if (file == null)
		{
			throw new UserCancelledException();
		}
		
		try {
			if(file.exists())
			{
				file.delete();
			}
			file.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
			file = null;
		}
	}

	public boolean isInitialized() 
	{
		return file != null;
	}

	public String getName() 
	{
		return MiscIO.getFileNameWithoutSuffix(file);
	}

	public URL getIndexURL() 
	{
		try {
			return file.toURI().toURL();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public OutputStream getOutputStream() throws IOException
	{
		// Appends, so each new stream continues after what earlier streams wrote; only the
		// constructor empties the file.
		return new FileOutputStream(file, true); // append
	}

	public Reader getReader() throws IOException 
	{
		return new FileReader(file);
	}

	public void close() throws IOException {
	}

}
