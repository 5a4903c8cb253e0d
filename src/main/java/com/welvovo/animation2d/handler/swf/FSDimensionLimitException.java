package com.welvovo.animation2d.handler.swf;

/**
 * An exception thrown when a movie dimension exceeds the SWF limit.
 */
public class FSDimensionLimitException extends FSSizeLimitException
{

}
