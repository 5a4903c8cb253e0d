/*
 * Builds the brush panel of the editor and keeps it in step with the roaming preferences.
 * updateComponents reads stored values into the buttons, sliders, check boxes and spinner, and the
 * listeners write the user's changes back. adjustingControls is set while updateComponents runs,
 * so filling in the controls writes nothing back. The brush size is kept twice: as an abstract
 * fraction of the preview, and as pixels on the image. writeSize derives the second from the first
 * and the canvas zoom after each size change, zoom change and refresh. getComponents builds the
 * panel once and schedules the first updateComponents; subclasses steer which keys are used and
 * which controls show.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.painttools.BrushPainter;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.paint.AbstractBrushFactory;
import com.t4l.raster.paint.Brushes;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.ToolbarButton;
import com.t4l.tree.DocumentNode;
import com.t4l.util.PaintObservable;
import com.t4l.util.Strings;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

/**
 * The brush tool of the paint sheet. Its buttons pick the kind of brush (pencil, pen, crayon,
 * dry brush or 3D), its sliders the size and softness, and it can cycle colors and mirror the
 * strokes. Every choice is written to the roaming preferences, which the BrushPainter reads
 * while painting. Subclasses (eraser, smudge) change the keys and hide what they don't use.
 */
public class PxBrushPainterEditor extends Editor
{
	/**
	 * Shows the size of the brush at the canvas's zoom. Clicking or dragging in it sets the size.
	 */
	protected class BrushPreview extends JPanel
	{
		private static final long serialVersionUID = 1L;

		/** The color of the outline drawn around the brush shape. */
		public Color outlineColor = Color.lightGray;

		/**
		 * This is the space, in pixels, kept out of the preview's diameter; writeSize subtracts it
		 * as well, so both agree on the full diameter.
		 */
		int PADDING = 10;

		public BrushPreview()
		{
			setOpaque(false);
			setPreferredSize(new Dimension(64, 64));
			MouseInputAdapter mouseListener = new MouseInputAdapter()
			{
				public void mousePressed(MouseEvent e)
				{
					// The size is the larger of the distances from the center, as a fraction of
					// the radius.
					float r = getDiameter() / 2f;
					if (r <= 0) return;
					// With a 64×64 preview the diameter is 53 and r is 26.5, so a click at (50,
					// 32) is 18 from the center and gives a size of 18/26.5 ≈ 0.68. Taking the
					// larger axis distance makes the hit area square. Clicks beyond r clamp to 1,
					// and a click on the center gives 0, which the preview still paints at least 1
					// pixel wide.
					float k = Math.max(Math.abs(e.getX() - getWidth() / 2), Math.abs(e.getY() - getHeight() / 2));
					setAbstractSize(Math.min(1f, k / r));
				}

				public void mouseDragged(MouseEvent e)
				{
					// Dragging reuses the press handling, so the size follows the pointer.
					mousePressed(e);
				}
			};
			addMouseListener(mouseListener);
			addMouseMotionListener(mouseListener);
		}

		public int getDiameter()
		{
			// A 64×64 panel gives 53. A panel 11 pixels or smaller on either side gives 0 or less,
			// and then painting and clicking do nothing.
			return Math.min(getWidth(), getHeight()) - 1 - PADDING;
		}

		protected void paintComponent(Graphics g0)
		{
			super.paintComponent(g0);
			int diameter = getDiameter();
			if (diameter <= 0) return;
			// Work is done on a copy so the hint and paint set here don't reach the caller's
			// graphics; the finally block disposes it.
			Graphics2D g = (Graphics2D) g0.create();
			try
			{
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				// d is the on-screen size: the diameter times the stored fraction, never under 1
				// pixel.
				float d = Math.max(1f, diameter * getAbstractSize());
				AbstractBrushFactory brush = getCurrentBrush();
				Shape outline = brush.getOutline(new Dimension(diameter, diameter));
				Rectangle2D bounds = outline.getBounds2D();
				// The outline is scaled so its larger side becomes d, whatever size the brush
				// factory built it at. The max with 1 keeps a zero-sized outline from dividing by
				// zero.
				double scale = d / Math.max(1, Math.max(bounds.getWidth(), bounds.getHeight()));
				AffineTransform tx = new AffineTransform();
				// The transforms apply last-first: the outline's center moves to the origin, gets
				// scaled, then moves to the panel's center, so the brush stays centered at any
				// size.
				tx.translate(getWidth() / 2.0, getHeight() / 2.0);
				tx.scale(scale, scale);
				tx.translate(-bounds.getCenterX(), -bounds.getCenterY());
				Shape shape = tx.createTransformedShape(outline);
				g.setPaint(getBrushPreviewColor());
				g.fill(shape);
				g.setColor(outlineColor);
				g.draw(shape);
			}
			finally
			{
				g.dispose();
			}
		}
	}

	protected ToolbarButton pencilButton;
	protected ToolbarButton penButton;
	protected ToolbarButton crayonButton;
	protected ToolbarButton dryBrushButton;
	protected ToolbarButton threeDButton;
	protected LocalizedLabel brushLabel = new LocalizedLabel(new LocalizedString.Basic("PxBrushPainterEditor.typeLabel"));
	protected BrushPreview brushPreview;

	JToolBar brushToolbar = new JToolBar();
	/**
	 * Slider values 1–100 stand for fractions 0.01–1 of the abstract size; updateComponents
	 * overwrites the initial 13 from the preferences.
	 */
	JSlider size = new JSlider(1, 100, 13);
	JSlider softness = new JSlider(1, 100, Math.round(Brushes.DEFAULT_SOFTNESS * 100));
	LocalizedLabel sizeLabel = new LocalizedLabel("PxBrushPainterEditor.sizeLabel");
	LocalizedLabel softnessLabel = new LocalizedLabel("PxBrushPainterEditor.softnessLabel");
	LocalizedCheckBox colorCycle = new LocalizedCheckBox("PxBrushPainterEditor.colorCycle");
	LocalizedCheckBox mirror = new LocalizedCheckBox("PxBrushPainterEditor.mirror");
	LocalizedCheckBox mirrorHorizontal = new LocalizedCheckBox("PxBrushPainterEditor.mirrorHorizontal");
	/**
	 * The mirror count starts at 4 and is limited to 2–12 in steps of 1.
	 */
	JSpinner mirrorCount = new JSpinner(new SpinnerNumberModel(4, 2, 12, 1));
	JPanel panel;

	/** True while the controls are set from the preferences, so their listeners write nothing. */
	boolean adjustingControls = false;

	ActionListener buttonListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			if (adjustingControls) return;
			Object src = e.getSource();
			// The pencil and 3D buttons both store the round brush; only the 3D flag tells them
			// apart.
			if (src == threeDButton)
				setBrush(Brushes.ROUND_BRUSH, true);
			else if (src == pencilButton)
				setBrush(Brushes.ROUND_BRUSH, false);
			else if (src == penButton)
				setBrush(Brushes.PEN_BRUSH, false);
			else if (src == crayonButton)
				setBrush(Brushes.CRAYON_BRUSH, false);
			else if (src == dryBrushButton)
				setBrush(Brushes.DRY_BRUSH, false);
		}
	};

	ChangeListener controlListener = new ChangeListener()
	{
		public void stateChanged(ChangeEvent e)
		{
			if (adjustingControls) return;
			Object src = e.getSource();
			if (src == size)
			{
				setAbstractSize(size.getValue() / 100f);
			}
			else if (src == softness)
			{
				// A null key means this editor keeps no softness, so the slider value is not
				// stored.
				if (getSoftnessKey() != null)
					PreferenceManager.roaming.setFloat(getSoftnessKey(), softness.getValue() / 100f);
			}
			else if (src == colorCycle)
			{
				// The stored value is the reverse of the box, as the BrushPainter reads it.
				PreferenceManager.roaming.setBoolean(BrushPainter.brush_colorcycle, !colorCycle.isSelected());
			}
			else if (src == mirror)
			{
				PreferenceManager.roaming.setBoolean(BrushPainter.brush_mirror, mirror.isSelected());
				// Count and direction matter only while mirroring is on, so their enabled state
				// follows the mirror box.
				mirrorCount.setEnabled(mirror.isSelected());
				mirrorHorizontal.setEnabled(mirror.isSelected());
			}
			else if (src == mirrorHorizontal)
			{
				PreferenceManager.roaming.setBoolean(BrushPainter.brush_mirror_horizontal, mirrorHorizontal.isSelected());
			}
			else if (src == mirrorCount)
			{
				PreferenceManager.roaming.setInt(BrushPainter.brush_mirror_count, ((Number) mirrorCount.getValue()).intValue());
			}
			// Any control change repaints the preview.
			brushPreview.repaint();
		}
	};

	/** Recomputes the brush size in image pixels when the zoom changes. */
	PropertyChangeListener zoomListener = new PropertyChangeListener()
	{
		public void propertyChange(PropertyChangeEvent e)
		{
			// Only the zoom property triggers a rewrite of the pixel size.
			if ("zoom".equals(e.getPropertyName()))
				writeSize();
		}
	};

	public PxBrushPainterEditor(ApplicationFrame appFrame)
	{
		// The public constructor gives brush mode as the single workspace mode.
		this(appFrame, new ScrollablePreview.WorkspaceMode[] { ImageBlenderPreview.BRUSH_MODE });
	}

	protected PxBrushPainterEditor(ApplicationFrame appFrame, ScrollablePreview.WorkspaceMode[] modes)
	{
		super(appFrame, null, modes);
		pencilButton = createButton("ib/pixie/resources/buttonBrush26.png", "PxBrushPainterEditor.pencilButton");
		penButton = createButton("ib/pixie/resources/buttonMarker26.png", "PxBrushPainterEditor.penButton");
		crayonButton = createButton("ib/pixie/resources/buttonCrayon26.png", "PxBrushPainterEditor.crayonButton");
		dryBrushButton = createButton("ib/pixie/resources/buttonDryBrush26.png", "PxBrushPainterEditor.dryBrushButton");
		threeDButton = createButton("ib/pixie/resources/button3DBall26.png", "PxBrushPainterEditor.threeDButton");
		// The group keeps at most one brush button selected at a time.
		ButtonGroup group = new ButtonGroup();
		group.add(pencilButton);
		group.add(penButton);
		group.add(crayonButton);
		group.add(dryBrushButton);
		group.add(threeDButton);
		brushToolbar.setFloatable(false);
		brushToolbar.setOpaque(false);
		brushToolbar.add(pencilButton);
		brushToolbar.add(penButton);
		brushToolbar.add(crayonButton);
		brushToolbar.add(dryBrushButton);
		brushToolbar.add(threeDButton);

		brushPreview = new BrushPreview();
		size.setOpaque(false);
		softness.setOpaque(false);
		size.setToolTipText(Strings.Get(getSizeSliderToolTipKey()));
		size.addChangeListener(controlListener);
		softness.addChangeListener(controlListener);
		colorCycle.addChangeListener(controlListener);
		mirror.addChangeListener(controlListener);
		mirrorHorizontal.addChangeListener(controlListener);
		mirrorCount.addChangeListener(controlListener);

		// The preview fills with the shared paint, so it repaints whenever that observable reports
		// a change.
		PaintObservable.get(appFrame).addObserver(new Observer()
		{
			public void update(Observable o, Object arg)
			{
				brushPreview.repaint();
			}
		});
	}

	private ToolbarButton createButton(String icon, String key)
	{
		ToolbarButton b = new ToolbarButton(com.t4l.Tech4Learning.getIcon(icon), key, 0, false, true);
		b.addActionListener(buttonListener);
		return b;
	}

	public ToolbarButton getPencilButton()
	{
		return pencilButton;
	}

	public ToolbarButton getPenButton()
	{
		return penButton;
	}

	public ToolbarButton getCrayonButton()
	{
		return crayonButton;
	}

	public ToolbarButton getDryBrushButton()
	{
		return dryBrushButton;
	}

	public ToolbarButton getThreeDButton()
	{
		return threeDButton;
	}

	/** Stores the kind of brush, and whether it is 3D where this editor has that choice. */
	protected void setBrush(AbstractBrushFactory brush, boolean threeD)
	{
		// Each key is optional: when the type or 3D key is null, that part is not stored.
		if (getTypeKey() != null)
			PreferenceManager.roaming.setString(getTypeKey(), brush.getName());
		if (get3DBrushKey() != null)
			PreferenceManager.roaming.setBoolean(get3DBrushKey(), threeD);
		brushPreview.repaint();
	}

	/** @return the brush named by the type preference, or the round brush. */
	protected AbstractBrushFactory getCurrentBrush()
	{
		// A null key, an unset preference or an unknown name all fall back to the round brush.
		String type = getTypeKey() == null ? null : PreferenceManager.roaming.getString(getTypeKey(), null);
		AbstractBrushFactory brush = type == null ? null : Brushes.getBrushes().get(type);
		return brush == null ? Brushes.ROUND_BRUSH : brush;
	}

	protected float getAbstractSize()
	{
		// The default 0.125 is an eighth of the preview's diameter.
		return PreferenceManager.roaming.getFloat(getAbstractSizeKey(), 0.125f);
	}

	/** Stores the size as a fraction of the largest size, then in image pixels. */
	protected void setAbstractSize(float f)
	{
		PreferenceManager.roaming.setFloat(getAbstractSizeKey(), f);
		writeSize();
		brushPreview.repaint();
	}

	/**
	 * The size in image pixels: the fraction of the preview's diameter, divided by the canvas's
	 * zoom, so the brush on the canvas looks as large as in the preview.
	 */
	protected void writeSize()
	{
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if (vcp == null) return;
		// When the preview is not laid out yet, or is smaller than its preferred size, the
		// preferred width is used instead: 64 - 1 - 10 = 53.
		int diameter = Math.max(brushPreview.getDiameter(), brushPreview.getPreferredSize().width - 1 - brushPreview.PADDING);
		// For example, fraction 0.125 on a 53-pixel diameter gives 0.125*53+1 = 7.625 screen
		// pixels.
		float v = getAbstractSize() * diameter + 1;
		// The canvas transform's X scale serves as the zoom: at zoom 2, 7.625 becomes about 3.81
		// image pixels. A zero or negative scale leaves v in screen pixels.
		double zoom = vcp.calculateTransform().getScaleX();
		if (zoom > 0)
			v = (float) (v / zoom);
		PreferenceManager.roaming.setFloat(getSizeKey(), v);
	}

	/** Listens to the zoom of the canvas panel, once per panel. */
	private void listenToZoom()
	{
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if (vcp == null) return;
		// The client property marks the panel, so a repeated call, or another editor using the
		// same listener key, doesn't attach the listener again.
		if (vcp.getClientProperty(getListenerKey()) == null)
		{
			vcp.addPropertyChangeListener(zoomListener);
			vcp.putClientProperty(getListenerKey(), Boolean.TRUE);
		}
	}

	protected Paint getBrushPreviewColor()
	{
		Paint p = PaintObservable.get(appFrame).getPaint();
		// Black is used when no paint is set.
		return p == null ? Color.black : p;
	}

	protected String getAbstractSizeKey()
	{
		return "abstract_brush_size";
	}

	protected String getSizeKey()
	{
		return BrushPainter.brush_size;
	}

	protected String getSoftnessKey()
	{
		return BrushPainter.brush_softness;
	}

	protected String getTypeKey()
	{
		return BrushPainter.brush_type;
	}

	protected String get3DBrushKey()
	{
		return BrushPainter.brush_3D;
	}

	protected String getListenerKey()
	{
		return "handled_brush_preview";
	}

	protected boolean show3DBrushOptions()
	{
		return true;
	}

	protected boolean showColorCycle()
	{
		return true;
	}

	protected boolean showMirrorOptions()
	{
		return true;
	}

	protected boolean showSoftnessControls()
	{
		return true;
	}

	protected boolean showBrushToolbar()
	{
		return true;
	}

	protected LocalizedLabel getBrushLabel()
	{
		return new LocalizedLabel(Strings.getDefaultStrings(), "IBBrushPainterEditor.Brush");
	}

	public String getSizeSliderToolTipKey()
	{
		return "PxBrushPainterEditor.sizeSliderTip";
	}

	public boolean acceptsSelection()
	{
		return acceptsLeadingSelection();
	}

	public boolean acceptsObject(DocumentNode obj)
	{
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		// With no canvas panel, nothing is accepted.
		if (vcp == null)
			return false;
		// Images are painted on only in brush mode.
		if (vcp.getMode() == ImageBlenderPreview.BRUSH_MODE)
			return obj instanceof VisualImage;
		return false;
	}

	public UpdateModel createUpdateModel()
	{
		return null;
	}

	public JComponent[][] getComponents()
	{
		// The panel is built on the first call only; later calls return the same panel.
		if (panel == null)
		{
			panel = new JPanel(new GridBagLayout());
			panel.setOpaque(false);
			GridBagConstraints c = new GridBagConstraints();
			c.insets = Editor.normalInsets;
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 2;
			c.anchor = GridBagConstraints.WEST;
			// Rows run top to bottom: heading label, brush label, toolbar, preview, size,
			// softness, color cycle, mirror, then mirror options. Every row except size and
			// softness spans both columns.
			panel.add(getBrushLabel(), c);
			c.gridy++;
			panel.add(brushLabel, c);
			c.gridy++;
			panel.add(brushToolbar, c);
			c.gridy++;
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			// Only the preview fills both ways, so it grows with the panel, and its diameter grows
			// with it.
			panel.add(brushPreview, c);
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = 1;
			c.gridy++;
			c.weightx = 0;
			panel.add(sizeLabel, c);
			c.gridx = 1;
			c.weightx = 1;
			panel.add(size, c);
			c.gridy++;
			c.gridx = 0;
			c.weightx = 0;
			panel.add(softnessLabel, c);
			c.gridx = 1;
			c.weightx = 1;
			panel.add(softness, c);
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = 2;
			panel.add(colorCycle, c);
			c.gridy++;
			panel.add(mirror, c);
			c.gridy++;
			JPanel mirrorPanel = new JPanel();
			mirrorPanel.setOpaque(false);
			mirrorPanel.add(mirrorCount);
			mirrorPanel.add(mirrorHorizontal);
			panel.add(mirrorPanel, c);
			// updateComponents returns early while panel is null, so it is scheduled here after
			// the panel is assigned.
			MiscAWT.invokeLater(new Runnable()
			{
				public void run()
				{
					updateComponents();
				}
			});
		}
		return new JComponent[][] { { panel } };
	}

	public void updateComponents()
	{
		// Before getComponents has built the panel, there are no controls to fill.
		if (panel == null) return;
		// Each refresh tries to hook the zoom listener, since listenToZoom does nothing while
		// there is no canvas panel.
		listenToZoom();
		// The flag must be set before any control is touched: setValue and setSelected fire the
		// listeners, which would otherwise write the values straight back.
		adjustingControls = true;
		try
		{
			brushToolbar.setVisible(showBrushToolbar());
			brushLabel.setVisible(showBrushToolbar());
			threeDButton.setVisible(show3DBrushOptions());
			softnessLabel.setVisible(showSoftnessControls());
			softness.setVisible(showSoftnessControls());
			colorCycle.setVisible(showColorCycle());
			mirror.setVisible(showMirrorOptions());
			// The spinner's parent is the mirror panel from getComponents, so this hides the
			// spinner and the horizontal box together.
			mirrorCount.getParent().setVisible(showMirrorOptions());

			// The fraction becomes percent: 0.125 gives 12.5, which Math.round makes 13.
			size.setValue(Math.round(getAbstractSize() * 100));
			if (getSoftnessKey() != null)
				softness.setValue(Math.round(PreferenceManager.roaming.getFloat(getSoftnessKey(), Brushes.DEFAULT_SOFTNESS) * 100));
			// This is reversed as in the listener, so the stored default of true shows an empty
			// box.
			colorCycle.setSelected(!PreferenceManager.roaming.getBoolean(BrushPainter.brush_colorcycle, true));
			mirror.setSelected(PreferenceManager.roaming.getBoolean(BrushPainter.brush_mirror, false));
			mirrorHorizontal.setSelected(PreferenceManager.roaming.getBoolean(BrushPainter.brush_mirror_horizontal, true));
			mirrorCount.setValue(PreferenceManager.roaming.getInt(BrushPainter.brush_mirror_count, 4));
			mirrorCount.setEnabled(mirror.isSelected());
			mirrorHorizontal.setEnabled(mirror.isSelected());

			// The button of the stored brush is selected.
			String name = getCurrentBrush().getName();
			// The 3D flag counts only where a 3D key exists; otherwise it is false.
			boolean threeD = get3DBrushKey() != null && PreferenceManager.roaming.getBoolean(get3DBrushKey(), false);
			if (name.equals(Brushes.ROUND_BRUSH.getName()))
				(threeD && show3DBrushOptions() ? threeDButton : pencilButton).setSelected(true);
			else if (name.equals(Brushes.PEN_BRUSH.getName()))
				penButton.setSelected(true);
			else if (name.equals(Brushes.CRAYON_BRUSH.getName()))
				crayonButton.setSelected(true);
			else if (name.equals(Brushes.DRY_BRUSH.getName()))
				dryBrushButton.setSelected(true);
		}
		finally
		{
			// The flag is cleared in finally, so an exception above doesn't leave every later
			// change unsaved.
			adjustingControls = false;
		}
		// This runs outside the guarded block and stores the pixel size for the size now shown.
		writeSize();
		brushPreview.repaint();
	}
}
