/*
 * Builds the Swing settings panel for TIFF export, where the user picks a print width and height
 * in inches or centimeters, a resolution tier and whether the page proportions stay locked. The
 * constructor lays out the controls and then calls restoreSavedSettings, which loads the last
 * values from the roaming preferences. A ChangeListener on the size fields and checkbox and an
 * ItemListener on the two combo boxes keep printwidth, printheight, printres, dimunits and
 * resunits in step with the controls, using the adjustingValues counter so programmatic edits do
 * not re-enter them. validateInput rejects sizes outside the allowed range and lowers the
 * resolution tier when a size is too large for it. getSettings and saveSettings hand those same
 * fields to the export code and back to the preferences, and calculateFileSize estimates the
 * output bytes from them.
 */
package com.t4l.image.editors;

import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.debug.Debugger;
import com.t4l.editor.Editor;
import com.t4l.image.TiffImageToolkit;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FloatPanel;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TiffImageToolkitEditor extends ImageToolkitEditor {

  /**
   * Same text as the property name fired by the change listener when the checkbox really toggles.
   */
  public static final String KEY_CONSTRAIN_PROPORTIONS = "constrain proportions";

  /**
   * Dots per inch of each tier; setPrintResolution stores these in printres whichever unit is
   * displayed.
   */
  protected static final int RESOLUTION_HIGHEST_DPI = 600;
  protected static final int RESOLUTION_HIGH_DPI = 300;
  protected static final int RESOLUTION_MED_DPI = 150;
  protected static final int RESOLUTION_LOW_DPI = 72;

  /**
   * Dots-per-centimeter figures are only shown as labels in metric mode; printres still takes the
   * dpi value of the same tier.
   */
  protected static final int RESOLUTION_HIGHEST_DPCM = 200;
  protected static final int RESOLUTION_HIGH_DPCM = 120;
  protected static final int RESOLUTION_MED_DPCM = 60;
  protected static final int RESOLUTION_LOW_DPCM = 28;

  /**
   * Combo box positions of the tiers, finest first, so a larger index means a coarser resolution.
   */
  protected static final int RESOLUTION_HIGHEST_INDEX = 0;
  protected static final int RESOLUTION_HIGH_INDEX = 1;
  protected static final int RESOLUTION_MED_INDEX = 2;
  protected static final int RESOLUTION_LOW_INDEX = 3;

  /**
   * Per-tier size limits in inches: validateInput moves to a coarser tier when the width or height
   * passes the limit of the finer tiers.
   */
  protected static final double RESOLUTION_HIGHEST_DPI_MAX_WIDTH = 10.11;

  protected static final double RESOLUTION_HIGHEST_DPI_MAX_HEIGHT = 8.33;

  protected static final double RESOLUTION_HIGH_DPI_MAX_WIDTH = 21.11;

  protected static final double RESOLUTION_HIGH_DPI_MAX_HEIGHT = 15.83;

  protected static final double RESOLUTION_MED_DPI_MAX_WIDTH = 43.11;

  protected static final double RESOLUTION_MED_DPI_MAX_HEIGHT = 32.33;

  protected static final double RESOLUTION_LOW_DPI_MAX_WIDTH = 91.11;

  protected static final double RESOLUTION_LOW_DPI_MAX_HEIGHT = 68.33;

  /**
   * Centimeter counterparts of the limits above, checked when the units combo shows CMS.
   */
  protected static final double RESOLUTION_HIGHEST_DPCM_MAX_WIDTH = 32.68;

  protected static final double RESOLUTION_HIGHEST_DPCM_MAX_HEIGHT = 24.51;

  protected static final double RESOLUTION_HIGH_DPCM_MAX_WIDTH = 54.68;

  protected static final double RESOLUTION_HIGH_DPCM_MAX_HEIGHT = 41.14;

  protected static final double RESOLUTION_MED_DPCM_MAX_WIDTH = 109.68;

  protected static final double RESOLUTION_MED_DPCM_MAX_HEIGHT = 102.41;

  protected static final double RESOLUTION_LOW_DPCM_MAX_WIDTH = 234.68;

  protected static final double RESOLUTION_LOW_DPCM_MAX_HEIGHT = 228.41;

	/**
	 * Localized texts; INCHES and CMS are also the unit values kept in dimunits, saved to
	 * preferences and compared by reference in the listeners.
	 */
	String TITLE = "TIF";
	String DESC = Strings.Get("ImageToolkitEditor.TIFFDescription");
	String PRINTING = Strings.Get("ImageToolkitEditor.PrintingSizeLabel");
	String WIDTHLABEL = Strings.Get("ImageToolkitEditor.WidthLabel");
	String HEIGHTLABEL = Strings.Get("ImageToolkitEditor.HeightLabel");
	String UNITS = Strings.Get("ImageToolkitEditor.UnitsLabel");
	String INCHES = Strings.Get("ImageToolkitEditor.InchesLabel");
	String CMS = Strings.Get("ImageToolkitEditor.CentimeterLabel");
	String DPI = Strings.Get("ImageToolkitEditor.DotsPerInchLabel");
	String DPCM = Strings.Get("ImageToolkitEditor.DotsPerCentimeterLabel");
	String RESOLTION = Strings.Get("ImageToolkitEditor.ResolutionLabel");
	String CONSTRAIN = Strings.Get("ImageToolkitEditor.ConstrainProportionsLabel");

  /**
   * Texts shown in errorMessage when validateInput reverts or restricts the entered size.
   */
  protected final String DIMENSIONS_TOO_SMALL = Strings.Get("ImageToolkitEditor.DimensionsTooSmallError");

  protected final String DIMENSIONS_TOO_LARGE = Strings.Get("ImageToolkitEditor.DimensionsTooLargeError");

  protected final String DIMENSIONS_TOO_LARGE_FOR_RES = Strings.Get("ImageToolkitEditor.DimensionsTooLargeForResError");

  FloatPanel widthField = new FloatPanel(8, 0.01F, 3000F);

  FloatPanel heightField = new FloatPanel(8, 0.01F, 3000F);

  JComboBox resolutions = new JComboBox();

  /**
   * Labels have the form "<number> <unit>"; the item listener parses the part before the first
   * space into the Integer it fires.
   */
  String[] standardRes = { RESOLUTION_HIGHEST_DPI + " " + DPI,
      RESOLUTION_HIGH_DPI + " " + DPI, RESOLUTION_MED_DPI + " " + DPI,
      RESOLUTION_LOW_DPI + " " + DPI };

  String[] metricRes = { RESOLUTION_HIGHEST_DPCM + " " + DPCM,
      RESOLUTION_HIGH_DPCM + " " + DPCM, RESOLUTION_MED_DPCM + " " + DPCM,
      RESOLUTION_LOW_DPCM + " " + DPCM };

  /**
   * Holds the very INCHES and CMS objects, so getSelectedItem returns those references and ==
   * comparisons against them work.
   */
  JComboBox units = new JComboBox();

  JCheckBox constrain = new JCheckBox(CONSTRAIN);

  JSeparator separator;

  /**
   * Read-only, transparent, word-wrapped area that serves as an error label; the listeners clear
   * it before each validation.
   */
  JTextArea errorMessage = new JTextArea();

  /**
   * Shows sizes with at most three decimals, for example 21.59 or 8.5.
   */
  DecimalFormat formatter = new DecimalFormat("#.###");

  /**
   * Caps on the width and height values the change listener uses when computing the linked
   * dimension.
   */
  int maxWidth = 3000;

  int maxHeight = 3000;

  /**
   * Print size in the units named by dimunits; rescaled by 2.54 or its inverse when the unit
   * changes.
   */
  double printwidth;
  double printheight;

	/**
	 * Instance field initializers, including the two listeners declared further down, run before
	 * this body, so the listeners are non-null when registered here.
	 */
	public TiffImageToolkitEditor() {

		// labels
		this.setLayout(new GridBagLayout());
    JLabel printingLabel = new JLabel(PRINTING);
    JLabel unitsLabel = new JLabel(UNITS);
    JLabel widthLabel = new JLabel(WIDTHLABEL);
    JLabel heightLabel = new JLabel(HEIGHTLABEL);

    // dimension units
    units.addItem(INCHES);
    units.addItem(CMS);
    // Shared item listener; it tells the units and resolutions combos apart by event source.
    units.addItemListener(itemListener);

		// resolution units
		constrain.setSelected(proportions); // start checkbox according to
																				// saved settings
    JLabel resolutionLabel = new JLabel(RESOLTION);
    // Fills the resolution combo with the inch labels; restoreSavedSettings repopulates it to
    // match the saved unit.
    addComboBoxItems(resolutions, standardRes);
    resolutions.addItemListener(itemListener);

		// do our little setups
		widthField.setNumberFormat(formatter);
		heightField.setNumberFormat(formatter);
		widthField.addChangeListener(changeListener);
		heightField.addChangeListener(changeListener);
		constrain.addChangeListener(changeListener);
    resolutions.addItem(DPI);
    resolutions.addItem(DPCM);

		errorMessage.setLineWrap(true);
		errorMessage.setWrapStyleWord(true);
		errorMessage.setOpaque(false);
		errorMessage.setEditable(false);
		Font errorFont = new Font("Dialog", Font.PLAIN, 12);
		// Base size 12 is replaced by the roaming "dialog.font.size" preference, falling back to
		// MiscAWT.getDialogFontSize().
		final Font font = errorFont.deriveFont(PreferenceManager.roaming.getFloat("dialog.font.size", MiscAWT.getDialogFontSize()));
		errorMessage.setFont(font);
		errorMessage.setForeground(Color.RED);

    // construct the components
    Insets normalInsets = Editor.normalInsets;
    // Extra space above and below the separator: 5 pixels on top, 15 below.
    Insets separatorInsets = new Insets(5, 0, 15, 0);
    GridBagConstraints gbc;
    separator = new JSeparator(JSeparator.HORIZONTAL);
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
    // The description and separator span both columns; after them each row holds a right-aligned
    // label in column 0 and its control in column 1.
    this.add(description, gbc);
    gbc.insets = separatorInsets;
    gbc.gridy = 1;
    this.add(separator, gbc);
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.weightx = 0.0;
    gbc.weighty = 0.0;
    gbc.insets = normalInsets;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.NONE;
    this.add(printingLabel, gbc);
    gbc.gridwidth = 1;
    gbc.gridy++;
    gbc.anchor = GridBagConstraints.EAST;
    this.add(unitsLabel, gbc);
    gbc.gridx = 1;
    gbc.anchor = GridBagConstraints.WEST;
    this.add(units, gbc);
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.anchor = GridBagConstraints.EAST;
    this.add(widthLabel, gbc);
    gbc.gridx = 1;
    gbc.anchor = GridBagConstraints.WEST;
    this.add(widthField, gbc);
    gbc.anchor = GridBagConstraints.EAST;
    gbc.gridx = 0;
    gbc.gridy++;
    this.add(heightLabel, gbc);
    gbc.gridx = 1;
    gbc.anchor = GridBagConstraints.WEST;
    this.add(heightField, gbc);
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.anchor = GridBagConstraints.EAST;
    this.add(resolutionLabel, gbc);
    gbc.gridx = 1;
    gbc.anchor = GridBagConstraints.WEST;
    this.add(resolutions, gbc);
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridwidth = 2;
    this.add(constrain, gbc);
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.weightx = 1.0;
    gbc.weighty = 0.0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    this.add(errorMessage, gbc);
    // fluff
    gbc.gridx = 0;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.gridy++;
    gbc.weighty = 1.0;
    // Takes all extra vertical space (weighty 1.0) so the rows stay packed at the top of the
    // panel.
    JPanel fluff = new JPanel();
    this.add(fluff, gbc);
    fluff.setOpaque(false);

		units.setToolTipText(Strings.Get("TiffImageToolkitEditor.UnitsTip"));
		widthField.setToolTipText(Strings.Get("TiffImageToolkitEditor.WidthTip"));
		heightField.setToolTipText(Strings.Get("TiffImageToolkitEditor.HeightTip"));
		resolutions.setToolTipText(Strings.Get("TiffImageToolkitEditor.ResolutionTip"));
		constrain.setToolTipText(Strings.Get("TiffImageToolkitEditor.ContrainTip"));

		// Called last so every control already exists when saved values are pushed into it.
		this.restoreSavedSettings();
	}

  @Override
  public void restoreSavedSettings() {
    // Without a paintable the size defaults to 612 x 792, which gives the defaults below.
    if (orgWidth == 0.0) {
      orgWidth = 612.0;
    }
    if (orgHeight == 0.0) {
      orgHeight = 792.0;
    }
    // The resolution defaults to 72 when no preference is stored.
    printres = PreferenceManager.roaming.getFloat("tiffimagetoolkit."
        + TiffImageToolkit.TIFF_RESOLUTION, 72.0f);
    // Default size is the original size divided by the resolution: 612 / 72 = 8.5 and 792 / 72 =
    // 11.
    printwidth = PreferenceManager.roaming.getFloat("tiffimagetoolkit."
        + TiffImageToolkit.TIFF_WIDTH, (float) (orgWidth / printres));
    printheight = PreferenceManager.roaming.getFloat("tiffimagetoolkit."
        + TiffImageToolkit.TIFF_HEIGHT, (float) (orgHeight / printres));
    dimunits = PreferenceManager.roaming.getString("tiffimagetoolkit."
        + TiffImageToolkit.TIFF_DIMENSION_UNIT, INCHES);
    resunits = PreferenceManager.roaming.getString("tiffimagetoolkit."
        + TiffImageToolkit.TIFF_RESOLUTION_UNIT, INCHES);
    resolutions.setSelectedIndex(resunits.equals(INCHES) ? 0 : 1);
    proportions = PreferenceManager.roaming.getBoolean(
        "tiffimagetoolkit.contrainproportions", true);

    if (resunits == null) {
      throw new NullPointerException();
    }
    widthField.setFloat((float) printwidth);
    heightField.setFloat((float) printheight);

    // A negative stored resolution falls back to the paintable's resolution.
    if (printres < 0) {
      printres = orgResolution;
    }
		// Maps the stored dpi to a tier: 600 to index 0, 300 to 1, 150 to 2, and every other
		// value, 72 included, to the low tier at index 3.
		switch ((int) printres) {
      case RESOLUTION_MED_DPI:
        resolutions.setSelectedIndex(RESOLUTION_MED_INDEX);
				break;
      case RESOLUTION_HIGH_DPI:
        resolutions.setSelectedIndex(RESOLUTION_HIGH_INDEX);
				break;
      case RESOLUTION_HIGHEST_DPI:
        resolutions.setSelectedIndex(RESOLUTION_HIGHEST_INDEX);
				break;
			default:
        resolutions.setSelectedIndex(RESOLUTION_LOW_INDEX);
				break;
			}
    if (resunits == null) {
      throw new NullPointerException();
    }
    units.setSelectedItem(dimunits);

    // The index is saved before repopulating because removeAllItems clears the selection; an
    // invalid index becomes 0.
    int selindex = resolutions.getSelectedIndex();
    if (selindex < 0 || selindex >= resolutions.getItemCount()) {
      selindex = 0;
    }
    // Reloads the labels matching the saved dimension unit; if dimunits is neither text the
    // current items stay.
    if (INCHES.equals(dimunits)) {
      addComboBoxItems(resolutions, standardRes);
    } else if (CMS.equals(dimunits)) {
      addComboBoxItems(resolutions, metricRes);
    }

    // Puts back the tier chosen by the switch, now under the right unit labels.
    resolutions.setSelectedIndex(selindex);
    constrain.setSelected(proportions);
    if (resunits == null) {
      throw new NullPointerException();
    }

	}

  public String getTitle() {
    return TITLE;
  }

  @Override
  public String getDescription() {
    return DESC;
  }

  /**
   * Always in dots per inch; -1 until restoreSavedSettings or a resolution change sets it.
   */
  double printres = -1;

  boolean proportions = true;

  String dimunits;

  String resunits;

  /**
   * Above zero while a listener runs; both listeners return at once then, so their own setFloat,
   * setSelectedIndex and repopulation calls trigger no nested handling.
   */
  int adjustingValues = 0;

  /**
   * Original size from the paintable; its ratio links width and height when proportions are
   * constrained.
   */
  double orgHeight = 0;

  double orgWidth = 0;

  double orgResolution = 72;

	/**
	 * A null paintable leaves the previous values; the VisualCanvas resolution is truncated to a
	 * whole number.
	 */
	public void setPaintable(Paintable paintable) {
		if (paintable != null) {
			orgWidth = paintable.getWidth();
			orgHeight = paintable.getHeight();
		if(paintable instanceof VisualCanvas)
			orgResolution = (int)(((VisualCanvas)paintable)).getResolution();
		}
	}

	/**
	 * sets the error message
	 */
	protected void setErrorMessage(String message) {
		errorMessage.setText(message);
	}

	/**
	 * is the input valid for TIFF creation?  if not correct it, and notify the
	 * user
	 */
	protected boolean validateInput(boolean showError) {
    // Reads the fields as entered; sizes are in the currently selected unit.
    float newWidth = widthField.getFloat();
    float newHeight = heightField.getFloat();
		boolean madeChange = false;
    // A width under 0.1 or a height under 0.01 is undone by restoring both fields from printwidth
    // and printheight.
    if (newWidth < 0.1 || newHeight < 0.01) {
			// we don't do it
      widthField.setFloat((float) printwidth);
      heightField.setFloat((float) printheight);
			if (showError)
				setErrorMessage(DIMENSIONS_TOO_SMALL);
			madeChange = true;
		}
		// if it's too big, restrict it
    if (units.getSelectedItem() == INCHES) {
      // Example: 30 x 20 inches passes the low and medium limits but exceeds 21.11 wide, so the
      // tier is capped at index 2 (150 dpi).
      if (newWidth > RESOLUTION_LOW_DPI_MAX_WIDTH
          || newHeight > RESOLUTION_LOW_DPI_MAX_HEIGHT) {
        // we don't do it
        heightField.setFloat((float) printheight);
        widthField.setFloat((float) printwidth);
        if (showError)
          setErrorMessage(DIMENSIONS_TOO_LARGE);
        madeChange = true;
      } else if (widthField.getFloat() > RESOLUTION_MED_DPI_MAX_WIDTH
          || heightField.getFloat() > RESOLUTION_MED_DPI_MAX_HEIGHT) {
        // Because || short-circuits, limitResolution is not called once an earlier step in this
        // call has already made a change.
        madeChange = madeChange
            || limitResolution(RESOLUTION_LOW_INDEX, showError);
      } else if (widthField.getFloat() > RESOLUTION_HIGH_DPI_MAX_WIDTH
          || heightField.getFloat() > RESOLUTION_HIGH_DPI_MAX_HEIGHT) {
        madeChange = madeChange
            || limitResolution(RESOLUTION_MED_INDEX, showError);
      } else if (widthField.getFloat() > RESOLUTION_HIGHEST_DPI_MAX_WIDTH
          || heightField.getFloat() > RESOLUTION_HIGHEST_DPI_MAX_HEIGHT) {
        madeChange = madeChange
            || limitResolution(RESOLUTION_HIGH_INDEX, showError);
      }
    } else if (units.getSelectedItem() == CMS) {
      if (newWidth > RESOLUTION_LOW_DPCM_MAX_WIDTH
          || newHeight > RESOLUTION_LOW_DPCM_MAX_HEIGHT) {
        // we don't do it
        heightField.setFloat((float) printheight);
        widthField.setFloat((float) printwidth);
        if (showError)
          setErrorMessage(DIMENSIONS_TOO_LARGE);
        madeChange = true;
      } else if (widthField.getFloat() > RESOLUTION_MED_DPCM_MAX_WIDTH
          || heightField.getFloat() > RESOLUTION_MED_DPCM_MAX_HEIGHT) {
        madeChange = madeChange
            || limitResolution(RESOLUTION_LOW_INDEX, showError);
      } else if (widthField.getFloat() > RESOLUTION_HIGH_DPCM_MAX_WIDTH
          || heightField.getFloat() > RESOLUTION_HIGH_DPCM_MAX_HEIGHT) {
        madeChange = madeChange
            || limitResolution(RESOLUTION_MED_INDEX, showError);
      } else if (widthField.getFloat() > RESOLUTION_HIGHEST_DPCM_MAX_WIDTH
          || heightField.getFloat() > RESOLUTION_HIGHEST_DPCM_MAX_HEIGHT) {
        madeChange = madeChange
            || limitResolution(RESOLUTION_HIGH_INDEX, showError);
      }
		}
		// True when a field was reverted or the tier was lowered, which tells callers the controls
		// no longer match what the user entered.
		return madeChange;
	}

  /**
   * This method limits the resolution to the specified's index, but only if
   * resolutions holds that index.
   * @param maximumResolutionIndex the resolution index to limit the resolutions
   *          to in the case that is indeed higher.
   * @return true if the selected index was changed.
   */
  private boolean limitResolution(int maximumResolutionIndex, boolean showError) {
    // we restrict it then
    if (resolutions.getItemCount() > maximumResolutionIndex) {
      // A selected index below the limit means a finer tier than the size allows; a coarser or
      // equal selection is left alone.
      if (resolutions.getSelectedIndex() < maximumResolutionIndex) {
        if (showError) {
          setErrorMessage(DIMENSIONS_TOO_LARGE_FOR_RES);
        }
        // Any error text is set before the selection moves so it appears together with the tier
        // change.
        resolutions.setSelectedIndex(maximumResolutionIndex);
        // The item listener ignores this change while values are adjusted, so printres follows here.
        setPrintResolution(maximumResolutionIndex);
        return true;
      }
    }
    return false;
  }

  /** Sets printres to the dpi of the resolution tier at the given index. */
  private void setPrintResolution(int selindex) {
    // Index 0 to 3 maps to 600, 300, 150 and 72 dpi regardless of whether inch or centimeter
    // labels are shown.
    switch (selindex) {
      case 0:
        printres = RESOLUTION_HIGHEST_DPI;
        break;
      case 1:
        printres = RESOLUTION_HIGH_DPI;
        break;
      case 2:
        printres = RESOLUTION_MED_DPI;
        break;
      case 3:
        printres = RESOLUTION_LOW_DPI;
        break;
      // Any other index, such as -1 when nothing is selected, leaves printres unchanged.
      default:
        break;
    }
  }

	/**
	 * Handles edits to the width and height fields and toggles of the constrain checkbox,
	 * validating first and then updating the linked dimension.
	 */
	ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			// Returning here drops the events caused by the setFloat calls below; the counter is
			// decremented in finally even if validation throws.
			if (adjustingValues > 0)
				return;
			// notify the user if we did anything that she might not like
			try {
				adjustingValues++;
				errorMessage.setText(null);
				validateInput(true);
				float wField = widthField.getFloat();
				float hField = heightField.getFloat();
				// The cap applies only to the local values used for the calculation, not to the
				// fields themselves.
				if (wField > maxWidth) {
					wField = maxWidth;
				}
				if (hField > maxHeight) {
					hField = maxHeight;
				}
				if (e.getSource() == widthField) {
					if (proportions) {
						// Example: with an original size of 612 x 792 and a new width of 10, the
						// height becomes 792 / 612 * 10, about 12.94.
						printheight = (orgHeight / orgWidth) * wField;
						heightField.setFloat((float) printheight);
					}
					printwidth = wField;
					// Old and new values passed are the same object value; listeners get the
					// current field value either way.
					firePropertyChangeListeners("tiff width", new Float(widthField.getFloat()), new Float(widthField.getFloat()));
				} else if (e.getSource() == heightField) {
					if (proportions) {
						printwidth = (orgWidth / orgHeight) * hField;
						widthField.setFloat((float) printwidth);
					}
					printheight = hField;
					firePropertyChangeListeners("tiff height", new Float(heightField.getFloat()), new Float(heightField.getFloat()));
				} else if (e.getSource() == constrain) {
					// A checkbox ChangeListener also fires on rollover, press and arm; only a real
					// change of the selected state gets past this comparison.
					if (proportions != constrain.isSelected()) {
						proportions = constrain.isSelected();
						if (proportions) {
							printheight = (orgHeight / orgWidth) * wField;
							heightField.setFloat((float) printheight);
						}
						firePropertyChangeListeners("constrain proportions", new Boolean(constrain.isSelected()), new Boolean(constrain.isSelected()));
					}
				}
			} finally {
				adjustingValues--;
			}
		}
	};

	/**
	 * Handles a change of dimension unit (relabel tiers, convert the size) or of resolution tier
	 * (update printres and fire the number).
	 */
	ItemListener itemListener = new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			if (adjustingValues > 0)
				return;
			try {
				adjustingValues++;
				errorMessage.setText(null);
				Object source = e.getSource();
				if (source == units) {
					String selUnits = (String) units.getSelectedItem();
					// An item change fires both a deselect and a select event; once dimunits is
					// updated, the second event finds nothing to do.
					if (!selUnits.equals(dimunits)) {
						dimunits = (String) units.getSelectedItem();
						// Repopulating fires no handled events because adjustingValues is raised,
						// so the tier index is saved and restored by hand to keep the same
						// resolution.
						int selindex = resolutions.getSelectedIndex();
						if (dimunits == INCHES) {
							addComboBoxItems(resolutions, standardRes);
						} else if (dimunits == CMS) {
							addComboBoxItems(resolutions, metricRes);
						}
						resolutions.setSelectedIndex(selindex);

						// Example: 8.5 inches times 2.54 becomes 21.59 cm; back to inches it
						// multiplies by 0.393700787.
						double multiplicator = 1.0;

						if (dimunits == INCHES) {
							// centimeters to inches
							multiplicator = 0.393700787;
						} else if (dimunits == CMS) {
							// inches to centimeters
							multiplicator = 2.54;
						}
						printwidth *= multiplicator;
						printheight *= multiplicator;
						widthField.setFloat((float) printwidth);
						heightField.setFloat((float) printheight);

						// Validates silently so that a converted size exceeding a limit is
						// corrected without an error message.
						validateInput(false);
						resunits = (String) resolutions.getSelectedItem();
						firePropertyChangeListeners("tiff dimensions unit", new String(dimunits), new String(dimunits));
					}
					return;
				} else if (source != resolutions) {
					return;
				}
				// a resolution selection is a little more involved..
				validateInput(true);
        // A tier chosen by the user is validated first, which can lower it again if the current
        // size is too large for it.
        resunits = (String) resolutions.getSelectedItem();
				if (resunits != null) {
          int selindex = resolutions.getSelectedIndex();
          setPrintResolution(selindex);
          // just get the number part of the selection
          String s = resunits;
          // For "300 DPI" this keeps "300", which becomes the Integer 300.
          if (s != null && s.indexOf(' ') != -1) {
            s = s.substring(0, s.indexOf(' '));
          }
          firePropertyChangeListeners("tiff resolution unit", new Integer(s), new Integer(s));
				}
			} finally {
				adjustingValues--;
			}
		}
  };

  /**
   * This method removes all the items in the combobox and then repopulates it
   * with the items in "items".
   * @param box the combo box to modify
   * @param items The list of items to add.
   */
  private void addComboBoxItems(JComboBox box, String[] items) {
    // Removing all items clears the selection, so callers must restore the selected index
    // afterwards.
    box.removeAllItems();
    for (int i = 0; i < items.length; i++) {
      box.addItem(items[i]);
    }
  }

  /**
	Gets settings relevant to the class that might be specified by the
	editor.
	*/
  @Override
  public Map getSettings() {
    // Width and height are in the unit of dimunits, while "tiff resolution" is always in dpi.
    Hashtable table = new Hashtable();
    table.put("tiff width", new Float(printwidth));
    table.put("tiff height", new Float(printheight));
    table.put("tiff dimensions unit", new String(dimunits));
    table.put("tiff resolution unit", new String(resunits));
    table.put("tiff resolution", new Float(printres));
    return table;
  }

  @Override
  public void saveSettings() {
    // Keys use the same "tiffimagetoolkit." prefix that restoreSavedSettings reads, so the next
    // dialog starts from these values.
    PreferenceManager.roaming.setFloat("tiffimagetoolkit."
        + TiffImageToolkit.TIFF_WIDTH, (float) printwidth);
    PreferenceManager.roaming.setFloat("tiffimagetoolkit."
        + TiffImageToolkit.TIFF_HEIGHT, (float) printheight);
    PreferenceManager.roaming.setString("tiffimagetoolkit."
        + TiffImageToolkit.TIFF_DIMENSION_UNIT, dimunits);
    PreferenceManager.roaming.setFloat("tiffimagetoolkit."
        + TiffImageToolkit.TIFF_RESOLUTION, (float) printres);
    PreferenceManager.roaming.setString("tiffimagetoolkit."
        + TiffImageToolkit.TIFF_RESOLUTION_UNIT, resunits);
    PreferenceManager.roaming.setBoolean("tiffimagetoolkit.contrainproportions", proportions);
  }

  /**
   * Estimates uncompressed size as width times height in pixels times 3 bytes per pixel.
   */
  public int calculateFileSize() {
    float width = (float) printwidth;
    float height = (float) printheight;
    float dpi = (float) printres;
    // bytes per pixel
    float cdepth = 3.0f;
    // Metric sizes are turned into inches; printres is already in dots per inch.
    if (dimunits.equals(TiffImageToolkit.TIFF_UNIT_CM)) {
      width = (float) (printwidth * 0.393700787);
      height = (float) (printheight * 0.393700787);
    }
    // Example: 8.5 x 11 inches at 300 dpi is 2550 x 3300 pixels, times 3 gives 25,245,000 bytes.
    float pixWidth = width * dpi;
    float pixHeight = height * dpi;
    float fileSize = pixWidth * pixHeight * cdepth;
    // The float-to-int cast truncates the fraction and clamps values above Integer.MAX_VALUE to
    // that maximum.
    return (int) fileSize;
	}

  @Override
  public String getFileSuffix() {
    return "TIF";
  }

	public void updateLocale(Locale locale) {
    // Only prints a warning when debugging is on; the labels keep the locale they were created
    // with.
    if (Debugger.isDebugging())
      System.err
          .println("Warning: TiffImageToolkitEditor.updateLocale() is not implemented.");
	}
}
