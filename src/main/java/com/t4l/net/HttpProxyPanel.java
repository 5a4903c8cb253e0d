/*
 * Edits the HTTP proxy host, port and optional user name and password in a Swing form, reading and
 * writing them through ProxySettings. The constructor builds a two-column grid, attaches one
 * listener to both checkboxes, and then calls load. load copies the stored settings into the
 * widgets and runs the listener so that enabled states and label colours match. save writes the
 * widgets back, clearing everything when the proxy checkbox is off.
 */
package com.t4l.net;

import com.t4l.i18n.LocalizedTextField;
import com.t4l.swing.SaveablePanel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * A panel to edit the http proxy settings.
 */
public class HttpProxyPanel extends SaveablePanel
{
	JCheckBox useProxySettings = new JCheckBox("Use Proxy Server");
	JLabel proxyLabel = new JLabel("Proxy Server: ");
	JLabel portLabel = new JLabel("Port Number: ");
	JTextField proxyField = new LocalizedTextField(15);
	JTextField portField = new LocalizedTextField(5);

	JCheckBox useUserSettings = new JCheckBox("Use User Settings");
	JLabel nameLabel = new JLabel("User ID: ");
	JLabel passwordLabel = new JLabel("Password: ");
	JTextField nameField = new LocalizedTextField(15);
	JPasswordField passwordField = new JPasswordField(15);

	JLabel extraLabel = new JLabel("(Leave port number blank to use the default value.)");

	/**
	 * Shared by both checkboxes, and also called directly by load with a null event, so it must
	 * never read its ActionEvent argument.
	 */
	ActionListener actionListener;

	public HttpProxyPanel()
	{
		this.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();

		// The 16-pixel left inset shifts labels and the hint to the right of the checkboxes above
		// them.
		Insets indent = new Insets(3, 16, 3, 3);
		Insets norm = new Insets(3, 3, 3, 3);

		// Rows run: 0 proxy checkbox, 1–2 host and port, 3 hint, 4 user checkbox, 5–6 name and
		// password; column 0 holds labels and checkboxes, column 1 holds text fields.
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.insets = norm;
		c.gridwidth = 2;
		this.add(this.useProxySettings, c);

		c.gridy++;
		c.insets = indent;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.EAST;
		this.add(this.proxyLabel, c);
		c.gridy++;
		this.add(this.portLabel, c);

		// Steps back up one row and over one column so each field sits beside its label, e.g. the
		// labels land at (0,1) and (0,2) and the fields at (1,1) and (1,2).
		c.gridy--;
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		c.insets = norm;

		this.add(this.proxyField, c);
		c.gridy++;
		this.add(this.portField, c);

		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 2;
		c.insets = indent;

		this.add(this.extraLabel, c);

		c.gridy++;
		c.gridwidth = 2;
		c.insets = norm;

		this.add(this.useUserSettings, c);
		c.gridy++;
		c.insets = indent;
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;

		this.add(this.nameLabel, c);
		c.gridy++;
		this.add(this.passwordLabel, c);

		c.gridy--;
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		c.insets = norm;

		this.add(this.nameField, c);
		c.gridy++;
		this.add(this.passwordField, c);

		// Name and password stay disabled unless both checkboxes are selected, so unchecking the
		// proxy box greys them even while the user box stays checked.
		this.actionListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				HttpProxyPanel.this.proxyField.setEnabled(HttpProxyPanel.this.useProxySettings.isSelected());
				HttpProxyPanel.this.portField.setEnabled(HttpProxyPanel.this.useProxySettings.isSelected());

				HttpProxyPanel.this.useUserSettings.setEnabled(HttpProxyPanel.this.useProxySettings.isSelected());
				HttpProxyPanel.this.nameField.setEnabled(HttpProxyPanel.this.useProxySettings.isSelected() && HttpProxyPanel.this.useUserSettings.isSelected());
				HttpProxyPanel.this.passwordField.setEnabled(HttpProxyPanel.this.useProxySettings.isSelected() && HttpProxyPanel.this.useUserSettings.isSelected());

				if (HttpProxyPanel.this.useUserSettings.isSelected() && HttpProxyPanel.this.useUserSettings.isEnabled())
				{
					HttpProxyPanel.this.nameLabel.setForeground(Color.black);
					HttpProxyPanel.this.passwordLabel.setForeground(Color.black);
				}
				else
				{
					HttpProxyPanel.this.nameLabel.setForeground(Color.gray);
					HttpProxyPanel.this.passwordLabel.setForeground(Color.gray);
				}

				if (HttpProxyPanel.this.useProxySettings.isSelected())
				{
					HttpProxyPanel.this.proxyLabel.setForeground(Color.black);
					HttpProxyPanel.this.portLabel.setForeground(Color.black);
					HttpProxyPanel.this.extraLabel.setForeground(Color.black);
				}
				else
				{
					HttpProxyPanel.this.proxyLabel.setForeground(Color.gray);
					HttpProxyPanel.this.portLabel.setForeground(Color.gray);
					HttpProxyPanel.this.extraLabel.setForeground(Color.gray);
				}
			}
		};

		this.useProxySettings.addActionListener(this.actionListener);
		this.useUserSettings.addActionListener(this.actionListener);

		// Must follow the listener's assignment, because load calls actionListener directly.
		this.load();
	} // end constructor

	/*
	 * @see com.t4l.swing.SaveablePanel#load()
	 */
	@Override
	public void load()
	{
		// Index 0 holds the host and index 1 the port text; an empty host counts as no proxy.
		String proxy_address[] = ProxySettings.getHttpProxy();
		String userinfo[] = ProxySettings.getUserInfo();

		// When there is no proxy or no user info, the fields keep whatever text they already held.
		if (proxy_address == null || proxy_address[0].length() == 0)
		{
			this.useProxySettings.setSelected(false);
		}
		else
		{
			this.useProxySettings.setSelected(true);
			this.proxyField.setText(proxy_address[0]);
			this.portField.setText(proxy_address[1]);
		}

		if (userinfo == null)
		{
			this.useUserSettings.setSelected(false);
		}
		else
		{
			this.useUserSettings.setSelected(true);
			this.nameField.setText(userinfo[0]);
			this.passwordField.setText(userinfo[1]);
		}

		// Re-syncs enabled states and colours after the checkboxes change programmatically, since
		// setSelected fires no action event.
		this.actionListener.actionPerformed(null);
	} // end load()

	/*
	 * @see com.t4l.swing.SaveablePanel#save()
	 */
	public boolean save()
	{
		if (this.useProxySettings.isSelected())
		{
			// Stays -1 when the port box is blank or unparsable, e.g. "80a" makes parseInt throw
			// and leaves -1.
			int port = -1;
			try
			{
				if (this.portField.getText().length() > 0)
					port = Integer.parseInt(this.portField.getText());
			}
			catch (Exception e)
			{
			}

			ProxySettings.setHttpProxy(this.proxyField.getText(), port);

			if (this.useUserSettings.isSelected())
				ProxySettings.setUserInfo(this.nameField.getText(), new String(this.passwordField.getPassword()));
			else
				ProxySettings.setUserInfo(null, null);
		}
		else
		{
			// Turning the proxy off also clears the credentials, whatever the user checkbox shows.
			ProxySettings.setHttpProxy(null, -1);
			ProxySettings.setUserInfo(null, null);
		}
		// Returns true on every path.
		return true;
	} // end save()

	/*
	 * @see com.t4l.swing.SaveablePanel#isDirty()
	 */
	public boolean isDirty()
	{
		return false;
	}
} // end HttpProxyPanel
