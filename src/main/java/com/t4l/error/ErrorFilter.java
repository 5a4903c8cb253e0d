/*
 * Wraps a PrintStream so that a Throwable passed to println(Object) is also sent to
 * ErrorManager.catchError with the wrapped stream as source. All other print and println calls
 * shown here go straight to the wrapped stream.
 */
package com.t4l.error;

import com.t4l.DebuggerException;

import java.io.PrintStream;

class ErrorFilter extends PrintStream {
  
  /**
   * The wrapped stream; every output goes here, not through the PrintStream superclass.
   */
  PrintStream original;
  
  public ErrorFilter(PrintStream s) {
    super(s);
    original = s;
  }
  
  @Override
  public void print(String s) {
    original.print(s);
  }
  @Override
  public void println(String s) {
    original.println(s);
  }
  @Override
  public void println(Object s) {
    if (s instanceof Throwable) {
      try {
        // DebuggerException instances are not printed, but they still reach catchError below.
        if (!(s instanceof DebuggerException)) {
          original.println(s);
        }
      }
      catch (Throwable t) {
        // Printing the throwable failed, so a description of that failure is written to
        // System.err.
        try {
          String s2 = ErrorManager.getStackTrace(t);
          System.err.println("A serious error occurred.  A throwable was being reported, and when it was printed the console it threw another throwable:\n" + s2);
        }
        catch (Throwable t2) {
          System.err.println("Three serious errors occurred; trying to describe the first two failed, so I'm giving up.");
        }
      }
      try {
        ErrorManager.catchError(original,(Throwable)s);
      }
      catch (Throwable t) {
        // If reporting fails, a generic Throwable is reported in its place.
        ErrorManager.catchError(original,new Throwable("An error occured."));
      }
    }
    else {
      original.println(s);
    }
  }
  @Override
  public void print(Object obj) {
    // An object whose toString returns null prints as "null".
    if (obj != null && obj.toString() != null) {
      original.print(obj);
    }
    else {
      original.print("null");
    }
  }
}
