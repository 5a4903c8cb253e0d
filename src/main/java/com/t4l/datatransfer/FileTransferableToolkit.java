/*
 * Turns a dropped or pasted transferable into a list of File or URL objects when the caller's
 * preferences allow files, image files or animations. decodeTransferable walks the offered
 * flavors, and for each file-list, URL-list or URI-list flavor extractFileList turns the payload
 * into a list, getFileOrURL converts each entry to a File or an AuthenticatingURL, and
 * isFileAcceptable checks it against the allowed kinds. The first flavor whose entries all pass is
 * returned; a single rejected entry discards that flavor and the scan moves on. Encoding is not
 * offered: encodeTransferable returns null and no supporting class names are reported.
 */
package com.t4l.datatransfer;

import com.t4l.Tech4Learning;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.ExtendedURL;
import com.t4l.visual.VisualAnimation;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class FileTransferableToolkit extends AbstractTransferableToolkit {

	public Object decodeTransferable(Transferable transferable, String[] preferredType) throws Exception {

		// Each flag is true when the caller's preference list includes that kind; "files" accepts
		// any entry, while the other two test the entry's name.
		boolean filesOK = supportsPreferredType(preferredType, "files");
		boolean imageFilesOK = supportsPreferredType(preferredType, "image files");
		boolean animationsOK = supportsPreferredType(preferredType, "animation");

		if (!filesOK && !animationsOK && !imageFilesOK) {
			return null;
		}

		DataFlavor[] flavors = transferable.getTransferDataFlavors();
		for (int i = 0; i < flavors.length; i++) {
			if (TransferableUtils.dataFlavorsEqual(flavors[i], DataFlavor.javaFileListFlavor) ||
				TransferableUtils.dataFlavorsEqual(flavors[i], URLTransferable.javaURLListFlavor) ||
				TransferableUtils.dataFlavorsEqual(flavors[i], URITransferable.javaURIListFlavor)) {
					// The payload may be a List, a newline-separated String or a single URI, URL
					// or File; anything else makes extractFileList return null and is only logged.
					Object data = transferable.getTransferData(flavors[i]);
					boolean allFilesAcceptable = true;
					List fileList = extractFileList(data);
					if (fileList == null) {
						System.out.println("FileTransferableToolkit: Did not recognize " + flavors[i] + " in " + data);
					} else {
						List finalList = new ArrayList();
						// The loop stops at the first rejected entry, so a partly acceptable list
						// is never returned: two images and a text file with only image files
						// allowed yields nothing for this flavor.
						for (int j = 0; j < fileList.size() && allFilesAcceptable; j++) {
							// A null from getFileOrURL is not one of the accepted types, so
							// isFileAcceptable rejects it and the whole flavor fails.
							Object obj = getFileOrURL(fileList.get(j));
							if (!isFileAcceptable(obj, filesOK, imageFilesOK, animationsOK)) {
								allFilesAcceptable = false;
							} else {
								finalList.add(obj);
							}
						}
						if (allFilesAcceptable) {
							return finalList;
						}
					}
			}
		}
		return null;
	}

	/**
	 * Strings are trimmed and parsed as URIs. A file: URI becomes a File only when that file
	 * exists; otherwise it, like any other URI or URL, is wrapped in an AuthenticatingURL. Any
	 * parse or conversion exception yields null.
	 */
	private Object getFileOrURL(Object x) {
		if (x instanceof File || x instanceof ExtendedURL || x instanceof AuthenticatingURL) return x;
		try {
			if (x instanceof String) x = new URI(((String)x).trim());
			if (x instanceof URI) {
				if ("file".equalsIgnoreCase((((URI)x).getScheme()))) {
					File f = new File((URI)x);
					if (f.exists()) return f;
				}
				return new AuthenticatingURL((URI)x);
			}
			if (x instanceof URL) {
				return new AuthenticatingURL((URL)x);
			}
		} catch (Exception exc) {/* ignore*/}
		return null;
	}

	/**
	 * Once obj is a File, ExtendedURL or AuthenticatingURL, it passes outright when any files are
	 * allowed; otherwise only its name is tested. A File supplies its parent directory and name,
	 * while URLs supply no parent and their file part. Any exception during the test is logged and
	 * counts as a rejection.
	 */
	private boolean isFileAcceptable(Object obj, boolean filesOK, boolean imageFilesOK, boolean animationsOK) {
		if (obj instanceof URL)
			try {obj = new AuthenticatingURL((URL)obj);} catch (Exception exc) {}
		if (obj instanceof URI)
			try {obj = new AuthenticatingURL((URI)obj);} catch (Exception exc) {}
		
		if (!(obj instanceof File || obj instanceof ExtendedURL || obj instanceof AuthenticatingURL)) {
			return false;
		}
		if (filesOK) return true;
		try {
			File parentFileToTest = null;
			String filenameToTest = null;
			if (obj instanceof File) {
				File f = (File)obj;
				parentFileToTest = f.getParentFile();
				filenameToTest = f.getName();
			} else if (obj instanceof ExtendedURL) {
				ExtendedURL url = (ExtendedURL)obj;
				parentFileToTest = null;
				filenameToTest = url.getFileName();
			} else if (obj instanceof AuthenticatingURL) {
				AuthenticatingURL url = (AuthenticatingURL)obj;
				parentFileToTest = null;
				filenameToTest = url.getFile();
			}
			// Image files are tried before animations, so either allowed kind is enough to accept
			// the entry.
			if (imageFilesOK && Tech4Learning.getGraphicImageFileFilter().accept(parentFileToTest, filenameToTest)) {
				return true;
			} else if (animationsOK && VisualAnimation.isSupportedAnimation(filenameToTest)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			System.out.println("FileTransferableToolkit parse error: " + e);
		}
		return false;
	}


	@SuppressWarnings("rawtypes")
	private List extractFileList(Object source) {
		List fileList = null;
		if (source instanceof List) {
			fileList = (List)source;
		} else if (source instanceof String) {
			String filesString = (String)source;
			// Trimming removes only the outer whitespace; each line is trimmed again in
			// getFileOrURL, so a carriage return left by CRLF-separated text does not reach the
			// URI parser.
			String files[] = filesString.trim().split("\n");
			fileList = Arrays.asList(files);
		} else if (source instanceof URI || source instanceof URL || source instanceof ExtendedURL || 
				source instanceof AuthenticatingURL || source instanceof File) {
			// A single object is wrapped in a one-element list so that the caller's loop treats
			// every source the same way.
			fileList = new ArrayList();
			fileList.add(source);
		}
		return fileList;
	}

	public Transferable encodeTransferable(Object object) {
		return null;
	}

	public Set<String> getSupportingClassNames(DataFlavor[] flavors) {
		return new TreeSet<String>();
	}
}
