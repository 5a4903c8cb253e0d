/*
 * Provides an in-memory output stream whose backing array and fill count are public, so callers
 * can read the bytes without copying them. Writes append at length and grow the array when needed,
 * and close and flush do nothing.
 */
package com.t4l.io;

import java.io.IOException;
import java.io.OutputStream;

public class PublicByteArrayOutputStream extends OutputStream
{
	/**
	 * Only the first length bytes are valid, and the array may be replaced when it grows.
	 */
	public byte[] array;
	public int length;

	public PublicByteArrayOutputStream()
	{
		this(32 * 1024);
	}

	PublicByteArrayOutputStream(int size)
	{
		this.array = new byte[size];
		this.length = 0;
	}

	public PublicByteArrayOutputStream(byte[] array)
	{
		this.array = array;
		this.length = 0;
	}

	public void close() throws IOException
	{
	}

	public void flush() throws IOException
	{
	}

	public synchronized void write(byte b[], int off, int len) throws IOException
	{
		ensureCapacity(length + len);
		System.arraycopy(b, off, array, length, len);
		length += len;
	}

	public synchronized void write(byte b[]) throws IOException
	{
		write(b, 0, b.length);
	}

	public synchronized void write(int b) throws IOException
	{
		ensureCapacity(length + 1);
		array[length++] = (byte) b;
	}

	private void ensureCapacity(int sizeNeeded)
	{
		if (sizeNeeded <= array.length)
		{
			return;
		}
		// Growth at least doubles the array, with a floor of 1024. For example, an array of 32768
		// holding 32000 bytes that receives 1000 more needs 33000, so it becomes 65536 bytes long,
		// and an empty array becomes 1024.
		int newLength = Math.max(1024, array.length * 2);
		// doubling may not be enough for a large write
		newLength = Math.max(newLength, sizeNeeded);
		try
		{
			byte newArray[] = new byte[newLength];
			System.arraycopy(array, 0, newArray, 0, length);
			array = newArray;
		}
		catch (Error error)
		{
			// Prints the size attempted before rethrowing, for example when the array cannot be
			// allocated.
			System.err.println("newLength = " + newLength);
			throw error;
		}
	}
}
