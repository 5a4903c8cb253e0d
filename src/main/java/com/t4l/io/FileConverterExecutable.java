/*
 * Wraps an external executable as a converter. The constructor locates the program and records its
 * input and output types in lowercase. convert runs the program with the source path, destination
 * path and settings as arguments, then uses bindProcessToTaskDescription and
 * waitForProcessToFinish. After the process ends, a cancelled task throws UserCancelledException,
 * and a missing or empty destination throws IOException.
 */
package com.t4l.io;

import com.t4l.UserCancelledException;
import com.t4l.mac.jni.RuntimeExecutor;
import com.t4l.swing.TaskDescription;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class FileConverterExecutable extends AbstractFileConverter
{
	File executableFile;
	Set<String> inputTypes = new HashSet<String>();
	Set<String> outputTypes = new HashSet<String>();

	/**
	 * @param executableName
	 *            the name of the executable; it is looked up directly and, failing that, in the "tools" folder.
	 * @param inputTypes
	 * @param outputTypes
	 * @throws FileNotFoundException
	 */
	public FileConverterExecutable(String executableName, String[] inputTypes, String[] outputTypes)
			throws FileNotFoundException
	{
		super();
		if (executableName == null)
			throw new NullPointerException();

		// If neither lookup finds the program, FileNotFoundException is thrown before any type is
		// recorded.
		setExecutable(findFile(executableName));
		// Null type arrays are treated as empty.
		if (inputTypes == null)
			inputTypes = new String[0];
		if (outputTypes == null)
			outputTypes = new String[0];
		// Lowercasing merges case variants; e.g. "PNG" and "png" become one entry.
		for (int i = 0; i < inputTypes.length; i++)
			this.inputTypes.add(inputTypes[i].toLowerCase());
		for (int i = 0; i < outputTypes.length; i++)
			this.outputTypes.add(outputTypes[i].toLowerCase());
	}

	@Override
	public Set<String> getInputFileTypes()
	{
		// Callers get a copy, so changing the returned set leaves this converter's types
		// unchanged.
		Set<String> copy = new HashSet<String>();
		copy.addAll(inputTypes);
		return copy;
	}

	@Override
	public Set<String> getOutputFileTypes()
	{
		Set<String> copy = new HashSet<String>();
		copy.addAll(outputTypes);
		return copy;
	}

	protected File findFile(String fileName) throws FileNotFoundException
	{
		if (fileName == null)
			throw new NullPointerException();
		// The name is tried as given first, then under tools; only the second result is also
		// checked with exists().
		File file = MiscFile.findFile(fileName, System.out, true, false, false);
		if (file != null)
			return file;
		file = MiscFile.findFile("tools" + File.separator + fileName, System.out, true, false, false);
		if (file != null && file.exists())
			return file;
		throw new FileNotFoundException(fileName);
	}

	protected void setExecutable(File file)
	{
		if (file == null)
			throw new NullPointerException();
		this.executableFile = file;
	}

	/**
	 * Use this method to export a file, given specified conversion settings.
	 * 
	 */
	public void convert(File sourceFile, File destFile, String settings, TaskDescription taskDescription) throws IOException
	{
		if (taskDescription == null)
			taskDescription = new TaskDescription();
		if (sourceFile == null)
			throw new NullPointerException();
		if (destFile == null)
			throw new NullPointerException();
		if (settings == null)
			settings = "";
			
		// Progress is set to a determinate scale from 0 to 100 before the process starts.
		taskDescription.setMaximum(100);
		taskDescription.setIndeterminate(false);

		// A null settings value was replaced by "", so no argument is null; e.g. [exe, /in.x,
		// /out.y, ""].
		String[] args = new String[] { executableFile.getPath(), sourceFile.getAbsolutePath(), destFile.getAbsolutePath(), settings };

		for (int i = 0; i < args.length; i++)
			System.out.println("args[" + i + "] = " + args[i]);

		// The first element is the command, and the remaining three are copied into args2 for
		// RuntimeExecutor.
		String command = args[0];
		String[] args2 = new String[args.length - 1];
		for (int i = 0; i < args2.length; i++)
			args2[i] = args[i + 1];

		Process process = RuntimeExecutor.execute(command, args2);
				
		bindProcessToTaskDescription(process, taskDescription);
		waitForProcessToFinish(process, taskDescription);
		
		// Cancellation is checked before the output, so it is reported as a user cancellation
		// rather than as an IOException.
		if (taskDescription.isCancelled())
			throw new UserCancelledException();
				
		if (!destFile.exists())
		throw new IOException();

		if (destFile.length() == 0)
			throw new IOException();

	}
}
