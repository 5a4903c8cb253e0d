/*
 * Presents spelling options as checkboxes and moves their values to and from
 * PreferenceManager.roaming. The constructor lays out the panel and load() fills the boxes from
 * stored values. save() writes them back and refreshes canvases when the inline-feature write
 * reports true, and updatePreferenceLocale() relabels everything. Four boxes are shown inverted
 * relative to their keys: the stored values are ignore flags, while a ticked box means that case
 * gets checked.
 */
package com.t4l.prefs.general;

import com.t4l.plaf.ColorableSeparatorUI;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.spell.SpellCheck;
import com.t4l.util.Strings;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class SpellCheckPreference extends Preference
{
    /**
     * Static, so a locale change made through one instance affects the labels every instance
     * fetches afterwards.
     */
    static Strings strings = Strings.getDefaultStrings();

    // Spell Check
    JCheckBox checkUpperCase = new JCheckBox(strings.get("prefsSpellingCheckUpperCase"));

    JCheckBox checkInternetAddress = new JCheckBox(strings.get("prefsSpellingCheckInternetAddress"));

    JCheckBox checkWordsWithNumbers = new JCheckBox(strings.get("prefsSpellingCheckNumbers"));

    JCheckBox checkCapitalization = new JCheckBox(strings.get("prefsSpellingCheckCaps"));

    JCheckBox spellCheckFeature = new JCheckBox(strings.get("prefsSpellCheckEnabled"));

    JPanel panel;

	boolean inlineEnabledByDefault;
	
	ColorableSeparatorUI separatorUI = new ColorableSeparatorUI();


    public SpellCheckPreference(boolean inlineEnabledByDefault)
    {
        super(strings.get("prefsSpelling"), PreferenceGroup.TEXT_GROUP);

		this.inlineEnabledByDefault = inlineEnabledByDefault;

        checkCapitalization.setToolTipText(strings.get("prefsSpellingCheckCapsTooltip"));
        checkInternetAddress.setToolTipText(strings.get("prefsSpellingCheckInternetAddressTooltip"));
        checkWordsWithNumbers.setToolTipText(strings.get("prefsSpellingCheckNumbersTooltip"));
        checkUpperCase.setToolTipText(strings.get("prefsSpellingCheckUpperCaseTooltip"));
        spellCheckFeature.setToolTipText(strings.get("prefsSpellCheckEnabledTooltip"));

        // Grid rows: row 0 holds the feature toggle and row 1 a separator stretched across the
        // width. Rows 2 to 5 hold the four check options, anchored west.
        panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(3, 3, 3, 3);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 0;

        panel.add(spellCheckFeature, c);

        c.gridy++;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        JSeparator js = new JSeparator(SwingConstants.HORIZONTAL);
        js.setUI(separatorUI);
        panel.add(js,c);

        c.gridy++;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        panel.add(checkUpperCase, c);
        c.gridy++;
        panel.add(checkInternetAddress, c);
        c.gridy++;
        panel.add(checkWordsWithNumbers, c);
        c.gridy++;
        panel.add(checkCapitalization, c);
    }

    /**
     * Always reports no unsaved changes, whatever the checkbox states are.
     */
    public boolean isDirty()
    {
        return false;
    }

    @Override
    public void load() throws Exception
    {
        boolean sel = true;

        // The upper-case and internet-address keys default to ignore=true, so on first load those
        // boxes start unticked. The digit-word and capitalization boxes (default false) start
        // ticked.
        sel = PreferenceManager.roaming.getBoolean(SpellCheck.SPELL_IGNOREUPPERCASE, true);
        checkUpperCase.setSelected(!sel);

        sel = PreferenceManager.roaming.getBoolean(SpellCheck.SPELL_IGNOREINTERNETADDRESSES, true);
        checkInternetAddress.setSelected(!sel);

        sel = PreferenceManager.roaming.getBoolean(SpellCheck.SPELL_IGNOREDIGITWORDS, false);
        checkWordsWithNumbers.setSelected(!sel);

        sel = PreferenceManager.roaming.getBoolean(SpellCheck.SPELL_IGNORESENTENCECAPITALIZATION, false);
        checkCapitalization.setSelected(!sel);
        
        // The inline flag is stored as-is, not inverted like the four keys above, and defaults to
        // SpellCheck.INLINE_SPELLCHECK_DEFAULT_ENABLED.
        sel = PreferenceManager.roaming.getBoolean("com.t4l.visual.spell.inline.active", SpellCheck.INLINE_SPELLCHECK_DEFAULT_ENABLED);
        spellCheckFeature.setSelected(sel);
    }

    /**
     * Writes each ignore key as the negation of its box, the inverse of the mapping in load(), and
     * always returns true unless a write throws.
     */
    public boolean save() throws Exception
    {
        //spellcheck tool settings
        PreferenceManager.roaming.setBoolean(SpellCheck.SPELL_IGNOREUPPERCASE, !checkUpperCase.isSelected());
        PreferenceManager.roaming.setBoolean(SpellCheck.SPELL_IGNOREINTERNETADDRESSES, !checkInternetAddress.isSelected());
        PreferenceManager.roaming.setBoolean(SpellCheck.SPELL_IGNOREDIGITWORDS, !checkWordsWithNumbers.isSelected());
        PreferenceManager.roaming.setBoolean(SpellCheck.SPELL_IGNORESENTENCECAPITALIZATION, !checkCapitalization.isSelected());

        // save inline spellcheck feature state, if changed refresh the canvases' spelling
        if (PreferenceManager.roaming.setBoolean("com.t4l.visual.spell.inline.active", spellCheckFeature.isSelected() )){ 
        	// Spelling on canvases is rechecked only when setBoolean returns true for the inline
        	// key; the four ignore keys never trigger this refresh.
        	VisualCanvasPanel.checkCanvasesSpelling();
        }
        return true;
    }

    @Override
    public JPanel getPanel()
    {
        return panel;
    }

    @Override
    public void updatePreferenceLocale(Locale l)
    {
        strings.setLocale(l);

        // Updating the inherited name keeps the page title in the new language along with the
        // widget labels.
        name = strings.get("prefsSpelling");

        checkUpperCase.setText(strings.get("prefsSpellingCheckUpperCase"));
        checkInternetAddress.setText(strings.get("prefsSpellingCheckInternetAddress"));
        checkWordsWithNumbers.setText(strings.get("prefsSpellingCheckNumbers"));
        checkCapitalization.setText(strings.get("prefsSpellingCheckCaps"));        
        spellCheckFeature.setText( strings.get("prefsSpellCheckEnabled") );

        // Tooltips are reset as well, because the constructor set them from the previous locale.
        checkCapitalization.setToolTipText(strings.get("prefsSpellingCheckCapsTooltip"));
        checkInternetAddress.setToolTipText(strings.get("prefsSpellingCheckInternetAddressTooltip"));
        checkWordsWithNumbers.setToolTipText(strings.get("prefsSpellingCheckNumbersTooltip"));
        checkUpperCase.setToolTipText(strings.get("prefsSpellingCheckUpperCaseTooltip"));
        spellCheckFeature.setToolTipText( strings.get("prefsSpellCheckEnabledTooltip") );
    }

	/**
	 * @return Returns the inlineEnabledByDefault.
	 */
	public boolean isInlineEnabledByDefault() {
		return inlineEnabledByDefault;
	}
	/**
	 * @param inlineEnabledByDefault The inlineEnabledByDefault to set.
	 */
	public void setInlineEnabledByDefault(boolean inlineEnabledByDefault) {
		this.inlineEnabledByDefault = inlineEnabledByDefault;
	}
}
