/*
 * Combines a local-folder editor and an FTP editor in one panel, with a two-button toolbar
 * choosing which is shown and whose location getSidebarLocation returns. Button clicks set the
 * pair's selection and call updateContents, while edits to the path or server field schedule it on
 * the event queue. updateContents rebuilds the rows only when the selection differs from the last
 * layout. It then refreshes both sub-editors, repacks the enclosing dialog and sets the commit
 * button from the active editor.
 */
package com.t4l.io.novel;

import com.t4l.OSTricks;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.Inspector;
import com.t4l.i18n.LocalizedButton;
import com.t4l.io.location.sidebar.FTPSidebarLocation;
import com.t4l.io.location.sidebar.FileSidebarLocation;
import com.t4l.io.location.sidebar.SidebarLocation;
import com.t4l.plaf.BevelButtonUI;
import com.t4l.plaf.ButtonCluster;
import com.t4l.plaf.VistaButtonUI;
import com.t4l.plaf.XPButtonUI;
import com.t4l.prefs.general.FTPPreference;
import com.t4l.swing.location.SaveLocationPane;

import java.awt.Dialog;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class FileFTPSidebarLocationEditor extends SidebarLocationEditor {
    private final NovelSidebar novelSidebar;

    private static final long serialVersionUID = 1L;
	JLabel typeLabel = new JLabel(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.TypeLabel"));
	JToolBar typeToolbar = new JToolBar();
	LocalizedButton ftpButton = new LocalizedButton("NovelSavePaneUI.EditDialog.FTPButton");
	LocalizedButton localButton = new LocalizedButton("NovelSavePaneUI.EditDialog.LocalButton");
	/**
	 * Raised on entry to updateContents and lowered in its finally block, so it is back to its old
	 * value even when an update throws.
	 */
	private int adjustingContents = 0;
	
	FileSidebarLocationEditor fileEditor;
	FTPSidebarLocationEditor ftpEditor;
	boolean advanced = true;
	AbstractButton commitButton;
	
	InspectorGridBagLayout layout;

	public FileFTPSidebarLocationEditor(NovelSidebar novelSidebar, AbstractButton commitButton) {
		super(new GridBagLayout());
		layout = new InspectorGridBagLayout(this);
		this.novelSidebar = novelSidebar;
		
		// The file editor gets a null commit button, so its own updateContents never touches one;
		// this panel passes the real button to the active editor's updateCommitButton instead.
		fileEditor = new FileSidebarLocationEditor(null);
		ftpEditor = new FTPSidebarLocationEditor(null);
		fileEditor.putClientProperty("componentParentProperty",this);
		ftpEditor.putClientProperty("componentParentProperty",this);
		this.commitButton = commitButton;
		
		ActionListener actionListener = new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Selection is set by hand so that exactly one of the two buttons is selected
				// after a click on either.
				if (e.getSource()==localButton) {
					localButton.setSelected(true);
					ftpButton.setSelected(false);
				}
				else if (e.getSource()==ftpButton) {
					localButton.setSelected(false);
					ftpButton.setSelected(true);
				}
				
				updateContents();
			}
			
		};
			
		// The refresh is deferred rather than run inside the event, because it rewrites text
		// fields and Swing forbids changing a document from within its own listener.
		DocumentListener documentListener= new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				updateContentsLater();
			}

			public void insertUpdate(DocumentEvent e) {
				changedUpdate(e);
			}

			public void removeUpdate(DocumentEvent e) {
				changedUpdate(e);
			}
			
		};
		
		fileEditor.filePath.getDocument().addDocumentListener(documentListener);
		ftpEditor.serverField.getDocument().addDocumentListener(documentListener);
		
		typeToolbar.setFloatable(false);
		// Local starts selected while wasFile starts false, so the first updateContents sees a
		// change and lays out the file rows.
		localButton.setSelected(true);
		typeToolbar.add(localButton);
		typeToolbar.add(ftpButton);
		ftpButton.addActionListener(actionListener);
		localButton.addActionListener(actionListener);
		
		Inspector.standardize(this, null);
		
		// The Vista check must come before the general Windows check, or Vista and later would get
		// the XP style.
		if (OSTricks.usingVistaOrLater)
			ButtonCluster.install(typeToolbar, new VistaButtonUI(), false);
		else if (OSTricks.usingWindows)
			ButtonCluster.install(typeToolbar, new XPButtonUI(), false);
		else
			ButtonCluster.install(typeToolbar, new BevelButtonUI(), false);
		
		ftpButton.setFocusPainted(false);
		localButton.setFocusPainted(false);
		ftpButton.setVisible(FTPPreference.isEnabled());
		
		updateContents();
	}
	
	public void setAdvanced(boolean b) {
		if (advanced==b)
			return;
		advanced = b;
		ftpEditor.setAdvanced(b);
		updateContents();
	}
	
	/**
	 * Copies loc into the FTP editor's location, then clicks FTP, which selects it and runs
	 * updateContents again through the action listener, so the layout switches to the FTP rows.
	 */
	public void assignLocation(FTPSidebarLocation loc) {
		ftpEditor.getSidebarLocation().assign(loc);
		updateContents();
		ftpButton.doClick();
	}
	
	public void assignLocation(FileSidebarLocation loc) {
		fileEditor.getSidebarLocation().assign(loc);
		updateContents();
		localButton.doClick();
	}

	@Override
	public SidebarLocation getSidebarLocation() {
		// With neither button selected this falls through to the file location.
		if (ftpButton.isSelected())
			return ftpEditor.getSidebarLocation();
		return fileEditor.getSidebarLocation();
	}
	

	private void updateContentsLater() {
		MiscAWT.invokeLater(new Runnable() {
			public void run() {
				updateContents();
			}
			
		});
	}

	/**
	 * Selection seen at the last layout; both are false until the first updateContents.
	 */
	private boolean wasFile = false, wasFTP = false;
	public void updateContents() {
		adjustingContents++;
		try {
			// The type row is only offered in advanced mode, and only when the sidebar's location
			// pane is a SaveLocationPane.
			boolean allowFTP = novelSidebar.locationPane instanceof SaveLocationPane;
	
			typeLabel.setVisible(advanced && allowFTP);
			typeToolbar.setVisible(advanced && allowFTP);
	
			boolean isFile = localButton.isSelected();
			boolean isFTP = ftpButton.isSelected();
			
			// Example: after switching from local to FTP, isFile is false but wasFile is true, so
			// the layout is cleared and rebuilt with the type row and the FTP editor's rows.
			if (wasFile!=isFile || wasFTP!=isFTP) {
				layout.clear();
			
				// The type row is added even when hidden, so a later visibility change from
				// setAdvanced needs no rebuild.
				layout.addRow(typeLabel,typeToolbar,true);
				if (isFile)
					fileEditor.install(layout);
				else if (isFTP)
					ftpEditor.install(layout);
				layout.addGap();
				wasFile = isFile;
				wasFTP = isFTP;
			}
			
			ftpEditor.updateContents();
			fileEditor.updateContents();
			
			// The window ancestor must be a Dialog or absent, since the cast throws otherwise;
			// packing fits the dialog to the new rows.
			Dialog d = (Dialog)SwingUtilities.getWindowAncestor(this);
			if (d!=null)
				d.pack();
			// If neither editor is selected, the commit button is simply enabled.
			if (commitButton!=null) {
				if (isFile)
					fileEditor.updateCommitButton(commitButton);
				else if (isFTP)
					ftpEditor.updateCommitButton(commitButton);
				else
					commitButton.setEnabled(true);
			}
		}
		finally {
			adjustingContents--;
		}
	}
	
}
