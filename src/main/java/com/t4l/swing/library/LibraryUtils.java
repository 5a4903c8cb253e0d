/*
 * Sets up library services and watches removable media for camera folders. initialize runs once
 * per process and can create the my-activities folder. On platforms other than Mac, registering a
 * library panel starts a background MediaMonitor thread. Every five seconds it polls the mount
 * points and adds a camera folder for each new volume holding exactly one DCIM directory. It
 * removes that folder again when the volume disappears or the camera preference is turned off. The
 * polling pass reads and changes the monitor's sets and lists only while holding the libraryPanels
 * lock.
 */
package com.t4l.swing.library;

import com.google.common.collect.Sets;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.BetterFile;
import com.t4l.io.MiscIO;
import com.t4l.io.Sandbox;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ResourceLabel;
import com.t4l.util.Strings;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class LibraryUtils
{
	/**
	 * Null while the sandbox is active, so callers must check for null before registering panels.
	 */
	public static MediaMonitor mediaMonitor = Sandbox.isActive() ? null : new MediaMonitor();
	public static boolean CREATE_MY_ACTIVITIES_FOLDER = false;
	private static boolean inited = false;
	
	public static void initialize(ApplicationFrame frame, String regcode) 
	{
		if(inited) return;
		inited = true;
		MediaServer.initialize(frame,regcode);
		Pics4Learning.initialize(frame);
		
		if(CREATE_MY_ACTIVITIES_FOLDER) getMyActivities();
	}
	
	/**
	 * Returns null when no folder is configured or the directory cannot be confirmed. Outside the
	 * sandbox a missing folder is created first. A failed icon copy is only logged, and the folder
	 * is still returned.
	 */
	public static File getMyActivities() 
	{
		if(SystemConfiguration.myactivities == null)return null;
		File ma = new File(SystemConfiguration.myactivities);
		boolean exists = MiscIO.isDirectory(ma, true);
		if(!exists && !Sandbox.isActive()) {
			ma.mkdir();
			exists = MiscIO.isDirectory(ma,true);
		}
		if(!exists) return null;                
		File icon = new File(ma,"index_icon.png");
		if(!icon.exists())
			try { 
					MiscIO.downloadURL(LibraryUtils.class.getResource("resources/my_activities_icon.png"),icon,null);
			} catch(Exception e) { ErrorManager.println(e); }
		return ma;
	}
	
	/**
	 * On Mac only a press counts: the platform trigger, control-click, or button 2 or 3. Elsewhere
	 * the platform trigger counts on any event, otherwise a button 2 or 3 modifier counts unless
	 * Alt is held.
	 */
	public static boolean isPopupTrigger(MouseEvent e) 
	{
		if(OSTricks.usingMac) 
		{  
			if(e.isPopupTrigger()) 
			{
				if(e.getID() == MouseEvent.MOUSE_PRESSED)
					return true;
				return false;
			}
			else 
			{
				if(e.isControlDown() && e.getID() == MouseEvent.MOUSE_PRESSED)
					return true;
				return e.getID() == MouseEvent.MOUSE_PRESSED && (e.getButton() == MouseEvent.BUTTON2 || e.getButton() == MouseEvent.BUTTON3);
			}
		}
	
		if(e.isPopupTrigger()) return true;		
		if(OSTricks.usingMac) return false;
		if(e.isAltDown()) return false;
		return ((e.getModifiers() &  ( MouseEvent.BUTTON2_MASK | MouseEvent.BUTTON3_MASK)) > 0);
	}
	
	/**
	 * Walks upward from the child's parent and compares by identity, so an object is not counted
	 * as its own child.
	 */
	public static boolean isChildOf(ResourceObject parent, ResourceObject child) {
		for(ResourceObject cp = child.getParentObject(); cp != null; cp = cp.getParentObject()) {
			if(cp == parent) return true;
		}
		return false;
	}
	
	static class MediaMonitor implements Runnable 
	{
		private final Vector<WeakReference<CameraLibraryObject>> addedLibraryObjects = new Vector<WeakReference<CameraLibraryObject>>();
		private  Vector<WeakReference<LibraryPanel>> libraryPanels = new Vector<WeakReference<LibraryPanel>>();
		private boolean active = false;
		/**
		 * Roots found uninteresting at run time (system content or no single DCIM), cleared when
		 * they vanish or when a camera under them is removed; restrictedRoots comes from
		 * preferences and is never cleared.
		 */
		Set<File> ignoredRoots = Sets.newHashSet();
		Set<File> restrictedRoots = Sets.newHashSet();
		
		public MediaMonitor() 
		{
			if(OSTricks.usingWindows)
			{
				// Each character becomes a drive root, so the default "abc" restricts a:\, b:\ and
				// c:\, and "dE" would add d:\ and e:\ after lowercasing.
				String ignoredWindowsDrives = PreferenceManager.roaming.getString("library.media.ignoredRoots","abc").toLowerCase();
				for(int i=0;i<ignoredWindowsDrives.length(); i++)
				{
					char ch = ignoredWindowsDrives.charAt(i);
					File file = new File( ch + ":\\");
					restrictedRoots.add(file);
				}
			}
			String ignoredMountString = PreferenceManager.roaming.getString("library.media.ignoredMounts","");
			String ignoredMounts[] = ignoredMountString.split(",");
			for(String ignoredMount : ignoredMounts)
			{
				File file = new File(ignoredMount);
				restrictedRoots.add(file);
			}
		}
		
		/**
		 * On Mac the panel is not registered at all. A thread starts only when none is running;
		 * run clears active and exits once every panel is gone, so a later call starts a fresh
		 * thread.
		 */
		public void addLibraryPanel(LibraryPanel libraryPanel) 
		{
			if(OSTricks.usingMac) return;
			
			synchronized(libraryPanels) {
				libraryPanels.add(new WeakReference<LibraryPanel>(libraryPanel));
			
				if(!active) {
					active = true;
					Thread t = new Thread(this,"Media Monitor");
					t.start();
				}
			}
		}
		
		/**
		 * Returns null on other systems or when the mount directory cannot be listed; run checks
		 * for null before iterating.
		 */
		public static File[] listMounts() 
		{
			File f[] = null;
			if(OSTricks.usingWindows) f = File.listRoots();
			else if(OSTricks.usingMac) f = new File("/Volumes").listFiles();
			else if(OSTricks.usingLinux) f = new File("/media").listFiles();
			return f;
		}
		
		private boolean ignoreRootByName(File f)
		{
			if(restrictedRoots.contains(f)) return true;
			if(ignoredRoots.contains(f)) return true;
			return false;
		}
		
		/**
		 * Unlike ignoreRootByName, this lists the root's top level and permanently ignores it if
		 * any entry is named windows, system32, system or usr, ignoring case.
		 */
		private boolean ignoreRootByContent(File f)
		{
			if(restrictedRoots.contains(f)) return true;
			if(ignoredRoots.contains(f)) return true;
			File dir[] = f.listFiles();
			if(dir == null)return false;
			for(int i=0;i<dir.length;i++)
			{
				String name = dir[i].getName().toLowerCase();
				if(name.equals("windows") || name.equals("system32") || name.equals("system") || name.equals("usr")) 
				{
					ignoredRoots.add(f);
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Drops ignored roots that no longer exist, so reinserted media is examined again.
		 */
		private void ignoreCleanup()
		{
			Iterator<File> iter = ignoredRoots.iterator();
			while(iter.hasNext())
			{
				BetterFile f = BetterFile.getBetterFile(iter.next());
				if( !f.exists(true) ) iter.remove();
			}
		}
		
		public void run() 
		{
			while(true)
			{
				
				synchronized(libraryPanels)
				{
					Iterator<WeakReference<LibraryPanel>> iter = libraryPanels.iterator();		
					while(iter.hasNext())
					{
						WeakReference<LibraryPanel> ref = iter.next();
						LibraryPanel libraryPanel = ref.get();
						// Panels already garbage collected are pruned here, which is what
						// eventually empties the list and ends the thread.
						if(libraryPanel == null)
						{
							iter.remove();
							continue;
						}
					    
						ApplicationFrame af = libraryPanel.getApplicationFrame();
						boolean runCheck= af == null || !af.isReallyBusy();
						if(!runCheck) continue;
						
						ignoreCleanup();
						
						boolean includeCamera = PreferenceManager.roaming.getBoolean("library.camera",true);
						
						// check for volumes that have been removed
						for(int i=addedLibraryObjects.size()-1;i>=0; i--)
						{
							WeakReference<CameraLibraryObject> ref2 = addedLibraryObjects.get(i);
							CameraLibraryObject cameraObject = ref2.get();
							if(cameraObject != null) 
							{
								File f = cameraObject.getFile();
								boolean fileExists = (f instanceof BetterFile) ? ((BetterFile)f).exists(true) : f.exists();
								boolean shouldPersist = includeCamera && fileExists;
								
								if(!shouldPersist) 
								{
								    mountRemoved(libraryPanel,cameraObject);
									addedLibraryObjects.remove(ref2);
									// Forgets ignored roots that are path prefixes of the removed
									// folder, so a root E:\ is cleared when E:\DCIM goes away and
									// the volume is rescanned if it returns.
									Iterator<File> rootIterator = ignoredRoots.iterator();
									while(rootIterator.hasNext())
									{
										File root = rootIterator.next();
										if(f.getAbsolutePath().indexOf(root.getAbsolutePath()) == 0)
											rootIterator.remove();
									}
								}
							}
						}
						
						if(includeCamera)
						{
							// check for new volumes
							File f[] = listMounts();
							for(int i=0;f != null && i<f.length;i++)
							{
								File possibleRoot = BetterFile.getBetterFile(f[i]);
								
								// Cheap set lookups come first and the directory scan last,
								// because the && chain stops at the first failure.
								boolean add = !ignoreRootByName(possibleRoot) && 
								 		      possibleRoot.exists() && 
								 		      possibleRoot.canRead() && 
								 		      !ignoreRootByContent(possibleRoot);
								// A volume already shown is skipped by comparing against each
								// camera's stored root, or its file when no root was set.
								if(add) for(int j=addedLibraryObjects.size()-1;j>=0; j--) {
									WeakReference<CameraLibraryObject> ref2 = addedLibraryObjects.get(j);
									CameraLibraryObject cameraObject = ref2.get();
									if(cameraObject != null)
									{
										File pRoot = cameraObject.getRoot();
										if(pRoot == null) pRoot = cameraObject.getFile();
										if(pRoot.equals(possibleRoot)) 
										{
											add = false;
											break;
										}
									}
								}
								File possible = null;
								if(add) possible = possibleMountedMedia(possibleRoot);
								
								if(possible != null)
								{
									CameraLibraryObject flo = new CameraLibraryObject(libraryPanel,BetterFile.getBetterFile(possible));
									flo.setRoot(possibleRoot);
									mountAdded(libraryPanel,flo);
								} 
								else if(!restrictedRoots.contains(possibleRoot))
								{
									ignoredRoots.add(possibleRoot);
								}
							}
						}
					}
					
					// active is reset inside the lock so a concurrent addLibraryPanel either sees
					// the panel list before the exit or starts a new thread.
					if(libraryPanels.size() == 0) 
					{
						active = false;
						return;
					}
				}
				
				// An interrupt only yields; it does not stop polling.
				try { Thread.sleep(5000); } catch(InterruptedException e) { Thread.yield(); }
			}
		}
		
		/**
		 * A top-level folder with no parent that remembers the mount root it was found under.
		 */
		static class CameraLibraryObject extends FileLibraryObject
		{
			File rootFile;
			
			public CameraLibraryObject(LibraryPanel library, File file)
			{
				super(library,file,"library.camera");
			}
			
			public ResourceObject getParentObject() { return null; }
			public void setRoot(File possibleRoot) { this.rootFile = possibleRoot; }
			public File getRoot() {	return rootFile; }
			
			public ResourceLabel getResourceLabel() 
			{
				// Shows fixed localized text and the bundled camera icon instead of the folder's
				// own name and contents.
				FileLibraryFileLabel rl = new FileLibraryFileLabel(this)
				{
					private static final long serialVersionUID = 1L;

					protected String formatText(String name, String def) {
						return Strings.Get("LibraryPanel.CameraFolder");
					}
					
					
					public boolean isUpdated() { return true; }
					
					protected BufferedImage getDefaultImage() {
						return makePreview();
					}
					
					public BufferedImage makePreview() 
					{
						BufferedImage image = null;
						// If the icon fails to load, a null image is passed on to getPreviewImage.
						try {image = ImageUtilities.createBufferedImage(LibraryUtils.class.getResource("resources/cameraFolderIcon.png")); } catch(Exception e) { }
						setUpdated(true);
						return getPreviewImage(image);
					}
				};
				rl.setUpdated(false);
				return rl;
			}
		}

		private static FileFilter dcimFilter = new FileFilter()
		{
			public boolean accept(File pathname) 
			{
				return pathname.getName().equalsIgnoreCase("dcim") && pathname.isDirectory();
			}
		};
		
		/**
		 * Requires exactly one matching directory; zero or several make the volume a non-camera.
		 */
		private File possibleMountedMedia(File volume)
		{
			if(!volume.isDirectory()) return null;
			File directories[] = volume.listFiles(dcimFilter);
			if(directories == null || directories.length != 1) return null;
			return directories[0];
		}
		
		private void mountRemoved(LibraryPanel libraryPanel, FileLibraryObject f) 
		{
			if(f == null) return;
			Object current = libraryPanel.getCurrentDirectory();
			
			// "home" is compared by reference, so it matches only the same string instance the
			// panel stores. The view is rebuilt when showing home, the removed folder or anything
			// under it.
			boolean rebuild = current == null || current == "home" || current == f;
			
			if(current instanceof ResourceObject)
				rebuild = rebuild || isChildOf(f,(ResourceObject) current);
			
			libraryPanel.removeSpecialFolder(f);
			if(rebuild)
				libraryPanel.populateList(null);
		}
		
		/**
		 * The special folder is recorded weakly, so a discarded camera object drops out of the
		 * removal checks. The list refresh is deferred through MiscAWT.invokeLater and happens
		 * only when the panel shows its home view.
		 */
		private void mountAdded(final LibraryPanel libraryPanel, CameraLibraryObject f) 
		{
			addedLibraryObjects.add(	new WeakReference<CameraLibraryObject>(f));
			libraryPanel.addSpecialFolder(f,true);
			Object current = libraryPanel.getCurrentDirectory();
			if(current == null || current == "home")
				MiscAWT.invokeLater(new Runnable() {
					public void run() {
						libraryPanel.populateList(null);
					}
				});
		}
	}
	
}
