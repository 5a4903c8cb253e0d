/*
 * Abstract base for readers that fill a StaxDocumentReader and a map of resource names to URLs,
 * using progress and cancellation objects handed in through the constructor. Subclasses implement
 * read() and set documentReader.
 */
package com.t4l.xml;

import com.t4l.Cancellable;
import com.t4l.swing.TaskDescription;

import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

public abstract class XMLReader {
    protected XMLReader(TaskDescription taskDescription, Cancellable cancellable, String[] ignorableEntries) {
        super();
        this.taskDescription = taskDescription;
        this.cancellable = cancellable;
        this.ignorableEntries = ignorableEntries;
        // A null list becomes an empty array, so subclasses can loop over it without a null check.
        if (this.ignorableEntries == null)
            this.ignorableEntries = new String[] {};
    }

    public StaxDocumentReader getDocumentReader() {
        return documentReader;
    }

    public Map<String, URL> getResourceMap() {
        return resourceMap;
    }
    
    public interface XMLSaxReader {
        long read() throws IOException;
        StaxDocumentReader getDocumentReader();
        Map<String, URL> getResourceMap();
    }

    public abstract long read() throws IOException;

    protected TaskDescription taskDescription;
    protected Cancellable cancellable;
    protected String[] ignorableEntries;
    /**
     * Hashtable rejects null keys and values, so every entry must be non-null.
     */
    protected final Map<String, URL> resourceMap = new Hashtable<String, URL>();
    protected StaxDocumentReader documentReader;
}
