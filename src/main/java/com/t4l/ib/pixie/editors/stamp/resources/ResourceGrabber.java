package com.t4l.ib.pixie.editors.stamp.resources;

import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

class ResourceGrabber {

	/**
	 * Execute this class
	 * @param args ignored
	 */
	public static void main(String[] args) {
		try {
			final ResourceGrabber p = new ResourceGrabber();
			p.run();	
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			System.exit(0);
		}
	}  
	
	/**
	 * default ctor
	 */
	public ResourceGrabber() {
		// The class name minus its simple name keeps the trailing dot, e.g.
		// "com.t4l.ib.pixie.editors.stamp.resources.", so the derived paths end in a separator and
		// file names can be appended directly.
		classPath= classPath.substring(0, classPath.length() - ResourceGrabber.class.getSimpleName().length() );
		// Relative to the working directory. Gives e.g.
		// "source/com/t4l/ib/pixie/editors/stamp/resources/" on a '/' platform.
		resourcesDir = "source" + File.separatorChar + classPath;			 
		resourcesDir = resourcesDir.replace('.', File.separatorChar);
		// Resource-style path, e.g. "com/t4l/ib/pixie/editors/stamp/resources/". It is written
		// into the xml in place of each URL.
		classPath = classPath.replace('.', '/');
	}
	
	public void run() throws Exception {
		// Must run before any download call below.
		FileManager.initialize("ResourceGrabber");
		
		// get the list of category xml files
		Vector<File> files = new Vector<File>();
		// Locale files of every category are collected first, so downloadSourceFiles sees them
		// all. It numbers resources across the whole run.
		for( int categoryIndex = 0; categoryIndex < ids.length; ++categoryIndex){		
			files.addAll(grabCategory(ids[categoryIndex], defaultLocale , locales));			
		}
		
		// download all required source files
		downloadSourceFiles(files);	
	}
	

	/**
	 * Download all the source files, edit the xml files to properly include references, and delete the old source files 
	 * @param xmlFiles  the list of category xml files
	 */
	protected void downloadSourceFiles(List<File> xmlFiles) throws Exception{
		// delete previously downloaded, numbered .blender and .jpg files
		File parent = new File(resourcesDir);
		File[] children = parent.listFiles();
		for( int childIndex = 0; childIndex < children.length; ++childIndex){		
			String name = children[childIndex].getName();
			// Only files whose name before the suffix is an integer are removed. Category xml
			// files and hand-made resources with other names survive.
			if( name.endsWith(".blender") || name.endsWith(".jpg") ){
				String prefix = MiscIO.getFileNameWithoutSuffix(children[childIndex]);
				try{
					// Used only as a test: a non-numeric prefix throws and the file is kept.
					Integer.parseInt(prefix);
					if( !children[childIndex].delete() )
						throw new IOException();
				}
				catch( NumberFormatException e ){
				}
			}
		}
		
		// download new source files
		Hashtable<String, File> urlToFile = new Hashtable<String, File>();
		Hashtable<String, Integer> counters = new Hashtable<String, Integer>();
		for( int fileIndex = 0; fileIndex < xmlFiles.size(); ++fileIndex){		
			String[] lines = readFile(xmlFiles.get(fileIndex));
			for( int lineIndex = 0; lineIndex < lines.length; ++lineIndex){
				// Lines containing "<!" are skipped, so URLs inside comments or CDATA are left
				// untouched.
				if( !lines[lineIndex].contains("<!") && lines[lineIndex].contains("http://") ){					
					int start = lines[lineIndex].indexOf("http://");
					// The URL runs up to the next '<', i.e. the closing tag of the element holding
					// it.
					int end = lines[lineIndex].indexOf("<", start);
					String urlString = lines[lineIndex].substring(start, end);
					// The same URL appearing in several lines or locale files is downloaded once
					// and shares one local file.
					File resourceFile = urlToFile.get(urlString);
					if( resourceFile == null ){
						ExtendedURL url = new ExtendedURL(urlString);
						String suffix = MiscIO.getSuffix(urlString, true);
						// Each suffix has its own counter, so a .jpg and a .blender file may carry
						// the same number.
						Integer counter = counters.get(suffix);
						if( counter == null  )
							counter = new Integer(1);
						counter = new Integer(counter.intValue() + 1);
						resourceFile = new File(resourcesDir + counter + "." + suffix);
						MiscIO.downloadURL(url.getAuthenticatingURL(), resourceFile, null);	
						// Stored only after the download returns, so a failed download leaves the
						// counter unchanged.
						counters.put(suffix, counter);
						urlToFile.put(urlString, resourceFile);
					}
					// Only the first URL on a line is replaced.
					lines[lineIndex] = lines[lineIndex].substring(0, start) + classPath + resourceFile.getName() + lines[lineIndex].substring(end);
					//edit the file, replace the reference with the class path and file name				
				}
			}
			// Overwrites the downloaded xml in place with the rewritten references.
			writeFile(xmlFiles.get(fileIndex), lines);
		}				
	}
	
    private static String[] readFile(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String line = br.readLine();
        Vector<String> lines = new Vector<String>();
        while( line != null ){        	        	
        	lines.add(line);
        	line = br.readLine();
        }
        br.close();
        in.close();        
        return lines.toArray(new String[lines.size()]);    
    }
    
    private static void writeFile(File f, String[] lines) throws IOException{
    	FileOutputStream out = new FileOutputStream(f);
    	PrintStream ps = new PrintStream(f);
    	for( int lineIndex = 0; lineIndex < lines.length; ++lineIndex){
    		ps.println(lines[lineIndex]);
    	}
    	ps.close();
    	out.close();         
    }

	/**
	 * Download the category xml file for all of the specified locales
	 * @param id the category id
	 * @param localeDefault the default locale	 
	 * @param locales the locale array
	 * @return List<File> the list of downloaded files
	 * @throws Exception 
	 */
	protected List<File> grabCategory(int id, String localeDefault, String locales[]) throws Exception{
		// Returns one file per entry in locales, in the same order.
		Vector<File> files = new Vector<File>();
		for( int localeIndex = 0; localeIndex < locales.length; ++localeIndex){
			ExtendedURL url = new ExtendedURL("http://media.example/query.xml?appID=YOUR_APP_ID&locale=" + locales[localeIndex] + "&root_cat=Stamps&category=" + id);
			File newFile;
			// The default locale gets the plain name "id=<id>.xml". Other locales get
			// "id=<id>&locale=<locale>.xml".
			if( locales[localeIndex].equals(localeDefault) ){
				newFile = new File(resourcesDir + "id=" + id + ".xml");
			}
			else
				newFile = new File(resourcesDir + "id=" + id +"&locale=" + locales[localeIndex] + ".xml" );		
			MiscIO.downloadURL(url.getAuthenticatingURL(), newFile, null);
			files.add(newFile);
		}
		return files;
	}
	
	int[] ids = new int[]{
		400, 402, 403
	};
	
	String[] locales = new String[] {"en_US", "en_UK", "fr", "es" };
	String defaultLocale = "en_US";
	
	String classPath = ResourceGrabber.class.getName();
	String resourcesDir; 
}
