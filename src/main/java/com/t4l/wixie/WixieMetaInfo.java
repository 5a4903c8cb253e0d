/*
 * Reads page metadata from a zipped project. The constructors take either a file, which must first
 * pass WixieDocumentParser.accepts, or a stream, and both hand it to loadFromT4LInputStream. That
 * method clears earlier values and previews, unzips the input through XMLZipInputStream and scans
 * the entries for "main.xml". That entry is parsed as XML, and each "child" element becomes one
 * Preview page. setPreviewSnaphot can later swap a matching Preview for one that carries a decoded
 * snapshot image.
 */
package com.t4l.wixie;

import com.t4l.Cancellable;
import com.t4l.doc.MetaInfo;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.xml.DomFactory;
import com.t4l.xml.DomUtils;
import com.t4l.xml.XMLZipInputStream;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WixieMetaInfo extends MetaInfo {

	/**
	 * Returns the same file so it can be used inline when the stream is opened. A rejected file
	 * throws before any stream is created.
	 */
	private static File acceptsFile(File file) throws IOException {
		if (WixieDocumentParser.accepts(file))
			return file;
		else
			throw new IOException("Unsupported file type");
	}

	public static WixieMetaInfo fromStreamArchive(InputStream in, Cancellable cancellable)
			throws IOException, ParserConfigurationException, SAXException {
		return new WixieMetaInfo(in, cancellable);

	}

	public static WixieMetaInfo fromFileArchive(File file, Cancellable cancellable)
			throws IOException, ParserConfigurationException, SAXException {

		WixieMetaInfo meta = new WixieMetaInfo(file, cancellable);

		return meta;

	}

	public WixieMetaInfo(File t4lFile, Cancellable cancellable)
			throws IOException, ParserConfigurationException, SAXException {
		super();
		FileInputStream fis = new FileInputStream(WixieMetaInfo.acceptsFile(t4lFile));
		// The stream is closed here after loading returns. The stream-taking constructor leaves
		// closing to its caller.
		loadFromT4LInputStream(fis, cancellable);
		fis.close();

	}

	public WixieMetaInfo(InputStream in, Cancellable cancellable)
			throws IOException, ParserConfigurationException, SAXException {
		super();
		loadFromT4LInputStream(in, cancellable);

	}

	@Override
	protected void loadFromT4LInputStream(InputStream in, Cancellable cancellable)
			throws IOException, ParserConfigurationException, SAXException {
		// Clearing first means reloading drops earlier state. Input without a main.xml entry then
		// leaves previews as an empty array.
		values.clear();
		/* reset of previews */
		previews = new Preview[0];
		try {
			ZipInputStream zis = new ZipInputStream(
					new XMLZipInputStream(in));
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				String name = entry.getName();
				// Only the first main.xml is read. The return ends the scan, so later entries,
				// snapshots included, are not visited here.
				if (name.equals("main.xml")) {
					this.loadWixieXML(zis);
					return;
				} // end of file if main.xml
			} // end of cycling through file entries
		} catch (Exception e) {
			// Failures from a bad zip, bad XML or a missing attribute are printed, not thrown,
			// despite the declared exceptions. Previews then stay empty.
			e.printStackTrace();
		}
	}

	private void loadWixieXML(InputStream in) throws IOException, ParserConfigurationException, SAXException {
		Vector<Preview> previews = new Vector<Preview>();
		Document doc = DomFactory.parse(in);
		NodeList canvii = DomUtils.getAllNamedNode(doc.getDocumentElement(), "child");
		LocalizedString.Basic defaultName = new LocalizedString.Basic("defaultPageName");
		for (int i = 0; i < canvii.getLength(); i++) {
			Node c = canvii.item(i);
			NamedNodeMap attribs = c.getAttributes();
			// Each of id, reference and snapshot must exist. A missing one makes getNamedItem
			// return null, and the resulting exception aborts the whole load.
			String id = attribs.getNamedItem("id").getTextContent();
			String reference = attribs.getNamedItem("reference").getTextContent();
			String snapshot = attribs.getNamedItem("snapshot").getTextContent();
			// Pages are numbered from 1 in document order, so the third child gets the localized
			// default name followed by " 3".
			String name = defaultName.getLocalizedText() + " " + (i + 1);

			// Every page gets the same 800x600 size whatever its content.
			java.awt.Dimension d = new java.awt.Dimension(800, 600);
			Preview preview = new Preview(name, Long.parseLong(id), "canvas", snapshot, d);
			preview.setValue("reference", reference);
			previews.add(preview);
		}

		// Assigned only after every child parsed, so a failure midway leaves the empty array set
		// by the reset.
		this.previews = previews.toArray(new Preview[previews.size()]);
	}

	private void validatePreviews(InputStream in) {
		if (previews.length == 0) {
			try {
				ZipInputStream zis = new ZipInputStream(
						new XMLZipInputStream(in));
				ZipEntry entry;
				while ((entry = zis.getNextEntry()) != null) {
					String name = entry.getName();
					// Matches any entry whose name contains "snapshot_" anywhere, not just as a
					// prefix.
					if (name.indexOf("snapshot_") != -1) /* Snapshot file */
						setPreviewSnaphot(name, zis, entry.getSize());
				} // end of cycling through file entries

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Compares the entry name exactly with each preview's image name. Only previews that have no
	 * image yet are filled, and the stream is read to the end of the current zip entry.
	 */
	private void setPreviewSnaphot(String name, InputStream imageStream, long size) throws IOException {
		for (int i = 0; i < previews.length; i++) {
			Preview p = previews[i];
			if (p.getImageName().equals(name)) {
				if (p.getImage() == null) {
					String type = MiscIO.getSuffix(name);
					// A zip entry's size can be unknown (-1). A positive size presizes the buffer;
					// otherwise the default size is used.
					ByteArrayOutputStream out = (size <= 0) ? new ByteArrayOutputStream()
							: new ByteArrayOutputStream((int) size);
					try {
						byte[] b = new byte[1024 * 4];
						int len;
						while ((len = imageStream.read(b)) > 0) {
							out.write(b, 0, len);
						}
					} finally {
						out.close();
					}
					// The image type passed to the decoder comes from the suffix of the entry
					// name.
					BufferedImage img = ImageUtilities.createBufferedImage(out.toByteArray(), type);
					// The array slot is replaced by a new Preview that keeps the old id, name,
					// image name and size and adds the image.
					Preview np = new Preview(name, p.getID(), p.getName(), p.getImageName(), p.getImageSize(), img);
					previews[i] = np;
				} // end of preview does not have a buffered image
			} // end of preview has image of the same name as the given image name
		} // end of cycling through previews
	}

}
