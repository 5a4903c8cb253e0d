/*
 * A filter that leaves out name text boxes by returning null for them and keeps everything else.
 */
package com.t4l.export;

import com.t4l.visual.VisualTextBox;

public class HideStudentNameFilter implements ExportableFilter
{
	public Exportable filterExportable(Exportable exportable)
	{
		if(VisualTextBox.isNameTextBox(exportable))
			return null;
		else return exportable;
	}
}
