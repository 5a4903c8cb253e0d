/*
 * Adds no state or behavior to TechnicalException; its four constructors pass the message and
 * cause through to the matching superclass constructors.
 */
package com.t4l.visual.action;

import com.t4l.TechnicalException;

public class ConstraintsException extends TechnicalException {
   public ConstraintsException() {
   }

   public ConstraintsException(String message, Throwable cause) {
      super(message, cause);
   }

   public ConstraintsException(String message) {
      super(message);
   }

   public ConstraintsException(Throwable cause) {
      super(cause);
   }
}
