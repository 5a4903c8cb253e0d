/*
 * Offers an AWT Image on the clipboard, either as the Image object under imageFlavor or as encoded
 * bytes under MIME-type flavors built in the constructor. getTransferData picks an encoder from
 * the requested flavor's type name, writes the image into memory and returns a
 * ByteArrayInputStream over the bytes. lostOwnership drops the stored image.
 */
package com.t4l.datatransfer;

import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;

import java.awt.Image;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ImageTransferable implements Transferable, ClipboardOwner {
	static boolean debugging = true;
	
	/**
	 * The static block resolves the Image class by name and builds the shared imageFlavor from it;
	 * imageFlavor is not added to supportedFlavors.
	 */
	private static Class javaImageClass;
	public static DataFlavor imageFlavor;
	
	static {
		try {
			javaImageClass = Class.forName("java.awt.Image");
		} catch (Exception e) {
			System.err.println("Serious error: the class \"java.awt.image\" was not found!");
			e.printStackTrace();
		}
		imageFlavor = new DataFlavor(javaImageClass,"AWT Image");
	}
	
	DataFlavor bitmapFlavor;
	@SuppressWarnings("unchecked")
	Vector<DataFlavor> supportedFlavors = new Vector();
	
	private Image image;
	
public ImageTransferable(Image parPicture) {
	image = parPicture;

	try {
		String[] idealTypes = new String[]{"png", "jpeg", "bmp", "gif"};
		// Only idealTypes[0] is converted, so the flavor list holds at most one entry, and none if
		// the conversion throws.
		String[] chosenType = new String[]{idealTypes[0]};
		String[] mimeTypes = ImageUtilities.convertFileTypesToMimeTypes(chosenType);
		// getHumanName returns the MIME type unchanged, so it also serves as the flavor's
		// presentable name.
		DataFlavor flavor = new DataFlavor(mimeTypes[0], getHumanName(mimeTypes[0]));
		supportedFlavors.add(flavor);
	} catch (Exception e) {
		ErrorManager.println(e);
	}
}

public String getHumanName(String mimeType) {
	return mimeType;
}

public synchronized DataFlavor[] getTransferDataFlavors() {
	if (Debugger.Mask.LOG_CLIPBOARD_ACTIVITY.isActive()) {
		for (int i=0;i<supportedFlavors.size();i++) {
			System.out.println("supportedFlavors("+i+"): "+supportedFlavors.get(i));
		}
	}
	return supportedFlavors.toArray(new DataFlavor[supportedFlavors.size()]);
}

public boolean isDataFlavorSupported(DataFlavor parFlavor) {
	for(int i=0;i<supportedFlavors.size();i++) {
		if (parFlavor.equals(supportedFlavors.get(i))) return true;
	}
	return false;
}

public synchronized Object getTransferData(DataFlavor parFlavor) throws UnsupportedFlavorException {
	// imageFlavor is checked first and returns the live Image with no encoding step.
	if (parFlavor.equals(imageFlavor)) return image;
	if (supportedFlavors.contains(parFlavor)) {
		System.currentTimeMillis();
		ByteArrayOutputStream os = new ByteArrayOutputStream();	
		// A four-character type code embedded in the MIME type is preferred; the "????" result
		// means there was none, so ImageUtilities maps the plain MIME type to a file type instead.
		String suffix = ImageTransferableToolkit.getMacFileType(parFlavor.getMimeType());
		if (suffix.equals("????")) {
			suffix = ImageUtilities.convertMimeTypeToFileType(parFlavor.getMimeType());
		}
		if (Debugger.Mask.LOG_CLIPBOARD_ACTIVITY.isActive()) {
			System.out.println("Writing image type \""+suffix+"\"");
		}
		
		BufferedImage bi = ImageUtilities.createBufferedImage(image);

		try {
			// A suffix that matches none of the four names writes nothing, and the caller then
			// receives a stream of zero bytes.
			if (suffix.equalsIgnoreCase("jpeg")) ImageUtilities.writeJPEG(bi, os);
			else if (suffix.equalsIgnoreCase("bmp")) ImageUtilities.writeBMP(bi, os);
			else if (suffix.equalsIgnoreCase("gif")) ImageUtilities.writeGIF(bi, os);
			else if (suffix.equalsIgnoreCase("png")) ImageUtilities.writePNG(bi, os);
			try {
				os.close();
			} catch (Exception e) {
				System.err.println("The image could not be written, because an error occurred when converting the image to byte data.");
				ErrorManager.println(e);
				return null;
			}
			byte[] bytes = os.toByteArray();
			return new ByteArrayInputStream(bytes);
		} catch (IOException e) {
			// This override declares only UnsupportedFlavorException, so encoder I/O failures are
			// rethrown unchecked with the original exception as cause.
			RuntimeException re = new RuntimeException();
			re.initCause(e);
			throw re;
		}
	} else throw new UnsupportedFlavorException(imageFlavor);
}
	/**
	 * The cast assumes the transferable being released is an ImageTransferable; its image
	 * reference is cleared so the picture can be collected.
	 */
	public void lostOwnership(Clipboard parClipboard, Transferable t) {
		((ImageTransferable)t).image = null;
	}
}
