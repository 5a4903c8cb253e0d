/*
 * Presents K12Share cloud projects as browsable nodes in a library panel. A Directory node
 * authenticates, has its remote location stream children into an observable list, keeps the ones
 * that pass an optional suffix filter, and adds a Project node for each to the sorted list model
 * on the Swing event thread. Every node owns a label built from its location, or a default name
 * and image when the location is null. changeLogin re-runs authentication and marks the calling
 * thread in a shared static set while doing so, so the save listener can ignore those saves.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFactory;
import com.t4l.io.location.IOLocationFilter;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.io.novel.NovelSidebar;
import com.t4l.online.CredentialsException;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.util.ObservableList;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public abstract class K12ShareLibraryObject implements ResourceObject {

	/**
	 * Threads currently inside changeLogin's authentication call; shared by every instance.
	 */
	static Set<Thread> authenticatingThreads = new HashSet<Thread>();
	
	int weight;
	/**
	 * The IOLocation given at construction, returned by getObject; null for a Directory.
	 */
	final Object object;

	final ResourceLabel label;
	final LibraryPanel libraryPanel;

	public static class Directory extends K12ShareLibraryObject {
		
		IOLocationFilter filter = null;
		
		public Directory(LibraryPanel libraryPanel, final String[] suffixes) {
			super(libraryPanel, null);
			// Refreshes the panel when a save happens while this directory, or its label, is the
			// panel's current directory.
			NovelSidebar.addSaveListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// saves triggered by our own login dialog must not cause a refresh
					if (authenticatingThreads.contains(Thread.currentThread()))
						return;
					Object dir = libraryPanel.getCurrentDirectory();
					if (dir == Directory.this || dir == getResourceLabel()) {
						libraryPanel.refresh();
					}
				}
			});
			
			setWeight(-200);
			
			// With null suffixes the filter stays null and every listed location becomes a
			// Project.
			if (suffixes != null) {
				IOLocationFilter filter = new IOLocationFilter() {
					public IOLocation filter(IOLocation loc) {
						// Projects are matched on their extension and other locations on their
						// name; with suffixes {"png"}, a value ending in ".png" is kept and
						// anything else returns null, which drops it.
						String s = loc.getName();
						if (loc instanceof K12ShareProjectLocation) {
							s = ((K12ShareProjectLocation) loc).getExtension();
						}
						for (String s2 : suffixes) {
							if (s.endsWith("." + s2)) {
								return loc;
							}
						}
						return null;
					}
				};
				setFilter(filter);
			}
		}
		
		public void setFilter(IOLocationFilter filter) {
			this.filter = filter;
		}
		
		public boolean isResourceContainer() {
			return true;
		}
		
		public ResourceObject getParentObject() {
			return null;
		}
		
		public String getName() {
			return label.getName();
		}
		
		/**
		 * Children arrive asynchronously through lm, so the normal path returns null; a cancelled
		 * login returns an empty array, and a failure to create the location also returns null.
		 */
		public ResourceObject[] listChildren(final SortedListModel lm, Cancellable cancellable) {
			try {
				K12ShareSidebarLocation sidebarLoc = IOLocationFactory.authenticateIfNecessary(libraryPanel.frame); 
				if (sidebarLoc == null) {
					System.err.println("User cancelled K12Share authentication, so the K12ShareLibraryObject directory could not populate.");
					return new ResourceObject[0];
				}
				
				IOLocation ioLoc;
				try {
					ioLoc = sidebarLoc.createIOLocation(cancellable);
				}
				catch (CredentialsException ex) {
					// A credentials failure prompts for a new login on the event thread and waits
					// for it, without a refresh since this listing is already running, then
					// retries creating the location once.
					K12ShareSidebarLocation newSidebarLoc = MiscAWT.invokeAndWait(new MiscAWT.Invocation<K12ShareSidebarLocation>() {
						public K12ShareSidebarLocation invoke() {
							return changeLogin(false);
						}
					});
					if (newSidebarLoc == null) {
						System.err.println("User cancelled K12Share authentication, so the K12ShareLibraryObject directory could not populate.");
						return new ResourceObject[0];
					}
					ioLoc = newSidebarLoc.createIOLocation(cancellable);
				}
				catch (Exception e) {
					ErrorManager.println(e);
					return null;
				}

				final ObservableList<IOLocation> dest = new ObservableList<IOLocation>();
				// Called as dest grows; each added index range is filtered and turned into
				// Projects, which requires the locations to be K12ShareProjectLocations. Only
				// additions are expected, so removal or change events throw.
				dest.addSynchronizedListener(new ListDataListener() {
					public void intervalAdded(ListDataEvent e) {
						for (int i = e.getIndex0(); i <= e.getIndex1(); i++) {
							IOLocation l = dest.get(i);
							if (filter != null) {
								l = filter.filter(l);
							}
							if (l != null) {
								final Project project = new Project(Directory.this, (K12ShareProjectLocation)l);
								// The list model is only touched on the Swing event thread.
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										lm.add(project);
									}
								});
							}
						}
					}
					public void intervalRemoved(ListDataEvent e) {
						throw new RuntimeException("unexpected condition");
					}
					public void contentsChanged(ListDataEvent e) {
						throw new RuntimeException("unexpected condition");
					}
				}, true);
				
				// Fills dest, which drives the listener above; any exception is printed and null
				// is returned.
				ioLoc.listChildren(dest, null);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		public int getChildCount() {
			return 0;
		}
	}

	public static class Project extends K12ShareLibraryObject {
		
		final String name;
		final ResourceObject parent;
		final K12ShareProjectLocation loc;

		/**
		 * Private, so Projects are created only by Directory listings and always share their
		 * parent's panel.
		 */
		private Project(Directory parent, K12ShareProjectLocation loc) {
			super(parent.libraryPanel, loc);
			this.parent = parent;
			this.loc = loc;
			name = loc.getName();
		}
		
		public String getName() {
			return name;
		}

		public boolean isResourceContainer() {
			return false;
		}
		
		public ResourceObject getParentObject() {
			return parent;
		}

		public ResourceObject[] listChildren(final SortedListModel lm, Cancellable cancelable) {
			return new ResourceObject[]{};
		}
		
		public int getChildCount() {
			return 0;
		}
		
		public String toString() {
			return getName();
		}
	}

	/**
	 * The label's text and icon come from the location, or from the default K12Share name and
	 * image when the location is null, as it is for Directory.
	 */
	class MyResourceLabel extends ResourceLabel implements LibraryResourceLabel {

		private static final long serialVersionUID = 1L;

		BufferedImage img;
		LocalizedMenuItem loginMenuItem = new LocalizedMenuItem("Library.k12share.changeAccountMenuItem");

		MyResourceLabel(IOLocation loc) {
			if (loc == null) {
				setText(Strings.Get("Library.k12share.name"));
				img = Tech4Learning.getImage("wb/resources/k12ShareBig.png");
				setIcon(new ImageIcon(img));
			}
			else {
				setText(loc.getName());
				// The thumbnail is requested at 128 by 128 and also serves as the preview image.
				img = loc.getThumbnail(new Dimension(128, 128), null);
				setIcon(new ImageIcon(img));
			}
			loginMenuItem.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					K12ShareLibraryObject.this.changeLogin();
				}});
		}

		public boolean isCached() {
			return false;
		}

		public boolean updateIcon() {
			return true;
		}

		public boolean isUpdated() {
			return true;
		}

		public Object getObject() {
			return null;
		}

		protected boolean _isContainer() {
			return K12ShareLibraryObject.this.isResourceContainer();
		}

		public BufferedImage getPreview() {
			return img;
		}

		public ResourceObject getLibraryObject() {
			return K12ShareLibraryObject.this;
		}

		public void dispatchEvent(MouseEvent me) {
		}

		/**
		 * Only Projects offer the change-account item; the Directory gets none.
		 */
		public LocalizedMenuItem[] getContextualMenuItems() {
			if (K12ShareLibraryObject.this instanceof Directory) {
				return new LocalizedMenuItem[0];
			}
			return new LocalizedMenuItem[]{ loginMenuItem };
		}

		/**
		 * Projects can be dragged, but the Directory cannot, because it is a container.
		 */
		public boolean isDraggable() {
			return !_isContainer();
		}
	}

	/**
	 * Private, so only the nested Directory and Project classes can extend this class. The label
	 * is built from the same location that is stored as the object.
	 */
	private K12ShareLibraryObject(LibraryPanel libraryPanel, IOLocation loc) {
		this.label = new MyResourceLabel(loc);
		this.object = loc;
		this.libraryPanel = libraryPanel;
	}
	
	public String getLibraryKey() {
		return "library.k12shareProjects";
	}

	public boolean isMissing() {
		return false;
	}
	
	public ResourceObject[] searchChildren(LibraryQuery query, SortedListModel lm, boolean recursive, Cancellable cancellable) {
		return new ResourceObject[]{};
	}

	public Object getObject() {
		return object;
	}
	
	public ResourceLabel getResourceLabel() {
		return label;
	}
	
	public Comparator getSortOrderForChildren() {
		return SortedListModel.DEFAULT_COMPARATOR;
	}
	
	public int getWeight() {
		return weight;
	}
	
	public void setWeight(int weight) {
		this.weight = weight;
	}
	
	public void changeLogin() {
		changeLogin(true);
	}
	
	/**
	 * Shows the K12Share login over the foremost window and returns the new sidebar location, or
	 * null if the user cancels.
	 */
	protected K12ShareSidebarLocation changeLogin(boolean refresh) {
		Window window = WindowManager.getForemostWindow();
		Thread currentThread = Thread.currentThread();
		// add returns false if the thread is already marked, so a nested call leaves removal to
		// the outer call; the finally block clears the mark even when authentication throws.
		boolean removeFromSet = authenticatingThreads.add(currentThread); 
		K12ShareSidebarLocation newK12ShareLoc;
		try {
			newK12ShareLoc = IOLocationFactory.doK12ShareAuthentication(window, null);
		}
		finally {
			if (removeFromSet) {
				authenticatingThreads.remove(currentThread);
			}
		}
		// A refresh is queued on the event thread only when requested and only after a successful
		// login.
		if (refresh && newK12ShareLoc != null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					libraryPanel.refresh();
				}
			});
		}
		return newK12ShareLoc;
	}

}
