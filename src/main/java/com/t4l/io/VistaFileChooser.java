package com.t4l.io;

import com.t4l.SystemConfiguration;
import com.t4l.error.ErrorManager;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.HeadlessException;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FileChooserUI;

import org.apache.commons.lang.mutable.MutableInt;

/**
 * A file chooser that shows the native file dialogs provided by the
 * "VistaPkg" library.
 * 
 * The parent component is disabled while a dialog is shown and enabled again
 * afterwards.
 */

public class VistaFileChooser implements IFileChooser{

	/**
	 * Guards loading of the native library when several threads create
	 * choosers.
	 */
	static MutableInt DLL_LOCK = new MutableInt(0);

	public boolean hasHadError(){
		return false;
	}
	@Override
	public boolean isFullScreenSupported(){
		return true;
	}

	@Override
	public boolean protectsReplacedFiles(){
		return false;
	}

	@Override
	public void addChoosableFileFilter(FileFilter filter){
		// always add to front
		choosableFileFilters.add(0,filter);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.IFileChooser#getAcceptAllFileFilter()
	 */
	@Override
	public FileFilter getAcceptAllFileFilter(){
		return acceptAllFileFilter;
	}

	@Override
	public String getApproveButtonText(){
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.IFileChooser#getApproveButtonToolTipText()
	 */
	@Override
	public String getApproveButtonToolTipText(){
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.IFileChooser#getChoosableFileFilters()
	 */
	@Override
	public FileFilter[] getChoosableFileFilters(){
		// The array is sized from the vector, so with no filters the result is an empty array, not
		// null.
		return (FileFilter[]) choosableFileFilters
			.toArray(new FileFilter[choosableFileFilters.size()]);

	}

	@Override
	public boolean getControlButtonsAreShown(){
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.IFileChooser#getCurrentDirectory()
	 */
	@Override
	public File getCurrentDirectory(){
		return currentDirectory;
	}

	/**
	 * Returns the canonical path of the current directory, or the documents
	 * folder when no directory is set.
	 */
	protected String getCurrentDirectoryString(){
		// A null directory falls back to the configured documents folder; a failing canonical
		// lookup yields null, which callers must handle.
		File current = getCurrentDirectory();
		if(current == null){
			return SystemConfiguration.mydocuments;
		}
		try{
			return(current).getCanonicalPath();
		} catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.IFileChooser#getDialogTitle()
	 */
	@Override
	public String getDialogTitle(){
		return dialogTitle;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.IFileChooser#getFileFilter()
	 */
	@Override
	public FileFilter getFileFilter(){
		return this.currentFilter;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.IFileChooser#getFileSelectionMode()
	 */
	@Override
	public int getFileSelectionMode(){
		return fileSelectionMode;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.IFileChooser#getSelectedFile()
	 */
	@Override
	public File getSelectedFile(){
		// Only a selection of exactly one file counts as "the" selected file; with several files
		// selected this returns null and callers should use getSelectedFiles.
		if(selectedFiles != null && selectedFiles.size() == 1) { return (File) selectedFiles
		                                                            .elementAt(0); }
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.IFileChooser#getSelectedFiles()
	 */
	@Override
	public File[] getSelectedFiles(){
		// An empty selection is reported as null rather than an empty array.
		if(selectedFiles == null || selectedFiles.size() == 0) { return null; }
		return ((File[]) selectedFiles
		                .toArray(new File[selectedFiles.size()]));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.IFileChooser#getSelectedShortFileName()
	 */
	@Override
	public String getSelectedShortFileName(){
		File selectedFile = getSelectedFile();
		if(selectedFile == null) { return ""; }
		return (selectedFile.getName());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.IFileChooser#isAcceptAllFileFilterUsed()
	 */
	@Override
	public boolean isAcceptAllFileFilterUsed(){
		return useAcceptAllFileFilter;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.IFileChooser#isDirectorySelectionEnabled()
	 */
	@Override
	public boolean isDirectorySelectionEnabled(){
		// Any mode other than FILES_ONLY allows directories, so FILES_AND_DIRECTORIES counts as
		// both file and directory selection.
		return (fileSelectionMode != JFileChooser.FILES_ONLY);
	}

	@Override
	public boolean isFileHidingEnabled(){
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.IFileChooser#isFileSelectionEnabled()
	 */
	@Override
	public boolean isFileSelectionEnabled(){
		return (fileSelectionMode != JFileChooser.DIRECTORIES_ONLY);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.IFileChooser#isMultiSelectionEnabled()
	 */
	@Override
	public boolean isMultiSelectionEnabled(){
		return multiSelectionEnabled;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.IFileChooser#removeChoosableFileFilter(javax.swing.filechooser.FileFilter)
	 */
	@Override
	public boolean removeChoosableFileFilter(FileFilter f){
		return choosableFileFilters.remove((Object) f);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.IFileChooser#resetChoosableFileFilters()
	 */
	@Override
	public void resetChoosableFileFilters(){
		// Clearing and re-adding leaves the accept-all filter as the only entry, at index 0, and
		// makes it current.
		choosableFileFilters.clear();
		choosableFileFilters.add(acceptAllFileFilter);
		currentFilter = acceptAllFileFilter;
		setAcceptAllFileFilterUsed(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.IFileChooser#setAcceptAllFileFilterUsed(boolean)
	 */
	@Override
	public void setAcceptAllFileFilterUsed(boolean b){
		useAcceptAllFileFilter = b;
		if(b){
			// The contains check keeps the accept-all filter from appearing twice when this is
			// called repeatedly.
			if(!choosableFileFilters.contains(acceptAllFileFilter)) {
				choosableFileFilters.add(acceptAllFileFilter);
			}
			currentFilter = acceptAllFileFilter;
		} else{
			// When the accept-all filter is dropped while current, the first remaining filter
			// becomes current, or null if none remain.
			choosableFileFilters.remove(acceptAllFileFilter);
			if(currentFilter == acceptAllFileFilter) {
				currentFilter = choosableFileFilters.size() > 0 ? (FileFilter) choosableFileFilters
				                .firstElement()
				                : null;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.IFileChooser#setApproveButtonText(java.lang.String)
	 */
	@Override
	public void setApproveButtonText(String approveButtonText){
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.IFileChooser#setControlButtonsAreShown(boolean)
	 */
	@Override
	public void setControlButtonsAreShown(boolean b){
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.IFileChooser#setCurrentDirectory(java.io.File)
	 */
	@Override
	public void setCurrentDirectory(File dir){
		currentDirectory = dir;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.IFileChooser#setDialogTitle(java.lang.String)
	 */
	@Override
	public void setDialogTitle(String dialogTitle){
		this.dialogTitle = dialogTitle;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.IFileChooser#setFileFilter(javax.swing.filechooser.FileFilter)
	 */
	@Override
	public void setFileFilter(FileFilter f){
		// only bother with adding it if it is not already
		// added
		if(!choosableFileFilters.contains(f)) {
			// New filters go to the front, so indices of existing filters shift by one;
			// getFileFilterIndex must be read after all filters are added.
			choosableFileFilters.add(0,f);
		}
		// now we can set it
		currentFilter = f;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.IFileChooser#setFileHidingEnabled(boolean)
	 */
	@Override
	public void setFileHidingEnabled(boolean b){
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.IFileChooser#setFileSelectionMode(int)
	 */
	@Override
	public void setFileSelectionMode(int mode){
		fileSelectionMode = mode;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.IFileChooser#setMultiSelectionEnabled(boolean)
	 */
	@Override
	public void setMultiSelectionEnabled(boolean b){
		multiSelectionEnabled = b;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.IFileChooser#setSelectedFile(java.io.File)
	 */
	@Override
	public void setSelectedFile(File file){
		// A null file is stored as a one-element selection, so getSelectedFile then returns null
		// while size is 1.
		Vector files = new Vector();
		files.add(file);
		setSelectedFiles(files);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.IFileChooser#setSelectedFiles(java.io.File[])
	 */
	@Override
	public void setSelectedFiles(File[] selectedFiles){
		// Passing a null array fails here; an empty array clears the selection.
		setSelectedFiles(new Vector(Arrays.asList(selectedFiles)));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.IFileChooser#showDialog(java.awt.Component,
	 * java.lang.String)
	 */
	@Override
	public int showDialog(Component parent, String approveButtonText)
	throws HeadlessException{
		throw new UnsupportedOperationException("VistaFileChooser.showDialog");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.IFileChooser#showOpenDialog(java.awt.Component)
	 */
	@Override
	public int showOpenDialog(Component parent) throws HeadlessException{
		// prevent even accidental input simultaneous windows.
		try{
			// The parent is disabled so it cannot take input while the native dialog is open; the
			// finally block always re-enables it, even when the native call throws.
			if(parent != null) {
				parent.setEnabled(false);
			}

			int value = handleOpenDialog(parent);
			// The native call returns 0 on success; every other value is mapped to cancel.
			if(value == 0) { return JFileChooser.APPROVE_OPTION; }
			return JFileChooser.CANCEL_OPTION;
		} catch(Exception e){
			ErrorManager.printOnce(e);
			return JFileChooser.ERROR_OPTION;
		} finally{
			if(parent != null) {
				parent.setEnabled(true);
			}
		}
	}

	/**
	 * Default constructor
	 * 
	 */
	public VistaFileChooser(){
		// load the dll if you haven't already
		synchronized(DLL_LOCK){
			// The lock object's value records whether the library is loaded, so it is loaded at
			// most once per class loader across threads.
			if(DLL_LOCK.intValue() == 0){
				System.loadLibrary("VistaPkg");
				DLL_LOCK.setValue(1);
			}
		}
		// set up the default filters
		resetChoosableFileFilters();
	}

	/**
	 * Convenience constructor for a string pathname
	 * 
	 * @param directory
	 */
	public VistaFileChooser(String directory){
		this(new File(directory));
	}

	public VistaFileChooser(File directory){
		// This constructor loads the library but does not set the flag to 1, so later constructors
		// may load it again.
		synchronized(DLL_LOCK){
			if(DLL_LOCK.intValue() == 0) {
				System.loadLibrary("VistaPkg");
			}
		}
		// set up the default filters
		resetChoosableFileFilters();
		// set the current directory
		currentDirectory = directory;
	}

	/**
	 * @see com.t4l.io.IFileChooser#showSaveDialog(java.awt.Component)
	 */
	public int showSaveDialog(Component parent){
		// prevent even accidental input simultaneous windows.
		try{
			if(parent != null) {
				parent.setEnabled(false);
			}

			// Same mapping as the open dialog: 0 means approve, anything else cancel, and
			// exceptions become ERROR_OPTION.
			int value = handleSaveDialog(parent);
			if(value == 0) { return JFileChooser.APPROVE_OPTION; }
			return JFileChooser.CANCEL_OPTION;
		} catch(Exception e){
			ErrorManager.printOnce(e);
			return JFileChooser.ERROR_OPTION;
		} finally{
			if(parent != null) {
				parent.setEnabled(true);
			}
		}
	}

	/**
	 * Called when the open dialog box is invoked
	 * 
	 * @return 0 if succeeded, 1 otherwise
	 */
	protected native int handleOpenDialog(Component parent);

	/**
	 * Launches the save dialog
	 * 
	 * @return 0 if succeeded, 1 otherwise
	 */
	protected native int handleSaveDialog(Component parent);

	/**
	 * Manual test driver; an argument of "open", "folder" or "save" runs just that group, no
	 * argument runs all three.
	 */
	public static void main(String[] args){
		// loading the DLL happens in an implicit manner when this class
		// is instantiated...
		// show a simple window to parent the file dialogs
		JFrame frame = new JFrame("JavaWindow");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);

		// if a parameter is passed, the only dialog that will show is
		// the argument passed. Otherwise, all 3 will be tested
		boolean showOpenDialogs =
			args.length == 0 || args[0].equals("open");
		boolean showFolderDialogs =
			args.length == 0 || args[0].equals("folder");
		boolean showSaveDialogs =
			args.length == 0 || args[0].equals("save");

		// test openfilename
		if(showOpenDialogs){
			VistaFileChooser c = new VistaFileChooser();
			c.setCurrentDirectory(new File("c:\\workspace\\temp"));
			c.setSelectedFile(new File(
			"c:\\workspace\\Sandbox2\\Example.ini"));
			c.showSaveDialog(frame);
			c.setMultiSelectionEnabled(true);
			c.setDialogTitle("Open File Again");
			c.addChoosableFileFilter(new SuffixFileFilter(new String[] {
			                                                    "exe", "gif", "jpg"
			                                                    }, "Image files"));
			c.showOpenDialog(frame);
		}
		// test folder browser
		if(showFolderDialogs){
			VistaFileChooser c = new VistaFileChooser();
			c.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			c.showSaveDialog(frame);
			c.showOpenDialog(frame);
			c.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			c.setDialogTitle("My Title!");
			c.setCurrentDirectory(new File("c:\\dev"));
			c.addChoosableFileFilter(new SuffixFileFilter("html"));
			c.showOpenDialog(frame);
		}

		// test save dialog
		if(showSaveDialogs){
			VistaFileChooser c = new VistaFileChooser();
			c.addChoosableFileFilter(new SuffixFileFilter("html"));
			c.showSaveDialog(frame);
		}
		frame.dispose();
	}

	protected void setSelectedFiles(Vector vector){
		this.selectedFiles = vector;
		// take the current directory from the first file
		if(selectedFiles.size() > 0 && selectedFiles.firstElement() != null){
			File parent =
				((File) selectedFiles.firstElement()).getParentFile();
			if(parent != null) {
				this.setCurrentDirectory(parent);
			}

		}
	}

	/**
	 * Converts the given file names into the selected files.
	 * 
	 * @param filenames
	 */
	protected void setSelectedFiles(String[] filenames){
		Vector files = new Vector();
		for(int i = 0; i < filenames.length; i++){
			File file = new File(filenames[i]);
			if(file != null) {
				files.add(file);
			}
		}
		setSelectedFiles(files);
	}

	/**
	 * Returns whether the given file is accepted by the filter at the given
	 * index. Directories are always accepted.
	 * 
	 * @param selectedFilter
	 * @param filepath
	 */
	protected boolean acceptFile(int selectedFilter, String filepath){
		File file = new File(filepath);
		if(file.isDirectory()){
			// accept all directories
			return (true);
		}
		// now run through the filter
		if(this.choosableFileFilters.size() >= selectedFilter){
			FileFilter filter =
				(FileFilter) this.choosableFileFilters
				.elementAt(selectedFilter);
			return (filter.accept(file));
		}
		return (true);
	}

	/**
	 * Each row is {description, pattern}; for suffixes gif, jpg and png the pattern is
	 * "*.gif;*.jpg;*.png".
	 */
	protected String[][] getFileFilters(){
		// get the filters
		FileFilter[] filters = this.getChoosableFileFilters();
		String[][] filterArray = new String[filters.length][];
		for(int i = 0; i < filters.length; i++){
			// each entry holds the description and the suffix pattern
			filterArray[i] = new String[] { null, null };
			filterArray[i][0] = filters[i].getDescription();
			String[] suffixes =
				SuffixFileFilter.getSuffixes(filters[i]);
			// A filter with no suffixes still gets a row, with an empty pattern string.
			if(suffixes.length == 0){
				System.out
				.println("Cannot generate extension pattern for "
						+ filters[i].getClass().getName());
			}
			String pattern = "";
			for(int j = 0; j < suffixes.length; j++){
				if(j > 0) {
					pattern += ';';
				}
				pattern += "*." + suffixes[j];
			}
			// The whole idea here is to generate a filter
			// pattern such as this "*.gif;*.jpg;*.png"
			// which makes all gifs, jpgs and pngs appear.
			filterArray[i][1] = pattern;
		}
		return (filterArray);
	}

	/**
	 * The file filter string is {<i>Description</i>/0<i>pattern</i>/0}+ i.e a
	 * sequence of description & Pattern followed each followed by a null
	 * terminator, with a final null terminator at the end.
	 */
	protected String getFileFilterString(){
		// For filters "Images" with "*.gif" and "All" with "*.*" the result is
		// "Images\0*.gif\0All\0*.*\0\0", with the doubled terminator ending the list.
		String filterString = "";
		String[][] filters = getFileFilters();
		for(int i = 0; i < filters.length; i++){
			filterString += filters[i][0] + '\0';
			filterString += filters[i][1] + '\0';
		}
		// terminate the whole list
		filterString += '\0';
		return (filterString);
	}

	/**
	 * Returns -1 when the current filter is null or no longer among the choosable filters.
	 */
	protected int getFileFilterIndex(){
		return (this.choosableFileFilters.indexOf(
				this.currentFilter));
	}

	@Override
	public void addPropertyChangeListener(
			PropertyChangeListener listener){
		// NOOP
	}

	public FileChooserUI getUI(){
		// NOOP
		return null;
	}

	public void removePropertyChangeListener(PropertyChangeListener listener){
		// NOOP: no listener is ever added
	}

	public Locale getLocale(){
		// the native dialog follows the system's locale
		return Locale.getDefault();
	}

	public void putClientProperty(String key, Boolean val){
		// NOOP
	}

	public void updateUI(){
		// NOOP
	}

	public void rescanCurrentDirectory(){
		// NOOP
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.IFileChooser#setLocale(java.util.Locale)
	 */
	public void setLocale(Locale l){
		// NOOP
	}

	/**
	 * The current filter for file choosing
	 */
	FileFilter currentFilter = null;
	Vector choosableFileFilters = new Vector();
	/**
	 * The accept-all filter uses the single suffix "*", so its generated pattern is "*.*".
	 */
	FileFilter acceptAllFileFilter = new SuffixFileFilter(new String[] { "*" }){
		public String getDescription(){
			return Strings.Get("IO.AllFiles");
		}
	};
	boolean useAcceptAllFileFilter = true;

	boolean multiSelectionEnabled = false;
	int fileSelectionMode = JFileChooser.FILES_ONLY;
	String dialogTitle = null;
	File currentDirectory = null;
	Vector selectedFiles = new Vector();
}
