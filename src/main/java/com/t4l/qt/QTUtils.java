/*
 * Implements MovieToolkit on top of QuickTime for Java. It opens movie files as frame importers,
 * describes what a given export type produces, shows exporter settings dialogs, converts existing
 * videos and exports Animation objects as movies. Export first writes an uncompressed .mov, either
 * through QuickTime or BricAnimationExporter. It then optionally re-encodes that file with a
 * Mac-only QTKit conversion or QTMovieConverter, and falls back to the uncompressed file with a
 * warning if that fails. The longer operations bracket their QuickTime work with QTSession.open
 * and QTSession.close and release collected QTObjects in finally, while static fields cache the
 * silent WAV entry, the WMV probe result and a sample movie.
 */
package com.t4l.qt;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieExportException;
import com.t4l.animation.MovieToolkit;
import com.t4l.animation.export.BricAnimationExporter;
import com.t4l.audio.AudioEntry;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.location.IOLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.warning.Warning;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.io.QTFile;
import quicktime.std.image.CodecName;
import quicktime.std.image.CodecNameList;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.GenericMedia;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.SoundDescription;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.movies.media.VideoMedia;
import quicktime.std.qtcomponents.MovieExporter;

public class QTUtils implements MovieToolkit
{
	// Returns null if there's an exception, so be careful!
	protected static AudioEntry getSilentWavEntry() {
		// Lazily copies the bundled silence.wav resource into a file and wraps it. Because a
		// failure stores null, every later call retries the load until one succeeds.
		if (silentWavEntry == null) {
			try {
				InputStream in = QTUtils.class.getResource("silence.wav").openStream();
				File silenceFile = MiscIO.readFileFromInputStream(null, in, -1L, "WAV");
				in.close();
				silentWavEntry = new AudioEntry(silenceFile);
			}
			catch (Exception e) {
				ErrorManager.println(e);
				silentWavEntry = null;
				System.err.println("Could not create silent WAV for QT Export");
			}
			
		}
		return silentWavEntry;
	}

	/**
	 * Cache for getSilentWavEntry; null means either not yet loaded or the last attempt failed.
	 */
	private static AudioEntry silentWavEntry = null;

	public void shutdown() {
		MiscQT.shutdown();
	}
	

	/**
	 * Refuses construction when QTMiddleMan reports QuickTime for Java as unusable, so an existing
	 * instance implies the library was working when it was built.
	 */
	public QTUtils() {
		if (!QTMiddleMan.isQTJavaWorking())
			throw new RuntimeException("QTUtils: This MovieToolkit could not be constructed.");
	}


	/**
	 * Returned as-is by getWriteableFileSuffixes, so callers receive this array itself rather than
	 * a copy.
	 */
	String writableFileTypes[] = { "mov", "avi", "dvc", "mpg4" };

	/**
	 * Probes whether a WMV file can be opened by copying the bundled tiny_test.wmv to a temp file
	 * and reading it through MiscQT; any Throwable counts as unsupported. Non-Mac systems return
	 * false without probing. checkedWMV is set in finally, so a failed probe is not repeated, and
	 * the session opened here is closed in finally as well.
	 */
	public static boolean supportsWMV() {

		
		if (!OSTricks.usingMac)
			return false;
		
		
		if (checkedWMV)
			return supportsWMV;

		try {
			QTSession.open();
			File file = FileManager.createTempFile(-1L, null, null,
					"wmv", true);
			URL url = QTUtils.class.getResource("tiny_test.wmv");
			InputStream in = url.openStream();
			FileOutputStream out = new FileOutputStream(file);
			MiscIO.readInputStream(out, in, null, -1L);
			out.close();
			in.close();
			MiscQT.readMovie(file);
			supportsWMV = true;
			file.delete();
		}
		catch (Throwable t) {
			System.err.println("WMV files cannot be read.  (Flip4Mac does not appear to be installed.)");
			supportsWMV = false;
		}
		finally {
			QTSession.close();
			checkedWMV = true;
		}
		
		return supportsWMV;
		
	}
	
	/**
	 * Cached result of supportsWMV; the supportsWMV value is meaningful only once checkedWMV is
	 * true.
	 */
	private static boolean checkedWMV = false, supportsWMV = false;


	/**
	 * Returns null when the file's type, as reported by MiscIO.getFileType, equals none of the
	 * lowercased readable suffixes, or when QTFrameImporter construction throws. A .wmv file, for
	 * example, passes only after supportsWMV has succeeded, since that suffix is otherwise absent
	 * from the list.
	 */
	public FrameImporter getFrameImporter(File file) {

		// Check if file type is supported
		boolean hit = false;
		String fileType = MiscIO.getFileType(file, true);
		String[] suffixes = getReadableFileSuffixes();
		for (int index = 0; index < suffixes.length; index++) {
			if (suffixes[index].toLowerCase().equals(fileType))
				hit = true;
		}
		if (!hit) // Not supported, say that.
			return null;

		// If we get here, it's quite likely supported.
		try {
			return new QTFrameImporter(file);
		} catch (Exception e) {
			ErrorManager.println(e);
			return null;
		}

	}

	/**
	 * Builds an exporter for the type and settings without showing a dialog, and returns its atom
	 * container bytes as a String in the platform charset; any exception yields null.
	 */
	public String getAtomData(String type, String settings, PreferenceManager prefs) {
		try {
			MovieExporter exporter = MiscQT.getMovieExporter(type, settings, false, prefs);
			return new String(exporter.getExportSettingsFromAtomContainer()
					.getBytes());
		}
		catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Fills description[0] with a video format name and description[1] with an audio summary,
	 * walking tracks by their 1-based QuickTime index. A later track overwrites what an earlier
	 * one wrote, and the array needs at least two slots.
	 */
	private void getDescription(Movie movie, String [] description) throws QTException {
		boolean foundAnyAudio = false;
		// For each track
		for (int trackIndex = 1; trackIndex <= movie.getTrackCount(); trackIndex++) {

			Track track = movie.getTrack(trackIndex);

			// Get the track, media and SampleDescription
			Media qtMedia = track.getMedia();

			int subType = qtMedia.getHandlerDescription().subType;

			if (subType == 1986618469) { // 'vide'
				VideoMedia videoMedia = (VideoMedia) qtMedia;

				/*
				 * Track information in QuickTime for Java follows the same the
				 * same pattern as the QT API. First, you create a Description
				 * for the Media you plan to add to the Track ('vide', 'soun',
				 * etc). Next, get an index into an available sample description
				 * list. Then, create the media.
				 * 
				 * Just as a Movie can contain one or more Tracks, a Description
				 * might report more than one available SampleDescription for
				 * media in the Media container. So we need to get the total
				 * count as well as the actual SampleDescription.
				 */

			
				int nCount = videoMedia.getSampleDescriptionCount();


				// For each entry in the sample description table...
				for (int nDescription = 1; nDescription <= nCount; nDescription++) {

					/*
					 * SampleDescriptions record assorted information about the
					 * media. For video, it usually records the video
					 * compression format; for audio, it might record the
					 * compression type and sample rate.
					 */
					String format = videoMedia.getImageDescription(nDescription)
							.getName();
					if (format == null || format.equals("")) {

						// When the image description has no name, the codec list is scanned for an
						// entry with the same codec type. The last match wins, and with no match
						// description[0] is left unchanged.
						int sourceCodec = videoMedia.getImageDescription(1)
								.getCType();

						// 1: list all codecs
						CodecNameList codecList = new CodecNameList(1);
						int codecCount = codecList.getCount();
						for (int index = 0; index < codecCount; index++) {

							CodecName codec = codecList.getNth(index);

							if (codec.getCType() == sourceCodec) {

								format = codec.getTypeName();

							}

						}

					}
					if (format != null && !format.equals(""))
						description[0] = format;
				}
			}
			else if (subType == 1936684398) { // 'soun'
				foundAnyAudio = true;
				SoundMedia soundMedia = (SoundMedia) qtMedia;

				int nCount = soundMedia.getSampleDescriptionCount();

				for (int nDescription = 1; nDescription <= nCount; nDescription++) {

					/*
					 * SampleDescriptions record assorted information about the
					 * media. For video, it usually records the video
					 * compression format; for audio, it might record the
					 * compression type and sample rate.
					 */
					SoundDescription soundDescription = soundMedia.getSoundDescription(nDescription);

					// Each sound description replaces the previous text, so only the last
					// survives. A stereo 48000 Hz track, for instance, ends as the QTSoundInfo
					// text followed by ", Stereo, 48.0 kHz".
					description[1] = QTSoundInfo.describe(soundDescription) + ", ";


					if (soundDescription.getNumberOfChannels() == 1)
						description[1] += "Mono, ";
					else if (soundDescription.getNumberOfChannels() == 2)
						description[1] += "Stereo, ";
					else description[1] += soundDescription.getNumberOfChannels()+" Channels, ";

					float rate = (soundDescription.getSampleRate()) / 1000;
				
					description[1] += (rate+" kHz");
										
				}
			} 
			else if (subType == 1836413801) { // 'musi'
				description[1] = "MIDI Music Data";	
				foundAnyAudio = true;
			}
			else if (subType == 1297106247) { // 'MPEG'
				description[0] = "MPEG Video Data";
			}
			
			// Checked for every track independently of the subtype branches above, so it can
			// overwrite description[0]; unrecognized generic media types are only logged.
			if (qtMedia instanceof GenericMedia) {
				int mediaType = ((GenericMedia)qtMedia).getMediaType();
				if (mediaType == quicktime.util.QTUtils.toOSType("m1v"))
					description[0] = "MPEG-1 Video";
				else if (mediaType == quicktime.util.QTUtils.toOSType("m2s"))
					description[0] = "MPEG-2 Video";
				else
					System.err.println("Unrecognized Type: \""+quicktime.util.QTUtils.fromOSType(mediaType)+"\"");
			}


		}

		// Set only when no sound or music track was seen; otherwise the caller's initial value or
		// the last audio text remains.
		if (!foundAnyAudio)
			description[1] = "None";

	}

	/**
	 * Asks whether to switch the destination to a .mov file. Choice 2 returns a unique sibling
	 * named after destFile with its suffix replaced by .mov. Choice 0 cancels the task and returns
	 * null, or throws UserCancelledException when no task is given. Any other answer keeps
	 * destFile.
	 */
	public IOLocation
			chooseMusicCompatibleFile(TaskDescription taskDescription,
					IOLocation destFile, String fileTypeString) {
		Frame owner = WindowManager.getForemostFrame();
		int choice = MessageDialog.showQuestionDialog(owner, Strings.Get(
				"QTUtils.MIDIMessage", fileTypeString.toUpperCase()),
				MessageDialog.CANCEL_NO_YES_OPTIONS, Strings
						.Get("QTUtils.Warning"));
		if (choice == 2) {
			String newFilename = MiscIO
					.getFileNameWithoutSuffix(destFile.getName())
					+ ".mov";
			IOLocation parent = destFile.getParent();
			try {
				IOLocation newFile = parent.getChild(newFilename);
				newFile = MiscIO.getUniqueFile(newFile);
				return newFile;
			}
			catch (IOException e) {
				// The method declares no checked exceptions, so the IOException travels as the
				// cause of an unchecked one.
				RuntimeException wrapper = new RuntimeException();
				wrapper.initCause(e);
				throw wrapper;
			}
		}
		else if (choice == 0) {
			if (taskDescription != null)
				taskDescription.cancel();
			else
				throw new UserCancelledException();
			return null;
		}
		else
			return destFile;
	}

	
	/**
	 * Converts sourceFile into a temporary movie of fileTypeString using the exporter stored under
	 * settingsKey, inside its own QuickTime session. Failures other than cancellation are logged
	 * and rethrown as a RuntimeException with a localized message after the task is cancelled. A
	 * cancellation cancels the task and returns convertedQTFile as it stood, which is null if the
	 * failure came before it was created.
	 */
	public static File convertVideo(
		File sourceFile,
		String fileTypeString,
		String settingsKey,
		TaskDescription taskDescription,
		PreferenceManager prefs) {

		Movie theMovie = null;
		MovieExporter exporter = null;
		QTFile convertedQTFile = null;
		Vector<QTObject> disposables = new Vector<QTObject>();
		fileTypeString = fileTypeString.toLowerCase();
		Exception error = null;

		try {
			QTSession.open();


			theMovie = MiscQT.readMovie(sourceFile);



			if (taskDescription != null)
				taskDescription.setNote(Strings.Get("MiscQT.StepMessageConverting"));
			theMovie.setActive(true);
			convertedQTFile = getConvertedQTFile(fileTypeString);
			exporter = MiscQT.getMovieExporter(fileTypeString,
					settingsKey, false, prefs);
			disposables.add(exporter);
			MiscQT.convertMovie(convertedQTFile, theMovie, taskDescription, exporter, null);
			if (taskDescription != null)
				taskDescription.checkCancellation();
			theMovie.setActive(false);
			disposables.add(theMovie);
		}
		catch (Exception ex) {
			// Once the task is already finished, any exception is ignored: it is neither recorded
			// nor rethrown.
			if (taskDescription != null && taskDescription.isFinished()) {
				// don't care
			}
			else {
				if (ex instanceof UserCancelledException) {
					if (taskDescription != null)
						taskDescription.cancel();
				}
				else
					error = ex;
			}

		}	
		finally {
			// Disposal errors are logged per object and do not stop the remaining disposals or the
			// session close.
			for (int index = 0; index < disposables.size(); index++) {
				try {
					disposables.get(index).disposeQTObject();
				} catch (QTException e) {
					System.err.println("The following exception occurred while trying to dispose a \""
							+ disposables.get(index).getClass().getName()
							+ "\" object:");
					ErrorManager.println(e);
				}
				}

			QTSession.close();
		}
		
		if (error != null) {
			ErrorManager.println(error);
			String msg = error.getLocalizedMessage();
			// QuickTime errors get a localized text. Code -2009 has its own message key, and other
			// codes are formatted with their name and number.
			if (error instanceof QTException) {
				QTException e1 = (QTException) error;
				if (e1.errorCode() == -2009)
					msg = Strings.Get("QTUtils.Error2009");
				else
					msg = Strings.Get(
							"QTUtils.Error",
							QTException.errorCodeToString(e1.errorCode()),
							e1.errorCode());
			}
			if (taskDescription != null)
				taskDescription.cancel();
			throw new RuntimeException(msg);
		}
		
		
		
		return convertedQTFile;
		
		
	}

	/**
	 * True only for the m4v suffix with the "podcast" settings and frames no larger than 320 by
	 * 240. For example, 320x240 qualifies and 321x240 does not.
	 */
	private boolean isForIPod(String fileType, String settings, Animation animation) {
		return fileType.equals("m4v") && settings.equals("podcast") && animation.getWidth() <= 320 && animation.getHeight() <= 240;
	}
	
	/**
	 * Outcome of convertForIPod; FAILED and NOT_ATTEMPTED both send exportMovie on to the general
	 * re-encode.
	 */
	static enum Conversion { FAILED, NOT_ATTEMPTED, SUCCESS }
	
	/**
	 * Runs QTKitFileConverter on Mac only, reporting progress through a sub-task of the given
	 * task, which must be non-null. An IOException is logged and reported as FAILED, other
	 * platforms get NOT_ATTEMPTED without any conversion, and other exceptions propagate.
	 */
	private Conversion convertForIPod(
		File originalFile,
		File iPodFile,
		TaskDescription taskDescription) throws IOException {

		taskDescription.setIndeterminate(true);

		boolean couldConvert = false;

		if (OSTricks.usingMac) {
			try {

			
				TaskDescription conversionTaskDescription = taskDescription.createSubTask();
				conversionTaskDescription.setIndeterminate(false);
				QTKitFileConverter converter = new QTKitFileConverter();
				conversionTaskDescription.setNote(converter.getTaskDescriptionNote());
				converter.convert(originalFile, iPodFile, "", conversionTaskDescription);
				return Conversion.SUCCESS;
			}
			catch (IOException e) {
				ErrorManager.println(e);
				return Conversion.FAILED;
			}
		}

		return Conversion.NOT_ATTEMPTED;
	}

	/**
	 * Creates a temp file with the given suffix and asks QuickTime to create a movie file there.
	 * On failure it logs the path and whether the file exists before rethrowing; the finally line
	 * prints the attempt either way.
	 */
	private static QTFile getConvertedQTFile(String fileTypeString)
			throws Exception {

		File convertedFile = FileManager.createTempFile(-1L, null, "movie",
				fileTypeString, true);
		
		QTFile convertedQTFile = MiscQT.getQTFile(convertedFile, false);
		
		try {
			// creator 'TVOD'; flags: delete current file | don't create resource file
			convertedQTFile.createMovieFile(1414942532,
					-1879048192);
		} catch (Exception e) {
			ErrorManager.println(e);
			System.err.println("** QT encountered the above error when trying to create the file: "
					+ convertedQTFile + ":");
			System.err.println("Exists: " + convertedQTFile.exists());
			System.err.println("Absolute Path: "
					+ convertedQTFile.getAbsolutePath());
			throw e;

		}
		finally {
			System.out.println("tried getConvertedQTFile "+convertedFile);
		}

		return convertedQTFile;
	}

	/**
	 * Builds the movie in one temp file, then flattens it into a second, self-contained temp file
	 * that is returned. The video sub-task has index 0, and the audio sub-task at index 1 exists
	 * only when the animation has audio files. The Movie is disposed in finally even if a step
	 * throws, while objects added by QTVideoData go into the caller's disposables.
	 */
	private File createUncompressedMovie(Animation animation, TaskDescription taskDescription, Vector<QTObject> disposables) throws Exception {
		
		File fullQualityFile1 = FileManager.createTempFile(-1L, null,
				"movie", "mov", true);
		QTFile fullQualityQTFile1 = MiscQT.getQTFile(fullQualityFile1, true);
		File fullQualityFile2 = FileManager.createTempFile(-1L, null,
				"movie", "mov", true);
		QTFile fullQualityQTFile2 = MiscQT.getQTFile(fullQualityFile2, true);

		Movie theMovie = null;
		boolean containsAudio = animation.getAudioFiles().length != 0;
		TaskDescription.SubTaskDescription audioTask = null;		
		TaskDescription.SubTaskDescription videoTask = taskDescription.createSubTask(0);
		if (containsAudio)
			audioTask = taskDescription.createSubTask(1);

		try {
			// Create a movie object (creator 'TVOD'; delete current file, no resource file).
			theMovie = Movie.createMovieFile(fullQualityQTFile1,
					1414942532,
					-1879048192);
				

				
			QTVideoData.addVideoTrack(theMovie, animation, videoTask, disposables);
			videoTask.setIndeterminate(true);
			
			// On Windows a silent WAV track is added first whenever one could be loaded; the
			// second getSilentWavEntry call returns the cached entry.
			if (OSTricks.usingWindows && getSilentWavEntry() != null) {
				QTSoundData.addAudioEntryToMovie(getSilentWavEntry(), theMovie, true, null);
			}

			if (audioTask != null)
				QTSoundData.addAudioToMovie(animation, theMovie, true, null, audioTask);

			taskDescription.setIndeterminate(true);

			theMovie.setActive(true);
			theMovie.flatten(0,
					fullQualityQTFile2, 1414942532,
					-1,
					Integer.MIN_VALUE,
					-1,
					fullQualityQTFile2.getName());
			theMovie.setActive(false);
			return fullQualityFile2;
		}
		finally {
			if (theMovie != null)
				theMovie.disposeQTObject();
		}
	}
	
	/**
	 * Exports the animation and returns the resulting file, which is the uncompressed movie when
	 * re-encoding is disabled or yields nothing usable. All work runs in one QuickTime session,
	 * and gathered QTObjects are disposed in finally.
	 */
	public File exportMovie(
			Animation animation,
			TaskDescription taskDescription,
			String fileSuffix,
			ExportType type,
			PreferenceManager prefs,
			Component host) throws MovieExportException {

		
		// A fresh task lets every later step call it without null checks.
		if (taskDescription == null)
			taskDescription = new TaskDescription();
		
		Vector<QTObject> disposables = new Vector<QTObject>();
		fileSuffix = fileSuffix.toLowerCase();
		File compressedMovieFile = null;

		try {
			QTSession.open();
			
			// Re-encoding is skipped only when the roaming preference qtExport.skipCompression is
			// true.
			boolean mustReencode =  !PreferenceManager.roaming.getBoolean("qtExport.skipCompression", false);

			boolean mustReencodeForIPod = isForIPod(fileSuffix, type.toString(), animation);

			TaskDescription.SubTaskDescription conversionTask = null;
			// Created only when some conversion will run, so conversionTask is non-null everywhere
			// it is used below.
			if (mustReencode || mustReencodeForIPod)
				conversionTask = taskDescription.createSubTask(0);
			
			File uncompressedMovieFile = null;
			
			long time = System.currentTimeMillis();
			// The QuickTime writer is used only when its roaming preference is set; otherwise
			// BricAnimationExporter writes the uncompressed .mov.
			if (PreferenceManager.roaming.getBoolean("writeUncompressedMovieWithQuickTime", false))
				uncompressedMovieFile = createUncompressedMovie(animation, taskDescription, disposables);
			else {
				uncompressedMovieFile = FileManager.createTempFile(-1L, null, "uncompressedMovie", "mov", true);

				BricAnimationExporter.exportUncompressedMov(uncompressedMovieFile, animation, taskDescription);
			}
			time = System.currentTimeMillis() - time;
			System.out.println("Writing uncompressed movie: "+uncompressedMovieFile.getAbsolutePath()+", "+time+" ms");
			File finalMovieFile;
			if (!mustReencode && !mustReencodeForIPod) {
				finalMovieFile = uncompressedMovieFile;
			}
			else 
			{
				finalMovieFile = null;

				long time1 = System.currentTimeMillis();
				try {
					boolean conversionFailed = false;
					// A SUCCESS result makes the general re-encode unnecessary, while FAILED and
					// NOT_ATTEMPTED both fall through to it.
					if (mustReencodeForIPod) {
						// When this preference is set, a forced RuntimeException is caught below
						// and leads to the uncompressed fallback.
						if (PreferenceManager.roaming.getBoolean("VideoExport.simulateFailedConversion", false))
							throw new RuntimeException("simulated failure");
						File iPodFile = FileManager.createTempFile(-1L, null, "movie", "m4v", true);
						Conversion conversion = convertForIPod(uncompressedMovieFile, iPodFile, conversionTask);
						switch (conversion) {
						case SUCCESS:
							mustReencode = false;
							finalMovieFile = iPodFile;
							break;
						case FAILED:
							mustReencode = false;
							conversionFailed = true;
							mustReencode = true;
							break;
						case NOT_ATTEMPTED:
							mustReencode = true;
							break;
						}
					}

					if (mustReencode) {
						if (PreferenceManager.roaming.getBoolean("VideoExport.simulateFailedConversion", false))
							throw new RuntimeException("simulated failure");
						
						File destCompressedFile = FileManager.createTempFile(-1L, null, "compressedMovie", fileSuffix, true);

						getConvertedQTFile(fileSuffix);
						QTMovieConverter converter = new QTMovieConverter();
						converter.convert(uncompressedMovieFile, destCompressedFile, type.toString(), conversionTask);
						// The converter's output is accepted only when the file exists and is
						// non-empty; otherwise finalMovieFile keeps its earlier value.
						if (destCompressedFile.exists() && destCompressedFile.length() > 0)
							finalMovieFile = destCompressedFile;
					}
				}
				catch (Exception e) {
					ErrorManager.println(e);
				}
				finally {
					time1 = System.currentTimeMillis()-time1;				
				}
				// When no usable compressed file resulted, the uncompressed movie is returned with
				// a warning. The warning is worded differently for a mov target and for other
				// suffixes.
				if (finalMovieFile == null || !finalMovieFile.exists() || finalMovieFile.length() <= 0) {
					System.out.println("Compressed movie failed: "+time1+" ms");
					if ("mov".equalsIgnoreCase(fileSuffix)) {
						conversionTask.addWarning(new Warning(new LocalizedString.Basic("VideoCompression.MovFailure"), true));
					}
					else {
						conversionTask.addWarning(new Warning(new LocalizedString.Basic("VideoCompression.NonMovFailure", fileSuffix.toLowerCase()), true));
					}
					finalMovieFile = uncompressedMovieFile;						
				}
				else
					System.out.println("Compressed movie: "+finalMovieFile.getAbsolutePath()+", "+time1+" ms");
			}
			
			compressedMovieFile = finalMovieFile;
			

			
		}
		catch (Exception ex) {
			// Cancellation is rethrown unchanged. Other exceptions become a MovieExportException
			// with the same localized QuickTime message mapping as convertVideo.
			if (ex instanceof UserCancelledException) {
				taskDescription.cancel();
				throw (UserCancelledException)ex;
			}
			ErrorManager.println(ex);
			String msg = ex.getLocalizedMessage();
			if (ex instanceof QTException) {
				QTException e1 = (QTException) ex;
				if (e1.errorCode() == -2009)
					msg = Strings.Get("QTUtils.Error2009");
				else
					msg = Strings.Get(
							"QTUtils.Error",
							QTException.errorCodeToString(e1.errorCode()),
							e1.errorCode());
			}
			if (taskDescription != null)
				taskDescription.cancel();
			throw new MovieExportException(msg);
		} finally {
			for (int index = 0; index < disposables.size(); index++) {
				try {
					disposables.get(index).disposeQTObject();
				} catch (QTException e) {
					System.err
							.println("The following exception occurred while trying to dispose a \""
									+ disposables.get(index).getClass()
											.getName() + "\" object:");
					ErrorManager.println(e);
				}
			}
			QTSession.close();
		}
		
		return compressedMovieFile;

	
	}

	public String[] getWriteableFileSuffixes() {
		return writableFileTypes;
	}

	/**
	 * Builds the list on each call. wmv is appended only if supportsWMV succeeds, which may run
	 * its one-time probe on the first call.
	 */
	public String[] getReadableFileSuffixes() {
		Vector<String> v = new Vector<String>();
		v.add("moov");
		v.add("mov");
		v.add("avi");
		v.add("dvc");
		v.add("mpg");
		v.add("mpg4");
		v.add("mpeg");
		v.add("3gp");
		v.add("mp4");
		
		if (supportsWMV())
			v.add("wmv");

		return v.toArray(new String[v.size()]);
	}
	
	/**
	 * Shared sample source for getDescription, created on first use and kept for the rest of the
	 * run; sampleMovie also serves as the lock for exports from it.
	 */
	static File sampleFile;
	static Movie sampleMovie;
	
	/**
	 * Exports the bundled sample movie with the given suffix and type, then reads the result back
	 * to report the video format, audio summary and frame Dimension. A failure returns the entries
	 * reached so far, starting from "Unknown" for both texts and null for the size.
	 */
	public Object[] getDescription(
			String fileSuffix,
			ExportType type,
			PreferenceManager prefs) { 
						
		String[] description = { "Unknown", "Unknown" };
		Object[] result = new Object[3];
		result[0] = description[0];
		result[1] = description[1];

		Vector<QTObject> disposables = new Vector<QTObject>();
		
		try {
			if (sampleFile == null) {
				sampleFile = FileManager.createTempFile(-1L, null, "sample", "MOV", false);
				InputStream in = QTUtils.class.getResource("tiny_test.MOV").openStream();
				MiscIO.readFileFromInputStream(sampleFile, in, -1L, "MOV");
				in.close();
				sampleMovie = MiscQT.readMovie(sampleFile);
			}
			
			String suffix = fileSuffix;
			// On Windows only the temp file's suffix changes, MPG4 to MP4 and DVC to DV; the
			// exporter still receives the original fileSuffix.
			if (suffix.equalsIgnoreCase("MPG4") && OSTricks.usingWindows)
				suffix = "MP4";
			else if (suffix.equalsIgnoreCase("DVC") && OSTricks.usingWindows)
				suffix = "DV";
				
			File dest = FileManager.createTempFile(-1L, null, "sample", suffix, false);
			// Serializes exports because every caller shares the single sampleMovie.
			synchronized (sampleMovie) {
				MovieExporter exporter = MiscQT.getMovieExporter(fileSuffix, type.toString(), false, prefs);
				MiscQT.convertMovie(MiscQT.getQTFile(dest,true), sampleMovie, null, exporter, "");
			}
			
			Movie tempMovie = MiscQT.readMovie(dest);
			
			Dimension d = new Dimension(tempMovie.getBounds().getWidth(),tempMovie.getBounds().getHeight());
			// Ignore idiotic outputs
			if (d.width != 81 && d.height != 57)
				result[2] = d;
			
			getDescription(tempMovie, description);
			result[0] = description[0];
			result[1] = description[1];
			
			disposables.add(tempMovie);
			
			return result;
			
		}
		catch (Exception e) {
			ErrorManager.println(e);
			return result;
		}
		finally {
			// Disposal failures are ignored here because the result is already fixed.
			for (int i = 0; i < disposables.size(); i++) {
				try { disposables.get(i).disposeQTObject(); }
				catch (Exception e) { /* ignore */}
			}
		}
					
	}

	/**
	 * Opens the exporter's settings dialog, which stores the user's choices in prefs, and compares
	 * the stored string before and after. Returns false when both values are null or when an
	 * exception occurs, which is logged; otherwise returns true.
	 */
	public boolean showSettingsDialog(
			String fileSuffix,
			ExportType type,
			Component host,
			Animation animation,
			PreferenceManager prefs) {
		
		boolean returnValue = false;
		Exception error = null;	
		try {
			QTSession.open();
			
			// The key defaults to "qtexporter." plus the type, but is replaced by the type's own
			// text whenever type is non-null.
			String prefKey = "qtexporter."+type;
			if (type != null)
				prefKey = type.toString();
		
			String oldValue = prefs.getString(prefKey, null);
			
			// This will make a dialog appear and store the values the user adjusts in prefs (which is where they will be retrieved from on the next export)
			MiscQT.getMovieExporter(fileSuffix, type.toString(), true, prefs);
			
			String newValue = prefs.getString(prefKey, null);

			// Both values null means nothing was stored, which is treated as cancel. Two
			// non-null values return true, whether equal or different.
			if (oldValue == null && newValue == null) {
				returnValue = false; // Cancelled.
			}
			else if (oldValue != null && newValue != null)
				returnValue = true; // Well, the OK button was clicked, so they want the stored value current.
			else
				returnValue = true; // One value is now non-null, for some reason, they want this value.  
		}
		catch (Exception e) {
			error = e;
		}
		finally {
			QTSession.close();
		}
		
		if (error != null)
			ErrorManager.println(error);
		return returnValue;
	}


}
