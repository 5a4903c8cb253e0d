/*
 * Locates an iPhoto library under the user's Pictures folder, loads its AlbumData.xml property
 * list once into a trimmed map, and answers album, image, caption, icon and archive-path queries
 * from that map. Every public query calls initialize first, which checks availability and then
 * runs loadIPhoto directly or as a queued job. loadIPhoto reuses a serialized copy saved in
 * roaming preferences when the XML file's CRC matches the saved one; otherwise it parses the XML,
 * trims it with cleanPlist and saves the result. All state lives in static fields shared by every
 * caller, and reset clears the loaded map so the next query loads it again.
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
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.SwingUtilities;

/*
 * The XML file AlbumData.xml in the iPhoto's library folder describes what pictures are in the library and which of them belong to which albums. 
 * It is a property list containing the application version, the archive path, the list of albums
 * (each with its name, type and list of image keys) and the master image list (image key to caption,
 * comment, image path and thumbnail path).
 */

public class IPhotoUtilities {
    /**
     * Folder holding AlbumData.xml, set by the static initializer; it stays null when neither
     * candidate folder contains that file, and getArchivePath falls back to it.
     */
    private static String libraryPath = null;
    static {
        // Check the default library folder
        String path = SystemConfiguration.getUserHomePath() + File.separator + "Pictures" + File.separator + "iPhoto Library";
        checkLibraryPath(path);

        // Check for a .photolibrary bundle if no library folder was found
        if (libraryPath == null) {
            // Only reached when the plain folder had no AlbumData.xml, so a plain folder wins over
            // a bundle with the same base name.
            path = SystemConfiguration.getUserHomePath() + File.separator + "Pictures" + File.separator + "iPhoto Library.photolibrary";
            checkLibraryPath(path);
        }
    }
    
    //data fields found in iPhoto's plist
    public static final String IPHOTONAME = "iPhoto";
    public static final String APPLICATIONVERSION = "Application Version";
    public static final String ARCHIVEPATH = "Archive Path";
    
    /**
     * Top-level key whose value is a list of album maps, each read with the three keys below.
     */
    public static final String ALBUMS = "List of Albums";
        public static final String ALBUMNAME = "AlbumName"; // Example: Last 12 Months
        public static final String ALBUMTYPE = "Album Type";// Smart, Flagged, Regular, Event, Book, Special, 99
        public static final String KEYLIST = "KeyList";     // containing the immediate list of values (uniqueIds) for this album
    
    /**
     * Top-level key whose value maps each image key, the ids listed in an album's KeyList, to a
     * map read with the four keys below.
     */
    public static final String MASTERIMAGELIST = "Master Image List";
        public static final String CAPTION = "Caption";
        public static final String COMMENT = "Comment";
        public static final String IMAGEPATH = "ImagePath";
        public static final String THUMBPATH = "ThumbPath";
        
    /**
     * Trimmed library map built by cleanPlist or restored from disk; null until a load succeeds
     * and again after reset.
     */
    private static Map plist;
    /**
     * AlbumData.xml file, created by the first availability check or load and kept afterwards,
     * even across reset.
     */
    private static BetterFile playlistXML;
    /**
     * Set once loadIPhoto gets past its file check, whether or not the load succeeded, so a failed
     * parse is not retried until reset.
     */
    private static boolean inited;
    
    /** if there was a file found that could not be loaded */
    static boolean fatalError;
    
    /**
     * Records path as the library folder only when an AlbumData.xml exists inside it; otherwise
     * libraryPath keeps its previous value.
     */
    private static void checkLibraryPath(String path) {
        String xmlPath = path + File.separator + "AlbumData.xml";
        File libPath = new BetterFile(xmlPath);
        if (libPath.exists()) {
            libraryPath = path;
        }
    }
    
    /**
     * Checks on every call whether the XML file exists and is readable, so a library removed after
     * startup turns this false; it is always false on Windows and after a load failure, whatever
     * the file's state.
     */
    public static boolean isIPhotoAvailable() {
        if (OSTricks.usingWindows)
            return false;
        
        if (fatalError)
            return false;
        
        // The call that first creates the file object touches the disk; in debug mode doing this
        // on the event dispatch thread prints a warning and a stack trace.
        if (Debugger.isDebugging() && playlistXML == null && SwingUtilities.isEventDispatchThread()) {
            System.err.println("IPhotoUtilities.isIPhotoAvailable is being called for the first time from the event dispatch thread. This can cause a slight pause when checking for the existence of a file and should be avoided.");
            Thread.dumpStack();
        }
        
        String xmlPath = libraryPath + File.separator + "AlbumData.xml";
        if (playlistXML == null) {
            playlistXML = new BetterFile(xmlPath);
        }

        return (playlistXML.exists() && playlistXML.canRead());
    }
    
    public static void initialize() {
        initialize(false);
    }
    
    /**
     * With lazy true the load is queued on JobManager.initializer and this returns at once, so
     * queries made before the job runs find inited false and load synchronously themselves; the
     * lock and second inited check in loadIPhoto keep this to one load.
     */
    public static void initialize(boolean lazy) {
        if (inited)
            // don't load another one
            return;
        
        // Returns without setting inited, so each later call checks the file again and can load
        // once the library appears.
        if (!isIPhotoAvailable()) {
            return;
        }
        
        Runnable loadIPhotoRunnable = new Runnable() {
            public void run() {
                loadIPhoto();
            }
        };
        
        if (lazy)
            JobManager.initializer.addJob(loadIPhotoRunnable);
        else
            loadIPhotoRunnable.run();
    }
    
    /**
     * Leaves playlistXML and fatalError unchanged, so after a failed load isIPhotoAvailable still
     * returns false and initialize will not reload.
     */
    public static void reset() {
        inited = false;
        plist = null;
    }
    
    /**
     * The lock plus the inited recheck let concurrent or queued callers load at most once; the CRC
     * of the XML file decides whether the saved serialized map can be reused.
     */
    private static synchronized void loadIPhoto() {
        long start = System.currentTimeMillis();
        if (inited)
            // don't load another one
            return;
        
        String xmlPath = libraryPath + File.separator + "AlbumData.xml";
        if (playlistXML == null) {
            playlistXML = new BetterFile(xmlPath);
        }
        
        // Returning here, before the try block, leaves inited false so a later call can try again.
        if (!playlistXML.exists() || !playlistXML.canRead())
            return;
        
        long crc = MiscIO.getCRC(playlistXML);
        
        FileInputStream fis = null;
        try {
            // A non-null result means the saved copy was made from a file with the same CRC, and
            // the parse below is skipped entirely.
            Map loaded = loadPersistentMap(crc);
            if (loaded != null) {
                plist = loaded;
            } else {
                fis = new FileInputStream(playlistXML);
                XMLParser parser = new IPhotoXMLParser(fis);
                PlistParser listparser = new IPhotoPlistParser();
                // cleanPlist must finish before savePersistentMap, which serializes the static
                // plist field rather than taking the map as an argument.
                plist = cleanPlist(listparser.plistFromData(parser));

                savePersistentMap(crc);
            }
            
            System.out.println("iPhoto loaded: " + (System.currentTimeMillis() - start) + "ms");
            int count = CollectionFactory.countKeys(plist);
            System.out.println("  " + count + " values");
        } catch (Exception e) {
            // Any parse, cast or I/O failure disables the feature: isIPhotoAvailable returns false
            // from now on.
            fatalError = true;
            ErrorManager.println(e);
        } finally {
            // Set in finally so a failed load is not repeated on every query; reset clears this
            // flag but not fatalError.
            inited = true;
            if (fis != null)
                try {
                    fis.close();
                } catch (Exception e) {
                }
        }
    }

    /**
     * Debug entry point that parses an AlbumData.xml at a fixed local path, prints the parser's
     * tags and then each top-level entry of the trimmed map, without the library lookup, CRC check
     * or disk cache.
     */
    public static void main(String[] args) throws Exception {
        playlistXML = new BetterFile("c:\\Users\\sampleuser\\Downloads\\AlbumData1.xml");
        FileInputStream fis = new FileInputStream(playlistXML);
        XMLParser parser = new IPhotoXMLParser(fis);
        System.out.println(parser.getTags().toString());
        PlistParser listparser = new IPhotoPlistParser();
        plist = cleanPlist(listparser.plistFromData(parser));

        Iterator iter = plist.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry e = (Map.Entry)iter.next();
            System.out.println(e.getKey() + " - " + e.getValue());
        }
        
        fis.close();
    }

    /**
     * Roaming-preference keys for the serialized map file and for the CRC of the XML it was built
     * from.
     */
    private static String DISKMAP_KEY = "iphoto.diskmap";
    private static String DISKMAP_CRC_KEY = "iphoto.diskmap.crc";
    /**
     * Returns the saved map only when roaming preferences exist, the saved CRC equals crc and is
     * not the default -1, and the file is readable; a saved CRC of 12345 against a current CRC of
     * 12346 returns null and forces a fresh parse.
     */
    private static Map loadPersistentMap(long crc) {
        if (PreferenceManager.roaming != null) {
            long savedCRC = PreferenceManager.roaming.getLong(DISKMAP_CRC_KEY, -1);
            if (savedCRC != crc)
                return null;
            
            File savedFile = PreferenceManager.roaming.getFile(DISKMAP_KEY, null);
            if (savedCRC > -1 && savedFile != null && savedFile.canRead()) {
                try {
                    long start = System.currentTimeMillis();
                    ObjectInputStream in=new ObjectInputStream(new FileInputStream(savedFile));
                    // The saved object must be a DiskHashMap; any other type throws
                    // ClassCastException, which is caught below and yields null.
                    DiskHashMap oldDict = (DiskHashMap)in.readObject();
                    in.close();

                    Set keys = oldDict.keySet();
                    Iterator i = keys.iterator();
                    // Calls get on every key inside the try, so any exception those reads throw is
                    // caught here and leads to a fresh parse instead of surfacing in a later
                    // query.
                    while (i.hasNext()) {
                        Object key = i.next();
                        oldDict.get(key);
                    }
                    
                    System.out.println("Loaded iPhoto from " + savedFile + " "+ oldDict.size() +": " + (System.currentTimeMillis() - start));
                    return oldDict;
                } catch (Exception e) {
                    ErrorManager.println(e);
                    //resort to the old way
                }
            }
        }
        return null;
    }
    
    /**
     * Serializes the current plist to a new temp file, then records that file and afterwards crc
     * in roaming preferences; any failure is only logged and the caller still keeps the parsed
     * map.
     */
    private static void savePersistentMap(long crc) {
        if (PreferenceManager.roaming != null) {
            try {
                File f = FileManager.createTempFile(-1, null, "iphoto", "tmp", false);
                ObjectOutput out=new ObjectOutputStream(new FileOutputStream(f));
                out.writeObject(plist);
                out.close();

                PreferenceManager.roaming.setFile(DISKMAP_KEY, f);
                PreferenceManager.roaming.setLong(DISKMAP_CRC_KEY, crc);
            } catch (Exception e) {
                ErrorManager.println(e);
            }
        }
    }
    
    /**
     * Returns album names in library order, duplicates included; an album without a name is listed
     * as "Untitled", and an empty array comes back when nothing is loaded or the album list is
     * missing.
     */
    public static String[] listAlbums() {
        initialize();
        if (plist == null)
            return new String[0];
        
        Object albumList = plist.get(ALBUMS);
        if (albumList != null && albumList instanceof ArrayList) {
            Vector ret = new Vector();
            ArrayList albums = (ArrayList)albumList;
            
            Iterator i = albums.iterator();
            while (i.hasNext()) {
                Object v = i.next();
                if (v instanceof Map) {
                    Map album = (Map)v;
                    String name = "Untitled";
                    if (album.get(ALBUMNAME) != null)
                        name = (String)album.get(ALBUMNAME);
                    ret.add(name);
                }
            }
            return (String[])ret.toArray(new String[ret.size()]);
        }
        return new String[0];
    }
    
    public static String[] listFiles(String albumName) {
        initialize();
        if (plist == null)
            return new String[0];
        
        Object albumList = plist.get(ALBUMS);
        if (albumList != null && albumList instanceof ArrayList) {
            Vector ret = new Vector();
            ArrayList albums = (ArrayList)albumList;
            
            Iterator i = albums.iterator();
            while (i.hasNext()) {
                Object v = i.next();
                if (v instanceof Map) {
                    Map album = (Map)v;
                    // Matches ignoring case and does not stop at the first hit, so ids from every
                    // album with that name are appended in order; albumName must not be null, and
                    // unnamed albums never match.
                    if (!albumName.equalsIgnoreCase((String)album.get(ALBUMNAME)))
                        continue;
                    
                    if (album.get(KEYLIST) != null) {
                        ArrayList keys = (ArrayList)album.get(KEYLIST);
                        Iterator iter = keys.iterator();
                        while (iter.hasNext()) {
                            // Ids must be strings; a key list holding other objects throws
                            // ClassCastException to the caller.
                            String k = (String)iter.next();
                            ret.add(k);
                        }
                    }
                }
            }
            return (String[])ret.toArray(new String[ret.size()]);
        }
        return new String[0];
    }
    
    
    /** @return Map<String uniqueId, Map info> */
    public static Map listAllFiles() {
        // Copies the master image list into a new map whose values are the same image maps; it
        // returns an empty map when nothing is loaded but null when the loaded map lacks a master
        // image list.
        initialize();
        if (plist == null)
            return CollectionFactory.getHashMap();
        
        Object imageList = plist.get(MASTERIMAGELIST);
        if (imageList == null || !(imageList instanceof Map))
            return null;
        
        Map images = (Map)imageList;
        Map ret = CollectionFactory.getHashMap();
        Set keys = images.keySet();
        Iterator i = keys.iterator();
        while (i.hasNext()) {
            Object key = i.next();
            Map image = (Map)images.get(key);
            // Keys whose image map is null are left out of the copy.
            if (image != null) {
                ret.put(key, image);
            }
        }
        return ret;
    }
    
    /**
     * Returns the image's caption, which is null when it has none, but returns id itself when no
     * image has that id, where getPhoto returns null instead.
     */
    public static String getCaption(String id) {
        initialize();
        if (plist == null)
            return null;
        // Looks in Closet first and falls back to plist, then stores the list back in Closet on
        // each successful lookup.
        Object imageList = Closet.get(MASTERIMAGELIST);
        if (imageList == null)
            imageList = plist.get(MASTERIMAGELIST);
        
        if (imageList == null || !(imageList instanceof Map))
            return null;
        
        Closet.put(MASTERIMAGELIST, imageList, 500, true);
        Map images = (Map)imageList;
        if (images.get(id) != null) {
            Map image = (Map)images.get(id);
            return (String)image.get(CAPTION);
        }
        return id;
    }

    /**
     * Returns the stored info map for id, holding at most Caption, Comment, ImagePath and
     * ThumbPath, or null when nothing is loaded or the id is unknown.
     */
    public static Map getPhoto(String id) {
        initialize();
        if (plist == null)
            return null;
        Object imageList = Closet.get(MASTERIMAGELIST);
        if (imageList == null)
            imageList = plist.get(MASTERIMAGELIST);
        
        if (imageList == null || !(imageList instanceof Map))
            return null;
        
        Closet.put(MASTERIMAGELIST, imageList, 500, true);
        Map images = (Map)imageList;
        if (images.get(id) != null) {
            return (Map)images.get(id);
        }
        return null;
    }
    
    /**
     * Builds a smaller map backed by a DiskHashMap on a temp file, keeping only the application
     * version, archive path, each album's name, type and key list, and each image's caption,
     * comment, image path and thumbnail path.
     */
    private static Map cleanPlist(Map plist) {
        // If the temp file cannot be created the exception is swallowed and DiskHashMap receives
        // null.
        File tempFile = null;
        try {
            tempFile = FileManager.createTempFile(-1, null, "iphoto", "tmp", false);
        } catch (IOException e) {
        }
        Map newPlist = new DiskHashMap(tempFile);
        
        if (plist.containsKey(APPLICATIONVERSION))
            newPlist.put(APPLICATIONVERSION, plist.get(APPLICATIONVERSION));
        if (plist.containsKey(ARCHIVEPATH))
            newPlist.put(ARCHIVEPATH, plist.get(ARCHIVEPATH));
        
        Object albumList = plist.get(ALBUMS);
        if (albumList != null) {
            ArrayList newAlbums = new ArrayList();
            // The album list must be an ArrayList; another type throws ClassCastException, which
            // loadIPhoto catches and records as a fatal error.
            ArrayList albums = (ArrayList)albumList;
            
            Iterator i = albums.iterator();
            while (i.hasNext()) {
                Object v = i.next();
                if (v instanceof Map) {
                    Map newAlbum = CollectionFactory.getHashMap();
                    Map album = (Map)v;
                    if (album.get(ALBUMNAME) != null)                                               // Main - Name
                        newAlbum.put(ALBUMNAME, album.get(ALBUMNAME));
                    // An album carrying a Master key gets type "Master", but a real Album Type on
                    // the next check overwrites it, so the mark only survives when no type is
                    // given.
                    if (album.get("Master") != null)                                                // master album
                        newAlbum.put(ALBUMTYPE, "Master");
                    if (album.get(ALBUMTYPE) != null)                                               // Main - Smart, Flagged, Regular, Event, Book, Special, 99
                        newAlbum.put(ALBUMTYPE, album.get(ALBUMTYPE));
                    if (album.get(KEYLIST) != null)
                        newAlbum.put(KEYLIST, album.get(KEYLIST));
                    
                    newAlbums.add(newAlbum);
                }
            }
            newPlist.put(ALBUMS, newAlbums);
        }
        
        Object ilist = plist.get(MASTERIMAGELIST);
        if (ilist != null) {
            Map newImages = CollectionFactory.getHashMap();
            // The master list and each image entry must be Hashtables; any other type throws
            // ClassCastException, which loadIPhoto records as a fatal error.
            Hashtable images = (Hashtable)ilist;
            Set imageKeys = images.keySet();
            Iterator iter = imageKeys.iterator();
            while (iter.hasNext()) {
                Object key = iter.next();
                Map newImage = CollectionFactory.getHashMap();
                Hashtable image = (Hashtable)images.get(key);
                if (image.get(CAPTION) != null)     // title
                    newImage.put(CAPTION, image.get(CAPTION));
                if (image.get(COMMENT) != null)
                    newImage.put(COMMENT, image.get(COMMENT));
                if (image.get(IMAGEPATH) != null)   // path of the original image
                    newImage.put(IMAGEPATH, image.get(IMAGEPATH));
                if (image.get(THUMBPATH) != null)   // path of the thumbnail
                    newImage.put(THUMBPATH, image.get(THUMBPATH));
                // Every image key is kept, even when none of the four fields was present, in which
                // case its copy is an empty map.
                newImages.put(key, newImage);
            }
            newPlist.put(MASTERIMAGELIST, newImages);
        }
        
        return newPlist;
    }

    /**
     * Takes the first album with this name, ignoring case, whose icon loads, choosing the icon
     * from its type; returns null when nothing is loaded or no such album yields an icon, and at
     * once when an icon resource is missing.
     */
    public static BufferedImage getAlbumIcon(String albumName) {
        initialize();
        if (plist == null)
            return null;
        String version = (String)plist.get(APPLICATIONVERSION);
        
        Object albumList = plist.get(ALBUMS);
        if (albumList != null && albumList instanceof ArrayList) {
            ArrayList albums = (ArrayList)albumList;
            
            Iterator i = albums.iterator();
            // loop as the library may contain multiple albums by the same name
            while (i.hasNext()) {
                Object v = i.next();
                if (v instanceof Map) {
                    Map album = (Map)v;
                    String name = (String)album.get(ALBUMNAME);
                    if (albumName.equalsIgnoreCase(name)) {
                        String type = (String)album.get(ALBUMTYPE);
                        String icon = "sl-icon_album.png";
                        // A missing type or type "99" gets the library icon, while types not
                        // listed below keep the plain album icon, so "Event" gives
                        // sl-icon_roll.png but "Master" keeps sl-icon_album.png.
                        if (type == null || type.equals("99"))
                            icon = "sl-icon_library.png";
                        else {
                            if (type.equals("Special Roll") || type.equals("Event"))
                                icon = "sl-icon_roll.png";
                            else if (type.equals("Special Month"))
                                icon = "sl-icon_cal.png";
                            else if (type.equals("Smart"))
                                icon = "sl-icon_smartAlbum.png";
                            else if (type.equals("Regular")) {
                                // This compares the stored name case-sensitively, unlike the
                                // case-insensitive album match above.
                                if (name.equals("Last Import"))
                                    icon = "sl-icon_smartAlbum.png";
                                else
                                    icon = "sl-icon_album.png";
                            } else if (type.equals("Book"))
                                icon = "sl-icon_book.png";
                            else if (type.equals("Slideshow"))
                                icon = "sl-icon_slideshow.png";
                            else if (type.equals("Flagged"))
                                icon = "sl-icon_smartAlbum.png";
                        }
                        // Resolved relative to this class's package, so the icons must sit under
                        // com/t4l/io/resources/iphotoicons on the classpath.
                        URL url = IPhotoUtilities.class.getResource("resources/iphotoicons/" + icon);
                        if (url == null)
                            return null;
                        BufferedImage image = ImageUtilities.createBufferedImage(url);
                        // When the image cannot be created the loop moves on to the next album of
                        // the same name.
                        if (image != null)
                            return image;
                    }
                }
            }
            System.err.println("IPhotoUtils (Version "+ version +"): Couldn't find default icon for " + albumName);
            return null;
        }
        return null;
    }
    
    /**
     * Returns the archive path stored in the library map, falling back to libraryPath when it is
     * missing or is the text "null" or "(null)" in any case, and also when nothing could be
     * loaded.
     */
    public static String getArchivePath() {
        initialize();
        String path = null;
        if (plist != null)
            path = (String)plist.get(ARCHIVEPATH);
        if (path == null || path.equalsIgnoreCase("null") || path.equalsIgnoreCase("(null)"))
            return libraryPath;
        return path;
    }
    
    
}
