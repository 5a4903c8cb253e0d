/*
 * Adds group and ungroup commands for selected visual members, offered both as two object-menu
 * items and as two context-menu items that are built the first time the context menu is requested.
 * Every item ends in group(boolean) or ungroup(), which read the current selection model, so the
 * context-menu path first selects what it is meant to act on. canGroup and canUngroup set whether
 * the items are enabled, and both refuse when areLocksAvailable fails. acceptsObject limits
 * eligible members to direct children of a canvas, excluding tables and several member types. The
 * everythingUngroupable flag, set in the constructor, lets clip-art groups be ungrouped as well.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualWebBrowserMember;
import com.t4l.visual.action.GroupAction;
import com.t4l.visual.action.UngroupAction;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class GroupingEditor extends Editor {

	/**
	 * Groups the selected leaf objects after dropping locked members and any node that is not a
	 * VisualMember; a member inside a scroll pane is grouped as its scroll pane. It stops with an
	 * error when fewer than two remain, and shows a warning when some were dropped but two or more
	 * are left.
	 */
	public void group(boolean asButton) {
		DocumentEditor _appFrame = getDocumentEditor();
		DocumentNode[] obj = _appFrame.getSelectionModel().getLeafObjects();
		int ctr = 0;
		
		// Counts the unlocked members of the selection; a member inside a
		// scroll pane is replaced by the scroll pane
		for (int index = 0; index < obj.length; index++) {
			if  (obj[index] instanceof VisualMember) {
				VisualMember m = (VisualMember)obj[index];
				DocumentNode parent = m.getParent();
				
				// if the visual member is a child of the scroll pane, then we 
				// need to take the scroll pane instead
				if (!m.isLocked() && parent instanceof com.t4l.visual.VisualScrollPane) {
					obj[index] = parent;
					m = (VisualMember)parent;
				}
				
				if (!m.isLocked()) {
					ctr++;
				}
			}
		}
		
		// A count below the array length means something was dropped, such as a locked member or a
		// node that is not a VisualMember. For example, with three selected members of which one
		// is locked, ctr is 2, t holds the two unlocked members, the warning is shown and grouping
		// goes ahead.
		if (obj.length != ctr) {
			// some of the objects are locked - if fewer than two remain,
			// then scratch operation, otherwise warn and continue
			DocumentNode[] t = new DocumentNode[ctr];

			ctr = 0;
			for (int index = 0; index < obj.length; index++) {
				if  (obj[index] instanceof VisualMember) {
					VisualMember m = (VisualMember)obj[index];
					if (!m.isLocked()) {
						t[ctr++] = m;
					}
				}
			}

			obj = t;
			
			// No unlocked members gives Error0 and one gives Error1, and nothing is grouped in
			// either case.
			if (obj.length == 0) {
				MessageDialog.showErrorDialog(_appFrame.getRootFrame(),
						Strings.Get("GroupingEditor.Error0"));
				return;
			} else
			if (obj.length == 1) {
				MessageDialog.showErrorDialog(_appFrame.getRootFrame(),
						Strings.Get("GroupingEditor.Error1"));
				return;
			} else {
				MessageDialog.showWarningDialog(_appFrame.getRootFrame(),
						Strings.Get("GroupingEditor.Error2"),
						"locked.group.objects");
			}
		}
		
		_appFrame.getSelectionModel().setSelection(null);
		VisualGroup.group(_appFrame, obj, asButton);
	}

	@Override
	public Editor.UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, 
				new Class[] { UngroupAction.class, GroupAction.class });
	}
	
	public void ungroup() {
		DocumentEditor _appFrame = getDocumentEditor();
		// Only groups that are text bubbles or are not clip art are passed on. Clip-art groups are
		// ungrouped from here only when everythingUngroupable is set.
		DocumentNode[] nodes = getNonClipArt(_appFrame.
							   getSelectionModel().
							   getLeafObjects());
		
		try {
			// nodes may be empty when no selected group qualifies, and the action is still created
			// and performed with it.
			UngroupAction action = new UngroupAction(_appFrame.getActionManager().newActionContext(), nodes);
			_appFrame.getActionManager().perform(action);
		} catch (LockedException e) {
			// A LockedException is only printed to the error stream, and no dialog is shown.
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns, in selection order, the VisualGroup nodes that may be ungrouped. A group qualifies
	 * when everythingUngroupable is set, when it is a text bubble, or when it is not clip art. All
	 * other node types are dropped, and an empty input gives an empty array.
	 */
	private DocumentNode[] getNonClipArt( DocumentNode[] obj ) {
		Vector v = new Vector();
		
		for ( int i = 0; i < obj.length; i++ ) {
			DocumentNode node = obj[ i ];

			// only VisualGroup nodes are collected.
			if ( node instanceof VisualGroup ) {
				VisualGroup vg = ( VisualGroup ) node;
					
				// if the group is a text bubble or non-clip art, then collect
				// the node in our collector.
				if ( everythingUngroupable || VisualMemberUtils.isTextBubble( vg ) || ! vg.isClipArt() ) {
					v.add( vg );
				}
			}
		}
		//convert into array of documentnodes
		return ( DocumentNode[] ) v.toArray( new DocumentNode[ v.size() ] );
	}

	
	LocalizedMenuItem group, ungroup;
	/**
	 * One listener serves both object-menu items and tells them apart by comparing the event
	 * source by identity. It is created by a field initializer, so it already exists when the
	 * constructor attaches it to the items.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
				if (e.getSource() == group) {
					group(false);
				} else
				if (e.getSource() == ungroup) {
					ungroup();
				}
		}
	};
	/**
	 * When true, clip-art groups count as ungroupable in both getNonClipArt and canUngroup.
	 */
	boolean everythingUngroupable;

	public GroupingEditor(ApplicationFrame appFrame, boolean everythingUngroupable){
		super(appFrame);
		this.everythingUngroupable = everythingUngroupable;
		group = makeMenuItem(Strings.Get("GroupingEditor.Group"), Strings.Get("GroupingEditor.GroupShortcut"), "GroupingEditor.Group");
		ungroup = makeMenuItem(Strings.Get("GroupingEditor.Ungroup"), Strings.Get("GroupingEditor.UngroupShortcut"), "GroupingEditor.Ungroup");

		group.addActionListener(actionListener);
		ungroup.addActionListener(actionListener);
	}

	/**
	 * A separator is added only when the menu already holds items, so a menu that starts empty
	 * does not begin with a separator.
	 */
	public void updateObjectMenu(JMenu objectMenu) {
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();

		objectMenu.add(group);
		objectMenu.add(ungroup);
	}

	public void updateEditorLocale(Locale l) {
		group.updateLocale(l);
		ungroup.updateLocale(l);

		// The contextual items are plain JMenuItems that exist only after the first context menu
		// has been built. Their text is therefore refreshed by hand after the shared default
		// Strings instance has been switched to the new locale.
		if (groupContextualItem != null) {
			Strings.getDefaultStrings().setLocale(l);
			groupContextualItem.setText(Strings.Get("GroupingEditor.Group"));
			ungroupContextualItem.setText(Strings.Get("GroupingEditor.Ungroup"));
		}
		super.updateEditorLocale(l);
	}

	/**
	 * The selection must pass acceptsAllInSelection(true), and all of its nodes must also lie
	 * under the same canvas.
	 */
	public boolean acceptsSelection() {
		if(!acceptsAllInSelection(true)) return false;
		if(!checkSingleParentCanvas(getSelection())) return false;
		return true;
	}
	
	/**
	 * Compares each node's nearest VisualCanvas ancestor with the first node's, by identity. An
	 * empty selection passes. Members on canvases A, A and B fail, and nodes that all have no
	 * canvas ancestor share a null ancestor and pass.
	 */
	protected boolean checkSingleParentCanvas(DocumentNode[] selection) {
		if(selection.length < 1) return true;
		DocumentNode groupParent = selection[0].getAncestor(VisualCanvas.class);
		for(int i=1;i<selection.length;i++){
			DocumentNode myParent = selection[i].getAncestor(VisualCanvas.class);
			if(myParent != groupParent) return false;
		}
		return true;
	}
	
	/**
	 * Rejects, in this order: members under a table, members whose direct parent is not a canvas,
	 * tables, and netcast, channel and episode members. GIF animation members are tested next and
	 * accepted before the general animation check refuses other animation members. Web browser
	 * members are refused, any other VisualMember is accepted, and a node that is not a
	 * VisualMember is rejected.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		if(obj instanceof VisualMember) {
			VisualMember m = (VisualMember)obj;
			if(m.isDescendantOf(VisualTable.class)) return false;
			if(!(m.getParent() instanceof VisualCanvas)) return false;
			
			if (m instanceof VisualTable)  return false;
			
			if((m instanceof VisualNetcast)||
			   (m instanceof VisualNetcastChannel)||
			   (m instanceof VisualNetcastEpisode)){
			   return false;
		    } else {   
			   if(m instanceof VisualGIFAnimationMember) return true;
			   else if(m instanceof VisualAnimationMember) return false;
		     } 
			
			if(m instanceof VisualWebBrowserMember) return false;
			else {
				 return true;
				}
		}        
		return false;
	}

	public void updateComponents() {
		DocumentNode[] obj = selectionModel.getSelection();
		group.setEnabled(canGroup(obj));
		ungroup.setEnabled(canUngroup(obj));
	}
	/**
	 * One empty row, so this editor contributes no toolbar components.
	 */
	public JComponent[][] getComponents() {
		return new JComponent[][] { new JComponent[0] };
	}

	JMenuItem groupContextualItem, ungroupContextualItem;
	/**
	 * The nodes the contextual items act on: the clicked object, or the whole selection when the
	 * clicked object is already part of it. The contextual listener selects this array before
	 * calling group or ungroup, because both methods read the selection model.
	 */
	DocumentNode[] contextualArray = new DocumentNode[0];
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {		
		contextualArray = new DocumentNode[] { clickedObject };
		if (groupContextualItem == null) {
			groupContextualItem = new JMenuItem(Strings.Get("GroupingEditor.Group"));

			ungroupContextualItem = new JMenuItem(Strings.Get("GroupingEditor.Ungroup"));

			ActionListener actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Object src = e.getSource();
					select(contextualArray, true);
					if (src == groupContextualItem)
						group(false);
					else
						ungroup();
				}
			};

			groupContextualItem.addActionListener(actionListener);
			ungroupContextualItem.addActionListener(actionListener);
		}

		
		boolean canUngroup, canGroup;
		SelectionModel s = getSelectionModel();
		// When the clicked object is inside the current selection, both commands are judged on the
		// whole selection. Otherwise only ungroup can be offered, for the clicked object alone,
		// since a single object cannot form a group.
		if (s.contains(contextualArray)) {
			contextualArray = s.getSelection();
			canUngroup = canUngroup(contextualArray);
			canGroup = canGroup(contextualArray);
		} else {
			// Assumes clickedObject is a VisualComponent; any other type makes this cast throw
			// ClassCastException.
			VisualComponent c = (VisualComponent)clickedObject;
			canGroup = false;
			canUngroup = canUngroup(new DocumentNode[] {  c });
		}

		boolean shouldShow = canGroup || canUngroup;
		// Clicking the canvas itself never shows the items, and the inherited shouldShow() is
		// consulted only when at least one command is possible.
		if (clickedObject instanceof VisualCanvas)
			shouldShow = false;
		if (shouldShow)
			shouldShow = shouldShow();

		if (shouldShow) {
			groupContextualItem.setEnabled(canGroup);
			ungroupContextualItem.setEnabled(canUngroup);
			if (menu.getComponentCount() > 0)
				menu.addSeparator();
			
			menu.add(groupContextualItem);
			menu.add(ungroupContextualItem);
		}
	}


	/**
	 * Needs one shared canvas, available locks and at least two members that are unlocked and
	 * accepted. For example, three accepted members with one locked give eligible = 2, so grouping
	 * is allowed.
	 */
	public boolean canGroup(DocumentNode[] selection) {
		if (!checkSingleParentCanvas(selection)) return false;
		
		// checks if we have a sufficient number locks available for the
		// selection
		boolean locksAvailable = areLocksAvailable( selection );
		if ( ! locksAvailable ) return false;
		
		int eligible = 0;
		for (int index = 0; index < selection.length; index++) {
			if ( selection[ index ] instanceof com.t4l.visual.VisualMember ) {
				com.t4l.visual.VisualMember m =
					(com.t4l.visual.VisualMember)selection[index];
				
				if (!m.isLocked() && acceptsObject(m))
					eligible++;
			} 
		}
		
		// If there is at least two objects to group, then Group is an option
		return eligible > 1;
	}

	/**
	 * Returns true as soon as any single group is unlocked, accepted and either not clip art or
	 * covered by everythingUngroupable.
	 */
	public boolean canUngroup(DocumentNode[] selection) {
		// checks if we have a sufficient number locks available for the
		// selection
		boolean locksAvailable = areLocksAvailable( selection );
		if ( ! locksAvailable ) return false;
		
		for (int index = 0; index < selection.length; index++) {
			if (selection[index] instanceof


com.t4l.visual.VisualGroup) {
				com.t4l.visual.VisualGroup g = (com.t4l.visual.VisualGroup)selection[index];
				if ((everythingUngroupable || !g.isClipArt()) && !g.isLocked() && acceptsObject(g)) return true;
			}
		}
		return false;
	}
	
}
