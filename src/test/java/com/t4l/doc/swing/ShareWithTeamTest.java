/*
 * Drives a started Pixie through Share with a team, with collaboration running on an in-process
 * ActiveMQ broker that has persistence and JMX turned off. Each UI action runs through
 * ProgramStart.call. Meanwhile the test thread polls the open windows for each dialog by title:
 * the save question, then the save chooser, then the error dialog. The error text is gathered by
 * walking the dialog's component tree. A default uncaught exception handler collects anything
 * thrown on any thread, so an escaped exception fails the test.
 */
package com.t4l.doc.swing;

import static org.junit.Assert.assertTrue;

import com.t4l.ProgramStart;
import com.t4l.collaboration.jms.impl.ActiveMQCollaborationNetwork;
import com.t4l.ib.pixie.Pixie;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.UIManager;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

public class ShareWithTeamTest {
  /**
   * Share with a team asks to save an unsaved project first; Cancel in the save chooser ends in the
   * program's own message that the project must be saved, not in an uncaught exception.
   */
  @Test
  public void cancellingTheSaveShowsThatTheProjectMustBeSaved() throws Exception {
    final PixieFrame frame = ProgramStart.start(() -> Pixie.main(new String[0]), "Pixie 4 Prefs.pref",
        PixieFrame.class, 240000);
    ApplicationFrame.collaborationNetwork.setDelegate(new ActiveMQCollaborationNetwork(new ActiveMQConnectionFactory(
        "vm://share?broker.persistent=false&broker.useJmx=false"), InetAddress.getLoopbackAddress()));
    final List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
    // The handler is installed before the first click so that exceptions from the cancelled save
    // land in the list; CopyOnWriteArrayList lets other threads add while the test thread reads
    // it.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));

    ProgramStart.call(() -> { frame.doPublishToCollaborationGroup(); return null; });
    // Titles and button labels come from Strings and UIManager, so the lookups match whatever text
    // the running program shows.
    final Dialog question = dialog(Strings.Get("Pixie.PublishCollaborationGroup.SaveTitle"));
    ProgramStart.call(() -> { ProgramStart.find(question, Strings.Get("MessageDialog.OK")).doClick(); return null; });
    final Dialog save = dialog(Strings.Get("saveSiteAs"));
    ProgramStart.call(() -> { ProgramStart.find(save, UIManager.getString("FileChooser.cancelButtonText")).doClick(); return null; });
    final Dialog error = dialog(Strings.Get("MessageDialog.ErrorTitle"));
    String message = ProgramStart.call(() -> text(error));
    assertTrue(message, message.contains(Strings.Get("Pixie.PublishCollaborationGroup.SaveRequiredWarning")));
    assertTrue(uncaught.toString(), uncaught.isEmpty());
  }

  /** The showing dialog with this title, waited for up to 20 s. */
  private static Dialog dialog(String title) throws Exception {
    // The deadline is wall-clock time; with 200 ms pauses the windows are scanned about 100 times
    // before the AssertionError.
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      for (Window w : Window.getWindows()) {
        // Only a showing Dialog with an exactly equal title matches, so hidden dialogs left from
        // earlier steps are passed over.
        if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) return (Dialog) w;
      }
      Thread.sleep(200);
    }
    throw new AssertionError("no dialog " + title);
  }

  private static String text(Container c) {
    StringBuilder s = new StringBuilder();
    for (Component child : c.getComponents()) {
      // A SimpleTextBoxComponent adds its text and is then also searched as a Container; pieces
      // are joined with no separator, which is why the caller checks with contains.
      if (child instanceof SimpleTextBoxComponent) s.append(((SimpleTextBoxComponent) child).getSimpleTextBox().getText());
      if (child instanceof Container) s.append(text((Container) child));
    }
    return s.toString();
  }
}
