/*
 * Static helpers for project files. They read and write zlib-compressed XML text, recognise a
 * project folder by its main.xml, and list the canvas files it references. They also compute a
 * CRC32 checksum and extract preview.png from a zipped project. Most helpers print or log failures
 * and return null or an empty string, so callers must check results; writeCompressedXML instead
 * passes IOExceptions on.
 */
package com.t4l.wixie;

import com.t4l.error.ErrorManager;
import com.t4l.xml.DomFactory;
import com.t4l.xml.DomUtils;
import com.t4l.xml.XMLZipInputStream;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A toolbox for reading data from project files.
 */
public class WixieProjectUtils {

	/**
	 * Any failure, such as a missing or corrupt file, returns an empty string rather than
	 * throwing.
	 */
	public static String readCompressedXML(File file) {
		FileInputStream fis = null;
		InflaterInputStream gis = null;
		try {
			fis = new FileInputStream(file);
			gis = new InflaterInputStream(fis);
			byte[] buffer = new byte[8192];
			ByteArrayOutputStream writer = new ByteArrayOutputStream();
			for (int length; (length = gis.read(buffer, 0, 8192)) != -1;) {
				// Bytes are collected whole and become text with the platform charset at the end,
				// so a multi-byte character cut by the 8192-byte boundary stays intact.
				writer.write(buffer, 0, length);
			} // end of cycling through compressed data
			// Decodes with the platform default charset, the same one writeCompressedXML uses to
			// encode.
			return writer.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			try {
				if (gis != null)
					gis.close();
			} catch (IOException e) {
			}
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
			}
		}
	}

	public static void writeCompressedXML(File file, String xml) throws IOException {
		FileOutputStream fos = null;
		DeflaterOutputStream dos = null;
		try {
			// The old file is removed and recreated, so no earlier content survives.
			if (file.exists())
				file.delete();
			file.createNewFile();

			fos = new FileOutputStream(file);
			dos = new DeflaterOutputStream(fos);
			dos.write(xml.getBytes());
		} finally {
			try {
				// Closing dos finishes the compressed data; fos is closed on its own as well. A
				// failure reaches the caller.
				if (dos != null)
					dos.close();
			} finally {
				if (fos != null)
					fos.close();
			}
		}

	}

	public static boolean isProjectDirectory(File dir) {
		File main = new File(dir, "main.xml");
		if (main.exists() && main.canRead()) {
			// A main.xml that fails to parse gives null, so the folder counts as a project only
			// with at least one canvas reference.
			File[] canvii = getCanvasFiles(main);
			if (canvii != null && canvii.length > 0)
				return true;
		}
		return false;
	}

	public static File[] getCanvasFiles(File mainXML) {
		try {
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(mainXML));
			// Peeks at the first two bytes; mark and reset rewind so the parser still sees the
			// whole stream.
			byte[] bytes = new byte[2];
			bis.mark(2);
			bis.read(bytes);
			bis.reset();

			InputStream is = null;
			// Only input starting with the zlib header bytes 0x78 0xDA is inflated; anything else
			// is parsed as plain XML.
			if (bytes[0] == 0x78 && bytes[1] == (byte) 0xDA)
				is = new InflaterInputStream(bis);
			else
				is = bis;

			Document doc = DomFactory.parse(is);
			is.close();
			NodeList canvii = DomUtils.getAllNamedNode(doc.getDocumentElement(), "child");
			File ret[] = new File[canvii.getLength()];
			for (int i = 0; i < canvii.getLength(); i++) {
				Node c = canvii.item(i);
				NamedNodeMap attribs = c.getAttributes();
				String ref = attribs.getNamedItem("reference").getTextContent();
				// References resolve against main.xml's folder. One reference that escapes it
				// throws, and the catch turns the whole result into null.
				ret[i] = resolveInside(mainXML.getParentFile(), ref);
			}
			return ret;
		} catch (Exception e) {
			ErrorManager.println(e);
			return null;
		}
	}

	/**
	 * Example: with parent "/p", ref "../x.xml" becomes "/x.xml", which is outside "/p", so it
	 * throws. Ref "." equals the base and throws too. A null parent uses the current directory as
	 * the base.
	 */
	private static File resolveInside(File parent, String ref) throws IOException {
		File file = new File(parent, ref);
		File base = (parent == null ? new File(".") : parent).getCanonicalFile();
		File canonical = file.getCanonicalFile();
		// Canonical paths resolve ".." and symbolic links. Path.startsWith compares whole name
		// components, so "/p2" does not count as inside "/p".
		if (canonical.equals(base) || !canonical.toPath().startsWith(base.toPath()))
			throw new IOException("Canvas reference outside of project directory: " + ref);
		return file;
	}

	public static String getFileChecksum(String filename) {
		return getFileChecksum(new File(filename));
	}

	public static String getFileChecksum(File file) {
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			CRC32 crc = new CRC32();
			int c;

			// Feeds one byte at a time through the buffered stream.
			while ((c = in.read()) != -1) {
				crc.update(c);
			}
			// Lowercase hex without leading zeros, so a CRC of 0x0000ABCD gives "abcd".
			return Long.toHexString(crc.getValue());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	public static BufferedImage getPreview(File file) {
		try {
			FileInputStream fis = new FileInputStream(file);
			BufferedImage img = getPreview(fis);
			fis.close();
			return img;
		} catch (Exception e) {
			// Any failure gives null, with nothing printed.
			return null;
		}
	}

	public static BufferedImage getPreview(InputStream is) {
		BufferedImage preview = null;
		XMLZipInputStream in = null;
		try {
			in = new XMLZipInputStream(is);
			ZipInputStream zipIn = new ZipInputStream(in);

			ZipEntry entry = zipIn.getNextEntry();
			while (entry != null) {
				// Scanning continues after a match, so if several entries are named preview.png
				// the last one wins.
				if (entry.getName().equals("preview.png")) {
					preview = ImageIO.read(zipIn);
				}
				entry = zipIn.getNextEntry();
			} // end of cycling through file entries
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Errors while closing are ignored, so an image already read is still returned.
				if (in != null)
					in.close();
			} catch (Throwable t) {
			}
		}
		return preview;

	}

}
