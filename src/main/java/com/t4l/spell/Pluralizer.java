/*
 * Reads a word list line by line, writes each word to an output file, and builds plural and
 * derived forms from suffix rules. A built form is kept only when a remote spellcheck service
 * sends back no text for it. The constructor runs the whole job: it opens both files, passes each
 * non-empty line to process, moves the progress bar by bytes read, and closes the streams. process
 * builds the forms and hands each one to output, which asks the server. Both share map, so a word
 * reaches the file at most once. main picks the files through dialogs and starts the run.
 */
package com.t4l.spell;

import com.t4l.awt.MiscAWT;
import com.t4l.io.MeasuredInputStream;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.prefs.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JProgressBar;

public class Pluralizer {
	
	PrintStream out;
	MeasuredInputStream in;
	
	public Pluralizer(File src, File dst, JProgressBar pb) throws IOException {
		try {
			dst.createNewFile();
			// Autoflush is on and the encoding is ISO-8859-1, the same as the reader below and the
			// reader in output, so characters pass through unchanged.
			out = new PrintStream(new FileOutputStream(dst), true, "ISO-8859-1");
			in = new MeasuredInputStream(new FileInputStream(src));
			BufferedReader br = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
			String line = br.readLine();
			while (line != null) {
				if (line.length() > 0) {
					process(line, true);
				}
				line = br.readLine();
				// Progress is the share of source bytes read so far. For example, 500 of 2000
				// bytes with a bar maximum of 100 sets the bar to 25.
				float progress = (float) in.getBytesRead() / src.length();
				pb.setValue((int) (pb.getMaximum() * progress));
	
			}
		} finally {
			try{
				// Each close is in its own try and ignores any exception, so an exception from
				// reading still propagates even when a stream was never opened.
				out.close();
			} catch (Exception ex) {}
			try {
				in.close();
			} catch (Exception ex) {}
		}
	}
	
	Vector processing = new Vector();
	/**
	 * Lower-cased words whose forms have already been built; if a word is repeated in the input,
	 * process returns at once.
	 */
	LinkedList processed = new LinkedList();
	char[] badChars = new char[] {'\u00c3', '\u00e1', '\u00a9', '\u00ad', '\u00b1', '\u00a1', '\u00b3', '\u00ba', '\u00bc', '\u00f3', '\u00e9', '\u00e1', '\u00ed', '\u00f1', '\u00fa', '\u00fc'};
	
	/**
	 * With includeThisWordNow true, the word itself is written without asking the server, and only
	 * its built forms go through output. With false, the word is checked like any other form.
	 */
	public void process(String word, boolean includeThisWordNow) throws IOException {
		word = word.toLowerCase();
		// Lower-casing first means "Box" and "box" count as one entry in processing, processed and
		// map.
		if (processing.contains(word) || processing.size() > 8) return;
		
		if (processed.contains(word)) return;
		processing.add(word);
		try {
			// An empty word still reaches the finally block, so it is recorded in processed before
			// returning.
			if (word.length() == 0) return;
			
			if (includeThisWordNow) {
				if (!map.containsKey(word)) {
					map.put(word, word);
					check(word);
					out.println(word);
				}
			} else {
				output(word);
			}
			output(word + "s");
			// Rules are independent and can overlap. For "box", "boxes" comes from this rule and
			// "boces" from the x rule, while "boxs" comes from the plain rule; repeats are dropped
			// by output's map check.
			if (word.endsWith("ch") || word.endsWith("x") || word.endsWith("s") || word.endsWith("ss") || word.endsWith("sh")) {
				output(word + "es");
			}
			if (word.endsWith("y")) {
				output(word.substring(0, word.length() - 1) + "ies");
			}
				
			if (word.endsWith("o")) {
				output(word + "es");
			}
				
			if (word.endsWith("f")) {
				output(word.substring(0, word.length() - 1) + "ves");
			}
				
			if (word.endsWith("fe")) {
				output(word.substring(0, word.length() - 2) + "ves");
			}
				
			if (word.endsWith("us") && word.length() > 2) {
				output(word.substring(0, word.length() - 2) + "i");
			}
				
			if (word.endsWith("is") && word.length() > 2) {
				output(word.substring(0, word.length() - 2) + "es");
			}
				
			if (word.endsWith("on") && word.length() > 2) {
				output(word.substring(0, word.length() - 2) + "a");
			}
				
			if (word.endsWith("ex") && word.length() > 2) {
				output(word.substring(0, word.length() - 2) + "ices");
			}
				
			if (word.endsWith("x") && word.length() > 1) {
				output(word.substring(0, word.length() - 1) + "ces");
			}
				
			if (word.endsWith("e") && word.length() > 1) {
				output(word.substring(0, word.length() - 1) + "ion");
			}
		} finally {
			// Runs on every exit, including the early return and exceptions from output, so a word
			// that failed part way is never tried again.
			processing.remove(word);
			processed.add(word);
		}
	}
	
	/**
	 * Prints at most one warning per word; the ok flag stops repeat messages. The word is still
	 * written.
	 */
	private void check(String word) {
		boolean ok = true;
		for (int i=0; i<badChars.length; i++) {
			if (word.indexOf(badChars[i]) != -1 && ok) {
				ok = false;
				System.out.println("\tbad string \"" + word + "\"");
			}
		}
	}
	
	/**
	 * Words already written to the output file; process and output both check and fill it before
	 * printing.
	 */
	Map map = new Hashtable();
	
	private void output(String word) throws IOException {
		// The "Spelling.serverURL" setting points the spelling service at another server.
		URL url = new URL((PreferenceManager.roaming == null ? "http://spelling.example/"
				: PreferenceManager.roaming.getString("Spelling.serverURL", "http://spelling.example/"))
				+ "spellcheck.php?language=en_uk&word=" + URLEncoder.encode(word));
		InputStream in = null;
		try {
			in = url.openStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
			String firstLine = br.readLine();
			while (firstLine != null && firstLine.trim().length() == 0) firstLine = br.readLine();
			// an empty response means the word is accepted
			if (firstLine == null) {
				// Reached only when the response has no non-blank line. Any non-blank line means
				// the word is not written.
				if (!map.containsKey(word)) {
					map.put(word, word);
					check(word);
					out.println(word);
					// Because && binds tighter than ||, this logs every hundredth new word below
					// 10000 and every thousandth at any size. For example, sizes 101 and 11001
					// log, while 10101 does not.
					if (map.size() < 10000 && map.size() % 100 == 1 || map.size() % 1000 == 1) {
						System.out.println(map.size() + " " + word);
					}
				}
				return;
			}
			int ctr = 1;
			while (firstLine != null) {
				if (firstLine.indexOf(' ') == -1 && firstLine.indexOf('-') == -1) {
				}
				firstLine = br.readLine();
				ctr++;
			}
		} finally {
			if (in != null) in.close();
		}
	}
	
	/**
	 * Copies the lines of file1 and then file2 into dest in order, skipping any line already
	 * copied, so the first copy of each line is kept.
	 */
	private static void merge(File file1, File file2, File dest) {
		BufferedReader br=null;
		PrintStream out=null;
		LinkedList seen = new LinkedList();
		try{
			dest.createNewFile();
			out = new PrintStream(new FileOutputStream(dest));
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file1)));
			for (String s=br.readLine(); s!=null; s=br.readLine()) {
				if (seen.contains(s)) continue;
				out.println(s);
				seen.add(s);
			}
			br.close();
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file2)));
			for (String s=br.readLine(); s!=null; s=br.readLine()) {
				if (seen.contains(s)) continue;
				out.println(s);
				seen.add(s);
			}
		} catch(IOException ex) {
			ex.printStackTrace();
		} finally {
			if (br!=null) try{br.close();}catch(IOException e){}
			if (out!=null) try{out.close();}catch(Exception e){}
		}
	}
	
	/**
	 * Copies f to the file returned by MiscIO.getUniqueFile(f), leaving out and printing every
	 * line that contains any of the three listed characters.
	 */
	private static void stripBadCharacters(File f) {
		InputStream in=null;
		OutputStream out=null;
		try{
			in = new FileInputStream(f);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			File f2 = MiscIO.getUniqueFile(f);
			f2.createNewFile();
			out = new FileOutputStream(f2);
			String s = br.readLine();
			PrintStream printer = new PrintStream(out);
			while (s!=null) {
				if (s.indexOf('\u00e1')==-1 && s.indexOf('\u00fc')==-1 && s.indexOf('\u00fa')==-1)
				printer.println(s);
				else {
					System.out.println("Omitting \"" + s + "\"");
				}
				s = br.readLine();
			}
		} catch(IOException ex) {
			ex.printStackTrace();
		} finally {
			if (in!=null) try{in.close();}catch(IOException e){}
			if (out!=null) try{out.close();}catch(IOException e){}
		}
	}
	
	public static void main(String[] args) {
		// Sets up the preferences that output reads for Spelling.serverURL.
		PreferenceManager.initialize("Pluralizer.prefs", null);
		final JFrame f = new JFrame();
		JProgressBar pb = new JProgressBar();
		f.getContentPane().add(pb);
		f.pack();
		f.show();
		// MiscFileDialog's dialogs are opened on the event dispatch thread.
		final File file = MiscAWT.invokeAndWait(new MiscAWT.Invocation<File>() {
			public File invoke() {
				return MiscFileDialog.openFileDialog(null, f, new SuffixFileFilter("txt"), "A list of words.");
			}
		});
		File dest = MiscAWT.invokeAndWait(new MiscAWT.Invocation<File>() {
			public File invoke() {
				return MiscFileDialog.saveFileDialog(null, f, file.getName(), "txt");
			}
		});
		try {
			new Pluralizer(file, dest, pb);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Exits once the constructor returns or fails, which also closes the frame.
		System.exit(0);
	}
	
}
