/*
 * Builds a combo box of the available locales that have a language code, sorted by display name
 * ignoring case, each shown as its display name followed by its code. getSelectedLocale returns
 * the Locale that is picked.
 */
package com.t4l.translate;

import java.awt.FlowLayout;
import java.awt.Component;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * Lets the user pick the locale of a language to add.
 */
public class NewLanguagePanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	JComboBox localeBox;

	public NewLanguagePanel()
	{
		super(new FlowLayout(FlowLayout.LEFT, 4, 2));
		// Gathers the locales that pass the filter before they are sorted.
		Vector<Locale> v = new Vector<Locale>();
		Locale[] all = Locale.getAvailableLocales();
		for (int a = 0; a < all.length; a++)
		{
			// The root locale has no language code to add.
			if (all[a].getLanguage().length() > 0)
				v.add(all[a]);
		}
		Locale[] locales = v.toArray(new Locale[v.size()]);
		// Display names are in the default locale, so the order follows the user's own language
		// and not the codes.
		Arrays.sort(locales, new Comparator<Locale>()
		{
			public int compare(Locale l1, Locale l2)
			{
				return l1.getDisplayName().compareToIgnoreCase(l2.getDisplayName());
			}
		});
		// The box holds the Locale objects themselves, so getSelectedLocale can cast what it gets
		// back.
		localeBox = new JComboBox(locales);
		localeBox.setRenderer(new DefaultListCellRenderer()
		{
			private static final long serialVersionUID = 1L;

			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				// Locale.FRANCE shows as "French (France) (fr_FR)" under an English default
				// locale; any other value is shown as its String.valueOf text.
				String text = value instanceof Locale ? ((Locale) value).getDisplayName() + " (" + value + ")" : String.valueOf(value);
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});
		add(new JLabel("Language:"));
		add(localeBox);
	}

	public Locale getSelectedLocale()
	{
		// Returns null when nothing is selected.
		return (Locale) localeBox.getSelectedItem();
	}
}
