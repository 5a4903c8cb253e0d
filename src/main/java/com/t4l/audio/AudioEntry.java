/*
 * An audio clip node in a document tree that keeps every setting (start time, clip bounds, fades,
 * durations, working and original files, looping, volume, ducking) as keyed values in the
 * inherited value map. File-based constructors filter the file, copy it to a temp file and measure
 * its natural duration. The XML and StAX constructors turn stored file URLs back into Files, then
 * restore the duration read before setFile reset it. Getters fill in defaults for missing keys:
 * clip stop falls back to natural duration, fades fall back to clip bounds, and volume falls back
 * to 1. The outputXML methods blank the file keys during the superclass pass, write the files as
 * resources, then put them back.
 */
package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.math.Function;
import com.t4l.math.LinearPiecewiseFunction;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.xml.DomUtils;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.Shape;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.sound.sampled.AudioInputStream;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.SAXException;

public class AudioEntry
		extends DocumentNode
		implements Serializable {

	private static final long serialVersionUID = -320335922227490729L;

	/**
	 * Keys under which each setting is stored in the node's value map. DATA_TYPE_KEY is used only
	 * as a transient value in this class.
	 */
	public static final String START_TIME_KEY = "start time",
			CLIP_START_TIME_KEY = "clip start time",
			CLIP_STOP_TIME_KEY = "clip stop time", FADE_IN_TIME_KEY = "fade in time",
			FADE_OUT_TIME_KEY = "fade out time",
			NATURAL_DURATION_KEY = "original duration",
			DURATION_KEY = "duration", ORIGINAL_FILE_KEY = "original file",
			FILE_KEY = "file", LOOPING_KEY = "looping", DATA_TYPE_KEY = "data type",
			VOLUME_KEY = "volume", ORIGINAL_VOLUME_KEY = "original.volume",
			DUCKING_KEY = "ducking";

	/**
	 * Caches the computed type as a transient value, so AudioUtilities.getDataType runs only while
	 * no cached type is stored.
	 */
	public AudioToolkit.Type getDataType() {
		AudioToolkit.Type type = (AudioToolkit.Type) getTransientValue(DATA_TYPE_KEY);
		if (type != null)
			return type;
		type = AudioUtilities.getDataType(this);
		setTransientValue(DATA_TYPE_KEY, type);
		return type;
	}

	/**
	 * Orders entries by start time, breaking ties by ID. For example, two entries both starting at
	 * 1.0 with IDs 3 and 5 compare as -1, and only the same start and the same ID give 0.
	 */
	public static class Comparator implements java.util.Comparator<AudioEntry> {
		public int compare(AudioEntry e1, AudioEntry e2) {
			if (e1.getStartTime() < e2.getStartTime())
				return -1;
			if (e1.getStartTime() > e2.getStartTime())
				return 1;
			if (e1.getID() < e2.getID())
				return -1;
			if (e1.getID() > e2.getID())
				return 1;
			return 0;
		}
	}

	public AudioEntry() {
	}

	public AudioEntry(AudioEntry c) {
		assignValues(c, true);
	}

	/**
	 * Builds an entry from a parsed tag. Unlike the StAX constructor, a missing file URL is
	 * treated as corruption and throws.
	 */
	public AudioEntry(XMLTag tag, Map<String, URL> resources, TaskDescription td) {
		loadKeys(tag, resources);
		// Captured now because setFile below resets the duration to the natural duration; it is
		// put back at the end.
		double dur = getDuration();

		if (td != null && !td.isIndeterminate()) {
			// Reports progress as the tag's offset from the root, but only while that offset is
			// below the task maximum.
			int k = XMLTag.getOffsetFromRoot(tag);
			if (k < td.getMaximum())
				td.setProgress(k);
		}

		URL url = (URL) getValue(FILE_KEY);
		if (url == null)
			throw new RuntimeException("the audio entry \"" + getName()
					+ "\" may be corrupt");
		// Cleared before setFile, because getFile casts the stored value to File and would fail on
		// the URL left by parsing.
		setValue(FILE_KEY, null);
		if (url != null) {
			File file = MiscFile.getFile(url);
			if (!(file.exists())) {
				System.err.println("URL=\"" + url + "\"");
				System.err.println("file=\"" + file.getPath() + "\"");
				throw new IllegalArgumentException("Missing file: \"" + getName() + "\"");
			}
			// No natural duration is passed, so setFile clears it and getNaturalDuration will
			// measure the file on first use.
			setFile(file);
		}

		url = (URL) getValue(ORIGINAL_FILE_KEY);
		setValue(ORIGINAL_FILE_KEY, null);
		if (url != null) {
			File file = MiscFile.getFile(url);
			if (!(file.exists())) {
				System.err.println("URL=\"" + url + "\"");
				System.err.println("file=\"" + file.getPath() + "\"");
				throw new IllegalArgumentException("Missing file: \"" + getName() + "\"");
			}
			setOriginalFile(file);
		} else {
			// With no separate original stored, the working file doubles as the original;
			// outputXML writes only "file" in that case.
			setOriginalFile(getFile());
		}

		setDuration(dur);
	}

	/**
	 * Builds an entry from a StAX stream. A missing file URL is skipped rather than rejected, and
	 * the file is filtered before use.
	 */
	public AudioEntry(StaxDocumentReader docReader,
			DocumentNodeParseContext context, TaskDescription td) {
		loadKeys(docReader, context);
		loadNoChildren(docReader, context, td);
		double dur = getDuration();

		if (td != null && !td.isIndeterminate()) {
			int k = docReader.currentPosition();
			if (k < td.getMaximum())
				td.setProgress(k);
		}

		URL url = (URL) getValue(FILE_KEY);
		setValue(FILE_KEY, null);
		if (url != null) {
			File file = MiscFile.getFile(url);
			if (!(file.exists())) {
				System.err.println("URL=\"" + url + "\"");
				System.err.println("file=\"" + file.getPath() + "\"");
				throw new IllegalArgumentException("Missing file: \"" + getName() + "\"");
			}
			file = filterFile(file);
			// Passes the natural duration loaded from the document, so setFile stores it instead
			// of clearing it.
			setFile(file, getNaturalDuration());
		}

		url = (URL) getValue(ORIGINAL_FILE_KEY);
		setValue(ORIGINAL_FILE_KEY, null);
		if (url != null) {
			File file = MiscFile.getFile(url);
			if (!(file.exists())) {
				System.err.println("URL=\"" + url + "\"");
				System.err.println("file=\"" + file.getPath() + "\"");
				throw new IllegalArgumentException("Missing file: \"" + getName() + "\"");
			}
			setOriginalFile(file);
		} else {
			setOriginalFile(getFile());
		}

		setDuration(dur);
	}

	/**
	 * When only streams are supported, probes the file by opening an audio stream. A null stream
	 * or any exception marks the file unsupported, and it is then converted to WAV. An IOException
	 * from the conversion is rethrown unchecked with its cause. Otherwise the file is returned
	 * unchanged.
	 */
	protected File filterFile(File file) {
		if (AudioUtilities.SUPPORT_STREAMS_ONLY) {
			boolean supported = false;
			AudioInputStream in = null;
			try {
				in = AudioUtilities.getAudioInputStream(file, false);
				supported = in != null;
			} catch (Exception e) {
				ErrorManager.println(e);
			} finally {
				if (in != null) {
					try {
						// Close failures are ignored; the probe result is already known.
						in.close();
					} catch (Exception e) {
					}
				}
			}
			if (!supported) {
				try {
					file = AudioInputStreamToolkit.convertToWAV(file);
				} catch (IOException e) {
					RuntimeException e2 = new RuntimeException();
					e2.initCause(e);
					throw e2;
				}
			}
		}
		return file;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		readObjectData(in);
	}

	/**
	 * Links the control and the entry both ways: control changes set the volume, and any property
	 * change on the entry pushes the current volume back into the control.
	 */
	public VolumeControl createVolumeControl() {
		final VolumeControl vc = new VolumeControl();
		vc.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				setVolume(vc.get());
			}
		});
		addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				vc.set(getVolume());
			}
		});
		return vc;
	}

	@Override
	public int hashCode() {
		// Truncates the unique ID to an int.
		return (int) getUniqueID();
	}

	public AudioEntry(File file) throws UnsupportedEncodingException {
		this(0, file, MiscIO.getHumanReadableFileName(file));
	}

	public AudioEntry(double start, File file, String name)
			throws UnsupportedEncodingException {
		this(start, file, name, -1);
	}

	/**
	 * The natural duration d is stored first, but setFile below clears it because the entry has no
	 * file yet, so the value checked later comes from measuring the file.
	 */
	public AudioEntry(double start, File file, String name, double d)
			throws UnsupportedEncodingException {
		file = filterFile(file);

		setStartTime(start);
		setNaturalDuration(d);
		String suffix = "." + MiscIO.getSuffix(file);
		if (name == null) {
			name = file.getName();
			// Strips the suffix only for a default name; for example, "song.mp3" becomes "song".
			if (name.indexOf(suffix) != -1)
				name = name.substring(0, name.lastIndexOf(suffix));
		}
		setName(name);

		// A failed copy or an IOException leaves the entry on the given file instead of a temp
		// copy.
		if (!FileManager.isTempFile(file)) {
			try {
				// Work on a temporary copy of the file.
				File f = FileManager.createTempFile(-1, null, name, suffix, true);
				boolean copied = MiscIO.copyFile(file, f);
				if (copied) {
					file = f;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setFile(file);
		setOriginalFile(file);

		// A negative measured duration means the file couldn't be read as audio.
		d = getNaturalDuration();
		if (d < 0) {
			throw new UnsupportedEncodingException("The file \"" + file.getName()
					+ "\" could not be read as an audio file.");
		}

		setDuration(d);
	}

	@Override
	public DocumentNode cloneNode() {
		return new AudioEntry(this);
	}

	/**
	 * Equality compares all values except the working file and the start time.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj instanceof AudioEntry) {
			Set<String> keysToIgnore = new HashSet<String>();
			keysToIgnore.add(FILE_KEY);
			keysToIgnore.add(START_TIME_KEY);
			return isEquivalentTo(obj, keysToIgnore);
		}
		return false;
	}

	/**
	 * An unset value counts as looping. Any stored value whose string form is "true" also counts,
	 * so a Boolean or a String works.
	 */
	public boolean isLooping() {
		Object obj = getValue(LOOPING_KEY);
		if (obj == null)
			return true;
		return obj.toString().equals("true");
	}

	public void setLooping(boolean b) {
		setValue(LOOPING_KEY, new Boolean(b));
	}

	/**
	 * Returns 0 when unset, and also when the stored value is exactly .0001.
	 */
	public double getStartTime() {
		Object n = getValue(START_TIME_KEY);
		if (n == null)
			return 0;
		double r = ((Number) n).doubleValue();
		if (r == .0001)
			return 0;
		return r;
	}

	public void setStartTime(double d) {
		setValue(START_TIME_KEY, new Double(d));
	}

	public void setClipStartTime(double d) {
		setValue(CLIP_START_TIME_KEY, new Double(d));
	}

	public Double getClipStartTime() {
		Number startTime = (Number) getValue(CLIP_START_TIME_KEY);
		if (startTime == null)
			startTime = new Double(0);
		return new Double(startTime.doubleValue());
	}

	public void setClipStopTime(double d) {
		setValue(CLIP_STOP_TIME_KEY, new Double(d));
	}

	/**
	 * Defaults to the natural duration, which may trigger measuring the file.
	 */
	public Double getClipStopTime() {
		Number stopTime = (Number) getValue(CLIP_STOP_TIME_KEY);
		if (stopTime == null)
			stopTime = getNaturalDuration();
		return new Double(stopTime.doubleValue());
	}

	public void setFadeInTime(double d) {
		setValue(FADE_IN_TIME_KEY, new Double(d));
	}

	/**
	 * Defaults to the clip start, giving a zero-length fade-in.
	 */
	public Double getFadeInTime() {
		Number fadeInTime = (Number) getValue(FADE_IN_TIME_KEY);
		if (fadeInTime == null)
			fadeInTime = getClipStartTime();
		return new Double(fadeInTime.doubleValue());
	}

	public void setFadeOutTime(double d) {
		setValue(FADE_OUT_TIME_KEY, new Double(d));
	}

	/**
	 * Defaults to the clip stop, giving a zero-length fade-out.
	 */
	public Double getFadeOutTime() {
		Number fadeOutTime = (Number) getValue(FADE_OUT_TIME_KEY);
		if (fadeOutTime == null)
			fadeOutTime = getClipStopTime();
		return new Double(fadeOutTime.doubleValue());
	}

	/**
	 * Switching back to the original file resets the natural duration and the duration through
	 * setFile.
	 */
	public void restore() throws Exception {
		setFile(getOriginalFile());
	}

	public File getOriginalFile() {
		return (File) getValue(ORIGINAL_FILE_KEY);
	}

	private void setOriginalFile(File file) {
		setValue(ORIGINAL_FILE_KEY, file);
	}

	public void setFile(File file) {
		setFile(file, null);
	}

	/**
	 * Does nothing when the file is unchanged, which leaves both durations untouched. Otherwise it
	 * stores the given natural duration (null means measure later) and resets the duration to it.
	 */
	private void setFile(File file, Double naturalDuration) {
		File currentFile = getFile();
		if (currentFile != null && currentFile.equals(file)) {
			return;
		}
		setValue(FILE_KEY, file);
		setValue(NATURAL_DURATION_KEY, naturalDuration);
		setDuration(getNaturalDuration());
	}

	/**
	 * Measures the natural duration once and caches it under NATURAL_DURATION_KEY.
	 */
	public double getNaturalDuration() {
		Number n = (Number) getValue(NATURAL_DURATION_KEY);
		if (n != null)
			return n.doubleValue();
		double d = AudioUtilities.getNaturalDuration(this);
		setValue(NATURAL_DURATION_KEY, new Double(d));
		return d;
	}

	public Shape getWaveform() {
		return AudioUtilities.getWaveform(this, null);
	}

	private void setNaturalDuration(double d) {
		setValue(NATURAL_DURATION_KEY, new Double(d));
	}

	public File getFile() {
		return (File) getValue(FILE_KEY);
	}

	public void stopPlaying() {
		AudioUtilities.stop(this);
	}

	/**
	 * Playback rate as source length over timeline duration. For example, a non-looping clip from
	 * 2 to 8 with a duration of 3 gives 2.0, and looping always gives 1.
	 */
	public float getRate() {
		if (isLooping())
			return 1;
		if (getClipStopTime() > 0)
			return (float) ((getClipStopTime() - getClipStartTime()) / getDuration());
		return (float) (getNaturalDuration() / getDuration());
	}

	public AudioToolkit.Playback play(long startTime, boolean includeDucking) {
		return AudioUtilities.play(this, startTime, includeDucking);
	}

	public void stop() {
		AudioUtilities.stop(this);
	}

	public void setDuration(double d) {
		setValue(DURATION_KEY, new Double(d));
	}

	/**
	 * Unboxes without a null check, so it fails on an entry built with the no-argument constructor
	 * before setDuration is called.
	 */
	public double getDuration() {
		Object n = getValue(DURATION_KEY);
		return ((Number) n).doubleValue();
	}

	public float getVolume() {
		Number n = (Number) getValue(VOLUME_KEY);
		if (n == null)
			return 1;
		return n.floatValue();
	}

	/**
	 * Falls back to the current volume until an original has been recorded.
	 */
	public float getOriginalVolume() {
		Number n = (Number) getValue(ORIGINAL_VOLUME_KEY);
		if (n == null)
			return getVolume();
		return n.floatValue();
	}

	/**
	 * Accepts 0 to 1 inclusive. The original is copied from the current value only while it is
	 * unset, so for a fresh entry, setVolume(.5) records nothing and a later setVolume(.8) records
	 * .5 as the original.
	 */
	public void setVolume(float f) {
		if (f < 0 || f > 1)
			throw new IllegalArgumentException(
					"The volume must be between zero and one.  Illegal value: " + f);
		if (getValue(ORIGINAL_VOLUME_KEY) == null)
			setValue(ORIGINAL_VOLUME_KEY, getValue(VOLUME_KEY));
		setValue(VOLUME_KEY, new Float(f));
	}

	/**
	 * Case-insensitive match on "audio".
	 */
	public static boolean supportsXMLType(String type) {
		type = type.toLowerCase();
		if (type.equals("audio"))
			return true;
		return false;
	}

	/**
	 * Unlike the XMLTag overload, this compares the type with "audio" case-sensitively. Checked
	 * decoding exceptions are wrapped, and runtime exceptions pass through unchanged.
	 */
	public static AudioEntry createAudioEntry(org.w3c.dom.Node node,
			Hashtable<String, ?> resourceTable) {
		String type = DomUtils.getDocumentType(node);
		if (type == null)
			throw new IllegalArgumentException(
					"The XML object provided didn't declare what object type it is.");
		if (type.equals("audio")) {
			try {
				return (AudioEntry) XMLUtils.decodeNode("audio", node.getTextContent(),
						null, resourceTable, true);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			throw new IllegalArgumentException(
					"The XML object provided an unsupported type: \"" + type
							+ "\".  I don't know how to interpret this object.");
		}
	}

	public static AudioEntry createAudioEntry(XMLTag tag,
			Hashtable<String, ?> resourceTable)
			throws NumberFormatException, ParserConfigurationException, SAXException,
			IOException {
		XMLTag type = tag.getTag("type");
		if (type == null)
			throw new IllegalArgumentException(
					"The XML object provided didn't declare what object type it is.");
		// The value is lowercased before it is compared with "audio".
		String t = type.getValue().toLowerCase();
		if (t.equals("audio")) {
			return (AudioEntry) XMLUtils.decodeNode("audio", tag.getValue(), null, resourceTable,
					true);
		} else {
			throw new IllegalArgumentException(
					"The XML object provided an unsupported type: \"" + t
							+ "\".  I don't know how to interpret this object.");
		}
	}

	@Override
	public String getXMLObjectType() {
		return "audio";
	}

	@Override
	public void outputXML(XMLStreamWriter writer, ResourceManager rm)
			throws XMLStreamException {
		// Each file falls back to the other when one is missing.
		File origFile = getOriginalFile();
		File file = getFile();
		if (origFile == null)
			origFile = file;
		if (file == null)
			file = origFile;
		// Blanked during the superclass pass so the files are not emitted with the ordinary
		// values, then restored at the end.
		setValue(FILE_KEY, null);
		setValue(ORIGINAL_FILE_KEY, null);
		System.out.println("nullified \"file\"");
		super.outputXML(writer, rm);
		// Equal files write only the "file" resource; reading back restores the original from it.
		if (origFile.equals(file)) {
			String name = rm.addUniqueResource(file.getName(),
					new FileResourceWriter(file));
			writer.writeStartElement("property");
			writer.writeAttribute("key", "file");
			writer.writeAttribute("type", "resource");
			writer.writeCharacters(name);
			writer.writeEndElement();
		} else {
			String name = rm.addUniqueResource(file.getName(),
					new FileResourceWriter(file));
			String oname = rm.addUniqueResource(origFile.getName(),
					new FileResourceWriter(origFile));
			writer.writeStartElement("property");
			writer.writeAttribute("key", "file");
			writer.writeAttribute("type", "resource");
			writer.writeCharacters(name);
			writer.writeEndElement();
			writer.writeStartElement("property");
			writer.writeAttribute("key", "original file");
			writer.writeAttribute("type", "resource");
			writer.writeCharacters(oname);
			writer.writeEndElement();
		}
		setValue(FILE_KEY, file);
		setValue(ORIGINAL_FILE_KEY, origFile);
	}

	@Override
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		File origFile = getOriginalFile();
		File file = getFile();
		if (origFile == null)
			origFile = file;
		if (file == null)
			file = origFile;
		setValue(FILE_KEY, null);
		setValue(ORIGINAL_FILE_KEY, null);
		System.out.println("nullified \"file\"");
		super.outputXML(out, offset, rm);
		// Same rule as the StAX writer: equal files write just one "file"
		// resource.
		if (origFile.equals(file)) {
			String name = rm.addUniqueResource(file.getName(),
					new FileResourceWriter(file));
			out.println(offset + "<key>file</key>\n" + offset + "<resource>" + name
					+ "</resource>");
		} else {
			String name = rm.addUniqueResource(file.getName(),
					new FileResourceWriter(file));
			out.println(offset + "<key>file</key>\n" + offset + "<resource>" + name
					+ "</resource>");
			name = rm.addUniqueResource(origFile.getName(), new FileResourceWriter(
					origFile));
			out.println(offset + "<key>original file</key>\n" + offset + "<resource>"
					+ name + "</resource>");
		}
		// Restores the values that were blanked for the superclass pass.
		setValue(FILE_KEY, file);
		setValue(ORIGINAL_FILE_KEY, origFile);
	}

	@Override
	public boolean getAllowsChildren() {
		return false;
	}

	/**
	 * Fades shorter than this are treated as no fade, with full volume at the clip edge.
	 */
	private static double SMALLEST_FADE_DURATION = .001;

	/**
	 * Builds a piecewise-linear volume envelope. For example, with clip 0 to 10, duration 10,
	 * fade-in time 2, fade-out time 7 and volume .8, the points are (0,0), (2,.8), (7,.8) and
	 * (10,0). The clip end is capped at the duration.
	 */
	public Function getVolumeFunction() {
		float maxVolume = getVolume();
		LinearPiecewiseFunction volumeFunction = new LinearPiecewiseFunction();
		Double clipStart = getClipStartTime();
		Double clipEnd = Math.min(getClipStopTime(), getDuration());
		Double fadeStart = getFadeInTime();
		Double fadeEnd = getFadeOutTime();
		double fadeInDuration = fadeStart - clipStart;
		double fadeOutDuration = clipEnd - fadeEnd;

		if (fadeInDuration < SMALLEST_FADE_DURATION) {
			volumeFunction.set(clipStart, maxVolume);
		} else {
			volumeFunction.set(clipStart, 0);
			double t = clipStart + fadeInDuration;
			// Adds the full-volume point only if none exists at t, so an existing point there is
			// not overwritten.
			if (volumeFunction.get(t) == null)
				volumeFunction.add(t, maxVolume);
		}
		if (fadeOutDuration < SMALLEST_FADE_DURATION) {
			volumeFunction.set(clipEnd, maxVolume);
		} else {
			double t = clipEnd - fadeOutDuration;
			if (volumeFunction.get(t) == null)
				volumeFunction.add(t, maxVolume);
			volumeFunction.set(clipEnd, 0);
		}
		return volumeFunction;
	}

	public void setDucking(boolean b) {
		setValue(DUCKING_KEY, b);
	}

	/**
	 * Inside an AudioTrack whose parent is a VisualTreeAnimation, ducking is supported only for
	 * that animation's last audio track. In every other case, including an entry with no parent,
	 * it is supported.
	 */
	public boolean isDuckingSupported() {
		if (getParent() instanceof AudioTrack
				&& getParent().getParent() instanceof VisualTreeAnimation) {
			AudioTrack audioTrack = (AudioTrack) getParent();
			VisualTreeAnimation anim = (VisualTreeAnimation) audioTrack.getParent();
			return audioTrack == anim.getAudioTrack(anim.getAudioTrackCount() - 1);
		}
		return true;
	}

	/**
	 * Unset means no ducking; only a stored Boolean.TRUE enables it.
	 */
	public boolean isDucking() {
		return isDuckingSupported() && Boolean.TRUE.equals(getValue(DUCKING_KEY));
	}

}
