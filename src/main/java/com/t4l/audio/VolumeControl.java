/*
 * Keeps one shared volume level and pushes it to AudioEntry objects held by weak references, so
 * registering an entry does not keep it alive. set changes the level and fires the change
 * listeners. The listener registered in the constructor applies the level to each live entry and
 * drops references whose entry was collected. add applies the current level immediately, so
 * entries match the control from the moment they join.
 */
package com.t4l.audio;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class VolumeControl
{
    float volume = 1.0f;

    Vector<ChangeListener> changeListeners = new Vector();
    Vector<WeakReference<AudioEntry>> audioEntries = new Vector();

    public VolumeControl()
    {
        addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                // The index advances only when nothing was removed, so the element that slides
                // into a removed slot is not skipped.
                for (int index = 0; index < audioEntries.size(); )
                {
                    WeakReference<AudioEntry> ref = audioEntries.get(index);
                    AudioEntry audio = ref.get();
                    if (audio == null)
                    {
                        audioEntries.remove(index);
                        continue;
                    }
                    audio.setVolume(volume);
                    index++;
                }
            }
        });
    }

    /**
     * No duplicate check is made: an entry added twice is held twice and set twice, and remove
     * drops every copy.
     */
    public void add(AudioEntry audio)
    {
        audioEntries.add(new WeakReference<AudioEntry>(audio));
        audio.setVolume(volume);
    }

    public void add(AudioEntry[] array)
    {
        for (int i=0; i<array.length; i++)
        {
            add(array[i]);
        }
    }

    /**
     * Returns the live entries in insertion order and clears every reference, including those
     * already collected.
     */
    public AudioEntry[] removeAll()
    {
        Vector<AudioEntry> list = new Vector();
        for (Iterator iter = audioEntries.iterator(); iter.hasNext();)
        {
            WeakReference<AudioEntry> ref = (WeakReference)iter.next();
            AudioEntry entry = ref.get();
            if (entry != null)
                list.add(entry);
        }
        audioEntries.clear();
        return list.toArray(new AudioEntry[list.size()]);
    }

    /**
     * Matches by identity and removes every copy. Passing null removes only references whose entry
     * was collected.
     */
    public void remove(AudioEntry audio)
    {
        for (int index = 0; index < audioEntries.size(); )
        {
            WeakReference<AudioEntry> ref = audioEntries.get(index);
            AudioEntry entry = ref.get();
            if (entry == audio)
            {
                audioEntries.remove(index);
                continue;
            }
            index++;
        }
    }

    /**
     * Returns true and fires listeners only when the level actually changes; the same value does
     * nothing and returns false.
     */
    public boolean set(float newVolume)
    {
        if (newVolume != volume)
        {
            volume = newVolume;
            fireChangeListeners();
            return true;
        }
        return false;
    }

    public float get()
    {
        return volume;
    }

    public void addChangeListener(ChangeListener listener)
    {
        // prevent duplicate registrations
        if (changeListeners.contains(listener))
            return;

        changeListeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener)
    {
        changeListeners.remove(listener);
    }

    /**
     * Each listener gets its own ChangeEvent, and an exception from one is printed without
     * stopping the rest.
     */
    protected void fireChangeListeners()
    {
        for (Iterator iter = changeListeners.iterator(); iter.hasNext();)
        {
            ChangeListener listener = (ChangeListener) iter.next();
            try
            {
                listener.stateChanged(new ChangeEvent(this));
            }
            catch (Exception ex2)
            {
                ex2.printStackTrace();
            }
        }
    }
}
