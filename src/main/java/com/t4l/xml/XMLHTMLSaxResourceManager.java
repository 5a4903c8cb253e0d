package com.t4l.xml;

import com.t4l.export.html.HTMLResourceManager;
import com.t4l.export.html.HTMLWriter;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.TaskDescription;

import java.util.Hashtable;

/**
 * Reader and writer can both use this ResourceManager and then an html writer
 * will use it internally.
 *
 * TODO: This class is a mess. It is trying to support two use cases but the htmlResourceManager needs to be always
 * broken out into two different classes.  When the HTML ResourceManager is just storing References, the should be done
 * with the HTMLResourceManager and ensure that I know when the writing of the HTML is done so I can finish up with XML and other.
 */
public class XMLHTMLSaxResourceManager extends HTMLResourceManager {
	
	private static long id = 0;

	private long myID;
	
	private HTMLResourceManager htmlResourceManager;
    private TaskDescription taskDescription;

    private Hashtable<String, Long> htmlFiles = new Hashtable<String, Long>();
	
	private boolean previewHandled = false;
	
	public XMLHTMLSaxResourceManager(){
		// Every instance gets the next number from a shared static counter. The counter is not
		// synchronized.
		myID = id++;
	}

	/**
	 * Must be called before any resource is added, because shouldAddResource uses
	 * htmlResourceManager.
	 */
	public void setHTMLWriter( HTMLWriter htmlWriter ) 
	{
		htmlResourceManager = (HTMLResourceManager) htmlWriter.getResourceManager();
		// Loads the names of files the HTML export already wrote, so those files are not added
		// again.
		HTMLWriter.readOldFiles( htmlWriter.getDestination(), "resources/site_files.map", htmlFiles );
	}
	
	/**
	 * Get the ID for this resource manager.  There should be only one
	 * resource manager for each MVD at a given time.  This id reproducible,
	 * in other words if you call this method twice it should return the
	 * same value.
	 */
	public long getID(){
		return myID;
	}
	
	@Override
	public String addUniqueResource( String name, ResourceWriter rw, int priority ){
		return addUniqueResource(name, rw);
	}
	
	@Override
	public String addUniqueResource( String name, ResourceWriter rw ) {

		if( shouldAddResource( name ) )
		{
			checkAndHandlePreview( name, rw );

			return super.addUniqueResource(name, rw);
		} // end if()
		else
		{
			// Names already present in the HTML export are handed to resourceCompare instead of
			// being added.
			return resourceCompare( name, rw );
		}

	}

	@Override
	public String addResource( String name, ResourceWriter rdw ) {

		if( shouldAddResource( name ) )
		{
			checkAndHandlePreview( name, rdw );

			return super.addResource(name, rdw);
		} // end if()
		else
		{
			return resourceCompare( name, rdw );
		}

	}

	private boolean shouldAddResource( String name )
	{
		
		// TODO: this is seriously messed up but I have no idea where src/misc is supposed to go, if anywheres.
		String htmlDir = htmlResourceManager.getDirectoryForResource( name );
		
		// Images can be dynamic, so always compare them in case they have changed.
		if("images/".equals( htmlDir ))
		{
			return true;
		} // end if()
		else
		{
			return htmlFiles.keySet().contains( name ) == false;
		} // end if/else() 
	} 
	
	private void checkAndHandlePreview( String name, ResourceWriter rw )
	{
		// Only the first "preview.png" is put directly into the resource table. Later ones are
		// added only by the normal path.
		if(previewHandled == false && name.equals("preview.png"))
		{
			resourceTable.put(name, rw);
			previewHandled = true;
			System.out.println("Added preview");
		} // end if()
	} 
}
