package com.t4l.visual.deprecated;

import com.t4l.error.ErrorManager;
import com.t4l.swing.warning.WarningContainer;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

/**
 * Files created by major versions before 4 that have a page transition set
 *  in the canvas get that transition marked as active.
 */
public class CanvasTransitionFilter implements DeprecationFilter
{
	public void filter(DocumentNode m, String creator, String creatorVersion,
		WarningContainer warning)
	{
		if (m instanceof VisualCanvas==false) return;
		
		VisualCanvas vc=(VisualCanvas)m;

		try
		{
			// Only the text before the first dot is parsed, so "3.2" gives major version 3. A
			// version with no dot makes indexOf return -1 and substring throw, which is logged and
			// the canvas left unchanged.
			creatorVersion=creatorVersion.substring(0,creatorVersion.indexOf("."));
			int majorVersion=Integer.parseInt(creatorVersion);
	
			if (majorVersion<4 && vc.getValue("page transition")!=null)
				vc.setPageTransitionActive(true);
		}
		catch (IndexOutOfBoundsException iob)
		{
			ErrorManager.println(iob);
		}
		catch (NumberFormatException nfe)
		{
			ErrorManager.println(nfe);
		}
	}
}
