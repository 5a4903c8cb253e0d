/*
 * Wraps a native AWT FileDialog behind the IFileChooser API, so Swing-style chooser settings are
 * carried over to it. A property listener trims settings the native dialog can't show: one filter,
 * files only, one selected file. showOpenDialog and showSaveDialog both go through showFileDialog,
 * which copies the title, filter, file name and folder into a new dialog and blocks while it is
 * open. It then turns the dialog's answer into APPROVE_OPTION or CANCEL_OPTION, updating the
 * selected file and current directory. Meanwhile a monitor thread keeps adjusting the window
 * stacking until the dialog closes.
 */
package com.t4l.io;

import com.google.common.base.Joiner;
import com.t4l.OSTricks;
import com.t4l.prefs.PreferenceManager;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * An IFileChooser that is backed by a java.awt.FileDialog
 */
public class JavaAWTFileChooser extends AbstractIFileChooser {

    /**
     * Starts with files only, single selection and no hidden-file filtering; the listener then
     * keeps later property changes within those limits.
     */
    public JavaAWTFileChooser() {
        setDirectorySelectionEnabled(false);
        setFileHidingEnabled(false);
        setFileSelectionEnabled(true);
        setMultiSelectionEnabled(false);
        addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if ("fileFilters".equals(e.getPropertyName())) {
                    FileFilter[] filters = getChoosableFileFilters();
                    // showFileDialog reads only getFileFilter(), so after the filter list changes
                    // the first entry becomes the one that is used.
                    if (filters.length>0)
                        setFileFilter(filters[0]);
                } else if ("fileSelectionMode".equals(e.getPropertyName())) {
                    // 0 is JFileChooser.FILES_ONLY; any other mode only produces a message on
                    // standard error.
                    if (((Number)e.getNewValue()).intValue()!=0)
                        System.err.println("JavaAWTFileChooser: Unable to set file selection mode: "+e.getNewValue());
                } else if ("selectedFiles".equals(e.getPropertyName())) {
                    File[] f = (File[])e.getNewValue();
                    if (f.length==0)
                        setSelectedFile(null);
                    else {
                        // Only the first file is kept; the number of files passed in is printed to
                        // standard output.
                        if (f.length>1)
                            System.out.println("JavaAWTFileChooser: Unable to set selected files: "+f.length);
                        setSelectedFile(f[0]);                        
                    }
                }
            }
        });
    }
    /**
     * Empty because this class keeps no listing or UI of its own to refresh.
     */
    public void rescanCurrentDirectory() {}
    
    public void updateUI() {}
    /**
     * Only open and save dialogs can be shown; a custom approve-button label has no counterpart
     * here.
     */
    public int showDialog(Component parent, String approveButtonText) throws HeadlessException {
        throw new UnsupportedOperationException("Not supported in JavaAWTFileChooser");
    }
    
    public boolean isFullScreenSupported() {
        return false;
    }
    public int showOpenDialog(Component parent) throws HeadlessException {
        return showFileDialog(parent, FileDialog.LOAD);
    }
    /**
     * Runs beside a modal FileDialog and repeatedly fixes window stacking while it is on screen.
     * The state checks run on the Swing event thread, and this thread only polls the results.
     */
    private static class AWTFileDialogMonitorThread extends Thread {
        FileDialog fd;
        AWTFileDialogMonitorThread(FileDialog fd) {
            super("AWTFileDialogMonitorThread");
            this.fd = fd;
        }
        /**
         * Set by checkForActivation and cleared by checkForDeactivation on the event thread; it
         * controls both loops in run().
         */
        boolean active = false;
        /**
         * Keeps at most one batch of runnables waiting on the event queue, so a slow event thread
         * isn't flooded every few milliseconds.
         */
        private boolean waitingForRunnables = false;
        public void run() {
            // Wait for the dialog to become active
            long start = System.currentTimeMillis();
            while (!active) {
                long elapsed = System.currentTimeMillis()-start;
                // Gives up if the dialog hasn't appeared within 60,000 ms, so the thread can't
                // poll forever.
                if (elapsed>60*1000) {
                    // Waited long enough
                    return;
                }
                if (!waitingForRunnables) {
                    waitingForRunnables = true;
                    javax.swing.SwingUtilities.invokeLater(checkForActivation);
                }
                try { Thread.sleep(20); } catch (Exception e) {}
            }
            
            // Delay between reorderings, read from the preferences on all OS's.
            long pause = PreferenceManager.roaming.getLong("JavaAWTFileChooser.toFrontDelay", 20);
            
            // Keep fixing the window ordering until the dialog goes away.
            while (active) {
                // invokeLater runs tasks in order, so checkForDeactivation runs after fixOrdering
                // and clears the flag only after both have run.
                if (!waitingForRunnables) {
                    waitingForRunnables = true;
                    javax.swing.SwingUtilities.invokeLater(fixOrdering);
                    javax.swing.SwingUtilities.invokeLater(checkForDeactivation);                        
                }
                try { Thread.sleep(pause); } catch (Exception e) {}
            }
        }
        Runnable checkForActivation = new Runnable() {
                public void run() {
                    active = fd.isShowing();
                    waitingForRunnables = false;
                }
            };
        Runnable checkForDeactivation = new Runnable() {
                public void run() {
                    if (!fd.isVisible())
                        active = false;
                    waitingForRunnables = false;
                }
            };
        /**
         * On a Mac a modal owner Dialog is sent behind the file dialog; on other systems the file
         * dialog is raised instead.
         */
        Runnable fixOrdering = new Runnable() {
                public void run() {
                    if (OSTricks.usingMac) {
                        Window w = fd.getOwner();
                        if (w instanceof Dialog) {
                            Dialog d = (Dialog) w;
                            if (d.isModal())
                                d.toBack();
                        }
                    } else
                        fd.toFront();
                }
            };
    }
    /**
     * Only a Dialog or Frame can own a FileDialog; any other parent, including null, throws.
     */
    private int showFileDialog(Component parent, int mode) {
        FileDialog fd;
        if (parent instanceof Dialog)
            fd = new FileDialog((Dialog)parent);
        else if (parent instanceof Frame)
            fd = new FileDialog((Frame)parent);
        else
            throw new RuntimeException("Unable to create FileDialog with parent: "+parent);
        // Started before setVisible(true), which blocks until the modal dialog closes; the thread
        // waits for the dialog to appear.
        Thread t = new AWTFileDialogMonitorThread(fd);
        t.start();
        fd.setMode(mode);
        // Directory mode holds either when directories are enabled and files are not, or when the
        // mode is DIRECTORIES_ONLY.
        boolean directoriesOnly = (isDirectorySelectionEnabled() && ! isFileSelectionEnabled()) || getFileSelectionMode()==JFileChooser.DIRECTORIES_ONLY;
        Boolean macProperty = null;
        if (directoriesOnly && OSTricks.usingMac) {
            // Keeps the old value so it can be put back after the dialog closes; an unset property
            // becomes false because Boolean.valueOf(null) is false.
            macProperty = Boolean.valueOf(System.getProperty("apple.awt.fileDialogForDirectories"));
            System.setProperty("apple.awt.fileDialogForDirectories", "true");
        }
        fd.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
        String title = getDialogTitle();
        fd.setTitle(title);
        File potentialFile = getSelectedFile();
        File potentialDir = getCurrentDirectory();
        // Open dialogs apply the filter; save dialogs instead fill in the current file's name.
        if (mode==FileDialog.LOAD) {
            FileFilter fileFilter = getFileFilter();
            if (fileFilter!=null) {
                if (OSTricks.usingWindows) {
                    // On Windows the suffixes also go into the file name field as a pattern
                    String[] suffixes = SuffixFileFilter.getSuffixes(fileFilter);
                    // For suffixes {"png", "jpg"} this gives "*.png;*.jpg", which is placed in the
                    // file name field.
                    String filter = "*."+Joiner.on(";*.").join(suffixes);
                    fd.setFile(filter);
                    FilenameFilter filenameFilter = createFilenameFilter(fileFilter);
                    fd.setFilenameFilter(filenameFilter);
                } else if (fileFilter instanceof FilenameFilter) {
                    fd.setFilenameFilter((FilenameFilter)fileFilter);
                } else if (fileFilter!=null){
                    System.err.println("JavaAWTFileChooser: unsupported FileFilter "+fileFilter.getClass().getName());
                }
            }
        } else if (potentialFile!=null) {
            fd.setFile(potentialFile.getName());
        }
        // A selected file's parent folder wins over the current directory.
        if (potentialFile!=null && potentialFile.getParent()!=null) {
            fd.setDirectory(potentialFile.getParent());
        } else if (potentialDir!=null) {
            fd.setDirectory(potentialDir.getAbsolutePath());
        }
        // Blocks here until the user closes the dialog.
        fd.setVisible(true);
        if(macProperty!=null)
            System.setProperty("apple.awt.fileDialogForDirectories", macProperty.toString());
        int result;
        // A null file name means the dialog was cancelled; selection and directory stay as they
        // were.
        if (fd.getFile()!=null) {
            result = APPROVE_OPTION;
            // The path is built by joining the directory string and the name as text.
            File file = new File(fd.getDirectory()+fd.getFile());
            setSelectedFile(file);
            setCurrentDirectory(file.getParentFile());
        } else {
            result = CANCEL_OPTION;
        }
        return result;
    }
    
    /**
     * True when not on a Mac and the current SuffixFileFilter defines exactly one suffix.
     */
    @Override
    public boolean protectsReplacedFiles() {
        FileFilter fileFilter = getFileFilter();
        if (!OSTricks.usingMac && fileFilter instanceof SuffixFileFilter) {
            SuffixFileFilter sff = (SuffixFileFilter) fileFilter;
            String[] suffixes = sff.getSuffixes();
            // With two or more suffixes the chosen type is ambiguous, so false is returned.
            if (suffixes.length==1) {
                // Only a single type is defined.
                return true;
            }
        }
        return false;
    }
    public int showSaveDialog(Component parent) throws HeadlessException {
        return showFileDialog(parent, FileDialog.SAVE);
    }
}
