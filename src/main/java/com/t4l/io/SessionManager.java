package com.t4l.io;

import com.google.common.io.NullOutputStream;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.debug.BuildInfo;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorDialog;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.AuthenticatingURLConnection;
import com.t4l.net.HttpClientFactory;
import com.t4l.prefs.PreferenceManager;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.swing.ContextualMenuHelper;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.DialogManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.QDialog;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JComponent;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.lang.mutable.MutableInt;

/**
 * A class for handling logs.
 * It logs all output to the terminal to a plain file in a standardized, readable format.
 */
public final class SessionManager {
	public enum ContextMenuType{
		OPEN, REPORT
	};
	
	static Runnable openSessionLogRunnable = new Runnable(){
		public void run(){
			File file = SessionManager.getFile();
			boolean opened = OSTricks.openFile(file);
			System.out.println("SessionManager: open "+file.getAbsolutePath()+", "+opened);
		}//run
	};//new Runnable
	
	/**
	 * Install a contextual menu item onto the component that opens the session log
	 * in the default application.
	 * @param component
	 */
	public static void installOpenContextualMenuItem(JComponent component) {
		ContextualMenuHelper.add(component, new LocalizedString.Basic("SessionManager.openSessionLogMenuItem"), null, SessionManager.openSessionLogRunnable);
	}
	
	/**
	 * Create a menu item for submitting the session log.
	 * @return
	 */
	public static LocalizedMenuItem createReportSessionLogMenuItem(final String reportType, final String reportMessage) {
		LocalizedMenuItem result = new LocalizedMenuItem("SessionManager.submitSessionLogMenuItem");
		result.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				Runnable r = SessionManager.createReportRunnable(reportType, reportMessage);
				Thread t = new Thread(r, "SessionManager: submit log");
				t.start();
			}//actionPerformed
		});
		return result;
	}
	
	private static Runnable createReportRunnable(final String reportType, final String reportMessage) {
		Runnable reportSessionLogRunnable = new Runnable(){
			public void run(){
				System.out.println("SessionManager: submit "+SessionManager.file.getAbsolutePath()+", \""+reportType+"\", \""+reportMessage+"\"");
				uploadSessionLog(reportType, reportMessage, true);
			}//run
		};//new Runnable
		return reportSessionLogRunnable;
	}
	
	/**
	 * Install a contextual menu item onto the component that submits the session log.
	 * @param component
	 */
	public static void installReportContextualMenuItem(JComponent component, final String reportType, final String reportMessage){
		Runnable reportSessionLogRunnable = createReportRunnable(reportType, reportMessage);
		ContextualMenuHelper.add(component, new LocalizedString.Basic("SessionManager.submitSessionLogMenuItem"), null, reportSessionLogRunnable);
	}	
	
	
	/** How far back in time, in milliseconds, filtered sessions are kept. */
	public static long THRESHOLD_TIME = 1000*60*60*24*7;	//the reported session log must contain logs from the last seven days.
	
	/** Written to the log when a session ends normally. */
	public final static String HEALTHY_SESSION_SIGNATURE = "SessionManager: end of session";
	
	/** The file we are using. */
	private static File file;
	public static File getFile(){ return file; }
	
	/** These are all information used in logging. */
	private static String SESSION_NAME = "Untitled";
	private static float SESSION_VERSION = -1;
	private static String SESSION_REGCODE = null;	//the registration code of the app.
	
	/**
	 * This function returns a file that can be used as a log for an application.
	 * It will create the file if it doesn't exist.
	 * If no location can be written to, an error dialog is shown and the program exits.
	 * Having returned the file, you can pass it to initialize() to have SessionManager log to it.
	 */
	public static File getLogLocation(String filename){
		// The name always ends in ".txt", so "App" becomes "App.txt".
		if(! filename.endsWith(".txt")){
			filename = filename + ".txt";
		}//if
		// A log.dir setting that can't be used shows an error dialog and then falls through to the
		// platform defaults below.
		try{
			//first check the INI file to see if it specifies a desired location.
			if(SystemConfiguration.getDefaultProperty("log.dir") != null){
				String path = SystemConfiguration.getDefaultProperty("log.dir");
				if(! path.endsWith(File.separator)){
					path = path+File.separator;
				}//if
				path = path+filename;
				System.out.println("Session log path set to \""+path+"\"");
				File candidate = new File(path);
				if(! candidate.exists()){
					File parent = candidate.getParentFile();
					if(! parent.exists()){
						if(! parent.mkdirs()){
							throw new IOException("The INI file indicated that the \""+filename+"\" should be written at \""+path+"\", but that path cannot be created.");
						}//if
					}//if
				}//if
				if(! suitableFile(candidate)){
					throw new IOException("The INI file indicated that the \""+filename+"\" should be written at \""+path+"\", but that file cannot be created/modified.");
				}//if
				return candidate;
			}//if
		}catch(IOException e){
			ErrorDialog.show(e.getMessage());
		}//try
		
		//initialize a candidate
		try {
			String path;
			// On a Mac the log goes under Library/Logs in the working directory from Lion on, or
			// in the home folder before it; other systems use the temp directory.
			if( OSTricks.usingMac ) {
				if( OSTricks.usingLionOrLater ) {
					path = SystemConfiguration.getUserWorkingDirectory();
				} else {
					path = SystemConfiguration.getUserHomePath();
				}
				if(! path.endsWith(File.separator)){
					path = path+File.separator;
				}//if
				path=path+"Library"+File.separator+"Logs";
			}else{
				path = SystemConfiguration.getTempDirectoryPath();
			}//if
			File candidate = new File(path);
			if(! candidate.exists()){
				if(! candidate.mkdirs()){
					throw new IOException("The path \""+path+"\" could not be created.");
				}//if
			}//if
			if(! path.endsWith(File.separator)){
				path = path+File.separator;
			}//if
			path = path+filename;
			candidate = new File(path);
			if(suitableFile(candidate)) return candidate;
			System.err.println("Could not write session log at \""+path+"\"");
		}catch(Exception e){ ErrorManager.println(e); }//try
		
		//try to work from the current directory
		String path = MiscIO.getCurrentDirectory() + filename;
		File candidate = new File(path);
		if( suitableFile(candidate) ) return candidate;
		System.err.println("Could not write session log at \""+path+"\"");
		
		//try the roaming preferences folder.
		candidate = new File(SystemConfiguration.roamingPreferencesFolder, filename);
		if( suitableFile(candidate) ) return candidate;
		System.err.println("Could not write session log at \""+SystemConfiguration.roamingPreferencesFolder+"\"");
		
		//try a temporary file.
		try{
			// The temporary file is removed when the JVM exits, so a log kept there lasts for this
			// session only.
			candidate = File.createTempFile("session log", ".txt");
			candidate.deleteOnExit();
			if(suitableFile(candidate)) return candidate;
		}catch(IOException e){ e.printStackTrace(); }//try
		
		//it appears we can't access the file system in any meaningful way.
		Frame dialogOwner = WindowManager.getForemostFrame();
		// A bare Frame is made as the dialog owner when no window is open yet, such as early in
		// startup.
		if (dialogOwner == null) {
			dialogOwner = new Frame();
		}
		MessageDialog.showErrorDialog(dialogOwner, "An error occurred while creating a temporary file.  This program needs to be able to read and write temporary files.");
		// Exits here, so the return null below is never reached; callers only get null if
		// System.exit is blocked.
		System.exit(1);
		return null;
	}//getLogLocation
	
	/**
	 * Sets up the session log for the given application and prints application and system information to it.
	 * Returns false if no log location could be found.
	 */
	public static boolean initialize(final String applicationName, final float applicationVersion, final boolean emptyLogFile){
		long test1, test2, test2b, test3, test4, test5;
		test1=test2=test2b=test3=test4=test5=0;
		long start;
		SESSION_NAME = applicationName;
		SESSION_VERSION = applicationVersion;
		
		start = System.currentTimeMillis();
		// The version is truncated for the file name, so 2.9 gives "App 2 Session Log.txt" and all
		// 2.x releases share one log.
		File acceptableFile = getLogLocation(SESSION_NAME+" "+(int)SESSION_VERSION+" Session Log");
		test1 = System.currentTimeMillis()-start;
		start = System.currentTimeMillis();
		if(acceptableFile == null) return false;
		initialize(acceptableFile, emptyLogFile);
		test2 = System.currentTimeMillis()-start;
		start = System.currentTimeMillis();
		
		//log the registration code
		int rint = (int) Math.floor(applicationVersion);
		// Math.floor differs from the (int) cast above only for negative versions: -1.5 floors to
		// -2 but casts to -1.
		SESSION_REGCODE = TrialPeriodRegistrar.getCode(applicationName, rint, true);
		test2b = System.currentTimeMillis()-start;
		start = System.currentTimeMillis();
		
		//print application and system information
		try{
			String appPath = SystemConfiguration.getRuntimeApplicationPath(SESSION_NAME);
			if(appPath != null){
				System.out.println("Application Directory: "+appPath);
			}
		}catch(Exception e){}
		if( BuildInfo.buildDate != null && BuildInfo.buildNumber != null ) {
			System.out.println("Application Version: "+SESSION_VERSION+" Build Date: "+BuildInfo.buildDate+" Build Number: "+BuildInfo.buildNumber);
		} else {
			System.out.println("Application Version: "+SESSION_VERSION);
		}
		if(SESSION_REGCODE != null){
			System.out.println("Registration Code: "+SESSION_REGCODE);
		}
		test3 = System.currentTimeMillis()-start;
		start = System.currentTimeMillis();
		System.out.println("Java Version: "+SystemConfiguration.getJavaVersionString()+" OS Name: \""+OSTricks.getOSNameString()+" "+OSTricks.getOSVersionString()+"\"");
		test4 = System.currentTimeMillis()-start;
		start = System.currentTimeMillis();
		System.out.println("Hardware: "+OSTricks.hwInfo());
		test5 = System.currentTimeMillis()-start;
		
		//print the default properties to the log.
		SystemConfiguration.makeDefaultProperties(System.out);
		if(Debugger.isDebugging()){
			System.out.println("SessionManager Startup times:");
			System.out.println("  getLogLocation: "+test1+"ms");
			System.out.println("  initialize: "+test2+"ms");
			System.out.println("  app version: "+test3+"ms");
			System.out.println("  app reg: "+test2b+"ms");
			System.out.println("  java version: "+test4+"ms");
			System.out.println("  hwInfo: "+test5+"ms");
		}//if
		
		// setup user agent string for http connections
		setupHttpUserAgent();
		
		// Returns true once a log was found and set up.
		return true;
	}//initialize
	
	// setup a user agent string for http calls
	private static void setupHttpUserAgent() {
		StringBuffer userAgent = new StringBuffer();
		userAgent.append(SessionManager.SESSION_NAME);
		userAgent.append("/");
		userAgent.append(SESSION_VERSION);
		userAgent.append("(");
		if( BuildInfo.buildNumber != null ) {
			userAgent.append(BuildInfo.buildNumber);
			userAgent.append("; ");
		}
		userAgent.append("Java/");
		userAgent.append(SystemConfiguration.getJavaVersionString());
		userAgent.append("; ");
		userAgent.append(OSTricks.getOSNameString());
		userAgent.append(" ");
		userAgent.append(OSTricks.getOSVersionString());
		userAgent.append(")");
		System.setProperty("http.agent", userAgent.toString());
	}
	
	/**
	 * Remove any sessions from the log that started before the threshold (as defined above).
	 */
	public static void filterLog(){
		// Keeps only sessions that started within THRESHOLD_TIME, seven days by default, of now.
		filterLog(getFile(), System.currentTimeMillis() - THRESHOLD_TIME);
	}
	
	//some jre's seem to have trouble with the skip() method.
	public static boolean usingJava14OrHigher = (SystemConfiguration.getJavaVersion() > 1.39f);
	
	/**
	 * Remove any outputs from the log that occurred prior to the threshold specified (thresh is in milliseconds from midnight January 1, 1970.)
	 */
	private static void filterLog(final File f, final long thresh){
		//this is technically an error, but we don't want to tell the user because it can't really be fixed.
		if(f == null || !f.exists()) return;
		
		InputStream in = null;
		FileOutputStream out = null;
		File moved = null;
		try{
			//rename the file.
			moved = MiscIO.getUniqueFile(f);
			boolean renamed = f.renameTo(moved);
			if( !renamed ) throw new RuntimeException("Failed to filter the log, because the original file could not be renamed.");
			f.createNewFile();
			
			//Don't read the entire file into a string... we don't want to take up tons of memory.
			//Only the last 512 KB of the file are read.
			out = new FileOutputStream(f);
			in = new FileInputStream(moved);

			//read in the appropriate portion of the file.
			long byteSize = 1024*512;
			// Both passes skip to the same offset, so the set of stamps found in the first pass
			// matches the lines seen in the second. Example: a 700 KB file skips 188 KB and reads
			// the last 512 KB. The first line after the skip may be cut short.
			if(moved.length() > byteSize && usingJava14OrHigher){
				in.skip(moved.length() - byteSize);
			}//if
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line = br.readLine();
			Map<String, MutableInt> stamps = new HashMap<>();
			Set<String> healthyClosedSessions = new HashSet<>();
			while(line != null){
				// A session's stamp is the last space-separated token before the first ']' on a
				// line; lines without one are not counted and are never copied.
				String stamp = getAppID(line);
				if(stamp != null){
					MutableInt i = stamps.get(stamp);
					if(i == null){
						i = new MutableInt(0);
						stamps.put(stamp, i);
					}//if
					i.add(1);
					if(line.contains(HEALTHY_SESSION_SIGNATURE)){
						healthyClosedSessions.add(stamp);
					}//if
				}//if
				line = br.readLine();
			}//while
			br.close();
			
			//Copy the lines of healthy sessions that started after the threshold, with their ##### headers.
			in = new FileInputStream(moved);
			if(moved.length() > byteSize && usingJava14OrHigher){
				in.skip(moved.length() - byteSize);
			}//if
			br = new BufferedReader(new InputStreamReader(in));
			line = br.readLine();
			boolean relayingOutput = false;
			String header = "";
			while(line != null){
				String stamp = getAppID(line);
				// Only sessions that logged HEALTHY_SESSION_SIGNATURE are copied forward; output
				// from a session that ended abnormally is dropped from the new log.
				if(healthyClosedSessions.contains(stamp)){
					if(! relayingOutput){
						// A session starts copying only at its "Session Log for:" line whose
						// trailing "(millis)" is newer than thresh; a number that fails to parse
						// leaves copying off.
						if(line.indexOf("Session Log for:") != -1 && line.endsWith(")") && line.indexOf("(") != -1){
							String timeText = line.substring(line.lastIndexOf("(")+1, line.length()-1);
							try{
								long t = Long.parseLong(timeText);
								if(t > thresh){
									line = "***********************************\n"+line;
									relayingOutput = true;
								}//if
							}catch(Exception e){ /*ignore*/ }//try
						}else if(line.indexOf("#####") != -1){
							// Lines of '#' that come before the session line are gathered into
							// header, and header is written once just before the first copied
							// line.
							if(line.endsWith("##############################")){
								header = header+line;
							}else{
								header = line;
							}//if
						}else if(header.length() > 0){
							header = header+line;
						}//if
					}//if
					// Lines are written with "\r\n" endings using the platform's default charset,
					// whatever their original ending was.
					line = line + "\r\n";
					// Once relayingOutput is on it is never turned off, so every later line of any
					// healthy session is copied, not only that session's own lines.
					if(relayingOutput){
						if(header.length() > 0){
							out.write(header.getBytes());
							header = "";
						}//if
						out.write(line.getBytes());
					}//if
				}//if
				line = br.readLine();
			}//while
			br.close();
			out.close();
			
			//A session that never logged the end signature and wrote more than 40 lines is unhealthy.
			boolean unhealthySession = false;
			for(Iterator<String> stampIter = stamps.keySet().iterator(); stampIter.hasNext(); ){
				String stamp = stampIter.next();
				if(! healthyClosedSessions.contains(stamp)){
					MutableInt i = stamps.get(stamp);
					// A session with no end signature counts as unhealthy only after more than 40
					// stamped lines, so a short run that ended abruptly causes no report.
					if(i.intValue() > 40){
						unhealthySession = true;
					}//if
				}//if
			}//for
			
			//Initiate report.
			if(unhealthySession){
				Thread reportUnhealthySession = new ReportLogThread(moved);
				reportUnhealthySession.start();
				// Clearing moved keeps the finally block from deleting the copy, because the
				// report thread now owns it and deletes it when done.
				moved = null;
			}else{
				// The moved copy is deleted here and again in finally; the second delete has no
				// effect.
				moved.delete();
			}//if
		}catch(Throwable t){
			ErrorManager.println(t);
			try{
				//start over with an empty log file.
				f.delete();
				f.createNewFile();
			}catch(IOException e){ /*ignore*/ }//try
		}finally{
			//close the streams and remove the moved copy unless it is being reported.
			try{ if(in != null) in.close(); }catch(Exception e){}
			try{ if(out != null) out.close(); }catch(Exception e){}
			try{ if(moved != null) moved.delete(); }catch(Exception e){}
		}//try
	}//filterLog
	
	/**
	 * If the line was not a session manager message, this returns null.
	 */
	private static String getAppID(String sessionLogLine){
		int end = sessionLogLine.indexOf(']');
		if(end != -1){
			String stamp = sessionLogLine.substring(0, end);
			int start = stamp.lastIndexOf(' ');
			if(start != -1){
				stamp = stamp.substring(start+1);
				return stamp;
			}//if
		}//if
		return null;
	}//getAppID

	/**
	 * A thread that asks the user whether to submit the log of an unhealthy session,
	 * and deletes that log afterwards.
	 */
	static class ReportLogThread extends Thread{
		final File logFile;
		public ReportLogThread(final File logFile){
			this.logFile = logFile;
		}//constructor
		
		@Override
		public void run(){
			long start = System.currentTimeMillis();
			// Waits about two seconds before asking the user, which gives the background upload
			// test time to finish.
			while(System.currentTimeMillis() - start < 2000){
				try{ Thread.sleep(100); }catch(Exception e){}
			}//while
			try{
				class MyDialogRunnable extends DialogManager.DialogRunnable{
					boolean finished = false;
					boolean submitOKed = false;
					@Override
					public void run(final java.awt.Frame frame){
						try{
							// If the upload test has not finished yet, this call reports true, so
							// the dialog can still be shown.
							if(!SessionManager.canUploadSessionLog()){
								System.err.println("SessionManager: unhealthy session termination detected, but this was not mentioned to the user because the session log cannot be uploaded.");
								return;
							}//if
							if(Debugger.isDebugging()){
								System.err.println("SessionManager: unhealthy session termination detected, but this was not mentioned to the user because debug mode is active.");
								return;
							}//if
							String boldText = Strings.Get("SessionManager.unhealthySession.boldMessage");
							String plainText = Strings.Get("SessionManager.unhealthySession.plainMessage");
							JComponent content = QDialog.createContentPanel(boldText, plainText, null, true);
							DialogFooter footer = DialogFooter.createDialogFooter(DialogFooter.OK_CANCEL_OPTION, DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);
							footer.getButton(DialogFooter.CANCEL_OPTION).setText(Strings.Get("SessionManager.noSubmitButton"));
							footer.getButton(DialogFooter.OK_OPTION).setText(Strings.Get("SessionManager.submitButton"));
							DialogFooter.normalizeButtons(new JButton[] { footer.getButton(DialogFooter.CANCEL_OPTION), footer.getButton(DialogFooter.OK_OPTION) });
							QDialog.showDialog(frame, Strings.Get("SessionManager.unhealthySession.dialogTitle"), QDialog.getIcon(QDialog.ERROR_MESSAGE), content, footer, true, null, null);
							if(footer.getLastSelectedComponent() == footer.getButton(DialogFooter.OK_OPTION)){
								submitOKed = true;
							}//if
						}finally{
							finished = true;
						}//try
					}//run
				}//MyDialogRunnable
				MyDialogRunnable r = new MyDialogRunnable();
				DialogManager.showLater(r);
				// Busy-waits until the dialog code sets finished; the finally inside run() sets it
				// even on an early return or an exception.
				while(! r.finished){
					try{ Thread.sleep(100); }catch(Exception e){}
				}//while
				if(r.submitOKed){
					uploadSessionLog("error","unhealthy process termination", true, logFile);
				}//if
			}finally{
				// The copy of the log is always deleted afterwards, whether it was uploaded,
				// declined or skipped.
				logFile.delete();
			}//try
		}//run
	}//ReportLogThread
	
	/**
	 * Determine if f can be created, read from and written to, and if something is written, the state is updated correctly.
	 */
	private static boolean suitableFile(File f){
		try{
			// Creates the file if it is missing; an existing file is appended to, never truncated.
			f.createNewFile();
			if(! f.canWrite()) return false;
			if(! f.canRead()) return false;
			long oldFileSize = f.length();
			FileOutputStream out = new FileOutputStream(f.getAbsolutePath(), true);
			// Writing two bytes and checking that the length grew proves that writes really reach
			// the file, which canWrite alone does not.
			out.write("\n\r".getBytes());
			out.close();
			if(oldFileSize == f.length()) return false;
		}catch(Exception e){ ErrorManager.println(e); return false; }//try
		return true;
	}//suitableFile
	
	private static Vector printedData;

	/**
	 * Print the data and return true if the data has never been printed before.
	 * This works like System.out.println, except that it will only print the data once.
	 * Remember, any empty data will be printed once.
	 */
	public static boolean printOnce(String s){
		// Strings are compared in lower case, so "Done" and "done" count as the same message; the
		// Vector makes each check linear in the number of strings printed so far.
		if(printedData == null) printedData = new Vector();
		String s2 = s.toLowerCase();
		if(printedData.contains(s2)) return false;
		printedData.add(s2);
		System.out.println(s);
		return true;
	}//printOnce
	
	/**
	 * Set up the file for use including redirecting stdout and stderr to it.
	 */
	private static void initialize(final File file, final boolean emptyLogFile){
		if(file == null) throw new NullPointerException("The log file was null.");
		
		//Ensure that the currently set file and the new file are not the same, and update the internal structure.
		long filterTime=0, initTime=0, testUploadTime=0, initErrorManager=0;
		synchronized(SessionManager.class){
			// Calling again with the same file returns at once, so stdout and stderr are
			// redirected only once per file and the log is not filtered twice.
			if(SessionManager.file != null && SessionManager.file.equals(file)) return;
			SessionManager.file = file;
			
			//Filtering happens inside the synchronized block so that multiple threads calling
			//initialize() in rapid succession don't filter the same file at once.
			if(emptyLogFile){
				filterTime = System.currentTimeMillis();
				filterLog();
				filterTime = System.currentTimeMillis()-filterTime;
			}//if
		}//synchronized
		
		// Stays false if anything in the try throws, so any failure to open or redirect ends in
		// the RuntimeException below.
		boolean fileCanWrite = false;
		initTime = System.currentTimeMillis();
		try{
			//make sure the log file exists.
			file.createNewFile();
			
			//prefix every line with a timestamp.
			PrintStream printStream = new PrintStream(new FileOutputStream(file, true), true){
				StringBuffer b = new StringBuffer();
				@Override
				public void println(String s){
					// A null string becomes one null element, which prints as "null" after the
					// stamp; splitting on either \n or \r turns "\r\n" into two lines, the second
					// one empty.
					String[] lines = s==null ? new String[]{null} : s.split("\n|\r");
					synchronized(b){
						// The buffer is shared by every thread that prints, so it is cleared and
						// filled under its lock; each thread then prints its own finished lines
						// outside the lock.
						b.delete(0, b.length());
						FileLogger.appendTimeStamp(b, true);
						for(int a=0; a<lines.length; a++){
							lines[a] = b+lines[a];
						}//for
					}//synchronized
					for(String t : lines){
						super.println(t);
					}//for
				}//println
				@Override
				public void println() { 
					println("");
				}
				@Override
				public void println(Object x) {
					String s = String.valueOf(x);
					println(s);
				}
			};
			
			//Make System.out and System.err refer to the file.
			if(Debugger.isDebugging()){
				System.setOut(new MultiPrintStream(printStream, System.out));
				System.setErr(new MultiPrintStream(printStream, System.err));
			}else{
				System.setOut(printStream);
				System.setErr(printStream);
			}//if
			
			//Note the time that this log was created, in plain text and simple millisecond format.
			Date d = new Date();
			System.out.println("\n*****************************************\nSession Log for: "+d.toString()+" ("+d.getTime()+")");
			System.out.println("Log Location: "+file.getAbsolutePath());
			fileCanWrite = file.canWrite();
		}catch(Exception e){ e.printStackTrace(); }finally{
			initTime = System.currentTimeMillis()-initTime;
		}//try
		if(! fileCanWrite){
			throw new RuntimeException("The log file \""+file.getAbsolutePath()+"\" cannot be written to.  There will be no log for this session.");
		}//if
		
		//Initialize the ErrorManager.
		initErrorManager = System.currentTimeMillis();
		try{
			ErrorManager.initialize();
		}finally{
			initErrorManager = System.currentTimeMillis()-initErrorManager;
		}//try
		
		//Before we deal with uploading, we need to run a basic test to see if we can upload this log at all.
		testUploadTime = System.currentTimeMillis();
		try{
			// This starts the background server test early, so that by the time an unhealthy
			// session is found its result is usually known.
			canUploadSessionLog();
		}finally{
			testUploadTime = System.currentTimeMillis()-testUploadTime;
		}//try
		
		//print performance if necessary
		if(Debugger.isDebugging()){
			System.out.println("SessionManager.initialize: filterTime = "+filterTime+" initTime = "+initTime+" initErrorManager = "+initErrorManager+" testUploadTime = "+testUploadTime);
		}//if
	}//initialize
	
	/**
	 * The bug report address; the "BugReport.serverURL" setting points it at another server (e.g. a
	 * local one). Read when it is used: the check at start runs before the preferences exist, and
	 * then only the program's .ini can give the setting.
	 */
	private static String getBugReport() {
		String server = PreferenceManager.roaming == null ? SystemConfiguration.getDefaultProperty("BugReport.serverURL")
				: PreferenceManager.roaming.getString("BugReport.serverURL", null);
		return (server == null ? "http://bugs.vendor.example/logs/" : server) + "log_report.php";
	}
	
	/**
	 * Uploads the current session log.
	 */
	public static void uploadSessionLog(final String errorType, final String errorComment, final boolean blocking){
		uploadSessionLog(errorType, errorComment, blocking, file);
	}//uploadSessionLog
	
	private static void uploadSessionLog(final String errorType, final String errorComment, final boolean blocking, final File fileToUpload){
		if(! canUploadSessionLog()) return;
		Runnable r = new Runnable(){
			public void run(){
				// maxBytes is set but never read; the whole file is compressed and sent.
				long maxBytes = 64000;
				long start = System.currentTimeMillis();
				// A null file means initialize() was never called, so nothing is uploaded.
				if(fileToUpload == null) return;
				try{
					// The boundary is the current time in hex after twenty dashes. Example:
					// 1700000000000 ms gives "18bcfe56800".
					String boundary = "--------------------" + Long.toString(System.currentTimeMillis(), 16);
					String platform = OSTricks.getOS().type+" "+System.getProperty("os.version");
					String jre = SystemConfiguration.getJavaVersionString();
					String application = SESSION_NAME;
					String version = SESSION_VERSION+"";
					if( BuildInfo.buildNumber != null ) {
						version += "b" + BuildInfo.buildNumber;
					}
					
					//Compress the file before sending it:
					File zipLog = FileManager.createTempFile(-1, null, "session_log", "zip", true);
					FileOutputStream   fos  = new FileOutputStream(zipLog);
					FileInputStream    fis  = new FileInputStream(fileToUpload);
					ZipOutputStream    zop  = new ZipOutputStream(fos);
					zop.setMethod(ZipOutputStream.DEFLATED);
					zop.setLevel(Deflater.BEST_COMPRESSION);
					ZipEntry           ze   = new ZipEntry(fileToUpload.getName());
					zop.putNextEntry(ze);
					byte[] buf = new byte[1024];
					int len;
					while ((len = fis.read(buf)) > 0) {
						zop.write(buf, 0, len);
					}
					zop.closeEntry();
					zop.finish();
					fos.close();
					// The input stream is not closed if the copy loop throws, since that close
					// runs only on the normal path.
					try{fis.close();}catch(Exception e){}
					
					// Get an HttpClient from HttpClientFactory
					HttpClient httpClient = HttpClientFactory.getClient();
					
					// Create a method instance
					PostMethod bugPost = new PostMethod(getBugReport());
					
					// Create Parts to send
					Part[] parts = {
							new StringPart("application", application),
							new StringPart("version", version),
							new StringPart("platform", platform),
							new StringPart("jre", jre),
							new StringPart("err_type", errorType),
							new StringPart("message", errorComment),
							new FilePart("session_log", zipLog)
					};
					bugPost.setRequestEntity(new MultipartRequestEntity(parts, bugPost.getParams()));
					
					// Send request, retrieve response
					httpClient.executeMethod(bugPost);
					
					BufferedReader in = new BufferedReader(new InputStreamReader(bugPost.getResponseBodyAsStream()));
					StringBuffer buffer = new StringBuffer();
					String line = "";
					while ((line = in.readLine()) != null) {
						buffer.append(line);
					}
					// The server's reply is joined without line breaks into one logged line.
					System.out.println(buffer.toString());
					
					// Release current connection to the connection pool once you are done
					bugPost.releaseConnection();
					System.out.println("Session Upload Completed: "+(System.currentTimeMillis()-start)+"ms");
				}catch(Throwable t){
					ErrorManager.println(t);
				}//try
			}//run
		};//Runnable
		// Blocking runs the upload on the caller's thread; the menu actions call it from a new
		// thread, so the event thread is never held.
		if(blocking){
			r.run();
		}else{
			Thread t = new Thread(r, "Uploading Session Log");
			t.start();
		}//if
	}//uploadSessionLog
	
	private static boolean uslTested = false;
	private static boolean canUSL = false;
	/**
	 * Returns whether the session log can be uploaded.
	 * The first call starts a background test of the bug report server and returns true;
	 * once the test has finished, its result is returned.
	 */
	public static boolean canUploadSessionLog(){
		// uslTested and canUSL are not volatile and are set from another thread, so a caller may
		// keep seeing the untested state for a while.
		if(uslTested){
			//if already tested
			return canUSL;
		}else if(GraphicsEnvironment.isHeadless()){
			//no uploads in a headless environment.
			uslTested = true;
			canUSL = false;
			return false;
		}else{
			//if we haven't tested
			Runnable r = new Runnable(){
				public void run(){
					try{
						setupHttpUserAgent();
						AuthenticatingURL url = new AuthenticatingURL(SessionManager.getBugReport());
						AuthenticatingURLConnection connection = url.openConnection();
						connection.connect();
						if(connection.getStatus() != 200){
							throw new IOException("Bug Reporter Error:"+url.toString() + " Status: " + connection.getStatus());
						}//if
						connection.disconnect();
						// canUSL is set only after a 200 status; any exception or other status
						// leaves it false, and the finally block marks the test as done either
						// way.
						canUSL = true;
					}catch(Throwable t){
						if(Debugger.isDebugging()) ErrorManager.println(t);
					}finally{
						uslTested = true;
					}//try
				}//run
			};//new Runnable
			Thread t = new Thread(r, "Testing Session Upload Ablility");
			t.setDaemon(true);
			t.start();
		}//if
		// Until the background test has finished, this reports true even if the server turns out
		// to be unreachable; the first call therefore always returns true unless headless.
		return true;
	}//canUploadSessionLog
	
	
	/**
	 * This little class sets up a proxy between System.out and anything else you could think of.
	 */
	static class MultiPrintStream extends PrintStream{
		PrintStream[] printStreams;
		/**
		 * Content written to this stream will be written to stream1 and stream2. 
		 */
		MultiPrintStream(PrintStream stream1, PrintStream stream2){
			this(new PrintStream[]{stream1, stream2});
		}//constructor
		MultiPrintStream(PrintStream[] streams){
			// The superclass writes to a null stream; every method used here is overridden to
			// forward to the wrapped streams instead.
			super(new NullOutputStream());
			this.printStreams = streams;
			for(PrintStream ps : printStreams){
				// Rejects null streams when the object is built, so the forwarding loops never
				// meet null.
				if(ps == null) throw new NullPointerException();
			}//for
		}//constructor
		
		@Override
		public void flush(){ for(PrintStream ps : printStreams){ ps.flush(); } }
		@Override
		public void close(){ for(PrintStream ps : printStreams){ ps.close();} }
		@Override
		public boolean checkError(){ return false; }
		@Override
		protected void setError(){  }
		@Override
		protected void clearError(){  }
		@Override
		public void write(int b){ for(PrintStream ps : printStreams){ ps.write(b);} }
		@Override
		public void write(byte[] buf, int off, int len){ for(PrintStream ps : printStreams){ ps.write(buf, off, len); } }
		@Override
		public void print(boolean b){ for(PrintStream ps : printStreams){ ps.print(b); } }
		@Override
		public void print(char c){ for(PrintStream ps : printStreams){ ps.print(c); } }
		@Override
		public void print(int i){ for(PrintStream ps : printStreams){ ps.print(i); } }
		@Override
		public void print(long l){ for(PrintStream ps : printStreams){ ps.print(l); } }
		@Override
		public void print(float f){ for(PrintStream ps : printStreams){ ps.print(f); } }
		@Override
		public void print(double d){ for(PrintStream ps : printStreams){ ps.print(d); } }
		@Override
		public void print(char[] s){ for(PrintStream ps : printStreams){ ps.print(s); } }
		@Override
		public void print(String s){  for(PrintStream ps : printStreams){ ps.print(s); } }
		@Override
		public void print(Object obj){ for(PrintStream ps : printStreams){ ps.print(obj); } }
		@Override
		public void println(){ for(PrintStream ps : printStreams){ ps.println(); } }
		@Override
		public void println(boolean x) {  for(PrintStream ps : printStreams){ ps.println(x); } }
		@Override
		public void println(char x){ for(PrintStream ps : printStreams){ ps.println(x); } }
		@Override
		public void println(int x){ for(PrintStream ps : printStreams){ ps.println(x); } }
		@Override
		public void println(long x){ for(PrintStream ps : printStreams){ ps.println(x); } }
		@Override
		public void println(float x){ for(PrintStream ps : printStreams){ ps.println(x); } }
		@Override
		public void println(double x){ for(PrintStream ps : printStreams){ ps.println(x); } }
		@Override
		public void println(char[] x){ for(PrintStream ps : printStreams){ ps.println(x); } }
		@Override
		public void println(String x){ for(PrintStream ps : printStreams){ ps.println(x); } }
		@Override
		public void println(Object x) {  for(PrintStream ps : printStreams){ ps.println(x); }  }
		@Override
		public PrintStream printf(String format, Object... args){ for(PrintStream ps : printStreams){ ps.printf(format, args); }; return this; }
		@Override
		public PrintStream printf(Locale l, String format, Object... args){ for(PrintStream ps : printStreams){ ps.printf(l,format, args); }; return this; }
		@Override
		public PrintStream format(String format, Object... args){ for(PrintStream ps : printStreams){ ps.format(format, args); } return this; }
		@Override
		public PrintStream format(Locale l, String format, Object... args){ for(PrintStream ps : printStreams){ ps.format(l, format, args); } return this; }
		@Override
		public PrintStream append(CharSequence csq){ for(PrintStream ps : printStreams){ ps.append(csq); } return this; }
		@Override
		public PrintStream append(CharSequence csq, int start, int end){ for(PrintStream ps : printStreams){ ps.append(csq, start, end); } return this; }
		@Override
		public PrintStream append(char c){ for(PrintStream ps : printStreams){ ps.append(c); } return this; }
		@Override
		public void write(byte[] b) throws IOException {
			for(PrintStream ps : printStreams){
				ps.write(b);
			}//for
		}//write
	}//MultiPrintStream
}//SessionManager
