/*
 * Builds a sign-in form of name, password, domain and a remember-password checkbox for a
 * K12ShareSidebarLocation. When reopened after a failed attempt, a red error row sits on top. The
 * retry exception picks the error text, and an IncompleteK12ShareDomainException also swaps the
 * domain field for a combo box of the offered organizations. Any field edit enables the commit
 * button only while name and password are both nonempty. getSidebarLocation leaves the
 * constructor's location alone and fills what its cloneLocation returns with the current field
 * values.
 */
package com.t4l.io.novel;

import com.t4l.UserFriendlyException;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.InspectorLayout;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.io.location.sidebar.SidebarLocation;
import com.t4l.online.IncompleteK12ShareDomainException;
import com.t4l.online.Organization;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.GridBagLayout;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class K12ShareLocationEditor extends SidebarLocationEditor {
	
	private static final long serialVersionUID = 1L;
	JLabel errorLabel;
	LocalizedLabel nameLabel = new LocalizedLabel("NovelSavePaneUI.EditDialog.NameLabel");
	LocalizedLabel passwordLabel = new LocalizedLabel("NovelSavePaneUI.EditDialog.PasswordLabel");
	LocalizedLabel domainLabel = new LocalizedLabel("NovelSavePaneUI.EditDialog.DomainLabel");
	LocalizedCheckBox rememberMeCheckbox = new LocalizedCheckBox("NovelSavePaneUI.EditDialog.RememberPasswordButton");
	JTextField nameField = new JTextField(10);
	JTextField passwordField = new JPasswordField(10);
	JTextField domainField = new JTextField(10);
	JComboBox domainComboBox = new JComboBox();
	/**
	 * View codes; view stays DEFAULT_VIEW unless the retry exception is an
	 * IncompleteK12ShareDomainException.
	 */
	private final static int DEFAULT_VIEW = 0;
	private final static int CHOOSE_ORGANIZATION_VIEW = 2;
	boolean hasError = false;
	int view = DEFAULT_VIEW;
	
	K12ShareSidebarLocation originalLocation;
	private InspectorLayout layout;
	
	public K12ShareLocationEditor(final AbstractButton commitButton,
			                      K12ShareSidebarLocation loc,
			                      Exception retryException)
	{
		super(new GridBagLayout());
		originalLocation = loc;
		
		nameField.setToolTipText(Strings.Get("NovelSavePaneUI.EditDialog.NameTip"));
		passwordField.setToolTipText(Strings.Get("NovelSavePaneUI.EditDialog.PasswordTip"));
		domainField.setToolTipText(Strings.Get("NovelSavePaneUI.EditDialog.DomainTip"));
		DocumentListener listener = new DocumentListener() {
			private void onChange() {
				// The domain is not checked, yet its field is listened to as well, so typing there
				// re-runs this check. Example: name "a" with an empty password disables the
				// button.
				boolean isValid = nameField.getText().length() > 0 && passwordField.getText().length() > 0;
				commitButton.setEnabled(isValid);
			}

			public void removeUpdate(DocumentEvent e) {
				onChange();
			}

			public void insertUpdate(DocumentEvent e) {
				onChange();
			}

			public void changedUpdate(DocumentEvent e) {
				onChange();
			}
		};
		nameField.getDocument().addDocumentListener(listener);
		passwordField.getDocument().addDocumentListener(listener);
		domainField.getDocument().addDocumentListener(listener);

		layout = new InspectorGridBagLayout(this);
		// With no retry exception there is no error row and the default view is used.
		if (retryException!=null) {
			if (retryException instanceof IncompleteK12ShareDomainException) {
				errorLabel = new LocalizedLabel("NovelSavePaneUI.EditDialog.InvalidDomain");
				hasError = true;
				view = CHOOSE_ORGANIZATION_VIEW;
				Organization[] orgs = ((IncompleteK12ShareDomainException)retryException).getOrganizations();
				// Replaces the empty combo box created with the field by one listing the
				// organizations from the exception.
				domainComboBox = new JComboBox(orgs);
				domainComboBox.setToolTipText(Strings.Get("NovelSavePaneUI.EditDialog.ChooseDomainTip"));
			}
			else if (retryException instanceof UserFriendlyException) {
				// The exception's own localized message becomes the error text.
				errorLabel = new JLabel(retryException.getLocalizedMessage());
				hasError = true;
			} else {
				errorLabel = new LocalizedLabel("NovelSavePaneUI.EditDialog.ErrorLabel");
				hasError = true;
			}
			errorLabel.setForeground(Color.red);
		}
		
		doLayout(loc);
	}
	
	private void doLayout(K12ShareSidebarLocation loc) {
		// Clears the panel first so the rows below are not added twice.
		removeAll();
		
		if (hasError) {
			layout.addRow(errorLabel,0,false);
		}
		
		layout.addRow(nameLabel,nameField,true);
		layout.addRow(passwordLabel,passwordField,true);
		if (view==CHOOSE_ORGANIZATION_VIEW) {
			layout.addRow(domainLabel,domainComboBox,true);
		} else {
			// The default view shows a fixed suffix label after the domain field.
			layout.addRow(domainLabel,domainField,true,new JLabel(".portal.example"));
		}
		layout.addRow(null,rememberMeCheckbox,false);
		
		// A null name or password leaves the field's current text.
		if (loc.getName()!=null)
			nameField.setText(loc.getName());
		if (loc.getPassword()!=null)
			passwordField.setText(loc.getPassword());
		// A nonempty roaming domain preference overrides the location's domain and locks the
		// field; with neither set, the field keeps its text and editability.
		String presetDomain = PreferenceManager.roaming.getString("k12share.domain",null);
		if (presetDomain!=null && presetDomain.length()>0) {
			domainField.setText(presetDomain);
			domainField.setEditable(false);
		} else if (loc.getDomain()!=null) {
			domainField.setText(loc.getDomain());
			domainField.setEditable(true);
		}

		rememberMeCheckbox.setSelected(loc.isSavePassword());
	}
	
	@Override
	public SidebarLocation getSidebarLocation() {
		K12ShareSidebarLocation loc = (K12ShareSidebarLocation)originalLocation.cloneLocation();
		loc.setName(nameField.getText());
		loc.setPassword(passwordField.getText());
		// In the organization view the domain comes from the selected organization, not from the
		// text field.
		if (view==CHOOSE_ORGANIZATION_VIEW) {
			Organization org = (Organization)domainComboBox.getSelectedItem();
			loc.setDomain(org.getDomain());
		} else if (view==DEFAULT_VIEW) {
			loc.setDomain(domainField.getText());
		}
		loc.setSavePassword(rememberMeCheckbox.isSelected());

		return loc;
	}

}
