/*
 * Local stand-in of the vendor's spelling service that the Pluralizer tool asks about each form
 * (spellcheck.php?language=...&word=W). It is not the vendor's service: it answers from a word
 * list on 127.0.0.1 only, an empty answer for a word the list holds and the word itself for one it
 * does not. The list is a plain text file, one word a line, or a dictionary as the programs ship
 * it (a zip whose first entry is such a list, e.g. the media folder's Dictionaries/en_US.dic).
 *
 * Start: new SpellingStandIn(words).start(port) (0 = a free port), then point the client at
 * getURL() through the "Spelling.serverURL" setting; or by hand:
 * java -cp ... com.t4l.stubs.spelling.SpellingStandIn WORD_LIST [PORT [PREFERENCE_FILE]]
 * which writes the setting into the named roaming preference file (e.g. "Pluralizer.prefs").
 */
package com.t4l.stubs.spelling;

import com.sun.net.httpserver.HttpServer;
import com.t4l.prefs.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipInputStream;

public class SpellingStandIn {
	private final Set<String> words = new HashSet<String>();
	private HttpServer server;

	public SpellingStandIn(File wordList) throws IOException {
		try (InputStream in = open(wordList)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (line.trim().length() > 0) words.add(line.trim().toLowerCase());
			}
		}
	}

	/** A zip's first entry, or the file itself. */
	private static InputStream open(File file) throws IOException {
		ZipInputStream zip = new ZipInputStream(new FileInputStream(file));
		if (zip.getNextEntry() != null) return zip;
		zip.close();
		return new FileInputStream(file);
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/spellcheck.php", e -> {
			String word = "";
			for (String pair : String.valueOf(e.getRequestURI().getRawQuery()).split("&")) {
				if (pair.startsWith("word=")) word = URLDecoder.decode(pair.substring(5), "ISO-8859-1");
			}
			byte[] answer = (words.contains(word.toLowerCase()) ? "" : word + "\n").getBytes(StandardCharsets.ISO_8859_1);
			e.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
			try (OutputStream out = e.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The address the "Spelling.serverURL" setting takes, ending in a slash. */
	public String getURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public static void main(String[] args) throws Exception {
		SpellingStandIn standIn = new SpellingStandIn(new File(args[0]));
		standIn.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("Spelling stand-in listening: Spelling.serverURL=" + standIn.getURL());
		if (args.length > 2) {
			PreferenceManager prefs = new PreferenceManager(args[2], true, false, false);
			prefs.setString("Spelling.serverURL", standIn.getURL());
			prefs.save();
			System.out.println("(set in " + args[2] + ")");
		}
	}
}
