/*
 * Buffers text lines, each optionally prefixed with a time stamp and a per-process ID, and appends
 * the buffer to the file every N logged calls, and also from a shutdown hook and from finalize.
 * print and println both go through _printObj, which splits multi-line text, appends to the shared
 * StringBuffer, counts calls and calls saveLog when the count reaches the saving frequency.
 */
package com.t4l.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class FileLogger {
	
	/**
	 * Four uppercase hex digits from a time-seeded Random, shared by every logger in the JVM; for
	 * example 255 becomes "ff", is padded to "00ff" and yields "0x00FF".
	 */
	static final String uniqueProcessID = createUniqueID();
	
	File file;
	
	private static String createUniqueID(){
		
		Random r = new Random( System.currentTimeMillis());
		int i = r.nextInt(65536);	//	16 bits...2 bytes...16^4 possible values
		String s = Integer.toString(i,16);
		//	pad with leading 0s if necessary
		while ( s.length() < 4 ) s = "0"+s;
		return "0x" + s.toUpperCase();
		
	}
	
	StringBuffer sb = new StringBuffer();
	/**
	 * With savingFrequency 0 the test savingCtr >= savingFrequency always passes, so every call
	 * writes the file; with 3, every third counted call writes.
	 */
	int savingFrequency = 0, savingCtr = 0;
	boolean timeStampVisible = true;

	public FileLogger( File f, boolean deleteLog ) throws IOException {
		
		if ( f == null ) throw new IllegalArgumentException( "The file passed to a FileLogger cannot be null.");
		
		try { f.createNewFile(); } catch ( IOException ioe ){
			System.err.println( "An error occurred while trying to create the file \"" + f.getAbsolutePath() + "\"." );
			throw ioe;
		}
		
		if ( ! f.canWrite() ){
			throw new IllegalArgumentException( "Attempted use the file \"" + f.getName() + "\" as a log, but that file is write-protected." );
		}
		
		file = f;
		// The file is created and checked for write access before it is deleted, so a cleared log
		// is created again by the next saveLog.
		if ( deleteLog ) {
			f.delete();
		}
		
		Runtime.getRuntime().addShutdownHook( new Thread() { public void run() { saveLog(); }});
		
		
	}
	
	public FileLogger( File f, boolean deleteLog, int loggingFrequency ) throws IOException {
		this( f, deleteLog );
		setLoggingFrequency( loggingFrequency );
	}
	
	protected void finalize(){
		saveLog();
	}
	
	static SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss:SSS Z" );
	public static synchronized void appendTimeStamp( StringBuffer sb, boolean startWithTab ) {
		sb.append( "[" );
		sb.append( formatter.format( new Date() ) );
		sb.append( " " );
		sb.append( uniqueProcessID );
		sb.append( "]" );
		if ( startWithTab ) sb.append( "\t" );
	}
	
	public boolean print( Object o ){
		return _printObj( o );
	}
	
	public boolean println( Object o ){
		return _printObj( o );
	}
	
	private synchronized boolean _printObj( Object o ){
		
		String s;
		if ( o == null ){
			s = "null";
			if ( timeStampVisible ){
				appendTimeStamp( sb, true );
			}

			sb.append( s + "\r\n" );
		}
		else{
			s = o.toString();
			if ( s.length() > 0 ){
				if ( s.indexOf( "\n" ) == -1 ){
					if ( timeStampVisible ){
						appendTimeStamp( sb, true );
					}
					sb.append( s + "\r\n" );
				}
				else{
					// Limit -1 keeps empty pieces, but the recursion skips empty strings; each
					// piece still bumps the counter, so "a\nb" counts three calls: two pieces plus
					// this outer one.
					String[] returnSplit = s.split( "\n", -1 );
					for ( int i=0; i<returnSplit.length; i++ ){
						_printObj( returnSplit[i] );
					}
				}
			} 
		}
		
		savingCtr++;
		if ( savingCtr >= savingFrequency ){
			savingCtr=0;
			return saveLog();
		}
		return true;
		
		
	}
	
	public boolean saveLog(){
		
		boolean returnValue = false;
		
		
		synchronized( this ){
		
			try {
				file.createNewFile();	//	failure creating the new file will throw an exception
				// Append mode means each save adds only the text buffered since the last
				// successful save.
				FileOutputStream os = new FileOutputStream( file.getAbsolutePath(), true );
				os.write( sb.toString().getBytes() );
				os.close();
				sb.delete(0,sb.length());
				returnValue = true;
			} catch ( Exception e ){
				//	ignored; the buffered text is kept for the next attempt
			}
			
		}
		
		return returnValue;
		
	}
	
	public boolean setLoggingFrequency( int f ){
		
		synchronized( this ){
			savingFrequency = f;
			// Lowering the frequency to or below the current count writes at once and returns the
			// save result; otherwise the method returns false even though nothing failed.
			if ( savingCtr >= savingFrequency ){
				savingCtr=0;
				return saveLog();
			}
			
			return false;
		}
		
	}

	public void setTimeStampVisible( boolean b ){
		timeStampVisible = b;
	}

	public boolean isTimeStampVisible(){ return timeStampVisible; }


}
