/*
 * Wraps an output stream, counts every byte written through it, and notifies each registered
 * ChangeListener once the total reaches that listener's next threshold. Counts and thresholds
 * change under the stream's lock, but listeners are called after the lock is released, either on
 * the writing thread or later on the Swing event thread.
 */
package com.t4l.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Passes bytes on and counts them; listeners hear of the progress each time a given number of
 * further bytes has been written.
 */
public class MeasuredOutputStream extends FilterOutputStream {
	private static class Listener {
		final ChangeListener listener;
		final long interval;
		final boolean invokeOnEventThread;
		/**
		 * Byte total at which this listener is next due; it starts one interval in.
		 */
		long nextReport;

		Listener(ChangeListener listener, long interval, boolean invokeOnEventThread) {
			this.listener = listener;
			this.interval = interval;
			this.invokeOnEventThread = invokeOnEventThread;
			this.nextReport = interval;
		}
	}

	private final List<Listener> listeners = new ArrayList<Listener>();
	private long written = 0;
	private boolean closed = false;

	public MeasuredOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * @param interval the number of bytes between two reports.
	 * @param invokeOnEventThread whether the listener is told on the event dispatch thread.
	 */
	public synchronized void addChangeListener(ChangeListener l, long interval, boolean invokeOnEventThread) {
		// Clamping to 1 keeps the modulo in wrote from dividing by zero.
		listeners.add(new Listener(l, Math.max(1, interval), invokeOnEventThread));
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		wrote(1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Passing the whole range on avoids FilterOutputStream's default of writing one byte at a
		// time.
		out.write(b, off, len);
		wrote(len);
	}

	private void wrote(int count) {
		List<Listener> due = new ArrayList<Listener>();
		synchronized (this) {
			written += count;
			for (Listener l : listeners) {
				if (written >= l.nextReport) {
					due.add(l);
					// Jumps to the next multiple above written, so one large write reports once:
					// interval 100, written 250 gives 300.
					l.nextReport = written - written % l.interval + l.interval;
				}
			}
		}
		final ChangeEvent e = new ChangeEvent(this);
		// Runs outside the synchronized block, so listener code never holds the stream's lock.
		for (final Listener l : due) {
			if (l.invokeOnEventThread) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						l.listener.stateChanged(e);
					}
				});
			} else {
				l.listener.stateChanged(e);
			}
		}
	}

	public synchronized long getBytesWritten() {
		return written;
	}

	public synchronized boolean isClosed() {
		return closed;
	}

	@Override
	public void close() throws IOException {
		synchronized (this) {
			closed = true;
		}
		super.close();
	}
}
