/*
 * Sends a POST request to a URI through either the Apache Commons HttpClient or a java.net
 * URLConnection. Each instance picks its client from a roaming preference, the operating system
 * and two static per-client failure flags. Calls run in this order: connect(), then optionally
 * setParam, then appendPostVars or appendBinaryFile to set the body, then doPost, then
 * getResponseStrFromPost or getInputStream, and finally disconnect, close or abort. If connect
 * fails, the failing client is flagged for all instances, and connect retries once if that changes
 * the client choice. With usingCache on for an HTTP URI, a cached copy in CachedInputStream stands
 * in for the response and gives status 200.
 */
package com.t4l.net;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.io.CachedInputStream;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.CharBuffer;
import java.text.DecimalFormat;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.lang.StringUtils;

public class AuthenticatingURLpost {
	private static final int SO_TIMEOUT = 10000;
	/**
	 * Returns the argument itself if it is already an instance. A String or URL that fails URI
	 * parsing gives null, as does null or any other type.
	 */
	public static AuthenticatingURLpost create(Object obj) {
		if (obj instanceof AuthenticatingURLpost)
			return (AuthenticatingURLpost) obj;
		if (obj instanceof String)
			try {

				return new AuthenticatingURLpost((String) obj);
			} catch (URISyntaxException e) {
			}
		if (obj instanceof URL)
			try {

				return new AuthenticatingURLpost((URL) obj);
			} catch (URISyntaxException e) {
			}
		if (obj instanceof URI)
			return new AuthenticatingURLpost((URI) obj);
		return null;
	}		
	/**
	 * When true and the URI is HTTP or HTTPS, connect and getInputStream go through
	 * CachedInputStream.
	 */
	boolean usingCache = false;
	public static final String CLIENT_KEY = "proxy.client";
	public static final String CLIENT_APACHE_CLIENT_PREFERRED = "apache";
	public static final String CLIENT_JAVA_CLIENT_PREFERRED = "java";
	public static final String CLIENT_APACHE_CLIENT_REQUIRED = "apache_only";
	public static final String CLIENT_JAVA_CLIENT_REQUIRED = "java_only";
	URLConnection urlConnection;
	HttpURLConnection urlc;
	HttpClient httpClient;
	PostMethod post;
	HttpClientParams hcParams;
	HttpConnection httpConnection;
	/**
	 * Is -1 before a request and after a failure, otherwise the HTTP response code. It is 200 for
	 * cache hits and for non-HTTP Java connections.
	 */
	int status = -1;
	Exception connectException = null;
	InputStream currentStream ;
	URI uri;
	boolean isUsingApacheClient = true;
	boolean isAborted = false;
	/**
	 * These flags are static and shared by every instance. A set flag makes useApacheClient switch
	 * away from that preferred client until resetConnectionFailures clears it.
	 */
	static boolean javaClientFailed = false;
	static boolean apacheClientFailed = false;
	/**
	 * timer holds the start time of connect or of a cache read, and disconnect turns it into
	 * elapsed milliseconds. connectionTime is the duration of connect.
	 */
	long timer = 0,connectionTime=0;
	
	public AuthenticatingURLpost(String uri) throws URISyntaxException {
		this (new URI(encodeString(uri)));
	}
	
	public AuthenticatingURLpost(URL url) throws URISyntaxException {
		this (url.toString());
	}				
	public AuthenticatingURLpost(URI uri) {
		this.uri = uri;
		// The client is chosen here and is changed afterwards only by handleConnectError.
		isUsingApacheClient = useApacheClient();
	}
	/**
	 * Only spaces and single quotes are touched, so "a b'c" becomes "a%20b%27c". Other illegal
	 * characters still make the URI constructor throw.
	 */
	private static  String encodeString(String str) {
		 str = MiscIO.replaceText(str, " ", "%20");
		 str = MiscIO.replaceText(str, "'", "%27");
		return str;
	}
	public void connect() throws HttpException, IOException {
		connect(false);
	}
	
	
	/**
	 * Only prepares the client: the Apache path builds the PostMethod and the Java path opens the
	 * connection. The request itself is sent by doPost. Exceptions from doJavaClientConnect
	 * propagate directly, while the Apache path stores them in connectException.
	 */
	public void connect(boolean isRetry) throws HttpException, IOException {
		timer = System.currentTimeMillis();
		isAborted = false;
		// Reset on each call so disconnect logs the right kind of timing line.
		hasCache = false;
		connectException = null;
		if (isHTTP()&&usingCache)
			hasCache = CachedInputStream.hasInputCache(uri);
		
		if (hasCache) {
			
			status = HttpURLConnection.HTTP_OK;
		}else {
		if (isUsingApacheClient)
			doApacheClientConnect();
		else
			doJavaClientConnect();
		}
		// An exception caught during the connect step counts as a failure of the
		// current client.
		if (connectException != null)
			handleConnectError(isRetry);
		
		connectionTime = System.currentTimeMillis()-timer;
		
		
	}
	
	private void handleConnectError(boolean isRetry) throws HttpException,
			IOException {
		// The flag is static, so every later instance also avoids this client if it was only
		// preferred.
		if (isUsingApacheClient)
			apacheClientFailed = true;
		else
			javaClientFailed = true;
		boolean reconnect = false;
		// only reconnect once!
		if (!isRetry) {
			boolean wasUsingApacheClient = isUsingApacheClient;
			// For example, with the preference "apache" and apacheClientFailed now set, this gives
			// the Java client and a reconnect. With "apache_only" the choice stays the same, so no
			// retry happens.
			isUsingApacheClient = useApacheClient();
			if (isUsingApacheClient!=wasUsingApacheClient)
				reconnect = true;
			
			
			
		}
		
		
		if (reconnect) {
			// Cleared so the double-connect guards in the connect methods do not throw during the
			// retry.
			httpClient = null;
			urlConnection = null;
			System.out.println("Retrying URL: uri=" + uri );
			System.out.println("Retrying URL: apache=" + isUsingApacheClient
					+ " status=" + status + " / exception= "
					+ connectException);
			try {
				this.connect(true);
			} finally {
				System.out.println("Retry complete: status=" + status);
			}
		} else {

			// Without a retry, the stored exception is rethrown with its own type. Any other
			// exception is only logged, and connect returns normally with status -1.
			if (connectException instanceof HttpException)
				throw (HttpException) connectException;
			if (connectException instanceof IOException)
				throw (IOException) connectException;
			ErrorManager.println(connectException);
		}
	}
	
	private void doApacheClientConnect() {
		// This check runs before the try block, so it reaches the caller. Failures inside the try
		// are stored instead.
		if (httpClient != null)
			throw new IllegalArgumentException(
					"Cannot connect twice. Client already in use.");
		try {
			httpClient = HttpClientFactory.getClient();
			// The socket read timeout is 10000 ms.
			httpClient.getParams().setSoTimeout(SO_TIMEOUT);
			
			hcParams = httpClient.getParams();

			HttpConnectionManager cm = httpClient.getHttpConnectionManager();
			if (null == cm)
				throw new NullPointerException(
						"In AuthenticatingURLpost.doApacheClientConnect()...\n   httpClient.getHttpConnectionManager()"
								+ " returned a null value");

			
				// The connection obtained here is handed back to the manager at once; the post
				// method acquires its own.
				httpConnection = cm.getConnection(httpClient
						.getHostConfiguration());
				if (httpConnection != null)
					httpConnection.releaseConnection();
			if (null == cm)
				throw new NullPointerException(
						"In AuthenticatingURLpost.doApacheClientConnect()...\n   httpClient.getConnection()"
								+ " returned a null value");

			
			
			post = new PostMethod(uri.toString());
			// Redirects and authentication are handled by HttpClient during executeMethod.
			post.setFollowRedirects(true);
			post.setDoAuthentication(true);
			
	

			

		}catch (Exception e) {
			status = -1;
			this.connectException = e;
		}
	}
	
	/**
	 * The cast applies only to HTTP schemes. Other schemes keep the plain URLConnection and
	 * urlc is left null.
	 */
	private void doJavaClientConnect() throws IOException,
			MalformedURLException, ProtocolException {
		if (urlConnection != null)
			throw new IllegalArgumentException(
					"Cannot connect twice. Client already in use.");

		urlConnection = uri.toURL().openConnection();
		urlc = urlConnection instanceof HttpURLConnection ? (HttpURLConnection) urlConnection : null;
		if (urlc != null) try {
			urlc.setRequestMethod("POST");

		} catch (java.net.ProtocolException e) {
			throw new java.net.ProtocolException(
					"In AuthenticatingURLpost.doJavaClientConnect() method...\n   a ProtocolException occurred: "+ e.getMessage());
		}
		urlConnection.setDoOutput(true);
		urlConnection.setDoInput(true);
		urlConnection.setUseCaches(true);
		urlConnection.setAllowUserInteraction(false);
	}
	
	/**
	 * Must follow connect(), since hcParams and urlConnection are only set there. With the Apache
	 * client the value becomes a client parameter, not a request header.
	 */
	public void setParam(String key, String val) {
		if (isUsingApacheClient)
			hcParams.setParameter(key, val);
		else
			urlConnection.setRequestProperty(key, val);
	}

	/**
	 * Must follow connect and the body-setting calls. Either way, status ends up as the response
	 * code, or -1 with the exception stored.
	 */
	public void doPost() {
		if (isUsingApacheClient)
			doApacheClientPost();
		else
			doJavaClientPost();
	}
	
	
	private void doApacheClientPost(){
		try {
			
			 status = httpClient.executeMethod(post);
		} catch (Exception e) {
			status=-1;
			this.connectException = e;
		}
	}
	private void doJavaClientPost() {
		// setReadTimeout exists only from Java 1.5, so older runtimes get no read timeout.
		if (SystemConfiguration.getJavaVersion()>= 1.5)		
			urlConnection.setReadTimeout(SO_TIMEOUT);
			
			

		try {
			
			
			urlConnection.connect();
	
			
			if (urlConnection instanceof HttpURLConnection) {

				HttpURLConnection hc = (HttpURLConnection) urlConnection;
				status = hc.getResponseCode();
			}else {
				// Non-HTTP connections such as file: have no response code, so success is assumed
				// once connect returns.
				status = 	HttpURLConnection.HTTP_OK;
			}
		} catch (Exception e) {
			status=-1;
			this.connectException = e;
			
		}
	}
	
	/**
	 * Reads the whole Reader. The Apache path buffers it into a UTF-8 form-urlencoded entity on
	 * the PostMethod, and the Java path streams it as UTF-8 into the connection body. Must run
	 * after connect and before doPost. Exceptions are swallowed.
	 */
	public void appendPostVars(Reader data)  {
		OutputStream out = null;
		try {

			if (isUsingApacheClient) {
				StringWriter body = new StringWriter();
				pipe(data, body);
				post.setRequestEntity(new StringRequestEntity(body.toString(),
						"application/x-www-form-urlencoded", "UTF-8"));
				return;
			} else
				out = urlConnection.getOutputStream();
			Writer writer = new OutputStreamWriter(out, "UTF-8");
			pipe(data, writer);

		} catch (Exception e) {
		}

	}
	
	
	/**
	 * Like appendPostVars, this needs connect first and must run before doPost, and it swallows
	 * exceptions. The Java path copies the file in 1024-byte chunks.
	 */
	public void appendBinaryFile(File f)  {
		
		
		
		
		try {
			if (isUsingApacheClient) {

				StringRequestEntity sren = new StringRequestEntity(
						"$file=", "application/x-www-form-urlencoded",
						"UTF-8");
				post.setRequestEntity(sren);
				FileRequestEntity fren = new FileRequestEntity(f,
						"application/octet-stream");
				post.setRequestEntity(fren);
			} else {
				// With the Java client the file is copied byte for byte.
				FileInputStream fins = new FileInputStream(f);
				OutputStream out = urlConnection.getOutputStream();
				Writer writer = new OutputStreamWriter(out);
				
				byte[] buf = new byte[1024];
				for (int n; (n = fins.read(buf)) != -1;)
					out.write(buf, 0, n);
				writer.flush();
				
				
				
				
				
				
			}

		}catch (Exception e) {
		}

	}
	
	
	private final int DEFAULT_BUFFER_SIZE = 1024 * 512;
	
	/**
	 * Both paths decode with the platform default charset. Any exception gives null.
	 */
	public String getResponseStrFromPost() {

		try {
			if (isUsingApacheClient)
				return new String(post.getResponseBody());

			// Reads into a 512K-character buffer until end of stream. A response longer than
			// the buffer is cut short.
			CharBuffer target = CharBuffer.allocate(DEFAULT_BUFFER_SIZE);
			InputStream inStream = urlConnection.getInputStream();
			Reader reader = new InputStreamReader(inStream);
			// Stops when the buffer is full or the stream ends.
			while (target.hasRemaining() && reader.read(target) != -1)
				;
			// The flip makes toString return only the characters read.
			target.flip();
			return target.toString();
		} catch (Exception e) {
			return null;
		}
		

	}
	
	
	/**
	 * Non-HTTP URIs always use the Java client. An empty preference defaults to Java on Windows
	 * and Apache elsewhere. Only the two "preferred" values flip after a failure, never the
	 * "_only" values. Any unrecognized value selects the Java client.
	 */
	private boolean useApacheClient() {
		if (!isHTTP())
			return false;
		String client = PreferenceManager.roaming.getString(
				CLIENT_KEY,null);
		if (StringUtils.isEmpty(client))
			client = OSTricks.usingWindows ? CLIENT_JAVA_CLIENT_PREFERRED : CLIENT_APACHE_CLIENT_PREFERRED;
		if (client.equals(CLIENT_JAVA_CLIENT_PREFERRED) && javaClientFailed)
			client =  CLIENT_APACHE_CLIENT_PREFERRED;
		else if (client.equals(CLIENT_APACHE_CLIENT_PREFERRED) && apacheClientFailed)
				client = CLIENT_JAVA_CLIENT_PREFERRED;

		return CLIENT_APACHE_CLIENT_PREFERRED.equals(client) || CLIENT_APACHE_CLIENT_REQUIRED.equals(client);
	}

	public boolean isHTTP() {
		String protocol = uri.getScheme();
		boolean isHttp = false;
		if ("http".equalsIgnoreCase(protocol)
				|| "https".equalsIgnoreCase(protocol))
			isHttp = true;
		return isHttp;
	}
	public boolean isFile() {
		String protocol = uri.getScheme();
		boolean ifFile = false;
		if ("file".equalsIgnoreCase(protocol))
			ifFile = true;
		return ifFile;
	}
	

	/**
	 * Afterwards useApacheClient follows the preference and OS defaults again.
	 */
	public static void resetConnectionFailures() {
		javaClientFailed = false;
		apacheClientFailed = false;	
	}
	public int getStatus() {
		return status;
	}
	/**
	 * Open and return an input stream from a connection without needing to invoke the connect method.
	 */
	public InputStream openStream() throws IOException {
		return getInputStream();
	}
	
	CachedInputStream cacheStream = null;
	boolean hasCache = false;

	public InputStream getInputStream() throws IOException {
		// On a cache hit the stream comes from the cache and timer restarts. On a miss, the live
		// response is wrapped in a CachedInputStream. disconnect later closes that wrapper after a
		// 2xx status and aborts it otherwise.
		if (isHTTP()&&usingCache) {
			hasCache = CachedInputStream
					.hasInputCache(uri);
			
			if (hasCache) {
				timer = System.currentTimeMillis();
				cacheStream = new CachedInputStream(uri,null);
				currentStream = cacheStream;
			} else {
				cacheStream = new CachedInputStream(uri,_getInputStream());
				currentStream = cacheStream;
			}

			
		}else {
			currentStream = _getInputStream();
		}
	
		return currentStream;
		
	}
	
	

	
	
	/**
	 * Connects lazily when no client exists. The Apache path returns the PostMethod's response
	 * body stream.
	 */
	private final InputStream _getInputStream() throws IOException {
		if (!this.isConnected())
			this.connect();
		if (isUsingApacheClient)
			return post.getResponseBodyAsStream();
		else
			return urlConnection.getInputStream();
		
	}
	/**
	 * After a cache hit neither client exists, so this stays false.
	 */
	public boolean isConnected() {
		if (isUsingApacheClient)
			return httpClient != null;
		return urlConnection != null;
	}

	public Object getConnection() {
		if (isUsingApacheClient)
			return httpClient;
		return urlConnection;
	}

	public void abort() {
		// Set first so disconnect skips reading the content length and logging, and aborts the
		// cache stream instead of closing it.
		isAborted = true;
		try {
			if (post != null)
			post.abort();
			
		} catch (Exception e) {

		}
		if (urlConnection != null && urlConnection instanceof HttpURLConnection) {
			HttpURLConnection hc = (HttpURLConnection) urlConnection;
			hc.disconnect();
		}
		try {
			if (currentStream != null)
				currentStream.close();
		} catch (IOException e) {
			
		}
		if (cacheStream!=null)
			try {
				cacheStream.abort();
			} catch (IOException e) {
				
			}
		status = -1;
		
		this.disconnect();


	}
	
	public void close() {
		this.disconnect();
	}

	/**
	 * The content length is read before the connections are released, because afterwards it would
	 * no longer be available. It is read only while a connection is open.
	 */
	public void disconnect() {
		// Kept as a double for the kilobyte division in the log line.
		double contentLength = -1;
		if (!isAborted && isConnected())		
				try {
					contentLength = getContentLength();
				} catch (IOException e1) {
					
				}
				
	
		
		if (post != null)
			post.releaseConnection();
		httpClient = null;

		if (urlConnection != null) {
			if (urlConnection instanceof HttpURLConnection) {
				HttpURLConnection hc = (HttpURLConnection) urlConnection;
				hc.disconnect();
			}
			urlConnection = null;
		}
		if (cacheStream!=null)
			if (status/100 == 2&&!isAborted) {
				try {
					cacheStream.close();
				} catch (IOException e) {
				}
			}else {
				try {
					cacheStream.abort();
				} catch (IOException e) {
				}
			}
		status = -1;
		currentStream = null;
		
		// Turns the stored start time into elapsed milliseconds.
		timer = System.currentTimeMillis()-timer;
		try {
			if (!isAborted)
			if (isHTTP()&&(Debugger.isDebugging()||PreferenceManager.roaming.getBoolean("log.url.times",false))) {
			// Created once and shared, with two decimals and no grouping, so 1536 bytes logs as
			// "1.5".
			if (df==null) {
				 df = new DecimalFormat();
				 df.setMaximumFractionDigits(2);	    
				 df.setGroupingUsed(false);
			}
			String kb = df.format(contentLength/1024d);
			if (hasCache) 
			System.out.println("URL Cached: Total:"+timer+"ms ["+uri+"]");
			else
				System.out.println("URL Download: Connect:"+connectionTime+"ms Total:"+timer+"ms Size:"+kb+"kb ["+uri+"]");
			}
		} catch (Exception e) {
			
		
		}
	
		
	}
	


	public int getContentLength() throws IOException {
		// Narrows the long to an int. Unknown lengths stay -1.
		return (int) getResponseContentLength();
	}
	

	/**
	 * Connects if needed. Returns -1 when the length is unknown or no client exists.
	 */
	public long getResponseContentLength() throws IOException {
		if (!this.isConnected())
			this.connect();
		if (isUsingApacheClient) {
			if (post != null)
				return post.getResponseContentLength();
		} else {
			if (urlConnection != null)
				return urlConnection.getContentLength();
		}
		return -1;

	}
	
	public String getFile() {
		String n = uri.toString();
		int i = n.lastIndexOf("/");
		if (i > 0 && i < n.length())
			return n.substring(i + 1, n.length());
		else
			return n;
	}
	public String toString() {
		return uri.toString();
	}
	public URI getURI() {
		return uri;
	}
	
	
	private static DecimalFormat df;
	
	
	public boolean isUsingCache() {
		return usingCache;
	}
	public void setUsingCache(boolean usingCache) {
		this.usingCache = usingCache;
	}
	
	private static final int DEFAULT_COPY_BUFFER_SIZE = 16384;
	
	/**
	 * Copies in 16 KB chunks until read returns -1, then flushes. Neither stream is closed.
	 */
	public static void pipe(Reader reader, Writer writer) throws IOException {
		char[] buf = new char[DEFAULT_COPY_BUFFER_SIZE];
		int read = 0;
		while ((read = reader.read(buf)) >= 0) {
			writer.write(buf, 0, read);
		}
		writer.flush();
	}

}
