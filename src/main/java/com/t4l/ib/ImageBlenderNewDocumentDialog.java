/*
 * Lets the user pick the size, units, resolution and background fill for a new canvas, then builds
 * a VisualCanvas from those choices. getCanvas reuses one static instance: load resets the
 * controls from the clipboard's bounds or from roaming preferences, the dialog is shown, and on a
 * result of 1 buildCanvas converts the size to pixels, clamps it, writes the choices back to
 * preferences and creates the canvas. Changing the units converts the width and height fields from
 * currentUnits to the new unit. The adjustingControls counter stops the combo-box listeners from
 * reacting while code changes the controls.
 */
package com.t4l.ib;

import com.t4l.awt.HasBounds;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.error.ErrorManager;
import com.t4l.math.UnitConversion;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ColorWell;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.FloatTextField;
import com.t4l.swing.SaveablePanel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ImageBlenderNewDocumentDialog extends SaveablePanel {

	private static final long serialVersionUID = 1L;

	public static final Insets normalInsets = new Insets(3, 3, 3, 3);

	public static final Insets indentInsets = new Insets(3, 13, 3, 3);

	/**
	 * Resolution presets in pixels per inch; the list at each index lines up with unitsMetric, so
	 * switching resolution units keeps the same position.
	 */
	static String[] unitsInches = { "600", "300", "150", "72" };

	/**
	 * Resolution presets in pixels per centimetre, index-aligned with unitsInches.
	 */
	static String[] unitsMetric = { "200", "120", "60", "28" };

	/**
	 * Pixel limits for each side; unitsListener turns them into field bounds in the chosen unit,
	 * and buildCanvas clamps to MAX_SIZE.
	 */
	public static int MAX_SIZE = 2500;

	public static int MIN_SIZE = 1;

	FloatPanel widthField = new FloatPanel(8, 0, 3000);

	FloatPanel heightField = new FloatPanel(8, 0, 3000);

	/**
	 * The combo box is editable, so its preferred width is capped at 100 to keep a long typed
	 * value from widening the layout.
	 */
	JComboBox resolution = new JComboBox(new String[] { "72", "144", "150", "300" }) {
		@Override
		public Dimension getPreferredSize() {
			Dimension d = super.getPreferredSize();
			d.width = Math.min(100, d.width);
			return d;
		}
	};

	JCheckBox bgCheckbox = new JCheckBox(Strings.Get("ImageBlenderNewDocumentDialog.Background"));

	ColorWell colorwell = new ColorWell(Color.white);

	JComboBox units = new JComboBox();

	DetailedPanel detailedPanel = new DetailedPanel();

	ImageBlenderNewDocumentDialog() {
		this.add(detailedPanel);
	}

	@Override
	public void load() {
		detailedPanel.updatePanel();
	}

	/**
	 * Always reports success without storing anything; preferences are written in buildCanvas
	 * instead.
	 */
	public boolean save() throws Exception {
		return true;
	}

	/**
	 * Always returns true.
	 * 
	 * @return boolean
	 */
	public boolean isDirty() {
		return true;
	}

	@Override
	protected String getRevertText() {
		return null;
	}

	/**
	 * Resolution recorded at the last unit change or panel reset.
	 */
	double currentDPI = 72.0;

	/**
	 * Unit that the width and height fields currently hold; unitsListener converts from it to the
	 * newly chosen unit.
	 */
	UnitConversion.Unit currentUnits = UnitConversion.Unit.PIXELS;

	/**
	 * Grid of labels and controls that edit the outer panel's fields; it also owns
	 * adjustingControls, which both listeners check.
	 */
	class DetailedPanel extends JPanel {
		JLabel unitsLabel = new JLabel(Strings.Get("ImageBlenderNewDocumentDialog.Units"));

		JLabel widthLabel = new JLabel(Strings.Get("ImageBlenderNewDocumentDialog.Width"));

		JLabel heightLabel = new JLabel(Strings.Get("ImageBlenderNewDocumentDialog.Height"));

		JLabel resolutionLabel = new JLabel(Strings.Get("ImageBlenderNewDocumentDialog.Resolution"));

		JComboBox resolutionUnits = new JComboBox();

		public DetailedPanel() {
			super(new GridBagLayout());
			units.addItem(Strings.Get("ImageBlenderNewDocumentDialog.in"));
			units.addItem(Strings.Get("ImageBlenderNewDocumentDialog.cm"));
			units.addItem(Strings.Get("ImageBlenderNewDocumentDialog.pixels"));
			resolutionUnits.addItem(Strings.Get("ImageBlenderNewDocumentDialog.pixelsPerIn"));
			resolutionUnits.addItem(Strings.Get("ImageBlenderNewDocumentDialog.pixelsPerCm"));
			// Swaps the preset list when the resolution units change, keeping the same index:
			// position 3 shows "72" per inch or "28" per centimetre.
			resolutionUnits.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (adjustingControls > 0) {
						return;
					}
					int unitIndex = resolutionUnits.getSelectedIndex();
					int resolutionIndex = resolution.getSelectedIndex();
					if (unitIndex == 0) {
						// inches selected
						addComboBoxItems(resolution, unitsInches);
					} else { // centimeters
						addComboBoxItems(resolution, unitsMetric);
					}
					// An edited value that is not in the list gives index -1, so the last preset
					// is chosen in that case.
					if (resolutionIndex == -1) {
						resolutionIndex = 3;
					}
					resolution.setSelectedIndex(resolutionIndex);
				}
			});
			bgCheckbox.setSelected(true);
			colorwell.setColor(Color.white);
			// The colour well is usable only while background fill is checked.
			bgCheckbox.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					colorwell.setEnabled(bgCheckbox.isSelected());
				}
			});

			units.setSelectedItem(Strings.Get("ImageBlenderNewDocumentDialog.pixels"));
			resolutionUnits.setSelectedItem(Strings.Get("ImageBlenderNewDocumentDialog.pixelsPerInch"));
			resolution.setEditable(true);
			widthField.setFloat(PreferenceManager.roaming.getInt("imageblender.defaultWidth", 1024));
			heightField.setFloat(PreferenceManager.roaming.getInt("imageblender.defaultHeight", 768));
			// Column 0 holds right-aligned labels; columns 1 and 2 hold the controls, with the
			// resolution and its units sharing row 3. Row 5 is left empty, and the separator spans
			// all three columns on row 6.
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 1;
			c.insets = normalInsets;
			c.anchor = GridBagConstraints.EAST;
			add(unitsLabel, c);
			c.gridy++;
			add(widthLabel, c);
			c.gridy++;
			add(heightLabel, c);
			c.gridy++;
			add(resolutionLabel, c);
			c.gridy++;
			add(bgCheckbox, c);
			c.gridx++;
			c.gridy = 0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			c.gridwidth = 2;
			add(units, c);
			c.gridy++;
			add(widthField, c);
			c.gridy++;
			add(heightField, c);
			c.gridy++;
			c.gridwidth = 1;
			add(resolution, c);
			c.gridx++;
			add(resolutionUnits, c);
			c.gridy++;
			c.gridx--;
			c.gridwidth = 2;
			add(colorwell, c);
			c.gridy++;

			c.gridx = 0;
			c.gridwidth = 3;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.EAST;
			c.gridy++;
			c.weightx = 2;
			add(new JSeparator(JSeparator.HORIZONTAL), c);

			JComponent jc;
			// Both size fields snap to their steps and show at most three fraction digits when
			// their editor is a FloatTextField.
			jc = widthField.getComponent();
			if (jc instanceof FloatTextField) {
				((FloatTextField) jc).setConstrainingSteps(true);
				((FloatTextField) jc).setMaximumFractionDigits(3);
			}
			jc = heightField.getComponent();
			if (jc instanceof FloatTextField) {
				((FloatTextField) jc).setConstrainingSteps(true);
				((FloatTextField) jc).setMaximumFractionDigits(3);
			}

			// Added last, so the setup above does not trigger a unit conversion.
			units.addActionListener(unitsListener);
		}

		/**
		 * Replaces every item in comboBox with items, in order.
		 */
		private void addComboBoxItems(JComboBox comboBox, String[] items) {
			comboBox.removeAllItems();
			for (int i = 0; i < items.length; i++) {
				comboBox.addItem(items[i]);
			}
		}

		ActionListener unitsListener = new ActionListener() {
			MeasuredDimension2D max = new MeasuredDimension2D(MAX_SIZE, MAX_SIZE);

			MeasuredDimension2D min = new MeasuredDimension2D(MIN_SIZE, MIN_SIZE);

			NumberFormat pixelFormat = NumberFormat.getIntegerInstance();

			NumberFormat decimalFormat = NumberFormat.getInstance();

			// Builds min and max in pixels at the current resolution, then converts them to the
			// new unit to bound the fields. For example, 2500 px at 72 dpi is about 34.72 inches.
			// The typed width and height are converted from currentUnits the same way, and the
			// counter is raised so that these writes do not trigger the listeners.
			public void actionPerformed(ActionEvent e) {
				if (adjustingControls > 0) {
					return;
				}
				UnitConversion.Unit type;
				switch (units.getSelectedIndex()) {
				case 0:
					type = UnitConversion.Unit.INCHES;
					break;
				case 1:
					type = UnitConversion.Unit.CENTIMETERS;
					break;
				case 2:
					type = UnitConversion.Unit.PIXELS;
					break;
				case 3:
					type = UnitConversion.Unit.PERCENTAGE;
					break;
				default:
					throw new RuntimeException("Unrecognized unit type.  Should be " + "INCHES, CENTIMETERS, POINTS, or " + "PIXELS.");
				}
				double dpi = getResolution();
				max.setUnits(UnitConversion.Unit.PIXELS, dpi);
				min.setUnits(UnitConversion.Unit.PIXELS, dpi);
				max.setSize(MAX_SIZE, MAX_SIZE);
				min.setSize(MIN_SIZE, MIN_SIZE);

				max.setUnits(type, dpi);
				min.setUnits(type, dpi);

				adjustingControls++;
				MeasuredDimension2D size = new MeasuredDimension2D(widthField.getFloat(), heightField.getFloat(), currentUnits);
				size.setUnits(type, dpi);
				widthField.setMaximum((float) max.getWidth());
				widthField.setMinimum((float) min.getWidth());
				heightField.setMaximum((float) max.getHeight());
				heightField.setMinimum((float) min.getHeight());
				heightField.setFloat((float) size.getHeight());
				widthField.setFloat((float) size.getWidth());
				if (type == UnitConversion.Unit.PIXELS || type == UnitConversion.Unit.PERCENTAGE) {
					widthField.setShowDecimals(false, 0);
					heightField.setShowDecimals(false, 0);
				} else {
					widthField.setShowDecimals(true, 2);
					heightField.setShowDecimals(true, 2);
				}
				// Pixel and percentage units disable the resolution box, and inch and centimetre
				// units enable it.
				if (type == UnitConversion.Unit.PIXELS) {
					resolution.setEnabled(false);
				} else if (type == UnitConversion.Unit.INCHES) {
					resolution.setEnabled(true);
				} else if (type == UnitConversion.Unit.CENTIMETERS) {
					resolution.setEnabled(true);
				} else if (type == UnitConversion.Unit.PERCENTAGE) {
					resolution.setEnabled(false);
				}
				resolution.setEnabled(type != UnitConversion.Unit.PERCENTAGE);
				// Records the new unit so the next change converts from it.
				currentUnits = type;
				currentDPI = dpi;
				adjustingControls--;
			}
		};

		int adjustingControls = 0;

		/**
		 * Resets every control to a fresh state under the adjustingControls guard, so selecting
		 * pixels does not convert the old values. The size comes from the clipboard's bounds when
		 * there are any, or otherwise from the saved defaults.
		 */
		public void updatePanel() {
			adjustingControls++;
			widthField.setMaximum(MAX_SIZE);
			widthField.setMinimum(MIN_SIZE);
			heightField.setMaximum(MAX_SIZE);
			heightField.setMinimum(MIN_SIZE);
			units.setSelectedItem(Strings.Get("ImageBlenderNewDocumentDialog.pixels"));
			currentUnits = UnitConversion.Unit.PIXELS;
			Rectangle2D clippy = getClipboardDimensions();
			if (clippy != null) {
				units.setSelectedItem(Strings.Get("ImageBlenderNewDocumentDialog.pixels"));
				widthField.setFloat((float) clippy.getWidth());
				heightField.setFloat((float) clippy.getHeight());
				currentUnits = UnitConversion.Unit.PIXELS;
			} else {
				int w = PreferenceManager.roaming.getInt("imageblender.defaultWidth", 1024);
				int h = PreferenceManager.roaming.getInt("imageblender.defaultHeight", 768);
				widthField.setFloat(w);
				heightField.setFloat(h);
			}
			// The resolution list is reset to per-inch presets only if per-centimetre units were
			// showing.
			if (resolutionUnits.getSelectedIndex() != 0) {
				resolutionUnits.setSelectedIndex(0);
				addComboBoxItems(resolution, unitsInches);
			}
			// The saved resolution is rounded half up, so 299.6 shows as "300". An editable combo
			// box accepts a value that is not in its list.
			resolution.setSelectedItem(Integer.toString((int) (PreferenceManager.roaming.getDouble("imageblender.defaultResolution", 72) + .5)));
			bgCheckbox.setSelected(PreferenceManager.roaming.getBoolean("imageblender.defaultBackgroundFill", true));
			colorwell.setColor(PreferenceManager.roaming.getColor("imageblender.defaultBackgroundColor", Color.WHITE));
			currentDPI = getResolution();
			adjustingControls--;
		}
	}

	/**
	 * The selected unit index is mapped the same way as in unitsListener. The fields are converted
	 * to pixels and rounded half up: 8.5 inches at 300 dpi gives 2550, which is clamped to 2500.
	 * The clamped pixel size and the other settings are saved as the defaults for the next load.
	 */
	private VisualCanvas buildCanvas() {
		UnitConversion.Unit type;
		switch (units.getSelectedIndex()) {
		case 0:
			type = UnitConversion.Unit.INCHES;
			break;
		case 1:
			type = UnitConversion.Unit.CENTIMETERS;
			break;
		case 2:
			type = UnitConversion.Unit.PIXELS;
			break;
		case 3:
			type = UnitConversion.Unit.PERCENTAGE;
			break;
		default:
			throw new RuntimeException("Unrecognized unit type.  Should be " + "INCHES, CENTIMETERS, POINTS, or " + "PIXELS.");
		}
		double dpi = getResolution();
		MeasuredDimension2D size = new MeasuredDimension2D(widthField.getFloat(), heightField.getFloat(), type);
		size.setUnits(UnitConversion.Unit.PIXELS, dpi);
		int newWidth = (int) (size.getWidth() + .5);
		int newHeight = (int) (size.getHeight() + .5);
		newWidth = Math.min(newWidth, MAX_SIZE);
		newHeight = Math.min(newHeight, MAX_SIZE);
		boolean fill = bgCheckbox.isSelected();
		PreferenceManager.roaming.setInt("imageblender.defaultWidth", newWidth);
		PreferenceManager.roaming.setInt("imageblender.defaultHeight", newHeight);
		PreferenceManager.roaming.setDouble("imageblender.defaultResolution", dpi);
		PreferenceManager.roaming.setBoolean("imageblender.defaultBackgroundFill", fill);
		PreferenceManager.roaming.setColor("imageblender.defaultBackgroundColor", colorwell.getColor());
		// The canvas is created with white, and the chosen colour is applied only when fill is
		// enabled.
		VisualCanvas canvas = new VisualCanvas(Color.white, newWidth, newHeight);
		canvas.setFillActive(fill);
		if (fill) {
			canvas.setFill(colorwell.getColor());
		}
		canvas.setResolution(getResolution());
		canvas.setUnits(type);
		return canvas;
	}

	/**
	 * Reads the resolution text and returns pixels per inch. A per-centimetre value r is turned
	 * into a spacing of 1/r cm, converted to inches and inverted. If the text is missing or does
	 * not parse, the fallback of 72 is used, converted when centimetres are selected, and written
	 * back rounded into the combo box.
	 */
	public float getResolution() {
		String text = (String) resolution.getSelectedItem();
		try {
			float ret = Float.parseFloat(text);
			int unitIndex = detailedPanel.resolutionUnits.getSelectedIndex();
			if (unitIndex == 1) { // centimeters
				ret = (float) (1 / UnitConversion.centimetersToInches(1f / ret));
			}
			return ret;
		} catch (Exception e) {
			float ret = 72;
			int unitIndex = detailedPanel.resolutionUnits.getSelectedIndex();
			if (unitIndex == 1) { // centimeters
				ret = (float) (1 / UnitConversion.inchesToCentimeters(1f / ret));
			}
			resolution.setSelectedItem(Integer.toString((int) (ret + .5)));
			return ret;
		}
	}

	/**
	 * Unions the bounds of the clipboard contents. It prefers the in-process objects and otherwise
	 * asks the system clipboard for an image. Returns null when the union has no width or no
	 * height, which includes an empty clipboard.
	 */
	protected Rectangle2D getClipboardDimensions() {
		Rectangle2D ret = new Rectangle2D.Double(0, 0, 0, 0);
		Object obj = ClipboardManager.javaObjects;
		if (obj == null) {
			obj = ClipboardManager.getClipboardContents(new String[] { "image" });
		}
		Object[] array;
		if (obj instanceof Vector) {
			array = ((Vector) obj).toArray();
		} else {
			array = new Object[] { obj };
		}
		// work on copies of the clipboard nodes
		for (int index = 0; index < array.length; index++) {
			if (array[index] instanceof DocumentNode) {
				array[index] = ((DocumentNode) array[index]).cloneNode();
			}
		}
		for (int index = 0; index < array.length; index++) {
			if (array[index] != null) {
				if (array[index] instanceof HasBounds) {
					HasBounds bounds = (HasBounds) array[index];
					Rectangle2D rect = bounds.getBounds();
					// While ret is still zero-sized it is replaced, not unioned, so the starting
					// (0,0,0,0) rectangle does not pull the result toward the origin. For example,
					// (10,10,100,50) followed by (200,0,50,50) gives (10,0,240,60).
					if (ret.getWidth() != 0 && ret.getHeight() != 0) {
						ret = ret.createUnion(rect);
					} else {
						ret.setRect(rect);
					}
				} else {// try to create visual members from this object
					Object oldObject = array[index];
					array[index] = null;
					try {
						VisualMember[] members = VisualMember.createVisualMember(oldObject, null);
						if (members != null) {
							for (int i = 0; i < members.length; i++) {
								if (members[i] != null && !(members[i] instanceof VisualTextBox)) {
									Rectangle2D rect = members[i].getBounds();
									if (ret.getWidth() != 0 && ret.getHeight() != 0) {
										ret = ret.createUnion(rect);
									} else {
										ret.setRect(rect);
									}
								}
							}
						}
					} catch (Exception e) {
						ErrorManager.println(e);
					}
				}
			}
		}

		if (ret.getWidth() == 0 || ret.getHeight() == 0) {
			return null;
		}
		return ret;
	}

	/**
	 * One shared instance; each call to getCanvas resets it through load.
	 */
	private static ImageBlenderNewDocumentDialog runtime = new ImageBlenderNewDocumentDialog();

	public static VisualCanvas getCanvas(Window host, String name) {
		VisualCanvas canvas = null;
		runtime.load();
		System.out.println(runtime.getPreferredSize());
		// A result of 1 builds the canvas; any other result returns null. returnValue is cleared
		// so the next showing starts from 0.
		int res = runtime.showDialog(host, name, true, false);
		runtime.returnValue = 0;
		if (res == 1) {
			canvas = runtime.buildCanvas();
		}
		return canvas;
	}

}
