package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.image.ImageUtilities;
import com.t4l.io.BetterFile;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FileLabel;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.util.Strings;
import com.t4l.util.jni.LinuxJNI;
import com.t4l.util.jni.WinJNI;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

public class RecentDocumentsLibraryObject extends FileLibraryObject {
	File[] filelist;
	RecentDocumentsFileLabel libraryFileLabel;
	
	public RecentDocumentsLibraryObject(){
		super(null, null, "library.recent");
	}
	
	public int getChildCount(){
		if(filelist == null) return(-1);
		else return(filelist.length);
	}
	
	public String getName(){ return(Strings.Get("RecentDocumentsLibraryObject.Title")); }
	public Object getObject(){ return(null); }
	public ResourceObject getParent(){ return(null); }

	public com.t4l.swing.ResourceLabel getResourceLabel(){
		if(libraryFileLabel == null)
			libraryFileLabel = new RecentDocumentsFileLabel(this);
		return(libraryFileLabel);
	}
	
	class RecentDocumentsFileLabel extends ResourceLabel implements LibraryResourceLabel {
		private final BufferedImage preview;
		RecentDocumentsLibraryObject lo;
		
		public RecentDocumentsFileLabel(RecentDocumentsLibraryObject lo){
			this.lo = lo;
			setText(lo.getName());
			
			BufferedImage bi = null;
			if(OSTricks.usingWindows){
				String filePath = "%SystemRoot%\\system32\\shell32.dll";
				filePath = MiscIO.resolvePath(filePath);
				// Index of the icon taken from the Windows shell library; any failure falls back
				// to the folder image below.
				int index = 20;
				bi = WinJNI.extractIcon(filePath,index);
			}
			else if(OSTricks.usingLinux){
				try {
					// Use the linux icon library
					String path = LinuxJNI.getIconPathFromListOfNames(LinuxJNI.RECENT_ICON_NAMES);
					if(path == null || path.length() == 0)
						bi = null;
					else 
						bi = ImageUtilities.createBufferedImage(new File(path));
				} catch(Exception e){
					ErrorManager.println(e);
					bi = null;
				}
			}
			
			if(bi == null){
				bi = FileLabel.getDirectoryImage(null);
			}
			
			// The preview is scaled once to 128x128 and reused for the life of the label.
			preview = ImageUtilities.createScaledImage(bi, 128, 128, true, true);
		}

		public Object getObject(){
			return(lo.getObject());
		}
		
		public boolean _isContainer(){ return(true); }
		public boolean isContainer(){ return(true); }
		
	    public BufferedImage getPreview(){
			return(preview);
		}
		
		public boolean isUpdated(){ return(true); }
		public boolean updateIcon(){ return(false); }
		
		public void dispatchEvent(MouseEvent me){
		
		}
		
		public ResourceObject getLibraryObject(){
			return(lo);
		}
		
		public LocalizedMenuItem[] getContextualMenuItems(){
			return(null);
		}
		
		public boolean isDraggable(){ return(true); }
	}
	
	public Comparator getSortOrderForChildren(){ return(null); }
	
	int weight = 0;
	public int getWeight(){ return(weight); }
	
	/**
	 * Returns <tt>true</tt>, as recent file objects are a container of
	 * files, and children can be listed.
	 */
	public boolean isResourceContainer(){ return(true); }
	
	public boolean isMissing(){ return(false); }
	
	public ResourceObject[] listChildren(SortedListModel lm, com.t4l.Cancellable cancellable){
		Vector children = new Vector();
		
		// Limited to 50 entries with no date tolerance and kept newest first.
		filelist = getRecentFiles(50, -1, false);
		
		for(int i = 0; i < filelist.length; i++){
			// Breakout!
			if(cancellable.isCancelled())
				return(null);
		
			File f = filelist[i];
			
			// Create a file library object
			ResourceObject lo = new FileLibraryObject(library, f, null, this, null);
		
			// Add over the list model
			// If we are talking to the library panel
			// use its method to add it.
			if((library != null) && (lm != null) && (cancellable.isCancelled() == false))
				library.addToList(lm, lo, null, cancellable);
			else
				children.add(lo);
		}
		
		// Breakout!
		if(cancellable.isCancelled())
			return(null);
		else
			return((ResourceObject[])children.toArray(new ResourceObject[children.size()]));
	}
	
	/**
	 * Held only during a search so other code can interrupt it; it is cleared afterwards.
	 */
	Cancellable cancellable = null;
	/**
	 * Returns an array of children that represent results of a search.
	 */
	public ResourceObject[] searchChildren(LibraryQuery query, SortedListModel lm, boolean recursive, Cancellable cancellable){
		// Execute the query (slow!) and return the results
		Vector children = new Vector();
		
		// Set it for quick interruption of the call
		this.cancellable = cancellable;
		
		// Perform the query.
		weightedFileFind(children, getFile(), query, lm, recursive, new Vector());
		
		// Cancellable no longer needed
		this.cancellable = null;
		
		return((ResourceObject[])children.toArray(new ResourceObject[children.size()]));
	}	
	
	/**
	 * Sets the weight of this object.
	 */
	public void setWeight(int weight){
		this.weight = weight;
	}	
	
	/**** get recent files code ****/
	public static File[] getRecentFiles(int depth, long tolerance, boolean alphabetizeFiles){
		// Stored entries are numbered from 1 to 50; entries with no name, a missing file or an
		// unreadable date are skipped.
		Vector v = new Vector();
		
		// Load every stored recent file entry
		for(int a = 1; a <= 50; a++){
			// Get the filename stored in the preferences
			String fileName = PreferenceManager.roaming.getString("protected.recentFile"+a,null);
			String fileDate = PreferenceManager.roaming.getString("protected.recentFile"+a+"Date",null);
			File file = null;
			if(fileName != null)
				file = new BetterFile(fileName);
			long date = -1;
			boolean dateLoaded = false;
			try{
				date = Long.parseLong(fileDate);
				dateLoaded = true;
			} catch(Exception e){}
			
			// Add the specific file to the list
			// if not null and not nonexistant.
			if((file != null) && (file.exists()) && (dateLoaded))
				v.add(new FileEntry(file, date));
		}
		
		// Sort the entries
		FileEntry[] array1 = (FileEntry[])v.toArray(new FileEntry[v.size()]);
		Arrays.sort(array1, dateComparator);
		
		// Apply the tolerance level
		if(tolerance > 0){
			long myDate = System.currentTimeMillis();
			int ctr = 0;
			for(int a = 0; a < array1.length; a++){
				if(myDate - array1[a].date > tolerance)
					array1[a] = null;
				else
					ctr++;
			}
			
			// Pack away the null files
			FileEntry[] array2 = new FileEntry[ctr];
			ctr = 0;
			for(int a = 0; a < array1.length; a++)
				if(array1[a] != null)
					array2[ctr++] = array1[a];
			
			array1 = array2;
		}
		
		// Create the list of files to display (sorted by date)
		File[] files =  new File[Math.min(depth, array1.length)];
		for(int a = 0; a < files.length; a++)
			files[a] = array1[a].file;
		
		// Now sort based on name.
		if(alphabetizeFiles)
			Arrays.sort(files, fileNameComparator);
		
		return(files);
	}
	
    private static Comparator fileNameComparator = new Comparator(){
        public int compare(Object obj1, Object obj2){
			File f1 = (File)obj1,
                 f2 = (File)obj2;
                      
			// Compares names ignoring case, for example "b.txt" sorts after "A.txt".
			return(f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase()));
		}
        public boolean equals(Object obj){
                if(obj == this) return(true);
                return(false);
        }
    };
	
	/**
	 * Comparator that sorts file entries by their stored date,
	 * newest first.
	 */
	static Comparator dateComparator = new Comparator(){
            public int compare(Object obj1, Object obj2){
                FileEntry f1 = (FileEntry)obj1, f2 = (FileEntry)obj2;
                int i;
                
                // Reversed comparison gives newest first; it avoids subtraction, which could
                // overflow with long dates.
                if(f1.date < f2.date)
                    i = 1;
                else if(f1.date > f2.date)
                    i = -1;
                else
                    i = 0;
                
                return(i);
            }
            public boolean equals(Object obj){
                if(obj == this) return(true);
                return(false);
            }
	};
}
