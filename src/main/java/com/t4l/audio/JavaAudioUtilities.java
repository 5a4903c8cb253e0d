/*
 * Static helpers that choose a capture mixer and an audio format for the recorder. getDefaultMixer
 * finds the target line used for a low-quality microphone format and picks a mixer offering it,
 * skipping as many matches as a stored preference says. findBestMatch searches that mixer's target
 * lines for a format equal or closest to the preferred one, scored by compare, and
 * isFullySpecifiedAudioFormat checks whether a format has concrete rates and sizes. With the
 * audio-playback debug mask on, loading the class prints every mixer with its target lines and
 * their formats.
 */
package com.t4l.audio;

import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;

import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * This class aims to gather general static methods used by several Java Audio classes.
 */
public class JavaAudioUtilities {

  static {
    if (Debugger.Mask.LOG_AUDIO_PLAYBACK.isActive()) {
      try {
        System.out.println("JavaAudioUtilities Mixers:");
        Mixer.Info[] info = AudioSystem.getMixerInfo();
        for (int i = 0; i < info.length; i++) {
          System.out.println((i + 1) + "/" + info.length + ": " + info[i]);
          Mixer mixer = AudioSystem.getMixer(info[i]);
          Line.Info[] lineInfo = mixer.getTargetLineInfo();
          for (int j = 0; j < lineInfo.length; j++) {
            System.out.println("\t" + (j + 1) + "/" + lineInfo.length + ": " + lineInfo[j]);
            if (lineInfo[j] instanceof DataLine.Info) {
              DataLine.Info dataInfo = (DataLine.Info) lineInfo[j];
              AudioFormat[] formats = dataInfo.getFormats();
              for (int k = 0; k < formats.length; k++) {
                System.out.println("\t\t" + (k + 1) + "/" + formats.length + ": " + formats[k]);
              }
            }
          }
        }
      } catch (Throwable t) {
        // A failure while listing devices is only logged, so class loading still completes.
        ErrorManager.println(t);
      }
    }
  }

  /**
   * Get the default mixer
   */
  public static Mixer getDefaultMixer() {
    try {
      Line.Info info = null;
      { // get a target line info compatible with mic: use it to get its mixer
        AudioFormat format = MiscJavaAudio.getFormat(AudioUtilities.VALUE_QUALITY_LOW);
        // AudioSystem.getTargetDataLine throws when no line supports the format; the catch below
        // then logs it and the method returns null.
        TargetDataLine line = AudioSystem.getTargetDataLine(format);
        info = line.getLineInfo();
      }
      // The selectedMixer preference counts matching lines to skip: with offset 1 the first mixer
      // offering an equal target line is passed over and the second is returned. Fewer matches
      // than offset + 1 yield null, and without roaming preferences the first match is used.
      int offset = 0;
      if (PreferenceManager.roaming != null) {
          offset = PreferenceManager.roaming.getInt("audio.selectedMixer", 0);
      }
      javax.sound.sampled.Mixer.Info [] mixers = AudioSystem.getMixerInfo();
      for (int i = 0; i < mixers.length; i++) {
        Mixer.Info mi = mixers[i];
        Mixer mixer = AudioSystem.getMixer(mi);
        Line.Info[] linfo = mixer.getTargetLineInfo();
        for (int j = 0; j < linfo.length; j++) {
          if (info.equals(linfo[j])) {
            if (offset == 0) {
              if (Debugger.Mask.LOG_AUDIO_PLAYBACK.isActive()) {
                System.out.println("JavaAudioUtilities.getDefaultMixer(): " + mi);

              }
              return mixer;
            } else {
              offset--;
            }
          }
        }
      }
      return null;
    } catch (Exception e) {
      ErrorManager.println(e);
    }
    return null;
  }

  /**
   * Finds the supported format which has the fewest differing attributes to the preferredFormat argument.
   * If a perfect match is found, that matching instance is returned.
   * @param mixer Mixer to retrieve info from
   * @param preferredFormat The preferred format to match to
   * @return the closest supported format, or null if there is none
   */
  public static AudioFormat findBestMatch(Mixer mixer, AudioFormat preferredFormat) {
    // If no default mixer is found either, mixer stays null and the next call throws, so callers
    // see an exception rather than a null result.
    if (mixer == null) {
      mixer = getDefaultMixer();
    }
    javax.sound.sampled.Mixer.Info info = mixer.getMixerInfo();
    Line.Info[] linfo = mixer.getTargetLineInfo();

    Vector audioFormats = new Vector();
    for (int j = 0; j < linfo.length; j++) {
      Line.Info li = linfo[j];
      if (li instanceof DataLine.Info) {
        DataLine.Info di = (DataLine.Info) li;
        AudioFormat[] sf = di.getFormats();
        for (int k = 0; k < sf.length; k++) {
          // matches treats unspecified values in the supported format as wildcards, so such a
          // format is returned as is, possibly with its rates still unspecified.
          if (sf[k].matches(preferredFormat)) {
            return sf[k];
          }
          audioFormats.add(sf[k]);
        }
      }
    }
    AudioFormat bestMatch = null;
    int bestScore = Integer.MAX_VALUE;
    // Candidates are scanned from last to first, and one replaces the best only if it scores lower
    // and also has a higher sample rate: visiting A (score 3, 44100 Hz) and then B (score 1, 8000
    // Hz) keeps A. With no candidates the result is null.
    for (int i = audioFormats.size() - 1; i >= 0; i--) {
      AudioFormat af = (AudioFormat) audioFormats.get(i);
      int score = compare(preferredFormat, af);
      if (score < bestScore && (bestMatch == null || af.getSampleRate() > bestMatch.getSampleRate())) {
        bestMatch = af;
        bestScore = score;
      }
    }
    return bestMatch;
  }

  /**
   * Returns the number of differences between two formats.
   * @return Number of differing attributes. 0 is a match
   */
  private static int compare(AudioFormat f0, AudioFormat f1) {
    if (f0.matches(f1)) {
      return 0;
    }
    // Each of the six attributes that differs adds one: 44100 Hz 16-bit stereo against 8000 Hz
    // 8-bit mono with equal encoding and byte order differs in sample rate, channels, frame size
    // (4 vs 1) and sample size, scoring 4.
    int match = 0;
    match += f0.getSampleRate() != f1.getSampleRate() ? 1 : 0;
    match += f0.getChannels() != f1.getChannels() ? 1 : 0;
    match += f0.getFrameSize() != f1.getFrameSize() ? 1 : 0;
    match += f0.getSampleSizeInBits() != f1.getSampleSizeInBits()? 1 : 0;
    match += !f0.getEncoding().equals(f1.getEncoding()) ? 1 : 0;
    match += f0.isBigEndian() != f1.isBigEndian() ? 1 : 0;
    return match;
  }

  /**
   * Check if a given format is fully specified
   */
  public static boolean isFullySpecifiedAudioFormat(AudioFormat format) {
    // Only these four encodings are checked; any other counts as fully specified. A non-positive
    // frame rate, sample rate, sample size or channel count prints the reason to standard error
    // and yields false, and NOT_SPECIFIED, being -1, fails these checks.
    if (format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED)
        || format.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED)
        || format.getEncoding().equals(AudioFormat.Encoding.ULAW)
        || format.getEncoding().equals(AudioFormat.Encoding.ALAW)) {
      if (format.getFrameRate() <= 0) {
        System.err.println("invalid frame rate: "
            + (format.getFrameRate() == AudioSystem.NOT_SPECIFIED ? "NOT_SPECIFIED"
              : String.valueOf(format.getFrameRate())));
        return false;
      }
      if (format.getSampleRate() <= 0) {
        System.err.println("invalid sample rate: "
            + (format.getSampleRate() == AudioSystem.NOT_SPECIFIED ? "NOT_SPECIFIED"
              : String.valueOf(format.getSampleRate())));
        return false;
      }
      if (format.getSampleSizeInBits() <= 0) {
        System.err.println("invalid sample size in bits: "
            + (format.getSampleSizeInBits() == AudioSystem.NOT_SPECIFIED ? "NOT_SPECIFIED"
              : String.valueOf(format.getSampleSizeInBits())));
        return false;
      }
      if (format.getFrameSize() <= 0) {
        System.err.println("invalid frame size: "
            + (format.getFrameSize() == AudioSystem.NOT_SPECIFIED ? "NOT_SPECIFIED"
              : String.valueOf(format.getFrameSize())));
      }
      if (format.getChannels() <= 0) {
        System.err.println("invalid number of channels: "
            + (format.getChannels() == AudioSystem.NOT_SPECIFIED ? "NOT_SPECIFIED"
              : String.valueOf(format.getChannels())));
        return false;
      }
    }
    return true;
  }
}
