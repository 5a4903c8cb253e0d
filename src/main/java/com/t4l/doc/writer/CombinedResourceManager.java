/*
 * Keeps a table from resource names to files on disk, and can steer names into folders chosen by
 * file suffix. filterName puts the folder registered for a name's lower-case suffix, or else the
 * "*" entry, in front of the name. addUniqueResource adds numbers until the filtered name is free.
 * addResource keeps whichever file was stored first under a name. Writers other than
 * FileResourceWriter are first written out to a temp file, and the table is created the first time
 * it is needed.
 */
package com.t4l.doc.writer;

import com.t4l.io.FileManager;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;

public class CombinedResourceManager implements ResourceManager,Serializable {
	
	/**
	 * Shared by all instances: each new manager takes the current count as its id and then raises
	 * it, so ids follow the order of construction, starting at 0.
	 */
	static long idCtr = 0;
	long id = idCtr++;
	Hashtable table = null;
	Hashtable typeFilterTable = new Hashtable();
	
	public void addTypeFilter(String type,String dir) { typeFilterTable.put(type,dir); }
	public void clearTypeFilter() { typeFilterTable.clear(); }
	/**
	 * The folder goes in front of the stripped name, not the original one. If "png" is registered
	 * with "img/", then "My Pic!.PNG" becomes "img/mypic.png". A name that already starts with the
	 * folder is left unchanged.
	 */
	public String filterName(String name) {
		String resourceName = stripResourceName(name);
		String suffix = MiscIO.getSuffix(name).toLowerCase();
		if(typeFilterTable.containsKey(suffix)) {
			String dir = (String)typeFilterTable.get(suffix);
			if(!name.startsWith(dir))
				name = dir+resourceName;
		} else if(typeFilterTable.containsKey("*")) {
			String dir = (String)typeFilterTable.get("*");
			if(!name.startsWith(dir))
				name = dir+resourceName;
		}
		return name;
	}
	
	public String addUniqueResource(String name,ResourceWriter w) {
		if(table == null) table = new Hashtable();
		int ctr = 2;
		String s = filterName(name);
		// Each retry is built from the unfiltered name and then filtered again. If "a.png" is
		// taken and no filter applies, the next try is "a 2.png", then "a 3.png".
		while(table.containsKey(s)) {
			String suffix = MiscIO.getSuffix(name);
			String fname = MiscIO.getFileNameWithoutSuffix(name);
			s = filterName(fname+" "+ctr+"."+suffix);
			ctr++;
		}
		name = s;
		
		File newFile = null;
		
		if(w instanceof FileResourceWriter)
			newFile = ((FileResourceWriter)w).getFile();
		else {
		
			try {
				String suffix = MiscIO.getSuffix(name);
				newFile = FileManager.createTempFile(-1,null,null,suffix,true);
				// The writer's bytes go to the new temp file. An IOException is thrown again as a
				// RuntimeException that carries only the message.
				FileOutputStream out = new FileOutputStream(newFile);
				w.outputResource(out);
				out.close();
			} catch(IOException e) { throw new RuntimeException(e.getMessage()); }	
		}
		table.put(name,newFile);
		return name;
	}
	
	public Hashtable getTable() {
		if(table == null) table = new Hashtable();
		return table;
	}
	
	/**
	 * The priority is ignored.
	 */
	public String addUniqueResource(String name,ResourceWriter w,int priority) {
		return addUniqueResource(name,w);
	}
	
	public long getID() { return id; }
	
	public String addResource(String name,ResourceWriter w) {
		if(table == null) table = new Hashtable();
		int ctr = 2;
		String s = name;
		
		File newFile = null;
		
		if(w instanceof FileResourceWriter)
			newFile = ((FileResourceWriter)w).getFile();
		else {
		
			try {
				String suffix = MiscIO.getSuffix(name);
				newFile = FileManager.createTempFile(-1,null,null,suffix,true);
				FileOutputStream out = new FileOutputStream(newFile);
				w.outputResource(out);
				out.close();
			} catch(IOException e) { throw new RuntimeException(e.getMessage()); }	
		}
		// Filtering happens only after the file has been written. If the name already exists, the
		// earlier file is kept and the new file is not stored, but the name is still returned.
		name = filterName(name);
		if(!table.containsKey(name))
			table.put(name,newFile);
		return name;
	}
	
	
  public String stripResourceName(String name) {
    StringBuffer sb = new StringBuffer();
    for(int i=0;i<name.length();i++) {
      char c = name.charAt(i);
      if(Character.isLetterOrDigit(c) || c == '.') sb.append(c);
    }
    // A name whose first kept character is a dot gets "untitled" in front, so ".png" becomes
    // "untitled.png".
    if(sb.indexOf(".") == 0) sb.insert(0,"untitled");
    return sb.toString().toLowerCase();
  }
	
}
