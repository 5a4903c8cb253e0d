/*
 * Edits a FileSidebarLocation through a path field and a Browse button that opens a folder
 * chooser. Typing copies the text into loc at once and schedules updateContents. That call writes
 * loc's path back to the field and, when a commit button was given, enables it only for a nonempty
 * path. adjustingContents is raised during that write-back so the field's own change events are
 * ignored. install adds the two rows to any InspectorGridBagLayout, letting a parent editor place
 * them in its own layout.
 */
package com.t4l.io.novel;

import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.i18n.LocalizedButton;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.location.sidebar.FileSidebarLocation;
import com.t4l.io.location.sidebar.SidebarLocation;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class FileSidebarLocationEditor extends SidebarLocationEditor {

    private static final long serialVersionUID = 1L;
	JLabel pathLabel = new JLabel(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.PathLabel"));
	JTextField filePath = new JTextField(30);
	LocalizedButton chooseFile = new LocalizedButton("NovelSavePaneUI.EditDialog.BrowseButton");
	AbstractButton commitButton;
	int adjustingContents = 0;
	/**
	 * Returned as is by getSidebarLocation, so callers and this editor share one object.
	 */
	FileSidebarLocation loc = new FileSidebarLocation();
	
	public FileSidebarLocationEditor(AbstractButton commitButton) {
		this.commitButton = commitButton;
		
		ActionListener actionListener = new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Ignores events raised while updateContents is rewriting the field.
				if (adjustingContents>0)
					return;
		
				if (e.getSource()==chooseFile) {
					chooseDirectory();
				}
				updateContentsLater();
			}
			
		};

		DocumentListener docListener = new DocumentListener() {

			public void changedUpdate(DocumentEvent e) {
				if (adjustingContents>0)
					return;
				
				// Only the path field's document writes to loc; the refresh is scheduled either
				// way.
				if (e.getDocument()==filePath.getDocument())
					loc.setFilePath(filePath.getText());
				updateContentsLater();
			}

			public void insertUpdate(DocumentEvent e) {
				changedUpdate(e);
			}

			public void removeUpdate(DocumentEvent e) {
				changedUpdate(e);
			}
			
		};
		
		
		chooseFile.addActionListener(actionListener);
		filePath.getDocument().addDocumentListener(docListener);
		filePath.setToolTipText(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.PathTip"));
		filePath.setOpaque(true);
		
		setLayout(new GridBagLayout());
		
		InspectorGridBagLayout layout = new InspectorGridBagLayout(this);
		install(layout);
		updateContentsLater();
	}
	
	protected void install(InspectorGridBagLayout layout) {
		layout.addRow(pathLabel,filePath,false);
		layout.addRow(null,chooseFile,false);
	}
	
	protected void chooseDirectory() {
		Window w = SwingUtilities.getWindowAncestor(this);
		Frame hostFrame = null;
		for (; w!=null && !(w instanceof Frame); w = w.getOwner());
		
		// The current text is offered as the starting folder only when it names something that
		// exists.
		File defaultFile = null;
		File file = new File(filePath.getText());
		if (file.exists())
			defaultFile = file;
		
		file = MiscFileDialog.openFolderDialog(defaultFile,this,null);
		// Cancelling leaves the field untouched; otherwise the new text fires the document
		// listener, which stores it in loc.
		if (file==null)
			return;
		filePath.setText(file.getAbsolutePath());
	}
	
	protected void updateCommitButton(AbstractButton commitButton) {
		// Any nonempty text enables the button, even a lone space.
		commitButton.setEnabled(filePath.getText().length() > 0);
	}

	private void updateContentsLater() {
		MiscAWT.invokeLater(new Runnable() {
			public void run() {
				updateContents();
			}
			
		});
	}
	
	private void setText(JTextField field, String text) {
		// Equal text is left alone, so no document events fire and the caret stays put.
		if (field.getText().equals(text))
			return;
		// Keeps the selection start when it still fits the new text; for example, a caret at 5 is
		// restored in a 10-character text but not in a 3-character one.
		int i = field.getSelectionStart();
		field.setText(text);
		if (i < text.length())
			field.setSelectionStart(i);
	}

	@Override
	public SidebarLocation getSidebarLocation() {
		return loc;
	}
	
	protected void updateContents() {
		adjustingContents++;
		try {
			setText(filePath,loc.getFilePath());
			if (commitButton!=null)
				updateCommitButton(commitButton);
		}
		finally {
			adjustingContents--;
		}
	}

}
