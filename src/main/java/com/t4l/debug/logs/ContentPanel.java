/*
 * Shows one LogReport as searchable plain text, optionally topped by a grid of editable key/value
 * fields. setReport is the entry point: when editing is on it has TablePanel.install build the
 * grid and gets back the keys the grid left out, then renders those keys, the comments and the
 * report body into the text pane. Edits in the grid are written straight into the shared
 * lastReport by a document listener. Popup menu actions change lastReport and then call setReport
 * again to rebuild the whole view, and install swaps the scroll pane's view and notifies the
 * registered change listeners.
 */
package com.t4l.debug.logs;

import com.t4l.swing.TextSearchBar;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Contains a LogReport in a visual form.
 */
class ContentPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Keys that TablePanel.install never turns into fields; their values are returned to setReport
	 * and shown in the text pane instead.
	 */
	public static final Set<String> UNEDITABLE_KEYS = new HashSet<String>();
	static {
		UNEDITABLE_KEYS.add("Application");
		UNEDITABLE_KEYS.add("Domain");
		UNEDITABLE_KEYS.add("IP");
		UNEDITABLE_KEYS.add("Index");
		UNEDITABLE_KEYS.add("JRE");
		UNEDITABLE_KEYS.add("Message");
		UNEDITABLE_KEYS.add("Platform");
		UNEDITABLE_KEYS.add("Type");
		UNEDITABLE_KEYS.add("Version");
		UNEDITABLE_KEYS.add("Date");
	}

	/**
	 * Grid of label/field rows for a report's editable keys; each field stores its key as a client
	 * property so the shared listeners know which value to change.
	 */
	class TablePanel extends JPanel {
		private static final long serialVersionUID = 1L;
		/**
		 * Client property name under which each field keeps its report key.
		 */
		String KEY_VALUE = "LogApp.tablePanel.key";
		MouseAdapter textPopupListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				processPopup(e);
			}

			public void mousePressed(MouseEvent e) {
				processPopup(e);
			}

			public void mouseReleased(MouseEvent e) {
				processPopup(e);
			}

			// Press, release and click all route here because which of them is the popup trigger
			// differs by platform; only components tagged with a key get "Remove Value", and a
			// menu with no items is not shown.
			private void processPopup(final MouseEvent e) {
				if (e.isPopupTrigger()) {
					final JMenuItem removeValueItem = new JMenuItem("Remove Value");
					JPopupMenu popup = new JPopupMenu();
					final String keyName = (String) ((JComponent) e.getComponent())
							.getClientProperty(KEY_VALUE);
					if (keyName != null)
						popup.add(removeValueItem);
					removeValueItem.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							try {
								lastReport.removeKey(keyName);
							} catch (Exception e2) {
								e2.printStackTrace();
							} finally {
								// Rebuilds the view in finally, so the grid is redrawn from
								// lastReport even when the removal throws.
								setReport(lastReport);
							}
						}
					});
					if (popup.getComponentCount() > 0)
						popup.show(e.getComponent(), e.getX(), e.getY());
				}
			};
		};

		/**
		 * Every insert, removal or attribute change copies the edited field's full text into
		 * lastReport under its key, so the report follows each keystroke.
		 */
		DocumentListener fieldListener = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				changedUpdate(e);
			}

			public void removeUpdate(DocumentEvent e) {
				changedUpdate(e);
			}

			public void changedUpdate(DocumentEvent e) {
				// The event carries only the Document, so the owning text component is found by
				// searching the tree from ContentPanel.
				JTextComponent jtc = getTextComponent(ContentPanel.this, e.getDocument());
				String keyName = (String) jtc.getClientProperty(KEY_VALUE);
				try {
					lastReport.setValue(keyName, jtc.getText());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		};

		/**
		 * Depth-first search that returns the first text component using doc, or null if none in
		 * the subtree does.
		 */
		private JTextComponent getTextComponent(JComponent jc, Document doc) {
			if (jc instanceof JTextComponent) {
				JTextComponent jtc = (JTextComponent) jc;
				if (jtc.getDocument() == doc)
					return jtc;
			}
			for (int i = 0; i < jc.getComponentCount(); ++i) {
				JComponent child = (JComponent) jc.getComponent(i);
				JTextComponent jtc = getTextComponent(child, doc);
				if (jtc != null)
					return jtc;
			}
			return null;
		}

		public TablePanel() {

		}

		/**
		 * Recreate the panel's GUI.
		 *
		 * @return
		 * <ul>
		 * <li>the keys not used to draw the table (i.e. NOT editable)
		 * <li>the values associated with those keys
		 * </ul>
		 */
		public Map<String, String> install(LogReport r) {
			// Drops the previous report's rows before building new ones.
			removeAll();
			setLayout(new GridBagLayout());

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 2;
			c.fill = GridBagConstraints.HORIZONTAL;
			// Row 0 is a separator spanning both columns, so key rows start at row 1.
			add(new JSeparator(), c);

			c.gridwidth = 1;
			++c.gridy;
			c.insets = new Insets(3, 3, 3, 3);
			c.weighty = 1.0f;

			Map<String, String> map = r.getValues();
			Map<String, String> returnValue = new TreeMap<String, String>(); // for uneditable keys/values
			// Sorting the keys gives rows in alphabetical order.
			TreeSet<String> sortedKeys = new TreeSet<String>(map.keySet());
			for (Iterator<String> keyIter = sortedKeys.iterator(); keyIter.hasNext();) {
				String key = keyIter.next();
				String value = map.get(key);

				if (UNEDITABLE_KEYS.contains(key)) {
					returnValue.put(key, value);
					continue;
				}

				// A short single-line value gets a text field with its label anchored EAST; any
				// other value gets a wrapping text area with its label anchored NORTHEAST, so the
				// label lines up with the first line.
				boolean useField = useField(value);
				c.fill = GridBagConstraints.NONE;
				c.gridx = 0;
				c.weightx = 0.0f;
				if (useField)
					c.anchor = GridBagConstraints.EAST;
				else
					c.anchor = GridBagConstraints.NORTHEAST;
				add(new JLabel(key + ":"), c);
				c.fill = GridBagConstraints.HORIZONTAL;
				++c.gridx;
				c.weightx = 1.0f;
				c.anchor = GridBagConstraints.WEST;
				if (useField(value)) {
					JTextField textField = new JTextField(value);
					textField.putClientProperty(KEY_VALUE, key);
					textField.getDocument().addDocumentListener(fieldListener);
					add(textField, c);
					textField.addMouseListener(textPopupListener);
				} else {
					JTextArea textArea = new JTextArea(value);
					textArea.setWrapStyleWord(true);
					textArea.setLineWrap(true);
					textArea.putClientProperty(KEY_VALUE, key);
					textArea.getDocument().addDocumentListener(fieldListener);
					JScrollPane scrollPane = new JScrollPane(textArea);
					// Keeps a multi-line area at least 100 by 100 when the grid is squeezed.
					scrollPane.setMinimumSize(new Dimension(100, 100));
					add(scrollPane, c);
					textArea.addMouseListener(textPopupListener);
				}
				++c.gridy;
			}

			// Equal sizes mean no row was added, either because every key is uneditable or because
			// the report has no values (0 == 0).
			if (map.size() == returnValue.size()) {
				c.gridx = 0;
				// The message takes the rest of its row.
				c.gridwidth = GridBagConstraints.REMAINDER;
				c.weightx = 1.0f;
				add(new JLabel("This log doesn't contain any editable fields."), c);
			}

			return returnValue;
		}

		/**
		 * For example "abc" gives true, a 60-character string gives false, and any string with a
		 * line break gives false.
		 */
		boolean useField(String text) {
			if (text.contains("\n") || text.contains("\r"))
				return false;
			return text.length() < 60;
		}
	}

	TablePanel tablePanel = new TablePanel();
	JTextPane textPane = new JTextPane();
	/**
	 * The bar is bound to textPane; install compares the view with its text component to decide
	 * what to show.
	 */
	TextSearchBar searchBar = TextSearchBar.createFirefoxStyleBar(textPane);
	JScrollPane scrollPane = new JScrollPane(textPane);
	JComponent logPane = new JPanel(new GridBagLayout());
	JPopupMenu popup = new JPopupMenu();
	JCheckBoxMenuItem editValuesItem = new JCheckBoxMenuItem("Edit Values");
	JMenuItem addValueItem = new JMenuItem("Add Value...");
	JMenuItem addCommentItem = new JMenuItem("Add Comment...");

	/**
	 * Shows the add/edit menu on the text pane for whichever mouse event is the platform's popup
	 * trigger.
	 */
	MouseInputAdapter popupMouseListener = new MouseInputAdapter() {
		public void mouseClicked(MouseEvent e) {
			if (e.isPopupTrigger())
				popup.show(e.getComponent(), e.getX(), e.getY());
		}

		public void mousePressed(MouseEvent e) {
			if (e.isPopupTrigger())
				popup.show(e.getComponent(), e.getX(), e.getY());
		}

		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger())
				popup.show(e.getComponent(), e.getX(), e.getY());
		}
	};

	/**
	 * Edit Values toggles textActive and redraws only when the text pane is showing and a report
	 * is loaded; the add items redraw only when LogApp reports a change.
	 */
	ActionListener popupActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == editValuesItem) {
				textActive = editValuesItem.isSelected();
				if (textPane.isShowing() && lastReport != null) {
					setReport(lastReport);
				}
			} else if (e.getSource() == addValueItem) {
				boolean changed = LogApp.addValue(SwingUtilities.getWindowAncestor(ContentPanel.this), lastReport);
				if (changed)
					setReport(lastReport);
			} else if (e.getSource() == addCommentItem) {
				boolean changed = LogApp.addComment(SwingUtilities.getWindowAncestor(ContentPanel.this), lastReport);
				if (changed)
					setReport(lastReport);
			}
		}
	};

	/**
	 * Whether the field grid is shown above the text.
	 */
	boolean textActive = false;
	List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
	/**
	 * Report last passed to setReport; every field edit and menu action works on it.
	 */
	LogReport lastReport;

	/**
	 * Stacks search bar, field grid and scroll pane in one column; only the scroll pane has
	 * vertical weight, so it takes the extra height.
	 */
	ContentPanel() {
		super(new GridBagLayout());

		popup.add(addCommentItem);
		popup.add(editValuesItem);
		popup.add(addValueItem);

		editValuesItem.addActionListener(popupActionListener);
		addValueItem.addActionListener(popupActionListener);
		addCommentItem.addActionListener(popupActionListener);

		scrollPane.setPreferredSize(new Dimension(600, 600));

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0f;
		c.weighty = 0.0f;
		c.fill = GridBagConstraints.BOTH;
		add(searchBar, c);
		++c.gridy;
		add(tablePanel, c);
		c.weighty = 1.0f;
		++c.gridy;
		c.fill = GridBagConstraints.BOTH;
		add(scrollPane, c);

		textPane.addMouseListener(popupMouseListener);

		install(null);
	}

	public void addViewListener(ChangeListener l) {
		changeListeners.add(l);
	}

	/**
	 * A null argument means the text pane. Returns early, without firing listeners, when jc is
	 * already showing; the search bar appears only for the text pane, and the grid only when
	 * editing is on as well.
	 */
	public void install(JComponent jc) {
		if (jc == null)
			jc = textPane;

		if (jc.isShowing())
			return;

		scrollPane.getViewport().setView(jc);
		searchBar.setVisible(jc == searchBar.getTextComponent());
		tablePanel.setVisible(textActive && jc == searchBar.getTextComponent());

		fireChangeListeners();
	}

	protected void fireChangeListeners() {
		for (int i = 0; i < changeListeners.size(); ++i) {
			changeListeners.get(i).stateChanged(new ChangeEvent(this));
		}
	}

	/**
	 * The text pane is installed first, then the grid's visibility is set from textActive whether
	 * or not install returned early.
	 */
	public synchronized void setReport(LogReport l) {
		install(textPane);
		tablePanel.setVisible(textActive);

		// A null report clears the text and returns before the finally, so lastReport keeps the
		// previous report.
		if (l == null) {
			textPane.setText("");
			return;
		}

		// Without the grid every key goes into the text; with it only the keys the grid skipped.
		Map<String, String> keysToDisplay = l.getValues();
		if (tablePanel.isVisible()) {
			keysToDisplay = tablePanel.install(l);
			revalidate();
			invalidate();
			repaint();
		}

		try {
			String text = "";

			for (Iterator<String> keys = keysToDisplay.keySet().iterator(); keys.hasNext();) {
				String key = keys.next();
				String value = l.getValue(key);
				// A stack trace is cut to its first line plus " ...", so "Error\n\tat x" becomes
				// "Error ...".
				if ("Stack-trace".equals(key)) {
					int i = value == null ? -1 : value.indexOf('\n');
					if (value != null && i != -1)
						value = value.substring(0, i) + " ...";
				}
				// Keys whose value is null are left out.
				if (value != null)
					text += "\n" + key + "=" + value;
			}
			text += "\n";

			LogComment[] comments = l.getComments();
			if ((comments.length > 0)) {
				DateFormat format = DateFormat.getDateInstance();
				text += "\n--------- BEGIN COMMENTS ---------\n\n";
				for (int i = 0; i < comments.length; ++i) {
					text += comments[i].getAuthor() + " (" + format.format(comments[i].getDate()) + "):\n"
							+ comments[i].getContent() + "\n\n";
				}
				text += "\n---------- END COMMENTS ----------";
			}

			text += l.getBody();
			text = text.replace("&nbsp;", " ");

			textPane.setText(text);

			// Queued on the event thread so the scroll reset runs after the pane has taken the new
			// text.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					scrollPane.getViewport().setViewPosition(new Point(0, 0));
				}
			});
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			// lastReport is updated even when building the text throws.
			lastReport = l;
		}
	}
}
