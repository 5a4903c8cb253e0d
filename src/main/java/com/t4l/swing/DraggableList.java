/*
 * A list that lets the user move its elements by dragging and remove them by key, leaving what a
 * move or removal does to the data to subclasses through drop and delete. A mouse drag over
 * selected cells snapshots the selection into draggedObjects, builds a translucent image of those
 * cells and starts a drag by hand through the default DragSource. The drop target listener keeps
 * indicatedPosition up to date for the gray marker drawn in paint, and on drop calls drop under
 * the model's lock, then reselects the moved objects. While a snapshot is held the selection model
 * ignores interval changes, and four timers scroll the enclosing scroll pane when the pointer
 * leaves it.
 */
package com.t4l.swing;

import com.t4l.awt.MiscAWT;
import com.t4l.datatransfer.JavaClipboardToolkit;
import com.t4l.error.ErrorManager;
import com.t4l.util.WeaklyReferencedComponent;
import com.t4l.util.WeaklyReferencedListener;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.ListUI;
import javax.swing.plaf.basic.BasicListUI;

/**
 * Extends JList to support Java Drag And Drop. Subclasses decide what a drop or a
 * delete does to the backing data.
 */
public abstract class DraggableList extends FixedJList {

	/**
	 * Shared by every instance; turns the dragged objects into the Transferable handed to
	 * startDrag in mouseDragged.
	 */
	static JavaClipboardToolkit toolkit = new JavaClipboardToolkit();

	/**
	 * Kept for the list's lifetime; setModel swaps the wrapper's inner model instead of replacing
	 * this wrapper, so indexOf and inversion always work on the same object.
	 */
	private final SimpleListModel model;

	private final boolean draggable = false;

	/**
	 * When true, dragOver and drop accept a drag even if drag is disabled or this list holds no
	 * snapshot of its own.
	 */
	private boolean acceptingAllDrops = false;

	/**
	 * Indicates the position to draw a marker indicating where a drop is to
	 * occur; -1 means no marker
	 */
	protected int indicatedPosition = -1;

	/**
	 * Snapshot of the elements being dragged; null when no drag is in progress.
	 */
	private Object[] draggedObjects = null;

	/**
	 * Cleared on each mouse press; once mouseDragged builds it, later drag events of the same
	 * press start no second drag.
	 */
	private DragGestureEvent dragEvent = null;

	public DraggableList(ListModel model) {
		this(model, false);
	}

	/**
	 * Hook for subclasses: returning false makes mouseDragged mark the press as failed and pass
	 * drag events to the stock handler until the next press.
	 */
	protected boolean acquireDraggedObjects(Object[] dragged) {
		draggedObjects = dragged;
		return true;
	}

	/**
	 * Runs from drop, dragDropEnd, mousePressed and mouseReleased, so overrides must accept being
	 * called with no snapshot held.
	 */
	protected boolean releaseDraggedObjects() {
		draggedObjects = null;
		return true;
	}

	protected Object[] getDraggedObjects() {
		return draggedObjects;
	}

	/**
	 * Compares with ==, not equals, so only the same instance matches; returns the first match, or
	 * -1.
	 */
	public int indexOf(Object obj) {
		int size = model.getSize();
		for (int index = 0; index < size; index++) {
			if (model.getElementAt(index) == obj)
				return index;
		}
		return -1;
	}

	/**
	 * Called on drop, drag end and mouse release so auto-scrolling stops with the gesture.
	 */
	private void stopScrollers() {
		scrollUp.stop();
		scrollDown.stop();
		scrollLeft.stop();
		scrollRight.stop();
	}

	// Ignores BasicListUI's own drag gesture recognizer
	public void addMouseListener(MouseListener l) {
		// Matched by class name because that recognizer class is not public; dropping it keeps the
		// UI's own drag from competing with the one DraggableListMouseListener starts.
		String s = l.getClass().getName();
		if (s.equals("javax.swing.plaf.basic.BasicListUI$ListDragGestureRecognizer"))
			return;

		super.addMouseListener(l);
	}

	// Ignores BasicListUI's own drag gesture recognizer
	public void addMouseMotionListener(MouseMotionListener l) {
		String s = l.getClass().getName();
		if (s.equals("javax.swing.plaf.basic.BasicListUI$ListDragGestureRecognizer"))
			return;
		super.addMouseMotionListener(l);
	}

	/**
	 * A negative index repaints the whole list; if the UI returns null bounds for the index,
	 * nothing is repainted.
	 */
	public void repaintCell(int cellIndex) {
		Rectangle bounds;

		if (cellIndex < 0) {
			bounds = getBounds();
		} else {
			// Falls back to the whole list if the cell bounds can't be computed
			try {
				ListUI ui = getUI();
				bounds = ui.getCellBounds(this, cellIndex, cellIndex);
			} catch (Exception e) {
				bounds = getBounds();
			}
		}

		if (bounds != null)
			repaint(bounds);

	}

	/**
	 * Forwards to the backing SimpleListModel.
	 * 
	 * @param inverted
	 */
	public void setInverted(boolean inverted) {
		model.setInverted(inverted);
	}

	public boolean isInverted() {
		return model.isInverted();
	}

	/**
	 * Replaces BasicListUI's mouse handler with one that starts the drag.
	 */
	protected void fixListeners() {
		// The cast throws ClassCastException if the installed UI is not a BasicListUI.
		MouseInputListener newListener = new DraggableListMouseListener(
				(BasicListUI) getUI());

		// Both the public MouseInputHandler and the private Handler are removed; the replacement
		// is added afterwards, so this loop never removes it.
		MouseListener[] ls = getMouseListeners();
		for (int i = 0; i < ls.length; i++) {
			if (ls[i] instanceof BasicListUI.MouseInputHandler || isStockHandler(ls[i]))
				removeMouseListener(ls[i]);
		}
		addMouseListener(newListener);

		MouseMotionListener[] mm = getMouseMotionListeners();
		for (int i = 0; i < mm.length; i++) {
			if (mm[i] instanceof BasicListUI.MouseInputHandler || isStockHandler(mm[i]))
				removeMouseMotionListener(mm[i]);
		}
		addMouseMotionListener(newListener);
	}

	// Matches BasicListUI's private handler class by name because that type is not public.
	private static boolean isStockHandler(Object l) {
		return l.getClass().getName().equals("javax.swing.plaf.basic.BasicListUI$Handler");
	}

	/**
	 * Wraps the model in a SimpleListModel.
	 * 
	 * @param model
	 */
	public DraggableList(ListModel model, boolean inverted) {
		// The given model is wrapped, so getModel returns the wrapper and the cast cannot fail.
		super(new SimpleListModel(model, inverted));
		this.model = (SimpleListModel) getModel();
		setInverted(inverted);

		// The source actions reported for transfers started by this list are copy or move.
		setTransferHandler(new TransferHandler() {
			public int getSourceActions(JComponent c) {
				return DnDConstants.ACTION_COPY_OR_MOVE;
			}
		});

		// Must run after the superclass constructor has installed the UI, since it reads the UI's
		// mouse handlers.
		fixListeners();

		// The recognizer serves only as the source of the hand-built DragGestureEvent in
		// mouseDragged; its listener does nothing.
		dragRecognizer = dragSource.createDefaultDragGestureRecognizer(this,
				DnDConstants.ACTION_MOVE, new WeaklyReferencedListener(dragListener));

		addKeyListener(new WeaklyReferencedListener(keyListener));

		setDragEnabled(true);

		// Ignore selection changes while objects are being dragged
		setSelectionModel(new DefaultListSelectionModel() {

			// Only anchor, lead and setSelectionInterval are blocked; clearSelection and
			// addSelectionInterval still work, which lets setSelection reselect the moved objects
			// while drop still holds the snapshot.
			public void setAnchorSelectionIndex(int anchorIndex) {
				if (getDraggedObjects() == null)
					super.setAnchorSelectionIndex(anchorIndex);
			}

			public void setLeadSelectionIndex(int leadIndex) {
				if (getDraggedObjects() == null)
					super.setLeadSelectionIndex(leadIndex);
			}

			public void setSelectionInterval(int index0, int index1) {
				if (getDraggedObjects() == null)
					super.setSelectionInterval(index0, index1);

			}
		});

		dropTargetListener = new DropTargetListener() {
			public void dragEnter(DropTargetDragEvent dtde) {
			}

			// The DropTarget is built on a WeaklyReferencedComponent, so the event location is
			// converted from the target's component into this list's coordinates before finding
			// the marker position.
			public void dragOver(DropTargetDragEvent e) {
				if (!getDragEnabled() && !isAcceptingAllDrops()) {
					e.rejectDrag();
					return;
				}
				// Unless all drops are accepted, only this list's own dragged objects may land here
				if (!isAcceptingAllDrops() && getDragEnabled() && getDraggedObjects() == null) {
					e.rejectDrag();
					return;
				}

				e.acceptDrag(e.getDropAction());

				Point p = new Point(e.getLocation());
				Point p2 = new Point(e.getLocation());

				p2 = SwingUtilities.convertPoint(
						e.getDropTargetContext().getComponent(), p2, DraggableList.this);

				int lastIndicatedPosition = indicatedPosition;

				// The list repaints only when the marker moves, not on every dragOver.
				indicatedPosition = getIndicatedPosition(p2);

				if (indicatedPosition != lastIndicatedPosition)
					repaint();
			}

			// Scrolling stops before any check, so even a rejected drop halts the timers.
			public void drop(DropTargetDropEvent e) {
				stopScrollers();
				if (!getDragEnabled() && !isAcceptingAllDrops()) {
					e.rejectDrop();
					return;
				}
				// Unless all drops are accepted, only this list's own dragged objects may land here
				if (!isAcceptingAllDrops() && getDragEnabled() && getDraggedObjects() == null) {
					e.rejectDrop();
					return;
				}
				Point p = e.getLocation();
				SwingUtilities
						.convertPoint(SwingUtilities.getWindowAncestor(DraggableList.this), p,
								DraggableList.this);

				indicatedPosition = getIndicatedPosition(p);

				// Only a drop carrying this list's own snapshot is carried out; any other drop is
				// left without acceptDrop or a call to drop.
				if (getDraggedObjects() != null) {
					e.acceptDrop(e.getDropAction());
					if (indicatedPosition == -1)
						throw new RuntimeException(
								"An error occurred while dropping an object in this list: I couldn't find the correct position to insert the element.");
					// The subclass's drop runs under the model's monitor, so other code that locks
					// the model sees the move as one step.
					synchronized (model) {
						DraggableList.this.drop(getDraggedObjects(), indicatedPosition);
					}
					// Reselects by identity after the move, so the selection follows the moved
					// elements to their new rows.
					setSelection(getDraggedObjects());
					e.dropComplete(true);
					releaseDraggedObjects();
				}

				// Reset whether or not the drop was carried out.
				indicatedPosition = -1;
				releaseDraggedObjects();

				repaint();
			}

			public void dropActionChanged(DropTargetDragEvent dtde) {

			}

			public void dragExit(DropTargetEvent dte) {
				int lastIndicatedPosition = indicatedPosition;
				indicatedPosition = -1;

				if (indicatedPosition != lastIndicatedPosition)
					repaint();
			}
		};

		new DropTarget(new WeaklyReferencedComponent(this),
				new WeaklyReferencedListener(dropTargetListener));
	}

	/**
	 * The same wrapper is passed back to JList so listeners see a model change while indexOf keeps
	 * using the wrapper.
	 */
	public void setModel(ListModel model) {
		this.model.setModel(model);
		super.setModel(this.model);
	}

	/**
	 * Once a marker is showing, a point past a cell's midpoint moves the slot to after that cell.
	 * With cells 20 high, cell 3 spans y 60 to 80: y=75 is past 70 and gives 4, and y=65 gives 3.
	 * On the first dragOver indicatedPosition is -1, so the midpoint test is skipped and the cell
	 * under the pointer is used.
	 */
	private int getIndicatedPosition(Point p) {
		int i = locationToIndex(p);
		// Past the last cell locationToIndex gives -1: the drop goes after the last element.
		if (i == -1)
			return getModel().getSize();

		if (indicatedPosition >= 0) {
			ListUI ui = getUI();
			Rectangle r = ui.getCellBounds(this, i, i);

			if (isVertical()) {
				if (p.y > (r.y + r.height / 2))
					i++;
			} else {
				if (p.x > (r.x + r.width / 2))
					i++;
			}
		}

		return i;
	}

	/**
	 * Moves the dropped objects to the given index. Called while holding the lock on
	 * the list's model.
	 */
	public abstract void drop(Object[] movedObjects, int newIndex);

	/**
	 * setValueIsAdjusting brackets the clear and the additions so listeners can treat them as one
	 * change; an object not found gives -1, which DefaultListSelectionModel ignores, and null just
	 * clears.
	 */
	public void setSelection(Object[] selectedObjects) {
		ListSelectionModel l = getSelectionModel();
		l.setValueIsAdjusting(true);
		l.clearSelection();

		if (selectedObjects != null) {
			for (int index = 0; index < selectedObjects.length; index++) {
				int i = indexOf(selectedObjects[index]);
				l.addSelectionInterval(i, i);
			}
		}
		l.setValueIsAdjusting(false);
	}

	/**
	 * Empty because the drag is started directly from DraggableListMouseListener.mouseDragged.
	 */
	private final DragGestureListener dragListener = new DragGestureListener() {
		public void dragGestureRecognized(DragGestureEvent e) {
		}
	};

	private static DragSource dragSource = DragSource.getDefaultDragSource();

	/**
	 * Tracks the drag started by this list wherever the pointer goes, clearing its state when the
	 * drag ends.
	 */
	private final DragSourceListener dragSourceListener = new DragSourceListener() {
		public void dragDropEnd(DragSourceDropEvent dsde) {
			releaseDraggedObjects();

			indicatedPosition = -1;

			stopScrollers();
			repaint();
		}

		public void dragEnter(DragSourceDragEvent dsde) {

		}

		// Leaving a drop target clears the marker while scrolling is updated from the pointer
		// position.
		public void dragExit(DragSourceEvent dse) {
			updateScrollers(dse);
			indicatedPosition = -1;
			repaint();
		}

		public void dragOver(DragSourceDragEvent dsde) {
			updateScrollers(dsde);
		}

		// Scrolls the enclosing scroll pane faster the further the drag is outside it
		private void updateScrollers(DragSourceEvent dsde) {
			JScrollPane scrollPane = getScrollPane(DraggableList.this);

			if (scrollPane != null) {
				Point p = dsde.getLocation();
				SwingUtilities.convertPointFromScreen(p, scrollPane);

				if (p.y <= 0) {
					if (p.y < -100)
						verticalMultiplier = 4;
					else if (p.y < -40)
						verticalMultiplier = 2;
					else
						verticalMultiplier = 1;
					scrollUp.start();
					scrollDown.stop();
				} else if (p.y >= scrollPane.getHeight()) {
					int offset = p.y - scrollPane.getHeight();
					if (offset > 100)
						verticalMultiplier = 4;
					else if (offset > 40)
						verticalMultiplier = 2;
					else
						verticalMultiplier = 1;
					scrollUp.stop();
					scrollDown.start();
				} else {
					verticalMultiplier = 0;
					scrollUp.stop();
					scrollDown.stop();
				}

				if (p.x <= 0) {
					if (p.x < -100)
						horizontalMultiplier = 4;
					else if (p.x < -40)
						horizontalMultiplier = 2;
					else
						horizontalMultiplier = 1;

					scrollLeft.start();
					scrollRight.stop();
				} else if (p.x >= scrollPane.getWidth()) {
					int offset = p.x - scrollPane.getWidth();
					if (offset > 100)
						horizontalMultiplier = 4;
					else if (offset > 40)
						horizontalMultiplier = 2;
					else
						horizontalMultiplier = 1;

					scrollLeft.stop();
					scrollRight.start();
				} else {
					scrollLeft.stop();
					scrollRight.stop();
				}

			}
		}

		public void dropActionChanged(DragSourceDragEvent dsde) {
		}

	};

	/**
	 * Written by updateScrollers and read by the timers on each 100 ms tick.
	 */
	float verticalMultiplier;
	float horizontalMultiplier;

	/**
	 * Each tick moves by the block increment times the multiplier, rounded to nearest: increment
	 * 30 at multiplier 2 gives 60, clamped at 0.
	 */
	Timer scrollUp = new Timer(100, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			JScrollBar scrollBar = getVerticalScrollBar();
			if (scrollBar != null) {
				int v = scrollBar.getValue();
				int i = scrollBar.getBlockIncrement();
				i = (int) ((float) i * verticalMultiplier + 0.5f);
				v = Math.max(0, v - i);
				scrollBar.setValue(v);
			}
		}
	});
	Timer scrollDown = new Timer(100, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			JScrollBar scrollBar = getVerticalScrollBar();
			if (scrollBar != null) {
				int v = scrollBar.getValue();
				int i = scrollBar.getBlockIncrement();
				i = (int) ((float) i * verticalMultiplier + 0.5f);
				// Clamped at the scroll bar's maximum; the bar's range model limits the value
				// further by its extent.
				v = Math.min(scrollBar.getMaximum(), v + i);
				scrollBar.setValue(v);
			}
		}
	});
	Timer scrollLeft = new Timer(100, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			JScrollBar scrollBar = getHorizontalScrollBar();
			if (scrollBar != null) {
				int v = scrollBar.getValue();
				int i = scrollBar.getBlockIncrement();
				i = (int) ((float) i * horizontalMultiplier + 0.5f);
				v = Math.max(0, v - i);
				scrollBar.setValue(v);
			}
		}
	});
	Timer scrollRight = new Timer(100, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			JScrollBar scrollBar = getHorizontalScrollBar();
			if (scrollBar != null) {
				int v = scrollBar.getValue();
				int i = scrollBar.getBlockIncrement();
				i = (int) ((float) i * horizontalMultiplier + 0.5f);
				v = Math.min(scrollBar.getMaximum(), v + i);
				scrollBar.setValue(v);
			}

		}
	});

	/**
	 * Starts with c itself and walks up the parents; null when no JScrollPane encloses it.
	 */
	private static JScrollPane getScrollPane(Component c) {
		for (;; c = c.getParent()) {
			if (c == null)
				return null;
			if (c instanceof JScrollPane)
				return (JScrollPane) c;
		}
	}

	private JScrollBar getVerticalScrollBar() {
		JScrollPane s = getScrollPane(this);
		if (s != null) {
			return s.getVerticalScrollBar();
		}
		return null;
	}

	private JScrollBar getHorizontalScrollBar() {
		JScrollPane s = getScrollPane(this);
		if (s != null) {
			return s.getHorizontalScrollBar();
		}
		return null;
	}

	DragGestureRecognizer dragRecognizer;

	/**
	 * Called when elements of the list are to be deleted
	 * 
	 * @param itemsToRemove
	 */
	public abstract void delete(int[] itemsToRemove);

	/**
	 * Delete or Backspace passes the selected indices to delete; with nothing selected the array
	 * is empty.
	 */
	KeyListener keyListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_DELETE
					|| e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
				int[] i = getSelectedIndices();
				delete(i);
			}
		}
	};

	public boolean isAcceptingAllDrops() {
		return acceptingAllDrops;
	}

	public void setAcceptingAllDrops(boolean accepting) {
		acceptingAllDrops = accepting;
	}

	/**
	 * Union of the objects' cell bounds; null for an empty array.
	 */
	public Rectangle getCellBounds(Object[] objects) {
		Rectangle r = null;

		ListUI ui = getUI();
		for (int index = 0; index < objects.length; index++) {
			int i = indexOf(objects[index]);
			if (r == null)
				r = ui.getCellBounds(this, i, i);
			else
				r = r.union(ui.getCellBounds(this, i, i));
		}
		return r;
	}

	/**
	 * Extends the stock handler so clicks still select, and adds starting a drag on the first drag
	 * event of a press.
	 */
	private final class DraggableListMouseListener extends BasicListUI.MouseInputHandler {

		/**
		 * Guards the check and the setting of dragEvent and startedDragYet.
		 */
		Object dragLock = new Object();

		public DraggableListMouseListener(BasicListUI ui) {
			// Qualified superclass constructor call, needed because MouseInputHandler is an inner
			// class of BasicListUI.
			ui.super();
		}

		/**
		 * Both flags are reset on each press; once failedToAcquireLocks is set, the rest of that
		 * press is handled as a plain selection drag.
		 */
		boolean startedDragYet = false;
		boolean failedToAcquireLocks = false;

		/**
		 * Stock handling runs first, then marker, snapshot and scrolling are cleared.
		 */
		public void mouseReleased(MouseEvent e) {
			super.mouseReleased(e);
			indicatedPosition = -1;
			releaseDraggedObjects();
			stopScrollers();
		}

		/**
		 * Press point in list coordinates, converted to screen coordinates in place when a drag
		 * image is used.
		 */
		Point clickLoc;

		/**
		 * Pointer at (50,35) with the cells' bounds at (0,20) shifts the screen point by -(50-0)-4
		 * = -54 in x and -(35-20)-1 = -16 in y.
		 */
		Point anchorDraggingPoint;

		long whenPressed;

		/**
		 * The snapshot is taken on the first drag event after a press; an empty selection counts
		 * as nothing to drag.
		 */
		public void mouseDragged(MouseEvent e) {
			if (getDraggedObjects() == null) {
				Object[] newDraggedObjects = getSelectedValues();
				if (newDraggedObjects.length == 0)
					newDraggedObjects = null;
				if (newDraggedObjects == null || failedToAcquireLocks
						|| !acquireDraggedObjects(newDraggedObjects)) {
					failedToAcquireLocks = true;
					super.mouseDragged(e);
					return;
				} else {
					Rectangle r = getCellBounds(getDraggedObjects());

					// Screen position of the dragged cells' corner, shifted by the image inset
					Point p = e.getPoint();
					anchorDraggingPoint = e.getPoint();
					SwingUtilities.convertPointToScreen(anchorDraggingPoint,
							(Component) e.getSource());
					anchorDraggingPoint.x += -(p.x - r.x) - imageInset;
					anchorDraggingPoint.y += -(p.y - r.y) - 1;
				}
			}

			synchronized (dragLock) {
				if (dragEvent == null && getDragEnabled()) {
					// Set before startDrag, so later drag events of this press return here even if
					// starting the drag failed.
					if (startedDragYet)
						return;

					e.getPoint();

					if (dragEvent == null) {
						Transferable draggingTransferable = toolkit
								.encodeTransferable(getDraggedObjects());

						Vector<MouseEvent> list = new Vector<MouseEvent>();
						list.add(e);
						// Built with ACTION_COPY and this single mouse event; getTriggerEvent
						// falls back to that event if the superclass returns none.
						dragEvent = new DragGestureEvent(dragRecognizer,
								DnDConstants.ACTION_COPY, e.getPoint(), list) {
							public InputEvent getTriggerEvent() {
								InputEvent trigger = super.getTriggerEvent();
								if (trigger != null)
									return trigger;
								return e;
							}
						};

						try {
							startedDragYet = true;
							// The drag image is used only where the platform supports one; its
							// offset is the image size scaled by the MiscAWT factors.
							if (DragSource.isDragImageSupported()) {
								BufferedImage draggingImage = getImage(getDraggedObjects());
								Point s = clickLoc;
								SwingUtilities.convertPointToScreen(s,
										(Component) e.getSource());
								Point p = new Point(
										(int) (draggingImage.getWidth() * MiscAWT
												.getDNDHorizontalMultiplier()),
										(int) (draggingImage.getHeight() * MiscAWT
												.getDNDVerticalMultiplier()));
								dragEvent.startDrag(null, draggingImage, p,
										draggingTransferable, new WeaklyReferencedListener(
												dragSourceListener));
							} else {
								dragEvent.startDrag(null, draggingTransferable,
										new WeaklyReferencedListener(dragSourceListener));
							}
						} catch (InvalidDnDOperationException e1) {
							// A failed start is reported and not retried until the next press.
							ErrorManager.println(e1);
						}
					}
				}
			}
		}

		/**
		 * With drag disabled it returns before dragEvent and the snapshot are cleared.
		 */
		public void mousePressed(MouseEvent e) {
			super.mousePressed(e);

			failedToAcquireLocks = false;
			startedDragYet = false;
			clickLoc = e.getPoint();
			if (!getDragEnabled())
				return;

			whenPressed = System.currentTimeMillis();

			dragEvent = null;
			releaseDraggedObjects();
		}
	}

	/**
	 * Extra horizontal shift applied to anchorDraggingPoint.
	 */
	protected int imageInset = 4;

	protected BufferedImage bi;

	private final DropTargetListener dropTargetListener;

	/**
	 * Renderers are asked to paint selected and focused, so the image shows the cells as they look
	 * while selected. Cells outside the viewport's view rectangle, or outside the list when there
	 * is no viewport, are skipped. The image size is the union of the painted cells.
	 */
	protected BufferedImage getImage(Object[] objects) {
		ListUI ui = getUI();

		// Only the cells visible in the viewport are painted, in the given order
		Vector<Object> mini = new Vector<Object>();
		Rectangle finalRect = null;

		Container c = getParent();

		Rectangle parentRect;

		if (c instanceof JViewport) {
			parentRect = ((JViewport) c).getViewRect();
		} else {
			parentRect = new Rectangle(0, 0, getWidth(), getHeight());
		}

		Rectangle r;
		for (int index = 0; index < objects.length; index++) {
			// The wrapper model already presents the inverted order, so indexOf gives the
			// painted row.
			int i = indexOf(objects[index]);

			r = ui.getCellBounds(this, i, i);

			if (r.intersects(parentRect)) {
				mini.add(objects[index]);
				if (finalRect == null)
					finalRect = r;
				else
					finalRect = finalRect.union(r);
			}
		}

		BufferedImage bi = new BufferedImage(finalRect.width, finalRect.height,
				BufferedImage.TYPE_INT_ARGB);

		Graphics g = bi.createGraphics();
		// Shifting by minus the union's origin lets cell bounds in list coordinates be used
		// directly on the image.
		g.translate(-finalRect.x, -finalRect.y);

		for (int index = 0; index < mini.size(); index++) {
			Object t = mini.get(index);
			int row = indexOf(t);

			Component c2 = getCellRenderer().getListCellRendererComponent(this, t, row,
					true, true);

			r = ui.getCellBounds(this, row, row);

			// Opaque renderers are painted non-opaque for the drag image
			boolean wasOpaque = false;
			if (c2 instanceof JComponent && ((JComponent) c2).isOpaque()) {
				wasOpaque = true;
				((JComponent) c2).setOpaque(false);
			}

			c2.setSize(r.width, r.height);
			g.translate(r.x, r.y);
			c2.paint(g);
			g.translate(-r.x, -r.y);

			if (wasOpaque) {
				((JComponent) c2).setOpaque(true);
			}

		}
		// Restores the origin so the fill below covers the whole image.
		g.translate(finalRect.x, finalRect.y);

		// Make the whole image partly transparent
		((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN,
				0.65f));
		g.setColor(Color.white);
		g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		g.dispose();
		return bi;
	}

	/**
	 * With no marker, returns an empty rectangle off the list so paint draws nothing.
	 */
	private Rectangle getIndicatedRectangle() {
		ListUI ui = getUI();

		if (indicatedPosition < 0) {
			return new Rectangle(-10, -10, 0, 0);
		}

		Rectangle r = ui.getCellBounds(this, indicatedPosition, indicatedPosition);

		// Past the last cell: use the end of the nearest existing cell
		if (r == null && indicatedPosition >= 0) {
			int ctr = 0;
			while (r == null) {
				r = ui.getCellBounds(this, indicatedPosition - ctr, indicatedPosition
						- ctr);
				ctr++;
			}
			if (isVertical()) {
				r.y += r.height;
			} else {
				r.x += r.width;
			}
		}
		// A thin line where the item would be dropped
		if (isVertical()) {
			r.height = 2;
			r.y--;
		} else {
			r.width = 2;
			r.x--;
		}
		return r;
	}

	/**
	 * Only HORIZONTAL_WRAP counts as horizontal; VERTICAL_WRAP and VERTICAL give true.
	 */
	private boolean isVertical() {
		// Reads the layout orientation reflectively; assumes vertical if that fails
		Class c = JList.class;

		try {
			Method m = c.getMethod("getLayoutOrientation");
			Integer i = (Integer) m.invoke(this);
			Field f = c.getField("HORIZONTAL_WRAP");

			Integer horizontalWrap = (Integer) f.get(new Object[] { this });
			if (!i.equals(horizontalWrap)) {
				return true;
			}
		} catch (Throwable t) {
			return true;
		}
		return false;
	}

	/**
	 * Draws a marker where a drop operation is to occur
	 */
	public void paint(Graphics g) {
		super.paint(g);
		Rectangle r = getIndicatedRectangle();

		g.setColor(Color.gray);

		if (r.x < 0)
			r.x++;
		if (r.y < 0)
			r.y++;

		g.fillRect(r.x, r.y, r.width, r.height);

		int orientation = getLayoutOrientation();
		// In wrapped layouts a slot at the start of a row or column is also the end of the
		// previous one, so a second line is drawn at the far edge.
		if (orientation == JList.HORIZONTAL_WRAP) {
			if (r.x == 0) {
				r.y -= r.height;
				r.x = getWidth() - r.width;
				g.fillRect(r.x, r.y, r.width, r.height);
			}
		} else if (orientation == JList.VERTICAL || orientation == JList.VERTICAL_WRAP) {
			if (r.y == 0) {
				r.x -= r.width;
				r.y = getHeight() - r.height;
				g.fillRect(r.x, r.y, r.width, r.height);
			}
		}
	}

	/**
	 * returns true if there are any objects being dragged
	 */
	public boolean isDraggingNow() {
		if (getDraggedObjects() == null)
			return false;
		return getDraggedObjects().length > 0;
	}

	/**
	 * Returns a copy of the array of all dragging objects, if any are being dragged.
	 */
	public Object[] getDraggingObjects() {
		// Returns an empty array rather than null when nothing is dragged; the array is copied,
		// the elements are not.
		if (getDraggedObjects() == null)
			return new Object[0];
		else {
			Object[] n = new Object[getDraggedObjects().length];
			System.arraycopy(getDraggedObjects(), 0, n, 0, getDraggedObjects().length);
			return n;
		}
	}

	/**
	 * Convenience for a single index, routed through the abstract array form.
	 */
	public final void delete(int i) {
		delete(new int[] { i });
	}

}
