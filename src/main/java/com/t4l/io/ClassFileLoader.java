/*
 * Defines classes from single .class files on disk, with each loader bound to one file whose bytes
 * it reads and defines. A static directory scan creates one loader per file and records every
 * class it defines in a shared static table by name. findClass resolves a request in three steps:
 * first this loader's own class, then that table, and last Class.forName. This lets classes from
 * one directory resolve each other across separate loaders.
 */
package com.t4l.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;

public class ClassFileLoader extends ClassLoader
{

	/**
	 * Loads every class file in the given directory that can be loaded; files that fail are skipped.
	 * @param dir
	 * @return
	 */
	public static Class[] getClassesFromDirectory(File dir)
	{
		if (!dir.isDirectory())
			throw new IllegalArgumentException("The file \"" + dir.getName() + "\" is not a directory.");
		
		File[] files = dir.listFiles();
		
		HashSet set = new HashSet();
		// Every failure, including a file without the class suffix that the constructor rejects,
		// is swallowed, so the result holds only the classes that loaded.
		for (int i = 0; i < files.length; i++)
		{
			try
			{
				ClassFileLoader fcl = new ClassFileLoader(files[i]);
				Class c = fcl.loadClass();
				table.put(c.getName(), c);
				if (!set.contains(c))
					set.add(c);
			} catch (Throwable e)
			{
			}
		}
		return (Class[]) set.toArray(new Class[set.size()]);
	}

	protected File file;

	public ClassFileLoader(File file)
	{
		if (file == null)
			throw new NullPointerException("A file must be specified for a FileClassLoader to load.");
		String suffix = MiscIO.getSuffix(file.getAbsolutePath(), true);
		if (!suffix.equals("class"))
			throw new IllegalArgumentException("The file \"" + file.getName()
					+ "\" could not be loaded, because it is not a class file (or does not end in \".class\".");
		this.file = file;
	}

	public Class loadClass() throws IOException
	{
		byte[] b = loadClassData();
		try
		{
			// Defining with no name lets the JVM take the name from the bytes; if that throws, the
			// define is retried with the name taken from the file.
			return defineClass(b, 0, b.length);
		} catch (Throwable t)
		{
			try
			{
				return defineClass(getClassName(), b, 0, b.length);
			} catch (NoClassDefFoundError e)
			{
				// If the file name differs from the class's internal name, the error message
				// carries the real name between "(wrong name: " and ")"; e.g. "...(wrong name:
				// com/x/Foo)" gives "com/x/Foo", which is then used to define the class.
				String realname = e.getMessage();
				String t1 = "(wrong name: ";
				realname = realname.substring(realname.indexOf(t1) + t1.length());
				realname = realname.substring(0, realname.indexOf(')'));
				return defineClass(realname, b, 0, b.length);
			}
		}
	}
	
	/**
	 * Shared by all loaders and keyed by class name; only getClassesFromDirectory adds to it.
	 */
	static Hashtable table=new Hashtable();

	public Class findClass(String name) throws ClassNotFoundException
	{
		try
		{
			// A request for this loader's own class defines it again from the file's bytes.
			if (name.equals(getClassName()))
				return loadClass();

			// classes already loaded by getClassesFromDirectory
			if (table.containsKey(name))
				return (Class) table.get(name);
			try
			{
				return Class.forName(name);
			} catch (Exception e)
			{
				e.printStackTrace();
				throw new IllegalArgumentException("This ClassFileLoader was defined to load the class \""
						+ getClassName() + "\".  Illegal attempt to load the class \"" + name + "\".");
			}
		} catch (IOException e)
		{
			throw new ClassNotFoundException(e.getLocalizedMessage());
		}
	}

	public String getClassName()
	{
		String n = file.getName();
		// The name is cut at the first occurrence of "." plus the suffix; e.g. "Foo.class" gives
		// "Foo".
		String suffix = "." + MiscIO.getSuffix(file.getAbsolutePath(), false);
		if (n.indexOf(suffix) != -1)
			n = n.substring(0, n.indexOf(suffix));
		return n;
	}

	private byte[] loadClassData() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MiscIO.writeFileToOutputStream(file, out, false, null);
		return out.toByteArray();
	}

}
