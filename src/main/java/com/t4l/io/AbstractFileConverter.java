/*
 * Runs a file conversion as an external process and mirrors its progress onto a TaskDescription.
 * Subclasses implement convert and report the file types they read and write. The two protected
 * helpers work as a pair: bindProcessToTaskDescription turns a cancel into destroying the process
 * and starts the stdout and stderr reader threads, then waitForProcessToFinish blocks until exit
 * and finishes the task. The stdout reader turns "TaskChange" lines into task updates. Lines that
 * ignore() matches are hidden unless the verboseOutput preference is on.
 */
package com.t4l.io;

import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AbstractFileConverter {

	/**
	 * Case-insensitive noise filter: a line is dropped when its lowercase form contains any of the
	 * three fixed phrases, so "Manifest-Version" and "MANIFEST" both match.
	 */
	private static boolean ignore(String s)
	{
		s = s.toLowerCase();
		if (s.contains("manifest"))
			return true;

		if (s.contains("that blank lines separate individual sections in both your"))
			return true;

		if (s.contains("java.util.jar.attributes"))
			return true;

		return false;
	}

	public abstract void convert(File inFile, File outFile, String classifier, TaskDescription taskDescription) throws Exception;

	protected static String TASK_CHANGE = "TaskChange";

	/**
	 * Any state change it receives kills the process; the event's contents are never read.
	 */
	private static class DestroyProcessChangeListener implements ChangeListener
	{
		Process process;

		DestroyProcessChangeListener(Process p)
		{
			process = p;
		}

		@Override
		public void stateChanged(ChangeEvent e)
		{
			this.process.destroy();
		}

	}

	/**
	 * Drains stderr on its own thread so a full pipe cannot stall the child, echoing each kept
	 * line with an "External Process: " prefix.
	 */
	private static class MonitorErrorStreamThread extends Thread
	{
		Process process;

		MonitorErrorStreamThread(Process p)
		{
			super("Monitoring System.err for conversion process");
			if (p == null)
				throw new NullPointerException();
			this.process = p;

		}

		@Override
		public void run()
		{
			if (verboseOutput)
				System.out.println("AbstractFileConverter: err stream thread active");
			InputStream in = null;
			try
			{
				in = this.process.getErrorStream();
				if (verboseOutput)
					System.out.println("AbstractFileConverter: err stream opened");

				BufferedReader br = new BufferedReader(new InputStreamReader(in));

				String s = br.readLine();

				// Stops at end of stream, once the process closes stderr. Any exception prints its
				// trace and ends the thread, and the finally block still closes the stream.
				while (s != null)
				{
					if (verboseOutput || !ignore(s))
						System.err.println("External Process: " + s);
					s = br.readLine();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return;
			}
			finally
			{
				if (verboseOutput)
					System.out.println("AbstractFileConverter: err stream thread closing");
				if (in != null)
					try
					{
						in.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				if (verboseOutput)
					System.out.println("AbstractFileConverter: err stream closed");
			}
		}
	}

	private static class MonitorInputStreamThread extends Thread
	{
		Process process;
		TaskDescription taskDescription;

		MonitorInputStreamThread(Process p, TaskDescription td)
		{
			super("Monitoring System.out for conversion process");
			if (p == null)
				throw new NullPointerException();
			if (td == null)
				throw new NullPointerException();
			this.process = p;
			this.taskDescription = td;
		}

		@Override
		public void run()
		{
			if (verboseOutput)
				System.out.println("AbstractFileConverter: out stream thread active");
			InputStream in = null;
			// Set before reading starts, so the task stays indeterminate until the process sends a
			// max, progress or indeterminate update.
			this.taskDescription.setIndeterminate(true);
			try
			{
				in = this.process.getInputStream();
				if (verboseOutput)
					System.out.println("AbstractFileConverter: out stream opened");

				BufferedReader br = new BufferedReader(new InputStreamReader(in));

				String s = br.readLine();

				while (s != null)
				{
					boolean consumed = false;

					// Lines of the form "TaskChange <key> <value>" update the task description.
					if ((!consumed) && s.startsWith(TASK_CHANGE))
					{
						// Strips the marker and the one character after it. For "TaskChange note
						// Saving page 3" the rest is "note Saving page 3", so separator is 4, key
						// is "note" and value is "Saving page 3". A line with no space after the
						// key gives separator -1, and a non-numeric max or progress fails to
						// parse; either exception ends this reader thread.
						s = s.substring(TASK_CHANGE.length() + 1);
						int separator = s.indexOf(' ');
						String key = s.substring(0, separator);
						String value = s.substring(separator + 1);

						if ("max".equals(key))
							this.taskDescription.setMaximum(Integer.parseInt(value));
						else if ("progress".equals(key))
							this.taskDescription.setProgress(Integer.parseInt(value));
						else if ("note".equals(key))
							this.taskDescription.setNote(value);
						else if ("indeterminate".equals(key))
							this.taskDescription.setIndeterminate(Boolean.parseBoolean(value));
						else if ("hideable".equals(key))
							this.taskDescription.setHideable(Boolean.parseBoolean(value));

						else if ("finished".equals(key) && "true".equals(value))
							this.taskDescription.finish();

						else if ("cancelled".equals(key) && "true".equals(value))
							this.taskDescription.cancel();
						else
						{
							// Unknown keys are not dropped: they are logged and stored on the task
							// through setValue.
							System.out.println("unrecognized key = \"" + key + "\" -> " + value);
							this.taskDescription.setValue(key, value);
						}
						consumed = true;
					}
					// Groups as (!consumed && !ignore(s)) || verboseOutput, so verbose mode echoes
					// every line, including protocol lines, which by now hold only "key value".
					if ((!consumed) && !ignore(s) || verboseOutput)
						System.out.println("External Process: " + s);
					s = br.readLine();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return;
			}
			finally
			{
				if (verboseOutput)
					System.out.println("AbstractFileConverter: out stream thread closing");
				if (in != null)
					try
					{
						in.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				if (verboseOutput)
					System.out.println("AbstractFileConverter: out stream closed");
			}
		}
	}

	/**
	 * The cancel hook is registered before any reader starts. Anything thrown while creating or
	 * starting the threads is printed and not rethrown.
	 */
	protected static void bindProcessToTaskDescription(Process process, TaskDescription taskDescription)
	{
		if (process == null)
			throw new NullPointerException();
		if (taskDescription == null)
			throw new NullPointerException();

		taskDescription.addCancelListener(new DestroyProcessChangeListener(process));
		System.out.println("verboseOutput=" + verboseOutput);
		if (verboseOutput)
			System.out.println("AbstractFileConverter: bindProcessToTaskDescription");
		try
		{
			Thread monitorInputStream = new MonitorInputStreamThread(process, taskDescription);
			Thread monitorErrStream = new MonitorErrorStreamThread(process);
			monitorErrStream.start();
			monitorInputStream.start();

		} catch (Throwable t)
		{
			t.printStackTrace();
		} finally
		{
			if (verboseOutput)
				System.out.println("AbstractFileConverter: bindProcessToTaskDescription complete");
		}
	}

	/**
	 * An interrupt is logged only in verbose mode and the wait is retried, so this returns only
	 * after the process exits. The exit code goes only to the verbose log, and finish() runs
	 * whatever the code is.
	 */
	protected static void waitForProcessToFinish(Process process, TaskDescription taskDescription)
	{
		if (process == null)
			throw new NullPointerException();
		if (taskDescription == null)
			throw new NullPointerException();

		if (verboseOutput)
			System.out.println("AbstractFileConverter: waitForProcessToFinish");

		boolean finished = false;
		while (!finished)
			try
			{
				int returnValue = process.waitFor();
				if (verboseOutput)
					System.out.println("AbstractFileConverter: waitForProcessToFinish, process = " + returnValue);
				finished = true;
			} catch (InterruptedException e)
			{
				if (verboseOutput)
					ErrorManager.println(e);
			}

		taskDescription.finish();
	}

	public abstract Set<String> getInputFileTypes();

	public abstract Set<String> getOutputFileTypes();

	/**
	 * Read once, when the class is initialized, from "FileConverter.verbose". A null roaming store
	 * gives false, and later preference changes have no effect.
	 */
	protected static final boolean verboseOutput = PreferenceManager.roaming == null ? false
			: PreferenceManager.roaming.getBoolean("FileConverter.verbose", false);
}
