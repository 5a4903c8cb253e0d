package com.t4l;

import com.t4l.io.BetterFile;
import com.t4l.io.MiscFile;
import com.t4l.io.Sandbox;
import com.t4l.util.win32.registry.Registry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

/**
 *  SystemConfiguration provides centralized, cross-platform system
 *  information. Many of the methods found here are re-exposures of
 *  <code>System.getProperty()</code> calls (for example,
 *  <code>System.getProperty("path.separator");</code> may be replaced
 *  with <code>SystemConfiguration.getPathSeparator()</code>), while
 *  others interact with the file system (such as
 *  <code>SystemConfiguration.getMyDocumentsPath()</code>, which
 *  will attempt to find My Documents in a cross-platform way).
 *  <br />
 *  <strong>Properties:</strong>
 *  <ul>
 *    <li>default properties are set for a number of common
 *        options (see <code>getDefaultProperty</code>),
 *        and - importantly - for any value found in an .ini
 *        file matching the application's name.
 * 
 *    <li>defaultProperties are automatically set when
 *        <code>SystemConfiguration</code> is first initialized.
 *  </ul>
 *  <br />
 *  <strong>The following Java methods have been abstracted:</strong>
 *  <ul>
 *    <li>path.separator</li>
 *    <li>java.version</li>
 *    <li>line.separator</li>
 *    <li>user.dir</li>
 *    <li>user.home</li>
 *    <li>user.name</li>
 *    <li>os.version</li>
 *    <li>java.class.path</li>
 *    <li>java.io.tmpdir</li>
 *  </ul>
 *  <br />
 *  <strong>The following <em>custom</em> methods have been defined:</strong>
 *  <ul>
 *    <li>{@link #getDesktopPath getDesktopPath}</li>
 *    <li>{@link #getMyActivitiesPath getMyActivitiesPath}</li>
 *    <li>{@link #getMyDocumentsPath getMyDocumentsPath}</li>
 *    <li>{@link #getT4LMediaFolder getT4LMediaFolder}</li>
 *  </ul>
 *
 */
@SuppressWarnings("unused")
public class SystemConfiguration {
    private static float javaVersion = -1;
    private static int javaBuild = -1;
    private static Properties defaultProperties;
    
    public static String nonRoamingPreferencesFolder;
    public static String roamingPreferencesFolder;

    public static String mediaDirectory;
    public static String home;
    public static String desktop;
    public static String mydocuments;
    public static String mymusic;
    public static String mypictures;
    public static String myrecentdocuments;
    public static String myvideos;
    public static String myactivities;
    public static String mysandbox;
    
    public static String initInfo = "";
    
    static {
        // The steps run in this order because every later path lookup reads defaultProperties
        // first, and getPath writes each resolved path back into it. Documents must therefore be
        // resolved before My Activities, which uses it as its first parent folder.
        long s;
        s = System.currentTimeMillis();
        defaultProperties = makeDefaultProperties(null);
        long t1 = System.currentTimeMillis() - s;
        
        s = System.currentTimeMillis();
        nonRoamingPreferencesFolder = makeNonRoamingPreferencesPath();
        long t2 = System.currentTimeMillis() - s;

        s = System.currentTimeMillis();
        roamingPreferencesFolder = makeRoamingPreferencesPath();
        long t3 = System.currentTimeMillis() - s;

        s = System.currentTimeMillis();
        mediaDirectory = getT4LMediaFolder();
        long t4 = System.currentTimeMillis() - s;
        
        s = System.currentTimeMillis();
        home = getUserHomePath();
        long t5 = System.currentTimeMillis() - s;

        s = System.currentTimeMillis();
        desktop = getDesktopPath();
        long t6 = System.currentTimeMillis() - s;

        s = System.currentTimeMillis();
        mydocuments = getMyDocumentsPath();
        long t7 = System.currentTimeMillis() - s;
        
        s = System.currentTimeMillis();
        mymusic = getMyMusicPath();
        long t8 = System.currentTimeMillis() - s;
        
        s = System.currentTimeMillis();
        mypictures = getMyPicturesPath();
        long t9 = System.currentTimeMillis() - s;
        
        s = System.currentTimeMillis();
        myrecentdocuments = getMyRecentDocumentsPath();
        long t10 = System.currentTimeMillis() - s;
        
        s = System.currentTimeMillis();
        myvideos = getMyVideosPath();
        long t11 = System.currentTimeMillis() - s;

        s = System.currentTimeMillis();
        myactivities = getMyActivitiesPath();
        long t12 = System.currentTimeMillis() - s;

        s = System.currentTimeMillis();
        mysandbox = getMySandboxPath();
        long t13 = System.currentTimeMillis() - s;

        // Records each resolved path and how long it took in milliseconds, for diagnostics.
        initInfo = "System Configuration:\n"
                + "  defaultProperties: "
                + t1 + "ms\n"
                + "  nonRoamingPreferencesFolder=\"" + nonRoamingPreferencesFolder + "\": " 
                + t2 + "ms\n"
                + "  roamingPreferencesFolder=\"" + roamingPreferencesFolder + "\": " + t3 + "ms\n"
                + "  mediaDirectory=\"" + mediaDirectory + "\": " + t4 + "ms\n"
                + "  home=\"" + home + "\": " + t5 + "ms\n"                
                + "  desktop=\"" + desktop + "\": " + t6 + "ms\n"
                + "  mydocuments=\"" + mydocuments + "\": " + t7 + "ms\n"
                + "  mymusic=\"" + mymusic + "\": " + t8 + "ms\n"
                + "  mypictures=\"" + mypictures + "\": " + t9 + "ms\n"
                + "  myrecentdocuments=\"" + myrecentdocuments + "\": " + t10 + "ms\n"
                + "  myvideos=\"" + myvideos + "\": " + t11 + "ms\n"
                + "  myactivities=\"" + myactivities + "\": " + t12 + "ms"
                + "  mysandbox=\"" + mysandbox + "\": " + t13 + "ms";
    }
    
    /**
     *  Gets the path to a company application. For Macs,
     *  that means <code>/Applications/</code>. For Windows,
     *  the installation location is read from the registry.
     *
     * @param applicationName Name of company product.  For example,
     *        "Gizmos", "Painter", etc.
     * @param version Optional major version number.  This parameter
     *        is strictly for Windows.
     * @return    Path to the application, or <code>null</code> if it
     *            cannot be found or read.
     */
    public static String getApplicationPath(String applicationName, int version) {
        String ret = getDefaultProperty(applicationName + ".home");
        String appname = applicationName;
        
        if (ret != null) {
        }
        else if (OSTricks.usingMac) {
            appname = applicationName + ".app";
            ret = "/Applications/" + applicationName + "/" + appname;
        }
        else if (OSTricks.usingWindows) {
            appname = (applicationName + ".exe");
            ret = Registry.getAppValue(applicationName, version,
                                       Registry.VALUE_INSTALL_LOC);
            
            /*
             *  Some apps enter the whole path to the EXE.  Others
             *  just enter the installation location.  Make sure our
             *  value ends with the application name.
             */
            if (ret != null) {
                // For example, an install location of "C:\Program Files\Gizmos" becomes
                // "C:\Program Files\Gizmos\Gizmos.exe". A value that already ends in "Gizmos.exe"
                // is kept unchanged.
                if (ret.endsWith(appname)) {
                    // good
                }
                else {
                    ret+= File.separator + appname;
                }
            }
        }
        else if (OSTricks.usingLinux) {
            ret = "/usr/lib/tech4learning/"
                  + applicationName.toLowerCase() + "/"
                  + applicationName;
        }
        else {
            // Any platform other than Mac, Windows or Linux is an error here, rather than a null
            // return.
            throw new RuntimeException("getApplicationPath: "
                + "Unsupported operating system.");
        }
        
        if (ret != null) {
            File f = new BetterFile(ret);
            if (f.exists() == false
             || f.canRead() == false) {
                 return null;
            }
        }
        
        return ret;
    }


    /**
     *  Returns the current application path based on the location
     *  of the running class file.  This can be used to locate
     *  resources in a distribution application bundle.
     */
    public static String getRuntimeApplicationPath(String applicationName)
    {
        if (OSTricks.usingMac) {
            applicationName += ".app";
        }
        else if (OSTricks.usingWindows) {
            applicationName += ".exe";
        }
        
        ClassLoader loader = SystemConfiguration.class.getClassLoader();
        
        String cp = "com/t4l/SystemConfiguration.class";
        
        URL p = loader.getResource(cp);
        
        // The URL path keeps spaces encoded as "%20", which is why they are decoded at the end of
        // this method.
        String cd = p.getPath();
        
        //  Prune back to the folder containing the application
        int ji = cd.indexOf(applicationName + File.separator);
        int fs = cd.indexOf(File.separator);
        if (ji > -1) {
            cd = cd.substring(fs, ji-1);
        }
        else {
            cd = cd.substring(0, cd.length() - cp.length());
        }
        
        if (!cd.endsWith(File.separator)) cd += File.separator;
        
        if (cd != null) {
            File f = new BetterFile(cd);
            if (f.exists())
                cd = f.getAbsolutePath();
        }
        
        // Only "%20" is decoded; any other URL escapes remain as they are.
        cd = cd.replaceAll("%20", " ");
        
        return cd;
    }
    
    
    /**
     *  Retrives the value of a default property.  These properties
     *  are set at the application level.  They may be obtained
     *  from the application's default INI file or some other
     *  mechanism.
     *
     * @param key Key to retrieve.
     * @return    Associated value, or <code>null</code> if not found.
     */
    public static String getDefaultProperty(String key) {
        if (defaultProperties == null) return null;
        return defaultProperties.getProperty(key);
    }


    /**
     * Returns every default whose key starts with keyPrefix, including a key equal to the prefix
     * itself. The result is a new Properties object, so changes to it do not reach the defaults.
     * It is null only when no defaults exist.
     */
    public static Properties getDefaultFamily(String keyPrefix)
    {
        if (defaultProperties == null) return null;
        
        Enumeration e = defaultProperties.keys();
        Properties p = new Properties();
        
        while (e.hasMoreElements()) {
            String s = (String)e.nextElement();
            if (s.startsWith(keyPrefix))
                p.put(s, defaultProperties.getProperty(s));
        }
        
        return p;
    }


    /**
     *  Obtains the path to the user's Desktop.  The Desktop is often
     *  accessed directly by the user for icon-based document and
     *  program storage.  On Windows the shell folder is read from
     *  the registry; otherwise <code>~/Desktop</code> is used.
     *
     * @return    The full path on the file system for the user's Desktop.
     * @see #getMyDocumentsPath
     */
    public static String getDesktopPath() {
        String[] parentPaths = { getUserHomePath(), System.getProperty("user.home") };
        return getPath("user.desktop",
                       Registry.VALUE_DESKTOP,
                       parentPaths,
                       "Desktop",
                       null,
                       null,
                       true);
    }


    /**
     * @return    <code>System.getProperty( "file.separator" )</code>
     */
    public static String getFileSeparator() {
        return System.getProperty("file.separator");
    }


    /**
     * @return    <code>System.getProperty( "java.class.path" )</code>
     */
    public static String getJavaClassPath() {
        return System.getProperty("java.class.path");
    }


    /**
     * "1.6.0_24" is cut at its second dot to "1.6", which gives 1.6f. A string with a single dot,
     * or with none such as "11", is parsed whole, so "11" gives 11.0f. The result is cached only
     * when it is positive. A parse failure returns -1 and is retried on the next call.
     */
    public static float getJavaVersion() {
        if (javaVersion > 0) return javaVersion;
      
        String s = getJavaVersionString();
        
        int i = s.indexOf(".");
        if (s.indexOf(".", i+1) != -1)
            s = s.substring(0, s.indexOf(".", i+1));
        
        try {
            javaVersion = Float.parseFloat(s);
        }
        catch (NumberFormatException e) {
            return -1;
        }
        return javaVersion;
    }
    
    
    /**
     * "1.6.0_24" gives build 24. A version string without "_" gives 0, which is not cached because
     * of the "> 0" test, so it is recomputed on every call. A non-numeric build returns -1.
     */
    public static int getJavaBuild() {
        if (javaBuild > 0) return javaBuild;
        
        String s = getJavaVersionString();
        String[] parts = s.split("_");
        
        if (parts.length > 1) {
            try {
                javaBuild = Integer.parseInt(parts[1]);
            }
            catch (NumberFormatException e) {
                return -1;
            }
        }
        else {
            javaBuild = 0;
        }
        
        return javaBuild;
    }
    

    /**
     * @return    <code>System.getProperty( "java.version" )</code>
     */
    public static String getJavaVersionString() {
        return System.getProperty("java.version");
    }


    /**
     * @return    <code>System.getProperty( "line.separator" )</code>
     */
    public static String getLineSeparator() {
        return System.getProperty("line.separator");
    }


    /**
     *  Obtains the path to the user's Documents folder.  In Windows,
     *  that's the "My Documents" folder.  In OS X, it's "Documents"
     *  in the user's home directory.
     *
     * @return    File system location of My Documents.
     * @see #getDesktopPath
     */
    public static String getMyDocumentsPath() {
        String[] parentPaths = { getUserHomePath(), System.getProperty("user.home") };
        return getPath("user.documents",
                       Registry.VALUE_PERSONAL,
                       parentPaths,
                       "Documents",
                       parentPaths,
                       //"My Documents" is the Windows path (preferred over translated path name)
                       "My Documents", true);
    }
    

    /**
     *  Obtains the path to the user's Music folder.  In Windows,
     *  that's the "My Music" folder.  In OS X, it's "Music"
     *  in the user's home directory.
     *
     * @return    File system location of My Music.
     */
    public static String getMyMusicPath() {
        String[] parentPaths = { getUserHomePath(), System.getProperty("user.home") };
        return getPath("user.music",
                       Registry.VALUE_MYMUSIC,
                       parentPaths,
                       "Music",
                       parentPaths,
                       //"My Music" is the Windows path (preferred over translated path name)
                       "My Music", true);
    }


    /**
     *  Obtains the path to the user's pictures folder.  In Windows,
     *  that's the "My Pictures" folder.  In OS X, it's "Pictures"
     *  in the user's home directory.
     *
     * @return    File system location of My Pictures.
     */
    public static String getMyPicturesPath() {
        String[] parentPaths = { getUserHomePath(), System.getProperty("user.home") };
        return getPath("user.pictures",
                       Registry.VALUE_MYPICTURES,
                       parentPaths,
                       "Pictures",
                       parentPaths,
                       //"My Pictures" is the Windows path (preferred over translated path name)
                       "My Pictures", true);
    }


    /**
     * Only the Windows shell folder or a "Recent" folder under home applies, so on other platforms
     * this resolves to null unless a default is set.
     */
    private static String getMyRecentDocumentsPath() {
        String[] parentPaths = { getUserHomePath(), System.getProperty("user.home") };
        return getPath("user.recentdocuments",
                        Registry.VALUE_RECENT,
                        null,
                        null,
                        parentPaths,
                        "Recent", true);
    }
    
    
    private static String getMyVideosPath() {
        String[] parentPaths = { getUserHomePath(), System.getProperty("user.home") };
        return getPath("user.videos",
                        Registry.VALUE_MYVIDEOS,
                        parentPaths,
                        "Movies",
                        parentPaths,
                        "My Videos", true);
    }

    
    /**
     *  Obtains the path to the user's My Activities folder, placed
     *  under the documents folder or the home folder.  The folder
     *  is not required to exist.
     *
     * @return    The full path to the user's My Activities folder.
     */
    private static String getMyActivitiesPath() {
        // The documents folder comes first, so My Activities goes under Documents when it can.
        // existence is not required, so the first non-null parent always wins.
        String[] parentPaths = { 
            getMyDocumentsPath(),
            getUserHomePath(),
            System.getProperty("user.home")
        };
        
        return getPath("user.activities",
                        null,
                        parentPaths,
                        "My Activities",
                        null,
                        null,
                        false);
    }


    /**
     * @return    The sandbox folder, based on the current working
     *            directory, or an empty string when not sandboxed.
     */
    private static String getMySandboxPath()
    {
        // An empty subfolder makes getPath return the working directory with a trailing separator,
        // which is stored as "user.sandbox". Outside a sandbox the result is "", not null.
        if (Sandbox.isActive()) {
            //  Build the folder from the current working directory.
            String[] parentPaths = {
                System.getProperty("user.dir")
            };
            
            return getPath("user.sandbox",
                            null,
                            parentPaths,
                            "",
                            null,
                            null,
                            false);
        }
        return "";
    }


    /**
     * @return    <code>System.getProperty( "os.version" )</code>
     */
    public static String getOSVersion() {
        return System.getProperty("os.version");
    }


    
    /**
     * Resolves a per-user folder in this order. First comes a key in the defaults (an INI
     * override), then the Windows shell folder from the registry, then the Windows-named subfolder
     * under windowsParentFolders, and finally defaultParentSubfolder under defaultParentFolders.
     * Whatever is found is written back into defaultProperties under defaultsName, so later calls
     * for the same key return it without checking again. For example, home "C:\Users\a\" with "My
     * Documents" gives "C:\Users\a\My Documents\".
     */
    private static String getPath(String defaultsName,
                                    String hklmKey,
                                    String[] defaultParentFolders,
                                    String defaultParentSubfolder,
                                    String[] windowsParentFolders,
                                    String windowsParentSubfolder,
                                    boolean verifyExists)
    {
        String value = null;
        
        value = getDefaultProperty(defaultsName);
        
        if (value == null && OSTricks.usingWindows && hklmKey != null) {
            value = Registry.getShellFolder(hklmKey);
            
            // An empty registry value is treated the same as a missing one. verifyExists only
            // controls the existence check here and in the default-folder loop.
            if (value != null && value.length() == 0) {
                value = null;
            }
            else if (verifyExists && value != null) {
                // The existence check is bounded by the 100L argument, so a slow or unreachable
                // shell folder does not stall startup.
                if (BetterFile.exists(new File(value), true, 100L) == false)
                    value = null;
            }
        }
        
        if (value == null) {
            String defaultValue = null;
            
            // Takes the first parent that yields a usable folder. A null parent is skipped, and a
            // null array skips the loop entirely.
            for (int i = 0; defaultParentFolders != null
                        && i < defaultParentFolders.length
                        && defaultValue == null;
                    i++)
            {
                if (defaultParentFolders[i] != null
                 && defaultParentSubfolder != null)
                {
                    defaultValue = defaultParentFolders[i] 
                                        + (defaultParentFolders[i].endsWith(File.separator) ? 
                                                "" : File.separator) + defaultParentSubfolder;
                    defaultValue = guaranteeDirectoryPath(defaultValue);
                    File file = new File(defaultValue);
                    if (verifyExists && !file.exists())
                        defaultValue = null;
                }
            }
            
            String windowsValue = null;
            
            // Windows candidates must always exist, whatever verifyExists says. When one is found
            // it wins over the default-folder candidate.
            for (int i = 0; windowsParentFolders != null
                    && i < windowsParentFolders.length
                    && windowsValue == null;
                i++)
            {
                if (OSTricks.usingWindows
                 && windowsParentFolders[i] != null
                 && windowsParentSubfolder != null)
                {
                    windowsValue = windowsParentFolders[i] 
                                        + (windowsParentFolders[i].endsWith(File.separator) ? 
                                                "" : File.separator) + windowsParentSubfolder;
                    windowsValue = guaranteeDirectoryPath(windowsValue);
                    File file = new File(windowsValue);
                    if (!file.exists())
                        windowsValue = null;
                }
            }
            
            if (windowsValue != null)
                value = windowsValue;
            else
                value = defaultValue;
        }
        
        if (value != null) {
            // Caching here means an INI key and a computed path are indistinguishable to later
            // getDefaultProperty calls.
            defaultProperties.setProperty(defaultsName, value);
        }
        
        return value;
    }

    
    /**
     * @return    <code>System.getProperty( "path.separator" )</code>
     */
    public static String getPathSeparator() {
        return System.getProperty("path.separator");
    }


    private static String getSystemProperty(String key) {
        // A key in the INI defaults overrides the JVM property of the same name.
        String defaultProperty = getDefaultProperty(key);
        if (defaultProperty != null) {
            return defaultProperty;
        }
        return System.getProperty(key);
    }


    /**
     *  Finds the location of the T4L shared folder, which generally
     *  contains our media directory.
     *  <p />
     *  First, the method checks for the media.home setting as set
     *  by <code>getDefaultProperty(String)</code>.
     *  <ul>
     *    <li>If the setting does not exist, use the Windows
     *      registry value, or the platform default on Mac and Linux.</li>
     *    <li>If that folder does not exist, search for a folder
     *      named "Shared" (or "shared").</li>
     *    <li>If nothing is found, fall back to
     *      <code>/Library/Application Support/Tech4Learning/Shared/</code>.</li>
     *  </ul>
     *  <br />
     *
     * @return    Path to the T4L shared folder, ending with a separator.
     * @see       #getDefaultProperty
     */
    public static String getT4LMediaFolder() {
        // A "media.home" default is used as it is, without any existence check or sifting.
        String mediaLocation = getDefaultProperty("media.home");
        if (mediaLocation == null) {
            //  Platform default location
            if (OSTricks.usingWindows) {
                mediaLocation = Registry.getT4LMediaFolder();
            }
            else if (OSTricks.usingMac) {
                mediaLocation = "Shared/";
            }
            else if (OSTricks.usingLinux) {
                mediaLocation = "/usr/lib/tech4learning/shared/";
            }
            
            //  Verify
            mediaLocation = sift(mediaLocation, "Shared");
            // "/Users/Shared" is the general Mac shared folder, not a media folder, so a search
            // that lands on it is replaced by the fixed fallback.
            if (mediaLocation == null
                || mediaLocation.equals("/Users/Shared")) {
                mediaLocation = "/Library/Application Support/Tech4Learning/Shared/";
            }
        }
        return guaranteeDirectoryPath(mediaLocation);
    }


    /**
     * Keeps originalValue if it is an existing directory. Otherwise it searches for a folder named
     * `name`, then for its lower-case form. If neither is found it returns originalValue
     * unchanged, even though that path does not exist. A null input returns null without
     * searching.
     */
    private static String sift(String originalValue, String name) {
        if (originalValue == null)
            return originalValue;
        
        File file = new BetterFile(originalValue);
        if (file.exists() && file.isDirectory())
            return originalValue;
        
        File file2 = MiscFile.findFile(name, null, true, false, false);
        if (file2 != null)
            return file2.getAbsolutePath();
        
        file2 = MiscFile.findFile(name.toLowerCase(), null, true, false, false);
        if (file2 != null)
            return file2.getAbsolutePath();
        
        return originalValue;
    }


    /**
     * @return    <code>System.getProperty( "java.io.tmpdir" )</code>
     */
    public static String getTempDirectoryPath() {
        return guaranteeDirectoryPath(getSystemProperty("java.io.tmpdir"));
    }


    /**
     * @return    <code>System.getProperty( "user.home" )</code>
     */
    public static String getUserHomePath() {
        return guaranteeDirectoryPath(getSystemProperty("user.home"));
    }


    /**
     * @return    <code>System.getProperty( "user.name" )</code>
     */
    public static String getUserName() {
        return getSystemProperty("user.name");
    }


    /**
     * @return    <code>System.getProperty( "user.dir" )</code>
     */
    public static String getUserWorkingDirectory() {
        return guaranteeDirectoryPath(getSystemProperty("user.dir"));
    }


    /**
     * For example, "/tmp" becomes "/tmp/" and "/tmp/" is returned unchanged. null passes through
     * as null.
     */
    private static String guaranteeDirectoryPath(String incoming) {
        if (incoming != null
         && !incoming.endsWith(File.separator))
        {
            return incoming + File.separator;
        }
        return incoming;
    }


    /**
     * Never returns null. A missing, unreadable or failing INI file yields an empty Properties
     * object. With a null output, the loaded settings are not echoed.
     */
    public static Properties makeDefaultProperties(final PrintStream output)
    {
        try {
            // Only an INI file that parses and holds at least one entry is accepted by the search.
            // An empty file or one that cannot be read is passed over.
            final MiscFile.CriteriaChecker iniCriteria = new MiscFile.CriteriaChecker() {
                @Override
                public boolean accepts(File file)
                {
                    try {
                        FileInputStream stream = new FileInputStream(file);
                        Properties p = new Properties();
                        p.load(stream);
                        stream.close();
                        return (p.size() > 0);
                    }
                    catch (IOException ioe) {
                        return false;
                    }
                }
            };
            File initializationFile = MiscFile.findFile(Application.getApplicationName() + ".ini",
                                                        (java.io.PrintStream)null,
                                                        true,
                                                        false,
                                                        false,
                                                        iniCriteria);
            //  Fallback location on Mac
            if (initializationFile == null && OSTricks.usingMac) {
                // The Mac fallback does not apply the non-empty criteria, so an empty INI file
                // found there yields empty defaults.
                initializationFile = MiscFile.findFile(Application.getApplicationName() + ".ini",
                                                        "/usr/share/misc",
                                                        false);
            }
            if (initializationFile != null && initializationFile.canRead()) {
                FileInputStream stream = new FileInputStream(initializationFile);
                Properties p = new Properties();
                p.load(stream);
                stream.close();
                if (output != null) {
                    output.println("Initializing from: " + initializationFile.getAbsolutePath());
                    if (p.size() > 0) {
                        p.store(output, "These settings were loaded from the INI file:");
                    }
                }
                return p;
            }
        }
        catch (Exception e) {
            System.err.println("Error reading initialization file: ");
            System.err.println(e);
        }
        
        return new Properties();
    }


    private static String makeLinuxNonRoamingPreferencesPath()
    {
        String ret = null;
        String appName = Application.getApplicationName();
        
        // For an application named "Gizmos", the environment variable "GIZMOS_HOME" overrides the
        // install default "/usr/lib/tech4learning/gizmos/".
        String env = System.getenv(appName.toUpperCase() + "_HOME");
        
        if (env != null)
            ret = env;
        
        if (ret == null)
            ret = "/usr/lib/tech4learning/"+appName.toLowerCase();
        
        if (!ret.endsWith(File.separator))
            ret += File.separator;
        
        return ret;
    }


    /**
     * Returns null on an unrecognised platform, or on Windows when the registry has no install
     * location.
     */
    private static String makeNonRoamingPreferencesPath()
    {
        String path;
        
        path = getDefaultProperty("application.preferences");
        
        if (path == null) {
            if (OSTricks.usingMac) {
                path = "/Library/Preferences/";
            }
            else if (OSTricks.usingWindows) {
                path = makeWindowsNonRoamingPreferencesPath();
            }
            else if (OSTricks.usingLinux) {
                path = makeLinuxNonRoamingPreferencesPath();
            }
        }
        return path;
    }


    private static String makeRoamingPreferencesPath()
    {
        String path;
        
        path = getDefaultProperty("user.preferences");
        
        // A "user.preferences" override is honoured only if it already exists and is writable.
        // Otherwise the platform default is used.
        if (path != null) {
            File p = new BetterFile(path);
            if (p.exists() && p.canWrite()) {
                return path;
            }
        }
        
        if (OSTricks.usingMac) {
            if (OSTricks.usingLionOrLater) {
                path = getUserWorkingDirectory();
            }
            else {
                path = getUserHomePath();
            }
            // getUserWorkingDirectory and getUserHomePath already end with a separator, so this
            // produces a doubled separator, for example "/Users/a//Library/Preferences/".
            path += "/Library/Preferences/";
        }
        else if (OSTricks.usingWindows) {
            path = makeWindowsRoamingPreferencePath();
        }
        else if (OSTricks.usingLinux) {
            path = getUserHomePath() + "/.tech4learning/";
        }
        
        return path;
    }

    
    private static String makeWindowsNonRoamingPreferencesPath()
    {
        String returnValue;
        
        returnValue = Registry.getAppValue(Application.getApplicationName(),
                                           (int)Application.getApplicationMajorVersion(),
                                           Registry.VALUE_INSTALL_LOC);
        
        //  Ensure ending directory separator '\'
        if (returnValue != null && !returnValue.endsWith(File.separator)) {
            returnValue += File.separator;
        }
        
        return returnValue;
    }


    private static String makeWindowsRoamingPreferencePath()
    {
        if (!OSTricks.usingWindows)
            return null;
            
        // Falls back to "Application Data" under the home folder when the registry has no AppData
        // shell folder.
        String p = Registry.getShellFolder(Registry.VALUE_APPDATA);

        if (p == null) {
            p = getUserHomePath() + File.separator + "Application Data";
        }

        p += (File.separator + "Tech4Learning");

        try {
            // The folder is created eagerly. A failure is ignored and the path is still returned.
            new File(p).mkdirs();
        } catch (RuntimeException e) {
            // ignore
        }
        
        return p + File.separator;
    }

}
