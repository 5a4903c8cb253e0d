/*
 * Provides one shared file monitor, created by initialize() into global, whose source is the
 * "Patterns" media directory.
 */
package com.t4l.awt;

import com.t4l.io.FileMonitor;
import com.t4l.io.MiscIO;

public class Patterns
	extends FileMonitor
{
	protected Patterns()
	{
		sourceFiles.add(MiscIO.getMediaDirectory("Patterns"));
	}
	
	public static void initialize()
	{
		global = new Patterns();
	}
	
	public static Patterns global;
	
	private static boolean searchedYet = false;
}
