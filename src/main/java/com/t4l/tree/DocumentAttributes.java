/*
 * Stores one node's properties as a local map, a separate transient map and an optional
 * MasterAttributes object that is shared with other nodes and supplies a value for any key the
 * local map lacks. The local map can hold NULL_OBJECT to hide a master value, and setValue drops a
 * local entry once it matches the master again, then notifies registered listeners of each real
 * change. ensureMaster moves local values into a new master, and unmaster or mergeAttributes fold
 * master values back into the local map. The class also writes and reads the local map through
 * Java serialization in a fixed order, writes it as XML through a StAX writer or a PrintStream,
 * and loads properties from a StaxDocumentReader or an XMLTag.
 */
package com.t4l.tree;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Maps;
import com.t4l.awt.SerializableShape;
import com.t4l.awt.ShapeUtils;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.geom.SerializableRectangle2D;
import com.t4l.html.Hyperlink;
import com.t4l.io.BytesOnlyObjectOutputStream;
import com.t4l.io.BytesResourceManager;
import com.t4l.io.ResourceAwareInputStream;
import com.t4l.io.ResourceAwareOutputStream;
import com.t4l.io.ResourceManager;
import com.t4l.io.SerializableFile;
import com.t4l.io.TempFileResourceManager;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.raster.looks.Look;
import com.t4l.util.CollectionFactory;
import com.t4l.util.Strings;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLShell;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.Component;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.lang.ArrayUtils;

public class DocumentAttributes
{
	/**
	 * Counter shared by every instance; each construction and each readObjectData call takes the
	 * next value as its uniqueID.
	 */
	static long uniqueCtr = 1;

	/**
	 * Local values, created on first write; setValue stores keys in lower case, and a key may map
	 * to NULL_OBJECT to hide the master's value for that key.
	 */
	private Map<String, Object> values = null;

	/**
	 * Transient values. writeObjectData does not write this map, and lookups in it never fall back
	 * to the master.
	 */
	private Map<String, Object> transientValues = null;

	/**
	 * Supplies defaults for keys missing from values; assignValues shares one master reference
	 * between objects.
	 */
	protected MasterAttributes master = null;

	/**
	 * Created by the first addPropertyChangeListener call; marked transient, so Java serialization
	 * skips it.
	 */
	transient Vector<PropertyChangeListener> listeners = null;

	boolean selected = false;

	/**
	 * Set from the shared counter at construction and replaced with a fresh number by
	 * readObjectData.
	 */
	long uniqueID = uniqueCtr++;
	boolean indicated = false;

	public static final String NAME_KEY = "name";

	/**
	 * Cache for getName, cleared by clearCachedValues and replaced by setName.
	 */
	private String name = null;

	/**
	 * For efficiency, this map provides a simple way to look up a lowered copy
	 * of a string.
	 */
	private static Map<String, String> lowerCaseMap = new Hashtable<String, String>();

	/**
	 * Empty the values list.
	 */
	public void clear()
	{
		// Leaves the master in place, so after clearing, getValue still returns master values.
		if (values != null)
		{
			synchronized (values)
			{
				values.clear();
			}
		}

		if (transientValues != null)
		{
			synchronized (transientValues)
			{
				transientValues.clear();
			}
		}
	}

	/**
	 * Prefix matches come only from the local values; the master map is searched only when no
	 * local key matches, so the two are never merged. Example: prefix "font", local {font.size},
	 * master {font.name} gives {font.size} only.
	 */
	Map<String, Object> getFamily(String keyPrefix)
	{
		Map<String, Object> masterMap = master == null ? null
				: master
						.asMap();
		return getFamily(keyPrefix, values, masterMap);
	}

	/**
	 * Creates the transient map if needed; the search never falls back to a master.
	 */
	Map<String, Object> getTransientFamily(String keyPrefix)
	{
		if (transientValues == null)
		{
			transientValues = CollectionFactory.getHashMap();
		}

		synchronized (transientValues)
		{
			return getFamily(keyPrefix, transientValues, null);
		}
	}

	/**
	 * @param keyPrefix
	 *            this string is expected to be lower case
	 */
	private Map<String, Object> getFamily(String keyPrefix, Map<String, Object> map, Map<String, Object> masterMap)
	{
		// lower case this prefix because all keys in the values list are
		// lower-case
		keyPrefix = keyPrefix.toLowerCase();

		// Result is a new table, so callers can change it without touching the source map.
		Hashtable<String, Object> t = new Hashtable<String, Object>();
		if (map != null)
		{
			synchronized (map)
			{
				Set<String> keys = map.keySet();
				Iterator<String> i = keys.iterator();
				while (i.hasNext())
				{
					String key = i.next();
					if (key.startsWith(keyPrefix))
					{
						t.put(key, map.get(key));
					}
				}
			}
		}

		// Falls back to the master only when nothing matched locally, and passes null so the
		// search stops there.
		if (t.isEmpty() && masterMap != null)
		{
			return getFamily(keyPrefix, masterMap, null);
		}

		return t;
	}

	long getUniqueID()
	{
		return uniqueID;
	}

	boolean isSelected()
	{
		return selected;
	}

	void setIndicated(boolean b)
	{
		indicated = b;
	}

	void setSelected(boolean b)
	{
		selected = b;
	}

	boolean isIndicated()
	{
		return indicated;
	}

	/**
	 * Transfer the values from one attributes container to this one.
	 * 
	 * @param doNotMaster
	 *            attributes keys that will be excluded when a master
	 *            MasterAttributes object is created, if need be. In other
	 *            words, this set defines the values which are allowed to be
	 *            overridden and thus wouldn't make sense to go in a master.
	 * @param cloneRecognizedValues
	 *            performs a shallow clone copy on more complex objects like
	 *            shapes, rectangles and looks.
	 */
	void assignValues(DocumentAttributes s, Set<String> doNotMaster, boolean cloneRecognizedValues)
	{
		// Copying from itself would rebuild values from the same map, so it returns early.
		if (s == this)
		{
			return;
		}

		// Changes the source first: if it has no master, its values minus the doNotMaster keys
		// move into a new master, which this object then shares.
		s.ensureMaster(null, doNotMaster, -1);

		if (s.values == null)
		{
			this.values = null;
		}
		else
		{
			// A fresh map, so later writes to this object do not reach the source's map.
			this.values = CollectionFactory.getHashMap();
			synchronized (this.values)
			{
				this.values.clear();

				putMap(s.values, this.values, cloneRecognizedValues);
			}
		}

		if (s.transientValues == null)
		{
			this.transientValues = null;
		}
		else
		{
			transientValues = CollectionFactory.getHashMap();
			synchronized (transientValues)
			{
				if (s.transientValues != null)
				{
					putMap(s.transientValues, transientValues, cloneRecognizedValues);
				}
			}
		}

		// Shares the source's master instead of copying it, then drops the cached name so getName
		// rereads it.
		this.master = s.master;
		this.clearCachedValues();
	}

	/**
	 * If there isn't a master, then create one!
	 * 
	 * @param sourceKey
	 *            will be defined if this will be a promoted master
	 * @param doNotMaster
	 *            values that won't be mastered. In other words, it gives the
	 *            value keys values which are allowed to changed (such as bounds
	 *            or visibility).
	 * @param id
	 *            this is the long ID if the master will be promoted. If this is
	 *            -1, then a new master is being created.
	 */
	public synchronized void ensureMaster(String sourceKey, java.util.Set<String> doNotMaster, long id)
	{
		// Does nothing if a master exists or the debugger mask turns masters off.
		if (master == null && !Debugger.Mask.DISABLE_MASTER_ATTRIBUTES.isActive())
		{
			// With no local values there is nothing to master, so master stays null.
			if (values != null && !values.isEmpty())
			{
				Map<String, Object> newValues = CollectionFactory.getHashMap();
				// Moves the doNotMaster keys into a new local map; the rest become the master.
				// Example: values {name, look, bounds} with doNotMaster {bounds} gives master
				// {name, look} and local {bounds}. doNotMaster must be non-null here.
				for (String key : doNotMaster)
				{
					if (values.containsKey(key))
					{
						Object value = values.remove(key);
						newValues.put(key, value);
					}
				}

				// The old values map, now without the doNotMaster keys, goes to createMaster with
				// the given source key and id, which is -1 for a new master.
				master = MasterAttributes.createMaster(sourceKey, id, values);
				values = newValues;
			}
		}
	}

	/**
	 * Without cloning, values are shared by reference. With cloning, the order of the instanceof
	 * checks decides the copy: Rectangle2D, Area and GeneralPath are tested before the general
	 * Shape case, and unrecognized types are still shared.
	 */
	private static void putMap(Map<String, Object> source, Map<String, Object> dest, boolean cloneRecognizedValues)
	{
		if (!cloneRecognizedValues)
		{
			dest.putAll(source);
		}
		else
		{
			Iterator<String> i = source.keySet().iterator();
			while (i.hasNext())
			{
				String key = i.next();
				Object value = source.get(key);

				if (value instanceof Rectangle2D)
				{
					value = ((Rectangle2D) value).clone();
				}
				else if (value instanceof Area)
				{
					value = ((Area) value).clone();
				}
				else if (value instanceof GeneralPath)
				{
					value = ((GeneralPath) value).clone();
				}
				else if (value instanceof Look)
				{
					value = ((Look) value).clone();
				}
				else if (value instanceof Shape)
				{
					// Any other Shape is copied into a GeneralPath, so the stored value's class
					// changes.
					value = new GeneralPath((Shape) value);
				}
				else if (value instanceof ObjectAnimationSequence)
				{
					value = ((ObjectAnimationSequence) value).clone();
				}
				else if (value instanceof com.t4l.html.Hyperlink)
				{
					value = ((Hyperlink) value).clone();
				}
				else if (value instanceof Point2D)
				{
					value = ((Point2D) value).clone();
				}
				else if (value instanceof AffineTransform)
				{
					value = new AffineTransform((AffineTransform) value);
				}

				dest.put(key, value);
			}
		}
	}

	/**
	 * Drops the cached name so the next getName reads NAME_KEY again.
	 */
	protected void clearCachedValues()
	{
		name = null;
	}

	/**
	 * Null when there is no master; otherwise the id the master was created or promoted with.
	 */
	public Long getMasterID()
	{
		if (master == null)
		{
			return null;
		}

		return master.id;
	}

	/**
	 * Marker stored as a local value to mean "explicitly unset", overriding the master. getValue
	 * and containsKey report it as absent, and the PrintStream XML output filters it out.
	 */
	public enum NullObjectSingleton
	{
		NULL_OBJECT
	}

	/**
	 * Must read in the order writeObjectData writes: two flags, the values map and its file table,
	 * then the master. Transient values come back empty, and the object gets a new uniqueID
	 * instead of the stored one.
	 */
	void readObjectData(ObjectInputStream in) throws java.io.IOException, ClassNotFoundException
	{
		this.uniqueID = uniqueCtr++;
		this.selected = in.readBoolean();
		this.indicated = in.readBoolean();

		// the key values pair table is stored as follows
		// 1. an hash table of the new values
		// 2. another hashtable that serializes File objects

		this.values = readObjectMapData(in);

		transientValues = com.google.common.collect.Maps.newHashMap();

		// Read after the values map because writeObjectData writes the master last.
		master = (MasterAttributes) in.readObject();

		Map<String, File> table = null;
		// Without a resource-aware stream the table stays null, so each stored XMLShell is decoded
		// with its own table.
		if (in instanceof ResourceAwareInputStream)
		{
			table = ((ResourceAwareInputStream) in).getResources();
		}

		resolveReferences(table);
	}

	/**
	 * Reads the serialized map and then the file table. Each file is put back under every key
	 * listed for it. Example: one file used by "image" and "thumb" is stored once with keys
	 * [image, thumb] and restored under both.
	 */
	static Map<String, Object> readObjectMapData(ObjectInputStream in) throws java.io.IOException,
			ClassNotFoundException
	{
		Map<String, Object> readValues = (Map<String, Object>) in.readObject();

		// resolve the file references
		// the first table tells us what keys where associated with the files
		// (a file may be used by more than one key)
		Hashtable<SerializableFile, Vector<String>> requiredFiles = (Hashtable<SerializableFile, Vector<String>>) in
				.readObject();

		Enumeration<SerializableFile> files = requiredFiles.keys();
		while (files.hasMoreElements())
		{
			SerializableFile sf = files.nextElement();
			File f = sf.getFile();

			Vector<String> keys = requiredFiles.get(sf);
			for (int index = 0; index < keys.size(); ++index)
			{
				readValues.put(keys.get(index), f);
			}

		}

		return readValues;
	}

	/**
	 * Each section locks on its own map, or on a placeholder string when the field is null,
	 * because synchronized needs a non-null object.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append("Master: \n");
		Object masterLock = master == null ? "z" : master;
		synchronized (masterLock)
		{
			sb.append(master == null ? null : master.asMap().toString());
		}
		sb.append("\n\n");

		sb.append("Transients: \n");

		Object transientLock = transientValues == null ? "z" : transientValues;
		synchronized (transientLock)
		{
			sb.append(transientValues == null ? null : transientValues.toString());
		}
		sb.append("\n\n");

		Object valuesLock = values == null ? "z" : values;
		synchronized (valuesLock)
		{
			sb.append("Values: \n" + (values == null ? null : values.toString()));
		}
		return sb.toString();
	}

	/**
	 * Each key is lower-cased before lookup and output, matching the lower-case keys setValue
	 * stores.
	 */
	static void outputTable(XMLStreamWriter writer, ResourceManager rm, Map<String, Object> table, DomDocument doc)
	{
		for (String key : table.keySet())
		{
			key = key.toLowerCase();

			Object value;
			synchronized (table)
			{
				value = table.get(key);
			}

			outputProperty(writer, key, value, rm, doc);
		}
	}

	/**
	 * Chooses how one property is written. A DocumentNode from the same document is written as its
	 * numeric ID; default Looks, default animation sequences and the "id" key are skipped;
	 * anything else goes to XMLUtils.encode. A write error is printed, and the method returns
	 * normally.
	 */
	private static void outputProperty(XMLStreamWriter writer, String key, Object value, ResourceManager rm,
			DomDocument doc)
	{
		boolean handled = false;
		try
		{
			if (value instanceof DocumentNode && doc != null)
			{
				// Compares roots by identity, so nodes from another document fall through to
				// general encoding.
				if (((DocumentNode) value).getDocument().getRoot() == doc.getRoot())
				{
					handled = true;

					writer.writeStartElement("property");
					writer.writeAttribute("key", key);
					writer.writeAttribute("type", "number");

					writer.writeCharacters(((DocumentNode) value).getID() + "");

					writer.writeEndElement();
				}
			}

			if (value instanceof Look)
			{
				// don't record the default styles
				if (((Look) value).isDefault())
				{
					handled = true;
				}
			}
			else if (value instanceof ObjectAnimationSequence)
			{
				// don't record the default transitions
				if (((ObjectAnimationSequence) value).isDefault())
				{
					handled = true;
				}
			}

			if (key.equals("id"))
			{
				// don't record the id, it is already recorded in the "id"
				// attribute
				handled = true;
			}

			// handled stays false for any value none of the checks above caught.
			if (!handled)
			{
				Attribute[] attrs =
				{ XMLUtils.createAttribute("key", key) };
				XMLUtils.encode(writer, "property", attrs, value, rm);
			}
		}
		catch (XMLStreamException e)
		{
			System.err.println("Error writing " + key + "=" + value);
			e.printStackTrace();
		}
	}

	/**
	 * Writes each entry as a key element followed by the encoded value at the given indent. Null
	 * values and default Looks are skipped. Unlike the StAX version, this one writes the "id" key
	 * and default animation sequences.
	 */
	static void outputTable(PrintStream out, String offset, ResourceManager rm, Map<String, Object> table,
			DocumentNode root)
	{
		String text;

		Iterator<String> keyIter = table.keySet().iterator();
		while (keyIter.hasNext())
		{
			String key = keyIter.next();
			key = key.toLowerCase();
			Object value = table.get(key);

			if (value == null)
			{
				continue;
			}

			text = null;
			boolean handled = false;

			if (value instanceof Look)
			{
				// don't record the default styles
				if (((Look) value).isDefault())
				{
					handled = true;
				}
			}

			// A node in the same document as root is written as a number element holding its ID.
			if (value instanceof DocumentNode && root != null)
			{
				if (((DocumentNode) value).getDocument().getRoot() == root)
				{
					handled = true;

					text = offset + "<key>" + key + "</key>\n" + offset + "<number>"
							+ ((DocumentNode) value).getID() + "</number>";
				}
			}

			if (!handled)
			{
				text = offset + "<key>" + key + "</key>\n" + offset + XMLUtils.encode(value, rm);
			}

			if (text != null)
			{
				out.println(text);
			}

		}
	}

	/**
	 * Local maps are compared value by value and masters by identity. Transient values count only
	 * when the flag asks for them.
	 */
	boolean valuesEqual(DocumentAttributes other, boolean transientValuesMustAlsoBeEqual, Set<String> keysToIgnore)
	{
		if (!valuesEqual(values, other.values, keysToIgnore))
		{
			return false;
		}

		if (master != other.master)
		{
			return false;
		}

		if (transientValuesMustAlsoBeEqual)
		{
			if (!valuesEqual(transientValues, other.transientValues, keysToIgnore))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Two null maps are equal and one null map is not. keysToIgnore must be non-null; when it has
	 * entries, both maps are compared through filtered views without those keys.
	 */
	static boolean valuesEqual(Map<String, Object> map1, Map<String, Object> map2, Set<String> keysToIgnore)
	{
		if (map1 == null || map2 == null)
		{
			return map1 == null && map2 == null;
		}

		if (keysToIgnore.size() > 0)
		{
			map1 = Maps.filterKeys(map1, Predicates.not(Predicates.in(keysToIgnore)));
			map2 = Maps.filterKeys(map2, Predicates.not(Predicates.in(keysToIgnore)));
		}

		int size1;
		if (map1 == null)
		{
			size1 = 0;
		}
		else
		{
			size1 = map1.size();
		}

		int size2;
		if (map2 == null)
		{
			size2 = 0;
		}
		else
		{
			size2 = map2.size();
		}

		// On a size mismatch, prints to standard output the keys each map has that the other
		// lacks, then returns false.
		if (size1 != size2)
		{
			Set<String> keys1 = new HashSet<String>(map1.keySet());
			Set<String> keys2 = new HashSet<String>(map2.keySet());

			Set<String> remaining = new HashSet<String>(keys2);
			remaining.removeAll(keys1);

			Set<String> remaining2 = new HashSet<String>(keys1);
			remaining2.removeAll(keys2);

			System.out.println("number of attributes differs:" + size1 + "!=" + size2);
			System.out.println(map1.keySet() + ", missing: " + remaining);
			System.out.println(map2.keySet() + ", missing: " + remaining2);

			return false;
		}

		Iterator<String> iter = map1.keySet().iterator();
		while (iter.hasNext())
		{
			String key = iter.next();
			Object myValue = map1.get(key);
			Object theirValue = map2.get(key);

			// Keys present in both maps are compared with isEquivalentTo; one null and one
			// non-null value is a mismatch.
			if (myValue == null && theirValue == null)
			{
				continue;
			}

			if (myValue == null || theirValue == null)
			{
				System.out.println("one of values[key] is null: " + key);
				return false;
			}

			if (!isEquivalentTo(myValue, theirValue))
			{
				System.out.println("values[" + key + "] are inequal: " + key + "," + myValue + "," + theirValue);
				return false;
			}
		}

		return true;
	}

	/**
	 * Numbers are equal when their double values differ by less than 1e-8, so Integer 3 equals
	 * Double 3.0. Shapes use ShapeUtils, Looks use their own check, nodes use identity, arrays use
	 * deep equality and anything else uses equals. obj1 must be non-null.
	 */
	static boolean isEquivalentTo(Object obj1, Object obj2)
	{
		if (obj1 instanceof Number && obj2 instanceof Number)
		{
			Number n1 = (Number) obj1;
			Number n2 = (Number) obj2;

			double d = Math.abs(n1.doubleValue() - n2.doubleValue());
			return d < 0.00000001;
		}

		if (obj1 instanceof Shape && obj2 instanceof Shape)
		{
			Shape s1 = (Shape) obj1;
			Shape s2 = (Shape) obj2;

			return ShapeUtils.shapesEqual(s1, s2);
		}

		if (obj1 instanceof Look && obj2 instanceof Look)
		{
			Look l1 = (Look) obj1;
			Look l2 = (Look) obj2;
			return l1.isEquivalentTo(l2);
		}

		if (obj1 instanceof DocumentNode && obj2 instanceof DocumentNode)
		{
			return obj1 == obj2;
		}
		if (obj1.getClass().isArray() && obj2.getClass().isArray())
		{
			return ArrayUtils.isEquals(obj1, obj2);
		}
		else
		{
			return obj1.equals(obj2);
		}
	}

	/**
	 * Write order must match readObjectData. Transient values are not written, and the name is
	 * used only in debug output.
	 */
	void writeObjectData(ObjectOutputStream out) throws java.io.IOException
	{
		out.writeBoolean(selected);
		out.writeBoolean(indicated);
		writeObjectMapData(out, values, true, this.getName());
		out.writeObject(master);
	}

	/**
	 * Writes two objects: a serializable copy of the map and a table of files with the keys that
	 * used each one. Null keys or values are skipped, and a null map is written as an empty one.
	 */
	static void writeObjectMapData(ObjectOutputStream out, Map<String, Object> map, boolean encodeNonSerializableValues,
			String name) throws java.io.IOException
	{
		if (map == null)
		{
			map = CollectionFactory.getHashMap();
		}

		Map<String, Object> serializedMap = CollectionFactory.getHashMap();
		Hashtable<SerializableFile, Vector<String>> requiredFiles = new Hashtable<SerializableFile, Vector<String>>();

		synchronized (map)
		{
			Iterator<String> iter = map.keySet().iterator();
			while (iter.hasNext())
			{
				String key = iter.next();
				Object value = map.get(key);
				if (key == null || value == null)
				{
					continue;
				}

				// Nodes under "link" or "parent" are replaced by their Long ID. Other nodes are
				// kept and are written only if they are Serializable.
				if (value instanceof DocumentNode)
				{
					// "link" and "parent" nodes are stored by their IDs
					if (!(key.equals("link") || key.equals("parent")))
					{
						if (Debugger.isDebugging())
							System.err.println(name + " writeObjectMapData Serializing Node" + " for key:" + key);
					}
					else
					{
						value = new Long(((DocumentNode) value).getID());
					}
				}

				// Rectangles and shapes are wrapped in serializable forms. Files go only into
				// requiredFiles, so readObjectMapData must add them back to the map.
				if (value instanceof Rectangle2D)
				{
					serializedMap.put(key, new SerializableRectangle2D((Rectangle2D) value));
				}
				else if (value instanceof File)
				{
					// files are stored on their own
					File f = (File) value;
					// Files are grouped in the table when their SerializableFile wrappers compare
					// equal.
					SerializableFile sf = new SerializableFile(f, true);

					Vector<String> keys = requiredFiles.get(sf);
					if (keys == null)
					{
						keys = new Vector<String>();
						requiredFiles.put(sf, keys);
					}

					keys.add(key);
				}
				else if (value instanceof Shape)
				{
					serializedMap.put(key, new SerializableShape((Shape) value));
				}
				else if (value instanceof Serializable)
				{
					serializedMap.put(key, value);
				}
				else if (encodeNonSerializableValues)
				{
					// A value that is not Serializable becomes an XMLShell. Its resource manager
					// comes from the stream if possible; otherwise it is byte-based for a
					// BytesOnlyObjectOutputStream and temp-file based for any other stream.
					ResourceManager rrm;
					if (out instanceof ResourceAwareOutputStream)
					{
						rrm = ((ResourceAwareOutputStream) out).getResourceManager();
					}
					else if (out instanceof BytesOnlyObjectOutputStream)
					{
						rrm = new BytesResourceManager();
					}
					else
					{
						rrm = new TempFileResourceManager();
					}
					Object keyValue = encodeValue(value, rrm);
					serializedMap.put(key, keyValue);
				}
				else if (value instanceof Serializable)
				{
					if (!(value instanceof Component))
					{
						serializedMap.put(key, value);
					}
				}
			}

		}

		// The map must come before the file table; readObjectMapData reads them in this order.
		out.writeObject(serializedMap);
		out.writeObject(requiredFiles);

	}

	/**
	 * Wraps the value and resource manager in an XMLShell; resolveReferences decodes it later.
	 */
	public static XMLShell encodeValue(Object value, ResourceManager srm)
	{
		return new XMLShell(value, srm);
	}

	/**
	 * Both maps must be non-null, because the static form locks on them; readObjectData sets an
	 * empty transient map before calling this.
	 */
	void resolveReferences(Map<String, File> resources)
	{
		resolveReferences(values, resources);
		resolveReferences(transientValues, resources);
	}

	/**
	 * Replaces each XMLShell value with the object decoded from its XML. It uses the given
	 * resources table, or the shell's own table when none is given. A "parent" value stored as a
	 * Long ID is left as it is.
	 */
	static void resolveReferences(Map<String, Object> map, Map<String, File> resources)
	{
		Set<String> set = null;

		synchronized (map)
		{
			set = map.keySet();
			Iterator<String> iter = set.iterator();
			while (iter.hasNext())
			{
				String key = iter.next();
				Object value = null;
				value = map.get(key);

				if (key.equals("parent"))
				{
					if (value instanceof Long)
					{
						// the parent is stored as a document ID here and is
						// left as it is
					}
				}

				if (value instanceof XMLShell)
				{
					XMLShell xml = (XMLShell) value;
					try
					{
						Map<String, File> table = resources;
						if (table == null)
						{
							table = xml.getTable();
						}
						// Replacing the value of a key already in the map does not change its
						// structure, so iterating the key set can continue.
						map.put(key, XMLUtils.decodeNode(xml.getXML(), table));
					}
					catch (RuntimeException re)
					{
						throw re;
					}
					catch (Exception ex)
					{
						throw new RuntimeException(ex);
					}
				}

			}
		}
	}

	/**
	 * Writes nothing when there are no local values, even if a master exists. Otherwise the master
	 * is exported to a resource and written as a "master" property ahead of the local entries,
	 * which are written without merging in master values.
	 */
	void outputXML(XMLStreamWriter writer, ResourceManager rm, DomDocument doc)
	{
		if (this.values == null)
		{
			return;
		}

		synchronized (values)
		{
			if (master != null)
			{
				String masterResource = master.exportToResource(rm, doc);
				outputProperty(writer, "master", masterResource, rm, doc);
			}

			outputTable(writer, rm, values, doc);
		}
	}

	/**
	 * Writes the master and local values merged, local entries overriding master ones, with
	 * NULL_OBJECT entries filtered out.
	 */
	void outputXML(PrintStream out, String offset, ResourceManager rm, Document doc)
	{
		if (this.values == null)
		{
			return;
		}

		synchronized (values)
		{
			Map<String, Object> newValues = Maps.newHashMap();
			if (master != null)
			{
				newValues.putAll(master.asMap());
			}

			if (values != null)
			{
				newValues.putAll(values);
			}

			newValues = Maps.filterValues(newValues, Predicates
					.not(Predicates.instanceOf(NullObjectSingleton.class)));

			outputTable(out, offset, rm, newValues, doc.getRoot());
		}

	}

	/**
	 * Reads property elements from the current position until it peeks a "child" or "run" start
	 * tag, a "child" end tag, or reaches the end of the document. Tags it stops at are not
	 * consumed, so the caller can handle them. Each value is decoded straight from the reader and
	 * stored under its key as written in the XML.
	 */
	static void loadKeys(StaxDocumentReader docReader, DocumentNodeParseContext context,
			Map<String, Object> destination)
	{
		String propertyKey = null;

		try
		{
			XMLEvent event = docReader.currentEvent();
			// If the reader already sits on a property start tag, its key is taken before the loop
			// begins.
			if (event.isStartElement())
			{
				StartElement se = event.asStartElement();
				String name = se.getName().getLocalPart();
				if (name.equals("property"))
				{
					propertyKey = XMLUtils.getAttribute(event, "key", null);
				}
			}

			while (docReader.hasNextEvent())
			{
				XMLEvent peeked = docReader.peek();
				if (peeked.isStartElement())
				{
					StartElement se = peeked.asStartElement();
					String name = se.getName().getLocalPart();

					if (name.equals("child"))
					{
						break;
					}
					else if (name.equals("run"))
					{
						break;
					}
				}
				else if (peeked.isEndElement())
				{
					EndElement ee = peeked.asEndElement();
					String name = ee.getName().getLocalPart();

					if (name.equals("child"))
					{
						break;
					}
				}

				event = docReader.nextEvent();

				// An end tag clears the key, so no value is decoded until the next property start.
				if (event.isEndElement())
				{
					propertyKey = null;
				}
				else if (event.isStartElement())
				{
					StartElement se = event.asStartElement();
					String name = se.getName().getLocalPart();

					if (name.equals("child"))
					{
						break;
					}
					else if (name.equals("property"))
					{
						propertyKey = XMLUtils.getAttribute(event, "key", null);
					}
				}
				else if (event.isEndDocument())
				{
					break;
				}

				if (propertyKey != null)
				{
					try
					{
						// decodeNode reads the value from the reader; a null result means the
						// property is not stored.
						Object obj = XMLUtils.decodeNode(docReader, context.getResources());
						if (obj != null)
						{
							if (propertyKey.equals(NAME_KEY))
							{
								String s = obj.toString();
								// Name values lose a trailing ".snippet" and then a trailing
								// ".button" (7 characters). Example: "Intro.button.snippet"
								// becomes "Intro.button" and then "Intro".
								if (s.endsWith(".snippet"))
								{
									s = s.substring(0, s.length() - ".snippet".length());
								}

								if (s.endsWith(".button"))
								{
									s = s.substring(0, s.length() - 7);
								}
								obj = s;
							}
							synchronized (destination)
							{
								destination.put(propertyKey, obj);
							}

						}
						else
						{
							// Failed preview and large_preview values are dropped without a
							// message; any other failed property is reported.
							if (!propertyKey.equalsIgnoreCase("large_preview")
									&& !propertyKey.equalsIgnoreCase("preview"))
							{
								System.err.println("Was unable to decode object for property \"" + propertyKey
										+ "\". " + "This property was not loaded.");
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					propertyKey = null;
				}
			}
		}
		catch (XMLStreamException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads child tags as key/value pairs: a "key" tag followed by a value tag. A key that ends
	 * the list is reported. A key followed by a "child" tag is skipped along with that tag, and
	 * child tags that do not follow a key are ignored.
	 */
	static void loadKeys(XMLTag tag, Map<String, URL> resources, Map<String, Object> destination)
	{
		String keyName;
		for (int index = 0; index < tag.getTagCount(); ++index)
		{
			XMLTag child = tag.getTag(index);
			if (child.getName().equalsIgnoreCase("key"))
			{
				keyName = child.getValue();
				++index;
				if (index >= tag.getTagCount())
				{
					System.err.println("There was a dangling key \"" + keyName + "\" with no value following it.");
				}
				else
				{
					child = tag.getTag(index);
					if (child.getName().equalsIgnoreCase("key"))
					{
						System.err.println("There were two keys in a row in the XML data structure."
								+ "  The first key \"" + keyName + "\" will be ignored.");
						// Steps back so that the loop's increment lands on the second key, which
						// then starts its own pair.
						--index;
					}
					else if (!child.getName().equalsIgnoreCase("child"))
					{
						try
						{
							Object obj = XMLUtils.decode(child, resources);
							if (obj != null)
							{
								if (keyName.equals(NAME_KEY))
								{
									String s = obj.toString();
									if (s.endsWith(".snippet"))
									{
										s = s.substring(0, s.length() - ".snippet".length());
									}

									if (s.endsWith(".button"))
									{
										s = s.substring(0, s.length() - 7);
									}
									obj = s;
								}
								synchronized (destination)
								{
									destination.put(keyName, obj);
								}

							}
							else
							{
								if (!keyName.equalsIgnoreCase("large_preview") && !keyName.equalsIgnoreCase("preview"))
								{
									System.err
											.println("Was unable to decode <" + keyName + "> " + child.getValue()
													+ " </" + keyName + ">.  This property was not loaded.");
								}
							}
						}
						catch (Exception e)
						{
							System.err.println("An error occurred while parsing the following:");
							XMLUtils.println(System.err, child, "\t");
							ErrorManager.println(e);
						}
					}
				}
			}
		}
	}

	/**
	 * Loads into the local values, creating the map if needed; the master is not changed.
	 */
	void loadKeys(XMLTag tag, Map<String, URL> resources)
	{
		if (values == null)
		{
			values = CollectionFactory.getHashMap();
		}

		loadKeys(tag, resources, values);
	}

	/**
	 * After loading, the "master" property written by outputXML is removed from the values and
	 * turned into a master through the context. It is expected to be a String.
	 */
	public void loadKeys(StaxDocumentReader docReader, DocumentNodeParseContext context)
	{
		if (values == null)
		{
			values = CollectionFactory.getHashMap();
		}

		loadKeys(docReader, context, values);

		String masterID = (String) values.remove("master");
		if (masterID != null)
		{
			master = context.getMaster(masterID);
		}
	}

	/**
	 * Caches the first result, including the default name when NAME_KEY is unset. A name set
	 * through setValue directly is not seen until clearCachedValues runs; setName updates the
	 * cache and the value together.
	 */
	String getName()
	{
		if (name == null)
		{
			name = (String) getValue(NAME_KEY);
			if (name == null)
			{
				name = getDefaultName();
			}
		}
		return name;
	}

	void setName(String s)
	{
		name = s;
		setValue(NAME_KEY, s);
	}

	public static String getDefaultName()
	{
		return Strings.Get("SelectableObject.DefaultObjectName");
	}

	/**
	 * Looks only in the transient map, lower-casing the key. NULL_OBJECT is returned as it is
	 * stored.
	 */
	Object getTransientValue(String key)
	{
		if (transientValues == null)
		{
			return null;
		}

		return getValue(transientValues, key);
	}

	/**
	 * Returns a copy, so callers cannot change the stored map through it.
	 */
	Map<String, Object> getTransientValues()
	{
		Map<String, Object> newTable = CollectionFactory.getHashMap();

		if (transientValues != null)
		{
			synchronized (transientValues)
			{
				newTable.putAll(transientValues);
			}
		}

		return newTable;
	}

	/**
	 * Important: the key is automatically mapped to the lower case form prior
	 * to any manipulation of the values lookup table.
	 */
	public Object getValue(String key)
	{
		if (values != null)
		{
			Object value = getValue(values, key);
			if (value == NullObjectSingleton.NULL_OBJECT)
			{
				// referring object overrode so this returns as null
				return null;
			}

			if (value != null)
			{
				return value;
			}
		}

		if (master != null)
		{
			Object value = master.getValue(key.toLowerCase());
			if (value == NullObjectSingleton.NULL_OBJECT)
			{
				// referring object overrode so this returns as null
				return null;
			}

			if (value != null)
			{

				return value;
			}
		}

		return null;
	}

	/**
	 * Uses the same lookup as getValue but returns whether a real value exists. With
	 * consultMasterAttributes false, only local values count.
	 */
	public boolean containsKey(String key, boolean consultMasterAttributes)
	{
		if (values != null)
		{
			Object value = getValue(values, key);
			if (value == NullObjectSingleton.NULL_OBJECT)
			{
				// referring object overrode so this returns as null
				return false;
			}

			if (value != null)
			{
				return true;
			}
		}

		if (consultMasterAttributes && master != null)
		{
			Object value = master.getValue(key.toLowerCase());
			if (value == NullObjectSingleton.NULL_OBJECT)
			{
				return false;
			}

			if (value != null)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Lower-cases the key and reads while holding the table's lock.
	 */
	private static Object getValue(Map<String, Object> table, String key)
	{
		key = key.toLowerCase();

		Object obj;
		synchronized (table)
		{
			obj = table.get(key);
		}

		return obj;
	}

	/**
	 * Returns a new map: master entries first, then local entries on top. A local NULL_OBJECT
	 * therefore replaces the master value in the result instead of removing the key.
	 */
	public Map<String, Object> getValues()
	{
		Map<String, Object> newTable = CollectionFactory.getHashMap();

		if (master != null)
		{
			newTable.putAll(master.asMap());
		}

		if (values != null)
		{
			synchronized (values)
			{
				newTable.putAll(values);
			}
		}

		return newTable;
	}

	/**
	 * Prints local values and then master values to standard output.
	 */
	protected void dumpValues()
	{
		System.out.println(values);
		if (master != null)
		{
			System.out.println("master:");
			System.out.println(master.asMap());
		}
	}

	/**
	 * Looks up the key exactly as given. setTransientValue stores keys in lower case, so callers
	 * should pass lower-case keys.
	 */
	boolean isTransientKey(String key)
	{
		if (transientValues == null)
		{
			return false;
		}
		synchronized (transientValues)
		{
			return transientValues.containsKey(key);
		}
	}

	/**
	 * Uses the same rules as setValue but with no master, so a null value removes the key.
	 */
	boolean setTransientValue(String key, Object value)
	{
		if (transientValues == null)
		{
			transientValues = CollectionFactory.getHashMap();
		}

		return setValue(key, value, transientValues, null);
	}

	/**
	 * Null keys are skipped. Each entry goes through setTransientValue, so listeners are notified
	 * once per changed key. The lock is reentrant, so the inner setValue can lock the same map
	 * again.
	 */
	void setTransientValues(Map<String, Object> map)
	{
		if (transientValues == null)
		{
			transientValues = CollectionFactory.getHashMap();
		}

		synchronized (transientValues)
		{
			Iterator<String> i = map.keySet().iterator();
			while (i.hasNext())
			{
				String key = i.next();
				if (key != null)
				{
					setTransientValue(key, map.get(key));
				}
			}
		}
	}

	/**
	 * @return true if the value was actually changed at all
	 */
	public boolean setValue(String key, Object obj)
	{
		if (values == null)
		{
			values = CollectionFactory.getHashMap();
		}

		return setValue(key, obj, values, master);
	}

	/**
	 * @return true if the value was actually changed at all
	 */
	private boolean setValue(String key, Object newValue, Map<String, Object> map, MasterAttributes master)
	{
		// keys are always stored as lower case
		String s = lowerCaseMap.get(key);
		if (s == null)
		{
			s = key.toLowerCase();
			lowerCaseMap.put(key, s);
		}
		key = s;

		boolean changed = false;
		Object oldValue = null;
		Object masterValue = null;

		synchronized (map)
		{
			// The old local value and the master value are both read under the map's lock so that
			// the decision below uses one consistent snapshot.
			oldValue = map.get(key);

			if (master != null)
			{
				// determine if the value being set is the same as one in the
				// master
				// if it is, then we want to remove this value from the list

				// key is guaranteed to be lower
				masterValue = master
						.getValue(key);
			}

			// A null means unset. If the master has no value the key is removed; otherwise
			// NULL_OBJECT is stored to hide the master. Example: master color=red, no local entry,
			// set color to null stores NULL_OBJECT and returns true.
			if (newValue == null)
			{
				if (oldValue != null)
				{
					if (oldValue != NullObjectSingleton.NULL_OBJECT)
					{
						changed = true;
					}
				}

				if (masterValue == null)
				{
					// the value doesn't exist at the object level
					// and it doesn't exist at the master level, so
					// remove the key
					map.remove(key);
				}
				else if (oldValue != NullObjectSingleton.NULL_OBJECT)
				{
					// the old value was not null object
					// so it was different and needed to be updated
					map.put(key, NullObjectSingleton.NULL_OBJECT);
					changed = true;
				}
			}
			else if (oldValue == null)
			{
				if (masterValue == null || !isEquivalentTo(masterValue, newValue))
				{
					// we actually do need to set this because either there was
					// no
					// value in the master or the value was different than the
					// one in the master
					changed = true;
					map.put(key, newValue);
				}
			}
			else
			{
				// An old NULL_OBJECT is never equivalent to a real value, so it is always replaced
				// here.
				if (!isEquivalentTo(oldValue, newValue))
				{

					// A new value that matches the master removes the local entry, so the key
					// reads from the master again.
					if (masterValue != null && isEquivalentTo(masterValue, newValue))
					{
						// we actually DO need to remove this value because the
						// object level value is the same as the master level
						// value
						changed = true;
						map.remove(key);
					}
					else
					{
						changed = true;
						map.put(key, newValue);
					}
				}
			}
		}

		// Listeners are notified after the lock is released, with the lower-cased key.
		if (changed)
		{
			firePropertyChanged(key, oldValue, newValue);
		}
		return changed;
	}

	/**
	 * Adding the same listener again has no effect.
	 */
	void addPropertyChangeListener(PropertyChangeListener l)
	{
		if (listeners == null)
		{
			listeners = new Vector<PropertyChangeListener>();
		}

		if (!listeners.contains(l))
		{
			listeners.add(l);
		}
	}

	void removePropertyChangeListener(PropertyChangeListener l)
	{
		if (listeners == null)
		{
			return;
		}

		listeners.remove(l);
	}

	/**
	 * Each listener gets its own event. An exception from one is printed and the rest are still
	 * notified.
	 */
	void firePropertyChanged(String key, Object oldValue, Object newValue)
	{
		if (listeners == null)
		{
			return;
		}

		PropertyChangeListener l;
		for (int index = 0; index < listeners.size(); ++index)
		{
			l = listeners.get(index);
			try
			{
				l.propertyChange(new PropertyChangeEvent(this, key, oldValue, newValue));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * If the other object has a master, this object's current master values are first copied into
	 * local values for keys not already local, so they are kept when its master is replaced. The
	 * other's local values are then copied in, overwriting matching keys. Locks are taken on the
	 * other's values first, then on this object's.
	 */
	public void mergeAttributes(DocumentAttributes attrs)
	{
		if (attrs.master != null)
		{
			if (master != null)
			{
				// all the old master values become local values
				if (values == null)
				{
					values = CollectionFactory.getHashMap();
				}
				synchronized (values)
				{
					for (Map.Entry<String, Object> e : master.asMap().entrySet())
					{
						if (!values.containsKey(e.getKey()))
						{
							values.put(e.getKey(), e.getValue());
						}
					}
				}
			}

			master = attrs.master;
		}

		if (attrs.values != null)
		{
			if (values == null)
			{
				values = CollectionFactory.getHashMap();
			}
			synchronized (attrs.values)
			{
				synchronized (values)
				{
					values.putAll(attrs.values);
				}
			}
		}
	}

	/**
	 * Copies every master entry not already present locally into local values, optionally cloning
	 * recognized types, then drops the master. Keys holding NULL_OBJECT locally keep it and still
	 * read as null. values must be non-null whenever a master is set, since the method locks on
	 * it.
	 */
	public void unmaster(final boolean cloneRecognizedValues)
	{
		if (master == null)
		{
			return;
		}

		synchronized (values)
		{
			Map<String, Object> masterEntries = Maps.filterKeys(master.asMap(), new Predicate<String>()
			{
				public boolean apply(String entryKey)
				{
					// Checks the live local key set, so local overrides take priority over master
					// entries.
					return Predicates.not(Predicates.in(values.keySet())).apply(entryKey);
				}
			});

			putMap(masterEntries, values, cloneRecognizedValues);
			master = null;
		}
	}

}
