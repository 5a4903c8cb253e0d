/*
 * Locates the iTunes library XML under the platform's music folder when the class loads, then on
 * first demand parses it into a reduced map holding only the version, music folder, playlists and
 * the track fields this class reads. Loading is keyed by the file's CRC: if roaming preferences
 * hold a matching CRC, the previously serialized DiskHashMap is read back instead of reparsing.
 * Each playlist and track lookup calls initialize first and then reads the shared static plist.
 * While plist is still null, because the load failed early or a lazy load has not run yet, the
 * lookups return empty arrays or null. Playlists are addressed by their position in the library's
 * playlist array, not by their Playlist ID.
 */
package com.t4l.io;

import com.t4l.Closet;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.CollectionFactory;
import com.t4l.util.DiskHashMap;
import com.t4l.xml.PlistParser;
import com.t4l.xml.XMLParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.SwingUtilities;

// Plist parsing utilities
public class ITunesUtilities {
  // Top level dictionary keys to iTunes libary (the plist)
  public final static String IITUNESNAME = "iTunes";
  public final static String APPLICATIONVERSION = "Application Version";
  public final static String MUSICFOLDER = "Music Folder";
  public final static String TRACKS = "Tracks";
  public final static String PLAYLISTS = "Playlists";
  // Track dictionary keys
  public final static String NAME = "Name";
  // Playlist dictionary keys
  public final static String PLAYLISTITEMS = "Playlist Items";
  public final static String PLAYLISTID = "Playlist ID";

  /**
   * Created on the first availability check or load from pathToXML and reused afterwards, so later
   * exists/canRead checks work on the same File object.
   */
  private static BetterFile playlistXML;
  // Playlist Items array keys
  public final static String TRACKID = "Track ID";
  // Track dictionary keys
  public final static String ARTIST = "Artist";
  public final static String ALBUM = "Album";
  public final static String TRACKTYPE = "Track Type";
  public final static String LOCATION = "Location";
  // Keys and values added by cleanPlist
  public final static String PLAYLISTTYPE = "Type";
  private final static String TYPE_LIBRARY = "Library";
  private final static String TYPE_MUSICSTORE = "Music Store";
  private final static String TYPE_PARTYSHUFFLE = "Party Shuffle";
  private final static String TYPE_PLAYLIST = "Playlist";
  private final static String TYPE_PODCAST = "Podcast";
  private final static String TYPE_PURCHASED = "Purchased";
  private final static String TYPE_RADIO = "Radio";
  private final static String TYPE_SMARTPLAYLIST = "Smart Playlist";
  private final static String TYPE_VIDEO = "Video";
  private final static String NAME_MOVIES = "Movies";
  private final static String NAME_TVSHOWS = "TV Shows";
  private final static String NAME_GENIUS = "Genius";
  // Map is a dynamic dictionary object
  private static Map plist = null;
  /**
   * Set in loadITunes' finally block after a parse or cache attempt, even one that throws. The
   * early return for a missing or unreadable file leaves it false, so later calls try again; main
   * clears it to force a reload.
   */
  private static boolean inited = false;
  /**
   * Set only by checkLibraryPath from the static initializer, and only when the XML exists on
   * Windows or Mac; elsewhere it stays null and isITunesAvailable returns false.
   */
  private static String pathToXML = null;

  /**
   * Returns false after a fatal load error, or when no library path was found; in that case it
   * dumps a stack trace except on Linux. Otherwise it reports whether the XML still exists and is
   * readable.
   */
  public static boolean isITunesAvailable() {
    if (fatalError) {
      return false;
    }
    if (pathToXML == null) {
      if (!OSTricks.usingLinux) {
        Thread.dumpStack();
      }
      return false;
    }
    // The first call creates playlistXML and touches the file system, so in debug mode doing that
    // on the Swing event thread is reported with a stack trace.
    if (Debugger.isDebugging() && playlistXML == null && SwingUtilities.isEventDispatchThread()) {
      System.err.println(
          "ITunesUtilities.isITunesAvailable is being called for the first time from the event dispatch thread. This can cause a slight pause when checking for the existence of a file and should be avoided.");
      Thread.dumpStack();
    }
    if (playlistXML == null) {
      playlistXML = new BetterFile(pathToXML);
    }
    return playlistXML.exists() && playlistXML.canRead();
  }

  static {
    // Runs once at class load, before any caller can read pathToXML; only Windows and Mac have a
    // candidate folder to probe.
    if (OSTricks.usingWindows) {
      checkLibraryPath(SystemConfiguration.mymusic + File.separator + IITUNESNAME);
    } else if (OSTricks.usingMac) {
      checkLibraryPath(SystemConfiguration.getUserHomePath() + File.separator + "Music" + File.separator + IITUNESNAME);
    }
  }

  /**
   * Records the XML path only if the file exists at probe time; a missing file leaves pathToXML
   * null.
   */
  private static void checkLibraryPath(String path) {
    String xmlPath = path + File.separator + "iTunes Music Library.xml";
    File libPath = new BetterFile(xmlPath);
    if (libPath.exists()) {
      pathToXML = xmlPath;
    }
  }

  public static void initialize() {
    initialize(false);
  }

  /**
   * With lazy true, the load is queued on the JobManager initializer and this returns at once, so
   * callers may still see a null plist; otherwise loading runs on the calling thread. The
   * unsynchronized inited check is only a fast path, and loadITunes rechecks it under the class
   * lock.
   */
  public static void initialize(boolean lazy) {
    if (inited) {
      return;
    }
    if (!isITunesAvailable()) {
      return;
    }
    Runnable loadITunesRunnable = new Runnable() {
      @Override
      public void run() {
        loadITunes();
      }
    };
    if (lazy) {
      JobManager.initializer.addJob(loadITunesRunnable);
    } else {
      loadITunesRunnable.run();
    }
  }

  /**
   * Timing harness. The first loop resets the stored CRC to -1 before each run, so every load
   * reparses the XML and rewrites the cache. The second loop keeps the CRC from the last save, so
   * those loads can come from the serialized map.
   */
  public static void main(String[] args) {
    SessionManager.initialize("ITunesSession Log", 1, true);
    PreferenceManager.initialize("ITunesPrefs.pref", "sysclock.cfg");
    FileManager.initialize("ITunes tmp.log");
    for (int i = 0; i < 10; i++) {
      PreferenceManager.roaming.setLong(DISKMAP_CRC_KEY, -1);
      inited = false;
      ITunesUtilities.initialize();
    }

    for (int i = 0; i < 10; i++) {
      inited = false;
      ITunesUtilities.initialize();
    }

    System.exit(0);
  }

  /**
   * Set when loading throws; from then on isITunesAvailable returns false, so initialize stops
   * trying.
   */
  static boolean fatalError = false;

  /**
   * Synchronized so a queued load and a direct load cannot parse at the same time; the inited
   * recheck makes a second caller return once the first has finished.
   */
  private static synchronized void loadITunes() {
    long start = System.currentTimeMillis();
    if (inited) {
      return;
    }
    long startTime = System.currentTimeMillis();
    if (playlistXML == null) {
      playlistXML = new BetterFile(pathToXML);
    }
    if (!playlistXML.exists() || !playlistXML.canRead()) {
      return;
    }
    // The CRC of the whole XML is the cache key: a changed library file normally yields a
    // different value and forces a reparse.
    long crc = MiscIO.getCRC(playlistXML);
    System.out.println("iTunes crc: " + (System.currentTimeMillis() - start));
    start = System.currentTimeMillis();
    FileInputStream fis = null;
    try {
      // On a cache hit the deserialized map is used; otherwise the XML is parsed, reduced by
      // cleanPlist, and saved under the new CRC.
      Map loaded = loadPersistentMap(crc);
      if (loaded != null) {
        plist = loaded;
      } else {
        fis = new FileInputStream(playlistXML);
        XMLParser parser = new ITunesXMLParser(fis);
        PlistParser listparser = new ITunesPlistParser();
        plist = cleanPlist(listparser.plistFromData(parser));
        // Must follow the plist assignment, because savePersistentMap serializes the static field
        // rather than a parameter.
        savePersistentMap(crc);
      }
      System.out.println("iTunes loaded: " + (System.currentTimeMillis() - startTime) + "ms");
      int c = CollectionFactory.countKeys(plist);
      System.out.println("  " + c + " values");
    } catch (Exception e) {
      // Covers parse, cast and cache errors alike, and marks the library unusable for the rest of
      // the run.
      fatalError = true;
      ErrorManager.println(e);
    } finally {
      inited = true;
      if (fis != null) {
        try {
          fis.close();
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Roaming preference key for the serialized cache file; DISKMAP_CRC_KEY below holds the CRC that
   * file was built from.
   */
  private static String DISKMAP_KEY = "itunes.diskmap";

  private static String DISKMAP_CRC_KEY = "itunes.diskmap.crc";

  /**
   * Returns null on any mismatch or error, so the caller falls back to parsing. -1 is the no-cache
   * sentinel: it is the default when nothing is stored and the value main writes to invalidate the
   * cache. The <= -1 test rejects it even if the computed CRC were also -1.
   */
  private static Map loadPersistentMap(long crc) {
    if (PreferenceManager.roaming == null) {
      return null;
    }
    long savedCRC = PreferenceManager.roaming.getLong(DISKMAP_CRC_KEY, -1);
    if (savedCRC != crc) {
      return null;
    }
    File savedFile = PreferenceManager.roaming.getFile(DISKMAP_KEY, null);
    if (savedCRC <= -1 || savedFile == null || !savedFile.canRead()) {
      return null;
    }
    try {
      long started = System.currentTimeMillis();
      ObjectInputStream in = new ObjectInputStream(new FileInputStream(savedFile));
      // The cache holds the DiskHashMap that cleanPlist builds, so this cast matches what
      // savePersistentMap wrote.
      DiskHashMap oldDict = (DiskHashMap) in.readObject();
      in.close();
      // Touch every entry once after loading
      Set keys = oldDict.keySet();
      Iterator i = keys.iterator();
      while (i.hasNext()) {
        Object key = i.next();
        oldDict.get(key);
      }
      // The logged time covers both the deserialization and the touch loop above.
      System.out.println("Loaded iTunes from " + savedFile + " " + oldDict.size() + ": " + (System.currentTimeMillis() - started));
      return oldDict;
    } catch (Exception e) {
      ErrorManager.println(e);
    }
    return null;
  }

  /**
   * Writes the current static plist to a fresh temp file, then records that file and the CRC. The
   * CRC is stored last, so if serialization throws, the preferences keep their previous pair and a
   * later load never matches the new CRC against an unwritten file.
   */
  private static void savePersistentMap(long crc) {
    if (PreferenceManager.roaming == null) {
      return;
    }
    try {
      File f = FileManager.createTempFile(-1, null, "itunes", "tmp", false);
      ObjectOutput out = new ObjectOutputStream(new FileOutputStream(f));
      out.writeObject(plist);
      out.close();
      PreferenceManager.roaming.setFile(DISKMAP_KEY, f);
      PreferenceManager.roaming.setLong(DISKMAP_CRC_KEY, crc);
    } catch (Exception e) {
      ErrorManager.println(e);
    }
  }

  /**
   * Copies the raw parsed plist into a DiskHashMap backed by a temp file, keeping only the keys
   * the accessors read. Casts assume Playlists and Playlist Items are ArrayLists and Tracks is a
   * Map; any other shape throws, which loadITunes treats as fatal.
   */
  private static Map cleanPlist(Map plist) {
    File f = null;
    try {
      f = FileManager.createTempFile(-1, null, "itunes", "tmp", false);
    } catch (IOException e) {
    }
    // Create a clean dictionary with the important data only
    Map newPlist = new DiskHashMap(f);
    // Application Version and Music Folder
    if (plist.containsKey(APPLICATIONVERSION)) {
      newPlist.put(APPLICATIONVERSION, plist.get(APPLICATIONVERSION));
    }
    if (plist.containsKey(MUSICFOLDER)) {
      newPlist.put(MUSICFOLDER, plist.get(MUSICFOLDER));
    }
    // All Playlists - mostly for first level items
    Object p = plist.get(PLAYLISTS);
    // Playlists arrive as an array and are re-keyed by their array index as a string; for example,
    // the entry at position 2 becomes key "2". Entries that are skipped leave gaps, so the keys
    // need not be consecutive.
    if (p != null) {
      Map newLists = CollectionFactory.getHashMap();
      ArrayList lists = (ArrayList) p;
      for (int i = 0; i < lists.size(); i++) {
        Object v = lists.get(i);
        if (v instanceof Map) {
          Map newList = CollectionFactory.getHashMap();
          Map list = (Map) v;
          // Playlists without a Playlist ID are skipped
          Object id = list.get(PLAYLISTID);
          if (id != null) {
            // Playlist ID
            newList.put(PLAYLISTID, id);
            // Playlist Name
            if (list.get(NAME) != null) {
              newList.put(NAME, list.get(NAME));
            }
            // Playlist track IDs
            if (list.get(PLAYLISTITEMS) != null) {
              // Each item dictionary is reduced to its Track ID as a string; getPlayListTracks
              // relies on this when it copies the list into a String array.
              ArrayList newItems = new ArrayList();
              ArrayList items = (ArrayList) list.get(PLAYLISTITEMS);
              Iterator itemIter = items.iterator();
              while (itemIter.hasNext()) {
                Map item = (Map) itemIter.next();
                if (item.get(TRACKID) != null) {
                  newItems.add(item.get(TRACKID).toString());
                }
              }
              newList.put(PLAYLISTITEMS, newItems);
            }
            // Playlist type
            if (list.get("Master") != null) {
              newList.put(PLAYLISTTYPE, TYPE_LIBRARY);
            } else if (list.get("Smart Info") != null) {
              newList.put(PLAYLISTTYPE, TYPE_SMARTPLAYLIST);
            } else if (list.get("Podcasts") != null) {
              newList.put(PLAYLISTTYPE, TYPE_PODCAST);
            } else if (list.get("Purchased Music") != null) {
              newList.put(PLAYLISTTYPE, TYPE_PURCHASED);
            } else if (list.get("Videos") != null || list.get("Movies") != null || list.get("TV Shows") != null) {
              newList.put(PLAYLISTTYPE, TYPE_VIDEO);
            } else {
              newList.put(PLAYLISTTYPE, TYPE_PLAYLIST);
            }
            // Special cases - movie- and TV show-folders, and Genius as Party Shuffle
            String name = (String) list.get(NAME);
            if (name != null) {
              if (name.equals(NAME_MOVIES) || name.equals(NAME_TVSHOWS)) {
                newList.put(PLAYLISTTYPE, TYPE_VIDEO);
              }
              if (name.equals(NAME_GENIUS)) {
                newList.put(PLAYLISTTYPE, TYPE_PARTYSHUFFLE);
              }
            }
            // Add to newLists
            newLists.put(Integer.toString(i), newList);
          }
        }
      }
      newPlist.put(PLAYLISTS, newLists);
    }
    // All tracks
    Object tracksValue = plist.get(TRACKS);
    // Tracks keep their original dictionary keys and only the six fields below; a missing field
    // simply leaves that key out, and non-dictionary values are dropped. Unlike playlist items,
    // Track ID is copied as parsed, not converted to a string.
    if (tracksValue != null) {
      Map newTracks = CollectionFactory.getHashMap();
      Map tracks = (Map) tracksValue;
      Set set = tracks.keySet();
      Iterator iter = set.iterator();
      while (iter.hasNext()) {
        Object k = iter.next();
        Object v = tracks.get(k);
        if (v instanceof Map) {
          Map newTrack = CollectionFactory.getHashMap();
          Map track = (Map) v;
          // Track ID
          if (track.get(TRACKID) != null) {
            newTrack.put(TRACKID, track.get(TRACKID));
          }
          // Track name
          if (track.get(NAME) != null) {
            newTrack.put(NAME, track.get(NAME));
          }
          // Track artist
          if (track.get(ARTIST) != null) {
            newTrack.put(ARTIST, track.get(ARTIST));
          }
          // Track album
          if (track.get(ALBUM) != null) {
            newTrack.put(ALBUM, track.get(ALBUM));
          }
          // Track type
          if (track.get(TRACKTYPE) != null) {
            newTrack.put(TRACKTYPE, track.get(TRACKTYPE));
          }
          // Location
          if (track.get(LOCATION) != null) {
            newTrack.put(LOCATION, track.get(LOCATION));
          }
          // Add to newTracks
          newTracks.put(k, newTrack);
        }
      }
      // Add newTracks to newPlist
      newPlist.put(TRACKS, newTracks);
    }
    // Return the new and clean plist
    return newPlist;
  }

  /**
   * Returns the index keys cleanPlist created, not names or Playlist IDs; pass them to
   * getPlayListName, getPlayListTracks or getPlaylistIcon. The order follows the map's key set.
   */
  public static String[] listPlayLists() {
    initialize();
    if (plist == null) {
      return new String[0];
    }
    // Retrieve main "Playlists"
    Object playlistsValue = plist.get("Playlists");
    if (playlistsValue == null || !(playlistsValue instanceof Map)) {
      return new String[0];
    }
    Vector ret = new Vector();
    Map playlists = (Map) playlistsValue;
    Set set = playlists.keySet();
    Iterator i = set.iterator();
    while (i.hasNext()) {
      ret.add(i.next());
    }
    return (String[]) ret.toArray(new String[ret.size()]);
  }

  /**
   * ID is an index key from listPlayLists; returns null when the library is not loaded, the key is
   * unknown or the playlist had no Name.
   */
  public static String getPlayListName(String ID) {
    initialize();
    if (plist == null) {
      return null;
    }
    // Retrieve main "Playlists"
    Object playlistsValue = plist.get(PLAYLISTS);
    if (playlistsValue == null || !(playlistsValue instanceof Map)) {
      return null;
    }
    Map playlists = (Map) playlistsValue;
    Object list = playlists.get(ID);
    if (list != null) {
      return (String) ((Map) list).get(NAME);
    }
    return null;
  }

  /**
   * Returns the track ID strings stored by cleanPlist, in playlist order; an unknown key or a
   * playlist without items yields an empty array.
   */
  public static String[] getPlayListTracks(String ID) {
    initialize();
    if (plist == null) {
      return new String[0];
    }
    // Retrieve main "Playlists"
    Object playlistsValue = plist.get(PLAYLISTS);
    if (playlistsValue == null || !(playlistsValue instanceof Map)) {
      return new String[0];
    }
    Vector ret = new Vector();
    Map playlists = (Map) playlistsValue;
    Object list = playlists.get(ID);
    if (list != null) {
      ArrayList items = (ArrayList) ((Map) list).get(PLAYLISTITEMS);
      if (items != null) {
        ret.addAll(items);
      }
    }
    return (String[]) ret.toArray(new String[ret.size()]);
  }

  /**
   * Checks plist for null first, then looks up the tracks map in Closet and falls back to plist on
   * a miss. The map is stored in Closet again on every successful lookup. Returns the reduced
   * track dictionary, or null when ID is not a key.
   */
  public static Map getTrack(String ID) {
    initialize();
    if (plist == null) {
      return null;
    }
    // Retrieve main "Tracks"
    Object tracksValue = Closet.get(TRACKS);
    if (tracksValue == null) {
      tracksValue = plist.get(TRACKS);
    }
    if (tracksValue == null || !(tracksValue instanceof Map)) {
      return null;
    }
    Closet.put(TRACKS, tracksValue, 500, true);
    return (Map) ((Map) tracksValue).get(ID);
  }

  /**
   * Prints a message and returns null when the track is unknown; a known track without a Name also
   * yields null.
   */
  public static String getTrackName(String ID) {
    initialize();
    Map track = getTrack(ID);
    if (track == null) {
      System.err.println("Couldnt find track id " + ID);
      return null;
    }
    Object nameValue = track.get(NAME);
    if (nameValue == null) {
      dumpMap(track);
    }
    return (String) track.get(NAME);
  }

  /**
   * Returns the live tracks map from plist rather than a new map, so changes the caller makes are
   * seen by every other accessor.
   */
  public static Map listTracks() {
    initialize();
    if (plist == null) {
      return null;
    }
    // Retrieve main "Tracks"
    Object tracksValue = plist.get(TRACKS);
    if (tracksValue == null || !(tracksValue instanceof Map)) {
      return null;
    }
    return (Map) tracksValue;
  }

  private static void dumpMap(Map map) {
  }

  /**
   * Picks an icon file name from the playlist's stored type, using playlist_icon.png for any type
   * not listed. It loads the icon from resources/itunesicons relative to this class's package.
   * Returns null when the library is not loaded, the key is unknown, or the resource or image is
   * missing.
   */
  public static BufferedImage getPlaylistIcon(String ID) {
    initialize();
    if (plist == null) {
      return null;
    }
    // Retrieve main "Playlists"
    Object playlistsValue = plist.get(PLAYLISTS);
    if (playlistsValue == null || !(playlistsValue instanceof Map)) {
      return null;
    }
    Map playlists = (Map) playlistsValue;
    Object list = playlists.get(ID);
    if (list != null) {
      String type = (String) ((Map) list).get(PLAYLISTTYPE);
      String icon = "playlist_icon.png";
      if (type.equals(TYPE_LIBRARY)) {
        icon = "library_icon.png";
      } else if (type.equals(TYPE_MUSICSTORE)) {
        icon = "musicstore_icon.png";
      } else if (type.equals(TYPE_PARTYSHUFFLE)) {
        icon = "partyshuffle_icon.png";
      } else if (type.equals(TYPE_PLAYLIST)) {
        icon = "playlist_icon.png";
      } else if (type.equals(TYPE_PODCAST)) {
        icon = "podcast_icon.png";
      } else if (type.equals(TYPE_PURCHASED)) {
        icon = "purchased_icon.png";
      } else if (type.equals(TYPE_RADIO)) {
        icon = "radio_icon.png";
      } else if (type.equals(TYPE_SMARTPLAYLIST)) {
        icon = "smartplaylist_icon.png";
      } else if (type.equals(TYPE_VIDEO)) {
        icon = "video_icon.png";
      }
      URL url = ITunesUtilities.class.getResource("resources/itunesicons/" + icon);
      if (url == null) {
        return null;
      }
      BufferedImage image = ImageUtilities.createBufferedImage(url);
      if (image != null) {
        return image;
      }

    }
    return null;
  }
}
