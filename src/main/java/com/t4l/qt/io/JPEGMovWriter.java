package com.t4l.qt.io;

import com.t4l.audio.WavPCMAudioInputStreamFilter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Writes a QuickTime movie (.mov) in pure Java: a video track of JPEG frames ("Photo - JPEG"), and
 * any number of uncompressed sound tracks, each placed at its own start time in the movie.
 * <p>
 * Frames are written to the file as they are added. The sound is read from its streams when the
 * movie is closed, so the streams must stay open until then. The movie's header ("moov" atom) is
 * written last, after the media data ("mdat" atom).
 */
public class JPEGMovWriter {
	/** The time scale of the movie and of its video: 600 units a second. */
	static final int TIME_SCALE = 600;

	private static class AudioTrack {
		final AudioInputStream in;
		final float startTime, endTime;
		AudioFormat format;
		long frameCount;
		final List<Long> chunkOffsets = new ArrayList<Long>();
		final List<Integer> chunkFrames = new ArrayList<Integer>();

		AudioTrack(AudioInputStream in, float startTime, float endTime) {
			this.in = in;
			this.startTime = startTime;
			this.endTime = endTime;
		}
	}

	private final File file;
	private OutputStream out;
	/** The bytes written to the file so far, which is where the next sample starts. */
	private long position = 0;
	private final long mdatStart;

	private int width = -1, height = -1;
	private final List<Long> frameOffsets = new ArrayList<Long>();
	private final List<Integer> frameSizes = new ArrayList<Integer>();
	/** The end time of each frame in TIME_SCALE units; durations are the differences. */
	private final List<Long> frameEnds = new ArrayList<Long>();
	private double videoSeconds = 0;
	private final List<AudioTrack> audioTracks = new ArrayList<AudioTrack>();

	public JPEGMovWriter(File file) throws IOException {
		this.file = file;
		out = new FileOutputStream(file);
		DataOutputStream d = new DataOutputStream(out);
		// "ftyp": a QuickTime movie
		d.writeInt(20);
		d.writeBytes("ftyp");
		d.writeBytes("qt  ");
		d.writeInt(0x200);
		d.writeBytes("qt  ");
		// The "ftyp" atom is 20 bytes: size, type, major brand, version and one compatible brand.
		position = 20;
		// mdatStart points at the size field of "mdat", so the size taken in close() counts the
		// 8-byte header too.
		mdatStart = position;
		// the size of "mdat" is filled in by close()
		d.writeInt(0);
		d.writeBytes("mdat");
		d.flush();
		position += 8;
	}

	/**
	 * Adds a sound track that plays from startTime to endTime (in seconds of the movie), or until the
	 * sound ends if that is sooner. The stream is read when the movie is closed.
	 */
	public void addAudioTrack(AudioInputStream in, float startTime, float endTime) throws IOException {
		if (in == null) {
			throw new NullPointerException("no audio stream");
		}
		if (out == null) {
			throw new IOException("the movie is closed");
		}
		audioTracks.add(new AudioTrack(in, startTime, endTime));
	}

	/**
	 * Adds a frame that shows for the given duration (in seconds), written as a JPEG of the given
	 * quality (0 to 1). Every frame must have the size of the first.
	 */
	public void addFrame(float duration, BufferedImage image, float quality) throws IOException {
		if (out == null) {
			throw new IOException("the movie is closed");
		}
		if (width == -1) {
			width = image.getWidth();
			height = image.getHeight();
		} else if (image.getWidth() != width || image.getHeight() != height) {
			throw new IllegalArgumentException("frame size " + image.getWidth() + "x" + image.getHeight() + " differs from " + width + "x" + height);
		}
		byte[] jpeg = toJPEG(image, quality);
		out.write(jpeg);
		// These are absolute file offsets, taken before position moves on; they go into "stco" as
		// they are.
		frameOffsets.add(position);
		frameSizes.add(jpeg.length);
		position += jpeg.length;
		videoSeconds += duration;
		// Each end is rounded from the running total in seconds, not from each duration, so
		// rounding error does not add up. For example, three frames of 1/7 s end at 86, 171 and
		// 257, giving durations of 86, 85 and 86.
		frameEnds.add(Math.round(videoSeconds * TIME_SCALE));
	}

	private static byte[] toJPEG(BufferedImage image, float quality) throws IOException {
		if (image.getColorModel().hasAlpha()) {
			// JPEG holds no alpha: the frame is flattened onto black, as a movie shows it
			BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			rgb.createGraphics().drawImage(image, 0, 0, null);
			image = rgb;
		}
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
		if (!writers.hasNext()) {
			throw new IOException("no JPEG writer");
		}
		ImageWriter writer = writers.next();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(bytes);
		try {
			writer.setOutput(stream);
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(Math.max(0f, Math.min(1f, quality)));
			writer.write(null, new IIOImage(image, null, null), param);
		} finally {
			stream.close();
			writer.dispose();
		}
		return bytes.toByteArray();
	}

	/**
	 * Writes the sound and the movie header and closes the file.
	 * 
	 * @param writeRemainingAudio
	 *            when false, sound that goes on past the last frame is cut off where the video ends
	 *            (when there is video); when true, all of it is written.
	 */
	public void close(boolean writeRemainingAudio) throws IOException {
		if (out == null) {
			return;
		}
		try {
			// Sound is written only here, so all sound chunks follow the last frame in "mdat".
			for (AudioTrack t : audioTracks) {
				writeAudio(t, writeRemainingAudio);
			}
			// The stream is closed and nulled before the file is reopened for random access. Once
			// it is null, the finally block skips it, a second close() returns at once and
			// addFrame rejects new frames.
			out.close();
			out = null;
			long mdatSize = position - mdatStart;
			// The size field of "mdat" holds 32 bits, unsigned.
			if (mdatSize > 0xffffffffL) {
				throw new IOException("movie data over 4 GB");
			}
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			try {
				raf.seek(mdatStart);
				raf.writeInt((int) mdatSize);
				// position equals the file length here, so "moov" is appended at the end of the
				// file.
				raf.seek(position);
				raf.write(moov());
			} finally {
				raf.close();
			}
		} finally {
			// When something fails, the file is still closed, but without its "moov" atom.
			if (out != null) {
				out.close();
				out = null;
			}
		}
	}

	/** Reads the track's sound as 8-bit unsigned or 16-bit little-endian PCM and writes it in chunks of about a second. */
	private void writeAudio(AudioTrack t, boolean writeRemainingAudio) throws IOException {
		AudioInputStream in = new WavPCMAudioInputStreamFilter(t.in);
		int bits = in.getFormat().getSampleSizeInBits();
		// Only 8-bit and 16-bit sound is kept as it is. Anything else is converted to 16-bit
		// signed little-endian, which "sowt" declares.
		if (bits != 8 && bits != 16) {
			AudioFormat f = in.getFormat();
			in = AudioSystem.getAudioInputStream(new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false), in);
		}
		t.format = in.getFormat();
		int frameSize = t.format.getFrameSize();
		float rate = t.format.getSampleRate();
		float end = t.endTime;
		// The sound is cut at the end of the video only when there is video.
		if (!writeRemainingAudio && !frameOffsets.isEmpty()) {
			end = Math.min(end, (float) videoSeconds);
		}
		// For example, a start of 1.0 s, an end of 3.5 s and 44100 Hz give 110250 frames. A
		// negative span gives 0.
		long maxFrames = (long) Math.max(0, (end - t.startTime) * rate);
		// One second of sound, and at least one frame. For example, 44100 Hz stereo 16-bit makes
		// 44100 * 4 = 176400 bytes.
		byte[] chunk = new byte[Math.max(1, (int) rate) * frameSize];
		while (t.frameCount < maxFrames) {
			int want = (int) Math.min(chunk.length / frameSize, maxFrames - t.frameCount) * frameSize;
			int n = 0;
			// A read may return fewer bytes than asked for, so the loop fills the chunk until it
			// is full or the stream ends.
			while (n < want) {
				int r = in.read(chunk, n, want - n);
				if (r < 0) {
					break;
				}
				n += r;
			}
			// A trailing partial frame is dropped.
			int frames = n / frameSize;
			if (frames > 0) {
				out.write(chunk, 0, frames * frameSize);
				t.chunkOffsets.add(position);
				t.chunkFrames.add(frames);
				position += frames * frameSize;
				t.frameCount += frames;
			}
			// A short read means the stream has ended.
			if (n < want) {
				break;
			}
		}
	}

	private long videoDuration() {
		return frameEnds.isEmpty() ? 0 : frameEnds.get(frameEnds.size() - 1);
	}

	private byte[] moov() throws IOException {
		long duration = videoDuration();
		List<byte[]> traks = new ArrayList<byte[]>();
		int trackID = 1;
		if (!frameOffsets.isEmpty()) {
			// Track IDs start at 1, with video first. mvhd receives the next unused ID.
			traks.add(videoTrak(trackID++));
		}
		for (AudioTrack t : audioTracks) {
			// A track with no sound written is left out of the movie.
			if (t.frameCount > 0) {
				traks.add(audioTrak(t, trackID++));
				// In movie units, a sound track lasts its start time plus its length.
				duration = Math.max(duration, Math.round(t.startTime * TIME_SCALE) + mediaToMovie(t.frameCount, t.format.getSampleRate()));
			}
		}
		Atom moov = new Atom("moov");
		moov.add(mvhd(duration, trackID));
		for (byte[] trak : traks) {
			moov.out.write(trak);
		}
		return moov.toByteArray();
	}

	private static long mediaToMovie(long frames, float rate) {
		// For example, 22050 frames at 44100 Hz give 22050 * 600 / 44100 = 300 units.
		return Math.round(frames * (double) TIME_SCALE / rate);
	}

	private byte[] videoTrak(int trackID) throws IOException {
		long duration = videoDuration();
		Atom stbl = new Atom("stbl");

		Atom stsd = new Atom("stsd");
		stsd.out.writeInt(0);
		stsd.out.writeInt(1);
		Atom jpeg = new Atom("jpeg");
		jpeg.out.write(new byte[6]);
		jpeg.out.writeShort(1); // data reference index
		jpeg.out.writeShort(0); // version
		jpeg.out.writeShort(0); // revision
		jpeg.out.writeBytes("appl");
		jpeg.out.writeInt(0); // temporal quality
		jpeg.out.writeInt(1023); // spatial quality: high
		jpeg.out.writeShort(width);
		jpeg.out.writeShort(height);
		jpeg.out.writeInt(72 << 16); // 72 dpi
		jpeg.out.writeInt(72 << 16);
		jpeg.out.writeInt(0); // data size
		jpeg.out.writeShort(1); // frames per sample
		writePascalString(jpeg.out, "Photo - JPEG", 32);
		jpeg.out.writeShort(24); // depth
		jpeg.out.writeShort(-1); // no color table
		stsd.add(jpeg);
		stbl.add(stsd);

		// time to sample: runs of equal durations
		Atom stts = new Atom("stts");
		// Each run is {count, duration}. For example, durations 60, 60, 60 become one run {3, 60}.
		List<long[]> runs = new ArrayList<long[]>();
		long last = 0;
		for (long end : frameEnds) {
			long d = end - last;
			last = end;
			if (!runs.isEmpty() && runs.get(runs.size() - 1)[1] == d) {
				runs.get(runs.size() - 1)[0]++;
			} else {
				runs.add(new long[] { 1, d });
			}
		}
		stts.out.writeInt(0);
		stts.out.writeInt(runs.size());
		for (long[] run : runs) {
			stts.out.writeInt((int) run[0]);
			stts.out.writeInt((int) run[1]);
		}
		stbl.add(stts);

		// one frame a chunk
		Atom stsc = new Atom("stsc");
		stsc.out.writeInt(0);
		stsc.out.writeInt(1);
		stsc.out.writeInt(1);
		stsc.out.writeInt(1);
		stsc.out.writeInt(1);
		stbl.add(stsc);

		Atom stsz = new Atom("stsz");
		stsz.out.writeInt(0);
		stsz.out.writeInt(0);
		stsz.out.writeInt(frameSizes.size());
		for (int size : frameSizes) {
			stsz.out.writeInt(size);
		}
		stbl.add(stsz);
		stbl.add(stco(frameOffsets));

		Atom vmhd = new Atom("vmhd");
		vmhd.out.writeInt(1); // flags: no lean ahead
		vmhd.out.writeShort(GraphicsModeConstants.DITHER_COPY);
		vmhd.out.write(new byte[6]); // op color
		return trak(trackID, duration, width, height, 0, TIME_SCALE, duration, "vide", "Video Media Handler", vmhd, stbl, null);
	}

	private byte[] audioTrak(AudioTrack t, int trackID) throws IOException {
		AudioFormat f = t.format;
		int rate = Math.round(f.getSampleRate());
		Atom stbl = new Atom("stbl");

		Atom stsd = new Atom("stsd");
		stsd.out.writeInt(0);
		stsd.out.writeInt(1);
		// 8-bit sound is unsigned ("raw ") and 16-bit is signed little-endian ("sowt"), matching
		// what writeAudio produces.
		Atom sound = new Atom(f.getSampleSizeInBits() == 8 ? "raw " : "sowt");
		sound.out.write(new byte[6]);
		sound.out.writeShort(1); // data reference index
		sound.out.writeShort(0); // version
		sound.out.writeShort(0); // revision
		sound.out.writeInt(0); // vendor
		sound.out.writeShort(f.getChannels());
		sound.out.writeShort(f.getSampleSizeInBits());
		sound.out.writeShort(0); // compression id
		sound.out.writeShort(0); // packet size
		// The rate is 16.16 fixed point, so 44100 Hz is written as 44100 << 16.
		sound.out.writeInt(rate << 16);
		stsd.add(sound);
		stbl.add(stsd);

		// each sound frame is one sample of one time unit
		Atom stts = new Atom("stts");
		// The media time scale is the sample rate, so each frame lasts one unit.
		stts.out.writeInt(0);
		stts.out.writeInt(1);
		stts.out.writeInt((int) t.frameCount);
		stts.out.writeInt(1);
		stbl.add(stts);

		Atom stsc = new Atom("stsc");
		List<int[]> runs = new ArrayList<int[]>();
		for (int i = 0; i < t.chunkFrames.size(); i++) {
			int frames = t.chunkFrames.get(i);
			// An entry is added only where the frames per chunk change, with 1-based chunk
			// numbers. For example, chunks of 44100, 44100 and 12000 frames give {1, 44100} and
			// {3, 12000}.
			if (runs.isEmpty() || runs.get(runs.size() - 1)[1] != frames) {
				runs.add(new int[] { i + 1, frames });
			}
		}
		stsc.out.writeInt(0);
		stsc.out.writeInt(runs.size());
		for (int[] run : runs) {
			stsc.out.writeInt(run[0]);
			stsc.out.writeInt(run[1]);
			stsc.out.writeInt(1);
		}
		stbl.add(stsc);

		Atom stsz = new Atom("stsz");
		stsz.out.writeInt(0);
		stsz.out.writeInt(1); // every sample has the size 1 in the old sound layout
		stsz.out.writeInt((int) t.frameCount);
		stbl.add(stsz);
		stbl.add(stco(t.chunkOffsets));

		Atom smhd = new Atom("smhd");
		smhd.out.writeInt(0);
		smhd.out.writeShort(0); // balance
		smhd.out.writeShort(0);

		long start = Math.round(t.startTime * TIME_SCALE);
		long length = mediaToMovie(t.frameCount, f.getSampleRate());
		// the edit list: silence until the start time, then the whole sound
		Atom edts = new Atom("edts");
		Atom elst = new Atom("elst");
		elst.out.writeInt(0);
		// When there is a gap, an empty edit (media time -1) fills it first. Then the whole media
		// plays from time 0 at rate 1.0 in 16.16.
		elst.out.writeInt(start > 0 ? 2 : 1);
		if (start > 0) {
			elst.out.writeInt((int) start);
			elst.out.writeInt(-1);
			elst.out.writeInt(1 << 16);
		}
		elst.out.writeInt((int) length);
		elst.out.writeInt(0);
		elst.out.writeInt(1 << 16);
		edts.add(elst);
		// The track duration is in movie units and includes the gap; the media duration is in
		// frames.
		return trak(trackID, start + length, 0, 0, 0x100, rate, t.frameCount, "soun", "Sound Media Handler", smhd, stbl, edts);
	}

	private static Atom stco(List<Long> offsets) throws IOException {
		Atom stco = new Atom("stco");
		stco.out.writeInt(0);
		stco.out.writeInt(offsets.size());
		for (long offset : offsets) {
			stco.out.writeInt((int) offset);
		}
		return stco;
	}

	private static byte[] trak(int trackID, long duration, int w, int h, int volume, int mediaScale, long mediaDuration, String handler, String handlerName,
			Atom mediaHeader, Atom stbl, Atom edts) throws IOException {
		Atom trak = new Atom("trak");
		Atom tkhd = new Atom("tkhd");
		tkhd.out.writeInt(0xf); // enabled, in movie, in preview, in poster
		tkhd.out.writeInt(0); // created
		tkhd.out.writeInt(0); // modified
		tkhd.out.writeInt(trackID);
		tkhd.out.writeInt(0);
		tkhd.out.writeInt((int) duration);
		tkhd.out.write(new byte[8]);
		tkhd.out.writeShort(0); // layer
		tkhd.out.writeShort(0); // alternate group
		tkhd.out.writeShort(volume);
		tkhd.out.writeShort(0);
		writeIdentityMatrix(tkhd.out);
		// Width and height are 16.16 fixed point; they are 0 for sound.
		tkhd.out.writeInt(w << 16);
		tkhd.out.writeInt(h << 16);
		trak.add(tkhd);
		if (edts != null) {
			trak.add(edts);
		}

		Atom mdia = new Atom("mdia");
		Atom mdhd = new Atom("mdhd");
		mdhd.out.writeInt(0);
		mdhd.out.writeInt(0);
		mdhd.out.writeInt(0);
		mdhd.out.writeInt(mediaScale);
		mdhd.out.writeInt((int) mediaDuration);
		mdhd.out.writeShort(0); // language
		mdhd.out.writeShort(0); // quality
		mdia.add(mdhd);
		mdia.add(hdlr("mhlr", handler, handlerName));

		Atom minf = new Atom("minf");
		minf.add(mediaHeader);
		minf.add(hdlr("dhlr", "alis", "Apple Alias Data Handler"));
		Atom dinf = new Atom("dinf");
		Atom dref = new Atom("dref");
		dref.out.writeInt(0);
		dref.out.writeInt(1);
		Atom alis = new Atom("alis");
		alis.out.writeInt(1); // the data is in this file
		dref.add(alis);
		dinf.add(dref);
		minf.add(dinf);
		minf.add(stbl);
		mdia.add(minf);
		trak.add(mdia);
		return trak.toByteArray();
	}

	private static Atom hdlr(String type, String subType, String name) throws IOException {
		Atom hdlr = new Atom("hdlr");
		hdlr.out.writeInt(0);
		hdlr.out.writeBytes(type);
		hdlr.out.writeBytes(subType);
		hdlr.out.writeBytes("appl");
		hdlr.out.writeInt(0);
		hdlr.out.writeInt(0);
		// A one-byte length comes first, so the name must be under 256 bytes.
		hdlr.out.writeByte(name.length());
		hdlr.out.writeBytes(name);
		return hdlr;
	}

	private static Atom mvhd(long duration, int nextTrackID) throws IOException {
		Atom mvhd = new Atom("mvhd");
		mvhd.out.writeInt(0);
		mvhd.out.writeInt(0); // created
		mvhd.out.writeInt(0); // modified
		mvhd.out.writeInt(TIME_SCALE);
		mvhd.out.writeInt((int) duration);
		mvhd.out.writeInt(1 << 16); // rate 1.0
		mvhd.out.writeShort(0x100); // volume 1.0
		mvhd.out.write(new byte[10]);
		writeIdentityMatrix(mvhd.out);
		mvhd.out.write(new byte[24]); // preview, poster, selection and current times
		mvhd.out.writeInt(nextTrackID);
		return mvhd;
	}

	private static void writeIdentityMatrix(DataOutputStream out) throws IOException {
		// Entries are 16.16 fixed point, except the last, which is 2.30.
		int[] m = { 1 << 16, 0, 0, 0, 1 << 16, 0, 0, 0, 1 << 30 };
		for (int i : m) {
			out.writeInt(i);
		}
	}

	private static void writePascalString(DataOutputStream out, String s, int fieldLength) throws IOException {
		byte[] b = s.getBytes("ISO-8859-1");
		out.writeByte(b.length);
		out.write(b);
		// Pads to fieldLength bytes including the length byte. "Photo - JPEG" has 12 bytes, so 32
		// - 1 - 12 = 19 zeros follow.
		out.write(new byte[fieldLength - 1 - b.length]);
	}

	/** An atom being built: its type and the bytes of its body. */
	private static class Atom {
		final String type;
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(data);

		Atom(String type) {
			this.type = type;
		}

		void add(Atom child) throws IOException {
			out.write(child.toByteArray());
		}

		byte[] toByteArray() throws IOException {
			out.flush();
			ByteArrayOutputStream b = new ByteArrayOutputStream(data.size() + 8);
			DataOutputStream d = new DataOutputStream(b);
			// The size counts the 8-byte header as well as the body.
			d.writeInt(data.size() + 8);
			d.writeBytes(type);
			data.writeTo(d);
			d.flush();
			return b.toByteArray();
		}
	}
}
