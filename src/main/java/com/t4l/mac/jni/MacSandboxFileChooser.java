/*
 * Shows a native file dialog through a JNI library in place of a Swing file chooser. The public
 * show methods read the chooser's settings (title, selection mode, multi-selection, selected file
 * name, current directory, suffix filter), pass them to the native dialog on a separate thread,
 * and turn the returned path strings back into selected files and a current directory. While the
 * dialog is up, the foremost frame's menu bars are removed and the calling thread polls a shared
 * field until native code fills it. It returns CANCEL_OPTION when nothing is chosen or the library
 * failed to load, and ERROR_OPTION when the native side reports no permission.
 */
package com.t4l.mac.jni;

import com.t4l.error.ErrorManager;
import com.t4l.io.AbstractIFileChooser;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFilter;
import com.t4l.window.WindowManager;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.MenuBar;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.filechooser.FileFilter;

public class MacSandboxFileChooser extends AbstractIFileChooser {

	/**
	 * Cleared when the library fails to load; every show method then returns CANCEL_OPTION without
	 * reaching native code.
	 */
	private static boolean allSystemsGo = true;
	static {
        try {
            System.loadLibrary("MacSandboxFileChooser");
        } catch (Throwable t) {
            ErrorManager.println(t);
            allSystemsGo = false;
        }
	}

	public static boolean isWorking() {
		return allSystemsGo;
	}
	

	@Override
	public boolean isFullScreenSupported() {
		return true;
	}

    @Override
	public int showOpenDialog(Component parent) throws HeadlessException {
		if (!allSystemsGo) {
			System.err.println("MSFC: showOpenDialog allSystemsGo==false");
			return JFileChooser.CANCEL_OPTION;
		} else {
			// Open mode is also used by the two-argument showDialog; only showSaveDialog passes
			// false.
			return showDialog(parent, true, null);
		}
    }

    @Override
	public int showSaveDialog(Component parent) throws HeadlessException {
		if (!allSystemsGo) {
			System.err.println("MSFC: showSaveDialog allSystemsGo==false");
			return JFileChooser.CANCEL_OPTION;
		} else {
			return showDialog(parent, false, null);
		}
    }

    @Override
	public int showDialog(Component parent, String approveButtonText) {
		if (!allSystemsGo) {
			System.err.println("MSFC: showDialog allSystemsGo==false");
			return JFileChooser.CANCEL_OPTION;
		} else {
			return showDialog(parent, true, approveButtonText);
		}
    }

	/**
	 * Return JFileChooser.APPROVE_OPTION, JFileChooser.CANCEL_OPTION, or
	 * JFileChooser.ERROR_OPTION
	 */
	public int showDialog(Component parent, boolean showOpenDialog, String approveButtonText) {
		if (!allSystemsGo) {
			System.err.println("MSFC: showDialog allSystemsGo==false");
			return JFileChooser.CANCEL_OPTION;
		}

		// figure out title, can choose directories, can choose files, can choose multiple, filename prompt, initial dir, filter
		String title = getDialogTitle();
		if (title == null) {
			title = "";
		}
		// For example, mode FILES_AND_DIRECTORIES makes both allowDirectories and allowFiles true,
		// while DIRECTORIES_ONLY alone leaves allowFiles to depend on isFileSelectionEnabled.
		boolean allowDirectories = isDirectorySelectionEnabled() || getFileSelectionMode() == JFileChooser.DIRECTORIES_ONLY
				|| getFileSelectionMode() == JFileChooser.FILES_AND_DIRECTORIES;
		boolean allowFiles = isFileSelectionEnabled() || getFileSelectionMode() == JFileChooser.FILES_ONLY
				|| getFileSelectionMode() == JFileChooser.FILES_AND_DIRECTORIES;
		boolean allowMultipleSelection = isMultiSelectionEnabled();
		File initialFile = getSelectedFile(); // only use initial name
		// Only the selected file's name without its suffix becomes the prompt; the starting folder
		// comes from the current directory instead.
		String promptName = initialFile != null ? MiscIO.getFileNameWithoutSuffix(initialFile) : "";
		File initialDirectory = getCurrentDirectory();
		String initialDirectoryString = initialDirectory != null ? initialDirectory.getAbsolutePath() : "";
		FileFilter fileFilter = getFileFilter();
		String[] suffixes = null;
		// Only a SuffixFilter restricts file types; any other filter, or none, passes null
		// suffixes.
		if (fileFilter instanceof SuffixFilter) {
			suffixes = ((SuffixFilter)fileFilter).getSuffixes();
		}

		// show dialog and translate result from filenames to File[]
		String[] chosenFileStrings = null;
		chosenFileStrings = showDialog(showOpenDialog, title, approveButtonText, allowDirectories, allowFiles, allowMultipleSelection, promptName, initialDirectoryString,
				suffixes);

		// return if nothing chosen or no permission to write to file
		if (chosenFileStrings == null || chosenFileStrings.length == 0 || chosenFileStrings[0].isEmpty()) {
			return JFileChooser.CANCEL_OPTION;
		}
		// The native side reports missing access by returning this marker as the first element.
		if (chosenFileStrings[0].equals("NO PERMISSION")) {
			System.err.println("MSFC: showDialog no permission to access chosen file");
			return JFileChooser.ERROR_OPTION;
		}

		// successful completion of file(s) chosen
		File[] chosenFiles = new File[chosenFileStrings.length];
		for (int i = 0; i < chosenFiles.length; i++) {
			File chosenFile = new File(chosenFileStrings[i]);
			// In save mode, any existing file at a chosen path is deleted before the selection is
			// returned.
			if (!showOpenDialog && chosenFile.exists()) {
				chosenFile.delete();
			}
			chosenFiles[i] = chosenFile;
		}
		// The first chosen file also sets the current directory to its parent, so the next dialog
		// opens there.
		setSelectedFile(chosenFiles[0]);
		setSelectedFiles(chosenFiles);
		setCurrentDirectory(new File(chosenFiles[0].getParent()));
		return JFileChooser.APPROVE_OPTION;
	}

	@Override
    public void updateUI() {}

	@Override
    public void rescanCurrentDirectory() {
	}

	/**
	 * Shared between the native caller thread and the waiting thread; null means no answer yet, so
	 * the native method must return a non-null array, possibly empty, for the wait below to end.
	 */
	private String[] nativeChosenFilePaths = null;
	private String[] showDialog(final boolean showOpenDialog, final String title, final String prompt, final boolean allowDirectories, final boolean allowFiles,
			final boolean allowMultipleSelection, final String initialFile, final String initialDirectory, final String[] suffixes) {

		Runnable nativeRunner = new Runnable() {
			@Override
			public void run() {
				nativeChosenFilePaths = showDialogNative(showOpenDialog, title, prompt, allowDirectories, allowFiles, allowMultipleSelection, initialFile, initialDirectory,
						suffixes);
			}
		};
		Thread thread = new Thread(nativeRunner, "MacSandboxFileChooser Native Caller");
		thread.start();

		/*
		 * turn off all menu bars in the world and wait for the native code to
		 * give us our filename back
		 */
		JFrame frame = (JFrame) WindowManager.getForemostFrame();
		// Both the Swing and AWT menu bars are saved here so they can be put back once the dialog
		// closes.
		JMenuBar jMenuBar = frame.getJMenuBar();
		MenuBar menuBar = frame.getMenuBar();
		frame.setJMenuBar(null);
		frame.setMenuBar(null);
		// Polls every 10 ms; an interrupt is swallowed and the loop keeps waiting.
		while (nativeChosenFilePaths == null) {
			try {
				Thread.sleep(10);
			} catch (Throwable t) {
				// do nothing
			}
		}
		frame.setJMenuBar(jMenuBar);
		frame.setMenuBar(menuBar);

		// deep copy so thread can exit
		String[] chosenPaths = new String[nativeChosenFilePaths.length];
		System.arraycopy(nativeChosenFilePaths, 0, chosenPaths, 0, nativeChosenFilePaths.length);
		// Reset to null so the next call waits for a fresh answer.
		nativeChosenFilePaths = null; // wipe for next call
		return chosenPaths;
	}
	

	private native String[] showDialogNative(boolean showOpenDialog, String title, String prompt, boolean allowDirectories, boolean allowFiles,
			boolean allowMultipleSelection, String initialFile, String initialDirectory, String[] suffixes);

}
