/*
 * Plays, queues and records sound through DirectShow filtergraphs. getMovie builds graphs on
 * demand, paused at time zero, and keeps them in the static movies table by AudioEntry ID. A graph
 * leaves that table after playback or when stop is called. queueClip builds graphs ahead of time
 * into soundQueue, and doPlay takes from it first. doPlay waits for the iteration to start, seeks,
 * plays and blocks until the iteration ends, while VolumeAdjuster sets volume and ducking on each
 * update. record hands off to the capture dialog, and stopLastTable remembers when stop last ran
 * for each file.
 */
package com.t4l.ds;

import com.t4l.UserCancelledException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioPlaybackPlan;
import com.t4l.audio.AudioToolkit;
import com.t4l.audio.BasicAudioToolkit;
import com.t4l.audio.BasicPlaybackIterationListener;
import com.t4l.error.ErrorManager;
import com.t4l.util.Strings;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;

public class DSAudioToolkit extends BasicAudioToolkit {

  static Hashtable<Long,DSFiltergraph> movies = new Hashtable<Long,DSFiltergraph>();

  static DSFilterInfo[][] devices;

  /**
   * getMovie registers this listener on each graph it builds. On a "volume" change, the source is
   * taken to be an AudioEntry and its cached graph is looked up without building a new one. A
   * missing graph or a null value causes an exception that is only printed.
   */
  PropertyChangeListener volumeListener = new PropertyChangeListener() {

    public void propertyChange(PropertyChangeEvent e) {

      if (e.getPropertyName().equals("volume")) {

        AudioEntry src = (AudioEntry) e.getSource();

        try {
          DSFiltergraph m = getMovie(src, false);
          if (m == null)
            throw new NullPointerException();
          Number n = (Number) e.getNewValue();
          if(n == null) throw new NullPointerException();
          m.setVolume(n.floatValue());
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }

      }

    }

  };

  public DSAudioToolkit() {

    // These file suffixes are passed to the base class as the formats this toolkit handles.
    super(new String[] { "wav", "au", "mp3", "mpg3", "wave", "aifc", "mp4", "mpg4", "m4a" });

  }

  /**
   * This builds and caches a graph as a side effect. The result is SOUND if a graph could be
   * built, and null if not.
   */
  public AudioToolkit.Type getDataType(AudioEntry audio) {

    DSFiltergraph graph = getMovie(audio, true);

    if (graph != null)
      return AudioToolkit.Type.SOUND;
    return null;

  }

  /**
   * Converts milliseconds to seconds: 2500 becomes 2.5. The result is 0 when no graph can be
   * built.
   */
  public double getNaturalDuration(AudioEntry audio) throws Exception {

    DSFiltergraph graph = getMovie(audio, true);

    if (graph != null) {

      // millis to seconds

      return graph.getDuration() / 1000.0;

    }
    else
      return 0;

  }

  /**
   * Holds the graph through a weak reference so the listener does not keep it alive. Once the
   * graph is collected, playbackUpdate throws, and the exception is caught and printed.
   */
  private static class VolumeAdjuster extends BasicPlaybackIterationListener {

    WeakReference<DSFiltergraph> graphRef;

    VolumeAdjuster(AudioEntry audio, DSFiltergraph graph, boolean includeDucking) {

      super(audio, includeDucking);
      graphRef = new WeakReference<DSFiltergraph>(graph);

    }

    @Override
    public void playbackUpdate(AudioPlaybackPlan.PlaybackIteration iteration, double audioTime, double audioTrackTime) {

      DSFiltergraph graph = graphRef.get();

      // DirectSound's getTime returns time in *milliseconds*.

      try {

        // The volume curve is read at graph time and the ducking curve at track time, and the two
        // are multiplied. For example, 1500 ms gives 1.5 s; a volume of 0.8 and ducking of 0.5
        // give 0.4.
        float time = graph.getTime() / 1000.f;
        audioTrackTime = iteration.getAudioTrackTime(time);

        float volume = (float)volumeFunction.evaluate(time);

        if (duckingFunction != null) {

          // adjust for ducking if present.

          volume *= duckingFunction.evaluate(audioTrackTime);

        }

        graph.setVolume(volume);

      }
      catch (Exception e) {
        e.printStackTrace();
      }

    }

  }

  protected AudioToolkit.Playback doPlay(AudioEntry audio, AudioPlaybackPlan.PlaybackIteration iteration)
      throws UnsupportedOperationException {

    // A graph queued earlier is used once and then dropped from the queue. Otherwise the cached
    // graph is used, or a new one is built.
    DSFiltergraph graph = soundQueue.remove(audio);

    if (graph == null) {

      graph = getMovie(audio, true);

    }

    if (graph == null) {

      throw new UnsupportedOperationException();

    }

    VolumeAdjuster volumeAdjuster = new VolumeAdjuster(audio, graph, iteration.includeDucking);

    try {

      // If the plan stops before this iteration starts, the method returns without playing. The
      // graph then stays in movies for later use.
      iteration.blockUntilStarts(audio);

    }
    catch (AudioPlaybackPlan.PrematureStop stop) {
      // premature stop while waiting for iteration to start.
      return AudioToolkit.GoodPlayback.PREMATURE_STOP;
    }

    iteration.addPlaybackListener(volumeAdjuster);

    // Converts seconds to milliseconds, dropping any fraction: 1.25 becomes 1250.
    graph.setTimeValue((int) (iteration.audioStartTime * 1000));

    graph.play();

    try {

      iteration.blockUntilFinished(audio);

    }
    catch (AudioPlaybackPlan.PrematureStop stop) {

      // stop playing sound early.

      return AudioToolkit.GoodPlayback.PREMATURE_STOP;

    }
    finally {

      // This runs both after normal completion and after a premature stop. The graph is stopped,
      // disposed of and removed, so the next play builds a new one.
      iteration.removePlaybackListener(volumeAdjuster);
      graph.stop();
      graph.dispose();
      removeMovie(audio);

    }

    return AudioToolkit.GoodPlayback.SUCCESSFUL;

  }

  public boolean isQueued(AudioEntry audio) {

    return soundQueue.containsKey(audio);

  }

  public AudioEntry record(Component host) throws UnsupportedOperationException,
      UnsupportedEncodingException {

    DSAudioCaptureDialog dialog;

    try {

      // A host that is neither a Dialog nor a Frame fails the cast. The catch below turns that
      // into UnsupportedOperationException.
      if (host instanceof Dialog)
        dialog = new DSAudioCaptureDialog((Dialog) host);
      else
        dialog = new DSAudioCaptureDialog((Frame) host);

    }
    catch (Exception e) {

      System.err
          .println("The following error occurred when I tried to initialize the sound recorder:");

      ErrorManager.println(e);

      throw new UnsupportedOperationException(e.getLocalizedMessage());

    }

    // The dialog is modal, so this call returns only after Save, Cancel or a window close.
    dialog.setVisible(true);

    File file = dialog.getFile();

    dialog = null;

    if (file == null)
      // user cancellation.
      throw new UserCancelledException();

    if (!file.exists())
      throw new UnsupportedOperationException();

    return new AudioEntry(0, file, Strings.Get("QTAudioToolkit.DefaultRecordedAudioName"));

  }

  /**
   * Stops and disposes of every cached graph and removes each entry during the loop. Hashtable key
   * enumerations are not fail-fast, so removing entries does not end the loop with an exception.
   */
  public void shutdown() {

    Enumeration<Long> k = movies.keys();

    while (k.hasMoreElements()) {

      Long key = k.nextElement();

      Object m = movies.get(key);
      if (m instanceof DSFiltergraph) {
        DSFiltergraph graph = (DSFiltergraph) m;
        graph.stop();
        graph.dispose();
      }

      movies.remove(key);

    }

  }

  /**
   * Acts only on a graph that already exists and never builds one. It records the time of the
   * stop, then takes the graph out of both the cache and the queue. The return value tells whether
   * a graph was found.
   */
  public boolean stop(AudioEntry audio) throws Exception {

    DSFiltergraph graph = getMovie(audio, false);

    if (graph != null) {

      long t = System.currentTimeMillis();

      stopLastTable.put(audio.getFile(), new Long(t));

      graph.stop();

      graph.dispose();

      removeMovie(audio);

      soundQueue.remove(audio);

      return true;

    }
    else
      return false;

  }

  private static Hashtable<File,Long> stopLastTable = new Hashtable<File,Long>();

  /**
   * Returns 0 for a file that has never been stopped.
   */
  public static long stopLastCalledAt(AudioEntry e) {
    return stopLastCalledAt(e.getFile());
  }

  public static long stopLastCalledAt(File f) {
    Long l = stopLastTable.get(f);
    if (l == null)
      return 0;
    else
      return l.longValue();
  }

  /**
   * Returns the cached graph. If create is true, it builds, pauses and caches a new one instead. A
   * failure to build, including a LinkageError, gives null instead of an exception.
   */
  private DSFiltergraph getMovie(AudioEntry audio, boolean create) {
    Long ID = new Long(audio.getID());
    Object m = movies.get(ID);

    if (m != null) {
      if (m instanceof DSFiltergraph) {
        return (DSFiltergraph) m;
      }
      else
        movies.remove(ID);
    }
    else if (create) {

      try {

        DSFiltergraph newGraph = DSFiltergraph.createDSFiltergraph(
            audio.getFile().getAbsolutePath(),
            2, null);

        // Each new graph waits at time zero, paused, until doPlay seeks and starts it.
        newGraph.setTimeValue(0);

        newGraph.pause();

        // add a volume adjuster listener.

        newGraph.addPropertyChangeListener(volumeListener);

        movies.put(ID, newGraph);

        return newGraph;

      }
      catch (Exception | LinkageError e) {
        // without its native DirectShow layer no graph can be built either

        return null;

      }

    }
    return null;
  }

  private void removeMovie(AudioEntry audio) {
    Long ID = new Long(audio.getID());
    movies.remove(ID);
  }

  /**
   * Maps an entry to a graph that was built ahead of time; the same graph object is also held in
   * movies.
   */
  private final Hashtable<AudioEntry,DSFiltergraph> soundQueue = new Hashtable<AudioEntry,DSFiltergraph>();

  public void clearQueue() {

    soundQueue.clear();

  }

  /**
   * Any Throwable is printed and reported as false. On success, the graph is already in both
   * movies and soundQueue.
   */
  public boolean queueClip(AudioEntry audio) {

    try {

      DSFiltergraph graph = getMovie(audio, true);

      if (graph == null)
        return false;

      soundQueue.put(audio, graph);

      return true;

    }
    catch (Throwable e) {
      e.printStackTrace();
      return false;
    }

  }

  public void removeFromQueue(AudioEntry audio) {

    soundQueue.remove(audio);

  }

}
