package com.t4l;

/**
 * For when the user is forced to cancel an operation that can result in an
 * exception of some sort, in place of said exception.  This may or may not
 * result in a message being displayed.
 */
public class UserCancelledException extends RuntimeException
{
  public UserCancelledException()
  {
    super( "cancelled" );
  }
  
  public UserCancelledException( String message )
  {
    super( message );
  }
}
