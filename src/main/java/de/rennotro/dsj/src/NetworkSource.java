package de.rennotro.dsj.src;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;

import javax.swing.ImageIcon;

/** 
  * NetworkSource: base class for network stream sources.
  */

public class NetworkSource extends Source {

	/** Status flag. */
	boolean active = true;
	/** The source handle. */
	SourceHandle handle;
	/** The client socket. */
	Socket socket;
	/** The client's internet address. */
	InetAddress address;
	/** The network interface to use for multicast packages. */
	static NetworkInterface theInterface = null;
	/** The multicast socket. */
	MulticastSocket mcsocket;
	/** The udp socket. */	
	DatagramSocket ds;
	/** The udp/multicast packet. */
	DatagramPacket packet;
	/** The input stream. */
	InputStream in;	
	/** An optional buffered input stream. */
	BufferedInputStream bufIn;
	/** The output stream. */
	OutputStream out;	
	/** A dump file. */
	FileOutputStream dumpFile;
	/** Server info. */
	String serverInfo = "unknown";
	String username = "";
	
	//CONFIG PARAMS (user editable):
		
	/** Message passed to password dialog when authentication is needed. */
	static String authRequiredMessage = "Authorization required!";
	/** Text of password dialog to prompt user for login data. */
	static String passwordPrompt = "Please enter username & password:";
	/** Look and Feel for password dialog. */
	static String lookAndFeelClass = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
	/** Icon displayed in password dialog. */
	static ImageIcon passwordIcon = null;
	
	//
	//BIT FLAGS
	// 
	
	public static final int FORCE_TCP = 0x10; 
	/**
	 * Bit flags, combinable with |.
	 */
	public static final int LIVE_SRC = 0x80; 
	public static final int KF_NOTIFY = 0x200; 
	
	/** Set once the user has configured a custom timeout. */
	private static boolean timeoutConfigured;
	
	public String getServerInfo() {
		return serverInfo;
	}
	
	/** Changes the default timeout of 20s on connect (millisecs). */
	public static void setConnectionTimeout(int msecs) {
		// TIMEOUT is static, so this affects every source opened afterwards. connect waits up to
		// TIMEOUT/2 for the format and TIMEOUT in all; it is also the http read timeout.
		TIMEOUT = msecs;
		timeoutConfigured = true;
	}
	
	/** don't override unless the user has set a custom timeout */
	static void applyDefaultTimeout() {
		// The 20000 ms default applies only while no custom timeout has been set.
		if(!timeoutConfigured) TIMEOUT = 20000;
	}
	
	/** Changes the agent name used in http requests. */
	public static void setUserAgent(String agent) {
		NetworkSource.agentName = agent;
	}
	
	/** Preferences for password/username dialog; null entries leave the respective option unchanged. */
	public static void configurePasswordDialog(String authMessage, String passwordPrompt, String lookAndFeelClass, ImageIcon icon) {
		if(authMessage != null) NetworkSource.authRequiredMessage = authMessage;
		if(passwordPrompt != null) NetworkSource.passwordPrompt = passwordPrompt;
		if(lookAndFeelClass != null) NetworkSource.lookAndFeelClass = lookAndFeelClass;
		if(icon != null) NetworkSource.passwordIcon = icon;
	}
	
	/** Returns preferences for password/username dialog. */
	public static Object[] getPasswordDialogOptions() {
		// Order is look and feel, prompt, message, icon, which differs from the parameter order of
		// configurePasswordDialog.
		return new Object[]{lookAndFeelClass, passwordPrompt, authRequiredMessage, passwordIcon};
	}
	
	/** Sets the network interface to use when receiving / sending multicast packets. */
	public static void setNetworkInterface(NetworkInterface iface) {
		// Static, so all sources share it.
		NetworkSource.theInterface = iface;
	}
	
	/**
	 * Returns number of bytes expected to make up a frame, or -1 if it can't be parsed
	 * @param header line as in mjpg-stream, e.g. "Content-Length: 33353\r\n"
	 */
	static int parseContentLength(String header) {
		try {
			// e.g. "Content-Length: 33353\r\n" gives start 15, end at the CR LF, and the value
			// 33353. Without a CR LF after the value, substring throws and -1 is returned.
			int start = (header.toLowerCase()).indexOf("content-length:") + 15;
			int end =  header.indexOf("\r\n", start);
			return (int)(new Integer(header.substring(start, end).trim()));
		} catch (Exception e) {
			return -1;
		}
	}
}
