/*
 * A JTable over an ObservableList that, when inverted, shows the list bottom-up, with the last
 * element in the top row; cPos converts between table rows and list indexes. Delete or Backspace
 * removes the selected elements. Dragging reorders them: mousePressed records the pressed element,
 * mouseDragged starts a drag by hand, and a DropTarget moves the indicator line and auto-scrolls
 * with two timers. drop then calls reorder. draggedObject and indicatedPosition are shared by
 * these listeners and are reset on release, exit, drop and drag end.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.datatransfer.JavaClipboardToolkit;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.tree.DocumentNode;
import com.t4l.util.ObservableList;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.SystemColor;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class VectorTable<T> extends JTable {
	/**
	 * Shared by all tables to encode the dragged element into a Transferable.
	 */
	static JavaClipboardToolkit toolkit = new JavaClipboardToolkit();
	ObservableList<T> vector;
	VectorTableModel model;
	ApplicationFrame frame;
	/**
	 * The model receives this value once, in the constructor.
	 */
	protected boolean inverted = true;

	boolean deletable = false, draggable = false, acceptingAllDrops = false;
	/**
	 * -1 means no indicator; otherwise a table row above which the line is drawn, or the list size
	 * for the slot after the last row.
	 */
	int indicatedPosition = -1;
	/**
	 * Held by reference so drop can locate it with indexOf; while it is null, a draggable table
	 * that does not accept all drops rejects every drop.
	 */
	Object draggedObject = null;
	DragGestureRecognizer dragRecognizer;
	DragGestureEvent dragEvent = null;
	/**
	 * Does nothing; the drag is started from mouseDragged, and the recognizer exists only to build
	 * the DragGestureEvent.
	 */
	DragGestureListener dragListener = new DragGestureListener() {
		public void dragGestureRecognized(DragGestureEvent e) {
		}
	};

	static DragSource dragSource = DragSource.getDefaultDragSource();
	DragSourceListener dragSourceListener = new DragSourceListener() {
		public void dragDropEnd(DragSourceDropEvent dsde) {
			draggedObject = null;
			indicatedPosition = -1;
			scrollUp.stop();
			scrollDown.stop();
			isDragging = false;
			repaint();
		}

		public void dragEnter(DragSourceDragEvent dsde) {
			isDragging = true;
		}

		public void dragExit(DragSourceEvent dse) {
			indicatedPosition = -1;
			scrollUp.stop();
			scrollDown.stop();
			repaint();
		}

		public void dragOver(DragSourceDragEvent dsde) {
			isDragging = true;
		}

		public void dropActionChanged(DragSourceDragEvent dsde) {
			isDragging = true;
		}
	};

	Timer scrollUp = new Timer (100, new ActionListener(){
		public void actionPerformed(ActionEvent e) {
			JScrollBar scrollBar = getScrollBar();
			if (scrollBar != null) {
				int v = scrollBar.getValue();
				// Runs every 100 ms while started and moves up one block increment, clamped at 0;
				// scrollDown mirrors it and clamps at the maximum.
				v = Math.max(0, v - scrollBar.getBlockIncrement());
				scrollBar.setValue(v);
			}
		}		
	});

	Timer scrollDown = new Timer (100, new ActionListener(){
		public void actionPerformed(ActionEvent e) {
			JScrollBar scrollBar = getScrollBar();
			if (scrollBar != null) {
				int v = scrollBar.getValue();
				v = Math.min(scrollBar.getMaximum(), v + scrollBar.getBlockIncrement());
				scrollBar.setValue(v);
			}
		}
	});
	
	private JScrollBar getScrollBar() {
		JScrollPane s = getScrollPane(this);
		if (s != null)
			return s.getVerticalScrollBar();
		else
			return null;
	}

	/**
	 * Checks c itself first, then each parent; returns null if no JScrollPane encloses c.
	 */
	private static JScrollPane getScrollPane(Component c) {
		while (c != null) {
			if (c instanceof JScrollPane)
				return (JScrollPane) c;
			else
				c = c.getParent();
		}
		return null;
	}
	
	KeyListener keyListener = new KeyAdapter () {
		public void keyPressed(KeyEvent e) {
			// Selected table rows are converted to list positions before they go to delete.
			if (deletable && ((e.getKeyCode() == KeyEvent.VK_DELETE) || (e.getKeyCode()==KeyEvent.VK_BACK_SPACE))) {
				int[] i = getSelectedRows();
				for (int k = 0; k < i.length; k++)
					i[k] = cPos(i[k]);
				deleteKey(i);
			}
		}
	};
	MouseInputAdapter mouseListener = new MouseInputAdapter() {

		public void mouseReleased(MouseEvent e) {
			// Releasing the mouse ends any pending drag and stops auto-scrolling.
			indicatedPosition = -1;
			draggedObject = null;
		    scrollUp.stop();
		    scrollDown.stop();
		}

		// Guards dragEvent so that only one drag starts per press; mousePressed clears it again.
		Object draggingLock = new Object();
		Point anchorDraggingPoint;
		long whenPressed;
		
		public void mouseDragged(MouseEvent e) {
			if (draggedObject == null)
				return;
			// A drag starts only once per press, only when more than 250 ms have passed since the
			// press, and only if the table is draggable; a drag 100 ms after the press is ignored.
			if (
				(dragEvent == null)
					&& ((System.currentTimeMillis() -whenPressed )>250) && isDraggable() 
				) 
			{
				Point p = e.getPoint();
				synchronized (draggingLock) {
					if (dragEvent == null) {
						Transferable draggingTransferable =
							toolkit.encodeTransferable(draggedObject);
						Vector<InputEvent> list = new Vector<InputEvent>();
						list.add((InputEvent) e);
						// A synthetic gesture event built from this one mouse event; if the
						// trigger event is missing, e is returned instead.
						dragEvent = new DragGestureEvent(dragRecognizer,
								DnDConstants.ACTION_COPY, e.getPoint(), list) {
							public InputEvent getTriggerEvent() {
								InputEvent trigger = super.getTriggerEvent();
								if (trigger != null)
									return trigger;
								else
									return e;
							}
						};
						if (DragSource.isDragImageSupported()) {
							int index = -1;
							// Searches by identity, not equals; setting row to the list size ends
							// the loop at the first match.
							for (int row = 0; row < vector.size(); row++) {
								if (vector.get(row) == draggedObject) {
									index = row;
									row = vector.size();
								}
							}
							BufferedImage draggingImage =
								getImage(draggedObject, index);
							Point topLeft =
								new Point(0, getRowHeight() * (index));
							if (inverted)
								topLeft =
									new Point(
										0,
										getRowHeight() * (getRowCount() - 1 - index));
							// The press point is changed in place into the offset from the cursor
							// to the image's corner. With topLeft.y 60, a press at y 65 and an
							// inset of 4, s.y = -65 + 60 - 4 = -9.
							Point s = anchorDraggingPoint;
							s.x = topLeft.x - s.x - imageInset;
							s.y = -s.y + topLeft.y - imageInset;
							dragEvent.startDrag(null, draggingImage, s,
									draggingTransferable, dragSourceListener);
						} else {
							// Without drag-image support, the drag starts with no image.
							dragEvent.startDrag(null, draggingTransferable,
									dragSourceListener);
						}
					}
				}
			}
		}

		public void mousePressed(MouseEvent e) {
			whenPressed = System.currentTimeMillis();
			// delete also locks the list, so the index from cPos still matches the list when get
			// runs.
			synchronized (vector) {
				synchronized (draggingLock) {
					dragEvent = null;
					Point p = e.getPoint();
					// Converts the table row to a list index; a press below the last row gives -1,
					// which is kept as -1.
					int row = rowAtPoint(p);
					int index = (row == -1) ? -1 : cPos(row);
					if (index == -1)
						draggedObject = null;
					else {
						draggedObject = vector.get(index);
						getRowBounds(index);
						anchorDraggingPoint = e.getPoint();
					}
				}
			}
			repaint();
		}
	};

	public Rectangle getRowBounds(int row) {
		Rectangle rect = getCellRect(row, 0, false);
		rect.width = getWidth();
		return rect;
	}

	private boolean isDragging = false;

	public boolean isDragging() {
		return isDragging;
	}

	public VectorTable(final ObservableList<T> vector, final ApplicationFrame frame) {
		super();
		this.frame = frame;
		// The model must exist before setVector, which forwards the list to it; each model change
		// stops any open cell edit.
		model = new VectorTableModel<T>(vector, inverted);
		model.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				if (isEditing())
					getCellEditor().stopCellEditing();
			}
		});
		setModel(model);

		
		addMouseListener(mouseListener);
		addMouseMotionListener(mouseListener);
		dragRecognizer =
			dragSource.createDefaultDragGestureRecognizer(
				this,
				DnDConstants.ACTION_MOVE,
				dragListener);
		// The vector field is still null here, so the identity check in setVector does not skip
		// this call.
		setVector(vector);
		setDeletable(true);
		addKeyListener(keyListener);
		setDraggable(true);
		
		new DropTarget(this, new DropTargetListener() {
			public void dragEnter(DropTargetDragEvent e) {
			}

			public void dragExit(DropTargetEvent e) {
				indicatedPosition = -1;
				scrollUp.stop();
				scrollDown.stop();
				repaint();
			}

			public void dragOver(DropTargetDragEvent e) {
				// Neither draggable nor accepting all drops means reject; a draggable table that
				// is not accepting all drops also needs a drag started in this table.
				if (!isDraggable() && !isAcceptingAllDrops()) {
					e.rejectDrag();
					return;
				}
				if (!isAcceptingAllDrops()
					&& isDraggable()
					&& draggedObject == null) {
					e.rejectDrag();
					return;
				}
				e.acceptDrag(e.getDropAction());
				// One copy is converted to table coordinates for the indicator, the other to
				// scroll-pane coordinates for auto-scrolling.
				Point p1 = new Point(e.getLocation());
				Point p2 = new Point(e.getLocation());
				p2 =
					SwingUtilities.convertPoint(
						e.getDropTargetContext().getComponent(),
						p2,
						VectorTable.this);
				dragIndicator(p2);
								
				JScrollPane scrollPane = getScrollPane(VectorTable.this);
				
				if (scrollPane!=null) {				
					p1 = SwingUtilities.convertPoint(
						e.getDropTargetContext().getComponent(),
						p1,
						scrollPane);
					/* auto-scroll while the drag is above or below the visible area */
					if (p1.y < 0) {
						scrollUp.start();
						scrollDown.stop();
					} else if (p1.y > scrollPane.getHeight()) {
						scrollUp.stop();
						scrollDown.start();
					} else {
						scrollUp.stop();
						scrollDown.stop();
					}
				}
			}

			public void drop(DropTargetDropEvent e) {
				scrollUp.stop();
				scrollDown.stop();
				if (!isDraggable() && !isAcceptingAllDrops()) {
					e.rejectDrop();
					return;
				}
				if (!isAcceptingAllDrops()
					&& isDraggable()
					&& draggedObject == null) {
					e.rejectDrop();
					return;
				}

				Point p = e.getLocation();
				SwingUtilities.convertPoint(
						SwingUtilities.getWindowAncestor(VectorTable.this),
						p,
						VectorTable.this);
				dragIndicator(p);

				// A drop with no draggedObject, allowed only when accepting all drops, is neither
				// accepted nor inserted; only the state is reset.
				if (draggedObject != null) {
					e.acceptDrop (e.getDropAction());
					if (indicatedPosition == -1) {
						throw new RuntimeException("An error occurred while dropping an object in this list: I couldn't find the correct position to insert the element.");
					} else {
						ObservableList<T> v = getVector();
						synchronized (v) {
							int dragPos = v.indexOf(draggedObject);
							int dropPos = 0;
							
								System.out.println("dragPos:" + dragPos + " indicated:" + indicatedPosition);
								// Converts the indicator's row to a list index. Worked case: list
								// [a,b,c,d,e] shows rows e,d,c,b,a. Dropping b (dragPos 1) above
								// row 1 gives cPos 3; 3 is not below 1, so dropPos stays 3, and
								// reorder yields [a,c,d,b,e].
								indicatedPosition = cPos(indicatedPosition);
								dropPos = indicatedPosition;
								
								if (!inverted) {
									if (dropPos>dragPos)
										dropPos--;
								} else {
									if (dropPos<dragPos)
										dropPos++;
								}
							System.out.println("reordering: " + dragPos + " to " + dropPos);
							reorder(draggedObject, dragPos, dropPos);
						}
					}
					e.dropComplete(true);
					draggedObject = null;
				}
				indicatedPosition = -1;
				draggedObject = null;
				repaint();
			}

			public void dropActionChanged(DropTargetDragEvent e) {
			}
		});
	}
	/**
	 * Finds obj again by identity, removes it, inserts draggedObject at newindex and selects the
	 * result of indexOf.
	 */
	protected void reorder(Object obj, int oldindex, int newindex) {
		ObservableList<T>v = getVector();
		int i = v.indexOf(obj);
		if (inverted) {
			if (i < newindex) {
				v.remove(i);
				// newindex is already the final position once the element has been removed.
				v.add(newindex, (T) draggedObject);
			} else {
				v.remove(i);
				v.add(newindex, (T) draggedObject);
			}
		} else {
			if (i < newindex) {
				v.remove(i);
				v.add(newindex, (T) draggedObject);
			} else {
				v.remove(i);
				v.add(newindex, (T) draggedObject);
			}
		}
		int i2 = v.indexOf(draggedObject);
		setRowSelectionInterval (i2,i2);
	}
	
	public void setVector(ObservableList<T> vector) {
		// Passing the current list again does nothing, so the model is not reset.
		if (vector == this.vector)
			return;
		this.vector = vector;
		model.setVector(vector);
	}

	public ObservableList<T>getVector() {
		return vector;
	}
		
	/**
	 * Entry point for key deletes, taking list indexes; subclasses can override it, and by default
	 * it calls delete.
	 */
	public void deleteKey(int[] i) {
		delete(i);		
	}

	@SuppressWarnings("unchecked")
	final public void delete(int i) {
		delete(new int[] { i });
	}

	public void delete(int[] i) {
		// Sorts the caller's array in place, then removes from the highest index down so earlier
		// removals do not shift the rest; [3,1] removes 3, then 1.
		Arrays.sort(i);
		synchronized (vector) {
			for (int index = i.length - 1; index >= 0; index--) {
				vector.remove(i[index]);
			}
		}
	}

	public boolean isAcceptingAllDrops() {
		return acceptingAllDrops;
	}

	public void setAcceptingAllDrops(boolean b) {
		acceptingAllDrops = b;
	}

	public void setDraggable(boolean b) {
		draggable = b;
	}
	public boolean isDraggable() {
		return draggable;
	}
	public void setDeletable(boolean b) {
		deletable = b;
	}
	public boolean isDeletable() {
		return deletable;
	}
	protected int imageInset = 4;
	protected BufferedImage bi;
	/**
	 * Renders the row into a cached image that is reused while its size is unchanged; a replaced
	 * image goes back to ImageUtilities. Its size is the table width by the row height, plus the
	 * inset on each side: 200 by 16 with inset 4 gives 208 by 24.
	 */
	protected BufferedImage getImage(Object obj, int index) {
		Component c =
		getCellRenderer(index, 0).getTableCellRendererComponent(
			this,
			obj,
			true,
			true,
			index,
			0);
		Dimension d = new Dimension(getWidth(), getRowHeight());
		if (d.width == -1)
			d.width = c.getPreferredSize().width;
		if (d.height == -1)
			d.height = c.getPreferredSize().height;
		Dimension t = new Dimension(d);
		t.height += 2 * imageInset;
		t.width += 2 * imageInset;

		if (bi == null
			|| bi.getWidth() != t.width
			|| bi.getHeight() != t.height) {
			if (bi != null) {
				bi.flush();
				ImageUtilities.checkinImage(bi);
			}
			bi =
				ImageUtilities.checkoutImage(
					t.width,
					t.height,
					BufferedImage.TYPE_INT_ARGB,
					true);
		}
		Graphics2D g = bi.createGraphics();
		// The frame is painted at 60% opacity and the cell contents at full opacity below.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
		Shape frame;
		if (OSTricks.usingMac)
			frame = new RoundRectangle2D.Float(
					0,0,bi.getWidth()-1,bi.getHeight()-1,
					imageInset*4, imageInset*4
					);
		else
			frame = new Rectangle(
					0,0,
					bi.getWidth()-1,
					bi.getHeight()-1
			);
				

		JComponent j = null;
		if (c instanceof JComponent)
			j = (JComponent) c;
		// A fallback colour, replaced by the renderer's background when the renderer is a
		// JComponent; the darker shade draws the outline.
		g.setColor(MiscAWT.getColor(SystemColor.textHighlight, Color.white));
		if (j != null)
			g.setColor(j.getBackground());
		g.fill(frame);
		g.setColor(g.getColor().darker());
		g.draw(frame);
		g.setTransform(AffineTransform.getTranslateInstance(imageInset, imageInset));
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
		for (int column = 0; column < getColumnCount(); column++) {
			c =
				getCellRenderer(index, column).getTableCellRendererComponent(
					this,
					obj,
					true,
					true,
					index,
					0);
			Rectangle r = getCellRect(index, column, true);
			c.setSize(r.width, r.height);
			g.translate(r.x,0);
			j = null;
			if (c instanceof JComponent)
				j = (JComponent) c;
			
			// Opacity is switched off so the renderer does not paint its background over the
			// frame, then restored because renderer components are shared.
			boolean wasOpaque = false;
			if (j!=null) {
				wasOpaque = j.isOpaque();
				j.setOpaque(false);
			}
			c.paint(g);
			if (j!=null) {
				j.setOpaque(wasOpaque);
			}
			g.translate(-r.x,0);
		}
		g.dispose();
		return bi;
	}

	/**
	 * Returns the first row whose vertical midpoint lies below p, otherwise the list size; the
	 * result is a table row, not a list index. With 20-pixel rows, y 25 passes row 0's midpoint at
	 * 10 and stops at row 1's midpoint at 30, giving 1.
	 */
	public int dragIndicator(Point p) {
		for (int row = 0; row < vector.size(); row++) {
			Rectangle r = getRowBounds(row);
			if (p.y < (r.y + r.height / 2)) {
				setIndicatedPosition(row);
				return indicatedPosition;
			}
		}
		setIndicatedPosition(vector.size());
		return indicatedPosition;
	}
	private void setIndicatedPosition(int a) {
		indicatedPosition = a;
		repaint();
	}

	public void paint(Graphics g) {
		super.paint(g);
		// Draws a two-pixel black line along the top edge of the indicated row.
		if (indicatedPosition != -1) {
			g.setColor(Color.black);
			Rectangle r;
			r = getRowBounds(indicatedPosition);
			if (r == null) {
				r = getRowBounds(vector.size() - 1);
				g.drawLine(0, r.y + r.height, getWidth(), r.y + r.height);
				g.drawLine(
					0,
					r.y + r.height - 1,
					getWidth(),
					r.y + r.height - 1);
			} else {
				g.drawLine(0, r.y, getWidth(), r.y);
				g.drawLine(
					0,
					r.y - 1,
					getWidth(),
					r.y - 1);
			}
		}
	}

	/**
	 * if in inverted mode, this takes a table position and gets the "real" vector position.
	 */
	public int cPos(int i) {
		// An empty list returns i unchanged; with 5 elements in inverted mode, row 0 maps to index
		// 4 and 4 maps to 0, so the mapping is its own inverse.
		if (vector.size() == 0)
			return i;
		if (inverted)
			return (vector.size() - i) - 1;
		return i;
	}
	public void addColumn(String columnName) {
		// The table's columns are rebuilt from the model after the structure-change event.
		model.addColumn(columnName);
		model.fireTableStructureChanged();
		createDefaultColumnsFromModel();
	}
	public void setEditableColumn(int c) {
		model.setEditableColumn(c);
	}
	@SuppressWarnings("unchecked")
	public DocumentNode[] getSelectedValues() {
		// An empty list gives null, not an empty array; out-of-range rows are clamped into range,
		// and each element is cast to DocumentNode.
		if (vector.size() == 0)
			return null;
		int[]s = getSelectedRows();
		DocumentNode ret[] = new DocumentNode[s.length];
		for (int i=0;i<s.length;i++) {
			if (s[i]<0)
				s[i]=0;
			if (s[i]>= vector.size())
				s[i] = vector.size()-1;
			T o = vector.get(cPos(s[i]));
			ret[i] = (DocumentNode) o;
		}
		return ret;
	}	
}
