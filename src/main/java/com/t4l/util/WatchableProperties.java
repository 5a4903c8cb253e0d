/*
 * Keeps a Properties table that notifies registered ChangeListeners after changes made through its
 * overridden load, setProperty, clear, put, putAll and remove. Each of these methods is
 * synchronized and records the calling thread in reservations while it runs. Only the call that
 * added the thread fires the listeners, in its finally block, and then drops the thread. Inherited
 * code that calls back into an overridden method therefore gives one notification instead of
 * several. The listener list is created on the first addChangeListener.
 */
package com.t4l.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This extension of Properties has a ChangeListener system.  Any time a
 * change to this class's contents is made (if possible, using one of this
 * class's methods, and not through its Map interface)
 * all ChangeListeners that have been added using
 * addChangeListener will be fired.
 *
 * Nested calls (for example a put made from within load) only fire
 * the listeners once, when the outermost call finishes.
 */
public class WatchableProperties extends Properties {
    
    /**
     * Stays null until the first listener is added, so removeChangeListener and
     * fireChangeListeners return early when nothing has registered.
     */
    Vector listeners = null;
    public void
    addChangeListener(ChangeListener listener) {
        if (listeners == null)
            listeners = new Vector();
        listeners.add(listener);
    }
    public void
    removeChangeListener(ChangeListener listener) {
        if (listeners == null)
            return;
        listeners.remove(listener);
    }
    protected void
    fireChangeListeners() {
        if (listeners == null)
            return;
        // The size is read again on each pass, so a listener added by another listener during
        // firing is notified too.
        for (int i = 0; ; i++) {
            if (i >= listeners.size())
                break;
            ChangeListener l = (ChangeListener) listeners.get(i);
            // Each listener gets its own ChangeEvent, with this table as the source.
            ChangeEvent e = new ChangeEvent(this);
            try {
                l.stateChanged(e);
            }
            catch (Throwable t) {
                // An exception from one listener is printed and the loop goes on to the next
                // listener.
                t.printStackTrace();
            }
        }
    }
    
    /**
     * Threads that are currently inside one of the modifying methods.
     * Only the outermost call of a thread fires the listeners.
     */
    protected Vector reservations = new Vector();
    
    public synchronized void
    load(InputStream in) throws IOException {
        Thread t = Thread.currentThread();
        boolean outerMost = false;
        if (!reservations.contains(t)) {
            reservations.add(t);
            outerMost = true;
        }
        try {
            super.load(in);
        }
        finally {
            // Firing runs in finally, so listeners are notified even when super.load throws part
            // way through reading.
            if (outerMost) {
                // Listeners fire before the thread is removed from reservations. A change a
                // listener makes on this same thread counts as nested and does not fire again.
                fireChangeListeners();
                reservations.remove(t);
            }
        }
    }

    public synchronized Object
    setProperty(String key, String val) {
        Thread t = Thread.currentThread();
        boolean outerMost = false;
        if (!reservations.contains(t)) {
            reservations.add(t);
            outerMost = true;
        }
        Object o = null;
        try {
            o = super.setProperty(key, val);
        }
        finally {
            if (outerMost) {
                fireChangeListeners();
                reservations.remove(t);
            }
        }
        return o;
    }
    
    public synchronized void
    clear() {
        Thread t = Thread.currentThread();
        boolean outerMost = false;
        if (!reservations.contains(t)) {
            reservations.add(t);
            outerMost = true;
        }
        // The size is taken before clearing, so clearing an empty table (size 0) fires nothing.
        int s = size();
        try {
            super.clear();
        }
        finally {
            if (outerMost) {
                if (s > 0)
                    fireChangeListeners();
                reservations.remove(t);
            }
        }
    }

    public synchronized Object
    put(Object key, Object val) {
        Thread t = Thread.currentThread();
        boolean outerMost = false;
        if (!reservations.contains(t)) {
            reservations.add(t);
            outerMost = true;
        }
        Object o = null;
        try {
            o = super.put(key, val);
        }
        finally {
            if (outerMost) {
                fireChangeListeners();
                reservations.remove(t);
            }
        }
        return o;
    }
    
    public synchronized void
    putAll(Map m) {
        Thread t = Thread.currentThread();
        boolean outerMost = false;
        if (!reservations.contains(t)) {
            reservations.add(t);
            outerMost = true;
        }
        try {
            super.putAll(m);
        }
        finally {
            if (outerMost) {
                fireChangeListeners();
                reservations.remove(t);
            }
        }
    }
    
    public synchronized Object
    remove(Object key) {
        Thread t = Thread.currentThread();
        boolean outerMost = false;
        if (!reservations.contains(t)) {
            reservations.add(t);
            outerMost = true;
        }
        Object o = null;
        try {
            o = super.remove(key);
        }
        finally {
            if (outerMost) {
                // The backing table holds no null values, so a non-null result means an entry was
                // removed. Removing a missing key fires nothing.
                if (o != null)
                    fireChangeListeners();
                reservations.remove(t);
            }
        }
        return o;
    }
    
}
