/*
 * Exports an animation as a movie by first writing an uncompressed mov of JPEG frames plus audio
 * tracks to a temp file, then compressing it into the preferred type when a converter is
 * available. The target type and the shared converter are chosen once, during static
 * initialisation, from roaming preferences and from which QuickTime converter works.
 * getDestination and getExportFormats fall back to "mov" when there is no usable converter.
 * exportAsTempFile runs exportUncompressedMov and then the converter, and returns the uncompressed
 * file when conversion cannot be done or fails.
 */
package com.t4l.animation.export;

import com.t4l.animation.AbstractAnimation;
import com.t4l.animation.Animation;
import com.t4l.animation.MovieExportException;
import com.t4l.animation.MovieToolkit;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.io.AbstractFileConverter;
import com.t4l.io.FileManager;
import com.t4l.io.location.IOLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTKitFileConverter;
import com.t4l.qt.QTMiddleMan;
import com.t4l.qt.QTMovieConverter;
import com.t4l.qt.io.JPEGMovWriter;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.warning.Warning;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;

import javax.sound.sampled.AudioInputStream;
import javax.swing.JFrame;

public class BricAnimationExporter extends AnimationExporter
{
	/**
	 * Lowercased, so a preference of "MP4" is matched as "mp4"; the default is "mp4", including
	 * when there are no roaming preferences.
	 */
	public final static String compressedFileType = PreferenceManager.roaming == null
			 ? "mp4"
			: PreferenceManager.roaming.getString("BricAnimationExporter.convertedFileType", "mp4").toLowerCase();

	/**
	 * Static initialisers run in textual order, so compressedFileType is already set when
	 * getConverter reads it; null here means every export produces plain mov.
	 */
	public static AbstractFileConverter converter = getConverter();

	/**
	 * Returns null when the enableConversion preference is false, or when neither QTJava nor QTKit
	 * offers compressedFileType as an output type.
	 */
	private static AbstractFileConverter getConverter()
	{
		if (PreferenceManager.roaming != null)
		{
			if (!PreferenceManager.roaming.getBoolean("BricAnimationExporter.enableConversion", true))
				return null;
		}
		AbstractFileConverter fileConverter = null;

		//prefer QTJava when it is available.
		if (QTMiddleMan.isQTJavaWorking())
		{
			fileConverter = new QTMovieConverter();
			// A QTJava converter is still accepted for "mp4" when it lists "mpg4" instead of
			// "mp4".
			boolean reallyOK = "mp4".equals(compressedFileType) && fileConverter.getOutputFileTypes().contains("mpg4");
			//if the desired type isn't supported, give up and rely on raw mov output.
			if (!fileConverter.getOutputFileTypes().contains(compressedFileType) && !reallyOK)
				fileConverter = null;
		}
		//otherwise, try to use QTKit
		if (fileConverter == null && QTKitFileConverter.isSupportedPlatform())
		{
			try
			{
				// If this constructor throws, the assignment never happens, so fileConverter stays
				// null and null is returned.
				fileConverter = new QTKitFileConverter();
				//if the desired type isn't supported, give up and rely on raw mov output.
				if (!fileConverter.getOutputFileTypes().contains(compressedFileType))
					fileConverter = null;
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		return fileConverter;
	}

	public BricAnimationExporter(ApplicationFrame<?> appFrame,
			Hashtable<String, Object> properties)
	{
		super(appFrame, properties);
	}

	@Override
	public Object[] getMovieTypeDescription(String settings, PreferenceManager prefs)
	{
		return new Object[] {
				Strings.Get("BricAnimationExporter.videoDescription"),
				Strings.Get("BricAnimationExporter.audioDescription"),
				null
		};
	}

	@Override
	public boolean isMovieTypeEditable(String settings)
	{
		return false;
	}

	@Override
	public boolean editMovieType(String settings, JFrame host, Animation animation, PreferenceManager prefs)
	{
		return false;
	}

	@Override
	protected IOLocation getDestination()
	{
		// The converter must list compressedFileType itself; for example, a converter that lists
		// only "mpg4" while the type is "mp4" leads to a mov destination.
		IOLocation dest;
{
		if (converter != null
				&& converter.getOutputFileTypes().contains(compressedFileType))
			{
			dest = getDestination(compressedFileType);
			}
		else
		{
			// no usable converter: fall back to raw mov output.
			dest = getDestination("mov");
		}
}
		return dest;
	}

	@Override
	protected File exportAsTempFile(Animation animation, TaskDescription taskDescription, final String suffix, MovieToolkit.ExportType settings, PreferenceManager prefs, Component comp) throws MovieExportException
	{
		String problem = null;
		// A problem found below is thrown as a RuntimeException, not a MovieExportException, when
		// the output is not the plain mov that needs no converter.
		if (converter == null)
			problem = "Couldn't obtain movie converter.";
		else
		{
			// The suffix is lowercased before the lookup, and the input must accept mov because
			// exportUncompressedMov always writes mov.
			if (!converter.getOutputFileTypes().contains(suffix.toLowerCase()))
				problem = "Converter (" + converter.getClass().getCanonicalName() + ") doesn't support the extension " + suffix + " for output.";
			else if (!converter.getInputFileTypes().contains("mov"))
				problem = "Converter (" + converter.getClass().getCanonicalName() + ") doesn't support the extension " + "mov" + " for input.";
		}
		final boolean canConvert = problem == null;
		// For example, with no converter and suffix "mov" the export goes on and returns the
		// uncompressed file, but with suffix "mp4" it throws a RuntimeException carrying the
		// problem text.
		if (!canConvert && !"mov".equalsIgnoreCase(suffix))
			throw new RuntimeException(problem);

		// Without a converter the uncompressed mov is the result, with no conversion subtask.
		final TaskDescription.SubTaskDescription conversionTask = canConvert
				? taskDescription.createSubTask(0)
				: null;
		try
		{
			/* export sound and video to a plain uncompressed mov as a temp file */
			final File uncompressedFile = FileManager.createTempFile(-1, null, "uncompressedMovie", "mov", true);
			// The full uncompressed movie is written before any conversion starts, so conversion
			// can only begin after this call returns.
			exportUncompressedMov(uncompressedFile, animation, taskDescription);
			if (conversionTask == null)
				return uncompressedFile;

			/*
			 * read the uncompressed mov and compress it as a temp file in the destination format
			 */
				final File compressedFile = FileManager.createTempFile(-1, null, "compressedMovie", suffix, true);
				try
				{
					conversionTask.setNote(Strings.Get("BricAnimationExporter.Compressing"));
					converter.convert(uncompressedFile, compressedFile, null, conversionTask);
					// The uncompressed file is deleted only after convert returns normally; on
					// failure it is kept and returned instead.
					uncompressedFile.delete();
					return compressedFile;
				}
				catch (Exception e)
				{
					ErrorManager.println(e);
					// Any conversion failure is logged, and the uncompressed mov is returned so
					// the export still produces a file.
					return uncompressedFile;
				}
		}
		catch (IOException e)
		{
			// Only an IOException from creating or writing the temp files reaches here; it is
			// wrapped with the original as its cause.
			MovieExportException exportException = new MovieExportException();
			exportException.initCause(e);
			throw exportException;
		}
	}

	/**
	 * Writes every audio entry as a track, then one JPEG frame for each animation frame, to file.
	 * Audio and frame failures become warnings on the task rather than aborting.
	 */
	public static void exportUncompressedMov(File file, Animation animation, TaskDescription taskDescription)
	{
		if (file == null)
			throw new NullPointerException();
		if (animation == null)
			throw new NullPointerException();
		// A null task is replaced by a fresh one so the subtask, note and cancellation calls below
		// need no null checks.
		if (taskDescription == null)
			taskDescription = new TaskDescription();

		// The video subtask is created before the audio one, so it comes first among the task's
		// subtasks.
		final TaskDescription.SubTaskDescription videoTask = taskDescription.createSubTask(0);

		Set<AudioInputStream> audioStreams = new HashSet<>();
		try
		{
			JPEGMovWriter writer = new JPEGMovWriter(file);
			{
				int ctr = 0;
				final SortedSet<AudioEntry> audioEntries = AbstractAnimation.getAudioEntries(animation, false);
				// With no audio entries, no audio subtask is created.
				if (audioEntries.size() > 0)
				{
					float maxEndTime = (float) animation.getLength();
					final TaskDescription.SubTaskDescription audioTask = taskDescription.createSubTask(0);
					// With fewer than four entries the per-entry progress is shown as
					// indeterminate.
					audioTask.setIndeterminate(audioEntries.size() < 4);
					for (Iterator<AudioEntry> iter = audioEntries.iterator(); iter.hasNext(); /**/)
					{
						// Cancellation is checked before each entry, so a long audio phase can be
						// stopped between sounds.
						taskDescription.checkCancellation();
						AudioEntry entry = iter.next();
						ctr++;
						String note = Strings.Get("AudioExport.PreparingAudio", ctr, audioEntries.size());
						audioTask.setNote(note);
						audioTask.setProgress(ctr, audioEntries.size());

						try
						{
							//Simulated failure for debugging:
							if ((ctr - 1) % 5 == 0 && PreferenceManager.roaming.getBoolean("VideoExport.simulateFailedSound", false))
								throw new RuntimeException("simulated failure");

							File audioFile = AudioUtilities.getExportableAudioFile(entry, true, audioTask);
							AudioInputStream audioIn = AudioUtilities.getAudioInputStream(audioFile, true);
							// Only non-null streams are kept for closing, but audioIn is passed to
							// addAudioTrack whether or not it is null.
							if (audioIn != null)
								audioStreams.add(audioIn);
							float startTime = (float) entry.getStartTime();
							float endTime = (float) (startTime + entry.getDuration());
							// Tracks are clipped to the animation's length: a sound starting at 8s
							// lasting 5s in a 10s animation ends at 10s.
							endTime = Math.min(endTime, maxEndTime);
							writer.addAudioTrack(audioIn, startTime, endTime);
						}
						catch (Exception e)
						{
							// A failed entry is logged and warned about, and the loop goes on to
							// the next sound.
							ErrorManager.println(e);
							audioTask.addWarning(new Warning(
									new LocalizedString.Basic("AudioExport.SingleSoundError", entry.getName()),
									new LocalizedString.Basic("AudioExport.MultipleSoundError"), true));
						}
					}
				}
			}

			// Two pooled images alternate so that the last successfully written frame stays
			// available for reuse.
			BufferedImage currentImage = ImageUtilities.checkoutImage(animation.getWidth(), animation.getHeight(), BufferedImage.TYPE_INT_RGB, true);
			BufferedImage lastImage = ImageUtilities.checkoutImage(animation.getWidth(), animation.getHeight(), BufferedImage.TYPE_INT_RGB, true);
			try
			{
				for (int frame = 0; frame < animation.getFrameCount(); frame++)
				{
					videoTask.checkCancellation();
					videoTask.setProgress(frame, animation.getFrameCount());
					String note = Strings.Get("QTVideoExport.WritingFrame", (frame + 1), animation.getFrameCount());
					videoTask.setNote(note);

					try
					{
						//Simulated failure for debugging:
						if (frame % 5 == 0 && PreferenceManager.roaming.getBoolean("VideoExport.simulateFailedFrame", false))
							throw new RuntimeException("simulated failure");
						// Clearing a TYPE_INT_RGB image leaves it black; painting then uses normal
						// SrcOver compositing.
						Graphics2D g = currentImage.createGraphics();
						g.setComposite(AlphaComposite.Clear);
						g.fillRect(0, 0, currentImage.getWidth(), currentImage.getHeight());
						g.setComposite(AlphaComposite.SrcOver);
						animation.paint(g, frame);
						g.dispose();
					}
					catch (Exception e)
					{
						ErrorManager.println(e);
						videoTask.addWarning(new Warning(
								new LocalizedString.Basic("VideoExport.SingleFrameError", "" + (frame + 1)),
								new LocalizedString.Basic("VideoExport.MultipleFrameError"), true));
						// reuse the previous frame in place of the failed one
						BufferedImage swap = lastImage;
						// After this swap, currentImage holds the previous frame's pixels, so that
						// frame is written again.
						lastImage = currentImage;
						currentImage = swap;
					}

					// The length is asked for at a scale of 1000 and divided by 1000; a result of
					// 500 becomes 0.5.
					float frameDuration = animation.getFrameLength(frame, 1000) / 1000.0f;
					// Each frame is added with a quality value of 0.95.
					writer.addFrame(frameDuration, currentImage, 0.95f);

					// The frame just written becomes lastImage, and the other buffer is reused for
					// the next frame.
					BufferedImage swap = lastImage;
					lastImage = currentImage;
					currentImage = swap;
				}
			}
			finally
			{
				// Both images go back to the pool even when a cancellation or other exception
				// leaves the loop.
				ImageUtilities.checkinImage(currentImage);
				ImageUtilities.checkinImage(lastImage);
			}

			String note = Strings.Get("VideoExport.Closing");
			videoTask.setNote(note);
			// Closing reports no measurable progress, so the bar is switched to indeterminate.
			videoTask.setIndeterminate(true);
			writer.close(false);
		}
		catch (IOException e)
		{
			// An IOException is printed rather than propagated; the finally block still closes the
			// collected audio streams.
			e.printStackTrace();
		}
		finally
		{
			// Each stream is closed separately, so one failing close does not stop the others.
			for (Iterator<AudioInputStream> iter = audioStreams.iterator(); iter.hasNext(); /**/)
			{
				AudioInputStream audioIn = iter.next();
				try
				{
					audioIn.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	public String getType()
	{
		return Strings.Get("PixieExportDialog.type.movie");
	}

	@Override
	public String[] getExportFormats()
	{
		// Lists exactly one format, matching the choice made by getDestination when the converter
		// supports compressedFileType.
		if (converter != null)
			return new String[] { compressedFileType };
		else
		{
			// no usable converter: fall back to raw mov output.
			return new String[] { "mov" };
		}
	}

	@Override
	public void install(InspectorLayout layout)
	{
	}

	@Override
	public void updateControls()
	{
	}
}
