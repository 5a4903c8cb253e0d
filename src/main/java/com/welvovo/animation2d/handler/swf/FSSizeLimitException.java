package com.welvovo.animation2d.handler.swf;

/**
 * An exception thrown when a movie exceeds SWF size
 * limits.
 */
public class FSSizeLimitException extends FSException
{

}
