/*
 * Reads a file's icon through the native MacIO call into a buffer borrowed from Closet and decodes
 * it as TIFF. It returns null when nothing is read or when any Throwable is caught and logged.
 */
package com.t4l.mac;

import com.t4l.Closet;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageToolkit;
import com.t4l.image.QTImageToolkit;
import com.t4l.image.TiffImageToolkit;
import com.t4l.mac.jni.MacIO;
import com.t4l.qt.QTMiddleMan;

import java.awt.image.BufferedImage;
import java.io.File;

public class MacMiscIO {
	
	
	private static ImageToolkit tk; 
	
	public static BufferedImage getFileIconImage(File file) {
		long startTime = System.currentTimeMillis();
		BufferedImage image = null;
		byte[] array = Closet.getByteArray(2097152);
		try {
			
			int length = MacIO.getIcon(file.getAbsolutePath(), array);
			startTime = System.currentTimeMillis();
			
			// The decoder is chosen on first use and kept in the static field. The
			// QuickTime-backed toolkit is used when QTMiddleMan reports it works; otherwise the
			// TIFF toolkit is used.
			if(tk == null) {
				if(QTMiddleMan.isQTJavaWorking()) {
					tk = new QTImageToolkit();
				}
				else {
					tk = new TiffImageToolkit();
				}
			}
			startTime = System.currentTimeMillis();			
			if(length > 0)
				image = (BufferedImage)tk.createImage(array, 0, length, "tiff", null);
			startTime = System.currentTimeMillis();
		}
		catch(Throwable e) {
			ErrorManager.println(e);
		}
		finally {
			// Returning the buffer in finally puts it back in the pool even when decoding throws.
			Closet.putByteArray(array);
		}
		return image;
	}

}
