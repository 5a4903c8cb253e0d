/*
 * An open-location pane that picks its UI according to sandbox state. Depending on a roaming
 * preference, it can replace its own dialog with the operating system file chooser offered by
 * NovelOpenPaneUI. The suffix-array constructor stores a copy of the suffixes as the "suffixes"
 * client property and uses a graphic cache that supplies no icons in the sandbox.
 */
package com.t4l.swing;

import com.t4l.io.Sandbox;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.GraphicCache;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOSelectionModel;
import com.t4l.io.location.LocationHistory;
import com.t4l.io.novel.NovelOpenPaneUI;
import com.t4l.plaf.OpenLocationPaneUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.location.OpenLocationPane;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Array;

import javax.swing.Icon;

public class T4LOpenLocationPane extends OpenLocationPane
{
	private static final long serialVersionUID = 1L;
	
	public IOLocation[] showDialog(String preferenceKey, Frame parent, String dialogTitle)
	{
		OpenLocationPaneUI ui = getUI();
		// Only NovelOpenPaneUI offers the system chooser; with any other UI the superclass dialog
		// is used.
		if (ui instanceof NovelOpenPaneUI)
		{
			if (preferenceKey==null)
			{
				preferenceKey="openDialog.type";
			}


			NovelOpenPaneUI n = (NovelOpenPaneUI)ui;
			// Defaults to "custom" when unset; only "os" selects the system chooser.
			String type = PreferenceManager.roaming.getString(preferenceKey,"custom");

			if ("os".equals(type))
			{
				File file = n.getBrowsedFile(parent);			
				// A cancelled chooser yields an empty array rather than null.
				if (file==null) return new IOLocation[0];
				return new FileLocation[] { new FileLocation(file)};
			}
		}
		return super.showDialog(parent,dialogTitle);	
	}
	
	public IOLocation[] showDialog(Frame parent, String dialogTitle)
	{
		return showDialog(null,parent,dialogTitle);
	}

	public T4LOpenLocationPane(LocationHistory directoryStack, IOSelectionModel selectionModel, GraphicCache graphicCache)
	{
		super(directoryStack, selectionModel, graphicCache);
	}


	public T4LOpenLocationPane(String suffix)
	{
		super(suffix);
	}
	
	public T4LOpenLocationPane(String[] suffixes, boolean multipleSelection)
	{
		super(new LocationHistory(), new IOSelectionModel(multipleSelection), new SandboxSafeGraphicCache());
		
		// The copy keeps the runtime component type of the array passed in, so a String[] stays a
		// String[]. Later changes to the caller's array do not reach the stored property.
		Object[] copy = (Object[]) Array.newInstance(suffixes.getClass().getComponentType(), suffixes.length);
		System.arraycopy(suffixes, 0, copy, 0, suffixes.length);
		
		putClientProperty("suffixes", copy);
	}

	public void updateUI()
	{
		// In the sandbox, the Aqua-based UI is used whatever the current look and feel.
		if (Sandbox.isActive())
		{
			setUI(new T4LAquaOpenLocationPaneUI(this));
		}
		else
		{
			super.updateUI();
		}
	}
	
	static class SandboxSafeGraphicCache extends GraphicCache
	{
		public Icon requestIcon(IOLocation loc)
		{
			// Returns no icon in the sandbox; thumbnails are still requested from the superclass.
			if (Sandbox.isActive()) return null;
			else return super.requestIcon(loc);
		}
		
		public BufferedImage requestThumbnail(IOLocation loc)
		{
			return super.requestThumbnail(loc);
		}
	}
}
