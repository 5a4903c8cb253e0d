package com.t4l;

import static org.junit.Assert.assertTrue;

import com.t4l.ib.pixie.PixieFrame;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.CollaborationPreference;
import com.t4l.util.Strings;
import com.t4l.visual.VisualTextBox;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Starts a program through its own main, as a user would: on a fresh machine its registration
 * dialog comes up, and the run goes on through the dialog's own trial choice ("Try it"), the way a
 * new user does. Returns the first visible frame of the class asked for.
 * <p>
 * Its home (surefire's user.home, under target/) has Documents and Pictures folders, as a desktop
 * account has, and the preference file it starts with turns collaboration off and points the vendor
 * servers' settings at this machine, so that no start test looks for teams or outside hosts on the network.
 */
public class ProgramStart {

  public static <T extends Frame> T start(final Runnable main, String prefsFile, Class<T> frameClass,
      long timeoutMillis) throws Exception {
    // Windows are shown and buttons are clicked, so a real display is required.
    if (GraphicsEnvironment.isHeadless()) {
      throw new IllegalStateException("a display is needed: run under xvfb-run");
    }
    File home = new File(System.getProperty("user.home"));
    new File(home, "Documents").mkdirs();
    new File(home, "Pictures").mkdirs();
    // The child JVM gets this JVM's home, tmpdir and class path, so the file is written where the
    // program will read it.
    Process prefs = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
        "-Djava.io.tmpdir=" + System.getProperty("java.io.tmpdir"), "-cp", System.getProperty("java.class.path"),
        ProgramStart.class.getName(), prefsFile).inheritIO().start();
    // A child that throws before System.exit(0) ends with a nonzero code.
    if (prefs.waitFor() != 0) {
      throw new IllegalStateException("the preference file was not written");
    }
    Thread starter = new Thread(main, "main of the program");
    // A daemon thread, so a main that never returns cannot keep the test JVM alive.
    starter.setDaemon(true);
    starter.start();
    long end = System.currentTimeMillis() + timeoutMillis;
    while (System.currentTimeMillis() < end) {
      // Windows left by earlier starts are passed over unless they are still showing.
      for (Window w : Window.getWindows()) {
        if (frameClass.isInstance(w) && w.isShowing()) {
          return frameClass.cast(w);
        }
        if (w.isShowing()) {
          // read once a window shows: the program's main initializes the strings' configuration
          // first, and two threads doing so at once would wait on each other
          final AbstractButton b = find(w, Strings.Get("Registrar.TryItButton"));
          if (b != null) {
            // The click goes to the event thread. It is queued again on each poll while the dialog
            // still shows.
            SwingUtilities.invokeLater(b::doClick);
          }
        }
      }
      Thread.sleep(250);
    }
    throw new AssertionError("no " + frameClass.getSimpleName() + " was shown in time");
  }

  /**
   * Writes collaboration.enabled=false and the vendor servers' settings into the preference file args[0]
   * of this home. It runs in a JVM of its own: the configuration is read once, under the application
   * name set at that moment, so in the test's JVM the program's main has to be the first to read it.
   */
  public static void main(String[] args) {
    PreferenceManager prefs = new PreferenceManager(args[0], true, false, false);
    prefs.setBoolean(CollaborationPreference.IS_ENABLED_KEY, false);
    // the vendor servers' settings name this machine, where nothing listens on port 1: no outside host is looked
    // up (BugReport.serverURL, read before the preferences, stands in the tests' copies of the .ini files)
    for (String server : new String[] { "MediaServer", "P4LBrowser" })
      prefs.setString(server + ".serverURL", "http://127.0.0.1:1/");
    prefs.save();
    // Exit code 0 is what start checks for.
    System.exit(0);
  }

  /** The button with this text in c, or null. */
  public static AbstractButton find(Container c, String text) {
    // Depth first: the first match in component order wins.
    for (Component child : c.getComponents()) {
      if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
        return (AbstractButton) child;
      }
      if (child instanceof Container) {
        AbstractButton b = find((Container) child, text);
        if (b != null) return b;
      }
    }
    return null;
  }

  /** Runs c on the event thread and gives back its result or its exception. */
  public static <T> T call(Callable<T> c) throws Exception {
    AtomicReference<T> result = new AtomicReference<T>();
    AtomicReference<Exception> error = new AtomicReference<Exception>();
    // invokeAndWait throws an Error when called on the event thread, so call must be used from
    // other threads.
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.set(c.call());
      } catch (Exception e) {
        error.set(e);
      }
    });
    // Exceptions of c are rethrown in the caller's thread. An Error from c comes back as
    // invokeAndWait's InvocationTargetException.
    if (error.get() != null) throw error.get();
    return result.get();
  }

  /** Waits up to 20 s until the condition holds. */
  public static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.call()) {
      // The condition is checked once before any timeout. After 20 s the wait fails with "timed
      // out".
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(200);
    }
  }

  /**
   * In a started Pixie, adds a text as its Add text button does, and gives the new box once it is
   * the leading selection.
   */
  public static VisualTextBox addText(PixieFrame frame) throws Exception {
    // Both are read on the event thread, once the frame has built its panel and canvas.
    waitFor(() -> call(() -> frame.getVisualCanvasPanel() != null && frame.getCanvas() != null));
    SwingUtilities.invokeAndWait(frame::addText);
    AtomicReference<VisualTextBox> box = new AtomicReference<VisualTextBox>();
    waitFor(() -> call(() -> {
      Object lead = frame.getVisualCanvasPanel().getSelectionModel().getLeadingSelection();
      // The box is kept only when the leading selection is a VisualTextBox.
      if (lead instanceof VisualTextBox) box.set((VisualTextBox) lead);
      return box.get() != null;
    }));
    return box.get();
  }
}
