/*
 * Manages macOS security-scoped bookmarks through a native library. A file path becomes bookmark
 * bytes, the bytes travel as an Arrays.toString-style string, and later they are parsed back and
 * resolved to a path. A static set holds each bookmark that access() has resolved, so later
 * lookups by path or by byte content reuse that entry instead of calling native code again.
 * getBookmarkString and resolveBookmarkString do this only while the sandbox is active and
 * otherwise pass the string through unchanged. Entries leave the set through the release methods,
 * each of which also calls the native release.
 */
package com.t4l.mac.jni;

import com.t4l.OSTricks;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.io.Sandbox;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

public class SecurityScopedBookmark implements Serializable {

    private static final long serialVersionUID = 1l;

    /**
     * Raw bookmark bytes. They stay null when the library is missing, when the path did not exist,
     * or when the parsed string held fewer than two numbers.
     */
    private byte[] bookmark;
    /**
     * Set from the resource name, or from the resolved path in access(). A bookmark built from a
     * byte string keeps this null until access() succeeds.
     */
    private String filePath;
    /**
     * Cleared only by the static block when loading fails. Both constructors then return early,
     * leaving both fields null.
     */
    private static transient boolean libraryAvailable = true;
    /**
     * Static and unsynchronized, so every caller shares one set; lookups in it scan linearly and
     * match on filePath or on the contents of the bytes, not on equals.
     */
    private static transient HashSet<SecurityScopedBookmark> allOpenBookmarks = new HashSet<SecurityScopedBookmark>();

    static {
        // The load is only attempted on a Mac; on other platforms the flag stays true.
        if (OSTricks.usingMac) {
            try {
                // Throwable is caught because a missing or unloadable library raises
                // UnsatisfiedLinkError, which is an Error rather than an Exception.
                System.loadLibrary("SecurityScopedBookmark");
            } catch (Throwable t) {
                libraryAvailable = false;
                report(t);
            }
        }
    }

    /**
     * Reached through getBookmark. It asks native code for the bytes but does not add the instance
     * to allOpenBookmarks. Only access() adds entries.
     */
    private SecurityScopedBookmark(String resourceName) {
        if (!libraryAvailable) {
            report("libSecurityScopedBookmark not available, could not create bookmark");
            return;
        }

        // A null or nonexistent path is only reported, so both fields stay null and the log line
        // below prints null.
        if (resourceName == null || !new File(resourceName).exists()) {
            report("Cannot create bookmark, given resource doesn't exist: \n" + resourceName);
        } else {
            bookmark = createBookmark(resourceName);
            filePath = resourceName;
        }

        if (Debugger.Mask.LOG_SSB.isActive()) {
            System.out.println("SSB: created bookmark by resource name: " + filePath + ", " + hashCode());
        }
    }

    /**
     * Does not resolve bookmark, call access() to do that
     *
     * @param byteArrayString - must be formatted like "[a, b, c, d, ...]"
     */
    public SecurityScopedBookmark(String byteArrayString, boolean dummy) {
        if (!libraryAvailable) {
            report("libSecurityScopedBookmark not available, could not create bookmark");
            return;
        }

        // convert the string to a byte array
        if (byteArrayString != null) {
            // Reverses getSSBookmark. For example, "[1, -2, 3]" loses its brackets to give "1, -2,
            // 3", which splits into three tokens and becomes {1, -2, 3}. A one-element or empty
            // string yields a single token, so bookmark stays null. A token that is not a number
            // in -128..127 makes Byte.parseByte throw NumberFormatException out of the
            // constructor.
            byteArrayString = byteArrayString.replace("[", "");
            byteArrayString = byteArrayString.replace("]", "");
            String[] byteStrings = byteArrayString.split(", ");
            if (byteStrings.length > 1) {
                bookmark = new byte[byteStrings.length];
                for (int i = 0; i < byteStrings.length; i++) {
                    bookmark[i] = Byte.parseByte(byteStrings[i]);
                }
            }
        }

        if (Debugger.Mask.LOG_SSB.isActive()) {
            System.out.println("SSB: created bookmark by byte string: " + filePath + ", " + hashCode());
        }
    }

    // call .access() to resolve the bookmark into a filePath
    public static SecurityScopedBookmark getBookmark(String filePath) {
        if (Debugger.Mask.LOG_SSB.isActive()) {
            System.out.println("SSB: in getBookmark for: " + filePath);
        }

        // return the open bookmark object if available
        Iterator<SecurityScopedBookmark> openBookmarkIterator = allOpenBookmarks.iterator();
        while (openBookmarkIterator.hasNext()) {
            SecurityScopedBookmark ssb = openBookmarkIterator.next();
            if (filePath.equals(ssb.filePath)) {
                return ssb;
            }
        }

        return new SecurityScopedBookmark(filePath);
    }

    public static String getBookmarkString(String filePath) {
        String bookmarkString = filePath;
        // Outside the sandbox, or when no bytes could be created, the plain path is returned.
        // Otherwise the result is the "[a, b, ...]" form that resolveBookmarkString accepts.
        if (Sandbox.isActive()) {
            SecurityScopedBookmark bookmark = getBookmark(bookmarkString);
            if (bookmark.bookmark != null) {
                bookmarkString = bookmark.getSSBookmark();
            }
        }
        return bookmarkString;
    }

    public static String resolveBookmarkString(String bookmarkString) {
        // An open bookmark with the same byte content returns its cached path with no native call.
        // Otherwise a fresh instance is parsed and resolved, and it registers itself in access().
        // A null from access() is passed back to the caller.
        if (bookmarkString != null && Sandbox.isActive()) {
            SecurityScopedBookmark bookmark = getOpenBookmarkForByteArrayString(bookmarkString);
            if (bookmark != null) {
                bookmarkString = bookmark.filePath;

                if (Debugger.Mask.LOG_SSB.isActive()) {
                    System.out.println("SSB: bookmark already resolved: " + bookmarkString);
                }
            } else {
                bookmark = new SecurityScopedBookmark(bookmarkString, true);
                bookmarkString = bookmark.access();
                if (Debugger.Mask.LOG_SSB.isActive()) {
                    System.out.println("SSB: accessed bookmark: " + bookmarkString);
                }

                if (bookmarkString == null) {
                    System.err.println("SSB couldn't be resolved!");
                }
            }
        }
        return bookmarkString;

    }

    public String access() {
        String fullFileName = null;
        // With no bytes there is nothing to resolve, so the method returns null.
        if (bookmark != null) {
            if (Debugger.Mask.LOG_SSB.isActive()) {
                System.out.println("SSB: in access for: " + this.hashCode());

                Iterator<SecurityScopedBookmark> openBookmarkIterator = allOpenBookmarks.iterator();
                while (openBookmarkIterator.hasNext()) {
                    SecurityScopedBookmark ssb = openBookmarkIterator.next();
                    System.out.println("SSB: open bookmark: " + ssb.filePath + ", " + getHash(ssb.bookmark) + ", " + ssb.hashCode());
                }

            }

            // find any existing bookmarks that match
            SecurityScopedBookmark existingSSB = null;
            // Matches by content, because each parse of the same string produces a new array.
            Iterator<SecurityScopedBookmark> openBookmarkIterator = allOpenBookmarks.iterator();

            while (openBookmarkIterator.hasNext() && existingSSB == null) {
                SecurityScopedBookmark ssb = openBookmarkIterator.next();
                // match on bookmark contents
                if (Arrays.equals(ssb.bookmark, this.bookmark)) {
                    existingSSB = ssb;
                }
            }

            try {
                // resolve a bookmark that hasn't been resolved
                if (existingSSB == null) {
                    // The entry is added before the native call. If that call throws, the catch
                    // removes it again, so a failed resolution leaves no entry behind.
                    allOpenBookmarks.add(this);
                    fullFileName = accessBookmark(bookmark);
                    if (Debugger.Mask.LOG_SSB.isActive()) {
                        // this is a new bookmark
                        System.out.println("SSB: resolved and added bookmark: " + fullFileName + ", " + this.hashCode() + ", open bookmarks:");

                        Iterator<SecurityScopedBookmark> openBookmarkIterator2 = allOpenBookmarks.iterator();
                        while (openBookmarkIterator2.hasNext()) {
                            SecurityScopedBookmark ssb = openBookmarkIterator2.next();
                            System.out.println(" " + ssb.filePath + ", " + getHash(ssb.bookmark) + ", " + ssb.hashCode());
                        }
                    }
                    // Caching the path lets getBookmark and releaseBookmarkForFile find this entry
                    // by path later.
                    filePath = fullFileName;
                } // cache the full path
                else {
                    // This instance copies the path but is not added to the set, so native access
                    // runs once for each distinct byte content.
                    fullFileName = existingSSB.filePath;
                    if (Debugger.Mask.LOG_SSB.isActive()) {
                        System.out.println("SSB: already accessed this bookmark: " + existingSSB.filePath + ", " + this.hashCode());
                    }
                    filePath = existingSSB.filePath;
                }
            } catch (Throwable t) {
                // Only an entry added by this call is removed. A reused entry stays open.
                if (existingSSB == null) {
                    allOpenBookmarks.remove(this);
                }
                report(t);
            }
        }
        return fullFileName;
    }

    public void release() {
        releaseBookmark(bookmark);
        // hashCode depends on the bytes whenever they are present, and the bytes do not change
        // after construction. The hash therefore matches the one used when access() added the
        // entry.
        allOpenBookmarks.remove(this);
    }

    public String toString() {
        // The path followed by the byte hash, or the path alone when there are no bytes.
        return filePath + " " + (bookmark != null ? getHash(bookmark) : "");
    }

    public String getSSBookmark() {
        // Produces "[a, b, c]" with ", " separators, the exact format both parsers split on. A
        // null array gives "null".
        return Arrays.toString(bookmark);
    }

    // private native
    private native byte[] createBookmark(String resourceName);

    private native String accessBookmark(byte[] bookmark);

    private native void releaseBookmark(byte[] bookmark);

    /**
     * Throwables go to ErrorManager.println through reflection. If the lookup or the call fails,
     * the stack trace goes to System.err instead. Any other object is printed to System.err.
     */
    private static void report(Object obj) {

        if (obj instanceof Throwable) {

            Class errorManagerClass;
            try {
                errorManagerClass = Class.forName("com.t4l.error.ErrorManager");

                Method method = errorManagerClass.getDeclaredMethod("println", new Class[]{Throwable.class});
                method.invoke(null, obj);

            } catch (Throwable ex) {
                System.err.println("ErrorManager class not found, reporting to System.err");
                ((Throwable) obj).printStackTrace();
            }
        } else {
            System.err.println(obj);
        }
    }

    public boolean equals(Object obj) {
        if (obj instanceof SecurityScopedBookmark) {
            if (obj == this) {
                return true;
            }

            SecurityScopedBookmark other = (SecurityScopedBookmark) obj;

            // The same instance returns true early. Otherwise both fields are compared with
            // Objects.equals.
            return (Objects.equals(filePath, other.filePath) && Objects.equals(bookmark, other.bookmark));
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses the byte hash when bytes exist, else the path's hash, else 0.
        int hash = 0;
        if (bookmark != null) {
            hash = getHash(bookmark);
        } else if (filePath != null) {
            hash = filePath.hashCode();
        }
        return hash;
    }

    /**
     * A position-weighted sum. For example, {3, 5, 2} gives 0*3 + 1*5 + 2*2 = 9. Index 0 never
     * contributes.
     */
    private static int getHash(byte[] byteArray) {
        int hash = 0;
        for (int i = 0; i < byteArray.length; i++) {
            hash += (i * byteArray[i]);
        }
        return hash;
    }

    public static void releaseAll() {
        // Iterator.remove lets entries be dropped while iterating without a
        // ConcurrentModificationException.
        Iterator<SecurityScopedBookmark> iterator = allOpenBookmarks.iterator();
        while (iterator.hasNext()) {
            SecurityScopedBookmark bookmark = iterator.next();
            if (Debugger.Mask.LOG_SSB.isActive()) {
                System.out.println("SSB: releasing bookmark for: " + bookmark.toString());
            }
            bookmark.releaseBookmark(bookmark.bookmark);
            iterator.remove();
        }
    }

    public static void releaseBookmarkForFile(String filePath) {
        if (filePath == null) {
            return;
        }

        // The loop continues after a match, so every open entry with this path is released, not
        // just the first.
        Iterator<SecurityScopedBookmark> iterator = allOpenBookmarks.iterator();
        while (iterator.hasNext()) {
            SecurityScopedBookmark bookmark = iterator.next();
            if (filePath.equals(bookmark.filePath)) {
                if (Debugger.Mask.LOG_SSB.isActive()) {
                    System.out.println("SSB: releasing bookmark for file: " + filePath);
                }
                bookmark.releaseBookmark(bookmark.bookmark);
                iterator.remove();
            }
        }
    }

    public static void releaseBookmarkForByteArrayString(String byteArrayString) {
        // Finds the entry by byte content, then release() calls native release and removes it from
        // the set.
        SecurityScopedBookmark ssb = getOpenBookmarkForByteArrayString(byteArrayString);
        if (ssb != null) {
            if (Debugger.Mask.LOG_SSB.isActive()) {
                System.out.println("SSB: releasing bookmark for byte array: " + ssb.hashCode());
            }
            ssb.release();
        }
    }

    private static SecurityScopedBookmark getOpenBookmarkForByteArrayString(String byteArrayString) {
        // Returns null for a null string, for a parse failure (logged only when debugging), and
        // for fewer than two tokens, before scanning the set.
        if(byteArrayString == null) {
            return null;
        }
        byte[] bookmark = null;

        try {
            byteArrayString = byteArrayString.replace("[", "");
            byteArrayString = byteArrayString.replace("]", "");
            String[] byteStrings = byteArrayString.split(", ");
            if (byteStrings.length > 1) {
                bookmark = new byte[byteStrings.length];
                for (int i = 0; i < byteStrings.length; i++) {
                    bookmark[i] = Byte.parseByte(byteStrings[i]);
                }
            }
        } catch (Throwable t) {
            if (Debugger.Mask.LOG_SSB.isActive()) {
                ErrorManager.println(t);
            }
        }

        if (bookmark == null) {
            return null;
        }

        Iterator<SecurityScopedBookmark> iterator = allOpenBookmarks.iterator();
        while (iterator.hasNext()) {
            SecurityScopedBookmark ssb = iterator.next();
            // Compares the bookmark bytes by content; ssb.bookmark is non-null for any entry that
            // access() added.
            if (Arrays.equals(ssb.bookmark, bookmark)) {
                return ssb;
            }
        }
        return null;

    }

}
