package com.t4l.error;

/**
 * 
 * An ErrorHandler is an interface that can be used to decide who handles 
 * Throwables in your Java VM.
 * 
 */
public interface ErrorHandler {
  /**
   * Handles the throwable. 
   * @param source the source of the Throwable, if known.
   * @param t the Throwable.
   * @return true if the throwable was handled, or false
   * if the throwable was ignored.
   */
  boolean handleThrowable(Object source, Throwable t);
}
