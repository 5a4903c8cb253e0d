package com.t4l.animation;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.io.SuffixFileFilter;
import com.t4l.jfx.JFXMiddleMan;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.TaskDescription;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Primary class used to perform export to movie functions. Individual
 * implementations of the system may rely on other types of support; this class
 * keeps track of which ones (if any) are available and performs the export.
 */
public class MovieUtilities {
    /** All movie toolkits that may be used by this system. */
    private static Vector<MovieToolkit> movieToolkits = new Vector<>();
    /** Whether the list is initiaized. */
    private static boolean initialized = false;
    /**
     * List of file types that can be read. Is a treeset to remove duplicates.
     */
    protected static TreeSet<String> readableTypes = new TreeSet<>();

    /** Returns a file filter consisting of the readable types available. */
    public static SuffixFileFilter getFilenameFilter() {
        // Toolkits are loaded on first use so the readable suffixes are filled before the filter
        // is built.
        initialize();
        return new SuffixFileFilter(readableTypes.toArray(new String[readableTypes.size()]));
    }

    /**
     * Toolkits are loaded by name so a missing class or failed platform support only leaves that
     * toolkit out. Later ones in the list are tried first.
     */
    public static void initialize() {
        if (!initialized) {
            if (QTMiddleMan.isQTJavaWorking()) {
                try {
                    Class<?> toolkitClass = Class.forName("com.t4l.qt.QTUtils");
                    // Any error while loading a toolkit is dropped; the system runs with fewer
                    // formats.
                    addMovieToolkit((MovieToolkit) toolkitClass.newInstance());
                } catch (Throwable t) {
                }
            }
            try {
                Class<?> toolkitClass = Class.forName("com.t4l.gif.GifMovieToolkit");
                addMovieToolkit((MovieToolkit) toolkitClass.newInstance());
            } catch (Throwable t) {
            }
            if (JFXMiddleMan.isJavaFXWorking()) {
                try {
                    Class<?> toolkitClass = Class.forName("com.t4l.jfx.JFXMovieToolkit");
                    addMovieToolkit((MovieToolkit) toolkitClass.newInstance());
                } catch (Throwable t) {
                }
            }

            // Set after all attempts, so a failed toolkit is not retried on later calls.
            initialized = true;
        }
    }

    /** Adds the given toolkit to the available list. */
    public static void addMovieToolkit(MovieToolkit toolkit) {
        movieToolkits.add(toolkit);
        String[] suffixes = toolkit.getReadableFileSuffixes();
        for (int i = 0; i < suffixes.length; i++) {
            // Suffixes are stored in lowercase; supportsReadingFileType lowercases its input to
            // match.
            readableTypes.add(suffixes[i].toLowerCase());
        }
    }

    /**
     * Returns whether it's possible to both read from and write to the given
     * file suffix.
     */
    public static boolean isAvailable(String fileType) {
        initialize();
        boolean read = false;
        boolean write = false;
        // Read and write may come from different toolkits; the suffix match here is
        // case-sensitive, unlike supportsReadingFileType.
        for (int i = movieToolkits.size() - 1; i >= 0; i--) {
            String[] suffixes = movieToolkits.elementAt(i).getReadableFileSuffixes();
            for (int j = 0; j < suffixes.length; j++) {
                if (suffixes[j].equals(fileType)) {
                    read = true;
                }
            }
            suffixes = movieToolkits.elementAt(i).getWriteableFileSuffixes();
            for (int j = 0; j < suffixes.length; j++) {
                if (suffixes[j].equals(fileType)) {
                    write = true;
                }
            }
        }
        return read && write;
    }

    /**
     * Shows the settings dialog for the given file type.
     * @param fileSuffix
     *            The suffix of the file to pick settings for.
     * @param type
     *            The type of preset to use.
     * @param host
     *            Window to use to show the settings dialog.
     * @param animation
     *            The animation the settings are for.
     * @param blocking
     *            Whether to run on the calling thread instead of a new one.
     */
    public static void showSettingsDialog(final String fileSuffix, final MovieToolkit.ExportType type, final Frame host, final Animation animation, boolean blocking)
            throws UnsupportedOperationException {
        Runnable runnable = new Runnable() {
            public void run() {
                String list = "";
                // Toolkits are asked newest first; the first that returns true ends the search.
                for (int i = movieToolkits.size() - 1; i >= 0; i--) {
                    try {
                        // Collects the class names tried so the final message lists every toolkit.
                        list += "\n" + movieToolkits.get(i).getClass().getName();
                        if (movieToolkits.elementAt(i).showSettingsDialog(fileSuffix, type, host, animation, PreferenceManager.roaming))
                            return;
                    } catch (UnsupportedOperationException t) {
                    } catch (Throwable t) {
                        System.err.println("The following error occurred when the toolkit \"" + movieToolkits.elementAt(i).getClass().getName()
                                + "\" tried to change the movie settings for the " + "file type \"" + type + "\".");
                        ErrorManager.println(t);
                    }
                }
                System.err.println("None of the available movie toolkits could " + "change the movie settings for the file type \"" + type + "\":" + list);
            }
        };
        if (blocking) {
            runnable.run();
        } else {
            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    /** Returns whether this system can handle the given file type. */
    public static boolean supportsReadingFileType(String type) {
        // Does not call initialize, so this returns false for every type until something else has
        // loaded the toolkits.
        type=type.toLowerCase();
        if (readableTypes.contains(type))
            return true;
        return false;
    }

    /**
     * Returns a frame importer for the given file, or <code>null</code> if none
     * is available.
     */
    public static FrameImporter getFrameImporter(File file) {
        initialize();
        // Newest toolkit first; a null or a thrown error passes the file on to the next one.
        for (int i = movieToolkits.size() - 1; i >= 0; i--) {
            try {
                FrameImporter importer = movieToolkits.elementAt(i).getFrameImporter(file);
                if (importer == null)
                    continue;
                return importer;
            } catch (Throwable t) {
                System.err.println("The following error occurred when the toolkit " + "\"" + movieToolkits.elementAt(i).getClass().getName()
                        + "\" tried to create a FrameImporter:");
                ErrorManager.println(t);
            }
        }
        System.err.println("None of the available movie toolkits could " + "generate a FrameImporter.");
        return null;
    }

    /**
     * Exports the given animation to video.
     * @param animation
     *            The animation to export.
     * @param taskDescription
     *            A message to display to the user along with a progress bar.
     * @param fileSuffix
     *            The file type of the file to export.
     * @param type
     *            The type of export preset to use.
     * @param blockingComp
     *            A component to display a modal dialog to block for while
     *            exporting takes place.
     * @return The file successfully converted to movie.
     */
    public static File exportMovie(Animation animation, TaskDescription taskDescription, final String fileSuffix, final MovieToolkit.ExportType type, Component blockingComp)
            throws UnsupportedOperationException, UserCancelledException {
        // Toolkits are loaded on first use so export has the full list to try.
        initialize();
        for (int i = movieToolkits.size() - 1; i >= 0; i--) {
            try {
                return movieToolkits.elementAt(i).exportMovie(animation, taskDescription, fileSuffix, type, PreferenceManager.roaming, blockingComp);
            } catch (UserCancelledException e) {
                throw e;
            } catch (Throwable t) {
                // Any other failure is logged and the next older toolkit is tried.
                System.err.println("The following error occurred when the toolkit " + "\"" + movieToolkits.elementAt(i).getClass().getName()
                        + "\" tried to export the animation \"" + animation.getName() + "\":");
                ErrorManager.println(t);
            }
        }
        throw new UnsupportedOperationException("None of the available movie toolkits could " + "export the animation \"" + animation.getName() + "\"");
    }
}
