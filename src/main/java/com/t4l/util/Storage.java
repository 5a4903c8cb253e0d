/*
 * Key-to-string store whose put reports success as a boolean.
 */
package com.t4l.util;

public interface Storage {
	public boolean put(Object key, String value);
	public String  get(Object key);
}
