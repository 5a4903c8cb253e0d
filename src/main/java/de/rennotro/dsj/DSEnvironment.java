package de.rennotro.dsj;

import de.rennotro.dsj.ext.Registry;
import de.rennotro.dsj.xml.XMLUtils;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* DSEnvironment is a static helper class, providing means for specifying
* paths to the native library and setup file, license registration, graph 
* state management, enumration of installed filters (per category) and some other utility methods.
* Due to the static nature of DSEnvironment in most use cases a single call to 
* setSetupPath() and/or setDLLPath() before instanciation of DSFiltergraph
* should suffice.
*/
public class DSEnvironment {

	private static String dllPath = null;
	private static String jarVersion = "0_8_61";
	private static String roundTrip = "none";
	private static String codePage = "UTF-16";
	private static boolean libLoaded = false;
	static boolean xmlChanged;
	static boolean showDllPrefix = true;
	private static boolean isApplet;
	private static boolean isInternetExplorer;
	private static boolean isWebStart;
	static boolean libfaadForced;
	
	private static boolean is64Bit;

	private static int debugLevel = 0;
	private static int requestedDebugLevel = 0;
	private static int registrationState = 0;
	private static int osVersion = -1;
	private static int processID;
	private static int logFlags = 0;
	
	static Document xmlSetup;
	
	static Vector activeGraphs = new Vector();
	private static Vector registeredDevices = new Vector();
	private static Color defaultGraphBackground = null;

	static Timer timer;
	private static ClassLoader contextClassLoader;
	private static PendingError pendingError;
	
	
	private static final class ShutdownHook extends Thread {

		/**
		 * This runs at JVM exit. Unsaved XML changes are written before the graphs are closed.
		 * Each graph is removed before it is closed, so a graph that throws cannot stall the loop.
		 */
		public final void run() {
			if(DSEnvironment.xmlChanged) saveXMLDocument(xmlSetup);
			if(activeGraphs.size() > 0) {
				try {
					while(activeGraphs.size() > 0) {
						try {
							DSFiltergraph ref = ((DSFiltergraph)activeGraphs.remove(0));
							ref.disposeOnExit();
						} catch(Exception ex) {DSJUtils.logln(1, "hook: "+ex.toString());}
					}
				} catch(Exception e) {}
			}
			//restore ffdshow's AAC setting
			if(libfaadForced) DSEnvironment.configureFfdshowAac(true);
			// Cancelling lets the timer thread end. schedule() recreates the timer if it is used
			// again.
			if(timer != null) timer.cancel();
		}
	}
	

	/**
	 * Sets the location of the XMLSetup (dsj.xml).<br>
	 * @see #getXMLSetup()
	 * @see #getClassNode(String, Document)
	 * @see de.rennotro.dsj.xml.XMLUtils
	 * @see	#getSetupPath()
	 * @param newPath full path of dsj.xml or directory to store the xml document in. 
	 */
	public static void setSetupPath(String newPath) {
		
		// Any path already containing "dsj.xml" is kept unchanged. Otherwise it is treated as a
		// directory and the file name is appended. For example "C:\cfg" becomes "C:\cfg\dsj.xml",
		// and "C:\cfg\" also becomes "C:\cfg\dsj.xml".
		if(newPath.indexOf("dsj.xml") < 0) {
			if(newPath.lastIndexOf(File.separator) != newPath.length()-1) 
				newPath = newPath + File.separator + "dsj.xml";
			else newPath = newPath + "dsj.xml";
		}
		setupPath = newPath;
	}

	private static String setupPath = "dsj.xml";

	/**
	 * Returns the XMLSetup's path.<br>
	 * If the configured file does not exist, a default file in the 
	 * user's home directory is targeted.
	 * @see #setSetupPath(String) 
	 * @return XMLSetup path.
	 */
	public static String getSetupPath() {
		try {
			// If the configured file does not exist, the path in the user's home directory is
			// returned. Loading and saving still use setupPath itself.
			if((new File(setupPath)).exists()) return (new File(setupPath)).getAbsolutePath();
		} catch(Exception e) {}
		return System.getProperty("user.home")+File.separator+"dsj.xml";
	}

	/**
	 * Set path of the dsj.dll library to use (by default dsj.dll is loaded from the library path). 
	 * @param libPath dll's path or directory containing dsj.dll.
	 */
	public static void setDLLPath(String libPath) {
		// A path without ".dll" is taken as a directory, and "/dsj.dll" is appended.
		if(libPath.indexOf(".dll") < 0) DSEnvironment.dllPath = libPath+"/"+"dsj.dll";
		else DSEnvironment.dllPath = libPath;
	}

	/**
	 * Returns XML setup document (dsj.xml) for further processing. 
	 * @return document dsj.xml as DOM.
	 */
	public static Document getXMLSetup() {
		return xmlSetup;
	}

	static void saveXMLSetup() {
		saveXMLDocument(xmlSetup);
	}
	
	static void saveXMLDocument(Document doc) {
		XMLUtils.saveDocument(doc, setupPath);
		xmlChanged = false;
	}

	/**
	 * Retrieves the XML/DOM node corresponding to the specified class from the given document.
	 * @param className class's name.
	 * @param doc document in which to look for the corresponding node. 
	 * @return node corresponding to class or null.
	 */
	public static Node getClassNode(String className, Document doc) {
		return XMLUtils.getContainerNode(doc.getDocumentElement(), className, false);	
	}

	/**
	 * Returns value set by setDebugLevel().
	 * @return requested debug level.
	 */
	static int getRequestedDebugLevel() {
		return requestedDebugLevel;
	}
	
	/**
	 * Returns value set by setDebugLevel().
	 * @return lib's debug level.
	 */
	static int getStoredDebugLevel() {
		return requestedDebugLevel;
	}

	/**
	 * Returns current level of debug messages.
	 * @return debug level.
	 */
	public static int getDebugLevel() {
		return debugLevel;
	}

	/**
	 * Sets level of debug message output.<br>
	 * Unregistered libraries are limited to level 3, registration state 1 to level 5.
	 * @param newLevel new level of debug outout.
	 */
	public static void setDebugLevel(int newLevel) {
		if(registrationState == 0) 
			newLevel = Math.min(newLevel, 3);
		else if(registrationState == 1) 
			newLevel = Math.min(newLevel, 5);
		DSEnvironment.requestedDebugLevel = newLevel;
		// requestedDebugLevel keeps the clamped value. debugLevel keeps only its low three bits,
		// so a requested 9 gives 1. The clamps above limit unregistered states to 3 and state 1 to
		// 5.
		DSEnvironment.debugLevel = newLevel & 0x07;
		DSJUtils.setDebugLevel(DSEnvironment.debugLevel);
		// The library must be loaded before the native call, or nativeSetDebugLevel fails with
		// UnsatisfiedLinkError.
		loadDLL();
		nativeSetDebugLevel(newLevel);
	}
	
	/**
	 * Configure a stream for debug and internal messages.
	 * @param stream PrintStream to recieve messages
	 * @see #setDebugLevel
	 */
	public static void setLogStream(PrintStream stream) {
		DSJUtils.setLogStream(stream);
	}
	
	
	/**
	 * Configure a file to recieve debug/log messages.
	 * @param file the File to recieve debug messages
	 * @see #setLogFlags(int)
	 * @see #setDebugLevel
	 */
	public static void setLogFile(File file) {
		DSJUtils.setLogFile(file);
	}
	
	
	/** 
	 * Sets a number of special flags that can be used to direct and control logging.
	 * @param flags bits or-ed together(currently LF_APPEND and LF_TIMESTAMP).
	 */
	public static void setLogFlags(int flags) {
		logFlags = flags;
	}
	
	static int getLogFlags() {
		return logFlags;
	}
	
	public static int getOSVersion() {
		if(osVersion < 0) {
			// The version is derived from the major number before the first dot of os.version. A
			// second digit above 0 after major 6 counts as 7, so "6.1" gives 7 and "6.0" stays 6.
			// The result is cached after the first call.
			osVersion = Integer.parseInt(System.getProperty("os.version").split("\\.")[0]);
			try {
				if(osVersion == 6 && Integer.parseInt(System.getProperty("os.version").substring(2, 3)) > 0)
					osVersion = 7;
			} catch(Exception e) {}
		}
		return osVersion;
	}

	/**
	 * Set property to required value.
	 * @param name name of the property
	 * @param scope scope passed on to the native part
	 * @param property the string representation of the new value of the property.
	 */
	public static void setProperty(int name, int scope, String property) {
		switch(name) {
			case SP_CODEPAGE:
				// The stored code page changes only when the native side accepts it and returns 0.
				// A null value is sent to the native side as "none".
				if(nativeSetProperty(name, scope, property == null ? "none" : property) == 0)
					codePage = property;
				break;
			case SP_TMP_DIR:
				tmpDir = property;
				break;
		}
	}
	

	/**
	* Adds a device entry for the given filter to the class node of the
	* document and saves it, unless the entry already exists.
	* @param info DSFilterInfo of the filter to mark.
	*/
	static void markCustomFilter(DSFilterInfo info, String className, Document doc) {
		try {
			Node clNode = XMLUtils.getContainerNode(doc.getDocumentElement(), className, false);
			Element el = XMLUtils.getElementByName(clNode, "device", info.name.trim(), false);
			if(el == null) {
				el = XMLUtils.getElementByName(clNode, "device", info.name.trim(), true);
				el.setAttribute("name", info.name.trim()); 
				saveXMLDocument(doc);
			}
		} catch(Exception e) {
		}	
	}
	

	public static final int SP_CODEPAGE = 1;
	public static final int SP_TMP_DIR = 2;
	public static final int SP_FILTERSTATE_DIR = 10;
	public static final int SP_PROCESS_DIR = 11;
	
	public static final int LF_TIMESTAMP = (1 << 0);
	public static final int LF_APPEND = (1 << 1);
		
	public static final int CLSID_AudioInputDeviceCategory = 0;
	public static final int CLSID_AudioCompressorCategory = 1;
	public static final int CLSID_AudioRendererCategory = 2;
	public static final int CLSID_DeviceControlCategory = 3;
	public static final int CLSID_LegacyAmFilterCategory = 4;
	public static final int CLSID_TransmitCategory = 5;
	public static final int CLSID_MidiRendererCategory = 6;
	public static final int CLSID_VideoInputDeviceCategory = 7;
	public static final int CLSID_VideoCompressorCategory = 8;
	public static final int CLSID_VideoEffects1Category = 9;
	public static final int CLSID_VideoEffects2Category = 10;
	public static final int AM_KSCATEGORY_CAPTURE = 11;
	public static final int AM_KSCATEGORY_CROSSBAR = 12;
	public static final int AM_KSCATEGORY_RENDER = 13;
	public static final int AM_KSCATEGORY_SPLITTER = 14;
	public static final int AM_KSCATEGORY_TVAUDIO = 15;
	public static final int AM_KSCATEGORY_TVTUNER = 16;
	public static final int AM_KSCATEGORY_VBICODEC = 17;
	public static final int CLSID_ActiveMovieCategories = 18;
	public static final int CLSID_CPCAFiltersCategory = 19;
	public static final int KSCATEGORY_BDA_NETWORK_PROVIDER = 20;
	public static final int KSCATEGORY_BDA_RECEIVER_COMPONENT = 21;
	public static final int KSCATEGORY_IP_SINK = 22;
	public static final int KSCATEGORY_BDA_NETWORK_TUNER = 23;
	public static final int KSCATEGORY_BDA_TRANSPORT_INFORMATION = 24;
	public static final int DMOCATEGORY_AUDIO_DECODER = 25;
	public static final int DMOCATEGORY_AUDIO_EFFECT = 26;
	public static final int DMOCATEGORY_AUDIO_ENCODER = 27;
	public static final int DMOCATEGORY_VIDEO_DECODER = 28;
	public static final int DMOCATEGORY_VIDEO_EFFECT = 29;
	public static final int DMOCATEGORY_VIDEO_ENCODER = 30;
	public static final int DMOCATEGORY_AUDIO_CAPTURE_EFFECT = 31;
	public static final int CLSID_DXA = 32;
	public static final int CLSID_MFX = 33;
	
	public static final int PINDIR_OUTPUT = 0;
	public static final int PINDIR_INPUT = 1;
	

	private static final String[] filterCategories = new String[] {"AudioInputDevice", "AudioCompressors", "AudioRenderer", "DeviceControl", "DirectShowFilters", "Transmit", "MidiRenderer", "VideoInputDevices", "VideoCompressors", "VideoEffects1", "VideoEffects2", "AM_KSCATEGORY_CAPTURE", "AM_KSCATEGORY_CROSSBAR", "AM_KSCATEGORY_RENDER", "AM_KSCATEGORY_SPLITTER", "AM_KSCATEGORY_TVAUDIO", "AM_KSCATEGORY_TVTUNER", "AM_KSCATEGORY_VBICODEC", "CLSID_ActiveMovieCategories", "CLSID_CPCAFiltersCategory", "KSCATEGORY_BDA_NETWORK_PROVIDER", "KSCATEGORY_BDA_RECEIVER_COMPONENT", "KSCATEGORY_IP_SINK", "KSCATEGORY_BDA_NETWORK_TUNER", "KSCATEGORY_BDA_TRANSPORT_INFORMATION", "DMOCATEGORY_AUDIO_DECODER", "DMOCATEGORY_AUDIO_EFFECT", "DMOCATEGORY_AUDIO_ENCODER", "DMOCATEGORY_VIDEO_DECODER", "DMOCATEGORY_VIDEO_EFFECT", "DMOCATEGORY_VIDEO_ENCODER", "DMOCATEGORY_AUDIO_CAPTURE_EFFECT", "DirectX_Audio_Plugins", "MfxSoftSynths"};

	private static String tmpDir = System.getProperty("java.io.tmpdir");
	
	/**
	 * Returns array of strings representing filter categories. 
	 * @return array of categories
	 */
	public static String[] getFilterCategories() {
		return filterCategories;
	}

	/**
	 * Enumerates all filters in the specified category.
	 * @param category category id, see the category constants in DSEnvironment
	 * and {@link #getFilterCategories()}.
	 * @return sorted array of filters in the corresponding category.
	 */
	public static DSFilterInfo[] getFilters(int category) {
		loadDLL();
		Vector ret = new Vector();
		nativeGetFilters(category, ret);
		DSFilterInfo[] filters = new DSFilterInfo[ret.size()];
		ret.toArray(filters);
		// The sort uses DSFilterInfo's natural ordering, so the order does not depend on the
		// native enumeration.
		Arrays.sort(filters);
		return filters;
	}
	
	/**
	 * Enumerates video and audio compressors, leaving out DMOs.
	 * @return two DSFilterInfo arrays in the following order:
	 * || video encoder candidates/ audio encoder candidates ||.<br>
	 * Both arrays have DSFilterInfo.doNotRender() prepended (i.e. index 0) and the list accordingly incremented by one.
	 */
	public static DSFilterInfo[][] getEncoders() {
		loadDLL();
		DSFilterInfo[][] encoders = new DSFilterInfo[2][];
		int num = 0;
		DSFilterInfo[] vCoders = getFilters(CLSID_VideoCompressorCategory);//exclude DMOs from video
		// Filters are excluded when their name contains "DMO". The array is counted first so that
		// it can hold the kept entries plus the doNotRender() entry at index 0.
		for(int i = 0; i < vCoders.length; i++) if(vCoders[i].getName().indexOf("DMO") < 0) num++;
		encoders[0] = new DSFilterInfo[num+1];
		int enc = 0;
		encoders[0][enc++] = DSFilterInfo.doNotRender();
		for(int i = 0; i < vCoders.length; i++) {
			if(vCoders[i].getName().indexOf("DMO") < 0) encoders[0][enc++] = vCoders[i];
		}

		vCoders = getFilters(CLSID_AudioCompressorCategory);//exclude DMOs from audio
		num = 0;
		for(int i = 0; i < vCoders.length; i++) if(vCoders[i].getName().indexOf("DMO") < 0) num++;
		encoders[1] = new DSFilterInfo[num+1];
		encoders[1][0] = DSFilterInfo.doNotRender();
		enc = 0;
		encoders[1][enc++] = DSFilterInfo.doNotRender();
		for(int i = 0; i < vCoders.length; i++) {
			if(vCoders[i].getName().indexOf("DMO") < 0) encoders[1][enc++] = vCoders[i];
		}

		return encoders;
	}
	
	/**
	 * Persist/store state data of a specific codec if available.
	 * @param info filter info of the filter
	 * @param tagFile file to persist in.
	 * @return index that has been prepended to the file name if the target file already existed, 0 otherwise
	 */
	public static int persistCodecState(DSFilterInfo info, File tagFile) throws IOException {
		// The stored state is expected at <filter state dir><filter name>.stg.
		// FileNotFoundException is thrown if it is absent.
		File storedState = new File(getProperty(SP_FILTERSTATE_DIR)+info.getName()+".stg");
		if(!storedState.exists()) throw new FileNotFoundException();
		try {
			(new File(tagFile.getParent())).getAbsoluteFile().mkdirs();
		} catch(Exception e) {}
		// A plain rename succeeds when the target is free, and the method returns 0.
		if(storedState.renameTo(tagFile)) return 0;
		int idx = 1;
		// While the target exists, a numeric prefix is added or raised. "state.grf" becomes
		// "1_state.grf", then "2_state.grf". A name counts as prefixed only when its first "_" is
		// at index 1 to 3.
		while(tagFile.exists()) {
			try {
				String name = tagFile.getName();
				boolean prefixed = name.indexOf("_") > 0 && name.indexOf("_") < 4;
				if(prefixed) idx = Integer.parseInt(name.substring(0, name.indexOf("_")))+1;
				tagFile = new File(tagFile.getParent()+File.separator+String.valueOf(idx)+(prefixed ? name.substring(name.indexOf("_")) : "_"+name));
			} catch(Exception e) {e.printStackTrace(); break;}
		}
		// The returned value is the prefix that was used. IOException is thrown if even the
		// renamed target cannot be taken.
		if(storedState.renameTo(tagFile)) return idx;
		throw new IOException("Failed to persist state for: "+info.getName());
	}
	
	/**
	* Returns an array of DSMediaType supported by the given audio codec
	* for the audio format of the given filtergraph.
	* @param info DSFilterinfo for the codec
	* @param graph DSFiltergraph to query for 
	* @return DSMediaTypes of supported encoder pin formats or null if the graph has no audio
	*/
	public static DSMediaType[] getAudioEncoderMediaTypes(DSFilterInfo info, DSFiltergraph graph) {
		Vector ret = new Vector();
		int[] audio = graph.getAudioProperties();
			// A first audio property of 0 means the graph carries no audio.
			if(audio[0] == 0) return null;

		nativeGetAudioEncoderCaps(info.getName(), audio, ret);
		DSMediaType[] supported = new DSMediaType[ret.size()];
		for(int i = 0; i < ret.size(); i++) {
			supported[i] = DSMediaType.fromString(ret.get(i).toString());
		}
		return supported;
	}
	
	/**
	 * Unlocks the library with the given license data.
	 * @return whether the library has been registered
	 */
	public static boolean unlockDLL(String name, long serial, long sec, long tert) {
		loadDLL();
		// The native result is stored as the registration state. That state also caps the debug
		// level in setDebugLevel.
		if((registrationState = registerDll(name, serial, sec, tert)) > 0) return true;
		return false;
	}
	
	/**
	 * Determines the code base of a web start or applet deployment.
	 * @param full whether to return the full code base or the host part only
	 * @return code base, "__jwsFail__" / "__aplFail__" on failure, "" for other environments
	 */
	static String getCodeBase(boolean full) throws Throwable {
		// Bit 0x10 marks web start and bit 0x08 marks an applet, as composed in
		// getEnvironmentFlags().
		if((getEnvironmentFlags() & 0x10) != 0) {
			try {
				Class serviceManager = Class.forName("javax.jnlp.ServiceManager");
				Method[] methods = serviceManager.getMethods();
				for(int i = 0; i < methods.length; i++) {
					if(methods[i].toString().indexOf("lookup") != -1) {
						Object basicService = methods[i].invoke(serviceManager, "javax.jnlp.BasicService");
						Class basicServiceClass = Class.forName("javax.jnlp.BasicService");
						Method[] serviceMethods = basicServiceClass.getMethods();
						for(int n = 0; n < serviceMethods.length; n++) {
							if(serviceMethods[n].toString().indexOf("getCodeBase") != -1) {
								String codeBase = serviceMethods[n].invoke(basicService, (Object[])null).toString();
								if(codeBase.indexOf("javafx.com") != -1 || codeBase.indexOf("dl.javafx") != -1) codeBase = getFXCodeBase();
								if(full) return codeBase;
								int start = codeBase.indexOf("://")+3;
								if(start < 0) start = 0;
								int end = codeBase.indexOf("/", codeBase.indexOf("://")+4);
								if(end < 0) end = codeBase.length();
								return codeBase.substring(start, end);
							}
						}
					}
				}
				return "__jwsFail__";
			} catch(Exception e) {
				DSJUtils.logln(-1, e.toString());
				return "__jwsFail__";
			}
		}
		if((getEnvironmentFlags() & 8) != 0) {
			try {
				String codeBase = "";
				ClassLoader cl;
				// Class loaders are walked upward from the context loader until a plugin or applet
				// loader is passed. codeBase ends up as the location of the last dsj class seen.
				for(cl = contextClassLoader; cl != null; cl = cl.getParent()) {
					Iterator classes = getLoadedClasses(cl);
					while(classes.hasNext()) {
						try {
							Class c = (Class)classes.next();
							if(c.toString().indexOf("de.rennotro") == -1) continue;
							codeBase = c.getProtectionDomain().getCodeSource().getLocation().toString();
						} catch(Exception e) {e.printStackTrace(); continue;}
						break;
					}
					if(cl.toString().indexOf("plugin") != -1 || cl.toString().indexOf("applet") != -1) break;
				}
				// If the walk ran off the top of the chain, the location of the jar holding
				// DSEnvironment is used.
				if(cl == null) codeBase = (dsjClass == null ? (dsjClass = classForName("de.rennotro.dsj.DSEnvironment")) : dsjClass).getProtectionDomain().getCodeSource().getLocation().toString();
				if(full) return codeBase;
				int start = codeBase.indexOf("://")+3;
				if(start < 0) start = 0;
				int end = codeBase.indexOf("/", codeBase.indexOf("://")+4);
				if(end < 0) end = codeBase.length();
				return codeBase.substring(start, end);
			} catch(Exception e) {
				return "__aplFail__";
			}
		}
		return "";
	}
	
	private static String getFXCodeBase() throws Throwable {
		String codeBase = "";
		try {
			for(ClassLoader cl = Thread.currentThread().getContextClassLoader(); cl != null; cl = cl.getParent()) {
				Iterator classes = getLoadedClasses(cl);
				while(classes.hasNext()) {
					try {
						Class c = (Class)classes.next();
						if(c.toString().indexOf("de.rennotro") != -1) {
							codeBase = c.getProtectionDomain().getCodeSource().getLocation().toString();
							break;
						}
					} catch(Exception e) {e.printStackTrace();}
				}
			}
			DSJUtils.logln(4, "FXCodeBase: "+codeBase);
		} catch(Exception e) {e.printStackTrace();}
		return codeBase;
	}
	
	/**
	 * Loads the license file for the given host from the web start or applet deployment.
	 * @return license data, zero filled if no license could be read
	 */
	static byte[] loadWebLicense(String host) throws Throwable {
		DSJUtils.logln(4, "loading license for: "+host+",  env.flags: "+getEnvironmentFlags());
		InputStream in = null;
		if((getEnvironmentFlags() & 0x10) != 0) {
			ClassLoader cl = contextClassLoader;
			try {
				while(cl != null && cl.toString().indexOf("JNLPClassLoader") == -1) cl = cl.getParent();
				if(isJavaFXLoader(cl)) in = getFXResource(cl, host+"_dsj.lic");
				else in = cl.getResourceAsStream(host+"_dsj.lic");
			} catch(Exception e) {DSJUtils.logln(1, "error locating license: "+e.toString());}
			if(in == null) DSJUtils.logln(1, "license file not found");
		} else if((getEnvironmentFlags() & 8) != 0) {
			URL url = null;
			try {
				try {
					ClassLoader cl = contextClassLoader;
					String launchURL = null;
					for(; cl != null; cl = cl.getParent()) {
						Iterator classes = getLoadedClasses(cl);
						while(classes.hasNext()) {
							try {
								Class c = (Class)classes.next();
								launchURL = c.getProtectionDomain().getCodeSource().getLocation().toString();
								// Loaded classes from JavaFX hosts, and classes whose location is
								// not http, are skipped when looking for the launch location.
								if(launchURL.indexOf("javafx.com") != -1 || launchURL.indexOf("dl.javafx") != -1 || launchURL.indexOf("http") == -1) continue;
							} catch(Exception e) {e.printStackTrace(); continue;}
							break;
						}
						if(cl.toString().indexOf("plugin") != -1 || cl.toString().indexOf("applet") != -1) break;
					}
					DSJUtils.logln(4, "Applet, launchURL: "+launchURL);
					if(launchURL == null) launchURL = (dsjClass == null ? (dsjClass = classForName("de.rennotro.dsj.DSEnvironment")) : dsjClass).getProtectionDomain().getCodeSource().getLocation().toString();
					// Any scheme is stripped from the host. With a launch location of
					// ".../lib/dsj.jar" and host "example.com", the file read is
					// ".../lib/example.com_dsj.lic".
					if(host.indexOf("://") > 0) host = host.substring(host.indexOf("://")+3);
					url = new URL(launchURL.substring(0, launchURL.lastIndexOf("/"))+"/"+host+"_dsj.lic");
				} catch(MalformedURLException e) {
					// A malformed URL falls back to "_dsj.lic" in the working directory.
					url = new URL("file:/"+new File("_dsj.lic").getAbsolutePath());
				}
				URLConnection connection = url.openConnection();
				in = connection.getInputStream();
			} catch(Exception e) {
				DSJUtils.logln(1, "license file not found: "+url.toString());
			}
		}
		try {
			// The license is a fixed 312 bytes read with a single call. Bytes that are not
			// delivered stay zero, and without a stream the whole array is zero.
			byte[] license = new byte[312];
			if(in != null) in.read(license, 0, license.length);
			return license;
		} catch(Exception e) {
			e.printStackTrace();
			return new byte[312];
		}
	}
	
	private static boolean isJavaFXLoader(ClassLoader cl) throws Throwable {
		try {
			Iterator classes = getLoadedClasses(cl);
			while(classes.hasNext()) {
				// A loader counts as JavaFX when any class it has loaded lives under
				// "com.sun.javafx.".
				if(((Class)classes.next()).toString().indexOf("com.sun.javafx.") != -1) return true;
			}
			return false;
		} catch(Exception e) {
			return false;
		}
	}
	
	//loads a resource from the package of the first loaded ".Main" class
	private static InputStream getFXResource(ClassLoader cl, String resource) throws Throwable {
		InputStream in = null;
		try {
			Iterator classes = getLoadedClasses(cl);
			Class c;
			do {
				if(!classes.hasNext()) return in;
				c = (Class)classes.next();
			} while(c.toString().indexOf(".Main") == -1);
			// Class.toString() gives "class a.b.Main", so the second token is the class name. Only
			// its first package segment, "a", is used as the resource folder.
			String className = c.toString().split(" ")[1];
			String pkg = className.substring(0, className.indexOf("."));
			DSJUtils.logln(4, "loading resource from package: "+pkg+"/");
			in = cl.getResourceAsStream(pkg+"/"+resource);
		} catch(Exception e) {}
		return in;
	}
	
	static void setRegistered(int state) {
		registrationState = state;
	}
	
	static String cpRoundTrip(String value) {
		roundTrip = value;
		return value;
	}
	
	static void setXMLChanged(boolean changed) {
		xmlChanged = changed;
	}

	/**
	 * Loads the native library once, detects the runtime environment, reads
	 * the XML setup and prepares the temporary directories.
	 */
	static void loadDLL() {
		// The library is loaded at most once. libLoaded is set only after a successful load, so a
		// failed load is attempted again on the next call.
		if(isLibLoaded()) return;
		try {
			is64Bit = System.getProperty("os.arch").indexOf("64") != -1;
		} catch(Exception e) {}

		try {
			try {
				isApplet = System.getProperty("java.vendor.applet") != null && Boolean.valueOf(System.getProperty("java.vendor.applet")).booleanValue();
				isInternetExplorer = (System.getProperty("java.library.path").indexOf("Internet Explorer")) != -1;
				isWebStart = System.getProperty("javawebstart.version") != null && System.getProperty("jnlpx.home") != null;
			} catch(Exception e) {}
			try {
				contextClassLoader = Thread.currentThread().getContextClassLoader();
			} catch(Exception e) {
			}
					
			// Without setDLLPath() the library is looked up by name on java.library.path.
			if(dllPath == null) System.loadLibrary("dsj");
			else {
				DSJUtils.logln(3, "loading dll from: "+dllPath);
				System.load(dllPath);
			}
			libLoaded = true;
			
			try {
				// Native property 0 yields this process's id. It names the per-process temp
				// directory below.
				processID = nativeGetProperty(0, 0, "none");
			} catch(Exception e) {}

			try {
				// The native temp dir replaces java.io.tmpdir. The paths built from it assume it
				// ends with a separator.
				tmpDir = nativeGetStringProperty(0, 0, null);
				DSJUtils.logln(4, "common.tmpdir: "+tmpDir);
			} catch(Exception e) {e.printStackTrace(); tmpDir = System.getProperty("java.io.tmpdir");}
			
			try {
				xmlSetup = XMLUtils.getXMLSetup(setupPath);
			} catch(Exception ex) {}
			
			// The hook is registered only once, because of the guard at the top of this method.
			Runtime.getRuntime().addShutdownHook(new ShutdownHook());
			
			try {
				// If ffdshow was switched to libfaad here, the shutdown hook switches it back.
				libfaadForced = configureFfdshowAac(false);
			} catch(Exception e) {}
			
			try {
				String bg = getJavaPreference("BGColor");
				// BGColor is parsed as a hex RGB value, for example "FF0000" for red.
				if(!bg.equalsIgnoreCase("unknown")) defaultGraphBackground = new Color(Integer.parseInt(bg, 16));
			} catch(Exception e) {}
			
			//create the process directory and remove those of finished processes
			try {
				// The per-process directory is created through mkdirs on a file path below it,
				// which is why c.txt is removed again below.
				if(!(new File(tmpDir+"dsj\\"+processID+"\\"+"check.txt")).getParentFile().exists()) {

					if(!(new File(tmpDir+"dsj\\"+processID+"\\"+"c.txt")).mkdirs()) throw new IOException("mkdirs failed");
					DSJUtils.logln(4, "created process dir at: "+tmpDir+"dsj\\"+processID);
					
					//mkdirs also created c.txt as a directory
					try {
						if((new File(tmpDir+"dsj\\"+processID+"\\"+"c.txt")).isDirectory())
							(new File(tmpDir+"dsj\\"+processID+"\\"+"c.txt")).delete();
					} catch(Exception e) {}
				}

				// The temp area is cleaned up here. The "cs" filter state directory is always
				// kept.
				File[] tempDirs = (new File(tmpDir+"/dsj")).listFiles();
				for(int i = 0; i < tempDirs.length; i++) {
					try {
						//keep filter state directory
						if(tempDirs[i].getName().equalsIgnoreCase("cs")) continue;
						
						if(tempDirs[i].isDirectory()) {
							// Native property 1 with a process id returns 1 while that process is
							// running. Directories of running processes are kept.
							if(nativeGetProperty(1, Integer.parseInt(tempDirs[i].getName()), "none") == 1) continue;
							File[] fs = (tempDirs[i].listFiles());
							for(int n = 0; n < fs.length; n++) fs[n].delete();
							tempDirs[i].delete();
						} else { //files prefixed with a process id
							// Loose files are named "<pid>_..." and are deleted once that process
							// is no longer reported as running.
							int pid = Integer.parseInt(tempDirs[i].getName().substring(0, tempDirs[i].getName().indexOf("_")));
							if(nativeGetProperty(1, pid, "none") != 1) 
								tempDirs[i].delete();
						}
					} catch(Exception e) {
						// A name that does not parse is retried as a bare process id. Any further
						// failure skips the entry.
						try {
							int pid = Integer.parseInt(tempDirs[i].getName());
							if(nativeGetProperty(1, pid, "none") == 1) continue;
							File[] fs = (new File(tmpDir+"/dsj/"+tempDirs[i].getName())).listFiles();
							for(int n = 0; n < fs.length; n++) fs[n].delete();
							tempDirs[i].delete();
						} catch(Exception ex) {continue;}
					}
				}
			} catch(Exception e) {DSJUtils.logln("error creating directories: "+e.toString());}
			
			try {
				if(!(new File(tmpDir+"/"+"dsj/cs")).exists()) (new File(tmpDir+"/dsj/cs")).mkdirs();
			} catch(Exception e) {}
		} catch(UnsatisfiedLinkError ule) {DSJUtils.logln(ule.toString()+(ule.getMessage().indexOf("no dsj") < 0 ? ", Make sure the dsj.dll is on the library path & DirectX9 and WindowsMediaPlayer 9 or greater are installed" : ""));}
	}
	
	/**
	 * Flag indicating whether the native library has been successfully 
	 * loaded or not.
	 * @return whether library is accessible
	 */
	static boolean isLibLoaded() {
		return libLoaded;
	}
	
	
	/**
	 * The bits are 0x100 for a 64-bit VM, 0x10 for web start, 0x08 for an applet and 0x01 for
	 * Internet Explorer. They are valid only after loadDLL().
	 */
	static int getEnvironmentFlags() {
		return (is64Bit ? 0x100 : 0) | (isWebStart ? 0x10 : 0) | (isApplet ? 0x08 : 0) | (isInternetExplorer ? 0x01 : 0);
	}
	
	public static int getProcessID() {
		return processID;
	}
	
	public static String getProperty(int property) {
		switch(property) {
			case SP_CODEPAGE:
				return codePage;
			case 2:
				// The returned directories end with a backslash. 2, 10 and 11 are the values of
				// SP_TMP_DIR, SP_FILTERSTATE_DIR and SP_PROCESS_DIR.
				return tmpDir+"\\";
			case 10:
				return tmpDir+"\\dsj\\"+"cs\\";
			case 11:
				return tmpDir+"\\dsj\\"+String.valueOf(getProcessID())+"\\";
		}
		return "unknown";
	}
	
	/**
	 * Adds an instance of DSFiltergraph to a static Vector so it is later
	 * accessible from other instances and for proper shutdown.
	 * @param graph the caller
	 */
	public static void registerGraph(DSFiltergraph graph) {
		// A graph is registered at most once.
		if(activeGraphs.contains(graph)) return;
		activeGraphs.add(graph);
	}
	
	/**
	 * Removes instance of DSFiltergraph from a static Vector so it is no
	 * longer accessible from outside.
	 * @param graph the caller
	 */
	static void unregisterGraph(DSFiltergraph graph) {
		if(!activeGraphs.contains(graph)) return;
		activeGraphs.remove(graph);
	}
	
	
	/**
	 * Returns an array of the registered instances of DSFiltergraph.
	 * @return array of DSFiltergraphs or null.
	 */
	public static DSFiltergraph[] getActiveGraphs() {
		// Returns null rather than an empty array when no graph is registered.
		if(activeGraphs.size() == 0) return null;
		DSFiltergraph[] active = new DSFiltergraph[activeGraphs.size()];
		activeGraphs.copyInto(active);
		return active;
	}
	
	/**
	* Returns the registered graph with the given id or null.
	* @param id identifier of the graph
	*/
	static DSFiltergraph getGraph(long id) {
		for(int i = 0; i < activeGraphs.size(); i++) {
			if(((DSFiltergraph)activeGraphs.get(i)).getID() == id) return (DSFiltergraph)activeGraphs.get(i);
		}
		return null;
	}
	
	/**
	* Register a capture device.
	* @return false if the device is already in use
	*/	
	static boolean registerDeviceUse(String deviceName) {
		DSJUtils.logln(2, "registering capture device: "+deviceName);
		// A null name, or any name containing "none", is always accepted and never recorded.
		if(deviceName == null || deviceName.indexOf("none") >= 0) return true;
		for(int i = 0; i < registeredDevices.size(); i++) {
			try {
				// An entry matches when it contains deviceName as a substring.
				if(registeredDevices.get(i).toString().indexOf(deviceName) < 0) continue;
				return false;
			} catch(Exception e) {}
		}
		registeredDevices.add(deviceName);
		return true;
	}
	
	static void unregisterDeviceUse(String deviceName) {
		DSJUtils.logln(2, "unregistering capture device: "+deviceName);
		if(deviceName == null) return;
		for(int i = 0; i < registeredDevices.size(); i++) {
			try {
				if(registeredDevices.get(i).toString().indexOf(deviceName) < 0) continue;
				registeredDevices.remove(i);
				i = 0;
			} catch(Exception e) {}
		}	
	}
	
	public static void handleUncaughtException(Thread thread, Throwable e) {
		try {
			// On the AWT event thread, native handling is posted back to the event queue instead
			// of running inside the failing dispatch.
			if(thread.getName().indexOf("AWT-EventQueue") >= 0) {
				SwingUtilities.invokeLater(new Runnable() {
					public final void run() {
						DSEnvironment.handleException();
					}
				});
				return;
			}
			handleException();
		} catch(Exception ex) {}
	}

	static native int nativeGetFilters(int category, Vector filter);
	static native int nativeGetAudioEncoderCaps(String id, int[] audioProps, Vector maxBitRates);

	native static int nativeSetProperty(int name, int scope, String value);
	native static int nativeGetProperty(int name, int scope, String def);
	native static String nativeGetStringProperty(int name, int scope, String def);
	
	
	/**
	* Registers/unlocks the native library.
	* @param name name to register
	* @param serial serial part of the code
	* @param sec first part of the security key
	* @param tert second part of the security key
	* @return registration state; 0: not registered, > 0: registered.
	*/
	native static int registerDll(String name, long serial, long sec, long tert);

	/**
	* Sets the debug level of the native part.
	 * @see #setDebugLevel(int newLevel)
	 * @param level debug level (see {@link #setDebugLevel})
	 * @return whether successfully set or not
	 */
	native static boolean nativeSetDebugLevel(int level);
	
	
	static native void handleException();
	
	
	static native String createStructuredStorage(boolean wCreate, String resource, String streamPrefix, byte[] values);
	static native byte[] readStorageStream(String fileName, String fullName);
	
	static int getFileCharacteristics(long instance, String resource, int[] dimensions, byte[] additional) {
		loadDLL();
		return nativeGetFileCharacteristics(instance, resource, dimensions, additional);
	}
	
	static native int nativeGetFileCharacteristics(long instance, String resource, int[] dimensions, byte[] additional);
	
	static String getMediaMajorTypeString(int index) {
		String res = "Unknown";
		switch(index) {
			case 0: res = "Video"; break;
			case 1: res = "Audio"; break;
			case 2: res = "Stream"; break;
			case 3: res = "DV-Interleaved";	break;
			case 4: res = "AUXLine21Data"; break;
			case 5: res = "Midi"; break;
			case 6: res = "AnalogVideo"; break;
			case 7: res = "AnalogAudio"; break;
			case 8:
			case 75685603: res = "Timecode"; break; 
			case 9: res = "Text"; break;
			case 403007744: res = "WM9_ASF"; break;
		}
		return res;
	}
	
	static String getMediaSubTypeString(int index) {
		String res = "Unknown";
		switch (index) {
			case -1926401589: res = "H264"; break;
			case -466162805: res = "wav"; break;
			case -466162803: res = "aif"; break;
			case 0: res = "unknown"; break;
			case 1: res = "RGB8"; break;
			case 2: res = "RGB565"; break;
			case 3: res = "RGB555"; break;
			case 4: res = "RGB24"; break;
			case 5: res = "RGB32"; break;
			case 6: res = "ARGB32"; break;
			case 7: res = "AYUV"; break;
			case 8: res = "UYVY"; break;
			case 9: res = "Y411"; break;
			case 10: res = "Y41P"; break;
			case 11: res = "Y211"; break;
			case 12: res = "YUY2"; break;
			case 13: res = "YVYU"; break;
			case 14: res = "YUYV"; break;
			case 15: res = "dvsl"; break;
			case 16: res = "dvsd"; break;
			case 17: res = "dvhd"; break;
			case 18: res = "dv25"; break;
			case 19: res = "dv50"; break;
			case 20: res = "dvh1"; break;
			case 21: res = "Avi"; break;
			case 22: res = "Asf"; break;
			case 30: res = "I420"; break;
			case 40: res = "MPEG1System"; break;
			case 41: res = "MPEG1VideoCD"; break;
			case 42: res = "MPEG1Packet"; break;
			case 43: res = "MPEG1Payload"; break;
			case 44: res = "MPEG1Video"; break;
			case 45: res = "MPEG1Audio"; break;
			case 46:
			case 103: res = "MPEG1AudioPayload"; break;
			case 60: res = "MPEG2_VIDEO"; break;
			case 61:
			case 8192:
			case 65534: res = "DOLBY_AC3"; break;
			case 62: res = "MPEG2_AUDIO"; break;
			case 63: res = "DVD_LPCM_AUDIO"; break;
			case 69: res = "MPEG1Audio"; break;
			case 80: res = "MP3"; break;
			case 85: res = "MP3"; break;
			case 100: res = "PCM audio"; break;
			case 101: res = "PCMAudioObsolete"; break;
			case 102: res = "MPEG1 Audio packet"; break;
			case 104: res = "MPEG-2 audio data"; break;
			case 105: res = "DVD audio data"; break;
			case 106: res = "MPEG-2 audio data"; break;
			case 107: res = "DRM_Audio"; break;
			case 108: res = "IEEE_FLOAT"; break;
			case 109: res = "DOLBY_AC3"; break;
			case 110: res = "DOLBY_AC3_SPDIF"; break;
			case 111: res = "RAW_SPORT"; break;
			case 112: res = "SPDIF_TAG_241h"; break;
			case 120: res = "MPEG2Video"; break;
			case 121: res = "ATSC_SI"; break;
			case 122: res = "DVB_SI"; break;
			case 123: res = "DVD_LPCM_AUDIO"; break;
			case 124: res = "MPEG2_PROGRAM"; break;
			case 125: res = "MPEG2_TRANSPORT"; break;
			case 126: res = "MPEG2_SECTIONS"; break;
			case 127: res = "MPEG2_PES"; break;
			case 128: res = "MPEG2_DATA"; break;
			case 130: res = "BDA_MPEG2_TS"; break;
			case 140: res = "NONE"; break;
			case 141:
			case 1854753314: res = "LINE21_Bytepair"; break;
			case 142:
			case 1854753315: res = "LINE21_GOPpacket"; break;
			case 149: res = "ASF"; break;
			case 150: res = "WM_MPEG2Video"; break;
			case 151: res = "WM_Script"; break;
			case 152: res = "WM_VideoInfo"; break;
			case 153: res = "WM_WaveFormatEx"; break;
			case 154: res = "WM_WebStream"; break;
			case 155: res = "WM_ACELPnet"; break;
			case 156: res = "WM_Base"; break;
			case 157: res = "WM_DRM"; break;
			case 158: res = "WM_MP3"; break;
			case 159: res = "WM_MP43"; break;
			case 160: res = "WM_MP4S"; break;
			case 161: res = "WM_M4S2"; break;
			case 162: res = "WM_P422"; break;
			case 163: res = "WM_MPEG2_VIDEO"; break;
			case 164: res = "WM_MSS1"; break;
			case 165: res = "WM_MSS2"; break;
			case 166: res = "WM_PCM"; break;
			case 167: res = "WM_WebStream"; break;
			case 168: res = "WM_WMAudio_Lossless"; break;
			case 169: res = "WM_WMAudioV2"; break;
			case 170: res = "WM_WMAudioV7"; break;
			case 171: res = "WM_WMAudioV8"; break;
			case 172: res = "WM_WMAudioV9"; break;
			case 173: res = "WM_WMSP1"; break;
			case 174: res = "WM_WMV1"; break;
			case 175: res = "WM_WMV2"; break;
			case 176: res = "WM_WMV3"; break;
			case 177: res = "WM_WMVA"; break;
			case 178: res = "WM_WMVP"; break;
			case 179: res = "WM_WVP2"; break;
			case 180: res = "WMMEDIATYPE_Audio"; break;
			case 181: res = "WMMEDIATYPE_FileTransfer"; break;
			case 182: res = "WMMEDIATYPE_Image"; break;
			case 183: res = "WMMEDIATYPE_Script"; break;
			case 184: res = "WMMEDIATYPE_Text"; break;
			case 185: res = "WMMEDIATYPE_Video"; break;
			case 186: res = "WMSCRIPTTYPE_TwoStrings"; break;
			case 250: res = "ogg"; break;
			case 251: res = "theora"; break;
			case 252: res = "vorbis"; break;
			case 255: res = "AAC"; break;
			case 256: res = "mp4a"; break;
			case 260: res = "mp4V"; break;
			case 261: res = "mp4"; break;
			case 265: res = "RV40"; break;
			case 266: res = "XVID"; break;
			case 267:
			case 1496529659: res = "FLV"; break;
			case 270: res = "RA"; break;
			case 352: res = "WMA1"; break;
			case 353: res = "WMA2"; break;
			case 16716: res = "AAC"; break;
			case 21068: res = "AMR"; break;
			case 149039834: res = "MP4"; break;
			case 403007744: res = "WM9_ASF"; break;
		}
		// A subtype above 0x1000000 with no name is read as a four-character code, low byte first.
		// For example 0x44434241 gives the bytes 0x41, 0x42, 0x43, 0x44, which read as "ABCD".
		if(index > 0x1000000 && res.equalsIgnoreCase("unknown")) {
			byte[] bytes = new byte[] {(byte)(index), (byte)(index >> 8), (byte)(index >> 16), (byte)(index >>> 24)};
			res = new String(bytes);
		}
		// Anything still unnamed gets its number appended, so 5000 becomes "Unknown (5000)". The
		// lower-case "unknown" for case 0 becomes "unknown (0)".
		if(res.equalsIgnoreCase("unknown")) res = res + " ("+index+")";
		return res;
	}
	
	static String getFormatTypeName(int mType, int fType) {
		if(mType == 1) { //audio
			switch(fType) {
				case 0: return "WaveFormatEx";
				case 2: return "MPEG1WaveFormat";
			}
		} else {
			switch(fType) {
				case 0: return "VideoInfo";
				case 1: return "VideoInfo2";
				case 2: return "MPEG_VideoInfo";
				case 3: return "MPEG2_VideoInfo";
				case 5: return "None";
			}
		}
		return "unknown";
	}
	
	static boolean isAudioFormat(int subType) {
		if((subType >= 100 && subType <= 112) || subType == 166 || (subType >= 168 && subType <= 172) || subType == 180 || subType == 252 || subType == 255 || subType == 352 || subType == 353 || subType == 80 || subType == 85)
		  return true;
		return false;
	}
	
	private static Class dsjClass;
	private static Class classLoaderClass;
	
	/**
	 * Returns a String containing information about the system (OS, JRE, locale and codepage).
	 * @param verbose whether to add java home, class path and library path
	 * @return String containing system information
	 */
	public static String getSystemInfo(boolean verbose) {
		StringBuffer sb = new StringBuffer();
		sb.append("OS: "+System.getProperty("os.name")+", "+System.getProperty("os.version")+", "+System.getProperty("os.arch")+"\n");
		sb.append("JRE: "+System.getProperty("java.version")+", class version: "+System.getProperty("java.class.version")+"\n");
		sb.append("Locale: "+Locale.getDefault()+", codepage: "+System.getProperty("file.encoding"));
		if(verbose) {
			sb.append("\n\njava home: "+System.getProperty("java.home")+"\n");
			sb.append("\nclass path: "+System.getProperty("java.class.path")+"\n");
			sb.append("\nlibrary path: "+System.getProperty("java.library.path"));
		}
		return sb.toString();
	}
	
	/**
	 * Returns the version number of dsj.dll and dsj.jar. Loads the library
	 * if necessary.
	 * @return full version info
	 */
	public static String getVersionInfo() {		
		loadDLL();
		return "dsj.dll version: "+DSFiltergraph.getDLLVersion()+"\ndsj.jar version: "+jarVersion;
	}
	
	public static String getDllVersion() {
		return DSFiltergraph.getDLLVersion();
	}
	
	public static String getJarVersion() {
		return jarVersion;
	}
	
	/**
	 * Returns the version numbers of dsj.dll and dsj.jar encoded as an int.<br>
	 * A "(x64)" suffix of the dll version is ignored.
	 * @return dll version code in the upper 16 bits, jar version code in the lower 16 bits;
	 * each code is major << 12 | minor << 8 | build
	 * @see	#getVersionInfo()
	 * @see #getDllVersion()
	 * @see #getJarVersion()
	 */
	public static int getVersionCode() {
		
		String dllVer = getDllVersion();
		String jarVer = getJarVersion();
		//W64 builds
		if(dllVer.indexOf("x64") != -1) dllVer = dllVer.substring(0, dllVer.indexOf("(x64)")).trim();
		
		String[] parts = dllVer.split("_");
		// Each version is packed as major << 12 | minor << 8 | build. For "0_8_61" that is 0 |
		// 0x800 | 61 = 2109. The dll version must split on "_" into at least two numeric parts, or
		// this throws.
		int dll = (Integer.valueOf(parts[0]).intValue() << 12) | (Integer.valueOf(parts[1]).intValue() << 8) 
			| (parts.length > 2 ? parseVersionComponent(parts[2]) : 0);
		parts = jarVer.split("_");
		int jar = (Integer.valueOf(parts[0]).intValue() << 12) | (Integer.valueOf(parts[1]).intValue() << 8) 
			| (parts.length > 2 ? parseVersionComponent(parts[2]) : 0);
		// The dll code takes the upper 16 bits and the jar code the lower 16 bits. A build code of
		// 256 or more spills into the minor field.
		return (dll << 16) | jar;
	}
	
	private static int parseVersionComponent(String ver) {
		if(ver.indexOf(".") > 0) ver = ver.substring(0, ver.indexOf("."));
		// A two-digit build is taken as is, so "61" gives 61. Any other length is multiplied by
		// ten, so "6" gives 60. A dotted build such as "61.2" is cut to "61" first.
		if(ver.length() == 2) return Integer.valueOf(ver);
		return Integer.valueOf(ver).intValue() * 10;
	}

	/**
	* Callback from JNI. Forwards to the graph with the given id or stores
	* a native error for later retrieval.
	*/
	static void nativeCallback(long instance, int[] p) {
		// A callback for a registered graph goes only to that graph, and exceptions it throws are
		// dropped.
		for(int i = 0; i < activeGraphs.size(); i++) {
			DSFiltergraph ref = (DSFiltergraph)activeGraphs.get(i);
			if(ref.getID() == instance) {
				try {
					ref.nativeCallback(p);
					return;
				} catch (Exception e) {
					return;
				}
			}
		}
		
		//native error
		switch(p[1]) {
			// Code 0x78 from an unmatched instance is kept as the single pending error. A newer
			// error replaces the older one.
			case 0x78: {
				String msg = p[2]+", Hresult: "+DSJException.hresultToHexString(p[3]);
				PendingError error = new PendingError();
				PendingError.errorId = instance;
				PendingError.message = msg;
				pendingError = error;
				break;
			}
			default: break;
		}
	}

	static String takeNativeError(long instance) {
		// A pending error is returned once, and only to the matching instance. It is then cleared,
		// and "" means there is none.
		if(pendingError != null && PendingError.errorId == instance) {
			String msg = PendingError.message;
			pendingError = null;
			return msg;
		}
		return "";
	}
	
	static void nativeLog(long action, String name, int par, boolean logPrefix) {
		String prefix = "";
		int backupFlags = logFlags;
		
		// Action -2 logs without log flags and without a "dll" prefix. The flags are restored
		// afterwards.
		if(action == -2) {
			setLogFlags(0);
			action = 0;
		}
		if(showDllPrefix) {
			prefix = (action == 0 ? "" : 
				(action != -1 ? "dll "+action+" - " : "dll - "));
		}
		DSJUtils.log(-1, prefix+name+(par != -1 ? ", "+par : ""+(logPrefix ? "\n" : "")));

		// The logPrefix of this message decides whether the next native message gets a prefix.
		showDllPrefix = logPrefix;
		setLogFlags(backupFlags);

	}
	
	/**
	 * Retrieve preferences from xml.<br>
	 * @param path location of the preference
	 * @return value of the preference, "unknown" if not found or an error occurred.
	 */
	public static String getXMLPreference(String path) {
		return getJavaPreference(path);
	}
	
	/**
	 * Stores a pereference in the XML preference section and saves the setup.<br>
	 * According to {@link #getXMLPreference(String)} 
	 * @param path name of the preference, sub preferences separated by "/"
	 * @param value value to store, null removes the preference
	 */
	public static void storePreference(String path, String value) {
		try {
			Element preferences = (Element)xmlSetup.getDocumentElement().getElementsByTagName("preferences").item(0);
			NodeList prefList = preferences.getElementsByTagName("preference");
			NodeList pList;
			Element selectedPref = null;
			String[] pNames = path.split("/");
			String id = "";
			if(pNames.length > 1) {
				int pIndex = 0;
				pList = prefList;
				Element pContainer = null;
				while(pIndex < pNames.length-1) {
					int startIndex = pIndex;
					for(int i = 0; i < pList.getLength(); i++) {
						try {
							if(((Element)pList.item(i)).getElementsByTagName(pNames[pIndex]).getLength() > 0) {
								pContainer = (Element)pList.item(i);
								id = pNames[pIndex];
								pList = pContainer.getElementsByTagName(pNames[pIndex]);
								// A missing intermediate level of the path is created, together
								// with its child element.
								if(++pIndex > 0 && pIndex < pNames.length-1 && (pList == null || pList.getLength() == 0)) {
									Element newPNode = XMLUtils.createElement(pContainer, pNames[pIndex-1], -1);
									XMLUtils.createElement(newPNode, pNames[pIndex], -1);
									pList = newPNode.getElementsByTagName(pNames[pIndex]);
									pContainer = (Element)pList.item(0);
									id = pNames[pIndex];
									pIndex++;
								}
							}
						} catch(Exception e) {}	
					}
					if(pIndex == startIndex) break;
				}
				for(int i = 0; i < pList.getLength(); i++) {
					if(((Element)pList.item(i)).getAttribute("name").equalsIgnoreCase(pNames[pNames.length-1])) {
						selectedPref = (Element)pList.item(i);
						break;
					}
				}
				// A leaf that does not exist is created under the last container found, with the
				// last path segment as its name.
				if(selectedPref == null) {
					selectedPref = XMLUtils.createElement(pContainer, id, -1);
					selectedPref.setAttribute("name", pNames[pNames.length-1]);
				}
			} else {
				for(int i = 0; i < prefList.getLength(); i++) {
					if(((Element)prefList.item(i)).getAttribute("name").equalsIgnoreCase(path)) selectedPref = (Element)prefList.item(i);
				}
				if(selectedPref == null) {
					selectedPref = XMLUtils.createElement(preferences, "preference", -1);
					selectedPref.setAttribute("name", path);
				}
			}
			// A null value removes the element instead of clearing its value.
			if(value != null) selectedPref.setAttribute("value", value);
			else selectedPref.getParentNode().removeChild(selectedPref);
			saveXMLDocument(xmlSetup);
			// The setup is reloaded from disk after the save, so later reads see the stored file.
			xmlSetup = XMLUtils.getXMLSetup(setupPath);
		} catch(Exception e) {} 
	}
	
	static String getJavaPreferenceOrDefault(String property, String defVal) {
		String prefVal = getJavaPreference(property);
		if(prefVal.equalsIgnoreCase("unknown")) prefVal = defVal;
		return prefVal;
	}

	/**
	 * Returns values stored in the preferences section of the setup
	 * (dsj.xml), if available.<br>
	 * "className&amp;name" reads a preference from the given class node.
	 * "JNI_bug" is derived from the Java version.
	 * @param property	name of the property to be returned
	 * @return String containing value, "0" if a hex value can't be parsed, 
	 * and "unknown" if no such entry exists
	 */
	static synchronized String getJavaPreference(String property) {
		if(property.equalsIgnoreCase("JNI_bug")) {
			try {
				String jvers = System.getProperty("java.version");
				// "JNI_bug" is "1" only for Java 1.5 with an update below 10. "1.5.0_07" gives
				// "1", while "1.5.0_12" and "1.6.0" give "0". "1.5.0" without an update falls
				// through to the normal lookup.
				int jvMinor = (new Integer(jvers.substring(jvers.indexOf(".")+1, jvers.indexOf(".")+2))).intValue();
				if(jvMinor != 5) return "0";
				else if(jvers.indexOf("_") > 0) {
					int version = (new Integer(jvers.substring(jvers.indexOf("_")+1, jvers.length()))).intValue();
					if(version < 10) return "1";
					else return "0";
				}
			} catch(Exception e) {}
		} else if(property.indexOf("&") > 0) {
			try {
				// "className&name" looks up name under that class node. It gives "unknown" when
				// either the class node or the name is absent.
				String className = property.substring(0, property.indexOf("&"));
				property = property.substring(property.indexOf("&")+1);
				Element cNode = (Element)getClassNode(className, xmlSetup);
				NodeList params = cNode.getElementsByTagName("preference");
				for(int i = 0; i < params.getLength(); i++) {
					if(((Element)params.item(i)).getAttribute("name").toLowerCase().equalsIgnoreCase(property.toLowerCase())) return ((Element)params.item(i)).getAttribute("value");
				}
			} catch(Exception e) {}
			return "unknown";
		}
		
		try {
			Element preferences = (Element)xmlSetup.getDocumentElement().getElementsByTagName("preferences").item(0);
			NodeList prefs = preferences.getElementsByTagName("preference");
			for(int i = 0; i < prefs.getLength(); i++) {
				if(((Element)prefs.item(i)).getAttribute("name").toLowerCase().equalsIgnoreCase(property.toLowerCase())) {
					//hex values are returned as decimal
					String value = ((Element)prefs.item(i)).getAttribute("value");
					try {
						// Values starting with "0x" are returned in decimal, so "0x1F" gives "31".
						// An unparsable hex value gives "0".
						if(value.indexOf("0x") == 0) value = String.valueOf(Integer.parseInt(value.substring(2), 16));
					} catch(Exception e) {return "0";}
					return value;
				}
			}
			return "unknown";
		} catch(Exception e) {return "unknown";}
	}
	
	/**
	 * Returns values stored in the java section of the preferences, if available.
	 * @param parent	name of the property's parent to be returned
	 * @param child	name of the property to be returned
	 * @return String containing value or "unknown" if no such entry exists
	 */
	static synchronized String getJavaSubPreference(String parent, String child) {
		try {
			if(parent.equalsIgnoreCase("protocol") && child.indexOf(":") > 0) child = child.substring(0, child.indexOf(":"));
			Element preferences = (Element)xmlSetup.getDocumentElement().getElementsByTagName("preferences").item(0);
			NodeList prefs = preferences.getElementsByTagName("preference");
			for(int i = 0; i < prefs.getLength(); i++) {
				if(((Element)prefs.item(i)).getAttribute("name").equalsIgnoreCase(parent)) {
					NodeList subprefs = ((Element)prefs.item(i)).getElementsByTagName(parent);
					for(int n = 0; n < subprefs.getLength(); n++) {
						if(((Element)subprefs.item(n)).getAttribute("name").equalsIgnoreCase(child)) return ((Element)subprefs.item(n)).getAttribute("value");
					}
				}
			}
			return "unknown";
		} catch(Exception e) {return "unknown";}
	}
	
	static synchronized String getJavaClassPreference(String classID, String property) {
		try {
			Node cNode = getClassNode(classID, xmlSetup);
			Element el = XMLUtils.getElementByName(cNode, property, null, false);
			return el.getAttribute("name");
		} catch(Exception e) {}
		// "none" is returned when the class node or the element is missing.
		return "none";
	}
	
	/*
	* Switches ffdshow's AAC decoder setting in the registry from RealAAC (19)
	* to libfaad (8) when restore is false, or back to RealAAC when restore is true.
	* Returns true if the setting has been switched to libfaad.
	*/
	static boolean configureFfdshowAac(boolean restore) {
		try {
			// A nonzero result means the key cannot be accessed, and the registry is left
			// unchanged.
			if(Registry.isSubKeyAccessible(1, ffdshowKeyPath("_audio"), "aac") != 0) return false;
			if(Registry.getSubKeyValue_Int(1, ffdshowKeyPath("_audio"), "aac") == 19 
				&& !restore) {
				DSJUtils.logln(6, "ffdshow_audio, set to RealAAC, forcing libfaad");
				Registry.setSubKeyValue_Int(1, ffdshowKeyPath("_audio"), "aac", 8);
				return true;
			} else if(restore) {
				DSJUtils.logln(6, "ffdshow_audio, reseting RealAAC");
				Registry.setSubKeyValue_Int(1, ffdshowKeyPath("_audio"), "aac", 19);
			}
		} catch(Exception e) {
			DSJUtils.logln(6, "error forcing libfaad");
		}
		return false;
	}
	
	private static String ffdshowKeyPath(String append) {
		// 64-bit VMs use the "ffdshow64" key path.
		return "SOFTWARE\\GNU\\ffdshow"+(is64Bit ? "64" : "")+append;
	}
	
	/**
	 * Schedules a repetitive or one time task on a shared timer. 
	 * If the timer has been cancelled, it is recreated and the task rescheduled.
	 * @param task task to run
	 * @param delay delay in ms
	 * @param repetitions period in ms for repeated execution, &lt;= 0 for a single run
	 * @see TimerTask
	 * @see Timer
	 */	
	public static void schedule(TimerTask task, int delay, int repetitions) {
		if(timer == null) timer = new Timer();
		try {
			// A positive repetitions value gives fixed-rate execution with a negative delay raised
			// to 0. Otherwise the task runs once after delay.
			if(repetitions > 0) timer.scheduleAtFixedRate(task, delay >= 0 ? delay : 0, (long)repetitions);
			else timer.schedule(task, (long)delay);
		} catch(IllegalStateException e) {
			// A cancelled timer throws IllegalStateException. It is replaced and the task is
			// scheduled again on the new timer.
			timer = new Timer();
			if(repetitions > 0) timer.scheduleAtFixedRate(task, delay >= 0 ? delay : 0, (long)repetitions);
			else timer.schedule(task, (long)delay);
		}
	}
	
	static Color getDefaultGraphBackground() {
		return defaultGraphBackground;
	}
	
	/**
	 * Sets default background color to use for graphs that host their own AWT
	 * based display.
	 * @param bg Color to use
	 */
	public static void setDefaultGraphBackground(Color bg) {
		defaultGraphBackground = bg;
	}
	
	//reads the classes loaded by a class loader via reflection
	private static Iterator getLoadedClasses(ClassLoader cl) throws Throwable {
		Class cls = cl.getClass();
		while(cls != (classLoaderClass == null ? (classLoaderClass = classForName("java.lang.ClassLoader")) : classLoaderClass)) cls = cls.getSuperclass();
		Field cField = cls.getDeclaredField("classes");
		cField.setAccessible(true);
		Vector classes = (Vector)cField.get(cl);
		return classes.iterator();
	}
	
	/**
	* Works like Class.forName() but wraps a ClassNotFoundException in a NoClassDefFoundError.
	*/
	static Class classForName(String className) throws Throwable {
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException cnfe) {
			// Callers declared to throw Throwable get a linkage error that carries the original
			// exception as its cause.
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(cnfe); 
		}
	}
 }
