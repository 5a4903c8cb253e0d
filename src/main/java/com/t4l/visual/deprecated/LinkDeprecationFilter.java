/*
 * Rewrites a visual component's legacy "link" and "linktype" values into a single Hyperlink. The
 * instance method only checks the node type and delegates to the static one, which clears both old
 * values first and then builds the Hyperlink form chosen by the link type.
 */
package com.t4l.visual.deprecated;

import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.html.Hyperlink;
import com.t4l.swing.warning.WarningContainer;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This deprecation filter converts old link values to the newer
 *  format.
 */
public class LinkDeprecationFilter implements DeprecationFilter
{
	public void filter(DocumentNode m, String creator, String creatorVersion,
		WarningContainer warning)
	{
		if (m instanceof VisualComponent==false) return;
		
		filter((VisualComponent)m);
	}



	public static void filter(VisualComponent m)
	{
		Object link=m.getValue("link");
		String linkType=(String)m.getValue("linktype");

		// A link stored without any type is not skipped here; it reaches the unrecognized-type
		// branch at the end.
		if (link==null && linkType==null) return;
		
		m.setValue("link",null);
		m.setValue("linktype",null);

		if ("anotherpage".equals(linkType))
		{
			m.setLink(new Hyperlink(link));
		}
		else
		if ("previous".equals(linkType))
		{
			m.setLink(new Hyperlink(Hyperlink.LINK_PREVIOUS));
		}
		else
		if ("first".equals(linkType))
		{
			m.setLink(new Hyperlink(Hyperlink.LINK_FIRST));
		}
		else
		if ("next".equals(linkType))
		{
			m.setLink(new Hyperlink(Hyperlink.LINK_NEXT));
		}
		else
		if ("last".equals(linkType))
		{
			m.setLink(new Hyperlink(Hyperlink.LINK_LAST));
		}
		else
		if ("mailto".equals(linkType) || "url".equals(linkType))
		{
			try
			{
				String string=link.toString();

				if (string.indexOf('@')!=-1)
				{
					if (string.toLowerCase().startsWith("mailto:")==false)
						string="mailto:"+string;
				}
				else
				{
					if (string.matches("(?is)(https?|ftp|file)://.*")==false)
						string="http://"+string;
				}

				m.setLink(new Hyperlink(new URL(string)));
			}
			catch (MalformedURLException e)
			{
				RuntimeException e2=new RuntimeException();
				e2.initCause(e);
				throw e2;
			}
		}
		else
		if ("file".equals(linkType))
		{
			if (link instanceof File)
				m.setLink(new Hyperlink(link));
			else
				m.setLink(new Hyperlink(link.toString()));
		}
		else
		{
			RuntimeException e=new RuntimeException("unrecognized link type "
				+ "\""+linkType+"\" ("+link+")");
			// Under the debugger the error propagates; otherwise it is only logged, and the
			// component ends with no link because both old values were already cleared.
			if (Debugger.isDebugging()) throw e;
			ErrorManager.println(e);
		}
	}
}
