/*
 * Presents a labelled, single-selection list of JLabel items that always shows a vertical
 * scrollbar, drawn by the inner renderer from each item's text and icon. The constructor fills the
 * model, pins the scroll pane to its preferred size and forwards each settled selection change to
 * the listeners registered through addListener. updateList replaces the model contents, and the
 * font and icon-size methods restyle the items afterwards.
 */
package com.t4l.editor.widgets;

import com.t4l.OSTricks;
import com.t4l.editor.Editor;
import com.t4l.swing.FixedJList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.SystemColor;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ScrollingListWidget implements Widgets {

	/**
	 * Holds ListSelectionListeners; fireListener casts every entry, so an object of any other type
	 * fails there.
	 */
	Vector listeners = new Vector();
	
	FixedJList list;
	DefaultListModel model;
	String label;
	JLabel jlabel;
	JLabel[] labels;
	public JScrollPane scrollingList;

	public ScrollingListWidget(String label, JLabel[] labels) {
		
		this.label = label;
		jlabel = new JLabel(label);
		model = new DefaultListModel();
		list = new FixedJList(model);

		// Cell Renderer
		list.setCellRenderer(new ListCellRendererUI());
		
		// Parameters

		list.setVisibleRowCount(3);
		list.setValueIsAdjusting(false);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Only events whose getValueIsAdjusting is false are passed on, so a drag across several
		// rows notifies listeners once when it ends rather than once for every row.
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting()) {
					fireListener(e);
				}
			}
		});
		// Filling before sizing makes the preferred size below reflect the items together with the
		// visible row count of 3.
		updateList(labels);
		list.updateUI();

		// ScrolledList
		
		scrollingList = new JScrollPane(list, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollingList.validate();
		Dimension d = scrollingList.getPreferredSize();
		// Setting the minimum, maximum and preferred size to the same value keeps GridBagLayout
		// from growing or shrinking the scroll pane when items or fonts change later.
		scrollingList.setMinimumSize(d);
		scrollingList.setSize(d);
		scrollingList.setMaximumSize(d);
		scrollingList.setPreferredSize(d);
		scrollingList.validate();
		
		updateList(labels);
	}

	public void updateList(JLabel[] labels) {
		// A null array leaves both the model and the stored labels unchanged; an empty array
		// clears the list.
		if (labels == null) {
			return;
		}
		this.labels = labels;
		model.removeAllElements();
		for (int i = 0; i < labels.length; i++) {
			model.add(i, labels[i]);
		}
	}
	
	public void setSelectionInterval(int i, int i2) {
		if (list == null) {
			return;
		}
		list.setSelectionInterval(i, i2);
	}
	
	public void addToPanel(JPanel panel, GridBagConstraints c, int orientation) {
		
		GridBagConstraints cln = (GridBagConstraints)c.clone();
		
		if (orientation == HORIZONTAL) {
			c.gridx++;
			c.gridy = 0;
		}
		else {
			c.gridx = 0;
			c.gridy++;
		}
		
		// Label
		
		c.fill = GridBagConstraints.NONE;
		// A zero bottom inset keeps the label tight against the list below it; the insets are
		// replaced from the copy before the list is added.
		c.insets.bottom = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.anchor = GridBagConstraints.NORTHWEST;
		panel.add(jlabel, c);
		
		// List
		
		c.gridy++;
		// The list goes one row below its label and spans two columns, and c.gridy stays on that
		// row after return, so a following vertical widget starts below the list.
		c.fill = GridBagConstraints.BOTH;
		c.insets = cln.insets;
		c.weighty = 0.0;
		c.weightx = 2.0;
		c.gridwidth = 2;		
		Editor.scrollListSelectionToVisible(scrollingList);
		panel.add(scrollingList, c);
		
		// Restore constrains
		
		c.insets = cln.insets;
		c.fill = cln.fill;
		c.gridwidth = cln.gridwidth;
		c.gridheight = cln.gridheight;
		c.weightx = cln.weightx;
		c.weighty = cln.weighty;
		c.anchor = cln.anchor;
		cln = null;
	}
	
	public JPanel getPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		addToPanel(panel, c, VERTICAL);
		return panel;
	}

	public void addListener(Object l) {
		listeners.add(l);
	}
	
	public void removeListener(Object l) {
		listeners.remove(l);
	}
	
	public void fireListener(Object l) {
		if (listeners == null) {
			return;
		}
		for (int a = 0; a < listeners.size(); a++)
			((ListSelectionListener)listeners.elementAt(a)).valueChanged((ListSelectionEvent)l);
	}
	
	public void setVisible(boolean b) {
		jlabel.setVisible(b);
		scrollingList.setVisible(b);
	}
	
	public void setListFontSize(float s) {
		list.setFont(list.getFont().deriveFont(s));
	}
	
	/**
	 * Rescales each item's current icon image to s by s pixels, and every item must be a JLabel
	 * holding an ImageIcon. The already scaled image is the source, so shrinking and then
	 * enlarging again loses detail. A size of zero or less skips the scaling.
	 */
	public void setListIconSize(int s) {
		if (s > 0) {
			int size = list.getModel().getSize();
			for (int i = 0; i < size; i++) {
				JLabel item = (JLabel)list.getModel().getElementAt(i);
				Image image = ((ImageIcon)item.getIcon()).getImage();
				ImageIcon icon = new ImageIcon(image.getScaledInstance(s,s,Image.SCALE_FAST));
				item.setIcon(icon);
			}
		}
		list.validate();
	}

	public void setSize(Dimension d) {
		scrollingList.setSize(d);
	}
	
	public void setSelectedIndex(int s) {
		list.setSelectedIndex(s);
	}
	
	public void updateUI() {
		list.updateUI();
	}
	
	public Font getFont() {
		return list.getFont();
	}
	
	public DefaultListModel getModel() {
		return model;
	}
	
	public void setFont(Font font) {
		list.setFont(font);
	}
	
	public JScrollPane getScrollPane() {
		return scrollingList;
	}
	
	public void setLabelText(String t) {
		jlabel.setText(t);
	}

	/**
	 * Draws each JLabel model element by copying its text onto the default label (blank when
	 * showText is false) along with its icons. It adds an empty border inset pixels wide on every
	 * side and uses system text colours. Values of other types get the default rendering.
	 */
	class ListCellRendererUI extends DefaultListCellRenderer
	{
		int     inset = 5;
		boolean showText;

		protected Color selectedColor      = SystemColor.textHighlight;
		protected Color lightSelectedColor = new Color(211, 243, 255);

		public ListCellRendererUI()
		{
			this(true);
		}

		public ListCellRendererUI(boolean showText)
		{
			this.showText = showText;
			// On Windows the selection background is this fixed colour instead of the system
			// highlight colour.
			if (OSTricks.usingWindows) {
				selectedColor = new Color(152, 184, 254);
			}
		}

		public ListCellRendererUI(boolean showText, int inset)
		{
			this(showText);
			this.inset = inset;
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
			// A disabled list draws every row as unselected.
			if(!list.isEnabled())
				isSelected = false;
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
			if (value instanceof JLabel) {
				JLabel t = (JLabel) value;

				if(showText)
					label.setText(t.getText());
				else
					label.setText("");

				label.setIcon(t.getIcon());
				label.setDisabledIcon(t.getDisabledIcon());
				Border emptyBdr = BorderFactory.createEmptyBorder(inset, inset, inset, inset);
				label.setBorder(emptyBdr);
				label.setBackground(isSelected ? selectedColor : SystemColor.text);
				label.setForeground(isSelected ? SystemColor.textHighlightText : SystemColor.textText);
			}
			return label;
		}
	}
}
