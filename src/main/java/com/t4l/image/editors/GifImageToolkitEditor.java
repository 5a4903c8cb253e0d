/*
 * Panel for GIF export options: a color-count slider with a live numeric label and an optional
 * transparency checkbox. Changes to either control are passed to registered listeners through
 * firePropertyChangeListeners. getSettings packs both values into a table, and saveSettings and
 * restoreSavedSettings keep them in roaming preferences. The constructor builds the controls,
 * attaches listeners, lays them out, restores saved values and sets texts. It then sets the
 * checkbox to the caller's default.
 */
package com.t4l.image.editors;

import com.t4l.editor.Editor;
import com.t4l.image.ImageToolkit;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.BetterSlider;
import com.t4l.util.Strings;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GifImageToolkitEditor extends ImageToolkitEditor {

	boolean useBasicText, includeTransparencyCheckbox;

	JSlider slider;
	JLabel sliderLabel;
	JLabel colorLabel;

	JCheckBox checkBox;
	JSeparator separator;

	@Override
	public String getFileSuffix() {
		return "GIF";
	}

	@Override
	public Map getSettings() {
		Hashtable t = new Hashtable();

		// The color count is boxed from the slider; the transparency key is the same literal the
		// checkbox listener fires and the PNG editor uses.
		t.put(ImageToolkit.KEY_NUMBER_OF_COLORS, Integer.valueOf(slider.getValue()));
		t.put("Transparent Background", Boolean.valueOf(checkBox.isSelected()));

		return t;
	}

	@Override
	public void updateLocale(Locale l) {
		checkBox.setText(Strings.Get("ImageToolkitEditor.TransparencyLabel"));
		checkBox.setToolTipText(Strings.Get("ToolkitEditor.TransparencyCheckboxTip"));
		description.setText(getDescription());
		colorLabel.setText(Strings.Get("ImageToolkitEditor.ColorsLabel"));
		slider.setToolTipText(Strings.Get("GifImageToolkitEditor.ColorsSliderTip"));
		// The numeric label is set separately from the slider, so it is refreshed here as well.
		updateSliderLabel();
	}

	@Override
	public void saveSettings() {

		PreferenceManager.roaming.setInt("gifimagetoolkit.colors", slider.getValue());
		PreferenceManager.roaming.setBoolean("gifimagetoolkiteditor.background", checkBox.isSelected());
	}

	@Override
	public void restoreSavedSettings() {

		// Clamps the stored count to 2..256 with 256 as the default; for example, a stored 1000
		// becomes 256 and a stored 0 becomes 2.
		int colors = Math.max(2, PreferenceManager.roaming.getInt("gifimagetoolkit.colors", 256));
		colors = Math.min(256, colors);
		slider.setValue(colors);

		boolean b = PreferenceManager.roaming.getBoolean("gifimagetoolkiteditor.background", true);
		checkBox.setSelected(b);
	}

	public GifImageToolkitEditor(boolean useBasicText, boolean includeTransparencyCheckbox,
			boolean useTransparencyByDefault) {

		setLayout(new GridBagLayout());

		this.useBasicText = useBasicText;

		checkBox = new JCheckBox();

		slider = new BetterSlider(32, 256, 256);

		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {

				// Keeps the numeric label in step with the slider before listeners are told.
				updateSliderLabel();

				// Old and new values are both the current slider value, so listeners learn only
				// the new count.
				firePropertyChangeListeners(ImageToolkit.KEY_NUMBER_OF_COLORS, new Integer(slider.getValue()),
						new Integer(slider.getValue()));
			}
		});

		checkBox.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// The old value is taken as the negation of the current selection rather than
				// tracked.
				firePropertyChangeListeners("Transparent Background",
						new Boolean(!checkBox.isSelected()), new Boolean(checkBox.isSelected()));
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

		// colors slider

		colorLabel = new JLabel();
		// Row 2 puts the colors label in column 0 with no horizontal weight and the slider in
		// column 1, which takes the spare width; the numeric label sits under the slider in row 3.
		gbc.insets = normalInsets;
		gbc.gridwidth = 1;
		gbc.gridy = 2;
		gbc.weightx = 0.0;

		add(colorLabel, gbc);

		sliderLabel = new JLabel("256");
		Font font2 = sliderLabel.getFont();
		// Makes the numeric label's font two points smaller than its default.
		sliderLabel.setFont(font2.deriveFont(font2.getSize2D() - 2));

		gbc.gridx = 1;
		gbc.weightx = 1.0;

		add(slider, gbc);

		gbc.gridy++;

		add(sliderLabel, gbc);

		// checkbox

		gbc.gridx = 0;
		gbc.gridy++;
		gbc.weightx = 1.0;
		gbc.gridwidth = 2;

		// The checkbox is always created and wired, but it is added to the panel only here;
		// getSettings and saveSettings still read its state when it is not shown.
		if (includeTransparencyCheckbox) {
			add(checkBox, gbc);
		}

		// fluff
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridy++;
		gbc.weighty = 1.0;
		JPanel fluff = new JPanel();
		add(fluff, gbc);
		fluff.setOpaque(false);

		// The listener list is still null during construction, so any change events raised while
		// restoring reach no one.
		restoreSavedSettings();
		updateLocale(null);

		// Runs after restoreSavedSettings, so this default replaces the saved checkbox state.
		checkBox.setSelected(useTransparencyByDefault);
	}

	@Override
	public void setDescriptionVisible(boolean b) {
		// Hides or shows the separator together with the description, so no stray line remains
		// above the controls.
		separator.setVisible(b);
		super.setDescriptionVisible(b);
	}

	private void updateSliderLabel() {
		sliderLabel.setText(Integer.toString(slider.getValue()));
	}

	@Override
	public String getDescription() {
		String r = null;

		if (useBasicText) {
			r = Strings.Get("ImageToolkitEditor.GIFDescriptionBasic");
		} else {
			r = Strings.Get("ImageToolkitEditor.GIFDescription");
		}
		return r;
	}
}
