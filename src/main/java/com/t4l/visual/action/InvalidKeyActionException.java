/*
 * A checked exception with the four usual Exception constructors and no added state; message and
 * cause go to Exception unchanged.
 */
package com.t4l.visual.action;

@SuppressWarnings("serial")
public class InvalidKeyActionException extends Exception
{
   public InvalidKeyActionException()
   {
      super();
   }

   public InvalidKeyActionException(String message)
   {
      super(message);
   }

   public InvalidKeyActionException(String message, Throwable cause)
   {
      super(message, cause);
   }

   public InvalidKeyActionException(Throwable cause)
   {
      super(cause);
   }

}
