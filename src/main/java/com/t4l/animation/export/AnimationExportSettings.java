/*
 * Turns an option string into a MovieToolkit.ExportType, falling back to DEFAULT for null, empty
 * or unknown text.
 */
package com.t4l.animation.export;

import com.t4l.animation.MovieToolkit;
import com.t4l.animation.MovieToolkit.ExportType;
import com.t4l.error.ErrorManager;
import com.t4l.export.ExportSettings;

/**
 * This class is responsible for the settings related to animation exporters.
 */
public class AnimationExportSettings implements ExportSettings
{
	private MovieToolkit.ExportType currentOption = ExportType.DEFAULT;
	
	public void setOption(String option) {
		if (option == null || "".equals(option))
			currentOption = ExportType.DEFAULT;
		else {
			// Cleared first so the finally block can tell whether either lookup succeeded.
			currentOption = null;
			try {
				currentOption = ExportType.valueOf(option.toUpperCase());
			}catch (IllegalArgumentException iae){
				// Reached when the upper-cased name is no constant name; each constant's toString
				// is then compared without regard to case.
				for(ExportType o : ExportType.values())
					if(o.toString().toLowerCase().equals(option.toLowerCase())){
						currentOption = o;
						break;
						}
			}finally{
				// This also runs after a successful valueOf, where currentOption is already set
				// and stays.
				if (currentOption == null){
					ErrorManager.println(new IllegalArgumentException("Failed setting animation export option: "+option));
					currentOption = ExportType.DEFAULT;
					}
				}
		}
	}

	public MovieToolkit.ExportType getOption()
	{
		return currentOption;
	}
}
