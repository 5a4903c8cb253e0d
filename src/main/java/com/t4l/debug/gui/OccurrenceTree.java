/*
 * A JTree that merges sequences of strings into a prefix tree. Each add walks down from the root;
 * at each level it either reuses the child whose text is equal and bumps its amount, or inserts a
 * new Occurrence with amount 1. After each step it re-sorts that parent's children by descending
 * amount. The renderer shows each node's text with its count on the right, and a node that is not
 * an Occurrence (the root) shows the sum of its children's counts. The custom UI stretches rows to
 * the viewport width and adds arrow-key expand and collapse.
 */
package com.t4l.debug.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class OccurrenceTree extends JTree {

	private static final long	serialVersionUID	= 1L;

	/**
	 * Orders by descending amount, so the most frequent frame comes first. Arrays.sort on objects
	 * is stable, so siblings with equal counts keep their current order.
	 */
	final static Comparator		hitComparator		= new Comparator() {
			public int compare(Object first, Object second) {
				Occurrence o1 = (Occurrence)first;
				Occurrence o2 = (Occurrence)second;
				return o2.amount - o1.amount;
			}
		};

	/**
	 * amount starts at 1 because a node is created on the first sighting of its text; each later
	 * match adds one.
	 */
	static class Occurrence extends DefaultMutableTreeNode {
		private static final long	serialVersionUID	= 1L;
		int							amount				= 1;

		public Occurrence(String string) {
			super(string);
		}

		public String toString() {
			return getUserObject() + " " + amount;
		}

	}

	class OccurrenceTreeRenderer implements TreeCellRenderer {
		JPanel		panel	= new JPanel(new GridBagLayout());
		JLabel	text =	new JLabel();
		JLabel amount	= new JLabel();
		OccurrenceTreeRenderer() {
			amount.setForeground(Color.gray);
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.anchor = GridBagConstraints.WEST;
			c.weightx = 1.0;
			c.weighty = 0.0;
			panel.add(text, c);
			c.gridx++;
			c.anchor = GridBagConstraints.EAST;
			c.insets = new Insets(0, 0, 0, 4);
			panel.add(amount, c);
			panel.setBackground(Color.white);
			text.setOpaque(true);
		}
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {

			DefaultMutableTreeNode n = (DefaultMutableTreeNode)value;
			text.setText(n.getUserObject().toString());
			if (value instanceof Occurrence) {
				Occurrence o = (Occurrence)value;
				amount.setText(Integer.toString(o.amount));
			} else {
				// Every child is cast to Occurrence, which holds because addOccurrence only ever
				// inserts Occurrence nodes under the root.
				int total = 0;
				for (int i = 0; i < n.getChildCount(); i++) {
					Occurrence o = (Occurrence)n.getChildAt(i);
					total += o.amount;
				}
				amount.setText(Integer.toString(total));
			}

			if (!selected) {
				text.setForeground(SystemColor.textText);
				text.setBackground(SystemColor.text);
				amount.setForeground(Color.gray);
			} else {
				text.setForeground(SystemColor.textHighlightText);
				text.setBackground(SystemColor.textHighlight);
				amount.setForeground(Color.black);
			}

			return panel;
		}
	}

	class OccurrenceTreeUI extends BasicTreeUI {
		OccurrenceTreeUI() {
			// addKeyListener, getSelectionRows, expandRow and collapseRow resolve to the enclosing
			// OccurrenceTree, since BasicTreeUI has none of them. Right expands the first selected
			// row and Left collapses it.
			addKeyListener(new KeyAdapter(){
				public void keyPressed (KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
						int[] rows = getSelectionRows();
						if (rows != null && rows.length > 0) {
							expandRow(rows[0]);
						}
					}
					else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
						int[] rows = getSelectionRows();
						if (rows != null && rows.length > 0) {
							collapseRow(rows[0]);
						}					
					}
				}
			});
		}
		/**
		 * Widens the row to the viewport's right edge so the renderer panel pushes the count label
		 * to the visible edge. For example, bounds.x 40 in a 300-pixel viewport gives a width of
		 * 260. Outside a viewport the row keeps its own width.
		 */
		protected void paintRow (Graphics g, Rectangle clipBounds, Insets insets, Rectangle bounds, TreePath path, int row, boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf) {
			int farRightSide = bounds.x + bounds.width;
			if (getParent() instanceof JViewport){
				JViewport jv = (JViewport)OccurrenceTree.this.getParent();
				farRightSide = jv.getWidth();
			}
			bounds.width = farRightSide - bounds.x;
			super.paintRow(g, clipBounds, insets, bounds, path, row, isExpanded, hasBeenExpanded, isLeaf);
		}
	}

	public OccurrenceTree() {
		// clear runs before the renderer is set, so the root is a DefaultMutableTreeNode that the
		// renderer's cast accepts.
		clear();
		setCellRenderer(new OccurrenceTreeRenderer());
		setUI(new OccurrenceTreeUI());
	}

	public void clear() {
		DefaultTreeModel model = (DefaultTreeModel)getModel();
		model.setRoot(new DefaultMutableTreeNode("root"));
	}

	/**
	 * Each element is turned into text with toString, so both String lines and StackTraceElement
	 * frames work. {"a","b"} followed by {"a","c"} gives a(2) with children b(1) and c(1).
	 */
	public void add(Object lines[]) {
		MutableTreeNode lastNode = (MutableTreeNode)getModel().getRoot();
		for (int i = 0; i < lines.length; i++) {
			lastNode = addOccurrence(lastNode, lines[i].toString());
		}
	}

	public void dump() {
		DefaultTreeModel model = (DefaultTreeModel)getModel();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)model.getRoot();
		dump(root, "");
	}

	private static void dump(TreeNode node, String indention) {
		System.out.println(indention + node.toString());
		for (int i = 0; i < node.getChildCount(); i++) {
			dump(node.getChildAt(i), indention + "  ");
		}
	}

	/**
	 * A linear scan finds a child with equal text. The finally block re-sorts the parent whether a
	 * node was reused or inserted, because an increment can change the order.
	 */
	private Occurrence addOccurrence(MutableTreeNode parent, String text) {
		try {
			for (int i = 0; i < parent.getChildCount(); i++) {
				Occurrence o = (Occurrence)parent.getChildAt(i);
				if (o.getUserObject().equals(text)) {
					o.amount++;
					return o;
				}
			}
			DefaultTreeModel model = (DefaultTreeModel)getModel();
			Occurrence newChild = new Occurrence(text);
			model.insertNodeInto(newChild, parent, parent.getChildCount());
			return newChild;
		} finally {
			sort(parent);
		}
	}

	/**
	 * Takes a snapshot of the children, sorts the snapshot, reinserts the nodes in sorted order
	 * directly on the node, and then notifies the model that the parent changed.
	 */
	private void sort(MutableTreeNode parent) {
		MutableTreeNode children[] = new MutableTreeNode[parent.getChildCount()];
		for (int i = 0; i < parent.getChildCount(); i++) {
			children[i] = (MutableTreeNode)parent.getChildAt(i);
		}

		Arrays.sort(children, hitComparator);
		for (int i = 0; i < parent.getChildCount(); i++) {
			parent.remove(0);
		}

		for (int i = 0; i < children.length; i++) {
			parent.insert(children[i], i);
		}
		DefaultTreeModel model = (DefaultTreeModel)getModel();
		model.nodeChanged(parent);
	}


}
