/*
 * Builds a chooser for a new canvas size: a row of preset buttons, each showing a generated page
 * thumbnail, and an optional custom panel with width and height spinners in pixels, inches or
 * centimeters. Every preset click and the custom create button set documentWidth and
 * documentHeight in pixels, then notify the registered ActionListeners, which read the choice
 * through getDocumentWidth and getDocumentHeight. Spinner edits update the stored pixel size
 * through a change listener. updateControls writes the stored size back into the spinners, and
 * adjustingControls stops these two paths from triggering each other. Subclasses supply the
 * default size, the button keys, the border style and whether the custom panel appears.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.editor.CanvasDimensionsEditor;
import com.t4l.geom.RectangularTransform;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedSpinner;
import com.t4l.image.pixel.Scaling;
import com.t4l.io.location.FileLocation;
import com.t4l.math.MathG;
import com.t4l.math.UnitConversion;
import com.t4l.plaf.windows.RoundedXPButtonUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class contains the GUI and controls to handle the following: it
 * presents the user with a series of pre-defined canvas dimensions in
 * pixels. It also allows the user to define a custom canvas size and to
 * enter its size using pixels or real world measurements.
 */
public abstract class NewDocumentSubpanel extends JPanel
{
	private static final long serialVersionUID = 1;
	
	/**
	 * The current choice in pixels; preset buttons, spinner edits and the custom create button all
	 * write here.
	 */
	protected int documentWidth;
	protected int documentHeight;
	protected AbstractButton landscapeButton;
	protected AbstractButton portraitButton;
	protected AbstractButton widescreenButton;
	protected AbstractButton letterButton;
	protected AbstractButton a4Button;
	protected AbstractButton createCustomButton;
	protected LocalizedSpinner widthSpinner;
	protected LocalizedSpinner heightSpinner;
	protected LocalizedComboBox unitsComboBox;
	protected JPanel customPanel;
	/**
	 * True only while updateControls is writing spinner values, so the change listener ignores
	 * those programmatic edits.
	 */
	protected boolean adjustingControls;
	private ArrayList<ActionListener> actionListeners =
		new ArrayList<ActionListener>();
	
	protected NewDocumentSubpanel()
	{
		// The constructor calls abstract getters before a subclass's own field initializers have
		// run, so overrides must not depend on subclass instance fields.
		super(new GridBagLayout());
		
		this.documentWidth = getDefaultDocumentWidth();
		this.documentHeight = getDefaultDocumentHeight();
		this.landscapeButton =
			createButton(
				getLandscapeButtonKey(), 
				getDefaultDocumentWidth(), 
				getDefaultDocumentHeight(),
				getUseFrameBorder(),
				1, 1);
		// Portrait swaps the default width and height, giving the landscape page turned on its
		// side.
		this.portraitButton =
			createButton(
				getPortraitButtonKey(), 
				getDefaultDocumentHeight(), 
				getDefaultDocumentWidth(),
				getUseFrameBorder(),
				1, 1);
		this.widescreenButton =
			createButton(
				getWidescreenButtonKey(), 
				1280, 
				720,
				getUseFrameBorder(),
				1, 1);
		this.letterButton = 
			createButton(
				"ProjectMenu.newDocument.createLetter", 
				612, 
				792,
				getUseFrameBorder(),
				1, 1);
		this.a4Button =
			createButton(
				"ProjectMenu.newDocument.createA4", 
				595, 
				841,
				getUseFrameBorder(),
				1, 1);
		this.createCustomButton = 
			new LocalizedButton("ProjectMenu.newDocument.createButton");
		// Starts in pixels with the default size; the unit listener replaces this model whenever
		// the unit changes.
		this.widthSpinner =
			new LocalizedSpinner(
				new SpinnerNumberModel(
					getDefaultDocumentWidth(),
					CanvasDimensionsEditor.getMinSize(),
					CanvasDimensionsEditor.getMaxSize(),
					1),
				"ProjectMenu.newDocument.widthSpinnerTip");
		this.heightSpinner = 
			new LocalizedSpinner(
				new SpinnerNumberModel(
					getDefaultDocumentHeight(),
					CanvasDimensionsEditor.getMinSize(),
					CanvasDimensionsEditor.getMaxSize(),
					1),
				"ProjectMenu.newDocument.heightSpinnerTip");
		this.unitsComboBox = 
			new LocalizedComboBox("ProjectMenu.newDocument.unitComboBoxTip");
		this.customPanel = new JPanel(new GridBagLayout());
		this.adjustingControls = false;
		
		setOpaque(false);
		// Listeners and combo items are set up before layout, and updateControls runs last to
		// bring the spinners in line with the stored size.
		initializeComponents();
		layoutGUI();
		updateControls();
	}
	
	protected void initializeComponents()
	{
		ChangeListener changeListener = new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				// Skips events caused by updateControls itself; otherwise writing a spinner would
				// re-enter this listener.
				if (adjustingControls)
					return;
				if (e.getSource() == widthSpinner)
				{
					documentWidth = toPixels(widthSpinner);
				}
				else if (e.getSource() == heightSpinner)
				{
					documentHeight = toPixels(heightSpinner);
				}
				// Re-syncs both spinners; setSpinnerPixels leaves a spinner untouched when it
				// already converts to the stored pixels, so a value just entered is not rewritten.
				updateControls();
			}
		};
		
		widthSpinner.addChangeListener(changeListener);
		heightSpinner.addChangeListener(changeListener);
		
		unitsComboBox.addActionListener(new ActionListener()
		{
			// Remembers the unit the spinner values are currently in, since the combo selection
			// has already changed when this runs; it starts as pixels, matching the first item
			// added below.
			UnitConversion.Unit lastUnit = UnitConversion.Unit.PIXELS;
			public void actionPerformed(ActionEvent e)
			{
				MeasuredDimension2D d = 
					new MeasuredDimension2D(
						((Number)widthSpinner.getValue()).doubleValue(),
						((Number)heightSpinner.getValue()).doubleValue(),
						this.lastUnit);
				UnitConversion.Unit newUnits = getUnit();
				// Converts the current values from the previous unit to the new one; every
				// conversion in this class passes 72.0 as the resolution argument.
				d.setUnits(newUnits, 72.0);
				this.lastUnit = newUnits;
				// The pixel limits from CanvasDimensionsEditor are converted too, so the allowed
				// range covers the same sizes in every unit.
				double min = 
					UnitConversion.convert(
						CanvasDimensionsEditor.getMinSize(), 
						UnitConversion.Unit.PIXELS,
						d.getUnits(), 
						72.0);
				double max =
					UnitConversion.convert(
						CanvasDimensionsEditor.getMaxSize(),
						UnitConversion.Unit.PIXELS,
						d.getUnits(), 
						72.0);
				// These models hold doubles with a step of 1.0, so after any unit change
				// setSpinnerPixels writes Double values.
				widthSpinner.setModel(
					new SpinnerNumberModel(
						d.getWidth(),
						min,
						max,
						1.0));
				heightSpinner.setModel(
					new SpinnerNumberModel(
						d.getHeight(),
						min,
						max,
						1.0));
			}
		});
		
		createCustomButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				MeasuredDimension2D d = 
					new MeasuredDimension2D(
						((Number)widthSpinner.getValue()).doubleValue(),
						((Number)heightSpinner.getValue()).doubleValue(),
						getUnit());
				d.setUnits(
					UnitConversion.Unit.PIXELS, 
					72.0);
				// Clamps to at least 1 and rounds half up: 0.3 becomes 1.0, then 1; 143.6 becomes
				// 144.1, then 144.
				documentWidth = (int)(Math.max(1.0, d.getWidth())+0.5);
				documentHeight = (int)(Math.max(1.0, d.getHeight())+0.5);
				
				fireActionListeners();
			}
		});
		
		customPanel.setOpaque(false);

		// Item order defines the indexes read by getUnit: 0 pixels, 1 inches, 2 centimeters.
		unitsComboBox.addItem("pixelsAbbreviated");
		unitsComboBox.addItem("inchesAbbreviated");
		unitsComboBox.addItem("centimetersAbbreviated");
	}
	
	protected void layoutGUI()
	{
		this.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 0.0;
		gbc.weighty = 1.0;
		gbc.insets = new Insets(3,0,3,0);
		gbc.gridx = 0;
		gbc.gridy = 0;
		// Presets share row 0 with zero horizontal weight, so they keep their natural width.
		add(landscapeButton, gbc);
		gbc.gridx++;
		add(portraitButton, gbc);
		gbc.gridx++;
		add(widescreenButton, gbc);
		gbc.gridx++;
		add(letterButton, gbc);
		gbc.gridx++;
		add(a4Button, gbc);
		if (this.getShowCustomSize())
		{
			gbc.gridx++;
			add(customPanel, gbc);
		}
		
		// The filler takes all extra width, pushing the buttons and the custom panel to the left.
		gbc.gridx++;
		gbc.weightx = 1.0;
		JPanel fluff = new JPanel();
		fluff.setOpaque(false);
		add(fluff, gbc);
		
		if (this.getShowCustomSize())
		{
			// Custom panel grid: the title spans row 0, labels sit in column 0 of rows 1 to 3, the
			// create button spans row 4, and the spinners and combo box go in column 1 beside
			// their labels.
			gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 1;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.insets = new Insets(0,0,5,0);
			customPanel.add(
				new LocalizedLabel("ProjectMenu.newDocument.customLabel"), gbc);
			
			gbc.gridy++;
			gbc.gridwidth = 1;
			gbc.anchor = GridBagConstraints.EAST;
			gbc.insets = new Insets(2,2,2,2);
			customPanel.add(
				new LocalizedLabel("ProjectMenu.newDocument.widthLabel"), gbc);
			
			gbc.gridy++;
			customPanel.add(
				new LocalizedLabel("ProjectMenu.newDocument.heightLabel"), gbc);
			
			gbc.gridy++;
			customPanel.add(
				new LocalizedLabel("ProjectMenu.newDocument.unitsLabel"), gbc);
			
			gbc.gridy++;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.anchor = GridBagConstraints.CENTER;
			customPanel.add(createCustomButton, gbc);
			
			// gbc is reused, so gridwidth and anchor are reset here; otherwise the controls would
			// inherit the button's REMAINDER span and centering.
			gbc.gridx = 1;
			gbc.gridy = 1;
			gbc.gridwidth = 1;
			gbc.anchor = GridBagConstraints.WEST;
			customPanel.add(widthSpinner, gbc);
			gbc.gridy++;
			customPanel.add(heightSpinner, gbc);
			gbc.gridy++;
			customPanel.add(unitsComboBox, gbc);
		}
	}
	
	public void addActionListener(ActionListener l)
	{
		// Null and duplicate listeners are ignored, so each listener is notified once per event.
		if (l == null)
			return;
		if (actionListeners.contains(l))
			return;
		actionListeners.add(l);
	}
	
	private void fireActionListeners()
	{
		ActionEvent e = 
			new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "");
		for (ActionListener l : actionListeners)
		{
			l.actionPerformed(e);
		}
	}
	
	public void updateControls()
	{
		adjustingControls = true;
		try
		{
			// updateControls writes values in the current unit, using the number type each
			// spinner's model already holds.
			setSpinnerPixels(widthSpinner, documentWidth);
			setSpinnerPixels(heightSpinner, documentHeight);
		}
		finally
		{
			// Cleared in finally so the flag drops even if setting a value throws; otherwise every
			// later user edit would be ignored.
			adjustingControls = false;
		}
	}
	
	private int toPixels(LocalizedSpinner spinner)
	{
		// Reads the spinner in the selected unit and rounds to the nearest whole pixel.
		return (int)Math.round(UnitConversion.convert(
			((Number)spinner.getValue()).doubleValue(), getUnit(),
			UnitConversion.Unit.PIXELS, 72.0));
	}
	
	private void setSpinnerPixels(LocalizedSpinner spinner, int pixels)
	{
		// Returning early when the spinner already matches avoids replacing the user's value with
		// a rounded conversion of the same size.
		if (toPixels(spinner) == pixels)
			return;
		double v = UnitConversion.convert(
			pixels, UnitConversion.Unit.PIXELS, getUnit(), 72.0);
		// An Integer-valued model gets a rounded Integer and any other model gets the unrounded
		// Double.
		if (spinner.getValue() instanceof Integer)
			spinner.setValue(Integer.valueOf((int)Math.round(v)));
		else
			spinner.setValue(Double.valueOf(v));
	}
	
	public UnitConversion.Unit getUnit()
	{
		UnitConversion.Unit u = UnitConversion.Unit.PIXELS;
		// Any index other than 1 or 2, including -1 for no selection, falls back to pixels.
		if (unitsComboBox.getSelectedIndex() == 1)
		{
			u = UnitConversion.Unit.INCHES;
		}
		else if (unitsComboBox.getSelectedIndex() == 2)
		{
			u = UnitConversion.Unit.CENTIMETERS;
		}
		return u;
	}
	
	protected boolean getUseFrameBorder()
	{
		// The default makes createButton wrap thumbnails with FileLocation.Border; returning true
		// selects FileLocation.Frame.
		return false;
	}
	
	protected abstract int getDefaultDocumentWidth();
	protected abstract int getDefaultDocumentHeight();
	
	public int getDocumentWidth()
	{
		return documentWidth;
	}
	
	public int getDocumentHeight()
	{
		return documentHeight;
	}
	
	protected AbstractButton createButton(
		final String buttonNameKey,
		final int docWidth,
		final int docHeight,
		final boolean frame,
		final int columns,
		final int rows)
	{
		// columns and rows describe a grid of pages; every call in this class passes 1 and 1, so
		// each thumbnail shows a single page.
		int combinedWidth = docWidth * columns;
		int combinedHeight = docHeight * rows;
		// The combined page size and a 90 by 90 bound go to Scaling to get the thumbnail size, and
		// t maps page coordinates onto that thumbnail.
		Dimension rectSize =
			Scaling.scaleDimensionsProportionally(
				new Dimension(combinedWidth, combinedHeight),
				new Dimension(90, 90));
		AffineTransform t = 
			RectangularTransform.create(
				new Rectangle(0,0,combinedWidth,combinedHeight), 
				new Rectangle(0,0,rectSize.width, rectSize.height));
		
		BufferedImage blankImage = 
			new BufferedImage(
				rectSize.width, 
				rectSize.height, 
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = blankImage.createGraphics();
		g.setColor(new Color(13421772));
		g.fillRect(0,0,blankImage.getWidth(),blankImage.getHeight());
		
		// draw the rectangle for the document
		g.setColor(Color.white);
		// Only the first page is filled white; with several pages the rest keep the background
		// color behind the dividing lines.
		g.fill(t.createTransformedShape(
			new Rectangle(0,0,docWidth,docHeight)).getBounds());
		
		g.setColor(new Color(9738947));
		// draw the lines separating the multiple pages.
		for (int column = 0; column < columns; column++)
		{
			int x = docWidth*column;
			x = MathG.roundInt(t.getScaleX() * x);
			g.drawLine(x, 0, x, rectSize.height);
		}
		for (int row = 0; row < rows; row++)
		{
			int y = docHeight*row;
			y = MathG.roundInt(t.getScaleY() * y);
			g.drawLine(0, y, rectSize.width, y);
		}
		
		g.dispose();
		
		// mach that image into a documentIcon.
		Icon icon = null;
		if (frame)
		{
			icon = new ImageIcon(FileLocation.Frame.create(blankImage, null));
		}
		else
		{
			icon = new ImageIcon(FileLocation.Border.create(blankImage, null));
		}
		
		// pad it out to make consistent
		int paddedWidth = 
			Math.max(
				100, 
				icon.getIconWidth());
		int paddedHeight =
			Math.max(
				100, 
				icon.getIconHeight());
		icon = 
			new PaddedIcon(
				icon, 
				new Rectangle(0,0,paddedWidth, paddedHeight)); 
		
		LocalizedButton b = 
			new LocalizedButton(buttonNameKey)
			{
				private static final long serialVersionUID = 1;

				/**
				 * On Mac, sets the left and right insets to 8.
				 */
				@Override
				public Insets getInsets() 
				{
					Insets insets = super.getInsets();
					if (OSTricks.usingMac)
					{
						insets.left = 8;
						insets.right = 8;
					}
					return insets;
				}
			};
		// With border painting and content fill off, the button shows just the icon with its label
		// below it, painted through RoundedXPButtonUI.
		b.setBorderPainted(false);
		b.setContentAreaFilled(false);
		b.setVerticalTextPosition(SwingConstants.BOTTOM);
		b.setHorizontalTextPosition(SwingConstants.CENTER);
		b.setIcon(icon);
		b.setUI(new RoundedXPButtonUI());
		b.addActionListener(
			new AbstractAction()
			{
				private static final long serialVersionUID = 1;

				public void actionPerformed(ActionEvent e) 
				{
					// Presets store the unscaled page size, not the thumbnail size.
					documentWidth = docWidth;
					documentHeight = docHeight;
					fireActionListeners();
				}
			});
		
		return b;
	}
	
	protected abstract String getLandscapeButtonKey();
	
	protected abstract String getPortraitButtonKey();
	
	protected abstract String getWidescreenButtonKey();
	
	protected abstract boolean getShowCustomSize();
}
