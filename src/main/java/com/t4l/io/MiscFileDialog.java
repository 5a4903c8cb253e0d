/*
 * Shows the application's open, folder and save dialogs through two cached choosers: one for files
 * and one for directories. Each chooser is built lazily on the event dispatch thread, and the kind
 * of chooser depends on roaming preferences and the platform. A shared table, keyed by dialog
 * title, remembers the last directory used; class loading seeds it with save locations. Every
 * dialog makes special folders writable just before showing and resets them in a finally block.
 * Open and save validate the choice and, when the user asks to retry, call themselves again with
 * the same arguments. shouldWriteNewFile runs the save checks without a chooser and returns a
 * result code.
 */
package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.mac.jni.MacSandboxFileChooser;
import com.t4l.mac.jni.SecurityScopedBookmark;
import com.t4l.prefs.PreferenceManager;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.swing.DialogManager;
import com.t4l.swing.JFileChooserImagePreview;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

/**
 * MiscFileDialog is the central routine to put up the file dialogs.
 */
public class MiscFileDialog {

    /** Client property a component that is not yet in a window can carry to name
     * the component that should be treated as its parent when MiscFileDialog
     * looks for the parent frame of a component. */
    public static final String PARENT_PROPERTY = "componentParentProperty";

    /**
     * Set to true during class loading when a special folder is missing or its path contains two
     * consecutive backslashes. When true, the dialogs skip MiscIO.setSpecialFoldersWritable, and
     * the open and save dialogs do not preset a start directory or the directory of the given
     * file.
     */
    static boolean ignoreSpecialFolders = false;

    /**
     * Maps a dialog title to the directory last used with that title. Hashtable rejects null keys
     * and values, which is why setDefaultDirectory filters nulls; getDefaultDirectory needs a
     * non-null title.
     */
    private static Hashtable<String, File> directories;

    /** Placeholder passed to the file chooser instead of null. */
    private static File nullfile;

    /** Placeholder passed to the file chooser instead of null. */
    private static File[] nullfiles;

    static {
        // Falls back when any of the documents, desktop, pictures, videos or music paths is null,
        // or when any of them contains a double backslash. The recent-documents path is only
        // tested for backslashes, and a null value there passes because indexOf treats null as not
        // found.
        if (SystemConfiguration.mydocuments == null || SystemConfiguration.mydocuments == null ||
            SystemConfiguration.desktop == null || SystemConfiguration.mypictures == null ||
            SystemConfiguration.myvideos == null || SystemConfiguration.mymusic == null ||
            indexOf(SystemConfiguration.mydocuments, "\\\\") != -1 ||
            indexOf(SystemConfiguration.desktop, "\\\\") != -1 ||
            indexOf(SystemConfiguration.mypictures, "\\\\") != -1 ||
            indexOf(SystemConfiguration.myvideos, "\\\\") != -1 ||
            indexOf(SystemConfiguration.mymusic, "\\\\") != -1 ||
            indexOf(SystemConfiguration.myrecentdocuments, "\\\\") != -1) {
            // Missing special folders or network paths: don't rely on special folders
            ErrorManager.printOnce("MiscIO is unable to use all functionality of special folders:");
            ErrorManager.printOnce("  My Documents: " + SystemConfiguration.mydocuments);
            ErrorManager.printOnce("  Desktop: " + SystemConfiguration.desktop);
            ErrorManager.printOnce("  My Pictures: " + SystemConfiguration.mypictures);
            ErrorManager.printOnce("  My Videos: " + SystemConfiguration.myvideos);
            ErrorManager.printOnce("  My Music: " + SystemConfiguration.mymusic);
            ErrorManager.printOnce("  My Recent Documents: " + SystemConfiguration.myrecentdocuments);
            ignoreSpecialFolders = true;
        }

        // The table has to exist before the setDefaultDirectory calls below; otherwise they would
        // fail on a null map.
        directories = new Hashtable<>();
        String bookmarkString = SystemConfiguration.mydocuments;
        // In an active sandbox, the save start folder comes from the stored "DefaultSaveLocation"
        // preference, resolved through a security-scoped bookmark. If access() yields null, the
        // documents folder is used instead.
        if (Sandbox.isActive()) {
            bookmarkString = PreferenceManager.roaming.getString("DefaultSaveLocation", SystemConfiguration.mydocuments);
            SecurityScopedBookmark bookmark = new SecurityScopedBookmark(bookmarkString, true);
            bookmarkString = bookmark.access();
            if (bookmarkString == null)
                bookmarkString = SystemConfiguration.mydocuments;
        }
        // bookmarkString can still be null here if the documents folder is unknown; in that case
        // no default is recorded for the save title.
        if (bookmarkString != null) {
            // The key is the localized default save title, so saveFileDialog finds this entry only
            // when called with that same title.
            setDefaultDirectory(Strings.Get("IO.DefaultSaveFileDialogTitle"), new File(bookmarkString));
        }
        if (SystemConfiguration.myvideos != null)
            setDefaultDirectory(Strings.Get("SaveMovieAs"), new File(SystemConfiguration.myvideos));
        // Placeholders passed to the chooser so that a previous selection is cleared without
        // handing it null.
        nullfile = new File("");
        nullfiles = new File[]{nullfile};
    }

    /** Cached file choosers for files and for directories. */

    private static IFileChooser _fileChooserFile = null, _fileChooserDirectory = null;

    /**
     * Null-tolerant indexOf used by the static check. A null path gives -1, the same as "not
     * found", so a missing folder never trips the backslash test.
     */
    private static int indexOf(String string, String substring) {
        if (string == null) return -1;
        return string.indexOf(substring);
    }

    /**
     * Null keys or values are silently ignored. A later call with the same title replaces the
     * earlier directory.
     */
    public static void setDefaultDirectory(final String key, final File value) {
        if (key != null && value != null) {
            directories.put(key, value);
        }
    }

    /**
     * Returns null for a title that has never been recorded. The key must be non-null, because
     * Hashtable.get throws on null.
     */
    public static File getDefaultDirectory(final String key) {
        return directories.get(key);
    }

    /** Checks later for missing resource folders and puts up a warning dialog if any are missing.
     * @param appName will be part of message
     * @param requiredFolders are folders that must be present.
     */
    public static void showMissingFilesDialog(final String appName, final String[] requiredFolders) {
        // The check is deferred through DialogManager, which passes the frame to run(). Each
        // folder is looked up with MiscFile.findFile; a null result or a non-directory counts as
        // missing. Example: three folders where one is a regular file and one is an empty
        // directory give missingCtr 1, because emptiness is only logged. One warning is then
        // shown.
        DialogManager.showLater(new DialogManager.DialogRunnable() {
            @Override
            public void run(Frame frame) {
                File[] file = new File[requiredFolders.length];
                int missingCtr = 0;
                for (int i = 0; i < file.length; i++) {
                    file[i] = MiscFile.findFile(requiredFolders[i], System.out);
                    if (file[i] != null) {
                        if (!file[i].isDirectory()) {
                            System.out.println("MiscFileDialog: " + requiredFolders[i] + " is not directory");
                            file[i] = null;
                        } else {
                            int ctr = 0;
                            File[] children = file[i].listFiles();
                            for (int j = 0; j < children.length; j++)
                                if (!children[j].isHidden())
                                    ctr++;
                            // A directory whose children are all hidden still counts as present;
                            // it is only reported on the console.
                            if (ctr == 0) { // No visible children
                                System.out.println("MiscFileDialog: " + requiredFolders[i] + " is empty");
                            }
                        }
                    }
                    if (file[i] == null) missingCtr++;
                }
                // A single warning covers any number of missing folders; the message names only
                // the application.
                if (missingCtr > 0) // missing:
                    MessageDialog.showWarningDialog(frame, Strings.Get("IO.MissingResourcesError", appName),
                            "missingResources");
            }
        });
    }

    /** Main file open dialog routine.
     * @return null if cancelled.
     * <p>
     * Warns user about missing files and unsupported file formats.
     * Updates control state.
     */
    public static File openFileDialog(final File f, final Component component,
                                      final FilenameFilter filter, final String description) {
        // Delegates with the default open title, so the remembered directory is the one stored
        // under that title.
        return openFileDialog(f, component, filter, Strings.Get("IO.DefaultOpenFileDialogTitle"), description);
    }

    /** Main file open dialog routine.
     * @return null if cancelled.
     * <p>
     * Warns user about missing files and unsupported file formats.
     * Updates control state.
     */
    public static File openFileDialog(final File f, final Component component,
                                      final FilenameFilter filter, final String title, final String description) {
        // Asks for single selection without directories and reduces the array to its first
        // element, or to null when nothing was chosen.
        File[] chosenFiles = openFileDialog(f, component, filter, title, description, false, false);
        if (chosenFiles != null && chosenFiles.length > 0) return chosenFiles[0];
        else return null;
    }

    /** Main file open dialog routine.
     * @return null if cancelled.
     * <p>
     * Warns user about missing files and unsupported file formats.
     * Updates control state.
     */
    public static File[] openFileDialog(final File f, final Component component, FilenameFilter filter,
                                        String title, final String description, boolean allowDirectories, boolean allowMultipleSelection) {
        // The file chooser is shared and created on demand. This call throws unless it runs on the
        // event dispatch thread.
        IFileChooser openDialog = getStaticFileChooser(false);

        Runnable fullScreenReentry = null;
        // A chooser that cannot appear over full screen forces the full-screen window to be
        // dismissed. The returned runnable restores full screen in the outermost finally block,
        // after every exit path including the recursive retries.
        if (!openDialog.isFullScreenSupported()) {
            FullScreenWindow fullScreenWindow = FullScreenWindow.getFullScreenWindow(); // may be null
            if (fullScreenWindow != null) {
                fullScreenReentry = FullScreenWindow.dismissFullScreenForReentry(fullScreenWindow);
            }
        }

        // Debug output only; it reports the filter's description when it is a Swing FileFilter.
        if (SuffixFileFilter.DETAILED_DESCRIPTIONS) {
            if (filter instanceof FileFilter) {
                System.out.println("openFileDialog: filter = " + ((FileFilter) filter).getDescription());
            } else {
                System.out.println("openFileDialog: filter = " + filter);
            }
        }

        // A null title is replaced before it is used as the key for the remembered directory, so
        // lookups never pass null to the table.
        if (title == null) {
            title = Strings.Get("IO.DefaultOpenFileDialogTitle");
        }
        // Start directory: the one remembered for this title, otherwise the documents folder,
        // otherwise null (no preset). A given file's parent can still override this further down.
        final File defaultDirectory = getDefaultDirectory(title) != null ? getDefaultDirectory(title) :
                (SystemConfiguration.mydocuments != null ? new File(SystemConfiguration.mydocuments) : null);
        // Resolved once and used both as the dialog parent and for control updates.
        Window frame = getFrameOrDialogAncestor(component);

        try {
            // Control updates are queued before and after the dialog (again in the finally block),
            // so the frame refreshes once the current event finishes.
            updateControls(frame);
            try {
                // Asks the chooser to use shell folders; set on every call because the chooser
                // instance is reused.
                openDialog.putClientProperty("FileChooser.useShellFolder", Boolean.TRUE);
                if (!ignoreSpecialFolders) {
                    MiscIO.setSpecialFoldersWritable();
                }
                // Holds the chooser size before the preview shrink so it can be restored after the
                // dialog closes.
                Dimension d = null;
                int response;
                try {
                    // updateUI re-applies the look and feel on each show, before any settings are
                    // made.
                    openDialog.updateUI();
                    if (allowDirectories) {
                        openDialog.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                    } else {
                        openDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    }
                    // Only AbstractIFileChooser has a separate directory-selection switch; other
                    // choosers rely on the selection mode alone.
                    if (openDialog instanceof AbstractIFileChooser)
                        ((AbstractIFileChooser) openDialog).setDirectorySelectionEnabled(allowDirectories);
                    openDialog.setMultiSelectionEnabled(allowMultipleSelection);
                    openDialog.setDialogTitle(title);
                    if (!ignoreSpecialFolders && defaultDirectory != null) {
                        openDialog.setCurrentDirectory(defaultDirectory);
                    }
                    // The Swing chooser gets an image preview accessory, and its width is reduced
                    // by half the preview width. Both changes are undone after the dialog returns.
                    // Example: 600 wide with a 200-pixel preview shows at 500 and is set back to
                    // 600.
                    if (openDialog instanceof JavaFileChooser) {
                        ((JavaFileChooser) openDialog).setAccessory(new JFileChooserImagePreview(openDialog));
                        d = (Dimension) ((JavaFileChooser) openDialog).getSize().clone();
                        ((JavaFileChooser) openDialog).setSize(
                                new Dimension(d.width - JFileChooserImagePreview.width / 2, d.height));
                    }
                    openDialog.setDialogTitle(title);
                    openDialog.rescanCurrentDirectory();
                    // Old filters are cleared before one filter is set. A plain FilenameFilter is
                    // wrapped in SimpleFileFilter with the description. Because filter is
                    // reassigned, the later accept check and the retry calls use the wrapper.
                    openDialog.resetChoosableFileFilters();
                    if (filter == null) {
                        openDialog.setFileFilter(openDialog.getAcceptAllFileFilter());
                    } else {
                        if (!(filter instanceof FileFilter))
                            filter = new SimpleFileFilter(filter, description);
                        FileFilter filefilter = (FileFilter) filter;
                        openDialog.setFileFilter(filefilter);
                    }
                    // The given file's folder takes priority over the remembered or documents
                    // directory.
                    if (f != null && f.getParent() != null) {
                        openDialog.setCurrentDirectory(f.getParentFile());
                    }
                    // With no file given, the placeholders clear the selection left over from the
                    // chooser's previous use.
                    if (f == null) {
                        openDialog.setSelectedFile(nullfile);
                        openDialog.setSelectedFiles(nullfiles);
                    } else {
                        openDialog.setSelectedFile(f);
                    }
                    // Blocks until the user closes the chooser.
                    response = openDialog.showOpenDialog(frame);
                } finally {
                    // Runs even if showing throws, so special folder writability never stays
                    // altered.
                    MiscIO.resetSpecialFolderWritability();
                }
                if (openDialog instanceof JavaFileChooser) {
                    ((JavaFileChooser) openDialog).setAccessory(null);
                    ((JavaFileChooser) openDialog).setSize(new Dimension(d.width, d.height));
                }
                // Only a null selection or CANCEL_OPTION counts as cancelled; any other response
                // goes on to validation.
                if (openDialog.getSelectedFile() == null ||
                    response == JFileChooser.CANCEL_OPTION) {
                    return null;
                }
                File[] files = openDialog.getSelectedFiles();
                // Validation applies only to a single non-directory selection. Multiple or
                // directory selections skip the checks and just remember the parent of the first
                // file.
                if (files != null && files.length == 1 && !files[0].isDirectory()) {
                    File file = files[0];
                    // Check that the file exists
                    if (!file.exists()) {
                        // A missing file prompts a question. Choice 1 re-shows the dialog with the
                        // same arguments, now parented to frame; any other answer returns null.
                        int i = MessageDialog.showQuestionDialog(frame,
                                Strings.Get("IO.MissingFileError", file.getName()),
                                MessageDialog.NO_YES_OPTIONS);
                        if (i == 1)
                            return openFileDialog(f, frame, filter, title, description, allowDirectories, allowMultipleSelection);
                        else return null;
                    }
                    // Check that the file has a supported extension
                    if (filter != null && !filter.accept(file.getParentFile(), file.getName())) {
                        int i = MessageDialog.showQuestionDialog(frame,
                                Strings.Get("IO.UnsupportedFileErrorQuestion", file.getName()),
                                MessageDialog.NO_YES_OPTIONS);
                        if (i == 1)
                            return openFileDialog(f, frame, filter, title, description, allowDirectories, allowMultipleSelection);
                        else return null;
                    }
                    // Check that the file is not a directory
                    if (file.isDirectory()) {
                        int i = MessageDialog.showQuestionDialog(frame,
                                Strings.Get("IO.UnsupportedFileErrorQuestion", file.getName()),
                                MessageDialog.NO_YES_OPTIONS);
                        if (i == 1)
                            return openFileDialog(f, frame, filter, title, description, allowDirectories, allowMultipleSelection);
                        else return null;
                    }

                    // File is okay
                    setDefaultDirectory(title, file.getParentFile());
                } else if (files != null && files.length > 0) {
                    setDefaultDirectory(title, files[0].getParentFile());
                }
                // The array may hold several files, or directories when allowDirectories is true.
                return files;
            } finally {
                updateControls(frame);
            }
        } finally {
            if (fullScreenReentry != null) {
                fullScreenReentry.run();
            }
        }
    }

    /**
     * Queued onto the AWT thread. The window is resolved when the task runs, and only an
     * ApplicationFrame is asked to update its controls.
     */
    private static void updateControls(final Component c) {
        MiscAWT.invokeLater(new Runnable() {
            public void run() {
                Window w = getFrameOrDialogAncestor(c);
                if (w instanceof ApplicationFrame) {
                    ((ApplicationFrame) w).updateControls();
                }
            }
        });
    }

    /**
     * A Frame or Dialog is returned as is. Otherwise the search climbs from the window ancestor
     * through its owners to the first Frame or Dialog. If the component has no window, the search
     * recurses through its parent, or, when it has no parent, through the component named by
     * PARENT_PROPERTY. Example: a detached panel whose property points to a button inside a JFrame
     * resolves to that JFrame. Returns null when nothing is found.
     */
    private static Window getFrameOrDialogAncestor(final Component comp) {
        if (comp == null) return null;
        if (comp instanceof Frame) return (Frame) comp;
        if (comp instanceof Dialog) return (Dialog) comp;
        Window window = SwingUtilities.getWindowAncestor(comp);
        // Plain windows, such as a window owned by a frame, are skipped by walking up the owners.
        while (window != null && !(window instanceof Frame) && !(window instanceof Dialog)) {
            window = window.getOwner();
        }
        // The parent and client-property fallback applies only when no window was found at all.
        if (window == null) {
            Component parent = comp.getParent();
            if (parent == null && comp instanceof JComponent) {
                // we're not in a window yet, check if it knows what the parent would / should be
                parent = (Component) ((JComponent) comp).getClientProperty(PARENT_PROPERTY);
            }
            if (parent != null) {
                return getFrameOrDialogAncestor(parent);
            }
        }
        return window;
    }

    /** Main file open dialog routine for selecting a folder (directory). */
    public static File openFolderDialog(final File f, final Component component, String title) {
        // The default title also serves as the key for the remembered folder.
        if (title == null) title = Strings.Get("IO.DefaultFolderChooserDialogTitle");

        // Uses the directory cache slot, which is kept apart from the file chooser used by the
        // open dialog.
        IFileChooser openDialog = getStaticFileChooser(true);
        openDialog.putClientProperty("FileChooser.useShellFolder", Boolean.TRUE);
        if (!ignoreSpecialFolders) {
            MiscIO.setSpecialFoldersWritable();
        }
        int response = JFileChooser.CANCEL_OPTION;
        try {
            // On Mac the look and feel is not re-applied; an AbstractIFileChooser is instead set
            // to allow directories and not files. Elsewhere updateUI is called and the selection
            // mode below does the restricting.
            if (!OSTricks.usingMac) {
                openDialog.updateUI();
            } else {
                if (openDialog instanceof AbstractIFileChooser) {
                    ((AbstractIFileChooser) openDialog).setDirectorySelectionEnabled(true);
                    ((AbstractIFileChooser) openDialog).setFileSelectionEnabled(false);
                }
            }
            openDialog.setDialogTitle(title);
            // The remembered folder is applied first; a given file can still override it.
            if (getDefaultDirectory(title) != null) {
                System.out.println("Setting current directory to " + getDefaultDirectory(title));
                openDialog.setCurrentDirectory(getDefaultDirectory(title));
            }
            openDialog.rescanCurrentDirectory();
            openDialog.resetChoosableFileFilters();
            // The shared chooser is put back to FILES_ONLY after a successful choice, so later
            // file dialogs don't inherit directory mode.
            openDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // A directory argument opens in that directory; for a file, its parent folder is used
            // instead.
            if (f != null && (f.isDirectory() || f.getParent() != null)) {
                File dir = f.isDirectory() ? f : new File(f.getParent());
                System.out.println("Setting current directory to " + dir);
                openDialog.setCurrentDirectory(dir);
            }
            if (f == null) {
                openDialog.setSelectedFile(nullfile);
                openDialog.setSelectedFiles(nullfiles);
            } else {
                // The placeholder is selected even when f is given, so no folder starts out
                // preselected.
                openDialog.setSelectedFile(nullfile);
            }
            // Exceptions while showing are only printed. The response then stays CANCEL_OPTION, so
            // the method returns null.
            try {
                Window frame = getFrameOrDialogAncestor(component);
                response = openDialog.showOpenDialog(frame);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            MiscIO.resetSpecialFolderWritability();
        }
        if (openDialog.getSelectedFile() == null ||
                response == JFileChooser.CANCEL_OPTION) {
            return null;
        } else {
            File file = openDialog.getSelectedFile();
            if (file == null) {
                openDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
                return null;
            }
            // The parent of the chosen folder is remembered, so the next dialog opens one level
            // above it and the folder is visible. Example: choosing /home/a/photos stores /home/a.
            // A root folder has no parent and is stored as itself.
            File parent = file.getParentFile();
            if (parent == null) parent = file;
            openDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
            setDefaultDirectory(title, parent);
            return file;
        }
    }

    /** Create a new Java JFileChooser on the event dispatch thread. */
    public static IFileChooser getJavaFileChooser() {
        // A one-element array carries the chooser out of the anonymous runnable, because local
        // variables it captures must be effectively final.
        final IFileChooser[] choosers = new IFileChooser[1];
        Runnable r = new Runnable() {
            public void run() {
                choosers[0] = new JavaFileChooser(FileSystemView.getFileSystemView());
            }
        };
        try {
            // The first argument asks the helper to run the runnable synchronously, which the read
            // of choosers[0] below relies on. Any throwable is logged and rethrown as a
            // RuntimeException that carries only its message.
            MiscAWT.runInEventDispatchThread(true, r);
        } catch (Throwable t) {
            ErrorManager.println(t);
            throw new RuntimeException(t.getMessage());
        }
        return choosers[0];
    }

    /** Get a static file chooser - call only from the event dispatch thread.
     * For directory choosing it will never be a Vista file chooser.
     */
    protected static IFileChooser getStaticFileChooser(boolean forDirectories) {
        // Enforces the rule in the Javadoc: file choosers are Swing state and may only be touched
        // on the event dispatch thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("getStaticFileChooser: Cannot interact with file chooser off the event dispatch thread.");
        }

        // Picks the cache slot by mode. A cached chooser that reports an earlier error is dropped
        // and a new one is built.
        IFileChooser _fileChooser = forDirectories ? _fileChooserDirectory : _fileChooserFile;
        if (_fileChooser != null && _fileChooser.hasHadError()) {
            System.out.println("MiscIO: Error in filechooser; regenerating.");
            _fileChooser = null;
        }

        if (_fileChooser == null) {
            // Preference overrides are checked in order: AWT chooser, Swing chooser, then the
            // reflective XFileChooser. Failing those come the Vista chooser (files only, Vista or
            // later), the Mac sandbox chooser, the AWT chooser inside an active Mac sandbox, and
            // finally the Swing chooser.
            if (PreferenceManager.roaming != null &&
                    PreferenceManager.roaming.getBoolean("forceAWTFileChooser", false)) {
                _fileChooser = new JavaAWTFileChooser();
            } else if (PreferenceManager.roaming != null &&
                    PreferenceManager.roaming.getBoolean("forceJavaFileChooser", false)) {
                _fileChooser = getJavaFileChooser();
            } else if (PreferenceManager.roaming != null &&
                    PreferenceManager.roaming.getBoolean("forceXFileChooser", false)) {
                // XFileChooser is loaded by reflection, so it is only needed when chosen
                try {
                    // If loading or instantiating fails, the error is logged and _fileChooser
                    // stays null, so the platform choices below are tried.
                    Class xFileChooserClass = Class.forName("com.t4l.io.XFileChooser");
                    IFileChooser returnValue = (IFileChooser) xFileChooserClass.newInstance();
                    _fileChooser = returnValue;
                } catch (Throwable t) {
                    ErrorManager.printOnce(t);
                }
            }

            if (_fileChooser == null && !forDirectories && OSTricks.usingVistaOrLater &&
                    false == PreferenceManager.roaming.getBoolean("ignoreVistaFileChooser", false)) {
                try {
                    // A failed construction leaves _fileChooser null, and selection moves on to
                    // the next candidate.
                    _fileChooser = new VistaFileChooser();
                } catch (Throwable t) {
                    ErrorManager.printOnce("MiscFileDialog: VistaFileChooser is unavailable");
                    ErrorManager.println(t);
                }
            }

            if (_fileChooser == null && OSTricks.usingMac && MacSandboxFileChooser.isWorking() &&
                    false == PreferenceManager.roaming.getBoolean("ignoreMacFileChooser", false)) {
                try {
                    _fileChooser = new MacSandboxFileChooser();
                } catch (Throwable t) {
                    ErrorManager.printOnce("MiscFileDialog: MacSandboxFileChooser is unavailable");
                    ErrorManager.println(t);
                }
            }

            // In a Mac sandbox, fall back on the AWT file chooser
            if (_fileChooser == null && OSTricks.usingMac && Sandbox.isActive()) {
                _fileChooser = new JavaAWTFileChooser();
            }

            if (_fileChooser == null) {
                _fileChooser = getJavaFileChooser();
            }
        }

        SessionManager.printOnce("MiscFileDialog: getStaticFileChooser() directories: " + forDirectories + " using " + _fileChooser.getClass().getName());

        // The chooser is stored back in its slot, which also replaces an errored chooser with the
        // new one.
        if (forDirectories)
            _fileChooserDirectory = _fileChooser;
        else
            _fileChooserFile = _fileChooser;

        return _fileChooser;
    }

    /** Let the user choose a filename in a dialog for saving a file. */
    public static File saveFileDialog(File f, final Component component,
                                      String name, String suffix) {
        // Delegates with the default save title, which is the key the static initializer seeds
        // with the save location.
        return saveFileDialog(f, component, Strings.Get("IO.DefaultSaveFileDialogTitle"), name, suffix);
    }

    /** Let the user choose a filename in a dialog for saving a file. */
    public static File saveFileDialog(File f, final Component component,
                                      String title, String name, String suffix) {
        // Delegates as a file save, not a folder save.
        return saveFileDialog(f, component, title, name, suffix, false);
    }

    /** Let the user choose a filename in a dialog for saving a folder. */
    public static File saveFolderDialog(File f, final Component component,
                                        String title, String name) {
        // The empty suffix means no extension is ever appended, because the append step requires a
        // non-empty suffix.
        return saveFileDialog(f, component, title, name, "", true);
    }

    /** Let the user choose a filename in a dialog for saving a file. */
    public static File saveFileDialog(File f, final Component component,
                                      String title, String name, String suffix, boolean folderDialog) {
        // These values survive the dialog and decide which error message is shown when validation
        // fails.
        File newFile = null;
        String directory = null;
        boolean dirCanWrite = false;

        Window window = getFrameOrDialogAncestor(component);
        // Folder saves use the directory chooser slot, which is never a Vista chooser.
        IFileChooser saveAs = getStaticFileChooser(folderDialog);

        saveAs.putClientProperty("FileChooser.useShellFolder", Boolean.TRUE);
        if (!ignoreSpecialFolders) {
            MiscIO.setSpecialFoldersWritable();
        }
        int response;
        try {
            saveAs.updateUI();
            if (folderDialog) {
                saveAs.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            } else {
                saveAs.setFileSelectionMode(JFileChooser.FILES_ONLY);
            }
            // Directory selection is turned off for AbstractIFileChooser even in folder mode; the
            // DIRECTORIES_ONLY mode set above governs instead.
            if (saveAs instanceof AbstractIFileChooser)
                ((AbstractIFileChooser) saveAs).setDirectorySelectionEnabled(false);
            saveAs.setDialogTitle(title);
            // Start folder: the one remembered for the title, otherwise the documents folder. Both
            // are skipped when special folders are ignored.
            if (!ignoreSpecialFolders) {
                if (title != null && getDefaultDirectory(title) != null) {
                    saveAs.setCurrentDirectory(getDefaultDirectory(title));
                } else if (SystemConfiguration.mydocuments != null) {
                    saveAs.setCurrentDirectory(new File(SystemConfiguration.mydocuments));
                }
            }
            saveAs.resetChoosableFileFilters();
            // The filter uses the lowercased suffix; a null suffix removes any filter.
            if (suffix != null) {
                saveAs.setFileFilter(new SuffixFileFilter(suffix.toLowerCase()));
            } else {
                saveAs.setFileFilter(null);
            }
            // The given file's folder overrides the start folder. A failure here is logged and the
            // dialog is still shown.
            if (!ignoreSpecialFolders && f != null && f.getParent() != null)
                try {
                    saveAs.setCurrentDirectory(new File(f.getParent()));
                } catch (Exception e) {
                    ErrorManager.println(e);
                }
            if (f == null) {
                saveAs.setSelectedFile(nullfile);
                saveAs.setSelectedFiles(nullfiles);
            } else {
                saveAs.setSelectedFile(f);
            }
            // A non-blank name is preselected inside the chooser's current directory. Example:
            // current /docs and name "report" preselect /docs/report; the suffix is added after
            // the dialog closes.
            if (name != null && name.trim().length() > 0) {
                String fileName = name;
                saveAs.setSelectedFile(new File(saveAs.getCurrentDirectory(), fileName));
            }
            saveAs.rescanCurrentDirectory();
            // Other windows are blocked while the save dialog is modal; the finally block unblocks
            // them and resets writability, even on failure.
            WindowManager.blockAll();
            response = saveAs.showSaveDialog(window);
        } finally {
            MiscIO.resetSpecialFolderWritability();
            WindowManager.unblockAll();
        }
        // ERROR_OPTION means no permission. It skips the cancel check and the path checks, and
        // goes straight to the NoPermission warning.
        boolean noPermission = response == JFileChooser.ERROR_OPTION;
        if ((!noPermission) && (saveAs.getSelectedFile() == null ||
                        response == JFileChooser.CANCEL_OPTION)) {
            return null;
        }

        boolean containsFileSeparators = false;
        String relativePath = null;
        String originalPath = null;
        if (!noPermission) {
            // The parent directory is taken from the raw selection, before any suffix is appended.
            directory = saveAs.getSelectedFile().getParent();
            File dialogDirectory = saveAs.getCurrentDirectory();
            String path = saveAs.getSelectedFile().getAbsolutePath();
            if (folderDialog) saveAs.setFileSelectionMode(JFileChooser.FILES_ONLY); // put back how it was
            originalPath = path;
            // The suffix is appended, in its given case, when it differs case-insensitively from
            // the chosen path's suffix as reported by MiscIO.getSuffix. Example: suffix "PNG" with
            // /d/pic gives /d/pic.PNG, while /d/pic.png is left unchanged.
            String suffixOfPath = MiscIO.getSuffix(originalPath).toLowerCase();
            if (suffix != null && suffix.length() > 0 &&
                    !suffix.toLowerCase().equals(suffixOfPath))
                path = path + "." + suffix;
            newFile = new File(path);
            // Inside a sandbox the chooser's choice is taken as writable without probing.
            if (Sandbox.isActive()) {
                dirCanWrite = true;
            } else if (MiscIO.canWrite(newFile))
                dirCanWrite = true;
            // The Windows exemption matches the directory string exactly against the desktop,
            // documents, pictures and music paths.
            if (OSTricks.usingWindows && !dirCanWrite) {   // Windows special folders count as writable
                dirCanWrite = directory != null && (
                        directory.equals(SystemConfiguration.desktop) ||
                                directory.equals(SystemConfiguration.mydocuments) ||
                                directory.equals(SystemConfiguration.mypictures) ||
                                directory.equals(SystemConfiguration.mymusic)
                );
            }
            // Never save into the recent documents folder
            if (directory != null && directory.equals(SystemConfiguration.myrecentdocuments))
                dirCanWrite = false;

            containsFileSeparators = false;
            // Detects names typed with separators. The new path is made relative to the dialog's
            // current directory; if it still contains a separator, the user typed a subpath.
            // Example: dialog in /docs with result /docs/sub/a.txt gives "sub/a.txt", which is
            // rejected. Paths outside the dialog directory are not checked.
            String dialogPath = dialogDirectory.getAbsolutePath();
            relativePath = newFile.getAbsolutePath();
            if (relativePath.indexOf(dialogPath) == 0) {
                relativePath = relativePath.substring(dialogPath.length());
                if (relativePath.length() > 0 && relativePath.charAt(0) == File.separatorChar) {
                    relativePath = relativePath.substring(1);
                }
                if (relativePath.indexOf(File.separator) >= 0) {
                    containsFileSeparators = true;
                }
            }
        }
        // The success branch needs a granted permission, a writable directory, a name MiscIO
        // accepts, and no typed separators; anything else falls through to the warning below.
        if (!noPermission && dirCanWrite && MiscIO.isValidFileName(newFile) && !containsFileSeparators) {
            // Check if it's locked up or read only:
            boolean alreadyAskedUserToRewrite = OSTricks.usingMac;
            // canWrite is only consulted when the file exists; it is false for a read-only file or
            // one that MiscIO reports as locked.
            boolean canWrite = exists(newFile) && newFile.canWrite() &&
                    !MiscIO.isFileLocked(newFile, true);
            // An existing file that cannot be written gets a warning. Choice 1 reopens the dialog
            // preselecting the same base name; anything else returns null.
            if (exists(newFile)) {
                if (!canWrite) {
                    int choice = MessageDialog.showWarningDialog(window,
                            Strings.Get("IO.ReplaceFileErrorMessage", newFile.getName()),
                            MessageDialog.CANCEL_OK_OPTIONS);
                    if (choice == 1) {
                        return saveFileDialog(newFile, window, title,
                                MiscIO.getFileNameWithoutSuffix(newFile.getName()), suffix, folderDialog);
                    }
                    return null;
                }
                // On Mac no replace prompt is shown here. Elsewhere the user is asked unless the
                // chooser already protects replaced files, in which case choice 2 ("yes") is
                // assumed.
                if (!alreadyAskedUserToRewrite) {
                    int choice;
                    if (!saveAs.protectsReplacedFiles()) {
                        String choiceString = Strings.Get("IO.ReplaceFileMessage", newFile.getName());
                        if (folderDialog) {
                            choiceString = Strings.Get("IO.ReplaceFolderMessage", newFile.getName());
                        }
                        choice = MessageDialog.showQuestionDialog(window, choiceString,
                                MessageDialog.CANCEL_NO_YES_OPTIONS,
                                Strings.Get("IO.FilenameErrorTitle"));

                    } else {
                        // The chooser already asked about replacing the file
                        choice = 2;
                    }
                    // Choice 0 or a negative value (cancel or closed) returns null. Choice 1
                    // reopens the dialog on the same name; choice 2 continues to save.
                    if (choice <= 0) {
                        return null;
                    } else if (choice == 1) {
                        return saveFileDialog(newFile, window, title,
                                MiscIO.getFileNameWithoutSuffix(newFile), suffix, folderDialog);
                    }
                }
            }
            // Save the default directory for later use.
            try {
                // Any failure while recording the default is swallowed, so the chosen file is
                // still returned. The sandbox folder itself is never remembered.
                File p = newFile.getParentFile();
                if (p == null && newFile.isDirectory()) {
                    p = newFile;
                }
                if (p != null && !p.equals(new File(SystemConfiguration.mysandbox))) {
                    setDefaultDirectory(title, p);
                }
            } catch (Throwable ignored) {
            }
            return newFile; // all ok.
        }

        // Messages are chosen by priority: no permission, typed separators, no parent directory,
        // directory not writable, then the invalid file name.
        String choiceString;
        if (noPermission) {
            choiceString = Strings.Get("IO.NoPermission");
        } else if (containsFileSeparators) {
            choiceString = Strings.Get("IO.InvalidFilenameSeparatorMessage", relativePath);
        } else if (directory == null) {
            choiceString = Strings.Get("IO.InvalidFilenameErrorMessage", originalPath);
        } else if (!dirCanWrite) {
            choiceString = Strings.Get("IO.InvalidDirectoryErrorMessage", directory);
        } else {
            choiceString = Strings.Get("IO.InvalidFilenameErrorMessage", newFile.getName());
        }
        int choice = MessageDialog.showWarningDialog(window,
                choiceString,
                MessageDialog.CANCEL_OK_OPTIONS);
        // On OS X 10.3 there is a short pause after the warning; if the sleep is interrupted, the
        // thread yields instead.
        if (OSTricks.usingOSX103) {
            try {
                Thread.sleep(100L);
            } catch (Exception ignored) {
                Thread.yield();
            }
        }
        // Choice 1 reopens the dialog with the original arguments (not the adjusted file),
        // parented to the resolved window; any other choice returns null.
        if (choice == 1) {
            return saveFileDialog(f, window, title, name, suffix, folderDialog);
        } else {
            return null;
        }
    }

    /**
     * Null-safe wrapper around File.exists, used by the replace checks.
     */
    public static boolean exists(File file) {
        if (file == null) {
            return false;
        }
        if (file.exists()) {
            return true;
        }
        return false;
    }

    /** Ask whether it's okay to write a new file with the given name in the given directory.
     * @return 0 if the file may be written, 1 if the user chose to retry or not to replace
     * an existing file, 2 otherwise.
     */
    public static int shouldWriteNewFile(final Component component, File parentDirectory, String name, boolean folder) {
        // Applies the save dialog's checks to a known folder and name without showing a chooser.
        // Results: 0 means write, 1 means try again (retry, or "no" to replacing), 2 means give
        // up. Example: an existing writable file where the user answers No gives 1.
        // parentDirectory must be non-null.
        File newFile = new File(parentDirectory, name);
        boolean dirCanWrite;
        dirCanWrite = MiscIO.canWrite(newFile);
        Window window = getFrameOrDialogAncestor(component);

        String directory = parentDirectory.getAbsolutePath();
        // Unlike saveFileDialog, the recent-documents folder is included in the Windows writable
        // exemption here.
        if (OSTricks.usingWindows && !dirCanWrite) {   // Windows special folders count as writable
            dirCanWrite = directory.equals(SystemConfiguration.desktop) ||
                    directory.equals(SystemConfiguration.mydocuments) ||
                    directory.equals(SystemConfiguration.myrecentdocuments) ||
                    directory.equals(SystemConfiguration.mypictures) ||
                    directory.equals(SystemConfiguration.mymusic)
            ;
        }
        boolean containsFileSeparators = false;
        String parentPath = parentDirectory.getAbsolutePath();
        String relativePath = newFile.getAbsolutePath();
        // A name such as "a/b.txt" leaves "a/b.txt" relative to the parent, which contains a
        // separator and is rejected.
        if (relativePath.indexOf(parentPath) == 0) {
            relativePath = relativePath.substring(parentPath.length());
            if (relativePath.length() > 0 && relativePath.charAt(0) == File.separatorChar) {
                relativePath = relativePath.substring(1);
            }
            if (relativePath.indexOf(File.separator) >= 0) {
                containsFileSeparators = true;
            }
        }
        if (dirCanWrite && MiscIO.isValidFileName(newFile) && !containsFileSeparators) {
            if (exists(newFile)) { // The file exists already.
                // Check if it's locked up or read only:
                boolean canWrite = exists(newFile) && newFile.canWrite() &&
                        !MiscIO.isFileLocked(newFile, true);
                if (!canWrite) {
                    int choice = MessageDialog.showWarningDialog(window,
                            Strings.Get("IO.ReplaceFileErrorMessage", newFile.getName()),
                            MessageDialog.CANCEL_OK_OPTIONS);
                    if (choice == 1) {
                        return 1;
                    } else {
                        return 2;
                    }
                }

                // A folder gets the folder wording of the replace question.
                String choiceString = Strings.Get("IO.ReplaceFileMessage", newFile.getName());
                if (folder) {
                    choiceString = Strings.Get("IO.ReplaceFolderMessage", newFile.getName());
                }
                // Yes maps to 0 and No to 1. Cancel, and closing the dialog (CLOSED_OPTION), map
                // to 2.
                int choice = JOptionPane.showConfirmDialog(window, choiceString, Strings.Get("IO.FilenameErrorTitle"),
                        JOptionPane.YES_NO_CANCEL_OPTION);
                if (choice == JOptionPane.YES_OPTION) {
                    return 0;
                } else if (choice == JOptionPane.NO_OPTION) {
                    return 1;
                } else {
                    return 2;
                }
            }
            // A new file in a writable directory needs no question.
            return 0;
        }
        // Same message priority as the save dialog, minus the permission and missing-directory
        // cases.
        String choiceString;
        if (containsFileSeparators) {
            choiceString = Strings.Get("IO.InvalidFilenameSeparatorMessage", relativePath);
        } else if (!dirCanWrite) {
            choiceString = Strings.Get("IO.InvalidDirectoryErrorMessage", directory);
        } else {
            choiceString = Strings.Get("IO.InvalidFilenameErrorMessage", newFile.getName());
        }
        // The OK choice (1) asks the caller to retry; cancel or closing gives 2.
        int choice = MessageDialog.showWarningDialog(window,
                choiceString,
                MessageDialog.CANCEL_OK_OPTIONS);
        if (OSTricks.usingOSX103) {
            try {
                Thread.sleep(100L);
            } catch (Exception ignored) {
                Thread.yield();
            }
        }
        if (choice == 1) {
            return 1;
        } else {
            return 2;
        }
    }

    /** Let the user manually find a file by name. */
    public static File letUserLocateFile(final Component component, String fileName) {
        File file;
        // The title includes the file name, so the remembered start folder is stored separately
        // for each name being located; no filter is applied.
        Window window = getFrameOrDialogAncestor(component);
        file = openFileDialog(null, window, null, Strings.Get("IO.UseLocateFileMessage", fileName), null);
        return file;
    }

    /**
     * Prevents instantiation; all members are static.
     */
    private MiscFileDialog() {
    }

    /**
     * Set the locale for the strings and the file choosers.
     */
    public static void updateLocale(Locale l) {
        // Calling getStaticFileChooser creates any chooser not yet cached, so both choosers exist
        // after this call, and it must run on the event dispatch thread.
        Strings.getDefaultStrings().setLocale(l);
        if (getStaticFileChooser(false) != null) {
            getStaticFileChooser(false).setLocale(l);
        }
        if (getStaticFileChooser(true) != null) {
            getStaticFileChooser(true).setLocale(l);
        }
    }
}
