package com.t4l.prefs;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**Class stores Preferences as a compressed properties file.
*/
public class FileStorageHandler implements PreferenceStorageHandler {
	
	File file = null;
	boolean roaming = false;
	boolean supportsExternalResources = true;
	
	/**
	 * Creation failure is only logged; canRead and canWrite then report on the file as it stands.
	 */
	public FileStorageHandler( File file, boolean supportsExternalResources ){
		this.file = file;
		this.supportsExternalResources = supportsExternalResources; 
		// attempt to create the file; errors are only reported.
		try{
		    file.createNewFile();
		}catch( Exception ex) {
		    // A null file makes createNewFile throw, which is caught here and logged as "file:
		    // null".
		    System.err.println("file: \"" + file + "\"" );
		    if( file == null ) {
		        System.err.println("file: null" );		        
		    }else {
		        System.err.println("file: \"" + file.getAbsolutePath() + "\"" );
		    }
		    ErrorManager.println( ex );
		}
	}

	/**
	 * getFile may return null on an IOException. In that case createNewFile throws
	 * NullPointerException, which is caught and logged, and the handler then reports it cannot
	 * read or write.
	 */
	public FileStorageHandler( String name, boolean roaming, boolean supportsExternalResources )throws Exception {
		this.roaming = roaming;
		this.supportsExternalResources = supportsExternalResources; 		
		File file = getFile(name, roaming);
		this.file = file; // record the file we just got		
		// attempt to create the file; errors are only reported.
		try{
		    file.createNewFile();
		}catch( Exception ex) {
		    System.err.println("name: \"" + name + "\"" );
		    System.err.println("roaming: " + roaming );
		    if( file == null ) {
		        System.err.println("file: null" );		        
		    }else {
		        System.err.println("file: \"" + file.getAbsolutePath() + "\"" );
		    }
		    ErrorManager.println( ex );
		}
	}

	public boolean canRead() {
		if( file == null ) {
		    // If we could not create the file 
		    return false;
		}
		
		try{
			// An empty file counts as unreadable, so a freshly created file is treated as having
			// no stored preferences.
			return (file.exists() && (file.length() > 0) && file.canRead());
		} catch (Exception ex) {
			if( PreferenceManager.debugging ) ErrorManager.println(ex);
			return false;
		}
	}

	public boolean canWrite() {
	    
	    if( file == null ) {
            // If we could not create the file 
	        return false;
	    }
	    
		try{
			return file.canWrite();
		} catch (Exception e) {
			if( PreferenceManager.debugging ) ErrorManager.println(e);
			return false;
		}
	}

	/**
	 * Throws NullPointerException when file is null; callers are expected to check canWrite first.
	 */
	public void save( Properties info ) throws IOException {
		// We can save only if our File object is not null
		file.createNewFile();

		FileOutputStream fos = new FileOutputStream( file );
		try {
			// Closing dos finishes the compressed stream; without this the file would hold
			// incomplete deflate data. The finally block still closes fos if store fails.
			DeflaterOutputStream dos = new DeflaterOutputStream( fos, new Deflater( Deflater.BEST_COMPRESSION ) );
			info.store(dos, "Preferences");
			dos.close();
		} finally{
			fos.close();
		}
	}
	
	public String toString(){
	    
	    if( file == null ) {
	        // If we could not create the file 
	        return "File (null)";
	    }
	    
		return "FilePreferenceHandler[" + file.getAbsolutePath() + " canRead=" + canRead() + " canWrite=" + canWrite() + " supportsExternalResources=" + supportExternalResources() + "]";		
	}

    /**Returns the location of <tt>fileName</tt>.  Note that this method creates prefs
     * folders as necessary.
     */
    protected static File getFile( String fileName, boolean roaming ){
    	if( fileName == null )
    		throw new RuntimeException("Attempt to access preferences before told the name of the preference file.");
    	    	
        File file = null;
        if( roaming )
            file = new File( SystemConfiguration.roamingPreferencesFolder, fileName );
        else
            file = new File( SystemConfiguration.nonRoamingPreferencesFolder, fileName );
     
        try{
            if(! file.exists() ){
                // Make the directory if necessary
                try{
                    File parentDir = MiscIO.getParentFile(file);
                    parentDir.mkdirs();
                }catch( RuntimeException ex ){
                    System.err.println("file.getAbsolutePath() = \"" + file.getAbsolutePath() + "\"" );
                    System.err.println("file.getParentFile() = " + file.getParentFile() + "" );
                    System.err.println("file.getParent() = " + file.getParent() + "" );                    
                    throw ex;
                }
                
                file.createNewFile();

                // Set file permissions        	
              	if( (OSTricks.usingMac || OSTricks.usingLinux) && (! roaming) ) { 
              		String [] cmd = new String[] {"chmod", "775", file.getAbsolutePath() };
              		
                    try{
						Process p = Runtime.getRuntime().exec(cmd);
						InputStream in = p.getInputStream();
						System.out.println( new String( MiscIO.readInputStream( in,  null, -1 ) ) );                    

						// Waits until chmod finishes, so the permissions are in place before the
						// file is returned.
						int exitStatus = p.waitFor();
						System.out.println("Exit Status: " + exitStatus );
					} catch( Exception ex ) {     
						// Ignore it.
					}
              	}
            }
            
            return file;
        }catch( IOException ex ){
            // If this message pops up then something is *really* wrong
            // because preferences will NOT be able to be set.
            System.err.println("The following error occurred while trying to create the file \"" + file.getAbsolutePath() + "\":"); 
            ErrorManager.println( ex );
            return null;
        }
    }
	
	public Properties load() throws IOException {
		
		Properties properties = new Properties();
		
		// The file must hold the deflate-compressed format written by save; an empty or
		// uncompressed file fails to load.
		FileInputStream in = new FileInputStream( file );
		try{
			InflaterInputStream in2 = new InflaterInputStream( in );
			
			properties.load( in2 );
			in2.close();
		}finally{
			in.close();
		}
		
		return properties;
	}

    /**Returns the file that stores these preferences
     */    
    public File getFile(){
        return file;
    }

	public boolean supportExternalResources() {
		return supportsExternalResources;
	}	
}
