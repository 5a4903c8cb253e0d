/*
 * Unchecked exception with an optional message and cause; every constructor hands its arguments
 * straight to RuntimeException.
 */
package com.t4l;

public class TechnicalException extends RuntimeException
{
  private static final long serialVersionUID = 1L;
  
  public TechnicalException()
  {
    super();
  }

  public TechnicalException( String message, Throwable cause )
  {
    super( message, cause );
  }

  public TechnicalException( String message )
  {
    super( message );
  }

  public TechnicalException( Throwable cause )
  {
    super( cause );
  }
}
