/*
 * Represents a remote file or category on a server reached by HTTP POSTs to xml.php, each carrying
 * a "q" action name. Each operation builds a fresh client and method, sends the request and stores
 * the reply body via logReply. It then reads that text back through getLastReply and parses it as
 * XML to detect server errors, so logReply must run before the reply is inspected. Listing turns
 * Categories entries into directory locations and Files entries into file locations, each with
 * this location as parent. An optional listener receives each logged reply.
 */
package com.t4l.io.location.cloud;

import com.t4l.Cancellable;
import com.t4l.error.ErrorManager;
import com.t4l.io.location.AbstractLocation;
import com.t4l.io.location.DomUtils;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationListener;
import com.t4l.io.location.WrappedInputStream;
import com.t4l.util.ObservableList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CloudLocation extends AbstractLocation {

	/**
	 * Supplies the timeout, scheme, host and port for every request, so it must be set before any
	 * network call.
	 */
	CloudLocationInfo info;
	private final CloudLocation parent;
	private final String type;
	private String name;
	private final String id;
	private String title;
	private final long lastModified;
	private final String desc;
	private final String previewUrl;
	private final long length;
	boolean isFile;

	public CloudLocation(String id, CloudLocation parent, String type, String title, long lastModified, long length, String desc, String previewUrl, boolean isFile) {
		this.id = id;
		this.parent = parent;
		this.type = type;
		this.title = title;
		this.name = title;
		this.lastModified = lastModified;
		this.length = length;
		this.desc = desc;
		this.previewUrl = previewUrl;
		this.isFile = isFile;
	}

	@Override
	public String getPath() {
		String path = name;
		for (CloudLocation loc = this; loc.parent != null; loc = loc.parent)
			path = loc.parent.name + "/" + path;
		return "t4l://" + path;
	}

	@Override
	protected boolean isDirectoryThumbnailSupported() {
		return false;
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public boolean canWrite() {
		return true;
	}

	/**
	 * Posts "createcategory" with this location's name and its parent's id, so the parent must be
	 * a CloudLocation. Any failure, including an error element in the reply, surfaces as an
	 * IOException that carries only the status and the name.
	 */
	@Override
	public void mkdir() throws IOException {
		int status = -1;
		PostMethod method = null;
		try {
			HttpClient httpClient = getHttpClient();
			method = makeMethod("createcategory");
			method.addParameter("name", name);
			method.addParameter("parentId", ((CloudLocation) getParent()).getId());
			status = httpClient.executeMethod(method);
			logReply(method.getResponseBodyAsStream());
			if (checkStatus(status)) {
				String response = getLastReply();
				if (response != null && response.length() > 0) {
					Document xml = DomUtils.parseXML(response);
					String err = DomUtils.getError(xml);
					if (err != null)
						throw new IOException("Server Error: " + err);
				}
			}
		} catch (Exception e) {
			throw new IOException("Server Error: " + status + " Could not create directory: \"" + name + "\"");
		} finally {
			if (method != null)
				method.releaseConnection();
		}
	}

	@Override
	public IOLocation getChild(String name) {
		HttpClient httpClient = getHttpClient();
		HttpMethod method = null;
		int status = -1;
		try {
			method = makeMethod("create");
			((PostMethod) method).addParameter("title", name);
			status = httpClient.executeMethod(method);
			logReply(method.getResponseBodyAsStream());
			String response = getLastReply();

			if (checkStatus(status) && response != null && response.length() > 0) {
				Document xml = DomUtils.parseXML(response);
				String err = DomUtils.getError(xml);
				if (err != null)
					throw new IOException("Unable to create file " + name + ": " + err);

				NodeList n = xml.getElementsByTagName("File");
				if (n.item(0).getNodeType() != Node.ELEMENT_NODE)
					throw new IOException("Unable to create file " + name + ": " + err);

				Element elem = (Element) n.item(0);
				String id = DomUtils.getElementValueByTagName(elem, "id");
				String title = DomUtils.getElementValueByTagName(elem, "title");
				String type = DomUtils.getElementValueByTagName(elem, "type");

				// The new child has no date, size, description or preview.
				return new CloudLocation(id, this, type, title, 0, 0, null, null, true);
			}
			return null;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (method != null)
				method.releaseConnection();
		}
		return null;
	}

	@Override
	public InputStream createInputStream() throws IOException {
		HttpClient httpClient = getHttpClient();
		HttpMethod method = null;
		int status = -1;

		try {
			method = makeMethod("loadfile");
			((PostMethod) method).addParameter("fileId", id);
			((PostMethod) method).addParameter("type", type);
			((PostMethod) method).addParameter("name", title);
			status = httpClient.executeMethod(method);
			if (checkStatus(status)) {
				// Clearing method stops the finally block from releasing the connection the
				// returned stream still reads from.
				InputStream stream = new WrappedInputStream(method, method.getResponseBodyAsStream());
				// the returned stream releases the connection when it is closed
				method = null;
				return stream;
			} else
				logReply(method.getResponseBodyAsStream());
			method.releaseConnection();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} finally {
			if (method != null)
				method.releaseConnection();
		}
		// After a URI error, status is still -1, so checkStatus throws here.
		if (!checkStatus(status)) {
			throw new IllegalArgumentException("Server Error: " + status + " FileID: \"" + id + "\"");
		}
		return null;
	}

	@Override
	public OutputStream createOutputStream() throws IOException {
		return null;
	}

	@Override
	public void delete() throws IOException {
		HttpClient httpClient = getHttpClient();
		HttpMethod method = null;
		int status = -1;
		try {
			method = makeMethod("deleteproject");
			((PostMethod) method).addParameter("fileId", id);
			((PostMethod) method).addParameter("type", type);
			status = httpClient.executeMethod(method);
			logReply(method.getResponseBodyAsStream());
			method.releaseConnection();
			String response = getLastReply();
			if (checkStatus(status) && response != null && response.length() > 0) {
				Document xml = DomUtils.parseXML(response);
				String err = DomUtils.getError(xml);
				if (err != null)
					throw new IOException("Unable to delete file " + name + ": " + err);
			}
		} catch (Exception e) {
			throw new IOException("Server Error: " + status + " Could not create directory: \"" + name + "\"");
		} finally {
			if (method != null)
				method.releaseConnection();
		}

	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public long getModificationDate() {
		return lastModified;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IOLocation getParent() {
		return parent;
	}

	@Override
	public boolean isAlias() {
		return false;
	}

	@Override
	public boolean isDirectory() {
		return !isFile;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public boolean isSearchable() {
		return false;
	}

	@Override
	public long length() {
		return length;
	}

	@Override
	protected void listChildren2(ObservableList<IOLocation> destination, Cancellable cancellable) {

		HttpClient httpClient = getHttpClient();
		HttpMethod method = null;
		int status = -1;

		try {
			method = makeMethod("listprojects");

			if (id != null)
				((PostMethod) method).addParameter("catId", id);
			status = httpClient.executeMethod(method);
			if (cancellable.isCancelled())
				return;
			logReply(method.getResponseBodyAsStream());
			method.releaseConnection();
			String response = getLastReply();
			if (checkStatus(status) && response != null && response.length() > 0) {
				Document xml = DomUtils.parseXML(response);
				String err = DomUtils.getError(xml);
				if (cancellable.isCancelled())
					return;

				if (err != null)
					throw new IOException("Unable to list files " + name + ": " + err);

				// Each element child of a Categories node becomes a directory with zero date and
				// size.
				NodeList catlist = xml.getElementsByTagName("Categories");
				int l = catlist.getLength();
				for (int i = 0; i < l; i++) {

					Node n = catlist.item(i);
					if (n.hasChildNodes()) {
						NodeList cats = n.getChildNodes();
						int cl = cats.getLength();
						for (int j = 0; j < cl; j++) {
							Node cat = cats.item(j);
							if (cat.getNodeType() == Node.ELEMENT_NODE) {
								Element elem = (Element) cat;
								String id = DomUtils.getElementValueByTagName(elem, "id");
								DomUtils.getElementValueByTagName(elem, "parentId");
								String type = DomUtils.getElementValueByTagName(elem, "type");
								String name = DomUtils.getElementValueByTagName(elem, "name");
								String desc = DomUtils.getElementValueByTagName(elem, "desc");
								destination.add(new CloudLocation(id, this, type, name, 0, 0, desc, null, false));
								if (cancellable.isCancelled())
									return;
							}

						}
					}
				}

				// Each element child of a Files node becomes a file; dateLastModified and size
				// must parse as longs, or the listing stops at that entry.
				NodeList filelist = xml.getElementsByTagName("Files");
				l = filelist.getLength();
				for (int i = 0; i < l; i++) {
					Node n = filelist.item(i);
					if (n.hasChildNodes()) {
						NodeList cats = n.getChildNodes();
						int cl = cats.getLength();
						for (int j = 0; j < cl; j++) {
							Node cat = cats.item(j);
							if (cat.getNodeType() == Node.ELEMENT_NODE) {
								Element elem = (Element) cat;
								String id = DomUtils.getElementValueByTagName(elem, "id");
								String title = DomUtils.getElementValueByTagName(elem, "title");
								String type = DomUtils.getElementValueByTagName(elem, "type");
								String desc = DomUtils.getElementValueByTagName(elem, "desc");
								String previewUrl = DomUtils.getElementValueByTagName(elem, "previewUrl");
								String dateLastModified = DomUtils.getElementValueByTagName(elem, "dateLastModified");
								String size = DomUtils.getElementValueByTagName(elem, "size");
								long d = Long.parseLong(dateLastModified);
								long s = Long.parseLong(size);
								// Files take the type given in their own type element.
								destination.add(new CloudLocation(id, this, type, title, d, s, desc, previewUrl, true));
								if (cancellable.isCancelled())
									return;
							}
						}
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (method != null)
				method.releaseConnection();
		}
	}

	@Override
	public IOLocation setName(String s) throws IOException {
		HttpClient httpClient = getHttpClient();
		HttpMethod method = null;
		int status = -1;
		try {
			method = makeMethod("updateprojectinfo");
			((PostMethod) method).addParameter("fileId", id);
			((PostMethod) method).addParameter("type", type);
			((PostMethod) method).addParameter("title", s);
			status = httpClient.executeMethod(method);
			logReply(method.getResponseBodyAsStream());
			method.releaseConnection();
			String response = getLastReply();
			if (checkStatus(status) && response != null && response.length() > 0) {
				Document xml = DomUtils.parseXML(response);
				String err = DomUtils.getError(xml);
				if (err != null)
					throw new IOException("Unable to rename file " + name + ": " + err);
			}
		} catch (Exception e) {
			throw new IOException("Server Error: " + status + " Could not rename: \"" + name + "\"");
		} finally {
			if (method != null)
				method.releaseConnection();
		}

		return new CloudLocation(id, parent, type, s, lastModified, length, desc, previewUrl, isFile);
	}

	@Override
	public URL getURL() {
		return null;
	}

	public String getId() {
		return id;
	}


	/**
	 * A new client is built for every request, with the socket timeout taken from info.
	 */
	private HttpClient getHttpClient() {
		HttpClient http = new HttpClient();
		http.getParams().setSoTimeout(info.getTimeout());
		return http;
	}

	private PostMethod makeMethod(String action) throws URISyntaxException {
		URI uri = new URI(info.getScheme(),
				null, // User info
				info.getHost(), info.getPort(), "/xml.php", null, null);

		PostMethod method = new PostMethod(uri.toString());
		method.addParameter("q", action);

		return method;
	}

	/**
	 * Returns true only for 2xx or 301 and throws IllegalArgumentException otherwise, so it never
	 * returns false: 204 passes, 401 and 405 get specific messages, and 302 reports "Could not
	 * connect."
	 */
	boolean checkStatus(int status) {
		if ((status >= 200 && status < 300) || // Success
				(status == 301)) // Moved
			return true;

		if (status == 401) // Authorization Required.
			throw new IllegalArgumentException("Server Error: \"" + status + "\" Authorization Required.");

		if (status == 405) // Method Not Allowed
			throw new IllegalArgumentException("Server Error: \"" + status + "\" Method Not Allowed.");

		throw new IllegalArgumentException("Server Error: \"" + status + "\" Could not connect.");
	}

	/**
	 * Only one listener is kept; adding another replaces it, and removal clears it only when given
	 * the same instance.
	 */
	IOLocationListener ioListener = null;

	public void addRemoteListener(IOLocationListener ioListener) {
		this.ioListener = ioListener;
	}

	public void removeRemoteListener(IOLocationListener ioListener) {
		if (ioListener == this.ioListener)
			this.ioListener = null;
	}

	public void logCommand(String cmd) {
		if (ioListener != null)
			ioListener.logCommand(cmd);
	}

	/**
	 * Holds the most recent reply text, shared between logReply and getLastReply.
	 */
	String lastReply = "";

	/**
	 * Resets the stored reply first, so a null stream or read failure leaves it empty. Lines are
	 * joined without separators, so a two-line reply "a" and "b" is stored as "ab". Read errors go
	 * to ErrorManager rather than the caller.
	 */
	public void logReply(InputStream reply) {
		lastReply = "";
		if (reply == null)
			return;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(reply));
			StringBuffer buffer = new StringBuffer();
			String line = "";
			while ((line = in.readLine()) != null)
				buffer.append(line);

			lastReply = buffer.toString();
			_logReply(lastReply);
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	public void _logReply(String reply) {
		if (ioListener != null)
			ioListener.logReply(reply);
	}

	private String getLastReply() {
		return lastReply;
	}

}
