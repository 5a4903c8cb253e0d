/*
 * A save dialog for HTML exports that lets the user pick a folder, a zip file or an online project
 * location, with an accessory panel of checkboxes below it. The pane counts as a folder save when
 * the extension is empty, and the accessory appears only then or when the current location is a
 * K12Share location. The inner NovelHTMLAccessory keeps the dialog in step with the zip checkbox:
 * ticking it switches to a single file with a "zip" suffix, and clearing it switches back to a
 * folder. Each change of location picks which checkbox is visible. After the dialog closes,
 * showDialog copies the default-project choice and the project type onto a chosen K12Share
 * project.
 */
package com.t4l.export;

import com.t4l.doc.DocumentEditor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFilter;
import com.t4l.io.location.cloud.K12ShareLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.io.novel.NovelSavePaneUI;
import com.t4l.swing.Accessory;
import com.t4l.swing.T4LSaveLocationPane;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class HTMLSavePane extends T4LSaveLocationPane
{
	private static final long serialVersionUID = 1L;
	/**
	 * Built once in the constructor and kept even while hidden, so showDialog and getAccessory can
	 * read its checkboxes at any time.
	 */
	private NovelHTMLAccessory accessory;
	/**
	 * Extension stamped onto a chosen K12Share project after the dialog closes, in place of
	 * whatever extension the location had.
	 */
	private final String projectType;
	/**
	 * Fixed at construction; when true the accessory is shown at every location.
	 */
	private final boolean originallyDirectory;
	
	public HTMLSavePane(Window parent, DocumentEditor document, String extension, String projectType)
	{
		super(parent, extension);
		this.projectType = projectType;
		setUI(new NovelSavePaneUI(this));
		// An empty extension, such as "", means the export is a folder rather than a single file.
		originallyDirectory = extension.length() == 0;
		setDirectory(originallyDirectory);
		accessory = new NovelHTMLAccessory();

		// The setDirectory call above ran updateAccessory while accessory was still null, so it is
		// run again now that the panel exists.
		updateAccessory();
		setSaveName(document.getName());
		
		// Re-checks whether the accessory should show each time the user moves to another
		// location.
		getLocationHistory().addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				updateAccessory();
			}
		});
		
		// Hides K12Share project entries that are not HTML exports; every other kind of location
		// is passed through unchanged.
		setFilter(new IOLocationFilter()
		{
			@Override
			public IOLocation filter(IOLocation loc)
			{
				if(loc instanceof K12ShareProjectLocation)
				{
					K12ShareProjectLocation k12ShareLoc = (K12ShareProjectLocation) loc;
					// For example, extension "html" is kept, while "native.html" or "pdf" returns
					// null and is left out of the listing.
					if(k12ShareLoc.getExtension().endsWith("html") && !k12ShareLoc.getExtension().contains("native"))
						return loc;
					else return null;
				}
				else return loc;
			}
		});
	}
	
	@Override
	public void setDirectory(boolean b)
	{
		super.setDirectory(b);
		updateAccessory();
	}
	
	/**
	 * Picks the accessory by two tests joined by "or". A pane opened with extension ".html" at a
	 * local folder shows no accessory, but the same pane browsing a K12Share location does.
	 */
	protected void updateAccessory()
	{
		boolean useAccessory = false;
		if(originallyDirectory)
			useAccessory = true;
		if(getLocationHistory().getLocation() instanceof K12ShareLocation)
			useAccessory = true;
		if(useAccessory)
			setAccessory(accessory);
		else setAccessory(null);
	}
	
	/**
	 * The super call shows the dialog and returns the chosen location, or null. Only a K12Share
	 * project result is changed, so the later close() call on the writer can send its default flag
	 * and extension to the server.
	 */
	@Override
	public IOLocation showDialog(String key, Frame parent, String dialogTitle)
	{
		IOLocation toReturn = super.showDialog(key, parent, dialogTitle);
		if(toReturn instanceof K12ShareProjectLocation)
		{
			((K12ShareProjectLocation)toReturn).setDefault(accessory.defaultProject.isSelected());
			((K12ShareProjectLocation)toReturn).setExtension(projectType);
		}
		return toReturn;
	}
	
	/**
	 * Two checkboxes whose states are mirrored into client properties, so listeners can react
	 * through property change events. Options controls which of the two is visible, and save()
	 * records a hidden box as false.
	 */
	public static class HTMLAccessory extends Accessory
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Keys are prefixed with the class name, so they are the same for the saved map and for
		 * the client property.
		 */
		public final static String KEY_ZIP = HTMLAccessory.class.getName()+".zip";
		public final static String KEY_DEFAULT_PROJECT = HTMLAccessory.class.getName()+".defaultProject";
		
		/**
		 * Visibility modes: only zip, only the default-project box, or neither.
		 */
		public static enum Options
		{
			ZIP_AVAILABLE,
			DEFAULT_PROJECT_AVAILABLE,
			NONE
		}
		
		/**
		 * Empty panel given all spare horizontal space, which pushes the checkboxes to the right
		 * or left edge.
		 */
		JPanel fluff;
		LocalizedCheckBox zip;
		LocalizedCheckBox defaultProject;
		Options options;
		
		public HTMLAccessory(boolean rightAligned, Options options)
		{
			fluff = new JPanel();
			zip = new LocalizedCheckBox("HTMLSavePane.ZipButton");
			defaultProject = new LocalizedCheckBox("HTMLSavePane.K12Share.DefaultProject");
			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			// Right-aligned layout: the filler takes column 0 with weightx 1, and the checkboxes
			// follow at weight 0, so they sit at the right.
			if(rightAligned)
			{
				c.gridx = 0;
				c.gridy = 0;
				c.weightx = 0;
				c.weighty = 1;
				c.anchor = GridBagConstraints.WEST;
				c.insets = new Insets(3, 3, 3, 3);
				c.weightx = 1;
				c.fill = GridBagConstraints.HORIZONTAL;
				add(fluff, c);
				c.gridx++;
				c.fill = GridBagConstraints.NONE;
				c.weightx = 0;
				add(zip, c);
				c.gridx++;
				c.fill = GridBagConstraints.NONE;
				c.weightx = 0;
				add(defaultProject, c);
			}
			else
			{
				// Left-aligned layout: the checkboxes take columns 0 and 1, and the filler comes
				// last with weightx 1, so the boxes stay at the left.
				c.gridx = 0;
				c.gridy = 0;
				c.weightx = 0;
				c.weighty = 1;
				add(zip, c);
				c.gridx++;
				c.weightx = 0;
				add(defaultProject, c);
				c.gridx++;
				c.weightx = 1;
				c.anchor = GridBagConstraints.WEST;
				c.insets = new Insets(3, 3, 3, 3);
				c.fill = GridBagConstraints.HORIZONTAL;
				add(fluff, c);
			}
			
			setOptions(options);
			
			// Non-opaque, so the dialog's own background shows through the panel.
			zip.setOpaque(false);
			fluff.setOpaque(false);
			defaultProject.setOpaque(false);
			
			// Runs on each user click; putClientProperty fires a property change only when the
			// stored value actually changes.
			ActionListener actionListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					putClientProperty(KEY_ZIP, zip.isSelected());
					putClientProperty(KEY_DEFAULT_PROJECT, defaultProject.isSelected());
				}
			};

			zip.addActionListener(actionListener);
			defaultProject.addActionListener(actionListener);
			
			// Seeds the checkbox states and both client properties before any saved settings are
			// read.
			read(null);
		}
		
		/**
		 * At most one box is ever visible: DEFAULT_PROJECT_AVAILABLE shows only defaultProject,
		 * ZIP_AVAILABLE shows only zip, and any other value, null included, hides both.
		 */
		public void setOptions(Options options)
		{
			this.options = options;
			if(Options.DEFAULT_PROJECT_AVAILABLE.equals(options))
			{
				defaultProject.setVisible(true);
				zip.setVisible(false);
			}
			else
				if(Options.ZIP_AVAILABLE.equals(options))
				{
					defaultProject.setVisible(false);
					zip.setVisible(true);
				}
				else
				{
					defaultProject.setVisible(false);
					zip.setVisible(false);
				}
		}
		
		/**
		 * setSelected does not fire action events, so the client properties are updated here by
		 * hand; otherwise listeners would keep the old values.
		 */
		@Override
		public void read(Map<String, Object> source)
		{
			defaultProject.setSelected(getBoolean(source, KEY_DEFAULT_PROJECT, false));
			zip.setSelected(getBoolean(source, KEY_ZIP, false));
			putClientProperty(KEY_ZIP, zip.isSelected());
			putClientProperty(KEY_DEFAULT_PROJECT, defaultProject.isSelected());
		}
		
		/**
		 * A box counts as false when hidden. For example, with zip ticked but the options set to
		 * DEFAULT_PROJECT_AVAILABLE, KEY_ZIP is stored as false.
		 */
		@Override
		public void save(Map<String,Object> dest)
		{
			dest.put(KEY_ZIP, zip.isVisible() && zip.isSelected());
			dest.put(KEY_DEFAULT_PROJECT, defaultProject.isVisible() && defaultProject.isSelected());
		}
	}
	
	@Override
	public HTMLAccessory getAccessory()
	{
		return accessory;
	}
	
	/**
	 * Inner class, so its listeners can call the pane's setSuffix, setDirectory and
	 * getLocationHistory directly.
	 */
	class NovelHTMLAccessory extends HTMLAccessory
	{
		private static final long serialVersionUID = 1L;

		public NovelHTMLAccessory()
		{
			super(true, Options.ZIP_AVAILABLE);

			// Switches between a zip file and a folder. Ticking zip sets suffix "zip" and file
			// mode; clearing it sets an empty suffix and folder mode.
			addPropertyChangeListener(KEY_ZIP, new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent e)
				{
					if(zip.isSelected())
					{
						setSuffix("zip");
						setDirectory(false);
					}
					else
					{
						setSuffix("");
						setDirectory(true);						
					}
				}
			});
			
			// Chooses the visible box from the new location: a K12Share location gives the
			// default-project box, a folder save gives zip, and anything else gives neither.
			getLocationHistory().addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					if(getLocationHistory().getLocation() instanceof K12ShareLocation)
						setOptions(Options.DEFAULT_PROJECT_AVAILABLE);
					else
					if(isDirectory())
						setOptions(Options.ZIP_AVAILABLE);
					else
						setOptions(Options.NONE);
				}
			});
		}	
	}
}
