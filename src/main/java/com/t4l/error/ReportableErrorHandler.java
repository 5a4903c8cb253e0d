/*
 * Decides whether an error should be reported. It returns true for reportable errors and false for
 * ignored ones, the opposite sense of IgnorableErrorHandler's result. The static reportThrowable
 * sends each non-null throwable through the single shared instance. handleThrowable checks
 * exception types first, then looks for each ignoredList phrase in the trace text, the direct
 * cause's trace and the toString text.
 */
package com.t4l.error;

import com.t4l.DebuggerException;
import com.t4l.NonReportableException;
import com.t4l.debug.Debugger;

public class ReportableErrorHandler implements ErrorHandler
{
  static ReportableErrorHandler runtime = new ReportableErrorHandler();

  /**
   * Restricts the creation of new instances
   */
  protected ReportableErrorHandler()
  {
  }

	public static boolean reportThrowable(Throwable t)
	{
		if (t == null)
			return false;
		return runtime.handleThrowable(null, t);
	}

  /**
   * A public, non-final array, so other code can replace it or change its entries; entries mix
   * class names, method fragments and system message text.
   */
  public static String[] ignoredList = new String[]
  {
		"com.t4l.error.NonReportedException",
		"com.t4l.io.FileLockedException",
		"com.t4l.OSTricks.openFile",
		"com.t4l.io.remote.RemoteConnectionException",
		"com.t4l.io.remote.RemoteException",
		"com.t4l.io.UnsupportedFileException",
		"The process cannot access the file because another process has locked a portion of the file",
		"at java.io.WinNTFileSystem.createFileExclusively",
		"Attempt to insert a node into itself",
		"com.t4l.action.LockedException",
		"java.io.UnsupportedEncodingException",
		"FTPException",
		"java.net.SocketTimeoutException",
		"There is not enough space on the disk",
		"Server returned HTTP response code:"
  };

  public boolean handleThrowable(Object src, Throwable t)
  {
    String s = ErrorManager.getStackTrace(t);
		// Only one level of cause is appended here.
		if (t.getCause() != null)
			s += "\n" + ErrorManager.getStackTrace(t.getCause());

		// Don't complain about debugger errors or errors that are not meant to be reported
		if (t instanceof DebuggerException || t instanceof NonReportableException)
		{
			// Debugger and non-reportable errors are always skipped but are logged only while
			// debugging, while phrase matches below are always logged.
			if (Debugger.isDebugging())
				System.err.println("ReportableErrorHandler: Ignoring the following " + t.getClass().getName() + " that occurred:\n" + s);
			return false;
		}

		// Errors matching a phrase in the ignored list are not reported
    String s2 = t.toString();
    for (int i=0; i<ignoredList.length; i++)
      if (s.indexOf(ignoredList[i]) != -1 || s2.indexOf(ignoredList[i]) != -1)
			{
				System.err.println("ReportableErrorHandler: Ignoring the following " + t.getClass().getName() + " that occurred:\n" + s);
				return false;
			}

    return true;
  }
}
