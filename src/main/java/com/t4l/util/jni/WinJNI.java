package com.t4l.util.jni;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.io.MiscIO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class WinJNI {
        /**
         * Created in the static block after the library loads; no shown method locks on it.
         */
        private static Object syncLock;
	static {
		System.loadLibrary("WinJNI");
                syncLock = new Object();
	}
	
	/**
	 * Empty on purpose: calling it forces the static block, and so the library load, to run early.
	 */
	public static void init() {}
	
	
	/**
	 * Opens the capture device.
	 */
	public static native int openWebcam();
	public static native int getImageWidth();
	public static native int getImageHeight();
	
	/**
	 * Reads image data from the capture device and stores in the given byte array
	 * @param pix
	 */
	public static native int readWebcamFrame(byte[] pix);
	
	/**
	 * Closes the capture device to release system resources
	 */
	public static native int closeWebcam();
	
	public static native void showVideoSourceDialog();
	public static native boolean isVideoSourceDialogAvailable();
	
	public static native String getRegistry(String root, String subKey, String value);
	
	public native boolean putRegistry(String root, String subKey, String value, String text);
	public native boolean keyExists( String root, String subKey );
	public native String[] getSubkeys(String root, String subKey);
	
	public static native long getDiskFreeSpace( String drive );
	
	public static boolean launchProcess(File file, String params) {
		String lpFile = file.getAbsolutePath();
		String lpDirectory = file.getParent();
		// A path with no parent gives a null directory to the native call.
		return launchProcess(lpFile, lpDirectory, params);
	}
	public static native boolean launchProcess(String lpFile, String lpDirectory, String params);

	/**
	 * returns a description of the CPU built from the registry's vendor
	 * identifier, identifier and clock speed.
	 */
	public String getCPU() {
		String ret = null;

		ret = getRegistry( "HKLM", "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0", "ProcessorNameString" );

		// the ProcessorNameString value is discarded; the description is always built below
		ret = null;
		
		if (ret != null) {
			ret = ret.trim();
		} else {
			String vi = getRegistry( "HKLM", "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0", "VendorIdentifier" );
			String i = getRegistry( "HKLM", "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0", "Identifier" );
			String mhz = getRegistry( "HKLM", "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0", "~MHz" );

			ret = "";

			if (vi != null) ret += vi;
			if (i != null) ret += " " + i;
			// With every value missing this returns an empty string, not null.
			if (mhz != null) ret += " " + mhz + "~Mhz";
		}
		
		return ret;
	}
        
        public static File resolveLink(File file) {
	    String newPath = resolveLink(file.getAbsolutePath());
            return new File(newPath);
        }
        private static native String resolveLink(String path);

	public static boolean fileExists(File file) {
		String path = file.getAbsolutePath();
		try {
		    // If the UTF-8 length differs from the default charset's, the path has characters
		    // outside ASCII; such paths use java.io.File and only plain paths go to the native
		    // call.
		    byte[] bytes = path.getBytes("UTF-8");
		    byte[] bytes2 = path.getBytes();
		    // A missing UTF-8 charset cannot happen, because every Java platform must support it,
		    // so the empty catch only satisfies the compiler.
		    if (bytes.length != bytes2.length) return file.exists();
		} catch (UnsupportedEncodingException e) { }
		return fileExists(path);
	}
	private static native boolean fileExists(String path);
	public static boolean isFile(File file) {
		String path = file.getAbsolutePath();
		try {
		    byte[] bytes = path.getBytes("UTF-8");
		    byte[] bytes2 = path.getBytes();
		    if (bytes.length != bytes2.length) return file.isFile();
		} catch (UnsupportedEncodingException e) { }
		return isFile(path);
	}
	private static native boolean isFile(String path);
	public static boolean isDirectory(File file) {
		String path = file.getAbsolutePath();
		try {
		    byte[] bytes = path.getBytes("UTF-8");
		    byte[] bytes2 = path.getBytes();
		    if (bytes.length != bytes2.length) return file.isDirectory();
		} catch (UnsupportedEncodingException e) { }
		return isDirectory(path);
	}
	private static native boolean isDirectory(String path);
	
        public static native boolean convertForIPod(String source, String destination);
        
	public static boolean canWrite(File file) {
		String path = file.getAbsolutePath();
		try {
		    byte[] bytes = path.getBytes("UTF-8");
		    byte[] bytes2 = path.getBytes();
		    if (bytes.length != bytes2.length) return file.canWrite();
		} catch (UnsupportedEncodingException e) { }
		return canWrite(path);
	}
	private static native boolean canWrite(String path);

        /**
         * starts speaking the given string.
         * @param s
         */
        public static native synchronized void startSpeakingString(String s);
        public static native synchronized void stopSpeaking();
        public static native synchronized String getDefaultVoice();

	public static void main(String[] args) {
        String url = "http://www.sample-site.example";
		Properties proxy = getProtocolProxyForURL("socks", url, null, true, false);
		System.err.println(url + " >> " + proxy);
		System.exit(0);
	}
	
	public static final BufferedImage getIcon(File file) {
		// special cases for My Documents
		if (file.equals(new File(SystemConfiguration.mydocuments))) {
			// The registry's default (unnamed) value is read by passing an empty value name.
			String value = getRegistry( "HKCR", "CLSID\\{450D8FBA-AD25-11D0-98A8-0800361B1103}\\DefaultIcon", "" );
			if (value != null && value.length() > 0) {
				
				// a value with a comma is a file followed by the index (from 0)
				// of the icon in that file
				
				String filePath = value;
				String iconIndex = null;
				
				if (filePath.indexOf(",") > -1) {
					filePath = value.substring(0, value.indexOf(","));
					// For "shell32.dll,5" the file is "shell32.dll" and the index is "5". A
					// non-numeric index makes Integer.parseInt throw NumberFormatException.
					iconIndex = value.substring(value.indexOf(",")+1, value.length());
				}
				
				// Expands environment references such as %SystemRoot% before the path is handed to
				// native code.
				filePath = MiscIO.resolvePath(filePath);
				
				if (iconIndex != null) {
					int index = Integer.parseInt(iconIndex);
					BufferedImage image = extractIcon(filePath, index);
					
					if (image != null) {
						return image;
					}
				} else {
					BufferedImage image = getIcon(filePath);
					
					if (image != null) {
						return image;
					}
				}
			}
		}
		
		// special cases for Desktop
		else if (file.equals(new File(SystemConfiguration.desktop))) {
			String filePath = "%SystemRoot%\\system32\\shell32.dll";
			filePath = MiscIO.resolvePath(filePath);
			// Index 34 of shell32.dll is the desktop icon used here; extractIcon returns an image
			// or throws and never returns null, so the check below does not trigger.
			int index = 34;
			
			BufferedImage image = extractIcon(filePath, index);
			
			if (image != null) {
				return image;
			}
		}
		
		// Reached as a fallback whenever a special case finds no image.
		return getIcon(file.getAbsolutePath());
	}
	private static native int[] getFileIcon(String path, int size);
	private static native int[] getFileIconOnXpOrVista(String path, int size);
	public static final BufferedImage getIcon(String path) {
		int size;
		int[] bits;
		// XP and later give 48-pixel icons; older systems give 32-pixel icons.
		if (OSTricks.usingXPOrLater) {
			size = 48;
			bits = getFileIconOnXpOrVista(path, size);
		} else {
			size = 32;
			bits = getFileIcon(path, size);
		}
		if (bits == null) {
			System.err.println("path: \"" + path + "\"");
			System.err.println("size: " + size);
			// A null pixel array is reported with the path and size, then raised as an exception,
			// not returned as null.
			throw new NullPointerException();
		}
		BufferedImage bi = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		// The native array must hold size*size ARGB ints in row order; the scan width equals size.
		bi.setRGB(0, 0, size, size, bits, 0, size);
		
		return bi;
	}
	

	private static native int[] extractIcon(String path, int index, int size);
	public static final BufferedImage extractIcon(String path, int index) {
		int size = 32;
		// No null check here, so a failed extraction makes setRGB throw.
		int[] bits = extractIcon(path, index, size);
		BufferedImage bi = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		bi.setRGB(0, 0, size, size, bits, 0, size);
		
		return bi;
	}
	
	
	public static native String getProxyForURL(String url, String pacurl, boolean autoFindConfigUrl, boolean useAutoDetect);
	
	/**
	 * this gets the appropriate Java HTTP proxy settings -- or null -- that can be loaded into a file or system props
	 *   
	 * @param url   the URL which this proxy is needed to access
	 * @param pacurl  the URL of the .pac proxy config if you happen to have one.  can be null.
	 * @param autoFindConfigUrl  passed to the native proxy lookup
	 * @param useAutoDetect  passed to the native proxy lookup
	 * @return Properties {propertyname=propertyvalue, etc} which describe how one might set properties as Java System Properties in order to
	 *   engage this proxy.  Will be like http.proxyHost=203.0.113.2 and http.proxyPort=3128, for example.  Null is returned if no proxy is
	 *   found.
	 */
	public static Properties getHTTPProxyForURL(String url, String pacurl, boolean autoFindConfigUrl, boolean useAutoDetect) {
		return getProtocolProxyForURL("http", url, pacurl, autoFindConfigUrl, useAutoDetect);
	}
	
	/**
	 * @see #getHTTPProxyForURL(String, String, boolean, boolean)
	 */
	public static Properties getFTPProxyForURL(String url, String pacurl, boolean autoFindConfigUrl, boolean useAutoDetect) {
		return getProtocolProxyForURL("ftp", url, pacurl, autoFindConfigUrl, useAutoDetect);
	}
	
	/**
	 * @see #getHTTPProxyForURL(String, String, boolean, boolean)
	 */
	public static Properties getSOCKSProxyForURL(String url, String pacurl, boolean autoFindConfigUrl, boolean useAutoDetect) {
		return getProtocolProxyForURL("socks", url, pacurl, autoFindConfigUrl, useAutoDetect);
	}
	
	/**
	 * @see #getHTTPProxyForURL(String, String, boolean, boolean)
	 */
	private static Properties getProtocolProxyForURL(String protocol, String url, String pacurl, boolean autoFindConfigUrl, boolean useAutoDetect) {
		String proxyInfo = getProxyForURL(url, pacurl, autoFindConfigUrl, useAutoDetect);
		// A result without a colon counts as "no proxy", so a bare host name without a port is
		// treated as none.
		if (proxyInfo == null || proxyInfo.indexOf(":") == -1) {
			return null;
		} else {
			// Entries are separated by ";" and are either "protocol=host:port" or a bare
			// "host:port".
			String[] returnedProxies = proxyInfo.split(";");
			//<protocol1>=<host1>:<port1>;<protocol2>=<host2>:<port2>
			
			String hostAndPort = null;
			
			for (int i=0; i<returnedProxies.length; i++) {
				if (returnedProxies[i].indexOf("=") == -1) {
					// an entry without a protocol prefix is used for every protocol except socks
					if (protocol.equalsIgnoreCase("socks") == false) {
						hostAndPort = returnedProxies[i];
						break;
					}
				} else {
					// An entry with more than one "=" keeps only the text between the first and
					// second "=".
					String[] fields = returnedProxies[i].split("=");
					if (fields[0].equalsIgnoreCase(protocol)) {
						hostAndPort = fields[1];
						break;
					}
				}
			}
			
			String host = null;
			String port = null;
			
			if (hostAndPort != null) {
				// Lowercasing the whole value also lowercases the host before the scheme is
				// stripped.
				hostAndPort = hostAndPort.toLowerCase();
				if (hostAndPort.startsWith("http://")) {
					hostAndPort = hostAndPort.substring("http://".length());
				} else if (hostAndPort.startsWith("https://")) {
					hostAndPort = hostAndPort.substring("https://".length());
				}
				int colonIndex = hostAndPort.indexOf(":");
				if (colonIndex != -1) {
					host = hostAndPort.substring(0, colonIndex);
					port = hostAndPort.substring(colonIndex+1);
				} else {
					host = hostAndPort;
					// When the port is missing it defaults to 80, whatever the protocol.
					port = "80";
				}
			}
			
			if (host == null || port == null) {
				return null;
			} else {
				Properties p = new Properties();
				if (protocol.equalsIgnoreCase("http")) {
					p.setProperty("http.proxyHost", host);
					p.setProperty("http.proxyPort", port);
				} else if (protocol.equalsIgnoreCase("https")) {
					p.setProperty("https.proxyHost", host);
					p.setProperty("https.proxyPort", port);
				} else if (protocol.equalsIgnoreCase("ftp")) {
					// The ftp case sets http.ftpProxyHost and http.ftpProxyPort, not the names of
					// the other protocols; a protocol outside these four gives an empty Properties
					// object.
					p.setProperty("http.ftpProxyHost", host);
					p.setProperty("http.ftpProxyPort", port);
				} else if (protocol.equalsIgnoreCase("socks")) {
					p.setProperty("socksProxyHost", host);
					p.setProperty("socksProxyPort", port);
				}
				
				return p;
			}
		}
	}
	
	public static native void addToRecentFiles(String pathToAdd);
	
}
