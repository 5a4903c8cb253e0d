package com.t4l.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WatchableWeakPropertiesTest {
  /** A stored value that is still held comes back from getProperty; a missing key gives the default. */
  @Test
  public void getPropertyReturnsAStoredValue() {
    WatchableWeakProperties props = new WatchableWeakProperties();
    String name = "Pixie";
    props.setProperty("name", name);
    assertEquals(name, props.getProperty("name"));
    assertEquals("none", props.getProperty("missing", "none"));
  }
}
