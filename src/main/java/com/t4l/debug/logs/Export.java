/*
 * Writes log reports into a zip archive, one entry per report file, either whole or with header
 * values stripped. showDialog gathers the options and a destination, then runs an Export on a
 * worker thread while a modal progress dialog blocks the caller until the worker hides it. run
 * walks either a given collection of indices or every index from the minimum to the maximum,
 * checking cancellation and reporting progress through a TaskDescription.
 */
package com.t4l.debug.logs;

import com.t4l.UserCancelledException;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.QDialog;
import com.t4l.swing.TaskDescription;

import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class Export {
	/**
	 * A representations of the Options panel.
	 */
	static class Options extends JPanel {
		private static final long serialVersionUID = 1L;
		/**
		 * For comboBox, index 1 means "only listed"; for includeComboBox, index 1 means "only
		 * metadata".
		 */
		JComboBox<String> comboBox = new JComboBox<String>();
		JComboBox<String> includeComboBox = new JComboBox<String>();

		Options() {
			comboBox.addItem("all");
			comboBox.addItem("only listed");

			includeComboBox.addItem("everything.");
			includeComboBox.addItem("only metadata.");

			setLayout(new GridBagLayout());

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.insets = new Insets(5, 5, 5, 5);
			add(createRow(new JLabel("Export "), comboBox, new JLabel(" logs.")), c);
			++c.gridy;
			add(createRow(new JLabel("Include "), includeComboBox), c);
		}

		private JPanel createRow(JComponent... jc) {
			JPanel row = new JPanel(new FlowLayout());
			for (int i = 0; i < jc.length; ++i)
				row.add(jc[i]);
			row.setOpaque(false);
			return row;
		}
	}

	/**
	 * Numbers worker thread names: Export-0, Export-1 and so on.
	 */
	static int idCtr = 0;

	boolean onlyMetadata;

	Collection<Long> logIndices;

	File destFile;

	public static boolean showDialog(LogApp app) {
		Options options = new Options();
		int value = QDialog.showDialog(app, "Export", QDialog.PLAIN_MESSAGE, options,
				null, DialogFooter.OK_CANCEL_OPTION, DialogFooter.OK_OPTION, null, null,
				DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);
		// Only an explicit cancel returns false; any other result goes on to the file dialog.
		if (value == DialogFooter.CANCEL_OPTION)
			return false;

		FileDialog fd = new FileDialog(app, "Export");
		fd.setMode(FileDialog.SAVE);
		fd.setFile("Sample Corp Logs.zip");
		fd.pack();
		// center the dialog
		fd.setLocationRelativeTo(null);
		fd.setVisible(true);
		// A null file means the save dialog was dismissed, which throws instead of returning
		// false.
		if (fd.getFile() == null)
			throw new UserCancelledException();

		File dest = new File(fd.getDirectory() + fd.getFile());

		// display progress dialog
		TaskDescription taskDescription = new TaskDescription();
		DialogFooter footer = DialogFooter.createDialogFooter(DialogFooter.CANCEL_OPTION,
				DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);
		final QDialog progressDialog = new QDialog(app, "Exporting", QDialog.getIcon(QDialog.PLAIN_MESSAGE),
				new FeedbackPanel(taskDescription), footer, true);
		progressDialog.pack();
		progressDialog.setLocationRelativeTo(null);

		Collection<Long> logsToExport = null;
		// "only listed" exports app.filteredLogs; otherwise null makes run walk every index.
		if (options.comboBox.getSelectedIndex() == 1)
			logsToExport = app.filteredLogs;

		final Export export = new Export(dest, options.includeComboBox.getSelectedIndex() == 1, logsToExport);
		// The finally hides the dialog on the event thread even if run throws, which releases the
		// modal setVisible call below.
		Thread workerThread = new Thread("Export-" + idCtr++) {
			@Override
			public void run() {
				try {
					export.run(taskDescription);
				} finally {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							progressDialog.setVisible(false);
						}
					});
				}
			}
		};
		workerThread.start();
		// Modal, so this blocks until the worker hides the dialog; true is returned after the
		// export ends or stops.
		progressDialog.setVisible(true);

		return true;
	}

	/**
	 * Constructs an Export process.
	 *
	 * @param dest
	 * 	the file to export to
	 * @param onlyMetadata
	 * 	true to export only each log's metadata; false to include everything
	 * @param logIndices
	 * 	the indices of those logs to export; if null, then all logs are exported
	 */
	public Export(File dest, boolean onlyMetadata, Collection<Long> logIndices) {
		this.onlyMetadata = onlyMetadata;
		this.logIndices = logIndices;
		this.destFile = dest;
	}

	public void run(TaskDescription td) {
		FileOutputStream fileOut = null;
		ZipOutputStream zipOut = null;

		try {
			fileOut = new FileOutputStream(destFile);
			zipOut = new ZipOutputStream(fileOut);

			if (logIndices != null) {
				int ctr = 0;
				for (Long index : logIndices) {
					td.checkCancellation();
					td.setNote("Exporting " + index + "...");

					LogReport r = LogReport.get(index, false);
					// Reports that fail to load or have no file are skipped but still advance the
					// progress.
					if (r != null && r.file != null) {
						zipOut.putNextEntry(new ZipEntry(r.file.getName()));
						write(r, zipOut);
						zipOut.closeEntry();
					}

					// Progress in thousandths, computed before the counter moves: with 4 logs it
					// reports 0, 250, 500 and 750, and finish follows the loop.
					int t = (int) ((double) ctr++ / logIndices.size() * 1000);
					td.setProgress(t, 1000);
				}
			} else {
				long min = LogReport.getMinLogIndex();
				long max = LogReport.getMaxLogIndex();
				for (long index = min; index <= max; ++index) {
					td.checkCancellation();
					td.setNote("Exporting " + index + "...");

					LogReport r = LogReport.get(index, false);
					if (r != null && r.file != null) {
						zipOut.putNextEntry(new ZipEntry(r.file.getName()));
						write(r, zipOut);
						zipOut.closeEntry();
					}

					// For example, with min 10, max 20 and index 15 the progress is 500 of 1000.
					max = LogReport.getMaxLogIndex(); // it can grow as we go
					int t = (int) ((double) (index - min) / (max - min) * 1000);
					td.setProgress(t, 1000);
				}
			}

			td.finish();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The zip stream is closed first so it can write its closing data into the still-open
			// file stream.
			if (zipOut != null)
				try {
					zipOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (fileOut != null)
				try {
					fileOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		// If finish was never reached, the task is marked cancelled.
		if (!td.isFinished()) {
			td.cancel();
		}
	}

	/**
	 * In metadata mode the remaining values are saved into a temporary file that is copied into
	 * the current entry and then deleted; unlike UNEDITABLE_KEYS, Type and Index are not removed.
	 */
	private void write(LogReport r, ZipOutputStream zipOut) throws IOException {
		if (!onlyMetadata)
			MiscIO.write(r.file, zipOut);
		else {
			File temp = FileManager.createTempFile();
			try {
				Map<String, String> values = r.getValues();
				values.remove("Application");
				values.remove("Date");
				values.remove("Domain");
				values.remove("IP");
				values.remove("JRE");
				values.remove("Message");
				values.remove("Platform");
				values.remove("Version");
				LogReport.saveValues(r.file, temp, values, LogReport.HEADER_ENTRY_NAME, LogReport.LOG_ENTRY_NAME);
				MiscIO.write(temp, zipOut);
			} finally {
				temp.delete();
			}
		}
	}
}
