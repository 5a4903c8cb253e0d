package com.t4l.xml;

import com.t4l.Application;
import com.t4l.debug.BuildInfo;
import com.t4l.error.ErrorManager;
import com.t4l.io.ResourceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Nameable;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * XMLDocumentWrapper - This is a wrapper that converts a document
 * node into a tagWriter so that each 'page' can report a version.
 */
public class XMLDocumentWrapper implements XMLSerializable, Nameable {
	
	/**
	 * The internally wrapped document node.
	 */
	XMLSerializable obj;
	
	/**
	 * The name of the file...
	 */
	String name = "Untitled";
	
	/**
	 * Get the internal version from the xmlTag.
	 */
	public static float getInternalVersion(XMLTag tag) {
		// Any failure while walking the tree or parsing the number yields 0.0, the same value as
		// "no version found".
		try {
			XMLTag root = tag;

			// Walks up until the tag's grandparent has no parent, which stops at the level holding
			// the global header tags. The tag needs at least three ancestors, otherwise this
			// throws and 0.0 is returned.
			while (root.getParent().getParent().getParent() != null) {
				root = root.getParent();
			}

			float version = 0.0f;

			boolean foundKey = false;
			if (root.getTag(XMLConstants.INTERNAL_VERSION) != null) {
				version = Float.parseFloat(root.getTag(XMLConstants.INTERNAL_VERSION)
						.getValue());
				return version;
			} else {
				// otherwise look for the value following a key tag naming the internal version
				for (int i = 0; i < root.getTagCount(); i++) {
					// For the key/value form the value is the tag right after the matching key.
					// Once a nonzero version has been parsed, later tags are ignored. A parsed
					// value of 0.0 leaves the search open.
					if ((version == 0.0f)
							&& (root.getTag(i).getName().equals(XMLConstants.KEY))
							&& (XMLConstants.INTERNAL_VERSION.equals(
									root.getTag(i).getValue()))) {
						foundKey = true;
					} else if ((version == 0.0f) && foundKey) {
						version = Float.parseFloat(root.getTag(i).getValue());
					}
				}
				return version;
			}
		} catch (Exception e) {
			ErrorManager.println(e);
			return 0.0f;
		}
	}

	
	/**
	 * Create a document wrapper around the object.
	 * @param obj the object being wrapped
	 * @param name the name of the document
	 * @param savePath the full path to the document being saved
	 * so that we can write references to other
	 * documents for simple cases. (e.g. a text
	 * document with inserted something from another
	 * document, get the source URL relative from that)
	 */
	public XMLDocumentWrapper(DocumentNode obj, String name, String savePath) {
		// The global header values are set on the node before anything is written, so every saved
		// document carries its creator and internal version.
		this.obj = obj;
		setName(name);
		
		// Set the global info' creator strings.
		obj.setValue(XMLConstants.CREATOR, Application.getApplicationName() + " " + Application.getApplicationMinorVersion());
		obj.setValue(XMLConstants.CREATOR_VERSION, new Float(Application.getApplicationVersion()));
		obj.setValue("creator_build", BuildInfo.buildNumber);
		
		// Record the save path.
		obj.setValue(XMLConstants.SAVEPATH, savePath);
		// Record the internal version.
		obj.setValue(XMLConstants.INTERNAL_VERSION, new Float(0.1F));
	}
	
	/* (non-Javadoc)
	 * @see com.t4l.util.Nameable#getName()
	 */
	public String getName() {
		if (obj instanceof Nameable) {
			return ((Nameable) obj).getName();
		} else {
			return name;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.t4l.util.Nameable#isRenameable()
	 */
	public boolean isRenameable() {
		if (obj instanceof Nameable) {
			return ((Nameable) obj).isRenameable();
		} else {
			return true;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.t4l.util.Nameable#setName(String)
	 */
	public boolean setName(String newName) {
		if (obj instanceof Nameable) {
			return ((Nameable) obj).setName(newName);
		} else {
			name = newName;
			return true;
		}
	}
	
	/**
	 * Writes the XML declaration, then the runtime properties as comments, then the wrapped node
	 * inside a document element, in that order.
	 */
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
                out.println(offset + "<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		out.println(offset + "<!DOCTYPE " + XMLConstants.DOCUMENT + " PUBLIC \"-//Example Corp//DTD DOC 1.0//EN\" \"http://www.vendor.example/aboutus/docDTD.dtd\">");

		Hashtable properties = new Hashtable();
		addSystemProperty("java.vm.version", properties);
		addSystemProperty("java.vm.vendor", properties);
		addSystemProperty("os.name", properties);
		addSystemProperty("os.version", properties);
		addSystemProperty("user.name", properties);
		addSystemProperty("user.country", properties);
		addSystemProperty("user.language", properties);
		// Properties go into comments only, so readers ignore them. Hashtable order is
		// unspecified, so the comment order can change between runs.
		outputXML(properties, out, offset);

		out.println(offset + "<" + XMLConstants.DOCUMENT + ">");
		obj.outputXML(out, offset + "\t", rm);
		out.println(offset + "</" + XMLConstants.DOCUMENT + ">");
	}
	
	/**
	 * Add the system property to the properties
	 * table if it exists in the system properties
	 * @param property the property to look for
	 * @param table the properties hashtable that
	 * the system property should be output to
	 * if it exists.
	 */
	public static void addSystemProperty(String property, Hashtable table) {
		if (System.getProperty(property) != null) {
			table.put(property, System.getProperty(property));
		}
	}
	
	public static void outputXML(Hashtable properties, PrintStream out, String offset) {
		Enumeration e = properties.keys();
		while (e.hasMoreElements()) {
			String k = e.nextElement().toString();
			Object v = properties.get(k);
			out.println(offset + "<!-- " + k + " = " + v + " -->");
		}
	}
}
