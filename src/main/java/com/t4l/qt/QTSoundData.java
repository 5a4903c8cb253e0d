/*
 * Copies the samples of a QuickTime sound or music media into memory and replays them as new media
 * inside another movie, with a start time, length limit, rate and volume. The static
 * addAudioToMovie walks an animation's audio entries in order, swaps in an exportable file when
 * needed and passes each entry to addAudioEntryToMovie. That method trims negative start times,
 * builds a QTSoundData and repeats the insertion for looping entries. A failure in one entry
 * becomes a task warning rather than aborting the export, while cancellation and progress go
 * through the shared subtask.
 */
package com.t4l.qt;

import com.t4l.animation.AbstractAnimation;
import com.t4l.animation.Animation;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioToolkit;
import com.t4l.audio.AudioUtilities;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.warning.Warning;
import com.t4l.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.Vector;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.MediaSample;
import quicktime.std.movies.media.MusicMedia;
import quicktime.std.movies.media.SampleDescription;
import quicktime.std.movies.media.SoundDescription;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.util.QTHandle;

public class QTSoundData
implements StdQTConstants
{
	/**
	 * Set by assign to TYPE_SOUND or TYPE_MUSIC; addToMovie chooses the media class from it.
	 */
	int type; 
	public static final int TYPE_SOUND = 0;
	public static final int TYPE_MUSIC = 1;
	/**
	 * Sample runs filled by assign, in media order.
	 */
	QTSampleCopy sample[];
	/**
	 * Time scale of the source media, reused as the time scale of rebuilt music media.
	 */
	int timeScale;
	
	/**
	 * Keeps the handle and description of one sample run together with its timing fields, so they
	 * outlive the source media.
	 */
	class QTSampleCopy
	{
		QTHandle data;
		SampleDescription description;
		int flags, duration, time, numberOfSamples;
		
		/**
		 * Releases the native handle and description when the copy is collected; failures are only
		 * logged.
		 */
		protected void finalize()
		{
			try
			{
				data.disposeQTObject();
				description.disposeQTObject();
			}
			catch (QTException e)
			{
				ErrorManager.println(e);
			}
		}
		
		public QTSampleCopy(MediaSample mediaSample, SampleDescription description)
		{
			this.description = description;
			data = mediaSample.data;
			duration = mediaSample.duration;
			flags = mediaSample.flags;
			time = mediaSample.time;
			numberOfSamples = mediaSample.numberOfSamples;
		}
	}
	
	public QTSoundData(Media sndMedia)
	throws QTException
	{
		assign(sndMedia);
	}

	public QTSoundData(File file)
	throws java.io.IOException, QTException
	{
		this(MiscQT.readMovie(file));
	}
	
	/**
	 * Loads every sound or music track in turn; each assign call replaces the fields, so the last
	 * such track in track order is the one kept, and sample stays null if no track qualifies.
	 */
	public QTSoundData(Movie movie)
	throws java.io.IOException, QTException
	{
		Media media[] = new Media[movie.getTrackCount()];
		for (int i = 0; i < media.length; i++)
		{
			// QuickTime track indices start at 1, hence i+1.
			media[i] = movie.getIndTrack(i+1).getMedia();
			if (media[i] instanceof SoundMedia || media[i] instanceof MusicMedia)
				assign(media[i]);
		}
	}
	
	private void assign(Media sndMedia)
	throws QTException
	{
		// read sound data into memory
		timeScale = sndMedia.getTimeScale();
		SampleDescription description = null;
		int sampleOffset = 0, index = 0;
		Vector<QTSampleCopy> samples = new Vector<QTSampleCopy>();
		QTSampleCopy newQTSampleCopy = null;
		
		// Reads sample runs until the counted samples reach the media's sample count; an empty
		// media leaves sample as an empty array.
		while (index < sndMedia.getSampleCount())
		{
			// get 1st sample's description
			if (sndMedia instanceof SoundMedia)
			{
				type = TYPE_SOUND;
				description =
				((SoundMedia) sndMedia).getSoundDescription(1);
			}
			else if (sndMedia instanceof MusicMedia)
			{
				type = TYPE_MUSIC;
				description = ((MusicMedia) sndMedia).getMusicDescription(1);
			}
			// Asks for up to Integer.MAX_VALUE bytes starting at sampleOffset, so one call may
			// return many samples; the next read starts where this run's time plus duration ends.
			newQTSampleCopy = new QTSampleCopy(sndMedia.getSample(Integer.MAX_VALUE, sampleOffset, sndMedia.getSampleCount()), description);
			samples.add(newQTSampleCopy);
			sampleOffset = newQTSampleCopy.time + newQTSampleCopy.duration;
			index += newQTSampleCopy.numberOfSamples;
			// for sound, take all the samples in the chunk
			if (type == TYPE_SOUND)
			{
				// For sound, the first read is treated as holding the whole media, so the loop
				// ends after one pass; only music media is read in several runs.
				newQTSampleCopy.numberOfSamples = sndMedia.getSampleCount();
				index = sndMedia.getSampleCount();
			}
		}
		sample = samples.toArray(new QTSampleCopy[samples.size()]);
	}
	
	public Track addToMovie(Movie theMovie, double startTime, double maxDuration, float rate, Track soundTrack, boolean truncateToMovieLength, float volume)
	throws QTException
	{
		Media soundMedia;
		if (soundTrack == null)
			soundTrack = theMovie.addTrack( 0, 0, volume);

		if (type == TYPE_SOUND)
		{
			// The sample rate is rounded to the nearest integer, e.g. 44099.6 becomes 44100, and
			// becomes the new sound media's time scale.
			int sampleRate = ((int)(((SoundDescription)sample[0].description)
					.getSampleRate() + 0.5f));
			soundMedia = new SoundMedia(soundTrack, sampleRate);
		}
		else if (type == TYPE_MUSIC)
			soundMedia = new MusicMedia(soundTrack, timeScale);
		else
			throw new QTException("Unsupported data type.");
		
		// All runs are appended between beginEdits and endEdits, and the media is then inserted
		// into the track as one block.
		soundMedia.beginEdits();
		int offset = 0;
		for (int i = 0; i < sample.length; i++)
		{
			soundMedia.addSample(sample[i].data, offset, sample[i].data.getSize(),
					sample[i].duration, sample[i].description,
					sample[i].numberOfSamples, sample[i].flags);
			offset = 0;
		}
		soundMedia.endEdits();

		// put soundMedia portion into the Movie
		int mediaTime = 0;
		// Converts the start from seconds to movie time units with rounding, e.g. 1.5 s at scale
		// 600 gives 900.
		int trackTime = (int) (startTime * theMovie.getTimeScale() + 0.5);
		
		// A negative maxDuration means the full media length in seconds.
		if (maxDuration < 0.0)
			maxDuration = (float) soundMedia.getDuration() / soundMedia.getTimeScale();
		// Trims the sound so it ends with the movie, never going below zero; e.g. a 10 s movie and
		// a start of 8 s leave at most 2 s.
		if (truncateToMovieLength)
		{
			maxDuration = Math.min(maxDuration, (float) theMovie.getDuration() / theMovie.getTimeScale() - startTime);
			maxDuration = Math.max(0, maxDuration);
		}

		// Length in media units, scaled by rate and rounded, then capped at the media's own
		// duration; e.g. 2 s at scale 44100 and rate 1 gives 88200.
		int duration = (int)(maxDuration * soundMedia.getTimeScale() * rate + 0.5);
		if (duration < 0)
			duration = soundMedia.getDuration();
		duration = Math.min(duration, soundMedia.getDuration());
		
		// A null return tells callers nothing was inserted, as when truncation leaves no time
		// after the start.
		if (duration <= 0)
		{
			return null;
		}
		soundTrack.insertMedia(trackTime, mediaTime, duration, rate);
		return soundTrack;
	}
	
	public static void addAudioToMovie(Animation animation, Movie theMovie,
			boolean truncateToMovieLength, AudioToolkit.Type type, TaskDescription.SubTaskDescription audioTask)
	throws QTException, IOException
	{
		if (animation == null) throw new NullPointerException();
		SortedSet<AudioEntry> entries = AbstractAnimation.getAudioEntries(animation, false);
		// ctr is post-incremented in the note, so for entry n the note shows n and ctr becomes
		// n+1.
		int size = entries.size(), ctr = 1;

		for (Iterator<AudioEntry> i = entries.iterator(); i.hasNext(); )
		{
			audioTask.checkCancellation();
			audioTask.setProgress(ctr, size);
			audioTask.setNote(Strings.Get("AudioExport.WritingAudio", ctr++, size));
			// The simulated-failure preference throws for the 1st, 6th, 11th... entries, where
			// ctr-2 is 0, 5, 10 after the increment; this is outside the try, so it ends the whole
			// loop.
			if ((ctr - 2) % 5 == 0 && PreferenceManager.roaming.getBoolean("VideoExport.simulateFailedSound", false))
				throw new RuntimeException("simulated failure");
			
			AudioEntry entry = i.next();
			// The exportable file may be a temporary copy; when it differs from the entry's file,
			// a new entry carries over only the start time, and the copy is deleted in finally.
			File expFile = AudioUtilities.getExportableAudioFile(entry, false, null);
			AudioEntry useEntry;
			if (! expFile.equals(entry.getFile()))
			{
				useEntry = new AudioEntry(expFile);
				useEntry.setStartTime(entry.getStartTime());
			}
			else
				useEntry = entry;
			// Errors for one entry are logged and turned into a warning, so the remaining entries
			// are still exported.
			try
			{ addAudioEntryToMovie(useEntry, theMovie, truncateToMovieLength, type); }
			catch (Exception e)
			{
				System.err.println("The following error occurred while exporting \"" + entry.getName() + "\" (ctr=" + ctr + "):");
				ErrorManager.println(e);
				Warning warning = new Warning(new LocalizedString.Basic("AudioExport.SingleSoundError", entry.getName()),
						new LocalizedString.Basic("AudioExport.MultipleSoundError"), true);
				audioTask.addWarning(warning);
			}
			finally
			{
				if (! expFile.equals(entry.getFile()))
					expFile.delete();
			}
		}
	}
	
	/** If this fails, it will throw an exception. Called within a try() block. */
	public static void addAudioEntryToMovie(AudioEntry entry, Movie theMovie, boolean truncateToMovieLength, AudioToolkit.Type type)
	throws QTException, IOException
	{
		if (entry == null)
			return;
		
		// Entries with no playable length are skipped without error.
		if (entry.getDuration() <= 0.0 || entry.getNaturalDuration() <= 0.0)
		{
			System.out.println("Audio export: skipping " + entry.getName()
				+ " with duration " + " " + entry.getDuration() + "/" + entry.getNaturalDuration());
			return;
		}
		
		Track track = null;
		// only add entries of the requested data type
		if (type == null || type.equals(entry.getDataType()))
		{
			// Reached only when type is null or equals the entry's data type.
			File file = entry.getFile();
			
			// convert audio files that are not QuickTime movies or MIDI
			String suffix = MiscIO.getSuffix(file).toLowerCase();
			// Music entries are read as they are; other entries are converted unless the
			// lower-cased suffix is mov, moov, mid or midi.
			if (! entry.getDataType().equals(AudioToolkit.Type.MUSIC))
			{
				if (suffix == null || suffix.length() == 0 ||
				(
						! suffix.equals("mov")
						&&! suffix.equals("moov")
						&&! suffix.equalsIgnoreCase("mid")
						&&! suffix.equalsIgnoreCase("midi")))
				{
					// A conversion failure skips only this entry.
					try
					{ file = convertAudioFile(file); }
					catch (Exception e)
					{
						System.err.println("Audio export: skipping " +
								entry.getName() + " due to error.");
						ErrorManager.println(e);
						return;
					}
				}
			}
			
			double start = entry.getStartTime();
			Movie movie = MiscQT.readMovie(file);
			Movie selMovie = movie;
			double duration = entry.getDuration();
			double firstStart = start;
			
			// fix for audio tracks whose start times are < 0
			if (start < 0.0)
			{
				// For a negative start, keeps only the part of the source that falls at or after
				// time zero: with a natural duration of 10 s and a start of -3 s, the last 7 s are
				// copied and placed at 0.
				double newDuration = entry.getNaturalDuration() + start;
				int len = (int) (newDuration * movie.getTimeScale());
				movie.setSelection(movie.getDuration() - len, len);
				selMovie = movie.copySelection();
				duration = newDuration;
				firstStart = 0.0;
			}
			
			QTSoundData data = new QTSoundData(selMovie);
			float rate = entry.getRate();
			double length = (double) theMovie.getDuration() / theMovie.getTimeScale();
			
			if (truncateToMovieLength)
				duration = Math.min(duration, length - start);
			
			// Passing true also makes addToMovie cap the sound at the movie end, measured from
			// firstStart.
			track = data.addToMovie(theMovie, firstStart, duration, rate, track, true, entry.getVolume());
			
			// support to make the sound loop
			if (entry.isLooping())
			{
				// Looping repeats the clip every loopLength seconds from the original start, until
				// the entry's end or the movie's end, each time on a new track; e.g. start 0, clip
				// 4 s and duration 10 s give inserts at 0, 4 and 8 s.
				double loopLength = entry.getClipStopTime() - entry.getClipStartTime();
				double xStart = start + loopLength;
				// Repeats use the full source movie, not the trimmed selection.
				if (movie != selMovie)
				{
					data = new QTSoundData(movie);
				}
				while (xStart < firstStart + entry.getDuration() && xStart < length)
				{
					track = null;
					duration = firstStart + entry.getDuration() - xStart;
					if (truncateToMovieLength)
						duration = Math.min(duration, length - xStart);
					track = data.addToMovie(theMovie, xStart, duration, rate, track, true, entry.getVolume());
					xStart += loopLength;
				}
			}
			// After all inserts, disposes the selection copy and deletes any converted temporary
			// file.
			if (movie != selMovie)
				selMovie.disposeQTObject();
			if (! file.equals(entry.getFile()))
				file.delete();
		}
	}
	
	public static File convertAudioFile(File file)
	throws Exception
	{
		// WAV files are returned as they are; other types are exported to a temporary QuickTime
		// movie, which addAudioEntryToMovie deletes after use.
		String fileType = MiscIO.getFileType(file, true);
		if (fileType.equals("wav"))
			return file;

		Movie movie = MiscQT.readMovie(file);
		QTFile dest = MiscQT.createTempFile("mov");

		MovieExporter exporter = new MovieExporter(kQTFileTypeMovie);
		
		MiscQT.convertMovie(dest, movie, null, exporter, null);
		return dest;
	}

}
