package com.welvovo.animation2d.handler.swf;

/**
 * An exception thrown when a movie exceeds the maximum
 * number of layers allowed.
 */
public class FSLayerLimitException extends FSSizeLimitException
{

}
