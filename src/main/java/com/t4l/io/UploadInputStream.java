package com.t4l.io;

import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

/**
 * Allows taskDescription information to be fed to the TaskDescription class.
 *
 */
public class UploadInputStream extends MeasuredInputStream {

	/**
	 * Selects the Uploading or Writing wording for progress notes.
	 */
	public static enum MessageType {
		UPLOADING, // "Uploading...0.1/4.5 MB"
		WRITING // "Writing...0.1/4.5 MB"
	}

	public static enum Size { GIGABYTES, MEGABYTES, KILOBYTES };
	
	private static String KEY_UPLOAD_GB = "ExportStatus.UploadGB";
	private static String KEY_UPLOAD_MB = "ExportStatus.UploadMB";
	private static String KEY_UPLOAD_KB = "ExportStatus.UploadKB";

	private static String KEY_WRITE_GB = "IOStatus.WriteGB";
	private static String KEY_WRITE_MB = "IOStatus.WriteMB";
	private static String KEY_WRITE_KB = "IOStatus.WriteKB";

	private static DecimalFormat format = new DecimalFormat("#.#");

	public static class TaskUpdater {

		TaskDescription taskDescription;
		long sourceSize;
		String localizationKey;
		String totalSize;
		Size size;
		
		/**
		 * The unit is chosen once from the total size, so every later note uses the same unit. A
		 * total of 5,000,000 bytes gives MB with the total "4.8".
		 */
		public TaskUpdater(long sourceSize, TaskDescription taskDescription, MessageType type) {
			
			/* Fall back to a new TaskDescription when none is given. */
			if (taskDescription == null)
				taskDescription = new TaskDescription();

			/* Save a taskDescription reference. */
			this.sourceSize = sourceSize;
			this.taskDescription = taskDescription;

			/* Choose the localization keys for the message type. */
			String[] keys = null;
			if (MessageType.UPLOADING.equals(type)) {
				keys = new String[] { KEY_UPLOAD_GB, KEY_UPLOAD_MB, KEY_UPLOAD_KB };				
			} else {
				keys = new String[] { KEY_WRITE_GB, KEY_WRITE_MB, KEY_WRITE_KB };								
			}
			
			double totalValue;
			
			/* Display GB's. */
			if (sourceSize > 1073741824) {
				this.size = Size.GIGABYTES;
				totalValue = sourceSize / 1073741824.0d;
				this.localizationKey = keys[0];
			}
			
			/* Display MB's. */
			else if (sourceSize > 1048576) {
				this.size = Size.MEGABYTES;
				totalValue = sourceSize / 1048576.0d;
				this.localizationKey = keys[1];
			}
			
			/* Display KB's. */
			else {
				this.size = Size.KILOBYTES;
				totalValue = sourceSize / 1024.0d;
				this.localizationKey = keys[2];
			}
			
			this.totalSize = format.format(totalValue);
		}

		/**
		 * checkCancellation runs before any update, so a cancel stops the task at the next read.
		 */
		public void updateTaskDescription(long wrote) {
			
			/* Check whether the user cancelled the task. */
			taskDescription.checkCancellation();

			/* Assume that the progress bar is not indeterminate. */
			taskDescription.setIndeterminate(false);
			
			/* Measure the upload progress. */
			taskDescription.setProgress((int) (wrote / 1024), (int) (sourceSize / 1024));

			/* Determine the correct amount to display based on the size: */			
			if (size.equals(Size.GIGABYTES)) {
				double gbRead = wrote / 1073741824.0d;
				taskDescription.setNote(Strings.Get(localizationKey, format.format(gbRead), totalSize));
			}
			else if (size.equals(Size.MEGABYTES)) {
				double mbRead = wrote / 1048576.0d;
				taskDescription.setNote(Strings.Get(localizationKey, format.format(mbRead), totalSize));						
			}
			else {
				double kbRead = wrote / 1024.0d;
				taskDescription.setNote(Strings.Get(localizationKey, format.format(kbRead), totalSize));				
			}			
		}
	}

	final TaskUpdater taskUpdater;
	
	public UploadInputStream(InputStream source, long sourceSize, TaskDescription taskDescription, MessageType type) {
		super(source);
		taskUpdater = new TaskUpdater(sourceSize,taskDescription,type);
	}

	public static String getIndeterminateUploadText(long totalBytes) {
		if (totalBytes > 1073741824) {
			double gbTotal = totalBytes / 1073741824.0d;
			return Strings.Get("ExportStatus.IndeterminateUploadGB",format.format(gbTotal));
		} else if (totalBytes > 1048576) {			
			double mbTotal = totalBytes / 1048576.0d;
			return Strings.Get("ExportStatus.IndeterminateUploadMB",format.format(mbTotal));
		} else {
			double kbTotal = totalBytes / 1024.0d;
			return Strings.Get("ExportStatus.IndeterminateUploadKB",format.format(kbTotal));
		}
	}

	/**
	 * The unit follows the total, so written bytes always use the same unit as the total.
	 */
	public static String getUploadText(long bytesWritten, long totalBytes, MessageType messageType) {

		/* Choose the localization keys for the message type. */
		String[] keys = null;
		if (MessageType.UPLOADING.equals(messageType)) {
			keys = new String[] { KEY_UPLOAD_GB, KEY_UPLOAD_MB, KEY_UPLOAD_KB };				
		} else {
			keys = new String[] { KEY_WRITE_GB, KEY_WRITE_MB, KEY_WRITE_KB };								
		}

		/* Display GB's. */
		if (totalBytes > 1073741824) {
			double gbWritten = bytesWritten / 1073741824.0d;
			double gbTotal = totalBytes / 1073741824.0d;
			return Strings.Get(keys[0], format.format(gbWritten), format.format(gbTotal));
		}
		
		/* Display MB's. */
		else if (totalBytes > 1048576) {
			double mbWritten = bytesWritten / 1048576.0d;
			double mbTotal = totalBytes / 1048576.0d;
			return Strings.Get(keys[1], format.format(mbWritten), format.format(mbTotal));
		}
		
		/* Display KB's. */
		double kbWritten = bytesWritten / 1024.0d;
		double kbTotal = totalBytes / 1024.0d;
		return Strings.Get(keys[2], format.format(kbWritten), format.format(kbTotal));
	}

	/**
	 * Allows the user to cancel the upload.
	 */
	@Override
	public int read(byte array[], int offset, int length) throws IOException {
		// Progress is updated after every read, including one that returns -1 at end of stream.
		int returnValue = super.read(array, offset, length);
		taskUpdater.updateTaskDescription(getBytesRead());
		return returnValue;
	}

	/**
	 * Allows the user to cancel the upload.
	 */
	@Override
	public int read(byte array[]) throws IOException {
		// Delegates to the three-argument read, so progress is counted once for each call.
		return read(array, 0, array.length);
	}

	/**
	 * Allows the user to cancel the upload.
	 */
	@Override
	public int read() throws IOException {
		int returnValue = super.read();
		taskUpdater.updateTaskDescription(getBytesRead());
		return returnValue;
	}
}
