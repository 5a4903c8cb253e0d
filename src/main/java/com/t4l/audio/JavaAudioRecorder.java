/*
 * Records microphone audio on a background thread into memory and saves it as a temporary WAV
 * file. startRecording stops any running capture or creates one, then calls Capture.start, which
 * opens a line in the best available format and starts a thread running Capture.run. run copies
 * chunks from the line into a byte buffer until stop clears the thread field. It then trims and
 * amplifies the bytes and writes them to recordedFile, which getAudioEntry wraps, or it returns
 * null when nothing was saved.
 */
package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.util.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

public class JavaAudioRecorder implements AudioRecorder {

  /**
   * Removes PADDING bytes from the start and the end of the recording,
   * if it is long enough.
   */
  private byte[] chopOff(byte[] nativePCM) {
    final int PADDING = 6000;
    // Trimming happens only above 2 × PADDING bytes: 20000 bytes become the 8000 bytes starting at
    // offset 6000, while 12000 bytes or fewer are returned unchanged.
    if (nativePCM.length > PADDING * 2) {
      byte[] b = new byte[nativePCM.length - PADDING * 2];
      System.arraycopy(nativePCM, PADDING, b, 0, b.length);
      return b;
    }
    return nativePCM;
  }

  class Capture implements Runnable {

    AudioFormat format;
    TargetDataLine line;
    Thread thread;
    String errMessage;

    public void start() throws Exception {
      openLine();

      // openLine reports failure only through shutDown and an early return, so start checks the
      // resulting fields instead of catching anything.
      if (format == null || line == null || !line.isOpen()) {
        if (errMessage == null) {
          throw new Exception("Cannot start recorder. Unknown Error.");
        } else {
          throw new Exception(errMessage);
        }
      }

      thread = new Thread(this);
      thread.setName("Capture");
      thread.start();
    }

    public void stop() {
      try {
        if (line != null) {
          line.close();
        }
      } catch (Throwable t) {
        t.printStackTrace();
      }

      // The thread field is run's loop flag: the line is closed, the flag cleared, and the loop
      // polls every 50 ms until run has returned, so once stop returns the recording has been
      // trimmed and written.
      Thread theThread = thread;
      thread = null;
      while (theThread != null && theThread.isAlive()) {
        try {
          Thread.sleep(50);
        } catch (Exception e) {
          Thread.yield();
        }
      }
    }

    private void shutDown(String message) {
      errMessage = message;
      thread = null;
    }

    public void openLine() {
      // Obtain And Open The Line
      format = MiscJavaAudio.getFormat(AudioUtilities.VALUE_QUALITY_BEST);
      try {
        // With a null mixer, findBestMatch uses the default mixer; any exception from it, such as
        // when no default mixer is found, ends the attempt with the no-device message.
        format = JavaAudioUtilities.findBestMatch(null, format);
      } catch (Exception e){
        shutDown("No supported recording device found.");
        return;
      }

      try {
        // The closest supported format can still leave values such as the sample rate unspecified,
        // so such a result is replaced by the preset best-quality format.
        if (!JavaAudioUtilities.isFullySpecifiedAudioFormat(format)) {
          format = MiscJavaAudio.getFormat(AudioUtilities.VALUE_QUALITY_BEST);
        }
      } catch (Exception e) {
        ErrorManager.println(e);
        format = MiscJavaAudio.getFormat(AudioUtilities.VALUE_QUALITY_BEST);
      }

      DataLine.Info info = new DataLine.Info(
          TargetDataLine.class, format);
      if (!AudioSystem.isLineSupported(info)) {
        shutDown("Line matching " + info + " not supported.");
        return;
      }

      try {
        line = (TargetDataLine) AudioSystem.getLine(info);
        line.open(format, line.getBufferSize());
      } catch (LineUnavailableException ex) {
        shutDown("Unable to open the line: " + ex);
        return;
      } catch (SecurityException ex) {
        shutDown(ex.toString());
        return;
      } catch (Exception ex) {
        ErrorManager.println(ex);
        shutDown(ex.toString());
        return;
      }
    }

    public void run() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      int frameSizeInBytes = format.getFrameSize();
      // Chunk size comes from one eighth of the line's buffer size taken as a frame count: an
      // 8000-byte buffer with 4-byte frames gives 1000 frames, so 4000 bytes per read.
      int bufferLengthInFrames = line.getBufferSize() / 8;
      int bufferLengthInBytes = bufferLengthInFrames * frameSizeInBytes;
      byte[] data = new byte[bufferLengthInBytes];

      // Get Data
      int numBytesRead;
      line.start();
      while (thread != null) {
        if ((numBytesRead = line.read(data, 0, bufferLengthInBytes)) == -1) {
          break;
        }
        out.write(data, 0, numBytesRead);
      }

      // Stop and close the line
      line.stop();
      line.close();
      line = null;

      // Release the captured data
      try {
        out.flush();
        out.close();
      } catch (IOException ex) {
        ex.printStackTrace();
      }

      byte[] audioBytes = out.toByteArray();
      audioBytes = chopOff(audioBytes);

      // The multiplier is computed on the already trimmed bytes and only a tenth of the
      // recommended value is applied before the bytes are wrapped for writing.
      float multiplier = AmplifiedAudioInputStream.getRecommendedMultiplier(audioBytes, format) * 0.1f;
      AmplifiedAudioInputStream.amplify(audioBytes, multiplier, format);

      ByteArrayInputStream bais = new ByteArrayInputStream(audioBytes);
      AudioInputStream audioInputStream = new AudioInputStream(bais,
        format,
        audioBytes.length/frameSizeInBytes);
      long milliseconds = (long) ((audioInputStream.getFrameLength() * 1000) / format.getFrameRate());

      try {
        // salva arquivo em disco ...
        audioInputStream.reset();
        recordedFile = FileManager.createTempFile(
            recordedFile != null ? recordedFile.hashCode() : -1l, null, "record", "wav", true);
        if (AudioSystem.write(audioInputStream, AudioFileFormat.Type.WAVE, recordedFile) == -1) {
          throw new IOException("Problems writing to file");
        }
      } catch (Exception ex) {
        // On any failure recordedFile is cleared, so getAudioEntry returns null rather than an
        // earlier recording.
        recordedFile = null;
        ex.printStackTrace();
      }
    }
  }

  boolean recording = false;
  File recordedFile = null;
  Capture capture = null;


  @Override
  public AudioEntry getAudioEntry() throws Exception {
    if (recordedFile == null) {
      return null;
    } else {
      return new AudioEntry(0.0, recordedFile, Strings.Get("RecordedAudio"));
    }
  }

  @Override
  public void initRecorder() throws Exception {
    capture = new Capture();
  }

  @Override
  public synchronized boolean isRecording() {
    // True only while a line exists and is active; before start, or after run has closed and
    // cleared the line, it is false.
    return capture != null && capture.line != null ? capture.line.isActive() : false;
  }

  @Override
  public synchronized void startRecording() throws Exception {
    recording = true;
    // An existing capture is stopped first, which blocks until its thread has saved the previous
    // recording, and the same instance is then restarted.
    if (capture != null) {
      capture.stop();
    } else {
      initRecorder();
    }
    capture.start();
  }

  @Override
  public synchronized void stopRecording() throws Exception {
    recording = false;
    if (capture != null) {
      capture.stop();
    }
  }
}
