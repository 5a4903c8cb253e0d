package com.t4l.qt;

import com.t4l.OSTricks;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.apache.commons.codec.DecoderException;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.comp.Component;
import quicktime.std.movies.Atom;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.util.QTHandle;

public class MiscQT implements StdQTConstants {

	public static Object syncObject = new Object();

	/**
	 * This utility method functions like File.createTempFile(), except that the
	 * resulting file is a quicktime.io.QTFile instead of a java.io.File
	 * 
	 * It may throw QuickTime exceptions since initializing a QTFile requires a
	 * running QuickTime.
	 * 
	 * No folder name should be passed as the personal temp file folder supplied
	 * by FileManager will be used.
	 */
	public static QTFile createTempFile(String selectExtension)
			throws IOException, QTException {
		// The temp file is created first so that the existence check in getQTFile passes.
		File file = FileManager.createTempFile(-1, null, "qtmov", selectExtension, true);
		return getQTFile(file, true);
	}// end:createTempFile()

	/** Get a QTFile representation of a java.io.File */
	public static QTFile getQTFile(File f, boolean existanceRequired)
			throws QTException {
		QTFile file;
		// QTFile construction is tried three ways: the File as given, its absolute form, then the
		// path taken from its file: URL. Each attempt's failure, including a missing file when
		// existence is required, is swallowed so the next form is tried.
		try {
			file = new QTFile(f);
			if (existanceRequired && !file.exists())
				throw new QTException("File doesn't exist.");
			else
				return file;
		} catch (QTException exception1) {
		}
		try {
			file = new QTFile(f.getAbsoluteFile());
			if (existanceRequired && !file.exists())
				throw new QTException("File doesn't exist.");
			else
				return file;
		} catch (QTException exception2) {
		}
		try {
			// Cutting "file:" from the URL leaves the percent-encoded path, for example
			// "/tmp/a%20b.mov" for a file named "a b.mov".
			file = new QTFile(f.toURI().toURL().toString().substring(
					"file:".length()));
			if (existanceRequired && !file.exists())
				throw new QTException("File doesn't exist.");
			else
				return file;
		} catch (Exception exception3) {
		}
		// Reached only when all three forms failed or the file was missing in each.
		throw new QTException("File could not be found: " + f);
	}

	/**
	 * This is a low-level method pretty similar to MovieExporter.toFile() which
	 * does some progress bar stuff.
	 */
	public static void convertMovie(QTFile destFile, Movie theMovie,
			final TaskDescription taskDescription, MovieExporter exporter,
			String monitorNote) throws Exception {

		MovieProgress mp = getMovieProgress(taskDescription, monitorNote);
		exporter.setProgressProc(mp);
		// The whole movie is exported, from time 0 for its full duration.
		exporter.toFile(destFile, theMovie, null, 0, theMovie.getDuration());

	}//end:convertMovie

    /**
     * Return a MovieProgress object that reports movie progress, such as with MovieExporter, to a TaskDescription.
     * @param note Contains a note to the user on the progress.  If null, a generic string is used.
     */
    public static MovieProgress getMovieProgress(final TaskDescription taskDescription, final String note) {
        return new MovieProgress()
        {
            public int execute(Movie m, int msg, int whatOperation, float percentDone)
            {
                if (taskDescription!=null)
                {
                    // This is called on every progress callback, so a cancellation request is
                    // noticed during the export.
                    taskDescription.checkCancellation();
                    // percentDone runs from 0 to 1 and is scaled to parts per thousand, so 0.25
                    // becomes 250 of 1000.
                    int i = (int) (1000 * percentDone);
                    taskDescription.setProgress(i, 1000);
                    if (note==null)
                        taskDescription.setNote(Strings.Get("QTMovieConverter.ConvertingStatus")); //$NON-NLS-1$
                    else
                        taskDescription.setNote(note);
                }
                // Returning 0 lets the operation continue.
                return 0;
            }
        };//end:MovieProgress
    }

    /**
     * Give the caller a MovieExporter object that can be used to export a movie
     * to the desired file type, using the settings saved in preferences or the
     * default settings. If the caller asks for the user to be prompted and the
     * user doesn't cancel the settings dialog, the chosen settings are saved.
     * 
     * @param fileTypeString
     *            String that describes the type of file, for example "mpg4".
     * @param settingsName
     *            String that describes the user's settings, for example
     *            "320x240". When null, "defaults" is used.
     * @param promptUser
     *            boolean that indicates whether the user should be shown the
     *            export settings dialog.
     * @param prefs
     *            where the settings are loaded from and saved to; may be null.
     * @return the MovieExporter with the loaded or user-selected settings.
     */
    public static MovieExporter getMovieExporter(String fileTypeString, String settingsName, boolean promptUser, PreferenceManager prefs) throws Exception {
        if (settingsName!=null)
            settingsName = settingsName.toLowerCase();
        if (fileTypeString!=null)
            fileTypeString = fileTypeString.toLowerCase();
        //The file type make a difference, because the values of preferences
        //apply to a single file type.
        String key = createStandardKey(settingsName, fileTypeString);

        // Without a prompt, cancelled stays true, so settings are saved only after a dialog that
        // was not cancelled.
        boolean cancelled = true;
        // The exporter is created with saved or default settings before the dialog, so the dialog
        // opens with those values.
        MovieExporter exporter = loadExporter(key, fileTypeString, prefs);
        if (promptUser) {
            try {
                // The sample movie is built once and shared through QTUtils. If copying or reading
                // it fails, the dialog is shown with whatever sample movie QTUtils holds, possibly
                // null.
                if (QTUtils.sampleFile==null) {                    
                    QTUtils.sampleFile = FileManager.createTempFile(-1, null, "sample", "MOV", false); //$NON-NLS-1$ //$NON-NLS-2$ 
                    InputStream in = QTUtils.class.getResource("tiny_test.MOV").openStream(); //$NON-NLS-1$
                    MiscIO.readFileFromInputStream(QTUtils.sampleFile, in, -1, "MOV"); //$NON-NLS-1$
                    in.close();
                    QTUtils.sampleMovie = readMovie(QTUtils.sampleFile);
                }
            } catch (Exception ex) {
                //Given any trouble, skip the sample file and just continue.
            }
            cancelled = exporter.doUserDialog(QTUtils.sampleMovie, null, 0, 0);
        }//end:if
        if (!cancelled && prefs!=null) {
            //Save the user's preferences if the user assigned values and didn't
            //cancel the settings dialog.
            String newString = new String(exporter
                    .getExportSettingsFromAtomContainer().getBytes(), Charset.forName("ISO-8859-1")); //$NON-NLS-1$

            prefs.setString(key, newString);

            prefs.save();

        }//end:if
        return exporter;
    }//end:getMovieExporter()

    /**
     * Get a MovieExporter object for a file type name, extension or OSType.
     * 
     * @return the MovieExporter for the first matching variant of the file type.
     */
public static MovieExporter createMovieExporter(String fileTypeString) throws QTException {
	
    final int componentType = 1936746868;//'spit'
    int componentSubType = 1299148630;//'MooV'
    
    MovieExporter exporter = null;

	//"mp4" is looked up under the "mpg4" OSType.
	if ("mp4".equals(fileTypeString))
		fileTypeString = "mpg4";
	
	// An extension is cut only when the dot is at index 3 or later, so "mpg4.mov" becomes "mpg4"
	// but "a.b" stays whole.
	if (fileTypeString.indexOf('.')>=3)
		fileTypeString = fileTypeString.substring(0, fileTypeString.indexOf('.'));
    
    //The case variants to try; three-letter names are also tried padded
    //with a space to make a four-character OSType.
    String[] s;
    // For "mp3" the order tried is "mp3", "MP3", "mp3 ", "MP3 ". The first variant whose exporter
    // can be created wins.
    if (fileTypeString.length()==3)
        s = new String[] {
            fileTypeString.toLowerCase(), fileTypeString.toUpperCase(), 
            fileTypeString.toLowerCase()+" ", fileTypeString.toUpperCase()+" ",};
    else
        s = new String[] {fileTypeString.toLowerCase(), fileTypeString.toUpperCase()};
    // componentSubType is set again in every branch, so its starting value before the loop is
    // never used by the fallback.
    for (int i=0; i<s.length; i++) {
        
        int fileType = 1299148630;//'MooV'
        
        //Special cases.
        if (s[i].indexOf("wav")!=-1) {
            fileType = 1463899717;//'WAVE'
            // A subtype of -1 marks that no component fallback is tried when the direct
            // MovieExporter constructor fails.
            componentSubType = -1;
        } else if (s[i].indexOf("dvc")!=-1) {
	        fileType = 1685480225;//'dvc!'
	        componentSubType = 1685480225;
    	} else if (s[i].indexOf("avi")!=-1) {
	        fileType = 1449547552;//'VfW '
	        componentSubType = 1449547552;
        } else if (s[i].indexOf("mov")!=-1) {
	        fileType = 1299148630;
	        componentSubType = 1299148630;
          } else if (s[i].indexOf("m4a")!=-1) {
	        fileType = 1299148630;
	        componentSubType = 1299148630;
	          } else if (s[i].indexOf("m4v")!=-1) {
		        fileType = 1299148630;
		        componentSubType = 1299148630;
        } else { //Just try to convert from string to OSType.
            // Any other name is converted directly to an OSType, which is why three-letter names
            // are also tried padded with a space to four characters.
            fileType = quicktime.util.QTUtils.toOSType(s[i]);
            componentSubType = -1;
        }
        // The fallback builds the exporter from an export component of componentType and the
        // subtype chosen above.
        try {
            exporter = new MovieExporter(fileType);
            return exporter;
        } catch (QTException ex) {
            //Try to get the exporter through a movie export component
            if (componentSubType!=-1) {
                try {
                    Component component = new Component(componentType, componentSubType);
                    exporter = new MovieExporter(component);
                    return exporter;
                } catch (QTException ex2) {
                }
            }
        }
    }//end:for
    System.err.println("MiscQT could not create a MovieExporter for \""+fileTypeString+"\""); //$NON-NLS-1$ //$NON-NLS-2$
    // Callers get a RuntimeException, not a QTException, when no variant yields an exporter.
    throw new RuntimeException("Unsupported file format \""+fileTypeString+"\""); //$NON-NLS-1$ //$NON-NLS-2$
}

/**
 * Get a MovieExporter for the movie format and load its saved or default settings.
 */
public static MovieExporter loadExporter(String key, String fileTypeString, PreferenceManager prefs) throws QTException {        
	
    MovieExporter exporter = MiscQT.createMovieExporter(fileTypeString);
    // The key may already be standard from getMovieExporter, in which case it is kept unchanged.
    key = createStandardKey(key, fileTypeString);
    // Saved preferences take precedence. The bundled defaults are used only when prefs is null or
    // has no entry for the key.
    String s = prefs==null? null : prefs.getString(key, null);
    byte[] t = null;
    if (s==null) {
        t = MiscQT.getDefaultExportSettings(fileTypeString, key, (Movie)null);
    }//end:if
    else {
        t = s.getBytes(Charset.forName("ISO-8859-1")); //$NON-NLS-1$
    }
    if (t==null) {
        return exporter;
    }
    try {
        AtomContainer ac = new AtomContainer();
        ac.setAtomData(new Atom(0), t);        
        // No more bytes are copied than the container holds or the array provides.
        int size = Math.min(ac.getSize(), t.length);
        ac.copyFromArray(0, t, 0, size);
        exporter.setExportSettingsFromAtomContainer(ac);
        System.out.println("MiscQT: I successfully loaded the settings: \""+key+"\".");
        System.out.println(encodeHex(t));
    } catch (Exception ex) {
        ErrorManager.println(ex);
        System.err.println("MiscQT: An error occurred trying to load settings for \""+key+"\".  I used the default settings and kept going.");
    }
    return exporter;
}//end:loadExporter

  
/**
 * Build the preferences key for a settings name and file type, in the form
 * used by the defaultQT.prefs file.
 */
private static String createStandardKey(String prefName, String fileType) {
    // A null name means the shared "defaults" settings.
    if (prefName==null) {
        prefName = "defaults";
    }
    
    //If the caller passed in a "standard key," just return it;
    //otherwise format the prefName into one.
    if (isStandardKey(prefName)) {
        return prefName;
    }
    
    prefName = prefName.toLowerCase();
    fileType = fileType.toLowerCase();
    String os = OSTricks.getOSNameString();
    // Only the first word of the OS name is used, so for example "Mac OS X" yields "Mac".
    if (os.indexOf(" ")!=-1)
        os = os.substring(0, os.indexOf(" "));
    String key = "qt.export."+prefName+"."+fileType+"."+os; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    
    //On Mac OS X 10.3 and later, prefer a key with the "103" suffix if
    //default settings exist for it.
    if (OSTricks.OperatingSystem.MAC_10_3.matchesOrExceeds(OSTricks.getOS())) {
        String osx103Key = key+"103"; //$NON-NLS-1$
        if (defaultSettings.containsKey(osx103Key))
            return osx103Key;
    }//end:if
    return key;
}//end:createStandardKey()

/**
 * Indicate whether the key parameter matches the standard form used
 * in the defaultQT.prefs file.
 */
private static boolean isStandardKey(String key) {
    // A standard key has the form "qt.export.<name>.<type>.<os>" with three non-empty parts.
    // Everything after the second dot counts as the OS part, even if it has more dots.
    int i = key.indexOf("qt.export."); //$NON-NLS-1$
    if (i!=0) {
        return false;
    }//end:if
    key = key.substring("qt.export.".length()); //$NON-NLS-1$
    i = key.indexOf('.');
    if (i==-1)
        return false;
    String prefName = key.substring(0, i);
    key = key.substring(i+1);
    i = key.indexOf('.');
    if (i==-1)
        return false;
    String fileType = key.substring(0, i);
    key = key.substring(i+1);
    String os = key;
    if (prefName.length()>0&&os.length()>0&&fileType.length()>0) {
        return true;
    }
    return false;
}
    
/**
 * Loaded once when the class is initialized. If the resource is missing or unreadable the error is
 * logged and the table stays empty, so every lookup then misses.
 */
private static Properties defaultSettings = loadDefaultSettings();

private static Properties loadDefaultSettings() {
    Properties _defaultSettings = new Properties();
    try {
        URL url = MiscQT.class.getResource("defaultQT.prefs"); //$NON-NLS-1$
        InputStream in = url.openStream();
        _defaultSettings.load(in);
        in.close();
    } catch (Exception ex) {
        ErrorManager.println(ex);
    }    
    return _defaultSettings;
}

/**
 * Return the default export settings stored in "defaultQT.prefs". The settings
 * are a block of bytes that control a quicktime movie exported with MovieExporter.
 * 
 * @param fileType
 *            The file type of the export settings.
 * @param name  The settings name or a standard key.
 * @param mov
 *            The movie shown in the settings dialog when new default
 *            settings are created.
 * @return the settings, or null if there are none.
 */
public static byte[] getDefaultExportSettings(String fileType, String name, Movie mov) {
    boolean REWRITE_PREFS_FILE = false;
    try {
        File file = null;
        // This flag is false, so the file branch is never taken and file stays null. Lookups then
        // read only the bundled table, and a missing key prints a warning and returns null.
        if (REWRITE_PREFS_FILE) {
            file = MiscFile.findFile("defaultQT.prefs", null, true, false, true); //$NON-NLS-1$
            if (file==null) {
                throw new RuntimeException();
            }
            try {
                InputStream in = new FileInputStream(file);
                defaultSettings.clear();
                defaultSettings.load(in);
                in.close();
            } catch (Exception ex) {
                ErrorManager.println(ex);
                return null;
            }
        }
        String key = createStandardKey(name, fileType);
        // With QuickTime older than version 6, a key with a "5" suffix is preferred when present,
        // and the plain key is used otherwise.
        if (QTSession.getMajorVersion()<6) {
            String pre6Key = key+"5"; //$NON-NLS-1$
            //Default settings whose key has a "5" suffix are used with
            //quicktime older than version 6.
            if (defaultSettings.containsKey(pre6Key)) {
                return decodeHex(defaultSettings.getProperty(pre6Key));
            }
        }
        // The rewrite flag also forces the dialog below, even when the key exists, so existing
        // defaults can be replaced.
        if (defaultSettings.containsKey(key)&&!REWRITE_PREFS_FILE) {
            System.out.println("MiscQT loaded the settings \""+key+"\"");
            return decodeHex(defaultSettings.getProperty(key));
        } else {
            if (file!=null) {
                System.out.println("MiscQT did not load the settings \""+key+"\"");
                if (!file.canWrite()) {
                    JOptionPane.showMessageDialog(null, "Although the file \"defaultQT.prefs\" exists, I can't write to it.\nSo the default QT settings will be used.");
                    return null;
                }
                int i = JOptionPane.showConfirmDialog(null,
                        "There are no default settings for \""
                        +fileType+"\"."+"\n"
                        +"Would you like to create them now?", 
                		"Default Options",
                		JOptionPane.YES_NO_OPTION);
                if (i==JOptionPane.YES_OPTION) {
                    MovieExporter e = createMovieExporter(fileType);
                    if (defaultSettings.containsKey(key)) {
                        try {
                            byte[] t = decodeHex(defaultSettings.getProperty(key));
                            AtomContainer ac = new AtomContainer();
                            ac.setAtomData(new Atom(0), t);        
                            int size = Math.min(ac.getSize(), t.length);
                            ac.copyFromArray(0, t, 0, size);
                            e.setExportSettingsFromAtomContainer(ac);
                        } catch (DecoderException ex) {
                            ex.printStackTrace();
                        }
                    }
                    boolean cancelled = e.doUserDialog(mov, null, 0, 0);
                    if (!cancelled) {
                        byte[] bytes = e.getExportSettingsFromAtomContainer().getBytes();
                        defaultSettings.setProperty(key, encodeHex(bytes));
                        FileOutputStream out = new FileOutputStream(file);
                        defaultSettings.store(out, "qt.export.defaults");
                        out.close();
                        System.err.println("New preferences saved: "+file.getAbsolutePath());
                        return bytes;
                    }//end:if
                    else {
                        // When the dialog is cancelled, the stored value, or null if none exists,
                        // is returned.
                        return decodeHex(defaultSettings.getProperty(key));
                    }
                }//end:if
            } else {
                System.err.println("There are no settings in \"defaultQT.prefs\" for the key \""+key+"\".  The default QT settings will be used; unless you specifically adjust these settings, your movie quality will be poor.");                
            }
            return null;
        }
        
    } catch (Throwable ex) {
        ErrorManager.println(ex);
        return null;
    }
}//end:getDefaultExportSettings

public static void shutdown() {
    synchronized(syncObject) {
        int ctr = 0;
        //Keep closing until no QuickTime session remains open.
        try {
            // Sessions may be opened more than once, so close is repeated until none remain. The
            // count is only used for the message.
            while (QTSession.isInitialized()) {
                ctr++;
                QTSession.close();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (ctr==0)
            System.out.println("No QuickTime sessions closed."); //$NON-NLS-1$
        else if (ctr==1)
            System.out.println("1 QuickTime session closed."); //$NON-NLS-1$
        else if (ctr>1)
            System.out.println(ctr+" QuickTime sessions closed."); //$NON-NLS-1$
    }
}//end:shutdown()

    /**
     * Returns a QuickTime-format movie read from the file.
     */
    public static Movie readMovie(File f) throws QTException, IOException {
        Movie theMovie = null;
        theMovie = Movie.fromFile(OpenMovieFile
                .asRead(MiscQT.getQTFile(f, true)));
        return theMovie;
    }

    public static void resampleAudioEntry(AudioEntry audioEntry,
            String quality) throws IOException {
        File f = audioEntry.getFile();
        File newAudio = resampleAudioFile(f, quality);
        if (newAudio!=null)
            audioEntry.setFile(newAudio);
    }

    public static File extractAudioAsWAVFile(File inFile, String downsampleQuality) {
        try {
            OpenMovieFile omf = OpenMovieFile.asRead(MiscQT.getQTFile(
                    inFile, true));
            Movie mov = Movie.fromFile(omf);
            File outFile = FileManager.createTempFile(-1,
                    null, "audio", "wav", true);
            // The temp file is deleted and recreated so that it exists and is empty before export.
            if (outFile.exists())
                outFile.delete();
            outFile.createNewFile();
    
            SoundMedia soundMedia = null;
            // Track indices are 1-based, so index i maps to track i+1. More than one sound track
            // aborts the extraction, and the null result comes from the catch below.
            for (int trackIndex = 0; trackIndex<mov.getTrackCount(); trackIndex++) {
                Track track = mov.getTrack(trackIndex+1);
                Media media = track.getMedia();
                if (media instanceof SoundMedia) {
                    if (soundMedia!=null)
                        throw new RuntimeException("too many tracks");
                    soundMedia = (SoundMedia) media;
                }
            }
            
            // An unrecognized quality leaves -1, which is passed on unchanged.
            int downsampleRate = -1;
            if (AudioUtilities.VALUE_QUALITY_HIGH.equals(downsampleQuality))
                downsampleRate = 44100;
            else if (AudioUtilities.VALUE_QUALITY_MED.equals(downsampleQuality))
                downsampleRate = 22050;
            else if (AudioUtilities.VALUE_QUALITY_LOW.equals(downsampleQuality))
                downsampleRate = 11025;
            
            QTAudio.extractAudioAsWaveFile(soundMedia, outFile, downsampleRate);
            
            return outFile;
        } catch (Exception ex) {
            ErrorManager.println(ex);
        }
        return null;
    }//end:extractAudioAsWAVFile

    static class MovieProgressTaskDescription implements MovieProgress {
        TaskDescription taskDescription;
        MovieProgressTaskDescription(TaskDescription td) {
            taskDescription = td;
        }
            public int execute(Movie m, int msg, int whatOperation, float percentDone) {
                taskDescription.setProgress((int)(1000*percentDone), 1000);
                return 0;
            }
    }
    
/**
 * A Hashtable is used so the cache can be reached from several threads.
 */
static Map<File, File> resampledMap = new Hashtable<File, File>();

/**
 * Possible quality values found in statics in 
 * AudioUtilities.
 * 
 * @throws IOException
 */
public static File resampleAudioFile(File f, String quality) throws IOException {
    // M4A default quality takes the export path and bypasses the cache.
    if (AudioUtilities.VALUE_M4A_DEFAULT.equals(quality))
        return resampleAudioFile(f, AudioUtilities.VALUE_M4A_DEFAULT, "m4a");
    // Results are cached per source file and reused only while the cached file still exists and is
    // non-empty. Otherwise a new conversion is done and replaces the entry.
    File returnValue = resampledMap.get(f);
    if (returnValue!=null&&returnValue.exists()&&returnValue.length()>0) {
        return returnValue;
    }
    
    returnValue = FileManager.createTempFile(-1,
            null, "audio", "wav", true);
    
    QTWaveConverter converter = new QTWaveConverter();
    converter.convert(f, returnValue, quality,null);
    System.err.println("converted "+f.getAbsolutePath()+" -> "+returnValue.getAbsolutePath());
    System.err.println("converted "+f.length()+" -> "+returnValue.length());
    
    resampledMap.put(f, returnValue);
    
    return returnValue;
}//end:resampleAudioFile

public static File resampleAudioFile(File f, String quality, String ext) {
    //Only the M4A default quality is supported here.
    if (quality!=AudioUtilities.VALUE_M4A_DEFAULT) {
        throw new IllegalArgumentException("Cannot export to type: "+quality);        
    }
    try {
        OpenMovieFile omf = OpenMovieFile.asRead(MiscQT.getQTFile(f, true));
        Movie mov = Movie.fromFile(omf);
        File outFile = FileManager.createTempFile(-1, null, "audio", ext, true);
        if (outFile.exists())
            outFile.delete();
        outFile.createNewFile();
    
        // The output file was just created, so requiring existence here holds.
        QTFile dest = MiscQT.getQTFile(outFile, true);
        MovieExporter exporter = new MovieExporter(1299148630);//'MooV'
        
		// With no default settings for the quality, the user chooses them in a dialog.
		if (quality==null||MiscQT.getDefaultExportSettings(quality, null, mov)==null) {
	            exporter.doUserDialog(mov, null, 0, 0);
		} else {
		    AtomContainer ac = AtomContainer
		            .fromQTHandle(new QTHandle(
		                    MiscQT
		                    .getDefaultExportSettings(quality, null, mov)));
		    exporter.setExportSettingsFromAtomContainer(ac);
		}
		// If the exporter rejects the movie, null is returned instead of the created empty file.
		if (exporter.validate(mov,null))
            exporter.toFile(dest, mov, null, 0, mov.getDuration());
		else {
        		outFile = null;
		}
        // Reclaiming memory is deferred and coalesced with other recent exports through
        // ReclaimMemoryThread.
        reclaimMemoryLater(true);
        	return outFile;
    } catch (Exception ex) {
        ErrorManager.println(ex);
        return null;
    }
}//end:resampleAudioFile

/**
 * Schedule a call to QuickTime's reclaimMemory after a short delay.
 */
public static void reclaimMemoryLater(boolean inEDTThread) {
    Thread wait = new ReclaimMemoryThread(inEDTThread);
    wait.start();
}//reclaimMemoryLater

static private void delay(long ms) {
    long start = System.currentTimeMillis();
    while (true) {
        long elapsed = System.currentTimeMillis()-start;
        if (elapsed>=ms)
            break;
        try {
            // Sleeps only the remaining time and at least 1 ms. An interrupt restarts the loop
            // instead of ending the wait, so the full delay always elapses.
            Thread.sleep(Math.max(1, ms-elapsed));
        } catch (InterruptedException ex) {
            continue;
        }
    }
}

/**
 * Wait one second after being created, then call reclaimMemory.  However,
 * if another timer is created after this one, this one will not call
 * reclaimMemory.  The inEDTThread flag tells whether the call is made
 * on the EDT.
 */
static class ReclaimMemoryThread extends Thread {
    
    static long idCtr = 0;
    /**
     * Each new thread takes the next id, so only the most recently created thread sees id equal to
     * idCtr-1 after its delay. Several calls within the delay therefore produce one reclaimMemory
     * call, made by the last thread created.
     */
    long id = idCtr++;
    long delay = 1000;
    boolean inEDTThread = false;
    
    public ReclaimMemoryThread(boolean inEDTThread) {
        super("timer to reclaim memory");
        this.inEDTThread = inEDTThread;
    }//end:ReclaimMemoryThread
    
    @Override
    public void run() {
        delay(delay);
        
        //if this isn't the most recently created ReclaimMemoryThread,
        //assume that another one has been created and that this one should
        //fall down dead.
        if (id!=idCtr-1) {
            return;
        }//end:if
        
        if (inEDTThread) {
            MiscAWT.invokeLater(new Runnable() {
                public void run() {
		            System.out.println("Calling QTUtils.reclaimMemory on the EDT");                    
                    quicktime.util.QTUtils.reclaimMemory();
		            System.out.println("Finished calling QTUtils.reclaimMemory");                    
                }//end:run
            });
        }
        else {
            System.out.println("Calling QTUtils.reclaimMemory off the EDT");                    
            quicktime.util.QTUtils.reclaimMemory();
            System.out.println("Finished calling QTUtils.reclaimMemory");                    
        }
    }//end:run
}//end:ReclaimMemoryThread

public static File exportOSType(File f, String fileType, String ext) {
    // fileType is converted directly, so it should be a four-character OSType.
    int osType = quicktime.util.QTUtils.toOSType(fileType);
    try {
        OpenMovieFile omf = OpenMovieFile.asRead(MiscQT.getQTFile(f, true));
        Movie mov = Movie.fromFile(omf);
        File outFile = FileManager.createTempFile(-1, null, "audio", ext, true);
        if (outFile.exists())
            outFile.delete();
        outFile.createNewFile();
    
        QTFile dest = MiscQT.getQTFile(outFile, true);
        MovieExporter exporter = new MovieExporter(osType);
	    if (exporter.validate(mov,null))
            exporter.toFile(dest, mov, null, 0, mov.getDuration());
	    else 
	        outFile = null;
        reclaimMemoryLater(true);
        return outFile;
    } catch (Exception ex) {
        ErrorManager.println(ex);
        return null;
    }
}//end:exportOSType

/**
 * Decode the hex text used to store settings in the properties files.
 */
private static byte[] decodeHex(String s) throws org.apache.commons.codec.DecoderException {
	// A null string gives null rather than an exception, so a missing property passes through as
	// no settings.
	if (s==null)
		return null;
	
	return org.apache.commons.codec.binary.Hex.decodeHex(s.toCharArray());

}
/**
 * Encode settings bytes as hex text for the properties files.
 */
private static String encodeHex(byte[] bytes) throws org.apache.commons.codec.DecoderException {
	if (bytes==null)
		return null;
	
	return new String(org.apache.commons.codec.binary.Hex.encodeHex(bytes));

}


}//end:MiscQT
