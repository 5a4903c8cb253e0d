package com.t4l.timing;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.Ducking;
import com.t4l.audio.VolumeControl;
import com.t4l.math.LinearFunction;

/**
 * an item to execute within a schedule. This particular schedule item plays an
 * audio clip in the background and reduces the volume of any remaining audio
 * items. When the clip is complete, it increases the volume of the remaining
 * audio objects back to their un-ducked level. This item inforces only one
 * ducking at a time.
 */

public class AudioScheduleItem implements ScheduleItem {

    /**
     * the audio entry (usually a voiceover track)
     */
    protected AudioEntry audio;

    /**
     * the volume control used to duck out the background tracks
     */
    protected VolumeControl duckingVolumeControl;

    /**
     * an initial constructor
     * 
     * @param e
     *            the entry
     * @param duckingVolumeControl
     *            the volume control used to duck out the background tracks. may
     *            be null.
     */
    public AudioScheduleItem(AudioEntry e, VolumeControl duckingVolumeControl) {
        audio = e;
        // A null control is replaced by a private VolumeControl, so the ducking thread can always
        // call set and get without null checks; ducking then affects nothing else.
        this.duckingVolumeControl = duckingVolumeControl == null ? new VolumeControl()
                : duckingVolumeControl;
    }

    /**
     * an internal thread used to start the audioitem
     */
    class PlayAudioThread extends Thread {
        Playback playback;

        long startTime;

        /**
         * a public constructor
         * 
         * @param startTime
         *            the start time
         */
        public PlayAudioThread(Playback playback, long startTime) {
            super("PlayAudioThread: " + audio.getName());
            this.playback = playback;
            this.startTime = startTime;
        }

        public void run() {
            // schedule the audio clip for playback synchronously (so that we
            // know exactly when it ends)
            AudioUtilities.play(audio, System.currentTimeMillis() + startTime,
                    true);
        }
    }

    /**
     * an internal thread that handles the ducking in the background of this
     * audio clip
     */
    class DuckBackgroundThread extends Thread {

        PlayAudioThread audioThread;

        DuckBackgroundThread(PlayAudioThread p) {
            super("DuckBackgroundThread: " + audio.getName());
            audioThread = p;
        }

        @Override
        public void run() {
            // Claiming the static slot makes any older ducking thread return at its next check, so
            // only the newest clip drives the volume.
            CURRENT_DUCKING_THREAD = this;
            // update the ducking of audio clips in the background until there
            // are no more to duck
            long myStart = System.currentTimeMillis();
            final long FADE_DURATION = (long) (Ducking.getFadeDuration() * 1000f);
            float DUCKED_VOLUME = Ducking.getDuckingVolume();
            // Maps fade progress 0..1 onto volume 1..DUCKED_VOLUME. With a duck volume of 0.3 and
            // half the fade elapsed, the volume is 0.65.
            LinearFunction descend = new LinearFunction(0, 1, 1, DUCKED_VOLUME);
            boolean descending = true;
            while (audioThread.isAlive()) {
                if (CURRENT_DUCKING_THREAD != this) {
                    // another thing is ducking, so give up
                    return;
                }

                // calculate the correct fade, given the current time
                if (descending) {
                    long elapsed = System.currentTimeMillis() - myStart;
                    // With a fade duration under one millisecond, FADE_DURATION is 0 and this
                    // division yields Infinity or NaN. Both fail the test below, so the volume
                    // jumps straight to its target.
                    float elapsedPercentage = elapsed / (float) FADE_DURATION;
                    if (elapsedPercentage < 1f) {
                        float volume = (float) descend.evaluate(elapsedPercentage);
                        duckingVolumeControl.set(volume);
                    } else {
                        duckingVolumeControl.set(DUCKED_VOLUME);
                        descending = false;
                    }
                }

                // then update the ducking
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }
            }
            // The ascent starts from whatever volume was reached, so a clip that ends mid-descent
            // fades back up from that level and does not jump.
            LinearFunction ascend = new LinearFunction(0, duckingVolumeControl
                    .get(), 1, 1);
            myStart = System.currentTimeMillis();

           while (true) {
                if (CURRENT_DUCKING_THREAD != this) {
                    // another thing is ducking, so give up
                    return;
                }

                // calculate the correct fade, given the current time
                long elapsed = System.currentTimeMillis() - myStart;
                float elapsedPercentage = elapsed / (float) FADE_DURATION;
                // Written as a negated test so that a NaN fraction also ends the loop.
                if (!(elapsedPercentage < 1f)) {
                	break;
                }
                float volume = (float) ascend.evaluate(elapsedPercentage);
                duckingVolumeControl.set(volume);

                // then update the ducking
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }
            }

            // Guarantees the background ends at full volume even when the last step fell short of
            // 1.
            duckingVolumeControl.set(1);
        }
    }

    static DuckBackgroundThread CURRENT_DUCKING_THREAD;

    /**
     * instantly start only the <code>element</code>
     * 
     * @param playback
     * @param startTime
     *            the time the object should pretend to have started.
     */
    public void start(Playback playback, long startTime) {
        PlayAudioThread playAudioThread = new PlayAudioThread(playback,
                startTime);
        // The play thread is started first so that audioThread.isAlive() is already true when
        // ducking begins.
        playAudioThread.start();
        DuckBackgroundThread duckingThread = new DuckBackgroundThread(
                playAudioThread);
        duckingThread.start();
    }

    /**
     * stop only the <code>element</code>
     * 
     * @param playback
     */
    public void pause(Playback playback) {
        // Only the clip is stopped. Its ducking thread sees the play thread end and fades the
        // background back up.
        AudioUtilities.stop(audio);
    }

    /**
     * flush only the <code>element</code>
     * 
     * @param playback
     */
    public void flush(Playback playback) {
    }
}
