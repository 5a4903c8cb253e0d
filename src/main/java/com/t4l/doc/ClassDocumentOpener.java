package com.t4l.doc;

import com.t4l.error.ErrorManager;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.SharedMediaLocation;
import com.t4l.registrar.Registrar;

import java.io.File;
import java.lang.reflect.Constructor;

/**
 * A DocumentOpener that opens files by constructing an application class through its
 * constructor that takes a File[]; that constructor hands the files to the running instance.
 * Nothing is opened while the registrar is locked down: its dialog is shown instead.
 */
public class ClassDocumentOpener implements DocumentOpener
{
	protected final Registrar registrar;
	protected final Class c;
	protected final Constructor constructor;

	/**
	 * @throws NoSuchMethodException if <code>c</code> has no public constructor that takes a File[].
	 */
	public ClassDocumentOpener(Registrar registrar, Class c) throws NoSuchMethodException
	{
		this.registrar = registrar;
		this.c = c;
		// Looked up once, so a class without the constructor fails here rather than on every open.
		this.constructor = c.getConstructor(new Class[] { File[].class });
	}

	public void open(IOLocation location)
	{
		if (location instanceof FileLocation)
		{
			openDocument(((FileLocation) location).getFile());
		}
		else if (location instanceof SharedMediaLocation)
		{
			openDocument(((SharedMediaLocation) location).getFile());
		}
		else
		{
			// Other locations are reported and not thrown, so the caller carries on.
			ErrorManager.println(new IllegalArgumentException("Only files can be handed to " + c.getName() + ": " + location));
		}
	}

	public void openDocument(File file)
	{
		open(new File[] { file });
	}

	public void open(File[] files)
	{
		// A null registrar means there is no lockdown check.
		if (registrar != null && registrar.isLockedDown())
		{
			registrar.showDialog();
			return;
		}
		try
		{
			// The new instance is not kept; its constructor does the work. Its failures are
			// printed and not thrown.
			constructor.newInstance(new Object[] { files });
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
		}
	}
}
