/*
 * Shows a debug window for browsing and editing the key=value data of PreferenceManager instances
 * that are held in public fields of PreferenceManager, one combo box entry per field. The Debugger
 * SHOW_PREFERENCES mask decides whether the single shared frame is visible, and the frame is
 * created lazily on the event thread. The key and value fields filter the listing, and edits typed
 * into the text pane are parsed back into the selected manager. Refreshes and saves are batched
 * through flags and invokeLater, while the adjusting counter stops the frame's own text changes
 * from starting another save or refresh.
 */
package com.t4l.prefs.swing;

import com.t4l.debug.Debugger;
import com.t4l.prefs.PreferenceManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A UI for seeing and editing preferences.
 * 
 */
public class PreferenceFrame extends javax.swing.JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * The single shared instance, created only by the updateVisibility runnable on the event
	 * thread and stays null until the mask is first active; hiding keeps it for reuse.
	 */
	static PreferenceFrame frame = null;

	// forces static initialization and shows or hides the frame according
	// to the debug mask.
	public static void initialize() {
		updateVisibility();
	}
	
	static {
		// Runs once at class load, which initialize() forces, so later toggles of the mask show or
		// hide the frame.
		Debugger.Mask.SHOW_PREFERENCES.addStaticChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e) {
				updateVisibility();
			}
		});
	}

	/**
	 * Creates the frame on the first activation and reuses it after that; when the mask is
	 * inactive an existing frame is only hidden.
	 */
	static Runnable updateVisibility = new Runnable() {
		public void run() {
			if (Debugger.Mask.SHOW_PREFERENCES.isActive()) {
				if (frame == null) {
					frame = new PreferenceFrame();
				}
				frame.setVisible(true);
			} else {
				if (frame != null) {
					frame.setVisible(false);
				}
			}
		}
	};

	
	private static void updateVisibility() {
		SwingUtilities.invokeLater(updateVisibility);
	}


	/**
	 * Combo box entry pairing a manager with its field name; toString supplies the text the combo
	 * box displays.
	 */
	class PreferenceReference {
		PreferenceManager preference;
		String name;

		PreferenceReference(PreferenceManager pm, String name) {
			this.preference = pm;
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	JLabel comboLabel = new JLabel("Preferences:");
	JLabel keyLabel = new JLabel("Key:");
	JLabel valueLabel = new JLabel("Value:");
	JComboBox<PreferenceReference> comboBox = new JComboBox<PreferenceReference>();
	JTextField keyField = new JTextField("", 20);
	JTextField valueField = new JTextField("", 20);
	JEditorPane textPane = new JEditorPane();

	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			updateResultsLater();
		}
	};

	/**
	 * Shared by the key and value filter fields; inserts and removals go through changedUpdate, so
	 * any edit refilters unless adjusting is set.
	 */
	DocumentListener fieldListener = new DocumentListener() {

		public void insertUpdate(DocumentEvent e) {
			this.changedUpdate(e);
		}

		public void removeUpdate(DocumentEvent e) {
			this.changedUpdate(e);
		}

		public void changedUpdate(DocumentEvent e) {
			if (adjusting > 0) {
				return;
			}

			updateResultsLater();
		}

	};

	/**
	 * Reentrancy counter raised around programmatic text updates and saves; while above zero,
	 * every listener ignores events and updateResults returns at once.
	 */
	private int adjusting = 0;

	public PreferenceFrame() {
		super("Preferences");

		try {
			// build a list & hook into the preferences collection:
			Field[] fields = PreferenceManager.class.getFields();
			for (int index = 0; index < fields.length; index++) {
				if ((fields[index].getModifiers() | Modifier.STATIC) <= 0) {
					continue;
				}
				// Reads the field's static value; any exception ends the loop in the catch below,
				// leaving the combo box with the entries added so far.
				Object obj = fields[index].get(null);
				if (PreferenceManager.class.isInstance(obj)) {
					PreferenceManager pm = (PreferenceManager) obj;

					// hook into all of the listeners:
					pm.addPropertyChangeListener(new PropertyChangeListener() {

						// Any change in this manager refreshes the listing unless it came from
						// this frame's own save.
						public void propertyChange(PropertyChangeEvent evt) {
							if (adjusting > 0) {
								return;
							}

							updateResultsLater();
						}

					});
					// build a reference to the property:
					comboBox.addItem(new PreferenceReference(pm, fields[index]
							.getName()));
				}
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}

		// Set up this frame with an appropriate layout and UI elements.
		JPanel controls = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(3, 3, 3, 3);

		c.weightx = 0;
		c.weighty = 1;
		c.anchor = GridBagConstraints.EAST;
		controls.add(comboLabel, c);
		c.gridy++;
		controls.add(keyLabel, c);
		c.gridy++;
		controls.add(valueLabel, c);

		c.gridy = 0;
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1;
		controls.add(comboBox, c);
		c.gridy++;
		controls.add(keyField, c);
		c.gridy++;
		controls.add(valueField, c);

		// hook ui elements into the update handler:
		comboBox.addActionListener(actionListener);
		keyField.getDocument().addDocumentListener(fieldListener);
		valueField.getDocument().addDocumentListener(fieldListener);

		// =======================================
		// set up the content pane:
		c = new GridBagConstraints();

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		this.getContentPane().setLayout(new GridBagLayout());
		c.insets = new Insets(6, 6, 6, 6);
		this.getContentPane().add(controls, c);

		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.gridy++;

		JScrollPane scrollPane = new JScrollPane(textPane);
		c.insets = new Insets(6, 0, 0, 0);
		this.getContentPane().add(scrollPane, c);
		
		textPane.setEditable(true);
		// Typing in the pane schedules a write back to the selected manager.
		textPane.getDocument().addDocumentListener(new DocumentListener() {

			public void insertUpdate(DocumentEvent e) {
				this.changedUpdate(e);
			}

			public void removeUpdate(DocumentEvent e) {
				this.changedUpdate(e);
			}

			public void changedUpdate(DocumentEvent e) {
				if (adjusting > 0) {
					return;
				}

				saveTextToPreferencesLater();
				
			}

		});
		
		scrollPane.setPreferredSize( new Dimension(400,400));

		// Fills the pane at once for the first selected entry so pack() sizes the frame around
		// real content.
		updateResults();
		pack();
	}


	/**
	 * Batches saves: several edits before the event thread runs queue several runnables, but the
	 * first clears the flag and the rest return. Access is synchronized on the runnable.
	 */
	private boolean saveNeeded = false;
	Runnable saveTextRunnable = new Runnable() {

		@Override
		public void run() {
			synchronized (saveTextRunnable) {
				if (!saveNeeded) {
					return;
				}
				saveNeeded = false;
			}
			saveTextToPreferences();

		}

	};

	private void saveTextToPreferencesLater() {
		synchronized (saveTextRunnable) {
			saveNeeded = true;
			SwingUtilities.invokeLater(saveTextRunnable);
		}

	}

	/**
	 * Parses the pane text as lines of key=value. Example: "a=1\nb=x=y" calls setString("a","1")
	 * and then setString("b","x=y"), because only the first '=' on a line splits it.
	 */
	private void saveTextToPreferences() {
		adjusting++;
		try {
			PreferenceReference r = (PreferenceReference) comboBox
					.getSelectedItem();

			if (r == null) {
				return;
			}

			PreferenceManager p = r.preference;

			String text = textPane.getText();


			StringBuffer key = new StringBuffer();
			StringBuffer value = new StringBuffer();
			boolean readingKey = true;

			// The store is cleared only when both filters are empty, since only then does the pane
			// hold every key; with a filter, keys that are not listed survive.
			if( keyField.getText().length() == 0 &&
					valueField.getText().length() == 0 ) {
				p.clear();
			}
			for( int index = 0; index < text.length(); index++ ) {
				char ch = text.charAt( index );
				if( readingKey ) {
					if( ch == '=' ) {
						readingKey = false;
					}else {
						key.append( ch );
					}
				} else {
					if( ch == '\n' || ch == '\r' ) {
						p.setString( key.toString(), value.toString() );
						key.delete( 0, key.length() );
						value.delete( 0, value.length() );
						readingKey = true;
					} else {
						value.append( ch );
					}
				}
			}
			// Saves a last pair that has no trailing newline, such as "b=2" at the end of the
			// text.
			if( key.length() > 0 ) {
				p.setString( key.toString(), value.toString() );
			}

		} finally {
			adjusting--;
		}

	}

	private boolean updateNeeded = false;
	Runnable updateRunnable = new Runnable() {

		public void run() {
			synchronized (updateRunnable) {
				if (!updateNeeded) {
					return;
				}
				updateNeeded = false;
			}
			updateResults();
		}

	};

	private void updateResultsLater() {
		synchronized (updateRunnable) {
			updateNeeded = true;
			SwingUtilities.invokeLater(updateRunnable);

		}

	}

	/**
	 * Rebuilds the pane from the selected manager, listing keys in sorted order and keeping those
	 * whose key and value contain the filter text, ignoring case; an empty filter matches
	 * everything.
	 */
	private void updateResults() {
		if (adjusting > 0) {
			return;
		}
		adjusting++;
		try {

			PreferenceReference r = (PreferenceReference) comboBox
					.getSelectedItem();
			int ctr = 0;
			if (r == null) {
				textPane.setText("");
			} else {
				PreferenceManager p = r.preference;
				Properties properties = p.getData();

				// The TreeSet sorts the keys alphabetically and is a separate copy of the
				// Properties key set, so the loop below does not walk the live set.
				SortedSet<String> keys = new TreeSet<String>();

				// get a copy of it:
				Set keySet = properties.keySet();
				Iterator iterator = keySet.iterator();
				while (iterator.hasNext()) {
					keys.add(iterator.next().toString());
				}

				// get the key & value:
				String keyPattern = keyField.getText();
				String valuePattern = valueField.getText();

				if (keyPattern.length() == 0) {
					keyPattern = null;
				}
				if (valuePattern.length() == 0) {
					valuePattern = null;
				}

				// distill out the data:
				Iterator<String> keyIter = keys.iterator();
				StringBuffer sb = new StringBuffer();
				while (keyIter.hasNext()) {
					String key = keyIter.next();
					String value = properties.get(key).toString();

					// Example: a key filter of "SIZE" matches a key such as "image.Size" because
					// both sides are lowercased first.
					boolean keyOK = keyPattern == null
							|| key.toLowerCase().contains(
									keyPattern.toLowerCase());

					boolean valueOK = valuePattern == null
							|| value.toLowerCase().contains(
									valuePattern.toLowerCase());

					if (keyOK && valueOK) {
						sb.append(key + "=" + value + "\n");
						ctr++;
					}
				}
				String newText = sb.toString();
				// Setting identical text would replace the document and move the caret while the
				// user types, so it is skipped.
				if( !newText.equals( textPane.getText() ) ) {
					textPane.setText(sb.toString());
				}
			}
			// Produces a title such as "Preferences (NAME: 3 keys)", where the count is the number
			// of pairs listed after filtering, or 0 when no entry is selected.
			this.setTitle("Preferences (" + (r == null ? "" : r.name) + ": " + ctr + " keys)");

		} finally {
			adjusting--;
		}
	}

}
