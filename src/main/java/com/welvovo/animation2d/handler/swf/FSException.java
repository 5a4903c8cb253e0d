/*
 * Unchecked base exception for SWF export errors, extended by the size-limit exceptions.
 */
package com.welvovo.animation2d.handler.swf;

public class FSException extends RuntimeException
{
}
