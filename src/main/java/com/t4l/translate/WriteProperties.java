package com.t4l.translate;

import com.t4l.SystemConfiguration;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * <b>Description</b><br>
 * Will write properties contained in PropertiesManager<br>
 */
public class WriteProperties
{
  //data members
  String jarName;

   /** The type in characters for comment. */
   private static final int TYPE_COMMENT = 0;

   /** The type in characters for a name. */
   private static final int TYPE_NAME    = 1;

   /** The type in characters for a value. */
   static final int TYPE_VALUE   = 2;
  
  public WriteProperties(String file)
  {
    jarName = file;
  }
  
	
  public void write(PropertiesManager pm) throws Exception
  {
  	this.write(pm,false);
  }
  
  public void write(PropertiesManager pm,boolean createNew) throws Exception
  {
  	this.write(pm,createNew,true);
  }

	public void write(PropertiesManager pm,boolean createNew,boolean addOld) throws Exception
	{
		this.write(pm,createNew,addOld,null);
	}

	public void write(PropertiesManager pm,boolean createNew,boolean addOld,String language) throws Exception
	{
		// Merging into a copy needs the old contents, so a copy is never made without adding old
		// entries.
		if(!addOld) createNew = false; //can not create new if not adding old

		File jarFile = new File(jarName);
    
		// With no existing file there is nothing to merge or copy, so the output simply replaces
		// the path.
		if(!jarFile.exists())
		{
			addOld = false;
			createNew = false;
		}
	
		if(jarFile.isDirectory())
		{
			writeDirectory(pm,language);
			return;
		}
		
		// Any name containing ".properties", not only one ending with it, is treated as a single
		// properties file.
		if(jarFile.getName().indexOf(".properties")!=-1)
		{
			writeSingle(pm);
			return;
		}
	
		File tempJarFile = FileManager.createTempFile();
		JarFile jar = null;
		if(addOld)
			jar = new JarFile(jarFile);
		boolean jarUpdated = false;
		// Keys are file paths inside the jar and values are the full file text, built by
		// prepPropertiesManager.
		Hashtable preppedProps = prepPropertiesManager(pm);


		try
		{
			JarOutputStream tempJar = new JarOutputStream(new FileOutputStream(tempJarFile));
			byte[] buffer = new byte[1024];

			try
			{
				Vector addedNames = new Vector();
				//add the properties manager stuff to the jar
				if(preppedProps!=null)
				{
					Enumeration e = preppedProps.keys();
	
				  while(e.hasMoreElements())
				  {
				    String name = (String)e.nextElement();
				    // With a null language every generated file is written; otherwise only the
				    // files shouldAdd accepts.
				    if(shouldAdd(name,language))
				    {
							String prop = (String)preppedProps.get(name);
							byte[] b = prop.getBytes("ISO-8859-1");
				
				      java.util.jar.JarEntry entry= new java.util.jar.JarEntry(name);
				      tempJar.putNextEntry(entry);
				      tempJar.write(b,0,b.length);
							// Names written here are skipped when the old entries are copied, so
							// the new text replaces the old file of the same name.
							addedNames.add(name);
						}
				  }
				}
				// now add all other jar contents except .properties in preppedProps (new keysets)
				if(addOld)
				{
					Enumeration entries = jar.entries();
			  
					while(entries.hasMoreElements()) {
						JarEntry entry = (JarEntry)entries.nextElement();
						if(!addedNames.contains(entry.getName()))
						{
							entry.setCompressedSize(-1);  // let the output stream compute the compressed size
				      
				      //open zipped readers/streams
				      InputStream entryStream = jar.getInputStream(entry);
				      tempJar.putNextEntry(entry);
			      
				      // Read until end of file
			      
				      int bytesRead;
				      while ((bytesRead=entryStream.read(buffer)) != -1)tempJar.write(buffer, 0, bytesRead);
						}
					}
				}
				// This is reached only when every entry was written, and only then is the original
				// file replaced.
				jarUpdated = true;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				// A zip stream with no entries throws on close, so a dummy entry keeps close from
				// failing. The temp file is then deleted because jarUpdated is still false.
				tempJar.putNextEntry(new JarEntry("stub"));
				throw ex;
			} 
			finally
			{
				tempJar.close();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			jarUpdated = false;
			throw ex;
		}
		finally
		{
			if(jar!=null) jar.close();
			System.out.println(jarName + " closed.");
			if(!jarUpdated) tempJarFile.delete();
		}
		//if we were succesful update source jar
		if(jarUpdated)
		{
			if(createNew)
			{
				String name = com.t4l.io.MiscIO.getFileNameWithoutSuffix(jarFile); 
				// The original jar is kept, and the result goes beside it as "<name>_2.jar".
				File newJar = new File(jarFile.getParentFile(),name + "_2.jar");
				tempJarFile.renameTo(newJar);
			}
			else
			{
				// The old jar is deleted first so the temp file can take its name.
				if(jarFile.exists()) jarFile.delete();
				if(!tempJarFile.renameTo(jarFile))
				{
					MiscIO.copyFile(tempJarFile,jarFile,null,null);
					tempJarFile.delete();
				}
			}
			System.out.println(jarName + " updated.");
		}
  }
  
  
  private void writeSingle(PropertiesManager pm) throws Exception
  {
  	// Files are written into the directory that holds the given file, using the generated names
  	// and ignoring the given file's own name. The language filter is not applied here.
  	File baseDir = new File(jarName).getAbsoluteFile();
  	
  	baseDir = baseDir.getParentFile();
  	String baseName = baseDir.getAbsolutePath();

		Hashtable preppedProps = prepPropertiesManager(pm);
		if(preppedProps!=null)
		{
			Enumeration e = preppedProps.keys();
	
		  while(e.hasMoreElements())
		  {
		    String name = (String)e.nextElement();
				String prop = (String)preppedProps.get(name);
				byte[] b = prop.getBytes("ISO-8859-1");

				// Generated names use "/" as a separator, so it is converted for the local file
				// system.
				String path = baseName + File.separator + name;
				path = MiscIO.replaceText(path,"/",File.separator,true);
				File pfile = new File(path);
				

				//write properties file
				try
				{
					FileOutputStream fos = new FileOutputStream(pfile);
					fos.write(b,0,b.length);
					fos.close();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
	  }
	}  


	public void writeFlattened(PropertiesManager pm,String language) throws Exception
	{
  	File baseDir = new File(jarName);
 	// Every accepted file is appended into this one output file, one after another, in Hashtable
 	// key order.
 	FileOutputStream fos = new FileOutputStream(baseDir);
		Hashtable preppedProps = prepPropertiesManager(pm);
		if(preppedProps!=null)
		{
			Enumeration e = preppedProps.keys();
		  while(e.hasMoreElements())
		  {
		    String name = (String)e.nextElement();
		    //follow rules
		    if(shouldAdd(name,language))
		    {
					String prop = (String)preppedProps.get(name);
					byte[] b = prop.getBytes("ISO-8859-1");
					fos.write(b,0,b.length);
				}
			}
	  }
		fos.close();
	}
  
  
  
  
  private void writeDirectory(PropertiesManager pm,String language) throws Exception
  {
		Hashtable preppedProps = prepPropertiesManager(pm);
		if(preppedProps!=null)
		{
			Enumeration e = preppedProps.keys();
	
		  while(e.hasMoreElements())
		  {
		    String name = (String)e.nextElement();

		    //follow rules
		    if(shouldAdd(name,language))
		    {

					String prop = (String)preppedProps.get(name);
					byte[] b = prop.getBytes("ISO-8859-1");

					String path = jarName + File.separator + name;
					path = MiscIO.replaceText(path,"/",File.separator,true);
					File pfile = new File(path);
					
					// Base names may include subfolders, so missing folders are created before
					// writing.
					if(!pfile.getParentFile().exists())
						pfile.getParentFile().mkdirs();
					//write properties file
					try
					{
						FileOutputStream fos = new FileOutputStream(pfile);
						fos.write(b,0,b.length);
						fos.close();
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						throw ex;
					}
				}
			}
	  }
	}

  private boolean shouldAdd(String name,String language)
  {
  	if (language == null) return true;
  	boolean ret = false;
  	
  	// In the default language, only names with no "_" count. For example, "Labels.properties" is
  	// accepted, but a base name that itself contains "_" is not.
  	if(language.equals(PropertiesManager.DEFAULT_LANGUAGE)) //test in default language
  		ret = name.indexOf("_")==-1;
  		
  	// For example, language "fr" accepts "Labels_fr.properties".
  	if(!ret)
  		ret = name.endsWith("_" + language + ".properties");
  		
   	return ret;
  }


	/**
	 * convert PropertiesManager to Hashtable, using properties file name as key, file content as value
	 * @param pm
	 * @return Hashtable
	 */
	private Hashtable prepPropertiesManager(PropertiesManager pm)
	{
	  if(pm == null) return null;
	  Hashtable ret = new Hashtable();
	  
	  Vector v = new Vector(pm.keySet());
	  // Sorting keeps the entries in each file in a stable, alphabetical order across runs. "a"
	  // and "A" compare equal and keep their relative order.
	  Collections.sort(v,new CaseInsensitiveComparator());  //sort keys case-insensitively
	  Iterator it = v.iterator();
	  Hashtable h;
	  while(it.hasNext())
	  {
	    boolean add = true;
	    Object o = it.next();
	    h = (Hashtable)pm.get(o);
			// A base name of "res/Labels" gives "res/Labels.properties" for the original text.
			// Every other non-predefined key, for example "fr", gives "res/Labels_fr.properties".
			String prop = h.get(PropertiesManager.BASENAME_KEY) +  ".properties";
			String p = "";
			if(ret.get(prop) != null)
				p = (String)ret.get(prop);
			// The stream starts with the text gathered so far for this file, so entries sharing a
			// base name build up one file.
			StringOutputStream sos = new StringOutputStream(p); //add new properties to end
			String comment = (String)h.get(PropertiesManager.COMMENT_KEY);
			if(comment != null && comment.length() > 0)try {writeComment(sos,(String)h.get(PropertiesManager.COMMENT_KEY));}catch(IOException e1){e1.printStackTrace();}
			try {writeProperty(sos,(String)h.get(PropertiesManager.NAME_KEY),(String)h.get(PropertiesManager.ORIGINAL_KEY));}catch(IOException e1){e1.printStackTrace();}
			ret.put(prop,sos.toString());
			Enumeration e = h.keys();
	    while(e.hasMoreElements())
	    {
	      Object obj = e.nextElement();
				String s = (String)h.get(obj);
	      // Empty or null translations are left out, so that language file falls back to the
	      // original when loaded.
	      if(!isPredefinedKey(obj) && (s != null && s.length() > 0))
	      {
					String prop2 = h.get(PropertiesManager.BASENAME_KEY) + "_" + (String)obj + ".properties";
					String p2 = "";
					if(ret.get(prop2) != null)
						p2 = (String)ret.get(prop2);
					sos = new StringOutputStream(p2);	
					try {writeProperty(sos,(String)h.get(PropertiesManager.NAME_KEY),(String)h.get(obj));}catch(IOException e1){e1.printStackTrace();}
					ret.put(prop2,sos.toString());
	      }
	    }
	  }
	  return ret;
	}
  
 /** 
  * <b>Description</b><br> 
  *Writes a name=value entry in properties format
  */
  public static void writeProperty(OutputStream out, String name, String value) throws IOException
  { 
    String lf = SystemConfiguration.getLineSeparator();
    String newvalue = "";
    // Tokens are split on any character of the line separator, so blank lines are dropped.
    StringTokenizer tok = new StringTokenizer(value,lf); //trim value 1st 
    while(tok.hasMoreTokens())
    {
      if(newvalue.equals("")) newvalue = newvalue + tok.nextToken();
      else newvalue = newvalue + "\n" + tok.nextToken();
    }
    
		writeEscapedISO88591(out, name, TYPE_NAME);
		out.write('=');
		writeEscapedISO88591(out, value, TYPE_VALUE);
		out.write('\n');
		// Output a newline char after each entry.
	}

	   /*
	    * Writes out a comment by escaping some characters, adding leading "# "
	    * at beginning and trailing newline char.
	    */
	private void writeComment(OutputStream out, String comment) throws IOException
	{
		if(comment == null) return;
		// Each comment line gets its own "# " prefix, and empty lines are dropped.
		StringTokenizer tok = new StringTokenizer(comment,"\r\n"); //split into lines
		while(tok.hasMoreTokens())
		{
			out.write('#');
			out.write(' ');
			writeEscapedISO88591(out, tok.nextToken(), TYPE_COMMENT);
			out.write('\n');
		}
	}

	/*
	 * Writes name or value by escaping some characters.
	 * @param out Stream to write to
	 * @param name the String to write
	 * @param isName 0 if it's a comment, 1 if it's a name and 2 if it's a
	 * value
	 */
	static void writeEscapedISO88591(OutputStream out, String name,
	                                int isName) throws IOException
	{
		for (int i = 0; i < name.length(); i++) {
			int c = name.charAt(i);
	  
	    //convert outside latin1 range chars to hex
	    if(c < 256)
	    {
				boolean needsEscape = false;

				//determine if char should be escaped
				if(c == '\r' || c == '\n' || c == '\\') needsEscape = true; //always escaped
				else if(c == ' ' || c == '\t' || c == '\f') //escaped based on name,value,comment & index
				{
					// In a name, a space would end the key, so it is escaped everywhere. In a
					// value, only the first and last positions are escaped, because leading
					// whitespace is stripped on load. Comments are never escaped.
					if(isName == TYPE_NAME) needsEscape = true; //name escaped at any spot
					else if((isName == TYPE_VALUE) && (i == 0 || i == name.length()-1)) needsEscape = true; //value escaped at start/end
				}
				else if((isName == TYPE_NAME)&& ((c == '=') || (c == ':')))
				{
					needsEscape = true; //only escape = : in name
				}	
				if(needsEscape)
				{
					switch (c)
					{
						case '\r': out.write('\\'); out.write('r'); break;
						// In a comment, a newline starts a new "# " line. In a name or value, it
						// is written as "\n" followed by a backslash line continuation. The tab
						// indent after the break is ignored by the loader.
						case '\n': switch(isName)
											{
												case TYPE_COMMENT:
												  {out.write('\n');out.write('#');out.write(' ');}
												  break;
												case TYPE_NAME: out.write('\\'); out.write('n');out.write('\\');out.write('\n');out.write('\t');
												  break;
												case TYPE_VALUE: out.write('\\'); out.write('n');out.write('\\');out.write('\n');out.write('\t');out.write('\t');
												  break;
											}
										  break;
						case '\t': out.write('\\'); out.write('t'); break;
						case '\f': out.write('\\'); out.write('f'); break;
						case '\\': out.write('\\'); out.write('\\'); break;
						default:
				            // This reaches '=', ':' and ' ' in names; each is written with a
				            // preceding backslash.
				            out.write('\\'); out.write((byte)c);
								break;
					}
				}
				else
				{
					out.write((byte)c); //data doesn't need to be converted or escaped
				}
			}
			else
			{
				out.write('\\'); out.write('u'); //unicode escape
				out.write(prepad(Integer.toHexString(c),4,'0').getBytes("ISO-8859-1"));
			}
		}	
	}  	      
  
   /** 
  * <b>Description</b><br> 
  *Pads the string on the left with spaces up to the given length
  * 
  *@param s string to manipulate
  *@param length length of new representation
  *@return modified representation
   */
  public static String prepad(String s,int length)
  {
    return prepad(s,length,' ');
  }
  
  /** 
  * <b>Description</b><br> 
  *Pads the string on the left with the given char up to the given length
  */
  public static String prepad(String s,int length,char c)
  {
    // For example, prepad("7",3,'0') gives "007". A string already at least as long as length is
    // returned unchanged.
    int needed = length - s.length();
    if(needed <= 0) return s;
    StringBuffer sb = new StringBuffer(length);
    for(int i=0; i<needed; i++)
    {
      sb.append(c);
    }
    sb.append(s);
    return sb.toString();
  }

  /** 
  * <b>Description</b><br> 
  *Determine wether key is part of predefined Hashtable keys
  */
  private boolean isPredefinedKey(Object o)
  {
    // These keys hold metadata and the original text. Every other key in the Hashtable is treated
    // as a language code.
    return o.equals(PropertiesManager.BASENAME_KEY) || o.equals(PropertiesManager.COMMENT_KEY)
    || o.equals(PropertiesManager.NAME_KEY) || o.equals(PropertiesManager.ORIGINAL_KEY);
  }

	public class CaseInsensitiveComparator implements Comparator
	{
	  public int compare(Object o1,Object o2)
	  {
	    // Comparison uppercases both sides, so case is ignored when ordering keys.
	    String s1 = o1.toString().toUpperCase();
	    String s2 = o2.toString().toUpperCase();
	    return s1.compareTo(s2); 
	  }
	}

}
