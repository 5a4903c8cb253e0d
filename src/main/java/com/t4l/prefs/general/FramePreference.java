/*
 * Edits the frame settings of the movie preferences: a background color, a transition frame rate,
 * a frame duration and two scaling checkboxes, all kept in the roaming preferences. The
 * constructor lays the controls out in a two-column grid, ties the proportional box to the scale
 * box, and fixes bad numbers when focus leaves a field. load copies stored values into the
 * controls, and save checks the two numbers, throwing before anything is written if either is out
 * of range. getInt and getFloat read field text and give -1 when it cannot be parsed.
 */
package com.t4l.prefs.general;

import com.t4l.frames.preferences.MoviePreference;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ColorWell;
import com.t4l.swing.JLabeledTextField;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.InputVerifier;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.Document;

public class FramePreference extends Preference {

	/**
	 * Frame duration is a float; values below FRAME_TICKS_MINIMUM are refused on save and raised
	 * to it on leaving the field.
	 */
	private static final float FRAME_TICKS_DEFAULT = 0.5f;
	private static final float FRAME_TICKS_MINIMUM = 0.01f;
	/**
	 * Transition rate must lie in 1..TRANSITION_RATE_MAXIMUM; the verifier swaps zero, negative or
	 * unparsable text for TRANSITION_RATE_DEFAULT.
	 */
	public static final int TRANSITION_RATE_DEFAULT = 24;
	public static final int TRANSITION_RATE_MAXIMUM = 100;
	private static final String FRAME_TICKS = "Frames.frameTicks";
	public static final String TRANSITION_RATE = "Frames.transitionRate";
	private static final String SCALE_PROPORTIONALLY = "Frames.scaleProportionally";
	private static final String SCALE_TO_FIT = "Frames.scaleToFit";
	public static final String BACKGROUND_COLOR = "Frames.frameBackgroundColor";
	public static final Color BACKGROUND_COLOR_DEFAULT = Color.white;
	private static final boolean SCALE_PROPORTIONALLY_DEFAULT = true;
	private static final boolean SCALE_TO_FIT_DEFAULT = true;
	
	JPanel panel;
	ColorWell bkgnd;
	JLabel bkgndLabel = new JLabel(Strings.Get("FramePreference.BackgroundColor"));
	JLabeledTextField transitionRate = new JLabeledTextField(Strings.Get("FramePreference.TransitionFrameRate"),4);
	JLabeledTextField frameTicks = new JLabeledTextField(Strings.Get("FramePreference.FrameDuration"),4);
	JCheckBox scale = new JCheckBox(Strings.Get("FramePreference.ScaleToFit"));
	JCheckBox proportionally = new JCheckBox(Strings.Get("FramePreference.ScaleProportionally"));


	public FramePreference() {
		super(Strings.Get("FramePreference.SettingsLabel"),
				MoviePreference.MOVIE_PREF);
		// The gray lasts only until load, which replaces it with the stored color or white.
		bkgnd = new ColorWell(Color.gray);
		bkgnd.setToolTipText(Strings.Get("FramePreference.BackgroundColorTip"));
		panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 0.0;

		// Row:  Background color
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(3,3,3,3);
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.EAST;  // nestle to the right of the slot
		c.fill = GridBagConstraints.NONE;
		c.weighty = 0.0;
		panel.add(bkgndLabel, c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;  // nestle to the left of the slot
		panel.add(bkgnd, c);
		// Row:  Transition frame rate
		c.gridy++;
		c.gridx = 0;
		c.anchor = GridBagConstraints.EAST;  // nestle to the right of the slot
		// Each JLabeledTextField is split so its label sits in column 0 and its text field in
		// column 1.
		panel.add(transitionRate.getLeftHalf(),c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;  // nestle to the left of the slot
		panel.add(transitionRate.getRightHalf(),c);
		
		// Row:  Frame duration
		c.gridy++;
		c.gridx = 0;
		c.anchor = GridBagConstraints.EAST;  // nestle to the right of the slot
		panel.add(frameTicks.getLeftHalf(),c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;  // nestle to the left of the slot
		panel.add(frameTicks.getRightHalf(),c);
		
		// Row:  Scale to fit
		c.gridx = 0;
		c.gridy++;
		c.anchor = GridBagConstraints.WEST;  // nestle to the left of the slot
		// The checkboxes span both columns since they carry their own text.
		c.gridwidth=2;
		panel.add(scale,c);
		
		// Row:  Scale proportionally
		c.gridy++;
		panel.add(proportionally,c);
		
		// Row:  fill space
		c.gridy++;;
		// An empty panel takes all spare weight so the rows stay packed at the top-left when the
		// panel grows.
		c.weighty = 1.0;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.BOTH;
		panel.add(new JPanel(),c);
		
		// Proportional scaling only matters when scaling to fit, so its box is enabled only while
		// the scale box is checked.
		scale.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				proportionally.setEnabled(scale.isSelected());
			}
		});
		// This verifier will fix up the field if it doesn't contain a usable number.
		InputVerifier inputVerifier = new InputVerifier() {
			@Override
			public boolean verify(JComponent input) {
				if (input == transitionRate.getRightHalf()) {  // transition rate field
					int tRate = getInt(transitionRate);
					// Example: text "abc" parses to -1 and becomes "24"; "150" becomes "100"; "30"
					// stays.
					if (tRate <= 0)
						transitionRate.setText(Integer.toString(TRANSITION_RATE_DEFAULT));
					else if (tRate > TRANSITION_RATE_MAXIMUM)
						transitionRate.setText(Integer.toString(TRANSITION_RATE_MAXIMUM));
				}
				if (input == frameTicks.getRightHalf()) {  // frame duration field
					float fTicks = getFloat(frameTicks);
					// Example: "0" or empty text becomes "0.5" and "0.005" becomes "0.01"; a comma
					// decimal like "0,25" reads as 0.25 and stays.
					if (fTicks <= 0.0f)
						frameTicks.setText(Float.toString(FRAME_TICKS_DEFAULT));
					else if (fTicks < FRAME_TICKS_MINIMUM)
						frameTicks.setText(Float.toString(FRAME_TICKS_MINIMUM));
				}
				return true;  // Always allow the user to exit the field.
			}
		};
		transitionRate.getRightHalf().setInputVerifier(inputVerifier);
		frameTicks.getRightHalf().setInputVerifier(inputVerifier);
	}

	/**
	 * Get the JPanel for this preference.
	 */
	@Override
	public JPanel getPanel() {
		return panel;
	}


	@Override
	public void load() throws Exception {
		bkgnd.setColor(PreferenceManager.roaming.getColor(BACKGROUND_COLOR, Color.white));
		scale.setSelected(PreferenceManager.roaming.getBoolean(SCALE_TO_FIT, true));
		// Enabling is set straight from the stored scale flag so the proportional box matches even
		// when setSelected leaves the scale box unchanged and fires no change event.
		proportionally.setEnabled(PreferenceManager.roaming.getBoolean(SCALE_TO_FIT, true));
		proportionally.setSelected(PreferenceManager.roaming.getBoolean(SCALE_PROPORTIONALLY, true));
		transitionRate.setText(Integer.toString( PreferenceManager.roaming.getInt(TRANSITION_RATE, TRANSITION_RATE_DEFAULT)));
		frameTicks.setText(Float.toString( PreferenceManager.roaming.getFloat(FRAME_TICKS, FRAME_TICKS_DEFAULT)));
	}

	/**
	 * Report if there are unsaved changes
	 */
	public boolean isDirty() {
		return false;
	}

	public boolean save() throws Exception {
		int tRate = getInt(transitionRate);
		float fTicks = getFloat(frameTicks);
		
		String errors = "";
		// Errors are appended, so a rate of 0 with a duration of 0.001 throws one
		// IllegalArgumentException holding both messages, and nothing is stored.
		if (tRate < 1 || tRate > TRANSITION_RATE_MAXIMUM)
			errors += Strings.Get("FramePreference.RateError");
		if (fTicks < FRAME_TICKS_MINIMUM)
			errors += Strings.Get("FramePreference.DurationError");
		if (errors.length() > 0)
			throw new IllegalArgumentException(errors);
		
		// Values are only set on roaming here; unlike the feature checkboxes, this method does not
		// call roaming.save().
		PreferenceManager.roaming.setColor(BACKGROUND_COLOR, bkgnd.getColor());
		PreferenceManager.roaming.setBoolean(SCALE_TO_FIT, scale.isSelected());
		PreferenceManager.roaming.setBoolean(SCALE_PROPORTIONALLY, proportionally.isSelected());
		PreferenceManager.roaming.setInt(TRANSITION_RATE, tRate);
		PreferenceManager.roaming.setFloat(FRAME_TICKS, fTicks);
		return false;
	}

	protected int getInt(JLabeledTextField t) {
		return getInt(t.getTextField());
	}

	protected int getInt(JTextField t) {
		Document d = t.getDocument();
		// -1 stands for unparsable text, including empty text, so callers treat it as out of
		// range.
		int i = -1;
		try {
			i = Integer.parseInt(d.getText(0,d.getLength()));
		}
		catch (Exception ex) {}
		return i;
	}

	protected float getFloat(JLabeledTextField t) {
		return getFloat(t.getTextField());
	}

	protected float getFloat(JTextField t) {
		Document d = t.getDocument();
		float f = -1.0f;
		try {
			String numString = d.getText(0,d.getLength());
			// Commas become dots so "1,5" typed in a comma-decimal locale parses as 1.5.
			numString = numString.replace(',', '.');
			f = Float.parseFloat(numString);
		}
		catch (Exception ex) {}
		return f;
	}

	@Override
	public void updatePreferenceLocale(Locale l) {
	}
}
