/*
 * Offers a palette of flood-fill presets (one solid color, eight tiled image patterns and nine
 * gradients) as icons in a single-selection list, and turns the selected entry into a FloodFiller
 * with a fixed tolerance. Each preset owns a preview image that its tint method redraws from a
 * color, and tintList runs that over every entry when the shared paint changes, when the canvas
 * panel fires a "mode" property change, or on updateComponents. The selected index is saved to
 * roaming preferences on each settled selection and restored by updateSettings.
 */
package com.t4l.ib.pixie.editors;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.FloodFillEditor;
import com.t4l.ib.pixie.Pixie;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.prefs.general.UIPreference;
import com.t4l.raster.filters.DuoTone;
import com.t4l.raster.paint.FloodFiller;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.tree.DocumentNode;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.ObservableList;
import com.t4l.util.PaintObservable;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PxFloodFillEditor extends FloodFillEditor {
	/**
	 * Base for list entries: getObject hands out the preview image, isUpdated is always true and
	 * updateIcon reports false, so a preview only changes through tint. Subclasses redraw their
	 * preview for a color in tint and build a matching filler in createFiller.
	 */
	abstract class FillResourceLabel extends ResourceLabel {
		private static final long serialVersionUID = 1L;
		@Override
		protected boolean _isContainer() {
			return false;
		}
		@Override
		public Object getObject() {
			return getPreview();
		}
		@Override
		public boolean isUpdated() {
			return true;
		}
		@Override
		public boolean updateIcon() {
			return false;
		}
		public abstract void tint(Color color);
		public abstract FloodFiller createFiller();
	}
	class SolidColorFillResourceLabel extends FillResourceLabel {
		private static final long serialVersionUID = 1L;
		Color color;
		/**
		 * DEFAULT_ICON_SIZE is an outer instance field declared further down, but it already holds
		 * 55 here because labels are only created in the outer constructor body, after field
		 * initializers have run.
		 */
		BufferedImage preview = ImageUtilities.createBufferedImage(DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE, BufferedImage.TYPE_INT_ARGB, false);
		public SolidColorFillResourceLabel(Color c) {
			if (c == null)
				throw new NullPointerException();
			
			this.color = c;
			tint(color);
		}
		public void tint(Color c) {
			if (c == null)
				throw new NullPointerException();
			
			this.color = c;
				
			// The preview is cleared before painting because SrcOver over old pixels would blend a
			// translucent new color with the previous tint.
			Graphics2D g = preview.createGraphics();
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0, 0, preview.getWidth(), preview.getHeight());
			
			g.setComposite(AlphaComposite.SrcOver);
			g.setColor(c);
			g.fillRect(0, 0, preview.getWidth(), preview.getHeight());
			
			g.dispose();
		}
		public BufferedImage getPreview() {
			return preview;
		}
		/**
		 * Uses the color from the latest tint, or the constructor's color if tint has not been
		 * called since.
		 */
		public FloodFiller createFiller() {
			FloodFiller filler = new FloodFiller();
			filler.setFillType(FloodFiller.FILL_TYPE_SOLID);
			filler.setFillColor(color);
			
			return filler;
		}
	}
	class ImageFillResourceLabel extends FillResourceLabel {
		private static final long serialVersionUID = 1L;
		Paint paint;
		BufferedImage preview;
		BufferedImage originalImage;
		public ImageFillResourceLabel(BufferedImage bi) {
			this.paint = new TexturePaint(bi, new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
			// The preview keeps the source image's own size rather than the icon size, so the
			// pattern tile is the full image.
			this.preview = ImageUtilities.createBufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB, false);
			this.originalImage = bi;
			tint(Color.gray);
		}
		/**
		 * Always redraws from originalImage before filtering, so repeated tints never compound on
		 * an already tinted preview.
		 */
		public void tint(Color color) {
			DuoTone tint = new DuoTone(Color.white, color);
			
			Graphics2D g = preview.createGraphics();
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0, 0, preview.getWidth(), preview.getHeight());
			g.setComposite(AlphaComposite.SrcOver);
			
			g.drawImage(originalImage, 0, 0, null);
			g.dispose();
			
			tint.filter(preview);
		}
		public BufferedImage getPreview() {
			return preview;
		}
		public FloodFiller createFiller() {
			FloodFiller filler = new FloodFiller();
			filler.setFillType(FloodFiller.FILL_TYPE_PATTERN);
			// The filler tiles the tinted preview, so the fill matches the icon the user picked.
			filler.setFillPattern(getPreview());
			
			return filler;
		}
	}
	class GradientFillResourceLabel extends FillResourceLabel {
		private static final long serialVersionUID = 1L;
		final static int HORIZONTAL = 0;
		final static int VERTICAL = 1;
		final static int ANGLE_CLOCKWISE = 2;
		final static int ANGLE_COUNTERCLOCKWISE = 3;
		final static int IN = 4;
		final static int OUT = 5;
		
		int type;
		BufferedImage preview = ImageUtilities.createBufferedImage(DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE, BufferedImage.TYPE_INT_ARGB, false);
		Color[] colors;
		Color[] origColors;
		float[] intervals;
		/**
		 * origColors and intervals are stored as given, so labels built from the same arrays share
		 * them. The constructor's gray tint fills colors, which createFiller and getInvertedColors
		 * need.
		 */
		public GradientFillResourceLabel(int type, Color[] colors, float[] intervals) {
			this.origColors = colors;
			this.type = type;
			this.intervals = intervals;
			tint(Color.gray);
		}
		/**
		 * Weighted luma on a 0..1 scale; pure red (255,0,0) gives 0.30.
		 */
		public float grayValue(Color color) {
			return
				0.30f * color.getRed() / 255f +
				0.59f * color.getGreen() / 255f +
				0.11f * color.getBlue() / 255f;
		}
		/**
		 * Scratch buffer reused on every call, which is why getColors is synchronized.
		 */
		private final float[] hsb = new float[3]; 
		private synchronized Color[] getColors(Color color) {
			java.awt.Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), hsb);
			
			// A tint whose saturation is below 0.01 counts as gray: each original color's gray
			// value is raised by the tint's gray value and clamped to 1. With Color.gray (about
			// 0.502), 0xff0000 (0.30) becomes about 0.802, giving (204,204,204), and 0xffcccc
			// (0.86) clamps to 255, white.
			boolean isGray = hsb[1] < 0.01f;
			if (isGray) {
				Color[] newColors = new Color[origColors.length];
				
				float grayValue = grayValue(color);
				
				for (int i = 0; i < origColors.length; i++) {
					float g = grayValue(origColors[i]);
					g += grayValue;
					if (g > 1f) g = 1f;
					int index = (int) (g * 255f);
					newColors[i] = new Color(index, index, index);
				}
				
				return newColors;
			}
				
			Color[] newColors = new Color[origColors.length];
			
			float incomingHue = hsb[0];
			float incomingSat = hsb[1];
			float incomingBri = hsb[2];
			
			// For a colored tint, hues are added and saturation and brightness are multiplied.
			// Color.HSBtoRGB drops the integer part of the hue, so sums above 1 wrap. A pure blue
			// tint (hue 2/3) turns 0xff0000 into blue and 0xffcccc, saturation 0.2, into pale
			// blue.
			for (int i = 0; i < origColors.length; i++) {
				java.awt.Color.RGBtoHSB(
					origColors[i].getRed(), origColors[i].getGreen(), origColors[i].getBlue(), hsb
				);
				
				hsb[0] += incomingHue;
				hsb[1] *= incomingSat;
				hsb[2] *= incomingBri;
				
				if (hsb[1] < 0)
					hsb[1] = 0f;
				if (hsb[1] > 1)
					hsb[1] = 1f;
				if (hsb[2] < 0)
					hsb[2] = 0f;
				if (hsb[2] > 1)
					hsb[2] = 1f;
				
				newColors[i] = new Color(Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]));
			}
			
			return newColors;
		}
		/**
		 * Builds a gradient filler from the colors and intervals of the latest tint, choosing
		 * angle or radial form by type. IN uses the reversed colors, as its preview does. Any
		 * other type throws.
		 */
		public FloodFiller createFiller() {
			FloodFiller f = new FloodFiller();
			if (type == HORIZONTAL) {
				f.setFillType(FloodFiller.FILL_TYPE_GRADIENT, FloodFiller.GRADIENT_TYPE_LINEAR);
				f.setAngle(Math.PI / 2d);
				f.setFillColor(colors, intervals);
			} else if (type == VERTICAL) {
				f.setFillType(FloodFiller.FILL_TYPE_GRADIENT, FloodFiller.GRADIENT_TYPE_LINEAR);
				f.setAngle(0d);
				f.setCycleGradient(false);
				f.setFillColor(colors, intervals);
			} else if (type == ANGLE_CLOCKWISE) {
				f.setFillType(FloodFiller.FILL_TYPE_GRADIENT, FloodFiller.GRADIENT_TYPE_LINEAR);
				f.setAngle(Math.PI / 4d);
				f.setCycleGradient(false);
				f.setFillColor(colors, intervals);
			} else if (type == ANGLE_COUNTERCLOCKWISE) {
				f.setFillType(FloodFiller.FILL_TYPE_GRADIENT, FloodFiller.GRADIENT_TYPE_LINEAR);
				f.setAngle(-Math.PI / 4d);
				f.setCycleGradient(false);
				f.setFillColor(colors, intervals);
			} else if (type == IN) {
				Color[] inverted = getInvertedColors();
				
				f.setFillType(FloodFiller.FILL_TYPE_GRADIENT, FloodFiller.GRADIENT_TYPE_RADIAL);
				f.setFillColor(inverted, intervals);
				f.setCycleGradient(false);
			} else if (type == OUT) {
				f.setFillType(FloodFiller.FILL_TYPE_GRADIENT, FloodFiller.GRADIENT_TYPE_RADIAL);
				f.setFillColor(colors, intervals);
				f.setCycleGradient(false);
			} else {
				throw new RuntimeException("Unrecognized type (" + type + ")");
			}
			
			return f;
		}
		private Color[] getInvertedColors() {
			// Reverses the tinted colors, so [a, b, c] becomes [c, b, a]. This relies on colors
			// having been set by tint.
			Color[] invertedColors = new Color[colors.length];
			for (int i = 0; i < colors.length; i++)
				invertedColors[invertedColors.length - 1 - i] = colors[i];

			return invertedColors;
		}
		public void tint(Color color) {
			colors = getColors(color);
			
			// Every interval is overwritten with 1/length. The rainbow's six hand-set values
			// become six equal steps of 1/6, and because the array is shared, every label built
			// from it sees those values.
			for (int i = 0; i < intervals.length; i++) {
				intervals[i] = 1f / intervals.length;
			}
			
			Paint paint;
			
			Graphics2D g = preview.createGraphics();
			// Each gradient spans the preview's bounds, so the icon shows the whole color run for
			// its direction.
			if (type == HORIZONTAL) {
				paint = new GradientPaintExt(
					0f, 0f, preview.getWidth(), 0f, intervals, colors
				);
			} else if (type == VERTICAL) {
				paint = new GradientPaintExt(
					0f, 0f, 0f, preview.getHeight(), intervals, colors
				);
			} else if (type == ANGLE_CLOCKWISE) {
				paint = new GradientPaintExt(
						0f, 0f, preview.getWidth(), preview.getHeight(), intervals, colors
					);
			} else if (type == ANGLE_COUNTERCLOCKWISE) {
				paint = new GradientPaintExt(
						0f, preview.getHeight(), preview.getWidth(), 0f, intervals, colors
					);
			} else if (type == OUT) {
				Rectangle2D bounds = new Rectangle2D.Double(0, 0, preview.getWidth(), preview.getHeight());
				paint = new RadialGradientPaintExt(bounds, colors, intervals);
			} else if (type == IN) {
				Color[] invertedColors = getInvertedColors();
				Rectangle2D bounds = new Rectangle2D.Double(0, 0, preview.getWidth(), preview.getHeight());
				paint = new RadialGradientPaintExt(bounds, invertedColors, intervals);
			} else {
				throw new RuntimeException("Unrecognized type (" + type + ")");
			}
			
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0, 0, preview.getWidth(), preview.getHeight());
			g.setComposite(AlphaComposite.SrcOver);
			g.setPaint(paint);
			g.fillRect(0, 0, preview.getWidth(), preview.getHeight());
			
			g.dispose();
		}
		public BufferedImage getPreview() {
			return preview;
		}
	}
	/**
	 * Roaming preference key holding the index of the last selected preset.
	 */
	String LAST_INDEX_KEY = "last.index.used";

	/**
	 * Holds the FillResourceLabel entries, and the list displays them through the model's
	 * event-thread mirror. tintList and createFiller cast entries to FillResourceLabel, so only
	 * those may be added.
	 */
	ObservableList fills = new ObservableList();

	JList list = new JList(fills.getListModelEDTMirror());
	
	SimplePanel simplePanel;
	int DEFAULT_ICON_SIZE = 55;
	/**
	 * The order of the additions below defines the indexes stored under LAST_INDEX_KEY, so
	 * reordering them changes which preset a saved index restores.
	 */
	public PxFloodFillEditor(ApplicationFrame appFrame) {
		super(appFrame);
		
		fills.add(new SolidColorFillResourceLabel(Color.black));

		fills.add(new ImageFillResourceLabel(ImageUtilities.createBufferedImage(Pixie.class.getResource("resources/patterns/5a.jpg"))));
		fills.add(new ImageFillResourceLabel(ImageUtilities.createBufferedImage(Pixie.class.getResource("resources/patterns/32.jpg"))));
		fills.add(new ImageFillResourceLabel(ImageUtilities.createBufferedImage(Pixie.class.getResource("resources/patterns/apples.jpg"))));
		fills.add(new ImageFillResourceLabel(ImageUtilities.createBufferedImage(Pixie.class.getResource("resources/patterns/blue1.jpg"))));
		fills.add(new ImageFillResourceLabel(ImageUtilities.createBufferedImage(Pixie.class.getResource("resources/patterns/snow_flakes.jpg"))));
		fills.add(new ImageFillResourceLabel(ImageUtilities.createBufferedImage(Pixie.class.getResource("resources/patterns/cartoon_clouds.jpg"))));
		fills.add(new ImageFillResourceLabel(ImageUtilities.createBufferedImage(Pixie.class.getResource("resources/patterns/06.jpg"))));
		fills.add(new ImageFillResourceLabel(ImageUtilities.createBufferedImage(Pixie.class.getResource("resources/patterns/7a.jpg"))));
		
		
		Color[] reds = new Color[] {
				new Color(0xff0000),
				new Color(0xffcccc)
		};
		// One interval for the two red stops.
		float[] redIntervals = new float[] { 1f };
		fills.add(new GradientFillResourceLabel(GradientFillResourceLabel.HORIZONTAL, reds, redIntervals));
		fills.add(new GradientFillResourceLabel(GradientFillResourceLabel.VERTICAL, reds, redIntervals));
		fills.add(new GradientFillResourceLabel(GradientFillResourceLabel.ANGLE_CLOCKWISE, reds, redIntervals));
		fills.add(new GradientFillResourceLabel(GradientFillResourceLabel.ANGLE_COUNTERCLOCKWISE, reds, redIntervals));
		fills.add(new GradientFillResourceLabel(GradientFillResourceLabel.OUT, reds, redIntervals));
		fills.add(new GradientFillResourceLabel(GradientFillResourceLabel.IN, reds, redIntervals));

		Color[] rainbowColors = new Color[] {
				new Color(0xff0000),
				new Color(0xffa500),
				new Color(0xffff00),
				new Color(0x008000),
				new Color(0x0000ff),
				new Color(0x4b0082),
				new Color(0xee81ee)
		};
		// Six intervals for the seven rainbow stops. tint replaces them with equal steps.
		float[] rainbowIntervals = new float[] { 
				42f / 255f,
				41f / 255f,
				44f / 255f,
				43f / 255f,
				42f / 255f,
				43f / 255f
		};
		fills.add(new GradientFillResourceLabel(GradientFillResourceLabel.HORIZONTAL, rainbowColors, rainbowIntervals));
		fills.add(new GradientFillResourceLabel(GradientFillResourceLabel.VERTICAL, rainbowColors, rainbowIntervals));
		fills.add(new GradientFillResourceLabel(GradientFillResourceLabel.OUT, rainbowColors, rainbowIntervals));

		// The canvas panel may only appear once a document exists, so recordVCP is retried on
		// every document change and once more after pending events.
		appFrame.getDocumentManager().addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				recordVCP();
			}
		});
		
		MiscAWT.invokeLater(new Runnable() {
			public void run() {
				recordVCP();
			}			
		});
	}
	/**
	 * Retints the presets whenever the canvas panel reports a "mode" change.
	 */
	private final PropertyChangeListener modeListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName().equals("mode")) {
				tintList();
			}			
		}				
	};
	private void recordVCP() {
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		// The client property marks a panel that already has modeListener, so repeated recordVCP
		// calls add it only once per panel.
		if (vcp != null && vcp.getClientProperty("PxFloodFillEditor.ModeListenerAdded") == null) {
			vcp.addPropertyChangeListener(modeListener);
			vcp.putClientProperty("PxFloodFillEditor.ModeListenerAdded", Boolean.TRUE);
		}
	}
	@Override
	public boolean acceptsObject(final DocumentNode obj) {
		if (obj instanceof VisualImage)
			return true;
		else
			return false;
	}
	/**
	 * The panel is built lazily on the first call. addToInspector uses simplePanel directly, so
	 * this must have run first.
	 */
	public JComponent[][] getComponents() {
		if (simplePanel == null) {
			simplePanel = new SimplePanel();
		}
		return new JComponent[][] { {simplePanel} };
	}

	public boolean addToInspector(InspectorLayout layout) {
		layout.addRow(simplePanel, 2, true);
		return true;
	}
	
	@Override
	public void updateComponents() {
		// The panel refresh goes through the event-dispatch thread helper, followed by a retint.
		MiscAWT.runInEventDispatchThread(
			true, 
			false, 
			updater
		);
		tintList();
	}
	
	private final Runnable updater = new Runnable() {
		public void run() {
			simplePanel.updateSettings();
		}	
	};
	private Color lastTintColor;
	
	/**
	 * Does nothing while shouldShow is false. A paint that is not a Color falls back to black with
	 * a message on standard error. Equal colors are skipped, so presets are redrawn only on
	 * change, and lastTintColor starts null so the first call always tints.
	 */
	public void tintList() {
		if (!shouldShow())
			return;
		
		Paint p = PaintObservable.get(appFrame).getPaint();
		if (!(p instanceof Color)) {
			System.err.println("PxFloodFillEditor: Unable to tint with a non color: " + p.getClass());
			p = Color.black;
		}
		Color c = (Color)p;
		if (c.equals(lastTintColor))
			return;
		
		for (int i = 0; i < fills.size(); i++) {
			((FillResourceLabel)fills.get(i)).tint(c);
		}
		lastTintColor = c;
		list.repaint();
	}
	/**
	 * Set by the SimplePanel constructor.
	 */
	ResourceLabelListCellRenderer resourceLabelListCellRenderer;
	class SimplePanel extends JPanel {
		private static final long serialVersionUID = 1L;

		JScrollPane scrollingList;
		
		public SimplePanel() {
			super(new GridBagLayout());

			// Fixed three-column icon layout without decorations or unselected frames.
			resourceLabelListCellRenderer = new ResourceLabelListCellRenderer.FixedColumnCount(
				LibraryViewPreference.Mode.icon, 3, list
			);
			resourceLabelListCellRenderer.setPaintDecorations(false);
			resourceLabelListCellRenderer.setPaintUnselectedFrame(false);
			
			list.setBackground(Color.white);
			list.setOpaque(true);
		
			list.setCellRenderer(resourceLabelListCellRenderer);
			// With HORIZONTAL_WRAP, a visible row count of -1 lets JList wrap cells to the
			// available width.
			list.setVisibleRowCount(-1);
			list.setValueIsAdjusting(true);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			
			list.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					// Only settled selections are saved, and a cleared selection (index -1) leaves
					// the stored index unchanged.
					if (e.getValueIsAdjusting() == false) {
						JList list = (JList)e.getSource();
						int i = list.getSelectedIndex();
						if (i < 0)
							// no selection
							return;
						
						PreferenceManager.roaming.setInt(LAST_INDEX_KEY, i);
					}
				}
			});
			
			scrollingList = new JScrollPane(list, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			Editor.scrollListSelectionToVisible(scrollingList);
			
			scrollingList.validate();
			scrollingList.getPreferredSize();
			// Fixes the list's height at 170 or 230 pixels depending on the small-screen
			// preference, and reapplies it through a weakly referenced listener whenever UI
			// preferences change.
			updateScrollingListSize();
			UIPreference.addChangeListener(
				new BasicWeaklyReferencedChangeListener(this, "updateScrollingListSize")
			);
			
			GridBagConstraints c = new GridBagConstraints();

			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1d;
			c.fill = GridBagConstraints.BOTH;
			c.insets =  Editor.normalInsets;
			c.weighty = 1d;
			c.anchor = GridBagConstraints.CENTER;
			add(scrollingList, c);
			c.weightx = 0d;
			c.weighty = 0d;
			c.fill = GridBagConstraints.NONE;

			// Second row holds an empty panel with no weight, so the list takes all extra space.
			c.gridy++;
			JPanel fluff = new JPanel();
			add(fluff, c);
			fluff.setOpaque(false);
			setOpaque(false);
			
			// Retints the presets whenever the shared paint changes.
			PaintObservable.get(appFrame).addObserver(new Observer() {
				@Override
				public void update(Observable o, Object arg) {
					tintList();
				}				
			});
			updateSettings();
		}
		private void updateScrollingListSize() {
			final int RESOURCE_PANEL_HEIGHT = UIPreference.isSmallScreen() ? 170 : 230;
			Dimension d = scrollingList.getPreferredSize();
			scrollingList.setMinimumSize(new Dimension(d.width, RESOURCE_PANEL_HEIGHT));
			scrollingList.setPreferredSize(new Dimension(d.width, RESOURCE_PANEL_HEIGHT));
			scrollingList.setMaximumSize(new Dimension(d.width, RESOURCE_PANEL_HEIGHT));
			
			scrollingList.validate();
		}
		
		/**
		 * Returns early while there is no canvas panel. A saved index out of range falls back to
		 * 0, or to -1 for an empty list, so a stored 25 with eighteen entries selects 0. Each
		 * label's selected flag is then set to match.
		 */
		public void updateSettings() {
			VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
			if (vcp == null)
				// nothing to update
				return;
		
			int index = PreferenceManager.roaming.getInt(LAST_INDEX_KEY, 0);
			
			if (list.getSelectedIndex() != index) {
				if (index < 0 || index >= list.getModel().getSize())
					index = list.getModel().getSize() == 0 ? -1 : 0;
				
				list.setSelectedIndex(index);
			}
			
			for (int i = 0; i < list.getModel().getSize(); i++) {
				ResourceLabel resobj = (ResourceLabel) list.getModel().getElementAt(i);
				resobj.setSelected(i == index);
			}
		}
	}

	@Override
	public boolean acceptsSelection() {
		return acceptsLeadingSelection();
	}
	@Override
	public FloodFiller createFiller() {
		FillResourceLabel fill = (FillResourceLabel)list.getSelectedValue();
		if (fill == null) {
			return null;
		}

		FloodFiller filler = fill.createFiller();
		float tolerance = 0.5f;
		filler.setTolerance(tolerance);
		
		return filler;
	}
}
