package com.t4l.awt;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.Closet;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.TechnicalException;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.image.MinimalBMPImageToolkit;
import com.t4l.image.pixel.BufferedImageIterator;
import com.t4l.image.pixel.BytePixelIterator;
import com.t4l.image.pixel.IntPixelIterator;
import com.t4l.image.pixel.PixelIterator;
import com.t4l.image.pixel.ScalingIterator;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.reflect.Reflection;
import com.t4l.swing.FontAttributeSetChooser;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.window.WindowManager;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.MenuComponent;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.commons.collections.ListUtils;

public class MiscAWT {

	/**
	 * Returns the horizontal drag and drop multiplier from the roaming
	 * preferences.
	 */
	public static float getDNDHorizontalMultiplier() {
		// The default is negative on the Mac, which reverses the drag direction. The preference
		// overrides it on either platform.
		float defHorizMult = OSTricks.usingMac ? -0.5f : 0.5f;
		return PreferenceManager.roaming.getFloat(
			"dnd.dragHorizontalMultiplier",
			defHorizMult);
	}

	/**
	 * Returns the vertical drag and drop multiplier from the roaming
	 * preferences.
	 */
	public static float getDNDVerticalMultiplier() {
		float defVertMult = OSTricks.usingMac ? -0.5f : 0.5f;
		return PreferenceManager.roaming.getFloat(
			"dnd.dragVerticalMultiplier",
			defVertMult);
	}

	/**
	 * An abstraction meant to wrap something that needs to be run on the
	 * Swing/AWT event dispatch thread, and that wants to return a value from
	 * that thread's work.  Different from Runnable, this allows us to return a
	 * value back to the caller.
	 */
	public static abstract class Invocation<T> {
		public abstract T invoke();
	}

	/**
	 * Runnable adapter that keeps the Invocation's result so invokeAndWait can return it after the
	 * blocking call completes.
	 */
	private static class InvocationRunnable<T> implements Runnable {
		Invocation<T> i;
		T returnValue;

		private InvocationRunnable(Invocation<T> i) {
			this.i = i;
		}

		public void run() {
			this.returnValue = i.invoke();
		}

		public T getReturnValue() {
			return returnValue;
		}
	}

	/**
	 * Returns the size of the dialog box font.  Note that the font's family and
	 * style may be ambiguous.
	 */
	public static float getDialogFontSize() {
		float size = -1;
		if (PreferenceManager.roaming != null) {
			size = PreferenceManager.roaming.getFloat("dialog.font.size2d", size);
		}
		// Preference first, then the look and feel panel font, then 10. The large-font option adds
		// 4, so 12 becomes 16.
		if (size < 0)
			if (UIManager.getFont("Panel.font") != null) {
				size = UIManager.getFont("Panel.font").getSize2D();
			} else {
				size = 10;
			}
		if (PreferenceManager.roaming != null
			&& PreferenceManager.roaming.getBoolean("dialog.font.large", false)) {
			size += 4;
		}

		return size;
	}

	/**
	 * Returns true if this shape contains any moveTo segment.
	 */
	public static boolean hasMoveTo(Shape s) {
		PathIterator iterator = s.getPathIterator(null);
		float[] coords = new float[6];
		while (!iterator.isDone()) {

			int segmentType = iterator.currentSegment(coords);
			if (segmentType == PathIterator.SEG_MOVETO) {
				return true;
			}

			iterator.next();
		}

		return false;
	}

	/**
	 * Returns false if the shape contains any lineTo, quadTo or curveTo
	 * segment, and true otherwise.
	 */
	public static boolean isEmpty(Shape s) {
		PathIterator iterator = s.getPathIterator(null);
		float[] coords = new float[6];
		while (!iterator.isDone()) {

			int segmentType = iterator.currentSegment(coords);
			if (segmentType == PathIterator.SEG_CUBICTO || segmentType == PathIterator.SEG_LINETO || segmentType == PathIterator.SEG_QUADTO) {
				return false;
			}

			iterator.next();
		}

		return true;
	}

	/**
	 * Sets the size of the dialog box font.  Note that the font's family and
	 * style will probably not be affected.
	 */
	public static void setDialogFontSize(float f) {
		PreferenceManager.roaming.setFloat("dialog.font.size2d", f);
	}

	/**
	 * Returns true if r1 contains r2 inside it to within a margin of error of
	 * tolerance.
	 */
	public static boolean contains(Rectangle2D r1, Rectangle2D r2, double tolerance) {
		// The inner rectangle is shrunk by tolerance on each side before the test, so r2 may
		// overhang r1 by up to tolerance. For example, with tolerance 1, r2 at x=-1 of width 12
		// fits in r1 at x=0 of width 10.
		return r1.contains(r2.getMinX() + tolerance, r2.getMinY() + tolerance, r2.getWidth() - 2 * tolerance, r2.getHeight() - 2 * tolerance);
	}

	/**
	 * Returns true if the path is a moveTo followed by one lineTo, or if a
	 * close segment is reached before any other unexpected segment.
	 */
	public static boolean isLine(Shape s) {
		// step counts accepted segments: 0 before anything, 1 after a leading moveTo, 2 after the
		// following lineTo. A close returns true whatever came before it.
		PathIterator iterator = s.getPathIterator(null);
		int step = 0;
		float[] f = new float[6];
		while (!iterator.isDone()) {
			int segmentType = iterator.currentSegment(f);
			iterator.next();
			if (segmentType == PathIterator.SEG_MOVETO && step == 0)
				step++;
			else if (segmentType == PathIterator.SEG_LINETO && step == 1)
				step++;
			else if (segmentType == PathIterator.SEG_CLOSE)
				return true;
			else
				return false;
			// Returns true only when the lineTo was the last segment. A third drawing segment
			// falls through to false on the next loop.
			if (iterator.isDone() && step == 2)
				return true;
		}
		return false;
	}

	/**
	 * Returns a copy of the given DefaultStyledDocument, including its
	 * paragraph and character attributes.
	 */
	public static DefaultStyledDocument clone(DefaultStyledDocument doc) {
		// Text is copied first with empty attributes, then paragraph and character attributes are
		// reapplied element by element over the same offsets.
		DefaultStyledDocument doc2 = new DefaultStyledDocument();
		try {
			int max = doc.getLength();
			doc2.insertString(0, doc.getText(0, doc.getLength()), new SimpleAttributeSet());
			Element root = doc.getDefaultRootElement();
			for (int i = 0; i < root.getElementCount(); ++i) {
				Element paragraph = root.getElement(i);
				int start = paragraph.getStartOffset();
				// The last element of a styled document ends one past its length, so end offsets
				// are clamped to the length and ranges starting at the end are skipped.
				int end = Math.min(max, paragraph.getEndOffset());
				if (start < max) {
					doc2.setParagraphAttributes(start, end - start, paragraph.getAttributes(), false);
				}
				for (int j = 0; j < paragraph.getElementCount(); ++j) {
					Element run = paragraph.getElement(j);
					start = run.getStartOffset();
					end = Math.min(max, run.getEndOffset());
					if (start < max) {
						doc2.setCharacterAttributes(start, end - start, run.getAttributes(), false);
					}
				}
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		return doc2;
	}

	/**
	 * Returns the JFrame that a JMenuItem lives inside.
	 */
	public static JFrame getJFrame(JMenuItem src) {
		for (Window w : Window.getWindows()) {
			if (w instanceof JFrame) {
				JFrame jf = (JFrame) w;
				JMenuBar menuBar = jf.getJMenuBar();
				for (int i = 0; menuBar != null && i < menuBar.getMenuCount(); i++) {
					JMenu menu = menuBar.getMenu(i);
					if (contains(menu, src))
						return jf;
				}
			}
		}
		return null;
	}

	/**
	 * Menu children are searched both as components and through getMenuComponents, because a JMenu
	 * keeps its items in its popup rather than as direct children.
	 */
	private static boolean contains(Component parent, Component child) {
		if (parent == child)
			return true;
		if (parent instanceof Container) {
			Container cont = (Container) parent;
			for (int i = 0; i < cont.getComponentCount(); i++) {
				Component kid = cont.getComponent(i);
				if (contains(kid, child))
					return true;
			}
			if (cont instanceof JMenu) {
				JMenu menu = (JMenu) cont;
				for (Component kid : menu.getMenuComponents()) {
					if (contains(kid, child))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns a color whose red, blue and green have been inverted, but which
	 * retains its original alpha.
	 */
	public static Color invert(Color c) {
		return new Color(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue(), c.getAlpha());
	}

	/**
	 * Grabs a rectangular region of pixels and places them into an array.
	 * Images of type TYPE_INT_ARGB or TYPE_INT_ARGB_PRE are read directly;
	 * other types are converted through the image's color model.
	 */
	public static void grabPixels(BufferedImage bi, int x, int y, int w, int h, int[] dest) {
		int type = bi.getType();

		// The row buffer is only used on the slow path, where each element is converted to ARGB
		// through the color model. dest is filled row-major with w values per row.
		int row[] = new int[w];

		if (type == BufferedImage.TYPE_INT_ARGB || type == BufferedImage.TYPE_INT_ARGB_PRE) {
			// For int ARGB images the raster elements already are ARGB ints, so the block is
			// copied without conversion.
			bi.getRaster().getDataElements(x, y, w, h, dest);
		} else {
			ErrorManager.printOnce("The method \"grabPixels\" has not been optimized for other image types.");
			ColorModel cm = bi.getColorModel();
			for (int j = y; j < y + h; j++) {
				bi.getRaster().getDataElements(x, j, w, 1, row);
				int i = x;
				while (i < x + w) {
					dest[(j - y) * w + (i - x)] = cm.getRGB(row[i - x]);
					i++;
				}
			}
		}
	}

	/**
	 * Returns a color that maximally contrasts the given color, either white or
	 * black.  The returned color will not retain any alpha.
	 */
	public static Color roundInvert(Color c) {
		float[] f = new float[3];
		Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), f);
		// Brightness below 0.75 gets white, otherwise black. Alpha is dropped.
		if (f[2] < 0.75) {
			return Color.white;
		} else {
			return Color.black;
		}
	}

	public static JMenuItem setEnabled(JMenu menu, Action action, boolean state) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			if (item != null) {
				Action itemAction = item.getAction();
				if (itemAction == action) {
					item.setEnabled(state);
					return item;
				}
			}
		}
		return null;
	}

	public static JMenuItem setSelected(JMenu menu, Action action, boolean state) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			if (item != null) {
				Action itemAction = item.getAction();
				if (itemAction == action) {
					item.setSelected(state);
					return item;
				}
			}
		}
		return null;
	}

	private static HashSet<JMenu> menusToFix = new HashSet<JMenu>();

	/**
	 * Each run drains the pending set under its lock, then works on the copy, so menus added
	 * meanwhile are handled by the next scheduled run. Every menu still in a menu bar is removed
	 * and re-added at the same index.
	 */
	private static Runnable menuFixer = new Runnable() {

		public void run() {
			JMenu[] menus;
			synchronized (menusToFix) {
				menus = menusToFix.toArray(new JMenu[menusToFix.size()]);
				menusToFix.clear();
			}
			for (int i = 0; i < menus.length; i++) {
				if (menus[i].getParent() instanceof JMenuBar) {
					JMenuBar mb = (JMenuBar) menus[i].getParent();
					int index = mb.getComponentIndex(menus[i]);
					if (index != -1) {
						mb.remove(index);
						mb.add(menus[i], index);
					}
				}
			}
		}

	};

	/**
	 * On the Mac the top-level menu that holds the item is found by walking up the JMenu parents,
	 * and is queued to be re-inserted in its menu bar later on the EDT.
	 */
	public static void setVisible(JMenuItem item, boolean visible) {
		if (item.isVisible() != visible) {
			item.setVisible(visible);
			if (OSTricks.usingMac) {
				Container container = item.getParent();
				if (container instanceof JMenu) {
					JMenu menu = (JMenu) container;
					while (container instanceof JMenu) {
						menu = (JMenu) container;
						container = container.getParent();
					}
					// menusToFix is modified here without the lock that menuFixer takes when it
					// drains the set.
					menusToFix.add(menu);
					invokeLater(menuFixer);
				}
			}
		}
	}

	/**
	 * Only the first item whose action is identical (==) to the given one is affected. The item is
	 * returned even when its visibility was already as requested.
	 */
	public static JMenuItem setVisible(JMenu menu, Action action, boolean visible) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			if (item != null) {
				Action itemAction = item.getAction();
				if (itemAction == action) {
					if (item.isVisible() != visible) {
						item.setVisible(visible);
						if (OSTricks.usingMac) {
							Container container = menu;
							while (container instanceof JMenu) {
								menu = (JMenu) container;
								container = container.getParent();
							}
							menusToFix.add(menu);
							invokeLater(menuFixer);
						}
					}
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Once the given menu is found, it and every later menu are removed and appended again in the
	 * same order, so the bar keeps its order but rebuilds from that point on.
	 */
	static void fixMenuBar(JFrame f, JMenu menu) {
		JMenuBar mb = f.getJMenuBar();
		if (mb != null) {
			JMenu[] menus = new JMenu[mb.getMenuCount()];
			int removeIndex = -1;
			for (int i = 0; i < menus.length; i++) {
				menus[i] = mb.getMenu(removeIndex == -1 ? i : removeIndex);
				if (menus[i] == menu) {
					removeIndex = i;
				}
				if (removeIndex != -1) {
					mb.remove(removeIndex);
					mb.add(menus[i]);
				}
			}
		}

	}

	public static void addActionListener(JMenu menu, ActionListener actionListener) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			if (item instanceof JMenu) {
				addActionListener((JMenu) item, actionListener);
			}
			if (item != null) {
				item.addActionListener(actionListener);
			}
		}
	}

	public static void tintTabs(JTabbedPane tabs) {
		if (OSTricks.usingMac) {
			for (int i = 0; i < tabs.getTabCount(); i++) {
				Component tabComponent = tabs.getComponentAt(i);
				setOpaque(tabComponent, false);
			}
		}
	}

	private static void setOpaque(Component c, boolean b) {
		if (c instanceof JTextField)
			return;
		if (c instanceof JScrollPane)
			return;
		if (c instanceof JComponent) {
			JComponent jComponent = (JComponent) c;
			jComponent.setOpaque(b);
			for (int i = 0; i < jComponent.getComponentCount(); i++) {
				setOpaque(jComponent.getComponent(i), b);
			}
		}
	}

	/**
	 * Creates DropTarget objects on the component and all its descendants
	 * that pass all drops along to the specified listener.
	 *
	 * @return null if there is already a DropTarget and
	 * <code>dontAddIfDropTargetAlreadyExists</code> is true
	 */
	public static DropTarget makeDropTargets(Component c, DropTargetListener d, boolean dontAddIfDropTargetAlreadyExists) {
		// When the flag is set and a target already exists, this component and all its children
		// are skipped.
		if (c.getDropTarget() != null && dontAddIfDropTargetAlreadyExists)
			return null;
		DropTarget target = new DropTarget(c, d);
		if (c instanceof Container) {
			Component[] kids = ((Container) c).getComponents();
			for (int i = 0; i < kids.length; i++) {
				makeDropTargets(kids[i], d, dontAddIfDropTargetAlreadyExists);
			}
		}

		return target;

	}

	/**
	 * Finds the JMenuItem that controls the given AbstractAction, if there is
	 * one.
	 */
	public static JMenuItem find(JMenu menu, AbstractAction action) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			if (item != null && item.getAction() == action)
				return item;
		}
		return null;
	}

	/**
	 * With exaggerate, x and y are truncated toward zero and the far edges are rounded up. For
	 * example, x=1.5 and width 2 give the span 1 to 4, so width 3.
	 */
	public static Rectangle round(Rectangle2D r, boolean exaggerate) {
		if (exaggerate) {
			double x = r.getX();
			double y = r.getY();
			double w = r.getWidth();
			double h = r.getHeight();

			int x1 = (int) x;
			int x2 = (int) Math.ceil(x + w);
			int y1 = (int) y;
			int y2 = (int) Math.ceil(y + h);

			return new Rectangle(x1, y1, x2 - x1, y2 - y1);
		} else if (r instanceof Rectangle) {
			return (Rectangle) r.clone();
		}

		// The non-exaggerated path grows a rectangle at the truncated origin to include the
		// rounded-up far corner. This gives the same span as above except for negative origins.
		Rectangle rounded = new Rectangle((int) r.getX(), (int) r.getY(), 0, 0);
		rounded.add((int) Math.ceil(r.getX() + r.getWidth()), (int) Math.ceil(r.getY() + r.getHeight()));
		return rounded;
	}

	public static Rectangle round(Rectangle2D r) {
		if (r == null) {
			throw new NullPointerException();
		}
		return round(r, false);
	}

	/**
	 * The same as calling
	 * <code>paint(obj, background, includeControls, ignoreVisibility, ignoreCanvases, null)</code>.
	 */
	public static BufferedImage paint(Object[] obj, Color background, boolean includeControls, boolean ignoreVisibility, boolean ignoreCanvases) {
		return paint(obj, background, includeControls, ignoreVisibility, ignoreCanvases, null);
	}

	/**
	 * Paints an array of paintables into a new image that covers their
	 * combined bounds.  BufferedImages in the array are wrapped as paintables.
	 *
	 * @param ignoreCanvases If true, then canvases at the top level of the
	 * array are left out of the bounds and of the painting.
	 */
	public static BufferedImage paint(Object[] obj, Color background, boolean includeControls, boolean ignoreVisibility, boolean ignoreCanvases, RenderingHints extraHints) {
		// The array is modified in place. BufferedImages are replaced by paintable wrappers, and
		// getBounds may replace canvases with null.
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof BufferedImage) {
				obj[i] = new BufferedImagePaintable((BufferedImage) obj[i]);
			}
		}
		Rectangle2D r = getBounds(obj, null, ignoreCanvases);
		Rectangle rounded = round(r);
		// An empty or degenerate bounds still gives a 1x1 image, because image sizes must be
		// positive.
		if (rounded.width < 1) {
			rounded.width = 1;
		}
		if (rounded.height < 1) {
			rounded.height = 1;
		}
		BufferedImage bi = ImageUtilities.checkoutImage(rounded.width, rounded.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();

		// Pooled images may hold old pixels, so the image is cleared to transparent before
		// anything is painted.
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		g.setComposite(AlphaComposite.SrcOver);

		// The shared quality hints are cloned so that the per-call control and playback keys do
		// not leak into later calls.
		RenderingHints qualityHints = (RenderingHints) MiscAWT.getQualityHints().clone();
		if (includeControls) {
			qualityHints.put(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
		} else {
			qualityHints.put(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_FALSE);
		}
		qualityHints.put(VisualComponent.KEY_PLAYBACK_MODE, VisualComponent.VALUE_PLAYBACK_MODE_TRUE);
		if (extraHints != null) {
			qualityHints.add(extraHints);
		}
		g.setRenderingHints(qualityHints);

		if (background != null) {
			g.setColor(background);
			g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		}
		Rectangle2D nr = new Rectangle2D.Double(0.0, 0.0, rounded.width, rounded.height);
		// Maps the content bounds onto the image, so content at a negative origin still lands
		// inside it.
		AffineTransform t = AffineTransformUtils.createTransform(r, nr);
		g.setTransform(t);

		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof Paintable) {
				VisualMember m = null;
				boolean wasVisible = true;
				if (obj[i] instanceof VisualMember) {
					m = (VisualMember) obj[i];
					wasVisible = m.isVisible();
					// Hidden members are shown while painting when ignoreVisibility is set, and
					// their previous visibility is restored afterwards.
					if (ignoreVisibility) {
						m.setVisible(true);
					}
				}
				Paintable p = (Paintable) obj[i];
				p.paint(g, false);
				if (m != null)
					m.setVisible(wasVisible);
			} else if (obj[i] != null) {
				System.err.println("Object is not a paintable " + obj[i].getClass());
			}
		}
		return bi;
	}

	static private RenderingHints qualityHints;

	public static RenderingHints getQualityHints() {
		// Lazily built and shared. Callers that change the hints must clone them first, as paint
		// does.
		if (qualityHints == null) {
			qualityHints = new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			qualityHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			qualityHints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			qualityHints.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
			qualityHints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			qualityHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			qualityHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			qualityHints.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			qualityHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			qualityHints.put(VisualScrollPane.KEY_LOCKED_CONTROLS, VisualScrollPane.VALUE_LOCKED_CONTROLS_ON);
			qualityHints.put(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);
		}
		return qualityHints;
	}

	public static Rectangle2D getBounds(Object[] obj) {
		return getBounds(obj, null, true);
	}

	/**
	 * Merges the bounds of every object into r, walking DocumentNode children recursively. Scroll
	 * panes, groups and images are not descended into. Paintables without bounds count as starting
	 * at (0,0). Returns null when nothing has bounds.
	 */
	public static Rectangle2D getBounds(Object[] obj, Rectangle2D r, boolean ignoreCanvases) {
		for (int i = 0; i < obj.length; i++) {
			// Canvases are nulled out in the caller's array, not just skipped.
			if (obj[i] instanceof VisualCanvas && ignoreCanvases) {
				obj[i] = null;
			}
			if (obj[i] instanceof HasBounds) {
				Rectangle2D objectBounds = ((HasBounds) obj[i]).getBounds();
				objectBounds = (Rectangle2D) objectBounds.clone();
				if (r == null) {
					r = (Rectangle2D) objectBounds.clone();
				} else {
					r = r.createUnion(objectBounds);
				}
			} else if (obj[i] instanceof Paintable) {
				Rectangle2D paintableBounds = new Rectangle2D.Float(0, 0, ((Paintable) obj[i]).getWidth(), ((Paintable) obj[i]).getHeight());
				if (r == null) {
					r = paintableBounds;
				} else {
					r = r.createUnion(paintableBounds);
				}
			}
			if (obj[i] instanceof DocumentNode
				&& !(obj[i] instanceof VisualScrollPane)
				&& !(obj[i] instanceof VisualGroup)
				&& !(obj[i] instanceof VisualImage)) {
				DocumentNode node = (DocumentNode) obj[i];
				Object[] children;
				if (node instanceof DocumentNode) {
					children = new DocumentNode[node.getChildCount()];
				} else {
					children = new DocumentNode[node.getChildCount()];
				}
				for (int j = 0; j < node.getChildCount(); j++) {
					children[j] = node.getChildAt(j);
				}
				r = getBounds(children, r, ignoreCanvases);
			}
		}
		return r;
	}

	private static final String ORIGINAL_FONT_SIZE = "original font size";

	/**
	 * Sets the font size of a component and all its children.  Only
	 * JComponents that have their original font size stored as a client
	 * property are changed.  If newFontSize is less than 0, then each of
	 * those JComponents gets its original font size back.
	 *
	 * @param omitButtons Leave out the JButtons so that they can be sized individually.
	 */
	public static void setFontSize(Component c, float newFontSize, boolean omitButtons) {
		// Only components carrying the original-size client property are resized. Children are
		// still visited, so nested components that carry the property are resized even under a
		// skipped parent, except below a font chooser, which returns early.
		if (c instanceof JComponent
			&& (!omitButtons || !(c instanceof JButton))) {
			JComponent j = (JComponent) c;
			if (j instanceof FontAttributeSetChooser) {
				//  font choosers and their children are left alone
				//
				return;
			}
			Font f = j.getFont();
			Float originalSize = (Float) j.getClientProperty(ORIGINAL_FONT_SIZE);
			if (f != null && originalSize != null) {

				if (newFontSize < 0) {
					f = f.deriveFont(originalSize.floatValue());
				} else {
					f = f.deriveFont(newFontSize);
				}
				j.setFont(f);
			}
		}
		if (c instanceof Container) {
			Container container = (Container) c;
			for (int i = 0; i < container.getComponentCount(); i++) {
				Component child = container.getComponent(i);
				setFontSize(child, newFontSize, omitButtons);
			}
		}
	}

	public static void equalizeButtons(JComponent[] c) {
		Dimension targetSize = new Dimension(0, 0);
		for (int i = 0; i < c.length; i++) {
			Dimension compSize = c[i].getPreferredSize();
			if (compSize.width > targetSize.width)
				targetSize.width = compSize.width;
			if (compSize.height > targetSize.height)
				targetSize.height = compSize.height;
			compSize = c[i].getMinimumSize();
			if (compSize.width > targetSize.width)
				targetSize.width = compSize.width;
			if (compSize.height > targetSize.height)
				targetSize.height = compSize.height;
		}
		for (int i = 0; i < c.length; i++) {
			c[i].setPreferredSize((Dimension) targetSize.clone());
			c[i].setMinimumSize((Dimension) targetSize.clone());
			c[i].setMaximumSize((Dimension) targetSize.clone());
		}

	}

	static AffineTransform translateTransform = null;

	public static Frame getFrameAncestor(Component c) {
		Container parent = c.getParent();
		while (parent != null) {
			if (parent instanceof Frame)
				return (Frame) parent;
			parent = parent.getParent();
		}
		return null;
	}

	/**
	 * Peers through a shape's flattened PathIterator to turn it into a
	 * polygon.  Rounds the coordinates to the nearest integer.
	 */
	public static Polygon createPolygon(Shape s) {
		// The flattened iterator, with a flatness of 0.1, yields only moveTo, lineTo and close
		// segments, so curves become short straight pieces.
		PathIterator iterator = s.getPathIterator(null, 0.1);
		Polygon p = new Polygon();
		double[] d = new double[6];
		while (!iterator.isDone()) {
			int segmentType = iterator.currentSegment(d);

			if (segmentType == PathIterator.SEG_CLOSE) {
				// A close repeats the first vertex so the polygon explicitly returns to its start.
				p.addPoint(p.xpoints[0], p.ypoints[0]);
			} else {
				// Adding 0.5 before the cast rounds halves upward for positive coordinates. For
				// example, 2.5 becomes 3 and 2.4 becomes 2.
				p.addPoint((int) (d[0] + 0.5), (int) (d[1] + 0.5));
			}

			// A second moveTo means a second subpath, which one Polygon cannot represent, so the
			// shape is rejected.
			if (segmentType == PathIterator.SEG_MOVETO && p.npoints != 1) {
				throw new IllegalArgumentException("A java.awt.Polygon cannot be created from a shape with more than 1 path.");
			}

			iterator.next();
		}
		return p;
	}

	private static final String NO_PATH_PROVIDED = "no path information provided";

	/**
	 * Parses a shape from the text written by
	 * toString(Shape, AffineTransform, boolean).
	 */
	public static Shape inputShape(String s) {
		// Mirrors toString, which writes this marker for a path with no segments.
		if (NO_PATH_PROVIDED.equals(s)) {
			return new GeneralPath();
		}
		StringTokenizer tokenizer = new StringTokenizer(s);
		float[] f = new float[6];
		int ctr = 0;
		char lastType = 'x';
		GeneralPath path = null;
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			// The first token may name the winding rule, which is written when prefaceWindingRule
			// is true. Otherwise the path uses the GeneralPath default.
			if (path == null) {
				if ("WIND_EVEN_ODD".equals(token)) {
					path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
					token = tokenizer.nextToken();
				} else if ("WIND_NON_ZERO".equals(token)) {
					path = new GeneralPath(GeneralPath.WIND_NON_ZERO);
					token = tokenizer.nextToken();
				}
				if (path == null) {
					path = new GeneralPath();
				}
			}
			char c = token.charAt(0);
			// A segment is emitted only when the next letter arrives, once all its numbers have
			// been collected. The final segment is emitted after the loop.
			if (c == 'm' || c == 'l' || c == 'q' || c == 'c' || c == 'z') {
				ctr = 0;
				if (lastType != 'x') {
					if (lastType == 'm') {
						path.moveTo(f[0], f[1]);
					} else if (lastType == 'l') {
						path.lineTo(f[0], f[1]);
					} else if (lastType == 'q') {
						path.quadTo(f[0], f[1], f[2], f[3]);
					} else if (lastType == 'c') {
						path.curveTo(f[0], f[1], f[2], f[3], f[4], f[5]);
					} else if (lastType == 'z') {
						path.closePath();
					}
				}
				lastType = c;
			} else {
				// This is a fast parse for plain decimals. For example, "-12.5" gives value 125,
				// divisor 10 and a result of -12.5. Any other character, such as an exponent,
				// falls back to Float.parseFloat.
				float divisor = 1;
				float value = 0;
				boolean foundDecimal = false;
				boolean failed = false;
				boolean negate = false;
				int start = 0;
				if (c == '-') {
					negate = true;
					start++;
				}
				for (int i = start; i < token.length(); i++) {
					c = token.charAt(i);
					switch (c) {
					case '.':
						foundDecimal = true;
						break;
					case '0':
						value = 10 * value + 0;
						if (foundDecimal)
							divisor *= 10;
						break;
					case '1':
						value = 10 * value + 1;
						if (foundDecimal)
							divisor *= 10;
						break;
					case '2':
						value = 10 * value + 2;
						if (foundDecimal)
							divisor *= 10;
						break;
					case '3':
						value = 10 * value + 3;
						if (foundDecimal)
							divisor *= 10;
						break;
					case '4':
						value = 10 * value + 4;
						if (foundDecimal)
							divisor *= 10;
						break;
					case '5':
						value = 10 * value + 5;
						if (foundDecimal)
							divisor *= 10;
						break;
					case '6':
						value = 10 * value + 6;
						if (foundDecimal)
							divisor *= 10;
						break;
					case '7':
						value = 10 * value + 7;
						if (foundDecimal)
							divisor *= 10;
						break;
					case '8':
						value = 10 * value + 8;
						if (foundDecimal)
							divisor *= 10;
						break;
					case '9':
						value = 10 * value + 9;
						if (foundDecimal)
							divisor *= 10;
						break;
					default:
						failed = true;
						break;
					}
				}
				if (failed) {
					value = Float.parseFloat(token);
				} else {
					if (negate)
						value = -value;
					value /= divisor;
				}
				// f holds up to 6 numbers, the most any segment takes, and ctr resets at each
				// segment letter.
				f[ctr++] = value;
			}
		}

		if (lastType != 'x') {
			if (lastType == 'm') {
				path.moveTo(f[0], f[1]);
			} else if (lastType == 'l') {
				path.lineTo(f[0], f[1]);
			} else if (lastType == 'q') {
				path.quadTo(f[0], f[1], f[2], f[3]);
			} else if (lastType == 'c') {
				path.curveTo(f[0], f[1], f[2], f[3], f[4], f[5]);
			} else if (lastType == 'z') {
				path.closePath();
			}
		}
		return path;
	}

	public static String toString(Shape shape) {
		return toString(shape, null);
	}

	public static String toString(AlphaComposite c) {
		return "AlphaComposite["
			+ "rule="
			+ Reflection.nameStaticField(AlphaComposite.class, new Integer(c.getRule()))
			+ ", alpha="
			+ c.getAlpha()
			+ "]";
	}

	public static String toString(Shape shape, AffineTransform transform) {
		return toString(shape, transform, false);
	}

	public static String toString(Shape shape, AffineTransform transform, boolean prefaceWindingRule) {
		PathIterator iterator = shape.getPathIterator(transform);
		StringBuffer sb = new StringBuffer();
		float[] f = new float[6];

		// An empty path is written as a marker phrase that inputShape recognizes.
		if (iterator.isDone()) {
			return NO_PATH_PROVIDED;
		}

		if (prefaceWindingRule) {
			if (iterator.getWindingRule() == PathIterator.WIND_EVEN_ODD) {
				sb.append("WIND_EVEN_ODD ");
			} else {
				sb.append("WIND_NON_ZERO ");
			}
		}
		char[] moveTag = new char[] { 'm', ' ' };
		char[] cubicTag = new char[] { 'c', ' ' };
		char[] quadTag = new char[] { 'q', ' ' };
		char[] lineTag = new char[] { 'l', ' ' };
		char[] closeTag = new char[] { 'z', ' ' };

		while (!iterator.isDone()) {

			int segmentType = iterator.currentSegment(f);
			switch (segmentType) {
			case PathIterator.SEG_MOVETO:
				// Coordinates are truncated toward zero to 3 decimals. For example, 1.23456 is
				// written as 1.234 and -1.23456 as -1.234.
				f[0] = (int) (f[0] * 1000) / 1000.0f;
				f[1] = (int) (f[1] * 1000) / 1000.0f;
				sb.append(moveTag);
				sb.append(f[0]);
				sb.append(' ');
				sb.append(f[1]);
				sb.append(' ');
				iterator.next();
				break;
			case PathIterator.SEG_LINETO:
				f[0] = (int) (f[0] * 1000) / 1000.0f;
				f[1] = (int) (f[1] * 1000) / 1000.0f;
				sb.append(lineTag);
				sb.append(f[0]);
				sb.append(' ');
				sb.append(f[1]);
				sb.append(' ');
				iterator.next();
				break;
			case PathIterator.SEG_CLOSE:
				// A close that ends the path is written without a trailing space.
				iterator.next();
				if (iterator.isDone())
					sb.append('z');
				else
					sb.append(closeTag);
				break;
			case PathIterator.SEG_QUADTO:
				f[0] = (int) (f[0] * 1000) / 1000.0f;
				f[1] = (int) (f[1] * 1000) / 1000.0f;
				f[2] = (int) (f[2] * 1000) / 1000.0f;
				f[3] = (int) (f[3] * 1000) / 1000.0f;
				sb.append(quadTag);
				sb.append(f[0]);
				sb.append(' ');
				sb.append(f[1]);
				sb.append(' ');
				sb.append(f[2]);
				sb.append(' ');
				sb.append(f[3]);
				sb.append(' ');
				iterator.next();
				break;
			case PathIterator.SEG_CUBICTO:
				f[0] = (int) (f[0] * 1000) / 1000.0f;
				f[1] = (int) (f[1] * 1000) / 1000.0f;
				f[2] = (int) (f[2] * 1000) / 1000.0f;
				f[3] = (int) (f[3] * 1000) / 1000.0f;
				f[4] = (int) (f[4] * 1000) / 1000.0f;
				f[5] = (int) (f[5] * 1000) / 1000.0f;
				sb.append(cubicTag);
				sb.append(f[0]);
				sb.append(' ');
				sb.append(f[1]);
				sb.append(' ');
				sb.append(f[2]);
				sb.append(' ');
				sb.append(f[3]);
				sb.append(' ');
				sb.append(f[4]);
				sb.append(' ');
				sb.append(f[5]);
				sb.append(' ');
				iterator.next();
				break;
			default:
				throw new RuntimeException("Unrecognized segment type: " + segmentType);
			}
		}

		return sb.toString();
	}

	public static void drawPolygonAsLines(Graphics g, Polygon p) {
		Graphics2D g2 = (Graphics2D) g;
		// The half-pixel shift puts integer vertices at pixel centers. It is undone afterwards so
		// the graphics state is unchanged.
		g2.translate(.5, .5);
		for (int i = 1; i < p.npoints; i++) {
			g.drawLine(p.xpoints[i - 1], p.ypoints[i - 1], p.xpoints[i], p.ypoints[i]);
		}
		// The closing edge from the last vertex back to the first is always drawn. An empty
		// polygon would index -1 here.
		g.drawLine(p.xpoints[p.npoints - 1], p.ypoints[p.npoints - 1], p.xpoints[0], p.ypoints[0]);
		g2.translate(-.5, -.5);
	}

	/**
	 * Returns true if the summed differences of the red, green and blue
	 * components are less than errorTolerance.  The alpha is ignored.
	 */
	public static boolean equals(Color c1, Color c2, int errorTolerance) {
		// The per-channel differences are summed. For example, (10,0,0) against (0,5,0) gives 15,
		// which passes only with a tolerance above 15.
		int error = Math.abs(c1.getRed() - c2.getRed()) + Math.abs(c1.getGreen() - c2.getGreen()) + Math.abs(c1.getBlue() - c2.getBlue());
		return error < errorTolerance;
	}

	public static void shadowIcon(Graphics g, AbstractButton b, float alpha) {
		Insets insets = b.getInsets();
		int xOffset = insets.left;
		Icon icon = b.getIcon();
		int width = b.getWidth() - insets.left - insets.right;
		// The icon is centered horizontally only when it is narrower than the space inside the
		// insets, and is always top-aligned.
		if (icon.getIconWidth() < width) {
			xOffset += (width - icon.getIconWidth()) / 2;
		}
		shadowIcon(g, b, icon, xOffset, insets.top, alpha);
	}

	public static void shadowIcon(Graphics g, Component who, Icon icon, int x, int y, float alpha) {
		Graphics2D g2 = (Graphics2D) g;
		Composite old = g2.getComposite();
		// DST_OUT removes destination alpha where the icon is opaque, scaled by alpha. This cuts a
		// shadow of the icon out of what is already painted.
		AlphaComposite shadow = AlphaComposite.getInstance(AlphaComposite.DST_OUT, alpha);
		g2.setComposite(shadow);
		icon.paintIcon(who, g2, x, y);
		g2.setComposite(old);
	}

	/**
	 * Writes the whole image to the stream in the cached image format.
	 */
	public static void cache(BufferedImage i, OutputStream os) throws IOException {
		cache(i, null, os);
	}

	/**
	 * Writes the image, or a region of it, to the stream.  The data is a
	 * 16-byte header (image type, width, height and data length) followed by
	 * each pixel as a 4-byte int.
	 *
	 * @param r If this is null, the whole image will be cached.
	 */
	public static void cache(BufferedImage i, Rectangle r, OutputStream os) throws IOException {

		//  with the BMP debugger option, try to write a BMP instead
		//
		if (Debugger.Mask.CACHE_IMAGES_AS_BMPS.isActive() && (i.getType() == BufferedImage.TYPE_INT_ARGB || i.getType() == BufferedImage.TYPE_INT_RGB)) {
			try {
				MinimalBMPImageToolkit.global.writeImage(i, os, r);
				return;
			} catch (Exception e) {
				//  fall back to the raw cached format
				//
			}
		}

		//  only int data can be written, so other images are copied first
		//
		boolean needToCheckIn = false;
		// Only int rasters can be serialized below. Other images are copied first; the copy comes
		// from ImageUtilities and is checked back in after writing.
		int type = i.getRaster().getTransferType();
		if (type != DataBuffer.TYPE_INT) {
			i = ImageUtilities.copy(i);
			type = i.getRaster().getTransferType();
			needToCheckIn = true;
		}

		// The region must lie fully inside the image. A rectangle at (0,0) of size 10x10 on a
		// 10x10 image passes, while one at (1,0) fails.
		if (r != null && (
			r.x < 0
				|| r.y < 0
				|| r.x + r.width > i.getWidth()
				|| r.y + r.height > i.getHeight())) {
			Rectangle r2 = new Rectangle(0, 0, i.getWidth(), i.getHeight());
			throw new TechnicalException("The cached area must be inside the image.  (" + r + " not inside " + r2 + ")");
		}

		int t = i.getType();
		int w = r == null ? i.getWidth() : r.width;
		int h = r == null ? i.getHeight() : r.height;
		int yOffset = (r == null ? 0 : r.y);
		int xOffset = (r == null ? 0 : r.x);

		//  the count of bytes in a pixel
		//
		int pixelSize = 4;
		// One pooled buffer serves both the 16-byte header and each row of 4 bytes per pixel, so
		// it must be at least as large as the bigger of the two.
		byte[] block = Closet.getByteArray(Math.max(16, w * pixelSize));
		// Header layout, each field a big-endian int: bytes 0-3 image type, 4-7 width, 8-11
		// height, 12-15 pixel data length in bytes. uncache and getCachedImageBounds rely on these
		// offsets.
		block[0] = (byte) ((t >> 24) & 0xFF);
		block[1] = (byte) ((t >> 16) & 0xFF);
		block[2] = (byte) ((t >> 8) & 0xFF);
		block[3] = (byte) ((t >> 0) & 0xFF);

		block[4] = (byte) ((w >> 24) & 0xFF);
		block[5] = (byte) ((w >> 16) & 0xFF);
		block[6] = (byte) ((w >> 8) & 0xFF);
		block[7] = (byte) ((w >> 0) & 0xFF);

		block[8] = (byte) ((h >> 24) & 0xFF);
		block[9] = (byte) ((h >> 16) & 0xFF);
		block[10] = (byte) ((h >> 8) & 0xFF);
		block[11] = (byte) ((h >> 0) & 0xFF);
		// The length is data elements per pixel times pixel count, multiplied by 4 for int data. A
		// 10x5 ARGB image with one int element per pixel gives 10*5*4 = 200.
		int length = i.getRaster().getNumDataElements() * w * h;
		if (type == DataBuffer.TYPE_INT) {
			length *= 4;
		}

		block[12] = (byte) ((length >> 24) & 0xFF);
		block[13] = (byte) ((length >> 16) & 0xFF);
		block[14] = (byte) ((length >> 8) & 0xFF);
		block[15] = (byte) ((length >> 0) & 0xFF);

		//  write the header: image type, width, height and data length
		//
		os.write(block, 0, 16);

		if (type == DataBuffer.TYPE_INT) {
			int[] intArray = Closet.getIntArray(w);
			length = i.getRaster().getNumDataElements() * w * h;
			int pixel;
			// Rows are written top to bottom, each pixel as 4 big-endian bytes, reusing the header
			// buffer once the header has been sent.
			for (int y = yOffset; y < yOffset + h; y++) {
				i.getRaster().getDataElements(xOffset, y, w, 1, intArray);
				for (int x = 0; x < w; x++) {
					pixel = intArray[x];

					int pixelOffset = pixelSize * x;

					block[pixelOffset + 0] = (byte) ((pixel >> 24) & 0xFF);
					block[pixelOffset + 1] = (byte) ((pixel >> 16) & 0xFF);
					block[pixelOffset + 2] = (byte) ((pixel >> 8) & 0xFF);
					block[pixelOffset + 3] = (byte) ((pixel >> 0) & 0xFF);
				}
				os.write(block, 0, 4 * w);
			}
			// Pooled arrays are returned before the copied image is checked in. Nothing may touch
			// intArray or block after these calls.
			Closet.putIntArray(intArray, 30000);
			Closet.putByteArray(block, 30000);
			if (needToCheckIn)
				ImageUtilities.checkinImage(i);
			return;
		} else {
			//  gather the types of data buffers we may have encountered
			//
			String s = "";
			if (type == DataBuffer.TYPE_BYTE)
				s = " ( Byte )";
			if (type == DataBuffer.TYPE_DOUBLE)
				s = " ( Double )";
			if (type == DataBuffer.TYPE_FLOAT)
				s = " ( Float )";
			if (type == DataBuffer.TYPE_SHORT)
				s = " ( Short )";
			if (type == DataBuffer.TYPE_UNDEFINED)
				s = " ( Undefined )";
			if (type == DataBuffer.TYPE_USHORT)
				s = " ( UShort )";
			System.out.println("TYPE: " + s);
			throw new RuntimeException(
				"The data elements of this image were not of a supported type: " + type + s);
		}
	}

	private static Object fileCacheLock = new Object();

	/**
	 * Caches an image into a temporary file.
	 */
	public static File cache(long id, BufferedImage bi) throws Exception {
		String suffix;
		if (bi.getType() == BufferedImage.TYPE_INT_ARGB || bi.getType() == BufferedImage.TYPE_INT_RGB) {
			suffix = getTempImageExt();
		} else {
			suffix = "img";
		}
		File file = FileManager.createTempFile(id, null, "image", suffix, true);
		cache(bi, null, file);
		return file;
	}

	/**
	 * Caches a portion of an image into a temporary file.
	 */
	public static File cache(long id, BufferedImage bi, Rectangle r) throws Exception {
		String suffix;
		if (bi.getType() == BufferedImage.TYPE_INT_ARGB || bi.getType() == BufferedImage.TYPE_INT_RGB) {
			suffix = getTempImageExt();
		} else {
			suffix = "img";
		}
		File file = FileManager.createTempFile(id, null, "image", suffix, true);
		cache(bi, r, file);
		return file;
	}

	/**
	 * Returns the extension you should expect for a temp cached image.  This
	 * can vary because of the BMP debugger option, which supercedes the normal
	 * cached format.
	 */
	public static String getTempImageExt() {
		if (Debugger.Mask.CACHE_IMAGES_AS_BMPS.isActive()) {
			return "bmp";
		}
		return "img";
	}

	/**
	 * Caches an image into a file.
	 */
	public static void cache(BufferedImage i, File f) throws IOException {
		cache(i, null, f);
	}

	/**
	 * Caches an image, or a region of it, into a file.
	 *
	 * @param r If null, then the whole image is cached.
	 */
	public static void cache(BufferedImage i, Rectangle r, File f) throws IOException {
		// File caching and uncaching share one lock, so a file is never read while another thread
		// is writing it through these methods.
		synchronized (fileCacheLock) {
			f.createNewFile();
			if (Debugger.Mask.CACHE_IMAGES_AS_BMPS.isActive()) {
				String ext = MiscIO.getSuffix(f);
				if (!"bmp".equalsIgnoreCase(ext) && ErrorManager.dumpOnce()) {
					System.err.println("The stack trace about is an attempt to write a cached image to "
						+ f.getName()
						+ ", "
						+ "even though the debugger option to use bmps was active. Use MiscAWT.getTempImageExt() to avoid this conflict.");
				}
			}
			// The stream is closed on IOException and RuntimeException before rethrowing. Errors
			// are not caught, so they pass through without the close.
			FileOutputStream fos = new FileOutputStream(f);
			try {
				cache(i, r, fos);
			} catch (IOException e) {
				fos.close();
				throw e;
			} catch (RuntimeException e) {
				fos.close();
				throw e;
			}
			fos.close();
		}
	}

	/**
	 * Reads an image from a file, attempting to treat it as a native file format
	 * first.  If that fails, then we attempt to interpret the stream. 
	 * @see #uncache(BufferedImage, InputStream)
	 */
	public static BufferedImage uncache(BufferedImage dest, File f) throws IOException {
		// Empty or missing files are rejected up front because the stream reader cannot tell them
		// apart from a corrupt header.
		synchronized (fileCacheLock) {
			BufferedImage bi = null;
			if (!f.exists()) {
				throw new IllegalArgumentException(
					"The file \"" + f.getAbsolutePath() + "\" does not exist, so it could not be uncached.");
			}
			if (f.length() == 0) {
				throw new IllegalArgumentException(
					"The file \"" + f.getAbsolutePath() + "\" has a size of 0 bytes, so it could not be uncached.");
			}
			FileInputStream in = new FileInputStream(f);
			try {
				//  attempt to interpret as a normal image format, except for BMPs
				//
				if (ImageUtilities.accepts(f)) {
					int dotIndex = f.getName().toLowerCase().lastIndexOf(".bmp");
					if (dotIndex != f.getName().length() - ".bmp".length()) {
						bi = ImageUtilities.createBufferedImage(f);
					}
				}

				//  otherwise read the cached format from the stream
				//
				if (bi == null) {
					bi = uncache(dest, in);
				}
				if (bi == null)
					throw new NullPointerException();
			} catch (IOException e) {
				System.err.println("Error uncaching file: " + f.getAbsolutePath());
				ErrorManager.println(e);
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			ImageUtilities.prepImageForTiger(bi, false);
			return bi;
		}

	}

	/**
	 * Reads an image written by cache(BufferedImage, Rectangle, OutputStream),
	 * or a BMP.
	 * @return dest holding the image, or a new image if dest is null or of a
	 * different type.
	 * @throws IOException
	 */
	public static BufferedImage uncache(BufferedImage dest, InputStream in) throws IOException {
		// The block is pooled and must go back to Closet in the finally clause on every path,
		// including the BMP return and thrown errors.
		byte[] block = Closet.getByteArray(4096);
		try {
			// Only 2 bytes are read first so the BMP signature can be checked. Because read may
			// return fewer bytes, a second read tops up to 2.
			int ctr = in.read(block, 0, 2);
			if (ctr < 2) {
				ctr += in.read(block, ctr, 2 - ctr);
			}

			//  a BMP starts with "BM"
			//
			if (block[0] == 'B' && block[1] == 'M') {
				// The 2 bytes already consumed are the signature; the BMP reader continues from
				// the rest of the stream.
				return MinimalBMPImageToolkit.global.readImage(in, dest, true);
			}
			//  otherwise read the header of the raw cached format
			//

			//the number of bytes in the array of pixels
			//
			int arraySize = -1;

			//the width, height, and image type
			int width = -1;
			int height = -1;
			int type = -1;

			int t = 0;

			// Fills the remaining header bytes up to 16. The first 2 were already read above, so
			// ctr starts at 2, not 0. End of stream before 16 bytes means the data is not a cached
			// image.
			while (ctr < 16) {
				t = in.read(block, ctr, 16 - ctr);
				if (t == -1)
					throw new IOException("Cached image is corrupt, unable to proceed.");
				ctr += t;
			}

			// Header fields are big-endian 32-bit ints in the order type, width, height, length,
			// matching the bytes written by cache. For example, bytes 00 00 01 00 decode to 256.
			type =
				((block[0] & 0xFF) << 24)
					+ ((block[1] & 0xFF) << 16)
					+ ((block[2] & 0xFF) << 8)
					+ (block[3] & 0xFF);
			width =
				((block[4] & 0xFF) << 24)
					+ ((block[5] & 0xFF) << 16)
					+ ((block[6] & 0xFF) << 8)
					+ (block[7] & 0xFF);
			height =
				((block[8] & 0xFF) << 24)
					+ ((block[9] & 0xFF) << 16)
					+ ((block[10] & 0xFF) << 8)
					+ (block[11] & 0xFF);

			arraySize =
				((block[12] & 0xFF) << 24)
					+ ((block[13] & 0xFF) << 16)
					+ ((block[14] & 0xFF) << 8)
					+ (block[15] & 0xFF);

			// A size above 10240 or below 0 is taken to mean the stream is not a cached image at
			// all, rather than an oversized one.
			if (width < 0 || width > 10240)
				throw new IOException("width=" + width + " (this may not be a cached image file)");
			if (height < 0 || height > 10240)
				throw new IOException("height=" + height + " (this may not be a cached image file)");

			IntPixelIterator iter;
			// The byte length decides the pixel size. For example, width 10 and height 5 give 200
			// bytes for 4-byte pixels and 50 for 1-byte pixels. Any other length is rejected
			// below.
			if (arraySize == width * height * 4) {
				iter = new My4BytePixelIterator(width, height, type, in);
				// A destination of another image type is replaced by a fresh image of the cached
				// type, and the caller's image is left untouched. Callers must use the returned
				// image.
				if (dest != null && dest.getType() != type) {
					ErrorManager.printOnce(
						"MiscAWT: Warning: uncaching an image of type "
							+ type
							+ " with a destination of type "
							+ dest.getType()
							+ "\n"
							+ "Stack trace:\n"
							+ ErrorManager.getStackTrace());
					dest = ImageUtilities.checkoutImage(width, height, type);
				} else if (dest == null) {
					dest = ImageUtilities.checkoutImage(width, height, type);
				} else if (dest.getWidth() != width || dest.getHeight() != height) {
					// A destination of the right type but another size is filled by scaling the
					// cached pixels to fit it.
					iter = ScalingIterator.get(iter, dest.getWidth(), dest.getHeight());
				}
				BufferedImageIterator.create(iter, dest);
			} else if (arraySize == width * height) {
				BytePixelIterator iter2;
				iter2 = new My1BytePixelIterator(width, height, type, in);
				if (dest != null && dest.getType() != type) {
					ErrorManager.printOnce(
						"MiscAWT: Warning: uncaching an image of type "
							+ type
							+ " with a destination of type "
							+ dest.getType()
							+ "\n"
							+ "Stack trace:\n"
							+ ErrorManager.getStackTrace());
					dest = ImageUtilities.checkoutImage(width, height, type);
				} else if (dest == null) {
					dest = ImageUtilities.checkoutImage(width, height, type);
				} else if (dest.getWidth() != width || dest.getHeight() != height) {
					ErrorManager.printOnce(
						"MiscAWT: Warning: uncaching an image of size "
							+ width
							+ "x"
							+ height
							+ " with a destination of size "
							+ dest.getWidth()
							+ "x"
							+ dest.getHeight()
							+ "\n"
							+ "Stack trace:\n"
							+ ErrorManager.getStackTrace());
					iter2 = ScalingIterator.get(iter2, dest.getWidth(), dest.getHeight());
				}
				BufferedImageIterator.create(iter2, dest);
			} else {
				throw new RuntimeException(
					"Could not interpret cached image.  Array length: "
					+ arraySize
					+ " width: "
					+ width
					+ " height: "
					+ height);
			}
			// Both branches end here with dest holding the pixels. The return value may differ
			// from the dest argument.
			ImageUtilities.prepImageForTiger(dest, false);
			return dest;
		} finally {
			Closet.putByteArray(block, 30000);
		}
	}

	/**
	 * Base for the row iterators that read raw cached pixels from a stream, top row first. Rows
	 * are consumed in order, and y counts rows already read or skipped, so isDone becomes true
	 * once y reaches height.
	 */
	private abstract static class MySimplePixelIterator implements PixelIterator {

		final int type;
		final int width;
		final int height;
		int y = 0;
		final InputStream in;

		MySimplePixelIterator(int width, int height, int type, InputStream in) {
			this.width = width;
			this.height = height;
			this.type = type;
			this.in = in;
		}

		public int getType() {
			return type;
		}

		public boolean isOpaque() {
			return false;
		}

		public abstract int getPixelSize();

		public boolean isDone() {
			return y == height;
		}

		public boolean isTopDown() {
			return true;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public int getMinimumArrayLength() {
			return width;
		}

		/**
		 * Skipping a row still advances y, even if the skip throws, so the iterator never gets
		 * stuck on the same row.
		 */
		public void skip() {
			try {
				skipFully(width * getPixelSize());
			} finally {
				y++;
			}
		}

		/**
		 * InputStream.skip may return 0 without an error at end of stream. More than 1000 calls in
		 * a row with no progress are treated as exhaustion and reported as an IOException wrapped
		 * in a RuntimeException.
		 */
		private void skipFully(long amount) {
			try {
				int ctr = 0;
				while (amount > 0) {
					long skipped = in.skip(amount);
					if (skipped > 0) {
						amount -= skipped;
						ctr = 0;
					}
					ctr++;
					if (ctr > 1000) {
						//the stream has been exhausted without throwing an exception
						throw new IOException();
					}
				}
			} catch (IOException e) {
				RuntimeException wrapper = new RuntimeException();
				wrapper.initCause(e);
				throw wrapper;
			}
		}
	}

	/**
	 * Reads one row of 4-byte big-endian ints per call, the layout written by cache(BufferedImage,
	 * Rectangle, OutputStream).
	 */
	private static class My4BytePixelIterator extends MySimplePixelIterator implements IntPixelIterator {
		byte[] byteArray;

		My4BytePixelIterator(int width, int height, int type, InputStream in) {
			super(width, height, type, in);
		}

		@Override
		public int getPixelSize() {
			return 4;
		}

		/**
		 * dest must hold at least width ints. The byte buffer is allocated on first use and reused
		 * for every later row.
		 */
		public void next(int[] dest) {
			if (byteArray == null) {
				byteArray = new byte[width * 4];
			}
			try {
				int length = MiscIO.read(in, byteArray);
				if (length != width * 4) {
					throw new IOException("only read " + length + " out of " + (width * 4) + " bytes");
				}
			} catch (IOException e) {
				// On a short read, y is set to height so isDone reports true and callers stop
				// asking for more rows, then the failure is rethrown unchecked.
				RuntimeException wrapper = new RuntimeException();
				wrapper.initCause(e);
				y = height;
				throw wrapper;
			}
			int i;
			for (i = 0; i < width; i++) {
				dest[i] =
					((byteArray[i * 4 + 0] & 0xFF) << 24)
						+ ((byteArray[i * 4 + 1] & 0xFF) << 16)
						+ ((byteArray[i * 4 + 2] & 0xFF) << 8)
						+ ((byteArray[i * 4 + 3] & 0xFF) << 0);
			}
			y++;
		}
	}

	/**
	 * Reads one byte per pixel straight into the caller's array, so dest must be exactly width
	 * bytes long for the length check to pass.
	 */
	private static class My1BytePixelIterator extends MySimplePixelIterator implements BytePixelIterator {
		My1BytePixelIterator(int width, int height, int type, InputStream in) {
			super(width, height, type, in);
		}

		@Override
		public int getPixelSize() {
			return 1;
		}

		public void next(byte[] dest) {
			try {
				int length = MiscIO.read(in, dest);
				if (length != width) {
					throw new IOException("only read " + length + " out of " + (1 * width) + " bytes");
				}
			} catch (IOException e) {
				RuntimeException wrapper = new RuntimeException();
				wrapper.initCause(e);
				y = height;
				throw wrapper;
			}
			y++;
		}
	}

	/**
	 * Reads the width and height from the header of a cached image file.
	 * @throws IOException
	 */
	public static Dimension getCachedImageBounds(File src, Dimension dest) throws IOException {

		// Reads only the 16-byte header; width is at offset 4 and height at offset 8. The pixel
		// data is not read.
		int t = 0;

		if (dest == null) {
			dest = new Dimension();
		}

		InputStream in = null;
		int ctr = 0;
		byte[] block = Closet.getByteArray(4096);

		try {
			in = new FileInputStream(src);

			while (ctr < 16) {
				t = in.read(block, ctr, 16 - ctr);
				if (t == -1)
					throw new IOException("Cached image is corrupt, unable to proceed.");
				ctr += t;
			}
			dest.width =
				((block[4] & 0xFF) << 24)
					+ ((block[5] & 0xFF) << 16)
					+ ((block[6] & 0xFF) << 8)
					+ (block[7] & 0xFF);
			dest.height =
				((block[8] & 0xFF) << 24)
					+ ((block[9] & 0xFF) << 16)
					+ ((block[10] & 0xFF) << 8)
					+ (block[11] & 0xFF);
		} finally {
			// If opening the file threw, in is still null; the resulting exception is swallowed by
			// the catch, and the block is returned to the pool either way.
			try {
				in.close();
			} catch (Throwable ignored) {
				//ignore
			}
			Closet.putByteArray(block);
		}

		return dest;
	}

	/**
	 * Reads the pixels of a cached image file into an int array.
	 *
	 * @param dest - should be at least big enough to hold the data
	 * @throws IOException
	 */
	public static void uncache(File src, int[] dest) throws IOException {

		int ctr = -1;

		//the width and height
		int width = -1;
		int height = -1;

		byte[] block = Closet.getByteArray(4096);
		ctr = 0;
		int t = 0;
		InputStream in = null;
		try {
			in = new FileInputStream(src);

			while (ctr < 16) {
				t = in.read(block, ctr, 16 - ctr);
				if (t == -1)
					throw new IOException("Cached image is corrupt, unable to proceed.");
				ctr += t;
			}
			width =
				((block[4] & 0xFF) << 24)
					+ ((block[5] & 0xFF) << 16)
					+ ((block[6] & 0xFF) << 8)
					+ (block[7] & 0xFF);
			height =
				((block[8] & 0xFF) << 24)
					+ ((block[9] & 0xFF) << 16)
					+ ((block[10] & 0xFF) << 8)
					+ (block[11] & 0xFF);

			//  read the pixel data one block at a time
			//
			ctr = 0;
			// Each pass fills the pooled buffer until read returns 0 or -1, then unpacks 4-byte
			// big-endian pixels into dest in row-major order. dest must hold at least width*height
			// ints.
			int read = 1;
			int intCtr = 0;
			while (ctr < width * height) {
				int offset = 0;
				read = 1;
				while (read > 0) {
					read = in.read(block, offset, block.length - offset);
					if (read > 0)
						offset += read;
				}
				if (offset == 0)
					throw new IOException("Cached image is truncated, unable to proceed.");
				int newInts = offset / 4; //each pixel is 4 bytes

				int intsHandled = 0;
				while (intsHandled < newInts) {
					// x is the column the next unpacked int falls in, so each inner chunk stops at
					// the end of the current row.
					int x = (intCtr + intsHandled) % width;
					int w = Math.min(newInts - intsHandled, width - x);
					for (int i = 0; i < w; i++) {
						dest[ctr++] =
							((block[i * 4 + 0 + 4 * intsHandled] & 0xFF) << 24)
								+ ((block[i * 4 + 1 + 4 * intsHandled] & 0xFF) << 16)
								+ ((block[i * 4 + 2 + 4 * intsHandled] & 0xFF) << 8)
								+ ((block[i * 4 + 3 + 4 * intsHandled] & 0xFF) << 0);
					}
					intsHandled += w;
				}
				intCtr += intsHandled;
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				in.close();
			} catch (Exception ignored) {
				//ignore
			}
			Closet.putByteArray(block);
		}
	}

	static private Color hColor;

	public static Color getHighlightColor() {
		if (hColor == null) {
			Color c = SystemColor.textHighlight;
			if (c.getAlpha() < 255) {
				hColor = c;
			} else {
				// Opaque highlight colors are darkened by 128 per channel, clamped at 0, and made
				// half transparent. Translucent system colors are used as they are.
				hColor = new Color(Math.max(c.getRed() - 128, 0), Math.max(c.getGreen() - 128, 0), Math.max(c.getBlue() - 128, 0), 128);
			}
		}
		return hColor;
	}

	public static Color diluteColor(Color c, int newAlpha) {
		// Scales the existing alpha rather than replacing it. For example, alpha 200 with newAlpha
		// 128 gives 200*128/255 = 100.
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha() * newAlpha / 255);
	}

	/**
	 * Mutable shapes are translated in place and the same object is returned. A Rectangle is
	 * converted to a float rectangle so fractional offsets survive. Other shapes produce a new
	 * transformed shape.
	 */
	public static Shape translate(Shape s, double dx, double dy) {
		if (s instanceof GeneralPath) {
			if (translateTransform == null)
				translateTransform = new AffineTransform();
			synchronized (translateTransform) {
				translateTransform.setToTranslation(dx, dy);
				((GeneralPath) s).transform(translateTransform);
			}
			return s;
		} else if (s instanceof Polygon) {
			((Polygon) s).translate((int) (dx + 0.5), (int) (dy + 0.5));
			return s;
		} else if (s instanceof RectangularShape) {
			RectangularShape r = (RectangularShape) s;
			if (r instanceof Rectangle) {
				Rectangle r2 = (Rectangle) r;
				r = new Rectangle2D.Float(r2.x, r2.y, r2.width, r2.height);
			}
			r.setFrame(r.getMinX() + dx, r.getMinY() + dy, r.getWidth(), r.getHeight());
			return r;
		} else if (s instanceof Area) {
			if (translateTransform == null)
				translateTransform = new AffineTransform();
			synchronized (translateTransform) {
				translateTransform.setToTranslation(dx, dy);
				((Area) s).transform(translateTransform);
			}
			return s;
		} else if (s instanceof Line2D) {
			Line2D l = (Line2D) s;
			l.setLine(l.getX1() + dx, l.getY1() + dy, l.getX2() + dx, l.getY2() + dy);
			return l;
		} else if (s instanceof QuadCurve2D) {
			QuadCurve2D q = (QuadCurve2D) s;
			q.setCurve(q.getX1() + dx, q.getY1() + dy, q.getCtrlX() + dx, q.getCtrlY() + dy, q.getX2() + dx, q.getY2() + dy);
			return q;
		} else if (s instanceof CubicCurve2D) {
			CubicCurve2D c = (CubicCurve2D) s;
			c.setCurve(
				c.getX1() + dx,
				c.getY1() + dy,
				c.getCtrlX1() + dx,
				c.getCtrlY1() + dy,
				c.getCtrlX2() + dx,
				c.getCtrlY2() + dy,
				c.getX2() + dx,
				c.getY2() + dy);
			return c;
		}
		if (translateTransform == null)
			translateTransform = new AffineTransform();
		synchronized (translateTransform) {
			translateTransform.setToTranslation(dx, dy);
			return translateTransform.createTransformedShape(s);
		}
	}

	public static AffineTransform getTransform(Paint p) {
		if (p instanceof Color) {
			return null;
		} else if (p instanceof IsTexturePaint) {
			return ((IsTexturePaint) p).getTransform();
		} else if (p instanceof RadialGradientPaintExt) {
			return ((RadialGradientPaintExt) p).getTransform();
		} else if (p instanceof GradientPaintExt) {
			return ((GradientPaintExt) p).getTransform();
		} else if (p instanceof CircularGradientPaintExt) {
			return ((CircularGradientPaintExt) p).getTransform();
		} else if (p instanceof AngularGradientPaint) {
			return ((AngularGradientPaint) p).getTransform();
		}

		return null;
	}

	public static BufferedImage transform(BufferedImage image, AffineTransform newTransform) {
		BufferedImage newImage = ImageUtilities.checkoutImage(image.getWidth(), image.getHeight(), image.getType(), true);
		Graphics2D g = newImage.createGraphics();
		g.setTransform(newTransform);
		g.drawImage(image, 0, 0, null);
		return newImage;
	}

	public static Paint transform(Paint p, AffineTransform newTransform) {
		if (p instanceof Color) {
			return p;
		} else if (AffineTransformUtils.isTranslation(newTransform)) {
			//a pure translation is applied by translating the paint itself
			return translate(p, newTransform.getTranslateX(), newTransform.getTranslateY());
		}
		if (p instanceof IsTexturePaint) {
			IsTexturePaint tp = (IsTexturePaint) p;
			tp.transform(newTransform);
			return tp;
		} else if (p instanceof RadialGradientPaintExt) {
			AffineTransform paintTransform = ((RadialGradientPaintExt) p).getTransform();
			Rectangle2D r = ((RadialGradientPaintExt) p).getBounds();
			r = AffineTransformUtils.transform(paintTransform, r);
			r = AffineTransformUtils.transform(newTransform, r);
			return new RadialGradientPaintExt(
				r,
				((RadialGradientPaintExt) p).getColors(),
				((RadialGradientPaintExt) p).getIntervals(),
				new AffineTransform());
		} else if (p instanceof GradientPaintExt) {
			AffineTransform paintTransform = ((GradientPaintExt) p).getTransform();
			Point2D p1 = ((GradientPaintExt) p).getStart();
			Point2D p2 = ((GradientPaintExt) p).getEnd();
			// These transform the points returned by the paint in place. The results are passed to
			// the new paint.
			paintTransform.transform(p1, p1);
			paintTransform.transform(p2, p2);
			newTransform.transform(p1, p1);
			newTransform.transform(p2, p2);
			return new GradientPaintExt(
				p1,
				p2,
				((GradientPaintExt) p).getIntervals(),
				((GradientPaintExt) p).getColors(),
				((GradientPaintExt) p).isCyclic(),
				new AffineTransform());
		} else if (p instanceof CircularGradientPaintExt) {
			AffineTransform paintTransform = ((CircularGradientPaintExt) p).getTransform();
			Point2D p1 = ((CircularGradientPaintExt) p).getPoint1();
			Point2D p2 = ((CircularGradientPaintExt) p).getPoint2();
			paintTransform.transform(p1, p1);
			paintTransform.transform(p2, p2);
			newTransform.transform(p1, p1);
			newTransform.transform(p2, p2);
			return new CircularGradientPaintExt(
				p1,
				p2,
				((CircularGradientPaintExt) p).getColors(),
				((CircularGradientPaintExt) p).getIntervals(),
				new AffineTransform());
		} else if (p instanceof AngularGradientPaint) {
			AffineTransform paintTransform = ((AngularGradientPaint) p).getTransform();
			paintTransform.concatenate(newTransform);
			return new AngularGradientPaint(
				((AngularGradientPaint) p).getCenter(),
				(((AngularGradientPaint) p).getPoint2()),
				((AngularGradientPaint) p).getColors(),
				((AngularGradientPaint) p).getIntervals(),
				paintTransform);
		}

		return p;
	}

	public static Paint translate(Paint p, double dx, double dy) {
		AffineTransform paintTransform = null;
		if (p instanceof RadialGradientPaintExt) {
			paintTransform = ((RadialGradientPaintExt) p).getTransform();
		} else if (p instanceof GradientPaintExt) {
			paintTransform = ((GradientPaintExt) p).getTransform();
		} else if (p instanceof CircularGradientPaintExt) {
			paintTransform = ((CircularGradientPaintExt) p).getTransform();
		} else if (p instanceof IsTexturePaint) {
			paintTransform = ((IsTexturePaint) p).getTransform();
		}
		// A paint with a non-identity transform lives in its own space. The device offset is
		// mapped through the inverse linear part, without translation, so the paint ends up moved
		// by dx and dy on screen. For example, a paint scaled by 2 moves by dx/2 in paint space.
		if (paintTransform != null && !paintTransform.isIdentity()) {
			double oldDX = dx;
			double oldDY = dy;
			double[] d = new double[6];
			AffineTransform t = paintTransform;
			try {
				t = t.createInverse();
			} catch (NoninvertibleTransformException e) {
				throw new RuntimeException(e.getLocalizedMessage());
			}
			t.getMatrix(d);
			dx = oldDX * d[0] + oldDY * d[2];
			dy = oldDX * d[1] + oldDY * d[3];
		}

		if (p instanceof IsTexturePaint) {
			Rectangle2D r = ((IsTexturePaint) p).getAnchorRect();
			translateRect(r, dx, dy);
			return ((IsTexturePaint) p).derive(r);
		} else if (p instanceof RadialGradientPaintExt) {
			Rectangle2D r = ((RadialGradientPaintExt) p).getBounds();
			translateRect(r, dx, dy);
			return new RadialGradientPaintExt(
				r,
				((RadialGradientPaintExt) p).getColors(),
				((RadialGradientPaintExt) p).getIntervals(),
				paintTransform);
		} else if (p instanceof GradientPaintExt) {
			Point2D p1 = ((GradientPaintExt) p).getStart();
			Point2D p2 = ((GradientPaintExt) p).getEnd();
			translatePoint(p1, dx, dy);
			translatePoint(p2, dx, dy);
			return new GradientPaintExt(
				p1,
				p2,
				((GradientPaintExt) p).getIntervals(),
				((GradientPaintExt) p).getColors(),
				((GradientPaintExt) p).isCyclic(),
				paintTransform);
		} else if (p instanceof CircularGradientPaintExt) {
			Point2D p1 = ((CircularGradientPaintExt) p).getPoint1();
			Point2D p2 = ((CircularGradientPaintExt) p).getPoint2();
			translatePoint(p1, dx, dy);
			translatePoint(p2, dx, dy);
			return new CircularGradientPaintExt(
				p1,
				p2,
				((CircularGradientPaintExt) p).getColors(),
				((CircularGradientPaintExt) p).getIntervals(),
				paintTransform);
		} else if (p instanceof AngularGradientPaint) {
			return ((AngularGradientPaint) p).translate(dx, dy);
		}

		return p;
	}

	private static void translatePoint(Point2D p, double tx, double ty) {
		if (p instanceof Point2D.Float) {
			p.setLocation(p.getX() + (float) tx, p.getY() + (float) ty);
		} else {
			p.setLocation(p.getX() + tx, p.getY() + ty);
		}
	}

	private static void translateRect(Rectangle2D r, double tx, double ty) {
		if (r instanceof Rectangle2D.Float) {
			r.setRect(r.getX() + (float) tx, r.getY() + (float) ty, r.getWidth(), r.getHeight());
		} else {
			r.setRect(r.getX() + tx, r.getY() + ty, r.getWidth(), r.getHeight());
		}
	}

	/**
	 * Returns a copy of the paint for the known paint types.  Other paints
	 * are returned as they are.
	 */
	public static Paint clonePaint(Paint p) {
		// Because CachingTexturePaint is caught by the first branch, the inner CachingTexturePaint
		// check below never matches.
		if (p instanceof CachingTexturePaint) {
			return (Paint) ((CachingTexturePaint) p).clone();
		} else if (p instanceof IsTexturePaint) {
			Rectangle2D r = ((IsTexturePaint) p).getAnchorRect();
			if (p instanceof CachingTexturePaint) {
				p = new CachingTexturePaint((CachingTexturePaint) p, r);
				return p;
			}
			return new CachingTexturePaint(
				((IsTexturePaint) p).getImage(),
				r);
		} else if (p instanceof RadialGradientPaintExt) {
			Rectangle2D r = ((RadialGradientPaintExt) p).getBounds();
			return new RadialGradientPaintExt(
				r,
				((RadialGradientPaintExt) p).getColors(),
				((RadialGradientPaintExt) p).getIntervals(),
				((RadialGradientPaintExt) p).getTransform());
		} else if (p instanceof GradientPaintExt) {
			Point2D p1 = ((GradientPaintExt) p).getStart();
			Point2D p2 = ((GradientPaintExt) p).getEnd();
			return new GradientPaintExt(
				p1,
				p2,
				((GradientPaintExt) p).getIntervals(),
				((GradientPaintExt) p).getColors(),
				((GradientPaintExt) p).isCyclic(),
				((GradientPaintExt) p).getTransform());
		} else if (p instanceof CircularGradientPaintExt) {
			Point2D p1 = ((CircularGradientPaintExt) p).getPoint1();
			Point2D p2 = ((CircularGradientPaintExt) p).getPoint2();
			return new CircularGradientPaintExt(
				p1,
				p2,
				((CircularGradientPaintExt) p).getColors(),
				((CircularGradientPaintExt) p).getIntervals(),
				((CircularGradientPaintExt) p).getTransform());
		} else if (p instanceof AngularGradientPaint) {
			return new AngularGradientPaint(
				((AngularGradientPaint) p).getCenter(),
				(((AngularGradientPaint) p).getColors()),
				((AngularGradientPaint) p).getIntervals(),
				((AngularGradientPaint) p).getInitialAngle(),
				((AngularGradientPaint) p).getTransform());
		}

		return p;
	}

	public static Rectangle2D createRectangle(Point2D p1, Point2D p2) {
		double x1 = p1.getX();
		double y1 = p1.getY();
		double x2 = p2.getX();
		double y2 = p2.getY();
		double minX = Math.min(x1, x2);
		double maxX = Math.max(x1, x2);
		double minY = Math.min(y1, y2);
		double maxY = Math.max(y1, y2);
		return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
	}

	/**
	 * Interpolates every channel, including alpha, and rounds by adding 0.5. Progress 0 gives a
	 * and 1 gives b.
	 */
	public static Color blendColors(Color a, Color b, float progress) {
		return new Color(
			(int) ((1 - progress) * a.getRed() + progress * b.getRed() + .5f),
			(int) ((1 - progress) * a.getGreen() + progress * b.getGreen() + .5f),
			(int) ((1 - progress) * a.getBlue() + progress * b.getBlue() + .5f),
			(int) ((1 - progress) * a.getAlpha() + progress * b.getAlpha() + .5f));
	}

	private static RTFEditorKit RTFKit = null;

	public static RTFEditorKit getRTFEditorKit() {
		if (RTFKit == null)
			RTFKit = new RTFEditorKit();
		return RTFKit;
	}

	private static HTMLEditorKit HTMLKit = null;

	public static HTMLEditorKit getHTMLEditorKit() {
		if (HTMLKit == null)
			HTMLKit = new HTMLEditorKit();
		return HTMLKit;
	}

	/**
	 * Moves newPoint around originalPoint, keeping its distance, so that the
	 * angle between them is a multiple of increments.
	 */
	public static void snapPoint(Point2D originalPoint, Point2D newPoint, double increments) {
		snapPoint(originalPoint, newPoint, increments, 0.0);
	}

	/**
	 * Moves newPoint around originalPoint, keeping its distance, so that the
	 * angle between them is a multiple of increments plus <code>offset</code>.
	 */
	public static void snapPoint(Point2D originalPoint, Point2D newPoint, double increments, double offset) {
		double distance = newPoint.distance(originalPoint);
		double theta = Math.atan2(newPoint.getY() - originalPoint.getY(), newPoint.getX() - originalPoint.getX());
		theta -= offset;
		int i;
		// Rounds to the nearest multiple away from zero on halves. For example, theta 50 degrees
		// with 45-degree increments gives i=1, and -50 degrees gives -1.
		if (theta < 0) {
			i = (int) (theta / increments - 0.5);
		} else {
			i = (int) (theta / increments + 0.5);
		}
		theta = i * increments + offset;
		newPoint.setLocation(originalPoint.getX() + distance * Math.cos(theta), originalPoint.getY() + distance * Math.sin(theta));
	}

	/**
	 * Projects newPoint onto the line through originalPoint at the given
	 * angle.
	 */
	public static void snapPointToDirection(Point2D originalPoint, Point2D newPoint, double angle) {
		double delta_x = newPoint.getX() - originalPoint.getX();
		double delta_y = newPoint.getY() - originalPoint.getY();
		double u_x = Math.cos(angle);
		double u_y = Math.sin(angle);
		// The dot product with the unit direction is the signed length of the projection, so the
		// point keeps only its component along the angle.
		double dotproduct = delta_x * u_x + delta_y * u_y;
		double new_delta_x = dotproduct * u_x;
		double new_delta_y = dotproduct * u_y;
		newPoint.setLocation(originalPoint.getX() + new_delta_x, originalPoint.getY() + new_delta_y);
	}

	public static BufferedImage flipHorizontal(BufferedImage image) {
		BufferedImage newImage = ImageUtilities.checkoutImage(image.getWidth(), image.getHeight(), image.getType(), true);
		Graphics2D g = newImage.createGraphics();
		AffineTransform flip = new AffineTransform();
		// Flips about the image center by translating to it, mirroring, and translating back. With
		// an even size the result maps onto the same pixels.
		flip.translate(image.getWidth() / 2.0, image.getHeight() / 2.0);
		flip.concatenate(new AffineTransform(-1, 0, 0, 1, 0, 0));
		flip.translate(-image.getWidth() / 2.0, -image.getHeight() / 2.0);
		g.setTransform(flip);
		g.drawImage(image, 0, 0, null);
		return newImage;
	}

	public static BufferedImage flipVertical(BufferedImage image) {
		BufferedImage newImage = ImageUtilities.checkoutImage(image.getWidth(), image.getHeight(), image.getType(), true);
		Graphics2D g = newImage.createGraphics();
		AffineTransform flip = new AffineTransform();
		flip.translate(image.getWidth() / 2.0, image.getHeight() / 2.0);
		flip.concatenate(new AffineTransform(1, 0, 0, -1, 0, 0));
		flip.translate(-image.getWidth() / 2.0, -image.getHeight() / 2.0);
		g.setTransform(flip);
		g.drawImage(image, 0, 0, null);
		return newImage;
	}

	public static Point2D flipHorizontal(Point2D p, Rectangle2D bounds) {
		double x = p.getX();
		double y = p.getY();
		double dx = x - bounds.getX();
		x = bounds.getX() + bounds.getWidth() - dx;
		return new Point2D.Double(x, y);
	}

	public static Point2D flipVertical(Point2D p, Rectangle2D bounds) {
		double x = p.getX();
		double y = p.getY();
		double dy = y - bounds.getY();
		y = bounds.getY() + bounds.getHeight() - dy;
		return new Point2D.Double(x, y);
	}

	public static Rectangle2D flipHorizontal(Rectangle2D r, Rectangle2D bounds) {
		double x1 = r.getX();
		double x2 = r.getX() + r.getWidth();
		double y1 = r.getY();
		double y2 = r.getY() + r.getHeight();
		double dx1 = x1 - bounds.getX();
		double dx2 = x2 - bounds.getX();
		// Both edges are mirrored and swapped, so the result keeps a non-negative width.
		x2 = bounds.getX() + bounds.getWidth() - dx1;
		x1 = bounds.getX() + bounds.getWidth() - dx2;
		return new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1);
	}

	public static Rectangle2D flipVertical(Rectangle2D r, Rectangle2D bounds) {
		double x1 = r.getX();
		double x2 = r.getX() + r.getWidth();
		double y1 = r.getY();
		double y2 = r.getY() + r.getHeight();
		double dy1 = y1 - bounds.getY();
		double dy2 = y2 - bounds.getY();
		y2 = bounds.getY() + bounds.getHeight() - dy1;
		y1 = bounds.getY() + bounds.getHeight() - dy2;
		return new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1);
	}

	public static float RGBtoRYB(float hue) {

		// Wraps the hue into the range 0 to 1. For example, 1.25 becomes 0.25 and -0.25 becomes
		// 0.75.
		if (hue > 0) {
			hue -= (int) hue;
		} else {
			hue = -hue;
			hue -= (int) hue;
			hue = -hue + 1f;
		}

		// Piecewise remapping: hues below 1/3 are halved, and 1/3 to 2/3 is stretched onto 1/6 to
		// 2/3. Values above 2/3 are unchanged, so the pieces meet at 1/6 and 2/3.
		if (hue < 0.33333333) {
			hue = (hue / 2);
		} else if (hue < 0.6666667) {
			hue = ((hue - 0.33333f) * 3 / 2 + 0.16667f);
		}

		return hue;

	}

	public static float RYBtoRGB(float hue) {

		while (hue < 0) {
			hue += 1;
		}
		while (hue > 1) {
			hue -= 1;
		}

		// This is the inverse of RGBtoRYB: below 1/6 doubles, 1/6 to 2/3 maps back onto 1/3 to
		// 2/3, and above is unchanged. For example, 0.1 becomes 0.2.
		if (hue < 0.166666667) {
			hue = hue * 2;
		} else if (hue < 0.6666667) {
			hue = hue * 0.6666666f + 0.222222f;
		}

		return hue;

	}

	public static Rectangle2D getBounds(Shape s) {
		return getBounds(s, null, null);
	}

	public static Rectangle2D getBounds(Shape s, AffineTransform transform) {
		return getBounds(s, transform, null);
	}

	public static Rectangle2D getBounds(Shape s, Rectangle2D dest) {
		return getBounds(s, null, dest);
	}

	/**
	 * Works through a shape's path iterators to find its bounds.  Because
	 * curves potentially exit the bounds of a generic path, if that's what's
	 * being transformed, we must build our parser around a PathIterator.
	 */
	public static Rectangle2D getBounds(Shape s, AffineTransform transform, Rectangle2D dest) {
		return getBounds(s.getPathIterator(transform), dest);
	}

	/**
	 * Works through a shape's path iterators to find its bounds.  Because
	 * curves potentially exit the bounds of a generic path, if that's what's
	 * being transformed, we must build our parser around a PathIterator.
	 */
	public static Rectangle2D getBounds(PathIterator i, Rectangle2D dest) {

		// Computes exact bounds, including the extremes curves reach between their end points,
		// rather than the hull of the control points. Each segment starts at lastX and lastY, the
		// end of the previous segment.
		float data[] = new float[6];
		float[] bounds = null;
		float lastX = -1, lastY = -1;
		float[] x_coeff = new float[4];
		float[] y_coeff = new float[4];

		// An iterator with no segments has no bounds, so EmptyShapeException is thrown instead of
		// returning a rectangle.
		if (i.isDone())
			throw new EmptyShapeException("This PathIterator is empty.");
		while (!i.isDone()) {
			int k = i.currentSegment(data);
			// A moveTo only records the pen position. It extends the bounds only when a drawing
			// segment follows, so a trailing moveTo is ignored.
			if (k == PathIterator.SEG_MOVETO) {
				lastX = data[0];
				lastY = data[1];
				i.next();
				continue;
			} else if (k == PathIterator.SEG_CLOSE) {
				i.next();
				continue;
			}

			// The start point of each drawing segment is folded into the bounds before its own
			// points.
			if (bounds == null) {
				bounds = new float[] { lastX, lastY, lastX, lastY };
			} else {
				if (lastX < bounds[0])
					bounds[0] = lastX;
				if (lastY < bounds[1])
					bounds[1] = lastY;
				if (lastX > bounds[2])
					bounds[2] = lastX;
				if (lastY > bounds[3])
					bounds[3] = lastY;
			}
			if (k == PathIterator.SEG_LINETO) {
				if (data[0] < bounds[0])
					bounds[0] = data[0];
				if (data[1] < bounds[1])
					bounds[1] = data[1];
				if (data[0] > bounds[2])
					bounds[2] = data[0];
				if (data[1] > bounds[3])
					bounds[3] = data[1];
				lastX = data[0];
				lastY = data[1];
			} else if (k == PathIterator.SEG_QUADTO) {
				float t;

				//endpoint
				if (data[2] < bounds[0])
					bounds[0] = data[2];
				if (data[3] < bounds[1])
					bounds[1] = data[3];
				if (data[2] > bounds[2])
					bounds[2] = data[2];
				if (data[3] > bounds[3])
					bounds[3] = data[3];

				// These are the quadratic power coefficients a*t*t + b*t + c for the curve from
				// lastX through control data[0] to data[2]. For 0, 10, 0 they give a=-20, b=20,
				// c=0.
				x_coeff[0] = lastX - 2 * data[0] + data[2];
				x_coeff[1] = -2 * lastX + 2 * data[0];
				x_coeff[2] = lastX;

				y_coeff[0] = lastY - 2 * data[1] + data[3];
				y_coeff[1] = -2 * lastY + 2 * data[1];
				y_coeff[2] = lastY;

				//find the parameter where the derivative of the x equation is 0
				t = -x_coeff[1] / (2 * x_coeff[0]);
				if (t > 0 && t < 1) {
					float x = (x_coeff[0] * t * t + x_coeff[1] * t + x_coeff[2]);
					if (x < bounds[0])
						bounds[0] = x;
					if (x > bounds[2])
						bounds[2] = x;
				}

				//find the parameter where the derivative of the y equation is 0
				t = -y_coeff[1] / (2 * y_coeff[0]);
				if (t > 0 && t < 1) {
					float y = (y_coeff[0] * t * t + y_coeff[1] * t + y_coeff[2]);
					if (y < bounds[1])
						bounds[1] = y;
					if (y > bounds[3])
						bounds[3] = y;
				}

				lastX = data[2];
				lastY = data[3];

			} else if (k == PathIterator.SEG_CUBICTO) {
				float t;
				float det;

				if (data[4] < bounds[0])
					bounds[0] = data[4];
				if (data[5] < bounds[1])
					bounds[1] = data[5];
				if (data[4] > bounds[2])
					bounds[2] = data[4];
				if (data[5] > bounds[3])
					bounds[3] = data[5];

				// These are cubic power coefficients a*t^3 + b*t^2 + c*t + d for the x coordinate.
				// The derivative 3a*t^2 + 2b*t + c has discriminant 4b^2 - 12ac, computed next.
				x_coeff[0] = -lastX + 3 * data[0] - 3 * data[2] + data[4];
				x_coeff[1] = 3 * lastX - 6 * data[0] + 3 * data[2];
				x_coeff[2] = -3 * lastX + 3 * data[0];
				x_coeff[3] = lastX;

				y_coeff[0] = -lastY + 3 * data[1] - 3 * data[3] + data[5];
				y_coeff[1] = 3 * lastY - 6 * data[1] + 3 * data[3];
				y_coeff[2] = -3 * lastY + 3 * data[1];
				y_coeff[3] = lastY;

				//find the parameter(s) where the derivative of the x equation is 0
				if (x_coeff[0] == 0 && x_coeff[1] != 0) {
					//special case where it looks like a cubic equation, but it
					// really isn't
					//solve for the derivative of the equation like it's linear
					t = -x_coeff[2] / (2 * x_coeff[1]);
					if (t > 0 && t < 1) {
						float x = (
							x_coeff[0] * t * t * t
								+ x_coeff[1] * t * t
								+ x_coeff[2] * t
								+ x_coeff[3]);
						if (x < bounds[0])
							bounds[0] = x;
						if (x > bounds[2])
							bounds[2] = x;
					}
				} else {
					//general case, where it is a cubic equation
					det = (4 * x_coeff[1] * x_coeff[1] - 12 * x_coeff[0] * x_coeff[2]);
					if (det < 0) {
						//  there are no roots of the derivative to this equation
						//  so there are no local extremes
						//
					} else if (det == 0) {
						//  one root of the derivative to this equation
						//  so handle as possible local min or local max
						//here, there is only one root t
						t = -2 * x_coeff[1] / (6 * x_coeff[0]);
						if (t > 0 && t < 1) {
							float x = (
								x_coeff[0] * t * t * t
									+ x_coeff[1] * t * t
									+ x_coeff[2] * t
									+ x_coeff[3]);
							if (x < bounds[0])
								bounds[0] = x;
							if (x > bounds[2])
								bounds[2] = x;
						}
					} else {
						//  two roots of the derivative to this equation
						//  so handle as possible local min or local max
						//
						det = (float) Math.sqrt(det);
						// The two roots of the derivative are (-2b ± sqrt(det)) / (6a). Each
						// inside (0,1) is evaluated and may extend the bounds.
						t = (-2 * x_coeff[1] + det) / (6 * x_coeff[0]);
						if (t > 0 && t < 1) {
							float x = (
								x_coeff[0] * t * t * t
									+ x_coeff[1] * t * t
									+ x_coeff[2] * t
									+ x_coeff[3]);
							if (x < bounds[0])
								bounds[0] = x;
							if (x > bounds[2])
								bounds[2] = x;
						}
						t = (-2 * x_coeff[1] - det) / (6 * x_coeff[0]);
						if (t > 0 && t < 1) {
							float x = (
								x_coeff[0] * t * t * t
									+ x_coeff[1] * t * t
									+ x_coeff[2] * t
									+ x_coeff[3]);
							if (x < bounds[0])
								bounds[0] = x;
							if (x > bounds[2])
								bounds[2] = x;
						}
					}
				}
				//find the parameter(s) where the derivative of the y equation is 0
				if (y_coeff[0] == 0 && y_coeff[1] != 0) {
					//special case where it looks like a cubic equation, but it
					// really isn't
					//solve for the derivative of the equation like it's linear
					t = -y_coeff[2] / (2 * y_coeff[1]);
					if (t > 0 && t < 1) {
						float y = (
							y_coeff[0] * t * t * t
								+ y_coeff[1] * t * t
								+ y_coeff[2] * t
								+ y_coeff[3]);
						if (y < bounds[1])
							bounds[1] = y;
						if (y > bounds[3])
							bounds[3] = y;
					}
				} else {
					//general case, where it is a cubic equation
					det = (4 * y_coeff[1] * y_coeff[1] - 12 * y_coeff[0] * y_coeff[2]);
					if (det < 0) {
						//  there are no roots of the derivative to this equation
						//  so there are no local extremes
						//
					} else if (det == 0) {
						//  one root of the derivative to this equation
						//  so handle as possible local min or local max
						//here, there is only one root t
						t = -2 * y_coeff[1] / (6 * y_coeff[0]);
						if (t > 0 && t < 1) {
							float y = (
								y_coeff[0] * t * t * t
									+ y_coeff[1] * t * t
									+ y_coeff[2] * t
									+ y_coeff[3]);
							if (y < bounds[1])
								bounds[1] = y;
							if (y > bounds[3])
								bounds[3] = y;
						}
					} else {
						//  two roots of the derivative to this equation
						//  so handle as possible local min or local max
						//
						det = (float) Math.sqrt(det);
						t = (-2 * y_coeff[1] + det) / (6 * y_coeff[0]);
						if (t > 0 && t < 1) {
							float y = (
								y_coeff[0] * t * t * t
									+ y_coeff[1] * t * t
									+ y_coeff[2] * t
									+ y_coeff[3]);
							if (y < bounds[1])
								bounds[1] = y;
							if (y > bounds[3])
								bounds[3] = y;
						}
						t = (-2 * y_coeff[1] - det) / (6 * y_coeff[0]);
						if (t > 0 && t < 1) {
							float y = (
								y_coeff[0] * t * t * t
									+ y_coeff[1] * t * t
									+ y_coeff[2] * t
									+ y_coeff[3]);
							if (y < bounds[1])
								bounds[1] = y;
							if (y > bounds[3])
								bounds[3] = y;
						}
					}
				}

				lastX = data[4];
				lastY = data[5];
			}
			i.next();
		}

		// This is reached only when the path has moveTo or close segments but no drawing segments.
		// The bounds then collapse to the last moveTo point, with zero width and height.
		if (bounds == null) {
			bounds = new float[] { lastX, lastY, lastX, lastY };
		}

		// When dest is given it is overwritten and returned, so callers can reuse a rectangle
		// instead of allocating one.
		if (dest != null) {
			dest.setFrame(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
			return dest;
		}
		return new Rectangle2D.Float(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
	}

	/**
	 * Returns the panel background color, slightly darkened.
	 */
	public static Color getDarkenedBackgroundColor() {
		Color bkgnd = getColor("Panel.background", Color.gray);
		return getDarkenedColor(bkgnd);
	}

	public static void setEnabled(Container container, boolean state) {
		setEnabled(container, state, new Component[] {});
	}

	public static void setEnabled(Container container, boolean state, Component[] exceptFor) {
		for (int i = 0; i < container.getComponentCount(); i++) {
			Component c = container.getComponent(i);
			boolean keepGoing = true;
			if (exceptFor != null) {
				for (int j = 0; j < exceptFor.length; j++) {
					if (c == exceptFor[j])
						keepGoing = false;
				}
			}
			if (keepGoing) {
				c.setEnabled(state);
				// Combo boxes are enabled as a whole without visiting their children, so their
				// internal parts keep their own state.
				if (c instanceof Container && (!(c instanceof JComboBox))) {
					setEnabled((Container) c, state, exceptFor);
				}
			}
		}
	}

	/**
	 * Behaves like StringBuffer.append(), except that this works for
	 * AttributedStrings.  The attributes of both strings are kept.
	 */
	public static AttributedString concatenate(AttributedString s1, AttributedString s2) {
		// Attributes are copied run by run. The second string's runs are shifted by the first
		// string's length, so the attributes line up with the joined text.
		AttributedString newString = new AttributedString(getString(s1) + getString(s2));
		AttributedCharacterIterator firstIterator = s1.getIterator();
		AttributedCharacterIterator secondIterator = s2.getIterator();
		int position = 0;
		while (position < firstIterator.getEndIndex()) {
			firstIterator.setIndex(position);
			Map<AttributedCharacterIterator.Attribute, Object> map = firstIterator.getAttributes();
			newString.addAttributes(map, position, firstIterator.getRunLimit());
			position = firstIterator.getRunLimit();
		}
		int offset = position;
		position = 0;
		while (position < secondIterator.getEndIndex()) {
			secondIterator.setIndex(position);
			Map<AttributedCharacterIterator.Attribute, Object> map = secondIterator.getAttributes();
			newString.addAttributes(map, position + offset, secondIterator.getRunLimit() + offset);
			position = secondIterator.getRunLimit();
		}
		return newString;
	}

	/**
	 * Converts and returns the characters of the object as a string.
	 */
	public static String getString(Object originalString) {
		if (originalString == null)
			return null;
		if (originalString instanceof String)
			return (String) originalString;
		else if (originalString instanceof AttributedString) {
			return getString(((AttributedString) originalString).getIterator());
		} else if (originalString instanceof CharacterIterator) {
			CharacterIterator i = (CharacterIterator) originalString;
			StringBuffer sb = new StringBuffer(i.getEndIndex());
			char ch = i.first();
			while (ch != CharacterIterator.DONE) {
				sb.append(ch);
				ch = i.next();
			}
			return sb.toString();
		} else {
			throw new IllegalArgumentException(
				"The parameter to getString() must be a String, AttributedString, or a CharacterIterator.  Illegal type: "
				+ originalString.getClass().getName());
		}
	}

	/**
	 * Returns the color painted over gray, with 15 subtracted from each of
	 * its red, green and blue components.
	 */
	public static Color getDarkenedColor(Color c) {
		c = getColor(c, Color.gray);
		if (c == null)
			c = Color.gray;
		c = new Color(Math.max(0, c.getRed() - 15), Math.max(0, c.getGreen() - 15), Math.max(0, c.getBlue() - 15), c.getAlpha());
		return c;
	}

	/**
	 * Returns the color painted over gray, with 15 added to each of its red,
	 * green and blue components.
	 */
	public static Color getLightenedColor(Color c) {
		c = getColor(c, Color.gray);
		if (c == null)
			c = Color.gray;
		c = new Color(Math.min(255, c.getRed() + 15), Math.min(255, c.getGreen() + 15), Math.min(255, c.getBlue() + 15), c.getAlpha());
		return c;
	}

	/**
	 * Converts a color to the nearest color that is websafe.
	 */
	public static Color makeWebsafe(Color color) {
		int r = color.getRed();
		int g = color.getGreen();
		int b = color.getBlue();
		// Each channel snaps to the nearest multiple of 51. The thresholds lie halfway between
		// steps; for example, 76 becomes 51 and 77 becomes 102.
		if (r <= 25) {
			r = 0;
		} else if (r <= 76) {
			r = 51;
		} else if (r <= 127) {
			r = 102;
		} else if (r <= 178) {
			r = 153;
		} else if (r <= 229) {
			r = 204;
		} else {
			r = 255;
		}
		if (g <= 25) {
			g = 0;
		} else if (g <= 76) {
			g = 51;
		} else if (g <= 127) {
			g = 102;
		} else if (g <= 178) {
			g = 153;
		} else if (g <= 229) {
			g = 204;
		} else {
			g = 255;
		}
		if (b <= 25) {
			b = 0;
		} else if (b <= 76) {
			b = 51;
		} else if (b <= 127) {
			b = 102;
		} else if (b <= 178) {
			b = 153;
		} else if (b <= 229) {
			b = 204;
		} else {
			b = 255;
		}
		return new Color(r, g, b, color.getAlpha());
	}

	private static final Color defaultFocusColor = new Color(0, 0, 128);
	private static Stroke thickStroke1;
	private static Stroke thickStroke2;
	private static Stroke thickStroke3;

	public static Color getFocusColor(float opacity) {
		Color color;
		if (UIManager.getColor("accentDark") != null) {
			color = UIManager.getColor("accentDark");
		} else {
			color = defaultFocusColor;
		}
		// Opacity is clamped so values outside 0 to 1 still give a valid alpha. For example, 0.125
		// gives 31.
		int alpha = Math.max(
			0,
			Math.min(255, (int) (255 * opacity)));
		color = new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
		return color;
	}

	/**
	 * Paints a focus indicator over the shape.  Anti-aliasing is turned on
	 * while painting.
	 */
	public static void paintFocus(Graphics2D g, Shape shape) {
		paintFocus(g, shape, false);
	}

	public static void paintLightFrame(Graphics2D g, Rectangle r) {
		Object oldHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(new Color(0, 0, 0, 20));
			g.setStroke(new BasicStroke(2));
			g.draw(
				new RoundRectangle2D.Float(r.x - 2, r.y - 1, r.width + 3, r.height + 2, 3, 3));
			g.setColor(new Color(0, 0, 0, 30));
			g.setStroke(new BasicStroke(1));
			g.draw(
				new RoundRectangle2D.Float(r.x - 1, r.y, r.width + 1, r.height + 0, 3, 3));
		} finally {
			// A null previous hint is not restored, so antialiasing stays on in that case.
			if (oldHint != null) {
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
			}
		}
	}

	public static void paintFocusFrame(Graphics2D g, Rectangle r) {
		paintFocus(g, new RoundRectangle2D.Float(r.x - 1, r.y, r.width + 1, r.height + 0, 3, 3));
	}

	/**
	 * Paints a focus indicator over the shape.  Anti-aliasing is turned on
	 * while painting.
	 */
	public static void paintFocus(Graphics2D g, Shape shape, boolean heavy) {
		Color color = MiscAWT.getFocusColor(.125f);
		paintFocus(g, shape, color, heavy);
	}

	/**
	 * Paints a focus indicator over the shape in the given color.
	 */
	public static void paintFocus(Graphics2D g, Shape shape, Color color) {
		paintFocus(g, shape, color, false);
	}

	/**
	 * Paints a focus indicator over the shape in the given color.
	 * Anti-aliasing is turned on while painting.
	 */
	public static void paintFocus(Graphics2D g, Shape shape, Color color, boolean heavy) {
		Paint oldPaint = g.getPaint();
		Stroke oldStroke = g.getStroke();

		Object oldAntialias = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// The strokes are created once and shared. Light focus draws widths 6 then 4, and heavy
		// focus draws 4 then 8, with the second pass at alpha 128.
		if (thickStroke1 == null)
			thickStroke1 = new BasicStroke(6, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		if (thickStroke2 == null)
			thickStroke2 = new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		if (thickStroke3 == null)
			thickStroke3 = new BasicStroke(8, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

		g.setColor(color);
		if (heavy) {
			g.setStroke(thickStroke2);
		} else {
			g.setStroke(thickStroke1);
		}
		g.draw(shape);
		color = new Color(color.getRed(), color.getGreen(), color.getBlue(), 128);
		g.setColor(color);
		if (heavy) {
			g.setStroke(thickStroke3);
		} else {
			g.setStroke(thickStroke2);
		}
		g.draw(shape);

		// Paint, stroke and antialias hint are restored so the caller's graphics state is
		// unchanged.
		g.setStroke(oldStroke);
		g.setPaint(oldPaint);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialias);
	}

	public static void tintPanel(JComponent component, Color fill) {

		//contents that do not want to be tinted can set this flag
		if (Boolean.FALSE.equals(component.getClientProperty("tintable"))) {
			return;
		}

		component.setBackground(fill);
		component.setOpaque(fill != null);

		if (component instanceof JPanel) {
			JPanel panel = (JPanel) component;

			Component[] c = panel.getComponents();
			for (int i = 0; i < c.length; i++) {
				if ((!(c[i] instanceof JComponent))
					|| (!Boolean.FALSE.equals(((JComponent) c[i]).getClientProperty("tintable")))) {
					if (c[i] instanceof JPanel) {
						tintPanel((JPanel) c[i], fill);
					} else if (c[i] instanceof JTextComponent) {
						//do nothing
					} else if (c[i] instanceof JComboBox) {
						// Combo boxes are tinted only on the Mac with a Java version of at least
						// 1.39 as reported by SystemConfiguration. Text components are never
						// tinted.
						if (OSTricks.usingMac && SystemConfiguration.getJavaVersion() >= 1.39) {
							c[i].setBackground(fill);
							((JComboBox) c[i]).setOpaque(true);
						}
					} else {
						c[i].setBackground(fill);
					}
				}
			}
		} else if (component instanceof JToolBar) {
			Component[] c = component.getComponents();
			for (int i = 0; i < c.length; i++) {
				if (c[i] instanceof JComponent && !(c[i] instanceof JTextComponent)) {
					tintPanel((JComponent) c[i], fill);
				}
			}
		}

	}

	/**
	 * Returns the named color, translated based on what is underneath it.
	 */
	public static Color getColor(String colorName, Color bkgnd) {
		Color c = (UIManager.getDefaults()).getColor(colorName);
		if (c == null)
			return null;
		c = getColor(c, bkgnd);
		return c;
	}

	static BufferedImage scratchColorImage = new BufferedImage(3, 3, BufferedImage.TYPE_INT_RGB);

	/**
	 * Composites the color over the background in a 3x3 scratch image and reads the center pixel.
	 * The result is always opaque; for example, 50% white over black gives roughly mid gray. A
	 * null background means black.
	 */
	public static Color getColor(Color c, Color bkgnd) {
		Color color;
		// The scratch image is shared, so painting and reading it must happen under its lock.
		synchronized (scratchColorImage) {
			Graphics g = scratchColorImage.getGraphics();
			if (bkgnd == null)
				bkgnd = Color.black;
			g.setColor(bkgnd);
			g.fillRect(0, 0, 3, 3);
			g.setColor(c);
			g.fillRect(0, 0, 3, 3);
			color = new Color(scratchColorImage.getRGB(1, 1));
		}
		return color;
	}

	/**
	 * Returns an rgb color value in hex.  The red, green and blue component
	 * each have 2 hex digits.
	 */
	public static String RGBtoHex(Color c) {
		String r = Integer.toHexString(c.getRed());
		String g = Integer.toHexString(c.getGreen());
		String b = Integer.toHexString(c.getBlue());
		// Integer.toHexString never returns an empty string, so only the padding below takes
		// effect. For example, 5 becomes "05".
		if (r == "")
			r = "00";
		if (g == "")
			g = "00";
		if (b == "")
			b = "00";
		if (r.length() < 2)
			r = "0" + r;
		if (g.length() < 2)
			g = "0" + g;
		if (b.length() < 2)
			b = "0" + b;
		return r.toUpperCase() + g.toUpperCase() + b.toUpperCase();
	}

	/**
	 * Returns true if the shape is a rectangle.  This can be relatively
	 * expensive since it instantiates an Area object.  Note that a degenerate
	 * rectangle (one with a width or height of 0) will be considered a
	 * rectangle.
	 */
	public static boolean isRectangle(Shape shape) {
		Area a = new Area(shape);
		return a.isRectangular();
	}

	/**
	 * Returns the color that a paint fills with, sampled from a small
	 * scaled-down rendering of the paint.
	 */
	public static Color paintToColor(Paint p) {
		if (p instanceof Color)
			return (Color) p;

		BufferedImage t = null;
		boolean checked = false;
		checked = true;
		// The paint is rendered at 100x100, then scaled to 2x2, so the sampled pixel holds an
		// average of one quarter of the fill.
		t = ImageUtilities.checkoutImage(100, 100, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = t.createGraphics();
		g2d.setPaint(p);
		g2d.fillRect(0, 0, 100, 100);
		g2d.dispose();

		BufferedImage bi = ImageUtilities.checkoutImage(2, 2, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bi.createGraphics();
		g2.drawImage(t, 0, 0, 2, 2, null);
		g2.dispose();
		int pixel = bi.getRGB(1, 1);
		// Both pooled images are checked back in once the pixel has been read.
		ImageUtilities.checkinImage(bi);
		int alpha = (pixel >> 24) & 0xFF;
		int r = (pixel >> 16) & 0xFF;
		int g = (pixel >> 8) & 0xFF;
		int b = (pixel >> 0) & 0xFF;
		Color ret = new Color(r, g, b, alpha);
		if (checked)
			ImageUtilities.checkinImage(t);

		return ret;

	}

	static int threadCtr = 0;

	/**
	 * If this is called on the event dispatch thread, the runnable's operation
	 * is executed on a separate thread and may or may not be blocked, as
	 * specified by <code>blockSwingEDTCaller</code>.  If the current thread is
	 * not swing's event dispatch thread, then the runnable runs on the current
	 * thread if <code>blockNonSwingEDTCaller</code> is true, and on a new
	 * thread otherwise.
	 *
	 * @param blockSwingEDTCaller If this is true, then the calling thread will
	 * wait for the parallel runnable to complete.  If this is false and the
	 * calling thread is Swing's event dispatch, then the parallel thread will
	 * not be joined.
	 * @param blockNonSwingEDTCaller If this is true, then the operation will
	 * execute before the calling thread continues.
	 */
	public static void runOffEventDispatchThread(boolean blockSwingEDTCaller, boolean blockNonSwingEDTCaller, Runnable runnable) {
		// On the EDT the work always goes to a new named daemon thread. Joining is optional, and
		// an interrupted join is rethrown unchecked.
		if (SwingUtilities.isEventDispatchThread()) {
			String name = "MiscAWT Thread #" + (threadCtr++);
			Thread offEDT = new Thread(runnable, name);
			offEDT.setDaemon(true);
			offEDT.start();
			if (blockSwingEDTCaller) {
				try {
					offEDT.join();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		} else if (blockNonSwingEDTCaller) {
			runnable.run();
		} else {
			// Off the EDT without blocking, an unnamed daemon thread is started, so it will not
			// keep the JVM alive.
			Thread offEDT = new Thread(runnable);
			offEDT.setDaemon(true);
			offEDT.start();
		}
	}

	/**
	 * The same as calling
	 * <code>runOffEventDispatchThread(blockCaller, blockCaller, runnable)</code>.
	 */
	public static void runOffEventDispatchThread(boolean blockCaller, Runnable runnable) {
		runOffEventDispatchThread(blockCaller, blockCaller, runnable);
	}

	private static Robot robot = null;

	public static Color getScreenPixelColor(int x, int y) {
		if (OSTricks.usingWindows)
			try {
				if (robot == null)
					robot = new Robot();
				return robot.getPixelColor(x, y);
			} catch (Throwable t) {
				//fall back to painting the foremost frame
			}

		Frame f = WindowManager.getForemostFrame();
		if (f == null) {
			return Color.black;
		}
		//  Pain-staking but fully portable method of grabbing a color
		//  from the screen.
		//
		BufferedImage bi = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		// Without a Robot, the foremost frame is painted into a small image offset so that the
		// screen point lands at its top-left pixel. Only that frame's content can be sampled this
		// way.
		g.translate(-x + f.getLocation().x, -y + f.getLocation().y);
		f.paint(g);
		g.dispose();
		return new Color(bi.getRGB(0, 0));
	}

	/**
	 * The same as calling <code>runInEventDispatchThread(blockCaller,
	 * blockCaller, runnable)</code>.
	 */
	public static void runInEventDispatchThread(boolean blockCaller, Runnable runnable) {
		runInEventDispatchThread(blockCaller, blockCaller, runnable);
	}

	private static List<QueuedRunnable> queuedRunnables = ListUtils.synchronizedList(new LinkedList<QueuedRunnable>());

	/**
	 * If this is called on the event dispatch thread, the runnable is run
	 * immediately when <code>blockSwingEDTCaller</code> is true, and otherwise
	 * is queued to run later on the EDT, or when
	 * <code>MiscAWT.executeLocalEventDispatchThreadRunnable(int)</code> is
	 * next called.  If the current thread is not the EDT, then the runnable is
	 * queued to happen on the EDT, and the caller waits for it to finish when
	 * <code>blockNonSwingEDTCaller</code> is true.
	 *
	 * @param blockSwingEDTCaller If this is true and the calling thread is the
	 * EDT, then the operation executes synchronously.
	 * @param blockNonSwingEDTCaller If this is true and the calling thread is
	 * not the EDT, then the caller waits until the operation has finished.
	 */
	public static void runInEventDispatchThread(boolean blockSwingEDTCaller, boolean blockNonSwingEDTCaller, Runnable runnable) {

		// Without a display there is no event dispatch thread to wait for, so the runnable always
		// runs synchronously on the caller's thread.
		if (GraphicsEnvironment.isHeadless()) {
			runnable.run();
			return;
		}

		// Every request is tracked in queuedRunnables until it runs, so
		// executeLocalEventDispatchThreadRunnable can run it early on the EDT. QueuedRunnable.run
		// clears its runnable first, so whichever path runs it second does nothing.
		QueuedRunnable qr = new QueuedRunnable(runnable);

		queuedRunnables.add(qr);
		if (SwingUtilities.isEventDispatchThread()) {
			if (blockSwingEDTCaller) {
				// On the EDT with blocking requested, running the runnable directly avoids a
				// deadlock, because waiting for a queued event on the EDT could never finish.
				qr.run();
			} else {
				SwingUtilities.invokeLater(qr);
			}
		} else {
			if (blockNonSwingEDTCaller) {
				SwingUtilities.invokeLater(qr);
				// The wait loop ignores interrupts and only exits once the runnable has finished,
				// whether it returned or threw on the EDT. finished is checked under the lock, so
				// a notify that fires before wait is not missed.
				while (true) {
					try {
						synchronized (qr.lock) {
							if (qr.finished) {
								break;
							}
							qr.lock.wait();
						}
					} catch (InterruptedException e) {
					}
				}
			} else {
				SwingUtilities.invokeLater(qr);
			}
		}
	}

	/**
	 * The same as calling <code>runInEventDispatchThread(false, false,
	 * runnable)</code>.
	 */
	public static void invokeLater(Runnable r) {
		runInEventDispatchThread(false, false, r);
	}

	/**
	 * Performs the invocation, and returns whatever value was returned by the
	 * invocation.
	 */
	public static <T> T invokeAndWait(Invocation<T> i) {
		// The result is read only after invokeAndWait returns. That call blocks until run has
		// finished, except in the headless case, where it runs inline.
		InvocationRunnable<T> r = new InvocationRunnable<T>(i);
		invokeAndWait(r);
		return r.getReturnValue();
	}

	/**
	 * The same as calling <code>runInEventDispatchThread(true, true, runnable)</code>.
	 */
	public static void invokeAndWait(Runnable r) {
		runInEventDispatchThread(true, true, r);
	}

	/**
	 * Pull any pending events off of the AWT event queue and dispatch them.
	 */
	public static void pumpEDTEvents() {
		if (!SwingUtilities.isEventDispatchThread())
			throw new TechnicalException("this method must be called on the event dispatch thread");
		// Repeatedly dispatches queued events whose source is a component, a menu component or an
		// active event, and stops at the first event that is none of these or when the queue is
		// empty. Mouse drag events are removed without being dispatched.
		while (true) {
			EventQueue theQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
			AWTEvent event = theQueue.peekEvent();
			Object source = (event == null ? null : event.getSource());
			if (event instanceof ActiveEvent
				|| source instanceof Component
				|| source instanceof MenuComponent) {
				try {
					event = theQueue.getNextEvent();
					if (event instanceof MouseEvent && ((MouseEvent) event).getID() == MouseEvent.MOUSE_DRAGGED) {
						//drag events are dropped
					} else if (event instanceof ActiveEvent) {
						((ActiveEvent) event).dispatch();
					} else if (source instanceof Component) {
						((Component) source).dispatchEvent(event);
					} else if (source instanceof MenuComponent) {
						((MenuComponent) source).dispatchEvent(event);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				break;
			}
		}
	}

	/**
	 * Executes a non-blocking event that has been added to the local EDT queue
	 * (with the call <code>MiscAWT.runInEventDispatchThread(..., Runnable)</code>.
	 *
	 * @param max The maximum number of runnables to execute.  If there are
	 * fewer runnables than <code>max</code> in the local queue, then all of
	 * those pending runnables will be run.
	 * @return The number of runnables that were run.
	 */
	public static int executeLocalEventDispatchThreadRunnable(int max) {
		if (!SwingUtilities.isEventDispatchThread())
			throw new TechnicalException("this method must be called on the event dispatch thread");

		int ctr = 0;
		while (ctr < max) {
			QueuedRunnable qr = null;
			synchronized (queuedRunnables) {
				// Entries whose runnable is already null have run through another path. They are
				// discarded until a pending one is found or the queue is empty.
				while (qr == null || qr.runnable == null) {
					if (queuedRunnables.size() == 0) {
						return ctr;
					}
					qr = queuedRunnables.remove(0);
				}
			}
			// A runnable that throws still counts as executed, and the throwable is propagated to
			// the caller.
			try {
				qr.run();
				ctr++;
			} catch (Throwable e) {
				ctr++;
				throw e;
			}
		}
		return ctr;
	}

	/**
	 * Wraps a runnable so it executes at most once, whichever of the EDT event or an explicit
	 * drain reaches it first, and so blocked callers can wait on lock for finished.
	 */
	private static class QueuedRunnable implements Runnable {
		Runnable runnable;
		final Object lock = new Object();
		boolean finished = false;
		private String creationStack;

		QueuedRunnable(Runnable r) {
			this.runnable = r;
			if (Debugger.Mask.LOG_MISCAWT_QUEUE.isActive()) {
				creationStack = ErrorManager.getStackTrace();
			}
		}

		public void run() {
			// The runnable is read and then cleared under the lock. A second call finds null and
			// only removes itself from the queue.
			Runnable myRunnable = runnable;
			synchronized (lock) {
				runnable = null;
			}
			if (myRunnable != null) {
				try {
					myRunnable.run();
				} finally {
					queuedRunnables.remove(this);
					synchronized (lock) {
						finished = true;
						lock.notifyAll();
					}
				}
			} else {
				queuedRunnables.remove(this);
			}
		}
	}

	private static Cursor moveCursor;

	public static Cursor getMoveCursor() {
		if (moveCursor == null) {
			if (OSTricks.usingMac) {
				moveCursor = Tech4Learning.createCursor("awt/resources/cursorMove.png", new Point(11, 11), "Move_Cursor");
			} else {
				moveCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
			}
		}
		return moveCursor;
	}

	/**
	 * Returns a dimension that is <i>original</i> scaled by the largest factor
	 * that<br>
	 * 1. has a width that fits inside the specified width<br>
	 * 2. has a height that fits inside the specified height<br>
	 */
	public static Dimension scaleInto(Dimension original, Dimension target) {

		// Uses the smaller scale so both sides fit. For example, 200x100 into 100x100 gives scale
		// 0.5 and 100x50. Results are truncated, not rounded.
		double xScale = target.getWidth() / original.getWidth();
		double yScale = target.getHeight() / original.getHeight();

		double scale = Math.min(xScale, yScale);

		return new Dimension((int) (original.width * scale), (int) (original.height * scale));
	}

	/**
	 * Returns a grayed and lightened copy of an icon.
	 */
	public static Icon getDisabledIcon(ImageIcon icon) {

		BufferedImage bi = ImageUtilities.createBufferedImage(icon.getImage());
		bi = ImageUtilities.copy(bi);

		int width = bi.getWidth();
		int height = bi.getHeight();

		WritableRaster raster = bi.getRaster();

		int arraySize = width * height;
		int[] savePixels = Closet.getIntArray(arraySize);
		// The copy is assumed to hold int ARGB pixels, one int per pixel in the raster.
		raster.getDataElements(0, 0, width, height, savePixels);

		for (int j = 0; j < savePixels.length; j++) {
			int pixel = savePixels[j];
			int alpha = (pixel >> 24) & 0xFF;
			int r = (pixel >> 16) & 0xFF;
			int g = (pixel >> 8) & 0xFF;
			int b = (pixel >> 0) & 0xFF;

			// This is a luminance-weighted gray, moved halfway to white. For example, gray 100
			// becomes 255 - 155*50/100 = 178. Alpha is kept.
			int gray = (int) (r * .30 + g * .59 + b * 0.11);
			gray = 255 - (255 - gray) * 50 / 100;
			int rgb = alpha << 24 | gray << 16 | gray << 8 | gray << 0;
			savePixels[j] = rgb;
		}

		raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);
		Closet.putIntArray(savePixels);

		Icon disabledIcon = new ImageIcon(bi);

		return disabledIcon;
	}

}
