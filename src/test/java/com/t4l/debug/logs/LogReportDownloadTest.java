package com.t4l.debug.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.t4l.io.SessionManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.stubs.bugreport.BugReportStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class LogReportDownloadTest {
  /**
   * A session log sent as the error dialog sends it reaches the bug report server, and the log
   * analyzer downloads it with its header; the id past the last ends the download, and a failed
   * download leaves no file behind.
   */
  @Test
  public void sentSessionLogIsDownloadedByTheAnalyzer() throws Exception {
    PreferenceManager.initialize("Log Report Test.pref", null);
    BugReportStandIn standIn = new BugReportStandIn();
    standIn.start(0);
    try {
      PreferenceManager.roaming.setString("BugReport.serverURL", standIn.getURL());
      // The session is initialized before the println so that the printed line falls inside the
      // log that uploadSessionLog sends.
      SessionManager.initialize("Pixie", 4f, true);
      System.out.println("a line of the session log");
      SessionManager.uploadSessionLog("java.lang.IllegalStateException: test", "what the user wrote", true);
      assertEquals(1, standIn.getLogCount());

      File dir = Files.createTempDirectory("logs").toFile();
      LogReport.setWorkingDirectory(dir);
      LogReport report = LogReport.get(BugReportStandIn.FIRST_ID, true);
      assertEquals("Pixie", report.getValue("Application"));
      assertEquals("java.lang.IllegalStateException", report.getValue("Throwable"));
      assertTrue(report.getBody().contains("a line of the session log"));
      // Only one log was uploaded, so the next id has nothing behind it, and get answers null
      // instead of throwing.
      assertNull(LogReport.get(BugReportStandIn.FIRST_ID + 1, true));
      assertFalse(new File(dir, "Log_" + (BugReportStandIn.FIRST_ID + 1) + ".zip").exists());
      assertEquals(Long.valueOf(BugReportStandIn.FIRST_ID), LogReport.getMaxLogIndex());

      // Pointing the server URL at an address the download cannot connect to forces the
      // IOException branch for the next id.
      PreferenceManager.roaming.setString("BugReport.serverURL", "http://127.0.0.1:1/");
      try {
        LogReport.get(BugReportStandIn.FIRST_ID + 2, true);
        fail("the download cannot connect");
      } catch (IOException e) {
        assertFalse(new File(dir, "Log_" + (BugReportStandIn.FIRST_ID + 2) + ".zip").exists());
      }
    } finally {
      standIn.stop();
    }
  }
}
