/*
 * Base for exporters that write a visual document as a set of named resources to a destination
 * folder. Subclasses supply the resource manager at construction and implement write and
 * flushResources. flushResourcesToFiles copies each resource, skipping those whose CRC matches the
 * previous export's map loaded by readOldFiles, and records every new CRC for writeWrittenFiles to
 * save. Failures while writing are collected rather than thrown, and reportNonFatalErrors shows
 * them afterwards.
 */
package com.t4l.export;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorDialog;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.FileManager;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Generic, reusable class that writes a document resembling a
 * Visual document.
 *
 */
public abstract class AbstractExportWriter {

    /* +--------------------------+
       |  Public Static Fields    |
       +-------------------------*/
    public static final ResourceWriter PLACE_HOLDER_WRITER = new ResourceWriter() {
        // Writes nothing; flushResourcesToFiles recognises this exact instance by identity and
        // skips it, so a name can be reserved in a resource table without producing a file.
        public void outputResource(java.io.OutputStream out) throws java.io.IOException {
            // does nothing!
        }
        public boolean isComparable() {
            return false;
        }
    };


    /* +--------------------------+
       |  Protected fields        |
       +-------------------------*/
    protected ResourceManager rm;
    protected TaskDescription taskDescription;
    protected static String lf = "\r\n";

    /**
     * Name to CRC of each resource handled in this export; writeWrittenFiles saves it as the map
     * for the next run.
     */
    protected Hashtable<String, Long> writtenFiles = new Hashtable<String, Long>();
    /**
     * Name to CRC from the previous export's map, filled by the instance readOldFiles.
     */
    protected Hashtable<String, Long> previousFiles = new Hashtable<String, Long>();
    
    /**
     * The name of the resource map file.
     */
    public static final String FILEMAP = "resources/site_files.map";

    private final Vector<String> errors = new Vector<String>();
    /**
     * The TreeSet drops duplicate warnings and keeps them sorted, so LocalizedString must be
     * comparable.
     */
    private final Set<LocalizedString> warnings = new TreeSet<LocalizedString>(); // eliminate duplicates!

    /* +--------------------------+
       |  abstract methods        |
       +-------------------------*/
    /**
     * Writes the visual.
     */
    public abstract boolean write( VisualCanvas view, VisualCanvas overviewCanvas,
    		Exportable[] content, TaskDescription task ) throws Exception;

    public abstract boolean isWriting();

    private ExportableFilter filter = null;
    
    /**
	 * @return Returns the filter.
	 */
	public ExportableFilter getFilter() {
		return filter;
	}

	/**
	 * @param filter The filter to set.
	 */
	public void setFilter(ExportableFilter filter) {
		this.filter = filter;
	}
    

    /* +--------------------------+
       |  protected methods       |
       +-------------------------*/

    /**
     * Writes the contents of the resource manager to the target location.
     */
    protected abstract void flushResources() throws Exception;

    /**
     * Returns the URL to the index file, if there is one.
     */
    public abstract URL getIndexURL();

    public AbstractExportWriter() {
        // The factory runs from this constructor, before a subclass's own field initializers, so
        // implementations must not rely on those fields.
        rm = createResourceManager();
    }

    protected abstract ResourceManager createResourceManager();

    /**
     * Returns the resource manager created by {@link #createResourceManager()} at construction.
     */
    public ResourceManager getResourceManager() {
        return rm;
    }

    /**
     * Queues the message for reportNonFatalErrors; a non-null throwable is also printed through
     * ErrorManager.
     */
    protected void addNonFatalError( String msg, Throwable t ) {
        errors.add( msg );
        if ( t != null )
            ErrorManager.println( t );
    }

    /**
     * Shows one dialog listing every collected error, separated by blank lines, and returns true;
     * returns false when there are none. The list is not cleared.
     */
    public boolean reportNonFatalErrors() {
        if ( errors.size() > 0 ) {
            StringBuffer msg = new StringBuffer();
            msg.append( Strings.Get("HTMLWriter.PublishingError") + ":\n\n" );
            for ( int i = 0; i < errors.size(); i++ ) {
                msg.append( errors.get( i ) + "\n\n" );
            }
            ErrorDialog.show( null, msg.toString().trim(), false, true, true );
            return true;
        } else {
            return false;
        }
    }

    public Set<LocalizedString> getWarnings() {
        return warnings;
    }
    
    public void readOldFiles( FolderWriterDestination destination, String fileMapPath ) {
        readOldFiles( destination, fileMapPath, previousFiles );
    }
    
    /**
     * A missing map (null reader) leaves the table untouched, and read errors are printed, not
     * thrown. Example: "a.png\t12345" maps to 12345, while "b.png" alone or "c.png\tx" maps to -1.
     */
    public static void readOldFiles( FolderWriterDestination destination, String fileMapPath, Hashtable<String, Long> previousFiles ) {
	    BufferedReader in = null;
		try {
		    Reader reader = destination.getReader( fileMapPath );
		    if ( reader == null ) return;
			in = new BufferedReader( reader );
			String TAB = "\t";
			String line;
			while ((line = in.readLine()) != null) {
	            // each line is "name<TAB>crc"; a missing or unparsable crc becomes -1
				int tabIndex = line.indexOf( TAB );
				if ( tabIndex == -1 ) {
                    previousFiles.put( line, new Long( -1 ) );
                } else {
                    String name = line.substring( 0, tabIndex );
                    long crc = -1;
                    try {
                        crc = Long.parseLong( line.substring( tabIndex + 1, line.length() ) );
                    } catch ( Exception e ) {
                        // ignore
                    }
				    previousFiles.put( name, new Long( crc ) );
                }
			}
			in.close();
		} catch ( IOException e ) {
			ErrorManager.println( e );
		} finally {
	        if ( in != null ) {
	            try {
	                in.close(); in = null;
	            } catch ( Exception e ) {
	                // ignore
	            }
	        }
		}
    	
    }
    
    /**
     * Builds the whole map in memory as one "name<TAB>crc" line per entry, in hashtable order,
     * then writes it out in one stream in the format readOldFiles parses.
     */
    public void writeWrittenFiles( FolderWriterDestination destination, String fileMapPath ) throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		BufferedWriter out = new BufferedWriter( new OutputStreamWriter( byteStream ) );
		Enumeration<String> e = writtenFiles.keys();
		while ( e.hasMoreElements() ) {
    		String key = e.nextElement();
    		Long value = writtenFiles.get(key);
    		out.write( key + "\t" + value.toString() );
    		out.newLine();
    	}
    	out.close();
    	byte[] bytes = byteStream.toByteArray();
    	OutputStream fos = destination.getOutputStream( fileMapPath );
    	fos.write( bytes );
    	fos.close();
    }

	protected void addWarning( LocalizedString warning ) {
	    warnings.add( warning );
	}
	
	protected void addWarnings( Collection<LocalizedString> newWarnings ) {
	    warnings.addAll( newWarnings );
	}
	
	/**
	 * Drains resourceTable, removing every entry as it goes, and updates previousFiles and
	 * writtenFiles in place.
	 */
	protected void flushResourcesToFiles( Map<String, ResourceWriter> resourceTable, TaskDescription masterTaskDescription, FolderWriterDestination destination, 
			Hashtable<String, Long> previousFiles, Hashtable<String, Long> writtenFiles ) {
	    
	    if ( masterTaskDescription == null ) masterTaskDescription = new TaskDescription(); // create a dummy task
	    
		List<TaskDescription.SubTaskDescription> unusedSubtasks = new ArrayList<TaskDescription.SubTaskDescription>();
		int ctr = 0;
		// take the next remaining key each time until the table is empty
		while ( ! resourceTable.isEmpty() ) {
			// divide up the task description into subtasks
			while ( unusedSubtasks.size() < resourceTable.size() ) {
				// Keeps at least one subtask per remaining resource. With 3 resources the first
				// round creates subtasks 0, 1 and 2; each round then removes one subtask and one
				// key, so no more are created.
				unusedSubtasks.add( masterTaskDescription.createSubTask( ctr++ ) );
			}
			
			TaskDescription.SubTaskDescription subtask = unusedSubtasks.remove( 0 );
			
			String key = resourceTable.keySet().iterator().next();
			ResourceWriter value = resourceTable.get( key );
			resourceTable.remove( key ); // remove early in case of an exception, hoping that the remaining resources will still be written
			// place holder? 
			if ( value == PLACE_HOLDER_WRITER ) continue;
            // A finished or cancelled subtask, or a cancelled master task, calls
            // handleCancellation, which by default throws out of the whole flush.
            if ( subtask.isFinished() || subtask.isCancelled() || masterTaskDescription.isCancelled() ) handleCancellation();
			subtask.setNote( Strings.Get("HTMLWriter.WritingFile", key.toString() ) );
			subtask.setIndeterminate( true );
			File resourceFile = null;
			try {
			    ResourceWriter writer = value;
				File cFile;
				String rname = key;
				
				// A FileResourceWriter already has its file on disk; any other writer is rendered
				// into a new temp file.
				if (writer instanceof FileResourceWriter)
				{
					cFile = ((FileResourceWriter)writer).getFile();
				}
				else
				{
					cFile = FileManager.createTempFile();
    			    cFile.createNewFile();
					// create a temp file during publication
    				FileOutputStream fout = new FileOutputStream ( cFile );
	    			writer.outputResource( fout );				
		    		fout.close();
									
				}
				
				
    			// A non-positive new CRC or a name missing from previousFiles forces a write.
    			// Example: previous 12345 and new 12345 skips the copy, while previous -1 and new
    			// 12345 writes.
    			long newCRC =  MiscIO.getCRC(cFile);
    			boolean needToWrite = true;
    			if ( (newCRC>0) && (previousFiles.get(rname) != null) ) {
    			    long previousCRC = previousFiles.get(rname).longValue();
                    needToWrite = previousCRC != newCRC;
                }
                    
				
				// only move a file that exists and is not empty
				if ( needToWrite && cFile.exists() && cFile.length()>0 ) 
				    destination.putFile( key.toString(), cFile, subtask );
  			
				// record CRC of written file.
				// always re-add so that next time lookups succeed
				writtenFiles.put( rname, new Long( newCRC ) );
				// Once processed, a name leaves previousFiles, so names still left after the loop
				// were not written in this run.
				if ( previousFiles.containsKey( rname ) ) previousFiles.remove( rname );
			} catch ( Exception ex ) {
			    // One failed resource is recorded as non-fatal and the loop moves to the next; the
			    // finally block finishes the subtask either way.
			    addNonFatalError( Strings.Get("HTMLWriter.MissingResourceMessage") + ": " + ex.getMessage(), ex );
			} finally {
				subtask.finish();
			}
			if (resourceFile!=null && resourceFile.length() == 0)
				resourceFile.delete();
    	}
	}	

	/**
	 * Helper method to ensure that all long-running methods can report
	 * cancellation uniformly.
	 * <p>
	 * By default, this method throws a UserCancelledException.
	 */
	public void handleCancellation() throws UserCancelledException {
	    // If an override returns instead of throwing, flushResourcesToFiles carries on writing the
	    // current resource.
	    throw new UserCancelledException();
	}

}
