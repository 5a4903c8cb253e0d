/*
 * Stand-in for com.sun.jimi.core.util.ProgressListener of Sun's Jimi image library (not served by
 * any registry). Only its type is used (by com.t4l.image.HasProgressListener); no code calls a
 * member of it.
 */
package com.sun.jimi.core.util;

public interface ProgressListener {
}
