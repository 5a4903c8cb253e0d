/*
 * Renames a visual member after its stored "html.alttag" value, keeping the old name when that
 * value is missing or empty; other node types are left untouched.
 */
package com.t4l.visual.deprecated;

import com.t4l.swing.warning.WarningContainer;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

/**
 * Alt tags are renames objects.
 */
public class AltTagDeprecationFilter implements DeprecationFilter
{
	public void filter(DocumentNode m, String creator, String creatorVersion,
		WarningContainer warningContainer)
	{
		if (!(m instanceof VisualMember)) return;
	
		if (m.getValue("html.alttag") == null) return;

		String alt=(String)m.getValue("html.alttag");

		if (alt.length()>0)
			m.setName(alt);
	}
}
