/*
 * Types with a getMessage text for users; exceptions implementing it inherit getMessage from
 * Throwable.
 */
package com.t4l;

public interface UserFriendlyMessage
{
  /**
   * @see java.lang.Exception#getMessage()
   */
  public String getMessage();
}
