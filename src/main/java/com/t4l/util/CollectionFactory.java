package com.t4l.util;

import gnu.trove.THashMap;
import gnu.trove.THashSet;
import gnu.trove.TLinkedList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Central place that picks the Map, Set and List implementations, so one flag can switch them all
 * to Trove.
 */
public class CollectionFactory
{
    /**
     * While this stays false, the Trove branches are never taken.
     */
    private static boolean useTrove = false;

    /**
     * returns Map implementation
     * @return Map based on current policy
     */
    public static <K, V> Map<K, V> getHashMap(boolean diskBased)
    {
        // A disk-based map keeps its Serializable values in a temporary file rather than on the
        // heap.
        if (diskBased)
            return new DiskHashMap();
        else
            return getHashMap();
    }

    public static <K, V> Map<K, V> getHashMap()
    {
        if (useTrove)
        {
            return new THashMap();
        }
        else
            return new HashMap<K, V>();
    }

    /**
     * returns Set implementation
     * @return Set based on current policy
     */
    public static <K> Set<K> getHashSet()
    {
        if (useTrove)
        {
            return new THashSet();
        }
        else
            return new HashSet<K>();
    }

    /**
     * returns List implementation
     * @return List based on current policy
     */
    public static <K> List<K> getLinkedList()
    {
        if (useTrove)
        {
            return new TLinkedList();
        }
        else
            return new LinkedList<K>();
    }

    /**
     * provide a count of keys
     * @return total number of keys, including maps within values in other keys
     */
    public static int countKeys(Map<?, ?> map)
    {
        int count = 0;

        // The result is discarded, so this line has no effect.
        map.size();
        Set<?> set = map.keySet();
        Iterator<?> iter = set.iterator();
        while (iter.hasNext())
        {
            Object key = iter.next();
            Object value = map.get(key);
            count++;
            if (value instanceof Map)
            {
                count += countKeys((Map)value);
            }
        }

        return count;
    }
}
