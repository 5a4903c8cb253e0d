/*
 * Converts a movie file from any QuickTime-readable format to a QuickTime-writable one. It picks
 * the exporter from the destination suffix and a named preset. The suffix sets come from QTUtils
 * and are lower-cased, so suffix lookups ignore case. doConvert opens a QuickTime session,
 * exports, and closes the session whatever happens; success is judged only by the destination file
 * afterward.
 */
package com.t4l.qt;

import com.t4l.error.ErrorManager;
import com.t4l.io.FileConverter;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.movies.Movie;
import quicktime.std.qtcomponents.MovieExporter;

public class QTMovieConverter extends FileConverter
{
	@Override
	public Set<String> getInputFileTypes()
	{
		QTUtils utils = new QTUtils();
		String[] suffixes = utils.getReadableFileSuffixes();
		Set<String> set = new HashSet<String>();
		for (String t : suffixes)
			set.add(t.toLowerCase());
		return set;
	}
	
	@Override
	public Set<String> getOutputFileTypes()
	{
		QTUtils utils = new QTUtils();
		String[] suffixes = utils.getWriteableFileSuffixes();
		Set<String> set = new HashSet<String>();
		for (String t : suffixes)
			set.add(t.toLowerCase());
		return set;
	}
	
	@Override
	protected void doConvert(File source, File dest, String preset,
			TaskDescription taskDescription, boolean isSeparateProcess)
	{
		try
		{
			// The session must be open before any QuickTime object below is created, and the outer
			// finally closes it even when the export throws.
			QTSession.open();
			
			taskDescription.setNote(Strings.Get("QTMovieConverter.ConvertingStatus"));
			
			String destSuffix = MiscIO.getSuffix(dest);
			MovieExporter exporter = MiscQT.getMovieExporter(destSuffix, preset, false, PreferenceManager.roaming);
			Movie theMovie = Movie.fromFile(OpenMovieFile.asRead(new QTFile(source)));
			// The movie is activated for the export and deactivated in the inner finally, whether
			// or not the conversion succeeds.
			theMovie.setActive(true);
			QTFile targetQTFile = new QTFile(dest);
			try
			{
				MiscQT.convertMovie(targetQTFile, theMovie, taskDescription, exporter, null);
			}
			finally
			{
				theMovie.setActive((false));
			}
		} catch (Exception e) { ErrorManager.println(e); }
		finally
		{
			// Errors on close are swallowed so they cannot hide the outcome check below.
			try {
				QTSession.close();
			} catch (Throwable t) {}
		}
		
		// Exceptions above are only logged, so a missing or empty destination file is the failure
		// signal, and the caller then gets a RuntimeException.
		if (dest.exists() && dest.length() > 0)
			return;
		throw new RuntimeException("QTMovieConverter failed");
	}
}
