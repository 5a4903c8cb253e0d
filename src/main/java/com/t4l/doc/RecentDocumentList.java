/*
 * Keeps a per-key history of up to 50 recently opened locations in roaming preferences. Each
 * numbered slot holds a path, a "Date" timestamp and, under the sandbox, an "ssb" bookmark string.
 * get hands out one shared list per preference key. documentOpened writes into a slot and then
 * notifies listeners on the Swing event thread. getRecentFiles reads every slot back, keeps
 * existing locations with readable dates, orders them newest first and trims them by age and
 * count, while clearRecentFiles empties every slot; listeners added to one list hear only that
 * list, and static listeners hear every list.
 */
package com.t4l.doc;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;
import com.t4l.io.NaturalIOLocationComparator;
import com.t4l.io.Sandbox;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFactory;
import com.t4l.mac.jni.SecurityScopedBookmark;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.jni.WinJNI;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RecentDocumentList
{
  /**
   * Cache of lists keyed by preference key, so each key yields one shared instance whose listeners
   * see every change made through it.
   */
  static Hashtable<Object, RecentDocumentList> table = new Hashtable<Object, RecentDocumentList>();

  /**
   * Hashtable rejects null keys, so the default list (null preference key) is stored under this
   * private object instead.
   */
  private static Object NULL_KEY = new Integer(0);

  private static final String BOOKMARK_KEY = "ssb";

  public static RecentDocumentList get()
  {
    return get(null);
  }

  /**
   * Returns the cached list for the key, creating and caching it on the first request; get() and
   * get(null) therefore return the same instance.
   */
  public static RecentDocumentList get(String preferenceKey)
  {
    Object key;
    if (preferenceKey == null)
    {
      key = NULL_KEY;
    }
    else
    {
      key = preferenceKey;
    }
    RecentDocumentList list = table.get(key);

    if (list == null)
    {

      list = new RecentDocumentList(preferenceKey);

      table.put(key, list);
    }

    return list;
  }

  /**
   * Orders entries by descending date so newer entries sort first: dates 200 and 100 compare as
   * -1, which puts 200 ahead.
   */
  static Comparator<LocationEntry> dateComparator = new Comparator<LocationEntry>()
  {
    public int compare(RecentDocumentList.LocationEntry obj1, RecentDocumentList.LocationEntry obj2)
    {
      RecentDocumentList.LocationEntry first = obj1;
      RecentDocumentList.LocationEntry second = obj2;

      int result;
      if (first.date < second.date)
      {
        result = 1;
      }
      else if (first.date > second.date)
      {
        result = -1;
      }
      else
      {
        result = 0;
      }

      return result;
    }

    public boolean equals(Object obj)
    {
      if (obj == this)
        return true;

      return false;
    }

  };

  /**
   * Base of every slot key: slot n uses prefKey+n for the path, plus the suffixes "Date" and
   * "ssb". For key "x", slot 7's date is stored under "protected.x.recentFile7Date".
   */
  String prefKey;

  /**
   * The key exactly as passed to the constructor, possibly null, kept apart from the expanded
   * prefKey so getKey can return it.
   */
  final String originalKey;

  Vector<ChangeListener> changeListeners;

  /**
   * Listeners shared by all lists; fireChangeListeners notifies them after the list's own
   * listeners.
   */
  static Vector<ChangeListener> staticChangeListeners = new Vector<ChangeListener>();

  private RecentDocumentList(String key)
  {
    changeListeners = new Vector<ChangeListener>();

    originalKey = key;

    if (key == null)
    {
      prefKey = "protected.recentFile";
    }
    else
    {
      prefKey = "protected." + key + ".recentFile";
    }
  }

  public String getKey()
  {
    return originalKey;
  }

  public void documentOpened(File file)
  {
    documentOpened(new FileLocation(file), System.currentTimeMillis());
  }

  public void documentOpened(File file, long when)
  {
    documentOpened(new FileLocation(file), when);
  }

  public void documentOpened(IOLocation file)
  {
    documentOpened(file, System.currentTimeMillis());
  }

  /**
   * Records that a location was opened. An existing or empty slot is reused;
   * otherwise the slot with the oldest date is overwritten.
   * 
   * @param loc the location
   * @param when the time
   */

  public void documentOpened(IOLocation loc, long when)
  {
    // minimumKey and minimumDate track the slot with the oldest parseable date among slots holding
    // other paths; setLowest records whether any such slot has been seen yet.
    int minimumKey = -1;
    long minimumDate = 0;
    boolean setLowest = false;

    int index = 1;
    
    String filePath = loc.getPath();
    
    SecurityScopedBookmark bookmark = null;
    
    // On Windows the path is also handed to the system recent-files list through WinJNI,
    // separately from the preference slots.
    if (OSTricks.usingWindows)
    {
      WinJNI.addToRecentFiles(loc.getPath());
    }
    
    // Under the sandbox a bookmark is made only for plain file locations, so access can be
    // restored in a later session; other location types get none.
    if (Sandbox.isActive() && (loc instanceof FileLocation))
    {
      bookmark = SecurityScopedBookmark.getBookmark( ((FileLocation)loc).getFile().getAbsolutePath() );
    }  
    
    try
    {
      // Slots 1 to 50 are scanned in order, and the first one that is empty or already holds this
      // same path takes the entry, so a reopened path keeps its slot and only its date changes.
      while (index <= 50)
      {
        String fileKey = prefKey + index;

        String fileName = PreferenceManager.roaming.getString(fileKey, null);

        if (fileName != null && !fileName.equals(filePath))
        {
          String fileDate = PreferenceManager.roaming.getString(fileKey + "Date", null);

          // A slot whose date is missing or unparseable is left out of the oldest-slot search, so
          // this loop never picks it for overwriting.
          try
          {
            long time = Long.parseLong(fileDate);

            if (!setLowest)
            {
              setLowest = true;
              minimumKey = index;
              minimumDate = time;
            }
            else
            {
              if (time < minimumDate)
              {
                minimumDate = time;
                minimumKey = index;
              }
            }
          }
          catch (Exception ex)
          {

          }

          index++;
          continue;
        }
        else
        {
          // Reached at the first empty slot or matching path; the method returns at once, and the
          // finally block still fires the listeners.
          PreferenceManager.roaming.setString(fileKey, filePath);
          PreferenceManager.roaming.setLong(fileKey + "Date", when);
          
          if ( bookmark != null )
          {
            PreferenceManager.roaming.setString(fileKey+"ssb", bookmark.getSSBookmark());
          }
          
          return;
        }
      }

      // All 50 slots hold other paths, so the one with the oldest date is overwritten: with dates
      // 5, 3 and 9 in slots 1 to 3 and later dates elsewhere, slot 2 is replaced.
      String fileKey = prefKey + minimumKey;

      // The bookmark for the path being pushed out is released before the slot's bookmark is
      // overwritten with the new one.
      if ( bookmark != null )
      {
        String oldFilePath = PreferenceManager.roaming.getString(fileKey, null);
        SecurityScopedBookmark.releaseBookmarkForFile(oldFilePath);
        PreferenceManager.roaming.setString(fileKey+"ssb", bookmark.getSSBookmark());
      }
      
      PreferenceManager.roaming.setString(fileKey, filePath);

      PreferenceManager.roaming.setLong(fileKey + "Date", when);
    }
    finally
    {
      // Listeners are notified on every exit, including the early return and an exception from the
      // preference store.
      fireChangeListeners();
    }
  }

  public void addChangeListener(ChangeListener l)
  {
    if (!changeListeners.contains(l))
      changeListeners.add(l);
  }

  public void removeChangeListener(ChangeListener l)
  {
    changeListeners.remove(l);
  }

  public static void addStaticChangeListener(ChangeListener l)
  {
    if (!staticChangeListeners.contains(l))
      staticChangeListeners.add(l);
  }

  public static void removeStaticChangeListener(ChangeListener l)
  {
    staticChangeListeners.remove(l);
  }

  /**
   * Notifies this list's listeners and then the static ones on the Swing event thread. Off that
   * thread it blocks in invokeAndWait until all of them have run, and a failure there goes to
   * ErrorManager.
   */
  protected void fireChangeListeners()
  {
    Runnable firer = new Runnable() {
      public void run()
      {
        for (int index = 0; index < changeListeners.size(); index++)
        {
          // Each listener is isolated: its exception is printed and the remaining listeners still
          // run.
          try
          {
            ChangeListener listener = changeListeners.get(index);

            listener.stateChanged(new ChangeEvent(this));
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
          }
        }

        for (int index = 0; index < staticChangeListeners.size(); index++)
        {
          try
          {
            ChangeListener listener = staticChangeListeners.get(index);

            listener.stateChanged(new ChangeEvent(this));
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
          }
        }
      }
    };

    if (!SwingUtilities.isEventDispatchThread())
    {
      try
      {
        SwingUtilities.invokeAndWait(firer);
      }
      catch (Throwable t)
      {
        ErrorManager.println(t);
      }
    }
    else
    {
      firer.run();
    }
  }

  /**
   * Returns the most recently opened locations that still exist.
   * 
   * @param depth the maximum number of locations to return
   * @param tolerance if positive, locations opened longer ago than this many
   *          milliseconds are left out
   * @param alphabetizeFiles true to sort the result by name instead of date
   * @return the recent locations
   */
  public IOLocation[] getRecentFiles(int depth, long tolerance, boolean alphabetizeFiles)
  {
    Vector<LocationEntry> entries = new Vector<LocationEntry>();

    for (int index = 1; index <= 50; index++)
    {
      String fileName = PreferenceManager.roaming.getString(prefKey + index, null);

      String fileDate = PreferenceManager.roaming.getString(prefKey + index + "Date", null);

      // Under the sandbox, a stored bookmark that is present and not the text "null" replaces the
      // stored path. access() resolves it, and the result is turned into a file URI string for
      // IOLocationFactory.
      if (Sandbox.isActive())
      {
        String bookmarkString = PreferenceManager.roaming.getString(prefKey + index + BOOKMARK_KEY, null);
  
        if ( bookmarkString != null && !bookmarkString.equals("null") )
        {
          final SecurityScopedBookmark bookmark = new SecurityScopedBookmark(bookmarkString, true);
          
          fileName = bookmark.access();
          
          if ( fileName != null )
          {
            File file = new File(fileName);
            fileName = file.toURI().toString();
          }
        }
      }
      
      IOLocation location = null;

      try
      {
        // A creation failure is logged and leaves location null, so the slot is dropped below.
        if (fileName != null)
          location = IOLocationFactory.createIOLocation(fileName);
      }
      catch (IOException ioe)
      {
        ErrorManager.println(ioe);
      }

      long date = -1;
      boolean dateLoaded = false;

      // A missing date makes parseLong throw, which leaves dateLoaded false and drops the slot.
      try
      {
        date = Long.parseLong(fileDate);
        dateLoaded = true;
      }
      catch (Exception ex)
      {
        // Ignored.
      }

      // Only entries whose location exists right now and that have a readable date are kept; other
      // slots stay in the preferences but are not returned.
      if (location != null && location.exists() && dateLoaded)
      {
        entries.add(new LocationEntry(location, date));
      }
    }

    LocationEntry[] sorted = entries.toArray(new LocationEntry[entries.size()]);

    Arrays.sort(sorted, dateComparator);

    LocationEntry[] filtered = null;

    // With a positive tolerance, entries older than now minus tolerance are nulled out and the
    // rest are compacted in date order; a tolerance of 3600000 drops an entry opened two hours
    // ago.
    if (tolerance > 0)
    {
      long myDate = System.currentTimeMillis();

      int count = 0;

      for (int index = 0; index < sorted.length; index++)
      {
        if (myDate - sorted[index].date > tolerance)
        {
          sorted[index] = null;
        }
        else
        {
          count++;
        }
      }

      filtered = new LocationEntry[count];

      count = 0;

      for (int index = 0; index < sorted.length; index++)
      {
        if (sorted[index] != null)
          filtered[count++] = sorted[index];
      }

      sorted = filtered;
    }

    // The list is cut to depth before alphabetizing, so the result still holds the newest entries,
    // only reordered by name.
    IOLocation[] files = new IOLocation[Math.min(depth, sorted.length)];

    for (int index = 0; index < files.length; index++)
    {
      files[index] = sorted[index].file;
    }

    if (alphabetizeFiles)
    {
      Arrays.sort(files, new NaturalIOLocationComparator());
    }

    return files;
  }

  /**
   * Empties all 50 slots, releasing sandbox bookmarks first. A true result from setString counts
   * as a change, and listeners fire only if some slot changed.
   */
  public void clearRecentFiles()
  {
    boolean changed = false;

    for (int index = 1; index <= 50; index++)
    {
      if (Sandbox.isActive())
      {
        String filePath = PreferenceManager.roaming.getString(prefKey + index, null);
        SecurityScopedBookmark.releaseBookmarkForFile(filePath);
      }

      if (PreferenceManager.roaming.setString(prefKey + index, null))
        changed = true;

      if (PreferenceManager.roaming.setString(prefKey + index + "Date", null))
        changed = true;

      if (PreferenceManager.roaming.setString(prefKey + index + BOOKMARK_KEY, null))
        changed = true;
    }

    if (changed)
      fireChangeListeners();
  }

  /**
   * Pairs a resolved location with its stored timestamp so getRecentFiles can sort and filter by
   * date.
   */
  static class LocationEntry
  {
    LocationEntry(IOLocation file, long date)
    {
      this.file = file;
      this.date = date;
    }

    IOLocation file;

    long date;
  }
}
