/*
 * Runs Runnables on a single shared daemon java.util.Timer, either once or repeatedly at a fixed
 * rate. Repeating runnables are tracked in a map keyed by the Runnable itself; this lets a second
 * request with the same settings be ignored and lets stopRunnable find and cancel the task.
 * One-shot runnables are not tracked. Each runnable is wrapped in a BackgroundRunnableTask, which
 * drops runs that come too soon after the last one, logs any Throwable through ErrorManager and
 * counts runs in progress so that stopRunnable can wait for them. The timer and the map are
 * created together on the first schedule call.
 */
package com.t4l.action;

import com.t4l.error.ErrorManager;

import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BackgroundRunnableScheduler
{

    protected static Timer timer;

    private static Map<Runnable, BackgroundRunnableTask> timerTasks = null;

    protected static class BackgroundRunnableTask extends TimerTask
    {
        boolean cancelled = false;

        /**
         * Raised and lowered around each run; stopRunnable polls it to tell when a run in progress
         * has ended.
         */
        int running = 0;

        Runnable runnable;

        long lastRun = 0;

        int delay = 0;

        boolean repeating = true;

        public BackgroundRunnableTask(Runnable r, int delay,
                boolean run_repeatedly)
        {
            runnable = r;
            this.delay = delay;
            repeating = run_repeatedly;
        }

        /**
         * Marks the task cancelled, cancels it on the timer, and also cancels a runnable that is
         * itself a TimerTask; the return value reports only that inner cancel.
         */
        @Override
        public boolean cancel()
        {
            cancelled = true;
            super.cancel();
            if (runnable instanceof TimerTask)
            {
                boolean _cancelled = ((TimerTask) runnable).cancel();
                runnable = null;
                return _cancelled;
            }
            return false;
        }

        @Override
        public void run()
        {
            // Don't run too often
            if (System.currentTimeMillis() - lastRun < 25) return;
            try
            {
                running++;
                // A run the timer has already dispatched after cancel does nothing.
                if (cancelled == false && runnable != null) runnable.run();
            }
            catch (Throwable t)
            {
                ErrorManager.println(t);
            }
            finally
            {
                running--;
            }
            lastRun = System.currentTimeMillis();

        }
    }

    public static void cancelTimedEvents()
    {
        if (timer != null)
        {
            timer.cancel();
        }
    }

    public static boolean isRunning(Runnable r)
    {
        // Only repeating runnables are entered in the map, so a one-shot runnable always reports
        // false.
        if (timerTasks == null) return false;
        TimerTask task = timerTasks.get(r);
        return task != null;
    }

    public static void scheduleTimedRunnable(Runnable r, long wait)
    {
        scheduleTimedRunnable(r, wait, true);
    }

    public static void scheduleTimedRunnable(Runnable runnable, long wait,
            boolean repeating)
    {
        synchronized (BackgroundRunnableScheduler.class)
        {
            if (timer == null)
            {
                // Passing true makes it a daemon timer, so pending tasks do not keep the JVM
                // running.
                timer = new Timer(true);
                timerTasks = new Hashtable<Runnable, BackgroundRunnableTask>();
            }
        }

        BackgroundRunnableTask task = timerTasks.get(runnable);
        int initialPause = 0;
        if (task != null)
        {
            // Only an identical repeating request counts as already scheduled. Any other change
            // stops the old task and delays the new task's first run by the new wait; for example,
            // rescheduling from 100 ms to 500 ms first runs after 500 ms.
            if (task.repeating == repeating && task.delay == wait
                    && repeating == true)
            {
                return; // already scheduled
            }
            stopRunnable(runnable);
            initialPause = (int) wait;
        }

        task = new BackgroundRunnableTask(runnable, (int) wait, repeating);

        if (repeating)
        {
            timerTasks.put(runnable, task);
        }

        if (repeating)
        {
            timer.scheduleAtFixedRate(task, initialPause, wait);
        }
        else
        {
            // For a one-shot task, wait is stored only as the task's delay; the task itself is
            // scheduled with no delay.
            timer.schedule(task, 0);
        }
    }

    public static void stopRunnable(Runnable runnable)
    {
        stopRunnable(runnable, false);
    }

    public static void stopRunnable(Runnable runnable,
            boolean waitForRunnableToFinish)
    {
        if (timerTasks == null) return;
        if (runnable == null) return;
        TimerTask task = timerTasks.get(runnable);
        if (task == null) return;
        task.cancel();
        timerTasks.remove(runnable);
        // Make sure it finishes!
        if (task instanceof BackgroundRunnableTask && waitForRunnableToFinish)
        {
            BackgroundRunnableTask srt = (BackgroundRunnableTask) task;
            while (srt.running > 0)
            {
                try
                {
                    Thread.sleep(20);
                }
                catch (Throwable t)
                {
                    Thread.yield();
                }
            }
        }
    }

    private BackgroundRunnableScheduler() {}
}
