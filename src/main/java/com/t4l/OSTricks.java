package com.t4l;

import com.t4l.error.ErrorManager;
import com.t4l.export.LocationFolderWriterDestination;
import com.t4l.html.HTMLUtils;
import com.t4l.io.BetterFile;
import com.t4l.io.Sandbox;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.cloud.K12ShareLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.mac.jni.RuntimeExecutor;
import com.t4l.net.ExtendedURL;
import com.t4l.reflect.Reflection;
import com.t4l.util.Strings;
import com.t4l.util.win32.registry.Registry;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.security.AccessControlException;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Hex;

/**
 * This class contains a number of tricks and utilities that
 * can be used in Java to tweak or better interact with an
 * operating system.
 */
public class OSTricks {
	/**
	 * The various types of operating systems supported by custom code.
	 */
	public enum OperatingSystemType{
		/**
		 * Labels are only for display through toString(); detection never compares against them.
		 */
		MAC("Mac OS"),
		WINDOWS("Windows"),
		LINUX("Linux"),
		/**
		 * The fallback for any os.name that matches none of the other types.
		 */
		UNRECOGNIZED("Unrecognized");//not necessarily unsupported
		
		final String string;
		OperatingSystemType(String s){
			string = s;
		}
		public String toString(){
			return string;
		}
	}
	
	/**
	 * Represents a particular operating system version, so that versions
	 * of the same type can be compared by their release number.
	 * Systems of different or unrecognized types never match each other.
	 */
	public static class OperatingSystem {
		public static final OperatingSystem MAC_10_1= new OperatingSystem(OperatingSystemType.MAC, "Mac 10.1", 10.1);
		public static final OperatingSystem MAC_10_2= new OperatingSystem(OperatingSystemType.MAC, "Mac 10.2", 10.2);
		public static final OperatingSystem MAC_10_3= new OperatingSystem(OperatingSystemType.MAC, "Mac 10.3", 10.3);
		public static final OperatingSystem MAC_10_4= new OperatingSystem(OperatingSystemType.MAC, "Mac 10.4", 10.4);
		public static final OperatingSystem MAC_10_5= new OperatingSystem(OperatingSystemType.MAC, "Mac 10.5", 10.5);
		public static final OperatingSystem MAC_10_6= new OperatingSystem(OperatingSystemType.MAC, "Mac 10.6", 10.6);
		public static final OperatingSystem MAC_10_7= new OperatingSystem(OperatingSystemType.MAC, "Mac 10.7", 10.7);
		public static final OperatingSystem MAC_10_8= new OperatingSystem(OperatingSystemType.MAC, "Mac 10.8", 10.8);
		
		public static final OperatingSystem WIN_2000	= new OperatingSystem(OperatingSystemType.WINDOWS, "Windows 2000"	, 5);
		public static final OperatingSystem WIN_XP		= new OperatingSystem(OperatingSystemType.WINDOWS, "Windows XP"		, 5.1);
		public static final OperatingSystem WIN_VISTA	= new OperatingSystem(OperatingSystemType.WINDOWS, "Windows Vista"	, 6.0);
		public static final OperatingSystem WIN_7=new OperatingSystem(OperatingSystemType.WINDOWS, "Windows 7"	, 6.1);
		private final String versionString;
		private final double release;
		public final OperatingSystemType type;
		/**
		 * Both the type and the version string are required. The release is only meaningful
		 * against other systems of the same type.
		 */
		OperatingSystem(OperatingSystemType type, String versionString, double release){
			if(type==null)
				throw new NullPointerException();
			if(versionString==null)
				throw new NullPointerException();
			this.type = type;
			this.versionString = versionString;
			this.release = release;
		}
		/**
		 * Compares release numbers only within one type. For example, Windows at 6.2 matches or
		 * exceeds WIN_7 at 6.1, but never any Mac constant. An UNRECOGNIZED system on either side
		 * always yields false.
		 */
		public boolean matchesOrExceeds(OperatingSystem os){
			if(os==null)
				throw new NullPointerException();
			if(type.equals(OperatingSystemType.UNRECOGNIZED) || os.type.equals(OperatingSystemType.UNRECOGNIZED))
				return false;
			if(!os.type.equals(type))
				return false;
			return release >= os.release;
		}
		public String toString(){
			return versionString;
		}
	}
	
	/**
	 * Get the version of the operating system.
	 * @return the "os.version" system property.
	 */
	public static String getOSVersionString(){
			return System.getProperty("os.version");
	}
	
	/**
	 * Get the full os name from the System property, which is 
	 * currently, "Mac Os X", "Linux", "Windows XP".
	 * so this will return that full string.
	 */
	public static String getOSNameString(){
		return System.getProperty("os.name");
	}
	
	/**
	 * Get essential OS name from the System property, which is 
	 * currently "Mac Os X", "Linux", "Windows XP",
	 * so this will return "Mac", "Linux", "Windows".
	 */
	public static String getOSNameKernel(){
		// For example, "Mac OS X" becomes "Mac" and "Windows XP" becomes "Windows". A name with no
		// space is returned whole.
		String os = System.getProperty("os.name");
		if(os.indexOf(" ") !=-1){
			os = os.substring(0,os.indexOf(" "));
		}
		return os;
	}

	/**
	 * Return the operating system. This is return as an {@link OperatingSystem} 
	 *  object instead of a string or version number. 
	 *  This is necessary partly so that we have a unified truth table in this class,
	 *  and also because object comparisons are more efficient than string comparisons.
	 */
	public static OperatingSystem getOS(){
		// Used as the label for systems that map to no predefined constant, for example "Mac OS X
		// 10.9".
		String defaultName = System.getProperty("os.name")+" "+System.getProperty("os.version");
		float systemVersion = getSystemVersion();
		// Reads the usingMac, usingWindows and usingLinux flags. The static fields below that call
		// getOS() therefore have to stay declared after those flags, because static initializers
		// run in textual order.
		if(usingMac){
			// A two-digit minor such as "10.10" would parse as 10.1f, so it is ranked after 10.9.
			int macMinor = getMacMinorVersion();
			if(systemVersion<11 && macMinor>=10){
				return new OperatingSystem(OperatingSystemType.MAC, defaultName, 10.9+(macMinor-9)/100.0);
			}
			// The upper bounds of x.x99 place a float such as 10.7f, parsed from "10.7.5", inside
			// its bucket despite float rounding.
			if(systemVersion>=10.1&&systemVersion<10.199){
				return OperatingSystem.MAC_10_1;
			}
			else if(systemVersion<10.299){
				return OperatingSystem.MAC_10_2;
			}
			else if(systemVersion<10.399){
				return OperatingSystem.MAC_10_3;
			}
			else if(systemVersion<10.499){
				return OperatingSystem.MAC_10_4;
			}
			else if(systemVersion<10.599){
				return OperatingSystem.MAC_10_5;
			}
			else if(systemVersion<10.699){
				return OperatingSystem.MAC_10_6;
			}
			else if(systemVersion<10.799){
				return OperatingSystem.MAC_10_7;
			}
			else if(systemVersion<10.899){
				return OperatingSystem.MAC_10_8;
			}
			else{
				// Versions from 10.9 on get a fresh object, so "exactly" checks against the
				// constants are false while matchesOrExceeds still compares by release.
				return new OperatingSystem(OperatingSystemType.MAC, defaultName, systemVersion);
			}
		}
		if(usingWindows){
			// The checks run in this order, and the first substring found wins. Windows 8 and
			// later match none of them and fall back to a release parsed from os.version.
			String upperName = System.getProperty("os.name").toUpperCase();
			if(upperName.contains("2000"))return OperatingSystem.WIN_2000;
			if(upperName.contains("XP"))return OperatingSystem.WIN_XP;
			if(upperName.contains("VISTA"))return OperatingSystem.WIN_VISTA;
			if(upperName.contains("WINDOWS 7"))return OperatingSystem.WIN_7;
			return new OperatingSystem(OperatingSystemType.WINDOWS, defaultName, systemVersion);
		}
		if(usingLinux){
			return new OperatingSystem(OperatingSystemType.LINUX, defaultName, systemVersion);
		}
		//other
		return new OperatingSystem(OperatingSystemType.UNRECOGNIZED, defaultName, systemVersion);
	}
	
	
	//*************************************
	//System information (Mac, Windows, etc)
	//*************************************
	/**
	 * Use this variable to see if JDC is running on a Mac.
	 */
	public static boolean usingMac = System.getProperty("os.name").toUpperCase().indexOf("MAC") != -1;
	/**
	 * Use this variable to see if JDC is running on Windows.
	 */
	public static boolean usingWindows = System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1;
	/**
	 * Use this variable to see if JDC is running on Linux.
	 */
	public static boolean usingLinux = System.getProperty("os.name").toUpperCase().indexOf("LINUX") != -1;
	/**
	 * Linux is a very loose term. Let's at least
	 * be able to detect the general desktop
	 */
	public static boolean usingLinuxGnome = false;
	/**
	 * Linux is a very loose term. Let's at least
	 * be able to detect the general desktop
	 */
	public static boolean usingLinuxKDE = false;
	static {
		// Only Linux checks for a desktop. When both variables are set, openLinuxResource prefers
		// Gnome.
		if(usingLinux){
			// System.getenv can throw a SecurityException under a security manager. In that case
			// both flags are reset to false.
			try{
				usingLinuxGnome = System.getenv("GNOME_DESKTOP_SESSION_ID")!=null;
				usingLinuxKDE = System.getenv("KDE_FULL_SESSION")!=null;
			}catch(Exception e){
				System.out.println("Can't determine Linux flavor: "+e);
				usingLinuxGnome = false;
				usingLinuxKDE = false;
			}
		}
	}
	/**
	 * Use this variable to see which version of Java is running.
	 *  This variable is static final, so it cannot be changed. 
	 */
	public static final float javaVersion = getMajorJavaVersion();

	/**
	 * Use this variable to see if we are running on Windows XP exactly.
	 */
	public static boolean usingXP = OSTricks.getOS().equals(OperatingSystem.WIN_XP);
	/**
	 * Use this variable to see if we are running on Minimum Windows XP or later.
	 */
	public static boolean usingXPOrLater = OSTricks.getOS().matchesOrExceeds(OperatingSystem.WIN_XP);
	/**
	 * Use this variable to see if we are running on Windows Vista exactly.
	 */
	public static boolean usingVista = OSTricks.getOS().equals(OperatingSystem.WIN_VISTA);
	/**
	 * Use this variable to see if we are running on Minimum Windows Vista or later.
	 */
	public static boolean usingVistaOrLater = OSTricks.getOS().matchesOrExceeds(OperatingSystem.WIN_VISTA);
	/**
	 * Use this variable to see if we are running on Windows 7.
	 */
	public static boolean usingWindows7 = OSTricks.getOS().equals(OperatingSystem.WIN_7);
	/**
	 * Use this variable to see if we are running on Minimum Windows 7 or later.
	 */
	public static boolean usingWindows7OrLater = OSTricks.getOS().matchesOrExceeds(OperatingSystem.WIN_7);
	/**
	 * Use this variable to see if we are running on an Intel Mac.<br>
	 */
	public static boolean usingIntelMac = usingMac && System.getProperty("os.arch").startsWith("i");
	/**
	 * Use this variable to see if we are running on Mac OS X 10.4 exactly.
	 */
	public static boolean usingTiger = OSTricks.getOS().equals(OperatingSystem.MAC_10_4);
	/**
	 * Use this variable to see if we are running on Minimum Mac OS X 10.4.
	 */
	public static boolean usingTigerOrLater = OSTricks.getOS().matchesOrExceeds(OperatingSystem.MAC_10_4);
	/**
	 * Use this variable to see if we are running on Mac OS X 10.5. Not 10.6, but exactly 10.5.
	 */
	public static boolean usingLeopard = OSTricks.getOS().equals(OperatingSystem.MAC_10_5);
	/**
	 * Use this variable to see if we are running on Minimum Mac OS X 10.5.
	 */
	public static boolean usingLeopardOrLater = OSTricks.getOS().matchesOrExceeds(OperatingSystem.MAC_10_5);
	/**
	 * Use this variable to see if we are running on Mac OS X 10.7. Not 10.8, but exactly 10.7.
	 */
	public static boolean usingLion = OSTricks.getOS().equals(OperatingSystem.MAC_10_7);
	/**
	 * Use this variable to see if we are running on Minimum Mac OS X 10.7.
	 */
	public static boolean usingLionOrLater = OSTricks.getOS().matchesOrExceeds(OperatingSystem.MAC_10_7);
	/**
	 * Use this variable to see if we are running on Mac OS X 10.8 Mountain Lion.<br> Not 10.7, but exactly 10.8.
	 */
	public static boolean usingMountainLion = OSTricks.getOS().equals(OperatingSystem.MAC_10_8);
	/**
	 * Use this variable to see if we are running on Minimum Mac OS X 10.8 Mountain Lion or later.
	 */
	public static boolean usingMountainLionOrLater = OSTricks.getOS().matchesOrExceeds(OperatingSystem.MAC_10_8);
	/**
	 * Use this variable to see if we are running on Mac OS X 10.3 specifically.
	 */
	public static boolean usingOSX103 = OSTricks.getOS().equals(OperatingSystem.MAC_10_3);
	/**
	 * Use this variable to see if we are running on Mac OS X 10.2 specifically.
	 */
	public static boolean usingOSX102 = OSTricks.getOS().equals(OperatingSystem.MAC_10_2);


    /**
     * Use this variable to see if Quartz is being used.<br>
     * True for Mac versions below 10.4,
     * or if "apple.awt.graphics.UseQuartz" is "true".
     */
    public static boolean usingQuartzRenderer =
            (usingMac && !usingTigerOrLater) ||
            "true".equalsIgnoreCase(System.getProperty("apple.awt.graphics.UseQuartz"));    

	private static int getMacMinorVersion(){
		String[] parts = getOSVersionString().split("\\.");
		try{
			return parts.length>1 ? Integer.parseInt(parts[1].trim()) : 0;
		}catch(NumberFormatException e){
			return 0;
		}
	}

	/**
	 * Keeps the digits and only the first '.', and stops at a second '.'. For example, "10.6.8"
	 * becomes "10.6" and then 10.6f, and "6.1" becomes 6.1f. Letters are skipped. If nothing
	 * parses, for example an empty version, the result is 0.
	 */
	public static float getSystemVersion(){
		String version = System.getProperty("os.version");
		StringBuffer sb = new StringBuffer();
		boolean foundDecimalYet = false;
		for(int i=0; i<version.length(); i++){
			char c = version.charAt(i);
			if(Character.isDigit(c))
				sb.append(c);
			else if(c=='.'){
				if(!foundDecimalYet){
					foundDecimalYet = true;
					sb.append('.');
				}else{
					//stop at the second decimal, because that string will not parse as a float
					i = version.length();
				}
			}
		}
		try{
			return Float.parseFloat(sb.toString());
        }catch(Exception e){
			return 0;
		}
	}



	//*************************************
	//miscellaneous functions and actions
	//*************************************
	
	
	/**
	 * Get the Insets of the main screen, with origin 0,0, and
	 * margins being based on the top, bottom, left and right insets relative to the origins.
	 * Then we can give position the window a little bit better.
	 */
	public static java.awt.Insets getScreenInsets(){
		// Uses the first screen device only, so insets on other monitors are ignored.
		java.awt.GraphicsConfiguration config = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0].getDefaultConfiguration();
		return java.awt.Toolkit.getDefaultToolkit().getScreenInsets(config);
	}


	/**
	 * Opens the passed URL with the system's default handler.
	 * The URL is decoded first and then opened with encoding enabled.
	 * @param url to open.
	 * @return true if the URL was opened.
	 */
	public static boolean openURL(java.net.URL url){
		boolean encode = false;
		String s = url.toString();
		// The URL is decoded here. The open call below then runs with encoding on, which matters
		// only for the Mac file-manager path.
		String d = HTMLUtils.decode(s, false);
		if(s.equals(d)){
			encode = true;
		}
		return openURL(d, true);
	}

	/**
	 * Opens the passed URL with the system's default handler, encoding it if needed.
	 * @param url to open.
	 * @return true if the URL was opened.
	 */
	public static boolean openURL(String url){
		return openURL(url, true);
	}

	/**
	 * Returns the major Java version (for example 1.6), and stores it
	 * in the "java.major.version" system property.
	 * @return the major version, or -1 if the system properties can't be read.
	 */
	public static float getMajorJavaVersion() throws AccessControlException{
		String majorVersion = null;
		try{
			// A security manager that denies property access makes the version -1.
			System.getProperty("java.major.version");
		}catch(AccessControlException e){
			return -1;
		}
		if(majorVersion==null){
			String s = System.getProperty("java.version");
			float f = -1;
			//use the longest leading part of the version that parses as a float
			for(int i=s.length(); f<0 && i>0; i--){
				try{
					f = Float.parseFloat(s.substring(0, i));
				}catch(Exception e){}
			}
			majorVersion = Float.toString(f);
			// The result is cached as a system property so that later readers see a normalized
			// value.
			System.setProperty("java.major.version", majorVersion);
		}
		return Float.parseFloat(majorVersion);
	}

	/**
	 * Opens the passed URL with the system's default handler.
	 * On Java 1.6 or later this uses the Desktop API; otherwise it uses
	 * the Mac file manager, rundll32 on Windows, or a desktop launcher on Linux.
	 * @param url to open.
	 * @param encode - true means that the input String will be encoded to UTF-8 before
	 * it is passed to the Mac file manager.
	 * @return true if the URL was opened.
	 * */
	private static boolean openURL(String url, boolean encode) {
		Process process = null;
		// From 1.6 on, the Desktop API is the only path used. If it fails, the method returns
		// false without trying the OS-specific launchers below.
		if(getMajorJavaVersion()>=1.6){
			try{
				//normalize the URL before handing it to the Desktop API
				ExtendedURL eu = new ExtendedURL(url);
				String correctedText = eu.getURL().toString();
				java.net.URI uri = new java.net.URI(correctedText);
				invokeDesktopMethod("browse", new Class[]{URI.class}, new Object[]{uri});
				return true;
			}catch(java.net.URISyntaxException e){
				ErrorManager.println(e);
			}catch (IllegalArgumentException e) {
				ErrorManager.println(e);
			} catch (IllegalAccessException e) {
				ErrorManager.println(e);
			} catch (InvocationTargetException e) {
				ErrorManager.println(e);
			}
			return false;
		}
		if (usingMac) {
			try {
				// Reflection keeps this class loadable on JVMs without the Apple extensions. Any
				// failure falls through to the next API.
				Class<?> c = Class.forName("com.apple.eio.FileManager");
				Method m = c.getMethod("openURL",new Class[]{String.class});
				if (encode) {
					url = encodeURL(url);
				}
				Object[] parameters = {url};
				m.invoke(null,parameters);
				return true;
			}catch(Throwable ex){
				//fall back to the older MRJ API
			}
			try{
				Class<?> c = Class.forName("com.apple.mrj.MRJFileUtils");
				Method m = c.getMethod("openURL",new Class[]{String.class});
				if (encode) {
					url = encodeURL(url);
				}
				Object[] parameters = {url};
				m.invoke(null,parameters);
				return true;
			}catch(Throwable ex){
				
			}
		}else if (usingWindows) {
			try {
				// On Windows 2000, a trailing "?" is appended to .htm and .html URLs before they
				// go to rundll32.
				if(OperatingSystem.WIN_2000.equals(getOS())){
					if(url.toLowerCase().endsWith(".htm") || url.toLowerCase().endsWith(".html")){
						url+="?";
					}
				}
				//convert file URLs into a local path
				if(url.startsWith("file:")){
					try{
						// Spaces are escaped first so that URL.toURI() does not reject them. If
						// the conversion fails, the original URL string is passed on unchanged.
						url = url.replaceAll(" ", "%20");
						java.net.URI uri = new java.net.URL(url).toURI();
						java.io.File f = new java.io.File(uri);
						url = f.getAbsolutePath();
					}catch(Exception e){
						ErrorManager.println(e);
					}
				}
				System.out.println("launching URL with rundll:" + url);
				// An argument array is used so that a path containing spaces reaches rundll32 as a
				// single argument.
				process = Runtime.getRuntime().exec(new String[]{"rundll32.exe", "url.dll", "FileProtocolHandler", url});
			}catch(Throwable t){
				ErrorManager.println(t);
			}
		}else if(usingLinux){
			process = openLinuxResource(url);
		}
		if(process==null){
			System.err.println("The process was null");
			return false;
		}
		int result;
		try{
			// This blocks until the launcher exits. Only an exit code of 0 counts as success.
			result = process.waitFor();
		}catch(InterruptedException e){
			ErrorManager.println(e);
			return false;
		}
		return result==0;
	}


	/**
	 * Opens a mailto: URL with the given recipient, subject and body.
	 * The subject and body are URL-encoded as ISO-8859-1, with spaces as %20.
	 * @param to - the recipient.
	 * @param title - the subject of the mail.
	 * @param body - the body of the mail.
	 * @return true if the expected operation succeeds.
	 */
	public static boolean openMailURL(final String to, String title, String body) {
		try{
			// URLEncoder writes spaces as '+' and a literal '+' as "%2B". Replacing '+' afterwards
			// therefore only affects former spaces.
			body = java.net.URLEncoder.encode(body,"ISO-8859-1");
			title = java.net.URLEncoder.encode(title,"ISO-8859-1");
			//undo the encoding that ends up substituting '+' for a space
			title = title.replace("+","%20");
			body = body.replace("+","%20");
			String s = "mailto:"+to+"?subject="+title+"&body="+body;
			// The text is already encoded, so encoding is turned off to avoid double-escaping on
			// the Mac path.
			return openURL(s, false);
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Get System OS Runtime information and return it as a newline-delimited string.
	 */
	public static String getProfile(){
		StringBuffer sb = new StringBuffer();
		sb.append("OS = "+System.getProperty("os.name")+" ("+System.getProperty("os.version")+"), "+System.getProperty("os.arch")+"\n");
		sb.append("Java Version = "+System.getProperty("java.version")+"\n");
		if(OSTricks.usingMac){
			sb.append("apple.awt.graphics.UseQuartz = "+OSTricks.usingQuartzRenderer);
		}
		return sb.toString();
	}
	
	
	/**
	 * Attempts to encode this URL.<br>
	 * Letters, digits and the characters / : . ? & _ = - are kept;
	 * carriage returns are dropped, and every other character is
	 * percent-encoded as its UTF-8 bytes.
	 */
	public static String encodeURL(String url){
		StringBuffer encoded = new StringBuffer();
		for(int i=0; i<url.length(); i++){
			char c = url.charAt(i);
			// Only ASCII letters pass through, because non-ASCII letters fall to the
			// percent-encoding branch.
			if(c>='a'&&c<='z'||c>='A'&&c<='Z'){
				encoded.append(c);
			}
			else if(c>='0'&&c<='9'){
				encoded.append(c);
			}
			else if(c=='/'||c==':'||c=='.'||c=='?'||c=='&'||c=='_'||c=='='||c=='-'){
				encoded.append(c);
			}else if(c== '\r'){
				//carriage returns are dropped
			}
			else{
				
				try {
					int n = 0;
					// Each UTF-8 byte becomes "%xx" in lowercase hex. For example, a space becomes
					// "%20" and 'é' becomes "%c3%a9".
					byte[] utf8Bytes = Character.toString(c).getBytes("UTF-8");
					for(n = 0; n < utf8Bytes.length; n++){
						encoded.append('%');
						encoded.append(Hex.encodeHex(new byte[]{utf8Bytes[n]}));
					}
				} catch (java.io.UnsupportedEncodingException e) {
					//UTF-8 is always supported
				} 
			}
		}
		return encoded.toString();
	}

	



	/**
	 * Determines if the host OS can open files.<br>
	 * Use this to enable some OS-specific stuff.<br>
	 */
	public static boolean canOpenFiles(){
		if(usingMac){
			return true;
		}
		if(usingWindows){
			return true;
		}
		if(usingLinux){//gnome-open, kfmclient exec or sensible-browser
			return true;
		}
		//other
		return false;
	}

	/**
	 *  Determines if the host OS can open on an accessible URL.<br>
	 * Use this to enable some OS-specific stuff.<br>
	 */
	public static boolean canOpenURLs(){
		if(usingMac){
			return true;
		}
		if(usingWindows){
			return true;
		}
		if(usingLinux){
			return true;
		}
		//other
		return false;
	}
	
	/**
	 * Tries to launch the location object. File locations are opened as files,
	 * K12Share locations as their public URL, and any other location by its URL.
	 */
	public static boolean open(IOLocation loc){
		if(loc==null)
			throw new NullPointerException();
		if(loc instanceof FileLocation){
			FileLocation fl = (FileLocation)loc;
			java.io.File f = fl.getFile();
			return openFile(f);
		}
		// If building the K12Share URL throws, the code falls through to the generic getURL() path
		// below.
		if(loc instanceof K12ShareLocation){
			try{
				String u = null;
				if(loc instanceof K12ShareProjectLocation){
					u  = ((K12ShareProjectLocation)loc).getURL(true).toURI().toString();
				}else{
					// Non-project locations get their public-key extension appended to the plain
					// URL.
					u = loc.getURL().toURI().toString()+LocationFolderWriterDestination.getPublicKeyExtension((K12ShareLocation)loc);
				}
				return openURL(new URL(u));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		URL url = loc.getURL();
		if(url!=null){
			return OSTricks.openURL(url);
		}
		System.err.println("Unsupported location type: "+loc.getClass().getName());
		return false;
	}
	
	/**
     * Try to open the passed file using the default app.
     * Throws an exception if no file is given or the file doesn't exist.
     * @return true if the file was opened.
     */
    public static boolean openFile(File file){
        // The conversion runs before the null check, so a null input is reported by the
        // NullPointerException below.
        file = BetterFile.getBetterFile(file);
    	if(file==null){
    		throw new NullPointerException("There was no file provided to open.");
    	}
    	if(!file.exists()){
    		throw new UserFriendlyException(Strings.Get("Tech4Learning.filenotfound",file.getName()));
    	}
		Process process = null;
		// Unlike openURL, a Desktop failure here falls through to the OS-specific launchers.
		if(getMajorJavaVersion()>=1.6){
			try{
				invokeDesktopMethod("open", new Class[]{File.class}, new Object[]{file});
				return true;
			}catch(java.lang.Throwable t){
				ErrorManager.println(t);
			}
		}
        // The "open" command is skipped while the sandbox is active. In that case process stays
        // null and the method returns false.
        if (usingMac && !Sandbox.isActive()) {
            try {
                String[] args = new String[2];
                args[0] = "open";
                args[1] = file.getAbsolutePath();
                process = java.lang.Runtime.getRuntime().exec(args);
            }catch (java.lang.Throwable t) {
            }
        }else if (usingWindows) {
        	try {
				if(usingVistaOrLater){
					// A successful native launch returns at once. Otherwise the rundll32 command
					// is tried.
					boolean launched = com.t4l.util.jni.WinJNI.launchProcess(file, "");
					if(launched){
						return true;
					}
				}
				String cmd = "rundll32 url.dll,FileProtocolHandler "+(file.getAbsolutePath());
				process = java.lang.Runtime.getRuntime().exec(cmd);
            }catch (java.lang.Throwable t) {
            }
        }else if(usingLinux){
			process = openLinuxResource(file.getAbsolutePath());
        }
        if(process==null){
        	return false;
        }else{
            // An interrupt does not abort the wait. The loop keeps waiting until the process
            // exits, so this call can block indefinitely.
            while (true) {
                try {
                    return process.waitFor() == 0;
                }catch (InterruptedException e) {
                	try{
                		Thread.sleep(20);
                	}catch(InterruptedException e2){
                		Thread.yield();
                	}
                }
            }
        }
    }
    /**
     * Invoke a method from the Desktop class using reflection. 
     * This ensures that we have no problem accessing this method on Runtimes prior to 1.6.
     */
    private static void invokeDesktopMethod(String methodName, Class<?>[] argumentTypes, Object[] arguments) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException{
		// The Desktop class is reached by reflection so that this class still loads on runtimes
		// before 1.6. Exceptions thrown inside the Desktop method arrive wrapped in
		// InvocationTargetException.
		String className = "java.awt.Desktop";
		java.lang.reflect.Method getDesktopMethod = Reflection.getMethod(className, "getDesktop", new Class[0]);
		Object desktopObject = getDesktopMethod.invoke(null);
		java.lang.reflect.Method m =
		Reflection.getMethod(className, methodName, argumentTypes);
		m.invoke(desktopObject, arguments);
    }
    
    /**
     * Try to open the passed file using the default app if a hyperlink.
     * Throws an exception if no file is given or the file doesn't exist.
     * Basic difference is that this doesn't use the Desktop open() method
     * from 1.6, and doesn't check the sandbox on Mac.
     */
    public static boolean openFileForHyperlink(File inFile){
        BetterFile file = BetterFile.getBetterFile(inFile);
    	if(file==null){
    		throw new NullPointerException("There was no file provided to open.");
    	}
    	// Existence is checked through BetterFile's exists(true) variant rather than plain
    	// exists().
    	if(!file.exists(true)){
    		throw new UserFriendlyException(Strings.Get("Tech4Learning.filenotfound",file.getName()));
    	}
		Process process = null;
        if (usingMac) {
            try {
                String[] args = new String[2];
                args[0] = "open";
                args[1] = file.getAbsolutePath();
                process = java.lang.Runtime.getRuntime().exec(args);
            }catch (java.lang.Throwable t) {
            }
        }else if (usingWindows) {
			if(usingVistaOrLater){
				boolean launched = com.t4l.util.jni.WinJNI.launchProcess(file, "");
				if(launched){
					return true;
				}
			}
        	try {
				String cmd = "rundll32 url.dll,FileProtocolHandler "+(file.getAbsolutePath());
				process = java.lang.Runtime.getRuntime().exec(cmd);
            }catch (java.lang.Throwable t) {
            }
        }else if(usingLinux){
			process = openLinuxResource(file.getAbsolutePath());
        }
        if(process==null){
        	return false;
        }else{
            while (true) {
                try {
                    return process.waitFor() == 0;
                }catch (InterruptedException e) {
                	try{
                		Thread.sleep(20);
                	}catch(InterruptedException e2){
                		Thread.yield();
                	}
                }
            }
        }
    }
	/**
	 * Attempts to open the linux resource in an instance of Gnome, kde, or default browser.
	 */
	private static Process openLinuxResource(String resource){
		Process process;
		String[] cmdargs;
		// Gnome is checked before KDE. If neither desktop was detected, sensible-browser is used.
		// Returns null if the command can't be started.
		if(usingLinuxGnome){
			cmdargs = new String[]{"gnome-open",resource};	
		}
		else if(usingLinuxKDE){
			cmdargs = new String[]{"kfmclient", "exec", resource};
		}
		else{
			cmdargs = new String[]{"sensible-browser", resource};
		}
		try{
			process = Runtime.getRuntime().exec(cmdargs);
		}catch(Exception e){ 
			process=null;
			ErrorManager.println(e);
		}
		return process;
	}
    
	/**
	 * This is the Mac Hardware setup that we're gettting back.
	 */
	private static Properties macHardWare;
	/**
	 * Get the mac hardware properties or query for it if we don't have it.<br>
	 * @throws Exception
	 */
	private static Properties getMacHardware() throws Exception {
	    // The first result is cached for the life of the class, including an empty result. An
	    // empty result is never queried again.
	    if (macHardWare != null) {
	    	return macHardWare;
	    }
	    Properties hw = new Properties();

	    /**
	     * The sysctl query is disabled, so the properties stay empty.
	     */
	    boolean performCheck = false;
	    if(performCheck){
			String output = RuntimeExecutor.executeSynchronously("/usr/sbin/sysctl", new String[]{"hw"});
			BufferedReader br = new BufferedReader(new StringReader(output));
			String line;
			while ((line = br.readLine()) != null) {
				// Splits at the first '=', or at ':' if there is none. For example, "hw.memsize:
				// 8589934592" gives the key "hw.memsize". Lines that start with the separator are
				// skipped because idx must be positive.
				int idx = line.indexOf('=');
				if (idx == -1) {
					idx = line.indexOf(':');
				}
				if (idx > 0) {
					String key = line.substring(0, idx);
					String value = line.substring(idx + 1);
					hw.put(key.trim(), value.trim());
				}
			}
	    }
	    else{
	    	System.out.println("Skipping HW check.");
	    }
		macHardWare = hw;
	    return hw;
	}

	/**
	 * Attempts to get the RAM in MB.
	 * @return int -1 for "Don't Know". Return in MB.
	 */
	public static int getRAM(){
		try{
			if(usingWindows){
				return -1;
			}
			if(!usingMac){
				return -1;
			}
			Properties hw = getMacHardware();
			// A missing key gives null, and the resulting exception is caught and reported as -1.
			String ret = ((String) hw.get("hw.memsize")).trim();
			return Integer.parseInt(ret.trim())/1024/1024;
		}catch(Exception e){
			return -1;
		}
	}

	/**
	 * This attempts to get the CPU speed in MHz.
	 * @return int -1 means we don't have it. Return in MHZ.
	 */
	public static int getCPU(){
		try{
			if(usingWindows){
				return -1;
			}
			if(!usingMac){
				return -1;
			}
			Properties hw = getMacHardware();
			String ret = ((String) hw.get("hw.cpufrequency")).trim();
			// Converts hertz to megahertz. For example, 2400000000 becomes 2400.
			return (int)(Long.parseLong(ret)/1000000);
		}catch(Exception e){
			return -1;
		}
	}
	/**
	 * Information about the machine hardware.
	 * @return the CPU description on Windows, the machine, model, CPU and memory on Mac,
	 * or null otherwise or on error.
	 */
	public static String hwInfo(){
		if(usingWindows){
			return Registry.getCPU(); 
		}else if(usingMac){
		    try {
		        Properties hw = getMacHardware();
		        // Starts as a single space that is trimmed at the end, so empty properties produce
		        // "".
		        String ret = " ";
		        
		        if (hw.get("hw.machine") != null) {
		        	ret += hw.get("hw.machine") + " ";
		        }
		        if (hw.get("hw.model") != null) {
		        	ret += hw.get("hw.model") + " ";
		        }
                String info = null;
		        try{
                    info = (String) hw.get("hw.cpufrequency");
                    if(info!=null){
                        info = info.trim();
		        	    ret += "CPU: " + Long.parseLong(info) / 1000000 + "mhz ";
                    }
		        }catch(Exception e){
			        //not a number, so use the raw value
                    if(info!=null){
			            ret += "CPU: " + info.trim();
                    }
		        }
                try{
                    info = (String) hw.get("hw.memsize");
                    if(info!=null){
                        info = info.trim();
		        	    // Converts bytes to megabytes. For example, 8589934592 / 1048576 = 8192.
		        	    ret += "Memory: " + Long.parseLong(info) / 1048576 + "mb ";
                    }
		        }catch(Exception e){
                    if(info!=null){
			            ret += "Memory: " + info.trim();
                    }
		        }
        	    
		        ret = ret.trim();
		        return ret;
		    }catch(Exception e) {
		        return null;
		    }
		}else
			return null;
	}
	
	
	/**
	 * Get the free disk space on a local drive, as specified by the param<br>
	 * Under windows, this returns a JNI call.<br>
	 * Under Mac OS X, this returns a JNI call, falling back to:<br>df -k 'path'<br>
	 * Other OSes also use df -k.
	 * @return The ammount of free space in bytes. -1 if the call failed.
	 */
	public static long getDiskFreeSpace(String path){
		if(usingWindows){
			return com.t4l.util.jni.WinJNI.getDiskFreeSpace(path);
		}
		if(usingMac){
			try{
				return com.t4l.mac.jni.MacIO.getDiskFreeSpace(path);
			}catch(java.lang.Throwable t){
				// Falls back to df when the native Mac call is unavailable or throws, including a
				// missing native library.
				return getDiskFreeSpaceFromUnix(path);
			}
		}
		return getDiskFreeSpaceFromUnix(path);
	}
	
	/**
	 * Get the free disk space on a drive/partition by parsing the output of:<br>
		df -k 'path'<br>
	 * This returns -1 if it doesn't know how to get the space because of an error.
	 */
	public static long getDiskFreeSpaceFromUnix(String path){
		long available = -1;
		Process process = null;
		try{
			process = Runtime.getRuntime().exec(new java.lang.String[]{"df","-k",path});
			// A non-zero exit reports the first line of stderr through the exception, and
			// available stays -1.
			if(process.waitFor()!=0){
				throw new IOException(new java.io.BufferedReader(
						new java.io.InputStreamReader(process.getErrorStream())).
						readLine());
			}
			BufferedReader lines = new BufferedReader(new java.io.InputStreamReader(process.getInputStream()));
			lines.readLine();//skip the header line
			// Using '%' as a delimiter turns "62%" into "62", so the percent column parses as an
			// int.
			StringTokenizer tokens = new java.util.StringTokenizer(lines.readLine()," \t\n\r\f%");//return the percentage too
			tokens.nextToken();//filesystem
			// A long filesystem name makes df print the numbers on the following line.
			if(!tokens.hasMoreTokens()){//uh, oh, if true then we have the filesystem listed on a separate line
				tokens = new java.util.StringTokenizer(lines.readLine()," \t\n\r\f%");
			}
			// The columns are, in order, total, used and available, all in 1K blocks. For example,
			// "/dev/disk1 487546976 300000000 187290976 62% /" gives 187290976 * 1024 bytes.
			Long num = Long.parseLong(tokens.nextToken());//total disk space
			num = Long.parseLong(tokens.nextToken());//diskused
			num = Long.parseLong(tokens.nextToken());//disk free space
			available = num*1024;
			// This parse checks that the row has the expected layout. If it fails, the exception
			// is caught, but available has already been set.
			Integer.parseInt(tokens.nextToken());//percent used
		}catch(Exception e){
			ErrorManager.println(e);
		}finally{
			// The process is always destroyed, whether parsing succeeded or failed.
			if(process!=null)process.destroy();
		}
		return available;
	}
}
