/*
 * Warns once per run when free space in the temp directory falls below a threshold. It prints the
 * figures to standard error and queues a localized warning dialog through DialogManager.
 */
package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.swing.DialogManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.awt.Frame;

public class DiskSpaceMonitor
{

	/**
	 * Threshold in bytes, 1024 * 1024 * 1024; the report divides by 1024 * 1024, so it prints as
	 * 1024 MB.
	 */
	public static long TEMP_DIRECTORY_THRESHOLD = 1024l * 1024l * 1024l;
	private static boolean warnedAlready = false;

	public static void checkTempDirectory()
	{
		if (warnedAlready)
			return;

		long freeSpace = OSTricks.getDiskFreeSpace(SystemConfiguration.getTempDirectoryPath());
		
		// A result of -1 means the free space is unknown, and the check is skipped without setting
		// the flag.
		if (freeSpace == -1)
			return;

		if (freeSpace < TEMP_DIRECTORY_THRESHOLD && !warnedAlready)
		{
			// Setting the flag first makes every later call return at the opening check.
			warnedAlready = true;
			System.err.println("Warning: disk space for temp files is running low.");
			System.err.println("java.io.tmpdir = \"" + SystemConfiguration.getTempDirectoryPath() + "\"");
			System.err.println("available space = " + (freeSpace / (1024l * 1024l)) + " MB");
			System.err.println("recommended available space = " + (TEMP_DIRECTORY_THRESHOLD / (1024l * 1024l)) + " MB");
			System.err.println("This will not be reported again this session, although it needs to be addressed.");
			
			DialogManager.showLater(new WarningRunnable());
		}

	}
	
	static class WarningRunnable extends DialogManager.DialogRunnable {

		public void run(Frame frame)
		{
			MessageDialog.showWarningDialog(frame, Strings.Get("IO.TempDiskSpaceWarning"), "tempDirSpaceWarning");		
		}

	}

}
