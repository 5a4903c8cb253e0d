/*
 * Local stand-in of the vendor's content server (the "media server" that the library panel, the
 * Activities sidebar, stamps and cool shapes read their query.xml and function.xml answers from).
 * It is not the vendor's service: it serves a folder laid out like the program's media folder on
 * 127.0.0.1 only. Categories are the folder's subfolders, items are its files; thumbnails are
 * scaled from an image item or from the preview a saved document holds. An optional
 * "ids.properties" in the folder gives the fixed category numbers the client asks for
 * (e.g. 299=Backgrounds); every other category is named by its path. Names are not localized.
 *
 * Start: new MediaServerStub(folder).start(port) (0 = a free port), then point the client at
 * getURL() through the "MediaServer.serverURL" setting (the P4L image library reads the same folder
 * at getURL() + "p4l/", through the "P4LBrowser.serverURL" setting, for the second application's
 * browser and the main application's library entry); or by hand:
 * java -cp target/classes com.t4l.stubs.mediaserver.MediaServerStub FOLDER [PORT]
 */
package com.t4l.stubs.mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class MediaServerStub {
	private static final int THUMB_SIZE = 120;

	private final File root;
	/** category number -> path of the folder under root */
	private final Properties ids = new Properties();
	private HttpServer server;

	public MediaServerStub(File root) throws IOException {
		this.root = root.getCanonicalFile();
		File f = new File(root, "ids.properties");
		if (f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				ids.load(in);
			}
		}
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/query.xml", e -> answer(e, query(params(e))));
		server.createContext("/function.xml", e -> answer(e, function(params(e), e.getRequestURI().getRawQuery())));
		server.createContext("/media/", e -> sendFile(e, false));
		server.createContext("/thumb/", e -> sendFile(e, true));
		server.createContext("/p4l/query.xml", e -> answer(e, p4l(params(e))));
		server.createContext("/p4l/library_icon.png", e -> p4lIcon(e));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The address the "MediaServer.serverURL" setting takes, ending in a slash. */
	public String getURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	// ---- query.xml: a category with its subcategories and items, or a search ----

	private String query(Map<String, String> p) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<results>\n");
		String rootCat = p.get("root_cat");
		File base = rootCat == null || rootCat.isEmpty() || rootCat.equalsIgnoreCase("library") ? root : child(root, rootCat);
		if (base != null && p.get("query") != null) {
			search(base, p.get("query").toLowerCase(), xml);
		} else if (base != null && p.get("category") != null) {
			File dir = resolve(base, p.get("category"));
			if (dir != null && dir.isDirectory()) {
				xml.append("<category id=\"").append(value(id(dir))).append("\" name=\"").append(value(name(dir)))
						.append("\" category_name=\"").append(value(name(dir))).append("\" icon=\"")
						.append(value(icon(dir))).append("\">\n");
				for (File f : list(dir)) {
					if (f.isDirectory()) {
						xml.append("<subcategory>\n");
						tag(xml, "id", id(f));
						tag(xml, "name", name(f));
						tag(xml, "category_name", f.getName());
						tag(xml, "icon", icon(f));
						xml.append("</subcategory>\n");
					} else {
						item(f, null, xml);
					}
				}
				xml.append("</category>\n");
			}
		}
		return xml.append("</results>\n").toString();
	}

	private void search(File dir, String word, StringBuilder xml) {
		for (File f : list(dir)) {
			String n = name(f).toLowerCase();
			if (f.isDirectory()) {
				search(f, word, xml);
			} else if (n.contains(word)) {
				item(f, Integer.toString(distance(n, word)), xml);
			}
		}
	}

	private void item(File f, String levenshtein, StringBuilder xml) {
		xml.append("<image>\n");
		tag(xml, "src", url("media", f));
		tag(xml, "name", name(f));
		tag(xml, "size", Long.toString(f.length()));
		int[] size = imageSize(f);
		if (size != null || preview(f) != null)
			tag(xml, "thumbsrc", url("thumb", f));
		if (size != null) {
			tag(xml, "width", Integer.toString(size[0]));
			tag(xml, "height", Integer.toString(size[1]));
		}
		if (levenshtein != null)
			tag(xml, "levenshtein", levenshtein);
		xml.append("</image>\n");
	}

	// ---- function.xml: getname and categorylist ----

	private String function(Map<String, String> p, String rawQuery) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<results>\n");
		// the request is echoed: the client keys its cache of category lists on "locale=..."
		tag(xml, "request", "function.xml?" + rawQuery);
		if ("getname".equals(p.get("function")) && p.get("resource") != null) {
			File f = find(root, p.get("resource"));
			if (f != null)
				tag(xml, "name", name(f));
		} else if ("categorylist".equals(p.get("function")) && p.get("id") != null) {
			File dir = resolve(root, p.get("id"));
			if (dir != null && dir.isDirectory())
				categoryList(dir, xml);
		}
		return xml.append("</results>\n").toString();
	}

	/** One category per block; its id, category_name, name and icon come in that order, one a line. */
	private void categoryList(File dir, StringBuilder xml) {
		xml.append("<category>\n");
		xml.append("<id>").append(id(dir)).append("</id>\n");
		xml.append("<category_name>").append(name(dir)).append("</category_name>\n");
		xml.append("<name>").append(name(dir)).append("</name>\n");
		xml.append("<icon>").append(icon(dir)).append("</icon>\n");
		for (File f : list(dir)) {
			if (f.isDirectory())
				categoryList(f, xml);
		}
		xml.append("</category>\n");
	}

	private File find(File dir, String baseName) {
		for (File f : list(dir)) {
			File found = f.isDirectory() ? find(f, baseName) : name(f).equalsIgnoreCase(baseName) ? f : null;
			if (found != null)
				return found;
		}
		return null;
	}

	// ---- p4l/query.xml: the same folder in the line forms of the P4L image library ----

	/** The category tree for category=root; else the images of a category, subcategory or search. */
	private String p4l(Map<String, String> p) {
		StringBuilder lines = new StringBuilder();
		if ("root".equals(p.get("category"))) {
			lines.append("<categories>\n");
			for (File dir : list(root)) {
				if (dir.isDirectory())
					p4lCategory(dir, lines);
			}
			return lines.append("</categories>\n").toString();
		}
		lines.append("<images>\n");
		if (p.get("query") != null) {
			p4lImages(root, p.get("query").toLowerCase(), lines);
		} else if (p.get("category") != null) {
			File dir = child(root, p.get("category").replace("\\'", "'"));
			if (dir != null && p.get("subcategory") != null)
				dir = child(dir, p.get("subcategory").replace("\\'", "'"));
			else if (dir != null)
				p4lCategory(dir, lines); // the main application's library lists a category's subcategories from it
			if (dir != null)
				p4lImages(dir, null, lines);
		}
		return lines.append("</images>\n").toString();
	}

	/** A category's line and its subcategories' lines. */
	private void p4lCategory(File dir, StringBuilder lines) {
		lines.append("<category name=\"").append(dir.getName()).append("\">\n");
		for (File sub : list(dir)) {
			if (sub.isDirectory())
				lines.append("<subcategory name=\"").append(sub.getName()).append("\" />\n");
		}
		lines.append("</category>\n");
	}

	/** The images of a folder, or with a search word those of the whole tree whose names hold it; one field a line. */
	private void p4lImages(File dir, String word, StringBuilder lines) {
		for (File f : list(dir)) {
			if (f.isDirectory() && word != null)
				p4lImages(f, word, lines);
			int[] size = f.isFile() ? imageSize(f) : null;
			if (size == null || word != null && !name(f).toLowerCase().contains(word))
				continue;
			double scale = Math.min(1, (double) THUMB_SIZE / Math.max(size[0], size[1]));
			lines.append("<image>\n<name>").append(name(f)).append("</name>\n<caption>").append(name(f))
					.append("</caption>\n<src>").append(url("media", f)).append("</src>\n<thumbsrc>")
					.append(url("thumb", f)).append("</thumbsrc>\n<thumbwidth>")
					.append(Math.max(1, (int) Math.round(size[0] * scale))).append("</thumbwidth>\n<thumbheight>")
					.append(Math.max(1, (int) Math.round(size[1] * scale))).append("</thumbheight>\n<width>")
					.append(size[0]).append("</width>\n<height>").append(size[1]).append("</height>\n</image>\n");
		}
	}

	/** The icon of the main application's library entry: a blank placeholder, grey in a darker frame. */
	private void p4lIcon(HttpExchange e) throws IOException {
		BufferedImage icon = new BufferedImage(THUMB_SIZE / 2, THUMB_SIZE / 2, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = icon.createGraphics();
		g.setColor(Color.LIGHT_GRAY);
		g.fillRect(0, 0, icon.getWidth(), icon.getHeight());
		g.setColor(Color.GRAY);
		g.drawRect(0, 0, icon.getWidth() - 1, icon.getHeight() - 1);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(icon, "png", out);
		send(e, "image/png", out.toByteArray());
	}

	// ---- the files and their thumbnails ----

	private void sendFile(HttpExchange e, boolean thumbnail) throws IOException {
		String path = e.getRequestURI().getPath().substring(thumbnail ? "/thumb/".length() : "/media/".length());
		File f = new File(root, path).getCanonicalFile();
		if (!f.isFile() || !f.getPath().startsWith(root.getPath() + File.separator)) {
			e.sendResponseHeaders(404, -1);
			e.close();
			return;
		}
		byte[] data;
		String type;
		if (thumbnail) {
			BufferedImage bi = ImageIO.read(f);
			if (bi == null && preview(f) != null) {
				try (ZipFile zip = new ZipFile(f)) {
					bi = ImageIO.read(zip.getInputStream(zip.getEntry(preview(f))));
				}
			}
			if (bi == null) {
				e.sendResponseHeaders(404, -1);
				e.close();
				return;
			}
			double scale = Math.min(1, (double) THUMB_SIZE / Math.max(bi.getWidth(), bi.getHeight()));
			int w = Math.max(1, (int) Math.round(bi.getWidth() * scale));
			int h = Math.max(1, (int) Math.round(bi.getHeight() * scale));
			BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = thumb.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(bi, 0, 0, w, h, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(thumb, "png", out);
			data = out.toByteArray();
			type = "image/png";
		} else {
			data = Files.readAllBytes(f.toPath());
			type = URLConnection.guessContentTypeFromName(f.getName());
		}
		send(e, type == null ? "application/octet-stream" : type, data);
	}

	// ---- helpers ----

	private void answer(HttpExchange e, String xml) throws IOException {
		send(e, "text/xml; charset=ISO-8859-1", xml.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static void send(HttpExchange e, String type, byte[] data) throws IOException {
		e.getResponseHeaders().set("Content-Type", type);
		e.sendResponseHeaders(200, data.length);
		try (OutputStream out = e.getResponseBody()) {
			out.write(data);
		}
	}

	private static Map<String, String> params(HttpExchange e) {
		Map<String, String> p = new HashMap<String, String>();
		String q = e.getRequestURI().getRawQuery();
		if (q != null) {
			for (String pair : q.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					p.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	/**
	 * A category is a number from ids.properties or a path, read under the root_cat folder, else
	 * under the library root (the ids the client is handed always name the library root). The
	 * root_cat's own name, e.g. "library", names its folder.
	 */
	private File resolve(File base, String category) {
		String[] segs = category.replace("\\'", "'").split("/");
		File dir = ids.getProperty(segs[0]) != null ? new File(root, ids.getProperty(segs[0])) : child(base, segs[0]);
		if (dir == null && base != root)
			dir = child(root, segs[0]);
		if (dir == null && segs[0].equalsIgnoreCase(base == root ? "library" : base.getName()))
			dir = base;
		for (int i = 1; dir != null && i < segs.length; i++)
			dir = child(dir, segs[i]);
		return dir;
	}

	private File child(File dir, String name) {
		for (File f : list(dir)) {
			if (f.getName().equalsIgnoreCase(name))
				return f;
		}
		return null;
	}

	/** The served files of a folder, sorted by name: no hidden files, no ids.properties. */
	private File[] list(File dir) {
		File[] files = dir.listFiles(f -> !f.isHidden() && !f.getName().startsWith(".")
				&& !(f.getName().equals("ids.properties") && f.getParentFile().equals(root)));
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		return files;
	}

	private String path(File f) {
		return root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
	}

	private String id(File dir) {
		String path = path(dir);
		for (Iterator<Object> i = ids.keySet().iterator(); i.hasNext();) {
			String key = (String) i.next();
			if (ids.getProperty(key).equalsIgnoreCase(path))
				return key;
		}
		// spaces as '+', as the client writes category paths, so an id goes into a URL as it is
		return path.isEmpty() ? "library" : path.replace(' ', '+');
	}

	private String name(File f) {
		String n = f.equals(root) ? "library" : f.getName();
		int i = n.lastIndexOf('.');
		return f.isFile() && i > 0 ? n.substring(0, i) : n;
	}

	private String url(String kind, File f) {
		StringBuilder u = new StringBuilder(getURL()).append(kind);
		for (String seg : path(f).split("/"))
			u.append('/').append(URLEncoder.encode(seg, StandardCharsets.UTF_8).replace("+", "%20"));
		return u.toString();
	}

	/** The name of the preview picture a zipped document (e.g. a saved page) holds, or null. */
	private static String preview(File f) {
		try (ZipFile zip = new ZipFile(f)) {
			return zip.getEntry("preview.png") != null ? "preview.png" : null;
		} catch (IOException e) {
			return null;
		}
	}

	/** A folder's icon: the thumbnail of its first image or document with a preview, if any. */
	private String icon(File dir) {
		for (File f : list(dir)) {
			if (f.isFile() && (imageSize(f) != null || preview(f) != null))
				return url("thumb", f);
		}
		return "";
	}

	private static int[] imageSize(File f) {
		try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
			Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
			if (readers == null || !readers.hasNext())
				return null;
			ImageReader r = readers.next();
			try {
				r.setInput(in);
				return new int[] { r.getWidth(0), r.getHeight(0) };
			} finally {
				r.dispose();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** One key a line, as the client reads them. */
	private static void tag(StringBuilder xml, String key, String value) {
		xml.append('<').append(key).append('>').append(value(value)).append("</").append(key).append(">\n");
	}

	/**
	 * The client URL-decodes every value before it reads entities: '%' and '+' are escaped for
	 * the first, markup and non-ASCII characters as entities for the second.
	 */
	private static String value(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '%' || c == '+')
				b.append(c == '%' ? "%25" : "%2B");
			else if (c == '<' || c == '>' || c == '&' || c == '"' || c > 126)
				b.append("&#").append((int) c).append(';');
			else
				b.append(c);
		}
		return b.toString();
	}

	private static int distance(String a, String b) {
		int[] prev = new int[b.length() + 1];
		int[] cur = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++)
			prev[j] = j;
		for (int i = 1; i <= a.length(); i++) {
			cur[0] = i;
			for (int j = 1; j <= b.length(); j++)
				cur[j] = Math.min(Math.min(cur[j - 1], prev[j]) + 1, prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
			int[] t = prev;
			prev = cur;
			cur = t;
		}
		return prev[b.length()];
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: MediaServerStub MEDIA_FOLDER [PORT]");
			System.exit(1);
		}
		MediaServerStub stub = new MediaServerStub(new File(args[0]));
		stub.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("Media server stand-in for " + stub.root + " at " + stub.getURL());
		System.out.println("Setting: MediaServer.serverURL=" + stub.getURL());
		System.out.println("and for the P4L image library: P4LBrowser.serverURL=" + stub.getURL() + "p4l/");
	}
}
