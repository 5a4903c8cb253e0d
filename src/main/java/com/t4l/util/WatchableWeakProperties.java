/*
 * Stores each value behind a WeakReference, or a SoftReference when usingSoftReferences is set, so
 * the table alone does not keep values reachable. Writes pass through reference() before reaching
 * the inherited put of WatchableProperties, which fires the change listeners. Reads such as get,
 * getProperty, contains, elements and values unwrap each stored Reference through dereference. A
 * collected value therefore reads as null while its key stays in the table. The values view and
 * the enumeration wrap the inherited ones and unwrap each Reference as it is read.
 */
package com.t4l.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

/**
 * A WatchableProperties that stores its values in weak (or soft)
 * references so it doesn't prevent them from being garbage collected.
 */
public class WatchableWeakProperties extends WatchableProperties {
    
    /**
     * Read each time a value is stored, so switching it affects only values added afterwards.
     * References already stored keep their kind.
     */
    boolean usingSoftReferences = false;
    public synchronized boolean isUsingSoftReferences() { return usingSoftReferences; }
    public synchronized void setUsingSoftReferences(boolean useSoftReferences) {
        this.usingSoftReferences = useSoftReferences;
    }

    /**
     * Creates a new instance of WatchableWeakProperties
     */
    public WatchableWeakProperties() {
    }
    
    /**
     * Creates a new instance of WatchableWeakProperties
     */
    public WatchableWeakProperties(boolean useSoftReferences) {
        this();
        this.setUsingSoftReferences(useSoftReferences);
    }
    
    private Reference
    reference(Object obj) {
        // A value that is already a Reference is stored as given, not wrapped again. A null value
        // becomes a reference to null and reads back as null.
        if (obj instanceof Reference) return (Reference)obj;
        if (usingSoftReferences) return new SoftReference(obj);
        return new WeakReference(obj);
    }
    
    /**
     * Returns the referent if obj is a Reference, otherwise obj itself.
     */
    private Object
    dereference(Object obj) {
        if (!(obj instanceof Reference)) return obj;
        if (obj == null) return null;
        return ((Reference)obj).get();
    }
    
    public String
    getProperty(String key) {
        // Reads the stored Reference through get, since the inherited lookup returns null for
        // anything but a String; a missing key or a collected referent gives null.
        return Objects.toString(dereference(super.get(key)), null);
    }
    
    public String
    getProperty(String key, String defaultValue) {
        // The inherited two-argument lookup decides when defaultValue is used. dereference passes
        // a String result through unchanged.
        return Objects.toString(dereference(super.getProperty(key, defaultValue)), null);
    }
    
    public void
    load(InputStream in) throws IOException {
        // Reads into a plain Properties first, so every value then goes through putAll and is
        // wrapped before it is stored.
        Properties props = new Properties();
        props.load(in);
        putAll(props);
    }
    
    public Object
    setProperty(String key, String val) {
        // Routed through the inherited put so the change listeners fire. The result is the
        // previous value, or null if that value had been collected.
        return dereference(super.put(key, reference(val)));
    }
    
    public boolean
    contains(Object value) {
        Enumeration e = this.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            // get unwraps the value, so entries whose referent has been collected are skipped. A
            // match is either the same object or an equal one.
            Object val = get(key);
            if (val == null) continue;
            if (val == value || val.equals(value)) return true;
        }
        return false;
    }
    
    public boolean
    containsValue(Object value) {
        return contains(value);
    }
    
    public Enumeration
    elements() {
        return new DereferenceEnumeration(super.elements());
    }
    
    class DereferenceEnumeration
       implements Enumeration
    {
        Enumeration baseEnumeration;
        
        public
        DereferenceEnumeration(Enumeration baseEnumeration) {
            this.baseEnumeration = baseEnumeration;
        }
        
        public boolean
        hasMoreElements() { return baseEnumeration.hasMoreElements(); }
        public Object
        nextElement() {
            Object obj = baseEnumeration.nextElement(); //A Reference object.
            return dereference(obj);
        }
    }
    
    /**
     * Returns true only if all the keys and values -- elementwise -- are equal.
     * (According to obj.equals()).
     */
    public boolean
    equals(Object x) {
        if (!(x instanceof Map)) return false;
        if (x == this) return true;
        Map map = (Map)x;
        // Both sizes count every stored entry, including entries whose value has been collected.
        if (map.size() != this.size()) return false;
        for (Iterator keyIter = map.keySet().iterator(); keyIter.hasNext(); ) {
            Object key = keyIter.next();
            if (!containsKey(key)) return false;
            Object value1 = map.get(key);
            Object value2 = get(key);
            // Values are compared after unwrapping, so a collected value here matches only a null
            // value in the other map.
            if (value1 == null && value2 == null) continue;
            if (value1 == null || value2 == null) return false;
            if (value1 == value2 || value1.equals(value2)) continue;
            return false;
        }
        return true;
    }

    public Object
    get(Object key) {
        // Null keys are rejected explicitly. A missing key and a collected value both give null.
        if (key == null) throw new NullPointerException("The key is null");
        if (!super.containsKey(key)) return null;
        Object obj = super.get(key); //Normally a Reference object.
        return dereference(obj);
    }
    
    public Object
    put(Object key, Object value) {
        // super.put is the WatchableProperties put, so the listeners fire. The return value is the
        // previous referent, which may be null.
        return dereference(super.put(key, reference(value)));
    }
    
    public void
    putAll(Map t) {
        for (Iterator keyIter = t.keySet().iterator(); keyIter.hasNext(); ) {
            Object key = keyIter.next();
            Object value = t.get(key);
            // Each value is wrapped and stored by a separate put, and no reservation spans the
            // loop. Listeners therefore fire once per entry: a two-entry map fires them twice.
            put(key, value);
        }
    }
    
    public Collection
    values() {
        // The view wraps the live values of the backing table, so removals through it change this
        // table.
        return new DereferenceCollection(super.values());
    }
    
    class DereferenceCollection
      implements Collection
    {
        Collection collection;
        
        public DereferenceCollection(Collection collection) {
            this.collection = collection;
        }
        
        /**
         * Both isEmpty and size read the backing collection directly, so they count entries whose
         * value has been collected.
         */
        public boolean isEmpty() { return collection.isEmpty(); }
        
        public boolean
        removeAll(Collection col) { return collection.removeAll(col); }
        
        public boolean
        retainAll(Collection col) { return collection.removeAll(col); }
        
        public void
        clear() { collection.clear(); }
        
        public boolean
        add(Object obj) { return collection.add(reference(obj)); }
        
        public boolean
        addAll(Collection col) { return collection.addAll(new DereferenceCollection(col)); }
        
        public boolean
        contains(Object obj) {
            for (Iterator iterator = iterator(); iterator.hasNext(); ) {
                Object k = iterator.next();
                if (k == null) continue;
                // Compares unwrapped values and skips collected ones, in the same way as contains
                // on the table.
                if (k == obj || k.equals(obj)) return true;
            }
            return false;
        }
        
        public boolean
        containsAll(Collection col) { return collection.containsAll(new DereferenceCollection(col)); }
        
        public Iterator
        iterator() { return new DereferenceIterator(collection.iterator()); }
        
        public boolean
        remove(Object obj) {
            // Walks the backing iterator so that the original Reference object can be handed to
            // collection.remove. Only the first matching value is removed.
            for (Iterator iter = collection.iterator(); iter.hasNext(); ) {
                Object k = iter.next();
                Object key = dereference(k);
                if (key == null) continue;
                if (key == obj || key.equals(obj)) { collection.remove(k); return true; }
            }
            return false;
        }
        
        public int
        size() { return collection.size(); }
        
        public Object[]
        toArray() { return this.toArray(new Object[this.size()]); }
        
        public Object[]
        toArray(Object[] array) {
            int length = this.size();
            if (array.length < length) {
                // A too-small array is replaced by a new array of the same component type, sized
                // to the view. For example, size 3 with a length-1 String[] gives a new String[3].
                array = (Object[])Array.newInstance(array.getClass().getComponentType(), length);
            }
            int i = 0;
            for (Iterator iterator = iterator(); iterator.hasNext(); i++) {
                array[i] = iterator.next();
            }
            //Mark the end of the copied elements if the array has room left.
            if (array.length > length) {
                array[length] = null;
            }
            return array;
        }
    }
    
    class DereferenceIterator
      implements Iterator
    {
        Iterator iterator;
        
        public DereferenceIterator(Iterator iterator) {
            this.iterator = iterator;
        }
        
        public boolean hasNext() { return iterator.hasNext(); }
        /**
         * Removes the entry last returned from the backing table.
         */
        public void remove() { iterator.remove(); }
        public Object next() {
            Object obj = iterator.next();
            // Unwraps any Reference, so a collected value comes back as null.
            if (obj instanceof Reference) obj = ((Reference)obj).get();
            return obj;
        }
    }
}
