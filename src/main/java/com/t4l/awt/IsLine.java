/*
 * Lets an implementing object report whether it counts as a line.
 */
package com.t4l.awt;

public interface IsLine
{
	boolean isLine();
}
