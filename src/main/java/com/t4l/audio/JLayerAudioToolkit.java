package com.t4l.audio;

import com.t4l.error.ErrorManager;

import java.awt.Component;
import java.io.File;
import java.util.Hashtable;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * The toolkit of last resort, for what the other toolkits can't read, such as MP3: it plays
 * through JLayer's BasicPlayer (SimpleJLayerAudioPlayer) and reads the duration from the
 * file format that the MP3 service provider reports.
 */
public class JLayerAudioToolkit extends BasicAudioToolkit {

	/** The players now playing, by file, so that stop can reach them. */
	private final Hashtable<File, SimpleJLayerAudioPlayer> playingTable = new Hashtable<File, SimpleJLayerAudioPlayer>();

	public JLayerAudioToolkit() {
		super(new String[] { "mp3" });
	}

	public void shutdown() {
	}

	/**
	 * The provider's "duration" property is in microseconds; -1 when the file is not one of
	 * this toolkit's or its format gives no duration.
	 */
	public double getNaturalDuration(AudioEntry audio) throws Exception {
		if (!isSupported(audio.getFile()))
			return -1;
		AudioFileFormat format = AudioSystem.getAudioFileFormat(audio.getFile());
		Object micros = format.properties().get("duration");
		// Example: 185000000 microseconds gives 185.0 seconds; a missing or non-Long value gives
		// -1.
		return (micros instanceof Long) ? ((Long) micros).longValue() / 1000000.0 : -1;
	}

	public Type getDataType(AudioEntry audio) {
		return isSupported(audio.getFile()) ? Type.SOUND : null;
	}

	protected Playback doPlay(AudioEntry audio, final AudioPlaybackPlan.PlaybackIteration iteration)
			throws Exception {
		final SimpleJLayerAudioPlayer player;
		try {
			player = new SimpleJLayerAudioPlayer(audio.getFile());
		} catch (IllegalArgumentException e) {
			// The player could not open the file or a sound line for it, which the stream
			// toolkits also report as unsupported.
			throw new UnsupportedOperationException(e.getMessage());
		}
		BasicPlaybackIterationListener volumeAdjuster = new BasicPlaybackIterationListener(audio, iteration.includeDucking) {
			public void playbackUpdate(AudioPlaybackPlan.PlaybackIteration i, double audioTime, double audioTrackTime) {
				float volume = (float) volumeFunction.evaluate(audioTime);
				if (duckingFunction != null)
					volume *= duckingFunction.evaluate(audioTrackTime);
				// The volume curve is taken at audio time, the ducking curve at track time, and
				// the two multiplied.
				player.setVolume(volume);
			}
		};
		try {
			// Nothing is registered yet, so a stop before the start only needs the player
			// disposed.
			iteration.blockUntilStarts(audio);
		} catch (AudioPlaybackPlan.PrematureStop stop) {
			player.dispose();
			return GoodPlayback.PREMATURE_STOP;
		}
		// Keyed by file: while two plays of one file overlap, stop reaches only the later player.
		playingTable.put(audio.getFile(), player);
		iteration.addPlaybackListener(volumeAdjuster);
		// play runs on its own thread while this one waits for the plan; its errors are printed,
		// never thrown to the caller.
		new Thread("Playing \"" + audio.getFile().getName() + "\"") {
			public void run() {
				try {
					// The second value is the length played, not the end time.
					player.play((float) iteration.audioStartTime,
							(float) (iteration.audioEndTime - iteration.audioStartTime), iteration.rate);
				} catch (Exception e) {
					ErrorManager.println(e);
				}
			}
		}.start();
		try {
			iteration.blockUntilFinished(audio);
			return GoodPlayback.SUCCESSFUL;
		} catch (AudioPlaybackPlan.PrematureStop stop) {
			return GoodPlayback.PREMATURE_STOP;
		} finally {
			// Runs on every outcome, so the listener, the table entry and the player never outlive
			// the play.
			iteration.removePlaybackListener(volumeAdjuster);
			playingTable.remove(audio.getFile());
			player.dispose();
		}
	}

	public boolean stop(AudioEntry audio) throws Exception {
		// A null entry, or one not playing now, gives false.
		SimpleJLayerAudioPlayer player = (audio == null) ? null : playingTable.get(audio.getFile());
		if (player == null)
			return false;
		player.stop();
		return true;
	}

	public AudioEntry record(Component host) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	/** Each play opens its own player, so no clip is held ready. */
	public boolean queueClip(AudioEntry audio) {
		return false;
	}

	public void removeFromQueue(AudioEntry audio) {
	}

	public boolean isQueued(AudioEntry audio) {
		return false;
	}

	public void clearQueue() {
	}
}
