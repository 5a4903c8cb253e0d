package com.t4l.translate;

import java.io.OutputStream;

/**
 * An OutputStream that collects what is written into a String, one ISO-8859-1 character per
 * byte, after the text it starts with.
 */
public class StringOutputStream extends OutputStream
{
	private final StringBuffer sb;

	public StringOutputStream(String start)
	{
		// A null start counts as empty text.
		sb = new StringBuffer(start == null ? "" : start);
	}

	public void write(int b)
	{
		sb.append((char) (b & 0xff));
	}

	public String toString()
	{
		return sb.toString();
	}
}
