/*
 * Plays audio by opening a QuickTime movie for an entry, keeping it in a table shared by every
 * instance, and stopping, removing and disposing it once playback ends or stop is called.
 * queueClip opens a movie ahead of time; doPlay takes it from the queue or opens one, waits for
 * the plan's start, seeks, sets the rate and starts, then waits for the end. While it plays, a
 * listener recomputes the volume from the entry's curves and the movie's own clock. record shows a
 * capture dialog, and SoundMediaInputStream reads the raw bytes of a sound media, running cleanup
 * hooks once the stream is unreachable.
 */
package com.t4l.audio;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.qt.MiscQT;
import com.t4l.qt.QTMiddleMan;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.Cleaner;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.sound.sampled.AudioFormat;

import quicktime.QTException;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.MediaSample;
import quicktime.std.movies.media.MusicMedia;
import quicktime.std.movies.media.SoundMedia;

/**
 * Plays and records audio through QuickTime for Java, caching one movie per AudioEntry id. It is
 * only listed among the toolkits when QuickTime for Java is working.
 */
public class QTAudioToolkit extends BasicAudioToolkit {

	/** The audio file types QuickTime reads. */
	public static final String[] SUFFIXES = new String[] { "wav", "wave", "aif", "aiff", "aifc", "au", "snd", "mp3", "mpg3", "m4a", "mp4",
			"mpg4", "mov", "mid", "midi" };

	/**
	 * Static, so all instances share one cache keyed by entry id; getMovie fills it, and doPlay,
	 * stop and shutdown take movies out of it.
	 */
	static Hashtable<Long, Movie> movies = new Hashtable<Long, Movie>();

	/**
	 * Holds the same movie objects as the movies table; doPlay removes an entry's movie from here
	 * before it plays it.
	 */
	private final Hashtable<AudioEntry, Movie> soundQueue = new Hashtable<AudioEntry, Movie>();

	/**
	 * getMovie registers this listener on each entry whose movie it opens.
	 */
	PropertyChangeListener volumeListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			// Only "volume" changes are applied, and only to a movie already cached.
			if (e.getPropertyName().equals("volume")) {
				// The cast holds because getMovie adds this listener only to AudioEntry objects.
				AudioEntry src = (AudioEntry) e.getSource();
				Movie m = getMovie(src, false);
				Number n = (Number) e.getNewValue();
				if (m != null && n != null) {
					try {
						m.setVolume(n.floatValue());
					} catch (QTException ex) {
						ErrorManager.println(ex);
					}
				}
			}
		}
	};

	public QTAudioToolkit() {
		super(SUFFIXES);
		// Refusing to construct keeps this toolkit out of use when QuickTime for Java can't run.
		if (!QTMiddleMan.isQTJavaWorking()) {
			throw new RuntimeException("QTAudioToolkit will not load because QTMiddleMan suggests that QTJ is not correctly set up on this computer.");
		}
	}

	public AudioToolkit.Type getDataType(AudioEntry audio) {
		Movie movie = getMovie(audio, true);
		if (movie == null) {
			return null;
		}
		try {
			// QuickTime numbers tracks from 1; the first track with music or sound media decides,
			// and null comes back when none has it or QuickTime fails.
			for (int i = 1; i <= movie.getTrackCount(); i++) {
				Media media = movie.getTrack(i).getMedia();
				if (media instanceof MusicMedia) {
					return AudioToolkit.Type.MUSIC;
				}
				if (media instanceof SoundMedia) {
					return AudioToolkit.Type.SOUND;
				}
			}
		} catch (QTException e) {
			ErrorManager.println(e);
		}
		return null;
	}

	public double getNaturalDuration(AudioEntry audio) throws Exception {
		Movie movie = getMovie(audio, true);
		if (movie == null) {
			return 0;
		}
		// Duration and time scale are in movie time units, so 1200 units at a scale of 600 gives
		// 2.0 seconds.
		return (double) movie.getDuration() / movie.getTimeScale();
	}

	/** Follows the volume and ducking curves while a movie plays. */
	private static class VolumeAdjuster extends BasicPlaybackIterationListener {
		WeakReference<Movie> movieRef;

		VolumeAdjuster(AudioEntry audio, Movie movie, boolean includeDucking) {
			super(audio, includeDucking);
			// Only a weak reference is held, so once the movie is collected each update returns
			// without doing anything.
			movieRef = new WeakReference<Movie>(movie);
		}

		@Override
		public void playbackUpdate(AudioPlaybackPlan.PlaybackIteration iteration, double audioTime, double audioTrackTime) {
			Movie movie = movieRef.get();
			if (movie == null) {
				return;
			}
			try {
				// The audioTime passed in is ignored; the movie's own clock is used, e.g. time 300
				// at scale 600 is 0.5 seconds, and the track time is recomputed from it.
				float time = (float) movie.getTime() / movie.getTimeScale();
				audioTrackTime = iteration.getAudioTrackTime(time);
				float volume = (float) volumeFunction.evaluate(time);
				if (duckingFunction != null) {
					volume *= duckingFunction.evaluate(audioTrackTime);
				}
				movie.setVolume(volume);
			} catch (Exception e) {
				// printOnce, because this runs on every update and a failure would repeat each
				// time.
				ErrorManager.printOnce(e);
			}
		}
	}

	protected AudioToolkit.Playback doPlay(AudioEntry audio, AudioPlaybackPlan.PlaybackIteration iteration) throws UnsupportedOperationException,
			Exception {
		// A clip queued earlier reuses its prepared movie.
		Movie movie = soundQueue.remove(audio);
		if (movie == null) {
			movie = getMovie(audio, true);
		}
		if (movie == null) {
			throw new UnsupportedOperationException();
		}
		// The listener is made now but added only after the start, so no volume update reaches the
		// movie earlier.
		VolumeAdjuster volumeAdjuster = new VolumeAdjuster(audio, movie, iteration.includeDucking);
		try {
			iteration.blockUntilStarts(audio);
		} catch (AudioPlaybackPlan.PrematureStop stop) {
			// A stop before the start returns here, leaving the movie in the cache and undisposed.
			return AudioToolkit.GoodPlayback.PREMATURE_STOP;
		}
		iteration.addPlaybackListener(volumeAdjuster);
		// Seconds times the time scale give time units, truncated: 1.5 seconds at scale 600 is
		// 900.
		movie.setTimeValue((int) (iteration.audioStartTime * movie.getTimeScale()));
		movie.setRate(iteration.rate);
		movie.start();
		try {
			iteration.blockUntilFinished(audio);
		} catch (AudioPlaybackPlan.PrematureStop stop) {
			return AudioToolkit.GoodPlayback.PREMATURE_STOP;
		} finally {
			// Each play uses its own movie, which is stopped and dropped when playback ends.
			iteration.removePlaybackListener(volumeAdjuster);
			// Runs after both a full play and a premature stop; the movie leaves the cache before
			// it is disposed, so the next getMovie opens a fresh one.
			movie.stop();
			removeMovie(audio);
			movie.disposeQTObject();
		}
		return AudioToolkit.GoodPlayback.SUCCESSFUL;
	}

	public boolean isQueued(AudioEntry audio) {
		return soundQueue.containsKey(audio);
	}

	public AudioEntry record(Component host) throws UnsupportedOperationException, UnsupportedEncodingException {
		QTAudioCaptureDialog dialog;
		try {
			// A host that is neither Dialog nor Frame fails the cast inside the try and comes out
			// as UnsupportedOperationException.
			if (host instanceof Dialog) {
				dialog = new QTAudioCaptureDialog((Dialog) host);
			} else {
				dialog = new QTAudioCaptureDialog((Frame) host);
			}
		} catch (Exception e) {
			System.err.println("The following error occurred when I tried to initialize the sound recorder:");
			ErrorManager.println(e);
			throw new UnsupportedOperationException(e.getLocalizedMessage());
		}
		dialog.setVisible(true);
		File file = dialog.getFile();
		// A null file means the user cancelled; a file that doesn't exist means the recording
		// produced nothing.
		if (file == null) {
			throw new UserCancelledException();
		}
		if (!file.exists()) {
			throw new UnsupportedOperationException();
		}
		return new AudioEntry(0, file, Strings.Get("QTAudioToolkit.DefaultRecordedAudioName"));
	}

	public void shutdown() {
		Enumeration<Long> k = movies.keys();
		while (k.hasMoreElements()) {
			// Stops and disposes each cached movie as it empties the table.
			Movie movie = movies.remove(k.nextElement());
			try {
				movie.stop();
				movie.disposeQTObject();
			} catch (QTException e) {
				ErrorManager.println(e);
			}
		}
	}

	public boolean stop(AudioEntry audio) throws Exception {
		// Only a cached movie can be stopped; without one this returns false and leaves the queue
		// untouched.
		Movie movie = getMovie(audio, false);
		if (movie == null) {
			return false;
		}
		movie.stop();
		removeMovie(audio);
		movie.disposeQTObject();
		soundQueue.remove(audio);
		return true;
	}

	/**
	 * Returns the cached movie for the entry id; with create set, opens one at time 0, and returns
	 * null if that fails.
	 */
	private Movie getMovie(AudioEntry audio, boolean create) {
		// Keyed by id, so two entries with the same id share one movie.
		Long id = audio.getID();
		Movie movie = movies.get(id);
		if (movie != null || !create) {
			return movie;
		}
		try {
			movie = MiscQT.readMovie(audio.getFile());
			movie.setTimeValue(0);
			// Removing first keeps the listener registered once when an entry's movie is opened
			// again after being dropped.
			audio.removePropertyChangeListener(volumeListener);
			audio.addPropertyChangeListener(volumeListener);
			movies.put(id, movie);
			return movie;
		} catch (Exception e) {
			ErrorManager.printOnce(e);
			return null;
		}
	}

	private void removeMovie(AudioEntry audio) {
		movies.remove(audio.getID());
	}

	public void clearQueue() {
		soundQueue.clear();
	}

	public boolean queueClip(AudioEntry audio) {
		Movie movie = getMovie(audio, true);
		if (movie == null) {
			return false;
		}
		// The movie also stays in the movies cache, so stop and shutdown still reach it.
		soundQueue.put(audio, movie);
		return true;
	}

	public void removeFromQueue(AudioEntry audio) {
		soundQueue.remove(audio);
	}

	/** Deletes a file when run, as the last step of a stream that read from it. */
	static class DeleteFileRunnable implements Runnable {
		final File file;

		DeleteFileRunnable(File file) {
			this.file = file;
		}

		public void run() {
			// A file that can't be deleted now is left for deleteOnExit.
			if (file.exists() && !file.delete()) {
				file.deleteOnExit();
			}
		}
	}

	/**
	 * One Cleaner, and so one cleanup thread, serves every SoundMediaInputStream.
	 */
	private static final Cleaner CLEANER = Cleaner.create();

	/**
	 * The raw bytes of a sound media, read sample by sample from the media's time 0 on. Hooks added
	 * with addFinalizeHook run once the stream is no longer reachable.
	 */
	static class SoundMediaInputStream extends InputStream {
		private final SoundMedia sound;
		/** Kept so the movie that holds the media stays open while the stream reads. */
		private final Movie movie;
		private final int frameSize;
		private final List<Runnable> finalizeHooks = new ArrayList<Runnable>();
		private int time = 0;
		private byte[] buffer = new byte[0];
		private int bufferPos = 0;
		private boolean closed = false;

		SoundMediaInputStream(SoundMedia sound, Movie movie, AudioFormat format) {
			this.sound = sound;
			this.movie = movie;
			this.frameSize = format.getFrameSize();
			// The cleanup action captures only the hook list and not the stream; capturing the
			// stream would keep it reachable, and the action would never run.
			final List<Runnable> hooks = finalizeHooks;
			CLEANER.register(this, new Runnable() {
				public void run() {
					// Locks the same list as addFinalizeHook; clearing it means each hook runs at
					// most once.
					synchronized (hooks) {
						for (Runnable r : hooks) {
							r.run();
						}
						hooks.clear();
					}
				}
			});
		}

		void addFinalizeHook(Runnable r) {
			synchronized (finalizeHooks) {
				finalizeHooks.add(r);
			}
		}

		/** Reads the next run of samples into the buffer; false at the end of the media. */
		private boolean fill() throws IOException {
			try {
				if (closed || time >= sound.getSampleCount()) {
					return false;
				}
				// time counts media samples, not bytes; it advances by the number of samples each
				// call returns.
				MediaSample sample = sound.getSample(Integer.MAX_VALUE, time, sound.getSampleCount() - time);
				if (sample.numberOfSamples <= 0) {
					return false;
				}
				buffer = sample.data.getBytes();
				bufferPos = 0;
				time += sample.numberOfSamples;
				// A run with samples but no bytes moves on to the next run, not to the end of the
				// stream.
				return buffer.length > 0 || fill();
			} catch (QTException e) {
				// The QuickTime error is kept as the cause of the IOException.
				IOException io = new IOException("QuickTime couldn't read the sound of " + movie);
				io.initCause(e);
				throw io;
			}
		}

		@Override
		public int read() throws IOException {
			if (bufferPos == buffer.length && !fill()) {
				return -1;
			}
			return buffer[bufferPos++] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) {
				return 0;
			}
			if (bufferPos == buffer.length && !fill()) {
				return -1;
			}
			int n = Math.min(len, buffer.length - bufferPos);
			System.arraycopy(buffer, bufferPos, b, off, n);
			bufferPos += n;
			return n;
		}

		@Override
		public int available() {
			// Rounds down to whole frames: 10 bytes left with 4-byte frames gives 8; Math.max
			// keeps an unset frame size of -1 or 0 from dividing by zero.
			return buffer.length - bufferPos - (buffer.length - bufferPos) % Math.max(1, frameSize);
		}

		@Override
		public void close() {
			// After close, fill returns false, so reads give -1; the media and movie are not
			// released here.
			closed = true;
			buffer = new byte[0];
			bufferPos = 0;
		}
	}
}
