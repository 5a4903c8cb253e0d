package com.t4l.prefs;

import java.io.IOException;
import java.util.Properties;

/**Class stores Preferences, but they are never around for the next time the 
user quits and re-opens the application.
*/
public class NullStorageHandler implements PreferenceStorageHandler {

	String name;
	
	NullStorageHandler(String name){
		this.name = name;
	}

	public String toString(){
		return "Null[ \"" + name + "\" ]";
	}
	
	/**
	 * Always throws, matching canWrite returning false.
	 */
	public void save( Properties info ) throws Exception{					
		throw new IOException();
	}

	/**
	 * Reads always succeed and return an empty set, so nothing is kept between sessions.
	 */
	public boolean canRead(){
		return true;
	}
	
	public boolean canWrite(){
		return false;
	}
	
	public Properties load() throws Exception{
		return new Properties();
	}

	public boolean supportExternalResources() {
		return false;
	}
}
