/*
 * Turns a plist-style XML tag tree, read by XMLParser, into nested Java collections: dict becomes
 * Hashtable, array becomes ArrayList, integer becomes Long, true and false become Boolean, and
 * string, date and data stay as text. plistFromData finds the first dict depth-first and maps its
 * children into a new Hashtable. mapTag reads a dict as key tag, value tag pairs and an array as a
 * run of value tags, recursing for nested dicts and arrays. Subclasses can override supportsKey to
 * drop dict entries by key.
 */
package com.t4l.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlistParser {

	public Map plistFromData(InputStream in) throws Exception {
		return plistFromData( new XMLParser(in));
	}

	public Map plistFromData(XMLParser parser) throws Exception {
		// getDict searches depth-first, so the first dict in document order is the top-level map,
		// even if it is nested.
		XMLTag main = getDict(parser.getTags());
		Map plist = new Hashtable();
		mapTag(main, plist);
		return plist;
	}

	/**
	 * Returns tag itself if it is a dict, otherwise the first dict found in its subtrees, or null.
	 */
	private XMLTag getDict(XMLTag tag) {
		if (tag.getName().equals("dict"))
			return tag;
		int count = tag.getTagCount();
		XMLTag ret = null;
		for (int i = 0; i < count; i++) {
			ret = getDict(tag.getTag(i));
			if (ret != null)
				break;
		}
		return ret;
	}

	private void mapTag(XMLTag tag, Object map) {
		int count = tag.getTagCount();
		for (int i = 0; i < count; i++) {
			XMLTag child = tag.getTag(i);
			String name = child.getName();
			// In an array every child is a value. Forcing the name to key reuses the value-reading
			// branch while child still points at the value tag.
			if (map instanceof List) {
				name = "key";
			}
			if (name.equals("key")) {
				String key = child.getValue();
				// in a dict the value tag follows its key tag
				if( ! ( map instanceof List)) {    	
				  // In a dict the key's text is the key and the value is the next tag, so i moves
				  // past it. For <key>n</key><integer>5</integer>, n maps to 5 and the loop
				  // resumes after the integer.
				  child = null;
				  i++;
				}
				// && binds tighter than ||, so an array entry is always read even though its key
				// is unused.
				if (key != null && supportsKey(key) || map instanceof List) {
					if( child == null )
					{
						child = tag.getTag(i);
					}
					Object value = null;
					String type = child.getName();
					if (type.equals("integer")) {
						// Long.decode accepts hex and octal prefixes, so "0x10" gives 16 and "010"
						// gives 8.
						value = Long.decode(child.getValue());
					} else if (type.equals("string")) {
						value = child.getValue();
					} else if (type.equals("date")) {
						value = child.getValue();
					} else if (type.equals("data")) {
						value = child.getValue();
					} else if (type.equals("true") || type.equals("true/")) {
						value = Boolean.TRUE;
					} else if (type.equals("false") || type.equals("false/")) {
						value = Boolean.FALSE;
					} else if (type.equals("dict")) {
						value = new Hashtable();
						mapTag(child, value);
					} else if (type.equals("array")) {
						value = new ArrayList();
						mapTag(child, value);
					} else {
						System.err.println("What do I do with a type \""
								+ type + "\"?");
						System.out.println(child.getName() + " "
								+ child.getAttributeCount() + " "
								+ child.getChildCount() + " "
								+ child.getValueCount() + " "
								+ child.getDescendantCount());
					}
					if (value != null) {
						if (map instanceof Map) {
							((Map) map).put(key, value);
						} else if( map instanceof List) {
							((List) map).add(value);
						}
					}
				}
			} else {
				 // A dict child that is not a key tag where one is expected is reported and
				 // skipped; pairing resumes with the next tag.
				 System.err.println("Got a tag with no preceding key: "+name);
			}
		}
	}

	/**
	 * Hook for subclasses; returning false skips that key's value tag without storing it.
	 */
	protected boolean supportsKey(String key) {
		return true;
	}


	/**
	 * Manual check: it reads a fixed file path, prints the tag tree, maps it and prints the load
	 * time in milliseconds.
	 */
	public static void main(String[] args) {
		Map map = null;
		try {
			System.out.println("Starting...");
			long start = System.currentTimeMillis();
			String pathToXML = "/Users/sample/Desktop/testpath.xml";
			File file = new File(pathToXML);
			if(file.exists() && file.canRead())
			{
				FileInputStream fis = new FileInputStream(file);
				XMLParser parser = new XMLParser(fis);
				XMLUtils.println(System.out, parser.getDocumentElement(), "");
				PlistParser p = new PlistParser();
				map = p.plistFromData(parser);
				fis.close();
				System.out.println("Load: " + (System.currentTimeMillis() - start)
								+ "ms");
				describeMap(map,"");
				Thread.sleep(10000);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

	/**
	 * Recurses into nested maps with a growing indent but prints nothing; values inside lists are
	 * not visited.
	 */
	private static void describeMap(Map map, String off) {
		if (map != null) {
			Set keys = map.keySet();
			Iterator k = keys.iterator();
			while (k.hasNext()) {
				Object key = k.next();
				Object value = map.get(key);
				if (value instanceof Map) {
					describeMap((Map) value,off+" ");
				}
			}
		}
	}
}
