package com.t4l.timing;

import com.t4l.TechnicalException;
import com.t4l.awt.MiscAWT;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * a simple time-based schedule implementation. it does not schedule items
 * while paused.
 */

public class Playback {
    static int idCtr = 0;

    /**
     * Instance ids come from an unsynchronized static counter, so they are distinct only when
     * Playbacks are built on one thread.
     */
    private int id = idCtr++;

    /**
     * has this player been disposed?
     */
    private boolean disposed = false;

    /**
     * is this player paused?
     */
    private boolean paused = false;

    /**
     * the current playback system time in milliseconds. only used if presently
     * running
     */
    private long startTime = System.currentTimeMillis();

    /**
     * the current playback time in milliseconds
     */
    private long elapsed = 0;

    /**
     * debug String
     */
    private String debugText = "";

    /**
     * stores key:valueObject properties
     */
    private Hashtable<String, Object> table = new Hashtable<String, Object>();

    /**
     * a list of active schedule items. needed to avoid repeatedly starting
     * patterns
     */
    private Vector<ScheduleEntry> activeScheduleItems = new Vector<ScheduleEntry>();

    /**
     * a list of schedule items, keyed by the number of milliseconds into the
     * playback
     */
    private Hashtable<Long, Vector<ScheduleEntry>> schedule = new Hashtable<Long, Vector<ScheduleEntry>>();

    private Runnable updateScheduleItems = new Runnable() {
        // Reused on every tick; each tick pops it empty before returning.
        Stack<Long> scratch = new Stack<Long>();

        @SuppressWarnings("unchecked")
        public void run() {
            String s = ((int) getElapsedSeconds()) + " ";
            synchronized (Playback.this) {
                int activeItems = 0;
                int totalItems = 0;
                if (isPaused() || isDisposed()) {
                    clearActiveItems();
                    s += "paused";
                } else {
                    // not paused, so run the right items
                    Enumeration<Long> keys = schedule.keys();
                    long elapsedMillis = getElapsedMillis();
                    while (keys.hasMoreElements()) {
                        Long key = keys.nextElement();
                        Vector<ScheduleEntry> entries = schedule.get(key);
                        // Entries keyed at or before the current playback time are due. Later keys
                        // stay counted in totalItems, which keeps the timer running.
                        if (key <= elapsedMillis) {
                            // if this is legal
                            scratch.add(key);
                            activeItems += entries.size();
                        }
                        totalItems += entries.size();
                    }
                    s += activeItems + "/" + totalItems;
                    while (scratch.size() > 0) {
                        Long key = scratch.pop();
                        // for any and all items that should be running
                        Vector<ScheduleEntry> entries = schedule.get(key);
                        for (int i = 0; i < entries.size(); i++) {
                            // run those items
                            ScheduleEntry entry = entries.get(i);
                            // This is a cheap early filter only. ScheduleEntry.run repeats the
                            // test under the lock, because an entry dispatched on this tick is not
                            // in the list until it actually runs.
                            if (!activeScheduleItems.contains(entry)) {
                                if (entry.runInEDT) {
                                    MiscAWT.invokeLater(entry);
                                } else {
                                    Thread t = new Thread(entry,
                                            "Playback executing: "
                                                    + entry.item);
                                    t.start();
                                }
                            }
                        }
                    }
                    // Once every entry is due, no future key can trigger, so the timer stops.
                    // addScheduleItem restarts it through this same method.
                    if (activeItems == totalItems) {
                        timer.stop();
                    } else {
                        timer.start();
                    }
                }
                debugText = s;
            }
        }
    };

    private ActionListener executeItems = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            updateScheduleItems.run();
        }
    };

    /**
     * The Swing timer fires on the event dispatch thread every 50 ms.
     */
    private Timer timer = new Timer(50, executeItems);

    /**
     * a public constructor
     */
    public Playback() {
        // This runs before the timer starts, so the first tick sees a zeroed clock and an empty
        // schedule.
        resetPage();
        timer.start();
    }

    /**
     * has this object been disposed?
     */
    public boolean isDisposed() {
        return disposed;
    }

    /**
     * dispose the object
     */
    public void dispose() {
        synchronized (this) {
            disposed = true;
            timer.stop();
            emptySchedule();
        }
    }

    private void checkDisposed() {
        // Only scheduling checks this. Reads and pausing stay allowed after dispose.
        if (isDisposed())
            throw new TechnicalException("this object is disposed");
    }

    /**
     * get the number of milliseconds since initialization of the object or the
     * last jump/reset
     */
    public long getElapsedMillis() {
        synchronized (this) {
            // While paused, the clock is frozen at the value captured when pausing began.
            if (paused) {
                return elapsed;
            } else {
                return System.currentTimeMillis() - startTime;
            }
        }
    }

    /**
     * calculate the number of seconds since initialization of the object or the
     * last reset
     * 
     * @return the number of seconds that this <code>Playback</code> has been
     *         running
     */
    public float getElapsedSeconds() {
        float millis = getElapsedMillis();
        return millis / 1000.0f;
    }

    /**
     * reset this playback to position zero
     */
    public void resetPage() {
        synchronized (this) {
            startTime = System.currentTimeMillis();
            elapsed = 0;
            // A reset pauses and flushes everything and drops all entries, so items must be added
            // again after it.
            emptySchedule();
        }
    }

    private void clearActiveItems() {
        // Each item is removed before pause is called, so an item that reschedules itself during
        // pause is not paused twice.
        while (activeScheduleItems.size() > 0) {
            ScheduleEntry entry = activeScheduleItems
                    .remove(activeScheduleItems.size() - 1);
            entry.item.pause(this);
        }
    }

    /**
     * empties the current queue of scheduled items. calls flush on all items
     * and pause on all currently executing items
     */
    @SuppressWarnings("unchecked")
    private void emptySchedule() {
        clearActiveItems();
        Vector<Long> keys = new Vector<Long>();
        // Keys are copied first so the loop below does not walk an enumeration over a table being
        // drained. The empty vectors stay in the table under their keys.
        Enumeration<Long> e = schedule.keys();
        while (e.hasMoreElements()) {
            keys.add(e.nextElement());
        }
        while (keys.size() > 0) {
            Vector<ScheduleEntry> entries = schedule.get(keys.remove(keys
                    .size() - 1));
            while (entries.size() > 0) {
                ScheduleEntry entry = entries.remove(entries.size() - 1);
                entry.item.pause(this);
                entry.item.flush(this);
            }
        }
    }

    /**
     * convert this playback to a string
     * 
     * @return <code>"Playback[ id="</code> + id
     *         <code>"]"</code>
     */
    public String toString() {
        return "Playback[ id=" + id + "]";
    }

    /**
     * set a key:value property
     * 
     * @param key
     *            the key
     * @param value
     *            the value to store
     */
    public void setValue(String key, Object value) {
        table.put(key, value);
    }

    /**
     * get the Object stored under the specified key
     * 
     * @param key
     *            the key
     */
    public Object getValue(String key) {
        return table.get(key);
    }

    /**
     * set whether this object is paused
     * 
     * @param b
     *            <code>true</code> if this
     *            <code>Playback</code> is paused
     **/
    public void setPaused(boolean b) {
        // This check runs outside the lock, so two racing calls can both pass it.
        if (paused == b)
            return;
        synchronized (this) {
            if (paused) {
                // Resuming moves startTime back by the frozen elapsed time, so the clock continues
                // from where it stopped. For example, with elapsed at 4000, resuming at time T
                // sets startTime to T - 4000.
                startTime = System.currentTimeMillis() - elapsed;
                timer.start();
            } else {
                elapsed = System.currentTimeMillis() - startTime;
                timer.stop();
            }
            paused = b;
            // Runs the schedule immediately, so a pause calls pause on the active items and a
            // resume starts the entries that are due.
            updateScheduleItems();
        }
    }

    private void updateScheduleItems() {
        if (SwingUtilities.isEventDispatchThread()) {
            // if we're in AWT, be clean and reduce the asynchronicity
            updateScheduleItems.run();
        } else {
            // if we can, change things in AWT
            MiscAWT.invokeLater(updateScheduleItems);
        }
    }

    /**
     * get a debugging string that contains information on the current state of
     * the object
     */
    public String getDebugText() {
        return debugText;
    }

    /**
     * is this player paused?
     */
    public boolean isPaused() {
        return paused;
    }

    /**
     * add a ScheduleItem to this schedule
     * 
     * @param item
     *            the element to add
     * @param time
     *            the execution time
     * @param runInEDT
     *            whether the entry should be run in the event dispatching thread
     */
    @SuppressWarnings("unchecked")
    public void addScheduleItem(ScheduleItem item, long time, boolean runInEDT) {
        synchronized (this) {
            checkDisposed();
            Long key = new Long(time);
            Vector<ScheduleEntry> entries = schedule.get(key);
            if (entries == null) {
                entries = new Vector<ScheduleEntry>();
                schedule.put(key, entries);
            }
            // Equal times share one vector, and adding the same item twice creates two separate
            // entries.
            entries.add(new ScheduleEntry(item, runInEDT, time));
            updateScheduleItems();
        }
    }

    /**
     * I'm not really sure whether this is a Runnable or a command pattern.
     * whatever it is, it works.
     */
    class ScheduleEntry implements Runnable {
        ScheduleItem item;

        boolean runInEDT;

        /**
         * the time this item is to be started when it finally is started
         */
        long startTime;

        public ScheduleEntry(ScheduleItem item, boolean runInEDT,
                long virtualStartTime) {
            this.item = item;
            this.runInEDT = runInEDT;
            this.startTime = virtualStartTime;
        }

        public void run() {
            // schedule the item if one, and only one object of this ScheduleEntry type is allowed to run
            synchronized (Playback.this) {
                // This test is made under the Playback lock, so an entry already in the active
                // list does not start again while it stays there.
                if (activeScheduleItems.contains(this))
                    return;
                else
                    activeScheduleItems.add(this);
            }
            // A positive value means the item is early, and a negative value means it starts that
            // many milliseconds into itself.
            long effectiveStartTime = startTime - getElapsedMillis();
            item.start(Playback.this, effectiveStartTime);
        }
    }
}
