package com.t4l.mac.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;

public class RuntimeExecutorTest {

  /**
   * Output comes in three callbacks, one empty, and is read by lines as the converter's monitor
   * reads it: each line arrives while the command still runs, and the empty chunk ends nothing.
   */
  @Test(timeout = 5000)
  public void outputIsReadLineByLineAcrossChunks() throws Exception {
    RuntimeExecutor.QueuedStringInputStream in = new RuntimeExecutor.QueuedStringInputStream();
    in.queueString("TaskChange max 10\n");
    // The empty chunk must not read as end of stream. Only setIsDone ends it.
    in.queueString("");
    in.queueString("TaskChange value 5\n");
    BufferedReader br = new BufferedReader(new InputStreamReader(in));
    assertEquals("TaskChange max 10", br.readLine());
    assertEquals("TaskChange value 5", br.readLine());
    // Without this, readLine would block and the 5000 ms timeout would fail the test.
    in.setIsDone(true);
    assertNull(br.readLine());
  }
}
