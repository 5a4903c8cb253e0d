package com.t4l.doc;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;
import com.t4l.registrar.Registrar;

/**
* A class for managing the process of opening documents.
*/
public class OpenDocumentManager
{
	public static boolean debugging = false;

	/**
	*	Adds a DocumentOpener that uses the opener class's constructor which
	*	takes a File[].
	*/
	public static void addDocumentOpener(Registrar registrar, Class c)
	{
		try
		{
			// Throws NoSuchMethodException when the class has no constructor taking File[]; the
			// exception is logged, then rethrown unchecked.
			ClassDocumentOpener t = new ClassDocumentOpener(registrar, c);
			OpenDocumentManager.addDocumentOpener(t);
		}
		catch(NoSuchMethodException e)
		{
			ErrorManager.println(e);
			throw new RuntimeException("To use this method, the class you provide must have a constructor that takes an array of files.");
		}
	}
	
	/**
	 * Non-null once an opener has been added; it holds that call's stack trace, printed if a
	 * second add is attempted.
	 */
	private static String stackTraceOfFirstOpener=null;
			

	/**
	*	Adds a DocumentOpener to handle file opening requests.
	*	Only one DocumentOpener may be added per runtime.
	*/
	public static void addDocumentOpener(final DocumentOpener opener)
	{
		if(stackTraceOfFirstOpener!=null)
		{
			System.err.println("Here is a stack trace of when the first DocumentOpener was added:\n"+stackTraceOfFirstOpener);
			throw new IllegalStateException("Only one DocumentOpener can be added per runtime; a DocumentOpener was already added.");
		}
		// Set before the Mac handlers are built, so even a failed registration blocks any later
		// call.
		stackTraceOfFirstOpener = ErrorManager.getStackTrace();
		
		// On a Mac, try the newer document handler first and
		// fall back to the older one; failures are ignored.
		if(OSTricks.usingMac)
		{
			try
			{
				new Mac141DocumentHandler(opener);
			}
			catch(Throwable t)
			{
				try
				{
					new Mac131DocumentHandler(opener);
				}
				catch(Throwable t1)
				{
				}
			}
		}
	}
}
