/*
 * Fetches a URL through one of two stacks, Apache HttpClient or the JDK URLConnection, chosen per
 * URL from a roaming preference, the platform and static failure flags shared by all instances.
 * For non-POST HTTP requests with caching on, a CachedInputStream either serves a stored copy
 * reported by hasInputCache or wraps the live body. Callers set the method, headers and entity
 * first, then call getInputStream (which connects lazily) or connect. They finish with disconnect
 * or abort, which release the connection, close or abort the cache stream and may log timings. A
 * failed first connect marks that client as failed and retries once if that changes the choice.
 */
package com.t4l.net;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.io.CachedInputStream;
import com.t4l.prefs.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.lang.StringUtils;

/**
 * Simplifies/hides URLConnection, and HttpClient
 *
 */
public class AuthenticatingURLConnection  {
	/**
	 * Read timeout in milliseconds for non-POST requests, i.e. 10 seconds.
	 */
	private static final int GET_TIMEOUT = 10000;

	/**
	 * Zero disables the read timeout for POST requests in both clients.
	 */
	private static final int POST_TIMEOUT = 0;

	boolean usingCache = true;
	
	/**
	 * Roaming preference key; its value is one of the four client constants below, and an empty or
	 * missing value picks a platform default.
	 */
	public static final String CLIENT_KEY="proxy.client";
	public static final String CLIENT_APACHE_CLIENT_PREFERRED="apache";
	public static final String CLIENT_JAVA_CLIENT_PREFERRED="java";
	/**
	 * The _REQUIRED values are never swapped after a failure; only the _PREFERRED ones are.
	 */
	public static final String CLIENT_APACHE_CLIENT_REQUIRED="apache_only";
	public static final String CLIENT_JAVA_CLIENT_REQUIRED="java_only";

	URLConnection urlConnection;
	
	HttpClient httpClient;
	HttpMethodBase method;
	/**
	 * -1 after a failure, abort or disconnect; a cache hit in connect sets 200 without sending a
	 * request.
	 */
	int status = -1;
	/**
	 * Holds the exception caught by either connect method so handleConnectError can rethrow it
	 * after deciding on a retry.
	 */
	Exception connectException = null;
	InputStream currentStream;

	AuthenticatingURL authenticatingURL;
	/**
	 * Set in the constructor and possibly flipped by handleConnectError; isConnected,
	 * getConnection and the stream and length methods all branch on it.
	 */
	boolean isUsingApacheClient=true;
	boolean isAborted = false;
	/**
	 * Static and shared with every instance, so one failure steers later connections to the other
	 * client until resetConnectionFailures is called.
	 */
	static boolean javaClientFailed=false;
	static boolean apacheClientFailed=false;
	/**
	 * Holds a start time while connecting, and the elapsed total once disconnect has run.
	 */
	long timer = 0;
	long connectionTime=0;
	public AuthenticatingURLConnection(AuthenticatingURL authenticatingURL){
		this.authenticatingURL=authenticatingURL;
		this.isUsingApacheClient=useApacheClient();
	}

	public void connect() throws HttpException, IOException {
		connect(false);
	}
	/**
	 * Any status other than 200, e.g. 404 or 204, goes to handleConnectError.
	 */
	private void connect(boolean isRetry) throws HttpException, IOException {
		OutputStream returnStream=null;
		timer = System.currentTimeMillis();
		isAborted = false;
		hasCache=false;
		if (authenticatingURL.isHTTP() && usingCache && !"POST".equals(requestMethod)){
			hasCache=CachedInputStream.hasInputCache(authenticatingURL.getURI());
		}
		if (hasCache){
			status=200;
		} else if (isUsingApacheClient){
			doApacheClientConnect();
		} else {
			doJavaClientConnect();
		}
		
		if (status!=200){
			handleConnectError(isRetry);
		}
		// Measured after handleConnectError, so it includes any retry.
		connectionTime = System.currentTimeMillis()-timer;
		
	}
	/**
	 * Marks the current client as failed and asks useApacheClient again. It retries only on a
	 * first attempt and only if the choice changes: e.g. apache preferred fails,
	 * apacheClientFailed makes the next choice java, and the JDK client reconnects. Otherwise a
	 * stored HttpException or IOException is rethrown; anything else is passed to ErrorManager
	 * instead, so callers should check getStatus.
	 */
	private void handleConnectError(boolean isRetry) throws HttpException, IOException {
		if (isUsingApacheClient){
			apacheClientFailed=true;

		} else {
			javaClientFailed=true;
		}
		boolean reconnect=false;
		if (!isRetry){
			boolean wasUsingApacheClient=isUsingApacheClient;
			isUsingApacheClient=useApacheClient();
			if (isUsingApacheClient!=wasUsingApacheClient){
				reconnect=true;
			}
		}
		if (reconnect){
			// Clears both clients so the connect-twice guards do not fire on the retry.
			httpClient=null;
			urlConnection=null;
			System.out.println("Retrying URL: uri="+authenticatingURL.getURI());
			System.out.println("Retrying URL: apache="+isUsingApacheClient+" status="+status+" / exception= "+connectException);
			try{
				// isRetry=true keeps a second failure from retrying again.
				connect(true);
			} finally{
				System.out.println("Retry complete: status=" + status);
			} 
		} else {
			if (connectException instanceof HttpException){
				throw (HttpException)connectException;	
			} else if (connectException instanceof IOException){
				throw (IOException)connectException;
			} else {
				ErrorManager.println(connectException);
			}
			
		}
	}
	/**
	 * Every failure after the connect-twice guard is caught into status -1 and connectException
	 * rather than thrown.
	 */
	private void doApacheClientConnect() {
		if (httpClient!=null){
			throw new IllegalArgumentException("Cannot connect twice. Client already in use.");
		}
		try{
			httpClient = HttpClientFactory.getClient();
			// The GET timeout is set first and replaced for POST further down.
			httpClient.getParams().setSoTimeout(GET_TIMEOUT);
	
			// Both POST branches enable Expect: 100-continue when there is an entity; with no
			// entity, the POST is sent without a body.
			if ("POST".equals(requestMethod) ){
				method = new PostMethod(authenticatingURL.getURI().toString());
				if (method.getProxyAuthState().isAuthRequested()){
					// proxy auth requested: buffer the entity and send it as a byte array
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					if (requestEntity!=null){
						requestEntity.writeRequest(out);
						((PostMethod)method).setRequestEntity(
								new ByteArrayRequestEntity(out.toByteArray()));
						((PostMethod)method).getParams().setBooleanParameter(
								HttpMethodParams.USE_EXPECT_CONTINUE, true);
					}
				} else {
					if (requestEntity!=null){
						((PostMethod)method).setRequestEntity(requestEntity);
						((PostMethod)method).getParams().setBooleanParameter(
								HttpMethodParams.USE_EXPECT_CONTINUE, true);
					}
				}			
				httpClient.getParams().setSoTimeout(POST_TIMEOUT);
			} else {
				method = new GetMethod(authenticatingURL.getURI().toString());
				// Only GET follows redirects here; POST does not.
				method.setFollowRedirects(true);
			}
			// Headers are applied in insertion order; a repeated setRequestProperty for the same
			// name has already replaced the value in the map.
			if (requestProperties!=null){
				Iterator iter = requestProperties.entrySet().iterator();
				while (iter.hasNext()){
					Map.Entry entry = (Map.Entry)iter.next();
					method.setRequestHeader((String)entry.getKey(), (String)entry.getValue());
				}
			}
	
			method.setDoAuthentication(true);  
			// executeMethod returns the HTTP status code; the body is read later through
			// getResponseBodyAsStream.
			status = httpClient.executeMethod(method);
		} catch (Exception e){
			status=-1;
			this.connectException=e;
		}
	}
	/**
	 * Unlike the Apache path, errors from building the URL or opening the connection propagate,
	 * because they occur before the try block; only sending the request is caught.
	 */
	private void doJavaClientConnect() throws IOException,
			MalformedURLException {
		if (urlConnection!=null){
			throw new IllegalArgumentException("Cannot connect twice. Client already in use.");
		}
		urlConnection = authenticatingURL.getURI().toURL().openConnection();
		urlConnection.setRequestProperty("User-Agent", System.getProperty("http.agent"));
		// setReadTimeout exists only from Java 1.5, hence the version check.
		if (SystemConfiguration.getJavaVersion()>=1.5){
			urlConnection.setReadTimeout("POST".equals(requestMethod) ? POST_TIMEOUT : GET_TIMEOUT);
		}
		// Only HTTP connections take a request method; other schemes keep their default.
		if (urlConnection instanceof HttpURLConnection){
			((HttpURLConnection)urlConnection).setRequestMethod(requestMethod);
		}
		if (requestProperties!=null){
			Iterator iter = requestProperties.entrySet().iterator();
			while (iter.hasNext()){
				Map.Entry entry = (Map.Entry)iter.next();
				urlConnection.setRequestProperty((String)entry.getKey(), (String)entry.getValue());
			}
		}
		try{
			// Obtaining the output stream sends the request, so connect is called only when there
			// is no body.
			if (requestEntity!=null){
				urlConnection.setDoOutput(true);
				OutputStream os = urlConnection.getOutputStream();
				requestEntity.writeRequest(os);
				os.close();
			} else {
				urlConnection.connect();
			}
			if (urlConnection instanceof HttpURLConnection){
				HttpURLConnection hc = (HttpURLConnection)urlConnection;
				status=hc.getResponseCode();
			} else {
				status=200;
			}
		} catch (Exception e){
			status=-1;
			this.connectException=e;
			ErrorManager.println(e);
		}
	}
	/**
	 * Non-HTTP URLs always use the JDK client. For example, with no preference on Windows the
	 * choice is java; if javaClientFailed is set it becomes apache and this returns true.
	 */
	private boolean useApacheClient() {
		if (!authenticatingURL.isHTTP())
			return false;
		String defaultClient = null;

		// With no roaming preferences the null default is used, and the empty check below replaces
		// it.
		String client = PreferenceManager.roaming==null?defaultClient:PreferenceManager.roaming.getString(CLIENT_KEY, defaultClient);
		if (StringUtils.isEmpty(client)){
			// no preference set: pick a default per platform
			client = OSTricks.usingWindows?CLIENT_JAVA_CLIENT_PREFERRED:CLIENT_APACHE_CLIENT_PREFERRED;
		}
		if (client.equals(CLIENT_JAVA_CLIENT_PREFERRED) &&  javaClientFailed) {
			client=CLIENT_APACHE_CLIENT_PREFERRED;
		} else if (client.equals(CLIENT_APACHE_CLIENT_PREFERRED) && apacheClientFailed) {
			client=CLIENT_JAVA_CLIENT_PREFERRED;
		}
		return CLIENT_APACHE_CLIENT_PREFERRED.equals(client) || CLIENT_APACHE_CLIENT_REQUIRED.equals(client);
	}
	/**
	 * Clears the shared flags so later connections return to their preferred clients.
	 */
	public static void resetConnectionFailures() {
		javaClientFailed=false;
		apacheClientFailed = false;
	}
	
	public int getStatus() {
		return status;
	}
	CachedInputStream cacheStream = null;
	boolean hasCache = false;
	/**
	 * Checks the cache again when the stream is requested. A hit opens the stored copy without
	 * connecting; a miss connects if needed and wraps the live body in a CachedInputStream for the
	 * same URI.
	 */
	public InputStream getInputStream() throws IOException {
		if (authenticatingURL.isHTTP() && usingCache){
			hasCache=!"POST".equals(requestMethod) && CachedInputStream.hasInputCache(authenticatingURL.getURI());
			if (hasCache){
				// The timer restarts here because connect is skipped on a cache hit.
				timer = System.currentTimeMillis();
				cacheStream = new CachedInputStream(authenticatingURL.getURI(), null);
				currentStream = cacheStream;
			} else {
				cacheStream = new CachedInputStream(authenticatingURL.getURI(), _getInputStream());
				currentStream = cacheStream;
			}
			
		} else {
			currentStream =  _getInputStream();
		}
		return currentStream;
	}

	/**
	 * Connects lazily; if a retry switched clients, the branch below follows the new choice.
	 */
	private final InputStream _getInputStream() throws IOException {
		if (!isConnected()){
			connect();
		}
		
		if (isUsingApacheClient){
			return method.getResponseBodyAsStream();
		} else {
			return urlConnection.getInputStream();
		}
	}
	/**
	 * Reports only whether the active client's object exists, not whether the request succeeded; a
	 * failed Apache attempt still counts as connected.
	 */
	public boolean isConnected() {
		if (isUsingApacheClient){
			return httpClient!=null;
		} else {
			return urlConnection!=null;
		}
	}
	
	public Object getConnection() {
		if (isUsingApacheClient){
			return httpClient;
		} else {
			return urlConnection;
		}
	}
	/**
	 * Each teardown step swallows its own exception so the rest still run. isAborted makes
	 * disconnect skip the length read and the timing log, and abort the cache stream rather than
	 * close it.
	 */
	public void abort() {
		isAborted=true;
		try{
			if (method!=null){
				method.abort();
			}
		} catch (Exception e){
			
		}
		if (urlConnection!=null&&urlConnection instanceof HttpURLConnection){
			HttpURLConnection hc = (HttpURLConnection)urlConnection;
			hc.disconnect();
		}
		try{
			if (this.currentStream!=null){
				this.currentStream.close();
			}
		} catch (IOException e){
			
		}
		if (cacheStream!=null){
			try {
				cacheStream.abort();
			} catch (IOException e){
				
			}
		}
		status=-1;
		disconnect();
	}
	public void close(){
		disconnect();
	}
	public void disconnect() {
		double b = -1;
		// The length is read before release for the timing log, only while a connection is open.
		if (!isAborted && isConnected())
			try {
				b=getContentLength();
			} catch (IOException e1) {
			}
		if (method!=null){
			method.releaseConnection();
		}
		this.httpClient=null;
		if (urlConnection!=null){

			if (urlConnection instanceof HttpURLConnection){
				HttpURLConnection hc = (HttpURLConnection)urlConnection;
				hc.disconnect();
			}
			urlConnection=null;
		}
		if (cacheStream!=null){
			// Only a 2xx status with no abort closes the cache stream; every other case aborts it.
			if ((status/100)==2 ){
				if (!isAborted) {
					try {
						cacheStream.close();
					} catch (IOException e){
					}
				} else {
					try {
						cacheStream.abort();
					} catch (IOException e){
					}
				}
			} else {
				try {
					cacheStream.abort();
				} catch (IOException e){
					
				}
			}

		} 
		
		status=-1;
		currentStream=null;
		// timer now holds the elapsed time since connect, or since the cache hit in
		// getInputStream.
		timer = System.currentTimeMillis()-timer;
		try{
			if (!isAborted && authenticatingURL.isHTTP())
			if (Debugger.isDebugging()|| PreferenceManager.roaming.getBoolean("log.url.times", false)){
				if (df==null){
					df = new DecimalFormat();
					df.setMaximumFractionDigits(2);
					df.setGroupingUsed(false);
				}
				// e.g. b = 2560 bytes gives "2.5"; when the length was never read, b stays -1 and
				// prints as "-0".
				String kb = df.format(b/1024);
				if (hasCache){
					System.out.println("URL Cached: Total:"+ timer+"ms ["+authenticatingURL+"]");
				} else {
					System.out.println("URL Download: Connect:"+connectionTime+"ms Total:"+ timer+"ms Size:"+ kb  +"kb [" + authenticatingURL+"]");
				}
			}
		} catch (Exception e){
			
		}

	}

	/**
	 * Narrows the long length to int.
	 */
	public int getContentLength() throws IOException{
		return (int)this.getResponseContentLength();
	}
	/**
	 * Connects on demand; returns -1 when the active client has no request object or the length is
	 * unknown.
	 */
	public long getResponseContentLength() throws IOException{
		if (!isConnected()){
			connect();
		}
		if (isUsingApacheClient){
			if (method!=null){
				return method.getResponseContentLength();
			} 
		} else{
			if (urlConnection!=null){
				return urlConnection.getContentLength();
			} 
		}
		return -1;
		
	}
	public boolean isUsingCache() {
		return usingCache;
	}

	public void setUsingCache(boolean usingCache) {
		this.usingCache = usingCache;
	}
	/**
	 * Compared case-sensitively with "POST"; the Apache path treats any other value as GET, while
	 * HTTP URLConnections receive it as given.
	 */
	private String requestMethod="GET";
	public void setRequestMethod(String string) {
		requestMethod=string;
	}
	public String getRequestMethod() {
		
		return requestMethod;
	}
	private Map requestProperties = new LinkedHashMap();
	private static DecimalFormat df;
	/**
	 * Like the method and entity setters, this affects only a connect that has not happened yet.
	 */
	public void setRequestProperty(String name, String value) {
		requestProperties.put(name, value);
	}
	/**
	 * The JDK connection's own map is returned; Apache headers are copied into a MultiValueMap, so
	 * repeated names collect their values into a list. Returns null when neither client object is
	 * present.
	 */
	public Map getHeaderFields() {
		if (urlConnection!=null){
			return urlConnection.getHeaderFields();
		}
		if (method!=null){
			Header[] headers = method.getResponseHeaders();
			if (headers==null)
				return null;
			MultiValueMap headersMap = MultiValueMap.decorate(new LinkedHashMap(), ArrayList.class);
			for (int i = 0; i < headers.length;i++){
				Header header = headers[i];
				headersMap.put(header.getName(), header.getValue());
			}
			return headersMap;
		}
		return null;
	}
	private RequestEntity requestEntity = null;
	/**
	 * The Apache path attaches the entity only for POST, while the JDK path writes any non-null
	 * entity.
	 */
	public void setRequestEntity(RequestEntity requestEntity) {
		this.requestEntity=requestEntity;
		
	}
}
