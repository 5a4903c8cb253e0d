/*
 * Static registry of audio toolkits that routes playback, stopping, queueing, duration and type
 * queries and stream decoding to whichever registered toolkit can handle an AudioEntry, scanning
 * toolkits from the last registered to the first. initialize() lazily loads toolkit classes named
 * in a preference string, and most public methods call it before doing anything else. A shared
 * Hashtable remembers, per entry, the toolkit that a successful play, duration or queue scan
 * found, and later calls try that toolkit before scanning again. Decoded PCM streams also feed a
 * waveform outline and the export of a WAV file that bakes in clipping, fades and ducking. Each
 * stop call records its time and stack trace per file so they can be inspected afterwards.
 */
package com.t4l.audio;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.math.Function;
import com.t4l.math.NumberLine;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.MiscQT;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.visual.animation.VisualTreeAnimation;

import gnu.trove.TFloatArrayList;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

public class AudioUtilities {

    /** When true, only toolkits that are AudioInputStreamToolkits are used. */
    public static boolean SUPPORT_STREAMS_ONLY = false;

    /**
     * Toolkit that last succeeded for an entry, keyed by AudioEntry. It is filled by the scans in
     * play, getNaturalDuration and queueClip, read by those and by stop and getDataType, and never
     * cleared in this class.
     */
    private static Hashtable<AudioEntry, AudioToolkit> preferredToolkits = new Hashtable<AudioEntry, AudioToolkit>();

    /**
     * Registration order is priority order: every scan walks this list from the end, so the most
     * recently appended toolkit is tried first and one inserted at index 0 is tried last.
     */
    private static Vector<AudioToolkit> toolkits = new Vector<AudioToolkit>();
    /**
     * Set before any toolkit is loaded, so initialize runs its loading pass once even if every
     * toolkit fails to load.
     */
    private static boolean checked = false;

    public static String KEY_AUDIO = "audio";
    public static String KEY_QUALITY = "quality";
    public static String VALUE_QUALITY_BEST = "wav.best";
    public static String VALUE_QUALITY_HIGH = "wav.high";
    public static String VALUE_QUALITY_MED = "wav.med";
    public static String VALUE_QUALITY_DEFAULT = "wav.default";
    public static String VALUE_QUALITY_LOW = "wav.low";
    public static String VALUE_M4A_DEFAULT = "m4a.default";
    public static String VALUE_M4V_DEFAULT = "m4v.default";

    /**
     * Returns a fresh array, so callers iterate over a snapshot of the list. When
     * SUPPORT_STREAMS_ONLY is set, the order is kept but only AudioInputStreamToolkits remain; the
     * AudioInputStreamToolkit[] result is still usable as AudioToolkit[] through array covariance.
     */
    private static AudioToolkit[] getToolkits() {
        if (!SUPPORT_STREAMS_ONLY)
            return toolkits.toArray(new AudioToolkit[toolkits.size()]);
        else {
            // Keep all toolkits that are also AudioInputStreamToolkits
            List<AudioInputStreamToolkit> newList = new ArrayList<AudioInputStreamToolkit>(toolkits.size());
            for (int a = 0; a < toolkits.size(); a++) {
                AudioToolkit toolkit = toolkits.get(a);
                if (toolkit instanceof AudioInputStreamToolkit) {
                    newList.add((AudioInputStreamToolkit)toolkit);
                }
            }
            return newList.toArray(new AudioInputStreamToolkit[newList.size()]);
        }
    }

    /**
     * Reads the space-separated class names from the roaming "audioToolkits" preference, falling
     * back to a default list that adds the QT toolkits only when QT for Java works. Names are
     * registered in list order, so the last name has top priority: with the non-QT default, scans
     * try JavaAudioInputStreamToolkit, then SimpleAudioPlayerToolkit, DSAudioToolkit and
     * JLayerAudioToolkit.
     */
    public static void initialize() {
        if (!checked) {
            checked = true;
            String defaultClassNames;
            if (QTMiddleMan.isQTJavaWorking()) {
                defaultClassNames = "com.t4l.audio.JLayerAudioToolkit com.t4l.ds.DSAudioToolkit com.t4l.audio.QTAudioToolkit com.t4l.audio.SimpleAudioPlayerToolkit com.t4l.audio.QTAudioInputStreamToolkit com.t4l.audio.JavaAudioInputStreamToolkit";
            }
            else {
                defaultClassNames = "com.t4l.audio.JLayerAudioToolkit com.t4l.ds.DSAudioToolkit com.t4l.audio.SimpleAudioPlayerToolkit com.t4l.audio.JavaAudioInputStreamToolkit";
            }
            String classNames = PreferenceManager.roaming.getString("audioToolkits", defaultClassNames);
            // Consecutive spaces produce empty names; Class.forName rejects those, and
            // initializeToolkit logs the failure and skips the name.
            String[] s = classNames.split(" ");
            for (String toolkitName : s) {
                initializeToolkit(toolkitName);
            }
        }
    }

    /**
     * Loads the class by reflection through its no-argument constructor and appends it as the
     * highest-priority toolkit. Any Throwable (a missing class, a linkage error, or a class that
     * isn't an AudioToolkit failing the cast) is logged and swallowed, so one bad name never stops
     * the names after it. The success message prints only the simple class name after the last
     * dot.
     */
    private static void initializeToolkit(String className) {
        try {
            Class<? extends Object> toolkitClass = Class.forName(className);
            addAudioToolkit((AudioToolkit)toolkitClass.newInstance());
            String s = className.substring(className.lastIndexOf('.') + 1);
            System.out.println(s + " added successfully.");
        } catch (Throwable t) {
            System.err.println("The toolkit \"" + className + "\" was not initialized:");
            ErrorManager.println(t);
        }
    }

    /**
     * Appends, which gives the new toolkit the highest priority in every scan.
     */
    public static void addAudioToolkit(AudioToolkit i) {
        addAudioToolkit(i, true);
    }

    /**
     * Null means no restriction. When set, it acts as an allow-list that supportsReadingFileType
     * and getFilenameFilter intersect with what the toolkits can actually read.
     */
    protected static TreeSet<String> customReadableTypes = null;
    /**
     * Lowercased union of the readable suffixes of every toolkit ever added. Entries are never
     * removed, not even for toolkits that SUPPORT_STREAMS_ONLY hides.
     */
    protected static TreeSet<String> readableTypes = new TreeSet<String>();

    /**
     * The types are stored exactly as given, while both readers compare lowercased suffixes, so
     * only lowercase entries can ever match. Nulling filenameFilter makes the next
     * getFilenameFilter call rebuild it against the new list.
     */
    public static void setReadableTypes(String[] types) {
        customReadableTypes = new TreeSet<String>(Arrays.asList(types));
        filenameFilter = null;
    }

    /**
     * true appends (tried first by scans), false inserts at index 0 (tried last). The toolkit's
     * suffixes are lowercased into readableTypes either way.
     */
    public static void addAudioToolkit(AudioToolkit i, boolean addToTopOfStack) {
        if (addToTopOfStack)
            toolkits.add(i);
        else
            toolkits.insertElementAt(i, 0);
        String[] t = i.getReadableFileSuffixes();
        for (int a = 0; a < t.length; a++)
            readableTypes.add(t[a].toLowerCase());
    }

    /**
     * The type must be non-null. The custom allow-list can only veto; acceptance still needs some
     * registered toolkit to read the suffix. Example: with custom types {"wav"}, "MP3" becomes
     * "mp3" and returns false even if a toolkit reads mp3. This method doesn't call initialize, so
     * before initialization only manually added toolkits count.
     */
    public static boolean supportsReadingFileType(String type) {
        type = type.toLowerCase();
        if (customReadableTypes != null && !customReadableTypes.contains(type))
            return false;
        else if (readableTypes.contains(type))
            return true;
        else
            return false;
    }

    /**
     * Tries three stages in order: the Java Sound stream path (when the "useJavaSoundPlayback"
     * preference is on), then the preferred toolkit for this entry, then a full scan. A null plan
     * is replaced by a default AudioPlaybackPlan built from the entry.
     */
    public static AudioToolkit.Playback play(AudioEntry audio, AudioPlaybackPlan plan, AudioPlaybackPlan.PlaybackIterationListener progressListener) {
		initialize();
        if (plan == null) {
            plan = new AudioPlaybackPlan(audio, true);
        }

        // Try playing using AudioInputStreamToolkit first.
        if (PreferenceManager.roaming.getBoolean("useJavaSoundPlayback", true)) {
            try {
                AudioToolkit.Playback result = AudioInputStreamToolkit.playAudioStream(audio, plan, progressListener);
                // Only UNSUPPORTED falls through to the toolkits; any other result from the stream
                // path, including other bad playbacks, is returned as is. An exception is logged
                // and also falls through.
                if (!AudioToolkit.BadPlayback.UNSUPPORTED.equals(result)) {
                    if (Debugger.Mask.LOG_AUDIO_PLAYBACK.isActive())
                        System.out.println("AU: play (as stream) " + audio.getName() + " " + result);
                    return result;
                }
            } catch (Exception e) {
                ErrorManager.println(e);
            }

        }
        // Otherwise play using the other toolkits.
        AudioToolkit.Playback returnValue = null;
        // Use the preferred toolkit first.
        try {
            // A non-good result or any exception from the preferred toolkit is silently ignored,
            // and the full scan below tries that same toolkit again in its turn.
            AudioToolkit t = preferredToolkits.get(audio);
            if (t != null) {
                returnValue = plan.execute(audio, t, progressListener);
                if (returnValue instanceof AudioToolkit.GoodPlayback) {
                    if (Debugger.Mask.LOG_AUDIO_PLAYBACK.isActive())
                        System.out.println("AU: play " + t.getClass().getName() + " (pref) " + audio.getName() + " " + returnValue);
                    return returnValue;
                }
            }
        } catch (Throwable t) {
        }

        // Continue searching if necessary.
        AudioToolkit[] toolkitArray = getToolkits();
        // The first GoodPlayback wins and its toolkit becomes the entry's preferred one.
        // UnsupportedOperationException means "can't handle this" and is skipped quietly; other
        // failures are logged. Bad results from individual toolkits are discarded, so the caller
        // gets UNSUPPORTED whenever no toolkit produces a good playback.
        for (int a = toolkitArray.length - 1; a >= 0; a--) {
            try {
                AudioToolkit t = toolkitArray[a];
                returnValue = plan.execute(audio, t, progressListener);
                if (returnValue instanceof AudioToolkit.GoodPlayback) {
                    preferredToolkits.put(audio, t);
                    if (Debugger.Mask.LOG_AUDIO_PLAYBACK.isActive())
                        System.out.println("AU: play " + t.getClass().getName() + " " + audio.getName() + " " + returnValue);
                    return returnValue;
                }
            } catch (UnsupportedOperationException e) {
            } catch (Throwable t) {
                System.err.println("The following error occurred when the toolkit "
                        + "\"" + toolkitArray[a].getClass().getName() + "\""
                        + " tried to play the file "
                        + "\"" + audio.getFile().getName() + "\":");
                ErrorManager.println(t);
            }
        }
        if (Debugger.Mask.LOG_AUDIO_PLAYBACK.isActive())
            System.out.println("AU: play: no toolkits");
        return AudioToolkit.BadPlayback.UNSUPPORTED;
    }

    /**
     * Builds a plan from the wall-clock start time and the ducking flag and plays it without a
     * progress listener; the second initialize call inside play does nothing because checked is
     * already set.
     */
    public static AudioToolkit.Playback play(AudioEntry audio, long systemMillisStart, boolean includeDucking) {
		initialize();
        AudioPlaybackPlan plan = new AudioPlaybackPlan(audio, systemMillisStart, includeDucking);
        return play(audio, plan, null);
    }

    /**
     * Cached filter; null means it must be rebuilt. setReadableTypes is the only code here that
     * resets it.
     */
    static SuffixFileFilter filenameFilter = null;

    /**
     * Builds the filter once from the suffixes of the currently visible toolkits (respecting
     * SUPPORT_STREAMS_ONLY), filtered by the custom allow-list. Suffixes keep their original case;
     * the TreeSet sorts them and drops exact duplicates, but "MP3" and "mp3" would both survive as
     * distinct entries.
     */
    public static SuffixFileFilter getFilenameFilter() {
		initialize();
        if (filenameFilter == null) {
            Set<String> v = new TreeSet<String>();
            AudioToolkit[] toolkitArray = getToolkits();
            for (int a = 0; a < toolkitArray.length; a++) {
                String[] s = toolkitArray[a].getReadableFileSuffixes();
                for (int b = 0; b < s.length; b++)
                    if (customReadableTypes == null || customReadableTypes.contains(s[b].toLowerCase()))
                        v.add(s[b]);
            }
            filenameFilter = new SuffixFileFilter(v.toArray(new String[v.size()]), "Supported Audio Files");
            if (Debugger.Mask.LOG_AUDIO_PLAYBACK.isActive())
                System.out.println("AU: getFilenameFilter " + filenameFilter);
        }
        return filenameFilter;
    }

    /**
     * Shows the capture dialog parented to the host and reads the recorded file once setVisible
     * returns. A null file or a UserCancelledException yields null, and
     * UnsupportedOperationException leaves the entry null. A host that is neither a Dialog nor a
     * Frame fails the Frame cast, and that ClassCastException is logged by the Throwable handler,
     * which also returns null. A successful recording becomes a new AudioEntry with the localized
     * default recorded-audio name.
     */
    public static AudioEntry record(Component host) {
		initialize();
        AudioEntry entry = null;
        try {
            SimpleJavaAudioCaptureDialog cap;
            if (host instanceof Dialog)
                cap = new SimpleJavaAudioCaptureDialog((Dialog)host);
            else
                cap = new SimpleJavaAudioCaptureDialog((Frame)host);
            cap.setVisible(true);
            File recordedFile = cap.getFile();
            if (recordedFile == null)
                return null;

            entry = new AudioEntry(0, recordedFile, Strings.Get("QTAudioToolkit.DefaultRecordedAudioName"));
        } catch (UserCancelledException e) {
            ErrorManager.println(e);
            return null;
        } catch (UnsupportedOperationException e) {
        } catch (Throwable t) {
            System.err.println("The following error occurred when the audio recorder tried to record an audio entry.");
            ErrorManager.println(t);
        }
        return entry;
    }

    /**
     * Records the time and caller stack trace before trying any toolkit, so failed stops are
     * recorded too. Hashtable rejects null keys, so an entry without a file throws
     * NullPointerException here, before any toolkit is asked. After that come the preferred
     * toolkit and then the reverse scan; the first toolkit reporting true ends the search, and the
     * preferred map is not updated.
     */
    public static boolean stop(AudioEntry audio) {
		initialize();
        stopTimeTable.put(audio.getFile(), new Long(System.currentTimeMillis()));
        stopStackTraceTable.put(audio.getFile(), ErrorManager.getStackTrace());

        boolean success = false;
        try {
            AudioToolkit t = preferredToolkits.get(audio);
            if (t != null) {
                success = t.stop(audio);
                if (success)
                    return true;
            }
        } catch (Throwable t) {
        }

        AudioToolkit[] toolkitArray = getToolkits();
        for (int a = toolkitArray.length - 1; a >= 0; a--) {
            try {
                success = toolkitArray[a].stop(audio);
                if (success)
                    return true;
            } catch (UnsupportedOperationException e) {
            } catch (Throwable t) {
                // Building the message itself can fail (for example when getFile() is null), so it
                // gets its own try and such a failure can't escape stop.
                try {
                    System.err.println("The following error occurred when the toolkit "
                            + "\"" + toolkitArray[a].getClass().getName() + "\""
                            + " tried to stop playing the file "
                            + "\"" + audio.getFile().getName() + "\":");
                    ErrorManager.println(t);
                } catch (Throwable t2) {
                }
            }
        }
        return false;
    }

    /**
     * Shuts down every registered toolkit in reverse order from the full list, ignoring
     * SUPPORT_STREAMS_ONLY, and keeps going past failures. The list and the checked flag are left
     * as they are.
     */
    public static void shutdown() {
        for (int a = toolkits.size() - 1; a >= 0; a--) {
            try {
                toolkits.elementAt(a).shutdown();
            } catch (Throwable t) {
                System.err.println("The following error occurred when the toolkit \""
                        + toolkits.elementAt(a).getClass().getName() + "\""
                        + " tried to shutdown:");
                t.printStackTrace();
            }
        }
    }

    /**
     * Produces a closed outline symmetric about y = 0: x is the bucket index and y is the mean
     * absolute sample value of that bucket, in raw sample units with no normalisation. It returns
     * null when the "waveformEnabled" preference is off, when no toolkit yields a stream, or on
     * any exception. A null width defaults to 1000.
     */
    public static Shape getWaveform(AudioEntry audio, Integer widthInPixels) {
        if (!PreferenceManager.roaming.getBoolean("waveformEnabled", true))
            return null;
        AudioInputStream audioIn = null;
        try {
            audioIn = getAudioInputStream(audio.getFile(), true);
            if (audioIn == null)
                return null;
            audioIn = AudioInputStreamToolkit.convertToPCM(audioIn);
            if (widthInPixels == null)
                widthInPixels = new Integer(1000);
            AudioFormat format = audioIn.getFormat();
            // totalSamples multiplies the frame rate by the natural duration in seconds. Example:
            // 44100 Hz mono, 10 s and 1000 px gives 441000 samples and 441 samples per bucket. If
            // the audio has fewer samples than pixels, the integer division gives 0 and every
            // sample becomes its own point.
            int totalSamples = (int)(format.getSampleRate() * audio.getNaturalDuration());
            int numberOfSamplesPerPixel = totalSamples / widthInPixels.intValue();
            int numberOfSamplesPerSecond = (int)format.getSampleRate();
            int numberOfVisualSamplesPerSecond = 100;
            if (widthInPixels != null) {
                int seconds = totalSamples / numberOfSamplesPerSecond;
                if (seconds < 1)
                    seconds = 1;
                int pixelsPerSecond = widthInPixels.intValue() / seconds;
                if (pixelsPerSecond < 1)
                    pixelsPerSecond = 1;
                numberOfVisualSamplesPerSecond = pixelsPerSecond;
            }
            int sampleIncrement = numberOfSamplesPerSecond / numberOfVisualSamplesPerSecond;
            int bytesPerSample = format.getSampleSizeInBits() / 8;
            sampleIncrement -= sampleIncrement % bytesPerSample;
            if (bytesPerSample == 0)
                throw new RuntimeException("bytesPerSample=0");

            TFloatArrayList waveformSamples = new TFloatArrayList();
            float avg = 0;
            int samplesInAvg = 0;
            byte[] data = new byte[4096];
            // Unsigned PCM is centred by subtracting k = 2^(bits-1) (128 for 8-bit, 32768 for
            // 16-bit) before the absolute value is taken. Example: unsigned 8-bit values 200 and
            // 50 become 72 and 78.
            boolean signed = format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED);
            int k = (int)(Math.pow(2, format.getSampleSizeInBits() - 1) + 0.5);
            int bytesRead;
            while ((bytesRead = audioIn.read(data)) != -1) {
                for (int i = 0; i < bytesRead; i += bytesPerSample) {
                    int sample = PCMUtils.decodeSample(
                            data, i, format.getSampleSizeInBits() / 8,
                            signed, format.isBigEndian());
                    if (!signed)
                        sample -= k;
                    if (sample < 0)
                        sample = -sample;
                    avg += sample;
                    // A bucket closes as soon as its count reaches numberOfSamplesPerPixel. Its
                    // mean is stored, and the accumulators restart for the next bucket.
                    if (++samplesInAvg >= numberOfSamplesPerPixel) {
                        waveformSamples.add(avg / samplesInAvg);
                        avg = 0;
                        samplesInAvg = 0;
                    }
                }

            }
            // Keeps the trailing partial bucket, so the final bucket can average fewer samples.
            if (samplesInAvg != 0)
                waveformSamples.add(avg / samplesInAvg);
            // Traces the top edge left to right at +average, drops to (n, 0), then returns along
            // the mirrored bottom edge. Example: averages [10, 20] give (0,0), (0,10), (1,20),
            // (2,0), (1,-20), (0,-10), and then the path closes.
            GeneralPath shape = new GeneralPath();
            shape.moveTo(0, 0);
            for (int i = 0; i < waveformSamples.size(); i++)
                shape.lineTo(i, waveformSamples.get(i));
            shape.lineTo(waveformSamples.size(), 0);
            for (int i = waveformSamples.size() - 1; i >= 0; i--)
                shape.lineTo(i, -waveformSamples.get(i));
            shape.closePath();
            return shape;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every exit, including the early null returns and the exception path, so the
            // decoded stream is always released.
            if (audioIn != null) {
                try {
                    audioIn.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Attempts to read <code>amt</code> bytes from the stream by repeatedly calling
     * <code>in.read()</code>. If the input stream runs out of data the method
     * stops trying to read.
     *
     * @return the number of bytes actually read.
     */
    private static synchronized int readFully(InputStream in, byte[] dest, int amt) throws IOException {
        // A single read may return fewer bytes than requested, so the loop keeps asking only for
        // the remainder. It returns less than amt only at end of stream, and 0 when the stream was
        // already exhausted, which is what ends the export loop.
        int off = 0;

        while (off < amt) {
            int read = in.read(dest, off, amt - off);
            if (read == -1) {
                return off;
            }
            off += read;
        }
        return off;
    }

    /**
     * Volume curve for export that multiplies the entry's own fade and volume curve by the ducking
     * curve. Ducking is dropped at construction when the playback iteration excludes it. Example:
     * an entry volume of 0.8 and a ducking value of 0.5 give 0.4.
     */
    private static class FadingAndDuckingVolumeFunction implements Function {
        final Function audioEntryVolumeFunction;
        final Function movieVolumeFunction;
        final AudioPlaybackPlan.PlaybackIteration playbackIteration;

        public FadingAndDuckingVolumeFunction(Function audioEntryVolumeFunction, AudioPlaybackPlan.PlaybackIteration playbackIteration, Function movieVolumeFunction) {
            this.audioEntryVolumeFunction = audioEntryVolumeFunction;
            if (playbackIteration.includeDucking)
                this.movieVolumeFunction = movieVolumeFunction;
            else
                this.movieVolumeFunction = null;
            this.playbackIteration = playbackIteration;
        }

        public double evaluate(double audioEntryTime) {
            double volume = audioEntryVolumeFunction.evaluate(audioEntryTime);
            if (movieVolumeFunction != null) {
                // The ducking function is evaluated on the track timeline, so the entry-local time
                // is first mapped through this iteration's offset.
                double movieTime = playbackIteration.getAudioTrackTime(audioEntryTime);
                volume *= movieVolumeFunction.evaluate(movieTime);
            }
            return volume;
        }
    }

    /**
     * Returns the entry's own file untouched when there is nothing to bake in. Otherwise it
     * renders every iteration of a playback plan through the fade and ducking filter and appends
     * the PCM into one temporary WAV. A null entry throws NullPointerException, and a null task
     * gets a fresh TaskDescription so the cancellation checks still work.
     */
    public static File getExportableAudioFile(AudioEntry audioEntry, boolean mustReturnWavFile, TaskDescription taskDescription) throws IOException {
        if (audioEntry == null)
            throw new NullPointerException();
        if (taskDescription == null)
            taskDescription = new TaskDescription();

        double naturalDuration = audioEntry.getNaturalDuration();
        double duration = audioEntry.getDuration();
        // Time comparisons here use a 0.001 s tolerance; for example, a duration of 12.0005
        // against a natural duration of 12.0 still counts as normal.
        boolean isNormalDuration = (Math.abs(naturalDuration - duration) < 0.001);

        // If the audio file is not clipped, faded, or ducking then
        // then we can just return the original audio file.
        File file = audioEntry.getFile();
        String fileType = MiscIO.getSuffix(file);
        // Clipped means the clip doesn't start at 0 or doesn't stop at the natural end. Fade times
        // are absolute positions, so a fade exists when the fade-in point differs from the clip
        // start or the fade-out point differs from the clip stop. Example: clip 0–30 with fade-in
        // at 2 is faded.
        boolean isClipped = (Math.abs(audioEntry.getClipStartTime() - 0) > 0.001) ||
                (Math.abs(audioEntry.getClipStopTime() - naturalDuration) > 0.001);
        boolean isFaded = (Math.abs(audioEntry.getFadeInTime() - audioEntry.getClipStartTime()) > 0.001) ||
                (Math.abs(audioEntry.getFadeOutTime() - audioEntry.getClipStopTime()) > 0.001);
        boolean isDucking = audioEntry.isDucking();
        // When a WAV file isn't required, any source type passes this check.
        boolean isCorrectFileType = mustReturnWavFile ? "wav".equalsIgnoreCase(fileType) : true;
        if (!isClipped && !isFaded && !isDucking && isCorrectFileType && isNormalDuration)
            return file;

        // Otherwise we need to create a file that incorporates those aspects of the AudioEntry.
        AudioPlaybackPlan plan = new AudioPlaybackPlan(audioEntry, 0, true);

        // Stays null until the first iteration writes the header. Later iterations append their
        // samples without being checked against that format.
        WavFormatChunk format = null;
        byte[] data = new byte[4096];

        // Find the volume function governing Movie Track Ducking (if any)
        Function movieFunction;
        // Looks for the ducking curve first on a VisualTreeAnimation grandparent, then on a parent
        // AudioTrack's non-ducking number line. If neither yields a curve, ducking is skipped.
        if (audioEntry.isDucking() && audioEntry.getParent().getParent() instanceof VisualTreeAnimation) {
            VisualTreeAnimation anim = (VisualTreeAnimation)audioEntry.getParent().getParent();
            movieFunction = Ducking.getDuckingVolumeFunction(anim.getNonDuckingAudioEntryNumberLine());
        } else
            movieFunction = null;
        if (movieFunction == null && audioEntry.getParent() instanceof AudioTrack && audioEntry.isDucking()) {
            AudioTrack track = (AudioTrack)audioEntry.getParent();
            NumberLine numberLine = track.getNonDuckingNumberLine();
            if (numberLine != null)
                movieFunction = Ducking.getDuckingVolumeFunction(numberLine);
        }

        WavFileWriter writer = null;
        try {
            // Keeps up to 15 ASCII letters of the entry name and drops everything else, so only
            // letters reach the temp file name. Example: "My Song #2!" gives "exportMySong".
            StringBuffer name = new StringBuffer();
            for (int a = 0; a < audioEntry.getName().length() && name.length() < 15; a++) {
                char c = audioEntry.getName().charAt(a);
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
                    name.append(c);
            }
            File outputFile = FileManager.createTempFile(-1, null, "export" + name, "wav", true);
            writer = new WavFileWriter(outputFile);

            AudioPlaybackPlan.PlaybackIteration[] playbackIterations = plan.getIterations();
            for (AudioPlaybackPlan.PlaybackIteration currentPlayback : playbackIterations) {
                // Cancellation is checked before each iteration and again after every 4096-byte
                // block is read.
                taskDescription.checkCancellation();

                // Each iteration reopens and decodes the source file from its start.
                AudioInputStream audioIn = getAudioInputStream(file, true);
                try {
                    // Filter the stream for fading
                    Function volumeFunction = new FadingAndDuckingVolumeFunction(audioEntry.getVolumeFunction(), currentPlayback, movieFunction);
                    // The volume filter receives the stream only after it has been converted to
                    // PCM.
                    audioIn = AudioInputStreamToolkit.convertToPCM(audioIn);
                    audioIn = currentPlayback.filter(audioEntry.createVolumeControl(), audioIn, volumeFunction);

                    // Write the audio stream
                    if (!WavPCMAudioInputStreamFilter.isWavCompatible(audioIn.getFormat()))
                        throw new RuntimeException("this audio stream is not compatible with wav files");
                    // The header is written once, from the first iteration's stream. Only 8- or
                    // 16-bit samples are accepted, the sample rate is rounded (44099.6 becomes
                    // 44100), and format tag 1 is the WAV PCM tag.
                    if (format == null) {
                        AudioFormat sourceFormat = audioIn.getFormat();
                        int bitsPerSample = sourceFormat.getSampleSizeInBits();
                        if (bitsPerSample != 8 && bitsPerSample != 16)
                            throw new IOException("unsupported bitsPerSample = " + bitsPerSample);
                        int bytesPerSample = sourceFormat.getSampleSizeInBits() / 8;
                        int numberOfChannels = sourceFormat.getChannels();
                        float sampleRate = sourceFormat.getSampleRate();

                        format = new WavFormatChunk(1, numberOfChannels, (int)(sampleRate + 0.5), bytesPerSample * 8);
                        writer.writeFormat(format);
                    }
                    // Write out the samples, periodically checking for cancel
                    int bytesRead;
                    // readFully returns 0 only at end of stream, which ends this iteration's copy.
                    while ((bytesRead = readFully(audioIn, data, data.length)) > 0) {
                        taskDescription.checkCancellation();
                        writer.writeSample(data, 0, bytesRead);
                    }
                } finally {
                    // Clean up.
                    audioIn.close();
                }
            }
            return outputFile;
        } finally {
            // Closing happens before the file is returned. A close error is printed rather than
            // thrown, so a completed render still returns its file.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks only AudioInputStreamToolkits that claim the file, scanning from last to first. A
     * toolkit's result is skipped when it is null, has no encoding, or is µ-law encoded, and the
     * next toolkit is tried. The method returns null when none fits and neither reads nor updates
     * the preferred map.
     */
    public static AudioInputStream getAudioInputStream(File audioFile, boolean blockUntilAvailable) {
		initialize();
        AudioInputStream inputStream = null;
        AudioToolkit[] toolkitArray = getToolkits();
        for (int a = toolkitArray.length - 1; a >= 0; a--) {
            AudioToolkit toolkit = toolkitArray[a];
            try {
                if (!(toolkit instanceof AudioInputStreamToolkit))
                    continue;
                AudioInputStreamToolkit aist = (AudioInputStreamToolkit)toolkit;
                if (!aist.isSupported(audioFile))
                    continue;
                inputStream = aist.getAudioInputStream(audioFile, blockUntilAvailable);
                // If the toolkit did not return a usable result, go on to the next toolkit.
                AudioFormat format = inputStream == null ? null : inputStream.getFormat();
                AudioFormat.Encoding encoding = format == null ? null : format.getEncoding();
                boolean acceptableEncoding = encoding != null && !AudioFormat.Encoding.ULAW.equals(encoding);
                if (!acceptableEncoding)
                    continue;

                // Otherwise return the result.
                if (Debugger.Mask.LOG_AUDIO_PLAYBACK.isActive())
                    System.out.println("AU: getAudioInputStream " + toolkit.getClass().getName() + " " + audioFile.getAbsolutePath() + " " + format);
                return inputStream;
            } catch (UnsupportedOperationException e) {
            } catch (Throwable t) {
                System.err.println("The following error occurred when the toolkit "
                        + "\"" + toolkit.getClass().getName() + "\""
                        + " tried to get the sample iterator "
                        + "\"" + audioFile.getName() + "\":");
                ErrorManager.println(t);
            }
        }
        if (Debugger.Mask.LOG_AUDIO_PLAYBACK.isActive())
            System.out.println("AU: getAudioInputStream: no toolkits");
        return null;
    }

    /**
     * Only a positive duration in seconds counts as success. Zero or negative results move on to
     * the next toolkit, and -1.0 means no toolkit could measure the entry. A successful scan
     * records its toolkit as the entry's preferred one.
     */
    public static double getNaturalDuration(AudioEntry audio) {
		initialize();
        double d = -1.0;
        try {
            AudioToolkit t = preferredToolkits.get(audio);
            if (t != null) {
                d = t.getNaturalDuration(audio);
                if (d > 0) {
                    if (Debugger.Mask.LOG_AUDIO_PLAYBACK.isActive())
                        System.out.println("AU: getNaturalDuration " + t.getClass().getName() + " (pref) " + audio.getName() + " " + d);
                    return d;
                }
            }
        } catch (Throwable t) {
        }

        AudioToolkit[] toolkitArray = getToolkits();
        for (int a = toolkitArray.length - 1; a >= 0; a--) {
            AudioToolkit toolkit = toolkitArray[a];
            try {
                d = toolkit.getNaturalDuration(audio);
                if (d > 0) {
                    preferredToolkits.put(audio, toolkit);
                    if (Debugger.Mask.LOG_AUDIO_PLAYBACK.isActive())
                        System.out.println("AU: getNaturalDuration " + toolkit.getClass().getName() + " " + audio.getName() + " " + d);
                    return d;
                }
            } catch (UnsupportedOperationException e) {
            } catch (Throwable t) {
                // The entry may have no file, so the message falls back to the entry's name.
                if (audio.getFile() != null)
                    System.err.println("The following error occurred when the toolkit "
                            + "\"" + toolkit.getClass().getName() + "\""
                            + " tried to get the duration of the file "
                            + "\"" + audio.getFile().getName() + "\":");
                else
                    System.err.println("The following error occurred when the toolkit "
                            + "\"" + toolkit.getClass().getName() + "\""
                            + " tried to get the duration of the audio "
                            + "\"" + audio.getName() + "\":");
                ErrorManager.println(t);
            }
        }
        if (Debugger.Mask.LOG_AUDIO_PLAYBACK.isActive())
            System.out.println("AU: getNaturalDuration: no toolkits");
        return -1.0;
    }

    /**
     * Any non-null type counts as success. Unlike play and getNaturalDuration, a successful scan
     * here doesn't record its toolkit as preferred, and null means no toolkit recognised the
     * entry.
     */
    public static AudioToolkit.Type getDataType(AudioEntry audio) {
		initialize();
        try {
            AudioToolkit t = preferredToolkits.get(audio);
            if (t != null) {
                AudioToolkit.Type s = t.getDataType(audio);
                if (s != null) {
                    if (Debugger.Mask.LOG_AUDIO_PLAYBACK.isActive())
                        System.out.println("AU: getDataType " + t.getClass().getName() + " (pref) " + audio.getName() + " " + s);
                    return s;
                }
            }
        } catch (Throwable t) {
        }

        AudioToolkit[] toolkitArray = getToolkits();
        for (int a = toolkitArray.length - 1; a >= 0; a--) {
            AudioToolkit toolkit = toolkitArray[a];
            try {
                AudioToolkit.Type type = toolkit.getDataType(audio);
                if (type != null) {
                    if (Debugger.Mask.LOG_AUDIO_PLAYBACK.isActive())
                        System.out.println("AU: getDataType " + toolkit.getClass().getName() + " " + audio.getName() + " " + type);
                    return type;
                }
            } catch (UnsupportedOperationException e) {
            } catch (Throwable t) {
                System.err.println("The following error occurred when the toolkit "
                        + "\"" + toolkit.getClass().getName() + "\""
                        + " tried to get the data type of "
                        + "\"" + audio.getFile().getName() + "\":");
                ErrorManager.println(t);
            }
        }
        return null;
    }

    /**
     * Replaces the entry's file with a resampled copy at the given quality. A null or identical
     * result leaves the entry unchanged. The old file is deleted, and the "original file" value
     * cleared, only when the old file is a temp file. The method doesn't call initialize.
     */
    public static void resampleAudioEntry(AudioEntry audioEntry, String quality) throws IOException {
        File originalFile = audioEntry.getFile();
        File f = audioEntry.getFile();
        String type = MiscIO.getSuffix(f.getName(), true);
        // useQT needs both a working QT for Java and a Mac. When useQT holds, QT resamples any
        // type; without it, "mov" files go to WAV extraction and every other type goes to the Java
        // resampler.
        boolean useQT = QTMiddleMan.isQTJavaWorking() && OSTricks.usingMac;
        boolean needsQT = type.equals("mov");
        if (!useQT && !needsQT)
            f = MiscJavaAudio.resampleAudioFile(f, quality);
        else if (useQT)
            f = MiscQT.resampleAudioFile(f, quality);
        else
            f = MiscQT.extractAudioAsWAVFile(f, quality);
        if (f != null && !f.equals(originalFile)) {
            audioEntry.setFile(f);
            if (FileManager.isTempFile(originalFile)) {
                originalFile.delete();
                audioEntry.setValue("original file", null);
            }
        }

    }

    /**
     * Unlike the other lookups, the preferred toolkit's answer is final, true or false; only an
     * exception from it leads to the scan. In the scan, the first success is recorded as
     * preferred, and all exceptions are ignored silently.
     */
    public static boolean queueClip(AudioEntry audio) {
		initialize();
        boolean success = false;
        try {
            AudioToolkit t = preferredToolkits.get(audio);
            if (t != null) {
                success = t.queueClip(audio);
                if (Debugger.Mask.LOG_AUDIO_PLAYBACK.isActive())
                    System.out.println("AU: queue " + t.getClass().getName() + " (pref) " + audio.getName());
                return success;
            }
        } catch (Throwable t) {
        }

        AudioToolkit[] toolkitArray = getToolkits();
        for (int a = toolkitArray.length - 1; a >= 0; a--) {
            AudioToolkit toolkit = toolkitArray[a];
            try {
                success = toolkit.queueClip(audio);
                if (success) {
                    preferredToolkits.put(audio, toolkit);
                    if (Debugger.Mask.LOG_AUDIO_PLAYBACK.isActive())
                        System.out.println("AU: queue " + toolkit.getClass().getName() + " " + audio.getName());
                    return true;
                }
            } catch (UnsupportedOperationException e) {
            } catch (Throwable t) {
            }
        }
        if (Debugger.Mask.LOG_AUDIO_PLAYBACK.isActive())
            System.out.println("AU: queue: no toolkits");
        return false;
    }

    /**
     * Clears queues in reverse order with no exception handling, so a failing toolkit stops the
     * loop and the exception reaches the caller.
     */
    public static void clearQueues() {
        for (int a = toolkits.size() - 1; a >= 0; a--)
            toolkits.elementAt(a).clearQueue();
    }

    /**
     * Wall-clock millis of the latest stop call per file, written by stop and never cleared.
     */
    private static Hashtable<File, Long> stopTimeTable = new Hashtable<File, Long>();

    public static long stopLastCalledAt(AudioEntry e) {
        return stopLastCalledAt(e.getFile());
    }

    /**
     * Returns 0 when stop was never called for the file.
     */
    public static long stopLastCalledAt(File f) {
        Long l = stopTimeTable.get(f);
        if (l == null)
            return 0;
        else
            return l.longValue();
    }

    /**
     * Stack trace captured at the latest stop call per file; each call overwrites the previous
     * one.
     */
    private static Hashtable<File, String> stopStackTraceTable = new Hashtable<File, String>();

    public static String stopLastCalled(AudioEntry e) {
        return stopLastCalled(e.getFile());
    }

    /**
     * Null when stop was never called for the file.
     */
    public static String stopLastCalled(File f) {
        return stopStackTraceTable.get(f);
    }

}
