/*
 * Writes a base bundle and a French bundle to a temporary folder and loads them through
 * ExternalResourceBundle for Locale.FRANCE.
 */
package com.t4l.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

public class ExternalResourceBundleTest {
  /** Strings reads bundles from a folder; a language file falls back to the base file. */
  @Test
  public void languageBundleFallsBackToTheBaseFile() throws Exception {
    File dir = Files.createTempDirectory("bundle").toFile();
    Files.write(new File(dir, "index.properties").toPath(), "a=base a\nb=base b\n".getBytes("ISO-8859-1"));
    Files.write(new File(dir, "index_fr.properties").toPath(), "a=fr a\n".getBytes("ISO-8859-1"));
    // No fr_FR file exists, so the fr file is used, and keys it lacks, such as b, come from the
    // base file.
    ResourceBundle bundle = ExternalResourceBundle.getBundle(new File(dir, "index.properties"), Locale.FRANCE);
    assertEquals("fr a", bundle.getString("a"));
    assertEquals("base b", bundle.getString("b"));
  }
}
