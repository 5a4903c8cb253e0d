/*
 * Wraps one file or directory as a resource in a LibraryPanel, resolving a link once at
 * construction so container checks, listings and the displayed object follow the link target.
 * listChildren builds a directory's children from the filtered, sorted disk listing, then any
 * special children, then MediaServer results, either pushing each into a SortedListModel as it is
 * found or collecting them into the returned array. searchChildren walks the tree, from disk or
 * from SearchCache, weighting names and index.properties words against a LibraryQuery. Display
 * names and weights are read lazily from the index.properties beside the file, loaded at most once
 * per object. The cancellable field is set only while searchChildren runs, so the recursive find
 * methods can stop early.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.image.ImageUtilities;
import com.t4l.io.BetterFile;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.swing.FileLabel;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.util.ExternalResourceBundle;
import com.t4l.util.StringSearch;
import com.t4l.util.Strings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

public class FileLibraryObject implements ResourceObject {
    /**
     * Set by the first attempt to load index.properties in formatText or getWeight, so the disk
     * lookup happens at most once even when loading fails and strings stays null.
     */
    boolean stringsLoaded = false;
    BetterFile file; // current file
    BetterFile linkFile; // link file if it is a link, otherwise null
    /**
     * May be null; getParentObject then builds one from the parent directory and caches it here.
     */
    ResourceObject parent;
    String libraryKey;
    /**
     * Localized names and weights keyed by file name; when not passed in, loaded lazily from
     * index.properties in the file's parent directory.
     */
    Strings strings;
    BufferedImage thumbnail;

    protected LibraryPanel library;

    public FileLibraryObject(final LibraryPanel library, final File file,
            final String libraryKey) {
        this(library, file, null, null, libraryKey);
    }

    public FileLibraryObject(final LibraryPanel library, final File file,
            final Strings strings, final String libraryKey) {
        this(library, file, strings, null, libraryKey);
    }

    /**
     * The link is resolved only here, so linkFile reflects the target at construction time;
     * isResourceContainer, listChildren and getObject prefer it over file.
     */
    public FileLibraryObject(final LibraryPanel library, final File file,
            final Strings strings, final ResourceObject parent,
            final String libraryKey) {
        super();
        this.file = BetterFile.getBetterFile(file);
        this.strings = strings;
        this.library = library;
        setParent(parent);
        this.libraryKey = libraryKey;
        if (file != null && MiscIO.isLink(file)) {
            linkFile = BetterFile.getBetterFile(MiscIO.resolveLink(file));
        }
    }

    public void setParent(final ResourceObject parent) {
        this.parent = parent;
    }

    public String getLibraryKey() {
        return libraryKey;
    }

    public LibraryPanel getLibraryPanel() {
        return library;
    }

    /**
     * Only meant for objects built with a null library; once a panel is set, any further call
     * throws.
     */
    public void setLibraryPanel(final LibraryPanel libraryPanel) {
        if (library != null)
            throw new IllegalArgumentException(
                    "libraryPanel is already defined");
        library = libraryPanel;
    }

    /**
     * Two objects are equal only when they share the same LibraryPanel instance and their files
     * are equal or both null; parent, key and strings are ignored.
     */
    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof FileLibraryObject))
            return false;
        final FileLibraryObject that = (FileLibraryObject) o;
        if (library != that.library)
            return false;
        if ((file == null && that.file != null)
                || (file != null && that.file == null))
            return false;
        if ((file == null && that.file == null) || (file.equals(that.file)))
            return true;
        else
            return false;
    }

    /**
     * The link target decides, so a link to a directory counts as a container even though the link
     * itself is not a directory.
     */
    @Override
    public boolean isResourceContainer() {
        if (linkFile != null)
            return linkFile.isDirectory();
        if (file != null)
            return file.isDirectory();
        return false;
    }

    /**
     * When false, listChildren skips the MediaServer step entirely.
     */
    private boolean shouldListServerChildren = true;

    public void setShouldListServerChildren(final boolean shouldListServerChildren) {
        this.shouldListServerChildren = shouldListServerChildren;
    }

    public boolean getShouldListServerChildren() {
        return shouldListServerChildren;
    }

    /**
     * Every child that passes the filter is either added straight into lm through
     * library.addToList or, when lm is null, collected for the returned array. Any cancellation
     * check that fires makes the method return null rather than a partial array. cancellable must
     * be non-null, and file must be non-null when there is no link.
     */
    @Override
    public ResourceObject[] listChildren(final SortedListModel lm,
            final Cancellable cancellable) {
        final Vector children = new Vector();
        // A link is listed through its target, so the children are the target directory's entries.
        File[] list = null;
        if (linkFile != null)
            list = linkFile.listFiles();
        else
            list = file.listFiles();

        // Collects the lowercase names of file and special children already listed; it is handed
        // to MediaServer.listChildren with the other arguments.
        final Vector ignorableNames = new Vector();
        final Vector linkFiles = new Vector();

        if (list != null) {
            // Sorted with NaturalFileComparator before filtering, so children are created and
            // added to lm in that order.
            Arrays.sort(list, new NaturalFileComparator(true));
            for (int i = 0; i < list.length; i++) {
                if (cancellable.isCancelled()) {
                    return null;
                }
                final File f = list[i];
                File checkf = f;
                // The filter tests run on the link target, but the child is still built from f, so
                // its name and its own link resolution come from the link entry.
                if (MiscIO.isLink(f)) {
                    checkf = MiscIO.resolveLink(f);
                }
                final String name = f.getName();
                // A child must resolve to something that is not hidden, not the index icon, not a
                // bundle and readable, and must be either a directory or accepted by the library's
                // supported filename filter; with no library or no filter, only directories pass.
                if (checkf != null && !checkf.isHidden()
                        && !name.equals(FileLabel.INDEX_ICON)
                        && !MiscFile.isBundle(checkf) && checkf.canRead()
                        && (checkf.isDirectory()
                                || (library != null
                                        && (library
                                                .getSupportedFilenameFilter() != null)
                                        && library.getSupportedFilenameFilter()
                                                .accept(checkf.getParentFile(),
                                                        checkf.getName())))) {
                    final ResourceObject libraryObject = new FileLibraryObject(
                            library, f, null, this, null);
                    if (lm == null
                            || cancellable.isCancelled())
                        children.add(libraryObject);
                    else
                    library.addToList(lm, libraryObject,
                                null, cancellable);
                    ignorableNames.add(name.toLowerCase());
                }

                if (cancellable.isCancelled()) {
                    return null;
                }
            }
        }

        if (cancellable.isCancelled()) {
            return null;
        }

        // Special children come after the disk entries and their names are recorded too, whether
        // or not they were pushed into lm.
        for (int i = 0; i < specialChidren.size(); i++) {
            final ResourceObject ro = (ResourceObject) specialChidren.get(i);
            final String name = ro.getName();
            if (lm == null
                    || cancellable.isCancelled())
                children.add(ro);
            else
                library.addToList(lm, ro,
                        null, cancellable);
            ignorableNames.add(name.toLowerCase());
        }

        if (cancellable.isCancelled()) {
            return null;
        }

        // Media Server
        if (getShouldListServerChildren() && library.allowMediaServer()) {
            final ResourceObject[] mlo = MediaServer.listChildren(library, file,
                    this, lm, cancellable, ignorableNames);
            if (mlo != null) {
                for (int i = 0; i < mlo.length; i++)
                    children.add(mlo[i]);
            }
        }

        // Link Files
        for (int i = 0; i < linkFiles.size(); i++) {
            if (cancellable.isCancelled()) {
                return null;
            }
            final File f = (File) linkFiles.get(i);
            File checkf = MiscIO.resolveLink(f);
            if (checkf == null)
                checkf = f;
            if (cancellable.isCancelled()) {
                return null;
            }
            final String name = f.getName();
            if (checkf != null && !checkf.isHidden()
                    && !name.equals(FileLabel.INDEX_ICON)
                    && !MiscFile.isBundle(checkf) && checkf.canRead()
                    && (checkf.isDirectory() || ImageUtilities.accepts(checkf)
                            || library.getSupportedFilenameFilter().accept(
                                    checkf.getParentFile(), checkf.getName())

                    )) {
                final ResourceObject libraryObject = new FileLibraryObject(
                        library, f, null, this, null);
                if (lm == null
                            || cancellable.isCancelled())
                    children.add(libraryObject);
                else
                    library.addToList(lm, libraryObject,
                            null, cancellable);
            }
            if (cancellable.isCancelled()) {
                return null;
            }
        }

        // With a non-null lm, the file and special children went into the model, so this array
        // holds only the MediaServer results.
        return (ResourceObject[]) children
                .toArray(new ResourceObject[children.size()]);
    }

    // special children added through addChildResource
    Vector specialChidren = new Vector();

    /**
     * The child must already report this object as its parent; a child equal to one already held
     * is not added twice.
     */
    public void addChildResource(final ResourceObject child) {
        if (child.getParentObject() != this)
            throw new IllegalArgumentException(
                    "Cannot add a child resource that does not have this object as it's parent.");
        if (!specialChidren.contains(child))
            specialChidren.add(child);
    }

    public void removeChildResource(final ResourceObject child) {
        specialChidren.remove(child);
    }

    /**
     * Returns -1 for a non-container and 0 when the listing fails. It lists file rather than
     * linkFile and counts no special children. Because && binds tighter than ||, the bundle test
     * applies only to the directory case, images accepted by ImageUtilities also count, and
     * readability is not checked.
     */
    @Override
    public int getChildCount() {
        if (!isResourceContainer())
            return -1;
        int children = 0;
        final File[] list = file.listFiles();
        if (list == null)
            return 0;
        for (int i = 0; i < list.length; i++) {
            final File f = list[i];
            final String name = f.getName();
            if (!f.isHidden()
                && !name.equals(FileLabel.INDEX_ICON) &&
                    (f.isDirectory() &&
                    !MiscFile.isBundle(f)
                    || ImageUtilities.accepts(f)
                    || (library.getSupportedFilenameFilter() != null
                            && library.getSupportedFilenameFilter().accept(
                                    f.getParentFile(), f.getName())))) {
                children++;
            }
        }

        return children;
    }

    /**
     * @return the display name of the file
     */
    @Override
    public String getName() {
        if (file == null)
            return "";
        return formatText(file.getName(), file.getAbsolutePath());
    }

    /**
     * @param name
     * @param def
     * @return the text from strings, otherwise the default value
     */
    private String formatText(final String name, final String def) {
        // A failed load is logged and leaves strings null; since stringsLoaded is already true,
        // later calls do not try again.
        if (strings == null && file != null && !stringsLoaded) {
            stringsLoaded = true;
            final File test = new BetterFile(file.getParentFile(),
                    "index.properties");
            if (test.exists() && test.canRead())
                try {
                    strings = Strings.loadStrings(test, null);
                } catch (final Exception e) {
                    System.err.println("Unable to create Strings from " + test
                            + " for file " + file.getAbsolutePath());
                    e.printStackTrace(System.err);
                }
        }
        if (strings != null) {
            final String localized = strings.get(name);
            if (localized != null)
                return localized;
        }
        final String mtest = MiscIO.getLocalizedName(name);
        if (mtest != null)
            return mtest;
        String text = name;
        if (!file.isDirectory())
            MiscIO.getFileNameWithoutSuffix(name);
        // Falls back to def for a null or empty name.
        if (text == null || text.length() <= 0)
            text = def;
        return text;
    }

    /**
     * @return The file associated with this object.
     */
    public File getFile() {
        return file;
    }

    /**
     * Prefers the link target. Directories that are not bundles are wrapped in TrimmedDirectory so
     * that listings omit the index icon files; anything else, including null, is returned as is.
     */
    @Override
    public Object getObject() {
        File file = this.file;
        if (linkFile != null)
            file = linkFile;
        if (file != null && file.isDirectory() && !MiscFile.isBundle(file))
            return new TrimmedDirectory(file);

        return file;
    }

    /**
     * @return The parent object, or null.
     */
    @Override
    public ResourceObject getParentObject() {
        if (parent != null)
            return parent;
        if (file == null) {
            return null;
        }
        parent = new FileLibraryObject(library, file.getParentFile(), null);
        return parent;
    }

    /**
     * @return the resource label used to represent this object visually in the
     *         library.
     */
    @Override
    public ResourceLabel getResourceLabel() {
        // A new label is built on every call.
        return new FileLibraryFileLabel(this);
    }

    /**
     * Its text and tooltip are the object's display name, and its child count defers to the outer
     * object's getChildCount.
     */
    class FileLibraryFileLabel extends LibraryFileLabel {
        private static final long serialVersionUID = 1L;

        public FileLibraryFileLabel(final FileLibraryObject libraryObject)
                throws FileLabel.RestrictedException {
            super(libraryObject, FileLibraryObject.this.library);
            initialize(libraryObject.getFile(), null);
            setText(libraryObject.getName());
            setToolTipText(libraryObject.getName());
        }

        @Override
        public int getChildCount() {
            return FileLibraryObject.this.getChildCount();
        }
    }

    /**
     * The recursive find methods take no Cancellable parameter, so searchChildren stores the
     * caller's here for their checks and clears it afterwards; two searches running at once on one
     * object would share it.
     */
    Cancellable cancellable = null;

    /**
     * Uses SearchCache only when useSearchCache is true and an entry exists for this file's
     * absolute path; otherwise it walks the disk. Each call starts with a fresh list of visited
     * paths.
     */
    @Override
    public ResourceObject[] searchChildren(final LibraryQuery query,
            final SortedListModel lm, final boolean recursive,
            final Cancellable cancellable) {
        final Vector children = new Vector();
        this.cancellable = cancellable;
        if (useSearchCache) {
            final SearchCache.SearchEntry entry = SearchCache
                    .getSearchEntry(getFile().getAbsolutePath());
            if (entry != null) {
                cachedWeightedFileFind(children, getFile().getAbsolutePath(),
                        query, lm, recursive, new Vector());
                this.cancellable = null;
                return (ResourceObject[]) children
                        .toArray(new ResourceObject[children.size()]);
            }
        }
        weightedFileFind(children, getFile(), query, lm, recursive,
                new Vector());
        this.cancellable = null;
        return (ResourceObject[]) children
                .toArray(new ResourceObject[children.size()]);
    }

    /**
     * When true, searchChildren tries SearchCache before the disk.
     */
    boolean useSearchCache = false;

    /**
     * Walks cache entries keyed by absolute path. An entry with child keys counts as a directory
     * and is always accepted, while a leaf needs the library filter. Weights come from
     * StringSearch.weightedSearch against the entry's stored words. It descends into every child
     * key, passing recursive along without otherwise consulting it.
     */
    protected void cachedWeightedFileFind(final Vector foundFiles,
            final String base, final LibraryQuery query,
            final SortedListModel lm, final boolean recursive,
            final Vector fileList) {
        if (base == null)
            return;
        if (query == null)
            return;
        if (foundFiles == null)
            return;
        if (cancellable != null && cancellable.isCancelled()) {
            return;
        }
        final SearchCache.SearchEntry entry = SearchCache
                .getSearchEntry(base);
        if (entry == null)
            return;
        final String[] children = entry.getChidrenKeys();
        final File f = new File(base);
        final boolean accepts = children != null
                || library.getSupportedFilenameFilter().accept(
                        f.getParentFile(), f.getName());
        if (!accepts)
            return;
        final int weight = StringSearch.weightedSearch(query.getQuery(),
                entry.getSearchWords(), true);
        // With exact matches only, only weight 0 is kept; otherwise any non-negative weight is
        // kept. For example, weight 3 is dropped in exact mode and kept in normal mode, and weight
        // -1 is dropped in both.
        if ((query.getExactMatchesOnly() && weight == 0)
                || (!query.getExactMatchesOnly() && weight >= 0)) {
            final ResourceObject libraryObject = new FileLibraryObject(library,
                    f, null);
            libraryObject.setWeight(weight);
            if (lm != null && library != null)
                library.addToList(lm, libraryObject, null,
                        cancellable);
            else
                foundFiles.add(libraryObject);
            // Matched paths are recorded, though this cached walk never reads the list back.
            fileList.add(f.getAbsolutePath());
        }
        if (children == null)
            return;
        for (int i = 0; i < children.length; i++) {
            cachedWeightedFileFind(foundFiles, children[i], query, lm,
                    recursive, fileList);

        }
    }

    /**
     * Created on first request by getSortOrderForChildren and reused.
     */
    Comparator defaultComparator;

    /**
     * Examines base and its direct entries, with base first so a directory can match itself. Each
     * subdirectory is base again in its own recursive call, and fileList stops a path that already
     * matched from being added a second time.
     */
    protected void weightedFileFind(final Vector foundFiles, final File base,
            final LibraryQuery query, final SortedListModel lm,
            final boolean recursive, final Vector fileList) {
        if (base == null)
            return;
        if (!base.exists())
            return;
        if (query == null)
            return;
        if (foundFiles == null)
            return;
        if (cancellable != null && cancellable.isCancelled()) {
            return;
        }

        ResourceBundle res = null;
        final Vector fv = new Vector();
        fv.add(base);
        if (base.isDirectory() && !MiscFile.isBundle(base)) {
            try {
                // If listFiles returns null, asList throws; the error is swallowed and only base
                // itself is searched.
                fv.addAll(Arrays.asList(base.listFiles()));
            } catch (final Throwable t) {
            }
            // An index.properties in base supplies display strings and keyword lists for the
            // entries beside it.
            final File rf = new BetterFile(base, "index.properties");
            if (rf.exists() && rf.canRead())
                res = ExternalResourceBundle.getBundle(rf,
                        Strings.preferenceLocale);
        }

        for (int i = 0; i < fv.size(); i++) {
            final File f = (File) fv.get(i);
            final String filename = f.getName();

            // Directories that are not bundles always qualify; files need the library filter.
            // Paths already matched, hidden or dot-prefixed names, unreadable files and both index
            // icon names are skipped.
            final boolean shouldSearch = !fileList.contains(f.getAbsolutePath())
                    && (f.isDirectory() && !MiscFile.isBundle(f) || library.getSupportedFilenameFilter().accept(
                            f.getParentFile(), f.getName()))
                    && !f.isHidden() && !f.getName().startsWith(".")
                    && f.canRead()
                    && !filename.equalsIgnoreCase("index_icon.png")
                    && !filename.equalsIgnoreCase("index_icon.hng");

            if (shouldSearch) {

                final String name = MiscIO.getFileNameWithoutSuffix(filename);
                final Vector<String> searchWords = new Vector<String>();
                boolean addedFilename = false;

                // A missing key makes ResourceBundle throw, which is swallowed. The filename and
                // its localized value replace the default words, and a "<filename>.keys" value
                // adds comma-separated keywords.
                if (res != null) {
                    try {
                        if (res.getString(filename) != null) {
                            searchWords.add(filename);
                            searchWords.add(res.getString(filename));
                            addedFilename = true;
                        }
                    } catch (final Throwable t) {
                    }
                    try {
                        if (res.getString(filename + ".keys") != null) {
                            final String keys = res
                                    .getString(filename + ".keys");
                            final StringTokenizer st = new StringTokenizer(
                                    keys, ",");
                            while (st.hasMoreTokens())
                                searchWords.add(st.nextToken().trim());
                        }
                    } catch (final Throwable t) {
                    }

                }

                // With no localized entry, the words come from the name. For example, with name
                // "sunset_beach 2" the words are the full filename, "sunset_beach 2", then
                // "sunset_beach" and "2" from the space split, then "sunset" and "beach 2" from
                // the underscore split.
                if (!addedFilename) {
                    searchWords.add(filename);
                    searchWords.add(name);
                    if (name.indexOf(" ") != -1) {
                        final StringTokenizer st = new StringTokenizer(name,
                                " ");
                        while (st.hasMoreTokens())
                            searchWords.add(st.nextToken().trim());
                    }
                    if (name.indexOf("_") != -1) {
                        final StringTokenizer st = new StringTokenizer(name,
                                "_");
                        while (st.hasMoreTokens())
                            searchWords.add(st.nextToken().trim());
                    }
                }
                query.index(searchWords);
                // Weighted against the query's individual terms after query.index has seen this
                // entry's words; the keep rule matches the cached walk.
                final int weight = StringSearch.weightedSearchPlusSubWords(
                        query.getIndividualQueryTerms(), searchWords, true);
                if ((query.getExactMatchesOnly() && weight == 0)
                        || (!query.getExactMatchesOnly() && weight >= 0)) {
                    final ResourceObject libraryObject = new FileLibraryObject(
                            library, f, null);
                    libraryObject.setWeight(weight);
                    if (lm != null && library != null)
                        library.addToList(lm, libraryObject,
                                null, cancellable);
                    else
                        foundFiles.add(libraryObject);
                    fileList.add(f.getAbsolutePath());
                }

                // Excluding base avoids recursing into the same directory forever; subdirectories
                // are descended whether or not they matched.
                if (!f.equals(base) && f.isDirectory()
                        && !MiscFile.isBundle(f) && recursive)
                    weightedFileFind(foundFiles, f, query, lm, recursive,
                            fileList);
            }
        }
    }

    /**
     * Unweighted variant: a name either matches the query string or not, and each index.properties
     * file found also has its values searched, mapping a matching key back to the file of that
     * name in the same directory.
     */
    protected void simpleFileFind(final Vector foundFiles, final File base,
            final String query, final SortedListModel lm,
            final boolean recursive, final Vector fileList) {
        if (base == null)
            return;
        if (!base.exists())
            return;
        if (query == null)
            return;
        if (foundFiles == null)
            return;
        if (cancellable != null && cancellable.isCancelled()) {
            return;
        }
        final Vector fv = new Vector();
        fv.add(base);
        if (base.isDirectory() && !MiscFile.isBundle(base)) {
            final File[] list = base.listFiles();
            if (list != null)
                fv.addAll(Arrays.asList(list));
        }

        for (int i = 0; i < fv.size(); i++) {
            final File f = (File) fv.get(i);
            if (!fileList.contains(f.getAbsolutePath())) {
                final boolean find = StringSearch.search(query, f.getName(),
                        true);
                if (find) {
                    final ResourceObject libraryObject = new FileLibraryObject(
                            library, f, null);
                    if (lm != null && library != null)
                        library.addToList(lm, libraryObject,
                                null, cancellable);
                    else
                        foundFiles.add(libraryObject);
                    fileList.add(f.getAbsolutePath());
                }
            }
            if (cancellable != null && cancellable.isCancelled()) {
                return;
            }
            // Each non-empty value is searched as a comma-separated list. A hit reports the file
            // named by the key, unless that path was already reported.
            if (f.getName().equals("index.properties")) {
                final ResourceBundle res = ExternalResourceBundle.getBundle(f,
                        Strings.preferenceLocale);
                final Enumeration e = res.getKeys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    final String value = res.getString(key);
                    if (value != null && value.length() > 0) {
                        final boolean find = StringSearch.search(query, value,
                                ",", true);
                        if (find) {
                            // strip the ".keys" suffix to get the file name
                            if (key.indexOf(".keys") != -1) {
                                key = key.substring(0, key.length() - 5);
                            }
                            final File keyFile = new File(f.getParentFile(),
                                    key);
                            if (!fileList.contains(keyFile.getAbsolutePath())) {
                                final ResourceObject libraryObject = new FileLibraryObject(
                                        library, keyFile, null);
                                if (lm != null && library != null)
                                    library.addToList(lm, libraryObject,
                                            null, cancellable);
                                else
                                    foundFiles.add(libraryObject);
                                fileList.add(keyFile.getAbsolutePath());
                            }
                        }
                    }
                }
            }
            // Same recursion rule as weightedFileFind: only real, non-bundle subdirectories other
            // than base, and only when recursive.
            if (!f.equals(base) && f.isDirectory() && !MiscFile.isBundle(f)
                    && recursive)
                simpleFileFind(foundFiles, f, query, lm, recursive, fileList);
        }
    }

    /**
     * A File view of a directory that always reports itself as a directory and whose listings
     * leave out index_icon.png and index_icon.hng in any letter case; path and permission queries
     * go to the wrapped file.
     */
    static class TrimmedDirectory extends File {
        File file;

        public TrimmedDirectory(final File file) {
            super(file.toURI());
            this.file = file;
        }

        @Override
        public boolean isDirectory() {
            return true;
        }

        @Override
        public File[] listFiles() {
            return trimFiles(file.listFiles());
        }

        @Override
        public File[] listFiles(final FileFilter filter) {
            return trimFiles(file.listFiles(filter));
        }

        @Override
        public File[] listFiles(final FilenameFilter filter) {
            return trimFiles(file.listFiles(filter));
        }

        /**
         * list must be non-null, so a failed listing from the wrapped file throws here rather than
         * returning null.
         */
        public File[] trimFiles(final File[] list) {
            final Vector v = new Vector();
            for (int i = 0; i < list.length; i++) {
                final File f = list[i];
                final String name = f.getName();
                if (name.equalsIgnoreCase("index_icon.png")
                        || name.equalsIgnoreCase("index_icon.hng")) {

                } else
                    v.add(f);
            }
            return (File[]) v.toArray(new File[v.size()]);
        }

        @Override
        public boolean canRead() {
            return file.canRead();
        }

        @Override
        public boolean canWrite() {
            return file.canWrite();
        }

        @Override
        public boolean exists() {
            return file.exists();
        }

        @Override
        public File getAbsoluteFile() {
            return file.getAbsoluteFile();
        }

        @Override
        public String getAbsolutePath() {
            return file.getAbsolutePath();
        }

        @Override
        public File getCanonicalFile() throws IOException {
            return file.getCanonicalFile();
        }

        @Override
        public String getCanonicalPath() throws IOException {
            return file.getCanonicalPath();
        }

        @Override
        public String getName() {
            return file.getName();
        }

        @Override
        public String getParent() {
            return file.getParent();
        }

        @Override
        public File getParentFile() {
            return file.getParentFile();
        }
    }

    /**
     * Created once and reused for later calls.
     */
    @Override
    public Comparator getSortOrderForChildren() {
        if (defaultComparator == null)
            defaultComparator = new LibraryFileLabelComparator();
        return defaultComparator;
    }

    /**
     * Checks file rather than linkFile and requires a non-null file.
     */
    @Override
    public boolean isMissing() {
        return !file.exists();
    }

    /**
     * -1 means no weight is known. weightChecked becomes true only through setWeight, so a weight
     * set by a search overrides and suppresses the index.properties lookup.
     */
    int weight = -1;
    boolean weightChecked = false;

    @Override
    public int getWeight() {
        if (!weightChecked) {
            if (strings == null && file != null && !stringsLoaded) {
                stringsLoaded = true;
                final File test = new BetterFile(file.getParentFile(),
                        "index.properties");
                if (test.exists() && test.canRead())
                    try {
                        strings = Strings.loadStrings(test, null);
                    } catch (final Exception e) {
                        System.err.println("Unable to create Strings from "
                                + test + " for file " + file.getAbsolutePath());
                        e.printStackTrace(System.err);
                    }
            }
            if (strings != null) {
                final String w = strings.get(file.getName() + ".weight");
                if (w != null) {
                    int i = -1;
                    try {
                        i = Integer.parseInt(w);
                    } catch (final Exception e) {
                    }
                    setWeight(i);
                }
            }
        }
        return weight;
    }

    @Override
    public void setWeight(final int weight) {
        this.weight = weight;
        weightChecked = true;
    }

    /**
     * Calls isResourceContainer and isMissing, so producing the text touches the file system.
     */
    @Override
    public String toString() {
        if (file == null)
            return "FileLibraryObject[ file=null]";
        else
            return "FileLibraryObject[ file=" + file.getAbsolutePath()
                    + " isContainer=" + isResourceContainer() + " isMissing="
                    + isMissing() + "]";
    }

}
