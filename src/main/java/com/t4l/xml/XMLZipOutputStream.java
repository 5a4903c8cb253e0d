/*
 * Passes bytes through to another stream, but while nothing has been written yet and the Debugger
 * mask WRITE_FILES_WITH_PK_HEADER is off, a leading 'P' is written as 'O'. The written count keeps
 * later bytes from being changed.
 */
package com.t4l.xml;

import com.t4l.debug.Debugger;

import java.io.IOException;
import java.io.OutputStream;

public class XMLZipOutputStream extends OutputStream
{
	int	written	= 0;

	OutputStream out;

	public XMLZipOutputStream(OutputStream out)
	{
		this.out = out;
	}

	@Override
	public void close() throws IOException
	{
		out.close();
	}

	@Override
	public void flush() throws IOException
	{
		out.flush();
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		if (!Debugger.Mask.WRITE_FILES_WITH_PK_HEADER.isActive() && written == 0 && b[off] == 'P')
		{
			// The caller's array is changed in place before it is passed on.
			b[off] = 'O';
		}
		out.write(b, off, len);
		written += len;
	}

	@Override
	public void write(byte[] b) throws IOException
	{
		if (!Debugger.Mask.WRITE_FILES_WITH_PK_HEADER.isActive() && written == 0 && b.length >= 1 && b[0] == 'P')
		{
			b[0] = 'O';
		}
		out.write(b);
		written += b.length;
	}

	@Override
	public void write(int b) throws IOException
	{
		if (!Debugger.Mask.WRITE_FILES_WITH_PK_HEADER.isActive() && written == 0 && b == 'P')
		{
			out.write('O');
			written++;
		}
		else
		{
			out.write(b);
			written++;
		}
	}
}
