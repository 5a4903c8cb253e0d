/*
 * Sets a loopback HTTP proxy through ProxySettings and builds a ProxyPanel inside
 * ProgramStart.call. It then reads the text of the first text field found by searching the panel's
 * components depth first; that text must be the host that was set.
 */
package com.t4l.swing;

import static org.junit.Assert.assertEquals;

import com.t4l.ProgramStart;
import com.t4l.net.ProxySettings;
import com.t4l.prefs.PreferenceManager;

import java.awt.Component;
import java.awt.Container;
import java.util.Properties;

import javax.swing.JTextField;

import org.junit.Test;

/** The proxy dialog's panel shows the HTTP proxy the program uses. */
public class ProxyPanelTest {
  @Test
  public void showsTheHttpProxyInUse() throws Exception {
    // An in-memory roaming preference store is created only when none exists, so a store left by
    // an earlier test is kept.
    if (PreferenceManager.roaming == null) {
      PreferenceManager.roaming = new PreferenceManager("test", new Properties());
    }
    ProxySettings.setHttpProxy("127.0.0.1", 3128);
    try {
      String host = ProgramStart.call(() -> firstField(new ProxyPanel()).getText());
      assertEquals("127.0.0.1", host);
    } finally {
      // A null host and port -1 reset the proxy so later tests do not see it.
      ProxySettings.setHttpProxy(null, -1);
    }
  }

  /**
   * Searches depth first in component order, so a field nested inside an earlier child wins over
   * one placed directly in a later child. Returns null when the tree holds no text field.
   */
  private static JTextField firstField(Container c) {
    for (Component child : c.getComponents()) {
      if (child instanceof JTextField) return (JTextField) child;
      if (child instanceof Container) {
        JTextField f = firstField((Container) child);
        if (f != null) return f;
      }
    }
    return null;
  }
}
