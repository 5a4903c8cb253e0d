/*
 * Wraps a URL in a Hashtable of named attributes, with the URL under "url", a display name under
 * "name", and other keys added through put. Spaces and single quotes are percent-encoded before
 * parsing. A malformed string only prints a stack trace and leaves no "url" entry. A file: URL can
 * be turned into a local File, and the URL can be handed to AuthenticatingURL.create.
 */
package com.t4l.net;

import com.t4l.io.MiscIO;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ExtendedURL {
	Hashtable table = new Hashtable();
	
	public ExtendedURL(URL url) {
		this(url.toString());
		this.setName(this.getFileName());
	}
	public ExtendedURL(String str) {
		str = MiscIO.replaceText(str, " ", "%20");
                str = MiscIO.replaceText(str, "'", "%27");
		try {

			URL url = new URL(str);
			this.setURL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns values for this url minus the url value
	 */
	public Map getValues() {
		Map t = new HashMap();
		t.putAll(table);
		t.remove("url");
		return t;
	}
	public boolean isFile() {
		return createFile()!=null;
	}
	
	/**
	 * Non-file protocols give null. The path is decoded with AuthenticatingURL.decodeString, and
	 * its slashes become the platform separator.
	 */
	public File createFile() {
		URL url =getURL();
		if (!"file".equals(url.getProtocol()))
			return null;
		String s = url.getPath();
		s= AuthenticatingURL.decodeString(s);
		s = MiscIO.replaceText(s, "/", File.separator);
		
		
		return new File(s);
			
	}
	
	public AuthenticatingURL getAuthenticatingURL() {
		AuthenticatingURL url = null;
		try {
			url = AuthenticatingURL.create(table.get("url"));
		} catch (URISyntaxException e) {
		}
		return url;
		
	}
	
	
	public URL getURL() {
		return (URL) table.get("url");
	}
	public void setURL(URL url) {
		table.put("url", url);
	}
	public Object get(Object key) {
		return table.get(key);
	}
	public Object put(Object key, Object val) {
		return table.put(key, val);
	}
	public String getName() {
		return (String) table.get("name");
	}
	public void setName(String name) {
		table.put("name", name);
	}
	public void dumpValues() {
		if (table == null)
			return;
		Set keys = table.keySet();
		Object key;
		Object value;
		Iterator i = keys.iterator();
		System.out.println(this.getName());
		while (i.hasNext()) {
			key = i.next();
			value = table.get(key);
			System.out.println("  " + key + ": " + value);
		}
	}
	
    public String getFile()
    {
        return getURL().getFile();
    }
    /**
     * A slash at index 0 also counts here, so "/a.txt" gives "a.txt".
     */
    public String getFileName() {
    	String n = getFile();
		int i = n.lastIndexOf("/");
		if (i>=0&&i<n.length())
			return n.substring(i+1,n.length());
		else
			return n;
    	
    }
	public String toString()
    {
        return getURL().toString();
    }
	/**
	 * True when a '?' appears anywhere in the full URL string.
	 */
	public boolean isQuery() {
		String s = this.toString();
		return s.indexOf("?")!=-1;
	}
}
