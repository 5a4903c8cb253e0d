/*
 * Builds a panel asking for the proxy user and password for a given host, with an info line on top
 * and labels and fields in a two-column grid. On construction it fills the user field from the
 * http.proxyUser system property, and save writes both fields back to the http proxy system
 * properties, which T4LAuthenticator reads when a proxy asks for credentials.
 */
package com.t4l.net;

import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * User/Password panel for proxy authentication.
 */
class UserAuthDialog extends SaveablePanel
{
	private static final long serialVersionUID = 1L;
	
	JLabel infoLabel = new JLabel();
	LocalizedLabel nameLabel = new LocalizedLabel(Strings.getDefaultStrings(),
			"prefsProxyIDLabel");
	LocalizedLabel passwordLabel = new LocalizedLabel(Strings.getDefaultStrings(),
			"prefsProxyPasswordLabel");
	JTextField nameField = new LocalizedTextField(15);
	JPasswordField passwordField = new JPasswordField(15);
	
	public UserAuthDialog(String host)
	{
		infoLabel.setText(Strings.Get("prefsProxyUserAuthLabel", host));
		
		//now layout the components
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        Insets indent = new Insets(3, 16, 3, 3);
        Insets norm = new Insets(3, 3, 3, 3);

        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1;
        c.weighty = 1;
        
        // The row is bumped before the first add, so the info label lands in row 1 and row 0 stays
        // empty.
        c.gridy++;
        c.gridwidth = 2;
        c.insets = norm;
		add(infoLabel, c);	
		
        c.gridy++;
        c.insets = indent;
        c.anchor = GridBagConstraints.EAST;
        c.gridwidth = 1;
		add(nameLabel, c);
		c.gridy++;
		add(passwordLabel, c);
        // Step back to the name label's row so each field in column 1 lines up with its label.
        c.gridy--;
        c.gridx++;
        c.anchor = GridBagConstraints.WEST;
        c.insets = norm;
		add(nameField, c);
		c.gridy++;
		add(passwordField, c);
	
		// Only the user name is restored; the password field always starts empty.
		load();
	}
	
	
	@Override
    public void load() 
    {
		String proxyUsername = System.getProperty("http.proxyUser");
		if(proxyUsername != null) nameField.setText(proxyUsername);
    }

    public boolean save() 
    {
        // Both properties are written even when empty, and T4LAuthenticator offers credentials
        // only when both are non-empty.
        System.setProperty("http.proxyUser", nameField.getText());
        System.setProperty("http.proxyPassword", new String(passwordField.getPassword()));

        return true;
    }

	public boolean isDirty() {
		return false;
	}
	
	@Override
	protected String getRevertText() {
		return null;
	}
}
