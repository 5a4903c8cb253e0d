/*
 * Tracks a set of source files plus the direct children of any source that is a directory, and
 * reports additions, removals and modification-time changes to registered FileListener objects.
 * sourceFiles is the input list, and its listener calls updateFiles on every kind of change;
 * updateFiles rebuilds files to match and compares each entry's lastModified against the dates
 * kept in table. Listeners on files keep the keys of table in step with that list. updateFiles
 * also runs on window activation through the adapter from getWindowAdapter, so changes made
 * outside the program show up when a window regains focus.
 */
package com.t4l.io;

import com.t4l.util.ObservableList;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Vector;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * This object will allow a list of Files to be added as source files.  In addition,
 * if any of the source files are a directory, its contents will also be observed.
 */
public abstract class FileMonitor {

	/**
	 * Event kinds passed to fireListeners to choose which FileListener method receives the batch.
	 */
	private static final int ADDED = 1;
	private static final int MODIFIED = 2;
	private static final int REMOVED = 3;

	public final ObservableList sourceFiles;
	public final ObservableList files;
	private Vector listeners = null;
	/**
	 * Maps each monitored File to the lastModified value seen at its last check; a different value
	 * on the next check marks the file as modified.
	 */
	private final Hashtable table = new Hashtable();
	private WindowAdapter adapter = null;

	/**
	 * Built on the first call and returned on every later call; when attached to a window, its
	 * activation runs updateFiles.
	 */
	public WindowAdapter getWindowAdapter(){
		if ( adapter == null ){
			adapter = new WindowAdapter() {
				public void windowActivated( WindowEvent e ){
					updateFiles(); }
				};
		}
		return adapter;
	}

	public void addFileListener( FileListener fl ){
		if ( listeners == null ) listeners = new Vector();
		listeners.add( fl );
	}

	public void removeFileListener( FileListener fl ){
		if ( listeners == null ) return;
		listeners.remove( fl );
	}

	public FileMonitor(){
		sourceFiles = new ObservableList();
		files = new ObservableList();
		//	Any change to the source files triggers a refresh
		sourceFiles.addSynchronizedListener( new ListDataListener() {
			public void contentsChanged( ListDataEvent e ){
				updateFiles();
			}
			public void intervalAdded( ListDataEvent e ){ contentsChanged( e ); }
			public void intervalRemoved( ListDataEvent e ){ contentsChanged( e ); }
		}, false );
		//	Keeps the table of modification dates in step with the files list
		files.addSynchronizedListener( new ListDataListener() {
			public void contentsChanged( ListDataEvent e ){
				Enumeration keys = table.keys();
				// Works on a copy: each key that matches an entry nulls that entry out, keys with
				// no match are dropped from table, and entries still non-null afterwards have no
				// recorded date, which triggers a full update.
				File[] list = (File[])files.toArray( new File[ files.size() ] );
				while ( keys.hasMoreElements() ){
					File key = (File)keys.nextElement();
					boolean foundMatch = false;
					for ( int a=0; a<list.length; a++ ){
						if ( list[a] != null ){
							if ( ( list[a] == key ) || ( list[a].equals( key ) ) ){
								list[a] = null;
								foundMatch = true;
							}
						}
					}
					if ( ! foundMatch ) table.remove( key );
				}
				boolean shouldCallUpdate = false;
				for ( int a=0; a<list.length; a++ ){
					if ( list[a] != null ){
						shouldCallUpdate = true;
					}
				}
				if ( shouldCallUpdate ){
					updateFiles();
				}
			}
			public void intervalAdded( ListDataEvent e ){
				// Records the current date for each newly inserted file, so the next updateFiles
				// compares against this value.
				for ( int a=e.getIndex0(); a<=e.getIndex1(); a++ ){
					File f = (File)files.get( a );
					if ( f != null ){
						long lastModified = f.lastModified();
						table.put( f, new Long( lastModified ) );
					}
				}
			}
			public void intervalRemoved( ListDataEvent e ){
				Enumeration e2 = table.keys();
				while ( e2.hasMoreElements() ){
					File f = (File)e2.nextElement();
					boolean match = false;
					for ( int a=0; a<files.size(); a++ ){
						File f2 = (File)files.get( a );
						if ( f2.equals( f ) ){
							match = true;
						}
					}
					if ( ! match ) table.remove( f );
				}
			}
		}, true );
	}

	/**
	 * Works in three passes and fires the batches at the end, added first, then removed, then
	 * modified; a kind with no files fires nothing.
	 */
	public void updateFiles(){

		Vector addedFiles = null;
		Vector changedFiles = null;
		Vector removedFiles = null;

		//	Collect list of files
		int a = 0;
		for ( a=0; a<sourceFiles.size(); a++ ){
			File f = (File)sourceFiles.get( a );
			if ( ! files.contains( f ) ){
				files.add( f );
				if ( addedFiles == null ) addedFiles = new Vector();
				addedFiles.add( f );
			}
			if ( f != null ){
				if ( f.isDirectory() ){
					File[] children = f.listFiles();
					// Only the immediate children are collected; subdirectories are added as
					// entries but their contents are not scanned.
					for ( int b=0; b<children.length; b++ ){
						if ( ! files.contains( children[b] ) ){
							files.add( children[b] );
							if ( addedFiles == null ) addedFiles = new Vector();
							addedFiles.add( children[b] );
						}
					}
				}
			}
		}

		//	Verify that files contains only necessary files
		a = 0;
		while ( a < files.size() ){
			File f = (File)files.get( a );
			boolean foundMatch = false;
			for ( int b=0; b<sourceFiles.size(); b++ ){
				File f2 = (File)sourceFiles.get( b );
				if ( Objects.equals( f2, f ) ){
					foundMatch = true;
					b = sourceFiles.size();
				}
				else if ( f2 != null && f2.isDirectory() ){
					File[] children = f2.listFiles();
					for ( int c=0; c<children.length; c++ ){
						if ( children[c].equals( f ) ){
							foundMatch = true;
							b = sourceFiles.size();
							c = children.length;
						}
					}
				}
			}
			// a advances only when the entry is kept, since removing shifts later entries down;
			// with [x, y] and x removed, y moves to index 0 and is checked next.
			if ( ! foundMatch ){
				files.remove( a );
				if ( removedFiles == null ) removedFiles = new Vector();
				removedFiles.add( f );
			}
			else {
				a++;
			}
		}

		//	Verify dates for files
		for ( a=0; a<files.size(); a++ ){
			File f = (File)files.get( a );
			if ( f != null ){
				long lastModified = f.lastModified();
				if ( table.containsKey( f ) ){
					Long l = (Long)table.get( f );
					if ( l.longValue() != lastModified ){
						if ( changedFiles == null ) changedFiles = new Vector();
						changedFiles.add( f );
					}
				}
				else {
					// A file with no recorded date counts as modified, and in every case the
					// current date is stored for the next comparison.
					if ( changedFiles == null ) changedFiles = new Vector();
					changedFiles.add( f );
				}
				table.put( f, new Long( lastModified ) );
			}
		}

		fireListeners( addedFiles, ADDED );
		fireListeners( removedFiles, REMOVED );
		fireListeners( changedFiles, MODIFIED );

	}

	protected void fireListeners( Vector files, int type ){
		if ( files == null ) return;
		if ( listeners == null ) return;
		// Each listener gets its own fresh array built from the same Vector.
		for ( int a=0; a<listeners.size(); a++ ){
			if ( type == ADDED )
				((FileListener)listeners.get( a )).filesAdded( (File[])files.toArray( new File[ files.size() ] ) );
			else if ( type == REMOVED )
				((FileListener)listeners.get( a )).filesRemoved( (File[])files.toArray( new File[ files.size() ] ) );
			else if ( type == MODIFIED )
				((FileListener)listeners.get( a )).filesModified( (File[])files.toArray( new File[ files.size() ] ) );
		}
	}

}
