/*
 * Thrown by OnlineApp when the server reports account storage exceeded.
 */
package com.t4l.online;

import java.io.IOException;

public class OnlineDiskQuotaException extends IOException {
	private static final long serialVersionUID = 1L;
}
