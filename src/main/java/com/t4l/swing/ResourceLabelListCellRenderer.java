/*
 * Renders list cells for resource labels in a JList, picking one of three presentations from the
 * effective library view mode: a compact row component for list mode, a fixed-size thumbnail
 * component for the icon modes, or the label itself for any other mode.
 * getListCellRendererComponent reconfigures one shared component per call (object, selection,
 * focus, enabled state, preview callback), and Swing then paints it; the two inner components draw
 * the preview image, a width-fitted caption and decorations. Labels found cached while painting
 * are pushed onto a static stack that a background thread drains, uncaching each label and
 * scheduling a repaint of its cell. setList attaches listeners that forward mouse events, shifted
 * into cell coordinates, to the single selected label. Two nested subclasses size thumbnails from
 * a fixed column width or a fixed column count.
 */
package com.t4l.swing;

import com.t4l.Closet;
import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.awt.StyledTextBox;
import com.t4l.image.ImageUtilities;
import com.t4l.image.pixel.Scaling;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.prefs.general.LibraryViewPreference.Mode;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.library.LibraryResourceLabel;
import com.t4l.swing.library.ResourceObject;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Stack;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ResourceLabelListCellRenderer extends DefaultListCellRenderer {
	/**
	 * Read from the look and feel once, when the class loads; both inner components take only its
	 * name or family from it, while the size comes from fontSize.
	 */
	private static Font PREFFERED_FONT  = UIManager.getFont("Label.font");
	/**
	 * How isHotSpotVisible treats each value: on shows the hotspot for every label, off for none,
	 * offInTouchscreen for containers and otherwise only when UIPreference does not report a
	 * touchscreen.
	 */
	public static enum HotspotOption {on, off, offInTouchscreen};
	/**
	 * Read only when the constructor builds emptyBdr, so changing it afterwards does not change
	 * the border given to labels.
	 */
	int inset = 5;
	boolean showText = true;
	
	HotspotOption hotspotOption = HotspotOption.offInTouchscreen;
	boolean paintUnselectedFrame = true;
	Border emptyBdr;
	/**
	 * This thumbnail component and listRenderer below are each one instance reused for every cell,
	 * so they hold the state of whichever cell was configured last.
	 */
	ThumbnailComponent renderer;
	ListViewThumbnailComponent listRenderer;
	protected Color selectedColor = SystemColor.textHighlight;
	protected Color lightSelectedColor = new Color(211, 243, 255);
	/**
	 * Size forced onto the thumbnail component in the icon modes and used as the icon box in list
	 * mode; the nested subclasses recompute it.
	 */
	Dimension renderingSize = new Dimension(32, 32);
	
	/**
	 * Pairs a cached label with the renderer whose list should repaint that label's cell once it
	 * is uncached.
	 */
	static class UncacheJob {
		public ResourceLabel l;
		public ResourceLabelListCellRenderer renderer;
		public UncacheJob(ResourceLabel l, ResourceLabelListCellRenderer renderer) {
			this.l = l;
			this.renderer = renderer;
		}
		
	}
	
	/**
	 * Shared by every renderer instance: paint code pushes onto it and the uncacher thread pops
	 * from it; Stack extends Vector, whose methods are synchronized, and the most recently pushed
	 * job is handled first.
	 */
	static Stack<UncacheJob> uncacheStack = new Stack<UncacheJob>();
	// Background worker that uncaches labels queued during painting and repaints their cells
	static Thread uncacherThread = new Thread(new Runnable() {
		public void run() {
			while (true) {
				try {
					// Drains the stack completely, then sleeps 100 ms; any exception, including an
					// interrupt during the sleep, is caught and the outer loop carries on, so the
					// thread keeps polling for as long as it runs.
					while (uncacheStack.size() > 0) {
						UncacheJob job = uncacheStack.pop();
						job.l.uncache();
						job.renderer.repaintResourceLabel(job.l);
					}
					Thread.sleep(100);
				} catch (Exception e) {
					Thread.yield();
				}
			}
		}
	}, "ResourceLabelListCellRenderer Uncache Thread");

	static {
		// Runs in the static initializer, so the first use of this class starts the one uncacher
		// thread for all instances.
		uncacherThread.start();
	}

	
	/**
	 * Set only through setList; while it is null, getSelectedResourceLabel returns null and
	 * repaintResourceLabel does nothing.
	 */
	JList list;
	public ResourceLabelListCellRenderer() {
		this(LibraryViewPreference.Mode.uiDefault);
	}
	
	public ResourceLabelListCellRenderer(Mode mode) {
		this(mode, null);
	}
	
	/**
	 * A null mode leaves customMode null so getMode follows the global preference; the weakly
	 * referenced listener is given this renderer and the method name fireModeChangeListeners to
	 * react to library view preference changes.
	 */
	public ResourceLabelListCellRenderer(Mode mode, JList jlist) {
		if (mode != null) {
			setMode(mode);
		}
		if (OSTricks.usingWindows) {
			selectedColor = new Color(152, 184, 254);
		}
		
		emptyBdr = BorderFactory.createEmptyBorder(inset, inset, inset, inset);
		renderer = new ThumbnailComponent();
		listRenderer = new ListViewThumbnailComponent();
		LibraryViewPreference.addChangeListener(new BasicWeaklyReferencedChangeListener<>(this, "fireModeChangeListeners"));
		setList(jlist);
	}
	
	/**
	 * Called from the uncacher thread; the lookup runs later through MiscAWT.invokeLater. It
	 * repaints the first model index whose element matches the label by matchesForCallback, and
	 * only if that index lies in the visible range, e.g. index 7 with rows 3 to 12 visible
	 * repaints row 7, index 15 repaints nothing. With the default identity match, a model holding
	 * ResourceObject wrappers never matches the label itself.
	 */
	public void repaintResourceLabel(final ResourceLabel l) {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				// Uses the list field; nothing is repainted when setList has not been given a list.
				if (list == null) {
					return;
				}
				ListModel model = list.getModel();
				int size = model.getSize();
				int index = -1;
				for (int i=0; i<size; i++) {
					if (matchesForCallback(model.getElementAt(i), l)) {
						index = i;
						break;
					}
				}
				
				int idx0 = list.getFirstVisibleIndex();
				int idx1 = list.getLastVisibleIndex();
				if (index > -1 && index >= idx0 && index <= idx1) {
					list.repaint(list.getCellBounds(index, index));
				}
			}
		};
		
		MiscAWT.invokeLater(r);
	}

	/**
	 * Vector that rejects duplicates in addModeChangeListener, so a listener registered twice is
	 * still notified once.
	 */
	private Vector<ChangeListener> modeChangeListeners = new Vector<ChangeListener>();
	public void addModeChangeListener(ChangeListener l) {
		if (modeChangeListeners.contains(l)) {
			return;
		} else {
			modeChangeListeners.add(l);
		}
	}
	
	public void  removeModeChangeListener(ChangeListener l) {
		modeChangeListeners.remove(l);
	}
	
	/**
	 * Each listener gets its own ChangeEvent; an exception from one is printed and the remaining
	 * listeners are still notified.
	 */
	protected void fireModeChangeListeners() {
		for (int a = 0; a<modeChangeListeners.size(); a++) {
			ChangeListener l = modeChangeListeners.get(a);
			try {
				l.stateChanged(new ChangeEvent(this));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A null list is ignored and the previous list kept. Each call adds a new set of listeners, so
	 * calling it twice with the same list forwards every event twice.
	 */
	public void setList(JList jlist) {
		if (jlist == null) {
			return;
		}
		list = jlist;
		// Each handler acts only when exactly one ResourceLabel is selected, and always targets
		// the selected cell, wherever the pointer is. The point is shifted into that cell's
		// coordinates for the label, then shifted back so later listeners see the list
		// coordinates: with the cell at (0, 80), a click at (30, 95) reaches the label as (30,
		// 15).
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				ResourceLabel l = getSelectedResourceLabel();
				if (l == null) {
					return;
				}
				
				l.setHotspotActive(isHotSpotVisible(l));
				int s = list.getSelectedIndex();
				Rectangle r = list.getCellBounds(s, s);
				me.translatePoint(-r.x, -r.y);
				l.mouseClicked(me);
				me.translatePoint(r.x, r.y);
				list.repaint(r);
			}

			@Override
			public void mousePressed(MouseEvent me) {
				ResourceLabel l = getSelectedResourceLabel();
				if (l == null) {
					return;
				}
				
				l.setHotspotActive(isHotSpotVisible(l));
				int s = list.getSelectedIndex();
				Rectangle r = list.getCellBounds(s, s);
				me.translatePoint(-r.x, -r.y);
				l.mousePressed(me);
				me.translatePoint(r.x, r.y);
				list.repaint(r);
			}

			@Override
			public void mouseReleased(MouseEvent me) {
				ResourceLabel l = getSelectedResourceLabel();
				if (l == null) {
					return;
				}
				
				l.setHotspotActive(isHotSpotVisible(l));
				int s = list.getSelectedIndex();
				Rectangle r = list.getCellBounds(s, s);
				me.translatePoint(-r.x, -r.y);
				l.mouseReleased(me);
				me.translatePoint(r.x, r.y);
				list.repaint(r);
			}

			@Override
			public void mouseEntered(MouseEvent me) {
				ResourceLabel l = getSelectedResourceLabel();
				if (l == null) {
					return;
				}
				
				l.setHotspotActive(isHotSpotVisible(l));
				int s = list.getSelectedIndex();
				Rectangle r = list.getCellBounds(s, s);
				me.translatePoint(-r.x, -r.y);
				l.mouseEntered(me);
				me.translatePoint(r.x, r.y);
				list.repaint(r);
			}

			@Override
			public void mouseExited(MouseEvent me) {
				ResourceLabel l = getSelectedResourceLabel();
				if (l == null) {
					return;
				}
				
				l.setHotspotActive(isHotSpotVisible(l));
				int s = list.getSelectedIndex();
				Rectangle r = list.getCellBounds(s, s);
				me.translatePoint(-r.x, -r.y);
				l.mouseExited(me);
				me.translatePoint(r.x, r.y);
				list.repaint(r);
			}
		});
		
		// Forwards drags and moves the same way as the mouse listener, but without updating the
		// label's hotspot state.
		list.addMouseMotionListener(new MouseMotionAdapter() {

			@Override
			public void mouseDragged(MouseEvent e) {
				super.mouseDragged(e);
				ResourceLabel l = getSelectedResourceLabel();
				if (l == null) {
					return;
				}
				int s = list.getSelectedIndex();
				Rectangle r = list.getCellBounds(s, s);
				e.translatePoint(-r.x, -r.y);
				l.mouseDragged(e);
				e.translatePoint(r.x, r.y);
				list.repaint(r);
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				super.mouseMoved(e);
				ResourceLabel l = getSelectedResourceLabel();
				if (l == null) {
					return;
				}
				int s = list.getSelectedIndex();
				Rectangle r = list.getCellBounds(s, s);
				e.translatePoint(-r.x, -r.y);
				l.mouseMoved(e);
				e.translatePoint(r.x, r.y);
				list.repaint(r);
			}
			
		});
		
		list.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				getSelectedResourceLabel();
			}			
		});
	}
	
	/**
	 * Returns a label only for a single selected value that is itself a ResourceLabel; a selected
	 * ResourceObject, an empty selection or several selected values give null.
	 */
	public ResourceLabel getSelectedResourceLabel() {
		if (list == null) {
			return null;
		}
		
		Object[] ob = list.getSelectedValues();
		if (ob.length == 1 && ob[0] instanceof ResourceLabel) {
			return (ResourceLabel) ob[0];
		} else {
			return null;
		}
	}
	
	/**
	 * Gates the hotspot, play button and web-resource marks in both components, and on Linux also
	 * the white fill behind a thumbnail.
	 */
	boolean paintDecorations = true;
	public void setPaintDecorations(boolean paintDecorations) {
		this.paintDecorations = paintDecorations;
	}
	
	public void setPaintUnselectedFrame(boolean paintUnselectedFrame) {
		this.paintUnselectedFrame = paintUnselectedFrame;
	}
	
	/**
	 * Used only by the list-mode row, for the white fill of an unselected row on platforms other
	 * than Linux.
	 */
	boolean paintBackground = true;
	public void setPaintbackground(boolean paintBackground) {
		this.paintBackground = paintBackground;
	}
	
	/**
	 * Containers show the hotspot under offInTouchscreen even on a touchscreen; any value other
	 * than on and offInTouchscreen gives false.
	 */
	private boolean isHotSpotVisible(ResourceLabel label) {
		if (hotspotOption.equals(HotspotOption.on)) {
			return true;
		} else if (hotspotOption.equals(HotspotOption.offInTouchscreen)) {
			if (label.isContainer()) {
				return true;
			}
			return !UIPreference.isTouchScreen();
		}
		return false;
	}
	public Dimension getRenderingSize() {
		return renderingSize;
	}
	
	/**
	 * Used for the caption box when an icon-mode caption is first created, and on every paint of a
	 * list-mode row.
	 */
	int fontSize = 11;
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}
	
	public int getFontSize() {
		return fontSize;
	}
	
	boolean antialiasFont = true;	
	public boolean isAntialiasFont() {
		return antialiasFont;
	}

	public void setAntialiasFont(boolean antialiasFont) {
		this.antialiasFont = antialiasFont;
	}

	public void setRenderingSize(Dimension renderingSize) {
		this.renderingSize = renderingSize;
	}
	
	/**
	 * Null means the mode follows LibraryViewPreference.getMode(); set through setMode, which also
	 * notifies the mode listeners.
	 */
	Mode customMode = null;
	public void setMode(Mode mode) {
		customMode = mode;
		fireModeChangeListeners();
	}
	
	/**
	 * With interpretDefault true the chosen mode goes through LibraryViewPreference.getMode(Mode)
	 * once more; all rendering code here calls it with true before comparing against list, icon or
	 * iconNoLabel.
	 */
	public Mode getMode(boolean interpretDefault) {
		Mode returnValue = null;
		if (customMode != null) {
			returnValue = LibraryViewPreference.getMode(customMode);
		} else {
			returnValue = LibraryViewPreference.getMode();
		}
		
		if (interpretDefault) {
			return LibraryViewPreference.getMode(returnValue);
		} else {
			return returnValue;
		}
	}
	
	public void setShowAddHotspot(HotspotOption option) {
		hotspotOption = option;
	}
	
	/**
	 * Applied at the start of each paint when non-null; setting null leaves the hints of the
	 * incoming Graphics as they are.
	 */
	RenderingHints renderingHints = ImageUtilities.qualityHints;
	public void setRenderingHints(RenderingHints renderingHints) {
		this.renderingHints = renderingHints;
	}
	
	/**
	 * Pushed onto every label as it is rendered, and at once onto the selected label when the
	 * value changes; setting the current value again does nothing.
	 */
	float volume = 1;
	public void setPlaybackVolume(float volume) {
		if (this.volume != volume) {
			this.volume = volume;
			ResourceLabel sel = getSelectedResourceLabel();
			if (sel != null) {
				sel.setPlaybackVolume(volume);
			}
		}
	}
	
	public float getPlaybackVolume() {
		return volume;
	}
	
	/**
	 * When true, thumbnails multiply the preview size by 1000 before fitting, so the scaling
	 * branch always runs and small previews grow to fill the box while keeping their aspect ratio.
	 */
	boolean growImageToFit = false;
	/**
	 * Default match is identity; the repaint lookups and JListCallback all go through it, so
	 * overriding it changes how model elements are tied to labels.
	 */
	protected boolean matchesForCallback(Object fromListModel, Object fromLabelCallback) {
		return (fromListModel == fromLabelCallback);
	}
	
	/**
	 * Given to labels whose preview is not yet updated: update repaints the cell of the first
	 * model element matching the object, and isRenderable reports whether the list is showing and
	 * holds a match.
	 */
	class JListCallback implements RendererCallback {
		public JListCallback(JList list) {
			this.jlist = list;
		}
		
		public void update(final Object object) {
			if (jlist == null || object == null) {
				return;
			}
			Runnable r = new Runnable() {
				public void run() {
					ListModel model = jlist.getModel();
					int size = model.getSize();
					int index = -1;
					for (int i=0; i<size; i++) {
						if (matchesForCallback(model.getElementAt(i), object)) {
							index = i;
							break;
						}
					}
					
					if (index > -1) {
						jlist.repaint(jlist.getCellBounds(index, index));
					}
				}
			};

			MiscAWT.runInEventDispatchThread(true, false, r);
			
		}

		JList jlist;
		/**
		 * Scans the whole model linearly; a list that is hidden or not showing reports false
		 * without scanning.
		 */
		public boolean isRenderable(Object object) {
			if (jlist.isShowing() && jlist.isVisible()) {
				ListModel model = jlist.getModel();
				int size = model.getSize();
				int index = -1;
				for (int i=0; i<size; i++) {
					if (matchesForCallback(model.getElementAt(i), object)) {
						index = i;
						break;
					}
				}
				
				return (index > -1);
			} else {
				return false;
			}
		}
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean hasFocus) {
		// A null value or list still yields the shared component for the current mode, emptied so
		// that its paint returns at once.
		if (value == null || list == null) {
			if (getMode(true).equals(LibraryViewPreference.Mode.list)) {
				listRenderer.setObject(null);
				return listRenderer;
			} else {
				renderer.setObject(null);
				return renderer;
			}
		}
		
		// Forces false for a disabled list, though the selected-indices loop below can set it back
		// to true.
		if (!list.isEnabled()) {
			isSelected = false;
		}
		boolean enabled = list.isEnabled();
		
		// Separators in the model are drawn as themselves, always disabled.
		if (value instanceof JSeparator) {
			((JSeparator) value).setEnabled(false);
			return (JSeparator) value;
		}
		
		if (value instanceof ResourceObject) {
			value = ((ResourceObject)value).getResourceLabel();
		} 
		
		// Any value that is neither a ResourceObject nor a ResourceLabel, after unwrapping, throws
		// here.
		if (!(value instanceof ResourceLabel)) {
			throw new IllegalArgumentException("Only ResourceObject or ResourceLabel can be used in " +
					"the ResourceLabelListCellRenderer. Cannon construct with: " + value.getClass());
		}
		
		ResourceLabel label = (ResourceLabel) value;
		label.setPlaybackVolume(volume);
		// The label from the model is itself changed on every render: volume, border and, below,
		// its selected flag.
		label.setBorder(emptyBdr);
		
		
		// Any selected index equal to this cell's index forces isSelected true, even when the
		// caller passed false.
		int sel[] = list.getSelectedIndices();
		for (int i=0; i<sel.length; i++) {
			if (sel[i] == index) {
				isSelected = true; 
				break;
			}
		}
		
		label.setSelected(isSelected);
		
		// A label that is already updated gets no callback; otherwise a new JListCallback is made
		// on every render so the row can be repainted when the preview arrives.
		if (getMode(true).equals(LibraryViewPreference.Mode.list)) {
			listRenderer.setObject(label);
			listRenderer.setSelected(isSelected);
			listRenderer.setFocused(hasFocus);
			listRenderer.setEnabled(enabled);
			if (label.isUpdated()) {
				listRenderer.setCallback(null);
			} else {
				listRenderer.setCallback(new JListCallback(list));
			}
			listRenderer.setBackground(Color.white);
			listRenderer.setOpaque(true);
			return listRenderer;
		} else  if (getMode(true).equals(LibraryViewPreference.Mode.icon) || getMode(true).equals(LibraryViewPreference.Mode.iconNoLabel)) {
			renderer.setPreferredSize(renderingSize);
			renderer.setMaximumSize(renderingSize);
			renderer.setMinimumSize(renderingSize);
			renderer.setSize(renderingSize);
			renderer.setObject(label);
			renderer.setSelected(isSelected);
			renderer.setFocused(hasFocus);
			renderer.setEnabled(enabled && label.isEnabled());
			if (label.isUpdated()) {
				renderer.setCallback(null);
			} else {
				renderer.setCallback(new JListCallback(list));
			}
			renderer.setBackground(Color.white);
			renderer.setOpaque(true);
			return renderer;
		} else {
			// Any other mode uses the label component itself as the cell.
			return label;
		}
	}
	
	/**
	 * Adds per-text cache fields: renderedWidth is the width the caption was last fitted for (-1
	 * before the first fit), and textWidth and textHeight hold that fit's measurements so a
	 * repaint at the same width skips measuring and truncating.
	 */
	class RendereringSimpleTextBox extends SimpleTextBox {
		public RendereringSimpleTextBox(String fontName, int fontSize, String text,
				Color color, boolean default2D) {
			super(fontName, fontSize, text, color, default2D);
		}

		int renderedWidth = -1;
		float textWidth;
		float textHeight;
	}
	
	class ThumbnailComponent extends JComponent {
		/**
		 * Left and top pads of 5 and right and bottom pads of 10, so the preview box is 15 pixels
		 * narrower than the component.
		 */
		Insets pad = new Insets(5, 5, 10, 10);
		int lastTextOffset = -1;
		ResourceLabel n;
		public ThumbnailComponent() {
			if (OSTricks.usingLinux) {
				setOpaque(false);
			} else {
				setBackground(UIManager.getColor("Panel.background"));
				setOpaque(true);
			}
		}
		boolean selected = false;
		boolean focused = false;
		boolean enabled = true;
		RendererCallback callback;
		public void setObject(ResourceLabel n) {
			this.n = n;
		}
		
		public void setSelected(boolean b) {
			this.selected = b;
		}
		
		public void setFocused(boolean b) {
			focused = b;
		}
		
		public void setEnabled(boolean b) {
			this.enabled = b;
		}
		
		public void setCallback(RendererCallback callback) {
			this.callback = callback;
		}
		Dimension d = new Dimension();
		Color selectedColor = MiscAWT.getColor(SystemColor.textHighlight, Color.white);
		SimpleTextBox oldTB = new SimpleTextBox(PREFFERED_FONT.getFontName(), 11, "Text", Color.black, true);
		Rectangle drawBounds = new Rectangle(0, 0, 0, 0);
		BufferedImage imageBuffer;
		
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (n == null || g == null) {
				return;
			}
			// Width available to the preview box and to caption fitting.
			d.width =  getWidth()-pad.left-pad.right;
			
			Graphics2D g2 = (Graphics2D) g;
			if (renderingHints != null) {
				g2.setRenderingHints(renderingHints);
			}
			
			float textWidth = 0;
			float textHeight = 0;
			String s = n.getText();
			
			if ("Backgrounds".equals(s)) {
				System.err.println("");
			}
			RendereringSimpleTextBox stb = null;
			if (s != null && s.length() > 0) {
				// Caption boxes are shared through Closet, keyed by the full label text, so cells
				// with the same text share one box and its fitted result; it is stored back on
				// every paint.
				stb = (RendereringSimpleTextBox) Closet.get(s);
				if (stb == null) {
					stb = new RendereringSimpleTextBox(PREFFERED_FONT.getFontName(), getFontSize(), "", Color.black, true);
				}
				Closet.put(s, stb);
				
				// Refits only when the available width differs from the last fit for this text;
				// otherwise the stored measurements are reused.
				if (stb.renderedWidth != d.width) {
					stb.renderedWidth = d.width;
					stb.setText(s);
					textWidth = stb.getWidth(g2);
					// shorten the text with an ellipsis until it fits the cell width
					while (textWidth >= d.width && !s.equals("...")) {
						// Drops the last word first, then four characters at a time, then gives
						// up: "Blue sky over" becomes "Blue sky...", "Blue...", "Blu...", "Bl..."
						// and finally "...", stopping as soon as the text fits.
						if (s.indexOf(' ') != -1) {
							s = s.substring(0, s.lastIndexOf(' ')) + "...";
						} else if (s.length() > 5) {
							s = s.substring(0, s.length()-4) + "...";
						} else {
							s = "...";
						}
						stb.setText(s);
						textWidth  = stb.getWidth(g2);
					}		
					// Height is measured against the full component width, not the fitted width.
					textHeight = stb.getHeight(g2, getWidth());
					stb.textWidth = textWidth;
					stb.textHeight = textHeight;
				} else {
					textWidth = stb.textWidth;
					textHeight = stb.textHeight;
				}
			}
			
			
			g2.translate(pad.left, pad.top);
			int objWidth = getWidth();
			// Space left for the preview after removing the caption height.
			int objHeight = (int)(getHeight()-textHeight);
			float widthProportion = (float)d.width / (float) objWidth;
			d.height = (int) (widthProportion * (float)objHeight + 1);
			
			// Example: a 100x120 component with a 14-pixel caption gives objHeight 106, so the
			// preview box is 85 wide and 91 high.
			d.height = objHeight-pad.top-pad.bottom;
			// On Linux the preview is shifted by half the left and top pads, 2.5 pixels each.
			float dx = OSTricks.usingLinux ? (float)pad.left / 2.0f : 0;
			float dy = OSTricks.usingLinux ? (float)pad.top / 2.0f : 0;
			g2.translate(dx, dy);
			
			// When the box has no area nothing is drawn, and the else branch undoes only the pad
			// translation.
			if (d.width > 0 && d.height > 0) {
				RenderingHints oldHints = g2.getRenderingHints();
				// Frames are drawn with quality hints; the previous hints come back right after.
				g2.setRenderingHints(ImageUtilities.qualityHints);
				
				// Only non-containers get a frame: a faint two-stroke frame when unselected and
				// paintUnselectedFrame is set, and a focus ring when selected except on Linux,
				// grey for disabled labels.
				if (!n.isContainer()) {
					if (!selected) {
						if (paintUnselectedFrame) {
							g2.setColor(new Color(0, 0, 0, 20));
							g2.setStroke(new BasicStroke(2));
							g2.draw(new RoundRectangle2D.Float(-2, -1, d.width+3, d.height+2, 3, 3));
							g2.setColor(new Color(0, 0, 0, 30));
							g2.setStroke(new BasicStroke(1));
							g2.draw(new RoundRectangle2D.Float(-1, 0, d.width+1, d.height+0, 3, 3));
						}
					} else {
						if (!OSTricks.usingLinux) {
							Shape shape = new RoundRectangle2D.Float(-1, 0, d.width+1, d.height+0, 3, 3);
							boolean heavy = d.width > 200 || d.height > 200;
							heavy = false;
							if (n.isEnabled()) {
								MiscAWT.paintFocus(g2, shape, heavy);
							} else {
								Color color = new Color(0.125f, 0.125f, 0.125f, 0.125f);
								MiscAWT.paintFocus(g2, shape, color, heavy);
							}
						}
					}
				}
				
				g2.setRenderingHints(oldHints);

				// The white fill behind the preview is skipped only on Linux with decorations
				// turned off.
				if (!OSTricks.usingLinux || paintDecorations) {
					g2.setColor(Color.white);
					g2.fillRect(0, 0, d.width, d.height);
				}
				
				Composite c = g2.getComposite();
				// Preview and decorations are drawn at half opacity when either the cell or the
				// label is disabled.
				if (!enabled || !n.isEnabled()) {
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
				}
		
				// A cached label is not drawn in this pass; the queued job uncaches it and
				// repaints its cell, and each paint of a still-cached label queues another job.
				if (n.isCached()) {
					uncacheStack.push(new UncacheJob(n, ResourceLabelListCellRenderer.this));
				} else {
					// A null preview leaves the box white and empty.
					BufferedImage iconImage = n.getPreview(callback);
					if (iconImage != null) {
						int w = iconImage.getWidth();
						int h = iconImage.getHeight();

						// Containers with a custom icon are drawn as a stack filling the whole box
						// instead of a single scaled image.
						boolean drawIconImageStack = n.hasCustomIcon() && n.isContainer();
						if (drawIconImageStack) {
							Rectangle bounds = new Rectangle(0, 0, d.width, d.height);
							ResourceLabel.drawStackedImage(g2, iconImage, bounds, selected, false);
						} else {
							// With grow on, a 20x10 preview in an 85x91 box fits 81x87: ratios
							// 0.00405 and 0.0087 give 81x40, drawn at x 2, y 25.
							if (isGrowImageToFit()) {
								w *= 1000;
								h *= 1000;
							}
							// Keeps a 4-pixel margin; previews already inside the box are drawn at
							// their own size, centered.
							int iconWidth = d.width - 4;
							int iconHeight = d.height - 4;
							BufferedImage scaledCopy = null;
							if (iconWidth > 0 && iconHeight > 0 && (w > iconWidth || h > iconHeight) ) {
								double wratio = iconWidth*1.0/(w*1.0);
								double hratio = iconHeight*1.0/(h*1.0);
								double ratio = Math.min(wratio, hratio);
								w = (int) (w * ratio);
								h = (int) (h * ratio);
								
								// Large reductions go through Scaling into a pooled image; smaller
								// ones leave scaling to drawImage. A 400x300 preview in an 81x87
								// box uses ratio 0.2025, becoming 81x60 drawn at (2, 15) in the
								// 85x91 box, and the pooled copy is checked back in after drawing.
								if (ratio < 0.5) {
									scaledCopy = ImageUtilities.checkoutImage(w, h);
									Scaling.scale(iconImage, scaledCopy);
									iconImage = scaledCopy;
								}
							}
	
							int x = (int)((d.width-w)*0.5f);
							int y = (int)((d.height-h)*0.5f);	
							g2.drawImage(iconImage, x, y, w, h, null);
							if (scaledCopy != null) {
								ImageUtilities.checkinImage(scaledCopy);
							}
						}
					}
				}

				g2.translate(dx, dy);
				g2.setComposite(c);
								
				// Shifts back left by the pad so the caption can be laid out from pad.left minus 5
				// with width d.width plus 10.
				g2.translate(-pad.left, 0);
				lastTextOffset = objHeight + 3 + pad.top;
				
				// In iconNoLabel mode only containers keep their caption.
				if (s != null && s.length() > 0 && stb != null &&  (n.isContainer() || !getMode(true).equals(Mode.iconNoLabel))) {
					// Placed 2 pixels below the preview box, centered horizontally and aligned to
					// its top edge.
					stb.setBounds(pad.left-5, d.height + 2, d.width + 10, textHeight);
					stb.setHorizontalAlignment(0.5f);
					stb.setVerticalAlignment(0.0f);
					Composite c2 = g2.getComposite();
					if (!n.isEnabled()) {
						g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
					}
					if (isAntialiasFont()) {
						g2.setRenderingHints(ImageUtilities.qualityHints);
					} else {
						g2.setRenderingHints(ImageUtilities.previewHints);
					}
					stb.draw(g2, false, false);
					g2.setRenderingHints(oldHints);

					g2.setComposite(c2);
					
					// Only a non-opaque thumbnail (Linux, per the constructor) gets the rounded
					// highlight; DstOver paints it underneath the caption already drawn, with 3
					// pixels of padding.
					if (!isOpaque()) {
						Rectangle2D textBounds = stb.getBounds();
						Shape textBackground = new RoundRectangle2D.Float((float)textBounds.getX() - 3, (float)textBounds.getY() - 3, (float)textBounds.getWidth() + 6, (float)textBounds.getHeight() + 6, 8, 8);
						g2.setComposite(AlphaComposite.DstOver);
						g2.setColor(new Color(0, 0, 0, 50));
						g2.draw(textBackground);
						g2.setColor(SystemColor.textHighlight);
						g2.fill(textBackground);
						g2.setComposite(AlphaComposite.SrcOver);
					}
				}
				
				// Removes the top pad; the decoration bounds below add the pads back explicitly.
				g2.translate(0, -pad.top);
				
				// Decorations need paintDecorations and both the cell and the label to be enabled.
				if (paintDecorations && enabled && n.isEnabled()) {
					drawBounds.setRect(pad.left, pad.top, pad.left+d.width, pad.top+d.height-1);
					if (isHotSpotVisible(n) && !n.isContainer()) {
						ResourceLabel.paintHotspot(g2, n, selected, drawBounds);
					}
					drawBounds.setRect(1+0, pad.top, pad.left+d.width, pad.top+d.height-1);
					// Local resources go through the overridable paintPlaybutton hook; other
					// resources get the web-resource mark, flagged draggable only for a draggable
					// LibraryResourceLabel.
					if (n.isLocalResource()) {
						paintPlaybutton(g2, n, selected, drawBounds, false);
					}
					if (!n.isLocalResource()) {
						boolean draggable = n instanceof LibraryResourceLabel && ((LibraryResourceLabel)n).isDraggable();
						ResourceLabel.paintWebResource(g2, n, selected, draggable, drawBounds, false);
					}
				}
				// The special-decoration hook runs for every thumbnail with a non-empty box,
				// whatever paintDecorations or the enabled state.
				drawBounds.setRect(1+0, pad.top, pad.left+d.width, pad.top+d.height-1);
				drawSpecialDecoration(g, n, selected, drawBounds, false);
			} else {
				g2.translate(-pad.left, -pad.top);
			}
		}
	}

	/**
	 * Hook that draws the play button only for a selected local resource; subclasses can override
	 * it. Only the thumbnail view calls it: the list row calls ResourceLabel.paintPlaybutton
	 * directly.
	 */
	protected void paintPlaybutton(Graphics g2, ResourceLabel label,
			boolean isSelected, Rectangle bounds, boolean listView) {
		if (isSelected && label.isLocalResource()) {
			ResourceLabel.paintPlaybutton(g2, label, isSelected, bounds, listView);
		}		
	}
	
	class ListViewThumbnailComponent extends JComponent {
		Insets pad = new Insets(2, 2, 2, 2);
		/**
		 * Replaced by getRenderingSize on every paint; setObject reads whatever value the last
		 * paint left.
		 */
		Dimension iconSize = new Dimension(32, 32);
		int lastTextOffset = -1;
		RendererCallback callback;
		ResourceLabel n;
		public ListViewThumbnailComponent() {
			setBackground(UIManager.getColor("Panel.background"));
			setOpaque(true);
		}
		public void setCallback(RendererCallback callback) {
			this.callback = callback;
		}
		
		boolean selected = false;
		boolean focused = false;
		boolean enabled = true;
		/**
		 * With a list, the preferred width is the visible viewport width (or the list bounds
		 * outside a scroll pane) minus the list insets, and the height is the icon height plus 4;
		 * without a list the label's preferred width is used. Background and opacity are copied
		 * from the label.
		 */
		public void setObject(ResourceLabel n) {
			this.n = n;
			
			if (n == null) {
				return;
			}
			
			if (list != null) {
				Rectangle vbounds = list.getBounds();
				if (list.getParent() instanceof JScrollPane) {
					vbounds = ((JScrollPane) list.getParent()).getViewport().getVisibleRect();
				}
				
				Insets insets = list.getInsets();
				if (insets != null) {
					vbounds.height = vbounds.height - insets.top - insets.bottom;
					vbounds.width = vbounds.width - insets.left - insets.right;
				}
				
				Dimension p = new Dimension();
				p.setSize(vbounds.getWidth(), iconSize.height+pad.top+pad.bottom);
				setPreferredSize(p);
			} else {
				setPreferredSize(new Dimension(n.getPreferredSize().width, iconSize.height+pad.top+pad.bottom));
			}
			
			setBackground(n.getBackground());
			setOpaque(n.isOpaque());
		}
		
		public void setSelected(boolean b) {
			this.selected = b;
		}
		
		public void setFocused(boolean b) {
			focused = b;
		}
		
		public void setEnabled(boolean b) {
			this.enabled = b;
		}
		Dimension d = new Dimension();
		Color selectedColor = !OSTricks.usingLinux ? MiscAWT.getColor(SystemColor.textHighlight, Color.white) : UIManager.getColor("List.selectionBackground");
		/**
		 * One styled text box reused for every row; setText on each paint resets its contents.
		 */
		StyledTextBox stb = new StyledTextBox();
		Rectangle drawBounds = new Rectangle(0, 0, 0, 0);
		
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (n == null || g == null) {
				return;
			}
			iconSize = getRenderingSize();
			Graphics2D g2 = (Graphics2D) g;
			if (renderingHints != null) {
				g2.setRenderingHints(renderingHints);
			}
			// On platforms other than Linux the row is filled with the selection color when
			// selected, else white when paintBackground is set.
			if (!OSTricks.usingLinux) {
				if (selected) {
					g2.setColor(selectedColor);
					g2.fillRect(0, 0, getWidth(), getHeight());
				} else if (paintBackground) {
					g2.setColor(Color.white);
					g2.fillRect(0, 0, getWidth(), getHeight());
				}
			}
			
			// The add button's width is kept free at the right edge when fitting the caption.
			int hotspotWidth = ResourceLabel.addButton.getWidth();
			// Recomputed on each paint to center the icon vertically: a 40-pixel row with a
			// 32-pixel icon gives 4.
			pad.top = (int)((getHeight() - iconSize.height)*0.5);
			g2.translate(pad.left, pad.top);
			
			// Used only for the area check and the text offset: a 300-wide row gives d.width 296
			// and, with a 32x32 icon, d.height 297.
			d.width = getWidth()-pad.left-pad.right;
			float widthProportion = (float)d.width / (float) iconSize.width;
			d.height = (int) (widthProportion * (float)iconSize.height + 1);
	
			if (d.width > 0 && d.height > 0) {
				Composite c = g2.getComposite();
				if (!enabled || !n.isEnabled()) {
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
				}
				
				if (n.isCached()) {
					uncacheStack.push(new UncacheJob(n, ResourceLabelListCellRenderer.this));
				} else {
					BufferedImage i = n.getPreview(callback);

					int w = i.getWidth();
					int h = i.getHeight();
						
					int iconWidth = iconSize.width;
					int iconHeight = iconSize.height;
					BufferedImage scaledCopy = null;
					// No margin here; previews already inside the icon box are drawn at their own
					// size, centered in it.
					if (w > iconWidth || h > iconHeight) {
						double wratio = iconWidth*1.0/(w*1.0);
						double hratio = iconHeight*1.0/(h*1.0);
						double ratio = Math.min(wratio, hratio);
						w = (int) (w * ratio);
						h = (int) (h * ratio);
						
						if (ratio < 0.5) {
							scaledCopy = ImageUtilities.checkoutImage(w, h);
							Scaling.scale(i, scaledCopy);
							i = scaledCopy;
						}
					}

					int x = (int)((iconSize.width-w)*0.5);
					int y = (int)((iconSize.height-h)*0.5);
					g2.drawImage(i, x, y, w, h, null);
					if (scaledCopy != null) {
						ImageUtilities.checkinImage(scaledCopy);
					}
				}

				g2.setComposite(c);
				g2.translate(-pad.left, 0);
				
				String s = n.getText();
				if (s == null || s.length() == 0) {
					// An empty or null caption is replaced by one space so the box still has text
					// to measure.
					s = " ";
				}
				
				stb.setText(s);
				stb.setAttributes(0, s.length(), null, n.getForeground(), PREFFERED_FONT.getFamily(), getFontSize(), Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null, null, null);
				float height = stb.getHeight(g2, getWidth());
				float width = stb.getWidth(g2);
				
				// The caption starts 3 pixels right of the icon box: with pad 2 and a 32-wide icon
				// that is 37, so in a 300-wide row the text must stay narrower than 263 minus the
				// add button's width.
				int stbLeft = (pad.left + iconSize.width + 3);
				// shorten the text with an ellipsis until it fits beside the icon and hotspot
				while (width >= getWidth()-stbLeft-hotspotWidth && !s.equals("...")) {
					if (s.indexOf(' ') != -1) {
						s = s.substring(0, s.lastIndexOf(' ')) + "...";
					} else if (s.length() > 5) {
						s = s.substring(0, s.length()-4) + "...";
					} else {
						s = "...";
					}
					stb.setText(s);
					width  = stb.getWidth(g2);
				}		

				lastTextOffset = d.height + 3 + pad.top;
				stb.setBounds(stbLeft, 0, getWidth()-pad.left-pad.right, height);
				stb.setHorizontalAlignment(0);
				stb.setVerticalAlignment(0.5f);
				// A selected label gets a smaller 10-point second line with its child count, e.g.
				// 3 gives "3 " plus the Library.DirectoryItems string and 1 the singular string; a
				// negative count adds no line.
				if (n.isSelected()) {
					int cs = n.getChildCount();
					if (cs >= 0) {
						String m = cs + " ";
						if (cs == 1) {
							m += Strings.Get("Library.DirectoryItem");
						} else {
							m += Strings.Get("Library.DirectoryItems");
						}
						stb.insert(s.length(), "\n" + m);
						stb.setAttributes(s.length()+1, s.length()+1+m.length(), null, n.getForeground(), PREFFERED_FONT.getFamily(), 10, Boolean.FALSE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null, null, null);
					}
				}
				// After measuring both lines the translation is reset and redone so the whole text
				// block is centered vertically: a 40-pixel row with 28 pixels of text starts at y
				// 6.
				float sh = stb.getHeight(g2);
				g2.translate(-pad.left, -pad.top);
				g2.translate(pad.left + pad.left, ((getHeight() - sh)*0.5f));
				
				Composite c2 = g2.getComposite();
				if (!n.isEnabled()) {
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
				}
				RenderingHints oldHints = g2.getRenderingHints();
				if (isAntialiasFont()) {
					g2.setRenderingHints(ImageUtilities.qualityHints);
				} else {
					g2.setRenderingHints(ImageUtilities.previewHints);
				}
				stb.draw(g2, false, false);
				g2.setRenderingHints(oldHints);
				g2.setComposite(c2);
				
				// Undoes the caption translation so decoration bounds start at the row's origin.
				g2.translate(-pad.left - pad.left, -((getHeight() - sh)*0.5f));

				if (paintDecorations && enabled && n.isEnabled()) {
					double hb = ResourceLabel.addButton.getHeight()*0.5;
					double hh = getHeight()*0.5;
					// Bounds span the full row width and reach half the row height plus half the
					// add button height.
					drawBounds.setRect(0, 0, getWidth(), hh+hb);
					if (isHotSpotVisible(n)) {
						ResourceLabel.paintHotspot(g2, n, selected, drawBounds);
					}
					if (n.isLocalResource()) {
						ResourceLabel.paintPlaybutton(g2, n, selected, drawBounds, true);
					}
					if (!n.isLocalResource()) {
						boolean draggable = n instanceof LibraryResourceLabel && ((LibraryResourceLabel)n).isDraggable();
						ResourceLabel.paintWebResource(g2, n, selected, draggable, drawBounds, true);
					}
				}

			} else {
				g2.translate(-pad.left, -pad.top);
			}
		}
	}
	/**
	 * Sizes icon mode once, in the constructor, to fixedWidth minus 2 wide by fixedWidth high, and
	 * list mode to 32x32; iconNoLabel keeps the current size. The list must not be null, since
	 * updateIconSize reads it.
	 */
	public static class FixedColumnWidth extends ResourceLabelListCellRenderer {
		private static final long serialVersionUID = 1L;
		int fixedWidth = 1;
		public FixedColumnWidth(Mode mode, int fixedWidth, JList list) {
			super(mode);
			this.fixedWidth = fixedWidth;
			setList(list);
			updateIconSize();
		}
		private void updateIconSize() {
			if (getMode(true).equals(LibraryViewPreference.Mode.icon)) {
				int pad = 2;
				Dimension p = new Dimension();
				p.setSize(fixedWidth-pad, fixedWidth);
				setRenderingSize(p);
			} else if (getMode(true).equals(LibraryViewPreference.Mode.list)) {
				setRenderingSize(new Dimension(32, 32));
			}
			// updateUI makes the list recompute its cell layout from the new rendering size; a
			// NullPointerException raised by it is swallowed.
			if (list.getUI() != null) {
				try {
					list.updateUI();
				} catch (NullPointerException e) {}
			}
		}
	}
	
	/**
	 * Recomputes the icon size when the list is resized, when its hierarchy changes and when the
	 * mode changes, so the column count holds as the viewport width changes.
	 */
	public static class FixedColumnCount extends ResourceLabelListCellRenderer {
		private static final long serialVersionUID = 1L;
		int fixedColumns = 1;

		public FixedColumnCount(Mode mode, int columns, JList list) {
			super(mode);
			fixedColumns = columns;
			setList(list);
			list.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					updateIconSize();
				}
			});
			list.addHierarchyListener(new HierarchyListener() {
				public void hierarchyChanged(HierarchyEvent e) {
					updateIconSize();
				}
			});
			addModeChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					updateIconSize();
				}
			});
			updateIconSize();
		}

		private void updateIconSize() {
			if (getMode(true).equals(LibraryViewPreference.Mode.icon) || getMode(true).equals(LibraryViewPreference.Mode.iconNoLabel)) {
				Rectangle vbounds = list.getBounds();
				if (list.getParent() instanceof JScrollPane) {
					vbounds = ((JScrollPane) list.getParent()).getViewport().getVisibleRect();
				}
				
				Insets insets = list.getInsets();
				if (insets != null) {
					vbounds.height = vbounds.height - insets.top - insets.bottom;
					vbounds.width = vbounds.width - insets.left - insets.right;
				}
				
				int pad = 2;
				Dimension p = new Dimension();
				// Dimension.setSize rounds up: a 400-wide viewport and 4 columns give 98x100, and
				// 3 columns give 132x134.
				p.setSize(vbounds.getWidth()/fixedColumns-pad, vbounds.getWidth()/fixedColumns);
				setRenderingSize(p);
			} else if (getMode(true).equals(LibraryViewPreference.Mode.list)) {
				setRenderingSize(new Dimension(32, 32));
			}
			if (list.getUI() != null) {
				try {
					list.updateUI();
				} catch (NullPointerException e) {}
			}
		}
	}

	/**
	 * Empty hook called after each thumbnail paint for subclasses to add their own marks.
	 */
	protected void drawSpecialDecoration(Graphics g, ResourceLabel label,
			boolean isSelected, Rectangle bounds, boolean listView) {	}

	
	/**
	 * Read by the thumbnail paint to decide whether previews smaller than the box are enlarged.
	 */
	public boolean isGrowImageToFit() {
		return growImageToFit;
	}

	public void setGrowImageToFit(boolean growImageToFit) {
		this.growImageToFit = growImageToFit;
	}
}
