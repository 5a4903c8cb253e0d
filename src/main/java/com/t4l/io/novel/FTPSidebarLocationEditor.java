/*
 * Edits an FTP sidebar location through text fields, spinners, a mode combo box and a
 * remember-password check box. Each listener writes the changed widget's value into one shared
 * location object and then queues updateContents. That method copies the object's values back into
 * every widget, shows or hides the advanced rows and refreshes the commit button. While it runs,
 * the adjustingContents counter is raised, so the events its own widget writes fire return early
 * instead of writing partial values back.
 */
package com.t4l.io.novel;

import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.io.location.sidebar.FTPSidebarLocation;
import com.t4l.io.location.sidebar.SidebarLocation;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class FTPSidebarLocationEditor extends SidebarLocationEditor {
	private static final long serialVersionUID = 1L;

	JLabel serverLabel = new JLabel(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.ServerLabel"));
	JLabel nameLabel = new JLabel(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.NameLabel"));
	JLabel passwordLabel = new JLabel(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.PasswordLabel"));
	JLabel portLabel = new JLabel(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.PortLabel"));
	JLabel initialPathLabel = new JLabel(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.InitialPathLabel"));
	JLabel timeoutLabel = new JLabel(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.TimeoutLabel"));
	JLabel nicknameLabel = new JLabel(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.NicknameLabel"));
	JLabel modeLabel = new JLabel(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.ModeLabel"));
	
	JTextField serverField = new LocalizedTextField(20);
	JTextField nameField = new LocalizedTextField(10);
	JPasswordField passwordField = new JPasswordField(10);
	JTextField nicknameField = new LocalizedTextField(10);
	/**
	 * The port ranges from 0 to 50000 and starts at 80, until a refresh loads the location's own
	 * port.
	 */
	JSpinner portSpinner = new JSpinner(new SpinnerNumberModel(80,0,50000,1));
	/**
	 * The timeout ranges from 0 to 60 in steps of 1; the initial 30 is replaced by the location's
	 * value on the first refresh.
	 */
	JSpinner timeoutSpinner = new JSpinner(new SpinnerNumberModel(30,0,60,1));
	JTextField initialPathField = new LocalizedTextField(20);
	JComboBox modeComboBox = new JComboBox();
	LocalizedCheckBox rememberPasswordCheckbox = new LocalizedCheckBox("NovelSavePaneUI.EditDialog.RememberPasswordButton");
	
	/**
	 * Advanced rows are shown by default; setAdvanced(false) hides them on the next refresh.
	 */
	boolean advanced = true;
	
	/**
	 * Stays above zero while updateContents writes into the widgets; every listener checks it
	 * first and ignores the events those writes fire.
	 */
	int adjustingContents = 0;
	
	/**
	 * May be null, in which case the editor never changes any button's enabled state.
	 */
	AbstractButton commitButton;
	
	/**
	 * This is the model that every listener writes to, that updateContents reads from and that
	 * getSidebarLocation returns.
	 */
	FTPSidebarLocation loc = new FTPSidebarLocation();
	
	public FTPSidebarLocationEditor(AbstractButton commitButton) {
		super();
		this.commitButton = commitButton;
		modeComboBox.addItem(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.FTPModeActive"));
		modeComboBox.addItem(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.FTPModePassive"));
		modeComboBox.setToolTipText(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.FTPModeTip"));
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjustingContents > 0) return;
				if (e.getSource() == modeComboBox) {
					// Index 1 is the passive entry, added second in the constructor; index 0 means
					// active mode.
					loc.setPassiveMode(modeComboBox.getSelectedIndex()==1);
				} else if (e.getSource() == rememberPasswordCheckbox) {
					loc.setSavePassword(rememberPasswordCheckbox.isSelected());
				}
				updateContentsLater();
			}
		};
		DocumentListener docListener = new DocumentListener() {
			// Matches the event's document to its field and copies that field's whole text into
			// the location on every insert, remove or attribute change.
			public void changedUpdate(DocumentEvent e) {
				if (adjustingContents > 0) return;
				if (e.getDocument() == serverField.getDocument()) {
					loc.setServer(serverField.getText());
				} else if (e.getDocument() == nameField.getDocument()) {
					loc.setName(nameField.getText());
				} else if (e.getDocument() == passwordField.getDocument()) {
					// The password's char array is turned into a String before it is stored in the
					// location.
					loc.setPassword(new String(passwordField.getPassword()));
				} else if (e.getDocument() == initialPathField.getDocument()) {
					loc.setInitialPath(initialPathField.getText());	
				} else if (e.getDocument() == nicknameField.getDocument()) {
					loc.setNickname(nicknameField.getText());
				}
				updateContentsLater();
			}
			public void insertUpdate(DocumentEvent e) { changedUpdate(e); }
			public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
		};
		ChangeListener changeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjustingContents > 0) return;
				if (e.getSource() == timeoutSpinner) {
					// Spinner values arrive as Number objects and are stored as ints.
					loc.setTimeout(((Number)timeoutSpinner.getValue()).intValue());
				} else if (e.getSource() == portSpinner) {
					loc.setFTPPort(((Number)portSpinner.getValue()).intValue());
				}
				updateContentsLater();
			}
		};
		
		nicknameField.getDocument().addDocumentListener(docListener);
		serverField.getDocument().addDocumentListener(docListener);
		nameField.getDocument().addDocumentListener(docListener);
		passwordField.getDocument().addDocumentListener(docListener);
		portSpinner.addChangeListener(changeListener);
		timeoutSpinner.addChangeListener(changeListener);
		initialPathField.getDocument().addDocumentListener(docListener);
		modeComboBox.addActionListener(actionListener);
		rememberPasswordCheckbox.addActionListener(actionListener);
		
		serverField.setToolTipText(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.ServerTip"));
		nameField.setToolTipText(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.NameTip"));
		passwordField.setToolTipText(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.PasswordTip"));
		portSpinner.setToolTipText(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.PortTip"));
		initialPathField.setToolTipText(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.InitialPathTip"));
		timeoutSpinner.setToolTipText(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.TimeoutTip"));
		nicknameField.setToolTipText(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.NicknameTip"));
		
		serverField.setOpaque(true);
		nameField.setOpaque(true);
		passwordField.setOpaque(true);
		initialPathField.setOpaque(true);
		nicknameField.setOpaque(true);
		
		setLayout(new GridBagLayout());
		InspectorGridBagLayout layout = new InspectorGridBagLayout(this);
		// Rows are added in form order by the overridable install method.
		install(layout);	
		
		// The first refresh fills the widgets from the new location's initial values.
		updateContentsLater();
	}

	public void setAdvanced(boolean advanced) {
		this.advanced = advanced;
		updateContentsLater();
	}	
	
	protected void install(InspectorGridBagLayout layout) {
		layout.addRow(serverLabel,serverField,false);
		layout.addRow(nameLabel,nameField,false);
		layout.addRow(passwordLabel, passwordField,false);
		// The check box gets its own row with no label.
		layout.addRow(null, rememberPasswordCheckbox,false);
		layout.addRow(nicknameLabel,nicknameField,false);
		layout.addRow(portLabel,portSpinner,false);
		layout.addRow(timeoutLabel,timeoutSpinner,false);
		layout.addRow(modeLabel,modeComboBox,false);
		layout.addRow(initialPathLabel,initialPathField,false);
	}
	
	private void updateContentsLater() {
		MiscAWT.invokeLater(new Runnable() {
			public void run() { updateContents(); }
		});
	}
	private void setText(JTextField field, String text) {
		// Returns early when the text already matches, so unchanged fields fire no document events
		// and keep their caret.
		if (field.getText().equals(text)) return;
		
		int sel = field.getSelectionStart();
		field.setText(text);
		// Restores the old selection start only if it still fits: for example, 4 is kept for a
		// 10-character text but dropped for a 3-character one.
		if (sel < text.length()) field.setSelectionStart(sel);
	}
	
	protected void updateCommitButton(AbstractButton commitButton) {
		String server = serverField.getText();
		commitButton.setEnabled(server.length() >0 && !server.toLowerCase().startsWith("http:"));
	}
	
	public SidebarLocation getSidebarLocation() {
		return loc;
	}
	
	protected void updateContents() {
		// Raised before any widget is written and lowered in the finally block, so the listeners
		// work again even after an exception.
		adjustingContents++;
		try {
			setText(serverField, loc.getServer());
			setText(nameField, loc.getName());
			setText(nicknameField, loc.getNickname());
			setText(passwordField, loc.getPassword());
			setText(initialPathField, loc.getInitialPath());
			// These setValue calls fire ChangeEvents, which the guard makes the listener ignore.
			portSpinner.setValue(new Integer(loc.getFTPPort()));
			timeoutSpinner.setValue(new Integer(loc.getTimeout()));
			if (loc.isPassiveMode()) modeComboBox.setSelectedIndex(1);
			else modeComboBox.setSelectedIndex(0);
			rememberPasswordCheckbox.setSelected(loc.isSavePassword());

			nicknameLabel.setVisible(advanced);
			timeoutSpinner.setVisible(advanced);
			portSpinner.setVisible(advanced);
			initialPathField.setVisible(advanced);
			modeComboBox.setVisible(advanced);
			nicknameField.setVisible(advanced);
			timeoutLabel.setVisible(advanced);
			portLabel.setVisible(advanced);		
			initialPathLabel.setVisible(advanced);
			modeLabel.setVisible(advanced);
			// The check box is shown only in advanced mode and only while the password field is
			// visible.
			rememberPasswordCheckbox.setVisible(advanced&&passwordField.isVisible());
			
			// The commit state follows the server field just refreshed from the location.
			if (commitButton != null) updateCommitButton(commitButton);
		} finally { adjustingContents--; }
	}
}
