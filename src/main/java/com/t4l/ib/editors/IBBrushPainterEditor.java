/*
 * Shows a brush picker for the brush workspace mode: a two-column icon list of the brushes from
 * Brushes, flat/3D toggle buttons, size and softness sliders, and a live preview of the chosen
 * brush. Controls write their state into roaming preferences (brush type, size fraction, pixel
 * size, softness, 3D flag), and updateSettings reads those preferences back into the controls
 * while adjustingControls is set. getComponents builds the panel lazily and queues a background
 * job that sets init and then calls updateComponents on the event thread; updateSettings does
 * nothing until init is set. Paint changes reported by PaintObservable mark brush icons stale so
 * they are redrawn with the new paint.
 */
package com.t4l.ib.editors;

import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.image.ImageUtilities;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.raster.paint.AbstractBrushFactory;
import com.t4l.raster.paint.Brushes;
import com.t4l.swing.FixedJList;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.PaintObservable;
import com.t4l.util.Strings;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

public class IBBrushPainterEditor extends Editor {
	protected String BRUSH = Strings.Get("IBBrushPainterEditor.Brush");
	String BRUSHSIZE = Strings.Get("IBBrushPainterEditor.Size");
	String BRUSHSOFTNESS = Strings.Get("IBBrushPainterEditor.Softness");
	String BRUSHCYCLECOLOR = Strings.Get("IBBrushPainterEditor.CycleColors");

	/**
	 * Width and height in pixels of each brush icon, used both for the pooled preview image and
	 * for the size passed to createBrush.
	 */
	int brushIconSize = 32;

	JList list;
	DefaultListModel model;
	JScrollPane scrollingList;
	BrushPreview brushPreview;
	FloatSlider size;
	FloatSlider softness;
	JCheckBox colorCycle;
	JToggleButton flatButton;
	JToggleButton threedButton;

	ResourceLabelListCellRenderer resourceLabelListCellRenderer;
	BrushResourceLabel[] labels;
	/**
	 * Maps brush names to AbstractBrushFactory instances; loadBrushes fills it once from
	 * Brushes.getBrushes, and it is looked up by the selected label's name.
	 */
	java.util.Hashtable brushesHash;
	/**
	 * Paint used for brush icons; null means an update was forced, and icon drawing resets it to
	 * gray before use.
	 */
	Paint iconPaint = Color.gray;
	/**
	 * Set while code changes controls itself, so the toggle listener returns early instead of
	 * running again on those changes.
	 */
	private boolean adjustingControls = false;
	ScrollablePreview.WorkspaceMode mode;
	/**
	 * Preference keys: the abstract size is the slider fraction from 0 to 1, and size_pref is the
	 * brush diameter in document pixels that BrushPreview.recalculate derives from it.
	 */
	protected static String abstract_size_pref = "abstract_brush_size";
	protected static String size_pref = "brush_size";
	protected static String type_pref = "brush_type";
	protected static String softness_pref = "brush_softness";
	SimplePanel simplePanel;
	/**
	 * Brush chosen in the list or restored from type_pref; it is null until then, and BrushPreview
	 * paints nothing while it is null.
	 */
	AbstractBrushFactory currentBrush = null;

	public IBBrushPainterEditor(ApplicationFrame appFrame) {
		// Registers the editor for the brush workspace mode only.
		super(appFrame, null, new ScrollablePreview.WorkspaceMode[] { ImageBlenderPreview.BRUSH_MODE });
	}

	@Override
	public UpdateModel createUpdateModel() {
		return null;
	}

	/**
	 * Subclasses can return false to leave the softness label and slider out of the layout; the
	 * slider is still created and its listener still runs.
	 */
	protected boolean showSoftnessControls() {
		return true;
	}

	/**
	 * Builds every control and lays it out in a GridBagLayout: row 0 holds the label and the
	 * flat/3D toolbar, row 1 the brush list and preview, then one row for size and, optionally,
	 * one for softness.
	 */
	class SimplePanel extends JPanel {
		public SimplePanel() {
			super(new GridBagLayout());

			//
			// Add label and brush preview
			//
			brushPreview = new BrushPreview();
			// The model must exist before loadBrushes fills it below, and the preview is built
			// first because the list listener and sliders repaint it.
			model = new DefaultListModel();

			list = new FixedJList(model);

			// Icon view with a fixed count of 2 columns; together with a visible row count of -1
			// and horizontal wrap, the list fills rows from left to right.
			resourceLabelListCellRenderer = new ResourceLabelListCellRenderer.FixedColumnCount(LibraryViewPreference.Mode.icon, 2, list);
			resourceLabelListCellRenderer.setPaintDecorations(false);
			resourceLabelListCellRenderer.setPaintUnselectedFrame(false);
			list.setCellRenderer(resourceLabelListCellRenderer);

			list.setVisibleRowCount(-1);
			list.setValueIsAdjusting(true);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			list.addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					// Acts only on the final selection event: it stores the brush name as the type
					// preference, matches the 3D toggle and the softness slider to what the brush
					// supports, then repaints the preview.
					if (e.getValueIsAdjusting() == false) {
						JList list = (JList) e.getSource();
						JLabel l = (JLabel) list.getSelectedValue();
						PreferenceManager.roaming.setString(type_pref, l.getName());
						currentBrush =  (AbstractBrushFactory) brushesHash.get(l.getName());
						boolean h3 = currentBrush.has3D();
						threedButton.setEnabled(h3);
						// A 3D-capable brush shows its own 3D state, and softness is enabled only
						// for flat rendering of a brush that has softness; for example, a brush
						// whose get3D is true gets the 3D button selected and softness disabled.
						if (h3) {
							flatButton.setSelected(!currentBrush.get3D());
							threedButton.setSelected(currentBrush.get3D());
							softness.setEnabled(!currentBrush.get3D() && currentBrush.hasSoftness());
						} else {
							flatButton.setSelected(true);
							threedButton.setSelected(false);
							softness.setEnabled(currentBrush.hasSoftness());
						}

						
						// Any paint that is not a Color forces flat mode: the 3D preference is
						// cleared and the 3D button disabled, which overrides the branch above.
						Paint p = PaintObservable.get(appFrame).getPaint();
						if (!(p instanceof Color)) {
							PreferenceManager.roaming.setBoolean("brush_3D", false);
							flatButton.setSelected(true);
							threedButton.setEnabled(false);
							softness.setEnabled(currentBrush.hasSoftness());
						} 
						
						
						brushPreview.repaint();
					}
				}
			});
			// Fills the model now, so the list already holds its brushes when the scroll pane
			// measures it.
			loadBrushes();

			scrollingList = new JScrollPane(list, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			scrollingList.validate();
			Dimension d = scrollingList.getPreferredSize();
			// Fixes the list viewport at 80 by 120 pixels as its preferred, minimum and maximum
			// size, so the layout neither stretches nor shrinks it.
			d.width = 80;
			d.height = 120;
			scrollingList.setPreferredSize(d);
			scrollingList.setMinimumSize(d);
			scrollingList.setMaximumSize(d);
			scrollingList.validate();

			Editor.scrollListSelectionToVisible(scrollingList);

			
			// The size slider runs from 0 to 1, and each change goes to BrushPreview.setSize,
			// which stores the value and recomputes the pixel size.
			size = new FloatSlider(0f, 1f);

			size.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent arg0) {
					float v = size.getFloatValue();
					brushPreview.setSize(v);
				}
			});

			// Softness slider values are percentages, and the listener divides by 100 so the
			// stored preference is a fraction: slider 25 stores 0.25, and updateSettings
			// multiplies by 100 when restoring.
			softness = new FloatSlider(1f, 100);

			softness.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent arg0) {
					float v = softness.getFloatValue() / 100f;
					PreferenceManager.roaming.setFloat(softness_pref, v);
					brushPreview.repaint();
				}
			});

			colorCycle = new JCheckBox(BRUSHCYCLECOLOR);
			colorCycle.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// The stored flag is the inverse of the checkbox, and updateSettings negates
					// it again when restoring, so both places must change together.
					PreferenceManager.roaming.setBoolean("brush_colorcycle", !colorCycle.isSelected());
					brushPreview.repaint();
				}
			});

			javax.swing.ImageIcon flatBrushIcon = ImageUtilities.getIcon(ImageBlender.class
					.getResource("resources/panelFlatBrush.png"));

			javax.swing.ImageIcon threedBrushIcon = ImageUtilities.getIcon(ImageBlender.class
					.getResource("resources/panel3dBrush.png"));

			flatButton = new JToggleButton(flatBrushIcon);
			threedButton = new JToggleButton(threedBrushIcon);

			// actionListener is a field initializer of this inner class; Java runs it after the
			// super call and before the rest of this constructor body, so it is already set here.
			flatButton.addActionListener(actionListener);
			threedButton.addActionListener(actionListener);

			flatButton.setOpaque(false);
			threedButton.setOpaque(false);

			flatButton.setRolloverEnabled(true);
			threedButton.setRolloverEnabled(true);

			// The button group keeps the flat and 3D buttons mutually exclusive.
			ButtonGroup g = new ButtonGroup();
			g.add(flatButton);
			g.add(threedButton);

			JToolBar weeToolbar = new JToolBar();
			weeToolbar.setFloatable(false);
			weeToolbar.setBackground(ImageBlender.LIGHT_ORANGE);
			weeToolbar.add(flatButton);
			weeToolbar.add(threedButton);

			MiscAWT.tintPanel(weeToolbar, ImageBlender.LIGHT_ORANGE);

			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.NONE;
			c.insets = Editor.normalInsets;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.anchor = GridBagConstraints.WEST;
			c.gridwidth = 1;
			add(new JLabel(BRUSH), c);

			c.gridx++;
			c.fill = GridBagConstraints.NONE;
			add(weeToolbar, c);

			c.gridx = 0;
			c.weighty = 1;
			c.weightx = 0.3;
			c.gridy++;
			c.fill = GridBagConstraints.BOTH;
			add(scrollingList, c);

			c.gridx++;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			// The preview sits flush in its cell with zero insets; the next row restores the
			// normal insets.
			c.insets = new Insets(0, 0, 0, 0);
			add(brushPreview, c);

			//
			// Add size slider
			//

			c.insets = Editor.normalInsets;

			c.gridx = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.gridy++;
			c.fill = GridBagConstraints.NONE;
			add(new JLabel(BRUSHSIZE), c);

			c.gridx++;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(size, c);

			//
			// Add softness slider
			//

			if (showSoftnessControls()) {
				c.gridx = 0;
				c.weightx = 0;
				c.gridy++;
				c.fill = GridBagConstraints.NONE;
				add(new JLabel(BRUSHSOFTNESS), c);

				c.gridx++;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.weightx = 1;
				add(softness, c);
			}

			// On paint changes, the refresh is deferred to the event thread and skipped until init
			// is set.
			PaintObservable.get(appFrame).addObserver(new Observer() {
				@Override
				public void update(Observable observable, Object obj) {
					MiscAWT.invokeLater(new Runnable() {
						public void run() {
							if (!init) {
								return;
							}
							updateSettings();
						}
					});
				}
			}, 500);
		}

		Hashtable brushImages = new Hashtable();
		Hashtable brush3DImages = new Hashtable();
		/**
		 * Handles the flat/3D toggles: it writes brush_3D, sets whether softness is available
		 * (flat allows it if the brush has softness, or always when no brush is chosen; 3D
		 * disables it), and starts an icon refresh.
		 */
		ActionListener actionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (adjustingControls) {
					return;
				}
				adjustingControls = true;
				Object obj = e.getSource();
				if (obj == flatButton) {
					PreferenceManager.roaming.setBoolean("brush_3D", false);
					if(currentBrush!=null)
						softness.setEnabled(currentBrush.hasSoftness());
					else
						softness.setEnabled(true);
					updateBrushes(true);
				} else if (obj == threedButton) {
					PreferenceManager.roaming.setBoolean("brush_3D", true);
					softness.setEnabled(false);
					updateBrushes(true);
				}

				adjustingControls = false;
				repaint();
			}
		};

		
		/**
		 * Run on a new thread by updateBrushes: it applies the brush_3D preference to every brush
		 * factory, sets its softness to 0 and marks its label stale, so the next getPreview
		 * redraws the icon. Exceptions are printed and swallowed, and the panel is repainted
		 * either way.
		 */
		Runnable updateBrushesRunnable = new Runnable() {
			public void run() {
				long start = System.currentTimeMillis();
				try {
					for (int i = 0; i < labels.length; i++) {
							BrushResourceLabel l = labels[i];
							AbstractBrushFactory ab = l.brush;
							boolean b3d = PreferenceManager.roaming.getBoolean("brush_3D", false);
							ab.set3D(b3d);
							ab.setSoftness(0);
							l.setUpdated(false);
					}
					list.repaint();
				} catch (Exception e) {
					e.printStackTrace();
				}
				repaint();
			}
		};
	}

	/**
	 * Returns without refreshing only when a canvas exists and is in another mode; with no canvas
	 * it still refreshes. forceUpdate clears iconPaint, and each call starts a new thread.
	 */
	private void updateBrushes(boolean forceUpdate) {
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if (vcp != null && vcp.getMode() != ImageBlenderPreview.BRUSH_MODE) {
			return;
		}
		if (forceUpdate) {
			iconPaint = null;
		}
		Thread t = new Thread(simplePanel.updateBrushesRunnable);
		t.start();
	}

	/**
	 * Clears the icon square of the given image to transparent, restores the previous composite
	 * and color, draws a freshly rendered brush image at the origin, then returns that brush image
	 * to the ImageUtilities pool. Flat brushes get softness 0.05 before rendering.
	 */
	private void updateIcon(BufferedImage image, AbstractBrushFactory brush) {
		if (iconPaint == null) {
			iconPaint = Color.gray;
		}
		if (!brush.get3D()) {
			brush.setSoftness(0.05f);
		}

		BufferedImage brushImage = brush
				.createBrush(new Dimension(brushIconSize, brushIconSize), iconPaint).createImage();

		Graphics2D g = image.createGraphics();
		com.t4l.ib.painttools.Painter.setQuality(g, 1);
		java.awt.Color c = g.getColor();
		Composite comp = g.getComposite();
		// With the Clear composite the fill erases to transparent whatever iconPaint is.
		g.setComposite(AlphaComposite.Clear);
		g.setPaint(iconPaint);
		g.fillRect(0, 0, brushIconSize, brushIconSize);
		g.setComposite(comp);
		g.setColor(c);
		g.drawImage(brushImage, 0, 0, null);
		g.dispose();
		ImageUtilities.checkinImage(brushImage);
	}

	public boolean acceptsSelection() {
		return acceptsLeadingSelection();
	}

	/**
	 * Accepts only VisualImage nodes, and only while the canvas is in brush mode; with no canvas
	 * nothing is accepted.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if (vcp == null) {
			return false;
		}

		ScrollablePreview.WorkspaceMode mode = vcp.getMode();

		if (mode == ImageBlenderPreview.BRUSH_MODE) {
			return obj instanceof VisualImage;
		}
		return false;
	}

	protected boolean showColorCycle() {
		return false;
	}

	boolean init = false;

	/**
	 * Runs once: later calls see a non-null brushesHash and return. Brush names are sorted in
	 * natural string order so the list shows them in that order, and each name gets a label that
	 * holds its factory.
	 */
	private void loadBrushes() {
		if (brushesHash == null) {
			java.util.Vector brushes = new java.util.Vector();

			brushes.clear();

			brushesHash = Brushes.getBrushes();
			java.util.Enumeration e = brushesHash.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				brushes.add(key);

			}

			java.util.Collections.sort(brushes);

			labels = new BrushResourceLabel[brushes.size()];
			for (int i = 0; i < labels.length; i++) {
				AbstractBrushFactory brush = (AbstractBrushFactory) brushesHash.get(brushes.get(i));
				labels[i] = new BrushResourceLabel(brush);

			}
			model.removeAllElements();
			for (int i = 0; i < labels.length; i++) {
				model.add(i, labels[i]);
			}
		}
	}

	/**
	 * List entry for one brush; the cell renderer reads its preview image, which is rebuilt lazily
	 * whenever the updated flag is false.
	 */
	class BrushResourceLabel extends ResourceLabel {
		AbstractBrushFactory brush;
		BufferedImage preview;
		boolean updated = false;
		public BrushResourceLabel(AbstractBrushFactory brush) {
			this.brush = brush;
			// Checks out a square ARGB image of icon size from the ImageUtilities pool; the first
			// getPreview replaces it with a newly rendered brush image.
			preview = ImageUtilities.checkoutImage(brushIconSize, brushIconSize, BufferedImage.TYPE_INT_ARGB, true);
		}

		public String getName() {
			return brush.getName();
		}

		public Object getObject() {
			return brush;
		}

		public BufferedImage getPreview() {
			if (!updated) {
				updateIcon();
			}
			return preview;
		}

		protected boolean _isContainer() {
			return false;
		}

		/**
		 * Copies the current paint from PaintObservable into iconPaint, sets flat brushes'
		 * softness to 0.05, renders a new icon-size brush image and marks the label up to date; it
		 * always returns true.
		 */
		public boolean updateIcon() {
			if (iconPaint == null) {
				iconPaint = Color.gray;
			}
			iconPaint = PaintObservable.get(appFrame).getPaint();
			if (!brush.get3D()) {
				brush.setSoftness(0.05f);
			}
			preview = brush.createBrush(new Dimension(brushIconSize, brushIconSize), iconPaint).createImage();
			updated = true;
			return true;
		}

		public void setUpdated(boolean updated) {
			this.updated = updated;
		}
		
		public boolean isUpdated() {
			return true;
		}
		

	}

	/**
	 * Reads every preference back into the controls: it selects the row whose name matches
	 * type_pref (the default brush if none is stored), sets the size, softness, cycle and 3D
	 * controls, forces flat mode for paints that are not a Color, then starts an icon refresh. It
	 * returns early before init, while the editor is hidden, or when there is no canvas.
	 */
	protected void updateSettings() {
		if (!init) {
			return;
		}

		if (!shouldShow()) {
			return;
		}

		loadBrushes();

		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if (vcp == null) {
			return;
		}
		mode = vcp.getMode();
		// Stops the toggle listener from reacting to the changes made below; it is cleared before
		// updateBrushes runs.
		adjustingControls = true;

		String s = PreferenceManager.roaming.getString(type_pref, Brushes.DEFAULT_BRUSH);

		currentBrush = (AbstractBrushFactory) brushesHash.get(s);

		for (int i = 0; i < list.getModel().getSize(); i++) {
			JLabel l = (JLabel) list.getModel().getElementAt(i);
			if (l.getName().equals(s)) {
				list.setSelectionInterval(i, i);
				list.getCellBounds(i, i);
				currentBrush = (AbstractBrushFactory) brushesHash.get(l.getName());
				boolean h3 = currentBrush.has3D();
				threedButton.setEnabled(h3);
				if (h3) {
					flatButton.setSelected(!currentBrush.get3D());
					threedButton.setSelected(currentBrush.get3D());
					softness.setEnabled(!currentBrush.get3D() && currentBrush.hasSoftness());
				} else {
					flatButton.setSelected(true);
					threedButton.setSelected(false);
					softness.setEnabled(currentBrush.hasSoftness());
				}

			}
		}

		// Each restore step has its own try block, so a failure in one still lets the others run.
		try {
			// The default size fraction of 0.125 is one eighth of the preview diameter.
			float f = PreferenceManager.roaming.getFloat(abstract_size_pref, 0.125f);
			size.setFloatValueSafely(f);
			brushPreview.setSize(f);
		} catch (Exception e) {
		}

		try {
			float f = PreferenceManager.roaming.getFloat(softness_pref, Brushes.DEFAULT_SOFTNESS);
			softness.setFloatValue(f * 100f);
		} catch (Exception e) {
		}

		try {
			boolean b = PreferenceManager.roaming.getBoolean("brush_colorcycle", true);
			colorCycle.setSelected(!b);
		} catch (Exception e) {
		}

		try {
			boolean b = PreferenceManager.roaming.getBoolean("brush_3D", false);
			flatButton.setSelected(!b);
			threedButton.setSelected(b);
			if(currentBrush!=null)
				softness.setEnabled(!b && currentBrush.hasSoftness());
			else
				softness.setEnabled(!b);
		} catch (Exception e) {
		}
		// Same rule as in the list listener: a paint that is not a Color forces flat mode and
		// disables the 3D button.
		Paint p = PaintObservable.get(appFrame).getPaint();
		if (!(p instanceof Color)) {
			PreferenceManager.roaming.setBoolean("brush_3D", false);
			flatButton.setSelected(true);
			threedButton.setEnabled(false);
			if(currentBrush!=null)
				softness.setEnabled(currentBrush.hasSoftness());
			else
				softness.setEnabled(true);
		} 
		
		// Hidden here because showColorCycle returns false; subclasses can override it.
		colorCycle.setVisible(showColorCycle());

		adjustingControls = false;

		updateBrushes(true);

	}

	/**
	 * Background job that finishes initialisation; it is created at most once, on the first
	 * getComponents call before init is set.
	 */
	Job job = null;

	@Override
	public JComponent[][] getComponents() {
		if (simplePanel == null) {
			simplePanel = new SimplePanel();
		}

		if (!init && job == null) {
			job = new Job() {
				public void run() {
					try {
						Thread.sleep(10L);
					} catch (Exception e) {
						Thread.yield();
					}
					init = true;
					MiscAWT.invokeLater(new Runnable() {
						public void run() {
							updateComponents();
						}
					});
				}

				@Override
				public int getPriority() {
					return 50;
				}
			};
			JobManager.background.addJob(job);
		}

		return new JComponent[][] { { simplePanel } };
	}

	@Override
	public void updateComponents() {

		init = true;
		if (!init) {
			return;
		}

		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if (vcp == null) {
			return;
		}

		updateSettings();

	}

	/**
	 * While the editor is showing, each paint change repaints the preview and marks every brush
	 * label stale, so the list redraws its icons with the new paint.
	 */
	Observer colorObserver = new Observer() {
		@Override
		public void update(Observable observable, Object updated) {
			if (observable instanceof PaintObservable && shouldShow()) {
				brushPreview.repaint();
				int s = model.getSize();
				for (int i=0;i<s;i++) {
					BrushResourceLabel l = (BrushResourceLabel) model.getElementAt(i);
					l.setUpdated(false);
				}
				list.repaint();
			}
		}
	};

	/**
	 * Square preview of the current brush scaled by the size fraction; clicking or dragging inside
	 * it sets the size from the distance to the centre.
	 */
	class BrushPreview extends JPanel {
		float size = 1;
		/**
		 * Margin in pixels taken off the panel's smaller side to get the brush diameter; the white
		 * background square is the diameter plus this margin.
		 */
		int PADDING = 22;

		PropertyChangeListener propertyListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				String s = e.getPropertyName();
				if (s.equals("zoom")) {
					recalculate();
				}
			}
		};
		/**
		 * Puts the zoom listener on the canvas at most once, using a client property as a marker,
		 * so recalculate runs whenever the zoom changes.
		 */
		ChangeListener docListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
				if (vcp == null) {
					return;
				}
				Boolean b = (Boolean) vcp.getClientProperty("handled_brush_preview");
				if (b == null) {
					vcp.addPropertyChangeListener(propertyListener);
					vcp.putClientProperty("handled_brush_preview", Boolean.TRUE);
				}
			}
		};

		public BrushPreview() {

			PaintObservable.get(appFrame).addObserver(colorObserver);
			appFrame.getDocumentManager().addChangeListener(docListener);
			// Called directly once so that a canvas which already exists also gets the zoom
			// listener.
			docListener.stateChanged(null);

			addMouseListener(mouseListener);
			addMouseMotionListener(mouseListener);

			addComponentListener(new ComponentListener() {

				public void componentHidden(ComponentEvent e) {

				}

				public void componentMoved(ComponentEvent e) {

				}

				public void componentResized(ComponentEvent e) {
					recalculate();
				}

				public void componentShown(ComponentEvent e) {

				}

			});

		}

		/**
		 * Example: a 200 by 150 panel gives min(177, 127) = 127.
		 */
		public int getDiameter() {
			return Math.min(getWidth() - 1 - PADDING, getHeight() - 1 - PADDING);
		}

		public void setSize(float f) {
			size = f;

			PreferenceManager.roaming.setFloat(abstract_size_pref, f);

			recalculate();
		}

		/**
		 * Converts the size fraction to document pixels: the on-screen diameter times size, plus
		 * one, divided by the canvas's horizontal scale. With size 0.5 and diameter 127 that is
		 * 64.5 screen pixels, stored as 32.25 at scale 2; nothing is stored when there is no
		 * canvas.
		 */
		private void recalculate() {
			float v = (size * getDiameter()) + 1;

			VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
			if (vcp == null) {
				return;
			}

			AffineTransform transform = vcp.calculateTransform();
			v = (float) (v / transform.getScaleX());

			PreferenceManager.roaming.setFloat(size_pref, v);

			repaint();
		}

		MouseInputListener mouseListener = new MouseInputAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Uses the larger of the horizontal and vertical distances from the centre,
				// clamped to the radius, so k / r stays between 0 and 1. Example: diameter 127
				// gives radius 63 by integer division, and a click 30 right and 10 below the
				// centre gives 30/63, about 0.476.
				int dx = e.getX() - (getWidth() / 2);
				int dy = e.getY() - (getHeight() / 2);
				if (dx < 0) {
					dx = -dx;
				}
				if (dy < 0) {
					dy = -dy;
				}
				float k = dx;
				if (dy > k) {
					k = dy;
				}

				float r = (getDiameter() / 2);

				if (k > r) {
					k = r;
				}

				setSize(k / r);

				// updateSettings copies the new size preference back into the size slider.
				updateSettings();
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				mousePressed(e);
			}
		};

		Border border = new EtchedBorder();

		/**
		 * Scales the brush outline so that its larger side matches diameter times size, centres it
		 * over a white bordered square and fills it with the current paint. It then either draws
		 * the rendered 3D brush image over it or, for a flat brush in a very light colour, strokes
		 * the outline in light gray so it stays visible on white.
		 */
		@Override
		public void paint(Graphics g) {
			super.paint(g);
			if (currentBrush == null) {
				return;
			}

			Graphics2D g2 = (Graphics2D) g;
			g2.setColor(Color.gray);

			int diameter = getDiameter();
			int backgroundDiameter = diameter + PADDING;

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			Shape currentBrushOutline = currentBrush.getOutline(new Dimension(diameter, diameter));
			Rectangle2D currentBrushBounds = MiscAWT.getBounds(currentBrushOutline, null, null);
			float maxSize = (float) Math.max(currentBrushBounds.getWidth(), currentBrushBounds.getHeight());
			
			// Example: outline bounds 100 wide, diameter 127 and size 0.5 give a ratio of 0.635;
			// the 0.01 floor keeps the outline from scaling to nothing at size 0.
			float ratio = (diameter / maxSize) * size;
			if(ratio<0.01f)
				ratio=0.01f;
			AffineTransform transform = new AffineTransform(ratio, 0, 0, ratio, 0, 0);
			currentBrushOutline = transform.createTransformedShape(currentBrushOutline);

			currentBrushBounds = MiscAWT.getBounds(currentBrushOutline, null, null);

			// Paint the background
			g2.setColor(Color.white);
			g2.fillRect(getWidth() / 2 - backgroundDiameter / 2, getHeight() / 2 - backgroundDiameter / 2,
					backgroundDiameter, backgroundDiameter);

			g2.setColor(Color.lightGray);
			border.paintBorder(this, g2, getWidth() / 2 - backgroundDiameter / 2, getHeight() / 2 - backgroundDiameter
					/ 2, backgroundDiameter, backgroundDiameter);

			// Moves the origin so the scaled outline's bounds are centred in the panel, plus a
			// half-pixel offset.
			g2.translate(-currentBrushBounds.getX() + getWidth() / 2 - currentBrushBounds.getWidth() / 2f + .5,
					-currentBrushBounds.getY() + getHeight() / 2 - currentBrushBounds.getHeight() / 2f + .5);

			// Non-Color paints fill with the paint itself and use gray for the outline check.
			Paint currentPaint = PaintObservable.get(appFrame).getPaint();
			Color currentColor = (currentPaint instanceof Color) ? (Color) currentPaint : Color.gray;

			g2.setPaint(currentPaint);
			g2.fill(currentBrushOutline);

			if (currentBrush.get3D()) {
				BufferedImage brushImage = currentBrush.createBrush(
						new Dimension((int) currentBrushBounds.getWidth(), (int) currentBrushBounds.getHeight()),
						PaintObservable.get(appFrame).getPaint()).createImage();

				g2.drawImage(brushImage, (int) currentBrushBounds.getX(), (int) currentBrushBounds.getY(),
						(int) currentBrushBounds.getMaxX(), (int) currentBrushBounds.getMaxY(), 0, 0,
						brushImage.getWidth(), brushImage.getHeight(), null);

				// Returns the rendered image to the ImageUtilities pool once it has been drawn.
				ImageUtilities.checkinImage(brushImage);
			} else {
				float rgb[] = currentColor.getRGBColorComponents(null);
				// A component sum above 2.5 out of 3 counts as near white: white (1, 1, 1) gets
				// the outline, while yellow (1, 1, 0) sums to 2 and does not.
				if (rgb[0] + rgb[1] + rgb[2] > 2.5) {
					g2.setColor(new Color(220, 220, 220));
					g2.draw(currentBrushOutline);
				}
			}
		}
	}

}
