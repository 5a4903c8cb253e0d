package com.t4l.audio;

import com.t4l.math.Function;
import com.t4l.math.LinearFunction;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
Has a sequence of PlaybackIterations for playback, with realtime information for starts 
and stops.  Mostly used for looping, but also can be used to stretch.
<br>Does not store information about the AudioEntry - that is kept external.  However the 
time information in the AudioEntry is copied into this object upon creation and will not be updated.

<br>This supports listening to playback progress; you can follow along with a progress bar.

 */
public class AudioPlaybackPlan {

	/**
	Thrown when playback is stopped or cancelled before it finished.
	*/
	public static class PrematureStop extends Exception {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Interval in milliseconds between progress callbacks, used both as the first delay and as the
	 * period of the feedback timer.
	 */
	private static final long FEEDBACK_DELAY = 50;
	/**
	 * Iterations that currently have at least one listener; the feedback timer walks this set, so
	 * every access locks on it.
	 */
	private static Set<PlaybackIteration> activeIterations = new HashSet();
	/**
	 * A single shared daemon timer thread, created when this class loads and started by the
	 * static block below.
	 */
	private static Timer feedbackTimer = new Timer("AudioPlaybackPlan Feedback Timer", true);
	static {
		/* start a timer thread */
		feedbackTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				// Locking here keeps listeners from being added or removed while the set is being
				// walked, which would otherwise throw ConcurrentModificationException.
				synchronized(activeIterations) {
					Iterator<PlaybackIteration> iter = activeIterations.iterator();
					while(iter.hasNext()) {
						PlaybackIteration pi = iter.next();
						pi.fireChangeListeners();
					}
			}
		}}, FEEDBACK_DELAY, FEEDBACK_DELAY);
	}
	
	/**
	 Each iteration is just a section in the audio file, mapped onto a span of system time.
	 */
	public static class PlaybackIteration {
		static long DELAY = 50;
		
		public final long systemAudioTrackStartTime;
		public final long systemStartTime, systemEndTime;
		public final double audioStartTime, audioEndTime;
		public final float rate;
		private LinearFunction millisToAudioFunction;
		protected PlaybackClock playbackClock;
		List<PlaybackIterationListener> playbackListeners;
		public final boolean includeDucking;

		/**
		 * @param systemAudioTrackStartTime The system time at which the audio track
		 * starts; used to convert entry times into track times.
		 */
		PlaybackIteration(long systemStart, double audioStart,
				long systemEnd, double audioEnd, long systemAudioTrackStartTime, boolean useDucking) {
			// A zero-length span is allowed here, but then realTime below is 0 and rate becomes
			// infinite or NaN.
			if(systemEnd < systemStart) {
				throw new IllegalArgumentException("systemStart=" + systemStart + ", systemEnd=" + systemEnd);
			}
			if(audioEnd < audioStart) {
				throw new IllegalArgumentException("audioStart=" + audioStart + ", audioEnd=" + audioEnd);
			}
			this.systemStartTime = systemStart;
			this.systemEndTime = systemEnd;
			this.audioStartTime = audioStart;
			this.audioEndTime = audioEnd;
			this.systemAudioTrackStartTime = systemAudioTrackStartTime;
			this.includeDucking = useDucking;
			// Example: a span of 2500 ms to play 5 s of audio gives realTime 2.5 and rate 2.0,
			// i.e. audio runs twice as fast as the wall clock.
			float realTime = (systemEnd - systemStart) / 1000f;
			this.rate = (float)(audioEndTime - audioStartTime) / realTime;
			// Maps wall-clock milliseconds onto seconds of audio: systemStartTime gives
			// audioStartTime and systemEndTime gives audioEndTime.
			millisToAudioFunction = new LinearFunction(systemStartTime, audioStartTime, systemEndTime, audioEndTime);
		}
	

		/**
		 * The order matters: the data is converted to PCM first, then the volume is applied, then
		 * it is skipped to the start, cut to length, and finally stretched.
		 */
		public AudioInputStream filter(VolumeControl volumeControl, AudioInputStream in, Function volumeFunction) 
		throws IOException  {
			/* make sure we have PCM */
			in = new WavPCMAudioInputStreamFilter(in);
			AudioFormat format = in.getFormat();
			int bitsPerSample = format.getSampleSizeInBits();
			// Only 8-bit and 16-bit PCM samples are accepted.
			if (bitsPerSample != 8 && bitsPerSample != 16) {
				throw new IOException("unsupported bitsPerSample = " + bitsPerSample);
			}
			int frameSize = format.getFrameSize();
			float sampleRate = format.getSampleRate();
			in = new VolumeControlledAudio(volumeControl, in, volumeFunction);
			/* jump to start time */
			long skippedBytes = (long)frameSize * (long)(audioStartTime * sampleRate);
			// The count of bytes actually skipped is not checked, so if the stream is short,
			// playback starts from wherever the stream ends up.
			skipFully(in, skippedBytes);
			/* truncate by length */
			double clipDuration = audioEndTime - audioStartTime;
			// The length is also rounded down to whole frames before it is turned into a frame
			// count for the wrapper stream.
			long remainingBytes = (long)frameSize * (long)(clipDuration * sampleRate);
			in = new AudioInputStream(in, format, remainingBytes / frameSize);
			/* stretching */
			if(rate != 1) {
				double duration = (systemEndTime - systemStartTime) / 1000d;
				in = StretchedAudioInputStream.create(in, duration);
			}
			return in;
		}
		
		private static class VolumeControlledAudio extends VolumeAdjustedPCMAudioInputStream {
			Function volumeFunction;
			VolumeControl volumeControl;
			
			public VolumeControlledAudio(VolumeControl volumeControl, AudioInputStream audioIn, Function volumeFunction) {
				super(audioIn);
				// A null control falls back to a new VolumeControl, so getVolume never
				// dereferences null.
				this.volumeControl = (volumeControl == null) ? new VolumeControl() : volumeControl;
				this.volumeFunction = volumeFunction;
			}
			
			/**
			 * The volume function at the given time, scaled by the overall {@link VolumeControl}.
			 */
			protected float getVolume(float time) {
				// The volume curve is evaluated at the given time and scaled by the overall volume
				// level.
				return (float)volumeFunction.evaluate(time) * volumeControl.get();
			}
		}
		
		/**
		Skips bytesToSkip bytes by reading them, tolerating a few zero-length reads.
		* @param in
		* @param bytesToSkip
		* @return	the number of bytes actually skipped
		* @throws IOException
		*/
		protected static long skipFully(InputStream in, long bytesToSkip)
				throws IOException {
			long bytesSkipped = 0, n;
			int zeroes = 0;
			byte[] byteArray = new byte[4096];
			while (bytesSkipped < bytesToSkip) {
				long remainingBytes = bytesToSkip - bytesSkipped;
				// A read is never asked for more than the bytes still left, so the skip never goes
				// past bytesToSkip.
				n = in.read(byteArray, 0, (int) Math.min(byteArray.length, remainingBytes));
				if (n == -1)
					break;
				bytesSkipped += n;
				// More than four zero-length reads in a row end the skip, so a stalled stream
				// cannot spin forever.
				if(n == 0) {
					if(++zeroes > 4) {
						break;
					}
				} else {
					zeroes = 0;
				}
			}
			return bytesSkipped;
		}		
	
		/**
		If this is set, this clock is used instead of the system clock
		in order to determine the playback time of the audio.
		 */
		public void setPlaybackClock(PlaybackClock playbackClock) {
			this.playbackClock = playbackClock;
		}
		
		/**
		 * @return A clock, or null for the system clock.
		 */
		public PlaybackClock getPlaybackClock() {
			return playbackClock;
		}
								
		
		/**
		 * With a playback clock set, its time is returned as-is, without clamping to
		 * audioStartTime..audioEndTime.
		 */
		public float getAudioTime() {
			if(playbackClock != null) {
				return playbackClock.getCurrentTime();
			}
			return getAudioTime(System.currentTimeMillis()); 
		}
	
		/**
		 * Gets a time in the audio clip, 
		 * @param systemTime
		 * @return A value between audioStartTime and audioEndTime, inclusive.
		 */
		public float getAudioTime(long systemTime) {
			// The result is clamped, so times before or after this iteration report its first or
			// last audio time.
			double value = millisToAudioFunction.evaluate(systemTime);
			if(value < audioStartTime) {
				return (float)audioStartTime;
			}
			if(value > audioEndTime) {
				return (float)audioEndTime;
			}
			return (float)value;
		}
		
		/**
		 * @return The fraction of the way from audioStartTime to audioEndTime.
		 */
		public float getProgress() {
			// If audioStartTime equals audioEndTime, the divisor is 0 and the result is NaN or
			// infinite.
			double progress = (getAudioTime() - audioStartTime)
					/ (audioEndTime - audioStartTime);
			return (float) progress;
		}
	
	
		
		/* === RELATION TO WALL CLOCK OR AUDIO POINTS === */
		/**
		 * Blocks until systemEndTime is reached.
		 * @param e	null, or the entry actually playing; if it is stopped
		 * 	after this iteration started, a PrematureStop is thrown.
		 * @throws PrematureStop
		 */
		public void blockUntilFinished(AudioEntry e) throws PrematureStop {
			long time = -1;
			while(true) {
				time = System.currentTimeMillis();
				/* PREMATURE STOP */
				if(e != null) {
					// Only a stop that falls strictly between this iteration's start and now
					// counts; stops from earlier runs are ignored.
					long lastStop = AudioUtilities.stopLastCalledAt(e);
					if(systemStartTime < lastStop && lastStop < time) {
						throw new PrematureStop();
					}
				}
				long remaining = systemEndTime - time;
				// With an entry to watch, the loop wakes every 10 ms to look for a stop; without
				// one, it sleeps the whole remaining time at once.
				long sleep = (e == null) ? remaining : Math.min(10, remaining);
				if(sleep <= 0) {
					return;
				}
				try {
					Thread.sleep(sleep);
				} catch(Exception x) {
					Thread.yield();
				}
			}
		}
		
		public void blockUntilStarts(AudioEntry e) throws PrematureStop {
			blockUntilStarts(new PlaybackCancellable(e));
		}
		public void blockUntilStarts(PlaybackCancellable cancellable) throws PrematureStop {
			long time = -1;
			while(true) {
				time = System.currentTimeMillis();
				/* PREMATURE STOP */
				if(cancellable != null && cancellable.isCancelled()) {
					throw new PrematureStop();
				}
				/* CHECK TIME */
				long remaining = systemStartTime - time;
				// This works the same as in blockUntilFinished, but the stop check is delegated to
				// the cancellable.
				long sleep = (cancellable == null) ? remaining : Math.min(10, remaining);
				if(sleep <= 0) {
					return;
				}
				try {
					/* SLEEP */
					Thread.sleep(sleep);
				} catch(Exception x) {
					Thread.yield();
				}
			}
		}		
		public void addPlaybackListener(PlaybackIterationListener listener) {
			synchronized(AudioPlaybackPlan.activeIterations) {
				if(playbackListeners == null) {
					playbackListeners = new Vector<>();
				}
				playbackListeners.add(listener);
				// After the add, the size is always at least 1, so the iteration is always
				// registered as active.
				if(playbackListeners.size() > 0) {
					activeIterations.add(this);
				}
			}
		}
		
		public void removePlaybackListener(PlaybackIterationListener listener) {
			synchronized(AudioPlaybackPlan.activeIterations) {
				if(playbackListeners == null) {
					return;
				}
				playbackListeners.remove(listener);
				// The iteration leaves the active set once its last listener is gone, which stops
				// the timer callbacks for it.
				if(playbackListeners.size() == 0) {
					activeIterations.remove(this);
				}
			}
		}

		/**
		 * The starting value is NaN, which is never equal to any value, so the first timer tick
		 * always fires.
		 */
		private float lastProgress = Float.NaN;
		
		/**
		 * This runs on the feedback timer thread while activeIterations is locked; a listener that
		 * throws is logged and the remaining listeners are still called.
		 */
		private void fireChangeListeners() {
			float progress = getProgress();
			/* don't bother if nothing changed */
			if(progress == lastProgress) { 
				return;
			}
			lastProgress = progress;
			// This recovers the clamped audio time from progress. For example, progress 0.5 over
			// 10 s to 14 s gives 12 s.
			float audioTime = (float)(progress * (audioEndTime - audioStartTime) 
					+ audioStartTime);
			float audioTrackTime = (float) getAudioTrackTime(audioTime);
			for(int index = 0; index < playbackListeners.size(); index++) {
				try {
					playbackListeners.get(index).playbackUpdate(
							PlaybackIteration.this, audioTime, audioTrackTime);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	
		@Override
		public String toString() {
			return "PlaybackIteration[ audioStartTime=" + audioStartTime
					+ " audioEndTime=" + audioEndTime
					+ " systemStartTime=" + systemStartTime
					+ " systemEndTime=" + systemEndTime
					+ " includeDucking=" + includeDucking 
					+ " systemAudioTrackStartTime=" + systemAudioTrackStartTime 
					+ "]";
		}
		/**
		 * Converts a time in the entry into seconds on the whole track. For example, audio 10 s to
		 * 14 s over system 5000 to 9000 ms, with the track starting at 2000: entry time 12 maps to
		 * 7000 ms, which is 5.0 s.
		 */
		public double getAudioTrackTime(double audioEntryTime) {
			double audioDuration = audioEndTime - audioStartTime;
			double relativeTime = (audioEntryTime - audioStartTime) 
				/ audioDuration;
			long durationMillis = systemEndTime - systemStartTime;
			long timeMillis = (long)(systemStartTime + relativeTime * durationMillis);
			long elapsed = timeMillis - systemAudioTrackStartTime;
			return elapsed / 1000.0;
		}
	}

	
	PlaybackIteration[] iterations;
		
	/* === CONSTRUCTORS === */
	
	/**
	 * An AudioPlaybackPlan that plays the given section of the audio file once, 
	 * not looping.
	 * @param clipStart
	 * @param clipEnd
	 */
	public static AudioPlaybackPlan getSinglePlayback(double clipStart, double clipEnd) {
		return getSinglePlayback(clipStart, clipEnd, 1f);
	}
	/**
	 * An AudioPlaybackPlan that plays the given section of the audio file once, 
	 * at the given rate, not looping.
	 * @param clipStart
	 * @param clipEnd
	 * @param rate
	 */
	public static AudioPlaybackPlan getSinglePlayback(double clipStart, double clipEnd, float rate) {
		// Wall-clock duration is the clip length divided by the rate. For example, a 4 s clip at
		// rate 2 ends 2000 ms after now.
		long now = System.currentTimeMillis();
		PlaybackIteration iter = new PlaybackIteration(
			now, 
			clipStart,
			now + (int)(1000 * (clipEnd - clipStart) / rate),
			clipEnd,
			(long)(now - 1000 * clipStart),
			false);
		AudioPlaybackPlan plan = new AudioPlaybackPlan();
		plan.iterations = new PlaybackIteration[] { iter };
		return plan;
	}
		
	/**
	 * An approximate infinite loop (1000 iterations).
	 * @param entry
	 */
	public static AudioPlaybackPlan getLoopingPlan(AudioEntry entry) {
		List<PlaybackIteration> list = new Vector<>();
		double clipStart = entry.getClipStartTime();
		double clipEnd = entry.getClipStopTime();
		long systemStart = System.currentTimeMillis();
		double duration = clipEnd - clipStart;
		// Every iteration replays the same clip back to back, giving 1000 consecutive spans that
		// each last duration seconds.
		for(int index = 0; index < 1000; index++) {
			list.add(new PlaybackIteration(
					systemStart + (int)(1000 * (duration * index)),
					clipStart,
					systemStart + (int)(1000 * (duration * (index + 1))),
					clipEnd,
					(long)(systemStart - 1000 * entry.getStartTime()),
					false
				));
		}
		AudioPlaybackPlan plan = new AudioPlaybackPlan();
		plan.iterations = list.toArray(new PlaybackIteration[0]);
		return plan;
	}
	
	private AudioPlaybackPlan() {
	}

	
	/**
	 * Plays for the duration of the audio entry, starting now.
	 * @param e
	 * @param includeDucking
	 */
	public AudioPlaybackPlan(AudioEntry e, boolean includeDucking) {
		this(e, System.currentTimeMillis(), includeDucking);
	}
	/**
	 * Plays for the duration of the audio entry, looping the clip if the entry is looping.
	 */
	public AudioPlaybackPlan(AudioEntry e, long systemStartTime, boolean includeDucking) {
		double playbackDuration = e.getDuration();
		List<PlaybackIteration> list = new Vector();
		double clipStart = e.getClipStartTime(), clipEnd = e.getClipStopTime();
		/* see {@link PlaybackIteration#systemAudioTrackStartTime} */
		long audioTrackStartTime = (long)(systemStartTime - 1000 * e.getStartTime()); 
		
		if(!e.isLooping()) {
			long systemEndTime = (long) (systemStartTime + playbackDuration * 1000);
			// The span is kept at least 1 ms long, so the constructor never sees a zero-length
			// span.
			systemEndTime = Math.max(systemEndTime, systemStartTime + 1);
			list.add(new PlaybackIteration(systemStartTime, clipStart, systemEndTime, clipEnd, audioTrackStartTime, includeDucking));
		} else {
			double clipDuration = clipEnd - clipStart;
			// The loop relies on clipDuration being greater than 0; a zero-length clip would never
			// advance currentTime.
			for(double currentTime = 0, iterationEnd; currentTime < playbackDuration; currentTime = iterationEnd) {
				double iterationStart = currentTime;
				iterationEnd = iterationStart + clipDuration;
				// The last loop pass is cut short so that the total playback length matches the
				// entry's duration exactly.
				if (iterationEnd > playbackDuration) {
					double partialDuration = playbackDuration - iterationStart;
					long iterationStartMillis = systemStartTime + (long)(1000*iterationStart);
					long iterationEndMillis = systemStartTime + (long)(1000 * (iterationStart + partialDuration));
					list.add(new PlaybackIteration(iterationStartMillis, clipStart,
							iterationEndMillis, clipStart + partialDuration, audioTrackStartTime, includeDucking));
				} else {
					long iterationStartMillis = systemStartTime + (long)(1000*iterationStart);
					long iterationEndMillis = systemStartTime + (long)(1000*iterationEnd);
					list.add(new PlaybackIteration(iterationStartMillis, clipStart,
							iterationEndMillis, clipStart + clipDuration, audioTrackStartTime, includeDucking));
				}
		    }
		}
		iterations = list.toArray(new PlaybackIteration[list.size()]);
	}


	/* === ACTUAL EXECUTION === */
	
	/**
	Blocks while each iteration is played.
	@return the first unsuccessful playback result, or SUCCESSFUL.
	 */
	public AudioToolkit.Playback execute(AudioEntry audioEntry, AudioToolkit toolkit, PlaybackIterationListener playbackListener) {
		/* make sure it stops with us */
		boolean wasQueued = toolkit.isQueued(audioEntry);
		if(!wasQueued) {
			toolkit.queueClip(audioEntry);
		}
		try{
			for(PlaybackIteration i : iterations) {
				if(playbackListener != null) {
					i.addPlaybackListener(playbackListener);
				}
				try {
					// Each toolkit.play call is expected to block until its iteration ends; the
					// first result other than SUCCESSFUL ends the whole plan.
					AudioToolkit.Playback playback = toolkit.play(audioEntry, i);
					if(playback == AudioToolkit.GoodPlayback.SUCCESSFUL) {
						continue;
					}
					return playback;
				} finally {
					if(playbackListener != null) {
						i.removePlaybackListener(playbackListener);
					}
				}
			}  // End for loop
		} finally {
			if(!wasQueued) {
				toolkit.removeFromQueue(audioEntry);
			}
		}
		return AudioToolkit.GoodPlayback.SUCCESSFUL;
	}
	
	public PlaybackIteration[] getIterations() {
		return iterations;
	}

	/* === GUI SUPPORT === */
	
	public interface PlaybackIterationListener {
		/**
		 * Called when partial progress is made.
		 * 
			 * entryTime	The number of seconds into the <b>Audio Entry</b>.
				* This will always be between audioStartTime and 
				* audioEndTime of the iteration.
			 * trackTime	The number of seconds into the <b>Audio Track</b>.
		 */
		public void playbackUpdate(PlaybackIteration it, double entryTime, double trackTime);
	}
	
	/**
	 * Supplies the current playback time in place of the system clock.
	 */
	public interface PlaybackClock {
		/**
		 * The time in the audio clip.
		 * @return	The number of seconds into the audio clip.
		 */
		public float getCurrentTime();
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("AudioPlaybackPlan[");
		for(PlaybackIteration i : iterations) {
			sb.append(" " + i);
		}
		sb.append(" ]");
		return sb.toString();
	}


	
}
