/*
 * Sets the default font, size and alignment for new text boxes. The constructor builds
 * label/control rows with a three-button alignment toolbar, grouped so that at most one button is
 * selected. load() pulls saved values from PreferenceManager.roaming and falls back to fuzzy
 * font-name matching when the saved name is not listed. save() writes the values back. Alignment
 * is an integer (0 left, 1 center, 2 right), and getPreferredAlignment() returns the last value
 * loaded or saved.
 */
package com.t4l.prefs.general;

import com.t4l.OSTricks;
import com.t4l.awt.FontUtilities;
import com.t4l.plaf.ButtonCluster;
import com.t4l.plaf.FontCellRenderer;
import com.t4l.plaf.PreferencesTabBarButtonUI;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.LabeledSlider;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TextBoxPreference extends Preference
{
    static Strings strings = Strings.getDefaultStrings();

    JLabel fontLabel = new JLabel(strings.get("TextBoxPreference.FontLabel") + ":");

    JLabel fontSizeLabel = new JLabel(strings.get("TextBoxPreference.SizeLabel") + ":");

    JComboBox fontComboBox = new JComboBox();

    LabeledSlider fontSizeSlider = new LabeledSlider(8, 150, false);

    JPanel panel;

    ToolbarButton leftAlignButton;

    ToolbarButton rightAlignButton;

    ToolbarButton centerAlignButton;
    
    Toolbar toolbar;

    ButtonGroup bg = new ButtonGroup();

    JLabel alignmentLabel = new JLabel(strings.get("TextBoxPreference.alignmentLabel") + ":");

    // 0 = left, 1 = center, 2 = right
    int alignment = PreferenceManager.roaming.getInt("textbox.alignment.default", 0);

    /**
     * The alignment field initializer has already read roaming when this runs, so
     * PreferenceManager.roaming must be non-null whenever this class is constructed.
     */
    public TextBoxPreference()
    {
        super(strings.get("TextBoxPreference.Title"), PreferenceGroup.TEXT_GROUP);

        fontComboBox.setToolTipText(strings.get("TextBoxPreference.FontLabelTooltip"));
        fontSizeSlider.setToolTipText(strings.get("TextBoxPreference.SizeLabelTooltip"));

        int inset = 1;
        leftAlignButton = new ToolbarButton("prefs/general/resources/leftalign.png", "TextBoxEditorLeftAlign", inset,
                false, true);
        rightAlignButton = new ToolbarButton("prefs/general/resources/rightalign.png", "TextBoxEditorRightAlign",
                inset, false, true);
        centerAlignButton = new ToolbarButton("prefs/general/resources/centeralign.png", "TextBoxEditorCenterAlign",
                inset, false, true);

        // Grouping makes the three toggle buttons mutually exclusive; only the toolbar order
        // (left, center, right) is visible to the user.
        bg.add(leftAlignButton);
        bg.add(rightAlignButton);
        bg.add(centerAlignButton);

        toolbar = new Toolbar();
        toolbar.add(leftAlignButton);
        toolbar.add(centerAlignButton);
        toolbar.add(rightAlignButton);

        // Use clustered preference-style buttons on Mac
        if( OSTricks.usingMac ){
            ButtonCluster.install(toolbar, new PreferencesTabBarButtonUI(), false);
        }

        // Fills the combo box with the font list that load() later searches by name.
        FontUtilities.initFonts(fontComboBox, null, null);

        fontComboBox.setRenderer(new FontCellRenderer(fontComboBox));
        fontSizeSlider.setPrefix("");
        fontSizeSlider.setSuffix("pt");

        // Rows are the font label and combo box, the size label and slider, and the alignment
        // label and toolbar. An empty panel with weighty 1 follows and absorbs spare height, so
        // the rows stay at the top.
        panel = new JPanel(new GridBagLayout());
        Insets normalInset = new Insets(3, 3, 3, 3);

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = normalInset;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 0;
        c.insets = normalInset;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.EAST;
        c.gridwidth = 1;
        panel.add(fontLabel, c);
        c.gridx++;
        c.insets = normalInset;

        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(fontComboBox, c);
        c.gridy++;

        c.gridx = 0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        panel.add(fontSizeLabel, c);
        c.gridx++;
        c.insets = normalInset;

        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(fontSizeSlider, c);
        
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;        
        c.gridy++;
        c.gridx = 0;
        c.insets = normalInset;
        panel.add(alignmentLabel,c);
        
        c.gridx++;        
        c.insets = normalInset;
        c.anchor = GridBagConstraints.WEST;
        panel.add(toolbar,c);
        
        c.weighty = 1;
        c.gridy++;
        panel.add(new JPanel(), c);
    }

    @Override
    public JPanel getPanel()
    {
        return panel;
    }

    @Override
    public void load() throws Exception
    {
        String name = null;

        // Falls back to the default font's getName() when nothing is stored under the font key.
        name = PreferenceManager.roaming.getString("textbox.font.default", FontUtilities.defaultFont().getName());

        boolean hit = false;

        // lookup preferred alignment
        alignment = PreferenceManager.roaming.getInt("textbox.alignment.default", 0);
        // A stored value other than 0, 1 or 2 leaves the buttons as they were.
        if( alignment == 0 )
            leftAlignButton.setSelected(true);
        else if( alignment == 2 )
            rightAlignButton.setSelected(true);
        else if( alignment == 1 )
            centerAlignButton.setSelected(true);

        // first try straight up matching for fonts
        for( int index = 0; index < fontComboBox.getItemCount(); index++ )
        {
            String s = fontComboBox.getItemAt(index).toString();
            if( s.equalsIgnoreCase(name) )
            {
                hit = true;
                fontComboBox.setSelectedIndex(index);
                // Moving index to the item count ends the scan, so the first case-insensitive
                // match in list order wins.
                index = fontComboBox.getItemCount();
            }
        }
        // Limit the retries so the name is never shortened below a couple of characters.
        int maxTries = Math.max(Math.min(6, name.length() - 2), 1);

        // if it doesn't match, retry with the name shortened one character at a time
        for( int tries = 0; !hit && tries < maxTries; tries++ )
        {
            // Number of passes: a stored name of length 9 gives min(6, 7) = 6 passes, with
            // prefixes of length 9 down to 4. Length 5 gives 3 passes, down to length 3. Length 2
            // or less still gets one pass because of the outer max.
            for( int index = 0; index < fontComboBox.getItemCount(); index++ )
            {
                String s = fontComboBox.getItemAt(index).toString();
                // Matching ignores case and whitespace and only needs the list entry to start with
                // the current prefix, so the earliest such entry in the list is chosen.
                if( strip(s).startsWith(strip(name)) )
                {
                    hit = true;
                    fontComboBox.setSelectedIndex(index);
                    index = fontComboBox.getItemCount();
                }
            }
            // Shortening happens after each pass, so the first pass uses the full stored name.
            name = name.substring(0, name.length() - 1);
        }
        // Font size is restored separately, defaulting to the default font's size.
        fontSizeSlider.setFloatValue(PreferenceManager.roaming.getFloat("textbox.fontsize.default",
                FontUtilities.defaultFont().getSize2D()));
    }

    /**
     * Lower-cases the text and drops whitespace, so "Times New Roman" becomes "timesnewroman".
     */
    private String strip(String s)
    {
        StringBuffer sb = new StringBuffer();
        for( int index = 0; index < s.length(); index++ )
        {
            char c = s.charAt(index);
            c = Character.toLowerCase(c);
            if( !Character.isWhitespace(c) )
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Compares the stored font name (default: the default font's font name) and stored size
     * (default 24) with the current selections. Only font and size take part in the check.
     */
    public boolean isDirty()
    {
        String pf = PreferenceManager.roaming.getString("textbox.font.default", FontUtilities.defaultFont()
                .getFontName());

        String f = fontComboBox.getSelectedItem().toString();
        float ps = PreferenceManager.roaming.getFloat("textbox.fontsize.default", 24);

        float s = fontSizeSlider.getFloatValue();
        if( !pf.equals(f) || ps != s )
            return true;
        else
            return false;
    }

    public boolean save() throws Exception
    {
        String font = fontComboBox.getSelectedItem().toString();

        PreferenceManager.roaming.setString("textbox.font.default", font);
        PreferenceManager.roaming.setFloat("textbox.fontsize.default", fontSizeSlider.getFloatValue());
        
        // If no button is selected, the previous alignment value is kept and written again.
        if(leftAlignButton.isSelected())
            alignment = 0;
        else if(rightAlignButton.isSelected())
            alignment = 2;
        else if(centerAlignButton.isSelected())
            alignment = 1;        
        
        PreferenceManager.roaming.setInt("textbox.alignment.default", alignment);
        

        return true;
    }
    
    /**
     * Reflects the value read at construction or the last load() or save(), not the live button
     * state.
     */
    public int getPreferredAlignment(){
        return alignment;
    }

    @Override
    public void updatePreferenceLocale(Locale l)
    {
        // The strings object is static, so the new locale applies to later lookups by every
        // instance.
        strings.setLocale(l);
        this.name = strings.get("TextBoxPreference.Title");
        fontLabel.setText(strings.get("TextBoxPreference.FontLabel") + ":");
        fontSizeLabel.setText(strings.get("TextBoxPreference.SizeLabel") + ":");
        alignmentLabel.setText(strings.get("TextBoxPreference.alignmentLabel") + ":");
        
        leftAlignButton.setToolTipText(strings.get("TextBoxEditorLeftAlignTip"));
        rightAlignButton.setToolTipText(strings.get("TextBoxEditorRightAlignTip"));
        centerAlignButton.setToolTipText(strings.get("TextBoxEditorCenterAlignTip"));
        fontComboBox.setToolTipText(strings.get("TextBoxPreference.FontLabelTooltip"));
        fontSizeSlider.setToolTipText(strings.get("TextBoxPreference.SizeLabelTooltip"));
    }

    /**
     * Replaces the slider range set in the field initializer with the given float bounds.
     */
    public void setFontSliderRange(float min, float max){
        fontSizeSlider.setFloatMinimum(min);
        fontSizeSlider.setFloatMaximum(max);
    }
}
