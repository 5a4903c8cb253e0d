package com.t4l.update;

import javax.swing.JFrame;

/**
 * The window of the SoftwareUpdater: a DownloadPanel that fetches a file from a URL the user
 * types into the working directory.
 */
public class UpdaterFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	public UpdaterFrame() {
		super("Software Updater");
		getContentPane().add(new DownloadPanel());
		// Closing this window ends the whole JVM.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		pack();
		// After pack(), so the window is centred on the screen using its final size.
		setLocationRelativeTo(null);
	}
}
