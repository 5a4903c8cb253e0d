/*
 * Local stand-in of the vendor's bug report server: the programs post their session logs to
 * log_report.php (SessionManager), and the log analyzer (LogApp) downloads them one by one from
 * index.php?id=N (LogReport). It is not the vendor's service: it keeps the logs in memory, on
 * 127.0.0.1 only. Each upload is stored under the next id, counting from 240140 (where the
 * analyzer starts); index.php answers an id with an HTML table of "Key:" / value rows and then the
 * log's lines, each ending in <br>, and an id past the last one with no key rows, which ends the
 * analyzer's download.
 *
 * Start: new BugReportStandIn().start(port) (0 = a free port), then point the programs at
 * getURL() through the "BugReport.serverURL" setting; or by hand:
 * java -cp ... com.t4l.stubs.bugreport.BugReportStandIn [PORT [PREFERENCE_FILE ...]]
 * which writes the setting into each named roaming preference file (e.g. "Log Analyzer").
 */
package com.t4l.stubs.bugreport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.t4l.prefs.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

public class BugReportStandIn {
	public static final long FIRST_ID = 240140L;

	/** One stored log: its header rows and its text. */
	static class Log {
		final Map<String, String> header = new LinkedHashMap<String, String>();
		String text = "";
	}

	private final List<Log> logs = new ArrayList<Log>();
	private HttpServer server;

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/log_report.php", e -> {
			if ("POST".equals(e.getRequestMethod())) {
				long id = store(e);
				answer(e, "Thank you: log " + id + " received.");
			} else {
				answer(e, "");
			}
		});
		server.createContext("/index.php", e -> answer(e, page(e.getRequestURI().getQuery())));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The address the "BugReport.serverURL" setting takes, ending in a slash. */
	public String getURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public synchronized int getLogCount() {
		return logs.size();
	}

	// ---- log_report.php: the multipart form SessionManager sends ----

	private long store(HttpExchange e) throws IOException {
		String type = e.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
		byte[] body = e.getRequestBody().readAllBytes();
		Log log = new Log();
		log.header.put("Date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		log.header.put("IP", e.getRemoteAddress().getAddress().getHostAddress());
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(boundary)) {
			int split = part.indexOf("\r\n\r\n");
			int nameAt = part.indexOf("name=\"");
			if (split < 0 || nameAt < 0 || nameAt > split) continue;
			String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
			String value = part.substring(split + 4, part.lastIndexOf("\r\n"));
			byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
			if (name.equals("session_log")) {
				log.text = unzip(bytes);
			} else {
				log.header.put(keyOf(name), new String(bytes, StandardCharsets.UTF_8));
			}
		}
		synchronized (this) {
			logs.add(log);
			return FIRST_ID + logs.size() - 1;
		}
	}

	/** The form's field names as the analyzer's header keys. */
	private static String keyOf(String field) {
		switch (field) {
		case "err_type":
			return "Type";
		case "jre":
			return "JRE";
		default:
			return Character.toUpperCase(field.charAt(0)) + field.substring(1);
		}
	}

	/** The session log travels zipped: the text of the zip's first entry. */
	private static String unzip(byte[] zip) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			if (in.getNextEntry() == null) return "";
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	// ---- index.php?id=N: the page LogReport reads ----

	private synchronized String page(String query) {
		StringBuilder html = new StringBuilder("<html><body>\n<table>\n");
		long id = -1;
		try {
			id = Long.parseLong(query.substring(query.indexOf("id=") + 3).split("&")[0]);
		} catch (RuntimeException e) {
			// no id: answered as an id past the last one
		}
		Log log = id >= FIRST_ID && id - FIRST_ID < logs.size() ? logs.get((int) (id - FIRST_ID)) : null;
		if (log != null) {
			for (Map.Entry<String, String> row : log.header.entrySet()) {
				if (row.getValue().trim().length() == 0) continue;
				html.append("<tr><td><b>").append(row.getKey()).append(":</b></td><td>")
						.append(row.getValue().replace('\n', ' ').replace("<", " ")).append("</td></tr>\n");
			}
		}
		html.append("</table>\n");
		if (log != null) {
			for (String line : log.text.split("\r?\n")) {
				html.append(line).append("<br>\n");
			}
		}
		return html.append("</body></html>\n").toString();
	}

	private static void answer(HttpExchange e, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		e.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		e.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = e.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception {
		BugReportStandIn standIn = new BugReportStandIn();
		standIn.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Bug report stand-in listening: BugReport.serverURL=" + standIn.getURL());
		for (int i = 1; i < args.length; i++) {
			// A program's roaming preference file, e.g. "Log Analyzer" or "Pixie 4 Prefs.pref".
			PreferenceManager prefs = new PreferenceManager(args[i], true, false, false);
			prefs.setString("BugReport.serverURL", standIn.getURL());
			prefs.save();
			System.out.println("(set in " + args[i] + ")");
		}
	}
}
