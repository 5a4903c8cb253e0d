/*
 * An open-location pane UI that, in the sandbox, adds standard user folders to the source list
 * before building the GUI, and picks the default directory from either the working directory or
 * the home directory.
 */
package com.t4l.swing;

import com.t4l.SystemConfiguration;
import com.t4l.io.Sandbox;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.plaf.AquaOpenLocationPaneUI;
import com.t4l.swing.location.LocationPane;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;

public class T4LAquaOpenLocationPaneUI extends AquaOpenLocationPaneUI
{
	public T4LAquaOpenLocationPaneUI(LocationPane p)
	{
		super(p);
	}
	
	protected void installGUI(JComponent panel, boolean includeFooter)
	{
		// Only in the sandbox; otherwise the source list is left as the superclass sets it up.
		if (Sandbox.isActive())
		{
			// Create a list of things we want
			ArrayList<File> potentials = new ArrayList<File>();
			potentials.add(new File(SystemConfiguration.getUserWorkingDirectory()));
			potentials.add(new File(SystemConfiguration.mydocuments));
			potentials.add(new File(SystemConfiguration.myvideos));
			potentials.add(new File(SystemConfiguration.mymusic));
			potentials.add(new File(SystemConfiguration.mypictures));
			// Sorted by File's path ordering before filtering, so existing folders appear in the
			// source list in path order.
			Collections.sort(potentials);
			
			// Filter out things that don't exist
			ArrayList<FileLocation> actuals = new ArrayList<FileLocation>();
			for (File potentialFile : potentials)
			{
				if (potentialFile.exists()) actuals.add(new FileLocation(potentialFile));
			}
			FileLocation[] locations = actuals.toArray(new FileLocation[actuals.size()]);
			
			// Access the model and update
			sourceList.add(locations);
		}
		
		// Runs after any sandbox locations have been added to sourceList.
		super.installGUI(panel,includeFooter);
	}

	@Override
	public IOLocation getDefaultDirectory()
	{
		// Uses the working directory in the sandbox and the home directory otherwise. Its
		// Documents subfolder is preferred if it exists, else the directory itself; for example,
		// /home/u yields /home/u/Documents.
		String userDir = Sandbox.isActive() ? "user.dir" : "user.home";
		
		File documents = new File(System.getProperty(userDir) + "/Documents");
		if (documents.exists()) return new FileLocation(documents);

		File home = new File(System.getProperty(userDir));
		return new FileLocation(home);
	}
}
