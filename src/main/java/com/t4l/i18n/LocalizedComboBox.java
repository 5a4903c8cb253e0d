/*
 * Combo box that keeps every object added to it in itemKeys, apart from what the model shows, so a
 * locale change can rebuild the visible list. Plain strings are treated as keys and shown as their
 * looked-up text; other objects are shown as given. Action and item events are suppressed while
 * the list is rebuilt. Listeners are wrapped so that an exception from one is printed instead of
 * thrown.
 */
package com.t4l.i18n;

import com.t4l.io.NaturalStringComparator;
import com.t4l.util.Strings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

public class LocalizedComboBox extends JComboBox implements Localizable {
	Strings strings;
	String key;

	/**
	 * Holds the items in the order added, as plain keys or Localizable objects. addItem,
	 * removeItem and removeAllItems keep it in step with the model.
	 */
	ArrayList itemKeys = new ArrayList();

	boolean alwaysSort = false;

	public LocalizedComboBox(Strings strings, String key) {
		this(strings, key, null, false);
	}

	public LocalizedComboBox(Strings strings, String key, boolean alwaysSort) {
		this(strings, key, null, alwaysSort);
	}

	public LocalizedComboBox(Strings strings, String key, String[] items) {
		this(strings, key, items, false);
	}

	public LocalizedComboBox(Strings strings, String key, String[] items, boolean alwaysSort) {
		this.strings = strings;
		this.key = key;
		this.alwaysSort = alwaysSort;

		if(items != null) {
			if(alwaysSort) {
				// Sorts the caller's array in place, before any lookup, so plain keys sort by key
				// text and not by translation.
				Arrays.sort(items, comparator);
			}

			for(int i = 0; i < items.length; i++) {
				addItem(items[i]);
			}
		}

		updateLocale(strings.getLocale());
	}

	public LocalizedComboBox(String toolTipKey) {
		strings = Strings.DEFAULT;
		setToolTipText(new LocalizedString.Basic(toolTipKey));
	}

	public LocalizedComboBox() {
		strings = Strings.DEFAULT;
	}

	public LocalizedComboBox(ComboBoxModel model) {
		super(model);
        strings = Strings.DEFAULT;
		// Records the model's elements as if they were added, so later refreshes can update the
		// Localizable ones.
		for(int i = 0; i < model.getSize(); i++) {
			itemKeys.add(model.getElementAt(i));
		}
	}

	public LocalizedComboBox(String tooltipKey, Object[] items) {
		super(items);
		strings = Strings.DEFAULT;
		itemKeys.addAll(Arrays.asList(items));
		setToolTipText(new LocalizedString.Basic(tooltipKey));
	}

	@Override
	public void addActionListener(ActionListener l) {
		// The wrapper prints any exception the listener throws, so it does not escape the event
		// dispatch.
		super.addActionListener(new ExceptionSafeActionListener(l));
	}

	@Override
	public void removeActionListener(ActionListener l) {
		if(l instanceof ExceptionSafeActionListener) {
			super.removeActionListener(l);
		} else {
			// A new wrapper equals the one stored, because equality compares the wrapped listener
			// by identity. So removing the original listener works.
			super.removeActionListener(new ExceptionSafeActionListener(l));
		}
	}

	@Override
	public void addItem(Object item) {
		itemKeys.add(item);
		_addItem(item);
	}

	public boolean contains(String localizationKey) {
		for(int i = 0; i < itemKeys.size(); i++) {
			Object t = itemKeys.get(i);

			if(t instanceof LocalizedString) {
				// if a compound localized string, then compare its text
				LocalizedString ls = (LocalizedString) t;
				String text = ls.getLocalizedText();
				// A LocalizedString entry also matches on its current display text, so the
				// argument may be a key or the shown text.
				if(text.equals(localizationKey)) {
					return true;
				}
			}

			if(t instanceof LocalizedString.Basic) {
				// a basic string - just compare keys
				LocalizedString.Basic b = (LocalizedString.Basic) t;
				if(b.getKey().equals(localizationKey)) {
					return true;
				}
			}
		}

		return false;
	}
	
	@Override
	public void removeItem(Object item) {
		itemKeys.remove(item);
		super.removeItem(item);
	}
	
	@Override
	public void removeAllItems() {
		itemKeys.clear();
		super.removeAllItems();
	}

	private void _addItem(Object item) {
		// Plain strings are keys. When the lookup returns null, the key itself is shown; for
		// example, untranslated "blue" displays "blue".
		if(item instanceof String && ! (item instanceof LocalizedString)) {
			String localizedValue = null;
			if(this.strings != null) {
				localizedValue = strings.get((String) item);
			} else {
				localizedValue = Strings.Get((String)item);
			}
			if(localizedValue == null) {
				localizedValue = (String) item;
			}
			super.addItem(localizedValue);
		} else {
			super.addItem(item);
		}
	}

	/**
	 *  Compares items by their displayed text.
	 */
	Comparator comparator = new Comparator() {
		NaturalStringComparator stringComparator = new NaturalStringComparator();
		public int compare(Object obj1, Object obj2) {
			String s1 = get(obj1);
			String s2 = get(obj2);
			return stringComparator.compare(s1, s2);
		}
		
		// Strings are returned unchanged, so raw keys are compared by their key text.
		public String get(Object obj) {
			if(obj instanceof String) {
				return (String) obj;
			}

			if(obj instanceof LocalizedString) {
				return ((LocalizedString) obj).getLocalizedText();
			}
			
			if(obj instanceof JTextComponent) {
				return ((JTextComponent) obj).getText();
			}
			
			if(obj instanceof JLabel) {
				return ((JLabel) obj).getText();
			}
			return obj.toString();
		}
	};
	
	/**
	 * True only while updateItems runs; the overridden fire methods drop events while it is set.
	 */
	boolean suspended = false;
	LocalizedString toolTipText;
	
	public void setToolTipText(LocalizedString text) {
		this.toolTipText = text;
		updateToolTipText();
	}
	
	private void updateToolTipText() {
		if(toolTipText != null) {
			// Calls the inherited String overload, which sets the text directly instead of
			// treating it as a key.
			setToolTipText(toolTipText.getLocalizedText());
		} else if(key != null) {
			// Without an explicit tooltip, "<key>Tip" is used when it resolves to non-empty text
			// that differs from the tip key.
			String tipKey = key + "Tip";
        	LocalizedString.Basic tooltipKey = new LocalizedString.Basic(tipKey);
        	if(tooltipKey.getLocalizedText() != null && tooltipKey.getLocalizedText().length() > 0 && ! tooltipKey.getLocalizedText().equals(tipKey)) {
        		super.setToolTipText(tooltipKey.getLocalizedText());
        	}
		}
	}

	@Override
	public void updateLocale(Locale l) {
		if(strings != null) {
			strings.setLocale(l);
		}
		
		updateToolTipText();
		updateItems();
	}
	
	private void updateItems() {
		suspended = true;
		try {
			int localizedKeys = 0;
			for(Iterator iter = itemKeys.iterator(); iter.hasNext(); /* */) {
				// The list is rebuilt only when at least one entry is Localizable. A list of plain
				// keys keeps the text it had when added.
				if(iter.next() instanceof Localizable) {
					localizedKeys++;
				}
			}
	
			if(localizedKeys > 0) {
				// The selection is saved before the model is cleared. setSelectedItem restores it
				// by matching it against the rebuilt entries.
				Object value = getSelectedItem();
	
				super.removeAllItems();
					
				Object[] array = new Object[itemKeys.size()];
	
				int ctr = 0;
				for(Iterator itemIter = itemKeys.iterator(); itemIter.hasNext(); ctr++) {
					Object item = itemIter.next();
					if(item instanceof Localizable) {
						Locale locale;
	
						// localizable items follow the locale of this combo's string table
						locale = strings.getLocale();
	
						((Localizable) item).updateLocale(locale);
					}
					array[ctr] = item;
				}
	
				if(alwaysSort) {
					// Sorting follows the updated text, because every Localizable item was moved
					// to the table's locale just above.
					Arrays.sort(array, comparator);
				}
	
				for(int i = 0; i < array.length; i++) {
					_addItem(array[i]);
				}
				setSelectedItem(value);
			}
		} finally {
			suspended = false;
		}
	}
	
	@Override
	protected void fireActionEvent() {
		if(suspended) return;
		
		super.fireActionEvent();
	}
	
	@Override
	protected void fireItemStateChanged(ItemEvent e) {
		if(suspended) return;
		
		super.fireItemStateChanged(e);
	}
	
	static class ExceptionSafeActionListener implements ActionListener {
		ActionListener l;
		public ExceptionSafeActionListener(ActionListener listener) {
			l = listener;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof ExceptionSafeActionListener && ((ExceptionSafeActionListener) obj).l == l;
		}

		@Override
		public int hashCode() {
			// Uses the identity hash of the wrapped listener, which agrees with equals.
			return System.identityHashCode(l);
		}
		
		public void actionPerformed(ActionEvent e) {
			try {
				l.actionPerformed(e);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
