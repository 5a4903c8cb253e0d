package com.t4l;

/**
 * Mainly used to notify the user of something in a user-friendly way.
 */
public class UserFriendlyException extends RuntimeException implements UserFriendlyMessage
{
  public UserFriendlyException()
  {
    super();
  }

  public UserFriendlyException( String message )
  {
    super( message );
  }

  public UserFriendlyException( String message, Throwable cause )
  {
    super( message, cause );
  }

  public UserFriendlyException( Throwable cause )
  {
    super( cause );
  }
}
