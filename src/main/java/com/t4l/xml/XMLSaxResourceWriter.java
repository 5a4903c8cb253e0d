/*
 * Streams an XMLSaxSerializable as UTF-8 XML through a StAX writer from StaxFactory, and turns
 * XMLStreamException into IOException. It never takes the lock itself. When doUnlock is set it
 * releases the lock after writing, so the caller must already hold it, since ReentrantLock.unlock
 * throws otherwise.
 */
package com.t4l.xml;

import com.google.common.base.Charsets;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XMLSaxResourceWriter implements ResourceWriter {
    XMLSaxSerializable xml;
    ResourceManager rm;
    Lock lock;
    private boolean doUnlock = true;

    public XMLSaxResourceWriter(XMLSaxSerializable xmlSerializable,
            ResourceManager resourceManager, Lock domTreeLock) {
        this(xmlSerializable, resourceManager, domTreeLock, true );
    }
    public XMLSaxResourceWriter(XMLSaxSerializable xmlSerializable,
            ResourceManager resourceManager, Lock domTreeLock, 
            boolean doUnlock) {
        // A fresh lock is used when none is given; it is never held, so it is not unlocked.
        if (domTreeLock == null) {
            domTreeLock = new ReentrantLock();
            // This assigns the parameter, which is copied into the field below, so a missing lock
            // always means doUnlock is false, whatever the caller passed.
            doUnlock = false;
        }
        
        lock = domTreeLock;
        
        xml = xmlSerializable;
        rm = resourceManager;
        
        this.doUnlock = doUnlock;
    }

    public boolean isComparable() {
        return false;
    }

    public void outputResource(OutputStream out) throws IOException {
        try {
            OutputStreamWriter osw = new OutputStreamWriter(out, Charsets.UTF_8);
            XMLStreamWriter writer = StaxFactory.getStreamWriter( osw, "UTF-8");
            xml.outputXML(writer, rm);
            // The StAX writer is flushed into osw, and osw into out; out is left open for the
            // caller.
            writer.flush();
            osw.flush();
        } catch (XMLStreamException e) {
            // The stream exception is kept as the cause.
            IOException e2 = new IOException();
            e2.initCause( e );
            throw e2;
        } finally {
            if (doUnlock)
                lock.unlock();
        }
    }
}
