package com.welvovo.animation2d.handler.swf;

/**
 * An exception thrown when attempting to define too many objects in a
 * movie, such as shapes, morphs and sprites.
 */
public class FSObjectLimitException extends FSSizeLimitException
{

}
