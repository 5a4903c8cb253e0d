/*
 * Checks that JobManager holds added jobs while it is disabled and, once enabled, runs them
 * highest priority first.
 */
package com.t4l.job;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class JobManagerTest {
  /**
   * Makes a job that logs its name while holding the list's lock, since jobs may run on the
   * manager's own threads, and then counts down the latch.
   */
  static Job job(final String name, int priority, final List<String> log, final CountDownLatch done) {
    Job j = new Job() {
      public void run() {
        synchronized (log) {
          log.add(name);
        }
        done.countDown();
      }
    };
    j.setPriority(priority);
    return j;
  }

  /** Waiting jobs run highest priority first; a disabled manager starts none. */
  @Test
  public void runsWaitingJobsByPriority() throws Exception {
    JobManager manager = new JobManager("test");
    List<String> log = new ArrayList<String>();
    CountDownLatch done = new CountDownLatch(3);
    // Disabling the manager first keeps all three jobs waiting, so they can be ordered; if it were
    // enabled, "low" could start as soon as it was added.
    manager.setEnabled(false);
    manager.addJob(job("low", 0, log, done));
    manager.addJob(job("default", Job.DEFAULT_PRIORITY, log, done));
    manager.addJob(job("high", 100, log, done));
    // The pause gives a manager that was wrongly running time to start a job; a pending count of 3
    // shows that none started.
    Thread.sleep(100);
    assertEquals(3, manager.getPendingJobCount());
    manager.setEnabled(true);
    done.await(5, TimeUnit.SECONDS);
    // The expected order is high (100), then default, then low (0), so the default priority must
    // lie between 0 and 100.
    assertEquals(Arrays.asList("high", "default", "low"), log);
  }
}
