/*
 * Writes a multi-file export, such as an HTML site, into a root folder location, which may be
 * local, FTP or a K12Share project. Callers create folders with mkdir, write children through
 * getOutputStream or putFile, and name the entry page with setIndexResourceName, so that
 * getIndexURL and close can use it. For a K12Share project, open() starts a save session, and
 * close() commits it, records the index name and extension, and closes the project. K12Share URLs
 * get an "?authKey=" query built from the user's public key.
 */
package com.t4l.export;

import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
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
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * FolderWriterDestination that saves to a folder.
 *
 */
public class LocationFolderWriterDestination implements FolderWriterDestination
{
	/**
	 * Resolved from localized strings once, when the class loads.
	 */
	public static String DIALOG_TITLE = Strings.Get("HTMLWriter.DialogTitle");
	public static String DEFAULT_NAME = Strings.Get("HTMLWriter.DefaultPublishName");
	private IOLocation rootPath;
	/**
	 * Null until setIndexResourceName is called; getIndexURL returns null and close leaves out the
	 * name until then.
	 */
	private IOLocation indexFile;
	
	
	public LocationFolderWriterDestination(IOLocation directory)
	{
		if(directory == null)
			throw new NullPointerException();
		rootPath = directory;
	}
	
	public String getName()
	{
		return MiscIO.getFileNameWithoutSuffix(rootPath.getName());
	}
	
	/**
	 * Always true in practice, since the constructor rejects null and nothing else assigns
	 * rootPath.
	 */
	public boolean isInitialized()
	{
		return rootPath != null;
	}
	
	public void setIndexResourceName(String resourceName) throws IOException
	{
		indexFile = rootPath.getChild(resourceName);
	}
	
	/**
	 * For a K12Share index, the authKey query taken from the root is appended. If the URL cannot
	 * be rebuilt, the plain URL is returned rather than null.
	 */
	public URL getIndexURL()
	{
		if(indexFile == null)
			return null;
		if(indexFile instanceof FTPLocation)
			return null;
		
		URL url = indexFile.getURL();
		if(indexFile instanceof K12ShareLocation)
		{
			try
			{
				return new URL(url.toURI().toString() + getURLExtension());
			}
			catch(MalformedURLException e)
			{
				e.printStackTrace();
				return url;
			}
			catch(URISyntaxException e)
			{
				e.printStackTrace();
				return url;
			}
		}
		else
			return url;
	}
	
	public IOLocation getRoot()
	{
		return rootPath;
	}
	
	/**
	 * Only K12Share roots have a base URL; a project uses getURL(false), and local and FTP roots
	 * return null.
	 */
	public URL getBaseURL()
	{
		if(rootPath instanceof K12ShareLocation)
		{
			if(rootPath instanceof K12ShareProjectLocation)
				return ((K12ShareProjectLocation)rootPath).getURL(false);
			else
				return rootPath.getURL();
		}
		else
			return null;
	}
	
	/**
	 * Does nothing if the root exists. On failure the message names the parent, or the root itself
	 * when there is no parent.
	 */
	public void mkdir() throws IOException
	{
		if(!rootPath.exists())
		{
			try
			{
				rootPath.mkdir();
			}
			catch(IOException e)
			{
				ErrorManager.println(e);
				IOLocation loc = rootPath.getParent();
				if(loc == null)
					loc = rootPath;
				throw new IOException(Strings.Get("IO.NoWriteAccess", loc.getName()));
			}
		}
	}
	
	/**
	 * Creates the root first, so a nested call such as mkdir("images") also works on a new
	 * destination. An error here names the root.
	 */
	public void mkdir(String childDir) throws IOException
	{
		mkdir();
		IOLocation childLocation = rootPath.getChild(childDir);
		if(!childLocation.exists())
		{
			try
			{
				childLocation.mkdir();
			}
			catch(IOException e)
			{
				ErrorManager.println(e);
				throw new IOException(Strings.Get("IO.NoWriteAccess", rootPath.getName()));
			}
		}
	}
	
	public OutputStream getOutputStream(String childName) throws IOException
	{
		IOLocation outputFile = rootPath.getChild(childName);
		return outputFile.createOutputStream();
	}
	
	/**
	 * A project root hands the child path to the project's upload, and FTP uploads to the child
	 * location directly. Any other root copies through an output stream, which is closed
	 * afterwards.
	 */
	public void putFile(String path, File sourceFile, TaskDescription taskDescription) throws IOException
	{
		if(rootPath instanceof K12ShareProjectLocation)
		{
			K12ShareLocation k12 = (K12ShareProjectLocation)rootPath;
			K12ShareProjectFileLocation projectFile = (K12ShareProjectFileLocation) k12.getChild(path);
			projectFile.putFile(sourceFile, taskDescription);
		}
		else if(rootPath instanceof FTPLocation)
		{
			FTPLocation ftp = (FTPLocation)rootPath;
			ftp = (FTPLocation) ftp.getChild(path);
			ftp.putFile(sourceFile, taskDescription);
		}
		else
		{
			OutputStream dest = getOutputStream(path);
			MiscIO.readInputStream(dest, new FileInputStream(sourceFile), taskDescription, sourceFile.length());
			dest.close();
		}
	}
	
	/**
	 * Returns null, not an exception, when the child is missing, so callers can treat it as
	 * "nothing saved yet".
	 */
	public Reader getReader(String childName) throws IOException
	{
		IOLocation inputFile = rootPath.getChild(childName);
		if(inputFile == null || !inputFile.exists())
			return null;
		return new InputStreamReader(inputFile.createInputStream());
	}
	
	@Override
	public IOLocation getChildLocation(String name) throws IOException
	{
		if(rootPath != null)
			return rootPath.getChild(name);
		else
			return null;
	}
	
	/**
	 * A null name deletes the whole destination; a project is removed from the server rather than
	 * by a local delete. Otherwise only the named child is deleted, and false means no child
	 * location was produced.
	 */
	public boolean delete(String name) throws IOException
	{
		if(name == null)
		{
			if(rootPath instanceof K12ShareProjectLocation)
			{
				K12ShareProjectLocation project = (K12ShareProjectLocation)rootPath;
				// commit and close the open project before removing it
				close();
				project.getConnection().deleteProject(project.getProject());
			}
			else
				rootPath.delete();
			return true;
		}
		
		IOLocation loc = getChildLocation(name);
		if(loc != null)
		{
			loc.delete();
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Must run before writing to a project: it reopens or creates the project and then starts the
	 * save session.
	 */
	public void open() throws IOException
	{
		if(rootPath instanceof K12ShareProjectLocation)
		{
			K12ShareProjectLocation onlineLocation = (K12ShareProjectLocation)rootPath;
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
	
	public void close() throws IOException
	{
		if(rootPath instanceof K12ShareProjectLocation)
		{
			K12ShareProjectLocation onlineLocation = (K12ShareProjectLocation)rootPath;
			// The check lets close run after delete(null) has already closed the project, without
			// committing a second time.
			if(onlineLocation.getConnection().isProjectOpen(onlineLocation.getProject()))
			{
				K12ShareConnection connection = onlineLocation.getConnection();
				Project project = onlineLocation.getProject();
				
				connection.commitSaveSession(project);
				
				Map<String,String> newInfo = new HashMap<String,String>();
				newInfo.put("setAsDefault", onlineLocation.isDefault() ? "1" : "0");
				if(indexFile != null)
				{
					newInfo.put("name", indexFile.getName());
				}
				newInfo.put("extension", onlineLocation.getExtension());
				connection.updateProjectInfo(project, newInfo);
				
				connection.closeProject(project);
			}
		}
	}
	
	/**
	 * Returns an empty string for roots that are not K12Share, or when the key cannot be read.
	 */
	public String getURLExtension()
	{
		if(rootPath instanceof K12ShareLocation)
		{
			try
			{
				return getPublicKeyExtension((K12ShareLocation)rootPath);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				return "";
			}
		}
		return "";
	}
	
	/**
	 * Builds, for example, "?authKey=" followed by the connected user's public key; it throws if
	 * the user cannot be fetched.
	 */
	public static String getPublicKeyExtension(K12ShareLocation onlineLocation) throws IOException
	{
		return "?authKey="+onlineLocation.getConnection().getUser().getPublicKey();
	}
	
	public boolean destinationExists()
	{
		return rootPath.exists();
	}
}
