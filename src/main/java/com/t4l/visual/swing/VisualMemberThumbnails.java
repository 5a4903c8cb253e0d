package com.t4l.visual.swing;

import com.t4l.awt.CoolShapes;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JPanel;
import javax.swing.SingleSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

/**
 * This class represents a gallery showing thumbnails of VisualMembers, which
 * can be selected and dragged.
 */
public class VisualMemberThumbnails extends JPanel {
	private static final Color background = UIManager.getColor("Panel.background");

	/**
	 * Command of the ActionEvent fired when a drag ends.
	 */
	public static final String DRAG_COMMAND = "Drag";

	/**
	 * Command for indicating selection of an element by clicking the mouse.
	 */
	public static final String MOUSE_SELECT_COMMAND = "Mouse Select";

	/**
	 * Command for indicating selection of an element by using the keyboard.
	 */
	public static final String KEY_SELECT_COMMAND = "Key Select";

	/**
	 * Command for indicating clearing the selection.
	 */
	public static final String NO_COMMAND = "None";

	/**
	 * True if no thread is currently rendering thumbnails with CoolShapes.
	 */
	private static boolean coolShapesAvailable = true;

	/**
	 * Indicates how many columns exist in the chart.
	 */
	int columns;

	/**
	 * How wide each cell is.
	 */
	int cellWidth;

	/**
	 * How tall each cell is.
	 */
	int cellHeight;

	/**
	 * List of elements.
	 */
	VisualMember[] elements = new VisualMember[0];

	/**
	 * Cached thumbnail images, one per element.
	 */
	BufferedImage[] buffer = new BufferedImage[0];

	/**
	 * The vector of ActionListeners to inform when things happen.
	 */
	Vector listeners;

	/**
	 * Adds another function to be called when somebody presses a key or clicks
	 * the mouse.
	 */
	public void addActionListener(ActionListener l) {
		if (listeners == null)
			listeners = new Vector();
		if (listeners.contains(l))
			return;
		listeners.add(l);
	}

	/**
	 * Removes the specified listener from this list, if it had been added.
	 */
	public void removeActionListener(ActionListener l) {
		if (listeners == null)
			return;
		listeners.remove(l);
	}

	/**
	 * Informs the listeners with the mouse select command.
	 */
	protected void fireActionListeners() {
		fireActionListeners(MOUSE_SELECT_COMMAND);
	}

	/**
	 * Informs all listeners with an ActionEvent carrying the given command.
	 */
	protected void fireActionListeners(String command) {
		if (listeners == null)
			return;

		for (int i = 0; i < listeners.size(); i++) {
			try {
				// The listener is read back by index on each pass, so one that removes itself
				// mid-loop can make the next listener be skipped.
				ActionListener l = (ActionListener) listeners.get(i);
				l.actionPerformed(new ActionEvent(this, 0, command));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the selected member of this list, or null if none is selected.
	 */
	public VisualMember getSelectedMember() {
		int i = selectionModel.getSelectedIndex();
		if (i < 0)
			return null;
		// The model may hold an index left from an earlier, longer element array, so out-of-range
		// indices read as no selection.
		if (i < elements.length)
			return elements[i];
		return null;
	}

	/**
	 * Unselects everything.
	 */
	public void clearSelectedMember() {
		selectionModel.clearSelection();
		// The model's change listener also resets selectedIndex, but only when the index changed;
		// setting it here covers a model that was already clear.
		selectedIndex = -1;
	}

	/**
	 * Creates a chart with the number of columns and cell size specified.
	 */
	public VisualMemberThumbnails(int columns, int width, int height) {
		this.setFocusable(true);
		this.setRequestFocusEnabled(true);

		this.columns = columns;
		this.cellWidth = width;
		this.cellHeight = height;

		this.setSelectionModel(new DefaultSingleSelectionModel());
		this.addMouseListener(this.mouseListener);
		this.addMouseMotionListener(this.mouseListener);

		this.mDragDropSupport = new DragDropSupport(this);
		this.addKeyboardMappings();
	}

	boolean dragEnabled = true;

	public boolean isDragEnabled() {
		return this.dragEnabled;
	}

	public void setDragEnabled(boolean b) {
		this.dragEnabled = b;
	}

	/**
	 * Adds a key listener:
	 * <ul>
	 * <li>The space key selects the item.
	 * <li>The escape, delete and backspace keys clear the highlight.
	 * <li>The up arrow key navigates upward.
	 * <li>The down arrow key navigates downward.
	 * <li>The left key navigates to the left.
	 * <li>The right arrow key navigates to the right.
	 * <li>The enter (return) key selects the item.
	 * </ul>
	 */
	protected void addKeyboardMappings() {
		this.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int k = e.getKeyCode();
				// selectedIndex doubles as the keyboard and hover highlight; it is separate from
				// the committed selection in the model until Enter, Space or a click.
				int currentRow = getCellRow(selectedIndex);
				int currentColumn = getCellColumn(selectedIndex);

				if (k == KeyEvent.VK_LEFT) {
					// Left from index 0 goes to -1, meaning no highlight; from -1 it stays at -1.
					if (selectedIndex >= 0)
						selectedIndex = selectedIndex - 1;
				}
				else if (k == KeyEvent.VK_RIGHT) {
					if (selectedIndex < elements.length - 1)
						selectedIndex = selectedIndex + 1;
				}

				else if (k == KeyEvent.VK_DOWN) {
					int newIndex = getCellAt(currentRow + 1, currentColumn);
					// A move down below the last row is ignored; with 7 elements in 3 columns,
					// down from index 5 gives 8, which is dropped.
					if (newIndex < elements.length) {
						selectedIndex = newIndex;
					}
				}
				else if (k == KeyEvent.VK_UP) {
					if (currentRow > 0) {
						selectedIndex = getCellAt(currentRow - 1, currentColumn);
					}
				}
				else if (k == KeyEvent.VK_ENTER || k == KeyEvent.VK_SPACE) {
					// The highlight is committed to the model, whose listener may fire
					// MOUSE_SELECT_COMMAND before the key command below.
					selectionModel.setSelectedIndex(selectedIndex);
					if (selectedIndex != -1)
						fireActionListeners(KEY_SELECT_COMMAND);
					else
						fireActionListeners(NO_COMMAND);
				}
				else if (k == KeyEvent.VK_DELETE || k == KeyEvent.VK_ESCAPE || k == KeyEvent.VK_BACK_SPACE) {
					selectedIndex = -1;
					fireActionListeners(NO_COMMAND);
				}
				repaint();
			}
		});
	}

	MouseInputListener mouseListener = new MouseInputAdapter() {
		public void mouseMoved(MouseEvent e) {
			Point p = e.getPoint();
			int oldIndex = selectedIndex;
			// Hovering moves the highlight, so it can point past the last element when the mouse
			// is over an empty cell.
			selectedIndex = getCellForPoint(p);
			if (oldIndex != selectedIndex)
				repaint();
		}

		public void mouseReleased(MouseEvent e) {
			int oldIndex = selectedIndex;
			// mousePressed is not overridden, so this call does nothing; the highlight left by
			// mouseMoved decides the clicked cell.
			this.mousePressed(e);

			selectionModel.setSelectedIndex(selectedIndex);
			// The highlight is cleared after committing; the change listener has already copied
			// the new index into selectedIndex.
			selectedIndex = -1;
			repaint();

			// The model listener fires only on a change, so this covers a click on the cell that
			// was already selected.
			if (oldIndex == selectionModel.getSelectedIndex())
				fireActionListeners(MOUSE_SELECT_COMMAND);
		}

		public void mouseDragged(MouseEvent e) {
			this.mousePressed(e);
		}
	};

	public int getCellForPoint(Point p) {
		// Negative coordinates truncate toward zero, so a point just left of or above the panel
		// still maps to row or column 0.
		int row = p.y / cellHeight;
		int column = p.x / cellWidth;
		return row * columns + column;
	}

	/**
	 * Sets the array of elements and updates them.
	 */
	public void setVisualMembers(VisualMember[] members) {
		elements = new VisualMember[members.length];
		System.arraycopy(members, 0, elements, 0, members.length);

		// Old thumbnails go back to ImageUtilities before the array is replaced.
		for (int i = 0; i < buffer.length; i++)
			ImageUtilities.checkinImage(buffer[i]);
		buffer = new BufferedImage[members.length];
		this.revalidate();

		Runnable r = new Runnable() {
			public void run() {
				// The wait is on the class monitor shared by all rendering threads, so each
				// thread leaves once the static flag is true again.
				synchronized (VisualMemberThumbnails.class) {
					while (!coolShapesAvailable) {
						try {
							VisualMemberThumbnails.class.wait();
						}
						catch (InterruptedException e) {
						}
					}

					coolShapesAvailable = false;
				}
				int inset = 2;

				// Reads the buffer field each pass, so a later call to setVisualMembers can swap
				// the arrays under this loop.
				for (int i = 0; i < buffer.length; i++) {
					Rectangle screenBounds = getCellBounds(i);

					int w = (int) (screenBounds.getWidth() - inset * 2);
					// The thumbnail is the cell minus a 2-pixel inset on each side; a 64x48 cell
					// gives a 60x44 image.
					int h = (int) (screenBounds.getHeight() - inset * 2);

					BufferedImage image = buffer[i];
					if (image == null) {
						image = CoolShapes.colorize(elements[i], w, h);
						buffer[i] = image;
					}
				}

				synchronized (VisualMemberThumbnails.class) {
					coolShapesAvailable = true;
					VisualMemberThumbnails.class.notifyAll();
				}
			}
		};
		Thread t = new Thread(r, "Updating CoolShapes");
		t.start();
	}

	private static final Color borderColor = new Color(100, 100, 100);

	SingleSelectionModel selectionModel;

	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHints(VisualComponent.qualityHints);

		final int myWidth = this.getWidth();
		int x = 0, y = 0;
		AffineTransform at = new AffineTransform();
		AffineTransform oldTransform = g2.getTransform();

		int inset = 2;

		for (int i = 0; i < elements.length; i++) {
			VisualMember shape = elements[i];
			Rectangle2D bounds = shape.getBounds();
			Rectangle screenBounds = getCellBounds(i);

			// Draw highlighting, if necessary.
			if (i == selectedIndex)
				g2.setColor(SystemColor.textHighlight);
			else
				g2.setColor(background);
			g2.setTransform(oldTransform);
			g2.fill(screenBounds);

			if (i == selectedIndex) {
				// Draw border.
				g2.setColor(borderColor);
				// Shrinking by one keeps the outline's right and bottom edges inside the filled
				// cell.
				screenBounds.width--;
				screenBounds.height--;
				g2.draw(screenBounds);
			}

			int w = (int) (screenBounds.getWidth() - inset * 2);
			int h = (int) (screenBounds.getHeight() - inset * 2);

			// Any thumbnail not yet built in the background is rendered here on the painting
			// thread.
			BufferedImage image = buffer[i];
			if (image == null) {
				image = CoolShapes.colorize(elements[i], w, h);
				buffer[i] = image;
			}

			g2.drawImage(image, (int) (screenBounds.getX() + inset), (int) (screenBounds.getY() + inset), null);

			// Figure out if we need to wrap.
			x += cellWidth;
			if (x >= myWidth) {
				x = 0;
				y += cellHeight;
			}
		}
		g2.setTransform(oldTransform);
	}

	public Rectangle getCellBounds(int i) {
		return getCellBounds(i, null);
	}

	public SingleSelectionModel getSelectionModel() {
		return selectionModel;
	}

	public void setSelectionModel(SingleSelectionModel s) {
		if (this.selectionModel != null)
			selectionModel.removeChangeListener(selectionListener);
		selectionModel = s;
		if (s != null)
			s.addChangeListener(selectionListener);
	}

	int selectedIndex = -1;
	private final ChangeListener selectionListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			int newIndex = selectionModel.getSelectedIndex();
			if (newIndex != selectedIndex) {
				int oldIndex = selectedIndex;
				selectedIndex = newIndex;

				// oldIndex may be -1; -1 / columns is 0 and -1 % columns is -1, so the repaint
				// area lies just left of column 0.
				Rectangle r = getCellBounds(oldIndex);
				VisualMemberThumbnails.this.repaint(r);

				r = getCellBounds(newIndex);
				VisualMemberThumbnails.this.repaint(r);

				fireActionListeners(MOUSE_SELECT_COMMAND);
			}
		}
	};

	private Rectangle getCellBounds(int i, Rectangle r) {
		if (r == null) {
			r = new Rectangle();
		}

		int row = getCellRow(i);
		int column = getCellColumn(i);

		// Cells fill row by row; with 4 columns, index 6 lies at row 1, column 2.
		r.setRect(column * cellWidth, row * cellHeight, cellWidth, cellHeight);
		return r;
	}

	private int getCellRow(int i) {
		// columns must be positive; zero makes every cell lookup throw ArithmeticException.
		return i / columns;
	}

	private int getCellColumn(int i) {
		return i % columns;
	}

	private int getCellAt(int row, int column) {
		return row * columns + column;
	}

	public void revalidate() {
		// Also called by the JPanel constructor before fields are set, when elements is still
		// null.
		if (elements != null) {
			int count = elements.length;
			// Rounds the row count up: 7 elements in 3 columns need 3 rows.
			int rows = (int) ((double) count / columns);
			if (rows * columns != count)
				rows++;

			Dimension d = new Dimension(columns * cellWidth, rows * cellHeight);
			setPreferredSize(d);
			setMinimumSize(d);
		}
		super.revalidate();
	}

	/**
	 * Drag and drop support for this component.
	 */
	DragDropSupport mDragDropSupport;

	public VisualMember exportSelectedMember() {
		return exportMember(selectionModel.getSelectedIndex());
	}

	public VisualMember exportMember(int sourceCell) {
		// The clone is scaled so the element in the gallery keeps its own bounds.
		VisualMember sourceShape = (VisualMember) elements[sourceCell].cloneNode();
		Rectangle2D oldBounds = sourceShape.getBounds();
		// Scale so that the larger side is 200 units long.
		double ratio = 200.0 / Math.max(oldBounds.getWidth(), oldBounds.getHeight());
		double newWidth = oldBounds.getWidth() * ratio;
		double newHeight = oldBounds.getHeight() * ratio;

		Rectangle2D newBounds = new Rectangle2D.Double(0, 0, newWidth, newHeight);
		sourceShape.setBounds(newBounds);
		sourceShape.setTransientValue("Rescale", "RescaleToMagnify");
		return sourceShape;
	}

	/**
	 * Provides tools for supporting drag and drop.
	 */
	protected class DragDropSupport implements DragGestureListener
	{
		/**
		 * Stores reference to the parent VisualMemberThumbnails.
		 */
		protected VisualMemberThumbnails parent;

		/**
		 * Initializes the drag and drop support using the specified parent.
		 */
		protected DragDropSupport(VisualMemberThumbnails parent) {
			this.parent = parent;
			DragSource dragSource = new DragSource();
			// Drags from this gallery only offer copying.
			dragSource.createDefaultDragGestureRecognizer(this.parent, DnDConstants.ACTION_COPY, this);

			// The drop target rejects drags over the gallery, so dropping a thumbnail back onto
			// itself does nothing.
			new DropTarget(this.parent, DnDConstants.ACTION_NONE, // Not
																	// interested
																	// in
																	// dropping
																	// into this
																	// list.
					new DropTargetAdapter() {
						public void dragOver(DropTargetDragEvent dtde) {
							dtde.rejectDrag();
						}

						public void drop(DropTargetDropEvent dtde) {
							dtde.acceptDrop(dtde.getDropAction());
							dtde.dropComplete(true);

						}
					}, true);

		}

		public void dragGestureRecognized(DragGestureEvent dge) {
			if (!isDragEnabled())
				return;

			int sourceCell = getCellForPoint(dge.getDragOrigin());
			if (sourceCell < 0 || sourceCell >= elements.length)
				return;

			VisualMember sourceShape = exportMember(sourceCell);

			Transferable transferableShape = ClipboardManager.encodeTransferable(sourceShape);

			if (isDragImageSupported()) {
				// The offset of -64,-64 centres the 128x128 half-transparent image on the cursor.
				BufferedImage dragImage = ImageUtilities.checkoutImage(128, 128, BufferedImage.TYPE_INT_ARGB, true);

				Rectangle2D newRect = new Rectangle2D.Double(0, 0, 128, 128);
				// The exported clone is resized again to fit the drag image; the transferable was
				// built before this change.
				sourceShape.setBounds(newRect);
				Graphics2D g = dragImage.createGraphics();
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, .5f));
				g.setRenderingHints(VisualComponent.qualityHints);
				sourceShape.paint(g, true);
				g.dispose();

				dge.startDrag(null, dragImage, new Point(-64, -64), transferableShape, new DragSourceAdapter() {
					public void dragDropEnd(DragSourceDropEvent dsde) {
						selectionModel.clearSelection();
						fireActionListeners(VisualMemberThumbnails.DRAG_COMMAND);
					}
				});
			}
			else {
				dge.startDrag(null, // cursor
						transferableShape, new DragSourceAdapter() {
							public void dragDropEnd(DragSourceDropEvent dsde) {
								selectionModel.clearSelection();
								fireActionListeners(VisualMemberThumbnails.DRAG_COMMAND);
							}
						});
			}
		}

		/**
		 * Checks to see if drag images are supported.
		 */
		private boolean isDragImageSupported() {
			Object supported = Toolkit.getDefaultToolkit().getDesktopProperty(
					"DnD.isDragImageSupported");
			// A missing or non-Boolean property counts as unsupported.
			if (supported != null && (supported instanceof Boolean)) {
				return ((Boolean) supported).booleanValue();
			}
			return false;

		}
	}
}
