package com.t4l.io.location.webdav;

import com.t4l.Cancellable;
import com.t4l.io.location.AbstractLocation;
import com.t4l.io.location.DomUtils;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationListener;
import com.t4l.io.location.WrappedInputStream;
import com.t4l.io.location.WrappedOutputStream;
import com.t4l.io.location.webdav.methods.MkcolMethod;
import com.t4l.io.location.webdav.methods.MoveMethod;
import com.t4l.io.location.webdav.methods.PropfindMethod;
import com.t4l.io.location.webdav.methods.WebDAVPutMethod;
import com.t4l.util.ObservableList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.OptionsMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A WebDavLocation represents a file accessible on the network
 * using the WebDAV protocol. Created from
 * 
 * @see WebDavLocationInfo
 * @see AbstractLocation
 * @see IOLocation
 */
public class WebDavLocation extends AbstractLocation {
	
	/**
	 *  WebDavLocationInfo used to create this location.
	 */
	WebDavLocationInfo client = null;
	/**
	 *  Absolute path representing this location or file.
	 */
	String path = null;
	
	/**
	 * Constructor for a WebDavLocation. 
	 * 
	 * @param 	client 	WebDavLocationInfo defining the WebDav server for this
	 * 					WebDavLocation.
	 */
	public WebDavLocation(WebDavLocationInfo client) {
		// The root collection is "/" and not the empty string, so getParent and cleanName can
		// recognise it.
		this(client, "/");
	}

	/**
	 * Constructor for a WebDavLocation. A WebDavLocation represents a file accessible on the network
	 * using the WebDAV protocol. This WebDavLocation points to the passed in <code>path</code>.
	 * 
	 * @param 	client 	WebDavLocationInfo defining the WebDav server for this
	 * 					WebDavLocation.
	 * @param 	path 	Absolute path on the WebDav server for this WebDavlocation.
	 */
	public WebDavLocation(WebDavLocationInfo client, String path) {
		this.client = client;
		this.path = path;
		// Each location holds a single listener, so this replaces any listener set earlier on the
		// same instance.
		addRemoteListener(client.getListener());
	}

	/**
	 * Returns the 'full' name of this location. 
	 * 
	 * @return	the absolute path of this location.
	 */
	public String getPath() {
		return "webdav://"+path;
	}

	/**
	 * Indicates whether this location's 'folder' is capable
	 * of having an associated thumbnail image. WebDav locations
	 * do not support thumbnail images, so this method returns false.
	 * 
	 * @return	false
	 */
	@Override
	protected boolean isDirectoryThumbnailSupported() {
		return false;
	}
	
	/**
	 * Indicates whether this location has readable
	 * data (for a file).
	 * 
	 * @see org.apache.commons.httpclient.methods.OptionsMethod
	 * @return true if the server allows GET on this location.
	 */
	public boolean canRead() {
		try {
			// The multi-argument URI constructor quotes characters that are illegal in a path, so
			// a name with a space is sent as %20.
			URI uri = new URI(client.getScheme(), null, client.getHost(), client.getPort(), path, null, null);
		    HttpClient httpClient = getHttpClient();
		    OptionsMethod method = new OptionsMethod(uri.toString());
		    registerMethod(method);
		    int status = httpClient.executeMethod(method);
		    try {
		    // checkStatus returns true or throws; any status other than 2xx or 301 leaves as
		    // IllegalArgumentException, which the catch clause below turns into false.
		    if(!checkStatus(status)) return false;
		    boolean canRead = method.isAllowed("GET");
		    // The body has to be read before releaseConnection; after the release the stream is no
		    // longer readable.
		    logReply(method.getResponseBodyAsStream());
		    return canRead;
		    } finally {
		        method.releaseConnection();
		    }
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		} catch (HttpException e) {
			e.printStackTrace();
			return false;
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Indicates whether this location can be written to.
	 * 
	 * @see org.apache.commons.httpclient.methods.OptionsMethod
	 * @return true if the server allows DELETE on this location.
	 */
	public boolean canWrite() {
		try {
			URI uri = new URI(client.getScheme(), null, client.getHost(), client.getPort(), path, null, null);
		    HttpClient httpClient = getHttpClient();
		    OptionsMethod method = new OptionsMethod(uri.toString());
		    registerMethod(method);
		    int status = httpClient.executeMethod(method);
		    try {
		    // As in canRead, a failing status comes out as IllegalArgumentException, caught below.
		    if(!checkStatus(status)) return false;
		    boolean canWrite = method.isAllowed("DELETE");
		    logReply(method.getResponseBodyAsStream());
		    return canWrite;
		    } finally {
		        method.releaseConnection();
		    }
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		} catch (HttpException e) {
			e.printStackTrace();
			return false;
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Make a directory at this location.
	 * Uses <code>com.t4l.io.location.webdav.methods.MkcolMethod</code>
	 * 
	 * @throws IOException if directory could not be created.
	 */
	public void mkdir() throws IOException {
		int status = -1;
		try {
			URI uri = new URI(client.getScheme(), null, client.getHost(), client.getPort(), path, null, null);
		    HttpClient httpClient = getHttpClient();
		    MkcolMethod method = new MkcolMethod(uri.toString());
		    registerMethod(method);
		    status = httpClient.executeMethod(method);
		    logReply(method.getResponseBodyAsStream());
		    method.releaseConnection();
		    // A failing status throws inside checkStatus, so the IOException below is reached only
		    // when the URI could not be built, and then it reports status -1.
		    if(checkStatus(status)) return;
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		throw new IOException("Server Error: "+status+" Could not create directory: \""+path+"\"");
	}

	/**
	 * Returns the WebDavLocation represented by the passed in 
	 * relative path. This operation is for files or directories.
	 * The named location does not have to exist to return the 
	 * location.
	 * 
	 * @see com.t4l.io.location.webdav.WebDavLocation
	 * @return IOLocation representing the path relative to this WebDavLocation.
	 */
	public IOLocation getChild(String name) {
		String newPath = path;
		// Adds exactly one separator: "/a" or "/a/" with name "b" both give "/a/b".
		if(!newPath.endsWith("/")) newPath += "/";
		newPath += name;
		return new WebDavLocation(client, newPath);		
	}

	/**
	 * Gets an input stream for reading from this resource.
	 * This operation is for files only.
	 * 
	 * @return 	Returns a <code>WrappedInputStream</code> for
	 * 			reading from this resource. 
	 * 
	 * @throws	IOException if the request fails.
	 */
	public InputStream createInputStream() throws IOException {
		int status = -1;
		try {
			String trimmedPath = path;
			// A trailing slash is dropped, so "/a/b/" is requested as "/a/b".
			if(trimmedPath.endsWith("/")) trimmedPath = trimmedPath.substring(0, trimmedPath.length()-1);
			
			URI uri = new URI(client.getScheme(), null, client.getHost(), client.getPort(), trimmedPath, null, null);
		    HttpClient httpClient = getHttpClient();
		    GetMethod method = new GetMethod(uri.toString());
		    registerMethod(method);
		    status = httpClient.executeMethod(method);
		    // On success the connection is not released here; the returned stream keeps the method
		    // and its response body.
		    if(checkStatus(status)) return new WrappedInputStream(method, method.getResponseBodyAsStream());
		    logReply(method.getResponseBodyAsStream());
		    method.releaseConnection();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// status is still -1 only when the URI failed, and checkStatus(-1) then throws; a failing
		// HTTP status has already thrown at the check above.
		if(!checkStatus(status)) 
			throw new IllegalArgumentException("Server Error: "+status+" Could not delete: \""+path+"\"");
		return null;
	}
	
	/**
	 * Gets an output stream for writing from this resource.
	 * This operation is for files only.
	 * 
	 * @return 	Returns an <code>WrappedOutputStream</code> for
	 * 			writing to this file resource. 
	 * 			<code>WrappedOutputStream</code>
	 * 
	 * @throws	IOException if the stream could not be created.
	 */
	public OutputStream createOutputStream() throws IOException {
		int status = -1;
		try {
			String trimmedPath = path;
			if(trimmedPath.endsWith("/")) trimmedPath = trimmedPath.substring(0, trimmedPath.length()-1);
			URI uri = new URI(client.getScheme(), null, client.getHost(), client.getPort(), trimmedPath, null, null);
		    HttpClient httpClient = getHttpClient();
		    WebDAVPutMethod method = new WebDAVPutMethod(uri.toString(), true);
		    registerMethod(method);
		    // The PUT is not executed here; the returned stream carries the client and method, and
		    // the status arrives later through finishedStatus.
		    return new WebDavWrappedOutputStream(this, httpClient, method);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// status is never assigned in this method, so this point is reached only after a URI
		// failure, and checkStatus(-1) always throws.
		if(!checkStatus(status)) 
			throw new IllegalArgumentException("Server Error: "+status+" Could not delete: \""+path+"\"");
		return null;
	}
	
	/**
	 * Delete this resource represented by this 
	 * WebDavLocation.
	 * 
	 * @see org.apache.commons.httpclient.methods.DeleteMethod
	 * @throws IOException if this resource could not be deleted.
	 */
	public void delete() throws IOException {
		int status = -1;
		try {
			String trimmedPath = path;
			if(trimmedPath.endsWith("/")) trimmedPath = trimmedPath.substring(0, trimmedPath.length()-1);
			URI uri = new URI(client.getScheme(), null, client.getHost(), client.getPort(), trimmedPath, null, null);
		    HttpClient httpClient = getHttpClient();
		    DeleteMethod method = new DeleteMethod(uri.toString());
		    registerMethod(method);
		    status = httpClient.executeMethod(method);
		    logReply(method.getResponseBodyAsStream());
		    method.releaseConnection();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// Any status outside 2xx and 301, including -1 after a URI failure, throws here.
		if(!checkStatus(status)) 
			throw new IllegalArgumentException("Server Error: "+status+" Could not delete: \""+path+"\"");
	}
	
	/**
	 * Indicates whether this WebDavLocation exists.
	 * 
	 * @see com.t4l.io.location.webdav.methods.PropfindMethod
	 * @return true if the resource exists.
	 */
	public boolean exists() {
		String trimmedPath = path;
		if(trimmedPath.endsWith("/")) trimmedPath = trimmedPath.substring(0, trimmedPath.length()-1);
		
		boolean exists = false;
		try {
			URI uri = new URI(client.getScheme(), null, client.getHost(), client.getPort(), trimmedPath, null, null);
		    HttpClient httpClient = getHttpClient();
		    PropfindMethod method = new PropfindMethod(uri.toString(), null);
		    registerMethod(method);
		    int status = httpClient.executeMethod(method);
		    logReply(method.getResponseBodyAsStream());
		    method.releaseConnection();
		    // Because the catch below swallows everything, a non-success status thrown by
		    // checkStatus ends up as false.
		    exists = checkStatus(status);
		} catch (Exception e) {
		}
		return exists;
	}

	/**
	 * Gets the last modification date of this WebDavLocation.
	 * 
	 * @see com.t4l.io.location.webdav.methods.PropfindMethod
	 * @return The last date and time of modification
	 * 		  (since January 1, 1970, midnight GMT), or -1 if unknown.
	 */
	public long getModificationDate() {
		try {
			String trimmedPath = path;
			if(trimmedPath.endsWith("/")) trimmedPath = trimmedPath.substring(0, trimmedPath.length()-1);
			
			URI uri = new URI(client.getScheme(), null, client.getHost(), client.getPort(), trimmedPath, null, null);
		    HttpClient httpClient = getHttpClient();
		    PropfindMethod method = new PropfindMethod(uri.toString(), null);
		    registerMethod(method);
		    int status = httpClient.executeMethod(method);
		    logReply(method.getResponseBodyAsStream());
		    method.releaseConnection();
		    if(checkStatus(status)) {
			    // lastReply was filled by logReply above. It is an instance field, so another
			    // request on the same location replaces it.
			    String response = getLastReply();
			    // An empty or missing body means nothing can be parsed, so -1 is returned.
			    if(response == null || response.length() <= 0) return -1;
		        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setValidating(false);
                // The XML comes from the server, so external entities are neither loaded nor
                // expanded.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setExpandEntityReferences(false);
		        InputStream is = new ByteArrayInputStream(response.getBytes("utf-8"));
		        Document doc = factory.newDocumentBuilder().parse(is);
                is.close();
                // The factory is not namespace-aware, so this matches the literal prefixed name; a
                // server that uses another prefix for the same element gives no match and -1.
                NodeList nodelist = doc.getElementsByTagName("lp1:getlastmodified");
                int l = nodelist.getLength();
                for (int i = 0; i < l; i++) {
                    Node n = nodelist.item(i);
                    String lmd= DomUtils.getNodeValue(n);
                    // The expected format is the HTTP date form, such as a weekday, day, month,
                    // year, time and zone; SimpleDateFormat is not thread-safe, so one instance is
                    // made per use.
                    SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
                    try {
						// The first entry that parses wins; entries that fail to parse are
						// skipped.
						return formatter.parse(lmd).getTime();
					} catch (ParseException e1) {
						e1.printStackTrace();
					}
                }
                return -1;
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Gets the simple name of this WebDavLocation's resource.
	 * 
	 * @return the final token of this Location's address.
	 */
	public String getName() {
		return cleanName(path);
	}

	/**
	 * Gets the full name of this WebDavLocation's parent resource.
	 * 
	 * @return the parent name of this Location's location.
	 */
	public IOLocation getParent() {
		// The root has no parent.
		if(path.equals("/")) return null;
		// For "/a/b/" this gives "/a/", and the trailing slash keeps the result a directory.
		String parent = cleanPath(path);
		if(!parent.endsWith("/")) parent += "/";
		return new WebDavLocation(client, parent);
	}

	/**
	 * Indicates whether this WebDavLocation is a shortcut or alias
	 * for another resource. WebDav locations do not currently support
	 * SymLinks or Aliases. Will always return false.
	 * 
	 * @return 	false
	 */
	public boolean isAlias() {
		return false;
	}

	/**
	 * Indicates whether this WebDavLocation's resource is a directory.
	 * 
	 * @return 	true if this WebDavLocation's resource is a directory.
	 */
	public boolean isDirectory() {
		// if the entry ends with a '/', we know it is a folder
		if(path.endsWith("/")) return true;
		
		// otherwise, lets see if there is a matching '/' folder
		WebDavLocation wdl = new WebDavLocation(client, path+"/");
		// A file can be stored without a trailing slash, so the slash form is probed with a
		// PROPFIND.
		if(wdl.exists()) return true;
		
		// lastly, let's see if our path exists in our parent...
		try {
			// For "/a/b" this gives p = "/a/" and d = "b".
			String p = path.substring(0, path.lastIndexOf("/")+1);
			String d = path.substring(path.lastIndexOf("/")+1, path.length());
			String d2 = d + "/";
			WebDavLocation w0 = new WebDavLocation(client, p);
			ObservableList<IOLocation> files = new ObservableList<IOLocation> ();
			w0.listChildren(files, null);
			Iterator<IOLocation> iter = files.iterator();
			while(iter.hasNext()) {
				// The cast holds because listChildren2 adds only WebDavLocation instances.
				WebDavLocation l = (WebDavLocation) iter.next();
				if(l.getName().equals(d) || l.getName().equals(d2))
					return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Indicates whether this WebDavLocation's resource is hidden.
	 * Currently, WebDavLocations are hidden, if they start start with a '.'.
	 * 
	 * @return 	true if this WebDavLocation starts with a '.'.
	 */
	public boolean isHidden() {
		// The root "/" is returned as its own name, so it is never hidden.
		return getName().startsWith(".");
	}

	/**
	 * Indicates whether this WebDavLocation's resource is searchable.
	 * 
	 * @return 	false
	 */
	public boolean isSearchable() {
		return false;
	}

	/**
	 * Gets the length of the resource, represented by this
	 * WebDavLocation. The length is not read from the server
	 * response, so this method always ends up returning -1L.
	 * 
	 * @see com.t4l.io.location.webdav.methods.PropfindMethod
	 * 
	 * @return 	-1L
	 */
	public long length() {
		try {
			URI uri = new URI(client.getScheme(), null, client.getHost(), client.getPort(), path, null, null);
		    HttpClient httpClient = getHttpClient();
		    PropfindMethod method = new PropfindMethod(uri.toString(), null);
		    registerMethod(method);
		    int status = httpClient.executeMethod(method);
		    logReply(method.getResponseBodyAsStream());
		    method.releaseConnection();
		    if(checkStatus(status)) {
			    String response = getLastReply();
			    if(response == null || response.length() <= 0) return -1;
		        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setValidating(false);
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setExpandEntityReferences(false);
		        InputStream is = new ByteArrayInputStream(response.getBytes("utf-8"));
		        factory.newDocumentBuilder().parse(is);
                is.close();
                // The parse result is not used and this exception is caught just below, so every
                // path through this method ends at -1.
                throw new IOException(response);
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * List the resources represented by this WebDavLocation. Add
	 * each child resource as a WebDavLocation to the passed in
	 * ObservableList 'destination'.
	 * 
	 * @param 	destination 	ObservableList to which each child 
	 * 							WebDavLocation is to be added. 
	 */
	@Override
	protected void listChildren2(ObservableList<IOLocation> destination, Cancellable cancellable) {
		try {
			URI uri = new URI(client.getScheme(), null, client.getHost(), client.getPort(), path, null, null);
		    HttpClient httpClient = getHttpClient();
		    PropfindMethod method = new PropfindMethod(uri.toString(), null);
		    registerMethod(method);
		    int status = httpClient.executeMethod(method);
		    logReply(method.getResponseBodyAsStream());
		    method.releaseConnection();
		    if(checkStatus(status)) {
			    String response = getLastReply();
			    // An empty reply adds nothing to destination.
			    if(response == null || response.length() <= 0) return;
		        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setValidating(false);
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setExpandEntityReferences(false);
		        InputStream is = new ByteArrayInputStream(response.getBytes("utf-8"));
		        Document doc = factory.newDocumentBuilder().parse(is);
                is.close();
                // The prefix is matched literally, the same as for getlastmodified above.
                NodeList nodelist = doc.getElementsByTagName("D:href");
                int l = nodelist.getLength();
                for (int i = 0; i < l; i++) {
                    Node n = nodelist.item(i);
                    // Each href is decoded to a plain path, and the entry for this collection
                    // itself is skipped.
                    String path = new URI(DomUtils.getNodeValue(n)).getPath();
                    if(path.equals(this.path) || (path+"/").equals(this.path) || path.equals(this.path+"/")) continue;
                    destination.add( new WebDavLocation(client, path) );
                }
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set the name of this WebDavLocation. The new name
	 * is relative to this WebDavLocation's path. This operation
	 * is only valid for files.
	 * 
	 * @see com.t4l.io.location.webdav.methods.MoveMethod
	 * @param 	s 	the new desired name of this WebDavLocation.
	 * 
	 * @return	the renamed location, or null if this operation failed.
	 */
	public IOLocation setName(String s) throws IOException {
		try {
			String oldPath = path;
			// For "/a/old/" and s = "new" this gives "/a/" + "new", and the next line makes it
			// "/a/new/" so a collection stays a collection.
			String targetPath = cleanPath(path) + s;
			if(oldPath.endsWith("/") && !targetPath.endsWith("/")) targetPath += "/";
			
			URI sourceUri = new URI(client.getScheme(), null, client.getHost(), client.getPort(), oldPath, null, null);
			URI targetUri = new URI(client.getScheme(), null, client.getHost(), client.getPort(), targetPath, null, null);
		    HttpClient httpClient = getHttpClient();
		    MoveMethod method = new MoveMethod(sourceUri.toString(), targetUri.toString());
		    registerMethod(method);
		    int status = httpClient.executeMethod(method);
		    logReply(method.getResponseBodyAsStream());
		    method.releaseConnection();
		    // A failing status throws inside checkStatus, and the catch below turns it into null.
		    if(!checkStatus(status)) return null;
		    // getPath returns the decoded form, so a quoted %20 comes back as a space in the new
		    // location's path.
		    targetPath = targetUri.getPath();
		    return new WebDavLocation(client, targetPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns a new instance of an HttpClient for making
	 * WebDav requests.
	 * @see org.apache.commons.httpclient.HttpClient
	 * @return HttpClient based on this WebDavLocation
	 */
	private HttpClient getHttpClient() {
	    // A new client is built for every request, with this location's timeout and credentials
	    // for any scope.
	    HttpClient http = new HttpClient();
	    http.getParams().setSoTimeout(client.getTimeout());
	    http.getState().setCredentials(AuthScope.ANY, client.getCredentials());
	    return http;		
	}
	
	/**
	 * Prepares the passed in HttpMethod for use with
	 * the the WebDavLocationInfo server. Sets header information
	 * for handling and parsing expected responses and setting 
	 * authentication.
	 *  
	 * @see com.t4l.io.location.webdav.WebDavLocationInfo
	 * @param 	method HttpMethod to be prepared for WebDavLocationInfo
	 */
	private void registerMethod(HttpMethod method) {
		method.setRequestHeader("Content-Type", "text/xml");
		// The Basic header is set on every request, so the first request is sent with credentials
		// and does not wait for a 401 challenge.
		method.setRequestHeader("Authorization", "Basic " + client.getBasicAuthentication());
	    method.setRequestHeader("Host", client.getHost());
		method.setFollowRedirects(true);
	    method.setDoAuthentication(true);
	}
	
	/**
	 * Checks an HTTP status code returned by the WebDav server.
	 * 
	 * @param	status	HTTP status code of the response.
	 * @return	true for 2xx and 301 codes.
	 * @throws	IllegalArgumentException for any other status code.
	 */
	boolean checkStatus(int status) {
	    // Returns true or throws; it never returns false. A 301 counts as success, and its body is
	    // still logged.
	    if((status>=200 && status < 300) || status == 301) return true;
	    if(status == 401) throw new IllegalArgumentException("Server Error: \""+status+"\" Authorization Required.");
	    if(status == 405) throw new IllegalArgumentException("Server Error: \""+status+"\" Method Not Allowed.");
	    throw new IllegalArgumentException("Server Error: \""+status+"\" Could not connect.");
	}
	
	/**
	 * IOLocationListener added to this WebDavLocation. This
	 * allows clients to monitor the request-respond cycles
	 * between client and WebDav server. 
	 * 
	 * @see com.t4l.io.location.IOLocationListener
	 */
	IOLocationListener ioListener = null;
	
	/**
	 * Adds a remote listener of type IOLocationListener to this
	 * location. 
	 * 
	 * @see com.t4l.io.location.IOLocationListener
	 */
    public void addRemoteListener(IOLocationListener ioListener) {
    	this.ioListener  = ioListener;
    }

    /**
	 * Removes the remote listener of type IOLocationListener 
	 * from this location, if it is the listener currently set.
	 * 
	 * @see com.t4l.io.location.IOLocationListener
	 */
    public void removeRemoteListener(IOLocationListener ioListener) {
    	// Compares by identity, so a different listener object that is merely equal does not clear
    	// the current one.
    	if(ioListener == this.ioListener) this.ioListener = null;
    }

    /**
	 * Logs the command from the client to the remote WebDav server.
	 * This operation is proxied to the remote listener of type IOLocationListener 
	 * if one exists.
	 * 
	 * @see com.t4l.io.location.IOLocationListener
	 */
	public void logCommand(String cmd) {
		if(ioListener != null) ioListener.logCommand(cmd);
	}
	    
	/**
	 * Last response from remote WebDav server.
	 */
	String lastReply = "";

	/**
	 *  Logs the reply from the remote server for this location
	 *  action.
	 * @param reply InputStream response to the last command
	 * 			from the remote WebDav server.
	 */
	public void logReply(InputStream reply) {
		// The field is cleared first, so a null stream leaves an empty reply, and callers treat
		// that as no data.
		lastReply = "";
		if(reply == null) return;
		try {
			BufferedReader in = new BufferedReader(
		    		new InputStreamReader( reply, "UTF-8" ));
		    StringBuffer buffer = new StringBuffer();
		    String line = "";
		    // readLine drops line breaks, so the lines are joined with no separator. The reader
		    // decodes UTF-8, the same charset the parsers re-encode the text with.
		    while ((line = in.readLine()) != null){
		    	buffer.append(line);
		    }
		    lastReply = buffer.toString();
		    _logReply(lastReply);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *  Logs the reply from the remote server for this location
	 *  action.
	 * @param reply String response to the last command
	 * 			from the remote WebDav server.
	 */
	public void _logReply(String reply) {
		if(ioListener != null) ioListener.logReply(reply);
	}
	
	/**
	 * Gets the last reply from the remote WebDav
	 * server.
	 * 
	 * @return 	String containing the body if the last
	 *			response from the remote WebDav server.
	 */
	private String getLastReply() { return lastReply; }

	/**
	 * Returns the name (ie. the last sub-string, separated by '/')
	 * of the passed in path. 
	 * 
	 * @param path path to analyse.
	 * @return substring of passed in path representing name.
	 */
    private String cleanName(String path) {
    	// A path of "/" or shorter is returned unchanged. Otherwise "/a/b/" and "/a/b" both give
    	// "b".
    	if(path.length() <= 1) return path;
    	if(path.endsWith("/")) path = path.substring(0, path.length()-1);
    	if(path.indexOf("/") > -1) path = path.substring(path.lastIndexOf("/")+1);
    	return path;
    }	

    /**
	 * Returns the parent path (ie. everything except the last
	 * sub-string separated by '/') of the passed in path.
	 * 
	 * @param path path to analyse.
	 * @return substring of passed in path representing parent.
	 */
    private String cleanPath(String path) {
    	// A path of "/" or shorter is returned unchanged. Otherwise "/a/b/" and "/a/b" both give
    	// "/a/".
    	if(path.length() <= 1) return path;
    	if(path.endsWith("/")) path = path.substring(0, path.length()-1);
    	if(path.indexOf("/") > -1) path = path.substring(0, path.lastIndexOf("/")+1);
    	return path;
    }	

	/**
     * Strips a scheme and host from the passed in path, then
     * removes this location's path from its start.
     * 
     * @param 	p path to analyse.
     * @return 	the remaining part of the path.
     */
    private String cleanDirectoryPath(String p) {
        if(p.indexOf("://") != -1) {
        	p = p.substring(p.indexOf("://") + 3, p.length());
        	if(p.indexOf("/") != -1) p = p.substring(p.indexOf("/"), p.length());
        }
    	if(p.startsWith(path)) p = p.substring(path.length());
    	return p;
    }	

    /**
	 * Returns the URL representation of this location.
	 * WebDavLocation does not currently support URL 
	 * representation of this location.
	 * 
	 * @return null
	 */
	public URL getURL() {
		return null;
	}
	
	@Override
	public String getParentPath() {
    	// "/a/b" gives "/a", "/a/b/" gives "/a/b", and "/" gives the empty string.
    	int i = path.lastIndexOf('/');
    	if(i != -1) return path.substring(0, i);
		return null;
	}
    
	
	@Override
	public TreePath getTreePath(boolean stringsOnly) {
		return super.getTreePath(stringsOnly);
	}

}
