/*
 * Shows the document's page group as a horizontally wrapping list of page thumbnails inside a
 * scroll pane, and rebuilds that list whenever the document manager reports a change. The inner
 * list copies the frame's selection into the list's selection. Enter, Space or a double-click on a
 * page switches the frame to its default mode with that page selected. Deleting from the list goes
 * through the frame's delete action. A drag holds locks on the page group's children and on the
 * dragged pages until the drag is released. A weakly held data listener repaints the selected cell
 * when the page group changes, except during playback.
 */
package com.t4l.ib.pixie;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.t4l.Application;
import com.t4l.action.Action;
import com.t4l.action.ActionHandler;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.swing.VCGList;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class PixieStoryboard extends ApplicationFrame.MainPanelComponent
{
	private static final long	serialVersionUID	= 1L;

	PixieFrame									pixieFrame;
	PixieStoryboardList							list;

	JScrollPane									scrollPane			= new JScrollPane();

	static class RepaintListDataListener implements ListDataListener
	{
		/**
		 * The storyboard is held weakly, so being registered on a page group does not by itself
		 * keep the storyboard reachable. Once it has been collected, events are ignored.
		 */
		WeakReference<PixieStoryboard>	ref;

		RepaintListDataListener(PixieStoryboard storyboard)
		{
			ref = new WeakReference<PixieStoryboard>(storyboard);
		}

		public void contentsChanged(ListDataEvent e)
		{
			PixieStoryboard storyboard = ref.get();
			if (storyboard == null)
			{
				return;
			}
			storyboard.repaintList();
		}

		/**
		 * Added and removed pages get the same treatment as changed contents: the selected cell is
		 * repainted.
		 */
		public void intervalAdded(ListDataEvent e)
		{
			contentsChanged(e);
		}

		public void intervalRemoved(ListDataEvent e)
		{
			contentsChanged(e);
		}
	}

	/**
	 * One listener instance per storyboard; updateListComponent adds it to each new page group.
	 */
	ListDataListener	repaintListener	= new RepaintListDataListener(this);

	/**
	 * Returns null when the frame has no document root, which makes updateListComponent show the
	 * empty panel instead of a list.
	 */
	private static VisualCanvasGroup getVCG(PixieFrame pf)
	{
		Pixie3Document doc = pf.getDocumentNodeRoot();
		if (doc == null)
		{
			return null;
		}
		else
		{
			return doc.getPixiePageGroup();
		}
	}

	class PixieStoryboardList extends VCGList
	{
		private static final long	serialVersionUID	= 1L;

		public PixieStoryboardList(PixieFrame frame, VisualCanvasGroup vcg)
		{
			super(frame, vcg);
			this.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e)
				{
					// Only Enter or Space with a selected page acts; getSelectedIndex returns -1
					// when nothing is selected, and the key is then left unconsumed.
					if (e.getKeyCode() == KeyEvent.VK_ENTER
						|| e.getKeyCode() == KeyEvent.VK_SPACE)
					{
						int i = getSelectedIndex();
						if (i > -1)
						{
							VisualCanvas canvas = (VisualCanvas) list
								.getModel().getElementAt(i);
							pixieFrame.setMode("DEFAULT_APPLICATION_FRAME_MODE");
							pixieFrame.getSelectionModel().setSelection(
								new DocumentNode[] { canvas });
							e.consume();
						}
					}
				}
			});
			// On a content change the list selection is rebuilt from the frame's selection, using
			// each node's index. For example, selected pages at positions 3 and 0 give {3, 0}.
			// adjustingList stays above zero while setSelectedIndices runs, and delete refuses to
			// act while it is above zero.
			getModel().addListDataListener(new ListDataListener() {
				public void intervalRemoved(ListDataEvent e)
				{
				}

				public void intervalAdded(ListDataEvent e)
				{
				}

				public void contentsChanged(ListDataEvent e)
				{
					DocumentNode[] docSelection = pixieFrame
						.getSelectionModel().getSelection();
					int[] listSelection = new int[docSelection.length];
					for (int i = 0; i < docSelection.length; i++)
					{
						listSelection[i] = indexOf(docSelection[i]);
					}
					adjustingList++;
					setSelectedIndices(listSelection);
					adjustingList--;
				}
			});
		}

		@Override
		protected void handleDoubleClick(MouseEvent e, int i)
		{
			// The superclass handles the double-click first; if it consumed the event, the page is
			// not opened here.
			super.handleDoubleClick(e, i);
			if (e.isConsumed())
			{
				return;
			}

			if (i != -1)
			{
				VisualCanvas canvas = (VisualCanvas) list.getModel()
					.getElementAt(i);
				pixieFrame.setMode("DEFAULT_APPLICATION_FRAME_MODE");
				pixieFrame.getSelectionModel().setSelection(
					new DocumentNode[] { canvas });
				e.consume();
			}
		}

		@Override
		public boolean isDeletable()
		{
			// Deletion needs both the frame's delete action to be enabled and the superclass to
			// allow it.
			return pixieFrame.actions.delete.isEnabled() && super.isDeletable();
		}

		@Override
		public void delete(int[] indices)
		{
			// Does nothing when deletion is not allowed, when no indices are given, or while
			// adjustingList is raised, which includes a nested call made during the frame's delete
			// below.
			if (!isDeletable() || indices.length <= 0 || adjustingList > 0)
				return;

			// select the pages to delete
			DocumentNode[] selection = new DocumentNode[indices.length];
			ListModel model = getModel();
			for (int i = 0; i < indices.length; i++)
				selection[i] = (DocumentNode) model.getElementAt(indices[i]);
			// The frame's delete acts on the current selection, so the pages at the given indices
			// must become the selection first.
			pixieFrame.getSelectionModel().setSelection(selection);

			// delete the selection and wait for the deletion to finish
			String actionID = null;
			// adjustingList is raised so that a nested delete returns early; the finally block
			// lowers it again even if delete throws, and in that case the wait below is never
			// reached.
			adjustingList++;
			try
			{
				actionID = pixieFrame.delete(true, false, null);
			}
			finally
			{
				adjustingList--;
			}

			try
			{
				// Blocks until the action with this ID finishes. Action errors are printed and not
				// rethrown.
				pixieFrame.getActionManager().waitForAction(actionID);
			}
			catch (ActionHandler.ActionErrorException e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * -1 means no drag locks are held.
		 */
		long	currentTransactionID	= -1;
		@Override
		protected boolean acquireDraggedObjects(Object[] dragged)
		{
			DocumentNode[] draggedNodes = DocumentNodeUtils.isolateDocumentNodes(dragged);
			// Each drag attempt gets a fresh transaction ID and asks for two kinds of lock: one on
			// the children of the page group and one on the "Storyboard.Dragging" property of each
			// dragged node.
			long transactionID = Action.ActionIDGenerator.nextLong();
			Collection<? extends Lock> locks = Lists.newArrayList(Iterables.concat
			(
				DocumentNodeLock.lockChildren(pixieFrame.getDocumentNodeRoot().getPixiePageGroup()),
				DocumentNodeLock.lockProperties("Storyboard.Dragging",	draggedNodes)
			));

			// The ID is recorded, and the superclass drag proceeds, only if every lock is granted;
			// otherwise the method returns false and no state changes.
			if (pixieFrame.getActionManager().acquireLocks(transactionID, locks))
			{
				currentTransactionID = transactionID;
				return super.acquireDraggedObjects(dragged);
			}
			return false;
		}

		@Override
		protected boolean releaseDraggedObjects()
		{
			// The lock list is rebuilt in the same way as in acquireDraggedObjects, from the
			// dragged objects, before super.releaseDraggedObjects runs.
			if (currentTransactionID != -1)
			{
				DocumentNode[] draggedNodes = DocumentNodeUtils.isolateDocumentNodes(getDraggedObjects());
				Collection<? extends Lock> locks = Lists.newArrayList(Iterables.concat
				(
					DocumentNodeLock.lockChildren(pixieFrame.getDocumentNodeRoot().getPixiePageGroup()),
					DocumentNodeLock.lockProperties("Storyboard.Dragging",	draggedNodes)
				));
				pixieFrame.getActionManager().releaseLocks(currentTransactionID, locks);
			}
			// Reset whether or not locks were held, so a second release does not release them
			// again.
			currentTransactionID = -1;
			return super.releaseDraggedObjects();
		}

	}

	public PixieStoryboard(PixieFrame frame)
	{
		pixieFrame = frame;
		// Registers a change listener that holds this storyboard weakly and calls
		// updateListComponent by name when documents change.
		frame.getDocumentManager()
			.addChangeListener(
				new BasicWeaklyReferencedChangeListener<>(this, "updateListComponent"));
		// Builds the first list (or the empty panel) before the layout is set up.
		updateListComponent();

		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		// The scroll pane fills the whole panel. Horizontal scrolling is turned off, so the
		// horizontally wrapping list wraps rows to the panel's width.
		c.fill = GridBagConstraints.BOTH;
		add(scrollPane, c);
		scrollPane
			.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane
			.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	}

	JPanel	emptyPanel	= new JPanel();

	private void updateListComponent()
	{
		if (list != null)
		{
			// The old list is detached from its page group before a new list replaces it.
			list.setVisualCanvasGroup(null);
		}
		VisualCanvasGroup vcg = getVCG(pixieFrame);
		if (vcg == null)
		{
			emptyPanel.setBackground(Application.workspaceBackground);
			scrollPane.setViewportView(emptyPanel);
		}
		else
		{
			list = new PixieStoryboardList(pixieFrame, vcg);
			// Fixed cell sizes come from roaming preferences: the height is read from
			// "storyboard.cellWidth" with a default of 150, and the width from
			// "storyboard.cellHeight" with a default of 190.
			list.setFixedCellHeight(PreferenceManager.roaming
				.getInt("storyboard.cellWidth", 150));
			list.setFixedCellWidth(PreferenceManager.roaming.getInt(
				"storyboard.cellHeight", 190));
			list.setOpaque(true);
			list.setDragEnabled(true);
			// HORIZONTAL_WRAP with a visible row count of -1 makes JList fill each row across the
			// available width before starting the next.
			list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			list.setVisibleRowCount(-1);
			list.setNameVisible(true);
			list.setBackground(Application.workspaceBackground);
			scrollPane.setViewportView(list);
			vcg.addListDataListener(repaintListener);

			// The list's copy, paste, cut and selectAll bindings are replaced. Each one sends an
			// ActionEvent to the frame's action listener, with the frame's matching action as the
			// source.
			list.getActionMap().put("copy", new AbstractAction() {
				private static final long	serialVersionUID	= 1L;

				public void actionPerformed(ActionEvent e)
				{
					pixieFrame.actionListener
						.actionPerformed(new ActionEvent(pixieFrame.actions.copy, 0, "copy"));
				};
			});
			list.getActionMap().put("paste", new AbstractAction() {
				private static final long	serialVersionUID	= 1L;

				public void actionPerformed(ActionEvent e)
				{
					pixieFrame.actionListener
						.actionPerformed(new ActionEvent(pixieFrame.actions.paste, 0, "paste"));
				};
			});
			list.getActionMap().put("cut", new AbstractAction() {
				private static final long	serialVersionUID	= 1L;

				public void actionPerformed(ActionEvent e)
				{
					pixieFrame.actionListener
						.actionPerformed(new ActionEvent(pixieFrame.actions.cut, 0, "cut"));
				};
			});
			list.getActionMap().put("selectAll", new AbstractAction()
			{
				private static final long	serialVersionUID	= 1L;

				public void actionPerformed(ActionEvent e)
				{
					pixieFrame.actionListener
						.actionPerformed(new ActionEvent(pixieFrame.actions.selectAll, 0, "selectAll"));
				};
			});

		}
	}

	private void repaintList()
	{
		VisualCanvasPanel vcp = pixieFrame.getVisualCanvasPanel();
		// Repainting is skipped while the canvas panel is in playback mode.
		if (vcp != null && vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE)
			return;

		// Only the first selected cell is repainted; with no selection nothing is repainted.
		int sel = list.getSelectedIndex();
		if (sel != -1)
			list.repaintCell(sel);
	}

}
