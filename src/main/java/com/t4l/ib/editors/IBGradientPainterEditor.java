/*
 * Edits gradient fill settings for images while the canvas is in gradient mode. Each control (fill
 * type buttons, tolerance and color count sliders, angle panel) writes its value to the roaming
 * preferences and then calls updateSettings. updateSettings reads the stored values back into the
 * controls, configures a FloodFiller through GradientFill.setupFiller, and redraws a small preview
 * over a checkerboard. An adjustingControls counter shared by every handler stops the control
 * changes made inside updateSettings from re-entering the listeners. Changes to the frame's paint
 * observable also trigger a refresh.
 */
package com.t4l.ib.editors;

import com.t4l.awt.CachingTexturePaint;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.painttools.GradientFill;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.paint.FloodFiller;
import com.t4l.raster.paint.ShapeMaker;
import com.t4l.swing.AnglePanel;
import com.t4l.swing.LabeledSlider;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.ToolbarButton;
import com.t4l.tree.DocumentNode;
import com.t4l.util.PaintObservable;
import com.t4l.util.Strings;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualShape;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IBGradientPainterEditor extends Editor
{
	String FILLTYPE = Strings.Get("IBGradientPainterEditor.Type");
	String TOLERANCE = Strings.Get("IBGradientPainterEditor.Tolerance");
	String COLORS = Strings.Get("IBGradientPainterEditor.Colors");
	String ANGLETEXT = Strings.Get("IBGradientPainterEditor.Angle");
	String PREVIEW = Strings.Get("IBGradientPainterEditor.Preview");

	ToolbarButton linearButton, radialButton;
	LabeledSlider toleranceSlider, colorcountSlider;
	AnglePanel anglePanel;
	FloodFiller filler;
	/**
	 * The preview size is set before simplePanel (declared further down) is initialized, so the
	 * panel constructor sees 60 by 60.
	 */
	int width = 60;
	int height = 60;
	JPanel previewPanel;
	BufferedImage preview;
	JLabel previewLabel;
	ImageIcon previewIcon;
	/**
	 * While this is above zero, the controls are being set by code and every listener returns at
	 * once. It is a counter rather than a flag, so the nested increments from a button handler and
	 * updateSettings unwind correctly.
	 */
	private int adjustingControls = 0;
	VisualShape simpleEnding = new VisualShape(ShapeMaker.simpleArrowLeftShape(100f));
	VisualShape simpleBeginning = new VisualShape(ShapeMaker.simpleArrowShape(100f));

	protected int transparentCheckerSize = 10;
	/**
	 * Static and built lazily, so the first updateSettings that redraws creates it once and all
	 * instances share it from then on.
	 */
	protected static Paint checkerFill = null;

	/**
	 * Field initializers run after the superclass constructor, so the panel constructor sees
	 * appFrame as the superclass left it.
	 */
	SimplePanel simplePanel = new SimplePanel();

	public IBGradientPainterEditor(ApplicationFrame appFrame)
	{
		super(appFrame, null, new ScrollablePreview.WorkspaceMode[] { ImageBlenderPreview.GRADIENT_MODE });
	}

	public Editor.UpdateModel createUpdateModel()
	{
		return null;
	}

	class SimplePanel extends JPanel
	{
		public SimplePanel()
		{
			super(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();

			ActionListener actionListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if (adjustingControls > 0)
						return;
					// Raised before writing the preference, so the button selection changes inside
					// updateSettings cannot fire this handler again.
					adjustingControls++;
					try
					{
						if (e.getSource().equals(linearButton))
						{
							PreferenceManager.roaming.setInt(GradientFill.gradient_filltype, FloodFiller.GRADIENT_TYPE_LINEAR);
						}
						else if (e.getSource().equals(radialButton))
						{
							PreferenceManager.roaming.setInt(GradientFill.gradient_filltype, FloodFiller.GRADIENT_TYPE_RADIAL);
						}
						updateSettings();
					}
					finally
					{
						adjustingControls--;
					}
				}
			};

			linearButton = new ToolbarButton("ib/resources/gradientfill_linear.png", "IBGradientPainterEditor.LinearGradientFill", 3, false, true);
			radialButton = new ToolbarButton("ib/resources/gradientfill_radial.png", "IBGradientPainterEditor.RadialGradientFill", 3, false, true);

			linearButton.setBorder(new EmptyBorder(5, 5, 5, 5));
			radialButton.setBorder(new EmptyBorder(5, 5, 5, 5));

			ButtonGroup g = new ButtonGroup();
			g.add(linearButton);
			g.add(radialButton);

			linearButton.addActionListener(actionListener);
			radialButton.addActionListener(actionListener);

			JToolBar toolbar = new JToolBar();
			toolbar.setFloatable(false);
			toolbar.add(linearButton);
			toolbar.add(radialButton);

			toleranceSlider = new LabeledSlider(0f, 100f);
			toleranceSlider.addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent event)
				{
					if (adjustingControls > 0)
						return;

					// The slider runs from 0 to 100 but the preference stores a fraction, for
					// example 35 becomes 0.35.
					float v = toleranceSlider.getFloatValue() * 0.01f;
					PreferenceManager.roaming.setFloat(GradientFill.gradient_tolerance, v);
					updateSettings();
				}
			});

			colorcountSlider = new LabeledSlider(1f, 6f);
			colorcountSlider.addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent event)
				{
					if (adjustingControls > 0)
						return;

					// The slider runs from 1 to 6 and its value is truncated, for example 3.7 is
					// stored as 3.
					int v = (int) colorcountSlider.getFloatValue();
					PreferenceManager.roaming.setInt(GradientFill.gradient_colorcount, v);
					updateSettings();
				}
			});

			anglePanel = new AnglePanel(true);
			anglePanel.setEditingDisplacement(false);
			anglePanel.setPaintingTicks(false);
			anglePanel.addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent event)
				{
					if (adjustingControls > 0)
						return;
					// Displacement is stored along with the angle even though displacement editing
					// is turned off above.
					float angle = anglePanel.getAngle();
					float displacement = anglePanel.getDisplacement();
					PreferenceManager.roaming.setFloat(GradientFill.gradient_angle, angle);
					PreferenceManager.roaming.setFloat(GradientFill.gradient_displacement, displacement);
					updateSettings();
				}
			});
			previewPanel = new JPanel();
			previewPanel.setBorder(BorderFactory.createLoweredBevelBorder());
			previewPanel.setBackground(Color.white);
			// A 60 by 60 ARGB image that the filler draws into; previewIcon wraps this same image.
			preview = ImageUtilities.checkoutImage(width, height, BufferedImage.TYPE_INT_ARGB);
			previewIcon = new ImageIcon(preview);
			previewLabel = new JLabel(previewIcon);
			previewPanel.add(previewLabel);

			setOpaque(false);
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = Editor.normalInsets;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.weighty = 0;
			c.anchor = GridBagConstraints.WEST;
			c.gridx = 0;
			c.weightx = 0;
			// The row is advanced before the first label, so the rows start at 1. Each row puts a
			// label with no weight in column 0 and its control, which takes the spare width, in
			// column 1.
			c.gridy++;
			c.fill = GridBagConstraints.NONE;
			add(new JLabel(FILLTYPE), c);
			c.gridx++;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			add(toolbar, c);
			c.gridx = 0;
			c.weightx = 0;
			c.gridy++;
			c.fill = GridBagConstraints.NONE;
			add(new JLabel(TOLERANCE), c);
			c.gridx++;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			add(toleranceSlider, c);
			c.gridx = 0;
			c.weightx = 0;
			c.gridy++;
			c.fill = GridBagConstraints.NONE;
			add(new JLabel(COLORS), c);
			c.gridx++;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			add(colorcountSlider, c);
			c.gridx = 0;
			c.weightx = 0;
			c.gridy++;
			c.fill = GridBagConstraints.NONE;
			add(new JLabel(ANGLETEXT), c);
			c.gridx++;
			// Fill NONE keeps the angle panel at its own size instead of stretching it across the
			// column.
			c.fill = GridBagConstraints.NONE;
			c.weightx = 1;
			add(anglePanel, c);

			c.gridx = 0;
			c.weightx = 0;
			c.gridy++;
			c.fill = GridBagConstraints.NONE;
			// The label is anchored to the top right so it sits at the top edge of the taller
			// preview panel.
			c.anchor = GridBagConstraints.NORTHEAST;
			add(new JLabel(PREVIEW), c);
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.NONE;
			c.weightx = 1;
			add(previewPanel, c);

			// A change to the frame's paint sets needtoupdate and refreshes, although
			// updateSettings then overwrites needtoupdate with the result of setupFiller.
			PaintObservable.get(appFrame).addObserver(new Observer()
			{
				public void update(Observable observable, Object argument)
				{
					needtoupdate = true;
					updateSettings();
				}
			}, 500L);
		}

		boolean needtoupdate = false;

		/**
		 * Syncs every control from the preferences, then redraws the preview when setupFiller
		 * returns true. The counter is held for the whole call, so these control changes do not
		 * write back to the preferences.
		 */
		public void updateSettings()
		{
			adjustingControls++;
			try
			{
				// The filler is created on first use and reused after that.
				if (filler == null)
					filler = new FloodFiller();

				// now set defaultcolor and repaint
				PreferenceManager.roaming.setPaint(GradientFill.gradient_defaultcolor, PaintObservable.get(appFrame).getPaint());
				needtoupdate = GradientFill.setupFiller(filler, appFrame);

				int t = PreferenceManager.roaming.getInt(GradientFill.gradient_filltype, FloodFiller.GRADIENT_TYPE_LINEAR);
				// Angle applies only to linear gradients, so the panel is disabled for the radial
				// type.
				anglePanel.setEnabled(t != FloodFiller.GRADIENT_TYPE_RADIAL);

				linearButton.setSelected(t == FloodFiller.GRADIENT_TYPE_LINEAR);
				radialButton.setSelected(t == FloodFiller.GRADIENT_TYPE_RADIAL);

				// The stored fraction is scaled back to the slider range and capped, for example
				// 1.5 gives 150, which is clamped to 100.
				float ts = PreferenceManager.roaming.getFloat(GradientFill.gradient_tolerance, 0.0f) * 100;
				if (ts > 100)
					ts = 100;
				toleranceSlider.setFloatValue(ts);

				anglePanel.setAngle(PreferenceManager.roaming.getFloat(GradientFill.gradient_angle, 0));

				colorcountSlider.setValue(PreferenceManager.roaming.getInt(GradientFill.gradient_colorcount, 2));

				if (needtoupdate)
				{
					Graphics2D g = preview.createGraphics();
					// The Clear composite wipes the preview to fully transparent, so no earlier
					// gradient shows through.
					g.setComposite(AlphaComposite.Clear);
					g.fillRect(0, 0, preview.getWidth(), preview.getHeight());
					g.dispose();
					// Filling starts from the center, which is (30, 30) for the 60 by 60 preview.
					filler.fill(preview, (int) (preview.getWidth() * 0.5), (int) (preview.getHeight() * 0.5));

					if (checkerFill == null)
					{
						// A 20 by 20 tile: light gray with white 10 by 10 squares in the top-left
						// and bottom-right quarters.
						BufferedImage bi = ImageUtilities.checkoutImage(transparentCheckerSize * 2, transparentCheckerSize * 2);
						Graphics2D checkerGraphics = bi.createGraphics();
						checkerGraphics.setColor(Color.lightGray);
						checkerGraphics.fillRect(0, 0, bi.getWidth(), bi.getHeight());
						checkerGraphics.setColor(Color.white);
						checkerGraphics.fillRect(0, 0, transparentCheckerSize, transparentCheckerSize);
						checkerGraphics.fillRect(transparentCheckerSize, transparentCheckerSize, transparentCheckerSize, transparentCheckerSize);
						checkerGraphics.dispose();
						checkerFill = new CachingTexturePaint(bi, new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
					}

					g = preview.createGraphics();
					// DstOver paints the checker only beneath existing pixels, so the gradient
					// stays on top and transparent areas show the checkerboard. The size minus one
					// leaves the last row and column unpainted.
					g.setComposite(AlphaComposite.DstOver);
					g.setPaint(checkerFill);
					g.fillRect(0, 0, preview.getWidth() - 1, preview.getHeight() - 1);
					g.dispose();

					// The image is set again on the icon and the label before repainting, so the
					// label displays the redrawn pixels.
					previewIcon.setImage(preview);
					previewLabel.setIcon(previewIcon);
					previewPanel.repaint();
				}
				else
				{
					System.out.println("no need to update");
				}
			}
			finally
			{
				adjustingControls--;
			}
		}
	};

	public boolean acceptsSelection()
	{
		// Acceptance is left entirely to acceptsLeadingSelection.
		return acceptsLeadingSelection();
	}

	public boolean acceptsObject(DocumentNode obj)
	{
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if (vcp == null)
			return false;
		ScrollablePreview.WorkspaceMode mode = vcp.getMode();
		// Only images are accepted, and only in gradient mode; a missing canvas panel also gives
		// false.
		if (mode == ImageBlenderPreview.GRADIENT_MODE)
			return obj instanceof VisualImage;
		return false;
	}

	private void updateSettings()
	{
		simplePanel.updateSettings();
	}

	public JComponent[][] getComponents()
	{
		// The controls are refreshed from the preferences each time the components are requested.
		simplePanel.updateSettings();
		return new JComponent[][] { { simplePanel } };
	}

	public void updateComponents()
	{
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if (vcp == null)
			return;
		ScrollablePreview.WorkspaceMode mode = vcp.getMode();
		// Refreshes only when the canvas is in blender mode; other modes and a missing canvas
		// panel leave the controls as they are.
		if (mode == ImageBlenderPreview.BLENDER_MODE)
			simplePanel.updateSettings();
	}
}
