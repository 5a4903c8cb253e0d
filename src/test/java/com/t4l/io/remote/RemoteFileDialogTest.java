package com.t4l.io.remote;

import static org.junit.Assert.assertFalse;

import com.t4l.io.remote.ftp.FTPCommons;
import com.t4l.io.remote.ftp.FTPFileDialog;
import com.t4l.io.remote.ftp.FTPOutputStream;
import com.t4l.prefs.PreferenceManager;

import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.swing.JFrame;
import javax.swing.JTable;

import org.junit.Test;

public class RemoteFileDialogTest {

	/** A click on a server file's row reaches the dialog's own click handling (select, open, rename): the name editor does not take it. */
	@Test
	public void clickOnRowStartsNoEdit() {
		PreferenceManager.initialize("Pixie 4 Prefs.pref", null);
		RemoteFileDialog dialog = new FTPFileDialog(new JFrame());
		JTable table = dialog.directories;
		// A single press at x=30, y=5, which falls in the first row.
		MouseEvent click = new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, 30, 5, 1, false);
		// A false return means no editor opened, leaving the press to the dialog's own handling.
		assertFalse(table.editCellAt(0, 1, click));
	}

	/** Data written for a server that is not connected is not dropped in silence: closing the stream reports it. */
	@Test(expected = IOException.class)
	public void closingWrittenDataWithoutAConnectionFails() throws Exception {
		// Built with null, so there is no connection for the data to go to.
		RemoteOutputStream out = new FTPOutputStream(new FTPCommons(null));
		out.setFilename("/site/index.html");
		out.write("<html></html>".getBytes(StandardCharsets.UTF_8));
		// The data is only sent at close, so the IOException is expected here, not at write.
		out.close();
	}
}
