/*
 * Lets the user pick a text log and lists every file in its folder that passes the txt suffix
 * filter as a check box, with only the picked file ticked. Each time a box is toggled, the tree is
 * emptied and rebuilt from every ticked file. getEDT scans a file for dumps that follow an
 * AWT-EventQueue thread header and turns each dump into an array of lines. tree.add merges each
 * array into one path of counted nodes, so identical frame sequences share nodes and their counts
 * add up across files. Each window keeps its own state, and New Window opens another independent
 * one.
 */
package com.t4l.debug.gui;

import com.t4l.awt.MiscAWT;
import com.t4l.io.SuffixFileFilter;

import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

public class OccurrenceApp extends JFrame {

	public static void main(String[] args) {
		MiscAWT.invokeLater(new Runnable() {
			public void run() {
				OccurrenceApp app = new OccurrenceApp();
				app.pack();
				app.setVisible(true);
			}
		});
	}

	OccurrenceTree	tree		= new OccurrenceTree();
	JScrollPane		scrollPane	= new JScrollPane(tree);
	JPanel			fileList	= new JPanel(new GridBagLayout());
	JButton			addFile		= new JButton("Add AWT Thread Dumps From Log");
	JMenu			fileMenu	= new JMenu("File");
	JMenuItem		newWindowItem	= new JMenuItem("New Window");

	/**
	 * Row 0 holds the button and row 1 holds the check box list, which stretches only
	 * horizontally. Row 2 holds the tree; it is the only row with weighty 1.0, so it takes all the
	 * extra height.
	 */
	public OccurrenceApp() {
		getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.insets = new Insets(5, 5, 5, 5);
		getContentPane().add(addFile, c);
		c.gridy++;
		c.fill = GridBagConstraints.HORIZONTAL;
		getContentPane().add(fileList, c);
		c.gridy++;
		c.weighty = 1.0;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.BOTH;
		getContentPane().add(scrollPane, c);

		addFile.setToolTipText("Select a TXT file with an AWT thread dump.");
		addFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addFile();
			}
		});

		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		menuBar.add(fileMenu);
		fileMenu.add(newWindowItem);
		newWindowItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				OccurrenceApp app = new OccurrenceApp();
				app.pack();
				app.setVisible(true);
			}
		});
	}

	/**
	 * The same filter object is used as a FilenameFilter for the dialog and as a FileFilter for
	 * listing the folder, so SuffixFileFilter has to implement both.
	 */
	private SuffixFileFilter	txtFilter	= new SuffixFileFilter(
													"txt");
	/**
	 * Shared by every check box: any toggle rebuilds the whole tree from the currently ticked
	 * files.
	 */
	private ActionListener	fileCheckBoxListener = new ActionListener(){
		public void actionPerformed(ActionEvent e) {
			updateFileList();
		}
	};
	public void addFile() {
		FileDialog fd = new FileDialog(this);
		fd.setFilenameFilter(txtFilter);
		fd.setVisible(true);
		String s = fd.getFile();
		// A null file name means the dialog was cancelled, and the current list and tree are left
		// untouched.
		if (s == null) return;
		
		File file = new File(fd.getDirectory() + fd.getFile());
		// Each pick replaces the whole list, so boxes ticked earlier are dropped and only the
		// newly chosen file starts out selected.
		fileList.removeAll();
		File parent = file.getParentFile();
		// The FileFilter cast selects the listFiles overload that takes a FileFilter.
		File[] children = parent.listFiles((FileFilter)txtFilter);
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 0;
		for (int i = 0; i < children.length; i++) {
			if (children[i].isDirectory()) {
				continue;
			}
			// File.equals compares abstract paths, which is how the chosen file's box starts out
			// ticked.
			final JCheckBox checkBox = new JCheckBox(children[i].getName(), children[i].equals(file));
			// The File is stored on the box itself so updateFileList can recover it without a
			// separate map.
			checkBox.putClientProperty("file", children[i]);
			fileList.add(checkBox, c);
			checkBox.addActionListener(fileCheckBoxListener);
			c.gridy++;
		}
		// The tree is rebuilt first; the content pane is then revalidated so the new check boxes
		// are laid out and shown.
		updateFileList();
		getContentPane().invalidate();
		getContentPane().validate();
		getContentPane().repaint();
	}

	/**
	 * Counts are summed across files because tree.add increments matching nodes instead of
	 * replacing them; clearing first keeps unticked files out of the result.
	 */
	private void updateFileList(){
		clearTree();
		for (int i = 0; i < fileList.getComponentCount(); i++) {
			if (!(fileList.getComponent(i) instanceof JCheckBox)) continue;
			JCheckBox checkBox = (JCheckBox)fileList.getComponent(i);
			if (checkBox.isSelected()) {
				File file = (File)checkBox.getClientProperty("file");
				addFile(file);
			}
		}
	}
	
	/**
	 * Only the root's children are removed, through the model so the tree is notified; the root
	 * node itself stays. Walking from the last index down keeps the remaining indices valid while
	 * removing.
	 */
	private void clearTree() {
		DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)model.getRoot();
		for (int i = root.getChildCount() - 1; i >= 0; i--) {
			model.removeNodeFromParent((MutableTreeNode)root.getChildAt(i));
		}
			
	}

	private void addFile(File textFile) {
		Vector list = getEDT(textFile);
		for (int i = 0; i < list.size(); i++) {
			String[] lines = (String[])list.get(i);
			tree.add(lines);
		}
	}
	
	/**
	 * Drops everything up to and including the first ']'. For "[t]\tThread: x" it returns
	 * "\tThread: x". A line with no ']' gives indexOf -1, so substring(0) returns the line
	 * unchanged.
	 */
	private static String stripTimeStamp(String s) {
		int bracket = s.indexOf(']');
		s = s.substring(bracket + 1);
		return s;
	}
	
	/**
	 * EDT is null outside a dump. A header line opens a new dump, lines starting with two tabs are
	 * added to it, and the first line of any other kind closes it. For example, the lines
	 * "\tThread: AWT-EventQueue-0", "\t\tat a", "\t\tat b", "\tThread: main" yield one array
	 * {"\t\tat a", "\t\tat b"}. A second header seen while a dump is open starts a fresh Vector,
	 * so the open dump is dropped. On an IOException the trace is printed and the dumps completed
	 * so far are returned.
	 */
	protected static Vector getEDT(File file) {
		Vector list = new Vector();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			
			
			String s = br.readLine();
			Vector EDT = null;
			while (s != null) {
				s = stripTimeStamp(s);
				if (s.startsWith("\tThread: AWT-EventQueue")) {
					EDT = new Vector();
				}
				else if (EDT != null){
					if (s.startsWith("\t\t")) {
						EDT.add(s);
					}
					else {
						list.add((String[])EDT.toArray(new String[EDT.size()]));
						EDT = null;
					}
				}
				
				s = br.readLine();
			}
			// Flushes a dump that runs to the end of the file, because no closing line ever
			// arrives for it.
			if (EDT != null) {
				list.add((String[])EDT.toArray(new String[EDT.size()]));
			}

		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (br != null) {
				try {
					br.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return list;
	}
}
