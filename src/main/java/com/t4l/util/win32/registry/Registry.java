/*
 * Static front end that lazily chooses one RegTool and builds registry paths for application
 * settings and user shell folders. init tries JNIRegTool by reflection and falls back to
 * DefaultRegTool; it keeps the chosen tool only if isAvailable returns true. On other systems no
 * tool is chosen. Per-version application values use the naming "<value>_V<version>", falling back
 * to the plain name on reads.
 */
package com.t4l.util.win32.registry;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.io.MiscIO;

import java.io.File;

/**
 * Utility that allows Java code to read and write values in the Registry.
 */
public class Registry {
	/**
	 * The short root names are passed unchanged to the tool, which places them at the front of the
	 * key path.
	 */
	public static String HKLM = "HKLM";

	public static String HKCU = "HKCU";

	public static String PATH_T4L = "SOFTWARE\\Tech4Learning";

	public static String PATH_SHELLFOLDERS = "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";

	public static String VALUE_VERSION = "VERSION";

	public static String VALUE_REGCODE = "REGCODE";

	public static String VALUE_INSTALL_LOC = "INSTALL_LOC";

	public static String VALUE_INSTALL_DATE = "INSTALL_DATE";

	public static String VALUE_PERSONAL = "Personal";

	public static String VALUE_MYVIDEO = "My Video";

	public static String VALUE_MYPICTURES = "My Pictures";

	/**
	 * Holds the same string as VALUE_MYVIDEO.
	 */
	public static String VALUE_MYVIDEOS = "My Video";

	public static String VALUE_MYMUSIC = "My Music";

	public static String VALUE_LOCALAPPDATA = "Local AppData";

	public static String VALUE_DESKTOP = "Desktop";

	public static String VALUE_APPDATA = "AppData";
	
	public static String VALUE_RECENT = "Recent";

	/**
	 * Null off Windows or when neither tool reports itself available; getSubkeys, put and
	 * keyExists return early in that case.
	 */
	private static RegTool regtool;
	
	/**
	 * Set to true even when no tool loads, so the probe runs only once per run.
	 */
	private static boolean inited = false;

	private static void init() {
		if ( inited )
			return;
		if (!OSTricks.usingWindows) {
			inited = true;
			return;
		}
		
		try {
			// The class is loaded by name, so any Exception while loading or constructing it is
			// caught and leads on to the fallback.
			Class jniClass = Class.forName( "com.t4l.util.win32.registry.JNIRegTool" );
			regtool = (RegTool)jniClass.newInstance();	
			if ( regtool != null && !regtool.isAvailable() ) {
				regtool = null;
			}
		} catch ( Exception e ) { }
			if ( regtool == null ) {
			// The fallback runs a reg query during construction, as part of its availability
			// probe.
			regtool = new DefaultRegTool();	
			if ( !regtool.isAvailable() ) {
				regtool = null;
			}
		}
			
		if ( regtool != null ) {
			System.out.println( "Registry Tool: " + regtool.getClass() );
		} else {
			System.err.println( "Registry Tool: NOT LOADED" );
		}
			
		inited = true;
	}

	public static void dumpCommonValues() {
		if (!OSTricks.usingWindows)
			return;

		// Version -1 skips the per-version lookup and reads the plain value name.
		System.out.println("Version=" + getAppValue("Twist", -1, VALUE_VERSION));
		System.out.println("Registration="
				+ getAppValue("Twist", -1, VALUE_REGCODE));
		System.out.println("Install loc="
				+ getAppValue("Twist", -1, VALUE_INSTALL_LOC));
		System.out.println("Media loc=" + getT4LMediaFolder());
		System.out.println("My Documents=" + getShellFolder(VALUE_PERSONAL));
		System.out.println("Desktop=" + getShellFolder(VALUE_DESKTOP));
		System.out.println("My Video=" + getShellFolder(VALUE_MYVIDEO));
		System.out.println("My Pictures=" + getShellFolder(VALUE_MYPICTURES));
		System.out.println("My Music=" + getShellFolder(VALUE_MYMUSIC));
		System.out
				.println("Local AppData=" + getShellFolder(VALUE_LOCALAPPDATA));
		System.out.println("AppData=" + getShellFolder(VALUE_APPDATA));
		System.out.println("CPU=" + getCPU());
	}

	/**
	 * Top-level registry can be "HKEY_LOCAL_MACHINE" or "HKCU", generally
	 * 
	 * @param path
	 *            Registry location
	 * @param value
	 *            Data value indicator
	 */
	public static String get(String root, String path, String value) {
		init();
		try {
			return regtool.get(root, path, value);
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}
	}

	/**
	 * Subkeys are always read under HKLM, whatever the caller needs.
	 */
	public static String[] getSubkeys(String path) {
		init();
		if (regtool == null)
			return null;
		return regtool.getSubkeys(HKLM, path);
	}

	/**
	 * This setting will be written with REG_SZ type.
	 */
	public static void put(String root, String path, String value,
			String string_value) throws Exception {

		init();
		if (regtool == null)
			return;
		regtool.put(root, path, value, string_value);
	}

	public static String getAppValue(String app, String value) {
		return getAppValue(app, -1, value);
	}

	public static String getAppValue(String app, int version, String value) {
		if (!OSTricks.usingWindows)
			return null;
		String path = PATH_T4L + "\\" + app;
		String searchValue = value;
		// For example, with app "A", version 3 and value REGCODE, the name REGCODE_V3 is used only
		// if a key A\REGCODE_V3 exists under HKLM.
		if (version > 0) {
			// Using this naming to get value from current install.
			String newValue = value + "_V" + version;
			if (keyExists(HKLM, path + "\\" + newValue)) {
				searchValue = newValue;
			}
		}

		String registryValue = get(HKLM, path, searchValue);

		// Haven't found a custom value, so get master value.
		if (registryValue == null && version > 0) {
			registryValue = getAppValue(app, 0, value);
		}
		return registryValue;
	}

	public static void putAppValue(String app, String value, String string_value)
			throws Exception {
		putAppValue(app, -1, value, string_value);
	}

	public static void putAppValue(String app, int version, String value,
			String string_value) throws Exception {
		if (!OSTricks.usingWindows)
			return;
		String path = PATH_T4L + "\\" + app;
		// Only INSTALL_DATE and REGCODE get the suffix; with version 2, REGCODE becomes REGCODE_V2
		// and every other name is written unchanged.
		if (version > 0) {
			String newValue = value;
			if (value.equals(VALUE_INSTALL_DATE)) {
				newValue += "_V" + version;
			} else if (value.equals(VALUE_REGCODE)) {
				newValue += "_V" + version;
			}
			value = newValue;
		}
		put(HKLM, path, value, string_value);

		if (version > 0) {
			// A versioned registration code is also written to the plain REGCODE name. Version -1
			// prevents any further suffix or recursion.
			if (value.equals(VALUE_REGCODE + "_V" + version)) {
				putAppValue(app, -1, VALUE_REGCODE, string_value); // put default value.
			}
		}

	}

	public static String getShellFolder(String value) {
		if (!OSTricks.usingWindows)
			return null;

		String path = PATH_SHELLFOLDERS;
		// Shell folders are read from the current user's hive, not from HKLM.
		return Registry.get(HKCU, path, value);
	}

	public static String getT4LMediaFolder() {
		if (!OSTricks.usingWindows)
			return null;

		// Lookup order: the current application's MEDIA value, then a "Media" folder located by
		// MiscIO.findFile, then the shared SHARED value, which may be null.
		String appPath = PATH_T4L + "\\" + Application.getApplicationName();
		String value = Registry.get(HKLM, appPath, "MEDIA");
		if (value != null)
			return value;

		File file = MiscIO.findFile("Media", System.out, true, false, true);
		if (file != null && file.exists())
			return file.getAbsolutePath();

		value = Registry.get(HKLM, PATH_T4L, "SHARED");

		return value;
	}

	public static boolean appExists(String app) {
		if (!OSTricks.usingWindows)
			return false;

		String path = PATH_T4L + "\\" + app;
		return keyExists(HKLM, path);
	}

	public static boolean keyExists(String root, String path) {
		init();
		if (regtool == null)
			return false;

		// Any exception from the tool is reported as a missing key.
		try {
			return regtool.keyExists(root, path);
		} catch (Exception e) {
			return false;
		}
	}

	public static String getCPU() {
		if (!OSTricks.usingWindows)
			return null;
		String ret = get(
				HKLM,
				"HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0",
				"ProcessorNameString");
		ret = null;
		if (ret != null)
			ret = ret.trim();
		else {
			// Builds "vendor identifier speed~Mhz" from the three values, leaving out any value
			// that came back null.
			String vi = get(HKLM,
					"HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0",
					"VendorIdentifier");
			String i = get(HKLM,
					"HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0",
					"Identifier");
			String mhz = get(HKLM,
					"HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0",
					"~MHz");
			ret = "";
			if (vi != null)
				ret += vi;
			if (i != null)
				ret += " " + i;
			if (mhz != null) {
				int sum = 0;
				// DWORD data arrives as hex text, for example "0x95a" becomes 2394; if parsing
				// fails, the text is kept unchanged.
				if (mhz.startsWith("0x")) {
					try {
						mhz = Integer.parseInt(mhz.substring(2), 16) + "";
					} catch (Throwable t) {
					}
				} else if (mhz.length() <= 2) {
					// One or two characters are treated as little-endian bytes: with chars 90 and
					// 9, starting from the last gives 9, then 9*256+90 = 2394.
					for (int index = mhz.length() - 1; index >= 0; index--) {
						char c = mhz.charAt(index);
						sum = (sum * 256) + c;
					}
					mhz = Integer.toString(sum);
				}
				ret += " " + mhz + "~Mhz";
			}
		}
		return ret;
	}

	public static void main(String[] args) {
		System.out.println("Desktop = " + getShellFolder(VALUE_PERSONAL));
		// Does nothing if an earlier call in this method already ran init.
		init();
		System.out.println( "mediaDirectory = " + get( HKLM, PATH_T4L, "SHARED" ) );
		
		System.out.println( "mediaDirectory = " + Registry.getT4LMediaFolder() );

	}

}
