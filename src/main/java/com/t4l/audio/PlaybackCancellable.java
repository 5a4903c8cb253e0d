package com.t4l.audio;

import java.lang.ref.WeakReference;

/**
 * This class defines whether or not one audio track is cancelled
 */
public class PlaybackCancellable {

  /**
   * Held weakly so a pending playback check does not keep the entry alive; once it is collected
   * the playback counts as cancelled.
   */
  WeakReference<AudioEntry> audioRef;
  long created = System.currentTimeMillis();

  public PlaybackCancellable(AudioEntry audio) {
    audioRef = new WeakReference<AudioEntry>(audio);
  }

  public boolean isCancelled() {
    AudioEntry audio = audioRef.get();
    if (audio == null) {
      return true;
    }

    // check whether playback was stopped after this was created
    long lastStop = AudioUtilities.stopLastCalledAt(audio);

    // Any stop recorded after this object was made cancels it; a stop at the same millisecond does
    // not.
    if (created < lastStop) {
      return true;
    }

    return false;
  }
}
