package com.t4l.io;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.event.ProgressEvent;
import com.t4l.event.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * A FileInputStream that fires events regarding its progress
 * as it is read.
 */
public class MeasuredFileInputStream extends java.io.FileInputStream {
	
	Vector listeners;
	long totalBytes, bytesRead;
	File file;
	
	/**
	 * Uses the actual length of the file.
	 */
	public MeasuredFileInputStream(File file) throws IOException{
		// A length of 0 falls back to the file's real length.
		this(file, 0);
	}
	
	/**
	 * A FileInputStream that stores some meta information
	 * about the file, and provides event information
	 * about the loading progress.
	 *
	 * @param file the file to measure
	 * @param correctedFileLength the length used to compute
	 * the progress; values below 1 use the length of the file.
	 * Doesn't affect reading the file at all.
	 */
	public MeasuredFileInputStream(File file, long correctedFileLength) throws java.io.FileNotFoundException {
		super(file);
		if (correctedFileLength<1){
			totalBytes = file.length();
		}else
			totalBytes = correctedFileLength;
		bytesRead = 0;
		this.file = file;
	}
	
	/**
	 * Adds a <code>ProgressListener</code> to this stream.
	 * <code>ProgressEvents</code> will be fired as bytes
	 * are read or skipped.
	 */
	public void addProgressListener(ProgressListener l){
		if (listeners==null)
			listeners = new Vector();
		listeners.add(l);
	}
	/**
	 * Removes a <code>ProgressListener</code> from this stream.
	 */
	public void removeProgressListener(ProgressListener l){
		if (listeners==null)
			return;
		listeners.remove(l);
	}
	
	public void close() throws IOException {
		super.close();
	}
	
	long lastBytesRead = 0;
	/**
	 * Listeners are notified only when bytesRead has changed since the last notification.
	 */
	protected void fireProgressListeners(){
		if (listeners==null)
			return;
		// don't fire unless a change
		if (lastBytesRead==bytesRead)
			return;
		lastBytesRead = bytesRead;
		for (int i=0; i<listeners.size(); i++){
			try{
				((ProgressListener)listeners.get(i)).stateChanged(new ProgressEvent(file,((double)bytesRead)/totalBytes));
			}catch (UserCancelledException e){
				// A UserCancelledException is rethrown so a listener can abort the read; any other
				// listener failure is only logged.
				throw e;
			}catch (Throwable t){
				ErrorManager.println(t);
			}
		}
	}
	
	/**
	 * The fraction of the file loaded thus far.
	 */
	public double getFractionRead(){
		// Can exceed 1.0 when a corrected length smaller than the file was given, and is NaN or
		// infinite for an empty file.
		return ((double)bytesRead)/totalBytes;
	}
	/**
	 * The percent of the file loaded thus far.
	 *
	 * @param decimalPlaces the accuracy of the prediction.
	 */
	public float getPercentRead(int decimalPlaces){
		// Truncates rather than rounds: 0.123456 with 2 places gives 12.34.
		double d = getFractionRead();
		d *= 100;
		int i = decimalPlaces;
		while (i>0){
			d *= 10;
			i--;
		}
		float f = (int)d;
		i = decimalPlaces;
		while (i>0){
			f /= 10;
			i--;
		}
		return f;
	}
	/**
	 * Number of bytes read thus far in the stream.
	 */
	public long getBytesRead() {
		return bytesRead;
	}
	
	public int read() throws IOException {
		int i = super.read();
		if (i!=-1){
			bytesRead += 1;
			fireProgressListeners();
		}
		return i;
	}
	
	public int read(byte[] b) throws IOException {
		int count = super.read(b);
		if (count>=0){
			bytesRead += count;
			fireProgressListeners();
		}
		return count;
	}
	public int read(byte[] b,int offset,int length) throws IOException {
		int count = super.read(b, offset, length);
		if (count>=0){
			bytesRead += count;
			fireProgressListeners();
		}
		return count;
	}
	
	public long skip(long n) throws IOException {
		long skipped = super.skip(n);
		if (skipped>=0){
			bytesRead += skipped;
			fireProgressListeners();
		}
		return skipped;
	}
	
	private long markedPtr = 0;

	public void mark(int readlimit) {
		super.mark(readlimit);
		markedPtr = bytesRead;
	}

	/**
	 * Only the count is rewound; the file position itself is not moved back.
	 */
	public void reset() {
		if (markSupported())
			bytesRead = markedPtr;
	}
}
