package com.t4l.datatransfer;

import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.InputStream;
import java.net.URL;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class ImageTransferableToolkit extends AbstractTransferableToolkit {
	static String mac_os_crap = "application/x-mac-ostype-";
	static Class inputStreamClass = InputStream.class;
	
	/**
	 * For a MIME type starting with the prefix, the hex text up to the first semicolon is parsed
	 * as an int and its four bytes, most significant first, become a lower-case string; for
	 * example 0x11223344 gives bytes 0x11, 0x22, 0x33 and 0x44, decoded with the platform charset.
	 * Any other MIME type returns "????".
	 */
	public static String getMacFileType(String mimeType) {
		String fileType = "????";
		if (mimeType.startsWith(mac_os_crap)) {
			String hexText = mimeType.substring(mac_os_crap.length());
			// getMimeType includes the parameter list, such as the representation class, so the
			// code text ends at the first semicolon.
			hexText = hexText.substring(0, hexText.indexOf(";"));
			int code = Integer.parseInt(hexText.trim(), 16);
			byte[] bytes = new byte[4];
			bytes[3] = (byte)(code & 0x0FF);
			bytes[2] = (byte)((code >> 8) & 0x0FF);
			bytes[1] = (byte)((code >> 16) & 0x0FF);
			bytes[0] = (byte)((code >> 24) & 0x0FF);
			fileType = new String(bytes).toLowerCase();
		}
		return fileType;
	}
	
	@SuppressWarnings("unchecked")
	public synchronized Object decodeTransferable(Transferable t, String[] preference) throws Exception {
		if (!supportsPreferredType(preference, "image")) return null;
			
		DataFlavor[] flavors = t.getTransferDataFlavors();
		Vector<DataFlavor> likeableFlavors = new Vector();
		for (int i = 0; i < flavors.length; i++) {
			String fileType = getMacFileType(flavors[i].getMimeType()); 
			try {
				// Stream flavors are kept for ranking only if their primary type is image or their
				// type code is readable; all others are skipped.
				if (flavors[i].isRepresentationClassInputStream()) { 
					if (!flavors[i].getPrimaryType().equals("image") && 
						!ImageUtilities.supportsReadingFileType(fileType)) continue;
					likeableFlavors.add(flavors[i]);
				} else if (flavors[i].equals(DataFlavor.stringFlavor)) {
					String string = (String)t.getTransferData(flavors[i]);
					if (Debugger.Mask.LOG_CLIPBOARD_ACTIVITY.isActive()) System.err.println("Decoding a string: \""+string+"\"");
					try {
						// Only text starting with "http:/" is fetched. The URL's suffix chooses
						// the decoder, and a successful decode returns at once, ahead of any
						// ranked stream flavor.
						if (string != null && string.startsWith("http:/")) {
							byte[] data = MiscIO.readInputStream((new URL(string)).openStream(), null, -1);
							Image image = ImageUtilities.createImage(data, MiscIO.getSuffix(string, false));
							if (image != null) return image;
						}
					} catch (Throwable e) {
						ErrorManager.println(e);
					}
				}
			} catch (Throwable e) {
				ErrorManager.println(e);
			}
		}
		// now, we realize that we might get a bunch of different image types,
		// and we would like to choose the best one.  So let's rank them based
		// on guesses as to quality, and then take the first one that we can 
		// successfully handle.
		likeableFlavors = sortFlavors(likeableFlavors);
		for(int i = 0; i < likeableFlavors.size(); i++ ) {
			DataFlavor i2 = likeableFlavors.get(i);
			String fileType = getMacFileType(i2.getMimeType());
			// This resolves the type name the same way getFileType does: the type code if
			// readable, else the subtype with any "x-" prefix removed.
			if (!ImageUtilities.supportsReadingFileType(fileType)) fileType = i2.getSubType();
			// strip the "x-" prefix of nonstandard subtypes
			if (fileType.startsWith("x-")) fileType = fileType.substring("x-".length());
			// The representation class must be InputStream or related to it in either direction,
			// because the data is cast to InputStream below.
			if (ImageUtilities.supportsReadingFileType(fileType) && 
					(i2.getRepresentationClass().isAssignableFrom(inputStreamClass)||
					 inputStreamClass.isAssignableFrom(i2.getRepresentationClass()))) {
				InputStream in = (InputStream)t.getTransferData(i2);
				byte b[] = MiscIO.readInputStream(in, null, -1);
				Image i3 = ImageUtilities.createImage(b, fileType);
				// A null decode is only logged, and the next ranked flavor is tried.
				if (i3 != null) return i3;
				if (Debugger.Mask.LOG_CLIPBOARD_ACTIVITY.isActive()) System.err.println("The file format \""+fileType+"\" was not recognized.");
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static Vector<DataFlavor> sortFlavors(Vector<DataFlavor> flavors)  {
		Vector<DataFlavor> bestGuess = new Vector();
		int i = 0;
		// first, highest priority: PICT
		while (i < flavors.size()) {
			String fileType = getFileType(flavors.get(i));
			// i is not advanced after a removal because the next element shifts down into slot i.
			if (fileType.equalsIgnoreCase("pict")) bestGuess.add(flavors.remove(i)); else i++;
		}
		// next, PNG
		i = 0;
		while (i < flavors.size()) {
			String fileType = getFileType(flavors.get(i));
			if (fileType.equalsIgnoreCase("png")) bestGuess.add(flavors.remove(i)); else i++;
		}
		// now GIF
		i = 0;
		while (i < flavors.size()) {
			String fileType = getFileType(flavors.get(i));
			if (fileType.equalsIgnoreCase("gif")) bestGuess.add(flavors.remove(i)); else i++;
		}

		i = 0;
		// finally, everything else is added at the end, unless they were in the previous lists
		while (i < flavors.size()) {
			// Removing index 0 repeatedly moves the leftovers over in their original order.
			bestGuess.add(flavors.remove(i));
		}

		return bestGuess;
	}
	
	public static String getFileType(DataFlavor f) {
		String fileType = getMacFileType(f.getMimeType());
		if (!ImageUtilities.supportsReadingFileType(fileType)) fileType = f.getSubType();
		// strip the "x-" prefix of nonstandard subtypes
		if (fileType.startsWith("x-")) fileType = fileType.substring("x-".length());
		return fileType;
	}
	
	public Transferable encodeTransferable(Object object) throws Exception {
		if (object instanceof Image) return new ImageTransferable((Image)object);
		else return null;
	}

	public Set<String> getSupportingClassNames(DataFlavor[] flavors) {
		Set<String> list = new TreeSet<String>();
		for (int i=0; i<flavors.length; i++) {
			if (flavors[i].getPrimaryType().equals("image")) {
				String mimeType = flavors[i].getMimeType();
				if (ImageUtilities.supportsReadingFileType(ImageUtilities.convertMimeTypeToFileType(mimeType))) {
					list.add("java.awt.Image");
				}
			}
		}
		return list;
	}
}
