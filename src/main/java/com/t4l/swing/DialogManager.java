package com.t4l.swing;

import com.t4l.awt.MiscAWT;
import com.t4l.window.WindowManager;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Provides mechanisms to deal with dialogs and registered frames.
 * Methods are provided to ensure sequential non-overlapping
 * display of dialogs.
 *
 * Dialog runnables are queued and dispatched one after another
 * on the EventDispatchThread, each waiting until its frame is not
 * showing another dialog. Callers may optionally block until
 * their runnable has been executed.
 */
public class DialogManager
{

    //----------- run method definition ------------

    /**
     * A Runnable that creates and displays a dialog when it's run.
     * @see DialogManager
     */
    public static abstract class DialogRunnable
    {
        /**
         * Invoked on the event dispatch thread. For runnables queued through
         * showLater(DialogRunnable), the frame is the foremost frame with no visible owned dialog
         * at the time it was chosen.
         */
        public abstract void run(Frame ownerFrame);
    }

    //------------- wrapper class implementations ----------
    private static abstract class Wrapper implements Runnable
    {
        /**
         * Written by the wrapper on the event dispatch thread and polled by blocked callers in
         * showLater; it is set even if the contained runnable throws, so those callers never wait
         * forever.
         */
        volatile boolean completed = false;

        /**
         * Blocks until the wrapper is ready to have its
         * contained runnable invoked.
         */
        abstract void blockUntilReady();

        /**
         * Returns true if the given frame has any visible
         * dialogs "owned" by it.
         * @param frame
         */
        final boolean isDialogShowing(Frame frame)
        {
            // Only directly owned windows are checked, so a dialog owned by another dialog of this
            // frame does not count on its own.
            Window[] windows=frame.getOwnedWindows();
            for (Window w : windows)
            {
                if (w.isVisible() && (w instanceof Dialog))
                {
                    return true;
                }
            }
            // Return false if the frame has no visible owned dialogs.
            return false;
        }
    }

    /**
     * This class holds the client's DialogRunnable.
     * It keeps trying to get the foremost frame from the
     * WindowManager until one is available that is not
     * showing a dialog, and then runs the contained
     * DialogRunnable with that frame as a parameter.
     */
    private static class GenericWrapper extends Wrapper
    {
        DialogRunnable dr;
        Frame frame;

        @Override
        void blockUntilReady()
        {
            // Polls every 50 ms until a frame is picked; if no frame ever exists or the foremost
            // one always shows a dialog, the queue thread waits here indefinitely.
            while(frame==null)
            {
                // WindowManager and window visibility are read on the event dispatch thread; the
                // frame is only assigned when it has no visible owned dialog.
                MiscAWT.invokeAndWait(prepareFrameRunnable);
                try{Thread.sleep(50);}catch(Exception e){}
            }
        }
        Runnable prepareFrameRunnable=new Runnable()
        {
            public void run()
             {
                 Frame foremostFrame=WindowManager.getForemostFrame();
                 if (foremostFrame!=null)
                 {
                     if (!isDialogShowing(foremostFrame))
                     {
                         frame=foremostFrame;
                     }
                 }
             }
        };

        GenericWrapper(DialogRunnable dr)
        {
            if (dr==null) throw new NullPointerException();
            this.dr=dr;
        }

        public void run()
        {
            try
            {
                // The frame may already show a new dialog by now, because it was chosen in an
                // earlier event dispatch turn than this one.
                dr.run(frame);
            }
            finally
            {
                // Signal that we've completed.
                completed=true;
            }
        }
    }

    /**
     * This class waits until the frame is ready to show a dialog
     * and then dispatches it's client's runnable on the EDT.
     */
    private static class FrameWrapper extends Wrapper
    {
        Frame frame;
        Runnable runnable;

        /**
         * Blocks until the frame is not showing any dialog.
         */
        @Override
        void blockUntilReady()
        {
            // Each check runs on the event dispatch thread and the queue thread sleeps 50 ms
            // between failed checks, so a frame that never closes its dialog blocks every later
            // queued runnable.
            while(!MiscAWT.invokeAndWait(test))
            {
                try
                {
                    Thread.sleep(50);
                }catch(Exception e)
                {
                }
            }
        }

        /**
         * returns true, if we have a suitable frame to operate on.
         */
         MiscAWT.Invocation<Boolean> test=new MiscAWT.Invocation<Boolean>()
         {
             @Override
             public Boolean invoke()
             {
                 // Return true if the frame has no visible owned dialogs.
                 return !isDialogShowing(frame);
             }
         };

        FrameWrapper(Frame frame, Runnable runnable)
        {
            this.frame=frame;
            this.runnable=runnable;
        }

        public void run()
        {
            try
            {
                runnable.run();
            }
            finally
            {
                // Set in finally so blocked callers are released even when the runnable throws.
                completed=true;
            }
        }
    }

    //------------- queue processing definition ---------------
    static Object lock=new Object();
    /**
     * FIFO queue of pending wrappers; all adds and removes happen under lock, so only one
     * processing thread drains it at a time.
     */
    static List<Wrapper> wrappers = new Vector<Wrapper>();

    /**
     * Null or dead means no thread is draining the queue; it is read and replaced only under lock,
     * apart from the read in the window change listener.
     */
    static Thread processingQueueThread;

    /**
     * This thread is responsible for "processing our
     * queue" of Wrappers (i.e. performing via invokeAndWait
     * the operations that may or may not later launch dialogs).
     */
    private static class ProcessingQueueThread extends Thread
    {
        public ProcessingQueueThread()
        {
            // idCtr is incremented without synchronization, but this constructor is only called
            // while holding lock in activateQueue.
            super("DialogManager Processing Queue "+(idCtr++));
        }

        public void run()
        {
            // Create a change listener to detect modifications
            // to the state of the windows and interrupt
            // the thread to prompt it to act on the change.
            // Note: the methods synchronize on the thread to
            // avoid the possible race condition of a
            // window change occuring at the same time we
            // are in the process of exiting.
            ChangeListener windowChangeListener=new ChangeListener()
            {
                 // Interrupts here only cut short the 50 ms sleeps in blockUntilReady, so a window
                 // change triggers an immediate recheck.
                 public void stateChanged(ChangeEvent e)
                 {
                     // Interrupt the thread.
                     synchronized(ProcessingQueueThread.this)
                     {
                         ProcessingQueueThread.this.interrupt();
                     }

                     // If we're no longer the processing thread,
                     // we go away from the listener list.
                     if (processingQueueThread!=ProcessingQueueThread.this)
                         {
                             // Listeners left behind by an earlier, finished processing thread
                             // remove themselves on the next window change.
                             WindowManager.removeWindowChangeListener(this);
                         }
                 }
            };
            WindowManager.addWindowChangeListener(windowChangeListener);

            try
            {
                while (true)
                {
                    Wrapper wrapper=null;
                    synchronized (lock)
                    {
                        // Get the first Runnable from the queue, if we have one.
                        if (wrappers.size()>0)
                        {
                            // Removal under lock keeps processing strictly in queue order.
                            wrapper=wrappers.remove(0);
                        }
                        else
                        {
                            // Cleared under the same lock used by activateQueue, so a wrapper
                            // added after this point always starts a new thread.
                            processingQueueThread=null;
                            break;
                        }
                    }

                    // We have a runnable... perform it now.
                    wrapper.blockUntilReady();
                    // Runs the wrapper on the event dispatch thread and waits for it, so the next
                    // wrapper is not considered until this dialog code has returned.
                    MiscAWT.invokeAndWait(wrapper);
                }
            }
            finally
            {
                // Remove the window listener when the thread exits.
                WindowManager.removeWindowChangeListener(windowChangeListener);
            }
        }
    }

    //----------- public interface definitions ----------
    /**
     * Queues the runnable to execute as the next dialog.
     * @param dialogRunnable
     */
    public static void showLater(DialogRunnable dialogRunnable)
    {
        showLater(dialogRunnable,false);
    }

    /**
     * Queues the runnable to execute as the next dialog.
     * @param dialogRunnable
     */
    public static void showLater(DialogRunnable dialogRunnable,boolean blockUntilExecuted)
    {
        // Checked here as well as in GenericWrapper so the exception comes before anything is
        // queued.
        if (dialogRunnable==null) throw new NullPointerException();
        Wrapper w = new GenericWrapper(dialogRunnable);
        showLater(w, blockUntilExecuted);
    }

    private static void showLater(Wrapper w, boolean blockUntilExecuted)
    {
        // Place our wrapper in the queue.
        synchronized (lock)
        {
            // The wrapper has to be queued before activateQueue runs; otherwise a thread that is
            // just exiting could miss it.
            wrappers.add(w);
        }

        // Activate the queue servicing thread if needed.
        activateQueue();

        // Optionally, wait until the wrapper has been executed.
        if (blockUntilExecuted)
        {
            // On the event dispatch thread a plain sleep would stall the EDT while it waits for
            // its own queued work; events are pumped instead so the wrapper can still run.
            boolean isEDT=SwingUtilities.isEventDispatchThread();
            while (!w.completed)
            {
                if (isEDT)
                {
                    // Pumps pending EDT events, with a bound of 5, between sleeps.
                    MiscAWT.executeLocalEventDispatchThreadRunnable(5);
                }
                try{Thread.sleep(10);}catch(Exception e){}
            }
        }
    }

    /**
     * Queues the runnable for dispatch when the frame is not showing a dialog.
     * @param frame
     * @param dialogRunnable
     */
    public static void showLater(Frame frame,Runnable dialogRunnable)
    {
        showLater(frame,dialogRunnable,false);
    }

    /**
     * Queues the runnable for dispatch when the frame is not showing a dialog.
     * @param frame
     * @param dialogRunnable
     */
    public static void showLater(Frame frame,Runnable dialogRunnable,boolean blockUntilExecuted)
    {
        // Both arguments are rejected up front, because FrameWrapper itself does not check for
        // null.
        if (frame==null) throw new NullPointerException();
        if (dialogRunnable==null) throw new NullPointerException();
        showLater(new FrameWrapper(frame,dialogRunnable),blockUntilExecuted);
    }

    /**
     * Triggers activation of the processing thread to service wrapper events,
     * if needed.
     */
    private static void  activateQueue()
    {
        Thread threadToInterrupt = null;

        synchronized (lock)
        {
            // We need our own queue servicing thread..
            if ((processingQueueThread == null)||
                (!processingQueueThread.isAlive()))
            {
                // A new thread is started only when none is alive, so at most one processes the
                // queue at a time.
                processingQueueThread = new ProcessingQueueThread();
                processingQueueThread.start();
            }
            // Otherwise, use the current processing
            // queue to interrupt.
            else
            {
                // The interrupt happens outside lock so the thread monitor is never acquired while
                // holding lock.
                threadToInterrupt = processingQueueThread;

            }
        }

        // If we're interrupting an active thread, lock
        // the thread before interrupting it to ensure
        // that it doesn't exit at exactly the moment
        // we interrupt it.  This ensures we do not
        // miss the opportunity to process another window/layout change.
        if (threadToInterrupt!=null)
        {
            // The window change listener interrupts while holding the same thread monitor, so the
            // two interrupts are serialized.
            synchronized (threadToInterrupt)
            {
                threadToInterrupt.interrupt();
            }
        }
    }

    //--------------- maintenance
    static int idCtr=1;
}
