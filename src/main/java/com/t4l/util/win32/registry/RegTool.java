package com.t4l.util.win32.registry;

/**
 * Windows Registry access
 */
public interface RegTool {
	/**
	 * Registry only keeps an instance for which this returned true.
	 */
	boolean isAvailable();
	/**
	 * Top-level registry can be "HKEY_LOCAL_MACHINE" or "HKCU", generally
	 * 
	 * @param path
	 *            Registry location
	 * @param value
	 *            Data value indicator
	 */
	String get(String root, String path, String value) throws Exception;

	/**
	 * This setting will be written with REG_SZ type.
	 */
	void put(String root, String path, String value, String string_value) throws Exception;
	
	/**
	 * Implementations differ on failure: the command line tool returns null, the JNI tool an empty
	 * array.
	 */
	String[] getSubkeys(String root, String path);

	boolean keyExists(String root, String path) throws Exception;
}
