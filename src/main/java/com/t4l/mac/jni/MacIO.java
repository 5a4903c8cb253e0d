package com.t4l.mac.jni;

import com.t4l.error.ErrorManager;

import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Mac-only input/output methods
 */
public class MacIO {
	/**
	 * Cleared when the native library fails to load, so every wrapper that checks it returns its
	 * fallback instead of calling an unbound native method.
	 */
	private static boolean _valid = true;

	static {
		try {
			System.loadLibrary("MacIO");
		} catch (Throwable t) {
			ErrorManager.println(t);
			_valid = false;
		}
	}

	public static synchronized native int getIcon(String fileType, byte[] image);

	/**
	 * Returns the concrete file this alias points to, if one exists. Returns null otherwise.
	 * 
	 * @return a resolved alias to the given file
	 */
	public static synchronized File resolveAlias(File f) {
		// Without the library, every path yields null, the same as for a file that is not an
		// alias.
		if (!_valid)
			return null;

		if (f != null) {
			String p = MacIO.resolveAlias(f.getAbsolutePath());

			if (p != null) {
				File g = new File(p);

				// new File never returns null, so only the exists check decides; an alias whose
				// target is gone resolves to null.
				if (g != null) {
					if (g.exists())
						return g;
					else
						return null;
				}
				else
					return null;
			}
			else
				return null;
		}
		else
			return null;
	}

	private static synchronized native String resolveAlias(String f);

	public synchronized static boolean isAlias(File f) {
		// Reports false rather than throwing when the library is missing, so callers cannot tell
		// "not an alias" from "cannot check".
		if (!_valid)
			return false;

		if (f != null) {
			return isAlias(f.getAbsolutePath());
		}
		else
			return false;
	}

	private synchronized static native boolean isAlias(String p);

	public static void main(String[] args) {
		JFrame f = new JFrame();

		f.addWindowListener(new WindowListener() {

			public void windowActivated(WindowEvent e) {
			}

			public void windowClosed(WindowEvent e) {
				System.exit(0);
			}

			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}

			// Losing focus also quits, so clicking another window ends this test program.
			public void windowDeactivated(WindowEvent e) {
				System.exit(0);
			}

			public void windowDeiconified(WindowEvent e) {
			}

			public void windowIconified(WindowEvent e) {
			}

			public void windowOpened(WindowEvent e) {
			}

		});

		JPanel p = new JPanel();
		p.setPreferredSize(new Dimension(400, 400));
		f.getContentPane().add(p);
		f.pack();
		f.setVisible(true);
	}
	
	/**
	 * start speaking using OS X's built-in voice
	 * @param stringToSpeak the words to be said
	 * 
	 */
	public static synchronized native void startSpeakingString(String stringToSpeak);
	
	/**
	 * @return The default voice on the system
	 */
	public static synchronized native String getDefaultVoice();

	/**
	 * stop the speaking 
	 * 
	 */
	public static synchronized native void stopSpeaking();

	/**
	 * get the free disk space on the system.
	 * @param systemName
	 * @return the free disk space
	 */
	public static native long getDiskFreeSpace(String systemName);	

}
