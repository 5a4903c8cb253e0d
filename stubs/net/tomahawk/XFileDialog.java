/*
 * Stand-in for net.tomahawk's XFileDialog (a native Windows file dialog, served by no registry). It
 * hands on to java.awt.FileDialog, which shows the platform's own file dialog here. As with the
 * native dialog, file results are names within getDirectory() and folder results are full paths;
 * each get... call shows the dialog and waits until it is closed.
 */
package net.tomahawk;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

public class XFileDialog {
	private Window owner;
	private String title;
	private String directory;
	private int mode = FileDialog.LOAD;
	private final List<ExtensionsFilter> filters = new ArrayList<ExtensionsFilter>();
	private FileDialog dialog;

	public XFileDialog(Frame owner) {
		this.owner = owner;
		this.title = owner.getTitle();
	}

	public XFileDialog(String title) {
		this.title = title;
	}

	/** Attaches the dialog to the window that holds the component, starting in the given folder. */
	public void initWithJAWT(Component parent, String initialDirectory) {
		if (parent != null) {
			owner = parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
		}
		directory = initialDirectory;
	}

	public void setMode2(int mode) {
		this.mode = mode;
	}

	public int getMode2() {
		return mode;
	}

	public void resetFilters() {
		filters.clear();
	}

	public void addFilters(ExtensionsFilter[] newFilters) {
		for (ExtensionsFilter f : newFilters) {
			filters.add(f);
		}
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** The folder of the last choice, ending with a separator. */
	public String getDirectory() {
		if (directory == null) {
			return null;
		}
		return directory.endsWith(File.separator) ? directory : directory + File.separator;
	}

	public String getFile() {
		String[] names = show(FileDialog.LOAD, false, false);
		return names == null ? null : names[0];
	}

	public String[] getFiles() {
		return show(FileDialog.LOAD, true, false);
	}

	public String getSaveFile() {
		String[] names = show(FileDialog.SAVE, false, false);
		return names == null ? null : names[0];
	}

	public String getFolder() {
		String[] folders = getFolders();
		return folders == null ? null : folders[0];
	}

	/** Lets the user pick a folder: the folder chosen, or the folder of the file chosen. */
	public String[] getFolders() {
		String[] names = show(FileDialog.LOAD, false, true);
		if (names == null) {
			return null;
		}
		File chosen = new File(getDirectory(), names[0]);
		return new String[] { (chosen.isDirectory() ? chosen : chosen.getParentFile()).getAbsolutePath() };
	}

	public void dispose() {
		if (dialog != null) {
			dialog.dispose();
			dialog = null;
		}
	}

	/** Shows the dialog and gives the chosen names within getDirectory(), or null when cancelled. */
	private String[] show(int dialogMode, boolean multiple, boolean folders) {
		dispose();
		if (owner instanceof Dialog) {
			dialog = new FileDialog((Dialog) owner, title, dialogMode);
		} else {
			dialog = new FileDialog(owner instanceof Frame ? (Frame) owner : null, title, dialogMode);
		}
		if (directory != null) {
			dialog.setDirectory(directory);
		}
		dialog.setMultipleMode(multiple);
		// Only the first filter is used, and java.awt.FileDialog ignores filename filters on
		// Windows, unlike the native dialog, which lists every filter added.
		if (!filters.isEmpty() && !folders) {
			final ExtensionsFilter filter = filters.get(0);
			dialog.setFilenameFilter(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return filter.accept(name) || new File(dir, name).isDirectory();
				}
			});
		}
		String macFolders = System.getProperty("apple.awt.fileDialogForDirectories");
		if (folders) {
			System.setProperty("apple.awt.fileDialogForDirectories", "true");
		}
		try {
			dialog.setVisible(true);
		} finally {
			if (folders) {
				if (macFolders == null) {
					System.clearProperty("apple.awt.fileDialogForDirectories");
				} else {
					System.setProperty("apple.awt.fileDialogForDirectories", macFolders);
				}
			}
		}
		if (dialog.getFile() == null) {
			return null;
		}
		directory = dialog.getDirectory();
		if (!multiple) {
			return new String[] { dialog.getFile() };
		}
		File[] files = dialog.getFiles();
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			names[i] = files[i].getName();
		}
		return names;
	}
}
