/*
 * Lists the video file suffixes that a converter named QTKitMovieConverter accepts, limits it to
 * the Mac, and hands these values to the shared converter base.
 */
package com.t4l.qt;

import com.t4l.OSTricks;
import com.t4l.io.FileConverterExecutable;
import com.t4l.util.Strings;

import java.io.FileNotFoundException;

/** Converts video files into another form.
 */
public class QTKitFileConverter extends FileConverterExecutable {
	
	
	public static final String QTKitMovieConverter = "QTKitMovieConverter";
	
	/**
	 * The suffix is compared case-insensitively, so "MOV" matches "mov", and a null suffix returns
	 * false.
	 */
	public static boolean isSupported(final String fileSuffix) {
		final String[] supported = getSupportedFiles();
		for (int i = 0; i < supported.length; i++) {
			if (supported[i].equalsIgnoreCase(fileSuffix)) {
				return true;
			}
		}
		return false;
	}
	
	public static String[] getSupportedFiles() {
		return new String[] { "mov", "avi", "dvc", "mpg", "mpg4", "mpeg", "3gp", "mp4", "m4v" };
	}
	
	public static boolean isSupportedPlatform() {
		return OSTricks.usingMac;
	}
	
	
	public QTKitFileConverter() throws FileNotFoundException {
		// Any suffix from getSupportedFiles is accepted as input, and mp4 is the only output.
		super(QTKitMovieConverter, getSupportedFiles(), new String[] { "mp4" });
	}
	
	
	public String getTaskDescriptionNote() {
		return Strings.Get("QTKitFileConverter.convertingDialogMessage");
	}
}
