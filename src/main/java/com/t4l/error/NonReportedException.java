/*
 * RuntimeException that may carry the name of a file it concerns; the filename stays null unless a
 * constructor or setFilename supplies it. Its class name is listed in
 * ReportableErrorHandler.ignoredList, so traces naming it are not reported.
 */
package com.t4l.error;

public class NonReportedException extends RuntimeException
{
	protected String filename = null;

	public NonReportedException()
	{
		super();
	}

	public NonReportedException(String message)
	{
		super(message);
	}

	public NonReportedException(String message, String filename)
	{
		super(message);
		this.filename = filename;
	}

	public NonReportedException(Throwable cause)
	{
		super(cause);
	}

	public NonReportedException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public NonReportedException(String message, String filename, Throwable cause)
	{
		super(message, cause);
		this.filename = filename;
	}

	public String getFilename()
	{
		return filename;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}
}
