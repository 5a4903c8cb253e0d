package com.t4l.visual.swing;

import com.t4l.OSTricks;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.swing.DraggableList;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Nameable;
import com.t4l.util.WeaklyReferencedSelectionListener;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.ListUI;

/**
 * Base functionality for a list of visually represented items from a document
 * model.
 */
public abstract class VisualList extends DraggableList {

	/**
	 * Holds the set of items that are selected in this list and updates the
	 * selection when the set changes.
	 */
	SelectionModel selectionModel;

	/**
	 * If, for example, a row in the visual list represents a particular text
	 * element in the document model, if we can't find the particular model
	 * item, should we attempt to look at its parents as well, since those are
	 * more likely to be in the visual list.
	 */
	boolean traceBack = true;

	/**
	 * Reentrancy counter, above zero while either sync direction is running. Both selection
	 * listeners return early while it is set, so a change made by one sync is not echoed back as a
	 * new change.
	 */
	protected int adjustingList = 0;

	/**
	 * Called in response to a selection change in the model. Selects all items
	 * currently selected in the model in the list that represents the model.
	 */
	static class SyncListToModelListener extends WeaklyReferencedSelectionListener<VisualList> {
		public SyncListToModelListener(VisualList list) {
			super(list);
		}

		public void selectionChanged(VisualList list, SelectionModel selectionModel,
				DocumentNode[] oldSelection, DocumentNode[] newSelection) {
			list.syncListToModel();
		}
	}

	///////////////////////////////////////////////////////////////////////////
	/**
	 * Listens for changes in the selection model and makes sure the
	 * corresponding visual items are selected.
	 */
	SelectionListener changeListener = new SyncListToModelListener(this);

	/**
	 * If a model item's parent, or the parent's parent's exist in the list
	 * whereas the item itself does not, they are considered proxies. This
	 * makes sure that we sync with those.
	 */

	private void syncListToModel() {
		// Skip model events caused by syncModelToList writing the list's own selection into the
		// model.
		if (adjustingList > 0)
			return;

		// A sorted set, because several selected nodes can map to the same proxy row and each row
		// must appear once.
		TreeSet<Integer> selectedElements = new TreeSet<Integer>();

		Object lead = selectionModel.getLeadingSelection();
		Object[] selection = selectionModel.getSelection();

		int leadingRow = -1;
		for (int index = 0; index < selection.length; index++) {
			Object node = selection[index];
			int row = indexOf(node);
			// is selected but not showing yet. walk up until we find a proxy
			// that is in the list or we go up to null
			while (traceBack && row == -1 && node != null) {
				node = ((DocumentNode)node).getParent();
				row = indexOf(node);
			}
			if (row != -1) {
				// Compared against the original selected node, not the walked-up one, so a proxy
				// row becomes the lead when it stands in for the leading node.
				if (lead == selection[index]) {
					leadingRow = row;
				}
				Integer boxedRow = new Integer(row);
				selectedElements.add(boxedRow);
			}
		}
		int[] selectedRows = new int[selectedElements.size()];
		Iterator<Integer> iter = selectedElements.iterator();
		int counter = 0;
		while (iter.hasNext()) {
			selectedRows[counter++] = iter.next().intValue();
		}
		// The TreeSet already yields rows in ascending order, so this sort leaves the array
		// unchanged.
		Arrays.sort(selectedRows);

		int[] currentlySelectedRows = this.getSelectedIndices();
		Arrays.sort(currentlySelectedRows);
		// Leaves the list untouched when the rows already match, so no selection events fire and
		// the lead is kept.
		if (Arrays.equals(selectedRows, currentlySelectedRows))
			return;
		ListSelectionModel lsm = getSelectionModel();
		adjustingList++;
		try {
			// While adjusting, listeners see events flagged as adjusting and return. The single
			// event fired on setValueIsAdjusting(false) is also ignored, because that call comes
			// before the counter is decremented.
			lsm.setValueIsAdjusting(true);
			this.setSelectedIndices(selectedRows);
			if (leadingRow != -1) {
				lsm.setLeadSelectionIndex(leadingRow);
			}
		}
		finally {
			lsm.setValueIsAdjusting(false);
			adjustingList--;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	/**
	 * If true, doesn't bother syncing the selection with the model until the
	 * mouse is first lifted.
	 */
	boolean suspendModelChangesUntilReleased = true;
	/** True if the mouse is currently clicking on this listbox. */
	boolean mouseIsDown = false;

	public boolean isMouseDown() {
		return mouseIsDown;
	}

	/**
	 * Whenever our selection changes, we're gonna want to
	 * communicate changes to our non-proxy.
	 */
	ListSelectionListener listSelectionListener = new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent e) {
			// Ignores echoes from syncListToModel and intermediate events of a drag or multi-step
			// change.
			if (adjustingList > 0 || e.getValueIsAdjusting()) {
				return;
			}
			// During a mouse press the model is left alone; mouseReleased does the sync once
			// instead.
			if (suspendModelChangesUntilReleased && mouseIsDown)
				return;
			if (isShowing()) {
				// Commits any open name edit before the selection moves.
				saveName();
				syncModelToList();
			}
		}
	};

	/**
	 * for synchronizing the list's selection to the model
	 */
	protected void syncModelToList() {
		ListModel listModel = getModel();
		int[] selectedIndices = getSelectedIndices();
		DocumentNode[] selectedNodes = new DocumentNode[selectedIndices.length];
		for (int index = 0; index < selectedNodes.length; index++) {
			selectedNodes[index] = (DocumentNode)listModel.getElementAt(selectedIndices[index]);
		}

		ListSelectionModel lsm = getSelectionModel();
		adjustingList++;
		try {
			selectionModel.setSelection(selectedNodes);
			if (selectedNodes.length > 0) {
				int leadIndex = lsm.getLeadSelectionIndex();
				// The lead index can be stale or out of range after the list model shrinks, so it
				// is checked against the current size.
				if (leadIndex != -1 && leadIndex < getModel().getSize()) {
					selectionModel.setLeadingSelection((DocumentNode)listModel.getElementAt(leadIndex));
				}
			}
		}
		catch (RuntimeException e) {
			// A failure is rethrown when the list has rows. With an empty list it is only logged.
			if (listModel.getSize() > 0) {
				throw e;
			}
			ErrorManager.println(e);
		}
		finally {
			adjustingList--;
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	protected JTextField field = new LocalizedTextField();
	MouseListener mouseListener;

	/**
	 * Client property key holding the row being renamed; saveName reads it back.
	 */
	private static final String EDITING_INDEX = "EDITING_INDEX";
	boolean nameVisible = true;

	private boolean editingName = true;
	FocusListener fieldFocusListener = new FocusListener() {
		public void focusGained(FocusEvent e) {
		}

		public void focusLost(FocusEvent e) {
			saveName();
		}
	};

	KeyListener fieldKeyListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				saveName();
			} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				abortName();
			}
		}
	};

	private void abortName() {
		field.setVisible(false);
		releaseNameEditingLocks();
	}

	private void saveName() {
		try {
			// The field is hidden in the finally block, so a second call, such as focusLost after
			// Enter, returns here without saving twice.
			if (!field.isVisible())
				return;
			if (field.getClientProperty(EDITING_INDEX) == null) {
				return;
			}
			int row = ((Integer)field.getClientProperty(EDITING_INDEX)).intValue();
			setName(field.getText(), row);
		}
		finally {
			// Runs even when no row is recorded or setName throws, so the locks taken in
			// editCellName are always released.
			field.setVisible(false);
			releaseNameEditingLocks();
		}
	}

	/**
	 * Default grants the lock. When it returns false, editCellName does not open the field.
	 */
	protected boolean acquireNameEditingLocks(Nameable target) {
		return true;
	}

	protected void releaseNameEditingLocks() {
	}

	public abstract void setName(String string, int row);

	/**
	 * Create a new visual list.
	 * 
	 * @param model
	 *            the list model
	 * @param selectionModel
	 *            the selection model kept in sync with this list
	 * @param inverted
	 *            passed on to the draggable list
	 */
	public VisualList(ListModel model, SelectionModel selectionModel, boolean inverted) {
		super(model, inverted);
		this.selectionModel = selectionModel;
		initializeVisualList(selectionModel);
	}

	public VisualList(ListModel model, SelectionModel selectionModel) {
		super(model);
		this.selectionModel = selectionModel;
		initializeVisualList(selectionModel);
	}

	private boolean addedOurMouseListenerYet;
	public void addMouseListener(MouseListener l) {
		// The shared adapter is created on the first call only. It is then reused.
		if (mouseListener == null) {
			mouseListener = new MouseAdapter() {
				boolean showedContextualMenu = false;
				public void mousePressed(MouseEvent e) {
					mouseIsDown = true;
					showedContextualMenu = false;

					// On Mac the popup opens on press. showedContextualMenu then keeps the
					// following click from editing or reselecting.
					if (OSTricks.usingMac && ScrollablePreview.isPopupTrigger(e)) {
						int i = locationToIndex(e.getPoint());
						handlePopupTrigger(e, i);
					}
				}

				private void handlePopupTrigger(MouseEvent e, int i) {
					if (showPopup(e, i)) {
						e.consume();
						showedContextualMenu = true;
					}
				}
				public void mouseReleased(MouseEvent e) {
					mouseIsDown = false;
					if (suspendModelChangesUntilReleased) {
						syncModelToList();
					}
				}
				public void mouseClicked(MouseEvent e) {
					int i = locationToIndex(e.getPoint());
					// Ignores clicks below the last row or beside a cell; locationToIndex returns
					// the nearest row even for those points.
					if (i == -1 || !getCellBounds(i, i).contains(e.getPoint())) {
						return;
					}
					// Outside Mac the popup trigger comes with the click, so the clicked row is
					// selected first and the menu applies to it.
					if (!OSTricks.usingMac && ScrollablePreview.isPopupTrigger(e)) {
						updateSelection(e, i);
						handlePopupTrigger(e, i);
					} else if (!showedContextualMenu && e.getClickCount() >= 2 && isNameEditable()) {
						handleDoubleClick(e, i);
					} else if (!showedContextualMenu) {
						updateSelection(e, i);
						handleSingleClick(e, i);
					}
				}
			};
		}
		// Our adapter is registered once, before the caller's listener, so it receives each event
		// ahead of the caller's.
		if (!addedOurMouseListenerYet) {
			addedOurMouseListenerYet = true;
			super.addMouseListener(mouseListener);
		}
		super.addMouseListener(l);
	}

	/**
	 * Returns true if we handled the popup trigger.
	 */
	abstract public boolean showPopup(MouseEvent e, int i);

	
	protected void handleSingleClick(MouseEvent e, int i) {
		// subclasses may override
	}


	protected void updateSelection(MouseEvent e, int i) {
		DocumentNode clicked = (DocumentNode)getModel().getElementAt(i);
		DocumentNode leading = selectionModel.getLeadingSelection();
		// Node identity is compared, not equality.
		if (clicked != leading) {
			// we missed a select, so do it now.
			selectionModel.setLeadingSelection(clicked);
		}
	}

	public boolean editCellName(MouseEvent e, int row) {
		if (!isNameVisible())
			return false;

		Rectangle r = getNameFieldBounds(row);
		if (r != null) {
			boolean proceed;
			if (e != null){
					// Accepts a click within 3 pixels of the name area; a click at (50,40) tests
					// the box from (47,37) to (53,43).
					proceed = r.intersects(new Rectangle(e.getX() - 3,
						e.getY() - 3, 6, 6));
			}
			else {
				// A null event means a programmatic edit, which skips the hit test.
				proceed = true;
			}
			Nameable target = (Nameable)getModel().getElementAt(row);
			if (proceed && acquireNameEditingLocks(target)) {
				field.setBounds(r);
				field.setVisible(true);
				String name = target.getName();
				field.setText(name);
				field.setSelectionStart(0);
				// Selects the whole name so typing replaces it.
				field.setSelectionEnd(name.length());
				field.setFont(getNameFieldFont(row));
				field.requestFocus();
				field.grabFocus();
				field.putClientProperty(EDITING_INDEX, new Integer(row));
				if (e != null)
					e.consume();
				return true;
			}
		}
		return false;
	}

	private void initializeVisualList(
			SelectionModel selectionModel) {
		addListSelectionListener(listSelectionListener);
		selectionModel.addChangeListener(changeListener);
		field.addFocusListener(fieldFocusListener);
		field.setHorizontalAlignment(SwingConstants.CENTER);
		field.addKeyListener(fieldKeyListener);
		add(field);
		field.setVisible(false);
		// Applies the model's current selection to the new list; traceBack is still at its default
		// here.
		syncListToModel();
	}

	public boolean isNameEditable() {
		return editingName;
	}

	public void setNameEditable(boolean editable) {
		editingName = editable;
	}

	public void setTraceBackSelection(boolean enabled) {
		this.traceBack = enabled;
	}
	
	public boolean isTraceBackSelection() {
		return traceBack;
	}

	public Font getNameFieldFont(int index) {
		return new Font("Default", Font.PLAIN, 12);
	}

	protected void handleDoubleClick(MouseEvent e, int i) {
		editCellName(e, i);
	}

	public int getIndicatedPosition() {
		return indicatedPosition;
	}

	public void setSuspendingModelChangesUntilMouseReleased(boolean suspend) {
		this.suspendModelChangesUntilReleased = suspend;
	}

	/**
	 * Should model changes be suspended until the mouse is first released?
	 */
	public boolean isSuspendingModelChangesUntilMouseReleased() {
		return suspendModelChangesUntilReleased;
	}

	public boolean isNameVisible() {
		return nameVisible;
	}

	public void setNameVisible(boolean visible) {
		if (nameVisible == visible)
			return;
		nameVisible = visible;
		repaint();
	}

	public Rectangle getNameFieldBounds(int index) {
		ListUI ui = this.getUI();
		Rectangle r = ui.getCellBounds(this, index, index);
		int fontHeight = getNameFieldFont(index).getSize();
		// Places the field at the bottom of the cell, 12 pixels taller than the font size. A 12
		// point font in a cell at y=100 with height 80 gives y=156 and height 24.
		r.y = r.y + r.height - fontHeight - 12;
		r.height = fontHeight + 12;
		return r;
	}
}
