/*
 * Keeps preferences in java.util.prefs: the user root when roaming, otherwise the system root.
 * save copies each Properties entry into that node as strings and flushes it. load reads back each
 * key that has a non-null value. The name appears only in toString, and the empty prefix leaves
 * keys unchanged.
 */
package com.t4l.prefs;

import java.util.Enumeration;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**Class stores Preferences using the features found in the java.util.prefs.* 
* package.
*/
class JavaStorageHandler implements PreferenceStorageHandler {
	
	final String name;
	final String prefix; 
	final Preferences preferences;

	JavaStorageHandler( String name, boolean roaming ) {
		this.name = name;
		this.prefix = "";

		if( roaming )
			this.preferences = Preferences.userRoot();
		else
			this.preferences = Preferences.systemRoot();
	}
	
	public String toString(){
		return "Java[ \"" + name + "\" ]";
	}

	/**@param info - the properties to store.
	*/
	public void save( Properties info ) throws Exception {
		
		Enumeration<Object> keys = info.keys();
		while( keys.hasMoreElements() ) {
			
			Object key = keys.nextElement();
			Object value = info.get(key);
			
			preferences.put( prefix + key.toString(), value.toString() );
		}
		
		try{			
			// flush writes the puts to the backing store; any BackingStoreException goes on to the
			// caller.
			preferences.flush();
		}catch( BackingStoreException ex ){
			throw ex;
		}
		
	}

	public boolean canRead() {
		return true;
	}
	
	public boolean canWrite() {
		return true;
	}
	
	public Properties load() throws Exception {
		
		Properties map = new Properties();
		
		String [] keys = preferences.keys();
		for( int i = 0; i < keys.length; i++ ) {
			String value = preferences.get( keys[i] , null );
			if( value != null ) {
				map.put( prefix + keys[i], value );
			}
		}
		
		return map;
	}

	public boolean supportExternalResources() {
		return false;
	}
}
