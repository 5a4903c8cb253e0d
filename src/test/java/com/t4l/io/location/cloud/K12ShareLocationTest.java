package com.t4l.io.location.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.t4l.Application;
import com.t4l.export.LocationFileWriterDestination;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.online.CredentialsException;
import com.t4l.online.MockWebBlender;
import com.t4l.prefs.PreferenceManager;
import com.t4l.stubs.k12share.K12ShareStandIn;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Saves a project to the online account and opens it again, against the local stand-in of the service. */
public class K12ShareLocationTest {

  /**
   * Shared by every case; it is started in startService and stopped in stopService.
   */
  private static K12ShareStandIn service;

  @BeforeClass
  public static void startService() throws Exception {
    // "www.localhost" resolves through a hosts file; the property is read when names are first looked up
    File hosts = File.createTempFile("k12share-hosts", ".txt");
    hosts.deleteOnExit();
    System.setProperty("jdk.net.hosts.file", hosts.getPath());
    K12ShareStandIn.writeHostsFile(hosts, K12ShareStandIn.DEFAULT_SUBDOMAIN);
    // Port 0 lets the system choose a free port.
    service = new K12ShareStandIn(0);
    service.addUser("sam", "secret", "Sam Student");
    PreferenceManager.initialize("K12ShareLocationTest", null);
    PreferenceManager.roaming.setString("share.online.domain", service.getDomain());
    Application.runtimeInstance = new MockWebBlender();
  }

  @AfterClass
  public static void stopService() {
    service.stop();
  }

  /**
   * Makes a sidebar account with the given password and turns it into the root location of the
   * account.
   */
  private static K12ShareRootLocation signIn(String password) throws Exception {
    K12ShareSidebarLocation account = new K12ShareSidebarLocation();
    account.setName("sam");
    account.setPassword(password);
    return (K12ShareRootLocation) account.createIOLocation(null);
  }

  @Test
  public void savedProjectIsListedAndReadBack() throws Exception {
    byte[] poster = "%PDF-1.4 a poster".getBytes(StandardCharsets.US_ASCII);
    IOLocation project = signIn("secret").getChild("Poster");
    ((K12ShareProjectLocation) project).setExtension("pixie.pdf");
    LocationFileWriterDestination destination = new LocationFileWriterDestination(project);
    // The stream is taken and written between open and close of the destination.
    destination.open();
    try (OutputStream out = destination.getOutputStream()) {
      out.write(poster);
    }
    destination.close();

    // A new sign-in reads the project back through a fresh root location.
    IOLocation listed = signIn("secret").getChild("Poster");
    assertTrue(listed.exists());
    assertEquals("pixie.pdf", ((K12ShareProjectLocation) listed).getExtension());
    // The saved bytes are read from a child that has the project's own name.
    try (InputStream in = listed.getChild("Poster").createInputStream()) {
      assertArrayEquals(poster, in.readAllBytes());
    }
  }

  @Test
  public void fileInAFolderOfAProjectIsFoundAtItsAddress() throws Exception {
    byte[] picture = "a picture".getBytes(StandardCharsets.US_ASCII);
    K12ShareProjectLocation project = (K12ShareProjectLocation) signIn("secret").getChild("Album");
    // Closing an empty stream creates the project before a file is written into one of its
    // folders.
    project.createOutputStream().close();
    try (OutputStream out = project.getChild("images/cat.png").createOutputStream()) {
      out.write(picture);
    }

    // The file is read through its URL, which checks the address as well as the content.
    try (InputStream in = project.getChild("images/cat.png").getURL().openStream()) {
      assertArrayEquals(picture, in.readAllBytes());
    }
  }

  @Test
  public void wrongPasswordIsACredentialsFailure() throws Exception {
    try {
      signIn("guess");
      fail("signed in with a wrong password");
    } catch (CredentialsException e) {
      assertEquals("You cannot log in because your password is incorrect.", e.getMessage());
    }
  }
}
