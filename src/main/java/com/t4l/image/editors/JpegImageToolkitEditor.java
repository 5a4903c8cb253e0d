/*
 * Panel for JPEG export quality: a slider kept in step with a Best/High/Medium/Low combo box, with
 * small-file and large-file labels under the slider. Moving the slider fires a "JPEG Quality"
 * event and reselects the matching combo entry. Picking an entry moves the slider to a preset
 * value. The shared adjustingValue counter stops each side from re-entering the other. The stored
 * preference uses a different scale from the slider, and restoreSavedSettings and
 * getJPEGCompression convert between the two.
 */
package com.t4l.image.editors;

import com.t4l.editor.Editor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FloatSlider;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JpegImageToolkitEditor extends ImageToolkitEditor {

    /**
     * These strings are read once when the object is created, before the constructor body, and the
     * item listener compares selections against these same instances.
     */
    String TITLE = ("JPG"), QUALITY = Strings.Get("ImageToolkitEditor.QualityLabel"), BEST = Strings
            .Get("ImageToolkitEditor.BestQualityLabel"), HIGH = Strings.Get("ImageToolkitEditor.HighQualityLabel"),
            MEDIUM = Strings.Get("ImageToolkitEditor.MediumQualityLabel"), LOW = Strings
                    .Get("ImageToolkitEditor.LowQualityLabel");

    JLabel smallLabel, largeLabel;

    boolean useBasicText = false;

    FloatSlider slider;

    JComboBox qualityChooser;

    JSeparator separator;

    public JpegImageToolkitEditor(boolean useBasicText, boolean includeComboBox) {
        super();

        setLayout(new GridBagLayout());

        this.useBasicText = useBasicText;

        slider = new FloatSlider(0, 100);

        String[] items = new String[] { BEST, HIGH, MEDIUM, LOW };
        qualityChooser = new JComboBox(items);

        qualityChooser.setToolTipText(Strings.Get("JpegImageToolkitEditor.CompressionMenuTip"));

        // Runs before any listener is attached and selects the entry for the slider's starting
        // value.
        updateQualityChooser();

        slider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {

                // Sends the raw slider value divided by 100 as both old and new value; for
                // example, slider 73 gives 0.73.
                firePropertyChangeListeners("JPEG Quality", new Float(slider.getFloatValue() / 100f),
                        new Float(slider.getFloatValue() / 100f));

                updateQualityChooser();
            }
        });

        qualityChooser.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {

                // Above zero while updateQualityChooser is selecting an entry, so selections made
                // by code don't move the slider back.
                if (adjustingValue > 0) {
                    return;
                }

                adjustingValue++;

                // 50 is the fallback if the selection matches none of the four labels.
                int compression = 50;

                String sel = (String) qualityChooser.getSelectedItem();

                if (sel.equals(BEST)) {
                    compression = 100;
                } else if (sel.equals(HIGH)) {
                    compression = 70;
                } else if (sel.equals(MEDIUM)) {
                    compression = 40;
                } else if (sel.equals(LOW)) {
                    compression = 10;
                }

                // Presets: Best 100, High 70, Medium 40, Low 10. Each falls inside the band that
                // updateQualityChooser maps back to the same entry; for example, High's 70 is in
                // 51..80, so the round trip keeps High.
                slider.setFloatValue(compression);

                adjustingValue--;
            }
        });

        Insets normalInsets = Editor.normalInsets;
        Insets separatorInsets = new Insets(5, 0, 15, 0);
        separator = new JSeparator(JSeparator.HORIZONTAL);

        GridBagConstraints gbc;
        gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = 1;
        gbc.gridwidth = 2;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = normalInsets;
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;

        add(description, gbc);

        gbc.insets = separatorInsets;
        gbc.gridy = 1;

        add(separator, gbc);

        // quality combo box

        gbc.insets = normalInsets;

        // When the combo box is left out, row 2 stays empty and the slider still goes in row 3.
        if (includeComboBox) {
            gbc.gridwidth = 1;
            gbc.gridy = 2;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            add(new JLabel(QUALITY), gbc);
            gbc.gridx = 1;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            add(qualityChooser, gbc);
        }

        // Row 3 holds the slider across both columns; row 4 holds the small-file label at the west
        // of column 0 and the large-file label at the east of column 1.
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 2;
        gbc.gridx = 0;
        gbc.gridy = 3;

        add(slider, gbc);

        smallLabel = new JLabel();
        largeLabel = new JLabel();

        gbc.gridy++;
        gbc.insets.top = 0;

        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        add(smallLabel, gbc);
        gbc.gridx++;
        gbc.anchor = GridBagConstraints.EAST;
        add(largeLabel, gbc);

        // fluff
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridy++;
        gbc.weighty = 1.0;
        JPanel fluff = new JPanel();
        add(fluff, gbc);
        fluff.setOpaque(false);

        restoreSavedSettings();
        updateLocale(null);
    }

    public void setDescriptionVisible(boolean b) {
        super.setDescriptionVisible(b);
        separator.setVisible(b);
    }

    @Override
    public void restoreSavedSettings() {

        float sliderfloatvalue = 0.0f;

        // Reads the stored value (default 80) and maps v to v*1.35-35, rounded half up: 80 gives
        // 73.5, which truncates to slider 73; 100 gives slider 100; and about 25.9 gives 0.
        float scalecompresssion = PreferenceManager.roaming.getFloat("jpegimagetoolkit.jpegFrameExport.compression",
                80.0f);

        // scale to 0 to 100

        int newSliderValue = (int) ((scalecompresssion * 1.35) - 35.0 + .5);

        sliderfloatvalue = newSliderValue;

        slider.setFloatValue((int) sliderfloatvalue);
    }

    public String getDescription() {
        String r = null;

        if (useBasicText) {
            r = Strings.Get("ImageToolkitEditor.JPGDescriptionBasic");
        } else {
            r = Strings.Get("ImageToolkitEditor.JPGDescription");
        }

        return r;
    }

    /**
     * Reentrancy counter shared by updateQualityChooser and the combo item listener; each raises
     * it around its own update and returns early when it is already above zero.
     */
    int adjustingValue = 0;

    private void updateQualityChooser() {
        if (adjustingValue > 0) {
            return;
        }

        adjustingValue++;

        // Rounds to the nearest whole value, then picks a band: up to 20 is Low, up to 50 Medium,
        // up to 80 High, and above that Best; for example, 50.4 rounds to 50 and selects Medium.
        int compression = (int) (slider.getFloatValue() + .5);

        if (compression <= 20) {
            qualityChooser.setSelectedItem(LOW);
        } else if (compression <= 50) {
            qualityChooser.setSelectedItem(MEDIUM);
        } else if (compression <= 80) {
            qualityChooser.setSelectedItem(HIGH);
        } else {
            qualityChooser.setSelectedItem(BEST);
        }

        adjustingValue--;
    }

    @Override
    public Map getSettings() {
        Hashtable table = new Hashtable();
        // Converts the slider to the stored scale first, so slider 73 reports (73+35)/1.35 = 80,
        // which is stored in the table as 0.80.
        table.put("JPEG Quality", new Float(getJPEGCompression() / 100f));
        return table;
    }

    private float getJPEGCompression() {
        // Inverse of the mapping in restoreSavedSettings: slider 0 gives about 25.9 and slider 100
        // gives 100.
        return (float) ((slider.getFloatValue() + 35.0f) / 1.35);
    }

    @Override
    public String getFileSuffix() {
        return "JPG";
    }

    @Override
    public void saveSettings() {

        // Saves on the stored scale, so saving and then restoring returns the slider to its whole
        // value; for example, 73 is saved as 80 and restored as 73.
        PreferenceManager.roaming.setFloat("jpegimagetoolkit.jpegFrameExport.compression", getJPEGCompression());
    }

    @Override
    public void updateLocale(Locale l) {
        description.setText(getDescription());
        slider.setToolTipText(Strings.Get("JpegImageToolkitEditor.CompressionSliderTip"));
        smallLabel.setText(Strings.Get("ImageToolkitEditor.SmallFileInformationLabel"));
        largeLabel.setText(Strings.Get("ImageToolkitEditor.LargeFileInformationLabel"));
    }

}
