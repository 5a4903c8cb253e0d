/*
 * Implements remote file access over WebDAV with Apache Commons HttpClient. Each operation
 * resolves a path against currentDirectory, builds a URI from scheme, host and port, and prepares
 * a method through registerMethod, which adds Basic authorization and records the method for
 * abort. It then executes the method, reads the body through logReply and maps the status code to
 * a return value or an IllegalArgumentException. Listing parses the multistatus XML that logReply
 * leaves in lastReply. chdir, cdup and isDirectory replace currentDirectory before listing and
 * restore the old value when the listing fails.
 */
package com.t4l.io.remote.webdav;

import com.t4l.awt.Encrypt;
import com.t4l.error.ErrorManager;
import com.t4l.io.UploadInputStream;
import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteFile;
import com.t4l.io.remote.RemoteListener;
import com.t4l.net.HttpClientFactory;
import com.t4l.swing.TaskDescription;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JFrame;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.OptionsMethod;

public class WebDav implements Remote {

	JFrame frame;
	
	/**
	 * Used in every URI the class builds; 80 unless setPort or loadAccount changes it.
	 */
	int port=80;
	/**
	 * Applied as the socket timeout, which HttpClient reads in milliseconds, each time
	 * getHttpClient hands out a client.
	 */
	int timeout;
	String host;
	String user;
	String password;
	String md5password;
	/**
	 * Base64 of "user:password", sent by registerMethod with every request.
	 */
	String basicAuthentication;
	/**
	 * chdir and cdup always store a path ending in "/", so relative names can be appended directly
	 * to it.
	 */
	RemoteFile currentDirectory = new WebDavRemoteFile("/",true);
	String currentFilename;
	String scheme = "http";
	/**
	 * Line ending used when building the PROPFIND request body in checkConnection.
	 */
	String lf="\r\n";							
	/**
	 * Last method passed to registerMethod; abort cancels this one.
	 */
	HttpMethod currentMethod;
	
	public WebDav(JFrame frame){
		this.frame = frame;
	}
	public WebDav(JFrame frame,RemoteAccount acc) throws Exception{
		this(frame);
		loadAccount(acc);
	}
	
	/**
	 * Host and login are set before chdir because chdir validates the new directory with a listing
	 * request. That listing runs before setPort and setTimeout, so it uses whatever port and
	 * timeout were already set.
	 */
	public void loadAccount(RemoteAccount acc) throws Exception{
		setRemoteHost(acc.getHost());
		setLogin(acc.getUser(),acc.getPassword());
		chdir(new WebDavRemoteFile(acc.getDefaultDir(),true));
		setPort(acc.getPort());
		setTimeout(acc.getTimeout());
	}
	
	public void setRemoteHost(String host){
		this.host=host;
	}

	/**
	 * The password must not be null, since getBytes is called on it. Example: user "a", password
	 * "b" gives "a:b", whose bytes encode to "YTpi" for the Basic header.
	 */
	public void setLogin(String user,String password){
		this.user = user;
		this.password = password;
		this.md5password=password;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(password.getBytes());
			byte[] digest = md.digest();		
			// The MD5 digest bytes are turned into a String with the platform default charset.
			md5password = new String(digest);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		String s = user + ":" + password;
		try{
			basicAuthentication = Encrypt.base64Encode(s.getBytes());
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	public void setPort(int port){
		this.port=port;
	}

	public void setTimeout(int timeout){
		this.timeout=timeout;
	}

	/**
	 * A relative path is appended to the current directory and an absolute one replaces it.
	 * Example: current "/docs/" and "img" give "/docs/img/". The new directory is then listed, and
	 * if listing fails the old directory is restored before the exception is rethrown.
	 */
	public void chdir(RemoteFile dir) throws Exception{
			if(dir==null) return;
			RemoteFile oldDir = currentDirectory; 
			String d = dir.getPath();
			String path = currentDirectory.getPath();
			
			if(!d.startsWith("/"))
				path += d; 
			else
				path = d;
			
			if(!path.endsWith("/"))
				path +="/";
			
			currentDirectory = new WebDavRemoteFile(path,true);
			Exception ex = null;
			try{
				dir(null);
			}catch(Exception e){
				currentDirectory = oldDir;
				ex = e;
			}
			if(ex!=null) throw ex;
	}
	
	/**
	 * Moves up one level by cutting at the last slash. Example: "/a/b/" becomes "/a/b", then "/a",
	 * then "/a/". "/a/" becomes "/". Listing failures restore the old directory and are only
	 * printed.
	 */
	public void cdup(){
		String path = currentDirectory.getPath();
		if(path.equals("/")) return;
		
		RemoteFile oldDir = currentDirectory;
		//remove last /
		path = path.substring(0,path.length()-1);
		path = path.substring(0,path.lastIndexOf("/"));
		if(!path.endsWith("/"))
			path +="/";
		currentDirectory = new WebDavRemoteFile(path,true);
		try{
			dir(null);
		}catch(Exception e){
			currentDirectory = oldDir;
			e.printStackTrace();
		}
	}
	
	public RemoteFile pwd() throws Exception{
		return currentDirectory;
	}
	
	/**
	 * A collection is addressed with a trailing slash for DELETE. The isDirectory check itself can
	 * issue several requests. Errors are printed, not thrown.
	 */
	public void rmdir(RemoteFile dir){
		try {
			String path = dir.getPath();
			if(!path.endsWith("/") && isDirectory(path))
					dir = new WebDavRemoteFile(path+"/",true);
			delete(dir);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The recurse flag is not consulted. A WebDAV DELETE on a collection acts on the whole
	 * collection.
	 */
	public void rmdir(RemoteFile dir,boolean recurse){
		rmdir(dir);
	}
	
	public void rename(RemoteFile file,String newname) throws Exception{
		try{
			String f = file.getPath();
			String t = newname;
			
			String path = f.startsWith("/")?f:currentDirectory+f;
			String dest = t.startsWith("/")?t:currentDirectory+t;
			
			// When the source is a collection, both source and destination get a trailing slash so
			// the MOVE addresses collections on both ends.
			if(!path.endsWith("/") && isDirectory(path)){
				path+="/";
				if(!dest.endsWith("/")) dest+="/";
			}
			// The destination is passed to MoveMethod as a full URI string. The multi-argument URI
			// constructor quotes illegal characters, for example a space as %20.
			dest=new URI(scheme,null,host,port,dest,null,null).toString();
			
			URI uri = new URI(scheme,null,host,port,path,null,"");
			
			HttpClient httpClient = getHttpClient();
			MoveMethod method = new MoveMethod(uri.toString(),dest);
			registerMethod(method);
			int status = httpClient.executeMethod(method);
			logReply(method.getResponseBodyAsStream());
			method.releaseConnection();

			// Only 201 Created counts as success for the move.
			if (status != 201)
				throw new IllegalArgumentException("Server Error: "+status
						+" Could not delete: \""+path+"\"");
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
	
	
	
	public void delete(RemoteFile file) throws Exception{
		String path = currentDirectory.getPath();
		String filename = file.getPath();
		
		// Absolute names are used as given. Anything else is joined to the current directory.
		path = filename.startsWith("/")?filename:path+file;
		
		URI uri = new URI(scheme,null,host,port,path,null,"");
		
		HttpClient httpClient = getHttpClient();
		DeleteMethod method = new DeleteMethod(uri.toString());
		registerMethod(method);
		int status = httpClient.executeMethod(method);
		logReply(method.getResponseBodyAsStream());
		method.releaseConnection();

		// Both 204 No Content and 200 OK count as success.
		if (status != 204
				&& status != 200)
			throw new IllegalArgumentException("Server Error: "+status
					+" Could not delete: \""+path+"\"");

	}	
	
	/**
	 * Streams the response body into the caller's stream in 1 KB chunks. The stream is left open
	 * for the caller. On a non-2xx status the connection is released before throwing.
	 */
	public void get(OutputStream out,RemoteFile file) throws Exception{
		String path = file.getPath();
		if(!path.startsWith("/")) path = currentDirectory + path;
		
		URI uri = new URI(scheme,null,host,port,path,null,"");
		HttpClient httpClient = getHttpClient();
		GetMethod method = new GetMethod(uri.toString());
		registerMethod(method);
		int status = httpClient.executeMethod(method);
		if (status < 200 || status >= 300) {
			method.releaseConnection();
			throw new IllegalArgumentException("Server Error: "+status
					+" Could not get file: \""+path+"\"");
		}
		DataInputStream in = new DataInputStream(method.getResponseBodyAsStream());

		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
		in.close();
		method.releaseConnection();
	}
	
	/**
	 * Holds the whole file in memory.
	 */
	public byte[] get(RemoteFile file) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		get(bos,file);
		bos.close();
		return bos.toByteArray();
	}
	public void get(String local,RemoteFile file) throws Exception{
		// The local file is created or truncated before the download starts.
		FileOutputStream fos = new FileOutputStream(local);
		get(fos,file);
		fos.close();
	}
	
	/**
	 * newdir is appended straight onto the parent path, so that path must already end in "/".
	 * Example: "/a/" and "b" give "/a/b/". An existing collection is rejected before MKCOL is
	 * sent, and only 201 counts as success.
	 */
	public void mkdir(RemoteFile dir,String newdir) throws Exception {
		String path = null;
		if(dir!=null)
			path = dir.getPath();
		
		if(path==null)
			path = currentDirectory.getPath();
			
		path += newdir;
		
		if(!path.endsWith("/")) path += "/";
		
		if(exists(new WebDavRemoteFile(path,true))){
			throw new IllegalArgumentException("Directory \""
					+ newdir + "\" already exists.");
		}
		
		URI uri = new URI(scheme,null,host,port,path,null,"");
		HttpClient httpClient = getHttpClient();
		MkcolMethod method = new MkcolMethod(uri.toString());
		registerMethod(method);
		int status = httpClient.executeMethod(method);
		logReply(method.getResponseBodyAsStream());
		method.releaseConnection();
		
		if (status != 201)
			throw new IllegalArgumentException("Server Error: "+status
					+" Could not create directory: \""+path+"\"");
	}
	
	/**
	 * Optionally changes directory first, then sends PROPFIND for currentDirectory. Only a 207
	 * Multi-Status reply is parsed. An empty 207 body gives an empty array, and any other status
	 * throws.
	 */
	public com.t4l.io.remote.RemoteFile[] dir(RemoteFile path)
			throws Exception {
		
		if(path != null)
			chdir(path);
		path = currentDirectory;

		URI uri = new URI(scheme,null,host,port,path.getPath(),null,"");
		HttpClient httpClient = getHttpClient();
		PropfindMethod method = new PropfindMethod(uri.toString(),null);
		registerMethod(method);	
		int status = httpClient.executeMethod(method);
		logReply(method.getResponseBodyAsStream());
		method.releaseConnection();

		java.util.Vector fileList = new java.util.Vector();

		String hostpath = host;
		if(!hostpath.startsWith("http"))
			hostpath = "http://" + hostpath;
		hostpath += currentDirectory;
		// logReply has just stored the PROPFIND body in lastReply, so it must run before this
		// read.
		String response = getLastReply();
		if (status == 207) {
			if (response != null && response.length() > 0) {
				XMLParser parser = new XMLParser(response);
				Vector dir = new Vector();
				parseFileReturn(parser.getTags(), dir);
				RemoteFile[] ret = (RemoteFile[]) dir.toArray(new RemoteFile[dir.size()]);
				Arrays.sort(ret,new com.t4l.io.remote.RemoteFile.RemoteFileComparator(false));
				return ret;
			} else {
				return new RemoteFile[]{};
			}
		} else {
			throw new IllegalArgumentException(
					"Server Error: \""
							+ status
							+ "\" Could not return directory listing: " + path);
		}
	}
	/**
	 * Walks the XML tree depth-first and treats any tag whose name contains "href" in any case,
	 * such as "D:href", as an entry. The listed directory itself cleans to an empty string and is
	 * dropped by the length test. A one-character name is dropped too. Names ending in "/" mark
	 * collections.
	 */
	private void parseFileReturn(XMLTag tag, Vector vector) {
		for(int i = 0;i < tag.getChildCount();i++){
			Object child = tag.getChild(i); 
			if(child instanceof XMLTag){
				XMLTag childTag = (XMLTag)child;
				if(childTag.getName().toLowerCase().indexOf("href") != -1){
					//In some cases we have to deal with href tags that may be empty
					if(childTag.getValue() != null){
						String clean = cleanDirectoryPath(childTag.getValue());
						if(clean.length() > 1){
							
							boolean isDirectory = clean.endsWith("/");
							vector.add(new WebDavRemoteFile(clean,!isDirectory));
						}
					}
				}
				parseFileReturn(childTag,vector);
			}
		}
	}
	private String cleanDirectoryPath(String p) {
		//strip scheme and host from absolute hrefs
		if(p.indexOf("://") != -1){
			p = p.substring(p.indexOf("://") + 3,p.length());
			if(p.indexOf("/") != -1){
				p = p.substring(p.indexOf("/"),p.length());
			}
		}
		//remove dir path if in file name
		if(p.startsWith(currentDirectory.getPath())){
			p = p.substring(currentDirectory.getPath().length());
		}
		return p;
	}
	
	/**
	 * Joins the parent (or the current directory) with file and adds a slash for collections.
	 * exists then strips that slash before the PROPFIND.
	 */
	public boolean exists(RemoteFile path, String file){
		String tpath = "";
		if(path==null)
			tpath = currentDirectory.getPath();
		else
			tpath = path.getPath();
		if(!tpath.endsWith("/")) tpath = tpath+"/";
		tpath = tpath + file;
		if(!file.endsWith("/") && isDirectory(tpath)) tpath+="/";
		return exists(new WebDavRemoteFile(tpath,false));
	}
	/**
	 * One trailing slash is removed before the exact-path check.
	 */
	public boolean exists(RemoteFile file){
		String path = file.getPath();
		if(path.endsWith("/")) path = path.substring(0,path.length()-1);
		return existsExactly(path);
	}

	/**
	 * True only when an authenticated PROPFIND on the current directory ends with 207, 200 or 301.
	 */
	public boolean isConnected(){
		try{
			this.checkConnection(null,true);
			return true;
		}catch(Exception e){}
		return false;
	}
	
	private void checkConnection(RemoteFile path,boolean authenticate) throws Exception{

		if(path==null) path = currentDirectory;
		URI uri = new URI(scheme,null,host,port,path.getPath(),null,"");
		HttpClient httpClient = getHttpClient();
		HttpMethod method = null;
		// The authenticated check sends a PROPFIND asking for all properties. The other branch
		// sends OPTIONS with the bare path instead of a full URI.
		if(authenticate){
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>"+lf);
			sb.append("<propfind xmlns=\"DAV:\"><allprop/></propfind>"+lf);
			sb.append(lf);
			method = new PropfindMethod(uri.toString(),sb.toString());
		}else{
			method = new OptionsMethod(path.getPath());
		}
		registerMethod(method);
		int status = httpClient.executeMethod(method);
		logReply(method.getResponseBodyAsStream());
		method.releaseConnection();

				// 207, 200 and 301 count as reachable. 401 and 405 get their own messages, and
				// every other status throws a generic one.
				if (status == 207 || status == 200
						|| status == 301) {
		} else if (status == 401) {
			throw new IllegalArgumentException("Server Error: \""
					+ status
					+ "\" Authorization Required.");
		} else if (status == 405) {
			throw new IllegalArgumentException("Server Error: \""
					+ status
					+ "\" Method Not Allowed.");
		} else {
			throw new IllegalArgumentException("Server Error: \""
					+ status
					+ "\" Could not connect.");
		}
	}
	
	/**
	 * Sends OPTIONS and reports writable when the server's Allow list contains DELETE. Any failure
	 * becomes an IllegalArgumentException, which carries -1 if no status was received.
	 */
	public boolean canWrite(RemoteFile path) {
		int status = -1;
		boolean canWrite = true;
		if(path==null) path = currentDirectory;
		try{
			URI uri = new URI(scheme, null, host, port, path.getPath(), null, "");
			HttpClient httpClient = getHttpClient();
			OptionsMethod method = new OptionsMethod(uri.toString());
			registerMethod(method);
			status = httpClient.executeMethod(method);
			canWrite = method.isAllowed("DELETE");
			logReply(method.getResponseBodyAsStream());
			method.releaseConnection();
			
			return canWrite;
		}catch(Exception e){}
		
		throw new IllegalArgumentException("Server Error: \"" + status
				+ "\" Could not connect.");
		
	}
	
	public void connect(RemoteFile path) throws Exception{
		checkConnection(path,true);
	}
	
	public void setFilename(String currentFilename){
		this.currentFilename = currentFilename;
	}
	
	public void quit() throws Exception{ /*nop*/ }
	

	/**
	 * Any exception from the authenticated PROPFIND makes this return false.
	 */
	public boolean testConnection(){
		try{
			connect(null);
			quit();
			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	public void put(byte[] bytes,RemoteFile file) throws Exception{
		put(bytes,file,false);
	}
	
	/**
	 * Overwriting is off unless requested, so an existing target makes the upload throw.
	 */
	public void put(byte[] bytes,RemoteFile file,boolean overwrite) throws Exception{
		ByteArrayInputStream is = new ByteArrayInputStream(bytes);
		put(is,bytes.length,file,overwrite);
		is.close();
	}
	
	public void put(String localPath,RemoteFile remote) throws Exception{
		put(localPath,remote,false,null);
	}
	
	public void put(String localPath,RemoteFile remote,boolean overwrite,TaskDescription taskDescription) throws Exception{
		if(taskDescription==null) taskDescription = new TaskDescription();
		File f = new File(localPath);
		if (!f.exists() && !f.canWrite()) {
			throw new NullPointerException();
		}
		File file = new File(localPath);
		// UploadInputStream reports upload progress through taskDescription. A blank
		// TaskDescription is supplied when the caller passes null.
		InputStream in = new FileInputStream(file);
		in = new UploadInputStream(
				in, 
				file.length(), 
				taskDescription,
				UploadInputStream.MessageType.UPLOADING);
		try {
			put(in,(int)f.length(),remote,overwrite);
		} finally {
			in.close();
		}
	}
	
	/**
	 * Unless overwrite is set, the file is first checked with PROPFIND and an existing one is
	 * rejected. The stream is sent as the PUT body. Any 2xx status, or 100, counts as success.
	 */
	private void put(InputStream in, int byteLength, RemoteFile file, boolean overwrite)
			throws Exception {

		if (!overwrite && exists(file)) {
			throw new IllegalArgumentException("File \""
					+ file.getName() + "\" already exists.");
		}

		URI uri = new URI(scheme, null, host, port, file.getPath(), null, "");
		
		HttpClient httpClient = getHttpClient();
		WebDAVPutMethod method = new WebDAVPutMethod(uri.toString(), overwrite);
		method.setRequestEntity(new InputStreamRequestEntity(in));
		registerMethod(method);
		int status = httpClient.executeMethod(method);
		logReply(method.getResponseBodyAsStream());
		method.releaseConnection();

		if (!(status >= 200 && status < 300)
				&& status != 100)
			throw new IllegalArgumentException("Server Error: " + status
					+ " Could not put file: \"" + file.getName() + "\"");
	}
	
	/**
	 * Cancels the last registered method, for example a running transfer started from another
	 * thread. Exceptions are ignored.
	 */
	public void abort(){
		try {
			if(currentMethod!=null)
				currentMethod.abort();
		} catch (Exception e) {}
	}
	
	private boolean isDirectory(String root,String name){
		if(root==null)
			root = currentDirectory.getPath();
		if(!root.endsWith("/")) root+="/";
		return isDirectory(root + name);
	}
	/**
	 * Sends PROPFIND to exactly this path. 207 or 200 means it exists, and any exception or other
	 * status gives false.
	 */
	private boolean existsExactly(String path){
		try{
			URI uri = new URI(scheme,null,host,port,path,null,"");
			HttpClient httpClient = getHttpClient();
			PropfindMethod method = new PropfindMethod(uri.toString(),null);
			registerMethod(method);
			int status = httpClient.executeMethod(method);
			logReply(method.getResponseBodyAsStream());
			method.releaseConnection();
			return status == 207 || status == 200;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Tries three tests in order: a trailing slash, a PROPFIND on path plus "/", and finally a
	 * listing of the parent that looks for the name with or without a slash. Example: "/a/b" lists
	 * "/a/" and looks for "b" or "b/". currentDirectory is swapped for that listing and restored
	 * on both outcomes.
	 */
	private boolean isDirectory(String path){
		
		if(path.endsWith("/")) return true;
		if(existsExactly(path+"/"))
			return true;
		RemoteFile oldDir = currentDirectory;
		try {
			
			String p = path.substring(0,path.lastIndexOf("/")+1);
			String d = path.substring(path.lastIndexOf("/")+1,path.length());
			String d2 = d + "/";
			currentDirectory = new WebDavRemoteFile(p,true);
			RemoteFile[] entries = dir(null);
			currentDirectory = oldDir;
			for(int i=0;i<entries.length;i++)
				if(entries[i].isDirectory() 
						&&(entries[i].getName().equals(d)||
								entries[i].getName().equals(d2)))
					return true;
			return false;
		} catch (Exception e) {
			currentDirectory = oldDir;
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Holds a single listener, and a new one replaces the old. removeRemoteListener only clears it
	 * when given the same instance.
	 */
	RemoteListener remoteListener = null;
	public void addRemoteListener(RemoteListener remoteListener) {
		this.remoteListener = remoteListener;
	}

	public void removeRemoteListener(RemoteListener remoteListener) {
		if(remoteListener == this.remoteListener)
			this.remoteListener = null;
	}
	
	public void bytesTransferred(long count, long total){
		if(remoteListener!=null)
			remoteListener.bytesTransferred(count,total);
	}
    
	public void bytesTransferred(long count){
    	if(remoteListener!=null)
    		remoteListener.bytesTransferred(count);
    }
	
	public void logCommand(String cmd) {
		if(remoteListener!=null)
			remoteListener.logCommand(cmd);
	}
	
	/**
	 * Reset on every logReply, so it only ever holds the body of the latest response.
	 */
	String lastReply = "";
	/**
	 * Decodes the body as UTF-8 and joins its lines with no separators. The result is stored and
	 * forwarded to the listener. A null stream leaves lastReply empty, and read errors go to
	 * ErrorManager.
	 */
	public void logReply(InputStream reply){
		lastReply = "";
		if(reply==null) return;
		try{
			BufferedReader in = 
				new BufferedReader(new InputStreamReader(reply, "UTF-8"));
			StringBuffer buffer = new StringBuffer();
			String line = "";

		while ((line = in.readLine()) != null) {
			buffer.append(line);
		}
		lastReply = buffer.toString();
		_logReply(lastReply);
		}catch(Exception e){
			ErrorManager.println(e);
		}
	}
	public void _logReply(String reply){
		if(remoteListener!=null)
			remoteListener.logReply(reply);
	}
	private String getLastReply(){
		return lastReply;
	}
	/**
	 * The Host header carries the host without the port. Storing the method here is what lets
	 * abort reach an in-flight request.
	 */
	private void registerMethod(HttpMethod method) {
		method.setRequestHeader("Content-Type", "text/xml");
		method.setRequestHeader("Authorization", "Basic " + basicAuthentication);
		method.setRequestHeader("Host", host);
		method.setFollowRedirects(true);
		method.setDoAuthentication(true);
		currentMethod = method;
	}
	
	boolean ignoreExistingFiles = false;
	public void ignoreExistingFileCheck(boolean ignore) {
		this.ignoreExistingFiles = ignore;
	}
	
	public boolean isIgnoringExistingFileCheck() {
		return ignoreExistingFiles;
	}

	/**
	 * The client comes from HttpClientFactory, and the current timeout is set on it each time it
	 * is fetched.
	 */
	private HttpClient getHttpClient(){
		HttpClient client = HttpClientFactory.getClient();
		client.getParams().setSoTimeout(timeout);
		return client;
	}
}
