/*
 * Writes an export as a single file to one IOLocation, which may be a local file, an FTP location
 * or a K12Share project. For a K12Share project, open() must come before writing and close()
 * after: open starts a save session, and close commits it, updates the project info and closes the
 * project. putFile hands the file to the location's own upload where one exists. Otherwise it
 * renames a local file into place, or streams the bytes through getOutputStream. getIndexURL gives
 * the address to view the result, adding an authKey query for K12Share.
 */
package com.t4l.export;

import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.io.UploadInputStream;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.cloud.K12ShareConnection;
import com.t4l.io.location.cloud.K12ShareLocation;
import com.t4l.io.location.cloud.K12ShareProjectFileLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.io.location.ftp.FTPLocation;
import com.t4l.online.Project;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * FileWriterDestination that saves to a file.
 *
 */
public class LocationFileWriterDestination implements FileWriterDestination
{
	/**
	 * Target of every operation; the constructor never allows it to be null.
	 */
	public IOLocation loc;
	
	public LocationFileWriterDestination(IOLocation loc)
	{
		if(loc == null)
			throw new NullPointerException();
		this.loc = loc;
	}
	
	/**
	 * Always true, because the location is given at construction.
	 */
	public boolean isInitialized()
	{
		return true;
	}
	
	public String getName()
	{
		return MiscIO.getFileNameWithoutSuffix(loc.getName());
	}
	
	public boolean destinationExists()
	{
		return loc.exists();
	}
	
	/**
	 * Any IOException is logged and then replaced by a localized message. A file locked by another
	 * process gets the "busy" text; every other failure names the parent folder, or the location
	 * itself when it has no parent.
	 */
	public OutputStream getOutputStream() throws IOException
	{
		try
		{
			return loc.createOutputStream();
		}
		catch(IOException e)
		{
			ErrorManager.println(e);
			String msg = e.getMessage();
			if(msg != null && msg.contains("The process cannot access the file because it is being used by another process"))
				throw new IOException(Strings.Get("IO.NoWriteProcessBusy", loc.getName()));
			
			IOLocation loc2 = loc.getParent();
			if(loc2 == null)
				loc2 = loc;
			throw new IOException(Strings.Get("IO.NoWriteAccess", loc2.getName()));
		}
	}
	
	public Reader getReader() throws IOException
	{
		return new InputStreamReader(loc.createInputStream());
	}
	
	public URL getIndexURL()
	{
		// FTP uploads have no URL to open, so null is returned.
		if(loc instanceof FTPLocation)
			return null;
		if(!isInitialized())
			return null;
		
		// Project locations use getURL(true). If building that fails, the code falls through to
		// the K12ShareLocation branch, because a project location is also a K12ShareLocation.
		if(loc instanceof K12ShareProjectLocation)
		{
			try
			{
				return new URL(((K12ShareProjectLocation)loc).getURL(true).toURI().toString());
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		if(loc instanceof K12ShareLocation)
		{
			try
			{
				// Adds the user's public key as "?authKey=...", so the link can be opened.
				return new URL(loc.getURL().toURI().toString() + LocationFolderWriterDestination.getPublicKeyExtension((K12ShareLocation)loc));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return loc.getURL();
	}
	
	/**
	 * An existing project is reopened and a new one is created online; either way a save session
	 * is then started for the writes that follow.
	 */
	@Override
	public void open() throws IOException
	{
		if(loc instanceof K12ShareProjectLocation)
		{
			K12ShareProjectLocation onlineLocation = (K12ShareProjectLocation)loc;
			if(onlineLocation.exists())
			{
				onlineLocation.getConnection().openProject(onlineLocation.getProject());
			}
			else
			{
				onlineLocation.createOnline();
			}
			
			onlineLocation.getConnection().startSaveSession(onlineLocation.getProject());
		}
	}
	
	/**
	 * Order matters: the save session is committed, then the name, extension and default flag ("1"
	 * or "0") are sent, and only then is the project closed.
	 */
	@Override
	public void close() throws IOException
	{
		if(loc instanceof K12ShareProjectLocation)
		{
			K12ShareProjectLocation onlineLocation = (K12ShareProjectLocation)loc;
			K12ShareConnection connection = onlineLocation.getConnection();
			Project project = onlineLocation.getProject();
			
			connection.commitSaveSession(project);
			
			Map<String,String> newInfo = new HashMap<String,String>();
			newInfo.put("setAsDefault", onlineLocation.isDefault() ? "1" : "0");
			newInfo.put("name", loc.getName());
			newInfo.put("extension", onlineLocation.getExtension());
			connection.updateProjectInfo(project, newInfo);
			
			connection.closeProject(project);
		}
	}
	
	public void putFile(File src, TaskDescription taskDescription) throws IOException
	{
		// Remote uploads show an indeterminate progress bar with a note built from the file size.
		if(!(loc instanceof FileLocation))
		{
			taskDescription.setIndeterminate(true);
			long fileSize = src.length();
			
			taskDescription.setNote(UploadInputStream.getIndeterminateUploadText(fileSize));
		}
		
		if(loc instanceof FileLocation)
		{
			File destFile = ((FileLocation)loc).getFile();
			// A rename that succeeds moves the temporary file into place; if it fails, the code
			// falls through and copies the bytes instead.
			if(src.renameTo(destFile))
			{
				return;
			}
		}
		else if(loc instanceof FTPLocation)
		{
			FTPLocation ftpLoc = (FTPLocation)loc;
			ftpLoc.putFile(src, taskDescription);
			return;
		}
		else if(loc instanceof K12ShareProjectLocation)
		{
			K12ShareProjectLocation k12Loc = (K12ShareProjectLocation)loc;
			k12Loc.putFile(src, taskDescription);
			return;
		}
		else if(loc instanceof K12ShareProjectFileLocation)
		{
			K12ShareProjectFileLocation k12Loc = (K12ShareProjectFileLocation)loc;
			k12Loc.putFile(src, taskDescription);
			return;
		}
		
		// Used for other location types and for local renames that failed.
		OutputStream out = getOutputStream();
		MiscIO.writeFileToOutputStream(src, out, true, taskDescription);
	}
}
