package de.rennotro.dsj.ext;

import de.rennotro.dsj.DSJException;

import java.util.Vector;

/**
 * Access to windows registry. <br>
 * Provides methods for enumerating, viewing, setting and deleting keys and values.
 * To some extent access can be granted by setting access levels of current process.<br>
 */
public class Registry {
	public static final int	
	HKEY_CLASSES_ROOT = 0, 
	HKEY_CURRENT_USER = 1, 
	HKEY_LOCAL_MACHINE = 2,
	HKEY_USERS = 4,
	HKEY_CURRENT_CONFIG = 8;
	
	//return codes
	public static final int	
	SUCCESS = 0,
	E_KEY_NOT_FOUND = -2,
	E_ACCESS_DENIED = -5;
	
	//key definitions
	public static final int	
	KEY_TYPE_INT = 0,
	KEY_TYPE_STRING = 1,
	KEY_TYPE_BINARY= 2,
	KEY_ALL_ACCESS = 0xF003F,
	KEY_QUERY_VALUE = 1,
	KEY_SET_VALUE = 2,
	KEY_CREATE_SUB_KEY = 4,
	KEY_ENUMERATE_SUB_KEYS = 8,
	KEY_NOTIFY = 16,
	KEY_CREATE_LINK = 32, 
	KEY_WRITE = 131078;
	
	/**
	 * Native method for setting access level using a given OR'ed access level flag.
	 * @param accessLevel
	 * @return {@link #SUCCESS} on success, {@link #E_ACCESS_DENIED} on failure
	 */
	static public native int setAccessLevel(int accessLevel); 
	
	/**
	 * Native method testing whether a registry key is accessible with current access level
	 * @param hKeyRoot root key, one of HKEY_CLASSES_ROOT, HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE, HKEY_USERS, HKEY_CURRENT_CONFIG
	 * @param subKey
	 * @return {@link #SUCCESS} on success, {@link #E_KEY_NOT_FOUND} or {@link #E_ACCESS_DENIED} on failure
	 */
	static public native int isKeyAccessible(int hKeyRoot, String subKey);
	static public native int isSubKeyAccessible(int hKeyRoot, String subKey, String keyName);
	
	/**
	 * Returns all key-value pairs of a key.
	 * @param hKeyRoot root key, one of HKEY_CLASSES_ROOT, HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE, HKEY_USERS, HKEY_CURRENT_CONFIG
	 * @param subKey Key of interest.
	 * @return the key's KeyValue objects.
	 * @throws DSJException if the key is not accessible.
	 */
	static public KeyValue[] getKeyValues(int hKeyRoot, String subKey) {
		int retVal;
		Vector pairs = new Vector();
		if((retVal = nativeGetKeyValues(hKeyRoot, subKey, pairs)) != 0)
			throw new DSJException("Registry key not accessible", retVal);
		
		KeyValue[] outPairs = new KeyValue[pairs.size()];
		pairs.toArray(outPairs);
		
		return outPairs;
	}
	
	static native int nativeGetKeyValues(int hKeyRoot, String subKey, Vector pairs);
	
	
	/**
	 * @param hKeyRoot root key, one of HKEY_CLASSES_ROOT, HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE, HKEY_USERS, HKEY_CURRENT_CONFIG
	 * @param subKey
	 * @param keyValue
	 */
	static public void setKeyValue(int hKeyRoot, String subKey, KeyValue keyValue) {
		// Wraps the single pair so it takes the same access and creation path as a batch.
		KeyValue[] pairs = {keyValue};
		setKeyValues(hKeyRoot, subKey, pairs);
	}
	
	/**
	 * @param hKeyRoot root key, one of HKEY_CLASSES_ROOT, HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE, HKEY_USERS, HKEY_CURRENT_CONFIG
	 * @param subKey
	 * @param values
	 */
	static public void setKeyValues(int hKeyRoot, String subKey, KeyValue[] values) {
		int retVal;
		// Asks for full access first and falls back to KEY_SET_VALUE only if the key reports
		// access denied, so a write can still succeed where full rights are refused.
		setAccessLevel(Registry.KEY_ALL_ACCESS);
		if((retVal = isKeyAccessible(hKeyRoot, subKey)) == E_ACCESS_DENIED) {
			setAccessLevel(Registry.KEY_SET_VALUE); 
			if(isKeyAccessible(hKeyRoot, subKey) == E_ACCESS_DENIED)
				throw new RegistryException("Access denied", Registry.E_ACCESS_DENIED);
		} else if(retVal == E_KEY_NOT_FOUND)
			createKey(hKeyRoot, subKey);
		
		for(int i = 0; i < values.length; i++) {
			// Each value is created with its own type when absent; an existing value keeps its
			// stored type and is overwritten through the setter matching the KeyValue type.
			if((retVal = isSubKeyAccessible(hKeyRoot, subKey, values[i].getName())) == E_KEY_NOT_FOUND) 
				createKeyValue(hKeyRoot, subKey, values[i].getName(), values[i].getType());
			else if(retVal == E_ACCESS_DENIED) 
				throw new RegistryException("Access denied", Registry.E_ACCESS_DENIED);
			
			
			// A KeyValue whose type is none of the three constants writes nothing and raises no
			// error.
			switch(values[i].getType()) {
			case KEY_TYPE_INT: setSubKeyValue_Int(hKeyRoot, subKey, 
					values[i].getName(), values[i].getValue_Int());
			break;
			case KEY_TYPE_STRING: setSubKeyValue_String(hKeyRoot, subKey,
					values[i].getName(), values[i].getValue_String());
			break;
			case KEY_TYPE_BINARY: setSubKeyValue_Binary(hKeyRoot, subKey, 
					values[i].getName(), values[i].getValue_Binary());
			break;	
			}
		}
	}
	
	public static int getSubKeyValueType(int hKeyRoot, String subKey, String keyName) {
		int type = getReturnType(hKeyRoot, subKey, keyName);
		// Negative results from the native call are error codes, not types.
		if(type < 0) {
			throw new DSJException("Cant read registry key:", type);
		}
				
		// Maps the native type codes 3, 4 and 2 to the binary, int and string constants; any other
		// non-negative code is reported as a string.
		switch(type) {
		case 3: return Registry.KEY_TYPE_BINARY;
		case 4: return Registry.KEY_TYPE_INT;
		case 2: default: return Registry.KEY_TYPE_STRING;
		}
		
	}
	
	static native int getReturnType(int hKeyRoot, String subKey, String keyName);
	
	
	/**
	 * @param hKeyRoot root key, one of HKEY_CLASSES_ROOT, HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE, HKEY_USERS, HKEY_CURRENT_CONFIG
	 * @param subKey
	 * @param keyName
	 */
	public static int getSubKeyValue_Int(int hKeyRoot, String subKey, String keyName) {
		int retVal;
		// Reads check the value itself, while the setters below check only the containing key, so
		// a setter can write a value that does not yet exist.
		if ((retVal = isSubKeyAccessible(hKeyRoot, subKey, keyName)) != 0) 
			throw new DSJException("Registry key not accessible", retVal);
		
		return getSubKeyValueInt(hKeyRoot, subKey, keyName);
	}
	
	static native int getSubKeyValueInt(int hKeyRoot, String subKey, String keyName);
	
	/**
	 * @param hKeyRoot root key, one of HKEY_CLASSES_ROOT, HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE, HKEY_USERS, HKEY_CURRENT_CONFIG
	 * @param subKey
	 * @param keyName
	 */
	public static String getSubKeyValue_String(int hKeyRoot, String subKey, String keyName) {
		int retVal;
		if ((retVal = isSubKeyAccessible(hKeyRoot, subKey, keyName)) != 0) 
			throw new DSJException("Registry key not accessible", retVal);
		
		return getSubKeyValueString(hKeyRoot, subKey, keyName);
	}	
	
	static native String getSubKeyValueString(int hKeyRoot, String subKey, String keyName);
	
	/**
	 * @param hKeyRoot root key, one of HKEY_CLASSES_ROOT, HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE, HKEY_USERS, HKEY_CURRENT_CONFIG
	 * @param subKey
	 * @param keyName
	 */
	public static byte[] getSubKeyValue_Binary(int hKeyRoot, String subKey, String keyName) {
		int retVal;
		if ((retVal = isSubKeyAccessible(hKeyRoot, subKey, keyName)) != 0) 
			throw new DSJException("Registry key not accessible", retVal);
		
		return getSubKeyValueBinary(hKeyRoot, subKey, keyName);
	}
	
	static native byte[] getSubKeyValueBinary(int hKeyRoot, String subKey, String keyName);
	
	/**
	 * @param hKeyRoot root key, one of HKEY_CLASSES_ROOT, HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE, HKEY_USERS, HKEY_CURRENT_CONFIG
	 * @param subKey
	 * @param keyName
	 * @param value
	 */
	public static void setSubKeyValue_Int(int hKeyRoot, String subKey, String keyName, int value) {
		int retVal;
		if ((retVal = isKeyAccessible(hKeyRoot, subKey)) != 0) 
			throw new RegistryException("Registry key not accessible", retVal);
		
		nativeSetSubKeyValueInt(hKeyRoot, subKey, keyName, value);
	}
	
	static native void nativeSetSubKeyValueInt(int hKeyRoot, String subKey, String keyName, int value);
	
	
	/**
	 * @param hKeyRoot root key, one of HKEY_CLASSES_ROOT, HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE, HKEY_USERS, HKEY_CURRENT_CONFIG
	 * @param subKey
	 * @param keyName
	 * @param value
	 */
	public static void setSubKeyValue_String(int hKeyRoot, String subKey, String keyName, String value) {
		int retVal;
		if ((retVal = isKeyAccessible(hKeyRoot, subKey)) != 0) 
			throw new RegistryException("Registry key not accessible", retVal);
		
		nativeSetSubKeyValueString(hKeyRoot, subKey, keyName, value);
	}
	
	static native void nativeSetSubKeyValueString(int hKeyRoot, String subKey, String keyName, String value);
	
	/**
	 * @param hKeyRoot root key, one of HKEY_CLASSES_ROOT, HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE, HKEY_USERS, HKEY_CURRENT_CONFIG
	 * @param subKey
	 * @param keyName
	 * @param value
	 */
	public static void setSubKeyValue_Binary(int hKeyRoot, String subKey, String keyName, byte[] value) {
		int retVal;
		if ((retVal = isKeyAccessible(hKeyRoot, subKey)) != 0) 
			throw new RegistryException("Registry key not accessible", retVal);
		
		// The array length is passed separately, so the native side writes exactly value.length
		// bytes; a null array fails here with a NullPointerException.
		nativeSetSubKeyValueBinary(hKeyRoot, subKey, keyName, value, value.length);
	}
	
	static native void nativeSetSubKeyValueBinary(int hKeyRoot, String subKey, String keyName, byte[] value, int len);
	
	public static native int createKey(int hKeyRoot, String subKey);
	public static native int createKeyValue(int hKeyRoot, String subKey, String keyName, int keyType);
	public static native int deleteKey(int hKeyRoot, String subKey);
	public static native int deleteKeyValue(int hKeyRoot, String subKey, String keyName);	
	
	static final class RegistryException extends RuntimeException {
		/**
		 * The return code is accepted but not kept, so callers get only the message.
		 */
		RegistryException(String s, int retVal) {
			super(s);
		}
	}
}
