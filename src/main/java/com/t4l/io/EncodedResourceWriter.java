/*
 * Base class for resources written by encodeResource. With caching on, the first output encodes
 * into a temp file and later outputs copy that file instead of encoding again. With caching off,
 * every call encodes directly into the given stream.
 */
package com.t4l.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class EncodedResourceWriter implements ResourceWriter
{

	boolean cachingActive = false;

	public boolean isCachingActive()
	{
		return cachingActive;
	}

	public void setCachingActive(boolean b)
	{
		this.cachingActive = b;
	}

	public abstract void encodeResource(OutputStream out) throws IOException;

	public String getName()
	{
		return "random";
	}

	public String getSuffix()
	{
		return "tmp";
	}

	File cachedData = null;

	public void outputResource(OutputStream out) throws IOException
	{
		if (isCachingActive())
		{
			if (cachedData == null)
			{
				// cachedData is null on this branch, so the first argument is always -1.
				File newData = FileManager.createTempFile(cachedData != null ? cachedData.hashCode() : -1L, null, getName(),
						getSuffix(), true);
				newData.createNewFile();
				FileOutputStream out2 = new FileOutputStream(newData);
				encodeResource(out2);
				out2.close();
				cachedData = newData;
				try
				{
					// Exceptions from the subclass hook are printed and do not stop the cached
					// data from being written.
					fileFinished(cachedData);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// A zero-length cache file writes nothing to the stream.
			if (cachedData.length() > 0l)
				MiscIO.writeFileToOutputStream(cachedData, out, false, null);
		} else
			encodeResource(out);
	}

	/**
	 * A callback for sub classes to do smart things with the cache file.
	 * 
	 * @param file
	 */
	public void fileFinished(File file)
	{}

}
