/*
 * Writes an XMLSerializable object as XML text to an output stream while holding a document lock.
 */
package com.t4l.xml;

import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class XMLResourceWriter implements ResourceWriter {
    XMLSerializable xml;
    ResourceManager rm;
    Lock documentLock;

    public XMLResourceWriter(XMLSerializable xmlSerializable,
            ResourceManager resourceManager, Lock domTreeLock) {
        // Without a lock from the caller, a private ReentrantLock is made, so outputResource
        // always has a lock to take.
        if (domTreeLock == null)
            domTreeLock = new ReentrantLock();

        xml = xmlSerializable;
        rm = resourceManager;
        documentLock = domTreeLock;
    }

    public boolean isComparable() {
        return false;
    }

    public void outputResource(OutputStream out) {
        PrintStream ps;
        // An existing PrintStream is used directly instead of being wrapped.
        if (out instanceof PrintStream)
            ps = (PrintStream) out;
        else
            ps = new PrintStream(out);

        // A ReentrantLock that the calling thread already holds is not taken a second time.
        if (documentLock instanceof ReentrantLock
                && !((ReentrantLock) documentLock).isHeldByCurrentThread())
            documentLock.lock();

        try {
            xml.outputXML(ps, "", rm);
        } finally {
            documentLock.unlock();
        }
    }
}
