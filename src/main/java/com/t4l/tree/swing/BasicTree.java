/*
 * Extends JTree so the user can move selected nodes by dragging them inside the tree, with a
 * drop-indicator line, auto-scrolling past the scroll pane's edges, a translucent drag image and
 * optional in-place renaming. A press captures the pruned selection as draggedNode. A drag more
 * than 250 ms after the press builds a DragGestureEvent and starts the drag. The drop-target
 * listener passes each pointer position to dragIndicator, which stores the target parent and
 * sibling in indicatedPosition for paintIndicatedRow to draw. On drop the position is checked with
 * canAcceptChildren and a copy goes to one of the abstract drop methods, after which draggedNode
 * and the indicator are cleared; subclasses supply drop handling, renaming, icons and optional
 * node locking.
 */
package com.t4l.tree.swing;

import com.t4l.OSTricks;
import com.t4l.awt.HasIcon;
import com.t4l.awt.MiscAWT;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.SurveyableNode;
import com.t4l.tree.TreePosition;
import com.t4l.util.Nameable;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.Window;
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
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.TreeUI;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.AbstractLayoutCache;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A JTree that makes available protected operations for drag-and-drop which
 * include those relevant for selection.
 */
public abstract class BasicTree extends JTree {

    /*
     * ===============================
     * 
     * MultipleSelection-Fix methods
     * 
     * ===============================
     */

    static int idCtr = 0;

    /**
     * Ensures the pre-treatment FixMultipleSelectionListener is registered ahead of the first
     * listener passed to this class's addMouseListener.
     */
    private boolean addedForemostListenerYet = false;

    @Override
    public void addMouseListener(MouseListener l) {
        // The nested call below re-enters this method with the flag already set, so it goes
        // straight to super. The pre-treatment listener is therefore registered before l, and AWT
        // runs mouse listeners in the order they were added.
        if (!addedForemostListenerYet) {
            addedForemostListenerYet = true;
            // When several pre-treatment instances are registered, only the one recorded first in
            // the client property does any work, as checked in mousePressed.
            addMouseListener(new FixMultipleSelectionListener(true));
        }
        super.addMouseListener(l);
    }

    /*
     * ===============================
     * 
     * JTree Surgery
     * 
     * ===============================
     */
    private static DragSource dragSource = GraphicsEnvironment.isHeadless() ? null
            : DragSource.getDefaultDragSource();

    /**
     * Translucent snapshot of the dragged rows built by getImage. It is passed to startDrag only
     * when the platform supports drag images.
     */
    protected BufferedImage draggingImage;

    /**
     * Data handed to the drag session, encoded from draggedNode by ClipboardManager when the drag
     * starts.
     */
    Transferable draggingTransferable;

    /**
     * Nearest JScrollPane ancestor, recomputed by the hierarchy listener whenever the tree is
     * re-parented. It is null when no ancestor is a JScrollPane.
     */
    private JScrollPane scrollPane;

    /**
     * Current drop target as a parent plus the sibling after which to insert. A null sibling puts
     * the indicator directly below the parent's row. It is painted by paintIndicatedRow, cloned
     * for drop and reset when a drag exits, ends or drops.
     */
    protected TreePosition indicatedPosition = new TreePosition();

    /**
     * Pruned selection captured on mouse press. Null means no drag of this tree's nodes is
     * pending, and every release, drop end and drop sets it back to null after releasing its
     * locks.
     */
    protected MutableTreeNode[] draggedNode = null;

    /**
     * The original nodes for which this selection image has been drawn
     */
    MutableTreeNode[] originals = null;

    /**
     * Static, so presses and drag starts of every BasicTree instance are serialised. This lets
     * mouseDragged check and set dragEvent without creating two drag gestures for one press.
     */
    private static Object draggingLock = new Object();

    /**
     * Every 100 ms while running, moves the vertical scroll bar up by its block increment scaled
     * by verticalMultiplier and rounded, stopping at 0. For example, a block increment of 50 with
     * multiplier 2 scrolls 100 pixels per tick.
     */
    Timer scrollUp = new Timer(100, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
            int value = scrollBar.getValue();

            int increment = scrollBar.getBlockIncrement();
            increment = (int) (increment * verticalMultiplier + 0.5f);

            value = Math.max(0, value - increment);
            scrollBar.setValue(value);
        }
    });

    /**
     * Mirror of scrollUp that scrolls down, clamped to the scroll bar's maximum instead of 0.
     */
    Timer scrollDown = new Timer(100, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
            int value = scrollBar.getValue();

            int increment = scrollBar.getBlockIncrement();
            increment = (int) (increment * verticalMultiplier + 0.5f);

            value = Math.min(scrollBar.getMaximum(), value + increment);
            scrollBar.setValue(value);
        }
    });

    /**
     * The recognizer is created only so a DragGestureEvent can name it; the real drag start
     * happens in mouseListener.mouseDragged, so this callback is empty.
     */
    DragGestureListener dragListener = new DragGestureListener() {
        public void dragGestureRecognized(DragGestureEvent e) {
            // Dragging is started in mouseDragged
        }
    };

    private static final String[] types = { "all", };

    /** The DragGestureRecognizer for this tree. */
    DragGestureRecognizer dragRecognizer;

    /**
     * Source-side listener passed to startDrag. It drives auto-scroll speed from the screen
     * position and tidies up when the drag session ends.
     */
    DragSourceListener dragSourceListener = new DragSourceListener() {
        public void dragDropEnd(DragSourceDropEvent dsde) {
            // Release the dragged nodes and clear the drop indicator
            releaseDragLocks(draggedNode);
            draggedNode = null;
            indicatedPosition.setPosition(null, null);
            scrollUp.stop();
            scrollDown.stop();
            // Hides the glass pane that mouseDragged placed in the frame's drag layer.
            glassPane.setVisible(false);

            repaint();
        }

        public void dragEnter(DragSourceDragEvent dsde) {
        }

        public void dragExit(DragSourceEvent dse) {
            // Leaving the drop area removes the indicator and stops auto-scrolling; draggedNode
            // stays set in case the pointer comes back.
            indicatedPosition.setPosition(null, null);

            scrollUp.stop();
            scrollDown.stop();

            repaint();
        }

        // Converts the screen location into scroll pane coordinates and picks a scroll speed by
        // how far the pointer is outside it. For example, 60 pixels above the top gives p.y of
        // -60, which is below -40 but not below -100, so the multiplier is 2.
        public void dragOver(DragSourceDragEvent dsde) {
            if (scrollPane != null) {
                Point p = dsde.getLocation();
                SwingUtilities.convertPointFromScreen(p, scrollPane);

                // Above the scroll pane: beyond 100 pixels scrolls at four times the block
                // increment, beyond 40 at twice, closer at once.
                if (p.y < 0) {
                    if (p.y < -100)
                        verticalMultiplier = 4;
                    else if (p.y < -40)
                        verticalMultiplier = 2;
                    else
                        verticalMultiplier = 1;

                    scrollUp.start();
                    scrollDown.stop();
                } else if (p.y > scrollPane.getHeight()) {
                    // Distance below the bottom edge, banded the same way as the distance above
                    // the top.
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
                    // Inside the scroll pane no scrolling is wanted, so both timers stop and the
                    // multiplier is zeroed.
                    verticalMultiplier = 0;
                    scrollUp.stop();
                    scrollDown.stop();
                }
            }
        }

        public void dropActionChanged(DragSourceDragEvent dsde) {
        }
    };

    /**
     * Written by dragSourceListener.dragOver and read by both scroll timers on each tick.
     */
    float verticalMultiplier;
    float horizontalMultiplier;

    /**
     * Set once the drag gesture for the current press has started and reset on the next press. A
     * non-null value keeps mouseDragged from starting a second drag.
     */
    DragGestureEvent dragEvent = null;

    /**
     * Registered as both mouse and mouse-motion listener; it captures the selection on press,
     * starts the drag on motion and turns a plain click into a single selection on release.
     */
    MouseInputAdapter mouseListener = new MouseInputAdapter() {

        // Recorded on press so release can tell a plain click, which collapses the selection to
        // one row, from a shift- or control-click.
        boolean pressedHadNoModifiers = false;

        // Screen position of the press. It is null when no selected row was visible in the
        // viewport, and then no drag-image drag is started.
        private Point anchorDraggingPoint;

        @Override
        public void mouseReleased(MouseEvent e) {
            if (ScrollablePreview.isPopupTrigger(e)) {
                if (!OSTricks.usingMac) {
                    showPopupMenu(e);
                }
                return;
            }

            indicatedPosition.setPosition(null, null);
            // A plain click that never started a drag selects the row under the pointer, computed
            // from the uniform row height and clamped to the last row. For example, with 19-pixel
            // rows a release at y 45 gives row 2.
            if (dragEvent == null && pressedHadNoModifiers) {
                int row = e.getY() / getRowHeight();
                if (row > getRowCount() - 1) {
                    row = getRowCount() - 1;
                }
                TreePath p = getPathForRow(row);
                selectionModel.setSelectionPath(p);

            }
            // Releases any node locks taken in mouseDragged and clears the pending drag.
            releaseDragLocks(draggedNode);
            draggedNode = null;
            scrollUp.stop();
            scrollDown.stop();
        }

        @Override
        public void mouseDragged(MouseEvent e) {

            // Check if there are TreeNodes to be moved
            if (draggedNode == null)
                return;
            // Check whether the current nodes are unlocked
            if (!acquireDragLocks(draggedNode)) {
                draggedNode = null;
                return;
            }
            // Find out if the user really wanted to drag
            if (dragEvent != null || System.currentTimeMillis() - whenPressed <= 250)
                return;

            // Enter drag-gesture
            synchronized (draggingLock) {
                if (dragEvent != null)
                    return;

                // A single node is encoded on its own and several nodes as an array, so receivers
                // get different transferable forms for the two cases.
                if (draggedNode.length == 1) {
                    draggingTransferable = ClipboardManager.encodeTransferable(draggedNode[0]);
                } else {
                    draggingTransferable = ClipboardManager.encodeTransferable(draggedNode);
                }
                // DragGestureEvent needs the list of triggering events. The anonymous subclass
                // falls back to this motion event if the superclass reports no trigger, because
                // startDrag relies on it.
                Vector list = new Vector();
                list.add(e);
                dragEvent = new DragGestureEvent(dragRecognizer, // recognizer
                        DnDConstants.ACTION_MOVE, // action
                        e.getPoint(), // point
                        list) // list
                {
                    public InputEvent getTriggerEvent() {
                        InputEvent trigger = super.getTriggerEvent();
                        if (trigger != null) {
                            return trigger;
                        }
                        return e;
                    }
                };

                // In a JFrame, a transparent panel covering the tree's horizontal span and the
                // frame's full height goes into the drag layer. It also carries a DropTarget, so
                // positions above or below the visible tree still reach dragIndicator and drive
                // auto-scroll.
                Window w = SwingUtilities.getWindowAncestor(BasicTree.this);
                if (w instanceof JFrame) {
                    JFrame f = (JFrame) w;
                    f.getLayeredPane().add(glassPane, JLayeredPane.DRAG_LAYER);
                    glassPane.setVisible(true);
                    glassPane.setOpaque(false);
                    Rectangle r = BasicTree.this.getBounds();
                    r = SwingUtilities.convertRectangle(BasicTree.this, r, f);
                    r.y = 0;
                    r.height = f.getHeight();
                    glassPane.setBounds(r);
                    glassPane.repaint();

                }

                // The image is drawn from originals, the unpruned array kept alongside the copy in
                // draggedNode.
                if (DragSource.isDragImageSupported()) {
                    draggingImage = getImage(originals);
                    // A null image means no selected path had bounds. dragEvent is already set by
                    // then, so no further motion event of this press starts a drag.
                    if (draggingImage == null)
                        return; // No selection aka node(s) unselectable

                    // s is the current pointer in screen coordinates and p is the screen top-left
                    // of the union of all selected rows.
                    Point s = e.getPoint();
                    SwingUtilities.convertPointToScreen(s, (Component) e.getSource());
                    Rectangle topLeft = getRectangle(getSelectionModel().getSelectionPaths());
                    Point p = new Point(topLeft.x, topLeft.y);
                    SwingUtilities.convertPointToScreen(p, BasicTree.this);

                    // Offset the image so it keeps its position relative to
                    // the point where the press started.
                    if (anchorDraggingPoint == null)
                        return;

                    // Distance the pointer has moved since the press, in screen coordinates.
                    int dx = s.x - anchorDraggingPoint.x;
                    int dy = s.y - anchorDraggingPoint.y;

                    // Algebraically this gives p minus the press point, the image offset from the
                    // cursor that keeps the image where the rows were. For example, rows whose
                    // top-left is at screen (100, 200) pressed at (130, 210) give an offset of
                    // (-30, -10).
                    s.x = -s.x + p.x + dx;
                    s.y = -s.y + p.y + dy;
                    dragEvent.startDrag(null, // cursor
                            draggingImage, s, draggingTransferable, dragSourceListener);
                } else {
                    // Without drag-image support only the transferable is handed over.
                    dragEvent.startDrag(null, // cursor
                            draggingTransferable, dragSourceListener);
                }
            }
        }

        // Time of the last non-popup press, used for the 250 ms drag threshold.
        long whenPressed;

        @Override
        public void mousePressed(MouseEvent e) {

            pressedHadNoModifiers = !e.isShiftDown() && !e.isControlDown() && !e.isAltDown()
                    && !e.isMetaDown();

            // Popup presses on Mac open the menu and return before the drag state is touched.
            if (ScrollablePreview.isPopupTrigger(e)) {
                if (OSTricks.usingMac) {
                    showPopupMenu(e);
                }
                return;
            }

            whenPressed = System.currentTimeMillis();
            synchronized (draggingLock) {
                // Each new press forgets the previous drag gesture, so a fresh drag can start.
                dragEvent = null;

                // Find the path closest to the pressed point
                Point p = e.getPoint();
                // Only a tree with no rows gives a null path, and then any pending drag is
                // cancelled.
                TreePath path = getClosestPathForLocation(p.x, p.y);
                if (path == null) {
                    releaseDragLocks(draggedNode);
                    draggedNode = null;
                } else {
                    // A null selection from JTree is treated as an empty one.
                    TreePath[] s = getSelectionPaths();
                    if (s == null)
                        s = new TreePath[0];

                    // Leave out the children of selected nodes whose children
                    // are all selected as well
                    Set<MutableTreeNode> selectedNodes = new LinkedHashSet<MutableTreeNode>();
                    for (int i = 0; i < s.length; i++) {
                        if (s[i].getLastPathComponent() != null)
                            selectedNodes.add((MutableTreeNode) s[i].getLastPathComponent());
                    }
                    Iterator<MutableTreeNode> nodeIterator = selectedNodes.iterator();
                    Set<MutableTreeNode> toRemove = new HashSet<MutableTreeNode>();
                    while (nodeIterator.hasNext()) {
                        MutableTreeNode node = nodeIterator.next();
                        boolean allThere = true;
                        for (int j = 0; j < node.getChildCount(); j++) {
                            TreeNode child = node.getChildAt(j);
                            if (!selectedNodes.contains(child))
                                allThere = false;
                        }
                        if (allThere) {
                            for (int j = 0; j < (node).getChildCount(); j++) {
                                MutableTreeNode child = (MutableTreeNode) node.getChildAt(j);
                                toRemove.add(child);
                            }
                        }

                    }
                    selectedNodes.removeAll(toRemove);
                    MutableTreeNode[] nodes = selectedNodes.toArray(new MutableTreeNode[selectedNodes
                            .size()]);

                    // An empty pruned set means nothing to drag.
                    if (selectedNodes.size() == 0) {
                        draggedNode = null;
                    } else {
                        // Newly set the draggedNode-list
                        originals = nodes;
                        draggedNode = nodes.clone();

                        // Union of the visible bounds of the selected paths
                        Rectangle r = null;
                        Rectangle viewport;
                        if (scrollPane == null) {
                            viewport = new Rectangle(0, 0, getWidth(), getHeight());
                        } else {
                            viewport = scrollPane.getViewport().getViewRect();
                        }
                        for (int i = 0; i < s.length; i++) {
                            Rectangle pathBounds = getPathBounds(s[i]);
                            if (pathBounds != null && viewport.intersects(pathBounds)) {
                                if (r == null)
                                    r = pathBounds;
                                else
                                    r = r.union(pathBounds);
                            }
                        }

                        // If none of the selected rows is visible, the anchor is cleared, which
                        // stops mouseDragged before a drag-image drag starts.
                        if (r == null) {
                            anchorDraggingPoint = null;
                        } else {
                            anchorDraggingPoint = e.getPoint();
                            SwingUtilities.convertPointToScreen(anchorDraggingPoint,
                                    (Component) e.getSource());
                        }

                    }
                }
            }
            // Repaints so the renderer and indicator reflect the newly captured drag state.
            repaint();
        }
    };

    public void showPopupMenu() {
        // Opens the context menu without a mouse, as from the keyboard, by synthesising a
        // popup-trigger click at the centre of the lead row. For example, bounds (20, 38, 80, 19)
        // give the point (60, 47). Nothing happens if there is no lead path or it has no bounds.
        TreePath path = getSelectionModel().getLeadSelectionPath();
        if (path == null)
            return;
        Rectangle r = getUI().getPathBounds(this, path);
        if (r == null)
            return;
        int x = r.x + r.width / 2;
        int y = r.y + r.height / 2;
        MouseEvent e = new MouseEvent(this, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 1, true, 1);
        showPopupMenu(e);
    }

    /**
     * Empty hook; subclasses override it to show a menu for the event's location.
     */
    public void showPopupMenu(MouseEvent e) {
    }

    /**
     * Acquires a lock for the given treenodes.
     * 
     * @param draggedNodes
     *            An array of nodes to be locked.
     * @return Whether the lock could be acquired.
     */
    protected boolean acquireDragLocks(MutableTreeNode[] draggedNodes) {
        // The default lets every drag proceed; overriding subclasses can refuse, which cancels the
        // drag in mouseDragged.
        return true;
    }

    /**
     * Releases a lock for the given treenodes.
     * 
     * @param draggedNodes
     *            An array of nodes to be unlocked.
     * @return Whether the lock could be released.
     */
    protected boolean releaseDragLocks(MutableTreeNode[] draggedNodes) {
        // Called with null as well as with arrays, whenever a drag ends or is abandoned; the
        // default does nothing.
        return true;
    }

    /**
     * Checks, whether possibleChildren can be inserted into parent.
     * 
     * @param parent
     *            Parent node.
     * @param possibleChildren
     *            Children to be appended.
     */
    protected boolean canAcceptChildren(SurveyableNode parent, Object[] possibleChildren) {
        // A null array is never accepted. An empty array is always accepted, and elements that are
        // not MutableTreeNode are skipped, so only real nodes are put to the parent's
        // canAcceptChild.
        if (possibleChildren == null)
            return false;

        for (int i = 0; i < possibleChildren.length; i++) {
            if (possibleChildren[i] instanceof MutableTreeNode) {
                MutableTreeNode n = (MutableTreeNode) possibleChildren[i];
                if (!parent.canAcceptChild(n))
                    return false;
            }
        }

        return true;
    }

    /**
     * Cancels drop'n'drag.
     */
    public void dragCancel() {
        // Clears the indicator and stops scrolling but keeps draggedNode, so a drag that re-enters
        // the tree resumes.
        indicatedPosition.setTreeNodePosition(null, null);
        scrollUp.stop();
        scrollDown.stop();
        repaint();
    }

    /**
     * Notifies this JTree of dragging above it. Sets the indicator to that row,
     * where the drop would occur should the mouse be released at the given
     * Point.
     */
    public void dragIndicator(Point p) {
        // Rounds the pointer to the nearest row boundary, then clamps it to 0..row count. With
        // 19-pixel rows, y 30 gives boundary 2 at y 38, and the pointer is above it in row 1's
        // lower half. y 40 also gives boundary 2 but is below it, in row 2's upper half.
        int indicatedRow = ((p.y + rowHeight / 2) / rowHeight);
        if (indicatedRow < 0)
            indicatedRow = 0;
        if (indicatedRow > getRowCount())
            indicatedRow = getRowCount();

        // The root is the default target and the final fallback if every rule below fails.
        indicatedPosition.setTreeNodePosition(null, getRoot());

        // Casts to SurveyableNode and null paths can throw; the exception leaves whatever position
        // was set, and the check after the block fills in the root as parent.
        try {
            if (p.y < rowHeight * indicatedRow) {
                // Pointer above the boundary, in the lower half of the row above it; a boundary at
                // or before the first row targets the root.
                if (indicatedRow <= 0) {
                    indicatedPosition.setTreeNodePosition(null, getRoot());
                } else if (indicatedRow == 0 && getRowCount() == 0) {
                    indicatedPosition.setTreeNodePosition(null, getRoot());
                } else if (indicatedRow == getRowCount()) {
                    TreePath path = getPathForRow(indicatedRow - 1);
                    SurveyableNode indicatedNode = (SurveyableNode)path.getLastPathComponent();

                    if (draggedNode != null && !canAcceptChildren(indicatedNode, draggedNode)) {
                        indicatedPosition.setTreeNodePosition(indicatedNode, indicatedNode.getParent());
                    } else {
                        indicatedPosition.setTreeNodePosition(null, indicatedNode);
                    }
                } else {
                    SurveyableNode indicatedNode = null;
                    SurveyableNode aboveIndicatedNode = null;
                    TreePath p2 = getPathForRow(indicatedRow);
                    if (p2 != null)
                        indicatedNode = (SurveyableNode)p2.getLastPathComponent();
                    p2 = getPathForRow(indicatedRow - 1);
                    if (p2 != null)
                        aboveIndicatedNode = (SurveyableNode)p2.getLastPathComponent();

                    // Starts at the row above the boundary and walks up through its ancestors
                    // until one accepts the dragged nodes. The child it was reached through
                    // becomes the sibling, or no sibling if the row's own node accepts. For
                    // example, leaf L in folder F where L rejects and F accepts gives sibling L
                    // and parent F.
                    if (draggedNode != null) {
                        // Walk up from aboveIndicatedNode to the first node that
                        // accepts the dragged nodes; fall back to the root.

                        SurveyableNode aboveParent = aboveIndicatedNode;
                        SurveyableNode sibling = null;

                        indicatedPosition.setTreeNodePosition(null, null);
                        while (indicatedPosition.parent == null
                                && indicatedPosition.sibling == null && aboveParent != null) {
                            if (canAcceptChildren(aboveParent, draggedNode)) {
                                indicatedPosition.setTreeNodePosition(sibling, aboveParent);
                            }
                            sibling = aboveParent;
                            aboveParent = (SurveyableNode)aboveParent.getParent();
                        }
                        // No ancestor accepted, so the drop goes under the root with no sibling.
                        if (indicatedPosition.sibling == null && indicatedPosition.parent == null) {
                            indicatedPosition.setTreeNodePosition(null, getRoot());
                        }

                    }
                    else {
                        // A drag from outside this tree: if the node below is a child of the node
                        // above, getIndex finds it. Either way the node below the boundary becomes
                        // the sibling and its parent the parent.
                        int i = aboveIndicatedNode.getIndex(indicatedNode);
                        if (i != -1) // We want to insert it as a child of
                            // aboveIndicatedNode
                            indicatedPosition.setTreeNodePosition(aboveIndicatedNode.getChildAt(i), aboveIndicatedNode);
                        else {
                            indicatedPosition.setTreeNodePosition(indicatedNode, indicatedNode.getParent());
                        }
                    }
                }
            } else {
                // Pointer at or past the boundary below all rows: append after the root's last
                // child when the root accepts, else use the last row.
                if (indicatedRow >= getRowCount()) {
                    SurveyableNode root = (SurveyableNode)getRoot();
                    if (canAcceptChildren(root, draggedNode)) {
                        indicatedPosition.setTreeNodePosition(root.getChildAt(root
                                .getChildCount() - 1), root);
                    } else {
                        // The last row becomes the parent when it is expanded with children,
                        // otherwise the position goes after it in its parent; no last row means
                        // the root.
                        if (getPathForRow(indicatedRow - 1) != null) {
                            // is the row expanded?
                            SurveyableNode indicatedNode = (SurveyableNode)getPathForRow(
                                    indicatedRow - 1).getLastPathComponent();
                            if (isExpanded(indicatedRow - 1) && indicatedNode.getChildCount() > 0) {
                                indicatedPosition.setTreeNodePosition(null, indicatedNode);
                            } else {
                                indicatedPosition.setTreeNodePosition(indicatedNode, indicatedNode.getParent());
                            }
                        } else
                            indicatedPosition.setTreeNodePosition(null,
                                    root);
                    }
                } else {
                    // Pointer in the upper half of an existing row, so the drop goes just before
                    // that row's node.
                    TreePath path = getPathForRow(indicatedRow);
                    if (path == null) {
                        // Looks backwards for the last row that has a path; setting row to -1 ends
                        // the loop once one is found.
                        for (int row = getRowCount() - 1; row >= 0; row--) {
                            if ((path = getPathForRow(row)) != null) {
                                row = -1;
                            }
                        }
                        SurveyableNode indicatedNode = (SurveyableNode)path.getLastPathComponent();
                        indicatedPosition.setTreeNodePosition(indicatedNode,
                                indicatedNode.getParent());
                    } else {
                        SurveyableNode indicatedNode = (SurveyableNode)path.getLastPathComponent();
                        // Index of the previous sibling. For example, a node at index 3 gives 2,
                        // so inserting after that sibling lands just before the node.
                        int i = indicatedNode.getParent().getIndex(indicatedNode) - 1;

                        // The first child of an accepting parent gets no sibling, which places the
                        // drop at the top of that parent.
                        if (i < 0
                                && canAcceptChildren((SurveyableNode)indicatedNode
                                        .getParent(), draggedNode)) {
                            // If indicatedNode/indicatedRow could be dropped as a
                            // child of its parentNode,
                            // insert as a child of the parentNode.
                            indicatedPosition.setTreeNodePosition(null,
                                    indicatedNode.getParent());
                        } else if (canAcceptChildren((SurveyableNode)indicatedNode
                                .getParent(), draggedNode)) {
                            SurveyableNode previousNode = (SurveyableNode)indicatedNode
                                    .getParent().getChildAt(i);
                            indicatedPosition.setTreeNodePosition(previousNode,
                                    indicatedNode.getParent());
                        } else if (canAcceptChildren(indicatedNode, draggedNode)) {
                            // If indicatedNode/indicatedRow could be dropped as a
                            // child of itself,
                            // insert as a child of the the indicatedNode.
                            indicatedPosition.setTreeNodePosition(null, indicatedNode);
                        } else {
                            // Nothing accepts, so the row decides: an expanded row with children
                            // takes the drop as parent, otherwise the drop goes after it in its
                            // parent.
                            if (getPathForRow(indicatedRow) == null) {
                                indicatedPosition.setTreeNodePosition(null,
                                        getRoot());
                            } else {
                                indicatedNode = (SurveyableNode)getPathForRow(indicatedRow)
                                        .getLastPathComponent();
                                if (isExpanded(indicatedRow) && indicatedNode.getChildCount() > 0) {
                                    indicatedPosition.setTreeNodePosition(null,
                                            indicatedNode);
                                } else {
                                    indicatedPosition.setTreeNodePosition(indicatedNode,
                                            indicatedNode.getParent());
                                }

                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // the parent falls back to the root below
        }

        // Every path through this method leaves a parent set, so drop and paintIndicatedRow always
        // find one; the cast expects the model root to be a DocumentNode.
        if (indicatedPosition.parent == null) {
            indicatedPosition.parent = (DocumentNode)getRoot();
        }

        repaint();
    }

    /**
     * Notifies this JTree of dragging above it.
     */
    public void dragOver(DropTargetDragEvent e) {
        // Drags that did not start from this tree's nodes are refused here.
        if (draggedNode == null && draggedNode == null) {
            e.rejectDrag();
        } else {
            e.acceptDrag(e.getDropAction());
            dragOver(e.getLocation(),
                    e.getDropTargetContext().getComponent());
        }
    }

    /**
     * Notifies this JTree of dragging above it.
     */
    public void dragOver(Point p, Component component) {
        // The point is converted once into the scroll pane for auto-scroll and once into the tree
        // for the indicator. scrollPane.getHeight is read, so this path expects the tree to sit
        // inside a JScrollPane.
        Point p1 = new Point(p);
        Point p2 = new Point(p);
        p1 = SwingUtilities.convertPoint(component, p1, scrollPane);
        p2 = SwingUtilities.convertPoint(component, p2, this);

        dragIndicator(p2);

        // The timers run at whatever verticalMultiplier the drag source listener last set.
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

    /**
     * Every constructor lets JTree build the model and install its UI first, then runs
     * initializeBasicTree.
     */
    public BasicTree(Hashtable h) {
        super(h);
        initializeBasicTree();
    }

    public BasicTree(Object[] obj) {
        super(obj);
        initializeBasicTree();
    }

    public BasicTree(TreeModel model) {
        super(model);
        initializeBasicTree();
    }

    public BasicTree(TreeNode root, boolean askAllowsChildren) {
        super(root, askAllowsChildren);
        initializeBasicTree();
    }

    public BasicTree(TreeNode root) {
        super(root);
        initializeBasicTree();
    }

    public BasicTree(Vector v) {
        super(v);
        initializeBasicTree();
    }

    public BasicTree() {
        super();
        initializeBasicTree();
    }

    /**
     * One key per editing session, created on the first text change and cleared when editing stops
     * or is cancelled, so every setName call of one edit shares the same object.
     */
    Object cellEditingEventKey = null;

    /**
     * Kept by setUI and used by paintIndicatedRow for path bounds and child indents.
     */
    BasicTreeUI basicTreeUI;

    /**
     * Blank 14-by-14 icon created by the first renderer and shared by all trees for nodes without
     * an icon.
     */
    private static Icon DEFAULT_MISSING_ICON;

    //== Glasspane element
    JPanel glassPane;

    /**
     * Installs the glass pane, the drop targets, the cell renderer, optional
     * name editing and the mouse listeners, and keeps track of the enclosing
     * scroll pane.
     */
    private void initializeBasicTree() {
        //== Glasspane element
        glassPane = new JPanel();
        // The panel must stay transparent so the frame below shows through while it covers the
        // tree during a drag.
        glassPane.setOpaque(false);

        // Keeps scrollPane pointing at the nearest JScrollPane ancestor as the tree is added to or
        // moved between containers.
        addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                Container c = getParent();
                while (c != null && !(c instanceof JScrollPane))
                    c = c.getParent();
                scrollPane = (JScrollPane) c;
            }
        });

        // The root row is hidden, and handles are shown so top-level nodes can still be expanded.
        setRootVisible(false);
        setShowsRootHandles(true);
        setRootVisible(false);

        // dragIndicator and paintIndicatedRow assume every row has this one height; the renderer
        // constructor later resets it to 19.
        rowHeight = getRowHeight();

        // No recognizer is created in a headless environment, where there is no drag source.
        dragRecognizer = (dragSource == null) ? null : dragSource
                .createDefaultDragGestureRecognizer(BasicTree.this,
                DnDConstants.ACTION_MOVE, dragListener);

        // One listener serves both the tree and the glass pane, so drops on either reach the same
        // logic.
        DropTargetListener dtl = new DropTargetListener() {
            public void dragEnter(DropTargetDragEvent e) {
            }

            public void dragExit(DropTargetEvent e) {
                dragCancel();
            }

            public void dragOver(DropTargetDragEvent e) {
                BasicTree.this.dragOver(e);
            }

            // Hides the glass pane, stops scrolling and recomputes the indicator at the exact drop
            // point before deciding.
            public void drop(DropTargetDropEvent e) {
                //== Glasspane element
                glassPane.setVisible(false);
                scrollUp.stop();
                scrollDown.stop();

                Point p = e.getLocation();
                p = SwingUtilities.convertPoint(e.getDropTargetContext()
                        .getComponent(), p, BasicTree.this);
                dragIndicator(p);

                if (draggedNode != null) {
                    e.acceptDrop(e.getDropAction());
                    if (indicatedPosition.parent == null)
                        return;

                    // Check whether we try to bring anything into itself
                    for (int i = 0; i < draggedNode.length; i++) {
                        if (indicatedPosition.parent.getTreeNodeView() == draggedNode[i])
                            throw new RuntimeException("Illegal attempt to insert the node \""
                                    + draggedNode[i] + "\" into itself.");
                    }

                    // A parent that rejects the dragged nodes fails the drop with a beep.
                    if (!canAcceptChildren(indicatedPosition.parent.getTreeNodeView(),
                            draggedNode)) {
                        e.dropComplete(false);
                        Toolkit.getDefaultToolkit().beep();
                        return;
                    } else {
                        // draggedNode is non-null here, so the node overload of drop is the one
                        // called.
                        if (draggedNode instanceof MutableTreeNode[]) {
                            BasicTree.this.drop(draggedNode,
                                    (TreePosition) indicatedPosition.clone());
                        } else {
                            BasicTree.this.drop(e, (TreePosition) indicatedPosition.clone());
                        }
                    }
                    e.dropComplete(true);
                } else {
                    // Data from outside this tree goes to the event overload, which must read the
                    // transferable itself.
                    BasicTree.this.drop(e, (TreePosition) indicatedPosition.clone());
                }
                indicatedPosition.setTreeNodePosition(null, null);
                releaseDragLocks(draggedNode);
                draggedNode = null;

                repaint();
            }

            public void dropActionChanged(DropTargetDragEvent e) {
            }
        };
        //== Glasspane element
        if (!GraphicsEnvironment.isHeadless()) {
            // DropTarget cannot be built headless, so both targets are skipped there.
            new DropTarget(glassPane, dtl);
            new DropTarget(this, dtl);
        }

        // Cell renderer
        final BasicCellRenderer treeCellRenderer = new BasicCellRenderer();
        // One shared renderer is installed; its label font is reused for the editor.
        setCellRenderer(treeCellRenderer);

        // Optional in-place editing of node names
        if (isEditingNameSupported()) {
            // Editing is set up only when the subclass supports renaming. That method runs here
            // from the constructor, before any subclass field initializers.
            setEditable(true);
            JTextField textField = new LocalizedTextField();
            // Each text change made while the field has focus renames the selected node at once
            // through setName. Changes while it lacks focus, such as text filled in by the editor,
            // are ignored, and empty text is never applied.
            textField.getDocument().addDocumentListener(new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                    if (textField.hasFocus()) {
                        String s = textField.getText();

                        if (s.length() > 0) {
                            TreePath path = getSelectionPath();
                            TreeNode node = (TreeNode) path.getLastPathComponent();
                            try {
                                if (cellEditingEventKey == null)
                                    cellEditingEventKey = new Long(System
                                            .currentTimeMillis());
                                setName(node, s, cellEditingEventKey);
                            } catch (RuntimeException e2) {
                                // Logs the node's class before rethrowing, to show which node type
                                // setName refused.
                                System.err.println("obj.getClass() " + node.getClass());
                                throw e2;
                            }
                        }

                    }
                }

                // Inserts and removals are handled the same way as any other change.
                public void insertUpdate(DocumentEvent e) {
                    changedUpdate(e);
                }

                public void removeUpdate(DocumentEvent e) {
                    changedUpdate(e);
                }
            });

            // Clearing the key on stop or cancel makes the next edit start a new session.
            final TreeCellEditor editor = new MyDefaultCellEditor(textField);
            editor.addCellEditorListener(new CellEditorListener() {
                public void editingCanceled(ChangeEvent e) {
                    cellEditingEventKey = null;
                }

                public void editingStopped(ChangeEvent e) {
                    cellEditingEventKey = null;
                }
            });

            textField.addFocusListener(new FocusListener() {
                public void focusGained(FocusEvent e) {
                }

                // Losing focus commits the edit instead of leaving the editor open.
                public void focusLost(FocusEvent e) {
                    editor.stopCellEditing();
                }
            });

            // The editor text matches the size of the rendered labels.
            textField.setFont(treeCellRenderer.label.getFont());
            setCellEditor(editor);
            // Wraps the current UI so node widths are clipped; it passes setUI because it extends
            // BasicTreeUI.
            setUI(new NodeDimensionsTreeUI((BasicTreeUI) getUI()));
        }

        // Registered after the UI's listeners, so it runs after them and can restore a multiple
        // selection they collapsed on press.
        addMouseListener(new FixMultipleSelectionListener(false));

        // Added after the selection fix, so mousePressed sees the restored selection when it
        // captures draggedNode.
        addMouseMotionListener(mouseListener);
        addMouseListener(mouseListener);

        // Paint the drop indicator over the border as well
        setBorder(new EmptyBorder(0, 0, 2, 0) {
            @Override
            public void paintBorder(Component c, Graphics g, int x, int y,
                    int width, int height) {
                super.paintBorder(c, g, x, y, width, height);
                paintIndicatedRow((Graphics2D) g);
            }
        });

    }

    /**
     * Handles a drop whose data are not nodes dragged from this tree.
     */
    public abstract void drop(DropTargetDropEvent event, TreePosition indicatedPosition);

    /**
     * Handles a drop of nodes dragged from this tree.
     */
    public abstract void drop(javax.swing.tree.TreeNode[] nodes, TreePosition indicatedPosition);

    /**
     * Called on every text change during an edit with the session key, so one key can group a
     * session's renames.
     */
    public abstract void setName(TreeNode node, String s, Object event);

    /**
     * Queried once during construction, so the answer must not depend on subclass fields.
     */
    public abstract boolean isEditingNameSupported();

    /**
     * Selects all entries.
     */
    public void selectAll() {
        setSelectionInterval(0, getRowCount());
    }

    /**
     * Repaints the tree for only those elements that are involved in the given
     * nodes array.
     */
    public void repaint(Object[] nodes) {
        // Repaints only the rows of the given nodes that are TreeNodes and currently have bounds;
        // other entries are skipped.
        TreeNode root = getRoot();
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] instanceof TreeNode) {
                TreeNode node = (TreeNode) nodes[i];
                TreePath p = TreePosition.getTreeNodePath(node, root);
                Rectangle r = getPathBounds(p);
                if (r != null)
                    repaint(r);
            }
        }
    }

    /**
     * Returns the number of visible rows below the given row that belong to
     * its expanded subtree.
     */
    protected int getOpenChildCount(int row) {
        // Counts visible descendant rows recursively. For example, an expanded row 0 with two
        // children, the first expanded with three leaves, gives 1 + 3 + 1 = 5.
        if (!isExpanded(row)) {
            return 0;
        } else {
            TreePath path = getPathForRow(row);
            TreeNode node = (TreeNode) path.getLastPathComponent();

            int currentRow = row;

            for (int i = 0; i < node.getChildCount(); i++) {
                currentRow++;
                currentRow += getOpenChildCount(currentRow);
            }

            return currentRow - row;
        }
    }

    protected void paintComponent(Graphics g0) {
        // The indicator is drawn after the tree so it stays on top of the rows.
        Graphics2D g = (Graphics2D) g0;

        super.paintComponent(g);

        paintIndicatedRow(g);
    }

    /**
     * The line goes below the parent's row when there is no sibling, and below the sibling's last
     * visible descendant otherwise. For example, a sibling at row 4 showing two open rows puts it
     * at the top of row 7, y 133 with 19-pixel rows. For the hidden root, getRowForPath gives -1,
     * so the line is at row 0.
     */
    private void paintIndicatedRow(Graphics2D g) {
        /*
         * Get the row to be indicated or not
         */
        int indicatedRow = -1;

        if (indicatedPosition.sibling == null && indicatedPosition.parent != null) {
            indicatedRow = getRowForPath(TreePosition.getTreeNodePath(
                    indicatedPosition.parent.getTreeNodeView(), getRoot()));
            indicatedRow++;
        } else if (indicatedPosition.sibling != null) {
            indicatedRow = getRowForPath(TreePosition.getTreeNodePath(
                    indicatedPosition.sibling.getTreeNodeView(), getRoot()));
            indicatedRow += getOpenChildCount(indicatedRow);
            indicatedRow++;
        }

        if (indicatedRow != -1) {
            try {
                // Paint insert-indicator where the treenode will be inserted
                int indicationXOffset;

                // Calculate the offset at which the indicator is to be drawn
                if (indicatedPosition.sibling != null) {
                    // Aligned with the sibling's x, or indented one child level past the parent's
                    // x.
                    indicationXOffset = basicTreeUI.getPathBounds(this,
                            TreePosition.getTreeNodePath(indicatedPosition.sibling
                            .getTreeNodeView(), getRoot())).x;
                } else {
                    indicationXOffset = basicTreeUI.getPathBounds(this,
                            TreePosition.getTreeNodePath(indicatedPosition.parent
                            .getTreeNodeView(), getRoot())).x
                            + basicTreeUI.getRightChildIndent()
                            + basicTreeUI.getLeftChildIndent();
                }

                // Calculate the upper y-value which is to be drawn
                int y = indicatedRow * rowHeight;

                Stroke oldStroke = g.getStroke();
                // A parent that rejects the dragged nodes is shown with a red dashed line of
                // 5-pixel dashes and gaps, the same test drop uses to refuse.
                if (draggedNode != null
                        && !canAcceptChildren(indicatedPosition.parent.getTreeNodeView(),
                        draggedNode)) {
                    g.setColor(Color.red);
                    g.setStroke(new BasicStroke(1f, BasicStroke.CAP_SQUARE,
                            BasicStroke.JOIN_MITER, 1f, new float[] { 5f, 5f }, 0f));
                } else
                    g.setColor(Color.black);

                // Two adjacent lines give a 2-pixel-thick indicator.
                g.drawLine(indicationXOffset, y + 1, getWidth(), y + 1);
                g.drawLine(indicationXOffset, y, getWidth(), y);
                g.setStroke(oldStroke);
            } catch (Throwable t) {
                // the indicator is simply not painted
            }
        }
    }

    public void setUI(TreeUI ui) {
        // paintIndicatedRow needs BasicTreeUI bounds and indents, so any other UI is rejected
        // before JTree installs it.
        if (!(ui instanceof BasicTreeUI))
            throw new RuntimeException(
                    "The TreeUI must subclass BasicTreeUI.  Illegal ui class: "
                    + ui.getClass().getName());
        basicTreeUI = (BasicTreeUI) ui;
        super.setUI(ui);
    }

    protected Rectangle getRectangle(MutableTreeNode[] nodes) {
        // Builds the paths without naming the root, leaving the lookup to TreePosition.
        TreePath[] paths = TreePosition.getTreeNodePaths(nodes);
        return getRectangle(paths);
    }

    protected Rectangle getRectangle(TreePath[] paths) {
        // Union of the path bounds; an empty array gives null.
        Rectangle r = null;
        for (int i = 0; i < paths.length; i++) {
            Rectangle r2 = getPathBounds(paths[i]);
            if (r == null)
                r = r2;
            else
                r = r.union(r2);
        }
        return r;
    }

    protected BufferedImage getImage(MutableTreeNode[] nodes) {
        // Paths and nodes are matched by index, so the path array is expected to line up
        // one-to-one with nodes. A null union means nothing can be drawn.
        TreePath[] paths = TreePosition.getTreeNodePaths(nodes, getRoot());
        Rectangle r = getRectangle(paths);
        if (r == null)
            return null;

        // The image is exactly the union's size, and each row is painted at its offset from the
        // union's top-left.
        BufferedImage image = new BufferedImage(r.width, r.height,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();

        for (int i = 0; i < paths.length; i++) {
            Component c = getCellRenderer().getTreeCellRendererComponent(BasicTree.this,
                    nodes[i], true, isExpanded(paths[i]), getModel().isLeaf(nodes[i]),
                    getRowForPath(paths[i]), false);
            Rectangle bounds = getPathBounds(paths[i]);
            bounds.x -= r.x;
            bounds.y -= r.y;

            JComponent j = null;
            boolean wasOpaque = true;
            if (c instanceof JComponent) {
                j = (JComponent) c;
            }

            // Paint the renderer opaque, then restore its setting
            if (j != null) {
                // The renderer is forced opaque while painting so its background appears, then
                // restored for normal painting.
                wasOpaque = j.isOpaque();
                j.setOpaque(true);
            }

            c.setBounds(bounds);
            g.translate(bounds.x, bounds.y);
            c.paint(g);
            g.translate(-bounds.x, -bounds.y);

            if (j != null) {
                j.setOpaque(wasOpaque);
            }
        }

        // DST_IN with a white fill scales every pixel's alpha to 65%, so a fully opaque pixel goes
        // from 255 to about 166.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 0.65f));
        g.setColor(Color.white);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());

        g.dispose();
        return image;
    }

    /**
     * @param node
     * @return a new name to be displayed, or null to use the node's name
     */
    public String getPreferredRenderedName(DocumentNode node) {
        // Subclasses can override this to show a different label text; null keeps the node's own
        // name.
        return null;
    }

    /**
     * Used by the renderer when the value supplies no icon of its own, and by the editor's icon
     * label; a null result shows the blank default icon.
     */
    public abstract Icon getIcon(TreeNode node);

    /**
     * One JLabel is configured and returned for every row, so each call must set text, colours and
     * icon afresh.
     */
    class BasicCellRenderer implements TreeCellRenderer {

        JLabel label;

        public BasicCellRenderer() {
            label = new JLabel();
            label.setIcon(null);
            Font f = label.getFont();
            // Font is 11 points unless the base font is larger than 14, then 14. For example, 12
            // gives 11 and 16 gives 14.
            float prefSize = 11.0f;
            if (f.getSize2D() > 14.0f)
                prefSize = 14.0f;
            label.setFont(f.deriveFont(prefSize));
            label.setOpaque(true);
            //== If there is no DEFAULT_MISSING_ICON, just create an empty one.
            if (DEFAULT_MISSING_ICON == null) {
                BufferedImage bi = new BufferedImage(14, 14, BufferedImage.TYPE_INT_ARGB);
                DEFAULT_MISSING_ICON = new ImageIcon(bi);
            }
            // Sets the outer tree's fixed row height that dragIndicator and paintIndicatedRow
            // compute with.
            setRowHeight(19);
        }

        Color highlight = MiscAWT.getColor("Tree.selectionBackground", Color.white);

        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean selected, boolean expanded, boolean leaf, int row,
                boolean hasFocus) {
            // Values that are not TreeNodeView get the label exactly as the previous row left it.
            if (!(value instanceof DocumentNode.TreeNodeView))
                return label;
            DocumentNode.TreeNodeView view = (DocumentNode.TreeNodeView) value;
            DocumentNode node = view.getDocumentNode();
            String s = getPreferredRenderedName(node);
            if (s == null)
                label.setText(node.getName());
            else
                label.setText(s);

            // Selection wins. Otherwise the indicated drop parent and its ancestors are drawn
            // darker, so the user sees where a drop would land.
            if (selected) {
                label.setBackground(SystemColor.textHighlight);
                label.setForeground(SystemColor.textHighlightText);
            } else if (indicatedPosition.parent != node
                    && !node.isAncestorOf(indicatedPosition.parent)) {
                label.setBackground(SystemColor.text);
                label.setForeground(SystemColor.textText);
            } else {
                label.setBackground(SystemColor.text.darker());
                label.setForeground(SystemColor.textText.darker());
            }

            // A non-null icon from a HasIcon value is used first, then getIcon, then the blank
            // default.
            if (value instanceof com.t4l.awt.HasIcon && ((com.t4l.awt.HasIcon)value).getIcon() != null) {
                label.setIcon(((com.t4l.awt.HasIcon)value).getIcon());
            } else {
                Object t = value;
                Icon i = getIcon((TreeNode) t);
                if (i == null) {
                    label.setIcon(DEFAULT_MISSING_ICON);
                } else {
                    label.setIcon(i);
                }
            }

            return label;
        }
    }

    public TreeNode getRoot() {
        // The model root is assumed to be a TreeNode.
        return (TreeNode) getModel().getRoot();
    }

    public boolean getScrollableTracksViewportWidth() {
        // The tree always takes the viewport's width, so there is no horizontal scrolling and long
        // nodes rely on width clipping.
        return true;
    }

    private static final TreePath[] emptyList = new TreePath[0];

    /**
     * Used in pairs: the pre-treatment instance runs before other listeners and saves the
     * selection when a plain press lands on an already-selected row. The later instance puts it
     * back, so the whole group can be dragged. A release without a drag then reduces it to one row
     * in mouseListener.
     */
    class FixMultipleSelectionListener extends MouseAdapter {

        boolean preTreatment;

        int id = idCtr++;

        public FixMultipleSelectionListener(boolean preTreatment) {
            this.preTreatment = preTreatment;
            // Only the first pre-treatment instance records itself, so duplicate registrations
            // stay inactive.
            if (preTreatment && getClientProperty(PRE_TREATMENT_LISTENER) == null) {
                putClientProperty(PRE_TREATMENT_LISTENER, this);
            }
        }

        /**
         * Every instance holds the same literal keys, so the pre- and post-treatment instances
         * share the same client properties.
         */
        String PRE_TREATMENT_LISTENER = "ptmslea";

        String TWEAKED_SELECTION = "mslts";

        String TWEAKED_SELECTION_LEAD = "msltsl";

        public void mousePressed(MouseEvent e) {

            // Modified presses are left to the default selection handling.
            if (e.isMetaDown() || e.isShiftDown() || e.isControlDown()) {
                return;
            }
            TreePath p = BasicTree.this.getPathForLocation(e.getX(), e.getY());

            JTree tree = (JTree) e.getComponent();
            if (preTreatment) {
                if (getClientProperty(PRE_TREATMENT_LISTENER) == this) {
                    TreePath[] selection = getSelectionPaths();
                    // Pressing empty space or having no selection clears any saved selection.
                    if (p == null || selection == null) {
                        tree.putClientProperty(TWEAKED_SELECTION, null);
                        return;
                    }

                    boolean containsSelection = false;
                    for (int i = 0; i < selection.length; i++) {
                        DocumentNode.TreeNodeView view = (DocumentNode.TreeNodeView) selection[i].getLastPathComponent();

                        if (selection[i].equals(p)) {
                            containsSelection = true;
                        }
                    }
                    // The press hit a selected row, so the selection and its lead are saved for
                    // the post-treatment instance.
                    if (containsSelection) {
                        tree.putClientProperty(TWEAKED_SELECTION, selection);
                        tree.putClientProperty(TWEAKED_SELECTION_LEAD, getLeadSelectionPath());
                    } else {
                        tree.putClientProperty(TWEAKED_SELECTION, null);
                    }
                }
            } else {
                // Restores the saved selection and lead after earlier listeners changed it, then
                // clears it so it is used only once.
                TreePath[] selection = (TreePath[]) tree.getClientProperty(TWEAKED_SELECTION);
                if (selection != null) {
                    setSelectionPaths(selection);
                    TreePath lead = (TreePath) tree.getClientProperty(TWEAKED_SELECTION_LEAD);
                    setLeadSelectionPath(lead);
                    tree.putClientProperty(TWEAKED_SELECTION, null);
                }
            }
        }
    }

    /**
     * Returns the value to display the passed in object. Nameable values are
     * shown by their name, other values by the default text.
     * 
     * @param value
     *            the Object to render
     * @return a String representation of the value
     */
    public String convertValueToText(Object value, boolean selected, boolean expanded,
            boolean isLeaf, int row, boolean hasFocus) {
        // Nameable values show their name; everything else uses JTree's text.
        if (value instanceof Nameable) {
            Nameable n = (Nameable) value;
            return n.getName();
        } else {
            return super.convertValueToText(value, selected, expanded, isLeaf, row,
                    hasFocus);
        }
    }

    /**
     * Shows the node's icon to the left of the text field while editing.
     */
    class MyDefaultCellEditor extends DefaultCellEditor {

        public MyDefaultCellEditor(JCheckBox checkBox) {
            super(checkBox);
        }

        public MyDefaultCellEditor(JComboBox comboBox) {
            super(comboBox);
        }

        public MyDefaultCellEditor(JTextField textField) {
            super(textField);
        }

        JPanel panel;

        JLabel iconLabel;

        public Component
                getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {

            // The panel and icon column are built once and reused for every edit.
            if (panel == null) {
                panel = new JPanel(new GridBagLayout());

                GridBagConstraints c = new GridBagConstraints();
                c.gridx = 0;
                c.gridy = 0;
                c.weightx = 0;
                c.weighty = 0;
                c.insets = new Insets(1, 1, 1, 3);

                iconLabel = new JLabel();
                panel.add(iconLabel, c);
                panel.setBackground(Color.white);
                panel.setOpaque(true);
            }
            if (value instanceof TreeNode) {
                iconLabel.setIcon(getIcon((TreeNode) value));
            }
            // The editor component takes the remaining width. Adding it again moves it, since AWT
            // removes a component from its old container first.
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 1;
            c.gridy = 0;
            c.weightx = 1;
            c.weighty = 1;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.HORIZONTAL;

            Component component = super.getTreeCellEditorComponent(tree, value,
                    isSelected, expanded, leaf, row);
            panel.add(component, c);
            return panel;

        }
    }

    /**
     * Wraps an existing BasicTreeUI. Its own createNodeDimensions clips node widths, and the
     * methods overridden below forward to the wrapped UI.
     */
    class NodeDimensionsTreeUI extends BasicTreeUI {

        BasicTreeUI delegate;

        public NodeDimensionsTreeUI(BasicTreeUI delegate) {
            // installUI on this object forwards to the delegate, so these inherited fields are set
            // here directly.
            this.delegate = delegate;
            tree = BasicTree.this;
            treeModel = BasicTree.this.treeModel;
            treeSelectionModel = BasicTree.this.selectionModel;
        }

        /**
         * Returns node dimensions whose width is clipped so that nodes do not
         * extend past the right edge of the tree.
         */
        protected AbstractLayoutCache.NodeDimensions createNodeDimensions() {
            return new NodeDimensionsHandler() {
                public Rectangle getNodeDimensions(Object value, int row, int depth,
                        boolean expanded, Rectangle size) {
                    // Clips a node's width so it ends 2 pixels before the tree's right edge. For
                    // example, a 200-pixel tree gives 198, and a node at x 40 with width 180 ends
                    // at 220, so it shrinks by 22 to 158.
                    int treeWidth = NodeDimensionsTreeUI.this.tree.getWidth() - 2;
                    Rectangle r = super.getNodeDimensions(value, row, depth, expanded, size);
                    // Unknown or empty bounds, or a tree not yet laid out, are returned unchanged.
                    if (r == null || r.width == 0 || treeWidth <= 0) {
                        return r;
                    } else {
                        int mx = r.x + r.width;
                        if (mx > treeWidth) {
                            int changew = (mx - treeWidth);
                            r.setBounds(r.x, r.y, r.width - changew, r.height);
                        }
                        return r;
                    }
                }
            };
        }

        @Override
        public void cancelEditing(JTree tree) {
            delegate.cancelEditing(tree);
        }

        @Override
        public boolean contains(JComponent c, int x, int y) {
            return delegate.contains(c, x, y);
        }

        @Override
        public boolean equals(Object obj) {
            // Equality and hashing follow the wrapped UI.
            return delegate.equals(obj);
        }

        @Override
        public Accessible getAccessibleChild(JComponent c, int i) {
            return delegate.getAccessibleChild(c, i);
        }

        @Override
        public int getAccessibleChildrenCount(JComponent c) {
            return delegate.getAccessibleChildrenCount(c);
        }

        @Override
        public TreePath getClosestPathForLocation(JTree tree, int x, int y) {
            return delegate.getClosestPathForLocation(tree, x, y);
        }

        @Override
        public Icon getCollapsedIcon() {
            return delegate.getCollapsedIcon();
        }

        @Override
        public TreePath getEditingPath(JTree tree) {
            return delegate.getEditingPath(tree);
        }

        @Override
        public Icon getExpandedIcon() {
            return delegate.getExpandedIcon();
        }

        @Override
        public int getLeftChildIndent() {
            return delegate.getLeftChildIndent();
        }

        @Override
        public Dimension getMaximumSize(JComponent c) {
            return delegate.getMaximumSize(c);
        }

        @Override
        public Dimension getMinimumSize(JComponent c) {
            return delegate.getMinimumSize(c);
        }

        @Override
        public Rectangle getPathBounds(JTree tree, TreePath path) {
            return delegate.getPathBounds(tree, path);
        }

        @Override
        public TreePath getPathForRow(JTree tree, int row) {
            return delegate.getPathForRow(tree, row);
        }

        @Override
        public Dimension getPreferredMinSize() {
            return delegate.getPreferredMinSize();
        }

        @Override
        public Dimension getPreferredSize(JComponent c, boolean checkConsistancy) {
            return delegate.getPreferredSize(c, checkConsistancy);
        }

        @Override
        public Dimension getPreferredSize(JComponent c) {
            return delegate.getPreferredSize(c);
        }

        @Override
        public int getRightChildIndent() {
            return delegate.getRightChildIndent();
        }

        @Override
        public int getRowCount(JTree tree) {
            return delegate.getRowCount(tree);
        }

        @Override
        public int getRowForPath(JTree tree, TreePath path) {
            return delegate.getRowForPath(tree, path);
        }

        @Override
        public int hashCode() {
            return delegate.hashCode();
        }

        @Override
        public void installUI(JComponent c) {
            delegate.installUI(c);
        }

        @Override
        public boolean isEditing(JTree tree) {
            return delegate.isEditing(tree);
        }

        /**
         * Painting is done by the wrapped UI.
         */
        public void paint(Graphics g, JComponent c) {
            delegate.paint(g, c);
        }

        @Override
        public void setCollapsedIcon(Icon icon) {
            delegate.setCollapsedIcon(icon);
        }

        @Override
        public void setExpandedIcon(Icon icon) {
            delegate.setExpandedIcon(icon);
        }

        @Override
        public void setLeftChildIndent(int newAmount) {
            delegate.setLeftChildIndent(newAmount);
        }

        @Override
        public void setPreferredMinSize(Dimension newSize) {
            delegate.setPreferredMinSize(newSize);
        }

        @Override
        public void setRightChildIndent(int newAmount) {
            delegate.setRightChildIndent(newAmount);
        }

        @Override
        public void startEditingAtPath(JTree tree, TreePath path) {
            delegate.startEditingAtPath(tree, path);
        }

        @Override
        public boolean stopEditing(JTree tree) {
            return delegate.stopEditing(tree);
        }

        @Override
        public String toString() {
            return delegate.toString();
        }

        @Override
        public void uninstallUI(JComponent c) {
            delegate.uninstallUI(c);
        }

        @Override
        public void update(Graphics g, JComponent c) {
            delegate.update(g, c);
        }

    }

}
