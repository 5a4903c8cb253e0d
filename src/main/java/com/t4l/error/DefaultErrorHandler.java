package com.t4l.error;

import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.debug.Debugger;
import com.t4l.util.Strings;

import java.util.MissingResourceException;

class DefaultErrorHandler implements ErrorHandler {
  /**
   * Always returns true, so ErrorManager never passes a throwable on to a handler registered
   * before this one.
   */
  public boolean handleThrowable(Object source, Throwable t) {
    if (t instanceof UserCancelledException)
      return true;
    if (t instanceof Exception) {
      // Compared case-sensitively; ErrorManager.getStackTrace() creates "Stack Trace" with a
      // capital T, which does not match here.
      if ("Stack trace".equals(t.getMessage())) // don't show an error for
        // a fake stack-trace exception
        return true;
    }
    String message = t.getLocalizedMessage();
    if (message == null)
      message = t.getMessage();
    if (message == null)
      message = t.toString();
    if (message == null)
      message = "";
    // Branch order matters: the type checks replace the message first, so only other types reach
    // the number and class-name tests below.
    if (t instanceof MissingResourceException) {
      message = Strings.Get("UserFriendlyErrorHandler.MissingResource");
    }
    else if (t instanceof OutOfMemoryError) {
      if (Debugger.isDebugging()) {
        Debugger.Mask.LOG_DOCUMENT_CACHED_STATES.setActive(true);
      }
      message = Strings.Get("UserFriendlyErrorHandler.MemoryError");
    }
    else if (t instanceof ArithmeticException) {
      // Arithmetic errors get the generic message.
      message = "";
    }
    else if (t instanceof ClassCastException || t instanceof TechnicalException || t instanceof NullPointerException)
    {
      message = "";
    }
    // A message that is only a number, or that starts with the name of an
    // existing class, means nothing to the user; use the generic message then.
    else {
      try {
        // Throws a NumberFormatException if the message isn't a number.
        String s = t.getMessage();
        // A null message also throws here, and the catch below swallows it, so the message is
        // kept.
        Integer.parseInt(s);
        message = "";
      }
      catch (Exception e) {
      }
      // Tries every prefix from longest to shortest; for "java.lang.Foo bar",
      // Class.forName("java.lang.Foo") fails and shorter prefixes are tried too. Once a prefix
      // resolves, message becomes empty and the loop ends on its length test.
      for (int i = message.length(); message.length() > 0 && i >= 1; i--) {
        String substring = message.substring(0, i);
        try {
          Class.forName(substring);
          message = "";
        }
        catch (ClassNotFoundException e) {
        }
      }

    }
    // An empty message here means use the generic text; the lookup result is checked for null
    // again below.
    if (message == null || message.length() == 0)
      message = Strings.Get("unknownError");

    if (message == null)
      message = "";
    System.err.println(message);
    // Only Errors are shown as fatal, which adds the save-and-exit warning.
    ErrorDialog.show(t, message, t instanceof Error);

    // For Errors, also dump the stack of the current thread.
    if (t instanceof Error) {
      System.err.println("Intercepted at:");
      Thread.dumpStack();
    }

    return true;
  }
}
