/*
 * Backs a file chooser with the library panel. The list's selection model never lets a folder-like
 * container share the selection with other items. The sidebar of special folders is built from
 * roaming preferences according to open or save mode. Selection queries return the camera's label
 * instead of the list selection while the camera is the current directory. buildSpecialFolders
 * caches each sidebar object in specialFoldersTable, by key or absolute path, before weighting
 * them, and searchSpecialFolders also queries a media server for the activities, backgrounds and
 * photo folders.
 */
package com.t4l.io.novel;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.library.DVCameraLibraryObject;
import com.t4l.swing.library.IPhotoLibraryObject;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.LibraryQuery;
import com.t4l.swing.library.LibraryResourceLabel;
import com.t4l.swing.library.LibrarySeparator;
import com.t4l.swing.library.MediaServer;
import com.t4l.swing.library.MediaServerLibraryObject;
import com.t4l.swing.library.Pics4LearningLibraryObject;
import com.t4l.swing.library.RecentDocumentsLibraryObject;
import com.t4l.swing.library.ResourceObject;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionListener;

public class NovelLibraryPanel	extends LibraryPanel
{
	/**
	 * Prefixes a library key with "filechooser." so chooser preferences sit under their own
	 * prefix; for example "library.recent" becomes "filechooser.library.recent".
	 */
	public static String getNovelKey(String libraryPanelKey)
	{
		return "filechooser."+libraryPanelKey;
	}
	
	/**
	 * Compared case-insensitively, only m4p, m4b and m4v are rejected; every other suffix is
	 * accepted, and a null suffix throws.
	 */
	public boolean isFileSuffixSupported(String suffix)
	{
		if(suffix.equalsIgnoreCase("m4p") || suffix.equalsIgnoreCase("m4b") || suffix.equalsIgnoreCase("m4v"))
			return false;
		
		return true;
	}

	FilenameFilter filter;


	/**
	 * Uses open-dialog mode when none is given.
	 */
	public NovelLibraryPanel(ApplicationFrame frame, FilenameFilter filter)
	{
		this(frame, filter, NovelFileChooser.OPEN_DIALOG);
	}

	public NovelLibraryPanel(ApplicationFrame frame,
		FilenameFilter filter, int mode)
	{
		// The last superclass argument is true only in open-dialog mode.
		super(frame, null, true, true, mode==NovelFileChooser.OPEN_DIALOG);

		list.setDragEnabled(false);
		
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// A container is only ever selected alone: choosing one replaces the selection with it,
		// and adding an item while a container is selected replaces the selection with that item.
		list.setSelectionModel(new DefaultListSelectionModel()
		{
			public void addSelectionInterval(int index0, int index1)
			{
				// Only index1 is tested here; if it is a container, index0 is ignored and the
				// selection becomes that one index.
				boolean c1 = isContainer(index1);
				
				if(c1)
				{
					super.setSelectionInterval(index1, index1);
					return;
				}
				
				// For example, with a folder at 2 selected, adding file 5 leaves only 5 selected
				// rather than both.
				int[] indexes = NovelLibraryPanel.this.list.getSelectedIndices();
				for(int i=0; i<indexes.length; i++)
				{
					if(isContainer(indexes[i]))
					{
						super.setSelectionInterval(index1, index1);
						return;
					}
				}
				
				super.addSelectionInterval(index0, index1);
			}
		
			public void setSelectionInterval(int index0, int index1)
			{
				// A single index goes straight to the superclass; containers are filtered only for
				// ranges.
				if(index0 != index1)
				{
					if(isContainer(index1))
					{
						super.setSelectionInterval(index1, index1);
						return;
					}
					
					// if a folder is between index0 and index1, we have to address this. 

					boolean increment = index0 < index1;

					int step = increment ? 1 : -1;
					// d is one step past index1 in the walking direction, so both ends are
					// visited; for example index0=5 and index1=2 give step -1 and d=1, visiting 5,
					// 4, 3, 2.
					int d = increment ? index1+1 : index1-1;

					boolean containContainers = false;
					for(int i=index0; i != d; i+=step)
					{
						if(isContainer(i))
						{
							containContainers = true;
						}
					}

					if(containContainers)
					{
						// clear selection first.
						super.clearSelection();

						// Each non-container is added through the overridden addSelectionInterval,
						// which passes it on because the cleared selection holds no container; a
						// range 1..4 with a folder at 3 ends up selecting 1, 2 and 4.
						for(int i=index0; i != d; i+=step)
						{
							boolean isContainer = isContainer(i);
							if(!isContainer)
							{
								addSelectionInterval(i, i);
							}
						}
						return;
					}
				}

				super.setSelectionInterval(index0, index1);
			}

			private boolean isContainer(int index)
			{
				// A null element counts as not a container.
				LibraryResourceLabel obj = (LibraryResourceLabel)NovelLibraryPanel.this.list.getModel().getElementAt(index);
				if(obj != null)
				{
					if(obj.getLibraryObject().isResourceContainer())
					{
						return true;
					}
				}
				return false;
			}
		});

		this.filter = filter;

		listCellRenderer.setShowAddHotspot(ResourceLabelListCellRenderer.HotspotOption.off);
	}
	
	/**
	 * The chooser panel gets no border.
	 */
	protected Border createBorder()
	{
		return null;
	}
	
	/**
	 * Left empty, so the renderer keeps the settings made when getListCellRenderer created it.
	 */
	protected void updateListCellRenderer()
	{
	}

	/**
	 * Created once on first call, with a 12-point font and 120x120 cells; font antialiasing is
	 * turned off on Windows Vista.
	 */
	protected ResourceLabelListCellRenderer getListCellRenderer()
	{
		if(listCellRenderer==null)
		{
			listCellRenderer = new ResourceLabelListCellRenderer(null);
			listCellRenderer.setList(list);
			listCellRenderer.setFontSize(12);
			listCellRenderer.setRenderingSize(new Dimension(120, 120));

			if(OSTricks.usingWindows && OSTricks.usingVista)
			{
				listCellRenderer.setAntialiasFont(false);
			}
		}
		return listCellRenderer;
	}

	public Object getSelectedValue()
	{
		// With no current directory there is no selection to report.
		if(currentDirectory==null)
		{
			return null;
		}

		// When the camera is the current directory, its label is returned whatever the list holds.
		if(currentDirectory==cameraLibraryObject)
		{
			return cameraLibraryObject.getResourceLabel();
		}
		else
		{
			return list.getSelectedValue();
		}
	}

	/**
	 * Follows the same routing as getSelectedValue, wrapping the camera label in a one-element
	 * array.
	 */
	public Object[] getSelectedValues()
	{
		if(currentDirectory==null)
		{
			return null;
		}

		if(currentDirectory==cameraLibraryObject)
		{
			return new Object[] { cameraLibraryObject.getResourceLabel() };
		}
		else
		{
			return list.getSelectedValues();
		}
	}

	public void addListSelectionListener(ListSelectionListener listener)
	{
		list.addListSelectionListener(listener);
	}

	public void setSelectedIndex(int i)
	{
		list.setSelectedIndex(i);
	}


	protected FilenameFilter getSupportedFilenameFilter()
	{
		return filter;
	}

	protected void setSupportedFilenameFilter(FilenameFilter filter)
	{
		this.filter = filter;
	}
	
	/**
	 * Folder dragging, dragging in general and searching are all turned off for the chooser.
	 */
	protected boolean allowDraggingFolders()
	{
		return false;
	}

	protected boolean allowDragging()
	{
		return false;
	}
	
	protected boolean allowSearching()
	{
		return false;
	}
	
	/**
	 * Returns the panel's own vector, so changes made by callers affect the sidebar list.
	 */
	public Vector getSpecialFolders()
	{
		return specialFolders;
	}
	
	public JPanel getDisplayPanel()
	{
		// The preferred size is reset to 400x300 on every call before the panel is handed out.
		cardPanel.setPreferredSize(new Dimension(400, 300));
		return cardPanel;
	}
	
	public JPanel makeSearchPanel()
	{
		JPanel returnValue = super.makeSearchPanel();
		
		// A saturation of -1 turns the search and cancel icons gray; both icons must hold
		// BufferedImages or the casts below throw.
		MultiFilter grayFilter = new MultiFilter();
		grayFilter.setSaturate(-1f);
	
		BufferedImage searchImage = (BufferedImage)searchIcon.getImage();
		BufferedImage cancelImage = (BufferedImage)cancelIcon.getImage();
		
		searchButton.setIcon(new ImageIcon(grayFilter.filter(searchImage)));
		cancelSearchButton.setIcon(new ImageIcon(grayFilter.filter(cancelImage)));
		
		return returnValue;
	}

	public LibraryViewPreference.Mode getViewMode(boolean interpretDefault)
	{
		// The chooser always shows icons, whatever interpretDefault says.
		return LibraryViewPreference.Mode.icon;
	}
	
	public void populateList(Object d, boolean force)
	{
		// A null directory is ignored rather than passed to the superclass.
		if(d==null)	return;

		super.populateList(d, force);
	}

	public void fileSelected(String name, Object obj, Point2D p)
	{
		// The old value -1 never equals the current time, so listeners are notified on every call.
		firePropertyChange("fileSelected", -1L,	System.currentTimeMillis());
	}
	
	public void buildSpecialFolders() throws Exception
	{
		// Open mode adds standard folders, a separator, user directories, Pics4Learning, iPhoto,
		// the camera and recent documents, each only when its check passes; save mode adds only
		// documents, desktop and user directories.
		if(mode==NovelFileChooser.OPEN_DIALOG)
		{
			addKey(specialFolders,"library.mydocuments");
			addKey(specialFolders,"library.mydesktop");

			// My Pictures is left out on the Mac.
			if(!OSTricks.usingMac)
			{
				addKey(specialFolders,"library.mypictures");
			}

			addKey(specialFolders,"library.photo");
			addKey(specialFolders,"library.activities");
			addKey(specialFolders,"library.backgrounds");
			
			LibrarySeparator sep = new LibrarySeparator();
			specialFolders.add(sep.getLibraryObject());
			specialFoldersTable.put("separator", sep.getLibraryObject());

			// Each value in the "filechooser.library.directories" preference family is treated as
			// a folder path.
			String libKey=getNovelKey("library.directories");
			Properties props = PreferenceManager.roaming.getFamily(libKey);
			Enumeration e = props.keys();
			Vector addedPaths = new Vector();
			while(e.hasMoreElements())
			{
				String k = (String)e.nextElement();
				String s = props.getProperty(k);

				File f2 = new File(s);

				String path = f2.getAbsolutePath();
				// addedPaths removes duplicates by absolute path within this build; a missing or
				// unreadable path is still recorded but gets no sidebar entry.
				if(!addedPaths.contains(path))
				{
					addedPaths.add(path);
					if(f2.exists() && f2.canRead())
					{
						ResourceObject lo = null;
	
						// Objects cached under a path are reused, so rebuilding the sidebar does
						// not create new ones.
						if(specialFoldersTable.get(path)!=null)
						{
							lo = specialFoldersTable.get(path);
						}
						else
						{
							lo = createLibraryObject(path, f2);
							specialFoldersTable.put(path, lo);
						}
						specialFolders.add(lo);
					}
				}
			}

			if(allowPics4Learning())
			{
				ResourceObject lo = null;

				if(specialFoldersTable.get("pics.library.object")!=null)
				{
					lo = specialFoldersTable.get("pics.library.object");
				}
				else
				{
					lo = new Pics4LearningLibraryObject(this);
					specialFoldersTable.put("pics.library.object", lo);
				}
				specialFolders.add(lo);
			}
			
			if(allowMediaServer())
			{
			}

			if(allowIPhoto())
			{
				ResourceObject lo = null;

				if(specialFoldersTable.get("iphoto.library.object")!=null)
				{
					lo = specialFoldersTable.get("iphoto.library.object");
				}
				else
				{
					lo = new IPhotoLibraryObject(this, "iPhoto");
					specialFoldersTable.put("iphoto.library.object", lo);
				}
				specialFolders.add(lo);
			}
			if(allowDVCamera())
			{
				// The camera is never created here; it is listed only once getCameraLibraryObject
				// has made it and it has been tested and found present.
				if(cameraLibraryObject!=null && cameraLibraryObject.isTested() && !cameraLibraryObject.isMissing())
				{
					specialFolders.add(cameraLibraryObject);
					
					if(specialFoldersTable.get("dv.camera.library.object")==null)
					{
						specialFoldersTable.put("dv.camera.library.object", cameraLibraryObject);
					}
				}
			}

			// Shown unless the "filechooser.library.recent" preference is set to false.
			if(shouldAddKey("library.recent"))
			{
				ResourceObject lo = null;
				if(specialFoldersTable.get(NovelLibraryPanel.getNovelKey("library.recent"))!=null)
				{
					lo = specialFoldersTable.get(NovelLibraryPanel.getNovelKey("library.recent"));
				}
				else
				{
					lo = new RecentDocumentsLibraryObject();
					specialFoldersTable.put(NovelLibraryPanel.getNovelKey("library.recent"), lo);
				}
				specialFolders.add(lo);
			}
		}
		else if(mode==NovelFileChooser.SAVE_DIALOG)
		{
			addKey(specialFolders,"library.mydocuments");
			addKey(specialFolders,"library.mydesktop");

			String libKey=getNovelKey("library.directories");
			Properties props = PreferenceManager.roaming.getFamily(libKey);
			Enumeration e = props.keys();
			Vector addedPaths = new Vector();
			while(e.hasMoreElements())
			{
				String k = (String)e.nextElement();
				String s = props.getProperty(k);

				File f2 = new File(s);

				String path = f2.getAbsolutePath();
				if(!addedPaths.contains(path))
				{
					addedPaths.add(path);
					if(f2.exists() && f2.canRead())
					{
						ResourceObject lo = null;
	
						if(specialFoldersTable.get(path)!=null)
						{
							lo = specialFoldersTable.get(path);
						}
						else
						{
							lo = createLibraryObject(path, f2);
							specialFoldersTable.put(path, lo);
						}
						specialFolders.add(lo);
					}
				}
			}
		}

		// Gathers each distinct parent of the special folders into specialFoldersParents.
		for(int i=0; i<specialFolders.size(); i++)
		{
			Object p = specialFolders.get(i).getParentObject();

			if(!specialFoldersParents.contains(p))
			{
				specialFoldersParents.add(p);
			}
		}

		// Weights by key: documents 0, desktop 1, recent 2, separator 4, and 25 for every other
		// key; the loop below then changes user directories to 3.
		Enumeration k = specialFoldersTable.keys();
		while(k.hasMoreElements())
		{
			String key = (String)k.nextElement();
			if(specialFoldersTable.get(key)!=null)
			{
				ResourceObject lo = specialFoldersTable.get(key);
				if(key.equals("library.mydocuments"))
				{
					lo.setWeight(0);
				}
				else if(key.equals("library.mydesktop"))
				{
					lo.setWeight(1);
				}
				else if(key.equals(NovelLibraryPanel.getNovelKey("library.recent")))
				{
					lo.setWeight(2);
				}
				else if(key.equals("separator"))
				{
					lo.setWeight(4);
				}
				else
				{
					lo.setWeight(25);
				}
			}
		}

		// Re-reads the directory preference and sets weight 3 on each cached directory object,
		// overriding the 25 given above.
		String libKey=getNovelKey("library.directories");
		Properties props = PreferenceManager.roaming.getFamily(libKey);
		Enumeration e = props.keys();
		while(e.hasMoreElements())
		{
			String pk = (String)e.nextElement();
			String s = props.getProperty(pk);

			File f2 = new File(s);
			ResourceObject lo = specialFoldersTable.get(f2.getAbsolutePath());
			if(lo!= null)
				lo.setWeight(3);
		}
	}


	/**
	 * Starts at -1; the constructor does not set it, so it changes only through setMode.
	 */
	private int mode = -1;
	LibraryPanelContextMenu contextMenu;

	public void setMode(int mode)
	{
		// Setting the current mode again does nothing; a different mode calls update().
		if(this.mode==mode) return;

		this.mode = mode;

		update();
	}

	public int getMode()
	{
		return mode;
	}

	protected boolean shouldAddKey(String key)
	{
		String filechooserKey = NovelLibraryPanel.getNovelKey(key);
		// A preference that has not been set counts as true.
		return PreferenceManager.roaming.getBoolean(filechooserKey, true);
	}

	protected DVCameraLibraryObject getCameraLibraryObject()
	{
		if(cameraLibraryObject==null)
		{
			// Created once at 270x200 and kept for later calls.
			cameraLibraryObject =
				new DVCameraLibraryObject(this, new Dimension(270, 200), false, true);
		}

		return cameraLibraryObject;
	}
	
	/**
	 * Does nothing if the camera object was never created; stopCameraPreview works the same way.
	 */
	public void startCameraPreview()
	{
		if(cameraLibraryObject!=null)
		{
			cameraLibraryObject.startPreviewing();
		}
	}

	public void stopCameraPreview()
	{
		if(cameraLibraryObject!=null)
		{
			cameraLibraryObject.stopPreviewing();
		}
	}
	
	
	protected void showContextualMenu(Object currentDirectory, ResourceLabel selectedLabel, Point loc)
	{
		// Built on first use and reused afterwards.
		if(contextMenu==null)
			contextMenu = new LibraryPanelContextMenu(this);

		contextMenu.showContextualMenu(currentDirectory, selectedLabel, loc);
	}
	
	protected ResourceObject[] searchSpecialFolders(	
			LibraryQuery query,
			SortedListModel lm,
			boolean recursive,
			Cancellable cancellable)
	{
		// Collects the matches from each special folder and stops after the folder during which
		// cancellation is seen.
		Vector v = new Vector();

		for(int i=0; i<specialFolders.size(); i++)
		{
			ResourceObject lo = specialFolders.get(i);
			ResourceObject[] result = lo.searchChildren(query, lm, recursive, cancellable);
			if(result!=null)
			{
				if(result.length > 0)
				{
					v.addAll(Arrays.asList(result));
				}
			}
			if(cancellable.isCancelled())
				break;
			
			// the activities, backgrounds and photo libraries are also queried on the media server
			if(
				lo.equals(
					specialFoldersTable.get("library.activities")
				) || 
				lo.equals(
					specialFoldersTable.get("library.backgrounds")
				) || 
				lo.equals(
					specialFoldersTable.get("library.photo")
				)
			)
			{
				try
				{
					String mediaServerRoot = getMediaServerRoot(lo);
					
					// A "library" root is remapped to "backgrounds" or "photos" for those two
					// folders; the activities folder keeps "library".
					if(mediaServerRoot.equals("library"))
					{
						if(lo.equals(specialFoldersTable.get("library.backgrounds")))
						{
							mediaServerRoot="backgrounds";
						}
						if(lo.equals(specialFoldersTable.get("library.photo")))
						{
							mediaServerRoot="photos";
						}
					}

					// The encoded path uses the root before remapping; if it is null, the whole
					// search returns null and the results gathered so far are dropped.
					String epath = MediaServer.getEncodedMediaPath((File)lo.getObject(), getMediaServerRoot(lo));
					if(epath != null)
					{
						// The query text is URL-encoded as UTF-8 and appended to the query base
						// for the remapped root.
						String s = MediaServer.getQueryBase(mediaServerRoot)+"&query="+URLEncoder.encode(query.getQuery(), "UTF-8");
						MediaServerLibraryObject q = new MediaServerLibraryObject(this, new URL(s));
						
						// For exact matches, lm is set to null and stays null for the folders
						// searched after this one, and only results with weight 0 are kept;
						// otherwise every result is kept.
						if(query.getExactMatchesOnly()) lm = null;

						ResourceObject[] results = q.listChildren(lm, cancellable);
						if(results !=null)
						{
							for(int a=0; a<results.length; a++)
							{
								if(query.getExactMatchesOnly() && results[a].getWeight()==0 || !query.getExactMatchesOnly())
								{
									v.add(results[a]);
								}
							}
						}
					}
					else
					{
						return null;
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		// Gives an empty array when nothing matched.
		return (ResourceObject[])v.toArray(new ResourceObject[v.size()]);
	}
}
