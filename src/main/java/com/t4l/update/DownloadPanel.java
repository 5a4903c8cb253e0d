package com.t4l.update;

import com.t4l.i18n.LocalizedTextField;
import com.t4l.io.MeasuredInputStream;
import com.t4l.io.MiscIO;
import com.t4l.swing.MessageDialog;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A panel that downloads a file from a URL into the working directory,
 * showing the progress in a progress bar.
 * 
 */

class DownloadPanel extends JPanel {
	class DownloadRunnable implements Runnable {
		MeasuredInputStream in;
		File dest;

		public DownloadRunnable(String address, InputStream in, int size) {
			this.in = new MeasuredInputStream(in);
			// Figure out the name of the file
			String filename = address.substring(address.lastIndexOf('/') + 1);
			// An address that ends in '/' gives an empty name, so a fixed default name is used.
			if (filename.length() == 0)
				filename = "download";
			// Automatically rename files to avoid overwriting
			dest = MiscIO.getUniqueFile(new File(filename));
		}

		public void run() {
			FileOutputStream out = null;
			try {
				int read;
				byte[] b = new byte[4096];
				// The file name was already made unique in the constructor, so this creates it
				// empty before it is written.
				dest.createNewFile();
				out = new FileOutputStream(dest);
				boolean run = true;
				int total = 0;
				// Read from input stream until there's nothing left
				// to read, or until Cancel has let go of this download.
				while (run && download == this) {
					read = in.read(b);
					if (read == -1) {
						run = false;
					} else {
						// The running byte total drives the progress bar, whose maximum is the
						// content length from the connection.
						total += read;
						out.write(b, 0, read);
						// This runs on the download thread, not on the Swing event thread.
						progressBar.setValue(total);
					}
				}
			} catch (IOException exc) {
				exc.printStackTrace();
			} finally {
				// Close the streams
				if (out != null) {
					try {
						out.close();
					} catch (IOException exc) {
					}
				}
				try {
					in.close();
				} catch (IOException exc) {
				}
				// The download has ended: the button starts the next one, unless Cancel already
				// gave it back and a newer download runs.
				SwingUtilities.invokeLater(() -> {
					if (download != DownloadRunnable.this)
						return;
					running = false;
					button.setText("Download");
				});
			}

		}

	}

	JTextField inputText;

	JComponent URLPanel;

	URL url;

	JProgressBar progressBar = new JProgressBar(0, 100);

	JButton button = new JButton("Download");

	boolean running = false;

	/** The download running now; Cancel clears it, which ends that download's loop. */
	volatile DownloadRunnable download;

	ActionListener buttonListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// This boolean is cycled when the button is clicked.
			running = !running;
			// Set the button text
			if (running) {
				button.setText("Cancel");
			} else {
				button.setText("Download");
				download = null;
			}
			if (running) {
				// Create the url from the field on each download (a fixed URL has no field).
				if (inputText != null) {
					try {
						url = new URL(inputText.getText());
					} catch (MalformedURLException exc) {
						exc.printStackTrace();
						MessageDialog.showErrorDialog(
								(Frame) SwingUtilities
										.getWindowAncestor(DownloadPanel.this),
								"The url \""
										+ inputText.getText()
										+ "\" is not a valid URL.");
						actionPerformed(null);
						return;
					}
				}
				// The connection is opened on the event thread, so the content length is known
				// before the thread starts.
				try {
					// Create the connection
					// before we start the thread.
					URLConnection c = url.openConnection();
					int i = c.getContentLength();
					// getContentLength returns -1 when the length is unknown, and that value is
					// then used as the bar's maximum.
					progressBar.setMaximum(i);
					Thread t = new Thread(download = new DownloadRunnable(url.toString(), c
							.getInputStream(), i));
					// Start a thread to download the file
					t.start();
				} catch (IOException exc) {
					exc.printStackTrace();
					MessageDialog.showErrorDialog(
							(Frame) SwingUtilities
									.getWindowAncestor(DownloadPanel.this),
							"There was an error accessing the URL requested.");
					actionPerformed(null);
					return;
				}
			}

		}

	};

	public DownloadPanel() {
		super(new GridBagLayout());
		URLPanel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 1;
		URLPanel.add(new JLabel("URL:"), c);
		inputText = new LocalizedTextField(40);
		c.gridx++;
		c.weightx = 1;
		URLPanel.add(inputText, c);
		initialize();
	}

	public DownloadPanel(URL url) {
		super(new GridBagLayout());
		// When the URL is fixed, a label replaces the editable field.
		URLPanel = new JLabel("URL: " + url.toString());
		this.url = url;
		initialize();
	}

	private void initialize() {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(3, 3, 3, 3);
		c.weightx = 1;
		c.weighty = 0;
		add(URLPanel, c);
		c.gridy++;
		add(progressBar, c);
		c.gridy++;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		add(button, c);
		button.addActionListener(buttonListener);
	}

}
