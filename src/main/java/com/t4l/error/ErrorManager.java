package com.t4l.error;

import com.t4l.UserCancelledException;
import com.t4l.debug.Debugger;
import com.t4l.util.Strings;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

/**
 * Entrypoint for exceptions in your program. Install an ErrorHandler with addErrorHandler()
 * to get notification of when a Throwable is caught; after that, the ErrorManager will
 * give all your Throwables directly to your ErrorHandler(s).
 * 
 * ErrorManager also gives you control over how stack traces are reported.
 * 
 */
public final class ErrorManager {
  private static Vector<ErrorHandler> errorHandlers = new Vector<ErrorHandler>();
  private static ByteArrayOutputStream byteStream = null;
  private static PrintStream carbonCopy = null;
  private static Vector<String> printedMessages;
  static {
    long start = System.currentTimeMillis();
    long initialTime = System.currentTimeMillis() - start;
    start = System.currentTimeMillis();
    byteStream = new ByteArrayOutputStream();
    long byteStreamTime = System.currentTimeMillis() - start;
    start = System.currentTimeMillis();
    carbonCopy = new PrintStream(byteStream);
    // The instanceof checks keep the streams from being wrapped twice.
    if (!(System.out instanceof ErrorFilter)) {
      System.setOut(new ErrorFilter(System.out));
    }
    long outTime = System.currentTimeMillis() - start;
    start = System.currentTimeMillis();
    if (!(System.err instanceof ErrorFilter)) {
      System.setErr(new ErrorFilter(System.err));
    }
    long errTime = System.currentTimeMillis() - start;
    start = System.currentTimeMillis();
    // Handlers run in reverse order of adding, so UnsatisfiedLinkPrintBugHandler gets the first
    // chance and DefaultErrorHandler, which always returns true, runs last.
    addErrorHandler(new DefaultErrorHandler());
    long defaultHandlerTime = System.currentTimeMillis() - start;
    start = System.currentTimeMillis();
    addErrorHandler(new IgnorableErrorHandler());

    long ignorableHandlerTime = System.currentTimeMillis() - start;
    start = System.currentTimeMillis();
    addErrorHandler(new UnsatisfiedLinkPrintBugHandler());

    long unsatisfiedLinkTime = System.currentTimeMillis() - start;
    if (Debugger.isDebugging()) {
      System.out.println("ErrorManager {} init:" + initialTime + " " + byteStreamTime + " "
          + outTime + " " + errTime + " " + defaultHandlerTime + " " + ignorableHandlerTime
          + " " + unsatisfiedLinkTime);
    }
  }

  /**
   * Dump the stack trace once. Only subsequent calls to dumpOnce with
   * the same stack trace will be blocked.
   * 
   * @return true if the stack was dumped, false if not
   */
  public static boolean dumpOnce() {
    // The trace includes this call, so calls from different places count as different traces.
    String s = getStackTrace();
    return printOnce(s);
  }

  /**
   * Trigger the initialization of the ErrorManager.
   */
  public static void initialize() {
  }

  /**
   * Adds an ErrorHandler to the ErrorManager chain.
   * 
   * @param e
   *          the ErrorHandler to be added to the chain.
   */
  public static void addErrorHandler(ErrorHandler e) {
    errorHandlers.add(e);
  }

  /**
   * Removes an ErrorHandler from the ErrorManager chain.
   * 
   * @param e
   *          The ErrorHandler to be removed.
   */
  public static void removeErrorHandler(ErrorHandler e) {
    errorHandlers.remove(e);
  }

  /**
   * Broadcasts the existence of the Throwable t to the registered handlers.
   * 
   * @param source
   *          The source of the error. May be null if the source of the throwable 
   *          is not clear.
   * @param t
   *          Throwable to catch.
   */
  public static void catchError(Object source, Throwable t) {
    // If there is a ThreadDeath or UserCancelledException in the cause chain,
    // don't report the error.
    for (Throwable k = t; k != null; k = k.getCause()) {
      // Goes through the whole cause chain, so a wrapped cancellation is silent too.
      if (k instanceof ThreadDeath || k instanceof UserCancelledException) {
        return;
      }
    }

    // The most recently added handler gets the first chance.
    for (int i = errorHandlers.size() - 1; i >= 0; i--) {
      ErrorHandler h = errorHandlers.get(i);
      if (h.handleThrowable(source, t)) {
        return;
      }
    }

    // Reached only when every handler returns false or the handler list is empty.
    System.err.println("The ErrorManager wasn't correctly initialized, so the error " + t + " "
        + "was not correctly reported.");
  }

  /**
   * Generate a stack trace of the current thread.
   * 
   * @return the stack trace as a string.
   */
  public static String getStackTrace() {
    return getStackTrace(new Exception("Stack Trace"));
  }

  /**
   * Get a string which contains the stack trace for the Throwable t.
   * Also reports other problems that occurred while trying to describe
   * the throwable.
   * 
   * @return the stack trace as a string.
   */
  public static String getStackTrace(Throwable t) {
    if (t == null)
      return "null stack trace";
    String s;
    String msg = "";
    // carbonCopy and byteStream are shared; the lock keeps concurrent traces from mixing in the
    // buffer.
    synchronized (carbonCopy) {
      try {
        msg = t.getLocalizedMessage();
        if (msg == null || msg.equals("")) {
          msg = t.toString();
          if (msg == null || msg.equals("")) {
            msg = Strings.Get("ErrorManager.UnknownError") + ": " + t.getClass().getName();
          }
        }
        t.printStackTrace(carbonCopy);
      }
      catch (Throwable describeError) {
        // Describing the throwable failed; record that failure instead.
        try {
          carbonCopy.println("A serious error occurred while trying to describe a "
              + t.getClass().getName() + ":\n");
          describeError.printStackTrace(carbonCopy);
        }
        catch (Throwable secondError) {
          carbonCopy.println("Two serious errors occurred while trying to describe an error.");
        }
      }
      s = byteStream.toString();
      // Cleared for the next call, so each result holds only its own trace.
      byteStream.reset();
    }
    return msg + "\n" + s;
  }

  /**
   * Print a throwable's stack trace to the console.
   * 
   * @param t
   *          The Throwable for which to print the stack trace
   */
  public static void println(Throwable t) {
    System.err.println(getStackTrace(t));
  }

  /**
   * Print a throwable's stack trace, but only if it hasn't yet been printed once. If
   * it HAS been printed once, nothing happens.
   * 
   * @param t
   *          The Throwable to print once
   * @return true if the stack was printed, false if not
   */
  public static boolean printOnce(Throwable t) {
    return printOnce(getStackTrace(t));
  }

  /**
   * Prints a stack trace, but only one time.
   * 
   * @param s
   *          The string to print once
   * @return true if the stack was printed, false if not
   */
  public static boolean printOnce(String s) {
    // Created lazily without synchronization; the messages are kept for the whole lifetime of the
    // process.
    if (printedMessages == null) {
      printedMessages = new Vector<String>();
    }
    // Compares the full text, message included, so the same trace with a different message is
    // printed again.
    if (printedMessages.contains(s)) {
      return false;
    }
    printedMessages.add(s);
    System.err.println(s);
    return true;
  }

  public static void flush() {
    System.out.println("ERRORMANAGER.FLUSH _ IMPLEMENTATION");
  }
}
