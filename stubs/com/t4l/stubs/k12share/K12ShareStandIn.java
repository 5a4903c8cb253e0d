/*
 * Local stand-in of the vendor's online account service (K12Share), which these machines cannot
 * reach. A small HTTP server on this machine's loopback address (HttpComponents' httpcore server,
 * which keeps the "Set-Cookie" header name as written; the client looks for that exact name, and
 * the JDK's com.sun.net.httpserver would send it as "Set-cookie") that answers the xml.php actions
 * the program's K12Share connection sends (login, whoami, listprojects, create, open, close,
 * savesession, savefile, loadfile, updateprojectinfo, deleteproject) with the XML its factories
 * read, keeping users, projects and their files in memory. The files of a project are also served
 * by GET under the project's public URL.
 *
 * The client reaches it as http://<subdomain>.<share.online.domain>/xml.php: set the roaming
 * preference share.online.domain to "localhost:<port>" and let "www.localhost" resolve to the
 * loopback address through the JDK's hosts file option -Djdk.net.hosts.file (see writeHostsFile).
 * Started by the test that needs it, or by hand: main(port, user, password[, preference file]).
 */
package com.t4l.stubs.k12share;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.t4l.prefs.PreferenceManager;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class K12ShareStandIn {

	/** The subdomain the client uses when no school domain is given. */
	public static final String DEFAULT_SUBDOMAIN = "www";

	private static final String ROOT = "ShareOnline";

	private final HttpServer server;
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, User> sessions = new HashMap<String, User>();
	private final Map<String, Project> projects = new LinkedHashMap<String, Project>();
	private int nextId = 1;

	static class User {
		String id, name, password, displayName, authKey;
	}

	static class Project {
		String id, title, extension, indexName = "", publicPath;
		User owner;
		boolean isDefault;
		long modified = System.currentTimeMillis() / 1000;
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		/** Files uploaded during an open save session; null when none is open. */
		Map<String, byte[]> staged;
	}

	/** Listens on the loopback address; port 0 takes a free port. */
	public K12ShareStandIn(int port) throws IOException {
		server = ServerBootstrap.bootstrap().setLocalAddress(InetAddress.getLoopbackAddress()).setListenerPort(port)
				.registerHandler("*", this::handle).create();
		server.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** The value for the roaming preference share.online.domain. */
	public String getDomain() {
		return "localhost:" + getPort();
	}

	public synchronized void addUser(String name, String password, String displayName) {
		User u = new User();
		u.id = Integer.toString(nextId++);
		u.name = name;
		u.password = password;
		u.displayName = displayName;
		u.authKey = UUID.randomUUID().toString().replace("-", "");
		users.put(name.toLowerCase(), u);
	}

	public void stop() {
		server.stop();
	}

	/**
	 * Writes a hosts file for -Djdk.net.hosts.file that maps subdomain.localhost and localhost to
	 * the loopback address this server listens on.
	 */
	public static File writeHostsFile(File file, String subdomain) throws IOException {
		String line = InetAddress.getLoopbackAddress().getHostAddress() + " " + subdomain + ".localhost localhost\n";
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(line.getBytes(StandardCharsets.US_ASCII));
		}
		return file;
	}

	private void handle(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
		URI uri = URI.create(request.getRequestLine().getUri());
		String method = request.getRequestLine().getMethod();
		try {
			if ("POST".equals(method) && uri.getPath().equals("/xml.php")) {
				byte[] body = EntityUtils.toByteArray(((HttpEntityEnclosingRequest) request).getEntity());
				Map<String, Object> vars = parseQuery(uri.getRawQuery());
				String type = header(request, "Content-Type");
				if (type != null && type.startsWith("multipart/form-data"))
					parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), vars);
				else
					vars.putAll(parseQuery(new String(body, StandardCharsets.US_ASCII)));
				Object answer;
				synchronized (this) {
					answer = answer(request, response, (String) vars.get("q"), vars);
				}
				if (answer instanceof byte[])
					reply(response, 200, null, (byte[]) answer);
				else
					reply(response, 200, "text/xml", xml((String) answer));
			} else if ("GET".equals(method)) {
				byte[] data;
				synchronized (this) {
					data = publicFile(uri.getPath());
				}
				if (data == null)
					reply(response, 404, "text/plain", "Not found".getBytes(StandardCharsets.US_ASCII));
				else
					reply(response, 200, URLConnection.guessContentTypeFromName(uri.getPath()), data);
			} else {
				reply(response, 405, "text/plain", new byte[0]);
			}
		} catch (Failure f) {
			reply(response, 200, "text/xml", xml("<Errors><Error>" + esc(f.getMessage()) + "</Error></Errors>"));
		}
	}

	/** An error the service reports in its XML answer. */
	static class Failure extends Exception {
		Failure(String message) {
			super(message);
		}
	}

	private Object answer(HttpRequest request, HttpResponse response, String action, Map<String, Object> vars) throws Failure {
		if ("login".equals(action)) {
			User u = users.get(str(vars, "username").toLowerCase());
			if (u == null)
				throw new Failure("You cannot log in because your username is incorrect.");
			if (!u.password.equals(str(vars, "password")))
				throw new Failure("You cannot log in because your password is incorrect.");
			String session = UUID.randomUUID().toString();
			sessions.put(session, u);
			response.addHeader("Set-Cookie", "K12SESSION=" + session + "; path=/");
			return userXML(request, u);
		}
		User user = sessions.get(cookie(request, "K12SESSION"));
		if (user == null)
			throw new Failure("Error: Unauthorized action.");
		if ("whoami".equals(action))
			return userXML(request, user);
		if ("logout".equals(action)) {
			sessions.values().remove(user);
			return "<Success/>";
		}
		if ("listprojects".equals(action)) {
			StringBuilder sb = new StringBuilder("<Files>");
			for (Project p : projects.values())
				if (p.owner == user)
					sb.append(projectXML(request, p));
			return sb.append("</Files>").toString();
		}
		if ("create".equals(action)) {
			Project p = new Project();
			p.id = Integer.toString(nextId++);
			p.owner = user;
			p.title = str(vars, "title");
			p.extension = str(vars, "extension");
			p.publicPath = "/u/" + user.id + "/" + p.id + "/";
			projects.put(p.id, p);
			setDefault(p, "1".equals(vars.get("setAsDefault")));
			return "<Files>" + projectXML(request, p) + "</Files>";
		}
		Project p = projects.get(str(vars, "fileId"));
		if (p == null || p.owner != user)
			throw new Failure("Error: Project not found.");
		if ("open".equals(action) || "close".equals(action))
			return "<Files>" + projectXML(request, p) + "</Files>";
		if ("savesession".equals(action)) {
			String step = str(vars, "action");
			if ("start".equals(step))
				p.staged = new LinkedHashMap<String, byte[]>();
			else if ("commit".equals(step) && p.staged != null) {
				p.files.putAll(p.staged);
				p.staged = null;
				p.modified = System.currentTimeMillis() / 1000;
			} else if ("cancel".equals(step))
				p.staged = null;
			return "<Success/>";
		}
		if ("savefile".equals(action) || "savefileimmediately".equals(action)) {
			Object[] file = (Object[]) vars.get("file");
			if (file == null)
				throw new Failure("Error: No file was sent.");
			String dir = str(vars, "parentDirPath");
			String key = filePath(dir, (String) file[0]);
			Map<String, byte[]> target = (p.staged != null && "savefile".equals(action)) ? p.staged : p.files;
			target.put(key, (byte[]) file[1]);
			if (target == p.files)
				p.modified = System.currentTimeMillis() / 1000;
			return "<Files><File><id>" + p.id + "</id><type>project</type><key>" + esc(key) + "</key><name>"
					+ esc((String) file[0]) + "</name><parentDirPath>" + esc(dir) + "</parentDirPath><size>"
					+ ((byte[]) file[1]).length + "</size></File></Files>";
		}
		if ("loadfile".equals(action)) {
			byte[] data = p.files.get(filePath(str(vars, "parentDirPath"), str(vars, "name")));
			if (data == null)
				throw new Failure("Error: File not found.");
			return data;
		}
		if ("updateprojectinfo".equals(action)) {
			if (vars.containsKey("title"))
				p.title = str(vars, "title");
			if (vars.containsKey("name"))
				p.indexName = str(vars, "name");
			if (vars.containsKey("extension"))
				p.extension = str(vars, "extension");
			if (vars.containsKey("setAsDefault"))
				setDefault(p, "1".equals(vars.get("setAsDefault")));
			return "<Success/>";
		}
		if ("deleteproject".equals(action)) {
			projects.remove(p.id);
			return "<Files><File><id>" + p.id + "</id><type>project</type><title>" + esc(p.title)
					+ "</title><desc></desc><dateDeleted>" + System.currentTimeMillis() / 1000 + "</dateDeleted></File></Files>";
		}
		throw new Failure("Error: Unknown action " + action + ".");
	}

	/** A user has at most one default project. */
	private void setDefault(Project p, boolean isDefault) {
		if (isDefault)
			for (Project other : projects.values())
				if (other.owner == p.owner)
					other.isDefault = false;
		p.isDefault = isDefault;
	}

	/** A committed file under /u/userId/projectId/path; the project's own address gives its index file. */
	private byte[] publicFile(String path) {
		for (Project p : projects.values())
			if (path.startsWith(p.publicPath) || path.equals(p.publicPath.substring(0, p.publicPath.length() - 1))) {
				String rest = path.length() > p.publicPath.length() ? path.substring(p.publicPath.length()) : "";
				// the client adds a "/" before the authKey query, also after a file's name
				if (rest.endsWith("/"))
					rest = rest.substring(0, rest.length() - 1);
				return p.files.get(rest.length() > 0 ? rest : p.indexName);
			}
		return null;
	}

	private static String filePath(String dir, String name) {
		while (dir.endsWith("/"))
			dir = dir.substring(0, dir.length() - 1);
		return dir.length() == 0 ? name : dir + "/" + name;
	}

	private String userXML(HttpRequest request, User u) {
		String host = host(request);
		String sub = host.indexOf('.') > 0 ? host.substring(0, host.indexOf('.')) : host;
		return "<Entity><id>" + u.id + "</id><type>user</type><firstName>" + esc(u.displayName)
				+ "</firstName><lastName></lastName><displayName>" + esc(u.displayName) + "</displayName><authKey>"
				+ u.authKey + "</authKey><publicUrl>http://" + esc(host) + "/u/" + u.id + "/</publicUrl>"
				+ "<Preferences><fontFamily>Arial</fontFamily><fontSize>12</fontSize><textAlign>left</textAlign></Preferences>"
				+ languageXML() + "<Organization><id>1</id><name>" + esc(sub) + "</name><domain>" + esc(sub)
				+ "</domain></Organization></Entity>";
	}

	private String projectXML(HttpRequest request, Project p) {
		String url = "http://" + host(request) + p.publicPath;
		long size = 0;
		for (byte[] b : p.files.values())
			size += b.length;
		return "<File><id>" + p.id + "</id><type>project</type><title>" + esc(p.title) + "</title><desc></desc>"
				+ "<previewUrl>" + esc(url) + "preview.png</previewUrl><dateLastModified>" + p.modified
				+ "</dateLastModified><publicUrl>" + esc(url.substring(0, url.length() - 1)) + "</publicUrl><size>" + size
				+ "</size><isDefault>" + p.isDefault + "</isDefault><extension>" + esc(p.extension) + "</extension>"
				+ languageXML() + "</File>";
	}

	private static String languageXML() {
		return "<Language><id>1</id><code>en</code><name>English</name></Language>";
	}

	private static String header(HttpRequest request, String name) {
		Header h = request.getFirstHeader(name);
		return h != null ? h.getValue() : null;
	}

	private static String host(HttpRequest request) {
		String host = header(request, "Host");
		return host != null ? host : "localhost";
	}

	private static String cookie(HttpRequest request, String name) {
		String header = header(request, "Cookie");
		if (header != null)
			for (String pair : header.split(";")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && pair.substring(0, eq).trim().equals(name))
					return pair.substring(eq + 1).trim();
			}
		return null;
	}

	private static String str(Map<String, Object> vars, String key) {
		Object v = vars.get(key);
		return v instanceof String ? (String) v : "";
	}

	private static Map<String, Object> parseQuery(String query) {
		Map<String, Object> vars = new HashMap<String, Object>();
		if (query != null)
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					vars.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return vars;
	}

	/** Reads form-data parts: text fields as strings, a file part as {filename, bytes}. */
	private static void parseMultipart(byte[] body, String boundary, Map<String, Object> vars) {
		if (boundary.startsWith("\""))
			boundary = boundary.substring(1, boundary.length() - 1);
		// ISO-8859-1 maps each byte to one char, so the file bytes come back unchanged
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + boundary)) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0)
				continue;
			String headers = part.substring(0, headerEnd);
			String content = part.substring(headerEnd + 4);
			if (content.endsWith("\r\n"))
				content = content.substring(0, content.length() - 2);
			String name = param(headers, "name");
			String filename = param(headers, "filename");
			if (name == null)
				continue;
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (filename != null)
				vars.put(name, new Object[] { filename, bytes });
			else
				vars.put(name, new String(bytes, StandardCharsets.UTF_8));
		}
	}

	private static String param(String headers, String key) {
		int i = headers.indexOf("; " + key + "=\"");
		if (i < 0)
			return null;
		int start = i + key.length() + 4;
		return headers.substring(start, headers.indexOf('"', start));
	}

	private static byte[] xml(String content) {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + ROOT + ">" + content + "</" + ROOT + ">")
				.getBytes(StandardCharsets.UTF_8);
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void reply(HttpResponse response, int status, String type, byte[] data) {
		response.setStatusCode(status);
		response.setEntity(new ByteArrayEntity(data, type != null ? ContentType.create(type) : ContentType.APPLICATION_OCTET_STREAM));
	}

	/** Starts the service by hand: K12ShareStandIn [port [user password]]. */
	public static void main(String[] args) throws IOException {
		File hosts = writeHostsFile(File.createTempFile("k12share-hosts", ".txt"), DEFAULT_SUBDOMAIN);
		K12ShareStandIn standIn = new K12ShareStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		String user = args.length > 2 ? args[1] : "student";
		standIn.addUser(user, args.length > 2 ? args[2] : "student", user);
		System.out.println("K12Share stand-in listening on port " + standIn.getPort() + ", user " + user);
		System.out.println("Point the program at it: roaming preference share.online.domain=" + standIn.getDomain());
		if (args.length > 3) {
			// The program's roaming preference file, e.g. "Pixie 4 Prefs.pref", gets the setting.
			PreferenceManager prefs = new PreferenceManager(args[3], true, false, false);
			prefs.setString("share.online.domain", standIn.getDomain());
			prefs.save();
			System.out.println("(set in " + args[3] + ")");
		}
		System.out.println("and start its JVM with -Djdk.net.hosts.file=" + hosts.getAbsolutePath());
	}
}
