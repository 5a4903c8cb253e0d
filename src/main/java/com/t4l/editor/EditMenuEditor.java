/*
 * Supplies the cut, copy, paste, delete, duplicate and select-all items that this editor adds to
 * the right-click menu. The constructor wraps each supplied action in a contextual menu item and
 * attaches one shared listener, which also calls select with the nodes the last menu acted on.
 * updateContextualMenu records the clicked node, enables or disables each item, and then appends
 * the items to the menu. Enabling depends on playback mode, locks, how many canvases exist and
 * whether the selection reaches into a table. The editor contributes no panel components and no
 * update model.
 */
package com.t4l.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.util.ActionList;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class EditMenuEditor extends Editor {


  /**
   * Objects the contextual menu items act on.
   */
  DocumentNode[] contextualArray = new DocumentNode[0];
  public JMenuItem cutItem;
  public JMenuItem copyItem;
  public JMenuItem pasteItem;
  public JMenuItem deleteItem;
  public JMenuItem duplicateItem;
  public JMenuItem selectAllItem;
  /**
   * Shared by every item; it passes the nodes recorded by the last updateContextualMenu call to
   * select, which is an empty array after a canvas click or clearSelectedObjects.
   */
  ActionListener actionListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      select(contextualArray, false);
    }
  };

  public EditMenuEditor(
                        ApplicationFrame frame,
                        AbstractAction _cutAction,
                        AbstractAction _copyAction,
                        AbstractAction _pasteAction,
                        AbstractAction _duplicateAction,
                        AbstractAction _deleteAction,
                        AbstractAction _selectAllAction
                        ) {
    super(frame);

    // An action passed as null yields no item, which is why every later use of an item checks for
    // null first.
    if (_cutAction != null)
      cutItem = ActionList.makeContextualMenuItem(_cutAction, false, "");
    if (_copyAction != null)
      copyItem = ActionList.makeContextualMenuItem(_copyAction, false, "");
    if (_pasteAction != null)
      pasteItem = ActionList.makeContextualMenuItem(_pasteAction, false, "");
    if (_deleteAction != null)
      deleteItem = ActionList.makeContextualMenuItem(_deleteAction, false, "");
    if (_duplicateAction != null)
      duplicateItem = ActionList.makeContextualMenuItem(_duplicateAction, false, "");
    if (_selectAllAction != null)
      selectAllItem = ActionList.makeContextualMenuItem(_selectAllAction, false, "");

    if (cutItem != null)
      cutItem.addActionListener(actionListener);
    if (copyItem != null)
      copyItem.addActionListener(actionListener);
    if (pasteItem != null)
      pasteItem.addActionListener(actionListener);
    if (deleteItem != null)
      deleteItem.addActionListener(actionListener);
    if (duplicateItem != null)
      duplicateItem.addActionListener(actionListener);
    if (selectAllItem != null)
      selectAllItem.addActionListener(actionListener);
  }

  @Override
  public UpdateModel createUpdateModel(){
    return null;
  }

  @Override
  public boolean acceptsSelection() {
    DocumentNode[] selection = getSelectionModel().getSelection();
    return acceptsAllObjects(selection, true);
  }

  @Override
  public boolean acceptsObject(DocumentNode obj) {
    // Accepts canvases and visual members only.
    if (obj instanceof VisualCanvas)
      return true;
    if (obj instanceof VisualMember)
      return true;

    return false;
  }

  @Override
  public JComponent[][] getComponents() {
    // One row with no components, so this editor shows nothing in the inspector.
    return new JComponent[][] { new JComponent[0] };
  }

  @Override
  public void updateComponents() {
  }

  /**
   * Climbs from the displayed canvas to the topmost VisualCanvasGroup and counts the canvases
   * there. A canvas without a parent, or no panel at all, counts as a single canvas.
   */
  private boolean hasMultipleCanvases() {
    VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
    if (vcp == null)
      return false;
    VisualCanvas vc = vcp.getCanvas();
    if (vc.getParent() != null) {
      VisualCanvasGroup g = (VisualCanvasGroup) vc.getParent();
      while (g.getParent() != null) {
        g = (VisualCanvasGroup) g.getParent();
      }
      return g.getCanvasCount() > 1;
    }
    return false;
  }

  public void clearSelectedObjects() {
    contextualArray = new DocumentNode[0];
  }

  @Override
  public void updateContextualMenu(JPopupMenu menu,
                                   DocumentNode clickedObject, Point2D p) {
    // A canvas click records no nodes, so the shared listener does not pass the canvas itself to
    // select.
    if (clickedObject instanceof VisualCanvas) {
      contextualArray = new DocumentNode[0];
    } else {
      contextualArray = new DocumentNode[] { clickedObject };
    }
    // Starts as locked, and only a VisualComponent can clear it. If none of the recorded nodes can
    // be locked, it is forced back to locked, so an unlocked component whose locks are unavailable
    // still gets cut and delete disabled.
    boolean isLocked = true;
    if (clickedObject instanceof VisualComponent) {
      isLocked = ((VisualComponent) clickedObject).isLocked();
    }

    boolean selectionHasNoLockableObject = !areLocksAvailable(contextualArray);

    if (selectionHasNoLockableObject) {
      isLocked = true;
    }
    boolean playbackMode;
    playbackMode = (appFrame.getVisualCanvasPanel() != null &&
                    (appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.PLAYBACK_MODE));
    if (!playbackMode) {
      if (deleteItem != null) deleteItem.setEnabled(!isLocked);
      if (cutItem != null) cutItem.setEnabled(!isLocked);
      boolean moreThanOneCanvas = hasMultipleCanvases();
      boolean canvasIsSelected = (clickedObject instanceof VisualCanvas);
      // A clicked canvas overrides the lock check: it can be cut or deleted only when another
      // canvas remains.
      if (canvasIsSelected) {
        if (cutItem != null) cutItem.setEnabled(moreThanOneCanvas);
        if (deleteItem != null) deleteItem.setEnabled(moreThanOneCanvas);
      }
      // Scans the current selection model's leaf objects, not the clicked node. Any leaf inside a
      // VisualTable disables duplicate.
      boolean containsTableCell = false;
      Object[] objs = getSelectionModel().getLeafObjects();
      for (int i = 0; i < objs.length; i++){
        DocumentNode node = (DocumentNode) objs[i];
        if (node.isDescendantOf(VisualTable.class)){
          containsTableCell = true;
          break;
        }
      }
      if (duplicateItem != null) {
        duplicateItem.setEnabled(!containsTableCell);
      }
      // Paste, copy and select-all stay enabled whenever the panel is not in playback mode.
      if (pasteItem != null) pasteItem.setEnabled(true);
      if (copyItem != null) copyItem.setEnabled(true);
      if (selectAllItem != null) selectAllItem.setEnabled(true);
			
    } else {
      // In playback mode, every item is disabled regardless of locks.
      if (cutItem != null)	cutItem.setEnabled(false);
      if (copyItem != null) copyItem.setEnabled(false);
      if (pasteItem != null) pasteItem.setEnabled(false);
      if (deleteItem != null) deleteItem.setEnabled(false);
      if (duplicateItem != null) duplicateItem.setEnabled(false);
      if (selectAllItem != null) selectAllItem.setEnabled(false);
    }
		
    // Adds a separator only when items are already in the menu.
    if (menu.getComponentCount() > 0)
      menu.addSeparator();
    if (cutItem != null) menu.add(cutItem);
    if (copyItem != null) menu.add(copyItem);
    if (pasteItem != null) menu.add(pasteItem);
    if (deleteItem != null) menu.add(deleteItem);
    if (duplicateItem != null) menu.add(duplicateItem);
    if (selectAllItem != null) menu.add(selectAllItem);
  }

  @Override
  public void updateEditorLocale(Locale locale) {
    if (cutItem != null)
      ((LocalizedMenuItem) cutItem).updateLocale(locale);
    if (copyItem != null)
      ((LocalizedMenuItem) copyItem).updateLocale(locale);
    if (pasteItem != null)
      ((LocalizedMenuItem) pasteItem).updateLocale(locale);
    if (deleteItem != null)
      ((LocalizedMenuItem) deleteItem).updateLocale(locale);
    if (duplicateItem != null)
      ((LocalizedMenuItem) duplicateItem).updateLocale(locale);
    if (selectAllItem != null)
      ((LocalizedMenuItem) selectAllItem).updateLocale(locale);
	
  }

}
