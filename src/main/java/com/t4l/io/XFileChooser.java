/*
 * Shows a native XFileDialog for opening or saving files. It fills in the dialog's filters, title
 * and start folder from the chooser's state. The dialog runs on its own thread while the calling
 * thread keeps handling AWT events. After the dialog closes, the chosen paths and folder are
 * written back through the inherited setters.
 */
package com.t4l.io;

import com.t4l.awt.MiscAWT;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import net.tomahawk.ExtensionsFilter;
import net.tomahawk.XFileDialog;

public class XFileChooser extends AbstractIFileChooser {
	public boolean isFullScreenSupported(){
		return false;
	}

	public int showDialog(Component parent,String approveButtonText)
	throws HeadlessException{
		throw new UnsupportedOperationException(
		"Not supported in JavaAWTFileChooser");
	}

	public int showOpenDialog(Component parent) throws HeadlessException{
		return this.showFileDialog(parent,
				java.awt.FileDialog.LOAD);
	}

	/**
	 * Installs the chooser's suffix filters on the dialog.
	 */
	private void configureFileFilters(XFileDialog fileDialog){
		// Clears the filters first, so that showing the dialog again does not stack new filters on
		// top of the old ones.
		fileDialog.resetFilters();
		FileFilter filter = getFileFilter();
		// Only the current filter is installed, split into its suffix filters. If none are found,
		// a message is logged and the dialog gets an empty filter list.
		SuffixFileFilter[] filters =
			SuffixFileFilter.getSuffixFileFilters(filter);
		if(filters.length == 0){
			System.err.println("the filter " + filter
					+ " is not supported");
		}
		List<ExtensionsFilter> filterList =
			new Vector<ExtensionsFilter>();
		List<String> allSuffixes = new Vector<String>();
		for(int i = 0; i < filters.length; i++){
			List<String> stringList = new Vector<String>();
			for(String s : filters[i].suffixes){
				stringList.add(s);
				// Collects the suffixes of every filter without repeats. For example, {gif,jpg}
				// and {jpg,png} give the combined list gif,jpg,png.
				if(!allSuffixes.contains(s)) {
					allSuffixes.add(s);
				}
			}
			ExtensionsFilter extensionFilter =
				new ExtensionsFilter(filters[i].getDescription(),
						stringList);
			filterList.add(extensionFilter);
		}
		// with several filters, put a combined filter of all suffixes first
		if(filters.length > 1){
			// The combined filter goes to index 0, and only when there are at least two filters.
			filterList.add(0,new ExtensionsFilter(Strings
					.Get("SupportedFiles"), allSuffixes));
		}
		fileDialog.addFilters(filterList
				.toArray(new ExtensionsFilter[filterList.size()]));
	}

	/**
	 * Display a XFileDialog for opening or saving files.
	 * 
	 * @param mode
	 *          FileDialog.LOAD or FileDialog.SAVE.
	 */
	private int showFileDialog(Component parent,int mode){
		XFileDialog fd = null;
		// A Frame parent is passed to the dialog, but a Dialog parent only supplies its title. Any
		// other parent, including null, uses the chooser's title and is attached through JAWT,
		// with the user's home folder.
		if(parent instanceof Frame){
			Frame f = (Frame) parent;
			fd = new XFileDialog(f);
		} else if(parent instanceof Dialog){
			Dialog d = (Dialog) parent;
			fd = new XFileDialog(d.getTitle());
		} else{
			fd = new XFileDialog(getDialogTitle());
			fd.initWithJAWT(parent,System
					.getProperty("user.home"));
		}
		try{
			fd.setMode2(mode);
			File initialFile = getSelectedFile();
			File initialDirectory = getCurrentDirectory();
			configureFileFilters(fd);
			// The parent folder of the selected file wins over the current directory.
			if(initialFile != null && initialFile.getParent() != null){
				fd.setDirectory(initialFile.getParent());
			} else if(initialDirectory != null){
				fd.setDirectory(initialDirectory.getAbsolutePath());
			}
			fd.setTitle(getDialogTitle());
			// run the dialog on its own thread and keep pumping
			// EDT events until it has closed
			DialogThread dialogThread = new DialogThread(fd);
			// The dialog call blocks its own thread. This loop handles pending events until that
			// thread ends. After a failed pump it waits half a second before trying again.
			dialogThread.start();
			while(dialogThread.isAlive()){
				try{
					MiscAWT.pumpEDTEvents();
				} catch(Exception e1){
					e1.printStackTrace();
					try{
						Thread.sleep(500);
					} catch(Exception e2){
					}
				}
			}
			System.out.println("XFileChooser hidden");
			// Approval depends only on whether the dialog thread received a non-null result.
			if(!dialogThread.isCommitted()){ return JFileChooser.CANCEL_OPTION; }
			return JFileChooser.APPROVE_OPTION;
		} finally{
			// Runs in finally, so the dialog is disposed even if setup throws.
			fd.dispose();
		}
	}

	/**
	 * Reads the dialog's result on the worker thread and stores the selection and current
	 * directory before the thread ends.
	 */
	private class DialogThread extends Thread{
		XFileDialog fd;
		boolean isCommitted;

		DialogThread(XFileDialog fd){
			this.fd = fd;
		}

		public boolean isCommitted(){
			return this.isCommitted;
		}

		public void run(){
			boolean relativeNames = true;
			Object returnValue;
			// Directory-only mode applies when directories are allowed but files are not, or when
			// the mode is DIRECTORIES_ONLY.
			if(fd.getMode2() == java.awt.FileDialog.LOAD){
				boolean directoriesOnly =
					isDirectorySelectionEnabled()
					&& !isFileSelectionEnabled()
					|| getFileSelectionMode() == JFileChooser.DIRECTORIES_ONLY;
				if(directoriesOnly){
					// Folder results are used as returned. File names are prefixed with
					// getDirectory() by plain string joining, with no separator added.
					relativeNames = false;
					if(isMultiSelectionEnabled()){
						returnValue = fd.getFolders();
					} else{
						returnValue = fd.getFolder();
					}
				} else if(isMultiSelectionEnabled()){
					returnValue = fd.getFiles();
				} else{
					returnValue = fd.getFile();
				}
			} else{
				returnValue = fd.getSaveFile();
			}
			// Recorded before the names are prefixed, so it reflects what the dialog itself
			// returned.
			this.isCommitted = returnValue != null;
			if(relativeNames){
				String dir = fd.getDirectory();
				if(returnValue instanceof String){
					returnValue = dir + (String) returnValue;
				} else if(returnValue instanceof String[]){
					String[] s = (String[]) returnValue;
					for(int i = 0; i < s.length; i++){
						s[i] = dir + s[i];
					}
				}
			}
			if(returnValue != null){
				if(returnValue instanceof String){
					File file = new File((String) returnValue);
					setSelectedFile(file);
					setSelectedFiles(new File[] { file });
				} else if(returnValue instanceof String[]){
					String[] s = (String[]) returnValue;
					File[] f = new File[s.length];
					for(int i = 0; i < s.length; i++){
						f[i] = new File(s[i]);
					}
					// The first of several chosen files also becomes the single selected file.
					setSelectedFile(f.length > 0 ? f[0] : null);
					setSelectedFiles(f);
				}
			} else{
				// A cancelled dialog clears both the single selection and the list.
				setSelectedFile(null);
				setSelectedFiles(new File[] {});
			}
			// set the current directory
			setCurrentDirectory(new File(fd.getDirectory()));
		}
	}

	public int showSaveDialog(Component parent) throws HeadlessException{
		return this.showFileDialog(parent, java.awt.FileDialog.SAVE);
	}

	public void updateUI(){
		// NO-OP
	}

	public void rescanCurrentDirectory(){
	}
}
