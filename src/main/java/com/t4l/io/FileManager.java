package com.t4l.io;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.mac.jni.RuntimeExecutor;
import com.t4l.prefs.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.channels.FileLock;
import java.util.Hashtable;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * This class can be used to create temp files and folders. Both files and folders created in this manner
 * will be deleted when the program exits (different methods of cleaning up are used
 * depending on the operating system).
 *
 */
public class FileManager {

	/**
	 * Registered once, by a successful initialize, to clear the cache directory at exit.
	 */
	static private Thread shutdownHookThread = new Thread(){
		public void run(){
		FileManager.deleteTempFiles();
		}
		};

    public static String CACHEDIR_KEY = "cache.directory";

	private static File tmpDir = null;
    private static boolean initialized = false;
	private static boolean initializationResult = false;
	public static boolean WARN_FOR_LOW_DISK_SPACE = false;

	static int warningCtr = 0;

	static class DeleteFileJob extends Job {

		File file;

		public DeleteFileJob( File file ){
			this.file = file;
			setPriority( 0 );
		}

		public void run( ){
			file.delete();
			if (Debugger.isDebugging()){
				System.err.println( "FileMananger deleted file: " + file.getName() );
			}
		}
	}

	static Hashtable tempFileTable = new Hashtable();

	/**
	 * Runs at most once; later calls return the first result, even when that first attempt failed.
	 */
	public static boolean initialize( String applicationName ){

        if ( initialized ){
            return initializationResult;
        }

		try {

			if ( applicationName == null ){
				applicationName = "Unknown";
			}

			// A name like "My App.jar" at version 2.5 becomes "MyApp2", giving a cache folder such
			// as "MyApp2cache".
			applicationName = getFileNameWithoutSuffix( applicationName );
			applicationName = replaceText( applicationName, " ", "", true );
			//	the version is truncated to an int before being appended to the name
			try {
				int v = (int)com.t4l.Application.getApplicationVersion();
				applicationName += v;
			}
			catch ( Exception e ){
				//	version unavailable; keep the plain name
			}

			File preferredTemp = null;

			String preferredTempLocation = SystemConfiguration.getDefaultProperty( CACHEDIR_KEY );

			if(preferredTempLocation != null) {
				preferredTemp = new File(preferredTempLocation);
			}

			// A stored path containing "unknowncache" came from a run without an application name,
			// so the default location is used instead.
			if (preferredTemp != null && preferredTemp.getName().toLowerCase().indexOf("unknowncache") != -1)
				preferredTemp = null;

			if ( preferredTemp == null ){
				preferredTemp = new File( SystemConfiguration.getTempDirectoryPath(), applicationName+"cache" );
			}

			tmpDir = testCacheAccess( preferredTemp );

			if (PreferenceManager.roaming!=null){
				PreferenceManager.roaming.setFile(CACHEDIR_KEY, tmpDir);
			}


			System.out.println( "Cache Directory: " + tmpDir.getAbsolutePath() );



			if ( ! tmpDir.exists() ) tmpDir.mkdir();


			// Set before createTempLock, because that calls createTempFile, which calls initialize
			// again and would otherwise recurse.
			initialized = true;
			createTempLock();
			Runtime.getRuntime().addShutdownHook( shutdownHookThread );
			initializationResult = true;

		} catch ( Throwable e ){
			ErrorManager.println( e );
			initializationResult = false;
		}
		finally {
			initialized = true;
		}

		return initializationResult;

	}

    /**
     * Scanning resumes after the inserted text, so a replacement containing the search text does
     * not loop forever; an empty search text also ends once i reaches the string length.
     */
    private static String replaceText( String s, String find, String replace, boolean replaceAll ){

		int i = 0;
		int t;
		while ( i < s.length() ){

			t = s.indexOf( find, i );
			if ( t == -1 ){
				i = s.length();
			}
			else {
				s = s.substring( 0, t ) + replace + s.substring( t + find.length(), s.length() );
				i = t + replace.length();
				if ( ! replaceAll ) i = s.length();
			}
		}
		return s;
    }

    /**
     * Returns "" for no dot, a leading dot such as ".profile", or an extension longer than
     * charCountLimit.
     */
    private static String getSuffix( String s, boolean convertToLowerCase, int charCountLimit ){

		String suffix = "";
		int i = s.lastIndexOf( "." );
		if ( i == -1 ) return "";
		if ( i == 0 ) return "";
		suffix = s.substring( i + 1 );
		if ( suffix.length() <= charCountLimit ){
			if ( convertToLowerCase ) return suffix.toLowerCase();
			return suffix;
		}
		return "";
    }

    private static String getFileNameWithoutSuffix( String s ){

		String suffix = getSuffix( s, false, 5 );
		if ( suffix == null || suffix.length() == 0 ){
			if ( s.indexOf( ".snippet" ) != -1 ){
				return s.substring( 0, s.lastIndexOf( ".snippet" ) );
			}
			else if ( s.indexOf( ".button" ) != -1 ){
				return s.substring( 0, s.lastIndexOf( ".button" ) );
			}
			return s;
		}
		// lastIndexOf(suffix) - 1 drops the dot too: "a.b.txt" gives "a.b".
		return s.substring( 0, s.lastIndexOf( suffix ) - 1 );

    }





	/**
	 * If the inputted File is a directory, it will attempt to write to that
	 * directoy.  If that is not possible for any reason, it attempts to use
	 * a temp directory.  If that is not possible for any reason, an exception
	 * is thrown.  The actual directory being used to store all of the temp
	 * files is returned.
	 */
	public static File testCacheAccess( File f ){

		if ( ! f.exists() ) f.mkdirs();

		if ( f.canWrite() ){
			File test = new File( f, "testwrite" );
			try {
				if ( ! ( test.createNewFile() && test.delete() ) ) throw new Exception( "" );
				return f;
			} catch ( Exception e ){
				// Will continue below
			}
		}

		File t = null;
		try {
			// Get tempFile name simply to determine the location of the temp directory
			//	Enforce a minimum of 5 characters for the prefix
			String baseName = f.getName();
			// Trailing digits are trimmed so the prefix is not confused with the digits
			// createTempFile appends; short names are padded because createTempFile needs a prefix
			// of at least 3 characters.
			int i = lastIndexOfNonDigit( baseName );
			baseName = baseName.substring( 0, i+1 );
			while ( baseName.length() < 5 ) baseName += "x";
			t = File.createTempFile( baseName, "" );
			String p = t.getAbsolutePath();
			//	Try directories named after growing prefixes of the temp file's trailing digits
			for ( i=lastIndexOfNonDigit( p )+1; i<p.length(); i++ ){
				String substring = p.substring(0,i);
				File file = new File( substring );
				System.err.println( "Preferred Cache Directory Access Failed, testing use of: " + substring );
				// The placeholder file itself is deleted so the full path can be made a directory
				// on the last iteration.
				file.delete();
				boolean b = file.mkdir();
				if ( b ) {
					// Just because we got b doesn't mean we have write permission...
					File test = new File( file, "testwrite" );
					try {
						if ( ! ( test.createNewFile() && test.delete() ) ) throw new Exception( "" );
						return file;
					} catch ( Exception e ){
						// Will continue below
					}

				}
			}

		} catch ( Exception e ){
			// Will throw exception below
		}

		throw new RuntimeException( "Unable to create a usable cache location in either " + f.getAbsolutePath() + " or " + ( t != null ? t.getAbsolutePath() : null ) );

	}

	private static int lastIndexOfNonDigit( String s ){
		for ( int a=s.length()-1; a>=0; a-- ){
			char c = s.charAt( a );
			if ( ! Character.isDigit( c ) ) return a;
		}
		return -1;
	}

	/**
	 * The returned File names the folder just created at the path of the deleted temp file.
	 */
	public static File createTempFolder( String name ) throws Exception {
		String prefix = name;
		File t = File.createTempFile( prefix, "" );
		String p = t.getAbsolutePath();
		t.delete();
		File dir = new File( p );
		boolean b = dir.mkdir();
		if ( ! b ) throw new RuntimeException( "Unable to create temp folder" );
		return t;
	}

	public static void deleteTempFiles() {
		deleteTempFiles( false );
	}

    public static void deleteTempFiles( boolean blocking ){
	
	
		// Nothing to do when initialize never ran or the directory is already gone.
		if (tmpDir==null) return;
        if ( ! tmpDir.exists() ){
            return;
        }


		//	Unlock
		deleteTempLock();

		//
		//	Files still referenced by the clipboard manager must not be deleted, so the
		//	whole directory is only removed when there is nothing to keep.
		//


		boolean processNotUsed = false;
		Process p = null;

		try {

			Set filesToKeep = ClipboardManager.getCachedFilesToKeep();

			// A single recursive delete is only used when nothing must be kept; otherwise files
			// are removed one by one from the top level.
			if ( filesToKeep.isEmpty() ){
				if ( OSTricks.usingWindows ){
					//	"Windows Delete Command"
					String[] cmd = { "cmd", "/C", "rmdir", tmpDir.getAbsolutePath(), "/S", "/Q" };
					p = Runtime.getRuntime().exec( cmd );
				}
				else if ( OSTricks.usingMac ){
					//	in a sandbox or on newer Java versions the native executor is used instead
					if ( Sandbox.isActive() || ( SystemConfiguration.getJavaVersion() > 1.79 ) ){
						RuntimeExecutor.execute( "/bin/rm", new String[] { "-R", tmpDir.getAbsolutePath() } );
						processNotUsed = true;	//	the RuntimeExecutor handles everything
					}
					else {
						p = Runtime.getRuntime().exec( new String[] { "rm", "-R", tmpDir.getAbsolutePath() } );
					}
				}
				else if ( OSTricks.usingLinux ){
					p = Runtime.getRuntime().exec( new String[] { "rm", "-R", tmpDir.getAbsolutePath() } );
				}
			}
			else {
				//	Walk through the directory one-by-one deleting the files that we don't need
				//	anymore, while leaving the desired files in place
				File[] files = tmpDir.listFiles();
				for ( int a=0; a<files.length; a++ ){
					File t = files[a];
					if ( ! filesToKeep.contains( t ) ){
						t.delete();
					}
				}
				processNotUsed = true;	//	because we did the deletion without a separate process
			}

			if ( p != null ){
					// Without blocking, the delete process may still be running when this method
					// returns.
					if (blocking) p.waitFor();
			}
			else {
				if ( ! processNotUsed ){
					throw new RuntimeException( "FileManager: Failure Deleting Temp Files (Unknown Operating System)" );
				}
			}

		} catch ( IOException e ){
			e.printStackTrace();
		} catch ( InterruptedException ie ){
			ie.printStackTrace();
		}

	}

	private static FileLock tempLock;

	private static void createTempLock( ){
		try {
			// The lock file sits inside the cache directory; failures leave tempLock null and
			// deleteTempLock then does nothing.
			File file = createTempFile( -1, null, "lock", "tmp", true );
			RandomAccessFile f = new RandomAccessFile( file, "rw" );
			tempLock = f.getChannel().lock();
		} catch ( IOException e ){
			//	ignored; the cache simply stays unlocked
		}
	}

	private static void deleteTempLock( ){
		if (tempLock==null) return;
		try {
			tempLock.release();
		} catch ( IOException e ){
			//	ignored
		}
	}

	public static File createTempFile ( ) throws IOException {
		return createTempFile( -1, null, "random", "tmp", true );
	}

	public static File createTempFile ( long id, File parent, String name, String suffix, boolean deleteOnExit ) throws IOException {

		//	Allow event dispatch and main to call into this method without waiting for
		//	initialization to complete; other threads wait until it is done
		if ( ( ! SwingUtilities.isEventDispatchThread() ) && ( ! Thread.currentThread().getName().equals( "main" ) ) ){
			while ( ! initialized ){
				try { Thread.sleep(50); } catch( InterruptedException ie ){ Thread.yield(); }
			}
		}
		
		initialize( null );	//	OK, we'll attempt to call initialize even from here, if necessary

		if (WARN_FOR_LOW_DISK_SPACE){
			warningCtr++;
			// Disk space is checked on every 100th call, not on each one.
			if (warningCtr==100){
				long t = System.currentTimeMillis();
				DiskSpaceMonitor.checkTempDirectory();
				t = System.currentTimeMillis() - t;
				warningCtr=0;
			}
		}

		if ( parent == null ) parent = tmpDir;

		File file = null;
		try {

			name = MiscIO.makeValidFileName( name );
			String prefix = name;
			if ( prefix == null ) prefix = "tmp";
			//	URL-encode the prefix so it only holds file-name-safe characters
			prefix = URLEncoder.encode( prefix, "UTF-8" );
			// Prefixes longer than 11 characters are cut to 10; exactly 11 is kept.
			if ( prefix.length() > 11 ) prefix = prefix.substring( 0, 10 );

			if ( suffix != null && suffix.startsWith( "." ) ) suffix = suffix.substring( 1 );

			if ( suffix == null || suffix.length() == 0 ){
				suffix = getSuffix( prefix, false, 5 );
				if ( suffix == null || suffix.length() == 0 ){
					suffix = "tmp";
				}
				else {
					prefix = prefix.substring( 0, prefix.lastIndexOf( "." + suffix ) );
				}
			}

			//	Slashes and backslashes are removed from the prefix
			prefix = replaceText( prefix, "\\", "", true );
			prefix = replaceText( prefix, "/", "", true );

			//	Enforce minimum of 3 bytes for name
			while ( prefix.length() < 3 ) prefix += "x";

			if ( deleteOnExit ){
				if ( ( ! parent.exists() ) && ( ! parent.mkdirs() ) ){
					throw new IOException( "mkdirs failed for \"" + parent.getAbsolutePath() + "\"" );
				}
				// Only files placed under parent, by default the cache directory, are removed by
				// the cleanup at exit; the other branch uses the system temp directory.
				file = File.createTempFile( prefix, "." + suffix, parent );
			}
			else {
				file = File.createTempFile( prefix, "." + suffix );
			}
			// An id of -1 skips the table; any other id makes name + "." + id a key whose previous
			// file is replaced.
			if ( id != -1 ){
				//	Any file previously created under the same name and id
				//	is deleted in the background and replaced by the new one
				String ID = name + "." + id;
				if ( tempFileTable.get( ID ) != null ){
					File f = (File)tempFileTable.get( ID );
					JobManager.background.addJob( new DeleteFileJob( f ) );
					tempFileTable.remove( ID );
				}
				tempFileTable.put( ID, file );
			}
			return file;

		} catch ( IOException e ){

			System.err.println( "File: " + file );
			if ( file != null ) System.err.println( "file.exists(): " + file.exists() + " file.canWrite(): " + file.canWrite() + " file.canRead(): " + file.canRead() );

			System.err.println( "Parent: " + parent );
			if ( file != null ) System.err.println( "parent.exists(): " + parent.exists() + " parent.canWrite(): " + parent.canWrite() + " parent.canRead(): " + parent.canRead() );

			System.err.println( "Suffix: " + suffix );
			System.err.println( "Name: " + name );
			System.err.println( "The following error occurred while trying to create a temp file:" );
			e.printStackTrace();
			return null;
		}

	}

	public static boolean isTempFile( File f ){
		String path = f.getAbsolutePath();
		// Matches the cache path anywhere in the path, but the system temp path only as a prefix;
		// tmpDir must be set.
		if ( path.indexOf( tmpDir.getAbsolutePath() ) != -1 ) return true;
		if ( path.indexOf( System.getProperty( "java.io.tmpdir" ) ) == 0 ) return true;
		return false;
	}

	public static File getTempDirectory( ){
		return tmpDir;
	}





}
