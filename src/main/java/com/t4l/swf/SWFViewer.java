/*
 * Opens a window that lists an SWF movie's objects as a tree, loaded from the first argument or
 * from a file picked in the menu. setFile parses the file into an FSMovie and wraps it in a root
 * Node. That node's constructor wraps each movie object as a child node and numbers show-frame
 * objects from a shared counter.
 */
package com.t4l.swf;

import com.flagstone.transform.FSMovie;
import com.flagstone.transform.FSShowFrame;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;

public class SWFViewer {
	private final JFrame frame = new JFrame();
	private final JTree tree;
	
	public static void main(final String[] args) throws Exception {
		// Builds the window on the event thread and waits until it is built.
		EventQueue.invokeAndWait(new Runnable() { public void run() { new SWFViewer(args); }});
	}
	
	public SWFViewer(final String[] args) {
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JMenuBar menuBar = new JMenuBar();
		frame.setJMenuBar(menuBar);

		JMenu menu = new JMenu("Menu");
		menuBar.add(menu);
		
		JMenuItem file = new JMenuItem("File");
		file.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { chooseFile(); }});
		menu.add(file);

		tree = new JTree();
		JScrollPane scrollPane = new JScrollPane(tree);
		scrollPane.setPreferredSize(new Dimension(500,700));
		frame.add(scrollPane);
		
		if (args.length > 0) {
			setFile(new File(args[0]));
		}

		frame.pack();
		frame.setVisible(true);
	}

	public void chooseFile() {
		JFileChooser chooser = new JFileChooser();
		int response = chooser.showOpenDialog(frame);
		if (response == JFileChooser.APPROVE_OPTION) {
			setFile(chooser.getSelectedFile());
		}
	}
	
	public void setFile(File file) {
		try {
			FSMovie movie = new FSMovie(file.getAbsolutePath());
			// Resets the shared frame counter so each loaded movie numbers its frames from 1; a
			// file that fails to parse leaves the tree unchanged.
			frameCount = 0;
			SWFViewer.Node root = new SWFViewer.Node(movie);			
			((DefaultTreeModel)tree.getModel()).setRoot(root);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	static int frameCount = 0;
	public static class Node extends DefaultMutableTreeNode {
		Object fsObject;
		int frame = -1;
		/**
		 * Field initializers run before the constructor body, so this closure is ready when
		 * makeChildren adds children; raw movie objects are wrapped in new Nodes first.
		 */
		public Closure AddChildClosure = new Closure() { public void execute(Object input) { if(!(input instanceof Node)) { input = NodeTransformer.transform(input); } add((Node)input); }};
		public static Transformer NodeTransformer = new Transformer() { public Object transform(Object in) { return new SWFViewer.Node(in); }};

		public Node(Object o) {
			fsObject = o;
			if(fsObject instanceof FSShowFrame) {
				// Numbers follow construction order across the whole tree, so the third show-frame
				// object shows "3" after its text.
				frame = ++frameCount;
			}
			makeChildren();
		}
		
		public void makeChildren() {			
			// Only the movie root gets children; every other object is a leaf.
			if(fsObject instanceof FSMovie) {
				FSMovie movie = (FSMovie)fsObject;
				ArrayList children = movie.getObjects();
				CollectionUtils.forAllDo(children, AddChildClosure);
			}
		}
		
		@Override
		public String toString() {
			String s = fsObject.toString();
			if(frame != -1) {
				s += " " + frame;
			}
			return s;
		}
	}
}
