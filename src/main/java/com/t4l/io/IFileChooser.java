/*
 * Declares the file-dialog operations the application relies on, using JFileChooser's method names
 * and result codes so an implementation can wrap a Swing chooser or another dialog. Most members
 * are abstract. The default methods turn the separate file and directory toggles into one
 * JFileChooser selection mode, route Object client properties to the Boolean overload, and return
 * the selected file's short name.
 */
package com.t4l.io;

import java.awt.Component;
import java.awt.HeadlessException;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FileChooserUI;

/**
 * File chooser interface modeled on javax.swing.JFileChooser
 */
public interface IFileChooser {

  public boolean hasHadError();
 
  public void addChoosableFileFilter(FileFilter filter);
  public FileFilter getAcceptAllFileFilter();
  public boolean protectsReplacedFiles();
  
  public boolean isFullScreenSupported();

public String getApproveButtonText();
public String getApproveButtonToolTipText();
public FileFilter[] getChoosableFileFilters();
public boolean getControlButtonsAreShown();
public File getCurrentDirectory();
public String getDialogTitle();
public FileFilter getFileFilter();
public int getFileSelectionMode();
public File getSelectedFile();
public File[] getSelectedFiles();
public boolean isAcceptAllFileFilterUsed();
public boolean isDirectorySelectionEnabled();
public boolean isFileHidingEnabled();
public boolean isFileSelectionEnabled();
public boolean isMultiSelectionEnabled();
public boolean removeChoosableFileFilter(FileFilter filter);
public void resetChoosableFileFilters();
public void setAcceptAllFileFilterUsed(boolean b);
public void setApproveButtonText(String string);
public void setControlButtonsAreShown(boolean b);
public void setCurrentDirectory(File file);
public void setDialogTitle(String string);
public void setFileFilter(FileFilter filter);
public void setFileHidingEnabled(boolean b);
public void setFileSelectionMode(int i);
public void setMultiSelectionEnabled(boolean b);
public void setSelectedFile(File file);
public void setSelectedFiles(File[] selectedFiles);
public int showDialog(Component parent, String approveButtonText) throws HeadlessException;
public int showOpenDialog(Component parent) throws HeadlessException;
public int showSaveDialog(Component parent) throws HeadlessException;
	
public void addPropertyChangeListener(PropertyChangeListener pcl);
public FileChooserUI getUI();
public void putClientProperty(String name, Boolean b);
public void updateUI();

	public void rescanCurrentDirectory();

	public void setLocale(Locale locale);

	/**
	 * These equal JFileChooser's values, so results of the show*Dialog methods compare correctly
	 * against either set.
	 */
	public static final int APPROVE_OPTION = JFileChooser.APPROVE_OPTION;
	public static final int CANCEL_OPTION = JFileChooser.CANCEL_OPTION;

	public Locale getLocale();
	public void removePropertyChangeListener(PropertyChangeListener listener);

	/**
	 * A property of any type; this default passes Boolean values on and drops the rest.
	 */
	public default void putClientProperty(String name, Object value) {
		// The cast picks the Boolean overload at compile time. Without it, the call would resolve
		// back to this method and recurse without end.
		if (value instanceof Boolean) putClientProperty(name, (Boolean) value);
	}

	public default void setDirectorySelectionEnabled(boolean b) {
		// Keeps the current file setting and recomputes the combined mode. For example, files
		// enabled with b true gives FILES_AND_DIRECTORIES, and with b false gives FILES_ONLY.
		setFileSelectionMode(getSelectionMode(isFileSelectionEnabled(), b));
	}

	public default void setFileSelectionEnabled(boolean b) {
		// Example: with directories enabled, b false gives DIRECTORIES_ONLY; with directories
		// disabled, b false still gives FILES_ONLY.
		setFileSelectionMode(getSelectionMode(b, isDirectorySelectionEnabled()));
	}

	/**
	 * The JFileChooser selection mode that allows files and folders as given (files when neither).
	 */
	static int getSelectionMode(boolean files, boolean directories) {
		if (files && directories) return JFileChooser.FILES_AND_DIRECTORIES;
		if (directories) return JFileChooser.DIRECTORIES_ONLY;
		return JFileChooser.FILES_ONLY;
	}

	/**
	 * @return the name of the selected file, or "" when none is selected.
	 */
	public default String getSelectedShortFileName() {
		// getName keeps only the last name component, so "/x/y/report.doc" yields "report.doc".
		File selectedFile = getSelectedFile();
		if (selectedFile == null) return "";
		return selectedFile.getName();
	}
}
