/*
 * Runs a file conversion either in this VM or in a child Java VM whose main method receives the
 * subclass name, source, destination and settings. convert chooses the mode from a roaming
 * preference. If the child path throws, or leaves the output missing or empty, the error is logged
 * and the conversion is rerun in this VM. The child prints each TaskDescription property change to
 * standard output after the TASK_CHANGE prefix. Subclasses supply doConvert, and the child creates
 * them through newInstance, so they need a public no-argument constructor.
 */
package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

public abstract class FileConverter extends AbstractFileConverter
{

	/**
	 * Strips surrounding quotes from the path list and makes sure it ends with File.pathSeparator.
	 * 
	 * @param pathList
	 * @return
	 */
	private static String formatPathList(String pathList)
	{
		// e.g. "\"/a:/b\"" becomes "/a:/b:" where the path separator is ":".
		if (pathList.startsWith("\"") && pathList.endsWith("\""))
			pathList = pathList.substring(1, pathList.length() - 1);
		if (!pathList.endsWith(File.pathSeparator))
			pathList += File.pathSeparator;
		return pathList;
	}

	/**
	 * Main method for the secondary process.
	 * 
	 * @param args
	 */
	public static void main(String[] args)
	{
		if (OSTricks.usingMac)
		{
			// Headless mode means the child VM opens no display connection.
			System.setProperty("java.awt.headless", "true");
		}

		try
		{
			TaskDescription taskDescription = new TaskDescription();
			// The child has its own TaskDescription, so its progress leaves the process only as
			// these printed lines.
			taskDescription.addPropertyChangeListener(new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent evt)
				{
					System.out.println(TASK_CHANGE + " " + evt.getPropertyName() + " " + evt.getNewValue());
				}
			});
			// Positional arguments in the order createProcess writes them: converter class, source
			// path, destination path, settings.
			Class theClass = Class.forName(args[0]);
			File sourceFile = new File(args[1]);
			File destFile = new File(args[2]);
			String settings = args[3];
			FileConverter converter = (FileConverter) theClass.newInstance();

			StringBuffer sb = new StringBuffer();
			sb.append(converter.getClass().getName() + ".doConvert(");
			sb.append(sourceFile.getAbsolutePath() + ", ");
			sb.append(destFile.getAbsolutePath() + ", ");
			sb.append(settings + ", taskDescription )");
			System.out.println("invoking " + sb);

			converter.doConvert(sourceFile, destFile, settings, taskDescription, true);

			// Exit status is 0 after doConvert returns and 1 after any Exception.
			System.exit(0);
		} catch (Exception e)
		{
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * True when the roaming preferences exist but lack the key, and false when there are no
	 * roaming preferences.
	 */
	protected boolean useSeparateProcess = PreferenceManager.roaming == null
			? false
			: PreferenceManager.roaming.getBoolean("fileConversion.useSeparateProcess", true);

	public void convert(File sourceFile, File destFile, String settings, TaskDescription taskDescription)
			{
		if (taskDescription == null)
			taskDescription = new TaskDescription();
		
		// Calls the overridable method rather than reading the field, so a subclass can force
		// either mode.
		if (!useSeparateProcess())
		{
			doConvert(sourceFile, destFile, settings, taskDescription, false);
		} else
		{
			try
			{
				doConvertInSeparateProcess(sourceFile, destFile, settings, taskDescription);

				// A missing or zero-length output is thrown as a failure, so the catch below
				// reruns the conversion locally.
				if (!destFile.exists())
					throw new RuntimeException("FileConverter: the separate process failed to produce a valid file.");
				if (destFile.length() == 0)
					throw new RuntimeException("FileConverter: the separate process failed to produce a valid file.");

			} catch (RuntimeException e)
			{
				// Any RuntimeException on the child path, including one from starting the process,
				// falls back to a local conversion with the same TaskDescription.
				ErrorManager.println(e);
				doConvert(sourceFile, destFile, settings, taskDescription, false);
			}
		}

		// This final check covers both modes; a failed local conversion surfaces as a
		// RuntimeException with no message.
		if (!destFile.exists())
			throw new RuntimeException();
		if (destFile.length() == 0)
			throw new RuntimeException();
			}

	/**
	 * Finds the java executable of the running VM, falling back to Home/bin/java next to the boot library
	 * directory on non-Windows systems.
	 * 
	 * @return
	 */
	private String getJavaExecutablePath()
	{
		// The first candidate is java inside the boot library directory; on Windows it is returned
		// even if it does not exist.
		String s = System.getProperty("sun.boot.library.path") + File.separator + "java";
		File file = new File(s);
		if (!file.exists() && !OSTricks.usingWindows)
		{
			s = System.getProperty("sun.boot.library.path");
			// Keeps everything up to the last separator and appends Home/bin/java; e.g.
			// /x/Libraries becomes /x/Home/bin/java.
			s = s.substring(0, s.lastIndexOf(File.separator) + 1);
			s += "Home" + File.separator + "bin" + File.separator + "java";
			file = new File(s);
			if (file.exists())
				return s;

			System.err.println("sun.boot.library.path = " + System.getProperty("sun.boot.library.path"));
			throw new RuntimeException("could not identify java executable");
		} else
			return s;
	}

	/**
	 * Creates a process that runs the conversion in a separate java VM.
	 * 
	 * @param sourceFile
	 * @param destFile
	 * @return the created process.
	 * @throws IOException
	 */
	private Process createProcess(File sourceFile, File destFile, String settings) throws IOException
	{
		String javaExecutablePath = getJavaExecutablePath();
		// The child gets this VM's class path and native library path, so it can load the same
		// converter class.
		String classPath = formatPathList(System.getProperty("java.class.path"));

		String libraryPath = formatPathList(System.getProperty("java.library.path"));

		String securityPolicy = System.getProperty("java.security.policy");

		List<String> commands = new Vector<String>();
		commands.add(javaExecutablePath);
		commands.add("-classpath");
		commands.add(classPath);
		commands.add("-Djava.library.path=" + libraryPath);
		// On Mac, the child is started with the same data model as this VM through -d32 or -d64.
		if (OSTricks.usingMac)
			if ("32".equals(System.getProperty("sun.arch.data.model")))
				commands.add("-d32");
			else if ("64".equals(System.getProperty("sun.arch.data.model")))
				commands.add("-d64");
		
		if (securityPolicy != null)
			commands.add("-Djava.security.policy=" + securityPolicy);

		// The main class comes first, followed by the four arguments that main reads by position.
		commands.add(FileConverter.class.getName());
		commands.add(getClass().getName());
		commands.add(sourceFile.getAbsolutePath());
		commands.add(destFile.getAbsolutePath());
		commands.add(settings);

		System.out.println("Executing: " + commands);
		// Passing an array keeps paths that contain spaces as single arguments.
		return Runtime.getRuntime().exec(commands.toArray(new String[commands.size()]));
	}

	/**
	 * This method does the real, local conversion work. It is called internally, depending on the value of the
	 * useSeparateProcess() method.
	 * 
	 * @param sourceFile
	 * @param destFile
	 * @param settings
	 * @param runningInSeparateProcess true if we're running in a vanilla java secondary process.
	 */
	protected abstract void doConvert(File sourceFile, File destFile, String settings, TaskDescription taskDescription, boolean runningInSeparateProcess);
																				

	private void doConvertInSeparateProcess(File sourceFile, File destFile, String settings, TaskDescription taskDescription){
		Process process;
		try
		{
			process = createProcess(sourceFile, destFile, settings);
		} catch (IOException e)
		{
			// Wrapping the IOException as a RuntimeException lets it reach the fallback catch in
			// convert.
			RuntimeException e2 = new RuntimeException();
			e2.initCause(e);
			throw e2;
		}

		bindProcessToTaskDescription(process, taskDescription);
		waitForProcessToFinish(process, taskDescription);
	}
			

	public boolean useSeparateProcess()
	{
		return useSeparateProcess;
	}

}
