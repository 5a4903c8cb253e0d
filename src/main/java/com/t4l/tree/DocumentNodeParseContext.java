/*
 * Holds the state for one parse: a context key, a map from resource names to URLs, and a cache of
 * MasterAttributes by resource name. getMaster serves a cached entry, or else reads the resource's
 * XML with a StaxDocumentReader and builds the entry through MasterAttributes.createMaster,
 * passing this context along.
 */
package com.t4l.tree;

import com.google.common.collect.Maps;
import com.t4l.xml.StaxDocumentReader;

import java.net.URL;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

public class DocumentNodeParseContext {
	private final String contextKey;
	private final Map<String, URL> resources;
	final Map<String, MasterAttributes> resourceToMaster = Maps.newHashMap();
	public DocumentNodeParseContext(String contextKey, Map<String, URL> resources) {
		if (contextKey == null) {
			// With no key given, the text of a random double becomes the key.
			this.contextKey = Double.toString(Math.random());
		} else {
			this.contextKey = contextKey;
		}
		
		this.resources = resources;
	}
	public MasterAttributes getMaster(String resourceName) {
		MasterAttributes master = resourceToMaster.get(resourceName);
		if (master != null) {
			return master;
		}
		master = loadMaster(resourceName);
		// A failed load stores null, which the null check above treats as a miss, so the next call
		// tries the load again.
		resourceToMaster.put(resourceName, master);
		return master;
	}
	private MasterAttributes loadMaster(String resourceName) {
		try {
			URL resourceUrl = getResources().get(resourceName);
			StaxDocumentReader reader = new StaxDocumentReader(resourceUrl);
			return MasterAttributes.createMaster(reader, this);
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
		return null;
	}
	public String getContextKey() {
		return contextKey;
	}
	public Map<String, URL> getResources() {
		return resources;
	}
}
