/*
 * Returns one fixed generic message for any HTTP error code, including null.
 */
package com.t4l.html;

public class HTTPUtils {
    public static String getErrorMessage(String code) {
	return "Unknown HTTP error.";
    }
}
