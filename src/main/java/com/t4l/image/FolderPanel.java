/*
 * Shows a chosen folder's name and icon in a Swing panel, with a button to pick another, and
 * remembers the choice under a roaming preference key. The constructor lays out two labels in
 * column 0 and two buttons in one cell of column 1, then restores the saved path through
 * setFolder. Both buttons call changeFolder, which opens a folder dialog and passes any chosen
 * folder to setFolder. setFolder updates the labels, shows one button, stores the path and
 * notifies ChangeListeners when the folder changes.
 */
package com.t4l.image;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A utility class for choosing a folder.
 */
class FolderPanel extends JPanel implements com.t4l.i18n.Localizable
{
public FolderPanel(String key,boolean o)
{
	super(new java.awt.GridBagLayout());
	open=o;
	// Panels built with the same key share one stored folder, because the preference key is only
	// this prefix plus key.
	prefKey="com.t4l.ba."+key;

	// Fill our gui.
	instructionLabel=new MinimumWidthLabel();
	fileLabel=new MinimumWidthLabel();

	if (com.t4l.OSTricks.usingMac)
		changeButton.setUI(new com.t4l.plaf.mac.PadButtonUI());

	java.awt.GridBagConstraints c=new java.awt.GridBagConstraints();
	c.gridx=0;
	c.gridy=0;
	c.weightx=1;
	c.weighty=1;
	c.fill=GridBagConstraints.HORIZONTAL;
	c.anchor=GridBagConstraints.WEST;
	add(instructionLabel,c);
	c.gridy++;
	c.insets=new Insets(7,0,0,0);
	add(fileLabel,c);

	c.gridy=0;
	c.gridx=1;
	c.insets=new Insets(0,0,0,0);
	c.anchor=GridBagConstraints.EAST;
	c.fill=GridBagConstraints.NONE;
	// Both buttons share the same grid cell; setFolder makes exactly one of them visible, so they
	// never appear side by side.
	add(changeButton,c);
	add(chooseButton,c);

	changeButton.addActionListener(actionListener);
	chooseButton.addActionListener(actionListener);
	chooseButton.setVisible(false);

	// A saved path whose folder no longer exists is turned into null by setFolder, which also
	// clears the stored preference.
	String s=com.t4l.prefs.PreferenceManager.roaming.getString(prefKey,null);
	if (s!=null)
	{
		java.io.File file=new java.io.File(s);
		setFolder(file);
	}
	else
	{
		setFolder(null);
	}

	updateLocale(null);
}

ActionListener actionListener=new ActionListener()
{
	// Someone clicked one of our buttons.
	public void actionPerformed(ActionEvent e)
	{
		changeFolder();
	}
};

public void changeFolder()
{
	File lastFile=getFolder();
	Window rootWindow=SwingUtilities.getWindowAncestor(this);
	Frame frame=null;
	if (rootWindow instanceof Frame)
		frame=(Frame)rootWindow;
	File chosenFolder=com.t4l.io.MiscFileDialog.openFolderDialog(lastFile,this,null);
	if (chosenFolder!=null)
	{
		setFolder(chosenFolder);
	}
}

public File getFolder()
{
	return theFolder;
}

@Override
public void setEnabled(boolean b)
{
	super.setEnabled(b);
	fileLabel.setEnabled(b);
	changeButton.setEnabled(b);
	chooseButton.setEnabled(b);
	instructionLabel.setEnabled(b);
}

public void setFolder(File file)
{
	if (file!=null)
	{
		// A missing folder is handled like no folder: the italic placeholder text is shown and the
		// chooser button appears.
		if (!file.exists())
		{
			file=null;
		}
	}
	if (file==null)
	{
		changeButton.setVisible(false);
		chooseButton.setVisible(true);
		fileLabel.setText(noFileLabel);
		fileLabel.setFont(fileLabel.getFont().deriveFont(Font.ITALIC));
		fileLabel.setIcon(null);
		boolean fireListeners=false;
		// Since file is null here, listeners fire only when a folder was set before; clearing an
		// already empty panel fires nothing.
		if (theFolder!=null && !theFolder.equals(file))
			fireListeners=true;
		theFolder=file;
		com.t4l.prefs.PreferenceManager.roaming.setString(prefKey,null);
		if (fireListeners)
			fireChangeListeners();
		return;
	}
	changeButton.setVisible(true);
	chooseButton.setVisible(false);
	fileLabel.setText(file.getName());
	fileLabel.setFont(fileLabel.getFont().deriveFont(Font.PLAIN));
	BufferedImage b=ImageUtilities.getFileIconImage(file);
	// Icons larger than 24 pixels in either dimension are scaled to 24 by 24; smaller ones keep
	// their size.
	if (b.getHeight()>24 ||
			b.getWidth()>24)
	{
		b=ImageUtilities.createScaledImage(b,24,24,true,true);
	}
	fileLabel.setIcon(new javax.swing.ImageIcon(b));
	boolean fireListeners=false;
	if (theFolder==null || !theFolder.equals(file))
		fireListeners=true;
	// theFolder is assigned before listeners run, so getFolder inside a listener already returns
	// the new folder.
	theFolder=file;
	if (fireListeners)
		fireChangeListeners();
	com.t4l.prefs.PreferenceManager.roaming.setString(prefKey,
			file.getAbsolutePath());
}

Vector listeners=new Vector();

public void addChangeListener(javax.swing.event.ChangeListener c)
{
	if (listeners==null)
		listeners=new Vector();
	listeners.add(c);
}
public void removeChangeListener(javax.swing.event.ChangeListener c)
{
	if (listeners==null)
		return;
	listeners.remove(c);
}

protected void fireChangeListeners()
{
	if (listeners==null)
		return;
	for(int i=0;i<listeners.size();i++)
	{
		javax.swing.event.ChangeListener l=(javax.swing.event.ChangeListener)listeners.get(i);
		// Each listener gets its own ChangeEvent, and an exception from one is printed so the loop
		// still reaches the rest.
		try
		{
			l.stateChanged(new javax.swing.event.ChangeEvent(this));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}

JLabel instructionLabel;
JLabel fileLabel;
JButton changeButton=new JButton();
JButton chooseButton=new JButton();
String prefKey;
boolean open;
JFileChooser folderChooser;

File theFolder;
private final String noFileLabel=
	com.t4l.util.Strings.Get("noFileLabel");

/**
 * The Locale argument is not read; button texts are looked up again on each call.
 */
public void updateLocale(Locale l)
{
	String changeFolder=com.t4l.util.Strings.Get("changeFolderButton");
	String chooseFolder=com.t4l.util.Strings.Get("chooseFolderButton");
	changeButton.setText(changeFolder);
	chooseButton.setText(chooseFolder);
}

}
