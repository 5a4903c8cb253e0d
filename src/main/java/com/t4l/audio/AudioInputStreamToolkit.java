/*
 * Streams sampled audio files to a SourceDataLine and supplies the conversions and duration
 * lookups that subclassing toolkits share. The public static playAudioStream walks a plan's
 * iterations. For each one it builds a volume function, either the clip volume alone or that
 * volume combined with a shifted ducking curve, and hands a freshly opened stream to the private
 * playAudioStream. That method converts to PCM, filters through the iteration, waits for the
 * start, skips time already missed, and copies bytes to the line until end of stream or
 * cancellation. Subclasses provide getAudioInputStream, which play and the duration calculation
 * call, while durations are cached in a shared static map that is refreshed when a file's length
 * or modification time changes.
 */
package com.t4l.audio;

import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.math.Function;
import com.t4l.math.MinFunction;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Map;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import javazoom.spi.mpeg.sampled.file.MpegEncoding;

/**
 * Base toolkit for audio that is played through an AudioInputStream.
 */
public abstract class AudioInputStreamToolkit extends AudioToolkit {

	/**
	 * Wraps a function so it is sampled shifted along x: evaluate(x) returns f(x - dx), so with dx
	 * = 1.5, evaluate(4) returns f(2.5).
	 */
	static class TranslatedFunction implements Function{
		Function f;
		double dx;
		TranslatedFunction(Function f, double displacement){
			this.f = f;
			dx = displacement;
		}

		public double evaluate(double x){
			return f.evaluate(x - dx);
		}
	}	

	public AudioInputStreamToolkit() {
		super();
	}

	public AudioInputStreamToolkit(String[] fileSuffixes){
		super(fileSuffixes);			
	}

	/**
	 * @return the playback status.
	 */
	@Override
	public Playback play(AudioEntry audioEntry, AudioPlaybackPlan.PlaybackIteration layout){
		// Uses the subclass's stream factory; a null result means the file cannot be read and maps
		// to UNSUPPORTED before any line is opened.
		AudioInputStream is = getAudioInputStream(audioEntry.getFile(), false);
		if (is == null) return BadPlayback.UNSUPPORTED;
		Function volume = audioEntry.getVolumeFunction();
		PlaybackCancellable cancellable = new PlaybackCancellable(audioEntry);		
		return playAudioStream(layout, volume, is, cancellable, audioEntry.createVolumeControl());
	}

	/**
	 * Plays each iteration of the given plan in turn, applying ducking
	 * where the iteration asks for it.
	 *
	 * @return the first status that is not SUCCESSFUL, or SUCCESSFUL.
	 */
	public static Playback playAudioStream(AudioEntry audio, AudioPlaybackPlan plan, AudioPlaybackPlan.PlaybackIterationListener listener){
		// One cancellation object is shared by every iteration, so a cancel during one iteration
		// also ends the loop through the status check below.
		AudioPlaybackPlan.PlaybackIteration[] parts = plan.getIterations();
		Function clipVolumeFunction = audio.getVolumeFunction();
		PlaybackCancellable cancel = new PlaybackCancellable(audio);
		for (AudioPlaybackPlan.PlaybackIteration iteration: parts){
			Function volumeFunction = clipVolumeFunction;
			// Ducking applies only when both the iteration and the entry ask for it; otherwise the
			// clip's own volume function is used unchanged.
			if (iteration.includeDucking && audio.isDucking()){
				VisualTreeAnimation anim = (VisualTreeAnimation) audio.getDocument().getRoot();
				Function duck = Ducking.getDuckingVolumeFunction(anim.getNonDuckingAudioEntryNumberLine());
				// in order to sample the ducking at the correct time, apply a translation of the function.
				double displacement = -iteration.audioStartTime + iteration.getAudioTrackTime(iteration.audioStartTime);
				// Translating by -displacement makes evaluate(x) read duck(x + displacement); for
				// example displacement 2 means evaluate(3) reads duck(5).
				Function rightJustifiedDuck = new TranslatedFunction(duck, -displacement);
				volumeFunction = new MinFunction(volumeFunction, rightJustifiedDuck);
			}
			// A new stream is opened for each iteration because the private playAudioStream closes
			// the stream it is given in its finally block.
			AudioInputStream is = AudioUtilities.getAudioInputStream(audio.getFile(), false);
			if (is == null) return BadPlayback.UNSUPPORTED;
			// The listener is attached only while this iteration plays; the finally below detaches
			// it even on early return or exception.
			if (listener != null) iteration.addPlaybackListener(listener);
			try{
				Playback status = playAudioStream(iteration, volumeFunction, is, cancel, audio.createVolumeControl());
				// Any status other than SUCCESSFUL, including PREMATURE_STOP, stops the remaining
				// iterations and is returned as is.
				if (!GoodPlayback.SUCCESSFUL.equals(status))
					return status;
			}finally{
				if (listener != null) iteration.removePlaybackListener(listener);
			}
		}
		return GoodPlayback.SUCCESSFUL;
	}

	/**
	 * 
	 * @param layout
	 * @param volumeFunction
	 * @param sourceFileStream
	 * 
	 * @return the playback status.
	 */
	private static Playback playAudioStream(AudioPlaybackPlan.PlaybackIteration layout,
			Function volumeFunction, AudioInputStream sourceFileStream, PlaybackCancellable cancellable,
			VolumeControl volumeControl){

		// Keeps the caller's original stream, because sourceFileStream is reassigned to the
		// PCM-converted stream below; the outer finally closes both.
		AudioInputStream fileStream = sourceFileStream;
		SourceDataLine dataLine = null;
		try{
			// Returning here still runs the outer finally, where dataLine is null and closeQuietly
			// ignores a null stream.
			if (sourceFileStream == null){
				System.err.println("null AudioInputStream provided");
				return BadPlayback.UNSUPPORTED;
			}
			int markerCount = 1;
			long t0 = System.currentTimeMillis();
			if (Debugger.Mask.LOG_AUDIO_PLAYBACK.isActive())
				System.out.println("AudioInputStreamToolkit.playAudioStream()\n\t" + layout + "\n\tmethodStartTime=" + t0);		
			AudioInputStream audioInputStream;
			// With no layout the stream is played as given, without PCM conversion, filtering,
			// start wait or skipping.
			if (layout == null){
				audioInputStream = sourceFileStream;
			}else{
				// Conversion comes first so the layout's filter receives PCM samples.
				sourceFileStream = convertToPCM(sourceFileStream);
				// filter:
				audioInputStream = layout.filter(volumeControl, sourceFileStream, volumeFunction);
			}
			if (Debugger.Mask.LOG_AUDIO_PLAYBACK.isActive())
				System.out.println("AudioInputStreamToolkit.playAudioStream() marker "+(markerCount++)+" = "+System.currentTimeMillis());

			AudioFormat audioFormat = audioInputStream.getFormat();
			if (Debugger.Mask.LOG_AUDIO_PLAYBACK.isActive()){
				System.out.println("Play input audio format="+audioFormat);
			}
			DataLine.Info info = new DataLine.Info(SourceDataLine.class, audioFormat);
			// The line format comes from the filtered stream, so this check covers whatever format
			// the filter produced.
			if (!AudioSystem.isLineSupported(info)){
				System.err.println("info: "+info);
				System.err.println("AudioToolkit.playAudioStream does not handle this type of audio on this system.");
				return BadPlayback.UNSUPPORTED;
			}

			if (Debugger.Mask.LOG_AUDIO_PLAYBACK.isActive())
				System.out.println("AudioInputStreamToolkit.playAudioStream() marker "+(markerCount++)+" = "+System.currentTimeMillis());
			// Obtain and open the line.
			dataLine = (SourceDataLine) AudioSystem.getLine(info);
			dataLine.open(audioFormat);
			if (Debugger.Mask.LOG_AUDIO_PLAYBACK.isActive())
				System.out.println("AudioInputStreamToolkit.playAudioStream() marker "+(markerCount++)+" = "+System.currentTimeMillis());
			if (layout != null){
				// The line is already open at this point, so opening it adds nothing to the delay
				// after the start is reached.
				layout.blockUntilStarts(cancellable);
				if (Debugger.Mask.LOG_AUDIO_PLAYBACK.isActive())
					System.out.println("AudioInputStreamToolkit.playAudioStream() marker "+(markerCount++)+" = "+System.currentTimeMillis());
				// If the start was reached late, the late milliseconds are skipped in the stream;
				// a zero or negative value skips nothing.
				long missedTime = System.currentTimeMillis() - layout.systemStartTime;
				if (Debugger.Mask.LOG_AUDIO_PLAYBACK.isActive())
					System.out.println("AudioInputStreamToolkit.playAudioStream() skipping "+missedTime+" ms");
				if (missedTime > 0){
					// For example 500 ms late at 44100 frames/s with 4-byte frames gives 500 *
					// 44100 * 4 / 1000 = 88200 bytes skipped.
					long bytesToSkip = (long) (missedTime * audioFormat.getSampleRate() *  // ms * frames/sec
							audioFormat.getFrameSize() // * bytes/frame
							/ 1000.0F); // ms per sec
					AudioPlaybackPlan.PlaybackIteration.skipFully(audioInputStream, bytesToSkip);
				}			
			}
			if (Debugger.Mask.LOG_AUDIO_PLAYBACK.isActive())
				System.out.println("AudioInputStreamToolkit.playAudioStream() marker "+(markerCount++)+" = "+System.currentTimeMillis());
			dataLine.start();
			if (Debugger.Mask.LOG_AUDIO_PLAYBACK.isActive())
				System.out.println("AudioInputStreamToolkit.playAudioStream() marker "+(markerCount++)+" = "+System.currentTimeMillis());
			// Continuously read a chunk from the AudioInputStream and write
			// it to the SourceDataLine.
			try{
				// The buffer holds one second of audio: 44100 frames/s with 4-byte frames gives
				// 176400 bytes.
				int bufferSize = ((int) audioFormat.getSampleRate()) *  // frames/sec
				audioFormat.getFrameSize(); // bytes/frame
				byte buffer[] = new byte[bufferSize];
				if (Debugger.Mask.LOG_AUDIO_PLAYBACK.isActive())
					System.out.println("AudioInputStreamToolkit.playAudioStream() marker "+(markerCount++)+" = "+System.currentTimeMillis());
				try{
					boolean writeMarkerLogged = false;
					int count = 0;
					// read returns -1 at end of stream, which ends the loop, while a count of 0
					// just loops again; cancellation is checked before every read.
					while (count >= 0){
						if (cancellable != null && cancellable.isCancelled()){
							return GoodPlayback.PREMATURE_STOP;
						}
						count = audioInputStream.read(buffer, 0, buffer.length);
						if (count >= 0){
							int written = 0;
							while (written < count){
								if (cancellable != null && cancellable.isCancelled()){
									return GoodPlayback.PREMATURE_STOP;
								}
								// Writing at most 1024 bytes per call means cancellation is
								// checked between small chunks rather than once per one-second
								// buffer; write may accept fewer bytes, so written advances by the
								// returned count.
								written += dataLine.write(buffer, written, Math.min(count - written, 1024));
								if (Debugger.Mask.LOG_AUDIO_PLAYBACK.isActive() && !writeMarkerLogged){
									writeMarkerLogged = true;
									System.out.println("AudioInputStreamToolkit.playAudioStream() wrote data at "+System.currentTimeMillis());
								}
							}
						}
					}
				}catch (IOException e){
					// An IOException mid-stream is printed and control falls through to draining,
					// so the method still returns SUCCESSFUL.
					e.printStackTrace();
				}
				// Wait until all data is played, then close the line.
				if (Debugger.Mask.LOG_AUDIO_PLAYBACK.isActive())
					System.out.println("Play.playAudioStream draining line.");
				// drain blocks until queued data has played; a cancel return skips it, so the
				// close that follows discards whatever remains.
				dataLine.drain();
			}finally{
				if (Debugger.Mask.LOG_AUDIO_PLAYBACK.isActive())
					System.out.println("Play.playAudioStream closing line.");
				dataLine.close();
			}
			return GoodPlayback.SUCCESSFUL;
		}catch (AudioPlaybackPlan.PrematureStop ps){
			return GoodPlayback.PREMATURE_STOP;
		}catch(Exception e){
			ErrorManager.println(e);
			return BadPlayback.ERROR;
		}finally{
			// The inner finally may already have closed the line; closing here also covers exits
			// before the inner try, such as an exception from open.
			if (dataLine != null)
				dataLine.close();
			closeQuietly(sourceFileStream);
			closeQuietly(fileStream);
		}
	}

	/**
	 * Ignores null and IOException so that cleanup in finally blocks cannot replace the caller's
	 * return value with an exception.
	 */
	private static void closeQuietly(AudioInputStream stream){
		if (stream == null) return;
		try{
			stream.close();
		}catch (IOException e){
		}
	}

	@Override
	public boolean queueClip(AudioEntry audio) {
		// Nothing is actually queued; the result only reports whether this toolkit supports the
		// entry's file.
		if (isSupported(audio.getFile())) return true;
		return false;
	}

	@Override
	public void removeFromQueue(AudioEntry audio) {
		//not implemented for this system
	}

	/**
	 * converts a given stream to PCM, if it isn't already PCM
	 * @param pcm
	 * @return
	 */
	public static AudioInputStream convertToPCM(AudioInputStream pcm){
		// A stream that is already signed or unsigned PCM is returned as is, so calling this on
		// converted output is harmless.
		AudioFormat audioFormat = pcm.getFormat();
		//see if it's already pcm:
		AudioFormat.Encoding encoding = audioFormat.getEncoding();
		if (AudioFormat.Encoding.PCM_SIGNED.equals(encoding) ||
				AudioFormat.Encoding.PCM_UNSIGNED.equals(encoding)){
			return pcm;
		}			
		// Rounds the sample rate to the nearest integer, e.g. 22050.4 becomes 22050 and 44099.6
		// becomes 44100.
		int rate = (int)(audioFormat.getSampleRate() + 0.5);
		int sampleSizeInBits = audioFormat.getSampleSizeInBits();
		boolean bigEndian = audioFormat.isBigEndian();
		boolean signed;
		// 16-bit sources become signed and 8-bit ones unsigned PCM, keeping their byte order; the
		// MPEG test is reached only when the size is neither, and those streams become 16-bit
		// signed little-endian.
		if (sampleSizeInBits == 16)
			signed = true;
		else if (sampleSizeInBits == 8)
			signed = false;
		else if (
				encoding.equals(MpegEncoding.MPEG1L1) ||
				encoding.equals(MpegEncoding.MPEG1L2) ||
				encoding.equals(MpegEncoding.MPEG1L3) ||
				encoding.equals(MpegEncoding.MPEG2DOT5L1) ||
				encoding.equals(MpegEncoding.MPEG2DOT5L2) ||
				encoding.equals(MpegEncoding.MPEG2DOT5L3) ||
				encoding.equals(MpegEncoding.MPEG2L1) ||
				encoding.equals(MpegEncoding.MPEG2L2) ||
				encoding.equals(MpegEncoding.MPEG2L3) ){
			signed = true;
			sampleSizeInBits = 16;
			bigEndian = false;
		}else{
			System.err.println("warning: unrecognized audio format\n" + audioFormat);
			// fall back to 16-bit signed PCM
			signed = true;
			sampleSizeInBits = 16;				
		}
		AudioFormat pcmAudioFormat = new AudioFormat(
				rate,
				sampleSizeInBits,
				audioFormat.getChannels(),
				signed,
				bigEndian);			
		// AudioSystem throws IllegalArgumentException when no installed converter supports this
		// target format.
		return AudioSystem.getAudioInputStream(pcmAudioFormat, pcm);			
	}

	/**
	 * Opens an AudioInputStream for the given file, or returns null if the
	 * file cannot be read by this toolkit.
	 */
	public abstract AudioInputStream getAudioInputStream(File file, boolean ffmpeg);

	/**
	 * Converts the given audio file to a temporary PCM wave file.
	 * 
	 * @param file
	 * @return the new file, or null if the file could not be read.
	 * @throws IOException
	 */
	public static File convertToWAV(File file) throws IOException{
		AudioInputStream in = AudioUtilities.getAudioInputStream(file, true);
		File newFile = FileManager.createTempFile(-1, null, "converted", "wav", true);
		try{
			// convertToPCM is applied only to a non-null stream; a null stream makes the method
			// return null at the next check.
			if (in != null)
				in = convertToPCM(in);
			if (in == null) return null;
			// Streams in formats a wave file cannot hold are wrapped in
			// WavPCMAudioInputStreamFilter before writing.
			if (!WavPCMAudioInputStreamFilter.isWavCompatible(in.getFormat())){
				in = new WavPCMAudioInputStreamFilter(in);
			}
			WavFileWriter writer = new WavFileWriter(newFile);
			try{
				AudioFormat format = in.getFormat();
				WavFormatChunk format2 = new WavFormatChunk(1,
						format.getChannels(),
						(long) format.getSampleRate(),
						format.getSampleSizeInBits());
				// The format chunk is written before any samples; the loop then copies 4096-byte
				// reads until read returns -1.
				writer.writeFormat(format2);
				byte[] b = new byte[4096];

				int c = in.read(b);
				while (c != -1){
					writer.writeSample(b, 0, c);
					c = in.read(b);
				}
			}finally{
				// The writer is closed even if reading fails, and the stream is closed by the
				// outer finally.
				writer.close();
			}
		}finally{
			if (in != null)
				in.close();
		}
		return newFile;
	}

	@Override
	public void shutdown() {
		// do nothing for this toolkit
	}

	@Override
	public void clearQueue() {
		// not implemented
	}

	@Override
	public boolean isQueued(AudioEntry audio) {
		return false;
	}

	@Override
	public Type getDataType(AudioEntry audio) {
		return Type.SOUND;
	}

	@Override
	public boolean stop(AudioEntry audio) throws Exception {
		return false;
	}


	/**
	 * Pairs a computed duration with the file length and modification time seen when it was
	 * computed, so later calls can tell whether the file changed.
	 */
	static class NaturalDurationValue{

		final long lastModified;
		final long fileLength;
		final double naturalDurationValue;

		NaturalDurationValue(File f, double naturalDuration){
			naturalDurationValue = naturalDuration;
			lastModified = f.lastModified();
			fileLength = f.length();
		}

		/**
		 * Stale when the length differs or the file was modified after the recorded time; an
		 * earlier modification time alone still counts as valid.
		 */
		boolean isInvalid(File file){
			if (file.length() != fileLength) return true;
			if (file.lastModified() > lastModified) return true;
			return false;
		}

	}
	/**
	 * Shared by all toolkit instances and keyed by File; Hashtable synchronizes each single get
	 * and put.
	 */
	private static Map<File, NaturalDurationValue> cachedDurations = new Hashtable<File, NaturalDurationValue>();

	/**
	 * Determines the overall duration of the audio file.
	 * The value of this calculation is cached so repeated calls can be executed quickly.
	 *
	 * @param audio
	 * @return the duration of the given audio file.
	 */
	@Override
	public double getNaturalDuration(AudioEntry audio)
	throws Exception{
		File file = audio.getFile();
		NaturalDurationValue value = cachedDurations.get(file);
		// A miss or a stale entry recomputes the duration and replaces the entry; if calculation
		// throws, the old entry stays in place.
		if (value == null || value.isInvalid(file)){
			double duration = calculateNaturalDuration(file);
			value = new NaturalDurationValue(file, duration);
			cachedDurations.put(file, value);
		}
		return value.naturalDurationValue;
	}

	private double calculateNaturalDuration(File file) 
	throws InvalidMidiDataException, IOException, UnsupportedAudioFileException {
		String suffix = MiscIO.getSuffix(file);
		if (suffix == null) suffix = "";
		// Suffixes match case-insensitively and a file without one takes the sampled branch; for
		// example 3500000 microseconds gives 3.5 seconds.
		if (suffix.equalsIgnoreCase("mid") ||
				suffix.equalsIgnoreCase("midi")){
			Sequence sequence;
			sequence = MidiSystem.getSequence(file);
			long mslength = sequence.getMicrosecondLength();
			// MIDI length is in microseconds; dividing by 1,000,000 gives seconds, matching the
			// sampled branch.
			return mslength / 1000000.0; // microseconds per sec
		}else{
			// Sampled files come from the subclass factory with the ffmpeg flag set, unlike play;
			// the finally closes only this original stream.
			AudioInputStream in = getAudioInputStream(file, true);
			try{
				AudioInputStream pcm = convertToPCM(in);
				double time = pcm.getFrameLength();
				AudioFormat format = pcm.getFormat();
				// A negative frame length marks an unknown length; a known one divides by frame
				// rate, e.g. 441000 frames at 44100 frames/s gives 10 s.
				if (time < 0){
					// some streams do not indicate the length.  go through the whole thing to find the length...
					long lengthInBytes = skipAllBytes(pcm);
					// For 16-bit stereo the frame is 4 bytes, so 1764000 bytes at 44100 Hz gives
					// 1764000 / 44100 / 4 = 10 s.
					int frameSizeInBytes = (format.getSampleSizeInBits() / 8) * format.getChannels();
					time = (((double) lengthInBytes)/format.getSampleRate()) / frameSizeInBytes;
				}else{
					time /= format.getFrameRate();
				}
				return time;
			}finally{
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Reads the stream to its end and returns the total byte count; the stream is left exhausted
	 * and is not closed here.
	 */
	private static long skipAllBytes(InputStream input)
	throws IOException{
		byte[] b = new byte[4096];
		long sum = 0;
		long c = input.read(b);
		int bytesReadCount = 0;
		while (c != -1){
			sum += c;
			c = input.read(b);
			// stop after 4 consecutive reads that return no data
			if (c == 0){
				if (++bytesReadCount == 4)
					c = -1;
			}else
				bytesReadCount = 0;
		}
		return sum;
	}

	@Override
	public AudioEntry record(Component component)
	throws UnsupportedOperationException, UnsupportedEncodingException {
		return null;
	}

}
