package com.t4l.xml;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a saved document as a stream of StAX events.
 * <p>
 * On construction it looks ahead to the root element and takes the document's type, creator,
 * creator version and internal version from its attributes; the events it looked at are still
 * handed out by nextEvent(), so reading starts at the beginning of the document.
 */
public class StaxDocumentReader {
	private final XMLEventReader reader;
	/** Events read ahead of the caller, handed out before the reader is asked again. */
	private final LinkedList<XMLEvent> lookAhead = new LinkedList<XMLEvent>();
	private XMLEvent currentEvent;
	private final File sourceFile;
	private final long size;

	private String documentType;
	private String creator;
	private String creatorVersion;
	private Float documentInternalVersion;

	public StaxDocumentReader(Reader r) throws XMLStreamException {
		this(StaxFactory.getEventReader(r), null, -1);
	}

	public StaxDocumentReader(InputStream in) throws XMLStreamException {
		this(StaxFactory.getEventReader(in), null, -1);
	}

	public StaxDocumentReader(URL url) throws XMLStreamException {
		this(url, null);
	}

	/**
	 * @param sourceFile the file the document came from (such as the archive that held it), or
	 *            null.
	 */
	public StaxDocumentReader(URL url, File sourceFile) throws XMLStreamException {
		this(StaxFactory.getEventReader(url), sourceFile, getLength(url));
	}

	public StaxDocumentReader(File file) throws XMLStreamException {
		this(file, file);
	}

	/**
	 * @param sourceFile the file the document came from (such as the archive that held it), or
	 *            null.
	 */
	public StaxDocumentReader(File file, File sourceFile) throws XMLStreamException {
		this(StaxFactory.getEventReader(file), sourceFile, file.length());
	}

	/**
	 * readHeader runs before the caller sees any event, so a document with no root element is read
	 * to its end here.
	 */
	private StaxDocumentReader(XMLEventReader reader, File sourceFile, long size) throws XMLStreamException {
		this.reader = reader;
		this.sourceFile = sourceFile;
		this.size = size;
		readHeader();
	}

	private static long getLength(URL url) {
		if ("file".equals(url.getProtocol())) {
			try {
				// A file URL's length comes from the file; if the URL can't be turned into a file,
				// the connection is asked.
				return new File(url.toURI()).length();
			} catch (Exception e) {
				// the connection is asked instead
			}
		}
		try {
			URLConnection c = url.openConnection();
			// The content length is -1 when the connection doesn't know it.
			return c.getContentLengthLong();
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Reads ahead to the root element and keeps its attributes.
	 */
	private void readHeader() throws XMLStreamException {
		while (reader.hasNext()) {
			XMLEvent e = reader.nextEvent();
			// Every event read here is kept, the root start included, so nextEvent() replays them
			// in order.
			lookAhead.add(e);
			if (e.isStartElement()) {
				StartElement root = e.asStartElement();
				documentType = getAttribute(root, "type");
				if (documentType == null) documentType = root.getName().getLocalPart();
				creator = getAttribute(root, XMLConstants.CREATOR);
				creatorVersion = getAttribute(root, XMLConstants.CREATOR_VERSION);
				String v = getAttribute(root, XMLConstants.INTERNAL_VERSION);
				if (v != null) {
					try {
						// A value that isn't a number counts as absent, so
						// getDocumentInternalVersion() reports 0.
						documentInternalVersion = Float.valueOf(v);
					} catch (NumberFormatException ex) {
						documentInternalVersion = null;
					}
				}
				return;
			}
		}
	}

	private static String getAttribute(StartElement e, String name) {
		// The name has no namespace, so only unprefixed attributes are found.
		Attribute a = e.getAttributeByName(new QName(name));
		return a == null ? null : a.getValue();
	}

	/**
	 * @return the "type" attribute of the root element, or the root's name when it has none.
	 */
	public String getDocumentType() {
		return documentType;
	}

	public String getCreator() {
		return creator;
	}

	public String getCreatorVersion() {
		return creatorVersion;
	}

	/**
	 * @return the internal version written in the document, or 0 when it has none.
	 */
	public float getDocumentInternalVersion() {
		// Null, whether absent, unparsable or set that way, reads as 0.
		return documentInternalVersion == null ? 0f : documentInternalVersion.floatValue();
	}

	/**
	 * Overrides the internal version read from the document, for a document whose version is
	 * known from elsewhere.
	 */
	public void setDocumentInternalVersion(Float version) {
		documentInternalVersion = version;
	}

	public File getSourceFile() {
		return sourceFile;
	}

	/**
	 * @return the length of the document in bytes, or -1 when it is not known.
	 */
	public long getSize() {
		return size;
	}

	/**
	 * @return the character offset of the event last read, for progress.
	 */
	public int currentPosition() {
		if (currentEvent == null || currentEvent.getLocation() == null) return 0;
		// The offset is -1 when the parser doesn't know it; that and a missing location both give
		// 0.
		return Math.max(0, currentEvent.getLocation().getCharacterOffset());
	}

	/**
	 * @return the event last returned by nextEvent() or next(), or null before the first.
	 */
	public XMLEvent currentEvent() {
		return currentEvent;
	}

	public boolean hasNext() {
		return !lookAhead.isEmpty() || reader.hasNext();
	}

	public boolean hasNextEvent() {
		return hasNext();
	}

	public XMLEvent nextEvent() throws XMLStreamException {
		// Events read ahead are handed out first, so the header read skips nothing for the caller.
		currentEvent = lookAhead.isEmpty() ? reader.nextEvent() : lookAhead.removeFirst();
		return currentEvent;
	}

	public Object next() {
		try {
			return nextEvent();
		} catch (XMLStreamException e) {
			// next() can't throw a checked exception, so the stream error becomes an unchecked one
			// with its cause kept.
			java.util.NoSuchElementException e2 = new java.util.NoSuchElementException(e.getMessage());
			e2.initCause(e);
			throw e2;
		}
	}

	/**
	 * @return the next event without reading it, or null at the end.
	 */
	public XMLEvent peek() throws XMLStreamException {
		// The buffered event is returned without being removed.
		if (!lookAhead.isEmpty()) return lookAhead.getFirst();
		return reader.peek();
	}

	public void close() throws XMLStreamException {
		lookAhead.clear();
		reader.close();
	}

	/**
	 * Finds a file the document names whose path no longer exists: a file of the same name
	 * beside the document's source file is taken when there is one.
	 * 
	 * @return the file found, or the file itself.
	 */
	public File resolveFile(File file) {
		if (file.exists() || sourceFile == null) return file;
		// A relative sourceFile is made absolute so its directory can be found. Example:
		// "/old/img.png" missing and source "/docs/a.xml" give "/docs/img.png" when that exists.
		File dir = sourceFile.isDirectory() ? sourceFile : sourceFile.getAbsoluteFile().getParentFile();
		if (dir == null) return file;
		File beside = new File(dir, file.getName());
		return beside.exists() ? beside : file;
	}

	/**
	 * Reads the next element of the stream, after the event last read, as DOM: the element nested in
	 * the one whose start was just read. The reader is left after the element's end.
	 * 
	 * @return the element, or null when the stream holds no further element.
	 */
	public static Element readNextElement(StaxDocumentReader reader) throws XMLStreamException {
		XMLEvent e = null;
		// Everything before the next start element is read and dropped.
		while (e == null || !e.isStartElement()) {
			if (!reader.hasNext()) return null;
			e = reader.nextEvent();
		}
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException ex) {
			throw new XMLStreamException(ex);
		}
		Element root = createElement(doc, e.asStartElement());
		doc.appendChild(root);
		Node parent = root;
		// parent follows the depth; the end tag of root sets it to null and stops the loop just
		// after that end. If the stream ends first, the part read so far is returned.
		while (parent != null && reader.hasNext()) {
			XMLEvent event = reader.nextEvent();
			if (event.isStartElement()) {
				Element child = createElement(doc, event.asStartElement());
				parent.appendChild(child);
				parent = child;
			} else if (event.isEndElement()) {
				parent = parent == root ? null : parent.getParentNode();
			} else if (event.isCharacters()) {
				// Whitespace between elements is kept as text nodes; comments and processing
				// instructions are dropped.
				parent.appendChild(doc.createTextNode(event.asCharacters().getData()));
			}
		}
		return root;
	}

	private static Element createElement(Document doc, StartElement se) {
		// Only local names are used, so prefixes and namespaces are lost; two attributes with the
		// same local name keep the later value.
		Element element = doc.createElement(se.getName().getLocalPart());
		Iterator<?> attributes = se.getAttributes();
		while (attributes.hasNext()) {
			Attribute a = (Attribute) attributes.next();
			element.setAttribute(a.getName().getLocalPart(), a.getValue());
		}
		return element;
	}
}
