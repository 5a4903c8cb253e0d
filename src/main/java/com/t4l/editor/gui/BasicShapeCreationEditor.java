/*
 * Shows a picker for shape snippets, with fill, spin and dash checkboxes, a stroke-width slider
 * and a live stroke preview, and stores every choice through the inherited
 * setBoolean/setString/setInt/setFloat settings. User input runs through a listener that writes
 * the settings; updateSettings then reads them back and brings the controls into line with them.
 * The adjustingControls and adjustingList counters stop these write/read cycles from feeding back
 * into each other. StrokePreview turns a 0-to-1 width ratio into an absolute width in canvas
 * units, using the canvas zoom. createCustomStroke maps list indexes 0 to 3 to line, arrow and
 * wave strokes.
 */
package com.t4l.editor.gui;

import com.t4l.awt.ArrowStroke;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.WaveStroke;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.ShapeCreationEditor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.io.SuffixFileFilter;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.swing.FileLabel;
import com.t4l.swing.FixedJList;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.PaintObservable;
import com.t4l.util.Strings;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

public class BasicShapeCreationEditor extends ShapeCreationEditor {

	/**
	 * Settings key for the index of the last chosen list entry; updateSettings falls back to entry
	 * 0 when it is missing or past the end of the list.
	 */
	static String LAST_INDEX_KEY = "shapes.lastused.index";

	/**
	 * Copies of the checkbox states, written by actionListener and reloaded from the stored
	 * settings by updateSettings.
	 */
	boolean filledSetting, angledSetting, dashedSetting;

	float stroke;

	protected JList<FileLabel> list;
	protected JScrollPane scrollingList;

	private DefaultListModel<FileLabel> model;

	/**
	 * The slider holds the width as a fraction of the preview diameter, not in pixels; its
	 * listener forwards the value to strokePreview.
	 */
	protected FloatSlider strokeWidth = new FloatSlider(0f, 1f);

	protected JLabel shapeLabel = new LocalizedLabel(Strings.getDefaultStrings(), "IBShapesEditor.Shape");

	protected JToggleButton filledButton = createFilledButton();

	protected JToggleButton angledButton = createAngledButton();

	protected JToggleButton dashedButton = createDashedButton();

	/**
	 * Overridable factories called from field initializers, so an override runs before any
	 * subclass field is initialized.
	 */
	protected JToggleButton createFilledButton() {
		return new LocalizedCheckBox("IBShapesEditor.Filled");
	}

	protected JToggleButton createAngledButton() {
		return new LocalizedCheckBox("IBShapesEditor.Spin");
	}

	protected JToggleButton createDashedButton() {
		return new LocalizedCheckBox("IBShapesEditor.Dash");
	}

	protected JLabel strokeLabel = new LocalizedLabel(Strings.getDefaultStrings(), "IBShapesEditor.Width");

	/**
	 * Field initializers run in textual order, so this must stay below the three button fields or
	 * it would receive nulls.
	 */
	protected JPanel checkboxRow = createPanel(filledButton, angledButton, dashedButton);

	/**
	 * While positive, actionListener returns at once; updateComponents raises it so that syncing
	 * the controls from settings is not treated as user input.
	 */
	private int adjustingControls = 0;

	ActionListener actionListener = new ActionListener() {

		public void actionPerformed(ActionEvent e) {
			if (adjustingControls > 0) {
				return;
			}
			adjustingControls++;
			try {
				filledSetting = filledButton.isSelected();
				angledSetting = angledButton.isSelected();
				dashedSetting = dashedButton.isSelected();
				setBoolean(SETTING_FILLED, filledSetting);
				setBoolean(SETTING_ANGLED, angledSetting);
				setBoolean(SETTING_DASHED, dashedSetting);
				// Re-reads the values just stored and may disable or clear buttons, depending on
				// the selected shape and the fill state.
				updateSettings();
			} finally {
				adjustingControls--;
			}

		}

	};

	int mode;

	protected final StrokePreview strokePreview = new StrokePreview();

	ResourceLabelListCellRenderer resourceLabelListCellRenderer;

	public BasicShapeCreationEditor(ApplicationFrame<?> appFrame, ScrollablePreview.WorkspaceMode[] modes) {
		super(appFrame, modes);

		// Any document change refreshes the controls, deferred through MiscAWT.invokeLater.
		appFrame.getDocumentManager().addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				// update the components on document change
				MiscAWT.invokeLater(new Runnable() {

					public void run() {
						updateComponents();
					}

				});

			}

		});

		model = new DefaultListModel<FileLabel>();
		list = new FixedJList(model);
		list.setBackground(Color.white);
		list.setOpaque(true);
		// Lays the icons out four to a row.
		resourceLabelListCellRenderer = new ResourceLabelListCellRenderer.FixedColumnCount(LibraryViewPreference.Mode.icon, 4,
				list);
		resourceLabelListCellRenderer.setPaintDecorations(false);
		resourceLabelListCellRenderer.setPaintUnselectedFrame(false);
		list.setCellRenderer(resourceLabelListCellRenderer);
		// A visible row count of -1 with HORIZONTAL_WRAP makes the list wrap cells to the viewport
		// width.
		list.setVisibleRowCount(-1);
		list.setValueIsAdjusting(true);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Acts only once the selection has settled, so dragging across cells stores a
				// single setting.
				if (!e.getValueIsAdjusting()) {
					updateShapeSetting();
				}
			}
		});
		list.setFixedCellHeight(64);
		list.setFixedCellWidth(64);

		// With no horizontal scrollbar, the wrap follows the viewport width.
		scrollingList = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollingList.setPreferredSize(new Dimension(100, 200));

		scrollListSelectionToVisible(scrollingList);
		scrollingList.validate();

		filledButton.addActionListener(actionListener);
		angledButton.addActionListener(actionListener);
		dashedButton.addActionListener(actionListener);

		// A preferred width of 1 lets the layout size the slider instead of using its natural
		// width.
		strokeWidth.setPreferredSize(new Dimension(1, strokeWidth.getPreferredSize().height));
		strokeWidth.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				if (strokePreview != null) {
					strokePreview.setSize(strokeWidth.getFloatValue());
					strokePreview.recalculate();
				}
				updateStroke();
			}

		});

		checkboxRow.setOpaque(false);

	}

	/**
	 * Draws a green bar of the given pixel height, vertically centred in a 30x30 image; for
	 * example, a width of 4 fills rows 13 to 16.
	 */
	private ImageIcon getStrokePreviewImageIcon(int width) {
		BufferedImage image = ImageUtilities.checkoutImage(30, 30);
		Graphics g = image.getGraphics();
		g.setColor(Color.green);
		g.fillRect(1, (30 - width) / 2, 28, width);
		g.dispose();
		return new ImageIcon(image);
	}

	public void updateEditorLocale(Locale l) {
		strokeWidth.setToolTipText(Strings.Get("IBShapesEditor.strokeWidthTip"));
	}

	private int adjustingList = 0;

	/**
	 * Stores the selected entry's file path, or else its URL string, as the shape setting, stores
	 * its index, and then refreshes. The guard stops re-entry when updateComponents leads back
	 * here.
	 */
	private void updateShapeSetting() {
		if (adjustingList > 0)
			return;
		adjustingList++;
		try {
			int i = list.getSelectedIndex();
			// The return still runs the finally block, so the counter is always decremented.
			if (i < 0)
				return;
			Object obj = list.getSelectedValue();
			if (obj instanceof FileLabel) {
				FileLabel fl = (FileLabel) obj;
				// Stays null when the label has neither a file nor a URL, and null is then stored.
				String str = null;
				if (fl.getFile() != null) {
					str = fl.getFile().getAbsolutePath();
				} else if (fl.getURL() != null) {
					str = fl.getURL().toString();
				}
				setString(SETTING_SHAPE_FILE, str);
				setInt(LAST_INDEX_KEY, i);
				updateComponents();
			}

		} finally {
			adjustingList--;
		}
	}

	/**
	 * Folder scanned for user snippet files after the built-in ones.
	 */
	protected File getShapesDirectory() {
		return MiscIO.getMediaDirectory("Cool Shapes");
	}

	class CustomFileLabel extends FileLabel {

		private static final long serialVersionUID = 1L;

		public CustomFileLabel(File file, Strings strings, boolean showText) {
			super(file, strings, showText);
		}

		public CustomFileLabel(URL url, Strings strings, boolean showText) {
			super(url, strings, showText);
		}

		/**
		 * Uses the cached preview image when there is one, and clearIcon until then.
		 */
		protected BufferedImage getDefaultImage() {
			BufferedImage bi = getCachedPreviewImage(this);
			if (bi == null) {
				bi = clearIcon;
			}
			return bi;
		}
	}

	/**
	 * Returns null for anything other than a URL or a File.
	 */
	private FileLabel createLabel(Object src) {
		FileLabel ret = null;
		if (src instanceof URL) {
			ret = new CustomFileLabel((URL) src, null, false);
		} else if (src instanceof File) {
			ret = new CustomFileLabel((File) src, null, false);
		}
		return ret;
	}

	/**
	 * Order matters: createCustomStroke treats indexes 0 to 3 as line, arrow, two-tip arrow and
	 * wavy line. Names containing "plain" have spin and fill disabled in updateSettings.
	 */
	protected String [] getPremadeSnippets() {
		return new String[] { "plain_line.snippet", "plain_arrow.snippet", "plain_arrow_2tip.snippet", "plain_wavy_line.snippet",
				"circle.snippet", "square.snippet", "triangle.snippet", "roundedrect.snippet", "star.snippet", "diamond.snippet",
				"cross.snippet",
		};
	}
	
	File currentDir = null;

	/**
	 * Returns at once when dir equals currentDir. Otherwise it clears the model, adds each
	 * built-in snippet found under resources/shapes/, and then appends the visible .snippet files
	 * of dir, excluding the index icon. currentDir is recorded before the existence checks, so a
	 * later call with the same missing directory also returns at once. Every path returns null.
	 */
	private String populateList(File dir) {

		if (dir != null && dir.equals(currentDir)) {
			return null;
		}
		// Next insertion position in the model.
		int p = 0;
		model.removeAllElements();
		String base = "resources/shapes/";
		String[] premade = getPremadeSnippets();
		for (int i = 0; i < premade.length; i++) {
			String cur = premade[i];
			URL url = BasicShapeCreationEditor.class.getResource(base + cur);

			// A missing resource is skipped, which shifts the indexes of the entries after it.
			if (url != null) {
				FileLabel label = createLabel(url);
				model.add(p++, label);

			}
		}
		if (dir != null && !dir.equals(currentDir)) {

			currentDir = dir;

			File[] dlist = null;
			if (!dir.exists()) {
				return null;
			}
			if (!dir.isDirectory()) {
				return null;
			}
			dlist = dir.listFiles();
			if (dlist == null) {
				return null;
			}
			Arrays.sort(dlist, new NaturalFileComparator(true));
			FilenameFilter f = new SuffixFileFilter(new String[] { "snippet" });
			for (int i = 0; i < dlist.length; i++) {
				File file = dlist[i];
				String name = file.getName();
				if (!file.isHidden() && !name.equals(FileLabel.INDEX_ICON) && f.accept(file.getParentFile(), file.getName())) {
					FileLabel label = createLabel(file);
					model.add(p++, label);
				}
			}

			list.updateUI();

			// Scrolls back to the top after the queued layout has run.
			MiscAWT.invokeLater(new Runnable() {
				public void run() {
					list.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
				}
			});
			return null;

		}
		return null;

	}

	public boolean acceptsSelection() {
		return acceptsLeadingSelection();
	}

	public boolean acceptsObject(DocumentNode obj) {
		
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		// Objects are rejected while there is no canvas panel.
		if(vcp == null)
			return false;
		
		return obj instanceof VisualImage;
	}

	/**
	 * The list is filled once, on the first updateSettings call made while a canvas panel exists.
	 */
	boolean listPopulated = false;

	/**
	 * Does nothing without a canvas panel. It loads the checkbox and ratio settings into the
	 * controls, restores or defaults the list selection, then enables or clears buttons according
	 * to the shape and the fill state. Any exception ends the update early, leaving the remaining
	 * controls as they were.
	 */
	private void updateSettings() {

		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if (vcp == null)
			return;

		try {
			if (!listPopulated) {
				File dir = getShapesDirectory();
				populateList(dir);
				listPopulated = true;
			}

			angledSetting = getBoolean(SETTING_ANGLED, false);
			filledSetting = getBoolean(SETTING_FILLED, false);
			dashedSetting = getBoolean(SETTING_DASHED, false);

			filledButton.setSelected(filledSetting);
			angledButton.setSelected(angledSetting);
			dashedButton.setSelected(dashedSetting);

			float width = getFloat(SETTING_WIDTH_RATIO, 0.5f);
			strokeWidth.setFloatValue(width);
			if (strokePreview != null) {
				strokePreview.setSize(strokeWidth.getFloatValue());
				strokePreview.recalculate();
			}

			int sel = getInt(LAST_INDEX_KEY, -1);

			// An index past the end, for example after snippet files are removed, is reset to the
			// first entry.
			if (sel >= list.getModel().getSize()) {
				sel = -1;
			}

			if (sel == -1) {
				// On an empty model this throws, and the catch below ends the update.
				Object obj = list.getModel().getElementAt(0);
				if (obj instanceof FileLabel) {
					FileLabel fl = (FileLabel) obj;
					String str = null;
					if (fl.getFile() != null) {
						str = fl.getFile().getAbsolutePath();
					} else if (fl.getURL() != null) {
						str = fl.getURL().toString();
					}
					setString(SETTING_SHAPE_FILE, str);
					setInt(LAST_INDEX_KEY, 0);
					sel = 0;
				}

			}

			list.setSelectedIndex(sel);
			// When updateSettings is itself reached from updateShapeSetting, the adjustingList
			// guard makes this call return at once.
			updateShapeSetting();

			FileLabel l = list.getModel().getElementAt(sel);
			boolean spinEnabled = true;
			boolean filledButtonEnabled = true;
			// Built-in entries whose URL contains "plain" are lines, so spin and fill are turned
			// off for them.
			if (l.getFile() == null && l.getURL() != null) {
				String s2 = l.getURL().toString();
				if (s2.indexOf("plain") != -1) {
					spinEnabled = false;
					filledButtonEnabled = false;
				}
			}
			updateStroke();

			angledButton.setEnabled(spinEnabled);
			if (!spinEnabled)
				angledButton.setSelected(false);

			filledButton.setEnabled(filledButtonEnabled);
			if (!filledButtonEnabled)
				filledButton.setSelected(false);

			// Dash and width stay available unless the shape is filled; for example, checking
			// Filled on a square disables Dashed and clears it.
			dashedButton.setEnabled(!filledButton.isSelected() || !filledButtonEnabled);
			strokeWidth.setEnabled(!filledButton.isSelected() || !filledButtonEnabled);
			if (!dashedButton.isEnabled()) {
				dashedButton.setSelected(false);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Takes the stored absolute width (default 2), raised to at least 1, with a dash pattern whose
	 * on and off lengths both equal the width. Returns null when nothing is selected or the index
	 * is above 3.
	 */
	public Stroke createCustomStroke() {
		int sel = list.getSelectedIndex();

		float width = getFloat(SETTING_WIDTH, 2f);
		if (width < 1f)
			width = 1f;
		// A dash counts only while the button is enabled, because updateSettings disables it for
		// filled shapes.
		final boolean dash = dashedButton.isSelected() && dashedButton.isEnabled();
		switch (sel) {
		case 0:

			if (dash) {
				return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10, new float[] { width, width }, 0f);
			}
			return new BasicStroke(width);
		case 1:

			if (dash) {
				return new ArrowStroke(width, ArrowStroke.ARROW_END, new float[] { width, width }, 0f);
			}
			return new ArrowStroke(width, ArrowStroke.ARROW_END);
		case 2:

			if (dash) {
				return new ArrowStroke(width, ArrowStroke.ARROW_BOTH, new float[] { width, width }, 0f);
			}
			return new ArrowStroke(width, ArrowStroke.ARROW_BOTH);

		case 3:

			if (dash) {
				// WaveStroke receives the width, 6 times the width and 2 times the width; for
				// width 3 these are 3, 18 and 6.
				return new WaveStroke(width, width * 6f, 2f * width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, new float[] {
						width, width }, 0f);
			}
			return new WaveStroke(width, width * 6f, 2f * width);

		}
		return null;
	}

	private JButton strokePreviewButton;

	private void updateStroke() {
		// The width is truncated to whole pixels for the icon.
		float width = getFloat(SETTING_WIDTH, 2f);
		if (strokePreviewButton != null) {
			strokePreviewButton.setIcon(getStrokePreviewImageIcon((int) width));
		}
	}

	public JComponent[][] getComponents() {
		{
			return new JComponent[][] { { shapeLabel }, { scrollingList }, { checkboxRow },
					{ strokeLabel, strokeWidth, strokePreview } };
		}
	}

	public boolean addToInspector(InspectorLayout layout) {

		layout.addRow(shapeLabel, 2, false);
		layout.addRow(scrollingList, 0, true);
		layout.addRow(checkboxRow, 2, true);
		layout.addRow(strokeLabel, strokeWidth, true, strokePreview);
		return true;
	}

	/**
	 * Raises adjustingControls so that button events caused by the sync are ignored.
	 */
	public void updateComponents() {
		adjustingControls++;
		try {

			updateSettings();
			updateStroke();

		} finally {
			adjustingControls--;
		}
	}

	/**
	 * Paints a horizontal bar in the current paint, with a thickness equal to a fraction of the
	 * diameter; clicking or dragging sets that fraction. It keeps the ratio under
	 * SETTING_WIDTH_RATIO and the derived canvas width under SETTING_WIDTH.
	 */
	public class StrokePreview extends JPanel {
		private static final long serialVersionUID = 1L;

		float size = 1f;
		int PADDING = 6;

		PropertyChangeListener propertyListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				final String s = e.getPropertyName();
				// After a zoom change the absolute width is recomputed, so the width on the canvas
				// keeps matching the preview.
				if (s.equals("zoom")) {
					recalculate();
					updateSettings();
				}

			}
		};

		ChangeListener docListener = new ChangeListener() {

			public void stateChanged(ChangeEvent e) {

				VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
				if (vcp == null)
					return;

				// The client property marks the panel as already handled, so repeated document
				// changes do not add the property listener twice.
				Boolean b = (Boolean) vcp.getClientProperty("handled_shape_preview");
				if (b == null) {
					vcp.addPropertyChangeListener(propertyListener);
					vcp.putClientProperty("handled_shape_preview", Boolean.TRUE);
				}
			}

		};
		MouseInputListener mouseListener = new MouseInputAdapter() {

			public void mousePressed(MouseEvent e) {
				// Distance from the vertical centre, capped at the radius and then divided by it.
				// For a 60x60 panel the diameter is 53 and r is 26 (integer halving); a click at
				// y=43 gives dy 13 and a size of 0.5.
				float dy = e.getY() - getHeight() / 2;
				if (dy < 0) {
					dy = -dy;
				}
				float r = getDiameter() / 2;
				if (dy > r)
					dy = r;
				setSize(dy / r);
				updateSettings();
			}

			public void mouseDragged(MouseEvent e) {
				mousePressed(e);
			}

		};

		Border border = new EtchedBorder();

		Observer colorObserver = new Observer() {

			public void update(Observable observable, Object updated) {
				if (observable instanceof PaintObservable) {
					repaint();
				}
			}
		};

		public StrokePreview() {
			PaintObservable.get(appFrame).addObserver(colorObserver);
			appFrame.getDocumentManager().addChangeListener(docListener);
			// Called once with null to hook up the current canvas straight away; the listener
			// ignores the event.
			docListener.stateChanged(null);
			addMouseListener(mouseListener);
			addMouseMotionListener(mouseListener);
			addComponentListener(new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					recalculate();
				}
			});
			setSize(getFloat(SETTING_WIDTH_RATIO, 0.5f));
		}

		String abstract_size_pref = SETTING_WIDTH_RATIO;

		String size_pref = ShapeCreationEditor.SETTING_WIDTH;

		public int getDiameter() {
			// PADDING and one pixel are taken off the smaller side; the result can be negative for
			// a very small panel.
			return Math.min(getWidth() - 1 - PADDING, getHeight() - 1 - PADDING);
		}

		public void setSize(float f) {
			size = f;
			setFloat(abstract_size_pref, f);

			recalculate();
		}

		private void recalculate() {
			// Converts the ratio to screen pixels and then to canvas units. For example, a ratio
			// of 0.5 and a diameter of 53 give 27.5, which at scale 2 is stored as 13.75. This is
			// skipped while the frame is hidden or no canvas exists, so the previous width stays.
			float v = size * getDiameter() + 1;

			VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
			if (!appFrame.isVisible() || vcp == null || vcp.getCanvas() == null) {
				return;
			}
			AffineTransform transform = vcp.calculateTransform();
			v /= transform.getScaleX();
			setFloat(size_pref, v);
			updateStroke();
			repaint();
		}

		public void paint(Graphics g) {
			super.paint(g);
			Graphics2D g2 = (Graphics2D) g;

			g2.setColor(Color.gray);

			int diameter = getDiameter();
			int backgroundDiameter = diameter + PADDING;

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(Color.white);
			g2.fillRect(0, 0, getWidth(), getHeight());

			g2.setColor(Color.lightGray);
			border.paintBorder(this, g2, getWidth() / 2 - backgroundDiameter / 2, getHeight() / 2 - backgroundDiameter / 2,
					backgroundDiameter, backgroundDiameter);
			Paint p = PaintObservable.get(appFrame).getPaint();
			// A paint that is not a plain Color is replaced by the recorded fill, or by black, and
			// the replacement is written back to the shared PaintObservable.
			if (!(p instanceof Color)) {
				Paint recorded = FillableEditor.getRecordedPaint(appFrame.getVisualCanvasPanel()).getFill();
				if (!(recorded instanceof Color)) {
					recorded = Color.black;

				}
				PaintObservable.get(appFrame).setPaint(recorded);
				p = recorded;
			}
			Color currentColor = (Color) p;
			g2.setColor(currentColor);
			// 1 plus the diameter times the ratio, truncated; 53 times 0.5 gives 27.
			int width = 1 + (int) ((float) getDiameter() * getFloat(abstract_size_pref, 0.1f));
			Rectangle rect = new Rectangle(PADDING / 2, (getHeight() - width) / 2, getWidth() - PADDING, width);
			g2.fill(rect);

			float[] rgb = currentColor.getRGBColorComponents(null);
			// Bright colours (RGB sum above 2.5) and mostly transparent ones (alpha below 100) get
			// a light outline so the bar stays visible on white.
			if (rgb[0] + rgb[1] + rgb[2] > 2.5 || currentColor.getAlpha() < 100) {
				g2.setColor(new Color(220, 220, 220));
				g2.draw(rect);
			}
		}
	}
}
