/*
 * Keeps a sidebar entry as a map of named values whose classes are enforced by getKeyType: Boolean
 * for the three flags and String for everything else. The "type" value can be set once and never
 * changed afterwards. getXML writes the values as attributes of a sidebar-location element.
 * toString reduces that element to bare attribute text, which parseXML accepts back, choosing a
 * subclass from the type attribute. Subclasses supply the icon, the matching rule and the
 * IOLocation to open.
 */
package com.t4l.io.location.sidebar;

import com.google.common.collect.Maps;
import com.t4l.Cancellable;
import com.t4l.error.ErrorManager;
import com.t4l.io.location.IOLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.xml.DomFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Icon;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public abstract class SidebarLocation {

	/**
	 * Read once when the class loads, defaulting to false; getXML uses it when a location has no
	 * savePassword value of its own.
	 */
	public static final boolean DEFAULT_SAVE_PASSWORD = PreferenceManager.roaming.getBoolean(
			"sidebar.savePassword", false);

	public static SidebarLocation parseXML(String xml) throws UnsupportedEncodingException,
			ParserConfigurationException, SAXException, IOException {
		// Bare attribute text such as type="file" nickname="x" is wrapped into an XML declaration
		// plus a self-closing sidebar-location element before parsing.
		if (xml.indexOf("<sidebar-location ") == -1) {
			xml = "<sidebar-location " + xml + "/>";
			if (!xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"))
				xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml;
		}
		Element element = parseElement(new ByteArrayInputStream(xml.getBytes("UTF-8")), true);
		// getAttribute yields "" when the attribute is absent, so a missing type reaches the
		// exception below.
		String newType = element.getAttribute("type");
		// Only these three type strings are dispatched; any other type, including "recent", is
		// rejected.
		if ("online".equals(newType))
			return new K12ShareSidebarLocation(element);
		if ("file".equals(newType))
			return new FileSidebarLocation(element);
		if ("ftp".equals(newType))
			return new FTPSidebarLocation(element);

		throw new IllegalArgumentException("unrecognized type \"" + newType + "\"");
	}

	/**
	 * The stream is closed in the finally block and close errors are swallowed, so a parse error
	 * propagates without being masked.
	 */
	private static Element parseElement(InputStream is, boolean closeStreamWhenComplete)
			throws ParserConfigurationException, SAXException, IOException {
		try {
			Document dom = DomFactory.parse(is);
			return dom.getDocumentElement();
		} finally {
			if (closeStreamWhenComplete)
				try {
					is.close();
				} catch (Throwable t) {
				}
		}
	}

	/**
	 * Guarded by this object's monitor in the synchronized methods; the public accessors reach it
	 * through getValue and setValue.
	 */
	Map<String, Object> values = Maps.newHashMap();

	protected SidebarLocation(String type) {
		setValue("type", type);
	}

	protected SidebarLocation(SidebarLocation loc) {
		assign(loc);
	}

	/**
	 * getType is still null here, so loadXML accepts whatever type the element declares.
	 */
	protected SidebarLocation(Element xmlElement) {
		loadXML(xmlElement);

	}

	public void setSerializable(boolean b) {
		setValue("serializable", new Boolean(b));
	}

	public boolean isSerializable() {
		// An absent value counts as true, so only an explicit false makes a location
		// non-serializable.
		return Boolean.TRUE.equals(getValue("serializable", Boolean.TRUE));
	}

	public abstract SidebarLocation cloneLocation();

	/**
	 * Subclasses may override this to declare other key classes; setValue and loadXML treat a null
	 * result as String.
	 */
	protected Class<?> getKeyType(String key) {
		if ("editable".equals(key) || "deletable".equals(key) || "serializable".equals(key))
			return Boolean.class;
		return String.class;
	}

	/**
	 * Returns the default only when the key is absent; setValue can never store null, because
	 * isInstance rejects it.
	 */
	protected synchronized Object getValue(String key, Object defaultValue) {
		Object returnValue;
		returnValue = values.get(key);
		if (returnValue == null) {
			returnValue = defaultValue;
		}

		return returnValue;
	}

	protected synchronized void setValue(String key, Object value) {
		Class<?> type = getKeyType(key);
		if (type == null) {
			type = String.class;
		}
		// A null value always fails this check, since isInstance(null) is false.
		if (!type.isInstance(value)) {
			throw new IllegalArgumentException("\"" + key + "\" must map to a " + type.toString());
		} else {
			Object existingValue = values.get(key);
			// An unchanged value is skipped, so re-setting the same type is allowed. For example,
			// setting "recent" twice passes, but "recent" then "file" throws below.
			boolean equals = existingValue == null && value == null
					|| existingValue != null && value != null && existingValue.equals(value);
			if (!equals) {
				if ("type".equals(key)) {
					if (existingValue != null) {
						throw new IllegalArgumentException("cannot change from type \""
								+ existingValue + "\" to \"" + value + "\"");
					}
				}
				values.put(key, value);
			}
		}
	}

	/**
	 * Replaces every value with a copy of another location's map after validating each entry
	 * against this class's key types.
	 */
	public synchronized void assign(SidebarLocation l) {
		String myType = getType();
		String otherType = l.getType();
		// myType is null only while the copy constructor runs, so assign can initialise a fresh
		// object but cannot convert an existing one.
		if (myType != null && !myType.equals(otherType)) {
			throw new IllegalArgumentException("cannot change from type \"" + myType + "\" to \""
					+ otherType + "\"");
		}
		values.clear();
		Iterator<String> incomingKeys = l.values.keySet().iterator();
		while (incomingKeys.hasNext()) {

			String key = incomingKeys.next();
			Object value = l.values.get(key);
			Class type = getKeyType(key);
			if (!type.isInstance(value)) {
				throw new IllegalArgumentException("\"" + key + "\" must map to a "
						+ type.toString());
			}
		}
		values.putAll(l.values);
	}

	/**
	 * Two locations are equal only if they have the same concrete class and identical value maps.
	 */
	@Override
	public synchronized boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (!getClass().equals(obj.getClass()))
			return false;
		SidebarLocation sl = (SidebarLocation) obj;
		return values.equals(sl.values);
	}

	/**
	 * Replaces all values with the element's attributes, converting each by its declared key
	 * class.
	 */
	public synchronized void loadXML(Element element) {
		String type = getType();
		if (type != null) {
			String newType = element.getAttribute("type");
			if (!type.equals(newType)) {
				throw new IllegalArgumentException("cannot change from type \"" + type + "\" to \""
						+ newType + "\"");
			}
		}
		values.clear();
		NamedNodeMap map = element.getAttributes();
		int i = 0;
		// NamedNodeMap.item returns null past the last index, which ends the loop.
		for (Node node = map.item(i); node != null; i++, node = map.item(i)) {
			String name = node.getNodeName();
			String value = node.getNodeValue();
			Class<?> valueClass = getKeyType(name);
			if (valueClass == null) {
				valueClass = String.class;
			}
			if (String.class.equals(valueClass)) {
				values.put(name, value);
			} else if (Boolean.class.equals(valueClass)) {
				// Boolean.valueOf yields true only for "true" (any case), so "yes" or "1" loads as
				// false.
				values.put(name, Boolean.valueOf(value));
			} else if (Integer.class.equals(valueClass)) {
				// Reached only if a subclass declares an Integer key; malformed text throws
				// NumberFormatException.
				values.put(name, Integer.valueOf(value));
			} else {
				throw new IllegalArgumentException("unsupported type: " + valueClass.getName()
						+ " (key: \"" + name + "\")");
			}
		}
	}

	public void setDeletable(boolean b) {
		setValue("deletable", new Boolean(b));
	}

	public boolean isEditable() {
		return Boolean.TRUE.equals(getValue("editable", Boolean.TRUE));
	}

	public boolean isDeletable() {
		return Boolean.TRUE.equals(getValue("deletable", Boolean.TRUE));
	}

	public void setEditable(boolean b) {
		setValue("editable", new Boolean(b));
	}

	public abstract boolean matches(IOLocation loc);

	public abstract Icon getIcon();

	@Override
	public String toString() {
		return toString(true);
	}

	/**
	 * Strips the declaration, the element name and the closing "/>", then joins the indented
	 * attribute lines with single spaces, producing the bare form parseXML wraps back up.
	 */
	public String toString(boolean censorPassword) {
		String s = getXML(censorPassword);
		int i = s.indexOf("sidebar-location");
		s = s.substring(i + "sidebar-location".length());
		i = s.lastIndexOf("/>");
		s = s.substring(0, i);
		s = s.trim();
		// collapse the attribute list onto a single line
		StringBuffer sb = new StringBuffer();
		for (i = s.indexOf('\n'); i != -1; i = s.indexOf('\n')) {
			sb.append(s.substring(0, i) + " ");
			s = s.substring(i + 1).trim();
		}
		sb.append(s + " ");
		s = sb.toString().trim();
		sb = new StringBuffer();
		// A second pass handles carriage returns that remain when the serializer emits CRLF line
		// breaks.
		for (i = s.indexOf('\r'); i != -1; i = s.indexOf('\r')) {
			sb.append(s.substring(0, i) + " ");
			s = s.substring(i + 1).trim();
		}
		sb.append(s);
		s = sb.toString().trim();
		return s;
	}

	/**
	 * Booleans and Integers are always written, while empty strings are omitted so absent and
	 * empty values serialize alike.
	 */
	public synchronized String getXML(boolean censorPassword) {
		try {
			Document dom2 = DomFactory.newDocument();

			// create the root element
			Element rootEle = dom2.createElement("sidebar-location");
			dom2.appendChild(rootEle);
			Iterator<String> keys = values.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = values.get(key);
				if (value instanceof String) {
					String string = (String) value;
					// A password is written only when savePassword, or DEFAULT_SAVE_PASSWORD if it
					// is unset, equals Boolean.TRUE; it is masked as dots when censorPassword is
					// set and dropped otherwise.
					if ("password".equals(key)) {
						if (Boolean.TRUE.equals(getValue("savePassword", new Boolean(
								DEFAULT_SAVE_PASSWORD)))) {
							if (censorPassword) {
								string = "..........";
							}
						} else {
							string = null;
						}
					}
					if ((string != null) && (string.length() > 0)) {
						rootEle.setAttribute(key, string);
					}
				} else if (value instanceof Boolean) {
					Boolean b = (Boolean) value;
					rootEle.setAttribute(key, Boolean.toString(b.booleanValue()));
				} else if (value instanceof Integer) {
					Integer i = (Integer) value;
					rootEle.setAttribute(key, Integer.toString(i.intValue()));
				}
			}

			// Output the DOM tree.
			OutputFormat format = new OutputFormat(dom2);
			format.setIndenting(true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			XMLSerializer serializer = new XMLSerializer(bos, format);
			serializer.serialize(dom2);
			String string = new String(bos.toByteArray(), "UTF-8");

			return string;

		} catch (Exception e) {
			// Any failure is logged and an empty string is returned instead of throwing.
			ErrorManager.println(e);
		}
		return "";
	}

	@Override
	public Object clone() {
		return cloneLocation();
	}

	public String getNickname() {
		return (String) getValue("nickname", "");
	}

	public void setNickname(String nickname) {
		if (nickname == null)
			nickname = "";
		setValue("nickname", nickname);
	}

	/**
	 * Null only before the type has been set, that is, during the copy and XML constructors.
	 */
	public String getType() {
		return (String) getValue("type", null);
	}

	public abstract IOLocation createIOLocation(Cancellable cancellable) throws IOException;
}
