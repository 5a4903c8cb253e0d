/*
 * Stand-in for the jPCT 3-D engine (served by no registry). It is a plain stand-in, not a renderer:
 * the objects keep what they are handed and give it back, and the frame buffer is an image of the
 * size asked for. The tree's own GLRenderer.java compiles against these classes.
 */
package com.threed.jpct;

/** Writes the engine's messages: errors to the error stream, the rest to standard output. */
public final class Logger {
	public static final int ERROR = 0;
	public static final int WARNING = 1;
	public static final int MESSAGE = 2;

	private Logger() {
	}

	public static void log(String message, int type) {
		switch (type) {
		case ERROR:
			System.err.println("ERROR: " + message);
			break;
		case WARNING:
			System.out.println("WARNING: " + message);
			break;
		default:
			System.out.println(message);
			break;
		}
	}
}
