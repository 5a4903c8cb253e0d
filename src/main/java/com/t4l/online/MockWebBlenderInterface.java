/*
 * An empty marker interface that MockWebBlender declares it implements.
 */
package com.t4l.online;

public interface MockWebBlenderInterface
{
}
