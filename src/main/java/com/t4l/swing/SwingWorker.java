package com.t4l.swing;

import javax.swing.SwingUtilities;

/**
 * Runs a slow job off the event dispatch thread: start() calls construct()
 * in a new thread, then calls finished() on the event dispatch thread, where
 * get() returns what construct() returned.
 */
public abstract class SwingWorker
{
  private Object value;
  private boolean done = false;
  private Thread thread;

  /** The slow job; runs in the worker's own thread. Returns the result that get() gives. */
  public abstract Object construct();

  /** Called on the event dispatch thread once construct() has returned. */
  public abstract void finished();

  /** Starts construct() in a new thread. */
  public synchronized void start()
  {
    // A worker runs once; later calls do nothing.
    if (thread != null)
      return;
    thread = new Thread(new Runnable()
    {
      public void run()
      {
        Object result = null;
        try
        {
          result = construct();
        }
        finally
        {
          synchronized (SwingWorker.this)
          {
            value = result;
            done = true;
            SwingWorker.this.notifyAll();
          }
          // Queued only after the value is published, so get() called from finished() returns at
          // once.
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              finished();
            }
          });
        }
      }
    }, "SwingWorker");
    thread.start();
  }

  /**
   * The result of construct(), waiting for it if needed; null if the waiting
   * thread is interrupted first.
   */
  public synchronized Object get()
  {
    while (!done)
    {
      try
      {
        wait();
      }
      catch (InterruptedException e)
      {
        // Restores the interrupt flag that wait() cleared, so the caller can still see it.
        Thread.currentThread().interrupt();
        return null;
      }
    }
    return value;
  }
}
