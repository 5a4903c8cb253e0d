package com.t4l.jfx;

import com.t4l.animation.Animation;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieExportException;
import com.t4l.animation.MovieToolkit;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTKitFileConverter;
import com.t4l.swing.TaskDescription;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class JFXMovieToolkit implements MovieToolkit {

	/**
	 * Suffixes this toolkit can play directly, in lowercase.
	 */
	private static String[] supportedFiles = {"m4v", "mp4"};

    /**
     * This implementation provides no frame importer.
     * 
     * @param f the movie file
     * @return always null
     */
    public FrameImporter getFrameImporter(File f) {
		return null;
    }

    /**
     * This implementation does not export movies.
     * 
     * @return always null
     */
	public File exportMovie(Animation a, TaskDescription desc, String fileBase, ExportType type, PreferenceManager pref, Component parent) throws MovieExportException {
        return null;
    }

    /**
     * This implementation of the MovieToolkit defines no specific file writing
     * formats
     * 
     * @return an empty array
     */
	public String[] getWriteableFileSuffixes() {
		return new String[0];
	}

	/* (non-Javadoc)
	 * @see com.t4l.animation.MovieToolkit#getReadableFileSuffixes()
	 */
	public String[] getReadableFileSuffixes() {
		// A TreeSet drops duplicates shared with the converter and returns the suffixes in sorted
		// order.
		final Set<String> t = new TreeSet<String>();
		for (String s : supportedFiles) {
			t.add(s);
		}
		if (QTKitFileConverter.isSupportedPlatform()) {
			for (String s : QTKitFileConverter.getSupportedFiles()) {
				t.add(s);
			}
		}
		return t.toArray(new String[t.size()]);
	}

	/**
	 * Returns a copy so callers cannot change the shared suffix array.
	 */
	public static String[] getSupportedFileSuffixes() {
		String[] copy = new String[supportedFiles.length];
		System.arraycopy(supportedFiles, 0, copy, 0, supportedFiles.length);
		return copy;
	}

    /**
     * This implementation has no settings dialog.
     * 
     * @return always false
     */
	public boolean showSettingsDialog(String fileName, ExportType exportMode, Component parent, Animation a, PreferenceManager prefs) {
        return false;
    }

	/**
	 * @return true if the given file is supported
	 */
	public static boolean isFileSupported(File mediaFile) {
		//These are supportable, but should not be supported for conversion if ALL conversions are denied 
		String s = MiscIO.getSuffix(mediaFile);
		List<String> supp = Arrays.asList(getSupportedFileSuffixes());
		if (!supp.contains(s.toLowerCase())) {
			return false;
		}
		// When the preference demands conversion of "All" files, even playable suffixes are
		// reported unsupported so they still get converted.
		if (PreferenceManager.roaming.getString("Incoming.Video.Conversion", "MP4").equals("All")) {
			return false;
		}
		//In order to support m4v and mp4 files we need to do a test on the properties of the 
		//file to see if we need to convert.
		try (BufferedReader br = new BufferedReader(new FileReader(mediaFile))) {
			// Reads only the first 1024 characters and treats the file as playable if they contain
			// the "mp42" brand; a file that only claims the suffix fails this test.
			char[] buffy = new char[1024];
			br.read(buffy);
			String sss = String.copyValueOf(buffy);
			if (sss.contains("mp42")) {
				return true;
			}
		} catch (IOException ioe) {
			ErrorManager.println(ioe);
			return false;
		}
		return false;
	}

	/**
     * Convert the given file to mp4, the source file will not be deleted
     * 
     * @return a file if a conversion took place, null if nothing was required
     * @throws IllegalArgumentException in case of problem with the file
     */
	public static File convertToMP4(File file, TaskDescription desc) {
		if (!file.exists()) {
			System.err.println("JFXMovieToolkit: convertToMP4 file=" + file.getAbsolutePath());
			throw new IllegalArgumentException();
		}
		if (file.length() == 0) {
			System.err.println("JFXMovieToolkit: convertToMP4 file=" + file.getAbsolutePath());
			throw new IllegalArgumentException();
		}
		// Conversion happens only where the converter runs and accepts this suffix; otherwise null
		// means no conversion was done.
		if (QTKitFileConverter.isSupportedPlatform() && QTKitFileConverter.isSupported(MiscIO.getSuffix(file))) {
			try {
				// A missing task description gets a throwaway one so progress reporting still has
				// a target.
				if (desc == null) {
					desc = new TaskDescription();
				}
				TaskDescription subTask = desc.createSubTask();
				subTask.setIndeterminate(false);
				QTKitFileConverter converter = new QTKitFileConverter();
				subTask.setNote(converter.getTaskDescriptionNote());
				File out = FileManager.createTempFile(-1, null, "converted", "mp4", true);
				out.createNewFile();
				converter.convert(file, out, "", subTask);
				return out;
			} catch (IOException ex) {
				// I/O failures are rethrown unchecked, so callers see a RuntimeException and not a
				// null result.
				RuntimeException rex = new RuntimeException(ex);
				throw rex;
			}
		}
		return null;
	}
}
