/*
 * A subtype of HasStroke that adds no methods of its own.
 */
package com.t4l.awt;

public interface HasMultipleStrokes extends HasStroke {
}
